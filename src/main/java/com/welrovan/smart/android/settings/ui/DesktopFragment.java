/*
 * Settings screen for the desktop, holding one check box tied to the weather flag in AppSettings.
 * The box starts from the stored value, writes every change back at once, and toggles when its
 * whole row is tapped.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Desktop settings: the weather chip on the home screen.
 */
public class DesktopFragment extends BaseSettingFragment {

    @Override
    protected int getTitleRes() {
        return R.string.setting_title_desktop;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_desktop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final CheckBox weather = view.findViewById(R.id.cb_desktop_weather);
        // The stored state is set before the listener is attached, so loading the screen does not
        // write the value back.
        weather.setChecked(AppSettings.get().isDesktopWeatherInfo());
        weather.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.get().setDesktopWeatherInfo(isChecked);
            }
        });
        // Tapping anywhere on the row toggles the box. That fires the change listener above, which
        // saves the new value.
        view.findViewById(R.id.lin_desktop_weather).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weather.toggle();
            }
        });
    }
}
