/*
 * Wraps one private SharedPreferences file, named in the constructor, with typed getters and
 * setters; every write commits synchronously before returning.
 */
package com.selrelia.android.supay.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写
 */
public class SharedPrefUtil {

    private SharedPreferences sp;

    public SharedPrefUtil(Context context, String name) {
        // MODE_PRIVATE limits the file to this app, and the same name always opens the same file.
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getSharedStr(String key) {
        // Returns null when the key is absent.
        return sp.getString(key, null);
    }

    public String getSharedStr(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void setSharedStr(String key, String value) {
        // commit writes on the calling thread and blocks until the write is done.
        sp.edit().putString(key, value).commit();
    }

    public boolean getSharedBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setSharedBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public int getSharedInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setSharedInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    /**
     * Removes every key in this file only; other preference files are untouched.
     */
    public void clearAll() {
        sp.edit().clear().commit();
    }
}
