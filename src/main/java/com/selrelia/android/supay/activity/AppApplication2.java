package com.selrelia.android.supay.activity;

import android.app.Application;
import android.content.Context;

public class AppApplication2 extends Application {
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }
}
