/*
 * Robolectric tests for the lock screen settings and for the passcode, pattern and avatar screens
 * that those settings open. Each test starts from SettingsActivity with the lock screen fragment
 * shown. A tapped row starts an activity for a result; the test builds that activity from its
 * recorded intent, drives it by clicking keypad keys or dispatching touches on the pattern grid,
 * and hands its result back to the settings host. Assertions then read the values stored in
 * AppSettings and LockSetting and the labels the fragment shows. The verification tests store a
 * code first and build PasscodeActivity or PatternActivity directly.
 */
package com.welrovan.smart.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.blur.ProfileCropActivity;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.LockSettingFragment;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private Activity mHost;
    private LockSettingFragment mFragment;

    @Before
    public void openLockSettings() {
        mHost = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking the locker row opens the lock fragment; idling the main looper lets its
        // transaction commit before the fragment is looked up by the tag tag_lockscreen.
        mHost.findViewById(R.id.lin_locker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mFragment = (LockSettingFragment) mHost.getFragmentManager().findFragmentByTag("tag_lockscreen");
        assertEquals("Lock screen", mHost.getTitle().toString());
    }

    /** Taps a row of the lock settings and returns the screen it starts, with its request code. */
    private ShadowActivity.IntentForResult tap(int row) {
        mFragment.getView().findViewById(row).performClick();
        // Returns null when the row starts no activity, which theSwitchesStoreTheirValues relies
        // on for its switch rows.
        return shadowOf(mHost).getNextStartedActivityForResult();
    }

    private Activity open(ShadowActivity.IntentForResult started) throws Exception {
        // The class is loaded from the started intent's component name, and asSubclass throws if
        // it is not an Activity.
        Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start and resume with the same intent, and idling
        // then runs anything the screen posted to the main looper.
        Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the screen's result back to the settings. */
    private void finish(ShadowActivity.IntentForResult started, Activity screen) {
        assertTrue(screen.isFinishing());
        // Robolectric matches this intent to the request recorded when the row started the screen,
        // so the host receives the result under the original request code.
        shadowOf(mHost).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void type(Activity screen, String digits) {
        ViewGroup keypad = screen.findViewById(R.id.passlock_layout);
        for (char c : digits.toCharArray()) {
            // c is autoboxed to a Character and findViewWithTag compares with equals, so each key
            // must be tagged with its digit as a Character, not as a String.
            keypad.findViewWithTag(c).performClick();
        }
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws through the cells (row * 3 + column) of the pattern grid. */
    private static void draw(Activity screen, int... cells) {
        PatternLockLayout layout = screen.findViewById(R.id.pattern_layout);
        View grid = layout.getChildAt(1);
        // The grid is the layout's second child and must already have a size, because touch
        // positions are computed as fractions of its width and height.
        assertTrue(grid instanceof LockPatternView && grid.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Column is cell % 3 and row is cell / 3, and (k * 2 + 1) / 6 places the touch at the
            // centre of slot k. For cell 5 that gives column 2 and row 1, so x = 5/6 of the width
            // and y = 3/6 of the height.
            float x = grid.getWidth() * (cells[i] % 3 * 2 + 1) / 6f, y = grid.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
            // The first cell gets a DOWN and the others get MOVEs, all stamped with the same time.
            // After the last cell, an UP at the same point ends the gesture, so a single-cell
            // pattern gets both DOWN and UP.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void createsThePasscodeAndSetsItsMode() throws Exception {
        mFragment.getView().findViewById(R.id.lin_lock_mode).performClick();
        // The mode dialog's item index is the mode constant itself. Choosing passcode starts the
        // create screen, which must finish after four digits.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LockSetting.MODE_PASSCODE);
        ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        Activity screen = open(started);
        assertEquals("Create passcode", screen.getTitle().toString());
        type(screen, "1234");
        finish(started, screen);
        assertEquals("1234", AppSettings.get().getRecoveryPasscode());
        assertEquals(LockSetting.MODE_PASSCODE, LockSetting.get().getLockMode());
        assertEquals("Passcode", shown(mHost, R.id.tv_lock_mode));
        // Once the result is back, the fragment's labels must show the new mode and offer to
        // change the passcode.
        assertEquals("Change passcode", shown(mHost, R.id.tv_lock_passcode));
    }

    @Test
    public void aModeIsSetOnlyOnceItsCodeExists() throws Exception {
        mFragment.getView().findViewById(R.id.lin_lock_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LockSetting.MODE_PATTERN);
        ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        Activity screen = open(started);
        assertTrue(screen instanceof PatternActivity);
        // Going back without drawing must finish the screen; with no pattern stored, the mode must
        // stay MODE_NONE.
        screen.onBackPressed();
        finish(started, screen);
        assertEquals(LockSetting.MODE_NONE, LockSetting.get().getLockMode());
        assertNull(AppSettings.get().getRecoveryPattern());
    }

    @Test
    public void theSwitchesStoreTheirValues() {
        // Enabling the lock screen must also start ScreenRecieverService. The vibration and
        // notification rows start no screen, so tap returns null for them, and one tap on each
        // must leave both values false.
        tap(R.id.lin_lock_enable);
        assertTrue(LockSetting.get().isLockScreenEnable());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        tap(R.id.lin_lock_vibration);
        tap(R.id.lin_lock_notification);
        assertFalse(LockSetting.get().isVibrationEnabled() || LockSetting.get().isNotificationEnabled());
    }

    @Test
    public void verifiesThePasscode() throws Exception {
        AppSettings.get().setRecoveryPasscode("1234");
        Activity screen = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        assertEquals("Enter passcode", screen.getTitle().toString());
        type(screen, "1111");
        assertFalse(screen.isFinishing());
        // A wrong code keeps the screen open and vibrates for 100 ms; the right code then sets
        // RESULT_OK and leaves the stored passcode unchanged.
        assertEquals(100, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        type(screen, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("1234", AppSettings.get().getRecoveryPasscode());
    }

    @Test
    public void changesThePasscodeAfterTheOldOne() throws Exception {
        AppSettings.get().setRecoveryPasscode("1234");
        // The passcode was written straight into AppSettings, so onResume runs again before the
        // row is tapped; the row is then expected to ask for the current passcode first.
        mFragment.onResume();
        ShadowActivity.IntentForResult started = tap(R.id.lin_lock_passcode);
        Activity screen = open(started);
        assertEquals("Enter your current passcode", screen.getTitle().toString());
        type(screen, "4321");
        // A wrong current code leaves the screen open; the right one switches the same screen over
        // to creating a new code.
        assertFalse(screen.isFinishing());
        type(screen, "1234");
        assertEquals("Create passcode", screen.getTitle().toString());
        type(screen, "5678");
        finish(started, screen);
        assertEquals("5678", AppSettings.get().getRecoveryPasscode());
    }

    @Test
    public void changesThePasscodeLength() throws Exception {
        AppSettings.get().setRecoveryPasscode("1234");
        mFragment.getView().findViewById(R.id.lin_lock_length).performClick();
        // Item 1 of the length dialog is expected to give length 6. The screen first takes the
        // current four-digit code, then the new six-digit one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        Activity screen = open(started);
        type(screen, "1234");
        type(screen, "123456");
        finish(started, screen);
        assertEquals("123456", AppSettings.get().getRecoveryPasscode());
        assertEquals(6, LockSetting.get().getPasscodeLength());
        assertEquals("6", shown(mHost, R.id.tv_lock_length));
    }

    @Test
    public void createsThePattern() throws Exception {
        ShadowActivity.IntentForResult started = tap(R.id.lin_lock_pattern);
        Activity screen = open(started);
        assertEquals("Create an unlock pattern", screen.getTitle().toString());
        // Three cells are too few, so the screen stays open and nothing is stored. Four cells, the
        // top row and then the right middle cell, are accepted.
        draw(screen, 0, 1, 2);
        assertFalse(screen.isFinishing());
        assertNull(AppSettings.get().getRecoveryPattern());
        draw(screen, 0, 1, 2, 5);
        finish(started, screen);
        // The stored value is compared as a whole string; verifiesAndChangesThePattern stores this
        // same string to start from the 0, 1, 2, 5 pattern.
        assertEquals("101b2a675e9fb9546336d5b9ef70418b594184f4", AppSettings.get().getRecoveryPattern());
        assertEquals("Change pattern", shown(mHost, R.id.tv_lock_pattern));
    }

    @Test
    public void verifiesAndChangesThePattern() throws Exception {
        AppSettings.get().setRecoveryPattern("101b2a675e9fb9546336d5b9ef70418b594184f4");
        Activity verify = Robolectric.buildActivity(PatternActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Draw pattern to unlock", verify.getTitle().toString());
        // Down the left column and then along the bottom is a wrong pattern, so the screen must
        // stay open.
        draw(verify, 0, 3, 6, 7);
        assertFalse(verify.isFinishing());
        // across the top row from the right end is another pattern
        draw(verify, 2, 1, 0, 5);
        assertFalse(verify.isFinishing());
        // Going from cell 0 to cell 2 in one move passes over cell 1. The test expects this to
        // match the stored 0, 1, 2, 5 pattern, so the grid must count the middle cell it crossed.
        draw(verify, 0, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        ShadowActivity.IntentForResult started = tap(R.id.lin_lock_pattern);
        Activity screen = open(started);
        // The change flow first asks for the current pattern and then switches the screen to
        // creating one; 6, 7, 8, 5 is the bottom row followed by the right middle cell.
        draw(screen, 0, 1, 2, 5);
        assertFalse(screen.isFinishing());
        assertEquals("Create an unlock pattern", screen.getTitle().toString());
        draw(screen, 6, 7, 8, 5);
        finish(started, screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse("101b2a675e9fb9546336d5b9ef70418b594184f4".equals(AppSettings.get().getRecoveryPattern()));
    }

    @Test
    public void changesAndRemovesTheAvatar() throws Exception {
        Activity screen = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        // A 300 by 200 PNG written to the cache directory is the picked image, handed back from
        // the chooser as a file Uri.
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.image_avatar).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ProfileCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Creating the crop screen is enough for it to finish with RESULT_OK and write _avatar.png
        // into the files directory.
        Activity cropper = Robolectric.buildActivity(ProfileCropActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File avatar = new File(screen.getFilesDir(), "_avatar.png");
        assertTrue(avatar.exists());
        // The crop result is sent back with no data; the avatar file already exists at this point.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);

        screen.findViewById(R.id.image_avatar).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // With an avatar saved, the next tap must open a popup menu in which item 2 is Change
        // Photo and item 3 removes the photo.
        assertEquals("Change Photo", menu.getMenu().findItem(2).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        assertFalse(avatar.exists());
        // Removing the photo must delete the file and put back the default lock_profile_avatar
        // drawable.
        assertEquals(R.drawable.lock_profile_avatar,
                shadowOf(((ImageView) screen.findViewById(R.id.image_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cropRefusesAnImageItCannotRead() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileCropActivity.class)
                .setData(Uri.fromFile(new File("/nonexistent.png")));
        Activity cropper = Robolectric.buildActivity(ProfileCropActivity.class, intent).create().get();
        // An image that cannot be read must leave the crop screen with RESULT_CANCELED once it is
        // created.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
    }
}
