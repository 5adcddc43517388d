/*
 * String reads and writes on a given SharedPreferences; writes and removals use apply, so they
 * show in memory at once and reach disk later.
 */
package com.zenrelio.wjtx.aligames.util;

import android.content.SharedPreferences;

public class StorageUtil {
    public static void writeString(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * 未设置的 key 返回空字符串
     */
    public static String readString(SharedPreferences preferences, String key) {
        // A missing key and a stored empty string read the same.
        return preferences.getString(key, "");
    }

    public static void removeString(SharedPreferences preferences, String key) {
        preferences.edit().remove(key).apply();
    }
}
