/*
 * Lets the user take a personal photo and passes the resulting file to the listener stored in the
 * static interfaceImage before this page opened. The button starts the camera through ImagePicker
 * with a fixed temp file name. onActivityResult then rebuilds the picker to find that same file,
 * crops it, hands it on and closes the page.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.utils.ImagePicker;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.io.File;

/**
 * 个人照片拍摄
 */
public class YourSelfPhotoActivity extends BaseActivity {

    private Button btnStartTakePhoto;

    /**
     * Because this is static, the listener outlives the page and must be set through setInterface
     * beforehand. When it is null, the photo is still cropped but delivered nowhere.
     */
    public static setImageInterface interfaceImage;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youselfphoto);
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000015",null);
    }

    private void initView(){
        setupTopBaseView("个人照片", true);
        btnStartTakePhoto = findViewById(R.id.btn_start_photo);
        btnStartTakePhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_start_photo:
                ImagePicker.createInstance(this, "temp_yourself.jpg").takePhoto();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The temp file is found by the same name "temp_yourself.jpg" used in onClick, so the two
        // names must change together.
        File photoFile = ImagePicker.createInstance(this, "temp_yourself.jpg").getTempFile();
        switch (resultCode){
            case Activity.RESULT_OK:
                switch (requestCode){
                    // Only request code 3022 with RESULT_OK is handled; any other result, such as
                    // a cancelled capture, leaves the page open.
                    case 3022:
                        ImagePicker.createInstance(this).cropImage2(photoFile);
                        if (interfaceImage != null)
                            interfaceImage.setImage(photoFile);
                        ImagePicker.createInstance(this).close();
                        finish();
                        break;
                }
                break;
        }
    }

    public static void setInterface(setImageInterface imageInterface){
        interfaceImage = imageInterface;
    }

    public interface setImageInterface{
        public void setImage(File file);
    }
}
