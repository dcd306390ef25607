/*
 * Stand-in for the WindView library's view (com.github.ahmadnemati.wind), which no reachable
 * registry serves: a plain view that writes the pressure and the wind speed it is given, with the
 * members the weather screen calls.
 */
package com.github.ahmadnemati.wind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.ahmadnemati.wind.enums.TrendType;

import java.util.Locale;

public class WindView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPressure;
    private String mPressureUnit = "";
    private float mWindSpeed;
    private String mWindSpeedUnit = "";
    private TrendType mTrendType = TrendType.NONE;

    public WindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
    }

    public void setPressureUnit(String unit) {
        mPressureUnit = unit;
    }

    public void setWindSpeed(float windSpeed) {
        mWindSpeed = windSpeed;
    }

    public void setWindSpeedUnit(String unit) {
        mWindSpeedUnit = unit;
    }

    public void setTrendType(TrendType trendType) {
        mTrendType = trendType;
    }

    /**
     * Only asks for a redraw, where the library's view starts its animation; this stub draws
     * static text.
     */
    public void start() {
        invalidate();
    }

    /**
     * Draws two text lines, the pressure with any trend arrow and then the wind speed, instead of
     * the library's graphic.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float line = mPaint.getTextSize() * 1.4f;
        String trend = mTrendType == TrendType.UP ? " \u2191" : mTrendType == TrendType.DOWN ? " \u2193" : "";
        canvas.drawText(String.format(Locale.getDefault(), "%.1f %s%s", mPressure, mPressureUnit, trend), 0, line, mPaint);
        canvas.drawText(String.format(Locale.getDefault(), "%.1f %s", mWindSpeed, mWindSpeedUnit), 0, 2 * line, mPaint);
    }
}
