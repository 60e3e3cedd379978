/*
 * Passes the data URI of each received broadcast to FileUtils.addNewFile, along with the
 * receiver's context and a true flag.
 */
package com.solnorel.longcube.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnorel.longcube.util.FileUtils;

public class NewFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FileUtils.addNewFile(context, intent.getData(), true);
    }
}
