/*
 * Shows the lock screen's notification rows and keeps them in step with NLService through local
 * broadcasts. start registers for ADD, REMOVED and UPDATE and sends SHOW_ALL; after that each ADD
 * reads its bean from NLService's shared map and inserts a row at the top. A row shows the
 * notification's own small RemoteViews or a text fallback and fires its PendingIntent on tap; a
 * clearable row sends CLEAR on a sideways swipe, and clearAll drops clearable rows and sends
 * CLEAR_ALL. stop unregisters and empties the list, so start and stop come in pairs.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.screenlock.NLService;

/**
 * The lock screen's list of the notifications that NLService mirrors.
 */
public class NotificationViewController {

    /**
     * Actions are this prefix plus ADD, REMOVED, UPDATE, SHOW_ALL, CLEAR or CLEAR_ALL.
     */
    public static final String ACTION_PREFIX = "com.welrovan.smart.android.NLService.";

    public static class NTBean {
        public String title;
        public String appName;
        public String packageName;
        public RemoteViews viewSmall;
        public boolean hasLarge;
        public boolean cancelable;
        public String mKey;
        public int mId;
        public PendingIntent pIntent;
    }

    public interface IOnNotificationOpenListener {
        void onNotificationOpen(NTBean bean);
    }

    private final Context mContext;
    private final ViewGroup mList;
    private IOnNotificationOpenListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra(NLService.EVENT_KEY);
            if ((ACTION_PREFIX + "ADD").equals(action)) {
                // The broadcast carries only the key; an unknown key, such as one for a
                // notification already gone, adds nothing.
                NTBean bean = NLService._notifications.get(key);
                if (bean != null) addRow(bean);
            } else if ((ACTION_PREFIX + "REMOVED").equals(action)) {
                removeRow(key);
            } else if ((ACTION_PREFIX + "UPDATE").equals(action)) {
                // UPDATE clears every row without adding any back.
                mList.removeAllViews();
            }
        }
    };

    public NotificationViewController(Context context, ViewGroup list) {
        mContext = context;
        mList = list;
    }

    /**
     * Whether the user has given this app notification access.
     */
    public static boolean isEnabled(Context context) {
        // True only when this package is in the system's list of enabled notification listeners.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public void setOnNotificationOpenListener(IOnNotificationOpenListener listener) {
        mListener = listener;
    }

    /**
     * Called when the lock screen appears: listens and asks NLService for all active notifications.
     */
    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREFIX + "ADD");
        filter.addAction(ACTION_PREFIX + "REMOVED");
        filter.addAction(ACTION_PREFIX + "UPDATE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
        // Registering before SHOW_ALL means the ADD replies that follow are not missed.
        send(new Intent(ACTION_PREFIX + "SHOW_ALL"));
    }

    public void stop() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        // Rows are dropped here, so a later start rebuilds the list from scratch.
        mList.removeAllViews();
    }

    public void clearAll() {
        // Walks backwards so that removing a row does not shift the ones still to visit; rows that
        // can't be cleared stay.
        for (int i = mList.getChildCount() - 1; i >= 0; i--) {
            if (((NTBean) mList.getChildAt(i).getTag()).cancelable) mList.removeViewAt(i);
        }
        send(new Intent(ACTION_PREFIX + "CLEAR_ALL"));
    }

    public int getCount() {
        return mList.getChildCount();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void removeRow(String key) {
        for (int i = mList.getChildCount() - 1; i >= 0; i--) {
            NTBean bean = (NTBean) mList.getChildAt(i).getTag();
            // Every row with that key is removed; a null key matches none.
            if (bean.mKey != null && bean.mKey.equals(key)) mList.removeViewAt(i);
        }
    }

    private void addRow(final NTBean bean) {
        // Removing the old row first means an updated notification replaces itself instead of
        // showing twice.
        removeRow(bean.mKey);
        FrameLayout row = new FrameLayout(mContext);
        View content = null;
        if (bean.viewSmall != null) {
            try {
                // Inflating another app's RemoteViews can throw; any failure falls back to a text
                // row.
                content = bean.viewSmall.apply(mContext, row);
            } catch (Exception e) {
                content = null;
            }
        }
        if (content == null) {
            TextView text = new TextView(mContext);
            // App Clock with title Alarm gives "Clock: Alarm"; with no title, only the app name
            // shows.
            text.setText(bean.title == null ? bean.appName : bean.appName + ": " + bean.title);
            content = text;
        }
        row.addView(content);
        row.setTag(bean);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(bean);
            }
        });
        row.setOnTouchListener(new SwipeListener(bean));
        // Index 0 puts the newest notification first.
        mList.addView(row, 0);
    }

    private void open(NTBean bean) {
        if (bean.pIntent != null) {
            try {
                // A cancelled PendingIntent is only logged, and the listener is still told.
                bean.pIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        if (mListener != null) mListener.onNotificationOpen(bean);
    }

    private void clear(View row, NTBean bean) {
        mList.removeView(row);
        // The row goes at once, and CLEAR carries the key, id and package that identify the
        // notification.
        Intent intent = new Intent(ACTION_PREFIX + "CLEAR");
        intent.putExtra(NLService.EVENT_KEY, bean.mKey);
        intent.putExtra(NLService.EVENT_ID, bean.mId);
        intent.putExtra(NLService.EVENT_PACKAGE, bean.packageName);
        send(intent);
    }

    /**
     * A sideways swipe clears a clearable notification; a touch that does not move is a tap.
     */
    private class SwipeListener implements View.OnTouchListener {
        private final NTBean mBean;
        /**
         * Movement up to the slop counts as a tap, beyond it as a drag.
         */
        private final int mSlop;
        private float mDownX;

        SwipeListener(NTBean bean) {
            mBean = bean;
            mSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Computed before the switch, so on DOWN it uses the previous press and goes unused.
            float dx = event.getRawX() - mDownX;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The row follows the finger only if it can be cleared; other rows stay put.
                    if (mBean.cancelable) v.setTranslationX(dx);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Clears after a third of the row's width or the slop, whichever is larger: a
                    // 900 px row needs more than 300 px.
                    if (mBean.cancelable && Math.abs(dx) > Math.max(v.getWidth() / 3, mSlop)) {
                        clear(v, mBean);
                    } else {
                        v.setTranslationX(0);
                        // Otherwise the row snaps back, and a move within the slop becomes a click
                        // that opens the notification.
                        if (Math.abs(dx) <= mSlop) v.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, such as one the parent takes over, just resets the row.
                    v.setTranslationX(0);
                    return true;
            }
            return false;
        }
    }
}
