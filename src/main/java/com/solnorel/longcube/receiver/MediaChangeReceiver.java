/*
 * Broadcast receiver whose onReceive takes each delivered intent and returns without reading it or
 * acting on it.
 */
package com.solnorel.longcube.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
