/*
 * Mutable holder filled field by field through setters. Only sunrise and sunset are computed: each
 * is turned into display text when set, using the context passed in. A new instance holds zeros
 * and nulls until its setters run.
 */
package com.welrovan.smart.android.weather.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.welrovan.smart.android.weather.util.WeatherApi;

import java.util.Date;

/**
 * One current-weather result, in the units the server sent (°F, hPa, mph).
 */
public class WeatherResult {

    private int clouds;
    private int humidity;
    private double pressure;
    private String description;
    private String countryCode;
    private String sunrise;
    private String sunset;
    private String cityName;
    private String latitude;
    private String longitude;
    private double temp;
    private double direction;
    private double speed;
    private String mIdImage;
    private String idIcon;
    private WeatherApi.API api;
    private String mIdIconCode;

    public int getClouds() {
        return clouds;
    }

    public void setClouds(int clouds) {
        this.clouds = clouds;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSunrise() {
        return sunrise;
    }

    /**
     * Takes Unix time in seconds. It is multiplied by 1000 for Date's milliseconds, so 60 becomes
     * 60000, and then formatted in the device's 12- or 24-hour time format.
     */
    public void setSunrise(Context context, long epochSeconds) {
        sunrise = DateFormat.getTimeFormat(context).format(new Date(epochSeconds * 1000));
    }

    public String getSunset() {
        return sunset;
    }

    /**
     * Same conversion as sunrise. The text is fixed when set, so a later change to the device's
     * time format does not reach it until it is set again.
     */
    public void setSunset(Context context, long epochSeconds) {
        sunset = DateFormat.getTimeFormat(context).format(new Date(epochSeconds * 1000));
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public double getTemp() {
        return temp;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setmIdImage(String mIdImage) {
        this.mIdImage = mIdImage;
    }

    public String getIdIcon() {
        return idIcon;
    }

    public void setIdIcon(String idIcon) {
        this.idIcon = idIcon;
    }

    /**
     * Returns whatever setApi stored last, or null if it was never called.
     */
    public WeatherApi.API getApi() {
        return api;
    }

    public void setApi(WeatherApi.API api) {
        this.api = api;
    }

    public String getmIdIconCode() {
        return mIdIconCode;
    }

    public void setmIdIconCode(String mIdIconCode) {
        this.mIdIconCode = mIdIconCode;
    }
}
