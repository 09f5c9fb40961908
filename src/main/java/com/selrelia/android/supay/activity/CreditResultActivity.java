/*
 * Shows the outcome of a card repayment from values passed as intent string extras, along with the
 * merchant name taken from UserInfo. initViews fills every field once during onCreate. The result
 * text is green only for the exact success wording and red for anything else. Leaving through
 * backToConve sends a tracking event carrying the order id before the screen finishes.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.utils.FormatUtil;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.util.HashMap;

public class CreditResultActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_result);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000038", null);

    }

    private void initViews() {
        Intent intent = getIntent();
        TextView tvAmt = findViewById(R.id.tv_credit_amt);
        TextView tvMerName = findViewById(R.id.tv_credit_mname);
        TextView tvSdNum = findViewById(R.id.tv_credit_sd);
        TextView tvBank = findViewById(R.id.tv_credit_bank);
        TextView tvType = findViewById(R.id.tv_credit_ctype);
        TextView tvCardId = findViewById(R.id.tv_credit_cid);
        TextView tvTradeType = findViewById(R.id.tv_credit_ttype);
        TextView tvResult = findViewById(R.id.tv_credit_result);
        TextView tvTime = findViewById(R.id.tv_credit_time);
        TextView tvDesc = findViewById(R.id.tv_credit_desc);
        setupTopBaseView("交易结果", false);
        tvMerName.setText(UserInfo.getInstance().getMerchName());
        // ordAmt must be present and numeric, because parseDouble throws on null or non-numeric
        // text and onCreate would then fail.
        tvAmt.setText(FormatUtil.getFloat(Double.parseDouble(intent.getStringExtra("ordAmt"))) + "元");
        tvSdNum.setText(intent.getStringExtra("ordId"));
        tvBank.setText(intent.getStringExtra("bankName"));
        tvType.setText(intent.getStringExtra("cardType"));
        String id = intent.getStringExtra("payCardId");

        // Masks the card number to its first six and last four characters; for example,
        // 1234567890123456 becomes 123456****3456. A missing payCardId extra throws on null, and a
        // value shorter than six characters throws on subSequence.
        tvCardId.setText(id.subSequence(0, 6) + "****" + id.substring(id.length() - 4, id.length()) );
        // The date and time extras are joined with one space; a missing extra appears as the text
        // null.
        tvTime.setText(intent.getStringExtra("transDate") + ' ' + intent.getStringExtra("transTime"));
        tvTradeType.setText("刷卡还款");
        String result = intent.getStringExtra("result");
        tvResult.setText(result);
        // Only an exact match of the success string turns green; null or any other text is shown
        // in red.
        if ("交易成功".equals(result)) {
            tvResult.setTextColor(Color.GREEN);
        } else {
            tvResult.setTextColor(Color.RED);
        }
        tvDesc.setText(intent.getStringExtra("desc"));
    }

    /**
     * Takes a View so it can serve as a click handler. The ordId extra is sent in the tracking
     * event as sys_seq_id, and the screen then closes.
     */
    public void backToConve(View v) {
        HashMap<String,String> map = new HashMap<>();
        map.put("sys_seq_id", getIntent().getStringExtra("ordId"));
        PostbeUtils.sendPostbe("9000039", map);
        finish();
    }
}
