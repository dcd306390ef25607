/*
 * Checks, requests and explains the Android permissions the launcher needs: runtime permissions,
 * drawing over other apps (overlay) and changing system settings. Read-only checks such as
 * hasPermission, canDraw, canWrite and checkPermission feed the on*Request methods. Those sort the
 * permissions into ones to request now and ones to fix in app settings, then start at most one
 * step per call. Results come back to the activity's callbacks under the request codes of
 * IOnPermissionActivity. A private preferences file named "_permission" records which runtime
 * permissions have been requested, so a later check can tell a never-asked permission from one the
 * user has blocked. Manufacturer-specific nested helpers supply overlay settings screens for older
 * devices where the standard screen does not exist.
 */
package com.welrovan.smart.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.SplashActivity;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.widget.ExpandableLayout;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless static helpers. Every helper that starts a settings screen or a permission request
 * needs an Activity so that a result can be delivered.
 */
public class PermisssionUtils {

    /**
     * Runtime permissions, the overlay switch and the write-settings switch only exist from API 23
     * (M), so every check below treats older releases as already granted unless it says otherwise.
     */
    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true below M without asking the system; canDraw adds a separate path for older
     * releases.
     */
    public static boolean canDrawOverlays(Context context) {
        return !shouldAskPermission() ||Settings.canDrawOverlays(context);
    }

    /**
     * Below M, writing system settings needs no user grant, so true is returned there.
     */
    public static boolean canWrite(Context context) {
        return !shouldAskPermission() || Settings.System.canWrite(context);
    }

    /**
     * True only on M+ when the permission is not yet granted, i.e. when checkPermission still has
     * to work out which kind of prompt applies.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        return shouldAskPermission() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Exact opposite of the private shouldAskPermission(Context, String): granted, or running
     * below M.
     */
    public static boolean hasPermission(Context context, String permission) {
        return !shouldAskPermission() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Classifies one permission for the request flows. PERMITTED: below M or granted. DENY: not an
     * Activity, or the platform says to show a rationale, which happens after an earlier plain
     * refusal. ASK: never requested, judged by the "asked_" flag that firstTimeAskingPermission
     * stores. DISABLE: requested before but no rationale is offered, the platform's state after
     * "don't ask again", so only app settings can grant it. Example: first launch, nothing stored,
     * no rationale → ASK; after the user picks "don't ask again" → DISABLE.
     */
    public static PermissionState checkPermission(Context context, String permission) {
        if (shouldAskPermission(context, permission)) {
            // A non-Activity context cannot ask about rationale, so it is always reported as DENY
            // rather than guessed as DISABLE.
            if (!(context instanceof Activity) || ((Activity) context).shouldShowRequestPermissionRationale(permission))
                return PermissionState.DENY;
            else if (!isPermissionAsked(context, permission))
                return PermissionState.ASK;
            else
                return PermissionState.DISABLE;
        } else
            return PermissionState.PERMITTED;
    }

    /**
     * Runtime permissions only. Unlike hasAllPermission, the overlay and write-settings switches
     * are not checked.
     */
    public static boolean hasAllPermissionEnabled(Activity context){
        if (!shouldAskPermission())
            return true;
        else {
            // Fixed set checked in order. The loop stops at the first permission that is missing.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
            for (int i = 0; i < permissions.length; i++) {
                if (!hasPermission(context,permissions[i]))
                    return false;
            }
            return true;
        }
    }

    /**
     * No SDK guard is needed here because hasPermission already returns true below M.
     */
    public static boolean hasLockerPermission(Context context){
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
        for (int i = 0; i < permissions.length; i++) {
            if (!hasPermission(context,permissions[i]))
                return false;
        }
        return true;
    }

    /**
     * Search needs contacts, phone and camera plus the write-settings switch, and that switch is
     * checked only after all three runtime permissions pass.
     */
    public static boolean hasAllSearchPermission(Launcher context){
        if (!shouldAskPermission())
            return true;
        else {
            String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};
            for (int i = 0; i < permissions.length; i++) {
                if (!hasPermission(context,permissions[i]))
                    return false;
            }
            return canWrite(context);
        }
    }

