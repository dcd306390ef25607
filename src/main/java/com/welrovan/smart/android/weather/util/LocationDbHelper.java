/*
 * Scans the bundled city CSV line by line on every call. It returns, in file order, each row whose
 * name starts with the trimmed query, compared without regard to case.
 */
package com.welrovan.smart.android.weather.util;

import android.content.Context;

import com.welrovan.smart.android.weather.model.CitySearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Looks cities up in the table shipped with the app, assets/cities.csv: name, country code,
 * latitude, longitude.
 */
public class LocationDbHelper {

    public static ArrayList<CitySearch> searchCity(Context context, String query) {
        ArrayList<CitySearch> cities = new ArrayList<>();
        // Locale.ROOT keeps lowercasing the same on every device. A blank query gives an empty
        // prefix, which every well-formed row matches.
        String prefix = query.trim().toLowerCase(Locale.ROOT);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("cities.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split(",");
                // Rows without exactly four comma-separated fields are skipped. A matching row
                // with a non-numeric coordinate throws NumberFormatException out of the method.
                if (row.length == 4 && row[0].toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    cities.add(new CitySearch(row[0], row[1], Double.parseDouble(row[2]), Double.parseDouble(row[3])));
                }
            }
        } catch (IOException e) {
            // A read failure is only logged, so the caller gets whatever matches were found before
            // it, possibly none.
            e.printStackTrace();
        }
        return cities;
    }
}
