/*
 * Lists, by label, the launchable apps whose packages are in AppSettings' hidden set, with an
 * empty view when there are none. Its button pushes a HideAppsFragment (home-screen mode) on top
 * of it through the back stack. reload rebuilds the list from stored settings and can be called
 * again after that checklist closes.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Fragment;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The apps hidden from the home screen. Its button opens the checklist that picks them; reload()
 * reads them again when that list is closed.
 */
public class HiddenAppsFragment extends Fragment {

    public static Fragment getInstance() {
        return new HiddenAppsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hidden_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ListView) view.findViewById(R.id.list_apps)).setEmptyView(view.findViewById(R.id.text_no_hidden_apps));
        view.findViewById(R.id.btn_hide_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add rather than replace keeps this fragment and its view alive under the
                // checklist. Popping the back stack returns here without rebuilding the view.
                getActivity().getFragmentManager().beginTransaction()
                        .add(R.id.content_settings, HideAppsFragment.getInstance(false), "tag_hideapps")
                        .addToBackStack("tag_hiddenapps").commit();
            }
        });
        reload();
    }

    public void reload() {
        // Does nothing without a view, whether before onCreateView or after the view is destroyed.
        if (getView() == null) return;
        // Sets the title back, since HideAppsFragment sets its own title while it is on top.
        getActivity().setTitle(R.string.setting_title_hidden_apps);
        Set<String> hidden = AppSettings.get().getHiddenApps();
        List<ResolveInfo> apps = new ArrayList<>();
        // Only hidden packages that still have a launcher entry are shown, in the label order of
        // loadApps.
        for (ResolveInfo app : HideAppsFragment.loadApps(getActivity())) {
            if (hidden.contains(app.activityInfo.packageName)) apps.add(app);
        }
        ((ListView) getView().findViewById(R.id.list_apps)).setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, HideAppsFragment.labels(getActivity(), apps)));
    }
}
