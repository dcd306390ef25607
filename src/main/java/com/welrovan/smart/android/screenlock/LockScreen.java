/*
 * Full-screen overlay over other apps, shown when the screen goes off. show inflates the layout,
 * adds it to the WindowManager and keeps it in a static slot so that only one exists, then onShown
 * wires up the notification list. Touch handling turns an upward swipe into onSwipeUp, which
 * either unlocks directly or puts a passcode or pattern view in the lock_secure container, whose
 * success calls unlock. unlock clears the static slot, stops the notification list and removes the
 * window.
 */
package com.welrovan.smart.android.screenlock;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.List;

/**
 * The lock screen, shown over the other apps when the screen turns off. A swipe up unlocks it, or
 * asks for the passcode or pattern of LockSetting's mode first.
 */
public class LockScreen extends FrameLayout {

    /**
     * The lock screen currently in a window, or null; show checks it and unlock clears it.
     */
    private static LockScreen sShown;

    private NotificationViewController mNotifications;
    private float mDownY;
    private boolean mOnCards;

    public LockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void show(Context context) {
        // A second screen-off while the lock is up does nothing.
        if (sShown != null) return;
        LockScreen view = (LockScreen) LayoutInflater.from(context).inflate(R.layout.lock_screen, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            // Set only after addView succeeds, so a failed add leaves the slot empty and the next
            // screen-off tries again.
            sShown = view;
            view.onShown();
        } catch (Exception e) {
            // no overlay permission: the screen stays as it is
            e.printStackTrace();
        }
    }

    public static LockScreen getShown() {
        return sShown;
    }

    private void onShown() {
        // The list is built only when the setting is on and notification access is granted;
        // otherwise mNotifications stays null, and unlock and getNotifications callers must allow
        // for that.
        if (LockSetting.get().isNotificationEnabled() && NotificationViewController.isEnabled(getContext())) {
            mNotifications = new NotificationViewController(getContext(), findViewById(R.id.lock_notifications));
            mNotifications.setOnNotificationOpenListener(new NotificationViewController.IOnNotificationOpenListener() {
                @Override
                public void onNotificationOpen(NotificationViewController.NTBean bean) {
                    // Opening a notification leads into the same unlock path as a swipe.
                    onSwipeUp();
                }
            });
            mNotifications.start();
            View clearAll = findViewById(R.id.lock_clear_all);
            clearAll.setVisibility(VISIBLE);
            clearAll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNotifications.clearAll();
                }
            });
        }
    }

    public NotificationViewController getNotifications() {
        return mNotifications;
    }

    // A swipe up that starts outside the notification cards is the lock screen's, also over the
    // cards' empty list; on the cards the list scrolls and the cards take their taps and swipes.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a passcode or pattern is up, touches go to it and never start a swipe.
        if (findViewById(R.id.lock_secure).getVisibility() == VISIBLE) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect cards = new Rect();
            mDownY = event.getRawY();
            // Raw coordinates are checked against the list's global visible rectangle; a hidden
            // list gives false, so the swipe belongs to the lock screen.
            mOnCards = findViewById(R.id.lock_notifications).getGlobalVisibleRect(cards)
                    && cards.contains((int) event.getRawX(), (int) event.getRawY());
        }
        // Takes over a move only once it rises more than the touch slop above the press, e.g. a 24
        // px slop needs a 25 px upward drag; the rest of the gesture then reaches onTouchEvent
        // with mDownY already set.
        return event.getAction() == MotionEvent.ACTION_MOVE && !mOnCards
                && mDownY - event.getRawY() > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for the press keeps the gesture coming here when no child took
                // it.
                mDownY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = mDownY - event.getRawY();
                // The swipe must cover a quarter of the height or the slop, whichever is larger:
                // on a 1920 px screen that is 480 px.
                if (dy > Math.max(getHeight() / 4, ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    onSwipeUp();
                }
                return true;
        }
        // MOVE and all other actions fall through to the default handling.
        return super.onTouchEvent(event);
    }

    private void onSwipeUp() {
        final ViewGroup secure = findViewById(R.id.lock_secure);
        // Modes other than passcode and pattern unlock straight away.
        int mode = LockSetting.get().getLockMode();
        if (mode == LockSetting.MODE_PASSCODE) {
            PasscodeLockLayout passcode = new PasscodeLockLayout(getContext(), null);
            passcode.setListener(new PasscodeLockLayout.IPasscodeListener() {
                @Override
                public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
                }

                @Override
                public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
                    unlock();
                }

                @Override
                public void onPasscodeCancel() {
                    // Cancel empties and hides the container, so touches reach the swipe again.
                    secure.removeAllViews();
                    secure.setVisibility(GONE);
                }

                @Override
                public void onPasscodeDot(PasscodeLockLayout.MODE mode) {
                }
            });
            passcode.init(PasscodeLockLayout.MODE.MODE_VERIFY);
            showSecure(secure, passcode);
        } else if (mode == LockSetting.MODE_PATTERN) {
            PatternLockLayout pattern = new PatternLockLayout(getContext(), null);
            pattern.setIOnPatternListener(new PatternLockLayout.IOnPatternListener() {
                @Override
                public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> list) {
                    unlock();
                }

                @Override
                public void onPatternWrong(PatternLockLayout.Stage stage) {
                }
            });
            pattern.initView(PatternLockLayout.Stage.Unlock);
            showSecure(secure, pattern);
        } else {
            unlock();
        }
    }

    private void showSecure(ViewGroup secure, View lock) {
        // Replaces any earlier lock view, so repeated swipes never stack two.
        secure.removeAllViews();
        secure.addView(lock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        secure.setVisibility(VISIBLE);
    }

    public void unlock() {
        // A second call, or a call on a screen that was never shown, returns here, so removeView
        // runs only once.
        if (sShown != this) return;
        sShown = null;
        if (mNotifications != null) mNotifications.stop();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
    }
}
