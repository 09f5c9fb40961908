/*
 * Application subclass that holds process-wide state: a static app context and instance set in
 * onCreate, the activities that registered themselves, and the channel id. finishActivity closes
 * every registered instance of one class; exit finishes them all and then kills the process.
 * getInstance returns null until onCreate has run.
 */
package com.selrelia.android.supay.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：保存已打开的Activity和渠道号
 */
public class AppApplication extends Application {
    public static Context mContext;

    private static AppApplication instance;

    /**
     * Only activities that call addActivity are tracked, and each stays in the list until
     * removeActivity, finishActivity or exit takes it out.
     */
    private List<Activity> activityList = new LinkedList<Activity>();

    private String channel;

    public final Logger logger = new Logger("supay");

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        instance = this;
        // 渠道号：该包名下取 meta-data 中的 channel，否则取资源中的渠道号（同 MainActivity.initChannelId）
        if ("com.selrelia.android.supay.activity".equals(getPackageName())) {
            channel = Utils.getApplicationMetaInfo(this, "channel");
        } else {
            channel = getString(R.string.channel);
        }
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭指定类的所有Activity
     */
    public void finishActivity(Class<?> cls) {
        // Loops over a copy so removing from activityList inside the loop does not throw
        // ConcurrentModificationException. The class must match exactly, so subclasses are not
        // closed.
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            if (activity.getClass().equals(cls)) {
                activityList.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * 关闭所有Activity并退出应用
     */
    public void exit() {
        // Iterates a copy so the list may change while activities finish. killProcess runs right
        // after finish has only been requested, so the process ends at once.
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            activity.finish();
        }
        activityList.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 日志输出
     */
    public static class Logger {

        private String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void debug(String msg) {
            // String.valueOf turns a null message into the text "null", because Log refuses a null
            // message.
            Log.d(tag, String.valueOf(msg));
        }

        public void error(String msg) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
