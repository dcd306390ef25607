/*
 * Backs the search settings screen, whose rows open dialogs or sub-screens and whose checkboxes
 * write straight into SearchSettings or the personalization service. The two multi-choice dialogs
 * store one boolean preference per name under the key prefix + "enable-" + name, and getItems
 * reads the same keys back to build each dialog's initial ticks. setCheck mutes the listener while
 * syncing a checkbox, so only user taps reach onCheckedChanged. Keyboard-related checkbox changes
 * set Launcher.mShouldReloadSearch; personalization changes do not.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.search.provider.SearchProvider;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends Fragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Dialog row index maps to this list by position, so it must name the same engines in the same
	 * order as R.array.search_engines.
	 */
	public static List<String> searchEngines = Arrays.asList("CMM Search", "Bing", "DuckDuckGo",
									"Google", "Qwant", "StartPage", "Wikipedia", "Yahoo",
									"PlayStore");
	private static int REQUEST_VERIFY_LOCK = 18;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.setting_title_search);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.lin_search_search_name).setOnClickListener(this);
		view.findViewById(R.id.lin_search_search_provider).setOnClickListener(this);
		view.findViewById(R.id.lin_search_showhistory_excludeapps).setOnClickListener(this);
		view.findViewById(R.id.lin_search_personlized).setOnClickListener(this);
		view.findViewById(R.id.lin_search_showhistory_excludeapps_reset).setOnClickListener(this);
		view.findViewById(R.id.lin_search_showhistory_keyboard).setOnClickListener(this);
		view.findViewById(R.id.lin_search_showhistory_keyboardfix).setOnClickListener(this);
		
		// setCheck needs getView(), which is only non-null from this callback onward.
		setCheck(R.id.cb_search_personlized, MobiTechApiServiceImpl.get().isPersonalized());
		setCheck(R.id.cb_search_keyboard, SearchSettings.get().displayKeyboardOnStart());
		setCheck(R.id.cb_search_keyboardfix, SearchSettings.get().isEnabledKeyboardWorkaround());
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Keyboard cases break to reach the reload flag below; personalized and unknown ids return
		// early and leave the flag untouched.
		switch (compoundButton.getId()) {
		case R.id.cb_search_keyboard: SearchSettings.get().setDisplayKeyboardOnStart(isChecked);
		break;

		case R.id.cb_search_personlized:
			// Skips the service call when the stored value already matches, e.g. when the box is
			// set to its current state.
			if(MobiTechApiServiceImpl.get().isPersonalized() != isChecked) {
				MobiTechApiServiceImpl.get().managePersonalized(getActivity(), isChecked);
			}
			return;
		case R.id.cb_search_keyboardfix: SearchSettings.get().setIsEnabledKeyboardWorkaround(isChecked);
		break;

		default:
			return;
		}
		Launcher.mShouldReloadSearch = true;
	}

	public void showFragment() {
		// The back-stack entry lets Back return here; SettingsActivity.onBackPressed then calls
		// onResume on the "tag_hideapps" fragment before popping.
		getActivity().getFragmentManager().beginTransaction()
				.add(R.id.content_settings, HideAppsFragment.getInstance(true), "tag_hideapps")
				.addToBackStack("tag_search").commit();
	}


	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.lin_search_showhistory_excludeapps) {
			showFragment();
		}
		else if(view.getId() == R.id.lin_search_showhistory_excludeapps_reset) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.reset_excluded_apps_name)
					.setMessage(R.string.reset_excluded_apps_warn)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// An empty list is passed as the new excluded set, clearing every
							// exclusion.
							SearchSettings.get().excludeAppInSearch(getActivity(), new ArrayList<String>());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
		}
		else if(view.getId() == R.id.lin_search_search_name){
			// The "search" prefix gives keys such as "searchenable-Google", defaulting to
			// membership in SearchProvider._defaultsEnabled.
			showActionDialog((LinearLayout)view, R.array.search_engines, "search",
					searchEngines, getItems(searchEngines, false, "search"));
		}
		else if(view.getId() == R.id.lin_search_search_provider){
			// An empty prefix gives keys such as "enable-<name>", and allCheck true makes every
			// provider default to enabled.
			showActionDialog((LinearLayout)view, R.array.search_providers, "",
					DataHandler.PROVIDER_NAMES, getItems(DataHandler.PROVIDER_NAMES, true, ""));
		}
		else if(view instanceof LinearLayout){
			// Rows holding a checkbox as second child toggle it when clicked
			if(((LinearLayout) view).getChildCount() == 2){
				View child = ((LinearLayout) view).getChildAt(1);
				if(child instanceof CheckBox){
					((CheckBox) child).toggle();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Opens the excluded-apps screen only when request 18 comes back with RESULT_OK.
		if (requestCode == REQUEST_VERIFY_LOCK && Activity.RESULT_OK == resultCode) {
			showFragment();
		}
	}

	/**
	 * The prefix picks the default rule. With pre "search" and "Bing", the key is
	 * "searchenable-Bing" and defaults to true only if _defaultsEnabled contains "Bing". With pre
	 * "", the key is "enable-Bing" and defaults to allCheck.
	 */
	public boolean[] getItems(final List<String> providers, boolean allCheck, final String pre) {
		boolean[] checked = new boolean[providers.size()];
		SharedPreferences prefs = SearchSettings.get().getDefaultPreferences();
		int i = 0;
		for(String provider: providers){
			checked[i] = prefs.getBoolean(pre + "enable-" + provider,
					pre.isEmpty() ? allCheck : SearchProvider._defaultsEnabled.contains(provider));
			i++;
		}
		return checked;
	}

	public void setCheck(int id, boolean checked){
		// Throws if the view is gone or the id is not a CheckBox in this layout.
		CheckBox checkBox = getView().findViewById(id);
		// Detaching first keeps setChecked from firing onCheckedChanged and writing the value
		// back.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
	}

	private void showActionDialog(LinearLayout linearLayout, int titles,
										final String pre, final List<String> providers, final boolean[] checked){
		final SharedPreferences.Editor prefs = SearchSettings.get().getDefaultPreferencesEditor();

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_gesture_action)
				.setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
						// Each tick commits at once, so OK only closes the dialog; no search
						// reload flag is set here.
						prefs.putBoolean(pre + "enable-" + providers.get(which), isChecked).commit();
					}
				}).setNegativeButton(android.R.string.ok, null)
				.create().show();
	}
}
