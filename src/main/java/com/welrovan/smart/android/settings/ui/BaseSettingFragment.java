package com.welrovan.smart.android.settings.ui;

import android.app.Fragment;

/**
 * Base of the settings screens. A screen with a title shows it, and the Up arrow, each time it
 * resumes; SettingsActivity takes Up back to the list.
 */
public class BaseSettingFragment extends Fragment {

    /**
     * The screen's title, 0 for the main list, which keeps the activity's title.
     */
    protected int getTitleRes() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getTitleRes() != 0) {
            getActivity().setTitle(getTitleRes());
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
