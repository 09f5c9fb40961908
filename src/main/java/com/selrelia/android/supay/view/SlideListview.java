/*
 * A plain ListView subclass that can be inflated from layout XML only, since its sole constructor
 * takes an AttributeSet.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 存放 SlideView 条目的列表
 */
public class SlideListview extends ListView {

    public SlideListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
