/*
 * Fetches a remote banner configuration JSON, saves parts of it in the "GameZop" SharedPreferences
 * file, and fills a static banner list that loadBanners later draws from to fill two ImageViews
 * through Glide. loadJSON picks the source: with no network it rebuilds from the JSON saved by an
 * earlier fetch; below API LOLLIPOP_MR1 it reads over HttpURLConnection on a background thread;
 * otherwise it uses Retrofit. Each path picks the "qureka" or "gamezop" section by the stored
 * "isIndia" flag and FullNewsActivity.hasChrome, saves that section's "url", and hands its
 * "banners" array to parseBanner. Banner language comes from "isIndia" and the region code in the
 * stored "userData".
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.utils.Hosts;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GameZopUtils {
    /**
     * Banners from the last parsed array, shared by every caller; parseBanner replaces its
     * contents and loadBanners shuffles it in place, so its order changes on each call.
     */
    private static final List<Banner> bannerList = new ArrayList<>();

    /**
     * Set true once a network fetch starts and cleared when its response, failure or exception
     * handling ends; the offline path only ever sets it false.
     */
    public static boolean isRunning = false;

    /**
     * True when the stored provider is "ALL" or "MOBITECH"; before any fetch has saved
     * "search_provider", the "NONE" default makes this false.
     */
    public static boolean isMobitech(Context context) {
        SEARCH_PROVIDER searchProvider = getSearchProvider(context);
        return searchProvider == SEARCH_PROVIDER.ALL || searchProvider == SEARCH_PROVIDER.MOBITECH;
    }

    /**
     * Same check as isMobitech but for "MEDIANET"; "ALL" makes both true at once.
     */
    public static boolean isMNet(Context context) {
        SEARCH_PROVIDER searchProvider = getSearchProvider(context);
        return searchProvider == SEARCH_PROVIDER.ALL || searchProvider == SEARCH_PROVIDER.MEDIANET;
    }

    /**
     * Matches the stored string case-insensitively, so "medianet" gives MEDIANET, while a missing
     * key or any unknown value gives NONE.
     */
    private static SEARCH_PROVIDER getSearchProvider(Context context) {
        SharedPreferences localPreference = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        String provider = localPreference.getString("search_provider", "NONE");
        if (provider.equalsIgnoreCase("MOBITECH")) {
            return SEARCH_PROVIDER.MOBITECH;
        } else if (provider.equalsIgnoreCase("MEDIANET")) {
            return SEARCH_PROVIDER.MEDIANET;
        } else if (provider.equalsIgnoreCase("ALL")) {
            return SEARCH_PROVIDER.ALL;
        } else {
            return SEARCH_PROVIDER.NONE;
        }
    }

    /**
     * Users outside India get EN; inside India, HI when the stored region code is in the isHindi
     * list, otherwise EN_IN.
     */
    private static LANG getLanguage(Context context) {
        if (isIndian(context)) {
            return isHindi(context) ? LANG.HI : LANG.EN_IN;
        } else {
            return LANG.EN;
        }
    }

    /**
     * Fills smallBanner with at most one ICON banner and largeBanner with at most one LARGE banner
     * in the user's language, then puts drawable resources in whichever slot got nothing.
     */
    public static void loadBanners(ImageView smallBanner, ImageView largeBanner) {
        Context context = smallBanner.getContext().getApplicationContext();
        if (context == null) return;

        LANG lang = getLanguage(context);

        // Hindi users get Indian English banners half of the time
        if (lang == LANG.HI && new Random().nextBoolean()) {
            lang = LANG.EN_IN;
        }

        // Icons add 1 and large banners add 2, each kind once, so a count of 3 means exactly one
        // icon and one large banner were loaded, and the loop stops there.
        int count = 0;
        if (bannerList.size() > 0) {
            Collections.shuffle(bannerList);
            for (Banner banner : GameZopUtils.bannerList) {
                if (banner.lang == lang) {
                    // An icon is taken only while count is even (0 or 2, no icon yet) and a large
                    // banner only while count is below 2 (0 or 1, no large yet). Example: large
                    // first gives 2, then an icon gives 3 and returns; icon first gives 1, then a
                    // large gives 3 and returns. Banners with an empty url are passed over.
                    if (banner.size == SIZE.ICON && !banner.url.isEmpty() && count % 2 == 0) {
                        count++;
                        loadImage(smallBanner, banner.type, banner.url, R.drawable.fab_games_icon);
                        if (count == 3) return;
                    } else if (banner.size == SIZE.LARGE && !banner.url.isEmpty() && count < 2) {
                        count += 2;
                        loadImage(largeBanner, banner.type, banner.url, R.drawable.banner_large);
                        if (count == 3) return;
                    }
                }
            }
        }
        // Only counts 0, 1 and 2 reach here: 0 means nothing matched, so both defaults are shown;
        // 1 means only an icon loaded; 2 means only a large banner loaded.
        if (count == 0) {
            smallBanner.setImageResource(R.drawable.fab_games_icon);
            largeBanner.setImageResource(R.drawable.banner_large);
        } else if (count == 1) {
            largeBanner.setImageResource(R.drawable.banner_large);
        } else {
            smallBanner.setImageResource(R.drawable.fab_games_icon);
        }
    }

    /**
     * GIF banners go through asGif so they animate; the given drawable is shown both when the url
     * is null (fallback) and when loading fails (error).
     */
    private static void loadImage(ImageView view, TYPE type, String url, int errorImageRes) {
        if (type == TYPE.GIF) {
            Glide.with(view).asGif().load(url).apply(new RequestOptions().fallback(errorImageRes).error(errorImageRes)).into(view);
        } else {
            Glide.with(view).load(url).apply(new RequestOptions().fallback(errorImageRes).error(errorImageRes)).into(view);
        }
    }

    /**
     * Clears first, so the list holds only the latest array's banners; an entry missing a required
     * field is skipped alone by the inner catch, and a null array leaves the list empty.
     */
    private static void parseBanner(JSONArray array) {
        try {
            bannerList.clear();
            for (int i = 0, length = array.length(); i < length; ++i) {
                try {
                    Banner banner = new Banner(array.getJSONObject(i));
                    bannerList.add(banner);
                } catch (JSONException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replays the selection on the "json" saved by an earlier online fetch; with none saved, "{}"
     * passes the enable_game check but getJSONObject then throws, and loadJSON's catch clears
     * isRunning.
     */
    private static void loadLocalJSON(Context context) throws Exception {
        String gameJson;
        JSONObject json;
        boolean isGameEnabled;
        boolean isQureka;
        String url;

        SharedPreferences localPreference = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        json = new JSONObject(localPreference.getString("json", "{}"));
        isGameEnabled = json.optBoolean("enable_game", true);
        // Returning here leaves the list and the stored url and isQureka values untouched.
        if (!isGameEnabled) {
            return;
        }

        boolean isIndia = localPreference.getBoolean("isIndia", false);
        gameJson = isIndia ? "qureka" : "gamezop";

        JSONObject jsonObject = json.getJSONObject(gameJson);
        boolean isEnabled = jsonObject.getBoolean("enable");

        // && binds tighter than ||, so this reads (isIndia && !isEnabled) || !hasChrome: an India
        // user with a disabled "qureka" section, or any device failing hasChrome, is moved to
        // "gamezop", and isQureka ends true only for India with "qureka" enabled and hasChrome
        // true.
        if (isIndia && !isEnabled || !FullNewsActivity.hasChrome(context)) {
            isQureka = false;
            gameJson = "gamezop";
            jsonObject = json.getJSONObject(gameJson);
            isEnabled = jsonObject.getBoolean("enable");
        } else isQureka = isIndia;
        url = jsonObject.optString("url", "");
        localPreference.edit()
                .putBoolean("isQureka", isQureka)
                .putString("url", url)
                .apply();

        // The array is read before the enable check, so a section without "banners" throws even
        // when disabled; a disabled section leaves the current list as it was.
        JSONArray array = jsonObject.getJSONArray("banners");
        if (isEnabled) parseBanner(array);
    }

    /**
     * Chooses the offline, legacy or Retrofit path; any exception thrown before the request is
     * queued lands in the outer catch, which clears isRunning.
     */
    static void loadJSON(Context context) {
        try {
            SharedPreferences localPreference = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
            long lastSyncTime = localPreference.getLong("bannerLastCheckTime", 0);
            if (!Utilities.isNetworkAvailable(context)) {
                loadLocalJSON(context);
                isRunning = false;
                return;
            }

            isRunning = true;
            // Below API 22 the legacy thread takes over and isRunning stays true until that
            // thread's finally block.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                loadBannerLegacy(context);
                return;
            }

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .build();
            // The callback executor posts to the main looper, so onResponse and its parseBanner
            // call run on the main thread, where loadBanners reads the list.
            Retrofit retrofit = new Retrofit
                    .Builder()
                    .baseUrl(Hosts.url("https://www.banners.example/"))
                    .client(okHttpClient)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            Crash.API api = retrofit.create(Crash.API.class);
            Call<ResponseBody> call = api.loadBanner();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONObject json;
                    try {
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            json = new JSONObject(body);
                            boolean isGameEnabled = json.optBoolean("enable_game", true);
                            String provider = json.optString("search_provider", "NONE");

                            // Saved before the enable_game check, so the search provider flags
                            // update even when games are turned off.
                            localPreference.edit().putString("search_provider", provider).apply();

                            // With games off, the stored banners become "[]" and enable and
                            // isQureka become false; "feed" falls back to 6 when the response
                            // lacks it.
                            if (!isGameEnabled) {
                                localPreference.edit()
                                        .putBoolean("enable", false)
                                        .putLong("bannerLastCheckTime", System.currentTimeMillis())
                                        .putString("banners", "[]")
                                        .putBoolean("isQureka", false)
                                        .putInt("feed", json.optInt("feed", 6))
                                        .apply();
                            } else {
                                boolean isIndia = localPreference.getBoolean("isIndia", false);
                                String gameJson = isIndia ? "qureka" : "gamezop";

                                JSONObject jsonObject = json.getJSONObject(gameJson);
                                boolean isEnabled = jsonObject.getBoolean("enable");

                                boolean isQureka;
                                if (isIndia && !isEnabled || !FullNewsActivity.hasChrome(context)) {
                                    isQureka = false;
                                    gameJson = "gamezop";
                                    jsonObject = json.getJSONObject(gameJson);
                                    isEnabled = jsonObject.getBoolean("enable");
                                } else isQureka = isIndia;

                                String url = jsonObject.optString("url", "");

                                JSONArray array = jsonObject.getJSONArray("banners");

                                // The whole response is kept under "json" so loadLocalJSON can
                                // redo the section choice later without the network.
                                localPreference.edit()
                                        .putBoolean("enable", isEnabled)
                                        .putLong("bannerLastCheckTime", System.currentTimeMillis())
                                        .putString("banners", array.toString())
                                        .putString("json", json.toString())
                                        .putString("url", url)
                                        .putBoolean("isQureka", isQureka)
                                        .putInt("feed", json.optInt("feed", 6))
                                        .apply();
                                parseBanner(array);
                            }

                            // Runs for both the enabled and disabled branches, but only on a
                            // successful response; a missing "apis" stores an empty string.
                            context.getSharedPreferences("_weather", Context.MODE_PRIVATE).edit().putString("APIS_VALUE", json.optString("apis", "")).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached after a non-success status and after any parse error as well, since
                    // both catches fall through to here.
                    isRunning = false;
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    isRunning = false;
                }
            });
        } catch (Exception e) {
            isRunning = false;
        }
    }

    /**
     * Reads the "isIndia" flag, false until something else stores it.
     */
    private static boolean isIndian(Context context) {
        return context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getBoolean("isIndia", false);
    }

    /**
     * Requires both the stored "isQureka" flag and a true hasChrome result.
     */
    private static boolean isQureka(Context context) {
        return context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getBoolean("isQureka", false) && FullNewsActivity.hasChrome(context);
    }

    /**
     * Reads "region_code" from the stored "userData" JSON and matches it exactly, case included,
     * against the listed codes; a missing key or unparsable data throws, is caught, and yields
     * false.
     */
    private static boolean isHindi(Context context) {
        final String[] HINDI_STATES = {"DL", "MP", "UP", "BR", "OR", "HR", "PB", "RJ", "UK", "CH", "CG", "GJ"};
        String regionCode;
        try {
            SharedPreferences preferences = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
            String userString = preferences.getString("userData", "{}");
            JSONObject jsonObject = new JSONObject(userString);
            regionCode = jsonObject.getString("region_code");
            return Arrays.asList(HINDI_STATES).contains(regionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Repeats the Retrofit path's logic on a new thread, except that it returns early when games
     * are off and does not write the "apis" value.
     */
    private static void loadBannerLegacy(Context context) {
        new Thread(() -> {
            InputStream inputStream = null;
            boolean isGameEnabled;
            boolean isQureka;
            String gameJson;
            JSONObject json;
            try {
                URL url = new URL(Hosts.url("https://www.banners.example//banners/newbanner.json"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // HttpURLConnection throws here for error statuses, so the catch below runs and
                // nothing is stored.
                inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, Charset.forName("UTF-8")));

                String line;
                StringBuilder result = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                String jString = result.toString();

                SharedPreferences localPreference = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
                json = new JSONObject(jString);

                String provider = json.optString("search_provider", "NONE");
                localPreference.edit().putString("search_provider", provider).apply();

                isGameEnabled = json.optBoolean("enable_game", true);
                if (!isGameEnabled) {
                    localPreference.edit()
                            .putBoolean("enable", false)
                            .putLong("bannerLastCheckTime", System.currentTimeMillis())
                            .putString("banners", "[]")
                            .putBoolean("isQureka", false)
                            .putInt("feed", json.optInt("feed", 6))
                            .apply();
                    // The return still runs the finally block, which closes the stream and clears
                    // isRunning.
                    return;
                }

                boolean isIndia = localPreference.getBoolean("isIndia", false);
                gameJson = isIndia ? "qureka" : "gamezop";

                JSONObject jsonObject = json.getJSONObject(gameJson);
                boolean isEnabled = jsonObject.getBoolean("enable");

                if (isIndia && !isEnabled || !FullNewsActivity.hasChrome(context)) {
                    isQureka = false;
                    gameJson = "gamezop";
                    jsonObject = json.getJSONObject(gameJson);
                    isEnabled = jsonObject.getBoolean("enable");
                } else isQureka = isIndia;
                String gameUrl = jsonObject.optString("url", "");

                JSONArray array = jsonObject.getJSONArray("banners");

                localPreference.edit()
                        .putBoolean("enable", isEnabled)
                        .putBoolean("isQureka", isQureka)
                        .putString("url", gameUrl)
                        .putLong("bannerLastCheckTime", System.currentTimeMillis())
                        .putString("banners", array.toString())
                        .putString("json", json.toString())
                        .putInt("feed", json.optInt("feed", 6))
                        .apply();

                // Parsed on the main thread, where loadBanners reads the list.
                new Handler(Looper.getMainLooper()).post(() -> parseBanner(array));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isRunning = false;
            }
        }).start();
    }

    /**
     * One banner entry; toString omits the url.
     */
    private static class Banner {
        String url;
        LANG lang;
        TYPE type;
        SIZE size;

        /**
         * All four keys are required, and a missing one throws JSONException, which parseBanner
         * uses to skip the entry. "en" gives EN, "hi" gives HI, and any other lang such as "ta"
         * gives EN_IN; only "gif" gives GIF. Size matches case-sensitively, so "small" and "icon"
         * map over while "large", "Icon" or anything else give LARGE.
         */
        private Banner(JSONObject jsonObject) throws JSONException {
            url = jsonObject.getString("url");

            String l = jsonObject.getString("lang");
            String t = jsonObject.getString("type");

            lang = l.equalsIgnoreCase("en") ? LANG.EN : l.equalsIgnoreCase("hi") ? LANG.HI : LANG.EN_IN;
            type = t.equalsIgnoreCase("gif") ? TYPE.GIF : TYPE.STATIC;
            size = jsonObject.getString("size").equals("small") ? SIZE.SMALL : jsonObject.getString("size").equals("icon") ? SIZE.ICON : SIZE.LARGE;
        }

        @Override
        public String toString() {
            return "{" + "size:" + size.name() + " type:" + type.name() + " lang:" + lang.name() + "}";
        }
    }

    /**
     * Banner parsing and getLanguage produce only EN, EN_IN and HI.
     */
    public enum LANG {EN, EN_IN, HI, OT, ALL, ID}

    public enum TYPE {STATIC, GIF}

    public enum SIZE {LARGE, SMALL, ICON}

    /**
     * NONE is what getSearchProvider returns for a missing or unknown stored value.
     */
    public enum SEARCH_PROVIDER {NONE, MOBITECH, MEDIANET, ALL}
}
