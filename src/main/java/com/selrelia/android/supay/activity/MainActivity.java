/*
 * Hosts the four main tabs, each a lazily created fragment shown in a shared container, and does
 * start-up work before the layout loads: an update check, loading response codes, clearing stored
 * settings after a cover install, and one location fix. The radio group drives tab changes through
 * onCheckedChanged and selectFragment, and showFragment hides every created fragment before
 * showing one. showIndex records the current tab so keepStatus can restore it when the Mine tab is
 * refused for lack of login. Server replies come back through onExchange, keyed by the tag set on
 * each request, and a second back press within two seconds exits the app.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.location.BDLocation;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.fragment.ConvenienceFragment;
import com.selrelia.android.supay.fragment.FinanceFragment;
import com.selrelia.android.supay.fragment.HomeFragment;
import com.selrelia.android.supay.fragment.MineFragment;
import com.selrelia.android.supay.http.HttpClientFactory;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.location.LocListener;
import com.selrelia.android.supay.location.LocationUtils;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.receiver.CoverInstallsReceiver;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.utils.Utils;
import com.selrelia.android.supay.view.UpdateDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private Context mContext;

    /**
     * Static, so the last back-press time outlives this activity instance; it starts at 0, so the
     * first press never exits.
     */
    private static long firstTime;

    private RadioGroup rgTab;
    private RadioButton rbHome;
    private RadioButton rbFinance;
    private RadioButton rbConvenience;
    private RadioButton rbMine;
    private HomeFragment fHome;
    private FinanceFragment fFinance;
    private ConvenienceFragment fConvenience;
    private MineFragment fMine;

    /**
     * Tab index from 0 to 3 in the order Home, Finance, Convenience, Mine; keepStatus reads it to
     * undo a refused tab change.
     */
    private int showIndex = 0;

    private String latestVersion;
    private AsyncHttpClient httpClient;
    private AsyncHttpResponseHandler responseHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        AppApplication.getInstance().addActivity(this);
        // The update request is sent before setContentView, so its reply arrives through
        // onExchange once the views exist.
        checkUpdate();      //检查更新
        getFromAssets("resp_code.csv"); //加载响应码表到内存
        checkNew();     //新用户覆盖安装后 清空本地配置
        LocationUtils.getInstance(mContext).start();        //开启定位
        setContentView(R.layout.activity_main);
        inintView();
        inint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PostbeUtils.sendPostbe("1000001", null);
    }

    private void checkNew() {
        /*新用户，触发cover_installs广播，清空本地配置数据*/
        if (CoverInstallsReceiver.flag == 1) {
            // Setting the static flag to -1 makes the clearing run once for each time the receiver
            // sets it to 1.
            CoverInstallsReceiver.flag = -1;
            SharedPrefUtil sharePre = new SharedPrefUtil(this, "guide");
            sharePre.clearAll();
        }
    }

    /* 获取响应码 */
    private void getFromAssets(String fileName) {
        Map<String, String> map = new HashMap<>();
        try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(mContext.getResources().getAssets().open(fileName)))) {
            String line="";
            while((line = bufReader.readLine()) != null) {
                String []temp = line.split(",",2);
                map.put(temp[0],temp[1]);
            }
            UserInfo.getInstance().setRespCodeMap(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String flag = intent.getStringExtra("toAvtivityFlag");
        if ("login_mine".equals(flag)) {
            inint(3);
        } else {
            inint();
        }
    }

    private void inintView() {
        rgTab = findViewById(R.id.main_rg_tab);
        rbHome = findViewById(R.id.main_rb_home);
        rbFinance = findViewById(R.id.main_rb_finance);
        rbConvenience = findViewById(R.id.main_rb_convenience);
        rbMine = findViewById(R.id.main_rb_mine);


        // Stops the location service after the first fix, so the coordinates in UserInfo are set
        // once per start.
        LocationUtils.getInstance(mContext).setListener(new LocListener() {
            @Override
            public void onLocation(BDLocation location) {
                UserInfo.getInstance().setLongitude(Utils.getEtoDouble(location.getLongitude()));
                UserInfo.getInstance().setLatitude(Utils.getEtoDouble(location.getLatitude()));
                LocationUtils.getInstance(mContext).stop();
                LogUtils.print("经纬度", String.valueOf(location.getLongitude()) + "-----" + String.valueOf(location.getLatitude()));
            }
        });

    }


    /**
     * 是否显示mine界面
     */
    private void inint(int num) {
        rgTab.setOnCheckedChangeListener(this);
        if (null == fMine) {
            fMine = new MineFragment();
            addFragment(fMine);
            showFragment(fMine);
        } else
            showFragment(fMine);

        rbMine.setChecked(true);
        showIndex = num;
    }

    /**
     * Called from onCreate and from onNewIntent; checking rbHome fires onCheckedChanged, whose
     * selectFragment(0) finds the home fragment already added and shown and changes nothing more.
     */
    private void inint() {
        mContext = this;
        rgTab.setOnCheckedChangeListener(this);
        if (null == fHome) {
            fHome = new HomeFragment();
            addFragment(fHome);
            showFragment(fHome);
        } else
            showFragment(fHome);

        rbHome.setChecked(true);
        showIndex = 0;

        initChannelId();
    }

    /**
     * Home, Finance and Convenience switch fragments at once; Mine switches only for a logged-in
     * user, otherwise keepStatus rechecks the previous tab and LoginActivity is started.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Intent intent = null;
        if (group == rgTab) {
            switch (checkedId) {
                case R.id.main_rb_home:
                    selectFragment(0);
                    break;
                case R.id.main_rb_finance:
                    selectFragment(1);
                    break;
                case R.id.main_rb_convenience:
                    selectFragment(2);
                    break;
                case R.id.main_rb_mine:
                    if (Utils.isLogin())
                        selectFragment(3);
                    else {
                        keepStatus();
                        intent = new Intent(mContext, LoginActivity.class);
                        intent.putExtra("toAvtivityFlag", "longin_mine");
                    }
                    break;
            }
        }

        if (intent != null) {
            // REORDER_TO_FRONT brings an existing LoginActivity forward instead of stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Each fragment is created and added on first use, then shown; an existing fragment is shown
     * only if hidden, so reselecting the visible tab starts no transaction.
     */
    private void selectFragment(int id) {
        showIndex = id;
        switch (id) {
            case 0:
                if (null == fHome) {
                    fHome = new HomeFragment();
                    addFragment(fHome);
                    showFragment(fHome);
                } else {
                    if (fHome.isHidden())
                        showFragment(fHome);
                }
                break;
            case 1:
                if (null == fFinance) {
                    fFinance = new FinanceFragment();
                    addFragment(fFinance);
                    showFragment(fFinance);
                } else {
                    if (fFinance.isHidden())
                        showFragment(fFinance);
                }
                break;
            case 2:
                if (null == fConvenience) {
                    fConvenience = new ConvenienceFragment();
                    addFragment(fConvenience);
                    showFragment(fConvenience);
                } else {
                    if (fConvenience.isHidden())
                        showFragment(fConvenience);
                }

                break;
            case 3:
                if (null == fMine) {
                    fMine = new MineFragment();
                    addFragment(fMine);
                    showFragment(fMine);
                } else {
                    if (fMine.isHidden())
                        showFragment(fMine);
                }
                break;
        }
    }

    /**
     * Adds without showing; the show transaction that follows is committed after this one, so it
     * runs on a fragment that has already been added.
     */
    private void addFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_show_fragment, fragment);
        ft.commit();
    }

    /**
     * Hides every non-null tab fragment and shows the target in the same transaction, so exactly
     * one tab stays visible; the push animation is applied only on API 14 and above.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ft.setCustomAnimations(R.anim.fragment_push_right_in, R.anim.fragment_push_left_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.print("exception", "低版本不用加载fragment切换动画");
        }

        //先隐藏所有fragment在显示其中一个
        if (null != fHome) ft.hide(fHome);
        if (null != fFinance) ft.hide(fFinance);
        if (null != fConvenience) ft.hide(fConvenience);
        if (null != fMine) ft.hide(fMine);

        ft.show(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * COMMON_FLAG messages carry a text in msg.obj, shown as a 2000 ms toast after the progress
     * dialog closes.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:
                    dialogDismiss();
                    showToast((Activity) mContext, (String) msg.obj, 2000);
                    break;
            }
        }
    };

    private String needUpdate;
    private String forceUpdate;
    private String tip;
    private String updateUrl;
    private String waitSecond;

    /**
     * The request uses a 20-second timeout and is tagged VERSION_UPDATE so its reply lands in the
     * matching branch of onExchange.
     */
    private void checkUpdate() {
        final RequestParams params = new RequestParams();
        params.put("key", "TTYFUND-SELRELIA");
        params.put("app_client", app_client);
        params.put("app_platform", "android");
        params.put("app_version", Utils.getAppInfo(mContext, 0));

        httpClient = HttpHelper.getInstance().getHttpClient(20 * 1000);
        responseHandler = HttpClientFactory.getInstance().creatResponseHandler(_handler, myHandler, this);
        responseHandler.setTag(NetworkNumber.VERSION_UPDATE);
        httpClient.post(_activity, NetworkManager.httpUpdate, params, responseHandler);
    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        super.onExchange(jsonData);
        LogUtils.print("MainActivity.onExchange", _jsonData.toString());
        dialogDismiss();
        switch (netNumber) {
            case NetworkNumber.VERSION_UPDATE:
                needUpdate = jsonData.get("is_need_update");
                // An empty or missing flag means no update information, and any value other than
                // "1" also shows no dialog.
                if (TextUtils.isEmpty(needUpdate))
                    break;
                if ("1".equals(needUpdate)) {
                    forceUpdate = jsonData.get("force_update");
                    tip = jsonData.get("string");
                    latestVersion = jsonData.get("latest_version");
                    updateUrl = jsonData.get("update_url");
                    waitSecond = jsonData.get("is_need_delay");
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("downloadUrl", updateUrl);
                    data.put("updateDetail", tip);
                    data.put("waitSecond", waitSecond);
                    // isForce is "true" only when force_update is exactly "1"; every other value
                    // makes the update optional.
                    if (forceUpdate.equals("1")) {
                        data.put("isForce", "true");
                    } else {
                        data.put("isForce", "false");
                    }

                    UpdateDialog dialog = new UpdateDialog(this, R.style.updateDialog,
                            R.layout.updatedialog, data);
                    dialog.show();
                }
                break;
            /* 回调 拿到是否设过交易密码 */
            case NetworkNumber.IS_SET_PWD:
                if (jsonData.get("respCode").equals("00142")) {
                    UserInfo.getInstance().setIsSetPassWord("0");
                } else if (jsonData.get("respCode").equals("000") && "1".equals(_jsonData.get("result"))) {
                    UserInfo.getInstance().setIsSetPassWord("1");
                }
                break;
        }
    }

    /**
     * Case 3 only rechecks Mine; in the other cases Mine is unchecked explicitly as the previous
     * tab is rechecked.
     */
    private void keepStatus() {
        switch (showIndex) {
            case 0:
                rbHome.setChecked(true);
                rbMine.setChecked(false);
                break;
            case 1:
                rbFinance.setChecked(true);
                rbMine.setChecked(false);
                break;
            case 2:
                rbConvenience.setChecked(true);
                rbMine.setChecked(false);
                break;
            case 3:
                rbMine.setChecked(true);
                break;
        }
    }

    /**
     * 设置渠道号：该包名下取 meta-data 中的 channel，否则取资源中的渠道号。
     */
    private void initChannelId() {
        // Only this exact package name reads the channel from manifest meta-data; any other
        // package uses the channel string resource.
        if ("com.selrelia.android.supay.activity".equals(mContext.getPackageName())) {
            AppApplication.getInstance().setChannel(Utils.getApplicationMetaInfo(mContext, "channel"));
        } else {
            AppApplication.getInstance().setChannel(AppApplication.mContext.getString(R.string.channel));
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms followed by one at 11500 ms exits, since 12000 > 11500; a
        // second press at 12500 ms shows the toast instead and restarts the two-second window.
        if (firstTime + 2000 > System.currentTimeMillis()) {
            UserInfo.getInstance().setIsSetPassWord(null);
            AppApplication.getInstance().exit();
        } else {
            showToast(this, "再按一次退出程序", 3000);
        }
        firstTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
