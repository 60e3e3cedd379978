/*
 * Callback interface that receives a clicked view together with its list position.
 */
package com.solnorel.longcube.adapter;

import android.view.View;

public interface OnClickListener {
    void onClick(View v, int position);
}
