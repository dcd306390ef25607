package com.welrovan.smart.android.weather.open;

/**
 * One entry of "weather" in the current-weather JSON.
 */
public class Weather {

    private long id;
    private String main;
    private String icon;

    public long getId() {
        return id;
    }

    public String getMain() {
        return main;
    }

    public String getIcon() {
        return icon;
    }
}
