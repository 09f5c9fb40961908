/*
 * Full-screen, transparent, untitled dialog that back and outside touches cannot close, so the
 * user must press one of its two buttons. Construction and each button send an event code through
 * PostbeUtils; a button then passes its tag to the listener and dismisses the dialog.
 */
package com.selrelia.android.supay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.utils.PostbeUtils;

public class AuthorizationDialog extends Dialog implements View.OnClickListener{

    private Context mContext;

    public AuthOkOrCancleInterface listener;
    public AuthorizationDialog(Context context,AuthOkOrCancleInterface listener) {
        super(context);
        mContext = context;
        this.listener = listener;

        // Window feature and flags are set before setContentView, since requestWindowFeature must
        // precede content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        setContentView(R.layout.dialog_authorization);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Sent when the dialog is constructed, not when it is shown.
        PostbeUtils.sendPostbe("9000077",null);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn1:
                //同意授权
                PostbeUtils.sendPostbe("9000078",null);
                // Tag 0 is btn1 (agree); the listener runs before dismiss and must not be null.
                listener.authOkOrCancele(0);
                this.dismiss();
                break;
            case R.id.btn2:
                //取消授权
                PostbeUtils.sendPostbe("9000079",null);
                // Tag 1 is btn2 (cancel).
                listener.authOkOrCancele(1);
                this.dismiss();
                break;
            default:
                break;
        }

    }


    public interface AuthOkOrCancleInterface{
        void authOkOrCancele(int tag);
    }

}
