package com.selrelia.android.supay.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.api.IDialogDelegate;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpClientFactory;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.http.HttpResponse;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * BaseFragment：与 BaseActivity 相同的请求、对话框和跳转方法
 */
public class BaseFragment extends Fragment implements IDialogDelegate,
        HttpResponse.DataExchange, View.OnClickListener {
    private AsyncHttpClient httpClient;
    private Toast mToast;

    /* 机构号 */
    protected String org_id;

    private ProgressDialog mProgerssDialog;
    IDialogDelegate mDialogDelegate = this;// 公用Dialoag

    private AsyncHttpResponseHandler responseHandler;
    // 接收http请求 成功并把请求参数转换成json格式之后的集合
    protected HashMap<String, String> _jsonData;

    // 下标0：去实名认证
    protected final int[] baseDialogNums = {1};

    private final int[] baseDialogNum = {111};

    @SuppressLint("HandlerLeak")
    protected Handler _handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            dialogDismiss();
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
            case 0:
                if (msg.obj != null) {
                    showToast(getActivity(), msg.obj.toString(), 3000);
                }
                break;
            case 1:
                if (msg.obj != null) {
                    showDialogOK(getActivity(), "是否重新登录?",
                            msg.obj.toString(), baseDialogNum[0], "确定");
                }
                break;
            case 2:
                AuthUtils.hasIdenverfi2(getActivity());
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org_id = getString(R.string.org_id);
    }

    protected void dialogRemind(String noticeString, boolean cancelable) {
        // 清除之前的dialog
        dialogDismiss();
        if (mProgerssDialog == null)
            mProgerssDialog = new ProgressDialog(getActivity());
        mProgerssDialog.setCancelable(cancelable);
        mProgerssDialog.setMessage(noticeString);
        // 给dialog赋一个模式
        mProgerssDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgerssDialog.show();
    }

    protected void dialogDismiss() {
        if (mProgerssDialog != null)
            mProgerssDialog.dismiss();
    }

    AlertDialog mOkAndCancelDialog;

    /**
     * 显示带确定和取消按钮的对话框，点击结果回调给mDialogDelegate
     */
    public void showDialogOKCancel(Context context, String noticeText,
            String title, final int index, String posBt, String navBt, boolean cancelble) {
        if (mOkAndCancelDialog != null)
            if (mOkAndCancelDialog.isShowing())
                mOkAndCancelDialog.dismiss();
        mOkAndCancelDialog = new AlertDialog.Builder(context).setPositiveButton(posBt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDialogDelegate != null)
                            mDialogDelegate.dialogOK(index);
                        dialog.dismiss();
                    }
                }).setNegativeButton(navBt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDialogDelegate != null)
                            mDialogDelegate.dialogCancel(index);
                        dialog.dismiss();
                    }
                }).setCancelable(cancelble)
                .setTitle(title).setMessage(noticeText).show();
    }

    private void showDialogOK(Context context, String noticeText, String title,
            final int index, String posBt) {
        new AlertDialog.Builder(context).setPositiveButton(posBt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogDelegate.dialogOK(index);
                        dialog.dismiss();
                    }
                }).setCancelable(false).setTitle(title).setMessage(noticeText)
                .show();
    }

    @Override
    public void dialogOK(int dialogIndex) {
        switch (dialogIndex) {
        case 111:
            startActivity(new Intent(getActivity(), LoginActivity.class));
            break;
        }
    }

    @Override
    public void dialogCancel(int dialogIndex) {
    }

    /**
     * 显示toast
     *
     * @param showtime 显示时长，小于2000时按2000处理
     */
    public void showToast(Activity activity, String noticeText, int showtime) {
        if (activity == null || noticeText == null)
            return;
        if (showtime < 2000)
            showtime = 2000;
        if (mToast == null) {
            mToast = Toast.makeText(activity, noticeText, showtime);
        } else {
            mToast.setText(noticeText);
            mToast.setDuration(showtime);
        }
        mToast.show();
    }

    protected void showToast(String noticeText) {
        if (!TextUtils.isEmpty(noticeText) && getActivity() != null) {
            if (mToast == null) {
                mToast = Toast.makeText(getActivity(), noticeText, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(noticeText);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
    }

    /**
     * 实名认证判断，未认证时弹出去实名认证的对话框
     */
    protected boolean judgeAuth() {
        if ("1".equals(UserInfo.getInstance().getAuthStat())) {
            return true;
        }
        showDialogOKCancel(getActivity(), "您没有实名认证，是否需要完成实名认证?", "提示",
                baseDialogNums[0], "确定", "取消", false);
        return false;
    }

    /**
     * 发送HTTP请求
     *
     * @param requestUrl 请求连接
     * @param param      JsonStr格式数据串
     * @param methodTag  POST/GET请求
     * @param netNumber  异步线程标示号
     */
    protected void sendAsyncHttpRequest(String requestUrl, String param,
            String methodTag, Handler handler, int netNumber, int timeOut) {
        httpClient = HttpHelper.getInstance().getHttpClient(timeOut);
        httpClient.addHeader("Accept", "application/json");
        RequestParams request = new RequestParams();
        request.put("jsonStr", param);
        LogUtils.print("sendReq>>>>>>netNumber==" + netNumber, "" + request);
        responseHandler = HttpClientFactory.getInstance().creatResponseHandler(
                _handler, handler, this);
        responseHandler.setTag(netNumber);
        if (methodTag.equalsIgnoreCase("post")) {
            httpClient.post(getActivity(), requestUrl, request, responseHandler);
        } else if (methodTag.equalsIgnoreCase("get")) {
            httpClient.get(getActivity(), requestUrl, request, responseHandler);
        }
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData) {
        _jsonData = jsonData;
    }

    @Override
    public void onExchange(byte[] binaryData) {
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        _jsonData = jsonData;
    }

    /**
     * Json数据
     */
    protected String getHttpString(String[][] parameters) {
        if (parameters == null || parameters.length == 0)
            return null;
        StringBuffer buffer = new StringBuffer();
        buffer.append("{\"");
        // 遇到键或值为空时停止拼接
        for (int i = 0; i < parameters.length && parameters[i][0] != null && parameters[i][1] != null; i++) {
            buffer.append(parameters[i][0]);
            buffer.append("\":\"");
            buffer.append(parameters[i][1].toString().replaceAll("\"", "\\\\\\u0022"));
            if (i == parameters.length - 1)
                buffer.append("\"}");
            else
                buffer.append("\",\"");
        }
        if (buffer.charAt(buffer.length() - 1) != '}') { // 停止时去掉末尾的 ," 并闭合
            buffer.setLength(buffer.length() - 2);
            buffer.append(buffer.length() == 0 ? "{}" : "}");
        }
        return dealString(buffer.toString());
    }

    /**
     * 转key值中的特殊字符
     */
    private String dealString(String tempString) {
        String temp = tempString;
        temp = temp.replaceAll("\\\\", "\\\\\\\\");
        temp = temp.replaceAll("&", "\\\\\\u0026");
        return temp;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 返回json对象中指定属性的值
     */
    public String getJsonValue(HashMap<String, String> json, String name) {
        if (json == null) {
            return "";
        }
        if (json.containsKey(name)) {
            return json.get(name);
        } else {
            return "";
        }
    }

    /**
     * 界面跳转
     */
    protected void accessNextPage(Class<?> name, boolean finishFlg) {
        Intent intent = new Intent(getActivity(), name);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        if (finishFlg) {
            getActivity().finish();
        }
    }
}
