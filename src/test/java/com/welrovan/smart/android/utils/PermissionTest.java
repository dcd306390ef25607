/*
 * Drives the app's permission prompts under Robolectric through the splash screen, the lock-screen
 * setting and the home screen. Each test builds a screen and idles the main looper so posted
 * dialogs appear. It then clicks dialog buttons and reads, from the activity's shadow, the
 * permission request or started activity that resulted. Grants, denials and activity results are
 * fed back in by hand. The steps within a test depend on order: each one consumes the dialog,
 * request or started activity produced by the one before it.
 */
package com.welrovan.smart.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.SplashActivity;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.LockSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the pending main-looper tasks first, so a dialog shown through a post is present. It
     * then returns the newest dialog and fails the test unless that dialog is on screen.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Idling after the click lets the work the button posts (the next dialog, request or started
     * activity) happen before the test inspects it.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * getNextStartedActivity removes the activity from the shadow's queue, so a second call
     * returns the one started after it.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Makes the system's screen for the intent's action resolvable. */
    private void installScreen(Intent intent) {
        // The filter matches the intent's action with the default category and a package data
        // scheme. An intent of that action with a package-scheme URI then resolves to this
        // activity in the shadow package manager.
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(intent.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package: MODE_ALLOWED when allowed,
     * MODE_ERRORED otherwise. The tests pass false right before they expect the "Modify system
     * settings" dialog.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Builds a grant-results array of identical entries. For example, results(6,
     * PERMISSION_GRANTED) gives six granted results to match the six requested permissions.
     */
    private static int[] results(int count, int result) {
        int[] results = new int[count];
        java.util.Arrays.fill(results, result);
        return results;
    }

    /** A part of the home screen that asks for permissions. */
    private static class Part extends View implements PermisssionUtils.IOnPermissionActivity {
        /**
         * Shared with the test. Index 0 receives the request code of a permission result and index
         * 1 that of an activity result, so the test can see which results the home screen passed
         * to this view.
         */
        private final int[] mHandled;

        Part(Context context, int[] handled) {
            super(context);
            mHandled = handled;
        }

        public void requestPermisssion() {
        }

        public boolean hasPermissions() {
            return false;
        }

        /**
         * Records the code and returns true, claiming the result as handled.
         */
        public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
            mHandled[0] = requestCode;
            return true;
        }

        public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
            mHandled[1] = requestCode;
            return true;
        }
    }

    @Test
    public void firstStartShowsTheReadMoreListAndContinueAsksForThePermissions() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog();
        ViewGroup list = dialog.findViewById(R.id.el);
        // The read-more list has 14 rows. Row 0 is the Storage heading and row 1 shows by default,
        // while row 3 stays hidden until row 2 is clicked, which brings it into view.
        assertEquals(14, list.getChildCount());
        assertEquals("Storage\n", Screens.text(list.getChildAt(0)));
        assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).getVisibility());
        list.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, list.getChildAt(3).getVisibility());

        // Continue asks for all six permissions at once under REQUEST_CODE_PERMISSIONS_ALL.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL, request.requestCode);
        assertEquals(6, request.requestedPermissions.length);

        // granted: then the overlay screen, then the Launcher
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The overlay settings screen is registered before the result arrives, so the overlay
        // intent resolves when the splash starts it for a result.
        installScreen(PermisssionUtils.getOverayIntentMarshMallow(app));
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results(6, PackageManager.PERMISSION_GRANTED));
        ShadowActivity.IntentForResult overlay = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // Overlays are allowed before the result is delivered with RESULT_CANCELED. The Launcher
        // start checked next therefore follows from the permission state, not from the result
        // code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(splash).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Launcher.class.getName(), started(splash));
    }

    @Test
    public void skipGoesOnToTheLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // skip still asks for storage once; refused, the Launcher opens
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Skip requests a single permission under the wallpaper code, hence results(1, ...).
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL, request.requestCode);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results(1, PackageManager.PERMISSION_DENIED));
        assertEquals(Launcher.class.getName(), started(splash));

        // later starts show the short dialog
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The second splash in the same test runs after the first, and it shows the shorter
        // "Permissions" dialog, whose neutral button goes straight to the Launcher.
        AlertDialog dialog = dialog();
        assertEquals("Permissions", title(dialog));
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Launcher.class.getName(), started(splash));
    }

    @Test
    public void turningOnTheLockScreenAsksForItsPermissions() {
        // The fragment is hosted in a plain activity. Clicking the enable row both turns the
        // lock-screen setting on and starts ScreenRecieverService.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LockSettingFragment fragment = new LockSettingFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "tag_lockscreen").commitNow();
        fragment.getView().findViewById(R.id.lin_lock_enable).performClick();
        assertTrue(LockSetting.get().isLockScreenEnable());
        assertEquals(ScreenRecieverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Three dialogs follow one after another: lock-screen permissions (two of them, so
        // results(2, ...)), then draw over other apps, then modify system settings.
        AlertDialog dialog = dialog();
        assertEquals("Lock screen permissions", title(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCK, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The result goes to the fragment's handler directly, not through the host activity.
        fragment.onRequestPermissionsResultHandle(request.requestCode, request.requestedPermissions, results(2, PackageManager.PERMISSION_GRANTED));

        dialog = dialog();
        assertEquals("Draw over other apps", title(dialog));
        installScreen(PermisssionUtils.getOverayIntentMarshMallow(app));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY, overlay.requestCode);

        // Overlays are allowed but writing settings is refused. The cancelled overlay result is
        // reported handled and moves the flow on to the write-settings dialog.
        ShadowSettings.setCanDrawOverlays(true);
        setCanWrite(false);
        assertTrue(fragment.onActivityResultHandle(overlay.requestCode, Activity.RESULT_CANCELED, null));
        dialog = dialog();
        assertEquals("Modify system settings", title(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(host).getNextStartedActivityForResult().intent.getAction());

        // turned off, the service stops
        fragment.getView().findViewById(R.id.lin_lock_enable).performClick();
        assertFalse(LockSetting.get().isLockScreenEnable());
        // Turning the row off again stops the same service that the first click started.
        assertEquals(ScreenRecieverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void searchLocationAndStoragePermissionFlows() throws Exception {
        Launcher launcher = Screens.startApp().get();
        // Writing settings is refused before the search click. Once the three search permissions
        // are granted, the write-settings dialog therefore follows.
        setCanWrite(false);
        launcher.onSearchClick(null);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results(3, PackageManager.PERMISSION_GRANTED));
        AlertDialog dialog = dialog();
        assertEquals("Modify system settings", title(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());
        setCanWrite(true);
        // With writing now allowed, showSearch returns false.
        assertFalse(PermisssionUtils.showSearch(launcher));

        // location: asked, then refused for good, it leads to the app's settings; results go to
        // the part of the home screen that takes them
        final int[] handled = new int[2];
        ((ViewGroup) launcher.findViewById(R.id.launcher)).addView(new Part(launcher, handled), 0);
        // The first call requests location. After the denial, the second call shows a dialog whose
        // positive button opens the app's settings for a result under
        // REQUEST_CODE_PERMISSIONS_APPSETTING.
        assertTrue(PermisssionUtils.onLocationPermission(launcher));
        request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION, request.requestCode);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results(1, PackageManager.PERMISSION_DENIED));
        assertTrue(PermisssionUtils.onLocationPermission(launcher));
        dialog = dialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING, settings.requestCode);
        // The cancelled settings result is delivered to the Launcher, which passes it to the Part
        // added at index 0 of the launcher view; handled[1] holding its code proves it arrived.
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(settings.requestCode, handled[1]);

        // A denied wallpaper request likewise reaches the Part's permission handler and is
        // recorded in handled[0].
        assertTrue(PermisssionUtils.onWallpaperPermission(launcher));
        request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL, request.requestCode);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results(1, PackageManager.PERMISSION_DENIED));
        assertEquals(request.requestCode, handled[0]);
    }
}
