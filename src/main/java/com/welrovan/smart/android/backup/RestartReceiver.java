/*
 * Relaunches the Launcher activity when the restart action arrives with from_crash set to true.
 */
package com.welrovan.smart.android.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovan.smart.android.Launcher;

/**
 * Starts the launcher again after a crash ended the process (CustomExceptionHandler schedules it).
 */
public class RestartReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.welrovan.smart.android.action.THEME_LOADED_NEED_RESTART";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks must pass: the action alone, without from_crash, starts nothing.
        if (ACTION.equals(intent.getAction()) && intent.getBooleanExtra("from_crash", false)) {
            // NEW_TASK is needed because a receiver's context is not an activity.
            context.startActivity(new Intent(context, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
