/*
 * Step of adding a bank card that collects the phone number linked to the card. It shows the
 * user's legal name and ID number, plus the bank name and card number passed in the intent. The
 * Next button is enabled only while the phone field is non-empty and the agreement box is checked;
 * the text watcher and the checkbox listener each recompute this. Next validates the number and
 * forwards bank id, card id, phone and the fromWeb flag to SetPassMessageCheckActivity with
 * chkType "2".
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.utils.PostbeUtils;

/**
 * 添加银行卡  输入手机号码
 */
public class AddBankCardActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtPhone;
    private Button btnNext;
    private TextView tvCardId;
    private CheckBox cbAgree;
    private ImageView ivDel;

    // 实例取值用
    public static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        instance = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation.
        PostbeUtils.sendPostbe("9000029", null);
    }

    /**
     * 初始化UI控件
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title_addcard).findViewById(R.id.tv_title)).setText(R.string.addcard_title);

        TextView tvName = findViewById(R.id.tv_addcard_name);
        TextView tvId = findViewById(R.id.tv_addcard_id);

        tvName.setText(UserInfo.getInstance().getLegalName());
        tvId.setText(UserInfo.getInstance().getIdNo());

        TextView tvBankName = findViewById(R.id.tv_addcard_bn);
        tvCardId = findViewById(R.id.tv_addcard_cardid);

        tvBankName.setText(getIntent().getStringExtra("bankName"));
        // The card number shown is formatted by cardNumDivider; the raw cardId extra is what gets
        // forwarded on Next.
        tvCardId.setText(cardNumDivider(getIntent().getStringExtra("cardId")));

        edtPhone = findViewById(R.id.edt_addcard_mobile);
        // The watcher uses ivDel, btnNext and cbAgree, which are assigned further down. It only
        // fires on text changes after initViews has finished.
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the clear icon and disables Next. Non-empty text enables Next
                // only if the box is checked, otherwise it leaves Next as the checkbox listener
                // set it.
                if (TextUtils.isEmpty(s)) {
                    ivDel.setVisibility(View.INVISIBLE);

                    btnNext.setEnabled(false);
                } else {
                    if (cbAgree.isChecked())
                        btnNext.setEnabled(true);

                    ivDel.setVisibility(View.VISIBLE);
                }
            }
        });


        ivDel = findViewById(R.id.iv_addcard_del);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this icon and disables
                // Next.
                edtPhone.setText("");
            }
        });

        TextView tvDeal = findViewById(R.id.tv_addcard_deal);
        tvDeal.setOnClickListener(this);

        btnNext = findViewById(R.id.btn_add_next);
        btnNext.setOnClickListener(this);

        cbAgree = findViewById(R.id.cb_addcard_check);
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the watcher rule: Next is enabled only if the box is checked and the
                // phone field is non-empty.
                if (isChecked) {
                    if (TextUtils.isEmpty(edtPhone.getText())) {
                        btnNext.setEnabled(false);
                    } else {
                        btnNext.setEnabled(true);
                    }
                } else {
                    btnNext.setEnabled(false);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.tv_addcard_deal:
                intent = new Intent(this, ProtocolTextActivity.class);

                // ProtocolTextActivity receives the agreement id "2" and the title to display.
                intent.putExtra("htmlName", "2");
                intent.putExtra("headTitle", "快捷充值服务协议");
                startActivity(intent);

                break;

            case R.id.btn_add_next:
                if (valueCheck()) {
                    intent = new Intent(this, SetPassMessageCheckActivity.class);
                    intent.putExtra("chkType", "2");
                    intent.putExtra("bankId", getIntent().getStringExtra("bankId"));
                    intent.putExtra("cardId", getIntent().getStringExtra("cardId"));
                    intent.putExtra("phone", edtPhone.getText().toString().trim());
                    // fromWeb is passed through from the incoming intent and defaults to false.
                    intent.putExtra("fromWeb", getIntent().getBooleanExtra("fromWeb", false));
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }


    /**
     * 校验手机号码格式
     */
    private boolean valueCheck() {
        // Only the length and the first character are checked: exactly 11 characters starting with
        // 1. For example 13800000000 passes, and 23800000000 or a 10-character entry shows the
        // toast.
        if (edtPhone.getText().length() == 11 && edtPhone.getText().toString().startsWith("1")) {
            return true;
        } else {
            showToast("手机号码格式不正确");
            return false;
        }
    }
}
