/*
 * Collects the payee card number, payee name and transfer amount, then passes them to the second
 * transfer step. One watcher class serves all three fields. It keeps each clear icon and empty
 * flag in step, enables next only when all three have text, and groups card digits in blocks of
 * four. On next, spaces are stripped and the amount is normalised by disposeAmount and checked by
 * checkValue. Accepted values go into the TransferCardtoCard and SwipeCardParams singletons before
 * TransAccountNextActivity opens and a masked summary is reported.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.app.TransferCardtoCard;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.utils.FormatUtil;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.util.HashMap;

public class TransAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in inint and read by TransAccountResultActivity to finish this screen when the flow
     * ends; nothing here clears it.
     */
    public static TransAccountActivity instance;

    private Context mContext;

    private TextView tvTip1;//转账提示1
    private TextView tvTip2;//转账提示2
    private TextView tvTip3;//转账提示3
    private EditText edtInBankCard;//转入银行卡
    private EditText edtInName;//转入姓名
    private EditText edtInAmount;//转账金额
    private ImageView imvInBankCardDel;//删除转入银行卡字符图标
    private ImageView imvInNameDel;//删除转入姓名字符图标
    private ImageView imvInAmountDel;//删除转账金额字符图标
    private Button btnNext;//下一步

    private String inCardNumStr;//转入银行卡卡号
    private String inNameStr;//转入姓名
    private String inAmountStr;//转账金额

    /**
     * All start true, so changeBtnState keeps next disabled until each field's watcher has
     * reported text.
     */
    private boolean isBankCardNumberEmty = true;// 银行卡号是否为空
    private boolean isNameEmty = true;// 转入姓名是否为空
    private boolean isAmountEmty = true;// 转账金额是否为空

    /**
     * Tell a MyEditTextWatcher which field it serves; only DelBankCardNumber triggers the digit
     * grouping in onTextChanged.
     */
    private final int DelBankCardNumber = 1;//删除银行卡号信息
    private final int DelName = 2;//删除姓名信息
    private final int DelAmount = 3;//删除转账金额信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_transfer_account);
        // inintView must run first, since inint uses the views it looks up.
        inintView();
        inint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("1000008", null);
    }

    /**
     * 初始化所有控件
     */
    private void inintView() {
        setupTopBaseView(getResources().getString(R.string.transfer_accounts), true);

        edtInBankCard = findViewById(R.id.edt_trans_inbankcard);
        edtInName = findViewById(R.id.edt_trans_inname);
        edtInAmount = findViewById(R.id.edt_trans_inamount);
        imvInBankCardDel = findViewById(R.id.iv_trans_inbankcard_del);
        imvInNameDel = findViewById(R.id.iv_trans_inname_del);
        imvInAmountDel = findViewById(R.id.iv_trans_inamount_del);

        tvTip1 = findViewById(R.id.tv_transfer_tip1);
        tvTip2 = findViewById(R.id.tv_transfer_tip2);
        tvTip3 = findViewById(R.id.tv_transfer_tip3);
        btnNext = findViewById(R.id.btn_trans_next);
    }

    /**
     * 设置所有控件初始属性
     */
    private void inint() {
        instance = this;
        mContext = this;

        tvTip1.setText(Html.fromHtml(getString(R.string.transfer_tip1)));
        tvTip2.setText(Html.fromHtml(getString(R.string.transfer_tip2)));
        tvTip3.setText(Html.fromHtml(getString(R.string.transfer_tip3)));

        imvInBankCardDel.setOnClickListener(this);
        imvInNameDel.setOnClickListener(this);
        imvInAmountDel.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        edtInBankCard.addTextChangedListener(new MyEditTextWatcher(DelBankCardNumber));
        edtInName.addTextChangedListener(new MyEditTextWatcher(DelName));
        edtInAmount.addTextChangedListener(new MyEditTextWatcher(DelAmount));
    }

    /**
     * 初始化点击事件监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_trans_inbankcard_del:
                edtInBankCard.setText(null);
                break;
            case R.id.iv_trans_inname_del:
                edtInName.setText(null);
                break;
            case R.id.iv_trans_inamount_del:
                edtInAmount.setText(null);
                break;
            case R.id.btn_trans_next:
                // All spaces are removed, including the grouping ones the watcher inserts, so
                // "1234 5678" is stored as "12345678".
                inCardNumStr = edtInBankCard.getText().toString().trim().replace(" ", "");
                inNameStr = edtInName.getText().toString().trim().replace(" ", "");
                inAmountStr = edtInAmount.getText().toString().trim().replace(" ", "");

                // checkValue also rewrites the amount field with the stripped text before
                // validating.
                if (checkValue(inAmountStr)) {
                    TransferCardtoCard.getInstance().setRecCardId(inCardNumStr);
                    TransferCardtoCard.getInstance().setRecName(inNameStr);
                    TransferCardtoCard.getInstance().setOrdAmt(disposeAmount(inAmountStr));
                    // The same normalised amount goes to both singletons; the result screen later
                    // parses the SwipeCardParams copy for display.
                    SwipeCardParams.getInstance().setTradeAmount(disposeAmount(inAmountStr));
                    goIntent(TransAccountNextActivity.class);

                    HashMap<String, String> map = new HashMap<String, String>();
                    // Stars every character that has at least six before it and four after it, so
                    // "1234567890123456" is reported as "123456******3456".
                    map.put("card_id", inCardNumStr.replaceAll("(?<=.{6}).(?=.{4})", "*"));
                    // The raw stripped amount is reported, not the two-decimal form.
                    map.put("trans_amt", inAmountStr);
                    // Stars each character that has another after it, leaving only the last, so
                    // "abc" is reported as "**c".
                    map.put("usr_name", inNameStr.replaceAll(".(?=.)", "*"));
                    PostbeUtils.sendPostbe("1000009", map);
                } else {
                    showToast("最低转账金额为3.00元");
                }
                break;
        }
    }

    /**
     * 监听按钮是否可以点击
     */
    private void changeBtnState() {
        if (!isBankCardNumberEmty && !isNameEmty && !isAmountEmty) { // 如果输入银行卡号、姓名、转账金额不为空
            btnNext.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
        }
    }

    /**
     * 校验EditText的值是否正确
     *
     * @return
     */
    private boolean checkValue(String amt) {
        // Rewrites the amount field, which re-enters the amount watcher; that watcher only
        // refreshes the icon, flag and button state. Then it accepts the amount only if its
        // normalised form is not empty and parses to at least AppConstant.minAmount.
        boolean result = false;
        String dispos_amount = disposeAmount(amt);
        if (edtInAmount != null) {
            edtInAmount.setText(null);
            edtInAmount.setText(amt);
        }

        if (!TextUtils.isEmpty(dispos_amount) && Double.parseDouble(dispos_amount) >= AppConstant.minAmount) {
            result = true;
        }
        return result;
    }

    /**
     * 将输入金额格式化为两位小数
     *
     * @param str 输入金额
     * @return 格式化后的金额
     */
    private String disposeAmount(String str) {
        // str must be non-empty, since the later branches index its first and last characters.
        String strAmount = "0.00";
        // Inputs made only of zeros, such as "000" or "00.0", short-circuit to "0.00" without
        // FormatUtil.
        if (str.matches("0{1,}") || str.toString().matches("0{1,}\\.0{1,}")) {
            strAmount = "0.00";
        } else if (str.charAt(str.length() - 1) == '.') {
            strAmount = FormatUtil.StringFormatWith2Dec(str.replace(".", ""));
        } else if (str.charAt(0) == '.') {
            str = "0" + str;
            strAmount = FormatUtil.StringFormatWith2Dec(str);
        } else {
            strAmount = FormatUtil.StringFormatWith2Dec(str);
        }
        return strAmount;
    }

    /**
     * 文本编辑监听
     */
    private class MyEditTextWatcher implements TextWatcher {

        private int id;
        /**
         * Set by the key listener when delete is pressed, so the next text change skips inserting
         * a separator; it is reset once consumed.
         */
        private int keyDel;
        /**
         * Last card text accepted by the grouping logic, restored when an edit produces an
         * over-long block.
         */
        private String str;

        public MyEditTextWatcher(int id) {
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (id != DelName && id != DelAmount) { // 银行卡号每4位插入空格
                boolean isNum = true;// 设置默认为通过
                // Splits on whitespace; any block longer than four characters, such as from pasted
                // digits, rejects the edit and the else branch restores str.
                String[] str1 = edtInBankCard.getText().toString().split("\\s");
                for (int i = 0; i < str1.length; i++) {
                    int len = str1[i].length();
                    if (len > 4) {
                        isNum = false;
                    }
                }

                if (isNum) {
                    // Re-registered on each change; it only flags delete presses and returns false
                    // so the key still reaches the field.
                    edtInBankCard.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                keyDel = 1;

                            }
                            return false;
                        }
                    });
                    if (keyDel == 0) {
                        // length + 1 divisible by 5 means the text is 4, 9, 14 or 19 characters
                        // long, i.e. a block of four has just been completed. For example "1234"
                        // gives 5, so "1234 " is set. The split limit stops appending once a fifth
                        // block begins. The setText call re-enters this watcher, but the new
                        // length fails the test, so it does not loop.
                        int length = edtInBankCard.getText().length() + 1;
                        if (length % 5 == 0 && edtInBankCard.getText().toString().split("\\s").length <= 4) {
                            edtInBankCard.setText(edtInBankCard.getText() + " ");
                            edtInBankCard.setSelection(edtInBankCard.getText().length());
                        }
                        str = edtInBankCard.getText().toString();
                    } else {
                        str = edtInBankCard.getText().toString();
                        keyDel = 0;
                    }
                } else {
                    edtInBankCard.setText(str);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Updates only the icon and empty flag of the watched field, then recomputes the
            // button from all three flags.
            switch (id) {
                case DelBankCardNumber:
                    if (TextUtils.isEmpty(s)) {
                        imvInBankCardDel.setVisibility(View.INVISIBLE);
                        isBankCardNumberEmty = true;
                    } else {
                        imvInBankCardDel.setVisibility(View.VISIBLE);
                        isBankCardNumberEmty = false;
                    }
                    break;
                case DelName:
                    if (TextUtils.isEmpty(s)) {
                        imvInNameDel.setVisibility(View.INVISIBLE);
                        isNameEmty = true;
                    } else {
                        imvInNameDel.setVisibility(View.VISIBLE);
                        isNameEmty = false;
                    }
                    break;
                case DelAmount:
                    if (TextUtils.isEmpty(s)) {
                        imvInAmountDel.setVisibility(View.INVISIBLE);
                        isAmountEmty = true;
                    } else {
                        imvInAmountDel.setVisibility(View.VISIBLE);
                        isAmountEmty = false;
                    }
                    break;
            }
            changeBtnState();

        }

    }

}
