/*
 * Base client for a news and trends service that holds back every request until the user's
 * identity and locale are known. initApplication reads the user agent and advertising id on a
 * background task, then hands the resulting id to init on the main thread. init fills context,
 * userId, country, locale, language and the personalization flag, then runs any queued requests.
 * The public request methods wrap their work in Runnables given to waitUntilLoadFinished, which
 * queues them while context is still null and runs them at once afterwards. Subclasses do the
 * fetching through the abstract methods and report back through ResponseCallback.
 */
package com.welrovan.smart.android.news.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welrovan.smart.android.news.model.ContentType;
import com.welrovan.smart.android.news.model.Document;
import com.welrovan.smart.android.news.model.Trending;
import com.welrovan.smart.android.news.utils.NewsUtils;
import com.welrovan.smart.android.utils.Hosts;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public abstract class MobiTechInterface {

    /**
     * Inserted as a path segment of every search URL built by getCmmSearchUrl.
     */
    final static String PUBLISHER_KEY = "YOUR_PUBLISHER_KEY";
    final static long YEAR_IN_MILLISECONDS = 31536000000L;
    /**
     * Passed as documentsLimit by getOrganicContent and getMixedContent(String, ResponseCallback).
     */
    public static final int DOCUMENTS_DEFAULT_LIMIT = 3;
    /**
     * Stays null until init runs; waitUntilLoadFinished treats null as not ready and queues
     * requests.
     */
    protected Context context;
    /**
     * Set by init from the background result: the advertising id, a time-based UUID when ad
     * tracking is limited, or "" if the lookup threw.
     */
    protected String userId = null;
    protected String userAgent;
    /**
     * Holds the advertising id only when ad tracking is not limited, otherwise null.
     */
    protected String googleUserId = null;
    protected String country = "";
    protected String locale = "";
    protected String language = "en";
    /**
     * True only when the stored "trend_personlized" preference (default true) is on and userId is
     * non-null; it decides whether search URLs carry user_id.
     */
    protected boolean isPersonlized = false;

    /**
     * Requests made before init; init runs them in insertion order and then clears the list.
     */
    protected ArrayList<Runnable> mPendingRunnables = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Width and height arrive null when no context was available; the public wrappers below pass
     * ORGANIC or PROMOTED as contentType.
     */
    protected abstract void getMixedContent(ContentType contentType, Integer imageWidth, Integer imageHeight, String searchQuery,
                                            String categories, Integer documentsLimit, final ResponseCallback<List<Document>> contentCallback);

    public abstract void deleteKeyword(String keyword);

    protected abstract void managePersonalized(boolean set, final ResponseCallback<Boolean> contentCallback);

    protected abstract void loadTrendingKeywords(ResponseCallback<List<Trending>> trendingCallback);

    public abstract void click(String url);

    /**
     * Builds a search URL and adds user_id only when personalized. The query is appended as given,
     * so "cats" without personalization gives a URL ending in "?q=cats". The text then goes
     * through Hosts.url before parsing.
     */
    public Uri getCmmSearchUrl(String query) {
        if (isPersonlized) {
            query = "https://trends.search-hub.co/v1/search/" + PUBLISHER_KEY + "?user_id=" + userId + "&q=" + query;
        } else {
            query = "https://trends.search-hub.co/v1/search/" + PUBLISHER_KEY + "?q=" + query;
        }
        return Uri.parse(Hosts.url(query));
    }

    protected static String getBaseUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            return url.getProtocol() + "://" + url.getAuthority() + "/";
        } catch (MalformedURLException ex) {
            // look for the http in the url string; without one the base URL takes https.
            int tail = urlStr.indexOf("://");

            String protocol;
            if (tail != -1) {
                protocol = urlStr.substring(0, tail);
                // Skip past the "://" separator itself.
                tail = tail + 3;
            } else {
                protocol = "https";
                tail = 0;
            }
            urlStr = urlStr.substring(tail);
            // strip off everything to the right of the slash.
            int slash = urlStr.indexOf('/');
            if (slash != -1) {
                urlStr = urlStr.substring(0, slash);
            }
            return protocol + "://" + urlStr;
        }
    }

    /**
     * Clears any queued requests first, then resolves the user id off the main thread. init only
     * runs from onPostExecute, so requests issued in the meantime stay queued.
     */
    public void initApplication(final Context context) {
        mPendingRunnables.clear();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // getDefaultUserAgent can throw; the JVM "http.agent" property is then the
                    // fallback.
                    userAgent = WebSettings.getDefaultUserAgent(context);
                }
                catch (Exception e) {
                    userAgent = null;
                }
                if(userAgent == null) {
                    try {
                        userAgent = System.getProperty("http.agent");
                    } catch (SecurityException exc) {
                        //  ignore, let it be null
                    }
                }
                try {
                    // The advertising id lookup blocks, which is why it sits in doInBackground
                    // rather than on the main thread.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (idInfo.isLimitAdTrackingEnabled()) {
                        googleUserId = null;
                        // With tracking limited, a UUID built from the current time serves as the
                        // user id, so each start yields a new id while googleUserId stays null.
                        return new UUID(System.currentTimeMillis(), System.currentTimeMillis() * 2).toString();
                    } else {
                        googleUserId = idInfo.getId();
                        return idInfo.getId();
                    }
                } catch (Exception e) {
                    // A failure gives "", which is non-null, so init can still turn
                    // personalization on.
                    return "";
                }
            }

            /**
             * <p>Runs on the UI thread after {@link #doInBackground}. The
             * specified result is the value returned by {@link #doInBackground}.</p>
             *
             * <p>This method won't be invoked if the task was cancelled.</p>
             *
             * @param s The result of the operation computed by {@link #doInBackground}.
             * @see #onPreExecute
             * @see #doInBackground
             * @see #onCancelled(Object)
             */
            @Override
            protected void onPostExecute(String s) {
                init(context, s);
            }
        }.execute();
    }

    public boolean isPersonalized() {
        return isPersonlized;
    }

    /**
     * Runs the load on the calling thread when init has already set the context; otherwise it
     * keeps the load for init to run.
     */
    protected void waitUntilLoadFinished(Runnable load) {
        if (context == null) {
            mPendingRunnables.add(load);
        } else {
            load.run();
        }
    }

    /**
     * The fields are filled before the queued runnables run, because those runnables read context
     * and the locale values.
     */
    protected void init(Context context, String userId) {
        this.context = context;
        this.userId = userId;
        country = NewsUtils.getUserCountryByCellularNetwork(context);
        Log.e("USER ID", userId + " \n" + googleUserId + " country:" + country);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Gives a tag such as "en-US".
            locale = Locale.getDefault().toLanguageTag();
        } else {
            // Gives a form such as "en_US". A bare language like "fr" gets the country appended,
            // so "fr" becomes "fr_FR" when country is "FR".
            locale = Locale.getDefault().toString();
            if (locale.length() <= 2) {
                locale = locale + "_" + country;
            }
        }
        try {
            // Only an underscore-separated locale changes language: "en_US" sets "en", and other
            // forms keep the current value.
            if (locale.contains("_")) {
                language = locale.split("_")[0];
            }
        } catch (Exception e) {
        }
        isPersonlized = context.getSharedPreferences("_search", Context.MODE_PRIVATE).getBoolean("trend_personlized", true) && userId != null;
        for (Runnable pendingRunnable : mPendingRunnables) {
            pendingRunnable.run();
        }
        mPendingRunnables.clear();
    }

    /**
     * Loads ORGANIC content sized to the screen. Width is the display width in pixels and height
     * is 52 percent of it, so 1080 gives 561 after the cast truncates 561.6.
     */
    public void getOrganicContent(final String categories, final ResponseCallback<List<Document>> contentCallback) {
        waitUntilLoadFinished(new Runnable() {
            @Override
            public void run() {
                Integer width;
                Integer height;
                if (context != null) {
                    width = context.getResources().getDisplayMetrics().widthPixels;
                    height = (int) (width * 0.52f);
                } else {
                    width = null;
                    height = null;
                }
                getMixedContent(ContentType.ORGANIC, width, height, null, categories, DOCUMENTS_DEFAULT_LIMIT, contentCallback);
            }
        });


    }

    /**
     * Same as getOrganicContent, but asks for PROMOTED content.
     */
    public void getMixedContent(final String categories, final ResponseCallback<List<Document>> contentCallback) {
        waitUntilLoadFinished(new Runnable() {
            @Override
            public void run() {
                Integer width;
                Integer height;
                if (context != null) {
                    width = context.getResources().getDisplayMetrics().widthPixels;
                    height = (int) (width * 0.52f);
                } else {
                    width = null;
                    height = null;
                }
                getMixedContent(ContentType.PROMOTED, width, height, null, categories, DOCUMENTS_DEFAULT_LIMIT, contentCallback);
            }
        });
    }

    /**
     * Defers loadTrendingKeywords until init has run.
     */
    public void getTrendingKeywords(final ResponseCallback<List<Trending>> trendingCallback) {
        waitUntilLoadFinished(new Runnable() {
            @Override
            public void run() {
                loadTrendingKeywords(trendingCallback);
            }
        });

    }

    /**
     * Saves the choice in the "_search" preferences and updates the flag at once. Unlike init, it
     * does not check userId, and it returns the value passed in.
     */
    public boolean managePersonalized(Context context, boolean personalized) {
        context.getSharedPreferences("_search", Context.MODE_PRIVATE).edit().putBoolean("trend_personlized", personalized).apply();
        isPersonlized = personalized;
        return isPersonlized;
    }


    /**
     * Reports whether any network looks connected, with a different check per API level. A null
     * context, a missing service or any exception yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities networkCapabilities = connectivityManager
                        .getNetworkCapabilities(connectivityManager.getActiveNetwork());

                if (networkCapabilities != null) {
                    // Only cellular, Wi-Fi or Ethernet count; other transports and null
                    // capabilities fall through to false.
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Before M, any connected network among all networks is enough.
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    if (network != null && connectivityManager.getNetworkInfo(network).isConnected()) {
                        return true;
                    }
                }
            } else {
                // On the oldest path, any CONNECTED network counts, then the active network is
                // checked last.
                NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                for (int i = 0; i < allNetworkInfo.length; i++) {
                    if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.isConnected()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception exc) {
            return false;
        }
    }
}
