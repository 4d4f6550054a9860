/*
 * The files the backend replacement serves, made on request (no binary files in the repository):
 * solid-colour placeholder PNGs (one colour per image name; written by the PC sync stand-in's
 * SampleGames.solidPng), small APK zips, and a placeholder MP4.
 * Part of the replacement for the app's backend (see BackendServer).
 */
package com.obsalia.gamecommunity.backend;

import com.obsalia.gamecommunity.pcsync.SampleGames;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Files {
    private Files() {
    }

    /** A PNG of one colour taken from the name; splash images are screen-shaped, the rest square. */
    static byte[] png(String name) {
        int hash = name.hashCode();
        int rgb = (40 + (hash & 0xbf)) << 16 | (40 + ((hash >>> 8) & 0xbf)) << 8 | (40 + ((hash >>> 16) & 0xbf));
        try {
            return SampleGames.solidPng(name.startsWith("splash") ? 360 : 160, name.startsWith("splash") ? 640 : 160, rgb);
        } catch (IOException e) {
            throw new IllegalStateException(e);  // in-memory streams only
        }
    }

    /** A small zip standing for the package's APK at that version. */
    static byte[] apk(String pkg, int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zip.write(("Manifest-Version: 1.0\r\nPackage: " + pkg + "\r\nVersion-Code: " + version + "\r\n").getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** A valid MP4 with no tracks (file type box and a movie header of the given length). */
    static byte[] mp4(int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isommp41");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);                 // version, flags
        out.writeInt(0);                 // creation time
        out.writeInt(0);                 // modification time
        out.writeInt(1000);              // time scale
        out.writeInt(seconds * 1000);    // duration
        out.writeInt(0x00010000);        // rate 1.0
        out.writeShort(0x0100);          // volume 1.0
        out.write(new byte[10]);         // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            out.writeInt(value);
        }
        out.write(new byte[24]);         // pre-defined
        out.writeInt(1);                 // next track id
        return bytes.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
