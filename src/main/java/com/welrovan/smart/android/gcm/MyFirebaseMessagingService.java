/*
 * Turns an incoming Firebase push message into one notification. onMessageReceived reads the
 * optional "imgurl", "imgicon" and "theme_package" data keys and loads the picture and icon
 * through Glide, falling back to getBitmapfromUrl when a Glide load throws. With a theme package
 * it asks ThemeUtils for the theme, and inside the callback, once it is off the main thread, it
 * fills any image still missing from the theme's promo and icon URLs before posting; without one
 * it posts at once. The bitmap and icon fields carry images from the handler into that callback.
 * sendNotification builds the notification and posts it under id 1.
 */
package com.welrovan.smart.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    /**
     * Picture for the big-picture style, written by the handler or the theme callback and read
     * again in sendNotification.
     */
    private Bitmap bitmap;
    /**
     * Large icon, filled the same way as bitmap: first from the message, then from the theme if
     * still null.
     */
    private Bitmap icon;

    /**
     * Runs off the main thread, which the blocking Glide get() calls below require. The bitmap and
     * icon fields are cleared for each message, and the theme callback only fetches an image when
     * its field is still null.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
                // The service instance handles many messages, so an image left from an earlier
                // push would otherwise be reused and would also stop the theme callback from
                // loading the theme's own images.
                bitmap = null;
                icon = null;

                // Check if message contains a data payload.
                if (remoteMessage.getData().size() > 0) {
                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                }
                String title = null;
                String message = null;
                String url_image = null;
                String theme_package = null;
                String url_image_icon = null;
                if (remoteMessage.getData().containsKey("imgurl")) {
                    url_image = remoteMessage.getData().get("imgurl");
                    try {
                        final DisplayMetrics display = getApplicationContext().getResources().getDisplayMetrics();
                        final int width = display.widthPixels;
                        // Picture is sized to the screen width by half that width, e.g. a 1080 px
                        // wide screen gives a 1080x540 target.
                        final int height = width/2;
                        bitmap = Glide
                                .with(getApplicationContext())
                                .asBitmap()
                                .load(url_image)
                                .into(width,height)
                                .get();

                    } catch (Exception e) {
                        // On any Glide failure the image is fetched directly; getBitmapfromUrl
                        // returns null on error, in which case no big-picture style is set.
                        bitmap = getBitmapfromUrl(url_image);
                        e.printStackTrace();
                    }
                }

                if (remoteMessage.getData().containsKey("imgicon")) {
                    url_image_icon = remoteMessage.getData().get("imgicon");
                    try {

                        // The icon is requested at a fixed 96x96 pixels, whatever the screen
                        // density.
                        final int width = 96;
                        final int height = 96;
                        icon = Glide
                                .with(getApplicationContext())
                                .asBitmap()
                                .load(url_image_icon)
                                .into(width,height)
                                .get();

                    } catch (Exception e) {
                        icon = getBitmapfromUrl(url_image_icon);
                        e.printStackTrace();
                    }
                }

                // Whether this key is present decides which branch below posts the notification.
                if (remoteMessage.getData().containsKey("theme_package")) {
                    theme_package = remoteMessage.getData().get("theme_package");
                }

                // A notification payload gives title and body; a data-only message gets the app
                // name and a fixed prompt when a theme is named, or empty text otherwise.
                if (remoteMessage.getNotification() != null) {
                    title = remoteMessage.getNotification().getTitle();
                    message = remoteMessage.getNotification().getBody();

                    Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                } else {
                    title = getResources().getString(R.string.application_name);
                    if (theme_package != null) {
                        message = "Did you check new Theme";
                    } else {
                        message = "";
                    }
                }

                // Final copies for the anonymous callback, since title and message are reassigned
                // above and can't be captured as they are.
                final String fTitle = title;
                final String fMessage = message;
                if (theme_package != null) {
                    // Nothing is posted until ThemeUtils answers, and a null pojo posts nothing at
                    // all.
                    ThemeUtils.get().getThemeByPackage(getApplicationContext(), theme_package, new ThemeUtils.ThemeReader() {
                        @Override
                        public void onTheme(ThemePojo pojo) {
                            // A catalogue fetched from the network answers on the main thread,
                            // where the blocking image loads below can't run.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                // Calls onTheme again with the same pojo on a new thread; that
                                // call sees a non-main looper and goes on to the image loads.
                                new Thread(() -> onTheme(pojo)).start();
                                return;
                            }
                            if (pojo != null) {
                                // Only fills the picture the message didn't supply, and only for
                                // URLs starting with "http".
                                if (bitmap == null && pojo.getUrlPromo().startsWith("http")) {
                                    try {
                                        final DisplayMetrics display = getApplicationContext().getResources().getDisplayMetrics();
                                        final int width = display.widthPixels;
                                        final int height = width/2;
                                        bitmap = Glide
                                                .with(getApplicationContext())
                                                .asBitmap()
                                                .load(pojo.getUrlPromo())
                                                .into(width,height)
                                                .get();

                                    } catch (Exception e) {
                                        // Same direct-fetch fallback as above, without printing
                                        // the stack trace.
                                        bitmap = getBitmapfromUrl(pojo.getUrlPromo());
                                    }
                                }
                                // Icon is likewise taken from the theme only when the message gave
                                // none.
                                if (icon == null && pojo.getUrlIcon().startsWith("http")) {
                                    try {
                                        icon = Glide
                                                .with(getApplicationContext())
                                                .asBitmap()
                                                .load(pojo.getUrlIcon())
                                                .into(96,96)
                                                .get();

                                    } catch (Exception e) {
                                        icon = getBitmapfromUrl(pojo.getUrlIcon());
                                    }
                                }
                                com.welrovan.smart.android.utils.Log.i("MyFirebaseMessagingService", "sendNotification", "THEME:"+pojo.getPackageName());
                                // The theme is passed as JSON, which routes the tap to
                                // its detail.
                                sendNotification(fTitle, fMessage, icon, bitmap, pojo.toJSonString());
                            }
                        }
                    });
                } else {
                    // Plain message path: posted immediately with whatever images loaded and no
                    // theme JSON.
                    com.welrovan.smart.android.utils.Log.i("MyFirebaseMessagingService", "sendNotification", "MESSAGE:"+fMessage);
                    sendNotification(title, message, icon, bitmap, null);
                }

    }

    /**
     * A null theme opens the Launcher. Otherwise the theme's detail (APPLY_THEME) gets the theme
     * JSON plus a FROM tag.
     */
    private void sendNotification(String messageTitle, String messageBody, Bitmap largeIcon, Bitmap picture, String theme) {
        // For a theme the implicit APPLY_THEME action is limited to this app's package, so only an
        // activity of this app can resolve it.
        Intent intent = theme == null ? new Intent(this, Launcher.class)
                : new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").setPackage(getPackageName());
        // CLEAR_TOP finishes activities above an existing instance of the target instead of
        // stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (theme != null) {
            intent.putExtra("THEME", theme);
            intent.putExtra("FROM", "PROMO_NOTIFICATION");
        }
        // Request code 0 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on a channel is required; the same id and name are used by
            // ThemeNotificationService, so both post to one channel.
            String channel_id = WelcomeWizard.getNotificationChannelId(getApplicationContext(), "theme_notification_1", "Theme Recommendation");
            notificationBuilder = new NotificationCompat.Builder(this, channel_id);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // The large icon is set only when one was loaded.
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }
        // The body is used both as the content text and the content info.
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_home)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setContentInfo(messageBody);
        // Big-picture style is added only when the bitmap field holds an image.
        if (bitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture)
                    .setBigContentTitle(messageTitle)
                    .setSummaryText(messageBody));
        }
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes a later push replace an earlier one instead of adding another
        // entry.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Blocking HTTP fetch that decodes the response into a Bitmap; returns null on a malformed
     * URL, a network error or any exception, and decodeStream itself gives null for undecodable
     * data.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
