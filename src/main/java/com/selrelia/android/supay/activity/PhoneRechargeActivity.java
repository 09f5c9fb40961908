/*
 * Screen where the user picks one of two amount rows and enters a mobile number, either by typing
 * or by choosing a contact. The rows toggle their tick marks through the shared flag. A text
 * watcher keeps the delete icon and the next button in step with whether the field holds text.
 * visitContact starts the system contact picker, and onActivityResult copies the first phone
 * number of the chosen contact into the field. The next button only checks the number's shape and
 * shows a toast when it is wrong.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selrelia.android.supay.R;

public class PhoneRechargeActivity extends BaseActivity {

    private EditText edtInput;
    /**
     * Records which amount row is ticked: false means the first row (tick0), true the second
     * (tick1). It starts false.
     */
    private boolean flag;
    private ImageView ivDelete;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_recharge);
        initViews();
    }

    private void initViews() {
        setupTopBaseView(getString(R.string.conve_recharge), true);
        RelativeLayout rl50 = findViewById(R.id.rl_recharge_50);
        RelativeLayout rl100 = findViewById(R.id.rl_recharge_100);
        final ImageView tick0 = findViewById(R.id.iv_recharge_tick0);
        final ImageView tick1 = findViewById(R.id.iv_recharge_tick1);
        rl50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row acts only while the other row is selected, so repeated taps on the
                // ticked row change nothing.
                if (flag) {
                    tick0.setVisibility(View.VISIBLE);
                    tick1.setVisibility(View.INVISIBLE);
                    flag = false;
                }
            }
        });
        rl100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flag) {
                    tick1.setVisibility(View.VISIBLE);
                    tick0.setVisibility(View.INVISIBLE);
                    flag = true;
                }
            }
        });

        edtInput = findViewById(R.id.edt_recharge_input);
        ivDelete = findViewById(R.id.iv_recharge_del);
        btnNext = findViewById(R.id.btn_recharge_next);
        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the delete icon but keeps its space (INVISIBLE), and disables
                // next. Text set by the delete icon or by a picked contact also passes through
                // here.
                if (TextUtils.isEmpty(s)) {
                    ivDelete.setVisibility(View.INVISIBLE);
                    btnNext.setEnabled(false);
                } else {
                    ivDelete.setVisibility(View.VISIBLE);
                    btnNext.setEnabled(true);
                }
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtInput.setText("");
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtInput.getText().toString();
                // Accepts exactly 11 characters starting with "1": "13800000000" passes, while
                // "1380000000" (10 characters) or "23800000000" fails. Only the first character is
                // checked as a digit.
                if (11 != number.length() || !number.startsWith("1")) {
                    showToast("手机号码格式有误");
                }
            }
        });
    }

    public void visitContact(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // Uses request code 0; onActivityResult looks only at the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String number = null;
            ContentResolver contentResolver = getContentResolver();
            // Runs two queries: first the picked contact row for its _ID, then the phone rows
            // whose CONTACT_ID equals that id. Only the first phone row is read.
            Uri contactData = data.getData();
            Cursor cursor = contentResolver.query(contactData, null, null,
                    null, null);
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));

                Cursor phones = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + "=" + contactId, null, null);
                if (phones.moveToFirst()) {
                    number = phones
                            .getString(phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                // A contact with no phone row leaves number null and shows a toast instead.
                // Otherwise the number is set exactly as stored, separators included, so the
                // 11-character check applies to that raw text.
                if (TextUtils.isEmpty(number)) {
                    showToast(this, "该联系人无电话记录", 0);
                } else {
                    edtInput.setText(number);
                }
                phones.close();
            }
            cursor.close();
        }
    }

}
