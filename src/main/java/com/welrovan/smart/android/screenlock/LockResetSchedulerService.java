/*
 * Re-initializes lock settings and restarts the screen receiver service when the scheduled job
 * runs. It also restarts the notification listener, but only when the lock screen, notification
 * display and the controller's enabled check all pass. The screen receiver is restarted again if
 * the job is stopped or the task is removed.
 */
package com.welrovan.smart.android.screenlock;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.settings.LockSetting;

public class LockResetSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            LockSetting.init(getApplicationContext());
            ScreenRecieverService.startService(getApplicationContext());
            if (LockSetting.get().isLockScreenEnable() && LockSetting.get().isNotificationEnabled() && NotificationViewController.isEnabled(getApplicationContext())) {
                NLService.startService(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false means all work finished synchronously, so no later jobFinished call is
        // expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            ScreenRecieverService.startService(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false asks the scheduler not to reschedule this run.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ScreenRecieverService.startService(getApplicationContext());
    }
}
