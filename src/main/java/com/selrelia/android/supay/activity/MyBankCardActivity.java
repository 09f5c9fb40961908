/*
 * Lists the user's bound bank cards and controls adding a quick-pay card. reqBankList sends a
 * signed request for the card list, and onExchange parses the reply into the withdrawal and
 * pay-card views and a HaveBindCardFragment in the pay-card container. A MyHandler message with
 * what 111 sets the static ifRefresh flag, and onResume then reloads the list once. The add button
 * opens AddBankCardActivity only when a withdrawal card is shown and its bank is in UserInfo's pay
 * bank list.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.entity.PayCardEntity;
import com.selrelia.android.supay.fragment.HaveBindCardFragment;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBankCardActivity extends BaseActivity {

    private TextView tvEBankInfo;
    private TextView tvPBankInfo;
    private TextView tvEBankName;
    private TextView tvPBankName;

    private RelativeLayout rlAddCard;
    private LinearLayout lyPayCard;

    /**
     * Static so the list can be marked stale while this screen is in the background; onResume
     * clears it after one reload.
     */
    public static boolean ifRefresh = false;
    public static Activity instance;
    /**
     * Both ids are overwritten for every card in the reply, so they hold the values of the last
     * entry parsed.
     */
    private String cardid;
    private String bankid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_bank_card);
        setupTopBaseView(getString(R.string.mycard_title), true);
        mHandler = new MyHandler(this);
        instance = this;
        initviews();
        reqBankList();
    }

    private void initviews() {
        rlAddCard = findViewById(R.id.rl_card_add);
        lyPayCard = findViewById(R.id.ly_card_pay);
        tvEBankName = findViewById(R.id.tv_card_ename);
        tvEBankInfo = findViewById(R.id.tv_card_einfo);
        tvPBankName = findViewById(R.id.tv_card_pname);
        tvPBankInfo = findViewById(R.id.tv_card_pinfo);

        rlAddCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty withdrawal-card line means no bindType 10 card came back; dialog index
                // -1 has no case in dialogOK, so that dialog only closes.
                if (TextUtils.isEmpty(tvEBankInfo.getText())) {//没有绑定取现卡的情况
                    showDialogOK(MyBankCardActivity.this, "请先绑定取现银行卡", "提示", -1, "确定");
                } else if (judgeIfPayBank()) {//设置的取现卡属于不支付银行
                    showDialogOK(MyBankCardActivity.this, "您使用的取现卡所属银行不支持支付功能，请知晓！您可以联系服务商进行取现银行卡的修改。", "提示", 1, "确定");
                } else {//可以添加支付卡的情况
                    Intent intent = new Intent(MyBankCardActivity.this, AddBankCardActivity.class);
                    intent.putExtra("bankName", tvEBankName.getText());
                    intent.putExtra("cardId", cardid);
                    intent.putExtra("bankId", bankid);
                    intent.putExtra("fromWeb",getIntent().getBooleanExtra("fromWeb",false));
                    startActivity(intent);

                }

            }
        });

    }

    @Override
    public void dialogOK(int dialogIndex) {
        super.dialogOK(dialogIndex);
        switch (dialogIndex) {
            case 1:
                MyBankCardActivity.this.finish();
                break;
        }
    }

    /**
     * 判断当前取现卡所属银行是否不在支付银行列表中
     *
     * @return 不支持支付时为 true
     */
    private boolean judgeIfPayBank() {
        List<Map<String, String>> list = UserInfo.getInstance().getPayBankList();
        for (int i = 0; i < list.size(); i++) {
            if (bankid.equals(list.get(i).get("bankId"))) {
                return false;
            }
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (ifRefresh) {
            reqBankList();
            ifRefresh = false;
        }
        PostbeUtils.sendPostbe("9000028", null);
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        super.onExchange(jsonData, netNumber);
        try {
            String result = jsonData.get("bankCardList");
            ArrayList<PayCardEntity> cards = new ArrayList<PayCardEntity>();
            if (!TextUtils.isEmpty(result)) {
                JSONArray jsonArr = new JSONArray(result);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    String type = jsonObj.optString("cardType");
                    // Card type C gets the debit card label and D the credit card label; any other
                    // code is shown as received.
                    if ("C".equals(type)) {
                        type = "借记卡";
                    } else if ("D".equals(type)) {
                        type = "贷记卡";
                    }
                    cardid = jsonObj.optString("cardId");
                    bankid = jsonObj.optString("bankId");
                    PayCardEntity card = new PayCardEntity();
                    card.bindType = jsonObj.optString("bindType");
                    card.bankName = jsonObj.optString("bankName");
                    card.bankInfo = type;
                    card.cardId = cardid;
                    card.cardSeqNo = jsonObj.optString("cardSeqNo");
                    cards.add(card);
                    if ("10".equals(jsonObj.optString("bindType"))) {//取现卡信息
                        tvEBankName.setText(jsonObj.optString("bankName"));
                        // Shows the last four characters of the card id, so an id ending in 1234
                        // is shown as the label followed by 尾号1234.
                        tvEBankInfo.setText(type + " 尾号" + cardid.substring(cardid.length() - 4, cardid.length()));
                    } else if ("20".equals(jsonObj.optString("bindType"))) {//快捷支付卡信息
                        tvPBankName.setText(jsonObj.optString("bankName"));
                        tvPBankInfo.setText(type + " 尾号"
                                + cardid.substring(cardid.length() - 4, cardid.length()));
                        // A bound quick-pay card hides the add button, since the pay-card section
                        // replaces it.
                        lyPayCard.setVisibility(View.VISIBLE);
                        rlAddCard.setVisibility(View.GONE);
                    }
                }
            }
            // The container is replaced even when the list is empty, and the fragment receives
            // every parsed card, withdrawal cards included.
            getSupportFragmentManager().beginTransaction().replace(R.id.ly_card_pay, new HaveBindCardFragment(cards)).commitAllowingStateLoss();
            dialogDismiss();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private MyHandler mHandler;

    /**
     * Holds the activity through a WeakReference, so a message still queued after the screen is
     * destroyed is dropped instead of keeping the activity in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<MyBankCardActivity> mOuter;

        public MyHandler(MyBankCardActivity activity) {
            mOuter = new WeakReference<MyBankCardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyBankCardActivity outer = mOuter.get();
            if (outer != null) {
                // Every message closes the progress dialog first, whatever its what value.
                outer.dialogDismiss();
                switch (msg.what) {
                    case NetworkNumber.COMMON_FLAG:
                        outer.showToast(msg.obj + "");
                        break;
                    case 111:
                        ifRefresh = true;
                        break;
                }
            }
        }
    }

    /**
     * Without a connection only a toast is shown and no dialog opens; otherwise the four key-value
     * pairs are joined by getHttpString and sent by GET with a 20-second timeout.
     */
    private void reqBankList() {
        if (!NetworkHelper.isNetworkConnect(MyBankCardActivity.this)) {
            showToast(getString(R.string.err_unconnect));
        } else {
            dialogRemind("正在更新，请稍候", false);

            MD5Hash md5 = new MD5Hash();
            String[][] array = new String[4][2];
            array[0][0] = "memberId";
            array[0][1] = UserInfo.getInstance().getMemberId();
            array[1][0] = "shareSessionId";
            array[1][1] = HttpHelper.getInstance().getSession();
            array[2][0] = "tokenId";
            array[2][1] = HttpHelper.getInstance().getTokenId();
            array[3][0] = "checkValue";
            // The check value is the MD5 of the member id followed by a fixed suffix, so it
            // changes only when the member id changes.
            array[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId()
                    + "SELRELIA");
            String reqStr = getHttpString(array);

            sendAsyncHttpRequest(NetworkManager.BIND_CARDLIST, reqStr, "get",
                    mHandler, NetworkNumber.BIND_CARDLIST, 20000);
        }
    }

}
