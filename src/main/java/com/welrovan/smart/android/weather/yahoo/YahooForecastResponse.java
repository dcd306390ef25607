package com.welrovan.smart.android.weather.yahoo;

/**
 * The forecast that a YahooWeatherResult receives; no request fills it.
 */
public class YahooForecastResponse {
}
