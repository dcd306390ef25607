/*
 * Fetches a theme catalogue as JSON, follows any "next" list of extra page addresses, merges those
 * pages into one catalogue, and turns it into sorted theme lists, categories and launcher data for
 * an IThemeLoadListener. API 22 and newer go through Retrofit over an OkHttp client with a disk
 * cache; older devices use plain HttpURLConnection requests on new threads and refetch at most
 * once an hour. Both paths save a fetched catalogue through ThemeUtils and read it back when a
 * request fails. If nothing can be read, they call onError with the installed themes. State is
 * shared through the single instance, its main-thread handler and the static time field.
 */
package com.welrovan.smart.android.theme.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.Hosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

@SuppressWarnings({"unchecked", "deprecation"})
public class RequestServiceImpl {

    // Created eagerly when the class loads; get() always returns this same object, and the private
    // constructor stops other instances.
    private static RequestServiceImpl _instance = new RequestServiceImpl();

    public static RequestServiceImpl get() {
        return _instance;
    }

    private RequestServiceImpl() {

    }

    // Reads the whole "testresult.json" asset into one buffer sized from available() and decodes
    // it as UTF-8. Returns null if opening or reading throws an IOException.
    public String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("testresult.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    // Receives the outcome of a load. setResult gets the launcher model, theme lists keyed 0 to 3
    // as built in onResultThemes, the categories and the update flag. onError gets a message and
    // the installed theme list so the caller can still show something.
    public interface IThemeLoadListener {

        public void setResult(AppModel launcher, HashMap<Integer, ArrayList<String>> themes, ArrayList<CatItem> categories, boolean hasUpdate);

        public void onError(String msg, ArrayList<String> onlyInstalled);

    }

    // Picks a check by API level. API 23 and newer accept only an active network with a cellular,
    // Wi-Fi or Ethernet transport. API 21–22 accept any connected network. Older levels accept any
    // connected NetworkInfo or a connected active one. Any exception is treated as online.
    public static boolean isNetworkAvailable(final Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities == null) {
                    return false;
                }
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                for (Network netIns : networks) {
                    if (netIns != null && cm.getNetworkInfo(netIns).isConnected()) {
                        return true;
                    }
                }
                return false;
            } else {
                NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
                for (NetworkInfo netInfo : networkInfo) {
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected())
                    return true;
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    // Turns a catalogue object into listener results. It throws JSONException when "themes" is
    // missing, and with a null object it returns without calling the listener.
    public void onResultThemes(Context context, JSONObject jsonObject, IThemeLoadListener listener, boolean checkresponse) throws JSONException {
        if (jsonObject != null) {
            JSONArray themes = jsonObject.getJSONArray("themes");
            HashMap<Integer, ArrayList<String>> dbList = new HashMap<>();
            // Entries that fail to parse are dropped, so the lists can be shorter than the JSON
            // array.
            List<ThemePojo> mapItems = parseThemesList(themes);

            List<ThemePojo> promotedItems = new ArrayList<>();
            List<ThemePojo> recentlyAdded = new ArrayList<>();
            // The tag checks are independent, so a theme tagged both NEW and PROMO appears in both
            // the promoted and recently-added lists.
            for (ThemePojo themPojo : mapItems) {
                if (themPojo.getTag().contains("NEW")) {
                    recentlyAdded.add(themPojo);
                }
                if (themPojo.getTag().contains("PROMO")) {
                    promotedItems.add(themPojo);
                }
            }
            // Each list is sorted separately with the newest-first ordering. Filtering happened
            // before sorting, which does not matter because every list is sorted afterwards.
            Collections.sort(mapItems, getNewComparator());
            Collections.sort(recentlyAdded, getNewComparator());

            Collections.sort(promotedItems, getNewComparator());

            // Key 0 holds every theme, 1 the promoted ones, 2 the recently added ones and 3 the
            // installed themes. Each of the first three is a list of JSON strings in sorted order.
            dbList.put(0, getItems(mapItems));
            dbList.put(1, getItems(promotedItems));
            dbList.put(2, getItems(recentlyAdded));
            dbList.put(3, LocalThemeManager.getInstalled(context));

            JSONArray categoriesJson = jsonObject.optJSONArray("categories");
            ArrayList<CatItem> categories = new ArrayList<>();
            if (categoriesJson != null) {
                int len = categoriesJson.length();
                for (int i = 0; i < len; i++) {
                    try {
                        // A category that fails to parse is skipped silently; the others are kept.
                        categories.add(new CatItem(categoriesJson.getJSONObject(i)));
                    } catch (JSONException e) {
                    }
                }
            }

            // Falls back to an empty AppModel both when "launcher" is absent and when building it
            // throws.
            AppModel launcher = new AppModel();
            try {
                JSONObject launcherJSON = jsonObject.optJSONObject("launcher");
                if (launcherJSON != null)
                    launcher = new AppModel(launcherJSON);
            } catch (Exception e) {
                launcher = new AppModel();
            }

            // Stays true if the stored response can't be compared
            boolean hasUpdate = checkresponse;

            // hasUpdate is true only when the new list has more themes than the stored one. An
            // equal or smaller count gives false even if entries changed. Only a fresh catalogue
            // from the server is checked; it then replaces the stored one, indented by 2 spaces,
            // which is what offline and failure paths read back.
            if (checkresponse) {
                try {
                    JSONObject previousResponse = ThemeUtils.get().readResponse(context);
                    JSONArray oldThemes = previousResponse.getJSONArray("themes");
                    // Example: a stored catalogue with 40 themes and a fresh one with 42 gives
                    // true; a fresh one with 40 gives false.
                    hasUpdate = themes.length() > oldThemes.length();
                } catch (Exception e) {
                }
                ThemeUtils.get().writeResponse(context, jsonObject.toString(2));
            }

            listener.setResult(launcher, dbList, categories, hasUpdate);
        }
    }

    // Builds one ThemePojo per array element in array order. Elements that are not objects or fail
    // to parse are logged and skipped.
    public List<ThemePojo> parseThemesList(JSONArray themes) {
        List<ThemePojo> mapItems = new ArrayList<>();
        int len = themes.length();
        for (int i = 0; i < len; i++) {
            try {
                mapItems.add(new ThemePojo(themes.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mapItems;
    }

    // Orders by downloads ascending (fewer first), then newer time first, then trimmed name by the
    // locale Collator, then hash code as a last tiebreak.
    public static final Comparator<ThemePojo> getAllComparator() {
        final Collator sCollator = Collator.getInstance();
        return new Comparator<ThemePojo>() {
            public final int compare(ThemePojo a, ThemePojo b) {

                int result = (a.getDownloads() > b.getDownloads() ? 1 : (a.getDownloads() < b.getDownloads() ? -1 : 0));
                if (result != 0) return result;

                result = (a.getTime() < b.getTime() ? 1 : (a.getTime() > b.getTime() ? -1 : 0));
                if (result != 0) return result;

                result = sCollator.compare(a.getName().trim(), b.getName().trim());
                if (result != 0)
                    return result;

                return a.hashCode() - b.hashCode();
            }
        };
    }

    // Orders by time descending (newest first), then downloads ascending, then trimmed name by
    // Collator, then hash code. onResultThemes uses it for every list.
    public static final Comparator<ThemePojo> getNewComparator() {
        final Collator sCollator = Collator.getInstance();
        return new Comparator<ThemePojo>() {
            public final int compare(ThemePojo a, ThemePojo b) {


                int result = (a.getTime() > b.getTime() ? -1 : (a.getTime() < b.getTime() ? 1 : 0));
                if (result != 0) return result;

                result = (a.getDownloads() > b.getDownloads() ? 1 : (a.getDownloads() < b.getDownloads() ? -1 : 0));
                if (result != 0) return result;

                result = sCollator.compare(a.getName().trim(), b.getName().trim());
                if (result != 0)
                    return result;

                return a.hashCode() - b.hashCode();
            }
        };
    }

    // Ranks themes by how many of base's tags they share, most first. Example: base tags [A, B], a
    // has only A (score 1), b has A and B (score 2), so the result is 1 and b sorts before a. Ties
    // fall back to newest time, fewer downloads, name, then hash code.
    public static final Comparator<ThemePojo> getRelatedComparator(final ThemePojo base) {
        final Collator sCollator = Collator.getInstance();
        return new Comparator<ThemePojo>() {
            public final int compare(ThemePojo a, ThemePojo b) {

                int score1 = 0, score2 = 0;
                for (String tag : base.getTag()) {
                    if (a.getTag().contains(tag)) score1++;
                    if (b.getTag().contains(tag)) score2++;
                }

                int result = score2 - score1;
                if (result != 0) return result;

                result = (a.getTime() > b.getTime() ? -1 : (a.getTime() < b.getTime() ? 1 : 0));
                if (result != 0) return result;

                result = (a.getDownloads() > b.getDownloads() ? 1 : (a.getDownloads() < b.getDownloads() ? -1 : 0));
                if (result != 0) return result;

                result = sCollator.compare(a.getName().trim(), b.getName().trim());
                if (result != 0)
                    return result;

                return a.hashCode() - b.hashCode();
            }
        };
    }

    // Serialises each theme with toJSonString and keeps the input order, so sorting must happen
    // before this call.
    private ArrayList<String> getItems(List<ThemePojo> mapItems) {
        ArrayList<String> list = new ArrayList<>();
        for (ThemePojo item : mapItems) {
            list.add(item.toJSonString());
        }
        return list;
    }

    // Entry point for loading. Below API 22 it delegates to loadThemesCompat and returns.
    // Otherwise it fires one asynchronous request whose callbacks end in setResult or onError.
    public void loadThemes(final Context context, final IThemeLoadListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            loadThemesCompat(context, listener);
            return;
        }
        // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP cache under the app cache directory.
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        Cache cache = new Cache(context.getCacheDir(), cacheSize);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The header is rewritten on every request, page requests included,
                        // because loadThemesNext reuses this client.
                        Request request = chain.request();
                        // rewrite the request's Cache-Control header; fall back to the cache when offline
                        if (isNetworkAvailable(context))
                            request = request.newBuilder().header("Cache-Control", "public, max-age=" + 600).build();
                        else
                            request = request.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7).build();
                        return chain.proceed(request);
                    }
                })
                .build();

        String domainAdd = Hosts.url("https://s3-ap-southeast-1.amazonaws.com/");
        String urlAdd = Hosts.url("https://s3-ap-southeast-1.amazonaws.com/cmmlauncher/result.json");

        // callbackExecutor hands each Retrofit callback to handler.post, so onResponse and
        // onFailure run on the main looper.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domainAdd)
                .client(okHttpClient)
                .callbackExecutor(handler::post)
                .build();

        IRequestService api = retrofit.create(IRequestService.class);
        api.loadUrl(urlAdd).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {

                    JSONObject resJson = null;
                    if (response.isSuccessful()) {
                        // string() reads and closes the whole body. A body that is not valid JSON
                        // throws here and ends in the "Error in parsing data" branch.
                        resJson = new JSONObject(response.body().string());

                        // "next" lists further page URLs. loopNext has the cache written and
                        // notifies the listener once all pages are merged, so this path returns
                        // before the single-page write. If reading "next" throws, this response is treated as
                        // complete.
                        if (resJson.has("next")) {
                            try {
                                JSONArray nextObjs = resJson.optJSONArray("next");
                                if (nextObjs != null) {
                                    int len = nextObjs.length();
                                    List<String> urls = new ArrayList<>();
                                    for (int i = 0; i < len; i++) {
                                        urls.add(nextObjs.getString(i));
                                    }
                                    loopNext(context, new ArrayList<JSONObject>(), resJson, okHttpClient, urls, 0, listener);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // A non-2xx response, including a cache miss while offline, falls back to
                        // the stored catalogue and never checks for updates.
                        resJson = ThemeUtils.get().readResponse(context);
                    }
                    if (resJson != null) {
                        // Retrofit runs these callbacks on the Android main thread by default, so
                        // the listener is called there. A fresh catalogue is checked and stored.
                        onResultThemes(context, resJson, listener, response.isSuccessful());
                    } else {
                        listener.onError("Error Occured", LocalThemeManager.getInstalled(context));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                try {
                    JSONObject resJson = ThemeUtils.get().readResponse(context);
                    if (resJson != null) {
                        onResultThemes(context, resJson, listener, false);
                    } else {
                        listener.onError("Error Occured", LocalThemeManager.getInstalled(context));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                }
            }
        });
    }

    // Fetches the pages in urls one after another. Each request starts only when the previous one
    // has answered, and position moves forward by one each time. A failed page adds nothing but
    // does not stop the chain. Once position passes the end, the pages are merged and handed to
    // onResultThemes with checking on.
    private void loopNext(Context context, List<JSONObject> result, final JSONObject first, OkHttpClient okHttpClient, List<String> urls, int position, IThemeLoadListener listener) {
        if (position >= urls.size()) {
            try {
                JSONObject resJson = new JSONObject();
                // Launcher and categories come only from the first response. Passing a null to
                // JSONObject.put removes the key, so a missing value stays missing.
                resJson.put("launcher", first.optJSONObject("launcher"));
                resJson.put("categories", first.optJSONArray("categories"));
                JSONArray themes = first.optJSONArray("themes");
                if (themes == null) {
                    themes = new JSONArray();
                }
                // Themes are appended to the first response's own array in page order. Example: 20
                // themes on the first page plus pages of 10 and 5 give 35, and a failed page
                // contributes 0.
                for (JSONObject obj : result) {
                    JSONArray themesNext = obj.optJSONArray("themes");
                    if (themesNext != null) {
                        int len = themesNext.length();
                        for (int i = 0; i < len; i++) {
                            themes.put(themesNext.getJSONObject(i));
                        }
                    }
                }
                resJson.put("themes", themes);

                onResultThemes(context, resJson, listener, true);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
            }
        } else {
            loadThemesNext(context, okHttpClient, urls, position, new IOnResponseListener() {
                @Override
                public void onResult(JSONObject nextResult) {
                    if (nextResult != null)
                        result.add(nextResult);
                    loopNext(context, result, first, okHttpClient, urls, position + 1, listener);
                }
            });
        }
    }

    // Needs a base URL for Retrofit, so it derives one from the page address itself and passes the
    // full address to loadUrl. Sharing okHttpClient keeps the same cache and Cache-Control
    // rewriting.
    private void loadThemesNext(Context context, OkHttpClient okHttpClient, List<String> urls, int position, IOnResponseListener listener) {
        String urlAdd = urls.get(position);
        String domainAdd = getBaseUrl(urlAdd);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domainAdd)
                .client(okHttpClient)
                .callbackExecutor(handler::post)
                .build();

        IRequestService api = retrofit.create(IRequestService.class);
        api.loadUrl(urlAdd).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {

                    // Any non-2xx status, unparsable body or exception becomes onResult(null), so
                    // loopNext always gets exactly one answer per page.
                    if (response.isSuccessful()) {
                        JSONObject resJson = new JSONObject(response.body().string());
                        listener.onResult(resJson);
                    } else {
                        listener.onResult(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The log tag carries the page index, which identifies the failed page.
                Log.e("URL " + position, "Throwable:" + t.getMessage());
                listener.onResult(null);
            }
        });
    }

    // Builds protocol, "://", authority and a trailing slash from a parsable address. On
    // MalformedURLException it splits the text at the first "://" and keeps what comes before the
    // next "/". That fallback result has no trailing slash.
    private static String getBaseUrl(String urlAdd) {
        try {
            URL url = new URL(urlAdd);
            return url.getProtocol() + "://" + url.getAuthority() + "/";
        } catch (MalformedURLException mfe) {
            String urlString = new String(urlAdd);
            int colon = urlString.indexOf("://");
            String protocol = urlString.substring(0, colon);
            String path = "";
            if (colon != -1) {
                int pathStart = colon + 3;
                path = urlString.substring(pathStart);

            }
            String basePath = path;
            int fwdSlash = path.indexOf('/');
            if (fwdSlash != -1) {
                basePath = path.substring(0, fwdSlash);
            }
            return protocol + "://" + basePath;
        }
    }

    // Time in milliseconds of the last successful legacy fetch; it is static, so it is shared
    // across calls. It starts at 0, so the first loadThemesCompat call always goes to the network.
    public static long time = 0;

    public void loadThemesCompat(final Context context, final IThemeLoadListener listener) {
        // Within one hour (3,600,000 ms) of the last successful fetch, the stored catalogue is
        // served without a request. If reading it gives null or throws, the code falls through to
        // the network.
        if (System.currentTimeMillis() - time < DateUtils.HOUR_IN_MILLIS) {
            try {
                JSONObject resJson = ThemeUtils.get().readResponse(context);
                if (resJson != null) {
                    onResultThemes(context, resJson, listener, false);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String urlAdd = Hosts.url("https://s3-ap-southeast-1.amazonaws.com/cmmlauncher/result.json");

        // The callback runs on the worker thread legacyHttpGet starts, so listener calls below are
        // posted to the main-thread handler.
        legacyHttpGet(context, urlAdd, new ApiCallback() {
            @Override
            public void onSuccess(String strResponse) {
                try {
                    // Recorded before parsing, so any body received, parsable or not, starts the
                    // one-hour window.
                    time = System.currentTimeMillis();
                    JSONObject resJson = new JSONObject(strResponse);
                    if (resJson.has("next")) {
                        try {
                            JSONArray nextObjs = resJson.optJSONArray("next");
                            if (nextObjs != null) {
                                int len = nextObjs.length();
                                List<String> urls = new ArrayList<>();
                                for (int i = 0; i < len; i++) {
                                    urls.add(nextObjs.getString(i));
                                }
                                loopNextCompat(context, new ArrayList<JSONObject>(), resJson, urls, 0, listener);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This path saves the catalogue itself and passes false to onResultThemes, so
                    // a legacy load never reports an update and onResultThemes does not write
                    // again.
                    ThemeUtils.get().writeResponse(context, resJson.toString(2));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onResultThemes(context, resJson, listener, false);
                            } catch (JSONException je) {
                                listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                        }
                    });
                }
            }

            @Override
            public void onError() {
                try {
                    // On a failed request the stored catalogue is read on the worker thread, and
                    // only the listener call is posted. If there is no stored copy, or reading it
                    // fails, onError is posted instead.
                    final JSONObject resJson = ThemeUtils.get().readResponse(context);
                    if (resJson != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onResultThemes(context, resJson, listener, false);
                                } catch (JSONException je) {
                                    listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                                }
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                    }
                });
            }
        });
    }

    // Same sequential page walk and merge as loopNext, but each step runs on the worker thread of
    // the previous request. The merged catalogue is saved here before the listener call is posted
    // to the main thread.
    private void loopNextCompat(Context context, List<JSONObject> result, final JSONObject first, List<String> urls, int position, IThemeLoadListener listener) {
        if (position >= urls.size()) {
            try {
                JSONObject resJson = new JSONObject();
                resJson.put("launcher", first.optJSONObject("launcher"));
                resJson.put("categories", first.optJSONArray("categories"));
                JSONArray themes = first.optJSONArray("themes");
                if (themes == null) {
                    themes = new JSONArray();
                }
                for (JSONObject obj : result) {
                    JSONArray themesNext = obj.optJSONArray("themes");
                    if (themesNext != null) {
                        int len = themesNext.length();
                        for (int i = 0; i < len; i++) {
                            themes.put(themesNext.getJSONObject(i));
                        }
                    }
                }
                resJson.put("themes", themes);

                ThemeUtils.get().writeResponse(context, resJson.toString(2));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onResultThemes(context, resJson, listener, false);
                        } catch (JSONException je) {
                            listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("Error in parsing data", LocalThemeManager.getInstalled(context));
                    }
                });
            }
        } else {
            loadThemesNextCompat(context, urls, position, new IOnResponseListener() {
                @Override
                public void onResult(JSONObject nextResult) {
                    if (nextResult != null)
                        result.add(nextResult);
                    loopNextCompat(context, result, first, urls, position + 1, listener);
                }
            });
        }
    }

