/*
 * Background job that picks a recommended theme and posts a reminder notification for it.
 * onHandleIntent calls ThemeUtils.update, reads the set of package names stored under
 * "packages_recommeded" in the "_theme" preferences, and passes them to getRecommendTheme. The
 * callback moves to a new thread when it arrives on the main thread, then initTheme loads the icon
 * and promo images, adds the theme's package to the stored set and calls deliverNotification. The
 * reminder uses id 109, opens the theme through the APPLY_THEME action and broadcasts to
 * ThemeNotificationReceiver when dismissed. mPreferences is set in onHandleIntent and used in
 * initTheme, so that order is required.
 */
package com.welrovan.smart.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class ThemeNotificationService extends IntentService {

    /**
     * Preferences holding the set of recommended packages; assigned on each intent before the
     * callback can run.
     */
    private SharedPreferences mPreferences;

    public ThemeNotificationService() {
        // Name given to the IntentService worker thread.
        super("New Theme Reminder");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mPreferences = getApplicationContext().getSharedPreferences("_theme",Context.MODE_PRIVATE);
        ThemeUtils.get().update(getApplicationContext());
        // The stored set is copied into a mutable list because the set returned by getStringSet
        // must not be modified; initTheme later appends to this list.
        final List<String> packs = new ArrayList<>(mPreferences.getStringSet("packages_recommeded", new TreeSet<String>()));

        // The packages recommended so far are passed along with the request.
        ThemeUtils.get().getRecommendTheme(getApplicationContext(), packs, new ThemeUtils.ThemeReader() {
            @Override
            public void onTheme(ThemePojo theme) {
                // A null theme posts nothing and leaves the stored set unchanged.
                // A catalogue fetched from the network answers on the main thread, where the
                // blocking image loads can't run.
                if (theme != null && Looper.myLooper() == Looper.getMainLooper()) {
                    new Thread(() -> initTheme(theme, packs)).start();
                } else if (theme != null) {
                    initTheme(theme, packs);
                }
            }
        });

    }

    /**
     * Loads both images, records the package, then posts. Any exception, such as a failed Glide
     * load, aborts before the package is saved, so the same theme can be offered on a later run.
     */
    private void initTheme(final ThemePojo themePojo, List<String> packs) {
        String name = themePojo.getName();
        String message = getResources().getString(R.string.notification_msg, name);
        try {
            final Bitmap icon;
            final Bitmap promo_image;
            String url_icon = themePojo.getUrlIcon();
            String url_promo = themePojo.getUrlPromo();
            // Icon is loaded at 96x96 only for URLs starting with "http"; otherwise it stays null
            // and no large icon is set.
            if (url_icon != null && url_icon.startsWith("http")) {
                icon = Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(themePojo.getUrlIcon())
                        .into(96,96)
                        .get();
            } else {
                icon = null;
            }
            if (url_promo != null && url_promo.startsWith("http")) {
                final DisplayMetrics display = this.getResources().getDisplayMetrics();
                final int width = display.widthPixels;
                // Half the screen width, e.g. 1080 px wide gives a 1080x540 promo image.
                final int height = width/2;
                promo_image = Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(themePojo.getUrlPromo())
                        .into(width,height)
                        .get();

            } else {
                promo_image = null;
            }
            // The package is stored before posting, and deliverNotification catches its own
            // errors, so the theme counts as recommended even if posting fails.
            packs.add(themePojo.getPackageName());
            // A HashSet is stored, so duplicate package names collapse; apply writes the change in
            // the background.
            mPreferences.edit().putStringSet("packages_recommeded", new HashSet<>(packs)).apply();
            deliverNotification(getApplicationContext(), name, message, icon, promo_image, themePojo.toJSonString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deliverNotification(Context context, String themeName, String message, Bitmap icon, Bitmap promo_image, String jSonString) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any reminder already shown under id 109 before building the new one.
            mNotificationManager.cancel(109);

            NotificationCompat.Builder b = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel_id = WelcomeWizard.getNotificationChannelId(getApplicationContext(), "theme_notification_1", "Theme Recommendation");
                b = new NotificationCompat.Builder(this, channel_id);
            } else {
                b = new NotificationCompat.Builder(context);
            }
            b.setContentTitle(themeName);
            b.setContentText(message);
            b.setContentInfo(message);
            if (promo_image != null) {
                b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(promo_image)
                        .setBigContentTitle(themeName)
                        .setSummaryText(message));
            }
            b.setWhen(System.currentTimeMillis());
            // Both branches set the same small icon; the large icon is set only on Lollipop and
            // above.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                b.setSmallIcon(R.drawable.ic_launcher_home);
                if(icon!=null) {
                    b.setLargeIcon(icon);
                }
            } else {
                b.setSmallIcon(R.drawable.ic_launcher_home);
            }

            Intent intent = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").setPackage(context.getPackageName());
            // CLEAR_TOP with SINGLE_TOP lets an instance already on top receive the intent through
            // onNewIntent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("THEME", jSonString);
            // "NOTIFICATION" here differs from the "PROMO_NOTIFICATION" tag sent by the
            // push-message path.
            intent.putExtra("FROM", "NOTIFICATION");
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of a matching pending
            // intent, so a tap delivers the latest theme JSON.
            b.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) b.setPriority(Notification.PRIORITY_HIGH);

            // Sent when the user dismisses the notification, with onReset set to true.
            Intent deleteIntent = new Intent(context, ThemeNotificationReceiver.class);
            deleteIntent.putExtra("onReset", true);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = b.build();
            notification.deleteIntent = deletePendingIntent;
            // Lights, vibration and sound defaults and the auto-cancel and alert-once flags are
            // set on the built Notification rather than through the builder.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            // Lollipop and above take audio attributes; older versions get the notification audio
            // stream.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) notification.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
            else notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
            mNotificationManager.notify(109, notification);
        } catch (Exception e) {
        }
    }
}
