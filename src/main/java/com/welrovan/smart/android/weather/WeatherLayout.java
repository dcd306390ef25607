/*
 * Displays a clickable weather icon and temperature, with the text tinted from the theme's
 * "clock_date" color. load picks one outcome: hidden, an error message, a network refresh or
 * cached data. refresh, loadChache and setError each pass WeatherApi a listener that writes the
 * icon and formatted temperature into the child views and stamps time. onClick either requests
 * location permission or opens WeatherActivity with WeatherActivity.isWeatherChanged set. onResume
 * reloads from cache whenever that flag is set and then clears it, and the permission result
 * reruns load.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.PermisssionUtils;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.model.WeatherResult;
import com.welrovan.smart.android.weather.util.WeatherApi;
import com.welrovan.smart.android.widget.WeatherImageView;

import java.util.Locale;

public class WeatherLayout extends FrameLayout implements View.OnClickListener, PermisssionUtils.IOnPermissionActivity {
    /**
     * White, which is also the fallback if the theme has no color.
     */
    private int textColor = Color.WHITE;
    /**
     * Same RGB as textColor at alpha 150 of 255, set in the constructor and used only for error
     * text.
     */
    private int textColorDisable = Color.WHITE;
    private WeatherImageView mImage;
    private TextView tempText;
    /**
     * time holds the last successful listener response, and errorTime the last refresh error, both
     * in epoch milliseconds; starting at 0 lets the first load pass both age checks.
     */
    private long time = 0, errorTime = 0;

    public WeatherLayout(Context context) {
        this(context, null);
    }

    public WeatherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated before the child lookups below, or findViewById returns
        // null.
        View.inflate(getContext(), R.layout.layout_weather, this);
        mImage = findViewById(R.id.image_cloud);
        tempText = findViewById(R.id.temp_view);
        textColor = ThemeHelper.get().getTheme().getColor("clock_date", Color.WHITE);
        // For the white fallback this gives argb(150, 255, 255, 255), a translucent white.
        textColorDisable = Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        tempText.setTextColor(textColor);
        setOnClickListener(this);
    }

    /**
     * The checks run in order: setting off hides the view, then missing permission and disabled
     * location each fall back to setError, and only then is data fetched.
     */
    public void load() {
        if (!AppSettings.get().isDesktopWeatherInfo()) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        if (!hasPermissions()) {
            setError("No Permission");
            return;
        }
        if (!isLocationEnabled()) {
            setError("No Location");
            return;
        }
        long now = System.currentTimeMillis();
        // Example: if time was stamped 40 minutes ago but an error occurred 5 minutes ago, the
        // cache is used. A refresh needs both gaps exceeded, and cache responses also stamp time,
        // so a cache hit restarts the 30-minute window.
        if ((now - time) > 30 * DateUtils.MINUTE_IN_MILLIS && (now - errorTime) > 10 * DateUtils.MINUTE_IN_MILLIS)
            refresh(false);
        else
            loadChache();
    }

    private void refresh(boolean force) {
        WeatherApi.loadCurrentWeather(getContext(), WeatherApi.API.OPEN, false, force, new WeatherApi.WeatherListener() {
            @Override
            public void onResponse(WeatherResult weatherResult, String temperatureLabel, String icon, WeatherApi.API api, boolean isCache) {
                time = System.currentTimeMillis();
                mImage.loadData(icon);
                tempText.setTextColor(textColor);
                boolean unitCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
                double temperature = weatherResult.getTemp();

                // With the "metric" preference, the value is converted as Fahrenheit to Celsius,
                // e.g. 68 gives (68 - 32) * 5 / 9 = 20; otherwise it is shown as received.
                float temp = (float) (unitCelsius ? (temperature - 32) * 5 / 9 : temperature);

                // "%.0f" rounds to a whole number, so 20.6 becomes "21".
                String tempIntText = String.format(Locale.getDefault(), "%.0f", temp);
                String tempString = getResources().getString(R.string.temperature_with_degree, tempIntText) + (unitCelsius ? "C" : "F");

                tempText.setText(tempString);
            }

            @Override
            public void onError(String error) {
                errorTime = System.currentTimeMillis();
                // A non-empty error is only logged; a null or empty one goes to setError, which
                // may still show cached data.
                if (null != error && !error.isEmpty())
                    Log.e("onError", error);
                else
                    setError("No Location");
            }
        });
    }

    /**
     * Reloads only from cache, and only when the flag set in onClick is still true, so returning
     * from WeatherActivity refreshes the view once.
     */
    public void onResume() {
        if (!AppSettings.get().isDesktopWeatherInfo()) return;
        if ((WeatherActivity.isWeatherChanged)) {
            loadChache();
            WeatherActivity.isWeatherChanged = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (!AppSettings.get().isDesktopWeatherInfo()) return;
        // Without location permission a tap only starts the permission request; the result reaches
        // onRequestPermissionsResultHandle.
        if (!hasPermissions()) {
            requestPermisssion();
            return;
        }
        WeatherActivity.isWeatherChanged = true;
        getContext().startActivity(new Intent(getContext(), WeatherActivity.class));
    }

    @Override
    public void requestPermisssion() {
        // The cast needs the view's context to be an Activity; any exception, including a failed
        // cast, is swallowed and nothing is requested.
        try {
            PermisssionUtils.onLocationPermission((Activity) getContext());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean hasPermissions() {
        return PermisssionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int code, String[] permissions, int[] grantResults) {
        // Other request codes return false so other handlers can take them; for this one, load
        // reruns to apply the new permission state.
        if (code != REQUEST_CODE_PERMISSIONS_LOCATION) return false;
        load();
        return true;
    }

    /**
     * Location counts as enabled if either the GPS or the network provider is on.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled;
        boolean network_enabled;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps_enabled || network_enabled;
    }

    private void loadChache() {
        // Errors are ignored here, so a failed cache read leaves the views as they were.
        WeatherApi.setCacheData(getContext(), mImage, tempText, new WeatherApi.WeatherListener() {
            @Override
            public void onResponse(WeatherResult weatherResult, String temperatureLabel, String icon, WeatherApi.API api, boolean isCache) {
                time = System.currentTimeMillis();
                mImage.loadData(icon);
                tempText.setTextColor(textColor);
                boolean unitCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
                double temperature = weatherResult.getTemp();

                float temp = (float) (unitCelsius ? (temperature - 32) * 5 / 9 : temperature);

                String tempIntText = String.format(Locale.getDefault(), "%.0f", temp);
                String tempString = getResources().getString(R.string.temperature_with_degree, tempIntText) + (unitCelsius ? "C" : "F");
                tempText.setText(tempString);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * When setCacheData returns true, cached weather stays on screen and the message is dropped;
     * otherwise the dimmed message replaces the temperature.
     */
    private void setError(String msg) {
        // Prefer cached weather over the error message when available.
        if (WeatherApi.setCacheData(getContext(), mImage, tempText, new WeatherApi.WeatherListener() {
            @Override
            public void onResponse(WeatherResult weatherResult, String temperatureLabel, String icon, WeatherApi.API api, boolean isCache) {
                time = System.currentTimeMillis();
                mImage.loadData(icon);
                tempText.setTextColor(textColor);
                boolean unitCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
                double temperature = weatherResult.getTemp();

                float temp = (float) (unitCelsius ? (temperature - 32) * 5 / 9 : temperature);

                String tempIntText = String.format(Locale.getDefault(), "%.0f", temp);
                String tempString = getResources().getString(R.string.temperature_with_degree, tempIntText) + (unitCelsius ? "C" : "F");
                tempText.setText(tempString);
            }

            @Override
            public void onError(String error) {
            }
        }))
            return;
        tempText.setTextColor(textColorDisable);
        tempText.setText(msg);
        // Resource id 0 clears the image, so no stale weather icon stays next to the error text.
        mImage.setImageResource(0);
    }
}
