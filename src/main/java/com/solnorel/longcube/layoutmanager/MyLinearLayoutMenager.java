package com.solnorel.longcube.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for lists placed inside a scrolling parent. It measures its children
 * (RecyclerView auto-measure), so a wrap_content RecyclerView takes the size of all its rows.
 */
public class MyLinearLayoutMenager extends LinearLayoutManager {

    public MyLinearLayoutMenager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
