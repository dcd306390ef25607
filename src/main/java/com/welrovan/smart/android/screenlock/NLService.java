/*
 * Mirrors the device's status-bar notifications into a shared static map and reports each change
 * as a local broadcast. Posted notifications pass the isBlack filter and the minimum-priority
 * check, then become NTBean entries and trigger an ADD broadcast. Removals delete the matching
 * entry and send REMOVED. A receiver registered in onCreate takes CLEAR, CLEAR_ALL and SHOW_ALL
 * requests from the lock screen. SHOW_ALL rebuilds the map from the active notifications.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.screenlock.locker.NotificationViewController;

import java.util.ArrayList;
import java.util.HashMap;

public class NLService extends NotificationListenerService {

	public static final String EVENT_KEY = "notification_KEY";
	public static final String EVENT_ID = "notification_ID";
	public static final String EVENT_PACKAGE = "notification_package";
	/**
	 * Shared across the process and keyed the same way as removals. A repost with the same key
	 * replaces the earlier bean; before Lollipop the key is the tag, which may be null.
	 */
	public static final HashMap<String, NotificationViewController.NTBean> _notifications = new HashMap<>();

	public static ArrayList<String> blacklistPackage = new ArrayList<>();

	private PackageManager packageManager;
	private final IBinder binder = new ServiceBinder();
	/**
	 * Static, so a second onCreate overwrites the reference that onDestroy unregisters.
	 */
	private static BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		packageManager = getPackageManager();

		// Local receiver for clear / show-all requests from the lock screen
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				final String action = intent.getAction();

				if (action == null) {
					return;
				}

				if (action.equals("com.welrovan.smart.android.NLService.CLEAR_ALL")) {
					try {
						cancelAllNotifications();
					} catch (SecurityException ignored) {
					}
				} else if (action.equals("com.welrovan.smart.android.NLService.CLEAR")) {
					final String key = intent.getStringExtra(EVENT_KEY);
					// A missing id defaults to 0. The id is only used by the pre-Lollipop cancel
					// path.
					final int id = intent.getIntExtra(EVENT_ID, 0);
					final String packageName = intent
							.getStringExtra(EVENT_PACKAGE);

					// Lollipop and up cancel by key
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						doRemove(key);
					} else {
						doRemove(packageName, key, id);
					}

				} else if (action.equals("com.welrovan.smart.android.NLService.SHOW_ALL")) {
					// UPDATE is sent before the map is cleared and refilled. Each notification
					// reposted afterwards sends its own ADD broadcast.
					Intent updateIntent = new Intent("com.welrovan.smart.android.NLService.UPDATE");
					updateIntent.setPackage(getPackageName());
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
					_notifications.clear();
					try {
						StatusBarNotification[] notificationsSys = getActiveNotifications();
						// Returns early without rebuilding when the system gives no array, which
						// leaves the map empty.
						if (notificationsSys == null) {
							return;
						}

						for (StatusBarNotification notification : notificationsSys) {
							if (!isBlack(notification)){
								onPosted(notification);
							}
						}
					} catch (Exception e) {
					}
				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welrovan.smart.android.NLService.CLEAR");
		filter.addAction("com.welrovan.smart.android.NLService.SHOW_ALL");
		filter.addAction("com.welrovan.smart.android.NLService.CLEAR_ALL");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
	}

	// Filters system notifications that are about this launcher itself
	static boolean isBlack(StatusBarNotification noty){
		// Notification.extras only exists from KitKat on, so nothing is filtered on older
		// releases.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
		try {
			// A null notification counts as filtered, so onPosted never receives null.
			if (noty == null) return true;

			// Only notifications from the framework or System UI packages are checked against the
			// title.
			if (!(noty.getPackageName().equals("android") || noty.getPackageName().equals("com.android.systemui")))
				return false;

			final Bundle extras = noty.getNotification().extras;

			String titleText = extras.getString(Notification.EXTRA_TITLE);

			if (titleText != null && titleText.contains("CMM Launcher"))
				return true;

			return false;
		} catch (Exception e) {
			// Any failure reading the extras lets the notification through.
			return false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		 LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		if (!isBlack(sbn)) onPosted(sbn);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds carrying the listener interface action go to the framework. Any other bind gets
		// the local binder, which exposes this instance.
		if (SERVICE_INTERFACE.equals(intent.getAction())) {
			return super.onBind(intent);
		}
		return binder;
	}

	public class ServiceBinder extends Binder {
		public NLService getService() {
			return NLService.this;
		}
	}

	private void onPosted(StatusBarNotification sbn) {
		Notification noti = sbn.getNotification();
		// Minimum-priority notifications are never added to the map or broadcast.
		if (noti.priority == Notification.PRIORITY_MIN) {
			return;
		}
		Intent updateIntent = new Intent("com.welrovan.smart.android.NLService.ADD");
		NotificationViewController.NTBean nt = new NotificationViewController.NTBean();
		final String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
		if (title != null) {
			nt.title = title;
		}
		nt.appName = appName(sbn.getPackageName());
		nt.packageName = sbn.getPackageName();
		nt.viewSmall = getContentView(getApplicationContext(), noti);
		nt.hasLarge = hasBigContentView(getApplicationContext(), noti);
		nt.cancelable = sbn.isClearable();
		// Uses the same key choice as onNotificationRemoved, so a removal finds the entry this
		// created.
		nt.mKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? sbn.getKey() : sbn.getTag();
		nt.mId = sbn.getId();
		nt.pIntent = noti.contentIntent;
		updateIntent.putExtra(EVENT_KEY, nt.mKey);
		_notifications.put(nt.mKey, nt);
		updateIntent.setPackage(getPackageName());
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
	}

	private String appName(String packageName) {
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
			return packageManager.getApplicationLabel(ai).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static boolean hasBigContentView(Context context, Notification noti) {
		// From Android N on, a notification may carry no prebuilt views. In that case the builder
		// is recovered to test whether an expanded view can be created.
		if (noti.bigContentView != null) {
			return true;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				RemoteViews remoteViews = Notification.Builder.recoverBuilder(context, noti).createBigContentView();
				if (remoteViews != null) {
					return true;
				}
				return false;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static RemoteViews getContentView(Context context, Notification noti) {
		// Returns the prebuilt view if present. On N and later it builds one from the recovered
		// builder; otherwise, or when recovery throws SecurityException, it returns null.
		if (noti.contentView != null) {
			return noti.contentView;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Notification.Builder.recoverBuilder(context, noti).createContentView();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

		String key = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? sbn.getKey() : sbn.getTag();
		Intent updateIntent = new Intent("com.welrovan.smart.android.NLService.REMOVED");
		updateIntent.putExtra(EVENT_ID, sbn.getId());
		updateIntent.putExtra(EVENT_PACKAGE, sbn.getPackageName());
		updateIntent.putExtra(EVENT_KEY, key);
		updateIntent.setPackage(getPackageName());
		
		
		try {
			// The entry is removed before REMOVED is sent, so receivers reading the map no longer
			// see it.
			if (_notifications.containsKey(key)) {
				_notifications.remove(key);
			}
		} catch (Exception e) {
		}
		 
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
	}

	public void doRemove(String packageName, String key, int id) {
		try {
			// Pre-Lollipop cancel path, identified by package, tag and id.
			cancelNotification(packageName, key, id);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Measures the bundle's parceled size in three ways, falling back to the next when one throws.
	 * Marshalled length comes first, then data size, then data position, and 10 is returned if all
	 * three fail.
	 */
	public int getBundleSizeInBytes(Bundle bundle) {
		try {
			Parcel parcel = Parcel.obtain();
			parcel.writeValue(bundle);
			byte[] data = parcel.marshall();
			parcel.recycle();
			return data.length;
		} catch (Exception err) {
			try {
				Parcel parcel = Parcel.obtain();
				parcel.writeValue(bundle);
				int len = parcel.dataSize();
				parcel.recycle();
				return len;
			} catch (Exception err1) {
				try {
					Parcel parcel = Parcel.obtain();
					parcel.writeValue(bundle);
					int len = parcel.dataPosition();
					parcel.recycle();
					return len;
				} catch (Exception err2) {

					return 10;
				}
			}
		}
	}

	/**
	 * Lollipop-and-later cancel path, identified by the notification key alone.
	 */
	public void doRemove(String key) {
		try {
			cancelNotification(key);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starting goes through the screen receiver service's shared check.
	 */
	public static void startService(Context context){
		ScreenRecieverService.checkAndStartService(context, NLService.class);
	}
}
