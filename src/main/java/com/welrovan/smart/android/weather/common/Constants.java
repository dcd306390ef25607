package com.welrovan.smart.android.weather.common;

/**
 * Marker for the weather screen; it declares no names, so none of them can clash with Activity's.
 */
public interface Constants {
}
