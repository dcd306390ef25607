/*
 * Provides helpers for a theme app that works with a companion launcher: it starts share, store
 * and uninstall intents, shows an install-prompt dialog, and tracks which theme packages are
 * installed. A single shared instance keeps a map from package name to last update time, which
 * update() fills from the activities that handle the apply-theme action. A queue file and a cached
 * theme-list response live in a hidden .cmm_launcher folder, and the response text is also held in
 * memory after it is first read or written. Theme lookups read that cached response first and fall
 * back to RequestServiceImpl.loadThemes, handing results to ThemeReader or ThemesReader callbacks.
 */
package com.welrovan.smart.android.theme.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods need no instance, while the package map, the response cache and the theme lookups
 * are reached through the single instance returned by get().
 */
public class ThemeUtils {
    public static final String LAUNCHER_PACKAGE = "com.welrovan.smart.android";
    public static final String THEME_ACTION_VIEW = "com.welrovan.smart.android.intent.action.VIEW_THEME";
    public static final String THEME_ACTION_APPLY = "com.welrovan.smart.android.intent.action.APPLY_THEME";
    public static final String THEME_ACTION_CHANGE_REQUEST = "com.welrovan.smart.android.intent.action.THEME_CHANGE";
    public static final String THEME_INTENT_PACKGE_CHANGED = "com.welrovan.smart.android.intent.action.PACKGE_CHANGED";
    public static final String CMM_SCHEME = "cmm_theme_resource";
    /**
     * Holds the same value as LAUNCHER_PACKAGE; isLauncherInstalled looks up this one.
     */
    public static final String LAUNCHER_PACKAGE_ = "com.welrovan.smart.android";
    public static final String THEME_ACTION_CHANGE_REQUEST_ = ".intent.action.THEME_CHANGE";
    /**
     * One static lock for the shared package map; getAllPackages, getAll and update take it, and
     * the other readers of the map do not.
     */
    private static final Object mLOCK = new Object();
    /**
     * Created eagerly when the class loads, so get() never returns null.
     */
    private static final ThemeUtils _instance = new ThemeUtils();
    /**
     * Maps a package name to its lastUpdateTime in milliseconds; update() rebuilds it from
     * scratch.
     */
    private final HashMap<String, Long> packages = new HashMap<>();
    /**
     * In-memory copy of the theme-list response text; once set, readResponse parses this copy
     * instead of reading the disk.
     */
    private String localJSONTemp = null;

    public static ThemeUtils get() {
        return _instance;
    }

    public static boolean isMiNote5Pro() {
        return false;
    }

    /**
     * The referral text is appended straight after the formatted resource string with no
     * separator; any failure, including no app to handle the chooser, is swallowed and nothing is
     * shown.
     */
    public static void shareLauncherTheme(final Activity act, final String referral, String name) {
        try {
            String message = act.getString(R.string.share_launcher_theme2, name) + referral;
            act.startActivity(Intent.createChooser(getShareIntent(act, message),
                    act.getString(R.string.share_)));
        } catch (Exception ignored) {
        }
    }

