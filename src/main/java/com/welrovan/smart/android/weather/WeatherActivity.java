/*
 * Shows the current weather for a saved or detected position and lets the user pick a city through
 * a search overlay. onCreate finds the views, then loadFromChache either renders cached weather
 * through updateCurrentWeather or starts reload, which asks WeatherApi for fresh data and renders
 * it in its callback. Refresh (button or swipe) runs a Play services location-settings check, then
 * a permission check, then detectLocation, which asks GPS or network for one fix with a 30 s
 * fallback timer. The shared mLocationListener saves the fix in the "config" preferences and calls
 * reload(true). Picking a searched city writes its coordinates to the same preferences and
 * reloads, and the destory flag stops late callbacks after onDestroy.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.ahmadnemati.wind.WindView;
import com.github.ahmadnemati.wind.enums.TrendType;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welrovan.smart.android.weather.common.Constants;
import com.welrovan.smart.android.weather.common.Utils;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.model.CitySearch;
import com.welrovan.smart.android.weather.model.WeatherResult;
import com.welrovan.smart.android.weather.util.LocationDbHelper;
import com.welrovan.smart.android.weather.util.WeatherApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The view, icon-string and preference fields declared further down are filled in onCreate before
 * any rendering or loading method runs, so those methods assume they are set.
 */
public class WeatherActivity extends Activity implements Constants {

    public Context storedContext;
    /**
     * Set true only in onDestroy. The location listener, both timeout runnables, reload and its
     * callbacks check it first, so they return without touching the views of a destroyed screen.
     */
    private boolean destory = false;
    /**
     * How long gpsRequestLocation and networkRequestLocation wait (30 000 ms, that is 30 s) before
     * dropping the single update and falling back to a last known fix.
     */
    private static final long LOCATION_TIMEOUT_IN_MS = 30000;
    /**
     * Request codes told apart in onActivityResult: REQUEST_CHECK_SETTINGS comes back from the
     * Play services resolution dialog, REQUEST_ENABLE_GPS from the system location settings
     * screen.
     */
    private static final int REQUEST_CHECK_SETTINGS = 214;
    private static final int REQUEST_ENABLE_GPS = 0x204;
    /**
     * Wraps the same list object as mCites, so changes made through either reference are what the
     * RecyclerView shows once notified.
     */
    private SearchCityAdapter mSearchCityAdapter;
    private LocationManager locationManager;

