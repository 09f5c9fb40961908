/*
 * Lets the user pick a province and city from the local database and returns them to the caller.
 * onCreate reads all provinces, then one city list per province, into two parallel lists that the
 * expandable adapter shows directly, so index i of childList always belongs to index i of proList.
 * A city click, or a click on a province with exactly one city, finishes with result code 1 and
 * the names and codes in extras param1 to param4. The back icon and back key finish with result
 * code 0, and a province with no cities finishes without setting a result.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.utils.DBUtils;
import com.selrelia.android.supay.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 说明：选择省市
 * </p>
 *
 */
public class SelectProvinceActivity extends BaseActivity implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    protected DBUtils dbUtils;

    private ExpandableListView expandableListView;
    private MyexpandableListAdapter adapter;

    /**
     * Cursors are kept as fields so that onDestroy can close any that are left open.
     */
    private Cursor pro, city;

    private ArrayList<Province> proList;
    /**
     * One city list per province, in the same order as proList.
     */
    private ArrayList<List<City>> childList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_province_list);
        setupTopBaseView(getString(R.string.area_title), true);

        expandableListView = findViewById(R.id.expandablelist);
        dbUtils = DBUtils.getInstance(this);
        // Provinces must be loaded first, because setCityParam walks proList.
        setProParam();
        setCityParam();
        adapter = new MyexpandableListAdapter(this);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnGroupClickListener(this);
    }

    @Override
    protected void setupTopBaseView(String title, boolean isReturn) {
        // Replaces the base title bar setup. The back icon is shown and wired here, then hidden
        // again when isReturn is false; INVISIBLE keeps its space in the layout.
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(title);

        if (!isReturn) {
            findViewById(R.id.iv_back).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back icon: result code 0 with an empty intent tells the caller that nothing was chosen.
        if (v.getId() == R.id.iv_back) {
            setResult(0, new Intent());
            finish();
        }

    }

    private void setProParam() {
        // Rows come in PROV_ID order, which fixes the order of the groups in the list.
        pro = dbUtils.excuteSQL("select * from province_tab order by PROV_ID ASC");
        proList = new ArrayList<Province>();
        if ((pro != null) && (pro.getCount() > 0)) {

            // Each pass reads the current row before advancing one row, so the returned cursor
            // must already sit on its first row. Column 1 is taken as the code and column 2 as the
            // name.
            do {
                Province prosingle = new Province();
                prosingle.setProCode(pro.getString(1));
                prosingle.setProName(pro.getString(2));
                proList.add(prosingle);
                pro.move(1);
            } while (!pro.isAfterLast());

            // Closed only when rows were read; onDestroy closes any cursor still open.
            pro.close();
        }
        LogUtils.print("pro", proList.toString());

    }

    private void setCityParam() {

        childList = new ArrayList<List<City>>();
        // One city query per province, in proList order.
        for (int i = 0; i < proList.size(); i++) {

            String proCode = proList.get(i).getProCode();

            setCityValue(proCode);
        }
        LogUtils.print("city", childList.toString());
    }

    private void setCityValue(String whereValue) {

        // Cities are filtered by province code and sorted by DIST_ID; column 1 is read as the code
        // and column 3 as the name.
        String sql = "select * from city_tab where PROV_ID='" + whereValue + "' order by DIST_ID ASC";
        city = dbUtils.excuteSQL(sql);
        ArrayList<City> childTemp = new ArrayList<City>();

        if (city != null && city.getCount() > 0) {
            do {

                City citysingle = new City();
                citysingle.setCityCode(city.getString(1));
                citysingle.setCityName(city.getString(3));
                childTemp.add(citysingle);
                city.move(1);
            } while (!city.isAfterLast());

            city.close();
        }
        // 每个省都要有对应的城市列表，保持与 proList 的下标一致
        childList.add(childTemp);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning true consumes the click so the group does not expand; false lets the list
        // toggle it.
        boolean flag = false;

        // Exactly one city: that city is returned directly instead of opening a one-item sublist.
        if (childList.get(groupPosition).size() <= 1 && childList.get(groupPosition).size() > 0) {

            Province proSingle = proList.get(groupPosition);
            City citySingle = childList.get(groupPosition).get(0);

            finishActivity(proSingle.getProName(), proSingle.getProCode(), citySingle.getCityName(), citySingle.getCityCode());
            flag = true;
        } else if (childList.get(groupPosition).size() <= 1 && childList.get(groupPosition).size() == 0) {//多余操作，为了代码可读性

            // No cities: the screen closes without calling setResult, so the caller gets the
            // default canceled result with no data.
            finish();
            flag = true;
        }

        // With two or more cities the flag stays false and the group expands normally.
        return flag;
    }

    // 完成Activity
    private void finishActivity(String proName, String proCode,
                                String cityName, String cityCode) {
        // Extras are param1 province name, param2 province code, param3 city name and param4 city
        // code; result code 1 marks a completed choice.
        Intent intent = new Intent();
        intent.putExtra("param1", proName);
        intent.putExtra("param2", proCode);

        intent.putExtra("param3", cityName);
        intent.putExtra("param4", cityCode);

        setResult(1, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only the first back key event is handled; held-key repeats go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            setResult(0, new Intent());
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);

        }
        return flag;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Province proSingle = proList.get(groupPosition);
        City citySingle = childList.get(groupPosition).get(childPosition);

        finishActivity(proSingle.getProName(), proSingle.getProCode(), citySingle.getCityName(), citySingle.getCityCode());

        // Returns false after finishing, because the screen is already closing with its result
        // set.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cursors are closed before the database helper they came from, and the superclass
        // teardown runs last.
        if (pro != null && !pro.isClosed()) {
            pro.close();
        }

        if (city != null && !city.isClosed()) {
            city.close();
        }

        if (dbUtils != null) {
            dbUtils.close();
        }
        super.onDestroy();
    }

    /**
     * Reads proList and childList of the enclosing activity directly and holds no copy of them.
     */
    class MyexpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private LayoutInflater inflater;

        public MyexpandableListAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return proList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childList.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return proList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Positions can serve as stable ids because both lists are built once in onCreate and
            // never change afterwards.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder groupHolder = null;

            // A new row is inflated and its views cached in the tag, while a recycled row reuses
            // the cached views, so the text size set here carries over.
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.group, null);
                groupHolder.textView = convertView.findViewById(R.id.group);
                groupHolder.textView.setTextSize(15);
                groupHolder.imageView = convertView
                        .findViewById(R.id.image);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            groupHolder.textView.setText(((Province) getGroup(groupPosition)).getProName());

            // The arrow shows only for provinces with more than one city, the same case in which
            // onGroupClick lets the group expand.
            if (childList.get(groupPosition).size() > 1) {
                groupHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                groupHolder.imageView.setVisibility(View.INVISIBLE);
            }

            // The arrow image follows the expanded state even while the arrow is invisible.
            if (isExpanded) {//ture is Expanded or false is not isExpanded
                groupHolder.imageView.setImageResource(R.drawable.jiantou2_up);
            } else {
                groupHolder.imageView.setImageResource(R.drawable.jiantou2_down);
            }


            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder = null;
            // Uses the same tag caching as the group rows.
            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = inflater.inflate(R.layout.child, null);
                childHolder.textName = convertView.findViewById(R.id.name);
                childHolder.imageView = convertView.findViewById(R.id.image);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            childHolder.textName.setText(((City) getChild(groupPosition, childPosition)).getCityName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every city row is clickable, which onChildClick needs in order to return a choice.
            return true;
        }
    }

    // 省名称
    class Province {
        /**
         * Code and name of one province row; toString feeds the log output in setProParam.
         */
        private String proCode;
        private String proName;

        public String getProName() {
            return proName;
        }

        public void setProName(String proName) {
            this.proName = proName;
        }

        public String getProCode() {
            return proCode;
        }

        public void setProCode(String proCode) {
            this.proCode = proCode;
        }

        @Override
        public String toString() {
            return "proCode = " + proCode + "---proName = " + proName;
        }

    }

    // 市名称
    class City {
        /**
         * Code and name of one city row; toString feeds the log output in setCityParam.
         */
        private String cityCode;
        private String cityName;

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getCityCode() {
            return cityCode;
        }

        public void setCityCode(String cityCode) {
            this.cityCode = cityCode;
        }

        @Override
        public String toString() {
            return "cityCode = " + cityCode + "--cityName = " + cityName;
        }

    }

    class GroupHolder {
        /**
         * Cached views of one province row, stored in the row's tag.
         */
        TextView textView;
        ImageView imageView;
    }

    class ChildHolder {
        /**
         * Cached views of one city row, stored in the row's tag.
         */
        TextView textName;
        ImageView imageView;
    }

}
