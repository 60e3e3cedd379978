// Stand-in for SuperSLIM's sectioning LayoutManager, which no registry serves. Every section the
// app builds uses the linear section layout, so a vertical list of headers and rows in adapter
// order lays it out; headers scroll inline with their rows.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }
}
