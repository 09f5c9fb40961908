/*
 * Lets the user photograph a bank card and hands the picture to whoever registered through
 * setInterface. The button starts ImagePicker's camera capture into "temp_card.jpg".
 * onActivityResult rebuilds the same temp file, runs cropImage2 on it, passes it to the static
 * callback and closes the screen. The callback is shared static state, so it must be set before
 * this screen is started.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selrelia.android.supay.utils.ImagePicker;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.io.File;

/**
 * 拍取现金账户银行卡
 */
public class CardPhotoActivity extends BaseActivity {
	/**
	 * Static callback, set by setInterface before the screen starts; null when the app was restarted
	 * while the camera was open, and then no one is told of the photo.
	 */
	public static IEncashCard interfaceImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_photo);
		setupTopBaseView("取现银行卡照片", true);
		Button btnPhoto = findViewById(R.id.btn_start_takephoto);
		btnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImagePicker.createInstance(CardPhotoActivity.this,"temp_card" + ".jpg").takePhoto();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calls PostbeUtils.sendPostbe with the code "9000019" every time the screen resumes, not
		// just when it is first created.
		PostbeUtils.sendPostbe("9000019", null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Uses the same file name as the capture at 692, so both refer to one temp path. It is
		// built and logged before the result check, so this also happens on cancel.
		File file = ImagePicker.createInstance(this,"temp_card" + ".jpg").getTempFile();
		String fileName=file.getAbsolutePath();
		LogUtils.print("onActivityResult ------------------>",fileName);
		// A cancelled or failed capture returns here without cropping or calling back, and the
		// screen stays open.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		// 拍照返回
		case 3022:
			// Runs before the callback, so the receiver is handed the file only after cropImage2
			// has processed it.
			ImagePicker.createInstance(this).cropImage2(file);
			if (interfaceImage != null)
				interfaceImage.setImage(file);
			ImagePicker.createInstance(this).close();
			finish();
			break;
		}
	}

	public interface IEncashCard {
		public void setImage(File file);
	}

	/**
	 * Stored in a static field, so the last registration wins and outlives the object that
	 * registered it.
	 */
	public static void setInterface(IEncashCard iImage) {
		interfaceImage = iImage;
	}
}
