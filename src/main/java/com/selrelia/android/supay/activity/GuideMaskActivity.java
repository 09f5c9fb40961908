/*
 * Shows a short series of guide overlays, one step per screen tap, and closes itself when the
 * series for the requested page runs out. onCreate reads the int "page" extra into flag, hides
 * every overlay through init, then shows the first step. Each tap enters showGuide again with the
 * same flag. Only currentpage changes between taps, so it alone decides which overlay appears
 * next.
 */
package com.selrelia.android.supay.activity;

import android.os.Bundle;
import android.view.View;

import com.selrelia.android.supay.app.AppApplication;

public class GuideMaskActivity extends BaseActivity {
    //引导界面的所有View
    private View guide_my_order, guide_my_account, guide_my_info;

    //标记当前指引停留在第几页
    private int currentpage = 1;

    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_guide);
        currentpage = 1;
        // Bundle.getInt returns 0 when the "page" key is absent, which selects the single-step
        // order guide.
        flag = getIntent().getExtras().getInt("page");
        init();

        showGuide(flag);//点亮指引
    }

    private void init() {
        guide_my_order = findViewById(R.id.guide_my_order);
        guide_my_account = findViewById(R.id.guide_my_account);
        guide_my_info = findViewById(R.id.guide_my_info);
        clearView();
    }

    //清除掉所有指引蒙板
    private void clearView() {
        guide_my_order.setVisibility(View.INVISIBLE);
        guide_my_account.setVisibility(View.INVISIBLE);
        guide_my_info.setVisibility(View.INVISIBLE);
    }

    /**
     * 点亮蒙板
     *
     * @param flag 点亮的模块
     */
    private void showGuide(int flag) {
        // Flag 0 has one step: the first call shows guide_my_order and moves currentpage to 2, and
        // the next tap finishes. Flag 1 has two steps: guide_my_info on page 1, guide_my_account
        // on page 2, then finish on page 3. Other flag values fall through with no visible change.
        switch (flag) {
            case 0:
                if (currentpage > 1) {
                    clearView();
                    finish();
                } else {
                    if (currentpage == 1) {
                        clearView();
                        guide_my_order.setVisibility(View.VISIBLE);
                        currentpage++;
                    }
                }

                break;
            case 1:
                if (currentpage > 2) {
                    clearView();
                    finish();
                } else {
                    if (currentpage == 1) {
                        clearView();
                        guide_my_info.setVisibility(View.VISIBLE);
                        currentpage++;
                    } else if (currentpage == 2) {
                        clearView();
                        guide_my_account.setVisibility(View.VISIBLE);
                        currentpage++;
                    }
                }
                break;
        }

    }

    //点击屏幕
    public void on_guide(View v) {
        showGuide(flag);
    }
}
