/*
 * Shows one page of themes in a two-column grid, taking its data from the host
 * ThemesCollectionActivity by page position. The position stored by newInstance picks the adapter
 * type. On the first page it also decides whether categories are added. A broadcast receiver
 * registered in onCreate and removed in onDestroy tells the adapter to update its packages when
 * the custom package-changed action arrives.
 */
package com.welrovan.smart.android.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.theme.adapter.AllThemesAdapter;
import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter;
import com.welrovan.smart.android.theme.adapter.MineThemeAdapter;
import com.welrovan.smart.android.theme.adapter.ThemesAdapter;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemePojo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ThemeFragment extends Fragment {

	protected static final String ARG_POSITION = "position";
	protected static final String ARG_ITEMS = "items";
	protected static final String ARG_CAT = "cats";
	protected int mPosition;
	protected RecyclerView mRecyclerView;
	protected BaseThemeAdapter recyclerAdapter;
	protected GridLayoutManager mLayoutMgr;
	private BroadcastReceiver mReceiver;

	/**
	 * With cats true, the "All" page (position 0) shows the categories.
	 */
	public static Fragment newInstance(int position, boolean cats) {
		Fragment fragment = new ThemeFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putBoolean(ARG_CAT, cats);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * No ARG_CAT is stored, so getBoolean later reads false and no categories are shown.
	 */
	public static Fragment newInstance(int position) {
		Fragment fragment = new ThemeFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		// Without a position, or when hosted outside ThemesCollectionActivity, the grid is left
		// without an adapter.
		if (!getArguments().containsKey(ARG_POSITION))
			return;
		mPosition = getArguments().getInt(ARG_POSITION);
		ThemesCollectionActivity activity = null;
		if (getActivity() != null && getActivity() instanceof ThemesCollectionActivity)
			activity = (ThemesCollectionActivity) getActivity();
		if (activity == null)
			return;
		ArrayList<String> items = activity.getItems(mPosition);
		// Must come before the category step, which needs the adapter created here.
		setupRecyclerView(items);

		// Categories apply only to the AllThemesAdapter page, and only when the cats flag
		// requested them.
		if (recyclerAdapter instanceof AllThemesAdapter) {
			if (getArguments().getBoolean(ARG_CAT)) {
				ArrayList<CatItem> catItems = activity.getCatItems();
				((AllThemesAdapter) recyclerAdapter).setCategories(catItems);
			}
		}

	}

	private void setupRecyclerView(ArrayList<String> models) {
		mLayoutMgr = new GridLayoutManager(getActivity(), 2);
		mRecyclerView.setLayoutManager(mLayoutMgr);
		// Position 0 is the all-themes page, 3 is the mine page, and every other position is a
		// plain theme list.
		if (mPosition == 0)
			recyclerAdapter = new AllThemesAdapter(this);
		else if (mPosition == 3)
			recyclerAdapter = new MineThemeAdapter(this);
		else
			recyclerAdapter = new ThemesAdapter(this);
		recyclerAdapter.addItems(createItemList(models));
		mLayoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// View type 0 takes one of the two columns; any other type spans the full row.
				if (recyclerAdapter.getItemViewType(position) == 0)
					return 1;
				return 2;
			}
		});
		mRecyclerView.setAdapter(recyclerAdapter);
	}



	private List<ThemePojo> createItemList(ArrayList<String> list) {
		List<ThemePojo> items = new ArrayList<>();
		// Unlike the search screen, no filter is applied here; entries whose JSON fails to parse
		// are skipped.
		for (int i = 0; i < list.size(); i++) {
			try {
				ThemePojo item = new ThemePojo(list.get(i));
				items.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReceiver = new PackageChangedReceiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction("com.welrovan.smart.android.intent.action.PACKGE_CHANGED");
		// Registered on the activity, so onDestroy must unregister it on that same activity.
		getActivity().registerReceiver(mReceiver, inf);
	}

	public class PackageChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter is null until onViewCreated builds it, and stays null if that method
			// returned early.
			if (recyclerAdapter != null)
				recyclerAdapter.updatePackages();
		}
	}

	@Override
	public void onDestroy() {
		if (mReceiver != null)
			getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
