/*
 * Turns a group of child views into a single-choice bar of cube-type tabs. A static table maps
 * each type constant to the id of its tab view. The constructor finds the root view and gives each
 * tab a click handler. setType marks the tab whose type matches as selected and clears the others.
 * A click first notifies the listener and then updates the selection.
 */
package com.solnorel.longcube.view;

import android.app.Activity;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;

/**
 * 用于切换类型的标签选择器
 */
public class CubeTypeSelector {
    public static final String TAG = "CubeTypeSelector";
    /**
     * Keys are type constants and values are view ids inside the root; SparseIntArray keeps its
     * keys sorted, so both loops visit the tabs in ascending type order.
     */
    static SparseIntArray sCubeTypeArray = new SparseIntArray();

    static {
        sCubeTypeArray.put(BaseConstants.CubeType.general, R.id.cube_type_life);
        sCubeTypeArray.put(BaseConstants.CubeType.classnote, R.id.cube_type_note);
    }

    private View mrootView;
    private CubeTypeSelectedListener mListener;
    private Activity mActivity;

    public CubeTypeSelector(Activity activity, int resId, CubeTypeSelectedListener listener) {
        mActivity = activity;
        mrootView = activity.findViewById(resId);
        mListener = listener;
        // If the root id is not found in the activity, no click handlers are attached and only an
        // error is logged.
        if (mrootView == null) {
            Log.e(TAG, "init CubeTypeSelector error");
        } else {
            for (int i = 0; i < sCubeTypeArray.size(); i++) {
                final Integer type = sCubeTypeArray.keyAt(i);
                final Integer rid = sCubeTypeArray.valueAt(i);
                View cubeTypeView = mrootView.findViewById(rid);
                cubeTypeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // The listener runs before setType, so during the callback the tabs
                            // still show the previous selection.
                            mListener.onCubeTypeSelected(type);
                        }
                        setType(type);
                    }
                });
            }
        }

    }

    public void setType(Integer cubeType) {
        for (int i = 0; i < sCubeTypeArray.size(); i++) {
            final Integer type = sCubeTypeArray.keyAt(i);
            final Integer rid = sCubeTypeArray.valueAt(i);
            View cubeTypeView = mrootView.findViewById(rid);
            // A type that is not in the table, or a null type, leaves every tab unselected.
            cubeTypeView.setSelected(type.equals(cubeType));
        }
    }

    public interface CubeTypeSelectedListener {
        void onCubeTypeSelected(Integer cubeType);
    }
}
