package com.welrovan.smart.android.weather.util;

public class WeatherIconMap {

    public static String getIconIDYahoo(int condCode) {
        switch (condCode) {
            case 0:
                return "50";
            case 2:
                return "9d";
            case 1:
            case 3:
            case 4:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
                return "11";
            case 5:
            case 6:
            case 7:
            case 18:
            case 35:
                return "\uf017";
            case 8:
            case 10:
            case 17:
                return "\uf015";
            case 9:
            case 11:
            case 12:
            case 40:
                return "\uf01a";
            case 13:
            case 16:
            case 42:
            case 46:
                return "\uf01b";
            case 14:
                return "\uf00a";
            case 15:
            case 41:
            case 43:
                return "\uf064";
            case 19:
                return "\uf063";
            case 20:
                return "\uf014";
            case 21:
                return "\uf021";
            case 22:
                return "\uf062";
            case 23:
            case 24:
                return "\uf050";
            case 25:
                return "\uf076";
            case 26:
                return "\uf013";
            case 27:
            case 29:
                return "\uf031";
            case 28:
            case 30:
                return "\uf002";
            case 31:
                return "\uf02e";
            case 32:
                return "\uf00d";
            case 33:
                return "\uf083";
            case 34:
            case 44:
                return "\uf00c";
            case 36:
                return "\uf072";
            case 3200:
                return "\uf077";
            // Unlisted codes land here, and so do negative codes and 3201 and above, except 3200.
            default:
                return "01d";
        }
    }

    /**
     * Codes are grouped by hundreds (2xx, 3xx, 5xx, 6xx, 7xx, 800, 80x, 9xx). Most cases pick a
     * day or night glyph from isNight.
     */
    public static String getIconOpen(int condCode, boolean isNight) {
        String icon;
        switch (condCode) {
            case 200:
            case 201:
            case 202:
            case 230:
            case 231:
            case 232:
                icon = isNight ? "\uf02d" : "\uf010";
                break;
            case 210:
            case 211:
            case 212:
            case 221:
                icon = isNight ? "\uf025" : "\uf005";
                break;
            case 300:
            case 301:
            case 321:
            // Code 500 is grouped here with the 3xx codes, not with 501 to 504. Those give the
            // pair used by 302.
            case 500:
                icon = isNight ? "\uf02b" : "\uf00b";
                break;
            case 302:
            case 312:
                icon = isNight ? "\uf028" : "\uf008";
                break;
            case 310:
                icon = isNight ? "\uf026" : "\uf006";
                break;
            case 311:
            case 314:
            case 501:
            case 502:
            case 503:
            case 504:
                icon = isNight ? "\uf028" : "\uf008";
                break;
            case 511:
                icon = isNight ? "\uf026" : "\uf006";
                break;
            case 313:
            case 520:
            case 521:
            case 522:
                icon = isNight ? "\uf029" : "\uf009";
                break;
            case 531:
                // Here and in the other single-value cases below, the glyph is the same whatever
                // isNight is.
                icon = "\uf00e";
                break;
            case 600:
            case 601:
                icon = isNight ? "\uf02a" : "\uf00a";
                break;
            case 611:
                icon = isNight ? "\uf026" : "\uf006";
                break;
            case 612:
            case 615:
            case 616:
                icon = isNight ? "\uf026" : "\uf006";
                break;
            case 620:
                icon = isNight ? "\uf026" : "\uf006";
                break;
            case 621:
            case 622:
                icon = isNight ? "\uf02a" : "\uf00a";
                break;
            case 701:
                icon = isNight ? "\uf029" : "\uf009";
                break;
            case 711:
                icon = "\uf062";
                break;
            case 731:
            case 761:
            case 762:
                icon = "\uf063";
                break;
            case 771:
                // Same day/night pair as 801 to 803.
                icon = isNight ? "\uf022" : "\uf000";
                break;
            case 741:
                icon = isNight ? "\uf04a" : "\uf003";
                break;
            case 781:
            case 900:
                // 781 and 900 share one glyph whatever isNight is.
                icon = "\uf056";
                break;
            case 800:
                icon = isNight ? "\uf02e" : "\uf00d";
                break;
            case 801:
            case 802:
            case 803:
                icon = isNight ? "\uf022" : "\uf000";
                break;
            case 804:
                icon = isNight ? "\uf086" : "\uf002";
                break;
            case 902:
                icon = "\uf073";
                break;
            case 957:
                icon = "\uf050";
                break;
            case 903:
                icon = "\uf076";
                break;
            case 904:
                icon = "\uf072";
                break;
            case 905:
                icon = "\uf021";
                break;
            case 906:
                icon = isNight ? "\uf024" : "\uf004";
                break;
            // Any unlisted code gets this glyph even when isNight is true. It is the same glyph as
            // the day branch of 800.
            default:
                icon = "\uf00d";
        }
        // icon has no initial value, so the compiler needs the default branch to prove every path
        // assigns it. Removing the default would not compile.
        return icon;
    }

    public static String getIconYahoo(int condCode) {
        // The switch has no default, so this initial value is what unlisted codes return, 32 and
        // negative codes included.
        String icon = "\uf00d";
        switch (condCode) {
            case 25: //cold
                icon = "\uf076";
                break;

            case 34:
            case 44:
                icon = "\uf00c";
                break;

            case 0:  //tornado
                icon = "\uf056";
                break;
            case 1:  //tropical storm
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
                // This group matches getIconOpen's fixed glyph for 531.
                icon = "\uf00e";
                break;
            case 2:   //hurricane
                icon = "\uf073";
                break;

            case 5:  //MIXED RAIN AND SNOW
            case 6:  //MIXED RAIN AND SLEET
            case 35: //MIXED RAIN AND HAIL
            case 7:  //MIXED SNOW AND SLEET
            case 18:
                icon = "\uf017";
                break;

            case 8:  //FREEZING DRIZZLE
            case 10: //FREEZING RAIN
            case 17: //hail
                icon = "\uf015";
                break;

            case 9:  //DRIZZLE
            case 11: //SHOWERS
            case 12:
            case 40:
                icon = "\uf01a";
                break;

            case 13: //SNOW FLURRIES
            case 16://snow
            case 42:
            case 46:
                icon = "\uf01b";
                break;

            case 14: //LIGHT SNOW SHOWERS
                icon = "\uf00a";
                break;

            case 3: //THUNDERSTORMS
            case 4:
                icon = "\uf01e";
                break;

            case 15:
            case 41:
            case 43:
                icon = "\uf064";
                break;

            case 19: //DUST
                icon = "\uf063";
                break;

            case 20: //FOGGY
                icon = "\uf014";
                break;

            case 21: //HAZE
                icon = "\uf021";
                break;

            case 22: //SMOKY
                icon = "\uf062";
                break;

            case 23: //BLUSTERY
            case 24:
                icon = "\uf050";
                break;

            case 26: //CLOUDY
                icon = "\uf013";
                break;

            case 31: //CLEAR
                // The same glyph is the night value of getIconOpen's 800.
                icon = "\uf02e";
                break;

            case 28: // MOSTLY CLOUDY
            case 30: // PARTLY CLOUDY
                icon = "\uf002";
                break;

            case 27: // MOSTLY CLOUDY
            case 29: // PARTLY CLOUDY
                icon = "\uf031";
                break;

            case 33:
                icon = "\uf083";
                break;

            case 36:
                icon = "\uf072";
                break;

            case 3200:
                icon = "\uf077";
                break;
        }
        return icon;
    }
}
