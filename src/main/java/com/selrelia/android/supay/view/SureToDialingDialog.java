/*
 * Asks the user to confirm calling the number passed under the key mobile, showing it in a
 * title-less, transparent, full-screen dialog. Back presses and outside taps are disabled, so it
 * closes only through its two buttons: btn2 hands a tel: string to Utils.startIntent and then
 * closes, and btn1 just closes. A distinct code is sent through PostbeUtils.sendPostbe when the
 * dialog is built and for each button.
 */
package com.selrelia.android.supay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.util.Map;

public class SureToDialingDialog extends Dialog implements View.OnClickListener{


    /**
     * 电话号码
     */
    private String mobile;
    private TextView desTv;

    private Context mContext;

    public SureToDialingDialog(Context context, Map<String, Object> data) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        setContentView(R.layout.dialog_dialing);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mobile = (String) data.get("mobile");
        desTv = findViewById(R.id.tv_phone_dialing);
        desTv.setText(mobile);

        PostbeUtils.sendPostbe("9000073", null);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn1:
                dismiss();
                PostbeUtils.sendPostbe("9000075", null);
                break;
            case R.id.btn2:
                // The string passed is a tel: URI built from mobile, not the bare number.
                Utils.startIntent("tel:" + mobile, mContext);
                dismiss();
                PostbeUtils.sendPostbe("9000074", null);
                break;
            default:
                break;
        }
    }

}