    /**
     * The full set behind the splash and "other" alerts: six runtime permissions plus overlay and
     * write settings. Below M only the overlay result matters.
     */
    public static boolean hasAllPermission(Activity activity){
        // Computed first because the result below M depends on it as well.
        boolean canDraw = canDraw(activity);
        if (!shouldAskPermission()) {
            return canDraw;
        } else {

            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
            for (int i = 0; i < permissions.length; i++) {
                if (!PermisssionUtils.hasPermission(activity,permissions[i]))
                    return false;
            }

            return canDraw && canWrite(activity);
        }
    }

    /**
     * Overlay check by SDK band. On M+ the platform setting decides. On KitKat through Lollipop
     * the hidden AppOpsManager.checkOpNoThrow is called by reflection. Below KitKat the answer is
     * true only when no overlay settings screen can be resolved, on the reasoning that nothing
     * exists there for the user to grant.
     */
    public static boolean canDraw(Context context) {
        // The application context is used so the result does not depend on which activity asked.
        Context applicationContext = context.getApplicationContext();
        if (shouldAskPermission()) {
            return canDrawOverlays(applicationContext);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOpsManager = (AppOpsManager) applicationContext.getSystemService(Context.APP_OPS_SERVICE);
            int result;
            try {
                // Signature (op, uid, packageName). getMethod finds public methods only, and
                // setAccessible lets the call through even if access checks apply.
                Method checkOpNoThrow = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                checkOpNoThrow.setAccessible(true);
                // 24 is AppOpsManager.OP_SYSTEM_ALERT_WINDOW
                result = ((Integer) checkOpNoThrow.invoke(appOpsManager, 24, Binder.getCallingUid(), applicationContext.getPackageName()));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return true;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return true;
            } catch (ClassCastException e) {
                e.printStackTrace();
                return true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return true;
            }
            // Ignored, errored and default modes all count as not allowed.
            return result == AppOpsManager.MODE_ALLOWED;
        } else if (getScreenOverlayIntent(context) == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes "asked_<permission>" = true for each entry in one batch. apply() writes to disk in
     * the background, but later reads in the same process see the new values at once. Callers run
     * this just before requestPermissions, so the next checkPermission can return DISABLE instead
     * of ASK. An empty list only commits an empty edit.
     */
    public static void firstTimeAskingPermission(Context context, List<String> permission) {
        SharedPreferences sharedPreference = context.getSharedPreferences("_permission", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        for (String s : permission)
            editor.putBoolean("asked_" + s, true);
        editor.apply();
    }

    /**
     * Reads the flag written by firstTimeAskingPermission. A permission never recorded defaults to
     * false.
     */
    public static boolean isPermissionAsked(Context context, String permission) {
        SharedPreferences sharedPreference = context.getSharedPreferences("_permission", Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("asked_" + permission, false);
    }

    /**
     * Returns true when it has started some UI for fine location: a system prompt, or the settings
     * dialog. It returns false when nothing was needed or the device runs below M.
     */
    public static boolean onLocationPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            PermissionState permissionState = checkPermission(context, permissions[0]);
            if (permissionState == PermissionState.ASK) {
                firstTimeAskingPermission(context, Arrays.asList(permissions));
                context.requestPermissions(permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
                return true;
            } else if (permissionState == PermissionState.DENY) {
                firstTimeAskingPermission(context, Arrays.asList(permissions));
                context.requestPermissions(permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
                return true;
            } else if (permissionState == PermissionState.DISABLE) {
                // Blocked permissions cannot be requested again, so the user is sent through a
                // dialog to app settings.
                showAlertForLocation(context);
                return true;
            } else return false;
        } else
            return false;
    }

    /**
     * Same flow as onLocationPermission for external storage. In the blocked case it opens app
     * settings straight away, without a dialog.
     */
    public static boolean onWallpaperPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionState permissionState = checkPermission(context, permissions[0]);
            if (permissionState == PermissionState.ASK) {
                firstTimeAskingPermission(context, Arrays.asList(permissions));
                context.requestPermissions(permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL);
                return true;
            } else if (permissionState == PermissionState.DENY) {
                firstTimeAskingPermission(context, Arrays.asList(permissions));
                context.requestPermissions(permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL);
                return true;
            } else if (permissionState == PermissionState.DISABLE) {
                startAppSetting(context);
                return true;
            } else return false;
        } else
            return false;
    }

    /**
     * Lock-screen setup, one step per call, in priority order: runtime requests, then overlay,
     * then write settings, then app settings for blocked permissions. The caller runs it again
     * from its result callbacks to reach the next step.
     */
    private static void onApplyLockerPermission(Activity context) {

        // Below M only the overlay permission can be missing.
        if (!shouldAskPermission()) {
            if (!canDraw(context))
                startOverdraw(context);

            return;
        }

        // Captured before any request is started, so they reflect the state at entry.
        boolean canDraw = canDraw(context);
        boolean canWrite = canWrite(context);

        List<String> listAsk = new ArrayList<>();
        List<String> listSetting = new ArrayList<>();

        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
        for (int i = 0; i < permissions.length; i++) {
            PermissionState permissionState = checkPermission(context, permissions[i]);
            // ASK and DENY can both be shown the system prompt, so they share one batch. DISABLE
            // needs app settings.
            if (permissionState == PermissionState.ASK || permissionState == PermissionState.DENY) {
                listAsk.add(permissions[i]);
            } else if (permissionState == PermissionState.DISABLE) {
                listSetting.add(permissions[i]);
            }
        }

        if (listAsk.size() > 0) {
            firstTimeAskingPermission(context, listAsk);
            // toArray(new String[0]) gives a String[] sized to the list, e.g. both entries when
            // phone state and camera are both missing.
            context.requestPermissions(listAsk.toArray(new String[0]), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCK);
        } else if (!canDraw) {
            startOverdraw(context);
        } else if (!canWrite) {
            startWrite(context);
        } else if (listSetting.size() > 0) {
            startAppSetting(context);
        }

    }

    /**
     * Same one-step-per-call order as onApplyLockerPermission for the full six-permission set.
     * Overlay and write access are checked fresh when reached rather than captured up front.
     */
    public static void onApplyAllPermissionRequest(Activity context) {

        if (!shouldAskPermission()) {
            if (!canDraw(context))
                startOverdraw(context);

            return;
        }

        List<String> listAsk = new ArrayList<>();
        List<String> listSetting = new ArrayList<>();

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
        for (int i = 0; i < permissions.length; i++) {
            PermissionState permissionState = checkPermission(context, permissions[i]);
            if (permissionState == PermissionState.ASK || permissionState == PermissionState.DENY) {
                listAsk.add(permissions[i]);
            } else if (permissionState == PermissionState.DISABLE) {
                listSetting.add(permissions[i]);
            }
        }

        if (listAsk.size() > 0) {
            firstTimeAskingPermission(context, listAsk);
            // Always true after the M early return above. It keeps requestPermissions, which
            // exists only from M, inside a version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                context.requestPermissions(listAsk.toArray(new String[0]), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL);
        } else if (!canDraw(context)) {
            startOverdraw(context);
        } else if (!canWrite(context)) {
            startWrite(context);
        } else if (listSetting.size() > 0) {
            startAppSetting(context);
        }
    }

    /**
     * Search flow with no overlay step. Missing write access is explained through
     * showWriteSettingsAlert rather than opened straight away.
     */
    public static void onSearchPermissionRequest(Launcher context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        List<String> listAsk = new ArrayList<>();
        List<String> listSetting = new ArrayList<>();

        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};
        for (int i = 0; i < permissions.length; i++) {
            PermissionState permissionState = PermisssionUtils.checkPermission(context, permissions[i]);
            if (permissionState == PermissionState.ASK || permissionState == PermissionState.DENY) {
                listAsk.add(permissions[i]);
            } else if (permissionState == PermissionState.DISABLE) {
                listSetting.add(permissions[i]);
            }
        }

        if (listAsk.size() > 0) {
            PermisssionUtils.firstTimeAskingPermission(context, listAsk);
            context.requestPermissions(listAsk.toArray(new String[0]), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH);
        } else if (!canWrite(context)) {
            showWriteSettingsAlert(context);
        } else if (listSetting.size() > 0) {
            startAppSetting(context);
        }
    }

    /**
     * First lock-screen prompt. It does nothing if canDrawLock already holds. Continue runs
     * onApplyLockerPermission, and the dialog closes on its own because it is a standard button.
     */
    public static void showAlertForLockScreen(Activity context) {
        if (canDrawLock(context))
            return;

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.permission_dialog_title_lockscreen)
                .setMessage(R.string.permission_dialog_msg_lockscreen_first)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.onApplyLockerPermission(context);
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create();

        // Only show() is posted to the UI thread; the dialog is built on the calling thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Shown when location is blocked. Continue opens app settings, and it does nothing if fine
     * location is already granted.
     */
    public static void showAlertForLocation(Activity context) {
        if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        String title = context.getString(R.string.permission_dialog_title) + " " + context.getString(R.string.permission_title_location);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(R.string.permission_desc_location)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.startAppSetting(context);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Does nothing if overlay is already allowed. Otherwise Continue opens whichever overlay
     * screen getScreenOverlayIntent resolves.
     */
    public static void showAlertForLockScreenOverlay(Activity context) {
        if (canDraw(context))
            return;

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.permission_title_overlay)
                .setMessage(R.string.permission_dialog_msg_lockscreen_overlay)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.startOverdraw(context);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Does nothing if write-settings access is already granted. Otherwise Continue opens the
     * write-settings screen for this package.
     */
    public static void showAlertForLockScreenWrite(Activity context) {
        if (canWrite(context))
            return;

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.permission_title_writesetting)
                .setMessage(R.string.permission_dialog_msg_lockscreen_write)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.startWrite(context);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Skipped when hasAllPermission holds, so it never appears once runtime, overlay and write
     * access are all granted.
     */
    public static void showAlertForAllOther(Activity context) {
        if(hasAllPermission(context))
            return;

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.permission_dialog_title_other)
                .setMessage(R.string.permission_dialog_msg_other)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.onApplyAllPermissionRequest(context);
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Splash variant. Skip calls the splash activity's start() without any permissions, and Cancel
     * only closes the dialog.
     */
    public static void showAlertForAll(SplashActivity context) {
        if(hasAllPermission(context))
            return;

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.permission_dialog_title_other)
                .setMessage(R.string.permission_dialog_msg_all)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.onApplyAllPermissionRequest(context);
                    }
                })
                .setNeutralButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.start();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null).create();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Same checks and action as showAlertForLockScreen with a different message; this one also
     * dismisses explicitly on Continue.
     */
    public static void showAlertForLockScreenOther(Activity context) {
        if (canDrawLock(context))
            return;

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.permission_dialog_title_lockscreen)
                .setMessage(R.string.permission_dialog_msg_lockscreen)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.onApplyLockerPermission(context);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Used by the search flow. Unlike the other alerts it calls show() directly on the calling
     * thread, and its negative button reads "not now".
     */
    public static void showWriteSettingsAlert(final Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (canWrite(context))
            return;

        new AlertDialog.Builder(context).setTitle(R.string.permission_title_writesetting)
                .setMessage(R.string.permission_dialog_msg_search_write)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermisssionUtils.startWrite(context);
                    }
                }).setNegativeButton(R.string.btn_not_now, null).create().show();
    }

    /**
     * Posts a notification that, when tapped, opens the overlay settings screen. It is a no-op
     * below M or for a null context. Any failure while building or posting is swallowed.
     */
    public static void showAlertNotificationDrawPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) {
            return;
        }

        try {
            NotificationCompat.Builder notificationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O a channel id is required. The helper is given a channel key and the name
                // "Permission Alert".
                notificationBuilder = new NotificationCompat.Builder(context,
                        WelcomeWizard.getNotificationChannelId(context.getApplicationContext(), "_set_permission_channel", "Permission Alert"));
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentText(context.getString(R.string.perm_notification_content));
            notificationBuilder.setContentTitle(context.getString(R.string.perm_notification_title));
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_home);

            Intent intent = getScreenOverlayIntent(context);
            // When no overlay screen resolves, the notification is still posted but does nothing
            // when tapped.
            if (intent != null) {
                // Launching an activity from a notification's PendingIntent outside an activity
                // requires NEW_TASK. setFlags replaces the history flags set by the intent
                // builders.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent pi = PendingIntent.getActivity(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pi);
            }

            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed notification id means posting again replaces the earlier alert instead of
            // stacking.
            notificationManager.notify(237, notification);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * On M+ it prefers the standard per-package overlay screen. If that does not resolve, or below
     * M, it falls back to the manufacturer screen. It returns null when neither has a handler,
     * which canDraw reads as "nothing to grant" on old releases.
     */
    public static Intent getScreenOverlayIntent(Context context) {
        if (shouldAskPermission()) {
            Intent intent = getOverayIntentMarshMallow(context);
            if (isCallable(context, intent))
                return intent;
        }
        Intent intent = getOverlayIntentOther(context);
        if (isCallable(context, intent)) {
            // Manufacturer intents are built without flags, so the same history flags as the
            // standard intents are added here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            return intent;
        }
        return null;
    }

    public static Intent getOverayIntentMarshMallow(Context context) {
        // The "package:" URI opens the screen directly on this app's entry rather than the full
        // list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    public static Intent getWriteSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Picks a helper by Build.MANUFACTURER, ignoring case. Other makers get null, and some helpers
     * can return null or an intent that does not resolve, which isCallable filters out.
     */
    public static Intent getOverlayIntentOther(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            return Huawei.overlay(context);
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            return Xiaomi.getOverlay(context);
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            return Oppo.getOverlay();
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("zte")) {
            return ZTE.getOverlay();
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
            return Meizu.getOverlay(context);
        }
        return null;
    }

    /**
     * App details screen for this package. If building it throws, a bare intent with the same
     * action and no package is returned, which opens without a target app.
     */
    public static Intent getAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            return intent;
        }
    }

    /**
     * True when at least one activity would handle the intent as a default-category launch. Null
     * and unresolved intents give false.
     */
    public static boolean isCallable(Context context, Intent intent) {
        if (intent == null)
            return false;

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0)
            return true;

        return false;
    }

    /**
     * Returns false if overlay is already allowed. Otherwise it starts the screen from
     * getScreenOverlayIntent for a result, and any exception thrown while launching is swallowed
     * and reported as false.
     */
    public static boolean startOverdraw(Activity context) {
        if (canDraw(context))
            return false;

        try {
            context.startActivityForResult(PermisssionUtils.getScreenOverlayIntent(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY);
            return true;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Opens the write-settings screen for a result under REQUEST_CODE_PERMISSIONS_WRITE. It
     * returns false if access is already granted or launching throws.
     */
    public static boolean startWrite(Activity context) {
        if (canWrite(context))
            return false;

        try {
            context.startActivityForResult(PermisssionUtils.getWriteSettingsIntent(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE);
            return true;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Guarded by hasAllPermission, which also covers overlay and write access, so it opens app
     * settings whenever anything in the full set is still missing.
     */
    public static boolean startAppSetting(Activity context) {
        if (hasAllPermission(context))
            return false;

        try {
            context.startActivityForResult(PermisssionUtils.getAppSettings(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
            return true;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Lock-screen readiness: below M only overlay matters. On M+ phone state, camera, overlay and
     * write access must all be granted.
     */
    public static boolean canDrawLock(Context context) {
        boolean canDraw = canDraw(context);
        if (!shouldAskPermission()) {
            return canDraw;
        } else {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
            for (int i = 0; i < permissions.length; i++) {
                if (!PermisssionUtils.hasPermission(context,permissions[i]))
                    return false;
            }

            return canDraw && canWrite(context);
        }
    }

    /**
     * The preference defaults to true, so the prompt shows until it is turned off or every search
     * permission is granted.
     */
    public static boolean showSearch(Launcher context) {
        return SearchSettings.get().getBool("show_search_permission", true) && !hasAllSearchPermission(context);
    }

    /**
     * Builds an explanation dialog listing seven permission groups as expandable rows: storage,
     * phone, location, contacts, camera, overlay and write settings. Each row has a title and
     * icon, with one description string as its child.
     */
    public static void showReadMoreDialog(final SplashActivity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.inclide_layout_permission, null);

        ExpandableLayout expandableLayout = view.findViewById(R.id.el);
        // Parents are Permission (string and icon ids); children are the Integer string id of the
        // description.
        expandableLayout.setRenderer(R.layout.layout_parent, R.layout.layout_child, new ExpandableLayout.Renderer<Permission, Integer>() {
            @Override
            public void renderParent(View view, Permission model, boolean isExpanded, int parentPosition) {
                ((TextView) view.findViewById(R.id.tvParent)).setText(model.textId);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(model.iconId);
                // The arrow shows the current state: up when expanded, down when collapsed.
                view.findViewById(R.id.arrow).setBackgroundResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
            }

            @Override
            public void renderChild(View view, Integer model, int parentPosition) {
                ((TextView) view.findViewById(R.id.tvChild)).setText(model);
            }

            @Override
            public void updateState(int parentPosition, boolean isExpanded, View view) {
                // Called when a row toggles, so only the arrow changes and the row is not rendered
                // again.
                view.findViewById(R.id.arrow).setBackgroundResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
            }
        });

        // A new Section object is needed for each row, because the layout keeps the object it is
        // given.
        ExpandableLayout.Section<Permission, Integer> section = new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_storage, R.drawable.ic_folder_black_24dp);
        section.children = R.string.permission_desc_storage;
        // Only the storage row starts open; the others rely on the section's default.
        section.expanded = true;
        expandableLayout.addSection(section);

        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_phone, R.drawable.ic_call_black_24dp);
        section.children = R.string.permission_desc_phone;
        expandableLayout.addSection(section);

        section =  new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_location, R.drawable.ic_place_black_24dp);
        section.children = R.string.permission_desc_location;
        expandableLayout.addSection(section);

        section =  new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_contact, R.drawable.ic_contacts_black_24dp);
        section.children = R.string.permission_desc_contact;
        expandableLayout.addSection(section);

        section =  new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_camera, R.drawable.ic_camera_alt_black_24dp);
        section.children = R.string.permission_desc_camera;
        expandableLayout.addSection(section);

        section =  new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_overlay, R.drawable.ic_layers_black_24dp);
        section.children = R.string.permission_desc_overlay;
        expandableLayout.addSection(section);

        section =  new ExpandableLayout.Section<>();
        section.parent = new Permission(R.string.permission_title_writesetting, R.drawable.ic_settings_applications_black_24dp);
        section.children = R.string.permission_desc_writesetting;
        expandableLayout.addSection(section);

        final AlertDialog dialog = new AlertDialog.Builder(activity).
                setView(view).setTitle(R.string.permission_dialog_title)
                .setPositiveButton(R.string.btn_continue,new DialogInterface.OnClickListener() {
                    // Continue hands control to the splash activity's requestPermisssion().
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermisssion();
                    }
                }).setNegativeButton(R.string.btn_cancel,null)
                .setNeutralButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skip still asks for storage on M+ if it is missing; otherwise it
                        // continues with start().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !PermisssionUtils.hasPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            activity.requestPermission();
                        else
                            activity.start();
                    }
                })
                .create();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Nested helper for one manufacturer. The overlay screen depends on the major version of its
     * system UI, read from a system property.
     */
    public static class Huawei {

        /**
         * Turns version strings with known prefixes into short codes, e.g. a value beginning
         * "EmotionUI_4" becomes "e4". Any other value, including the "1.0" fallback from
         * getVersion, is returned unchanged.
         */
        public static String getEmui() {
            String emui = getVersion("ro.build.version.emui");
            return emui.startsWith("EmotionUI_3") ? "e3" : emui.startsWith("EmotionUI_4") ? "e4" :
                    emui.startsWith("EmotionUI_5") ? "e5" : emui;
        }

        /**
         * "e3" opens the system manager's launcher entry. "1.0" (the property could not be read)
         * falls back to app details. Everything else, including "e4" and "e5", gets the explicit
         * permission manager component.
         */
        public static Intent overlay(Context context) {
            switch (getEmui()) {
                case "e3":
                    return systemMngrIntent(context);
                case "1.0":
                    return getAppSettings(context);
                default:
                    return perIntent();
            }
        }

        /**
         * Explicit component for the startup-app list of the same system manager package.
         */
        public static Intent startupListIntent() {
            Intent mIntent = new Intent();
            mIntent.setPackage("com.huawei.systemmanager");
            mIntent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            return mIntent;
        }

        private static Intent perIntent() {
            Intent mIntent = new Intent();
            mIntent.setPackage("com.huawei.systemmanager");
            mIntent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            return mIntent;
        }

        private static Intent systemMngrIntent(Context context) {
            // getLaunchIntentForPackage returns null when that package has no launcher entry, and
            // getScreenOverlayIntent then treats the screen as unavailable.
            return context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
        }
    }

    public static class ZTE {

        public static Intent getOverlay() {
            Intent intent = new Intent();
            // Action-only intent. It resolves only on devices whose security app declares this
            // action.
            intent.setAction("com.zte.heartyservice.intent.action.startActivity.PERMISSION_SCANNER");
            return intent;
        }
    }

    public static class Xiaomi {

        public static Intent getOverlay(Context context) {
            // Chooses by the system UI version name: "V5" uses the standard app details screen,
            // and "V8" or any other value uses the permission editor action.
            switch (getVersion("ro.miui.ui.version.name")) {
                case "V5":
                    return appInfoDetail(context);
                case "V8":
                default:
                    return permEditor(context);
            }
        }

        public static Intent appInfoDetail(Context context) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        }

        private static Intent permEditor(Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.addFlags(0);
            // The target package is passed as an extra because the editor action carries no data
            // URI.
            intent.putExtra("extra_pkgname", context.getPackageName());
            return intent;
        }
    }

    public static class Oppo {

        /**
         * Returns a screen only when the ROM version starts with "V3"; otherwise it returns null,
         * and getScreenOverlayIntent moves on or returns null.
         */
        public static Intent getOverlay() {
            String version = getVersion("ro.build.version.opporom");
            if (version.startsWith("V3")) {
                Intent intent = new Intent();
                intent.setClassName("com.coloros.safecenter","com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
                return intent;
            }
            return null;
        }
    }

    public static class Meizu {

        public static Intent getOverlay(Context context) {
            // The security app expects the default category and the target package in the
            // "packageName" extra.
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());
            return intent;
        }

    }

    /**
     * Reads a system property through the hidden SystemProperties.get(String) by reflection. The
     * receiver passed to invoke is ignored because the method is static. Any reflection failure
     * returns "1.0", which the branch in Huawei.overlay relies on.
     */
    public static String getVersion(String property) {
        try {
            @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class);
            return (String) method.invoke(clazz, property);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "1.0";
    }

    /**
     * Parent model for showReadMoreDialog rows. Both fields are Android resource ids.
     */
    private static class Permission{
        /**
         * String resource for the row title.
         */
        public final int textId;
        /**
         * Drawable resource for the row icon.
         */
        public final int iconId;

        public Permission(int textId, int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }

    /**
     * Result of checkPermission. The request flows treat ASK and DENY alike and send DISABLE to
     * app settings.
     */
    public enum PermissionState{
        /**
         * Never requested before (no "asked_" flag), so the system prompt can be shown.
         */
        ASK,
        /**
         * Refused before, but the prompt can still be shown; also returned for any non-Activity
         * context.
         */
        DENY,
        /**
         * Requested before and no rationale offered, so the permission can only be granted from
         * app settings.
         */
        DISABLE,
        /**
         * Granted, or running below M.
         */
        PERMITTED
    }

    /**
     * Implemented by activities that start these flows. Each request code marks which step a
     * result belongs to, so the handlers can run the next step.
     */
    public interface IOnPermissionActivity {

        int REQUEST_CODE_PERMISSIONS_LOCATION = 985;
        int REQUEST_CODE_PERMISSIONS_WALL = 986;
        int REQUEST_CODE_PERMISSIONS_ALL = 987;
        int REQUEST_CODE_PERMISSIONS_SEARCH = 988;
        int REQUEST_CODE_PERMISSIONS_LOCK = 989;
        int REQUEST_CODE_PERMISSIONS_OVERLAY = 990;
        int REQUEST_CODE_PERMISSIONS_WRITE = 991;
        int REQUEST_CODE_PERMISSIONS_APPSETTING = 992;

        /**
         * Starts the activity's own request flow; the read-more dialog's Continue button calls it.
         */
        void requestPermisssion();

        boolean hasPermissions();

        /**
         * Receives runtime permission results; the request code tells which flow started the
         * request.
         */
        boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults);

        /**
         * Receives results from the settings screens opened with the overlay, write and
         * app-settings codes.
         */
        boolean onActivityResultHandle(int requestCode, int resultCode, Intent data);
    }
}
