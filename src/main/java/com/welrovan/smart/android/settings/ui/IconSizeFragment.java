/*
 * Settings page for icon size: it hands BaseSettingFragment its title string and inflates the
 * shared settings page layout. It adds no listeners, state or other behaviour of its own.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.R;

public class IconSizeFragment extends BaseSettingFragment {

    @Override
    protected int getTitleRes() {
        return R.string.setting_title_iconsize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_page, container, false);
    }
}
