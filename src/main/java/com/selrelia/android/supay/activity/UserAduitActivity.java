/*
 * Collects the data for a user review: it shows the stored legal name and a masked ID number,
 * takes a shop name, and gets two photos by opening separate photo screens that call back into
 * resetView and resetView2. Four flags (shop name, ID photo, self photo and agreement checkbox)
 * are each set by their own handler. Every handler ends in changeBtnState, so the commit button is
 * enabled only when all four are satisfied. On commit, the trimmed shop name and the absolute
 * paths of the two fixed temp files on external storage go to the bank-card binding activity.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * 用户审核 Activity
 */
public class UserAduitActivity extends BaseActivity {
	private LinearLayout linHide, linCreditPhoto, linYSelfPhoto;
	private ImageView ivCheckBox, ivAddPhoto1, ivAddPhoto2, ivShopNameClear;
	private TextView tvUserName, tvCreditNum, tvAddPhoto1, tvAddPhoto2;
	private EditText edShopName;
	private Button btnServerPage, btnCommit;
	private Context mContext;

	/**
	 * These start true, so the commit button stays disabled until the text watcher and both photo
	 * callbacks have reported input; only those handlers change them.
	 */
	public boolean isShopNameEmpty = true;
	public boolean isCreditPhotoEmpty = true;
	public boolean isYourPhotoEmpty = true;
	/**
	 * Agreement checkbox state, which starts unchecked and is flipped only by checkBoxSwitch.
	 */
	private boolean checkBoxFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useraduit);

		mContext = this;
		AppApplication.getInstance().addActivity(this);
		initView();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000013", null);
	}

	private void initView() {
		setupTopBaseView("用户审核", true);

		tvUserName = findViewById(R.id.tv_username);
		tvCreditNum = findViewById(R.id.tv_creditnum);
		edShopName = findViewById(R.id.ed_shopname);
		ivShopNameClear = findViewById(R.id.iv_shopname_clear);
		linHide = findViewById(R.id.lin_hide);
		linCreditPhoto = findViewById(R.id.lin_credit_photo);
		ivAddPhoto1 = findViewById(R.id.iv_addphoto1);
		tvAddPhoto1 = findViewById(R.id.tv_addphoto1);
		linYSelfPhoto = findViewById(R.id.lin_yself_photo);
		ivAddPhoto2 = findViewById(R.id.iv_addphoto2);
		tvAddPhoto2 = findViewById(R.id.tv_addphoto2);
		ivCheckBox = findViewById(R.id.iv_checkbox);
		btnServerPage = findViewById(R.id.btn_serverpage);
		btnCommit = findViewById(R.id.btn_commit);

		// 店铺名输入监听
		edShopName.setHintTextColor(getResources().getColor(R.color.text_hint));
		// The watcher is keyed by view id so one class can serve several fields; only ed_shopname
		// has a case.
		edShopName.addTextChangedListener(new MyEditTextWatcher(R.id.ed_shopname));

		linCreditPhoto.setOnClickListener(this);
		ivAddPhoto1.setOnClickListener(this);
		tvAddPhoto1.setOnClickListener(this);
		linYSelfPhoto.setOnClickListener(this);
		ivAddPhoto2.setOnClickListener(this);
		tvAddPhoto2.setOnClickListener(this);
		ivCheckBox.setOnClickListener(this);
		btnServerPage.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
	}

	private void init() {
		tvUserName.setText(UserInfo.getInstance().getLegalName());
		tvCreditNum.setText(Utils.centerHideCreditCard(UserInfo.getInstance().getIdNo()));
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;

		// The row, its image and its label all open the ID-photo screen. The callback is installed
		// statically on CreditPhotoActivity before the intent starts, so it is in place when that
		// screen delivers its file.
		if (v.getId() == R.id.lin_credit_photo || v.getId() == R.id.iv_addphoto1 || v.getId() == R.id.tv_addphoto1) {
			CreditPhotoActivity.setInterface(new CreditPhotoActivity.setImageInterface() {

				@Override
				public void setImage(File f) {
					resetView(f);
				}
			});
			intent = new Intent(mContext, CreditPhotoActivity.class);
		}

		if (v.getId() == R.id.lin_yself_photo || v.getId() == R.id.iv_addphoto2 || v.getId() == R.id.tv_addphoto2) {
			YourSelfPhotoActivity.setInterface(new YourSelfPhotoActivity.setImageInterface() {

				@Override
				public void setImage(File f) {
					resetView2(f);
				}
			});
			intent = new Intent(mContext, YourSelfPhotoActivity.class);
		}

		// Photo clicks have already built their intent above and match no case here, so they go
		// straight to the start below.
		switch (v.getId()) {
		case R.id.btn_commit:
			intent = new Intent(this, BangEnashmentBankCardActivity.class);
			// Both photos are read back from fixed file names on external storage. These names
			// must match the ones resetView and resetView2 decode.
			File f_credit = getTempFile("temp_credit.jpg");
			File f_your = getTempFile("temp_yourself.jpg");
			// Sizes are logged in whole kilobytes by integer division; for example, 153600 bytes /
			// 1024 gives 150kb.
			LogUtils.print("HHHHHHHHH", f_credit.length() / 1024 + "kb");
			LogUtils.print("HHHHHHHHH", f_your.length() / 1024 + "kb");
			intent.putExtra("param1", edShopName.getText().toString().trim());
			intent.putExtra("param2", f_credit.getAbsolutePath());
			intent.putExtra("param3", f_your.getAbsolutePath());
			break;
		case R.id.iv_checkbox:
			checkBoxSwitch();
			break;
		case R.id.btn_serverpage:
			intent = new Intent(mContext, ProtocolTextActivity.class);
			intent.putExtra("htmlName", "6");
			intent.putExtra("headTitle", getResources().getString(R.string.useraduit_protocol));
			break;
		}
		// A checkbox click leaves intent null, so no activity is started for it.
		if (intent != null) {
			// REORDER_TO_FRONT brings an already running instance of the target forward instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

	}

	private void checkBoxSwitch() {
		if (checkBoxFlag) {
			checkBoxFlag = false;
			ivCheckBox.setImageResource(R.drawable.ic_login_remember);
		} else {
			checkBoxFlag = true;
			ivCheckBox.setImageResource(R.drawable.ic_login_remember_select);
		}
		changeBtnState();
	}

	private void changeBtnState() {
		// Any one missing input disables the button. For example, a name entered and both photos
		// taken but the agreement unchecked still gives a disabled button.
		if (isShopNameEmpty || isCreditPhotoEmpty || isYourPhotoEmpty || !checkBoxFlag) {
			btnCommit.setEnabled(false);
		} else {
			btnCommit.setEnabled(true);
		}
	}

	/**
	 * The passed file is not read. The preview is decoded from temp_credit.jpg, so the photo
	 * screen must have written its image to that path.
	 */
	private void resetView(File f) {
		// Only the ID-photo path hides linHide; resetView2 has no matching step.
		linHide.setVisibility(View.GONE);
		tvAddPhoto1.setText("可点击重新拍摄");
		tvAddPhoto1.setTextColor(getResources().getColor(R.color.text_blue));
		Bitmap cameraBitmap = BitmapFactory.decodeFile(getTempFile("temp_credit.jpg").getAbsolutePath());

		ivAddPhoto1.setScaleType(ImageView.ScaleType.FIT_XY);
		ivAddPhoto1.setImageBitmap(cameraBitmap);
		// Nothing here sets the flag back to true; retaking a photo only replaces the preview.
		isCreditPhotoEmpty = false;
		changeBtnState();
	}

	private void resetView2(File f2) {
		tvAddPhoto2.setText("可点击重新拍摄");
		tvAddPhoto2.setTextColor(getResources().getColor(R.color.text_blue));
		Bitmap cameraBitmap2 = BitmapFactory.decodeFile(getTempFile("temp_yourself.jpg").getAbsolutePath());
		ivAddPhoto2.setScaleType(ImageView.ScaleType.FIT_XY);
		ivAddPhoto2.setImageBitmap(cameraBitmap2);
		isYourPhotoEmpty = false;
		changeBtnState();
	}

	private class MyEditTextWatcher implements TextWatcher {
		private int id;

		public MyEditTextWatcher(int id_) {
			this.id = id_;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switch (id) {
			case R.id.ed_shopname:
				// TextUtils.isEmpty treats both null and zero-length text as empty, which hides
				// the clear icon and marks the name missing.
				if (TextUtils.isEmpty(s)) {
					ivShopNameClear.setVisibility(View.INVISIBLE);// 设置clear按钮是否可见
					isShopNameEmpty = true;
				} else {
					ivShopNameClear.setVisibility(View.VISIBLE);
					isShopNameEmpty = false;
				}
				break;
			}
			changeBtnState();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Returns null when external storage is not mounted. Otherwise it returns the named file in
	 * the storage root, creating it empty if it is absent. createNewFile leaves an existing file
	 * untouched, and any IOException is swallowed, so the returned File may not exist on disk.
	 */
	public File getTempFile(String fileName) {
		File tempFile = null;
		if (isSDCARDMounted()) {
			tempFile = new File(Environment.getExternalStorageDirectory(), fileName);
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
			}
		}
		return tempFile;
	}

	private boolean isSDCARDMounted() {
		// Only the MEDIA_MOUNTED state counts; a read-only mount gives false.
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

}
