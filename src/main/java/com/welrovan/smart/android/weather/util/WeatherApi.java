/*
 * Fetches current weather for a position, caches the raw JSON and fetch time in the "_weather"
 * shared preferences, and turns cached or fresh data into a WeatherResult with an icon name.
 * loadCurrentWeather resolves coordinates and passes them to loadWeather. loadWeather uses
 * distance moved, cache age and connectivity to decide whether the cache may be served, then calls
 * getOpenCurrentWeather. That method either replays the cached JSON or picks a key from a
 * Base64-encoded configuration list and calls one of two hosts, through Retrofit or, before
 * Lollipop, a plain background thread. The static loadedAPI flag limits the configuration refetch
 * done through loadApiWeather and getApiKey to one per loadWeather call.
 */
package com.welrovan.smart.android.weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.model.WeatherResult;
import com.welrovan.smart.android.weather.open.CurrentWeather;
import com.welrovan.smart.android.weather.open.Weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class WeatherApi {

    /**
     * Bound to the main looper. It serves as Retrofit's callback executor and as the target of the
     * legacy path's posts, so network results reach listeners on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * No converter factory is added, so service methods can only return ResponseBody, which is
     * parsed by hand. Callbacks arrive on the main thread.
     */
    private static Retrofit createRetrofit(Context context, String baseUrl) {
        // A new client is built on every call, with default settings and no interceptors.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        OkHttpClient mOkHttpClient = httpClient.build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .callbackExecutor(handler::post)
                .build();
    }

    /**
     * Same as createRetrofit, except that the interceptor adds the rapid host and key headers to
     * every request made through the returned instance.
     */
    private static Retrofit createRetrofitHeader(Context context, String baseUrl,String key) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new RequestHeaderParamsInterceptor(key));
        OkHttpClient mOkHttpClient = httpClient.build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .callbackExecutor(handler::post)
                .build();
    }

    /**
     * OPEN is the only constant, and every result built here is tagged with it.
     */
    public enum API {OPEN}

    /**
     * Checks in order: no service gives false. On M and later, the active network's capabilities
     * must include cellular, Wi-Fi or Ethernet transport. On Lollipop to M, any connected network
     * is enough. Older releases scan every NetworkInfo and then the active one. Any exception, for
     * example a missing permission, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When there is no active network, the capabilities are null, the branch is
                // skipped and the method falls through to the final false.
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (nc != null) {
                    return (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Returns true at the first connected network. If none is connected, control
                // reaches the final false.
                for (Network network : connectivityManager.getAllNetworks()) {
                    if (network != null) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo.isConnected()) {
                            return true;
                        }
                    }
                }
            } else {
                for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
                // Only reached when no entry in the full scan reported CONNECTED, so this is a
                // second check on the active network alone.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isConnected();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Receives the result of loadWeather and setCacheData. The temperature is a Celsius string
     * ending in a degree sign, icon is the name chosen by getOpenWatherTag, and isCache is true
     * when the data was served from stored JSON.
     */
    public interface WeatherListener {
        void onResponse(WeatherResult response, String temperature, String icon, WeatherApi.API api, boolean isCache);

        /**
         * The message is often an empty string, so callers should not rely on its text.
         */
        void onError(String message);
    }

    /**
     * Internal hop between getOpenCurrentWeather and loadWeather. It carries the parsed response
     * and whether it came from stored JSON.
     */
    public interface CurrentWeatherListener {
        void onResponse(CurrentWeather response, boolean isCache);

        void onError(String message);
    }

    /**
     * Tries among older methods to get the last best location
     *
     * @param context context
     * @return a location object containing the current location, or null if the location
     * can not be found.
     */
    public static Location getLastBestLocation(Context context) {
        // Returns null when both the GPS and network providers are disabled. If only one is
        // enabled, its fix is still compared against the other provider's last known fix.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!(isGPSEnabled || isNetworkEnabled)) {
            return null;
        }

        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // A missing fix counts as time 0, so any real fix beats it.
        long gpsTime = locationGPS != null ? locationGPS.getTime() : 0;
        long netTime = locationNet != null ? locationNet.getTime() : 0;
        // GPS wins only when its time is strictly newer. Ties go to the network fix, and so does
        // the case where both fixes are missing, which yields null. Example: gpsTime 1000 and
        // netTime 900 gives a difference of 100, so the GPS fix is returned. Equal times return
        // the network fix.
        return 0 < gpsTime - netTime ? locationGPS : locationNet;
    }

    /**
     * Maps integer codes to entries of a fixed icon-name table by index. For example, code 40
     * returns iconNames[7], "weather_icon_rain". Codes not listed, such as 48, fall back to index
     * 0.
     */
    public static String getYahooWatherTag(int code) {
        String[] iconNames = new String[]{
                "weather_icon_cloudless",
                "weather_icon_cloudy_night",
                "weather_icon_cloudy",
                "weather_icon_fog",
                "weather_icon_foggy_night",
                "weather_icon_hurricane",
                "weather_icon_overcast",
                "weather_icon_rain",
                "weather_icon_sand_storm",
                "weather_icon_sleet",
                "weather_icon_snow",
                "weather_icon_sunny",
                "weather_icon_thundershower"
        };
        switch (code) {
            case 3:
            case 4:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
                return iconNames[12];
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 18:
            case 35:
            case 42:
                return iconNames[9];
            case 9:
            case 11:
            case 12:
            case 40:
                return iconNames[7];
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 25:
            case 41:
            case 43:
            case 46:
                return iconNames[10];
            case 19:
            case 20:
            case 21:
            case 22:
                return iconNames[3];
            case 23:
            case 24:
                return iconNames[8];
            case 26:
            case 27:
            case 28:
            case 30:
            case 44:
                return iconNames[2];
            case 29:
            case 33:
                return iconNames[1];
            case 32:
            case 34:
            case 36:
                return iconNames[11];
            case 2:
                return iconNames[5];
            // Codes 0 and 1 share index 8 with codes 23 and 24.
            case 0:
            case 1:
                return iconNames[8];
            case 31:
                return iconNames[0];
        }
        // Reached for every code the switch does not list. It gives the same entry as case 31.
        return iconNames[0];
    }

    /**
     * Uses the same icon table as getYahooWatherTag. The code is the weather id from the
     * current-weather response, and isNight selects the night variant where one exists. Example:
     * id 803 at night falls in the 802–899 range and returns iconNames[1],
     * "weather_icon_cloudy_night".
     */
    public static String getOpenWatherTag(long code, boolean isNight) {
        String[] iconNames = new String[]{
                "weather_icon_cloudless",
                "weather_icon_cloudy_night",
                "weather_icon_cloudy",
                "weather_icon_fog",
                "weather_icon_foggy_night",
                "weather_icon_hurricane",
                "weather_icon_overcast",
                "weather_icon_rain",
                "weather_icon_sand_storm",
                "weather_icon_sleet",
                "weather_icon_snow",
                "weather_icon_sunny",
                "weather_icon_thundershower"
        };

        // Id ranges: 2xx thunder, 300–599 rain, 600–610 snow, 611–699 sleet, 7xx fog, 800 clear,
        // 801 a few clouds, 802–899 clouds, 902 hurricane, other 9xx as clouds. Day and night
        // variants apply where given, and unmatched ids fall back to index 0.
        if (code >= 200 && code < 300)
            return iconNames[12];
        if (code >= 300 && code < 600)
            return iconNames[7];
        if (code >= 600 && code < 611)
            return iconNames[10];
        if (code >= 611 && code < 700)
            return iconNames[9];
        if (code >= 700 && code < 800)
            return !isNight ? iconNames[3] : iconNames[4];
        if (code == 800)
            return !isNight ? iconNames[11] : iconNames[0];
        if (code == 801)
            return !isNight ? iconNames[0] : iconNames[6];
        if (code > 801 && code < 900)
            return !isNight ? iconNames[2] : iconNames[1];
        // This check must come before the 900–999 range test, which would otherwise catch 902 and
        // return a cloud icon.
        if (902 == code)
            return iconNames[5];
        if (code >= 900 && code < 1000)
            return !isNight ? iconNames[2] : iconNames[1];

        // Reached for ids below 200 and for 1000 and above.
        return iconNames[0];
    }


    /**
     * Multiplies each coordinate difference by a latitude-dependent factor and takes the Euclidean
     * norm. Both factors are evaluated at lat1. Example: lat1 0, lat2 0.01 and equal longitudes
     * give 0.01 × 110579.26, about 1105.8, which is over the 1000 threshold in loadWeather.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = (lat1 - lat2) * distPerLat(lat1);
        double dLng = (lng1 - lng2) * distPerLng(lat1);

        return Math.sqrt(dLat * dLat + dLng * dLng);
    }

    /**
     * A quartic polynomial in latitude that scales the longitude difference. At latitude 0 it
     * yields its constant term, 111301.967182595.
     */
    private static double distPerLng(double lat) {
        return 0.0003121092 * Math.pow(lat, 4)
                + 0.0101182384 * Math.pow(lat, 3)
                + -17.2385140059 * lat * lat
                + 5.5485277537 * lat + 111301.967182595;
    }

    /**
     * A quartic polynomial in latitude that scales the latitude difference. At latitude 0 it
     * yields 110579.25662316.
     */
    private static double distPerLat(double lat) {
        return -0.000000487305676 * Math.pow(lat, 4)
                + -0.0033668574 * Math.pow(lat, 3)
                + 0.4601181791 * lat * lat
                + -1.4558127346 * lat + 110579.25662316;
    }

    /**
     * The api and isThreaded parameters are passed in but are not read in this method. Coordinates
     * go straight to getOpenCurrentWeather, and the listener receives either a mapped
     * WeatherResult or an error.
     */
    public static void loadWeather(final Context context, final API api, final boolean isThreaded, final boolean isForced, double latitue, double longitude, final WeatherListener listener) {
        SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
        long lastUpdate = cp.getLong("last_update", 0);
        // Stored as floats and widened here. A default of 0 marks "never stored".
        double oldLatitude = cp.getFloat("latitude", 0);
        double oldLongitude = cp.getFloat("longitude", 0);

        double distanceMoved;
        // If either stored coordinate is exactly 0, the position is treated as unknown.
        if (oldLatitude != 0 && oldLongitude != 0) {
            distanceMoved = distance(oldLatitude, oldLongitude, latitue, longitude);
        } else {
            // A distance of 1 falls into the smallest band below, so with no stored position the
            // cache window is 180 minutes.
            distanceMoved = 1;
        }
        int updateDurationMinutes;
        if (isForced) {
            updateDurationMinutes = 0;
        } else {
            // Example: moving 1105.8 gives 120 minutes, moving 6000 gives 60, and moving 500 gives
            // 180. Larger moves shorten the time the cache stays valid.
            if (distanceMoved > 5000) {
                updateDurationMinutes = 60;
            } else if (distanceMoved > 1000) {
                updateDurationMinutes = 120;
            } else {
                updateDurationMinutes = 180;
            }
        }
        // The minutes are scaled here by 60 * 1000: 120 gives
        // 7,200,000 ms, which is two hours. The cache is served when the network is down or when
        // the last successful fetch is younger than that span. With isForced the span is 0, so
        // only being offline serves the cache.
        boolean isQuickUpdate = !isNetworkAvailable(context) || (System.currentTimeMillis() - lastUpdate < updateDurationMinutes * DateUtils.MINUTE_IN_MILLIS);
        // Resets the shared flag before each load so that this load chain may refetch
        // configuration once.
        loadedAPI=false;
        getOpenCurrentWeather(context, isQuickUpdate, latitue, longitude, new CurrentWeatherListener() {
            @Override
            public void onResponse(CurrentWeather currentWeather, boolean isCache) {
                if (currentWeather != null) {
                    try {
                        // An empty weather list cannot be mapped, because getWeatherOpen reads
                        // element 0, so it is reported as an error.
                        if(currentWeather.getWeather().size() <=0){
                            listener.onError("");
                            return;
                        }
                        Weather weather = currentWeather.getWeather().get(0);
                        // Sunrise and sunset come from the response and are compared with the
                        // current time in epoch seconds.
                        long sunsetSeconds = currentWeather.getSys().getSunset();
                        long sunriseSeconds = currentWeather.getSys().getSunrise();
                        long currentSeconds = System.currentTimeMillis() / 1000;
                        // Night is at or after sunset, or at or before sunrise. Example: sunrise
                        // 1000, sunset 5000 and now 3000 give day, while now 5000 gives night.
                        boolean isNight = currentSeconds >= sunsetSeconds || currentSeconds <= sunriseSeconds;
                        // Requests ask for imperial units, so the Fahrenheit value is converted
                        // here. Example: 68 gives (68 − 32) × 5 / 9 = 20.0, which is sent as
                        // "20.0°C".
                        double temp = (currentWeather.getMain().getTemp() - 32) * 5 / 9;
                        String code = getOpenWatherTag(weather.getId(), isNight);
                        listener.onResponse(getWeatherOpen(context, currentWeather, code, isNight), temp + "\u00b0C", code, WeatherApi.API.OPEN, isCache);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception during mapping, such as a missing nested object, ends as
                        // an empty-message error.
                        listener.onError("");
                    }
                } else {
                    listener.onError("");
                }
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }
        });
    }

    /**
     * The api parameter is forwarded to loadWeather. tryToTriggerWorker is passed as loadWeather's
     * isForced, so true makes the cache window zero.
     */
    public static void loadCurrentWeather(final Context context, final WeatherApi.API api, final boolean isThreaded, final boolean tryToTriggerWorker, final WeatherApi.WeatherListener listener) {
        Location location = getLastBestLocation(context);
        // A threaded caller without a fix gets an error at once. Other callers fall back to the
        // stored position.
        if (location == null && isThreaded) {
            listener.onError("");
            return;
        }
        double latitude;
        double longitude;
        if(location==null){
            SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
            // If nothing was ever stored, these are 0, and the request is made for latitude 0 and
            // longitude 0.
            latitude = cp.getFloat("latitude", 0);
            longitude = cp.getFloat("longitude",  0);
        }else{
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        loadWeather(context, api, isThreaded, tryToTriggerWorker, latitude, longitude, listener);
    }

    /**
     * Used by legacyHttpGet. Both methods are called on its background thread, not the main
     * thread.
     */
    interface ApiCallback {
        void onSuccess(String response);

        void onError();
    }


    /**
     * Static, so it is shared by every load in the process. loadWeather clears it and
     * loadApiWeather sets it. Once set, the fallback branches in getOpenCurrentWeather use the
     * built-in key instead of fetching configuration again.
     */
    static boolean loadedAPI;

    /**
     * Signals only that the fetch has finished, whether it succeeded or failed.
     */
    private interface ApiKeyCallback {
        void onApiLoaded();
    }

    /**
     * Fetches the configuration JSON and stores its "apis" string under APIS_VALUE. The callback
     * is invoked on success, on a malformed body, on an HTTP error and on failure, so the chain
     * always moves on to the weather request.
     */
    private static void getApiKey(Context context, ApiKeyCallback callback) {
        final SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The empty key makes legacyHttpGet skip the rapid headers. The callback then runs on
            // the background thread, not through the handler.
            legacyHttpGet(Hosts.url("https://www.weather-config.example/banners/newbanner.json"), "", new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Overwrites any previous value. A body without "apis" throws
                        // JSONException and leaves the old value in place.
                        cp.edit().putString("APIS_VALUE", jsonObject.getString("apis")).apply();
                        callback.onApiLoaded();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onApiLoaded();
                    }
                }

                @Override
                public void onError() {
                    callback.onApiLoaded();
                }
            });
            return;
        }
        // On Lollipop and later the request goes through Retrofit, so the callbacks below run on
        // the main thread.
        Retrofit retrofit = createRetrofit(context, Hosts.url("https://www.weather-config.example"));
        APIService request = retrofit.create(APIService.class);
        Call<ResponseBody> call = request.getApi();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        try {
                            // A JSON error is caught inside, so onApiLoaded still runs once at the
                            // following line. An IOException from reading the body is handled by
                            // the outer catch.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            cp.edit().putString("APIS_VALUE", jsonObject.getString("apis")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onApiLoaded();
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onApiLoaded();
                    }
                } else {
                    callback.onApiLoaded();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure also continues the chain, and getOpenCurrentWeather then
                // works with whatever APIS_VALUE holds.
                callback.onApiLoaded();
            }
        });
    }

    /**
     * The isCache parameter means "serve stored JSON if possible". It is true when offline or when
     * the cache is still within its window.
     */
    private static void getOpenCurrentWeather(final Context context, final boolean isCache, final double latitude, final double longitude, final CurrentWeatherListener listener) {
        // The built-in key. It stays in use only when configuration cannot supply one after the
        // single refetch.
        String api_key = "YOUR_RAPIDAPI_KEY";
        boolean useRapid;
        final SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);

        // If the cached string is missing, does not parse, or parses to null, control falls
        // through to a network request.
        if (isCache) {
            String cachedJson = cp.getString("open_json", null);
            if (cachedJson != null) {
                try {
                    CurrentWeather weatherResponse = new Gson().fromJson(cachedJson, CurrentWeather.class);
                    if (weatherResponse != null) {
                        listener.onResponse(weatherResponse, true);
                        return;
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        // Holds a Base64 string that decodes to a JSON array of objects with an "api" string and a
        // "rapid" boolean.
        String apis = cp.getString("APIS_VALUE", "");
        // On the pass after a configuration fetch, a value still empty is handled below like a bad
        // one, so the request goes on with the built-in key.
        if (apis != null && apis.isEmpty() && !loadedAPI) {
            // loadApiWeather sets loadedAPI, refetches configuration, and then calls this method
            // again with the same arguments. On that pass this check is false.
            loadApiWeather(context, isCache, latitude, longitude, listener);
            return;
        }
        try {
            // Invalid Base64 or invalid JSON throws, and the catch below handles it the same way
            // as an empty list.
            String decoded = new String(Base64.decode(apis, Base64.DEFAULT));
            JSONArray jsonArray = new JSONArray(decoded);
            int size = jsonArray.length();
            JSONObject jsonObject=null;
            if (size == 1) {
                jsonObject = jsonArray.getJSONObject(0);
            } else if (size > 1) {
                // With several entries, each request picks one uniformly. Example: size 3 makes
                // nextInt(3) return 0, 1 or 2.
                Random random = new Random();
                jsonObject = jsonArray.getJSONObject(random.nextInt(size));
            }
            if (jsonObject != null) {
                // A missing "api" or "rapid" field throws and lands in the catch below.
                api_key = jsonObject.getString("api");
                useRapid = jsonObject.getBoolean("rapid");
            } else {
                // An empty array leaves jsonObject null. Configuration is refetched once, and
                // after that the built-in key is used with the rapid host.
                if(!loadedAPI) {
                    loadApiWeather(context, isCache, latitude, longitude, listener);
                    return;
                }
                useRapid = true;
            }
        } catch (Exception e) {
            // The first failure triggers one configuration refetch. Later ones use the built-in
            // key with the rapid host.
            if(!loadedAPI) {
                loadApiWeather(context, isCache, latitude, longitude, listener);
                return;
            }
            api_key = "YOUR_RAPIDAPI_KEY";
            useRapid = true;
        }
        // Before Lollipop, the request is made by loadCurrentLegacy over HttpURLConnection instead
        // of Retrofit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadCurrentLegacy(context, latitude, longitude, api_key, useRapid, listener);
            return;
        }
        APIService request;
        // The rapid host gets its key through the interceptor's headers. The direct host gets it
        // as a query parameter in getCurrentWeatherByLatLng.
        if (useRapid) {
            Retrofit retrofit = createRetrofitHeader(context, Hosts.url("https://community-open-weather-map.p.rapidapi.com/"), api_key);
            request = retrofit.create(APIService.class);
        } else {
            Retrofit retrofit = createRetrofit(context, Hosts.url("https://api.openweathermap.org/data/2.5/"));
            request = retrofit.create(APIService.class);
        }
        Call<ResponseBody> call = useRapid ? request.getCurrentWeatherByLatLngRapid(latitude, longitude, "imperial") : request.getCurrentWeatherByLatLng(latitude, longitude, "imperial", api_key);
        // A final copy so the callback can read the chosen host.
        final boolean isRapid = useRapid;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                boolean tryDefault = false;
                try {
                    JSONObject jsonObject;
                    if (response.isSuccessful()) {
                        jsonObject = new JSONObject(response.body().string());
                        // A success records the fetch time and position that loadWeather compares
                        // on later calls, plus the JSON indented by 2. This is the only place on
                        // this path where these keys are written.
                        cp.edit().putLong("last_update", System.currentTimeMillis()).putFloat("latitude", (float) latitude).putFloat("longitude", (float) longitude).putString("open_json", jsonObject.toString(2)).apply();
                        WeatherPreference.saveLastUpdateTimeMillis(context);
                        try {
                            Bundle logparams = new Bundle();
                            logparams.putBoolean("weather_logged", true);
                            logparams.putString("API", isRapid ? "RAPID" : "OPEN");
                            // Analytics errors are swallowed so that they cannot block delivery of
                            // the weather.
                            FirebaseAnalytics.getInstance(context).logEvent("WEATHER", logparams);
                        } catch (Exception ignored) {
                        }
                    } else {
                        // A 429 from the rapid host triggers a configuration refetch, which may
                        // pick a different key. Once that refetch is done, the fallback below
                        // follows.
                        if (response.code() == 429) {
                            if (isRapid) {
                                if (!loadedAPI) {
                                    loadApiWeather(context, isCache, latitude, longitude, listener);
                                    return;
                                }
                            }
                        }
                        // A body that is not JSON throws. The catch at the end then reports "Error
                        // in parsing data" instead of replaying the cache.
                        jsonObject = new JSONObject(response.errorBody().string());
                        // A "cod" of 429 in the error body triggers the single refetch on either
                        // host. A missing or non-numeric value reads as 400.
                        if (jsonObject.has("cod")) {
                            int errorCode = jsonObject.optInt("cod", 400);
                            if (errorCode == 429) {
                                    if (!loadedAPI) {
                                        loadApiWeather(context, isCache, latitude, longitude, listener);
                                        return;
                                    }
                            }
                        }
                        // Other errors replay the stored JSON, or "{}" when nothing was stored.
                        jsonObject = new JSONObject(cp.getString("open_json", "{}"));
                        tryDefault = true;
                    }
                    // Both paths meet here. The success path parses the fresh body, and the error
                    // path parses the stored JSON.
                    CurrentWeather weatherResponse = new Gson().fromJson(jsonObject.toString(), CurrentWeather.class);
                    // tryDefault is true only on the replay path, so the listener sees it as cache
                    // data.
                    listener.onResponse(weatherResponse, tryDefault);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError("Error in parsing data");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures do not replay the cache on this path, unlike the legacy path.
                listener.onError("Error Occured");
            }
        });
    }

    /**
     * Pre-Lollipop counterpart of the network part of getOpenCurrentWeather. It stores results
     * under the same keys. There is no 429 handling here: every failure replays the cache.
     */
    private static void loadCurrentLegacy(Context context, double lat, double lon, String key, boolean isRapid, CurrentWeatherListener listener) {
        final SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
        String url;
        if (isRapid) {
            // Coordinates are appended using Java's default double formatting. The key is not part
            // of this URL and is sent as headers instead.
            url = Hosts.url("https://community-open-weather-map.p.rapidapi.com/weather?lat=" + lat + "&lon=" + lon + "&units=imperial");
        } else {
            url = Hosts.url("https://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&units=imperial&appid=" + key);
        }
        // A non-empty key makes legacyHttpGet add the rapid headers, so the direct host receives
        // an empty key argument.
        legacyHttpGet(url, isRapid ? key : "", new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    cp.edit().putLong("last_update", System.currentTimeMillis()).putFloat("latitude", (float) lat).putFloat("longitude", (float) lon).putString("open_json", jsonObject.toString(2)).apply();
                    WeatherPreference.saveLastUpdateTimeMillis(context);
                    try {
                        Bundle logparams = new Bundle();
                        logparams.putBoolean("weather_logged", true);
                        logparams.putString("API", isRapid ? "RAPID" : "OPEN");
                        FirebaseAnalytics.getInstance(context).logEvent("WEATHER", logparams);
                    } catch (Exception ignored) {
                    }
                    CurrentWeather weatherResponse = new Gson().fromJson(jsonObject.toString(), CurrentWeather.class);
                    // The callback runs on legacyHttpGet's background thread, so the listener call
                    // is posted to the main thread to match Retrofit's callbackExecutor.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(weatherResponse, false);
                        }
                    });

                } catch (Exception e) {
                    // A response that fails to parse falls back to the cached JSON, reported as
                    // cache.
                    e.printStackTrace();
                    try {
                        // With nothing stored this parses "{}", which still reaches the listener
                        // as a response flagged as cache.
                        JSONObject jsonObject = new JSONObject(cp.getString("open_json", "{}"));
                        CurrentWeather weatherResponse = new Gson().fromJson(jsonObject.toString(), CurrentWeather.class);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(weatherResponse, true);
                            }
                        });
                    } catch (Exception ex) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError("Error in parsing data");
                            }
                        });
                    }
                }
            }

            @Override
            public void onError() {
                // A failed request also replays the cached JSON, reported as cache.
                try {
                    // Same replay as the parse-failure branch. Only a failure of the replay itself
                    // produces an error.
                    JSONObject jsonObject = new JSONObject(cp.getString("open_json", "{}"));
                    CurrentWeather weatherResponse = new Gson().fromJson(jsonObject.toString(), CurrentWeather.class);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(weatherResponse, true);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError("Error in parsing data");
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry point for the single configuration refetch. It is called from getOpenCurrentWeather,
     * never from loadWeather directly.
     */
    public static void loadApiWeather(Context context, final boolean isCache, final double latitude, final double longitude, final CurrentWeatherListener listener) {
        // Set before the fetch so the retried getOpenCurrentWeather takes its fallbacks instead of
        // calling back here.
        loadedAPI = true;
        getApiKey(context, new ApiKeyCallback() {
            @Override
            public void onApiLoaded() {
                // Retries with the same arguments. With isCache true, the stored JSON is tried
                // again before any request.
                getOpenCurrentWeather(context, isCache, latitude, longitude, listener);
            }
        });
    }

    /**
     * WEATHER LAYOUT USES ONLY CHACHED
     */
    public static boolean setCacheData(Context context, ImageView weatherImage, TextView temp, WeatherListener listener) {
        // Serves stored JSON only when last_update is under two hours old, and returns true only
        // when the listener was called. Example: a fetch 90 minutes ago gives 5,400,000 ms, which
        // is below 7,200,000, so it is served.
        long lastUpdate = System.currentTimeMillis();
        SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
        long last = lastUpdate - cp.getLong("last_update", 0);
        if (last < 2 * DateUtils.HOUR_IN_MILLIS) {
            String cachedJson = cp.getString("open_json", null);
            if (cachedJson != null) {
                try {
                    CurrentWeather weatherResponse = new Gson().fromJson(cachedJson, CurrentWeather.class);
                    // A null result or an empty weather list returns false without calling the
                    // listener.
                    if (weatherResponse == null || weatherResponse.getWeather().size() <= 0) {
                        return false;
                    } else {
                        Weather weather = weatherResponse.getWeather().get(0);
                        long sunsetSeconds = weatherResponse.getSys().getSunset();
                        long sunriseSeconds = weatherResponse.getSys().getSunrise();
                        long currentSeconds = System.currentTimeMillis() / 1000;
                        boolean isNight = currentSeconds >= sunsetSeconds || currentSeconds <= sunriseSeconds;
                        String code = getOpenWatherTag(weather.getId(), isNight);
                        double celsius = (weatherResponse.getMain().getTemp() - 32) * 5 / 9;
                        // Uses the same Fahrenheit-to-Celsius conversion and day/night rule as
                        // loadWeather, and always marks the result as cache.
                        listener.onResponse(getWeatherOpen(context, weatherResponse, code, isNight), celsius + "\u00b0C", code, WeatherApi.API.OPEN, true);
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Also reached when there is no stored JSON or when parsing throws. Those exceptions are
        // swallowed.
        return false;
    }

    /**
     * @param context context
     * @return the cached weather, or null if none is available
     */
    public static WeatherResult getChachedWeather(Context context) {
        // Unlike setCacheData, there is no age check here, so arbitrarily old data is returned.
        SharedPreferences cp = context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
        String cachedJson = cp.getString("open_json", null);
        if (cachedJson != null) {
            try {
                CurrentWeather weatherResponse = new Gson().fromJson(cachedJson, CurrentWeather.class);
                if (weatherResponse == null || weatherResponse.getWeather().size() <= 0) {
                    return null;
                } else {
                    Weather weather = weatherResponse.getWeather().get(0);
                    long sunsetSeconds = weatherResponse.getSys().getSunset();
                    long sunriseSeconds = weatherResponse.getSys().getSunrise();
                    long currentSeconds = System.currentTimeMillis() / 1000;
                    boolean isNight = currentSeconds >= sunsetSeconds || currentSeconds <= sunriseSeconds;
                    String code = getOpenWatherTag(weather.getId(), isNight);
                    return getWeatherOpen(context, weatherResponse, code, isNight);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }


    /**
     * Builds a weather result from the current weather response.
     */
    private static WeatherResult getWeatherOpen(Context context, CurrentWeather weatherResponse, String codeIcons, boolean isNight) {
        // Copies fields from the response into a new WeatherResult. Callers must ensure the
        // weather list is non-empty, because element 0 is read three times. A missing nested
        // object throws to the caller.
        WeatherResult weatherResult = new WeatherResult();
        weatherResult.setClouds(weatherResponse.getCloudsInfo().getCloudiness());
        weatherResult.setHumidity(weatherResponse.getMain().getHumidity());
        weatherResult.setPressure(weatherResponse.getMain().getPressure());
        weatherResult.setDescription(weatherResponse.getWeather().get(0).getMain());
        weatherResult.setCountryCode(weatherResponse.getSys().getCountry());
        weatherResult.setSunrise(context, weatherResponse.getSys().getSunrise());
        weatherResult.setSunset(context, weatherResponse.getSys().getSunset());
        weatherResult.setCityName(weatherResponse.getCityName());
        // Coordinates are stored as strings built by concatenation.
        weatherResult.setLatitude(weatherResponse.getCoordinates().getLat() + "");
        weatherResult.setLongitude(weatherResponse.getCoordinates().getLon() + "");
        weatherResult.setTemp(weatherResponse.getMain().getTemp());
        weatherResult.setDirection(weatherResponse.getWindInfo().getDegree());
        weatherResult.setSpeed(weatherResponse.getWindInfo().getSpeed());
        weatherResult.setmIdImage(codeIcons);
        // Two icon fields are set: the response's own icon string here, and the name from
        // getOpenWatherTag above.
        weatherResult.setIdIcon(weatherResponse.getWeather().get(0).getIcon());
        weatherResult.setApi(WeatherApi.API.OPEN);
        // The id is cast to int for WeatherIconMap, and the day or night variant follows the
        // caller's isNight.
        weatherResult.setmIdIconCode(WeatherIconMap.getIconOpen((int) weatherResponse.getWeather().get(0).getId(), isNight));
        return weatherResult;
    }

    /**
     * Runs one GET on a new thread per call and returns immediately. Both callbacks run on that
     * thread.
     */
    private static void legacyHttpGet(final String link, String key, ApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    URL url = new URL(link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // An empty key means no extra headers. A non-empty one adds the rapid host and
                    // key headers.
                    if (!key.isEmpty()) {
                        connection.setRequestProperty("x-rapidapi-host", "community-open-weather-map.p.rapidapi.com");
                        connection.setRequestProperty("x-rapidapi-key", key);
                    }
                    connection.connect();
                    // An HTTP error status makes this throw IOException, which is routed to
                    // onError.
                    inputStream = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    // readLine strips line breaks and each line gets a newline back, so the body
                    // handed on always ends with a newline.
                    while ((inputStr = br.readLine()) != null)
                        responseStrBuilder.append(inputStr).append("\n");
                    // An exception thrown from inside onSuccess is also caught below.
                    callback.onSuccess(responseStrBuilder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError();
                } finally {
                    try {
                        // The stream is closed even after a failure. Errors while closing are
                        // ignored.
                        if (inputStream != null) inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }


    /**
     * Adds the rapid host headers to every request sent through a client built by
     * createRetrofitHeader.
     */
    private static class RequestHeaderParamsInterceptor implements Interceptor {

        private final String key;

        private RequestHeaderParamsInterceptor(String key) {
            this.key = key;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // header() replaces any existing value of the same name instead of adding a second
            // one.
            Request requestWithKey = request.newBuilder()
                    .header("x-rapidapi-host", "community-open-weather-map.p.rapidapi.com")
                    .header("x-rapidapi-key", key)
                    .build();
            return chain.proceed(requestWithKey);
        }
    }

    /**
     * SWITCH ICONS FOR YAHOO API
     */
    public static String getYahooWatherIcTag(int code) {
        // Maps integer codes to short icon code strings. Several codes share a result. Example: 31
        // and 33 both return "01n", and 13 through 17 all return "13d".
        switch (code) {
            case 19: {
                return "03d";
            }
            case 39:
            case 45:
            case 47:
            case 3:
            case 4:
            case 37:
            case 38: {
                return "11d";
            }
            case 32:
            case 34:
                return "01d";
            case 29:
            case 44:
                return "02n";
            case 2:
            case 1:
            case 0:
                return "09d";
            case 20:
            case 21:
            case 22:
                return "03d";
            case 23:
            case 24:
                return "11d";
            case 26:
            case 27:
            case 28:
            case 30:
                return "03d";
            case 31:
                return "01n";
            case 33:
                return "01n";
            case 36:
                return "01d";
            case 35:
            case 42:
            case 5:
            case 8:
            case 18:
            case 10:
            case 6:
            case 7:
                return "10d";
            case 9:
            case 11:
            case 12:
            case 40:
                return "09d";
            case 13:
            case 17:
                return "13d";
            case 25:
            case 16:
                return "13d";
            case 14:
            case 15:
                return "13d";
            case 41:
            case 46:
                return "13d";
            case 43:
                return "13d";
        }
        // Unlisted codes return "01d", the same as 32, 34 and 36.
        return "01d";
    }

}