    public static void shareLauncher(final Activity act) {
        try {
            // The literal package name is appended with a trailing double-quote character, so the
            // resource text has to supply the opening part.
            String message = act.getString(R.string.share_launcher) + "com.welrovan.smart.android\"";
            act.startActivity(Intent.createChooser(getShareIntent(act, message),
                    act.getString(R.string.share_)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Only builds the plain-text send intent; the callers wrap it in a chooser and start it.
     */
    private static Intent getShareIntent(final Activity act, final String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * Tries the market: scheme first; if that start throws, for example when no store app handles
     * it, it opens the web store page. The fallback runs outside the try, so a failure there
     * reaches the caller.
     */
    public static void openMarketPackage(final Activity act, final String packageNAme) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + packageNAme)));
        } catch (Exception e) {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + packageNAme)));
        }
    }

    /**
     * Same order as openMarketPackage, but the fallback prefers the theme's own download URL when
     * it is not empty. getUrlDownload() is called with no null check, so it must return a non-null
     * string.
     */
    public static void openThemePage(final Activity act, final ThemePojo pmodel) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + pmodel.getPackageName())));
        } catch (Exception e) {
            if (!pmodel.getUrlDownload().isEmpty()) {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        pmodel.getUrlDownload())));
            } else {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id=" + pmodel.getPackageName())));
            }
        }
    }

    /**
     * Builds a custom dialog with the formatted title and a banner loaded through Glide. The
     * negative button only dismisses it; the positive one opens the store page for the model's
     * package and then dismisses it.
     */
    public static void openLauncherPage(final Activity act, final AppModel pmodel) {
        String title = act.getString(R.string.launcher_info1, pmodel.getName());
        final Dialog dialog = new Dialog(act);
        // A transparent window background means only what the inflated layout draws is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = act.getLayoutInflater().inflate(R.layout.dialog_install_launcher, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);

        ImageView imageView = (ImageView) view.findViewById(R.id.image_promo);
        Glide.with(act).load(R.drawable.launcher_banner).into(imageView);

        view.findViewById(R.id.dialog_negative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        view.findViewById(R.id.dialog_positive).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMarketPackage(act, pmodel.getPackageName());
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Copies the keys while holding the lock, so the caller can iterate over the list while
     * update() clears and refills the map.
     */
    public List<String> getAllPackages() {
        synchronized (mLOCK) {
            List<String> list = new ArrayList<>(packages.keySet());
            return list;
        }
    }

    /**
     * Returns the map itself, not a copy; the lock only covers handing it out, and any later reads
     * by the caller are not guarded.
     */
    public HashMap<String, Long> getAll() {
        synchronized (mLOCK) {
            return packages;
        }
    }

    /**
     * True only when the launcher package exists and its application is enabled;
     * NameNotFoundException or any other failure gives false.
     */
    public boolean isLauncherInstalled(Context context) {
        boolean match = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(LAUNCHER_PACKAGE_, PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled) {
                match = true;
            }
        } catch (Exception e) {
        }
        return match;
    }

    /**
     * Same check as isLauncherInstalled, but for any package name.
     */
    public boolean isInstalledPackage(Context context, String pname) {
        boolean match = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(pname, PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled) {
                match = true;
            }
        } catch (Exception e) {
        }
        return match;
    }

    /**
     * Returns 1 when the package is missing or the lookup fails, so callers cannot tell a missing
     * package from one whose version code is 1.
     */
    public int getVersionCode(Context context, String pname) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(pname, PackageManager.GET_META_DATA).versionCode;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Unknown packages get the current time, so to getQueuePackage-style checks they look freshly
     * updated. No lock is taken here.
     */
    public long getTime(String packageNAme) {
        if (packages.containsKey(packageNAme)) {
            return packages.get(packageNAme);
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Asks the package manager for activities that handle THEME_ACTION_APPLY in the default
     * category and records each one's package with its lastUpdateTime. Several activities from one
     * package write the same key with the same value.
     */
    public void update(Context context) {
        synchronized (mLOCK) {
            // Cleared before the query, so a failure leaves the map empty or partly filled rather
            // than stale.
            packages.clear();
            try {
                PackageManager pm = context.getPackageManager();
                Intent themeIntent = new Intent(THEME_ACTION_APPLY);
                themeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                List<ResolveInfo> apps = pm.queryIntentActivities(themeIntent,
                        PackageManager.GET_SIGNATURES);
                if (!apps.isEmpty()) {
                    for (ResolveInfo rinfo : apps) {
                        try {
                            // Flags 0 is enough because only lastUpdateTime is read; a package
                            // removed between the query and this lookup is skipped.
                            long time = pm.getPackageInfo(rinfo.activityInfo.packageName, 0).lastUpdateTime;
                            packages.put(rinfo.activityInfo.packageName, time);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads only the cached map, so it returns false for everything until update() has run.
     */
    public boolean isInstalled(String packName) {
        return packages.keySet().contains(packName);
    }

    /**
     * Order of sources: the shared queue file first, then the in-memory map, which is filled on
     * the first call that finds it empty. From the map it picks the most recently updated theme
     * package inside the time window, excluding the launcher, and returns null when none
     * qualifies.
     */
    public String getQueuePackage(final Context context) {
        String pack = getQueuePackageCompat(context);
        if (pack != null) {
            return pack;
        }
        if (packages.size() == 0) {
            update(context);
        }
        // Still empty after a refresh means no theme activities were found.
        if (packages.size() == 0) {
            return null;
        }
        // Only consider theme packages updated within the last 15 minutes
        long minTime = System.currentTimeMillis() - 900000;
        String p = null;
        // Starting at 0 means the first entry inside the window always wins at first. Example: now
        // = 1,000,000,000 gives minTime 999,100,000; A at 999,500,000 and B at 999,800,000 both
        // qualify and B is returned, while an entry at 999,000,000 is skipped.
        long time = 0;
        for (Map.Entry<String, Long> entry : packages.entrySet()) {
            // The comparison is strict, so on equal times the entry met first in the HashMap's
            // unspecified iteration order is kept.
            if (entry.getValue() >= minTime && time < entry.getValue() && !entry.getKey().equals(LAUNCHER_PACKAGE)) {
                p = entry.getKey();
                time = entry.getValue();
            }
        }
        return p;
    }

    /**
     * Returns the queue_package value from the shared file. It returns null without write
     * permission, when the file is missing, empty or unreadable, or when the key is absent,
     * because getString then throws JSONException, which is caught here.
     */
    public String getQueuePackageCompat(final Context context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        File file = getFile();
        // Starting from an empty string lets one isEmpty check cover both a missing file and a
        // failed read.
        String data = "";
        if (file.exists()) {
            try {
                data = readFromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!data.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(data);
                return obj.getString("queue_package");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the current theme package from the launcher's content provider, using the first column
     * of the first row. It returns null when the launcher is not installed, when the cursor is
     * empty, or on any failure; a missing provider makes acquireContentProviderClient return null,
     * and the exception that follows is caught.
     */
    public String getThemePackage(final Context context) {
        String pack = null;
        try {
            if (!isLauncherInstalled(context)) {
                return null;
            }
            Uri uri = Uri.parse("content://" + "com.welrovan.smart.android" + ".theme.provider/theme");
            ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(uri);
            Cursor cursor = cpc.query(uri, null, null, null, null);
            if (cursor != null && !cursor.isAfterLast() && cursor.moveToFirst()) {
                pack = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
            cpc.release();
        } catch (Exception e) {
        }
        return pack;
    }

    /**
     * Merges queue_package into whatever JSON the file already holds, so other keys survive. It
     * does nothing without write permission, and if the existing text is not valid JSON the
     * JSONException is caught and nothing is written.
     */
    public void addToQueueData(final Context context, final String pack) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        File file = getFile();
        String data = "";
        if (file.exists()) {
            try {
                data = readFromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject obj = new JSONObject();
            if (!data.isEmpty()) {
                obj = new JSONObject(data);
            }
            obj.put("queue_package", pack);
            // An indent factor of 1 writes pretty-printed JSON; readers parse it the same either
            // way.
            writeToFile(file, obj.toString(1));
        } catch (JSONException e) {
        }
    }

    /**
     * Always points at external storage, whatever the permission; the callers shown check write
     * permission before calling it. Any missing folders are created on each call, and the result
     * of mkdirs is ignored.
     */
    private File getFile() {
        File dir = new File(
                Environment.getExternalStorageDirectory(),
                ".cmm_launcher");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, ".theme");
    }

    /**
     * Looks in the memory cache first, then in the .theme_response file. Returns null when the
     * file is absent or unreadable or its text is not valid JSON.
     */
    public JSONObject readResponse(final Context context) {
        // If the cached text fails to parse, the method falls through and reads the file again.
        if (localJSONTemp != null) {
            try {
                return new JSONObject(localJSONTemp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File dir;
        // The folder depends on whether write permission is held at call time, so a write and a
        // read made in different permission states use different files.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            dir = new File(context.getFilesDir(), ".cmm_launcher");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), ".cmm_launcher");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, ".theme_response");
        if (file.exists()) {
            try {
                // The text is cached before it is parsed, so text that fails to parse stays cached
                // and is tried again on the next call.
                localJSONTemp = readFromFile(file);
                return new JSONObject(localJSONTemp);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the response text both in memory and in the file, using the same permission-based
     * folder as readResponse. A null response is ignored, leaving the cache and the file
     * unchanged. The memory copy is set even if the file write fails.
     */
    public void writeResponse(final Context context, final String resonse) {
        File dir;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            dir = new File(context.getFilesDir(), ".cmm_launcher");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), ".cmm_launcher");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, ".theme_response");
        if (resonse != null) {
            localJSONTemp = resonse;
            writeToFile(file, resonse);
        }
    }

    /**
     * FileOutputStream truncates the file first, so the file ends up holding exactly the UTF-8
     * bytes of data. For a ByteArrayInputStream, available() returns the full remaining length, so
     * the single read copies every byte. Errors are printed, not thrown.
     */
    public void writeToFile(File file, String data) {
        try (InputStream ins = new ByteArrayInputStream(data.getBytes("UTF-8"));
             OutputStream outs = new FileOutputStream(file)) {
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            outs.write(buffer);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the concatenating reader only on OutOfMemoryError; IOException from either
     * reader reaches the caller.
     */
    public String readFromFile(File file) throws IOException {
        try {
            return readFromFileCompat(file);
        } catch (OutOfMemoryError e) {
            return readFromFileNew(file);
        }
    }

    /**
     * Appends '\n' after every line, so the result always ends with a newline and \r\n line
     * endings become \n. Returns null when the file does not exist.
     */
    public String readFromFileCompat(File file) throws IOException {
        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }
            return text.toString();
        }
        return null;
    }

    /**
     * Gives the same result as readFromFileCompat, built by repeated string concatenation instead
     * of a StringBuilder.
     */
    public String readFromFileNew(File file) throws IOException {
        if (file.exists()) {
            String text = new String();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text = text + line + "\n";
                }
            }
            return text.toString();
        }
        return null;
    }

    /**
     * Broadcasts an unread count for the component of cls in this app's package; a null cls sends
     * nothing.
     */
    public void setLocalBadge(final Context context, final Class<?> cls, final int count) {
        if (cls != null) {
            final ComponentName componentName = new ComponentName(context, cls);
            context.sendBroadcast(new Intent("com.welrovan.smart.android.action.UNREAD_CHANGED")
                    .putExtra("component_name", componentName)
                    .putExtra("unread_number", count));
        }
    }

    /**
     * Compares number with the stored previous total, which defaults to 48, and always saves
     * number as the new total. Example: stored 48 and number 55 give count 7, so 7 is broadcast
     * and the method returns true; number 60 gives 12, which exceeds 10, so it returns false;
     * number 40 gives -8, and 8 is broadcast. It returns true only when the broadcast is sent.
     */
    public boolean sendPref(final Context context, int number) {
        SharedPreferences prefs = context.getSharedPreferences(
                "theme_number", Context.MODE_PRIVATE);
        int rest = prefs.getInt("total_count", 48);
        int count = number - rest;
        // commit() writes synchronously before the threshold check, so the next call compares
        // against this number even when this call returns false.
        prefs.edit().putInt("total_count", number).commit();
        if (count > 10) {
            return false;
        }
        if (get().isLauncherInstalled(context.getApplicationContext())) {
            // The badge targets the launcher's ThemesActivity component, not a component of this
            // app.
            ComponentName component = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_PACKAGE + ".settings.ui.ThemesActivity");
            context.sendBroadcast(new Intent("com.welrovan.smart.android.action.UNREAD_CHANGED")
                    .putExtra("component_name", component)
                    .putExtra("unread_number", Math.abs(count)));
            return true;
        }

        return false;
    }

    /**
     * Searches only the cached response and returns the first theme whose package matches. It
     * returns null when there is no response, when nothing matches, or on any failure, such as a
     * missing "themes" array.
     */
    public ThemePojo getThemeByPackage(final Context context, String pack) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                for (ThemePojo theme : list) {
                    if (theme.getPackageName().equals(pack)) {
                        return theme;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public interface ThemeReader {
        void onTheme(ThemePojo theme);
    }

    /**
     * Asynchronous form: it checks the cached list first and calls reader right away on a match.
     * Otherwise it calls loadThemes and searches the list there. reader is called at most once,
     * and not at all when nothing matches or loading fails.
     */
    public void getThemeByPackage(final Context context, final String pname,
                                  final ThemeReader reader) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                for (ThemePojo theme : list) {
                    if (theme.getPackageName().equals(pname)) {
                        reader.onTheme(theme);
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
        RequestServiceImpl.get().loadThemes(context.getApplicationContext(), new RequestServiceImpl.IThemeLoadListener() {
            @Override
            public void setResult(AppModel model,
                                  HashMap<Integer, ArrayList<String>> themeLists, ArrayList<CatItem> categories, boolean hasUpdate) {
                // Only the list under key 0 is searched; each entry is the JSON text of one theme,
                // and an entry that fails to parse is skipped.
                for (String json : themeLists.get(0)) {
                    try {
                        ThemePojo pojo = new ThemePojo(json);
                        if (pojo.getPackageName().equals(pname)) {
                            reader.onTheme(pojo);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String err, ArrayList<String> packages) {
            }
        });
    }

    /**
     * Picks a promo theme from the cache and calls reader at once when one is found. Otherwise it
     * calls loadThemes and re-reads the cache in the listener; if still nothing qualifies, reader
     * is not called.
     */
    void getNewTheme(final Context context, final String pack, final ThemeReader reader) {
        ThemePojo pmodel = getLatestTheme(context, pack);
        if (pmodel == null) {
            RequestServiceImpl.get().loadThemes(context, new RequestServiceImpl.IThemeLoadListener() {
                @Override
                public void setResult(AppModel model,
                                      HashMap<Integer, ArrayList<String>> themeLists, ArrayList<CatItem> categories, boolean hasUpdate) {
                    ThemePojo pojo = getLatestTheme(context, pack);
                    if (pojo != null) {
                        reader.onTheme(pojo);
                    }
                }

                @Override
                public void onError(String err, ArrayList<String> packages) {
                }
            });
        } else {
            reader.onTheme(pmodel);
        }
    }

    /**
     * Returns the first theme, in list order, whose tag contains "PROMO" and whose package is
     * neither the launcher's current theme nor pack. A substring match is used, so any tag text
     * containing PROMO counts.
     */
    private ThemePojo getTheme(final Context context, List<ThemePojo> list, final String pack) {
        try {
            String queue = ThemeUtils.get().getThemePackage(context);
            // A null current theme becomes "" so the equals comparisons below still work.
            if (queue == null) {
                queue = "";
            }
            if (list != null && list.size() > 0) {
                if (queue != null) {
                    for (ThemePojo pojo : list) {
                        if (!pojo.getPackageName().equals(queue) && !pojo.getPackageName().equals(pack) &&
                                pojo.getTag().contains("PROMO")) {
                            return pojo;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sorts the cached list with getNewComparator before choosing, so the result is the first
     * promo theme in that order.
     */
    private ThemePojo getLatestTheme(final Context context, final String pack) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                Collections.sort(list, RequestServiceImpl.getNewComparator());
                return getTheme(context, list, pack);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the whole cached list sorted with getNewComparator, or null when there is no
     * response or reading fails.
     */
    private List<ThemePojo> getAllTheme(final Context context) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                Collections.sort(list, RequestServiceImpl.getNewComparator());
                return list;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns null when there is no cached response or reading fails, and an empty list when the
     * cache holds no promo-tagged themes; the public overload treats only null as a reason to
     * load.
     */
    private List<ThemePojo> getTopTheme(final Context context) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                Collections.sort(list, RequestServiceImpl.getNewComparator());
                List<ThemePojo> promoList = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    for (ThemePojo pojo : list) {
                        if (pojo.getTag().contains("PROMO")) {
                            promoList.add(pojo);
                        }
                    }
                }
                return promoList;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public interface ThemesReader {
        void onThemes(AppModel model, List<ThemePojo> list);
    }

    /**
     * Cached promo themes are handed over at once. When there is no cache it loads only if a
     * network is available; otherwise it hands over an empty list. After a successful load it
     * re-reads the cache, so reader can receive null if the cache is still empty.
     */
    public void getTopTheme(final Context context, final ThemesReader reader) {
        // Taken from the cached "launcher" object, or a default AppModel; it is used on every path
        // except a successful load, which passes the listener's model.
        AppModel appModel = getLauncher(context);
        List<ThemePojo> themes = getTopTheme(context);
        if (themes == null && RequestServiceImpl.isNetworkAvailable(context)) {
            RequestServiceImpl.get().loadThemes(context, new RequestServiceImpl.IThemeLoadListener() {
                @Override
                public void setResult(AppModel model,
                                      HashMap<Integer, ArrayList<String>> themeLists, ArrayList<CatItem> categories, boolean hasUpdate) {
                    if (themeLists != null) {
                        reader.onThemes(model, getTopTheme(context));
                    } else {
                        reader.onThemes(appModel, new ArrayList<ThemePojo>());
                    }
                }

                @Override
                public void onError(String err, ArrayList<String> packages) {
                    reader.onThemes(appModel, new ArrayList<ThemePojo>());
                }
            });
        } else if (themes != null) {
            reader.onThemes(appModel, themes);
        } else {
            reader.onThemes(appModel, new ArrayList<ThemePojo>());
        }
    }

    /**
     * A missing response makes readResponse return null, and the exception that follows is caught,
     * so callers always get a non-null AppModel.
     */
    private AppModel getLauncher(final Context context) {
        try {
            JSONObject launcher = readResponse(context).optJSONObject("launcher");
            if (launcher != null) return new AppModel(launcher);
        } catch (Exception e) {
        }
        return new AppModel();
    }

    /**
     * Updates the given pojo in place with the downloads, rating and tags of the cached entry that
     * has the same package. It collects every other theme that is not installed and sorts them
     * with a comparator built from pojo. Returns null when there is no response or on failure.
     */
    private List<ThemePojo> getRelatedTheme(final Context context, ThemePojo pojo, final AppModel model) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                List<ThemePojo> relatedList = new ArrayList<>();
                for (ThemePojo themeNew : list) {
                    if (pojo.getPackageName().equals(themeNew.getPackageName())) {
                        pojo.setDownload(themeNew.getDownloads());
                        pojo.setRating(themeNew.getRating());
                        pojo.setTags(themeNew.getTag());
                    } else {
                        if (!themeNew.isInstalled()) {
                            relatedList.add(themeNew);
                        }
                    }
                }
                // Sorting happens after the loop, once pojo already holds the cached values.
                Collections.sort(relatedList, RequestServiceImpl.getRelatedComparator(pojo));
                return relatedList;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the cache when it yields a list; otherwise it loads and re-runs the lookup. A
     * successful load with null themeLists calls no reader. An error passes an empty list with the
     * launcher model read before loading.
     */
    public void getRelatedTheme(final Context context, final ThemePojo pojo,
                                final ThemesReader reader) {
        AppModel model = getLauncher(context);
        List<ThemePojo> themes = getRelatedTheme(context, pojo, model);
        if (themes == null) {
            RequestServiceImpl.get().loadThemes(context, new RequestServiceImpl.IThemeLoadListener() {
                @Override
                public void setResult(AppModel model,
                                      HashMap<Integer, ArrayList<String>> themeLists, ArrayList<CatItem> categories, boolean hasUpdate) {
                    if (themeLists != null) {
                        reader.onThemes(model, getRelatedTheme(context, pojo, model));
                    }
                }

                @Override
                public void onError(String err, ArrayList<String> packages) {
                    reader.onThemes(model, new ArrayList<ThemePojo>());
                }
            });
        } else {
            reader.onThemes(model, themes);
        }
    }

    /**
     * Calls reader with the first cached theme tagged RECOM that is neither installed nor in
     * packages. If none is found it loads and tries the cache once more, and calls no reader if
     * that also fails.
     */
    public void getRecommendTheme(final Context context, final List<String> packages,
                                  final ThemeReader reader) {
        ThemePojo pmodel = getNotiticationTheme(context, packages);
        if (pmodel == null) {
            RequestServiceImpl.get().loadThemes(context, new RequestServiceImpl.IThemeLoadListener() {
                @Override
                public void setResult(AppModel model,
                                      HashMap<Integer, ArrayList<String>> themeLists, ArrayList<CatItem> categories, boolean hasUpdate) {
                    ThemePojo pojo = getNotiticationTheme(context, packages);
                    if (pojo != null) {
                        reader.onTheme(pojo);
                    }
                }

                @Override
                public void onError(String err, ArrayList<String> packages) {
                }
            });
        } else {
            reader.onTheme(pmodel);
        }
    }

    /**
     * Sorts the cached list with getNewComparator, so the recommendation is the first match in
     * that order. Returns null when there is no response or on failure.
     */
    private ThemePojo getNotiticationTheme(final Context context, final List<String> packages) {
        try {
            JSONObject response = ThemeUtils.get().readResponse(context);
            if (response != null) {
                List<ThemePojo> list = RequestServiceImpl.get().parseThemesList(
                        response.getJSONArray("themes"));
                Collections.sort(list, RequestServiceImpl.getNewComparator());
                return getRecommendTheme(list, packages);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the first match in list order. packages must be non-null, otherwise the exception is
     * caught and null is returned.
     */
    private ThemePojo getRecommendTheme(List<ThemePojo> list, final List<String> packages) {
        try {
            if (list != null && list.size() > 0) {
                for (ThemePojo pojo : list) {
                    if (!pojo.isInstalled() && !packages.contains(pojo.getPackageName()) &&
                            pojo.getTag().contains("RECOM")) {
                        return pojo;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * ACTION_DELETE with a package: URI asks the system to show its uninstall screen for that
     * package; failures to start it are swallowed.
     */
    public static void uninstall(Activity act, String packageName) {
        try {
            Uri packageURI = Uri.parse("package:" + packageName);
            act.startActivity(new Intent(Intent.ACTION_DELETE, packageURI));
        } catch (Exception e) {
        }
    }
}
