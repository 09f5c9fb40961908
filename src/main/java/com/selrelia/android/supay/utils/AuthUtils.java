/*
 * Static checks run before a feature opens. hasAuth checks login state and then the logged-in
 * user's permission list. hasIdenverfi checks real-name status, and hasIdenverfi2 shows the
 * real-name prompt unconditionally. Each returns false only after taking its own action (starting
 * login or showing a dialog), so callers act only on true.
 */
package com.selrelia.android.supay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.selrelia.android.supay.activity.IdentityVerificationFillInfoActivity;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;

/**
 * 权限与实名认证判断
 */
public class AuthUtils {

    /**
     * 是否有调用该接口的权限：未登录时去登录；登录返回的 authList 中没有该接口时提示权限不足
     *
     * @param apiUrl NetworkManager 中的接口地址
     */
    public static boolean hasAuth(Context context, String apiUrl) {
        // A logged-out user is sent to login and never sees the permission dialog.
        if (!HttpHelper.getInstance().getLoginState()) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return false;
        }
        String[] authList = UserInfo.getInstance().getAuthList();
        if (authList != null && apiUrl != null) {
            for (String auth : authList) {
                // Matching is by suffix: after trimming, an entry like " query.do " matches any
                // apiUrl ending in "query.do". Empty entries are skipped, and the first match
                // wins.
                if (!TextUtils.isEmpty(auth) && apiUrl.endsWith(auth.trim())) {
                    return true;
                }
            }
        }
        // Reached when the list is null, apiUrl is null or nothing matched. This dialog only
        // closes and does not navigate anywhere.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("您没有使用该功能的权限！");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
        return false;
    }

    /**
     * 是否已实名认证，未认证时提示去实名认证
     */
    public static boolean hasIdenverfi(Context context) {
        // Only the exact string "1" counts as verified; null or any other value shows the prompt.
        if ("1".equals(UserInfo.getInstance().getAuthStat())) {
            return true;
        }
        showIdenverfiDialog(context);
        return false;
    }

    /**
     * 服务端返回权限不足(102)时提示去实名认证
     */
    public static void hasIdenverfi2(Activity activity) {
        // Skipped for a null or finishing activity, so no dialog is attached to an activity that
        // is closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showIdenverfiDialog(activity);
    }

    /**
     * Confirm starts the identity form from the given context, and cancel only dismisses. Because
     * the dialog is not cancelable, the back key cannot dismiss it.
     */
    private static void showIdenverfiDialog(final Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("您没有实名认证，是否需要完成实名认证?");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(context, IdentityVerificationFillInfoActivity.class));
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }
}
