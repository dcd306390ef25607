/*
 * Supplies BaseThemeDetailActivity with the theme to display, sets the screen title from its name,
 * and closes the screen when finishOnDelete is called.
 */
package com.welrovan.smart.android.theme;

import android.widget.TextView;

import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class ThemeDetailActivity extends BaseThemeDetailActivity {
    boolean set = false;

    @Override
    protected ThemePojo getThemeModel() {
        try {
            ThemePojo item = null;
            // Sources are tried in order: a "THEME" JSON extra, then a "theme_package" lookup, and
            // otherwise the locally stored current theme.
            if (getIntent().hasExtra("THEME")) {
                String theme = getIntent().getStringExtra("THEME");
                item = new ThemePojo(theme);
            } else if (getIntent().hasExtra("theme_package")) {
                item = ThemeUtils.get().getThemeByPackage(getApplicationContext(), getIntent().getStringExtra("theme_package"));
            } else {
                item = LocalThemeManager.getMyTheme(getApplicationContext());
            }
            TextView tvHeader = findViewById(R.id.title_detail);
            tvHeader.setText(item.getName());
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onLoaded(AppModel model) {

    }

    @Override
    protected void finishOnDelete() {
       finish();

    }
}
