/*
 * Second transfer step: collects the payer's name and ID number. A shared watcher toggles each
 * field's clear icon. The same watcher enables next only when the ID field holds at least 18
 * characters and the name is not empty. On next, the ID text is stripped of spaces, upper-cased
 * and checked by Utils.checkCreditCardNum. On success it and the name go into TransferCardtoCard,
 * swipe trade type 2 is set and TransAccountSwipeCardActivity opens; otherwise a toast asks for a
 * valid ID format.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.TransferCardtoCard;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.utils.Utils;

public class TransAccountNextActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read by TransAccountResultActivity to finish this step when the transfer flow ends.
     */
    public static TransAccountNextActivity instance;

    private Context mContext;

    private EditText edtPayerName;//付款人姓名
    private EditText edtCreditCard;//身份证号
    private ImageView imvPayerNameDel;//删除付款人字符图标
    private ImageView imvCreditCardDel;//删除身份证号字符图标
    private Button btnNext;//下一步

    private String payerNameStr;//付款人姓名
    private String creditCardStr;//身份证号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_transfer_account_next);
        inintView();
        inint();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化所有控件
     */
    private void inintView() {
        edtPayerName = findViewById(R.id.edt_trans_outname);
        edtCreditCard = findViewById(R.id.edt_trans_outIdcard);
        imvPayerNameDel = findViewById(R.id.iv_trans_outname_del);
        imvCreditCardDel = findViewById(R.id.iv_trans_outIdcard_del);
        btnNext = findViewById(R.id.btn_trans_next);
    }

    /**
     * 设置所有控件初始属性
     */
    private void inint() {
        instance = this;
        mContext = this;
        setupTopBaseView(getResources().getString(R.string.transfer_accounts), true);
        // Watchers are keyed by the view ids themselves, which onTextChanged switches on.
        edtPayerName.addTextChangedListener(new MyEditTextWatcher(R.id.edt_trans_outname));
        edtCreditCard.addTextChangedListener(new MyEditTextWatcher(R.id.edt_trans_outIdcard));
        imvCreditCardDel.setOnClickListener(this);
        imvPayerNameDel.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    /**
     * 初始化点击事件监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_trans_next:
                payerNameStr = edtPayerName.getText().toString().trim().replace(" ", "");
                // Lower-case letters are upper-cased before the format check, so an ID typed with
                // "x" is checked and stored with "X".
                creditCardStr = edtCreditCard.getText().toString().trim().replace(" ", "").toUpperCase();
                if (Utils.checkCreditCardNum(creditCardStr)){
                    TransferCardtoCard.getInstance().setIdNo(creditCardStr);
                    TransferCardtoCard.getInstance().setSendName(payerNameStr);
                    // Trade type 2 marks the swipe as a transfer, unlike type 0 set for plain card
                    // payment in TradeMethodActivity.
                    SwipeCardParams.getInstance().setSwipecardTradeType(2);
                    goIntent(TransAccountSwipeCardActivity.class);
                }else {
                    showToast("请输入正确格式的身份证号");
                }

                break;
            case R.id.iv_trans_outname_del:
                edtPayerName.setText(null);
                break;
            case R.id.iv_trans_outIdcard_del:
                edtCreditCard.setText(null);
                break;
        }
    }

    private class MyEditTextWatcher implements TextWatcher {

        private int id;

        public MyEditTextWatcher(int id) {
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (id) {
                case R.id.edt_trans_outname:
                    if (TextUtils.isEmpty(s)) {
                        imvPayerNameDel.setVisibility(View.INVISIBLE);
                    } else {
                        imvPayerNameDel.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.edt_trans_outIdcard:
                    if (TextUtils.isEmpty(s)) {
                        imvCreditCardDel.setVisibility(View.INVISIBLE);
                    } else {
                        imvCreditCardDel.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // Evaluated after a change to either field, whichever fired, using the raw ID length
            // including any spaces; stripping only happens in onClick.
            if (edtCreditCard.length() < 18 || TextUtils.isEmpty(edtPayerName.getText())){
                btnNext.setEnabled(false);
            }else {
                btnNext.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

}
