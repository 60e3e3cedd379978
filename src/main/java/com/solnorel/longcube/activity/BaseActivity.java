/*
 * Reports each start and stop of an AppCompat screen to GATracker, after the framework's own
 * lifecycle step, so every activity extending this class is tracked without extra code.
 */
package com.solnorel.longcube.activity;

import android.support.v7.app.AppCompatActivity;

import com.solnorel.longcube.util.GATracker;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onStart() {
        super.onStart();
        GATracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GATracker.getInstance(this).activityStop(this);
    }
}
