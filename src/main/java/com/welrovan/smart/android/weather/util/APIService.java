/*
 * Declares Retrofit endpoints that return raw, unparsed bodies: a banner JSON and two
 * current-weather queries by latitude and longitude, one of which also sends appid.
 */
package com.welrovan.smart.android.weather.util;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIService {

    @GET("banners/newbanner.json")
    Call<ResponseBody> getApi();

    @GET("weather")
    Call<ResponseBody> getCurrentWeatherByLatLngRapid(@Query("lat") double lat, @Query("lon") double lon, @Query("units") String units);

    @GET("weather")
    Call<ResponseBody> getCurrentWeatherByLatLng(@Query("lat") double lat, @Query("lon") double lon, @Query("units") String units, @Query("appid") String appid);
}
