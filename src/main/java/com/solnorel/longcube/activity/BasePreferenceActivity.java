/*
 * Gives PreferenceActivity screens the same GATracker start and stop reporting, with each call
 * made after the framework's own lifecycle step.
 */
package com.solnorel.longcube.activity;

import android.preference.PreferenceActivity;

import com.solnorel.longcube.util.GATracker;

public class BasePreferenceActivity extends PreferenceActivity {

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