    // Converts the text of one page into a JSONObject. A parse failure or request error becomes
    // onResult(null), so loopNextCompat always moves on.
    private void loadThemesNextCompat(Context context, List<String> urls, int position, IOnResponseListener listener) {
        String urlAdd = urls.get(position);

        legacyHttpGet(context, urlAdd, new ApiCallback() {
            @Override
            public void onSuccess(String strResponse) {
                try {

                    JSONObject resJson = new JSONObject(strResponse);
                    listener.onResult(resJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(null);
                }
            }

            @Override
            public void onError() {
                listener.onResult(null);
            }
        });
    }

    // Result of legacyHttpGet, delivered on the thread that request started rather than on the
    // main thread.
    interface ApiCallback {
        void onSuccess(String strResponse);

        void onError();
    }

    // Starts one new thread per call, sends a GET and reads the body as UTF-8 text line by line.
    // Each line is given a trailing "\n". An HTTP error status makes getInputStream throw, which
    // reaches onError along with any connection or read failure.
    private static void legacyHttpGet(final Context context, final String link, final ApiCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) new URL(link).openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    InputStream inputStream = connection.getInputStream();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        String strResponse = sb.toString();
                        callback.onSuccess(strResponse);
                    } finally {
                        // The stream is closed even when reading or the callback throws. The
                        // connection itself is not disconnected here.
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError();
                }
            }
        });
        t.start();
    }

    // Bound to the main looper. Retrofit callbacks and every listener call of the legacy path go
    // through it, so results reach the UI thread.
    private Handler handler = new Handler(Looper.getMainLooper());

    // Answer for one extra page: the parsed page, or null when that page could not be fetched or
    // parsed.
    public interface IOnResponseListener {
        public void onResult(JSONObject result);
    }

}
