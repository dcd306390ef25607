package com.welrovan.smart.android.weather.util;

import com.welrovan.smart.android.weather.yahoo.YahooForecastResponse;

/**
 * Receives the result of a Yahoo weather request
 */
public interface YahooWeatherResult {

	/**
	 * @param response
	 *            Response from the service
	 * @param isLoadedFromCache
	 *            Whether or not this is from the cache
	 */
	void onResponse(YahooForecastResponse response, boolean isLoadedFromCache);

	/**
	 * @param errorMessage
	 *            Most likely an error from the API
	 */
	void onError(String errorMessage);

}
