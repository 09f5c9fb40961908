/*
 * Shows the outcome of a card-to-card transfer and closes the whole transfer flow when dismissed.
 * inint fills the labels from three places. The amount comes from SwipeCardParams and the payer
 * name from TransferCardtoCard. Order id, card number, card type, bank, result flag, description
 * and time come from the launching intent's extras. The done button reports the order id and calls
 * finishBackAct, and the back key also ends there. finishBackAct finishes the earlier transfer
 * screens through their static instances and ESignatrueActivity through AppApplication, then
 * finishes this screen.
 */
package com.selrelia.android.supay.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.TransferCardtoCard;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TransAccountResultActivity extends BaseActivity implements View.OnClickListener {

    private Button transEnsureBt;
    private ImageView ivback;
    private TextView tv_title, transAmount, tansName, transOrder, transType, transBank, transCard, transResult, transTime, transDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_transfer_account_result);
        initView();
        inint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("9000038", null);
    }

    private void initView() {
        ivback = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        // The back arrow is hidden, so leaving goes through the done button or the system back
        // key, both ending in finishBackAct.
        ivback.setVisibility(View.GONE);
        tv_title.setText(getResources().getString(R.string.swipecardtraderesult_title));
        transAmount = findViewById(R.id.swipecardresult_amount);
        tansName = findViewById(R.id.swipecardresult_clientName);
        transOrder = findViewById(R.id.swipecardresult_serialNum);
        transBank = findViewById(R.id.swipecardresult_bankName);
        transType = findViewById(R.id.swipecardresult_cardType);
        transCard = findViewById(R.id.swipecardresult_cardNum);
        transResult = findViewById(R.id.swipecardresult_tradeResult);
        transTime = findViewById(R.id.swipecardresult_tradeTime);
        transDesc = findViewById(R.id.swipecardresult_TradeDesc);
        transEnsureBt = findViewById(R.id.swipecardtraderesult_ensureBt);
    }

    private void inint() {
        // Parses the amount string stored by the first transfer step before formatting it for
        // display.
        transAmount.setText(Utils.formatNum(Double.valueOf(SwipeCardParams.getInstance().getTradeAmount())));
        tansName.setText(TransferCardtoCard.getInstance().getSendName());
        transOrder.setText(getIntent().getStringExtra("ordId"));
        // The card number is shown in the masked form Utils.centerHideBankCard returns.
        transCard.setText(Utils.centerHideBankCard(getIntent().getStringExtra("payCardId")));
        transType.setText(getCardType(getIntent().getStringExtra("carType")));
        transResult.setText(getPayState());
        transBank.setText(getIntent().getStringExtra("bankName"));
        transDesc.setText(getIntent().getStringExtra("respDesc"));
        // Converts a 14-digit "yyyyMMddHHmmss" stamp into "yyyy-MM-dd HH:mm:ss"; any exception
        // while parsing leaves the time label blank.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d;
        try {
            d = sdf.parse(getIntent().getStringExtra("dateTime"));
            transTime.setText(sdf2.format(d));
        } catch (Exception e) {
            transTime.setText("");
        }

        transEnsureBt.setOnClickListener(this);

    }

    /**
     * 获取支付状态
     *
     * @return
     */
    private String getPayState() {

        String state = "";
        // The flag defaults to false, so a result launched without it shows failure in red.
        if (getIntent().getBooleanExtra("isSuccess",false)) {
            transResult.setTextColor(Color.GREEN);
            state = "交易成功";
        } else {
            transResult.setTextColor(Color.RED);
            state = "交易失败";
        }
        return state;
    }

    /**
     * 获取卡类型名称
     *
     * @return
     */
    private String getCardType(String cardTypeCode) {
        String cardTypeName = "";
        // Only "C" (credit) and "D" (debit) are mapped; null or any other code yields an empty
        // label.
        if (cardTypeCode == null)
            return cardTypeName;
        if ("C".equals(cardTypeCode)) {
            cardTypeName = "信用卡";
        } else if ("D".equals(cardTypeCode)) {
            cardTypeName = "借记卡";
        }
        return cardTypeName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipecardtraderesult_ensureBt:  // 完成
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("sys_seq_id", getIntent().getStringExtra("ordId"));
                PostbeUtils.sendPostbe("9000039", map);
                finishBackAct();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭activity
     */
    private void finishBackAct() {
        // Each earlier step is finished through its static instance, checked for null because it
        // is only set once that screen has run inint.
        if (TransAccountActivity.instance != null) {
            TransAccountActivity.instance.finish();
        }
        if (TransAccountNextActivity.instance != null){
            TransAccountNextActivity.instance.finish();
        }
        if (TransAccountSwipeCardActivity.instance != null){
            TransAccountSwipeCardActivity.instance.finish();
        }
        AppApplication.getInstance().finishActivity(ESignatrueActivity.class);
        finish();
    }

    /**
     * 重写返回键
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen first; finishBackAct then closes the earlier
        // transfer screens and calls finish on this one again.
        super.onBackPressed();
        finishBackAct();
    }
}
