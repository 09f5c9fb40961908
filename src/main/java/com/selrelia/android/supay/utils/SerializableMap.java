/*
 * Holds a string HashMap behind a Serializable wrapper; getMap returns the very map object passed
 * to setMap, not a copy.
 */
package com.selrelia.android.supay.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 可放入 Intent 传递的 Map
 */
public class SerializableMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> map;

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }
}
