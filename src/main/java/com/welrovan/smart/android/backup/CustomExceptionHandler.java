/*
 * Uncaught-exception handler that builds a plain-text report: timestamp, locale, version, package,
 * build fields and the stack trace. It writes the report to a file under localPath. With a
 * context, it hands the report to Crash.postContent and Log.sendCrash, then schedules a restart
 * broadcast and exits. Without a context, it passes the exception to the handler that was default
 * when it was constructed. The "Version:" line it writes is what Crash.postContent later matches
 * when uploading stored files. sendErrorMail offers a dialog-driven mail report as an alternative.
 */
package com.welrovan.smart.android.backup;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;

import com.welrovan.smart.android.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final String localPath;
	/**
	 * Captured at construction, so the instance must be created before it replaces the default
	 * handler. It is used only when c is null.
	 */
	private final Thread.UncaughtExceptionHandler defaultUEH;
	/**
	 * Produces names such as "File_Mar_05_03_07_09". The pattern has no year and uses a 12-hour
	 * clock without AM/PM.
	 */
	private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("MMM_dd_hh_mm_ss", Locale.getDefault());
	private Context c;
	boolean old = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
	public CustomExceptionHandler(Context c,String localPath, String url) {
		this.localPath = localPath;
		this.c = c;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	public void uncaughtException(Thread t, Throwable e) {
		final String now = "File_" + mDateTimeStampFormat.format(new Date());
		String filename = now +".stacktrace";
		StringBuilder report = new StringBuilder();
		Date curDate = new Date();
		report.append("Error Report collected on : ").append(curDate.toString());
		report.append('\n');
		report.append('\n');
		report.append("Information :");
		report.append('\n');
		addInformation(report);
		report.append('\n');
		report.append('\n');
		report.append("Stack:\n");
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		report.append(result.toString());
		printWriter.close();
		report.append('\n');
		report.append("**** End of current Report ***");
		// The file is written before any upload. If the process exits before the async send
		// completes, Crash.onStart can still upload it on a later launch, within 36 h and if the
		// version matches.
		if(localPath!=null){
			writeToFile(report.toString(),filename);
		}
		// restart() ends in System.exit, so the previous default handler is never reached on this
		// branch.
		if (c != null) {
			Crash.postContent(c, report.toString(), new File(localPath+"/"+filename));
			Log.sendCrash(report.toString());
			restart();
		} else {
			defaultUEH.uncaughtException(t, e);
		}
	}
	/**
	 * Schedules a one-shot broadcast restricted to this package, carrying from_crash=true, 100 ms
	 * ahead on the RTC clock, which does not wake the device. It then exits with status 2.
	 */
	private void restart(){
		final Intent intent = new Intent("com.welrovan.smart.android.action.THEME_LOADED_NEED_RESTART").putExtra("from_crash",true).setPackage(c.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		final AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
		System.exit(2);
	}
	/**
	 * Errors are only printed. The report is still posted by the caller even if the file could not
	 * be written.
	 */
	private void writeToFile(String currentReport, String fileName) {
		try (BufferedWriter report = new BufferedWriter(new FileWriter(localPath+"/"+fileName))) {
			report.write(currentReport);
			report.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@SuppressWarnings("deprecation")
	StatFs getStatFs() {
		return  new StatFs(Environment.getDataDirectory().getPath());
	}
	@SuppressWarnings("deprecation")
	private long getAvailableInternalMemorySize(StatFs stat) {
		long blockSize = old ? stat.getBlockSize() : stat.getBlockSizeLong();
		long availableBlocks = old ? stat.getAvailableBlocks() : stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}
	@SuppressWarnings("deprecation")
	private long getTotalInternalMemorySize(StatFs stat) {
		long blockSize = old ? stat.getBlockSize() : stat.getBlockSizeLong();
		long totalBlocks = old ? stat.getBlockCount() : stat.getBlockCountLong();
		return totalBlocks * blockSize;
	}
	/**
	 * Keep the "Version: " prefix and its trailing newline unchanged, or Crash.postContent will
	 * skip every stored report.
	 */
	private void addInformation(StringBuilder report) {
		final Locale locale = Locale.getDefault();
		report.append("Locale: ").append(locale);
		report.append('\n');
		try {
			PackageManager pm = c.getPackageManager();
			PackageInfo pi;
			pi = pm.getPackageInfo(c.getPackageName(), 0);
			report.append("Version: ").append(pi.versionName);
			report.append('\n');
			report.append("Package: ").append(pi.packageName);
			report.append('\n');
		} catch (Exception e) {
			report.append("Could not get Version information for ").append(c != null ? c.getPackageName() : "");
		}
		report.append("Phone Model: ").append(Build.MODEL);
		report.append('\n');
		report.append("Android Version: ").append(Build.VERSION.RELEASE);
		report.append('\n');
		report.append("Brand: ").append(Build.BRAND);
		report.append('\n');
		report.append("Device: ").append(Build.DEVICE);
		report.append('\n');
		report.append("Model: ").append(Build.MODEL);
		report.append('\n');
		report.append("Product: ").append(Build.PRODUCT);
		report.append('\n');
		report.append("Type: ").append(Build.TYPE);
		report.append('\n');
	}
	/**
	 * Shows the dialog from a new thread with its own Looper. Cancel exits with status 0. Report
	 * opens a mail chooser with the error text and then restarts the app.
	 */
	public void sendErrorMail( final StringBuilder errorContent ) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
		new Thread() {
			public void run() {
				// The dialog's handlers need a Looper on this thread; Looper.loop() below then
				// blocks the thread to dispatch the button clicks.
				Looper.prepare();
				dialogBuilder.setTitle("Sorry...!");
				dialogBuilder.create();
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
				dialogBuilder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// NEW_TASK is required because c may not be an Activity.
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						String subject = "Yoddle";
						StringBuilder body = new StringBuilder(subject).append('\n').append('\n');
						body.append(errorContent).append('\n').append('\n');
						sendIntent.setType("message/rfc822");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
						sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CMM Launcher App crashed! Fix it!");
						c.startActivity(sendIntent);
						restart();
					}
				});
				dialogBuilder.setMessage("Oops,Your application has crashed");
				dialogBuilder.show();
				Looper.loop();
			}
		}.start();
	}
}
