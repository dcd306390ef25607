/*
 * Holds one current-weather response as plain fields that Gson fills by matching JSON keys to
 * field names. The nested static classes mirror the nested JSON objects, and @SerializedName maps
 * the keys name, all and deg onto fields with other names. The getters only return the fields, so
 * any object or list missing from the JSON stays null and any missing number stays 0.
 */
package com.welrovan.smart.android.weather.open;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The current-weather JSON, read with Gson.
 */
public class CurrentWeather {

    /**
     * Holds the JSON array of condition entries; it is null when the key is missing, and it may
     * also be empty.
     */
    private List<Weather> weather;
    private Sys sys;
    private Main main;
    private Clouds clouds;
    private Coord coord;
    private Wind wind;
    @SerializedName("name")
    private String cityName;

    public List<Weather> getWeather() {
        return weather;
    }

    public Sys getSys() {
        return sys;
    }

    public Main getMain() {
        return main;
    }

    public Clouds getCloudsInfo() {
        return clouds;
    }

    public String getCityName() {
        return cityName;
    }

    public Coord getCoordinates() {
        return coord;
    }

    public Wind getWindInfo() {
        return wind;
    }

    public static class Sys {
        /**
         * Read as whole numbers exactly as sent; nothing here turns them into dates or times.
         */
        private long sunrise;
        private long sunset;
        private String country;

        public long getSunrise() {
            return sunrise;
        }

        public long getSunset() {
            return sunset;
        }

        public String getCountry() {
            return country;
        }
    }

    public static class Main {
        private double temp;
        private int humidity;
        private double pressure;

        public double getTemp() {
            return temp;
        }

        public int getHumidity() {
            return humidity;
        }

        public double getPressure() {
            return pressure;
        }
    }

    public static class Clouds {
        @SerializedName("all")
        private int cloudiness;

        public int getCloudiness() {
            return cloudiness;
        }
    }

    public static class Coord {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }

    public static class Wind {
        @SerializedName("deg")
        private double degree;
        private double speed;

        public double getDegree() {
            return degree;
        }

        public double getSpeed() {
            return speed;
        }
    }
}
