/*
 * Shows the four convenience services as a list and opens the matching screen when a row is
 * tapped. The adapter builds each row from the title and icon arrays at the same index, so a row's
 * position is also its case number in onItemClick. Rows 0 and 2 go through AuthUtils.hasAuth,
 * which itself sends a logged-out user to login or shows a no-permission dialog. Row 1 opens
 * directly, and row 3 checks login, real-name status and network itself. When the real-name dialog
 * raised by judgeAuth is confirmed, dialogOK receives index 1 and opens the identity form.
 */
package com.selrelia.android.supay.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrelia.android.supay.activity.BalanceEnquiryActivity;
import com.selrelia.android.supay.activity.CreditRefundActivity;
import com.selrelia.android.supay.activity.FinanceWebActivity;
import com.selrelia.android.supay.activity.IdentityVerificationFillInfoActivity;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.PhoneRechargeActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.AuthUtils;

/**
 * 便民：余额查询、手机充值、信用卡还款、水电煤
 */
public class ConvenienceFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private Context mContext;

    /**
     * Titles and icons are paired by index, so both arrays must keep the same length and order:
     * getCount uses only the title array, getView indexes the icon array with the same position,
     * and onItemClick hard-codes positions 0 to 3.
     */
    private int[] conveTitle = {
            R.string.conve_inquire,
            R.string.conve_recharge,
            R.string.conve_refund,
            R.string.conve_utility
    };
    private int[] conveIcon = {
            R.drawable.ic_inquire,
            R.drawable.ic_ph_recharge,
            R.drawable.ic_refund,
            R.drawable.ic_utility
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once so the click handler and the adapter reuse the hosting activity as their
        // Context.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_convenience, container, false);
        ListView lvConve = v.findViewById(R.id.lv_conve_list);
        lvConve.setAdapter(new ConveAdapter());
        lvConve.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One intent is shared by whichever case fires, and it is started only when that case's
        // checks pass.
        Intent intent = new Intent();
        switch (position) {
            case 0:// 余额查询
                // hasAuth returns false both when logged out (it starts login itself) and when the
                // permission list lacks this API (it shows a dialog), so nothing more is needed on
                // false.
                if (AuthUtils.hasAuth(mContext, NetworkManager.BALANCE_ENQUIRE)) {
                    intent.setClass(mContext, BalanceEnquiryActivity.class);
                    startActivity(intent);
                }
                break;
            case 1:// 手机充值
                intent.setClass(mContext, PhoneRechargeActivity.class);
                startActivity(intent);
                break;
            case 2:// 信用卡还款
                if (AuthUtils.hasAuth(mContext, NetworkManager.CREDIT_REPAY)) {
                    intent.setClass(mContext, CreditRefundActivity.class);
                    startActivity(intent);
                }
                break;
            case 3:// 水电煤
                // Unlike rows 0 and 2, this row checks login itself. judgeAuth then returns false
                // and shows the real-name dialog with index 1 whenever authStat is not "1".
                if (!HttpHelper.getInstance().getLoginState()) {
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                } else if (judgeAuth()) {
                    // The network is checked last, after login and real-name status. The early
                    // return with a toast keeps the web page from opening while offline.
                    if (!NetworkHelper.isNetworkConnect(mContext)) {
                        showToast(getString(R.string.err_unconnect));
                        return;
                    }
                    intent.setClass(mContext, FinanceWebActivity.class);
                    intent.putExtra("type", "sdm");
                    intent.putExtra("url", NetworkManager.SDM_WEB);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void dialogOK(int dialogIndex) {
        // The base call still handles index 111 (re-login); index 1 comes from judgeAuth's
        // real-name dialog.
        super.dialogOK(dialogIndex);
        switch (dialogIndex) {
            case 1:
                accessNextPage(IdentityVerificationFillInfoActivity.class, false);
                break;
            default:
                break;
        }
    }

    /**
     * Row adapter over the fixed arrays. It reuses convertView but looks up the two child views on
     * every call.
     */
    private class ConveAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conveTitle.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, not the text.
            return conveTitle[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_convenience, parent, false);
            }
            ImageView ivIcon = convertView.findViewById(R.id.iv_conve_icon);
            TextView tvTxt = convertView.findViewById(R.id.tv_conve_txt);
            ivIcon.setImageResource(conveIcon[position]);
            tvTxt.setText(conveTitle[position]);
            return convertView;
        }
    }
}
