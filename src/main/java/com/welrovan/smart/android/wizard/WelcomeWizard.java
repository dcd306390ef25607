/*
 * Drives the launcher's startup reminders and related housekeeping. onLoadComplete runs after each
 * load and uses counters in the "_welcome" preferences to choose at most one prompt per pass: set
 * as default, notification access, or an installed theme. It also starts a daily remote theme
 * fetch through loadTheme. showNotification posts or cancels a persistent set-as-default
 * notification, using getNotificationChannelId to prepare its channel. animateThemeView and
 * resetState share the static animating flag, so the theme shortcut is restored only after a shine
 * animation was applied.
 */
package com.welrovan.smart.android.wizard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.Workspace;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WelcomeWizard {

    /**
     * On API 26 and above, it returns the existing channel unless the user has set its importance
     * to NONE. In that case the channel is deleted and null is returned, so the caller recreates
     * it. Below API 26, on a missing channel, or on any exception, it returns null.
     */
    private static NotificationChannel removeOld(NotificationManager manager, String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = manager.getNotificationChannel(id);
                if (chan != null && chan.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    manager.deleteNotificationChannel(id);
                } else {
                    return chan;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Deletes a channel only if it exists, and any exception is swallowed.
     */
    private static void removeOnly(NotificationManager manager, String id) {
        try {
            if (manager.getNotificationChannel(id) != null) {
                manager.deleteNotificationChannel(id);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Ensures a notification channel with this id exists and returns the id, even if creation
     * failed. When called with "set_default_channel_1", as showNotification does, it first deletes
     * the older "set_default_channel". A new channel gets default importance, no sound, and does
     * not bypass Do Not Disturb.
     */
    public static String getNotificationChannelId(Context context, String id, String title) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if ("theme_notification_1".endsWith(id)) removeOnly(manager, "theme_notification");
            else if("set_default_channel_1".endsWith(id)) removeOnly(manager, "set_default_channel");
            if (removeOld(manager, id) == null) {
                NotificationChannel chan = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
                chan.setSound(null, null);
                chan.setBypassDnd(false);
                manager.createNotificationChannel(chan);
            }

        } catch (Exception e) {
        }
        return id;
    }

    /**
     * The set-as-default reminder uses notification id 234, so each post replaces the previous
     * one, and cancel(234) removes it once the launcher becomes default. The settings badge moves
     * between 0 when default and -2 when not.
     */
    public static void showNotification(Launcher launch) {
        if (HomeUtils.isDefaultSet(launch)) {
            ThemeUtils.get().setLocalBadge(launch, SettingsActivity.class, 0);
            NotificationManager manager = (NotificationManager) launch.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(234);
        }
        else try {
            ThemeUtils.get().setLocalBadge(launch, SettingsActivity.class, -2);
            NotificationCompat.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(launch,
                        getNotificationChannelId(launch, "set_default_channel_1", "Set Default Reminder"));
            } else {
                builder = new NotificationCompat.Builder(launch);
            }
            builder.setContentText(launch.getString(R.string.dialog_setdefault_message));

            builder.setContentTitle(launch.getString(R.string.setting_title_home));
            builder.setSmallIcon(R.drawable.ic_launcher_home);
            Intent intent = new Intent(launch, Launcher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Tapping brings the running Launcher to the front with setDefault=1.
            // FLAG_UPDATE_CURRENT keeps this extra on any existing PendingIntent with request code
            // 3.
            intent.putExtra("setDefault", 1);
            PendingIntent pendingIntent = PendingIntent.getActivity(launch, 3,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) launch.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(234, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once per completed load. It records the launch count and time first, then tries one
     * prompt in priority order, and returns as soon as a prompt is shown.
     */
    public static void onLoadComplete(Launcher launch) {
        SharedPreferences prefs = launch.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long count = prefs.getLong("launch_count", 0);
        long lastTime = prefs.getLong("last_launch_time", 0);
        long last_theme_time = prefs.getLong("last_theme_time", 0);

        editor.putLong("last_launch_time", System.currentTimeMillis());
        editor.putLong("launch_count", (count + 1));

        // Remote themes are fetched at most once per 24 hours and only when the network is up. The
        // stamp is written only when a fetch actually starts.
        if (System.currentTimeMillis() - last_theme_time > 24 * 60 * 60 * 1000) {
            if (Utilities.isNetworkAvailable(launch)) {
                editor.putLong("last_theme_time", System.currentTimeMillis());
                loadTheme(launch);
            }
        }
        editor.apply();

        // Uses the counts read before this launch was recorded. The first launch (count 0) never
        // shows the default prompt. Later launches show it when the previous launch was more than
        // 15 minutes earlier.
        if (count > 0 && !HomeUtils.isDefaultSet(launch) && System.currentTimeMillis() - lastTime > 15 * 60 * 1000) {
            DialogUtils.showDefaultDialog(launch);
            return;
        }
        long animCount = prefs.getLong("anim_launch_count", 0);
        // The first two passes that reach this point only advance anim_launch_count from 0 to 2,
        // so the notification and theme prompts wait until the third such pass.
        if (animCount == 0 || animCount == 1) {
            editor.putLong("anim_launch_count", animCount + 1).apply();
        } else {
            long notiTime = prefs.getLong("last_notification_time", 0);

            if (System.currentTimeMillis() - notiTime > 18 * 60 * 60 * 1000) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && LockSetting.get().isLockScreenEnable() && !NotificationViewController.isEnabled(launch) ) {
                    DialogUtils.showNotificationDialog(launch);
                    editor.putLong("last_notification_time", System.currentTimeMillis()).apply();
                    return;
                }
            }
            last_theme_time = prefs.getLong("last_theme_time", 0);
            long last_change = AppSettings.get().getLastThemeChange();
            // Suggest an installed theme
            if (System.currentTimeMillis() - last_change > 12 * 60 * 60 * 1000) {
                if (System.currentTimeMillis() - last_theme_time > 24 * 60 * 60 * 1000 ) {
                    if (hasShownThemeDialog(launch)) {
                        editor.putLong("last_theme_time", System.currentTimeMillis()).apply();
                        return;
                    }
                }
            }
        }

        // Reached only when no prompt returned earlier.
        if (count > 1 && !HomeUtils.isDefaultSet(launch)) {
            HomeUtils.cleanHome(launch);
        }
    }
    /**
     * Suggests only while the launcher's own package is the current theme. It picks the first
     * installed theme that is neither the launcher nor its ".beta" package, and shows it only if
     * it sits under the com.welrovan.smart prefix. A true result makes the caller stamp
     * last_theme_time.
     */
    private static boolean hasShownThemeDialog(Launcher launch) {
        String pack = ThemeUtils.get().getThemePackage(launch);
        if (pack == null || !pack.equals(launch.getPackageName())) return false;
        List<ThemePojo> pojolist = LocalThemeManager.getInstalledThemes(launch);
        ThemePojo theme = null;
        for (ThemePojo themePojo: pojolist) {
            if (!themePojo.getPackageName().equals(launch.getPackageName()) && !themePojo.getPackageName().equalsIgnoreCase(launch.getPackageName() + ".beta")) {
                theme = themePojo;
                break;
            }
        }
        if (theme != null && theme.getPackageName().startsWith("com.welrovan.smart")) {
            DialogUtils.showThemeDialog(launch, theme.getName(), theme.getPackageName());
            return true;
        }
        return false;
    }

    /**
     * Set when the theme shortcut is given a shine drawable and cleared once resetState restores
     * it. Being static, it is shared across Launcher instances.
     */
    private static boolean animating;

    public static void animateThemeView(Launcher launch) {
        if (launch.getWorkspace() == null) return;
        View view = launch.getWorkspace().getThemeView();
        if (view instanceof BubbleTextView) {
            BubbleTextView tv = (BubbleTextView) view;
            // Index 1 of the compound drawables is the top icon, which is wrapped together with
            // the shine overlay and put back in the same position.
            Drawable d = tv.getCompoundDrawables()[1];
            Drawable shine = ContextCompat.getDrawable(launch, R.drawable.shine);
            ShineDrawable sd = new ShineDrawable(d, shine);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
            sd.setIndeterminate(true);
            animating = true;
        }
    }

    /**
     * Does nothing unless a shine was applied. It rebuilds the icon from the ShortcutInfo stored
     * in the view's tag. If the theme view is no longer a BubbleTextView, the flag stays set.
     */
    public static void resetState(Workspace workspace, IconCache iconCache) {
        if (!animating) return;
        View view = workspace.getThemeView();
        if (view != null && view instanceof BubbleTextView) {
            BubbleTextView tv = (BubbleTextView) view;
            tv.applyFromShortcutInfo((ShortcutInfo) tv.getTag(), iconCache);
            animating = false;
        }
    }

    private static void loadTheme(final Launcher launch) {

        RequestServiceImpl.get().loadThemes(launch.getApplicationContext(), new RequestServiceImpl.IThemeLoadListener() {

            @Override
            public void setResult(AppModel appModel, HashMap<Integer, ArrayList<String>> map, ArrayList<CatItem> catItems, boolean hasUpdate) {
                // Only the list under key 0 is counted, and only when the service reports an
                // update. sendPref's result decides whether the launcher is told about a new
                // theme.
                if (map.size() > 0 && hasUpdate) {
                    int size = map.get(0).size();
                    Context context = launch.getApplicationContext();
                    if (ThemeUtils.get().sendPref(context, size) && launch != null) {
                        launch.onNewTheme();
                    }
                }
            }

            // Load errors are ignored, so last_theme_time, already stamped by onLoadComplete,
            // delays the next attempt by a full day.
            @Override
            public void onError(String s, ArrayList<String> themes) {
            }
        });
    }

    /**
     * The first call only records the current time. Later calls refresh the stamp once more than 5
     * days have passed; 5 days is 432,000,000 ms, which fits in int arithmetic.
     */
    public static void checkNewTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long lastTime = prefs.getLong("lastNotifcationTime",0);
        long currentTime = System.currentTimeMillis();
        if (lastTime == 0) {
            editor.putLong("lastNotifcationTime",currentTime).apply();
            return;
        }
        if (currentTime - lastTime > 5 * 24 * 60 * 60 * 1000) {
            editor.putLong("lastNotifcationTime",currentTime).apply();
        }
    }
}
