/*
 * Holds extra key/value fields in one static map shared by all callers; clearData empties it for
 * everyone at once.
 */
package com.selrelia.android.supay.entity;

import java.util.HashMap;

/**
 * 登录时记下、随登录/注册统计一起上报的附加字段
 */
public class PostbeEntity {

    public static HashMap<String, String> map = new HashMap<String, String>();

    public static void clearData() {
        map.clear();
    }
}
