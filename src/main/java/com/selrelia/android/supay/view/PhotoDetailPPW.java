/*
 * Shows a bitmap in a full-screen popup with two buttons. The take button calls the registered
 * OnTakeListener and then closes the popup, while the cancel button and the back key only close
 * it. Only the constructor that takes a content view and a bitmap wires up the views; the other
 * two constructors leave every field null.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.selrelia.android.supay.activity.R;

public class PhotoDetailPPW extends PopupWindow {

    private Button btnTakePhoto;
    private Button btnCancel;
    private ImageView ivView;

    private OnTakeListener mListener;

    public PhotoDetailPPW(Context context) {
        super(context);
    }

    public PhotoDetailPPW(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoDetailPPW(View contentView, Bitmap bitmap) {
        super(contentView);
        initView(contentView, bitmap);
    }

    private void initView(View contentView, Bitmap bm) {
        btnTakePhoto = contentView.findViewById(R.id.btn_ppw_take);
        btnCancel = contentView.findViewById(R.id.btn_ppw_cancel);
        ivView = contentView.findViewById(R.id.iv_ppw_pic);

        ivView.setImageBitmap(bm);

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setOnTakeListener must have been called before this button is pressed, because
                // mListener is invoked without a null check.
                mListener.onTakePhoto();
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Returning true consumes every key that reaches the content view, so only the
                // back key has any effect here.
                return true;
            }
        });
        // Both the popup and the content view must take focus, including in touch mode, or the key
        // listener above never receives the back key.
        setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setOnTakeListener(OnTakeListener l) {
        mListener = l;
    }

    public interface OnTakeListener {
        public void onTakePhoto();
    }
}
