/*
 * Wraps one private SharedPreferences file, "GameCommunity", with static helpers that read, write
 * and delete string, int and boolean values. Each call fetches the file again from the passed
 * context, and every write commits synchronously before returning. Strings are trimmed both when
 * saved and when read.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {

    /**
     * Reports whether the key exists with a value of any type. Any exception, including one from a
     * null context, is caught and printed, and false is returned.
     */
    public static boolean hasString(Context _context, String key) {
        boolean hasString = false;
        try {
            SharedPreferences pref =
                    _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
            if (pref != null)
                hasString = pref.contains(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasString;
    }

    /**
     * Trims the value before storing it, so "  abc " is saved as "abc". A null value throws at
     * trim, which the catch prints, so nothing is saved.
     */
    public static void saveString(Context _context, String key, String value) {
        try {
            SharedPreferences pref =
                    _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor mEditor = pref.edit();
                mEditor.putString(key, value.trim());
                mEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for a missing key and trims the stored text. It has no catch, so a key stored as
     * another type makes getString throw ClassCastException to the caller.
     */
    public static String readString(Context _context, String key) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref == null) {
            return "";
        }
        return pref.getString(key, "").trim();
    }

    public static void saveInt(Context _context, String key, int value) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putInt(key, value);
            mEditor.commit();
        }
    }

    /**
     * Returns defValue only when the key is absent; a key stored with a non-int value throws
     * ClassCastException instead.
     */
    public static int readInt(Context _context, String key, int defValue) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref == null) {
            return defValue;
        }
        return pref.getInt(key, defValue);
    }

    public static void saveBoolean(Context _context, String key, boolean value) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putBoolean(key, value);
            mEditor.commit();
        }
    }

    /**
     * Follows the same rule as readInt: an absent key gives defValue, and a key of another type
     * throws.
     */
    public static boolean readBoolean(Context _context, String key, boolean defValue) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref == null) {
            return defValue;
        }
        return pref.getBoolean(key, defValue);
    }

    public static void removeKey(Context _context, String key) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.remove(key);
            mEditor.commit();
        }
    }

    /**
     * Deletes every key in the "GameCommunity" file, whatever its type, and leaves other
     * preference files untouched.
     */
    public static void clearAll(Context _context) {
        SharedPreferences pref =
                _context.getSharedPreferences("GameCommunity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.clear();
            mEditor.commit();
        }
    }

}
