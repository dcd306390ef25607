package com.welrovan.smart.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the new-theme reminder. The alarm starts ThemeNotificationService, and dismissing its
 * notification (extra onReset) arms the next one.
 */
public class ThemeNotificationReceiver extends BroadcastReceiver {

    private static final String ACTION_REMINDER = "com.welrovan.smart.android.action.THEME_REMINDER";
    // 5 days (432,000,000 ms) after it is armed.
    private static final long REMINDER_DELAY = 5 * 24 * 60 * 60 * 1000L;

    /**
     * Arming it again moves the reminder back, so it never comes while the themes are being
     * visited.
     */
    public static void initNotification(Context context, int requestCode) {
        Intent intent = new Intent(context, ThemeNotificationReceiver.class).setAction(ACTION_REMINDER);
        PendingIntent alarm = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("onReset", false)) {
            initNotification(context, 0);
        } else if (ACTION_REMINDER.equals(intent.getAction())) {
            context.startService(new Intent(context, ThemeNotificationService.class));
        }
    }
}
