/*
 * A lazily created singleton over a local SQLite database of provinces and cities. On the first
 * open, the helper creates both tables and fills them from a text asset. After that, excuteSQL
 * runs raw queries against the existing file. DB_VERSION stays 1 and onUpgrade is empty, so the
 * asset is read only when the database file does not yet exist.
 */
package com.selrelia.android.supay.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 省市数据库：首次使用时由 assets/area.txt 建表 province_tab、city_tab
 * province_tab(_id, PROV_ID, PROV_NAME)；city_tab(_id, DIST_ID, PROV_ID, DIST_NAME)
 * area.txt 每行一条：P,省代码,省名称 或 C,市代码,省代码,市名称；# 开头为注释
 */
public class DBUtils {

    private static final String DB_NAME = "area.db";

    private static final int DB_VERSION = 1;

    private static final String AREA_FILE = "area.txt";

    private static DBUtils instance;

    private AreaDBHelper helper;

    private DBUtils(Context context) {
        helper = new AreaDBHelper(context.getApplicationContext());
    }

    /**
     * Not synchronized. Only the application context is kept, so any caller's context may be
     * passed.
     */
    public static DBUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DBUtils(context);
        }
        return instance;
    }

    /**
     * 执行查询，返回的游标已移到第一行
     */
    public Cursor excuteSQL(String sql) {
        // The SQL runs exactly as given, with no bound arguments, and the caller owns the returned
        // cursor and must close it. moveToFirst lets callers read row one directly, but on an
        // empty result the cursor has no current row.
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Closes the shared helper; a later excuteSQL reopens the database, because
     * getReadableDatabase opens it on demand.
     */
    public void close() {
        helper.close();
    }

    private static class AreaDBHelper extends SQLiteOpenHelper {

        private Context context;

        AreaDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created. Both tables store codes as text,
            // and PROV_ID links a city to its province.
            db.execSQL("create table province_tab (_id integer primary key autoincrement, PROV_ID text, PROV_NAME text)");
            db.execSQL("create table city_tab (_id integer primary key autoincrement, DIST_ID text, PROV_ID text, DIST_NAME text)");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AREA_FILE), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // Splits on plain commas with no quoting, so a name that contains a comma adds
                    // a field and the length checks drop the row. For example, "C,0101,01,Name"
                    // gives four fields and a city row, while "P,01" gives two and is ignored.
                    String[] item = line.split(",");
                    if ("P".equals(item[0]) && item.length == 3) {
                        db.execSQL("insert into province_tab (PROV_ID, PROV_NAME) values (?, ?)",
                                new Object[]{item[1], item[2]});
                    } else if ("C".equals(item[0]) && item.length == 4) {
                        db.execSQL("insert into city_tab (DIST_ID, PROV_ID, DIST_NAME) values (?, ?, ?)",
                                new Object[]{item[1], item[2], item[3]});
                    }
                }
            } catch (IOException e) {
                // A read failure aborts onCreate. onCreate runs inside the helper's creation
                // transaction, so the partly filled tables are rolled back and the next open tries
                // again.
                throw new IllegalStateException("cannot read assets/" + AREA_FILE, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
