/*
 * Drives a resend button through a 60-second countdown. Every tick disables it, greys the text and
 * shows the seconds left; on finish it is re-enabled with its original colours. The caller creates
 * the timer with the view and then calls start().
 */
package com.selrelia.android.supay.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.selrelia.android.supay.activity.R;

/**
 * 短信验证码重发倒计时：计时中按钮不可用并显示剩余秒数，结束后恢复可用
 */
public class MyCountDownTimer extends CountDownTimer {

    private static final long MILLIS_IN_FUTURE = 60 * 1000;

    private static final long COUNT_DOWN_INTERVAL = 1000;

    private Context mContext;

    private TextView mTextView;

    private ColorStateList mTextColors;

    public MyCountDownTimer(Context context, TextView textView) {
        super(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
        this.mContext = context;
        this.mTextView = textView;
        // The colours are captured before the first tick changes them, so onFinish can restore
        // them.
        this.mTextColors = textView.getTextColors();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setEnabled(false);
        mTextView.setTextColor(mContext.getResources().getColor(R.color.txt_sendcode_no));
        // Integer division floors the remaining time; for example, 59,700 ms shows as 59.
        mTextView.setText(millisUntilFinished / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        mTextView.setEnabled(true);
        mTextView.setTextColor(mTextColors);
        mTextView.setText("重新获取验证码");
    }
}
