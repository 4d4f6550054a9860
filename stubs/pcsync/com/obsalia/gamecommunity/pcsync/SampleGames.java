/*
 * Part of the PC-side sync program stand-in (PcSyncServer): makes the files of a game folder that
 * games.txt names but the folder lacks, so no binary file needs to be kept in the repository:
 *   - the icon: a solid 48x48 PNG in a colour taken from the package name;
 *   - the game: a small APK-like zip holding a binary AndroidManifest.xml with the package name,
 *     version 1 / "1.0" and the label, plus 256 KiB of data (assets/game.bin), so the phone can read
 *     its package name like a real APK's and the download has some size.
 */
package com.obsalia.gamecommunity.pcsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SampleGames {
    static final int APK_DATA_SIZE = 256 * 1024;

    /** Writes the game's PNG and APK files when they are not in the folder yet. */
    public static void makeMissing(File folder, PcSyncServer.Game game) throws IOException {
        File png = new File(folder, game.pngName);
        if (!png.exists()) {
            write(png, solidPng(48, 48, 0x404040 | (game.packageName.hashCode() & 0xbfbfbf)));
        }
        File apk = new File(folder, game.apkName);
        if (!apk.exists()) {
            write(apk, apk(game.packageName, game.label, APK_DATA_SIZE));
        }
    }

    public static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** A PNG of one colour (0xRRGGBB), 8-bit RGB. */
    public static byte[] solidPng(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put(new byte[] {8, 2, 0, 0, 0}).array());
        pngChunk(png, "IDAT", zipped.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The APK-like zip: binary manifest plus dataSize bytes seeded by the package name. */
    public static byte[] apk(String packageName, String label, int dataSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(binaryManifest(packageName, label));
        zip.closeEntry();
        byte[] data = new byte[dataSize];
        new Random(packageName.hashCode()).nextBytes(data);
        zip.putNextEntry(new ZipEntry("assets/game.bin"));
        zip.write(data);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    // Android's binary XML: chunk types and the framework attribute ids used below.
    private static final int RES_STRING_POOL = 0x0001, RES_XML = 0x0003, RES_XML_START_NS = 0x0100,
            RES_XML_END_NS = 0x0101, RES_XML_START_ELEMENT = 0x0102, RES_XML_END_ELEMENT = 0x0103,
            RES_XML_RESOURCE_MAP = 0x0180;
    private static final int TYPE_STRING = 0x03, TYPE_INT_DEC = 0x10;
    private static final int ATTR_VERSION_CODE = 0x0101021b, ATTR_VERSION_NAME = 0x0101021c, ATTR_LABEL = 0x01010001;

    /**
     * &lt;manifest xmlns:android=".." package=PKG android:versionCode="1" android:versionName="1.0"&gt;
     * &lt;application android:label=LABEL/&gt;&lt;/manifest&gt; in binary form.
     */
    static byte[] binaryManifest(String packageName, String label) throws IOException {
        // The attribute names with resource ids come first, in the order of the resource map.
        String[] strings = {"versionCode", "versionName", "label", "android",
                "http://schemas.android.com/apk/res/android", "package", "manifest", "application",
                packageName, "1.0", label};
        final int versionCode = 0, versionName = 1, labelName = 2, prefix = 3, uri = 4, pkgName = 5,
                manifest = 6, application = 7, pkgValue = 8, versionValue = 9, labelValue = 10;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(stringPool(strings));
        ByteBuffer map = le(8 + 12).putShort((short) RES_XML_RESOURCE_MAP).putShort((short) 8).putInt(8 + 12)
                .putInt(ATTR_VERSION_CODE).putInt(ATTR_VERSION_NAME).putInt(ATTR_LABEL);
        body.write(map.array());
        body.write(node(RES_XML_START_NS, 24).putInt(prefix).putInt(uri).array());
        body.write(startElement(manifest, new int[][] {
                {uri, versionCode, -1, TYPE_INT_DEC, 1},
                {uri, versionName, versionValue, TYPE_STRING, versionValue},
                {-1, pkgName, pkgValue, TYPE_STRING, pkgValue}}));
        body.write(startElement(application, new int[][] {{uri, labelName, labelValue, TYPE_STRING, labelValue}}));
        body.write(node(RES_XML_END_ELEMENT, 24).putInt(-1).putInt(application).array());
        body.write(node(RES_XML_END_ELEMENT, 24).putInt(-1).putInt(manifest).array());
        body.write(node(RES_XML_END_NS, 24).putInt(prefix).putInt(uri).array());

        byte[] content = body.toByteArray();
        ByteBuffer xml = le(8 + content.length).putShort((short) RES_XML).putShort((short) 8)
                .putInt(8 + content.length).put(content);
        return xml.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A tree node head: chunk head, line number, no comment. */
    private static ByteBuffer node(int type, int size) {
        return le(size).putShort((short) type).putShort((short) 16).putInt(size).putInt(1).putInt(-1);
    }

    /** Each attribute: {namespace, name, raw value, value type, value data}. */
    private static byte[] startElement(int name, int[][] attributes) {
        int size = 16 + 20 + 20 * attributes.length;
        ByteBuffer buffer = node(RES_XML_START_ELEMENT, size).putInt(-1).putInt(name)
                .putShort((short) 20).putShort((short) 20).putShort((short) attributes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] attribute : attributes) {
            buffer.putInt(attribute[0]).putInt(attribute[1]).putInt(attribute[2])
                    .putShort((short) 8).put((byte) 0).put((byte) attribute[3]).putInt(attribute[4]);
        }
        return buffer.array();
    }

    /** A UTF-8 string pool. */
    private static byte[] stringPool(String[] strings) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        for (String string : strings) {
            offsets.add(data.size());
            byte[] utf8 = string.getBytes("UTF-8");
            writeLength(data, string.length());
            writeLength(data, utf8.length);
            data.write(utf8);
            data.write(0);
        }
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        int headerSize = 28;
        int stringsStart = headerSize + 4 * strings.length;
        int size = stringsStart + data.size();
        ByteBuffer pool = le(size).putShort((short) RES_STRING_POOL).putShort((short) headerSize).putInt(size)
                .putInt(strings.length).putInt(0).putInt(0x100).putInt(stringsStart).putInt(0);
        for (int offset : offsets) {
            pool.putInt(offset);
        }
        pool.put(data.toByteArray());
        return pool.array();
    }

    /** A UTF-8 pool length: one byte below 0x80, else two. */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length >= 0x80) {
            out.write(0x80 | (length >> 8));
        }
        out.write(length & 0xff);
    }
}
