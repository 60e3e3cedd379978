package com.solnorel.longcube.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the analytics tracker: it records nothing and only keeps the screens running.
 */
public class GATracker {
    private static final GATracker INSTANCE = new GATracker();

    public static GATracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
