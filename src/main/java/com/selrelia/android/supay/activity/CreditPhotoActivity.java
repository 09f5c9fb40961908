/*
 * Lets the user photograph an ID card and hands the photo to whatever registered through the
 * static setInterface callback. The start button asks ImagePicker to take a photo into
 * temp_credit.jpg. When the result returns with RESULT_OK and request code 3022, that same temp
 * file is cropped and passed to the callback, and the screen finishes. Because the callback is a
 * static field, it must be set before the photo returns, and it outlives this activity.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selrelia.android.supay.utils.ImagePicker;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.io.File;

public class CreditPhotoActivity extends BaseActivity {

    private Button btnStartTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creditphoto);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000014", null);
    }

    private void initView() {
        setupTopBaseView("身份证照片", true);
        btnStartTakePhoto = findViewById(R.id.btn_start_takephoto);
        // Passing this as the listener depends on the onClick override below.
        btnStartTakePhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_start_takephoto:
                // This file name must match the one in onActivityResult, because the photo is read
                // back from this temp file and not from the returned Intent.
                ImagePicker.createInstance(this, "temp_credit.jpg").takePhoto();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The temp path is looked up and logged before resultCode is checked, so a cancelled
        // capture is logged too.
        File tempFile = ImagePicker.createInstance(this, "temp_credit.jpg").getTempFile();
        String path = tempFile.getAbsolutePath();
        LogUtils.print("onActivityResult ------------------>", path);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 3022 is the only request code handled. Any other code, or a result other than
                // RESULT_OK, leaves the screen open and the callback untouched.
                case 3022:
                    //裁剪图片
                    ImagePicker.createInstance(this).cropImage2(tempFile);
                    // If no callback is registered, delivery is skipped, but the picker is still
                    // closed and the screen still finishes.
                    if (interfaceImage != null)
                        interfaceImage.setImage(tempFile);
                    ImagePicker.createInstance(this).close();
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    public interface setImageInterface {
        void setImage(File file);
    }

    /**
     * A static reference, so a registration stays in place across activity instances until
     * setInterface replaces it.
     */
    public static setImageInterface interfaceImage;
    public static void setInterface(setImageInterface interfaces) {
        interfaceImage = interfaces;
    }
}
