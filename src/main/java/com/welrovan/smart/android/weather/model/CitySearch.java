/*
 * Immutable city search result: the name, country code, latitude and longitude passed to the
 * constructor are kept exactly as given, without checks, and only read afterwards.
 */
package com.welrovan.smart.android.weather.model;

public class CitySearch {

    private final String mCityName;
    private final String mCountryCode;
    private final double mLatitude;
    private final double mLongitude;

    public CitySearch(String cityName, String countryCode, double latitude, double longitude) {
        mCityName = cityName;
        mCountryCode = countryCode;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getCityName() {
        return mCityName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
