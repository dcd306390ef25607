/*
 * Shows every launchable app in a multiple-choice list and stores the checked packages either as
 * apps excluded from search (SearchSettings) or as apps hidden from the home screen (AppSettings).
 * The target is chosen by the flag that getInstance puts in the arguments. mApps fixes the row
 * order: row i is mApps.get(i) in the adapter, in onResume, which checks rows from storage, and in
 * onItemClick, which saves the whole checked set. loadApps and labels are also used by
 * HiddenAppsFragment.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed apps with check boxes: for search, the apps excluded from search results;
 * otherwise the apps hidden from the home screen. Each tap is stored at once.
 */
public class HideAppsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key for the flag that picks the setting this screen edits.
     */
    private static final String FOR_SEARCH = "for_search";
    private List<ResolveInfo> mApps;
    private ListView mList;

    /**
     * true edits the search exclusions, and false edits the home-screen hidden apps.
     */
    public static Fragment getInstance(boolean forSearch) {
        Fragment fragment = new HideAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean(FOR_SEARCH, forSearch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The launchable apps, sorted by label.
     */
    static List<ResolveInfo> loadApps(Context context) {
        final PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Copied into a new list so it can be sorted in place.
        List<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(main, 0));
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                // Labels are compared ignoring case, and each comparison loads both labels again.
                return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
            }
        });
        return apps;
    }

    static List<String> labels(Context context, List<ResolveInfo> apps) {
        List<String> labels = new ArrayList<>();
        for (ResolveInfo app : apps) labels.add(app.loadLabel(context.getPackageManager()).toString());
        return labels;
    }

    private boolean isForSearch() {
        // Relies on the arguments set by getInstance.
        return getArguments().getBoolean(FOR_SEARCH);
    }

    private Set<String> stored() {
        return isForSearch() ? SearchSettings.get().getExcludedApps() : AppSettings.get().getHiddenApps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hide_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mApps = loadApps(getActivity());
        mList = view.findViewById(R.id.list_apps);
        // The ListView keeps each row's checked state itself, and onItemClick reads it back from
        // there.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice,
                labels(getActivity(), mApps)));
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(isForSearch() ? R.string.setting_title_exclude_apps : R.string.setting_title_hide_apps);
        // Rechecks rows from storage on every resume, so the list matches what is saved even after
        // changes elsewhere.
        Set<String> checked = stored();
        for (int i = 0; i < mApps.size(); i++) {
            // Keyed by package name, so an app with two launcher entries shows both rows checked
            // if its package is stored.
            mList.setItemChecked(i, checked.contains(mApps.get(i).activityInfo.packageName));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The set is rebuilt from every row on each tap, not just the tapped one, so a stored
        // package that no longer has a launcher row is dropped at the next save.
        Set<String> checked = new HashSet<>();
        for (int i = 0; i < mApps.size(); i++) {
            // Checking either of two rows from one package adds that package once, since the set
            // ignores duplicates.
            if (mList.isItemChecked(i)) checked.add(mApps.get(i).activityInfo.packageName);
        }
        if (isForSearch()) {
            // Converted to a list to match excludeAppInSearch, which stores it back as a set.
            SearchSettings.get().excludeAppInSearch(getActivity(), new ArrayList<>(checked));
        } else {
            AppSettings.get().setHiddenApps(checked);
        }
    }
}
