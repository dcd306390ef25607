/*
 * Foreground service that keeps the lock screen tied to screen-off. onCreate posts a minimal
 * notification, registers the screen-off receiver and schedules a periodic job, and onDestroy
 * unregisters the receiver. On each screen-off, while the lock screen is enabled, it shows
 * LockScreen when overlay drawing is allowed or else posts a notification about that permission.
 * onStartCommand stops the service once the setting is off, and startService starts it only while
 * the setting is on.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermisssionUtils;

/**
 * The lock screen's service: while the lock screen is on, it shows the lock screen each time the
 * screen turns off, and keeps the watchdog job scheduled.
 */
public class ScreenRecieverService extends Service {

    /**
     * Serves both as the foreground notification id and as the periodic job id.
     */
    public static final int JOB_ID = 1301;
    private static final String CHANNEL_ID = "_lock_screen_channel";

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read again on every event, so turning it off takes effect even before
            // the service stops.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && LockSetting.get().isLockScreenEnable()) {
                if (PermisssionUtils.canDraw(context)) {
                    LockScreen.show(getApplicationContext());
                } else {
                    PermisssionUtils.showAlertNotificationDrawPermission(getApplicationContext());
                }
            }
        }
    };

    public static void startService(Context context) {
        if (LockSetting.get().isLockScreenEnable()) {
            checkAndStartService(context, ScreenRecieverService.class);
        }
    }

    /**
     * (Re)starts the given service. The system binds a notification listener itself, so for one it
     * asks the system to bind it again.
     */
    public static void checkAndStartService(Context context, Class<?> cls) {
        ComponentName component = new ComponentName(context, cls);
        // Any NotificationListenerService subclass takes the rebind path and is never started
        // directly.
        if (NotificationListenerService.class.isAssignableFrom(cls)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind(component);
            } else {
                PackageManager pm = context.getPackageManager();
                // Before Android N there is no rebind call; disabling and re-enabling the
                // component makes the system bind it afresh, and DONT_KILL_APP keeps this process
                // alive.
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
            return;
        }
        // Other services start in the foreground and must then call startForeground themselves.
        ContextCompat.startForegroundService(context, new Intent(context, cls));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O on; creating the same id again is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.lock_service_channel), NotificationManager.IMPORTANCE_MIN));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_home)
                .setContentTitle(getString(R.string.lock_service_running))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // startForegroundService requires this call within a short time, so onCreate makes it
        // before anything else.
        startForeground(JOB_ID, notification);
        registerReceiver(mScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        scheduleJob(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LockSetting.get().isLockScreenEnable()) {
            stopSelf();
            // Not sticky, so the system does not restart a service whose setting is off.
            return START_NOT_STICKY;
        }
        // Sticky: if the process is killed, the system recreates the service and onCreate
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job that is already pending is left alone, so repeated onCreate calls do not reset its
        // period.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) return;
        }
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, LockResetSchedulerService.class))
                .setPeriodic(15 * 60 * 1000)
                .build());
    }
}