    /**
     * Its spinner is turned on when a location or weather load starts and turned off again on each
     * result, error, dialog button and in onStop.
     */
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor only exists from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xff8900fa);
        }
        setContentView(R.layout.activity_weather);
            // Must be found before loadFromChache, because reload and its callbacks set its
            // refreshing state.
            mRefreshLayout = findViewById(R.id.swipe_refresh);

        // Starts with an empty result so updateCurrentWeather does not return early on null;
        // loadFromChache replaces it when a cache exists.
        mWeather = new WeatherResult();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Found before initializeTextView, which sets the wind widget's typeface.
        mWindView = findViewById(R.id.windview);
        // The "config" preferences hold latitude, longitude, city and country_code, read and
        // written by the location listener, reload, setCity, updateCurrentWeather and
        // loadLastFoundCity.
        mSharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        // Order matters: icon strings are loaded before initializeTextView puts them into views,
        // and the views exist before loadFromChache may render into them.
        weatherConditionsIcons();
        initializeTextView();

        loadFromChache();

        // initSearch runs after loading has started; its loadLastFoundCity reads the city that
        // updateCurrentWeather may have just saved from the cache.
        initSearch();
        // Checked means metric, matching how updateCurrentWeather reads the same preference.
        ToggleButton mChkState = findViewById(R.id.chkState);

        // 是否选中摄氏度，确定转换方式
        mChkState.setChecked(
                WeatherPreference.getTemperatureUnit(this).equals("metric")
        );
        // The new unit is saved before updateCurrentWeather, because that method reads it back
        // from WeatherPreference to choose its conversions.
        mChkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WeatherPreference.saveTemperatureUnit(getApplicationContext(), isChecked);
                updateCurrentWeather();
                isWeatherChanged = true;
            }
        });

        // 刷新
        findViewById(R.id.refresh)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The refresh button and the pull-to-refresh gesture start the
                                // same chain: settings check, permission check, then
                                // detectLocation.
                                requestLocationSettings();
                            }
                        }
                );

        mRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestLocationSettings();
                    }
                }
        );
    }
    /**
     * Looks up the platform's status_bar_height dimension by name. When the resource is not found
     * the identifier is 0 and the method returns 0, so callers then add no offset.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
   /**
    * Sets the view's top margin to the status bar height. The cast requires
    * FrameLayout.LayoutParams, meaning the view's parent must be a FrameLayout, or it throws
    * ClassCastException; setLayoutParams is called again so the new margin takes effect.
    */
   private void updateStatusMargin(View root) {
     	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
       params.topMargin = getStatusBarHeight();
       root.setLayoutParams(params);
    }
    private SearchView mSearchView;
    /**
     * Shared list: the adapter holds this same instance, so clearing or adding here changes what
     * it shows once it is notified.
     */
    private List<CitySearch> mCites;

    /**
     * 初始化城市搜索框
     */
    private void initSearch() {
        RecyclerView searchList = findViewById(R.id.search_recycler_view);
        searchList.setLayoutManager(new LinearLayoutManager(this));
        mCites = new ArrayList<>();
        // The adapter is given mCites itself rather than a copy, which is what lets both the
        // activity and the filter change the shown rows.
        searchList.setAdapter(mSearchCityAdapter = new SearchCityAdapter(this, mCites));
        // Offsets both frames by a top margin and the search overlay by top padding, each equal to
        // the status bar height.
        updateStatusMargin(findViewById(R.id.frames));
        updateStatusMargin(findViewById(R.id.frames_2));
        findViewById(R.id.search_root).setPadding(0, getStatusBarHeight(), 0, 0);
        findViewById(R.id.search)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the overlay empty: the query is cleared without
                                // submitting, the list is emptied and the field expanded, then
                                // loadLastFoundCity refills the list with the saved city.
                                findViewById(R.id.search_root).setVisibility(View.VISIBLE);
                                mSearchView.setQuery("", false);
                                mCites.clear();
                                mSearchView.setIconified(false);
                                loadLastFoundCity();
                            }
                        }
                );

        mSearchView = findViewById(R.id.search_view);
        // Without a search view in the layout, the listeners below are never attached and the
        // closing loadLastFoundCity call is skipped.
        if (mSearchView == null) return;

        mSearchView.setQueryHint(
                getString(R.string.hint_activity_search)
         );

        mSearchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Queries of two or more characters go to the adapter's filter, and
                        // shorter ones empty the list; for example "L" clears it while "Lo"
                        // searches.
                        if (query.length() > 1) {
                            mSearchCityAdapter.getFilter().filter(query);
                        }else {
                            mCites.clear();
                            mSearchCityAdapter.notifyDataSetChanged();
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Same rule as on submit, so the results follow each keystroke.
                        if (newText.length() > 1) {
                            mSearchCityAdapter.getFilter().filter(newText);
                        } else {
                            mCites.clear();
                            mSearchCityAdapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
        );

        mSearchView.setOnCloseListener(
                new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Returning false lets the SearchView also run its own default close
                        // handling after the overlay is hidden.
                        findViewById(R.id.search_root).setVisibility(View.GONE);
                        return false;
                    }
                }
        );
        loadLastFoundCity();
    }

    /**
     * RecyclerView Adapter 适配搜索到的城市列表
     *
     * Must be static
     */
    private static class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.SearchCityHolder> implements Filterable {

        /**
         * Same list object as the activity's mCites. publishResults refills it in place, so the
         * activity's reference stays valid.
         */
        private List<CitySearch> mCites;
        private LayoutInflater mInflater;
        /**
         * Used to inflate rows, check the network, run the database search and report a tapped
         * city through select.
         */
        private WeatherActivity mActivity;

        SearchCityAdapter(WeatherActivity activity, List<CitySearch> cites) {
            mCites = cites;
            mActivity = activity;
            mInflater = mActivity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            // Guards against a null list, which would otherwise make the RecyclerView throw.
            return mCites != null ? mCites.size() : 0;
        }

        @Override
        public void onBindViewHolder(SearchCityHolder holder, int position) {
            holder.bindCity(mCites.get(position));
        }

        @Override
        public SearchCityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.city_item, parent, false);
            // Each holder gets the activity so its click can call select directly.
            return new SearchCityHolder(mActivity, view);
        }

        @Override
        public Filter getFilter() {
            // Builds a new Filter on each call. performFiltering runs on the Filter's worker
            // thread, so LocationDbHelper.searchCity runs off the UI thread; publishResults then
            // runs on the UI thread, where the results enter the list.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Without a network no search is done, and an empty result is returned so the
                    // list empties.
                    if (WeatherApi.isNetworkAvailable(mActivity)) {
                        List<CitySearch> list = LocationDbHelper.searchCity(mActivity, constraint.toString());
                        results.values = list;
                        // A null list from the search is reported as 0 results, and publishResults
                        // then skips adding.
                        results.count = list != null ? list.size() : 0;
                    } else {
                        results.values = new ArrayList<CitySearch>();
                        results.count = 0;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clears first so new results replace the old ones rather than append; a null
                    // value leaves the list empty.
                    mCites.clear();
                    if (results.values != null)
                        mCites.addAll((ArrayList<CitySearch>) results.values);
                    notifyDataSetChanged();
                }
            };
        }


        /**
         * Row view holder that is its own click listener, registered once in the constructor. It
         * reads the city bound last by bindCity, so a recycled row selects whatever it currently
         * shows.
         */
        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private WeatherActivity mActivity;
            private TextView mCityName;
            private TextView mCountryName;
            private CitySearch mCity;

            SearchCityHolder(WeatherActivity activity, View view) {
                super(view);
                mActivity = activity;
                view.setOnClickListener(this);
                mCityName = view.findViewById(R.id.city_name);
                mCountryName = view.findViewById(R.id.country_code);
            }

            void bindCity(CitySearch city) {
                mCity = city;
                mCityName.setText(mCity.getCityName());
                mCountryName.setText(mCity.getCountryCode());
            }

            @Override
            public void onClick(View v) {
                // Grays the tapped row as feedback before the activity hides the overlay and
                // reloads.
                v.setBackgroundColor(Color.rgb(0xe3, 0xe3, 0xe3));
                mActivity.select(mCity);
            }
        }
    }

    /**
     * Renders mWeather into the text views and the wind widget, converting units by the saved
     * preference. It also saves the shown city name and country code, so loadLastFoundCity can
     * offer that city later. When mWeather is null it returns before touching any view, but only
     * after mSpeedScale has been refreshed.
     */
    private void updateCurrentWeather() {
        mSpeedScale = Utils.getSpeedScale(this);
        boolean isUnitCelsius = WeatherPreference.getTemperatureUnit(this).equals("metric");

        if(mWeather == null)return;

        double tempDub = mWeather.getTemp();
        // The stored temperature is treated as Fahrenheit and converted only for metric: 68 gives
        // (68 − 32) × 5 / 9 = 20, which the %.0f format shows as "20".
        if (isUnitCelsius) tempDub = (tempDub - 32.0) * 5.0 / 9.0;

        double pressureDub = mWeather.getPressure();
        // Pressure arrives in hectopascals whatever the units; imperial shows inches of mercury:
        // 1013.2 hPa / 33.8639 ≈ 29.92 inHg.
        if (!isUnitCelsius) pressureDub = pressureDub / 33.863887786865234;

        double windSpeedDub = mWeather.getSpeed();
        // Wind speed is scaled only for metric: 10 becomes 10 × 0.44704 ≈ 4.47, shown as "4.5"
        // next to the unit text from mSpeedScale.
        if (isUnitCelsius) windSpeedDub = windSpeedDub * 0.44703999161720276;

        // locale setting default
        // 0.0°
        String temperature = String.format(Locale.getDefault(), "%.0f", (float) tempDub);
        // Formatting uses the default locale and may produce a comma, such as "29,9". These
        // strings are only displayed and never parsed; the widget gets the raw doubles.
        String pressure = String.format(Locale.getDefault(), "%.1f", (float) pressureDub);

        // 0.0 m/s
        String windSpeed = String.format(Locale.getDefault(), "%.1f", (float) windSpeedDub);

        String lastUpdate = Utils.formatLastUpdateTime(this, WeatherPreference.getLastUpdateTimeMillis(this));
        String sunrise = mWeather.getSunrise();
        String sunset = mWeather.getSunset();

        // Icon code "05d" loads a .jpg background and any other code a .webp one, both from
        // assets/bg/ named after the icon code, through Glide into the background image.
        if (mWeather.getIdIcon() != null && mWeather.getIdIcon().equals("05d")) {

            Glide.with(this)
                    .load("file:///android_asset/bg/" + mWeather.getIdIcon() + ".jpg")
                    .into(((ImageView) findViewById(R.id.image_bg)));
        } else {

            Glide.with(this)
                    .load("file:///android_asset/bg/" + mWeather.getIdIcon() + ".webp")
                    .into(((ImageView) findViewById(R.id.image_bg)));
        }

        // current Weather
        mIconWeatherView.setText(mWeather.getmIdIconCode());

        mTemperatureView.setText(
                getString(R.string.temperature_with_degree,
                        temperature)
        );

        if (!WeatherPreference.hideDescription(this)) {
            mDescriptionView.setText(mWeather.getDescription());
        } else {
            mDescriptionView.setText(" "); // Hide description
        }

        mHumidityView.setText(
                getString(R.string.humidity_label,
                        String.valueOf(mWeather.getHumidity()),
                        mPercentSign)
        );

        mPressureView.setText(getString(R.string.pressure_label,
                pressure,
                (isUnitCelsius ? mPressureMeasurementMetric : mPressureMeasurementIm))
        );

        mWindSpeedView.setText(
                getString(R.string.wind_label,
                        windSpeed,
                        mSpeedScale)
        );
        // The cloudiness row is shown only for results from WeatherApi.API.OPEN.
        findViewById(R.id.lin_main_cloudiness).setVisibility(
                mWeather.getApi() == WeatherApi.API.OPEN ? View.VISIBLE : View.GONE
       );

        mCloudinessView.setText(
                getString(R.string.cloudiness_label,
                        String.valueOf(mWeather.getClouds()),
                        mPercentSign)
        );

        mLastUpdateView.setText(
                getString(R.string.last_update_label,
                        lastUpdate)
        );

        mSunriseView.setText(
                getString(R.string.sunrise_label,
                        sunrise)
        );
        mSunsetView.setText(
                getString(R.string.sunset_label,
                        sunset)
        );
        ((TextView)findViewById(R.id.main_title)).setText(mWeather.getCityName() + ", " + mWeather.getCountryCode());

        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // later reads in this activity see the new name.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("city", mWeather.getCityName());

        editor.putString("country_code", mWeather.getCountryCode());
        editor.apply();

        // The wind widget gets the same converted numbers and unit labels as the text views, with
        // the trend fixed to UP, before start() runs it.
        mWindView.setPressure((float) pressureDub);
        mWindView.setPressureUnit(isUnitCelsius ? mPressureMeasurementMetric : mPressureMeasurementIm);
        mWindView.setWindSpeed((float) windSpeedDub);
        mWindView.setWindSpeedUnit(mSpeedScale);
        mWindView.setTrendType(TrendType.UP);
        mWindView.start();

    }

    /**
     * Leaving the screen closes whichever dialog is showing, stops listener updates and stops the
     * spinner, so a pending fix is not handled while the screen is stopped.
     */
    @Override
    protected void onStop() {

        // Dismiss the progress dialog if it is showing
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        if (locationManager != null && mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
        }
        if (mRefreshLayout != null) mRefreshLayout.setRefreshing(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before super so callbacks arriving later already see it. Updates that a timeout
        // started while the screen was stopped end here.
        destory = true;
        locationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Decides what is shown first. Cached weather is rendered at once. With no cache but a
     * network, it shows the settings alert when isNoLocation finds no usable location source, and
     * otherwise calls reload(false). With no network it shows a dialog whose OK closes the
     * activity.
     */
    private void loadFromChache() {
        WeatherResult weather = WeatherApi.getChachedWeather(this);
        if (weather != null) {
            mWeather = weather;
            updateCurrentWeather();
        } else {
            if (WeatherApi.isNetworkAvailable(this)) {
                if (isNoLocation()) {
                    showSettingsAlert();
                } else {
                    reload(false);
                }
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.no_internet)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Returns true only when no coordinates are saved, fine location permission is held,
     * WeatherApi has no last location and neither GPS nor network is enabled. Missing permission
     * starts the request and returns false, so loadFromChache goes straight on to reload(false); a
     * later grant reruns loadFromChache.
     */
    private boolean isNoLocation() {
        mSharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        float lat = mSharedPreferences.getFloat("latitude", 0);
        float lon = mSharedPreferences.getFloat("longitude", 0);
        // Saved coordinates count only when both are non-zero. A stored latitude of 0.0 with
        // longitude 10.0 still falls through to the permission and provider checks.
        if (lat != 0 && lon != 0) return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return false;
        }
        if (WeatherApi.getLastBestLocation(this) == null) {
            // A provider counts as enabled only if the device lists it and it is switched on.
            boolean gpsEnabled = locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean networkEnabled = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gpsEnabled && !networkEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     *  初始化界面文字
     */
    private void initializeTextView() {

        // Three typefaces are loaded from assets once and shared: the weather icon font for glyph
        // views, Roboto Thin for the temperature, and Roboto Light for the other values and the
        // wind widget.
        Typeface weatherFont = Typeface.createFromAsset(getAssets(), "font/weathericons-regular-webfont.ttf");
        Typeface robotoThinTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Thin.ttf");
        Typeface robotoLightTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Light.ttf");

        mWindView.setTypeface(robotoLightTypeface);
        // Finds each view that updateCurrentWeather writes to, so this method must run before any
        // render.
        mIconWeatherView = findViewById(R.id.main_weather_icon);

        mTemperatureView = findViewById(R.id.main_temperature);
        mDescriptionView = findViewById(R.id.main_description);

        mPressureView = findViewById(R.id.main_pressure);
        mHumidityView = findViewById(R.id.main_humidity);
        mWindSpeedView = findViewById(R.id.main_wind_speed);
        mCloudinessView = findViewById(R.id.main_cloudiness);

        mLastUpdateView = findViewById(R.id.main_last_update);
        mSunriseView = findViewById(R.id.main_sunrise);
        mSunsetView = findViewById(R.id.main_sunset);


        mIconWeatherView.setTypeface(weatherFont);

        mTemperatureView.setTypeface(robotoThinTypeface);

        mWindSpeedView.setTypeface(robotoLightTypeface);
        mHumidityView.setTypeface(robotoLightTypeface);
        mPressureView.setTypeface(robotoLightTypeface);
        mCloudinessView.setTypeface(robotoLightTypeface);
        mSunriseView.setTypeface(robotoLightTypeface);
        mSunsetView.setTypeface(robotoLightTypeface);

        mIconWindView = findViewById(R.id.main_wind_icon);
        mIconWindView.setTypeface(weatherFont);
        // The glyph strings come from weatherConditionsIcons, which must run first; otherwise
        // these fields are still null.
        mIconWindView.setText(mIconWind);

        mIconHumidityView = findViewById(R.id.main_humidity_icon);
        mIconHumidityView.setTypeface(weatherFont);
        mIconHumidityView.setText(mIconHumidity);

        mIconPressureView = findViewById(R.id.main_pressure_icon);
        mIconPressureView.setTypeface(weatherFont);
        mIconPressureView.setText(mIconPressure);

        mIconCloudinessView = findViewById(R.id.main_cloudiness_icon);
        mIconCloudinessView.setTypeface(weatherFont);
        mIconCloudinessView.setText(mIconCloudiness);

        mIconSunriseView = findViewById(R.id.main_sunrise_icon);
        mIconSunriseView.setTypeface(weatherFont);
        mIconSunriseView.setText(mIconSunrise);

        mIconSunsetView = findViewById(R.id.main_sunset_icon);
        mIconSunsetView.setTypeface(weatherFont);
        mIconSunsetView.setText(mIconSunset);

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search overlay, and only leaves the activity when the overlay
        // is already hidden.
        if (findViewById(R.id.search_root).getVisibility() == View.VISIBLE) {
            findViewById(R.id.search_root).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     *  统一风向、湿度等表示符号文字
     */
    private void weatherConditionsIcons() {
        // Resolves resource strings into fields once, so initializeTextView and each
        // updateCurrentWeather call reuse them.
        mIconWind = getString(R.string.icon_wind);
        mIconHumidity = getString(R.string.icon_humidity);
        mIconPressure = getString(R.string.icon_barometer);
        mIconCloudiness = getString(R.string.icon_cloudiness);

        mPercentSign = getString(R.string.percent_sign);

        mPressureMeasurementMetric = getString(R.string.pressure_measurement_metric);
        mPressureMeasurementIm = getString(R.string.pressure_measurement_imperial);

        mIconSunrise = getString(R.string.icon_sunrise);
        mIconSunset = getString(R.string.icon_sunset);
    }



    /**
     * Asks GPS for one fix delivered to mLocationListener, and posts a 30 s check on the same
     * looper. Nothing happens without fine location permission. The check runs whether or not a
     * fix arrived first.
     */
    public void gpsRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Request location update
            Looper looper = Looper.myLooper();
            // Called on the UI thread through detectLocation, so both the fix and the timeout
            // runnable arrive on that thread.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, looper);
            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destory) return;

                    // Drops the pending single update before the fallback, so a late GPS fix does
                    // not come in alongside it.
                    locationManager.removeUpdates(mLocationListener);
                    if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // A last known fix from WeatherApi is passed straight to the listener.
                        // With none, continuous GPS updates start with no minimum time or
                        // distance, and the listener removes them on its first fix.
                        Location location = WeatherApi.getLastBestLocation(WeatherActivity.this);
                        if (location != null) {
                            mRefreshLayout.setRefreshing(false);
                            mLocationListener.onLocationChanged(location);
                        } else {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                        }
                    }
                }
            }, LOCATION_TIMEOUT_IN_MS);
        }
    }

    /**
     * Same pattern as gpsRequestLocation but on the network provider; its fallback reads both
     * providers' last known fixes itself.
     */
    public void networkRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Request location update
            Looper looper = Looper.myLooper();
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, looper);
            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destory) return;

                    locationManager.removeUpdates(mLocationListener);
                    if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        // A last known fix is used only when exactly one provider has one: network
                        // only gives the network fix, GPS only gives the GPS fix. When both or
                        // neither have one, continuous network updates start instead.
                        if (gpsLocation == null && networkLocation != null) {
                            mLocationListener.onLocationChanged(networkLocation);
                        } else if (gpsLocation != null && networkLocation == null) {
                            mLocationListener.onLocationChanged(gpsLocation);
                        } else {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                        }
                    }
                }
            }, LOCATION_TIMEOUT_IN_MS);
        }

    }

    /**
     * Location listener: stores the new position when it moved far enough
     * from the saved one, then reloads the weather
     */

    private LocationListener mLocationListener = new LocationListener() {

        // Status and provider callbacks are left empty; only onLocationChanged acts.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(final Location location) {
            if(destory)
            {
                return;
            }
            // Closes the "locating" dialog from detectLocation. Because it is no longer showing,
            // reload then creates its own wait dialog.
            if (mProgressDialog != null) mProgressDialog.dismiss();
            String lat;
            String lon;
            try {
                // Rounded to two decimals in Locale.US so the dot separator parses back with
                // Float.parseFloat below, for example 51.5074 becomes "51.51". A null location
                // throws here, and then only the spinner is stopped.
                lat = String.format(Locale.US, "%1$.2f", location.getLatitude());
                lon = String.format(Locale.US, "%1$.2f", location.getLongitude());
            } catch (Exception e1) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e2) {
                }
                return;
            }
            try {

                if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Stops any continuous updates started by a timeout fallback, so one fix leads
                    // to one reload.
                    locationManager.removeUpdates(this);
                }
                boolean isNetworkAvailable = WeatherApi.isNetworkAvailable(WeatherActivity.this);
                mSharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                float oldLatitude = mSharedPreferences.getFloat("latitude", 0);
                float oldLongitude = mSharedPreferences.getFloat("longitude", 0);
                // Fixes closer than 30 to the saved point, in the units WeatherApi.distance
                // returns, leave the saved point as it is; the weather reloads either way.
                double distance = WeatherApi.distance(oldLatitude, oldLongitude,
                        Float.parseFloat(lat),
                        Float.parseFloat(lon)
                );
                if (Math.abs(distance) >= 30) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putFloat("latitude", Float.parseFloat(lat));
                    editor.putFloat("longitude", Float.parseFloat(lon));
                    // commit writes synchronously, so the new coordinates are stored before reload
                    // reads latitude and longitude.
                    editor.commit();
                }

                // The spinner is set directly while reload is posted through runOnUiThread, which
                // runs it at once when already on the UI thread. reload(true) marks the load as
                // location-based.
                if (isNetworkAvailable) {
                    mRefreshLayout.setRefreshing(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(destory)
                            {
                                return;
                            }
                            if (mProgressDialog != null) mProgressDialog.dismiss();
                            mRefreshLayout.setRefreshing(false);
                            Toast.makeText(WeatherActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                mRefreshLayout.setRefreshing(false);
            }
        }

    };
    private String mPercentSign;
    private String mPressureMeasurementMetric;
    private String mPressureMeasurementIm;
    /**
     * Speed unit label from Utils.getSpeedScale, refreshed at the start of each
     * updateCurrentWeather.
     */
    private String mSpeedScale;
    private TextView mIconCloudinessView;
    private TextView mCloudinessView;
    private String mIconCloudiness;
    private TextView mSunriseView;
    private TextView mIconSunriseView;
    private String mIconSunrise;
    private TextView mDescriptionView;
    private TextView mIconSunsetView;
    private String mIconSunset;
    private TextView mHumidityView;
    private TextView mIconHumidityView;
    private String mIconHumidity;
    private TextView mPressureView;
    private TextView mIconPressureView;
    private String mIconPressure;
    private SharedPreferences mSharedPreferences;
    private TextView mIconWeatherView;
    private TextView mSunsetView;
    private TextView mTemperatureView;
    /**
     * The weather last shown. It is replaced by the cache or by the load callback and read by
     * updateCurrentWeather.
     */
    public WeatherResult mWeather;
    private WindView mWindView;
    private TextView mWindSpeedView;
    private TextView mIconWindView;
    private String mIconWind;
    private TextView mLastUpdateView;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 0;
    /**
     * Coarse and fine location are requested together, and verifyPermissions needs every entry
     * granted.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * One field holds either the "locating" or the "loading" dialog. reload keeps a dialog that is
     * already showing rather than stacking another.
     */
    private AlertDialog mProgressDialog;

    /**
     *  开始定位
     */
    private void requestLocation() {

        // Next step after a passed settings check. Without fine permission only the request is
        // made, and a grant continues through loadFromChache rather than back here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            requestLocationPermission();
        } else {
            detectLocation();
        }
    }

    /**
     *  具体的定位方式
     */
    private void detectLocation() {
        // Prefers GPS when it is enabled, then network, otherwise shows the settings alert. In the
        // first two cases the spinner and a non-cancelable "locating" dialog show while the
        // request runs.
        boolean gpsEnabled = locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean networkEnabled = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        mProgressDialog = new ProgressDialog(this)
                .setMessage(
                        getString(R.string.progressDialog_gps_locate)
                ).create();
        mProgressDialog.setCancelable(false);
        // Cancel only removes listener updates, and a SecurityException from that call is ignored.
        // The posted timeout still runs after 30 s and may restart updates or deliver a last known
        // fix.
        mProgressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            locationManager.removeUpdates(mLocationListener);
                        }catch(SecurityException security)
                        {

                        }
                    }
                });

        if (gpsEnabled) {
           mRefreshLayout.setRefreshing(true);
            gpsRequestLocation();
            mProgressDialog.show();
        } else if (networkEnabled) {
            mRefreshLayout.setRefreshing(true);
            networkRequestLocation();
            mProgressDialog.show();
        } else {
            showSettingsAlert();
        }
    }
    /**
     *  打开定位服务开关
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK goes on to detection through the permission check. Cancelling falls back to
        // the settings alert.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    requestLocation();
                    break;
                case Activity.RESULT_CANCELED:

                    showSettingsAlert();
                    break;
            }
        } else if (requestCode == REQUEST_ENABLE_GPS) {
            // The result code is not used here. The GPS provider state is read again, and only GPS
            // switched on leads to detectLocation; enabling only the network provider does
            // nothing.
            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean enabled = service
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled) {
                detectLocation();
            }
        }
    }

    /**
     * Rebuilt on each requestLocationSettings call and only read there.
     */
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;

    private void requestLocationSettings() {
        // Asks Play services whether the device settings allow a high-accuracy request. Success
        // continues to requestLocation. RESOLUTION_REQUIRED shows the system dialog, whose answer
        // returns through onActivityResult under REQUEST_CHECK_SETTINGS.
        LocationRequest locationRequest = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
        mSettingsClient = LocationServices.getSettingsClient(this);
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(
                        new OnSuccessListener<LocationSettingsResponse>() {
                            @Override
                            public void onSuccess(LocationSettingsResponse response) {
                                requestLocation();
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                int statusCode = ((ApiException) e).getStatusCode();
                                switch (statusCode) {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        try {

                                            ResolvableApiException rae = (ResolvableApiException) e;
                                            // If the resolution intent cannot be sent, the
                                            // exception is dropped and the flow stops with no
                                            // further message.
                                            rae.startResolutionForResult(WeatherActivity.this, REQUEST_CHECK_SETTINGS);
                                        } catch (IntentSender.SendIntentException sie) {
                                        }
                                        break;

                                    // When the settings cannot be changed from here only a log
                                    // line is written; other status codes are ignored.
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        String errorMessage = "Location settings are inadequate, and cannot be " +
                                                "fixed here. Fix in Settings.";
                                        Log.e("GPS", errorMessage);
                                }
                            }
                        }
                )
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.e("GPS", "checkLocationSettings -> onCanceled");
                    }
                });
    }


    /**
     * Opens the system location source settings, expecting a result under REQUEST_ENABLE_GPS. If
     * starting it throws, the exception is dropped and nothing else happens.
     */
    private void openGpsEnableSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_GPS);
        } catch (Exception e) {
        }
    }


    /**
     * Not cancelable, so it closes only through a button. Both buttons stop the spinner, and the
     * settings button also opens the location settings screen.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.alert_gps_title);
        alertDialog.setMessage(R.string.alert_gps_msg);
        alertDialog.setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openGpsEnableSetting();
                mRefreshLayout.setRefreshing(false);
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mRefreshLayout.setRefreshing(false);
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

	/*
     *  Request for location permission
     */

    private void requestLocationPermission() {
        // Both branches make the same request for coarse and fine location; the answer arrives in
        // onRequestPermissionsResult under REQUEST_LOCATION.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The user denied the request previously; request it again.
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION,
                    REQUEST_LOCATION);
        } else {
            // Location permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION,
                    REQUEST_LOCATION);
        }

    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only a full grant reruns loadFromChache, and any denial leaves the screen as it is.
        // Other request codes go to the superclass.
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // Received permission result for location permission.
                // Check that all requested permissions have been granted
                if (verifyPermissions(grantResults)) {
                    loadFromChache();
                }
                break;

            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array, which an interrupted request delivers, counts as not granted; {GRANTED,
        // DENIED} also returns false at its second entry.
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Set true after a successful load or a unit toggle; this class never sets it back to false.
     * Being public and static, it outlives this instance and other classes can read it.
     */
    public static boolean isWeatherChanged = false;



    /**
     * Loads fresh weather for the saved coordinates, or for 51.51, −0.13 when none are saved, the
     * same defaults loadLastFoundCity pairs with London. useLocation is stored through
     * WeatherPreference and passed to WeatherApi.loadWeather with the OPEN API. The listener
     * renders on a response and ends the dialog and spinner on either outcome.
     */
    private void reload(boolean useLocation) {
        if(destory)return;
        mRefreshLayout.setRefreshing(true);

        // A dialog that is already showing is kept and its text left unchanged, so only one wait
        // dialog is on screen.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this)
                    .setMessage(
                            getString(R.string.loading_please_wait)
                    ).create();
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        float lat = mSharedPreferences.getFloat("latitude", 51.51f);
        float lon = mSharedPreferences.getFloat("longitude", -0.13f);

        WeatherPreference.setUseLocationEnabled(this, useLocation);

        WeatherApi.loadWeather(getApplicationContext(), WeatherApi.API.OPEN,
                useLocation, true, lat, lon, new WeatherApi.WeatherListener() {
                    @Override
                    public void onResponse(WeatherResult weather, String temperature, String icon, WeatherApi.API api, boolean isCache) {
                        // The flag is set before the destroy check, so it changes even when the
                        // screen is already gone.
                        isWeatherChanged = true;
                        if(destory)return;
                        mWeather = weather; // Change weather data
                        updateCurrentWeather(); // Update UI
                        // Dismisses whichever dialog the field holds when the response arrives.
                        mProgressDialog.dismiss();
                        mRefreshLayout.setRefreshing(false);
                    }
                    @Override
                    public void onError(String message) {
                        if(destory)return;
                        mRefreshLayout.setRefreshing(false);
                        mProgressDialog.dismiss();
                    }
                });
    }

    /**
     * Runs when a search row is tapped: saves the city, hides the overlay and reloads with
     * useLocation false. Without a network the choice is only saved and the title updated.
     */
    private void select(CitySearch city) {
        setCity(city); // Save the new location and its name

        findViewById(R.id.search_root).setVisibility(View.GONE); // Hide search bar

        // Show loading...
        if (WeatherApi.isNetworkAvailable(this)) {
            reload(false);
        }
    }

    /**
     * Overwrites the four preference keys that reload and loadLastFoundCity read. commit finishes
     * before select calls reload, and the title changes at once, before any weather arrives.
     */
    private void setCity(CitySearch city) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("city", city.getCityName());
        editor.putString("country_code", city.getCountryCode());
        editor.putFloat("latitude", (float) city.getLatitude());
        editor.putFloat("longitude", (float) city.getLongitude());
        editor.commit();
        ((TextView)findViewById(R.id.main_title)).setText(city.getCityName() + ", " + city.getCountryCode());
    }

    /**
     * Only when the list is empty, adds one entry built from the saved city, country code and
     * coordinates, defaulting to "London", "UK", 51.51 and −0.13.
     */
    private void loadLastFoundCity() {
        if (mCites.isEmpty()) {
            String name = mSharedPreferences.getString("city", "London");
            String countryCode = mSharedPreferences.getString("country_code", "UK");
            float lat = mSharedPreferences.getFloat("latitude", 51.51f);
            float lon = mSharedPreferences.getFloat("longitude", -0.13f);
            CitySearch city = new CitySearch(name, countryCode, lat, lon);
            mCites.add(city);
        }
    }
}
