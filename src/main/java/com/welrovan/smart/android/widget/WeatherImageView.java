package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the weather icon of a tag such as "weather_icon_sunny": the drawable of that name.
 */
public class WeatherImageView extends ImageView {

    public WeatherImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadData(String tag) {
        setImageResource(tag == null ? 0 : getResources().getIdentifier(tag, "drawable", getContext().getPackageName()));
    }
}
