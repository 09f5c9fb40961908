/*
 * Lets the user pick how to pay for a pending trade and opens the matching next screen. initView
 * reads the trade description and type from the launching intent. It uses the business type in
 * SwipeCardParams to choose between a two-row list (card swipe, then WeChat) and a WeChat-only
 * list. Tapping a row marks it, enables the next button and maps the row position to a method id,
 * which onClick hands to nextDo. onResume reports the amount and type through PostbeUtils on every
 * show.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrelia.android.supay.adapter.TradeMethodAdapter;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.util.HashMap;

/**
 * <b>类的详细说明</b>:交易方式选择页面
 */
public class TradeMethodActivity extends BaseActivity {

    /**
     * Used when card swiping is offered; index 0 is card swipe and index 1 is WeChat, which lines
     * up directly with the ids set in the row click listener.
     */
    private static final String[] METHODARRAY_0 = new String[]{"刷卡支付", "微信支付"};
    /**
     * Used when the business type is "9999"; its only row sits at position 0 but must map to id 1,
     * which the click listener handles.
     */
    private static final String[] METHODARRAY_1 = new String[]{"微信支付"};

    private String tradeDesc;
    private String tradeType;
    private Button btnButton;
    private ListView methodListview;

    /**
     * 0 means card swipe and 1 means WeChat, as read by nextDo; it keeps the int default of 0
     * until a row is tapped.
     */
    private int chooseTypeId; // 选择的交易方式
    /**
     * Set to false only when the business type equals "9999", so a null business type still offers
     * card swiping.
     */
    private boolean tradeTypeMore; //是否显示刷卡支付

    private TradeMethodAdapter _tradeMethodAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_trade_method);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so returning to this page from a later screen
        // sends the report again; the type is re-read from the intent rather than from the
        // tradeType field.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("trans_amt", SwipeCardParams.getInstance().getTradeAmount());
        map.put("trans_type",getIntent().getStringExtra("tradeType"));
        PostbeUtils.sendPostbe("1000006", map);
    }

    private void initView() {
        setupTopBaseView(getString(R.string.trade_method_title), true);

        tradeDesc = getIntent().getStringExtra("tradeDesc");
        tradeType = getIntent().getStringExtra("tradeType");

        methodListview = findViewById(R.id.trade_method_listview);

        btnButton = findViewById(R.id.trade_typeinput_next);
        btnButton.setOnClickListener(this);

        if("9999".equals(SwipeCardParams.getInstance().getBusinessType())){
            tradeTypeMore = false;
        }else {
            tradeTypeMore = true;
        }

        if (tradeTypeMore) {
            _tradeMethodAdapter = new TradeMethodAdapter(this, METHODARRAY_0);
        } else {
            _tradeMethodAdapter = new TradeMethodAdapter(this, METHODARRAY_1);
        }

        methodListview.setAdapter(_tradeMethodAdapter);

        // Selection state lives only in chooseTypeId and the row markers; nothing here records
        // which row is marked.
        methodListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView selectImg = view.findViewById(R.id.item_trademethod_select);
                // Hides the marker on every currently attached row view before showing the tapped
                // one, so at most one row looks selected.
                for (int i = 0; i < methodListview.getChildCount(); i++) {
                    ImageView disselectImg = methodListview.getChildAt(i).findViewById(R.id.item_trademethod_select);
                    disselectImg.setVisibility(View.INVISIBLE);
                }
                btnButton.setEnabled(true);
                selectImg.setVisibility(View.VISIBLE);
                // With two rows, position 0 gives 0 and position 1 gives 1; with the single WeChat
                // row, position 0 must give 1, hence the tradeTypeMore test.
                if (position == 0) {
                    if (tradeTypeMore) {
                        chooseTypeId = 0;
                    } else {
                        chooseTypeId = 1;
                    }
                } else if (position == 1) {
                    chooseTypeId = 1;
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trade_typeinput_next:
                nextDo(chooseTypeId);
                break;
            default:
                break;
        }
    }

    /**
     * 下一步处理
     *
     * @param typeId 选择的交易方式
     */
    private void nextDo(int typeId) {
        // Card swipe: swipe trade type 0 is stored before the desc and type extras are forwarded
        // unchanged to the swipe screen.
        if (typeId == 0) { //0表示刷卡支付
            SwipeCardParams.getInstance().setSwipecardTradeType(0);
            Intent intent = new Intent();
            intent.setClass(this, TradeSwipeCardActivity.class);
            intent.putExtra("tradeDesc", tradeDesc);
            intent.putExtra("tradeType", tradeType);
            startActivity(intent);
        } else if (typeId == 1) { //1表示微信
            // The network check runs first and explains itself with a toast; when hasAuth returns
            // false this method returns without a message of its own.
            if (!NetworkHelper.isNetworkConnect(this)) {
                showToast(getString(R.string.err_unconnect));
                return;
            } else if (!AuthUtils.hasAuth(this, NetworkManager.DO_WEIXINDOPAY)) {
                return;
            }
            accessNextPage(WeixinPayWebActivity.class, false);
        }
   }

}
