/*
 * Lets the user find themes by tag or by theme name. onCreate asks RequestServiceImpl for the
 * theme list, and its callback does the setup. It parses the JSON strings into ThemePojo objects,
 * counts tags, builds clickable tag chips in a FlowLayout, and feeds the autocomplete box with
 * theme names plus tags. When the activity is started with a "TAG" extra, the chips stay hidden
 * and the grid opens already filtered to that tag. Picking a tag, chip or name calls updateTag or
 * updateTagApp, which refilter the stored models list into the grid adapter created by
 * setupRecyclerView.
 */
package com.welrovan.smart.android.theme;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter;
import com.welrovan.smart.android.theme.adapter.ThemesAdapter;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.widget.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SearchThemeActivity extends FragmentActivity {
	private AutoCompleteTextView etTheme;
	private GridLayoutManager mLayoutMgr;
	protected RecyclerView mRecyclerView;
	private BaseThemeAdapter recyclerAdapter;
	/**
	 * The current tag filter, read by createItemList. Null means no filter, and then that method
	 * returns an empty list.
	 */
	private String tag;
	/**
	 * Raw theme JSON strings kept by setupRecyclerView so that later filters can rebuild the list
	 * from them.
	 */
	private ArrayList<String> models;
	private FlowLayout mFlowLayout;

	@TargetApi(Build.VERSION_CODES.M)
	protected void onLoaded() {
		// The set flag limits this to one run per instance. Light status bar icons need API 23, so
		// older devices keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !set) {
			set = true;
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(
					decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			getWindow().setStatusBarColor(0xfff0f0f0);
		}
	}

	/**
	 * Guard for onLoaded; it becomes true once the status bar has been styled.
	 */
	boolean set = false;


	/**
	 * Static, so every instance shares it. createTagList clears it and adds theme names, then the
	 * load callback appends the tags, giving the autocomplete one list of both.
	 */
	private static List<String> appsNameTags = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_theme);
		onLoaded();
		mRecyclerView = findViewById(R.id.recyclerView);
		mFlowLayout = (FlowLayout) findViewById(R.id.flow_tag_layout);
		// The chips and the grid both stay hidden until the theme load callback decides which one
		// to show.
		mFlowLayout.setVisibility(View.GONE);
		mRecyclerView.setVisibility(View.INVISIBLE);
		etTheme = findViewById(R.id.et_search_theme);
		if (getIntent().hasExtra("TAG")) {
			tag = getIntent().getStringExtra("TAG");
			hideKeyboard();
		} else
			tag = null;
		RequestServiceImpl.get().loadThemes(this, new RequestServiceImpl.IThemeLoadListener() {
			@Override
			public void setResult(AppModel model, HashMap<Integer, ArrayList<String>> map, ArrayList<CatItem> list, boolean hasUpdate) {
				// Key 0 of the result map holds the theme JSON strings used throughout this
				// screen.
				ArrayList<String> themeList = map.get(0);
				// createTagList also shuffles themeList in place, so the grid built from it below
				// shows themes in a random order on each load.
				final Map<String, Integer> tagList = createTagList(themeList);
				final ArrayList<String> tags = new ArrayList<String>(tagList.keySet());
				Collections.sort(tags);
				if (tag == null) {
					for (String tag : tags) {
						// Only tags used by three or more themes become chips. For tags A, A, A, B
						// the count for A is 3, so A gets a chip and B does not.
						if (tagList.get(tag) > 2) {
							addTag(tag);
						}
					}
					// Chips are limited to four rows before the flow layout recompacts and aligns
					// them.
					mFlowLayout.specifyLines(4);
					mFlowLayout.relayoutToCompressAndAlign();
					etTheme.requestFocus();
					mFlowLayout.setVisibility(View.VISIBLE);
					mRecyclerView.setVisibility(View.INVISIBLE);
					mRecyclerView.requestFocus();
					showKeyboard();
				} else {
					// When started with a tag, the chips are skipped and the filtered grid shows
					// directly. setupRecyclerView filters by this same tag field.
					etTheme.setText(tag);
					mFlowLayout.setVisibility(View.GONE);
					mRecyclerView.setVisibility(View.VISIBLE);
					mRecyclerView.requestFocus();
					hideKeyboard();
				}
				// Must run before any filter call, because updateTag and updateTagApp use the
				// adapter and models stored here.
				setupRecyclerView(themeList);
				appsNameTags.addAll(tags);
				final ArrayAdapter adapter = new ArrayAdapter<>(SearchThemeActivity.this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, appsNameTags);
				etTheme.setAdapter(adapter);
				etTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
						String s = (String)adapter.getItem(position);
						// A suggestion that is a known tag filters by tag. Any other suggestion is
						// a theme name and filters by name.
						if(tags.contains(s)){
							updateTag((String) adapter.getItem(position));

						} else{
							updateTagApp(s);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				etTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String s = (String)adapter.getItem(position);
						if(tags.contains(s)){
							updateTag((String) adapter.getItem(position));

						} else{
							updateTagApp(s);
						}
					}
				});

				findViewById(R.id.ib_search).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String s = etTheme.getText().toString();
						// Only typed text exactly equal to a known tag filters the grid; other
						// text just hides the keyboard.
						if(tags.contains(s)){
							for(String splTag : tags){
								if(splTag.equalsIgnoreCase(s)){
									updateTag(s);
									return;
								}
							}
						}
						hideKeyboard();
					}
				});
				etTheme.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Returns true only when a tag filter was applied. Other actions and
						// unmatched text fall through to the default editor handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String s = v.getText().toString();
							if (tags.contains(s)) {
								for (String splTag : tags) {
									if (splTag.equalsIgnoreCase(s)) {
										updateTag(s);
										return true;
									}
								}
							}
							hideKeyboard();
						}
						return false;
					}
				});
			}

			@Override
			public void onError(String error, ArrayList<String> list) {
				// Without theme data the screen has nothing to show, so it closes.
				finish();
			}
		});


	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current keyboard state, so this opens the keyboard only when
		// it is hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void hideKeyboard() {
		// Only when a view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void updateTag(String tag) {
		// Stored before filtering because createItemList reads the field rather than a parameter.
		this.tag = tag;
		mRecyclerView.setVisibility(View.VISIBLE);
		mFlowLayout.setVisibility(View.GONE);
		recyclerAdapter.addItems(createItemList(models));
		recyclerAdapter.notifyDataSetChanged();
		hideKeyboard();
	}
	/**
	 * Filters by theme name instead of by tag, and leaves the tag field unchanged.
	 */
	public void updateTagApp(String tag){
		mRecyclerView.setVisibility(View.VISIBLE);
		mFlowLayout.setVisibility(View.GONE);
		recyclerAdapter.addItems(createItemListName(tag,models));
		recyclerAdapter.notifyDataSetChanged();
		hideKeyboard();
	}

	private void setupRecyclerView(ArrayList<String> models) {
		this.models=models;
		// Two columns. The span lookup below gives view type 0 one column and any other type the
		// full row width.
		mLayoutMgr = new GridLayoutManager(this, 2);
		mRecyclerView.setLayoutManager(mLayoutMgr);
		recyclerAdapter = new ThemesAdapter(this);
		recyclerAdapter.addItems(createItemList(models));
		mLayoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (recyclerAdapter.getItemViewType(position) == 0)
					return 1;
				return 2;
			}
		});
		mRecyclerView.setAdapter(recyclerAdapter);
	}


	private List<ThemePojo> createItemList(ArrayList<String> list) {
		List<ThemePojo> items = new ArrayList<>();
		// A null or empty tag returns an empty list. Matching is an exact, case-sensitive
		// membership test on each theme's tag list, and themes whose JSON fails to parse are
		// skipped.
		if (tag != null && tag.length() != 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					ThemePojo item = new ThemePojo(list.get(i));
					List<String> temp = item.getTag();
					if (temp.contains(tag))
						items.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}

	private List<ThemePojo> createItemListName(String tag,ArrayList<String> list) {
		List<ThemePojo> items = new ArrayList<>();
		if (tag != null && tag.length() != 0) {
			// The suffix " Theme" is stripped from both the query and each name. For example, the
			// query "Ocean Theme" becomes "Ocean" and matches the name "Deep Ocean Theme", reduced
			// to "Deep Ocean", by case-sensitive substring.
			if(tag.contains(" Theme")){
				tag=tag.replace(" Theme","");
			}
			for (int i = 0; i < list.size(); i++) {
				try {
					ThemePojo item = new ThemePojo(list.get(i));
					String temp = item.getName();
					if(temp.contains(" Theme")){
						temp=temp.replace(" Theme","");
					}
					if (temp.contains(tag))
						items.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}

	private void addTag(String tagname) {
		// Each chip is 30dp high with 10dp side margins and 15dp side padding, converted to pixels
		// for the screen density.
		int height = dip2px(this, 30f);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, height);
		int margin = dip2px(this, 10f);
		int padding = dip2px(this, 15f);
		layoutParams.setMargins(margin, 0, margin, 0);
		TextView textView = new TextView(this);
		textView.setPadding(padding, 0, padding, 0);
		textView.setTextColor(Color.parseColor("#FF3030"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setText(tagname);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setLines(1);
		textView.setBackgroundResource(R.drawable.bg_tag);
		mFlowLayout.addView(textView, layoutParams);
		// Tapping a chip copies the tag into the search box and filters the grid by it.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etTheme.setText(tagname);
				updateTag(tagname);
				mRecyclerView.requestFocus();
			}
		});
	}

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 30dp at density 2.75 gives
		// 82.5 + 0.5 = 83 px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Returns how many themes carry each tag, ignoring the NEW, PROMO and RECOM markers. As a side
	 * effect it refills appsNameTags with theme names.
	 */
	private static Map<String, Integer> createTagList(ArrayList<String> list) {
		Map<String, Integer> tagList = new HashMap<>();
		List<String> arrange = new ArrayList<>();
		// Shuffles the caller's list in place, which also reorders the list later shown in the
		// grid.
		Collections.shuffle(list);
		appsNameTags.clear();
		for (int i = 0; i < list.size(); i++) {
			try {
				ThemePojo item = new ThemePojo(list.get(i));
				arrange.addAll(item.getTag());
				appsNameTags.add(item.getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// removeAll drops every occurrence of the marker tags, not just the first.
		arrange.removeAll(Arrays.asList("NEW", "PROMO", "RECOM"));
		Collections.sort(arrange);
		// Because arrange is sorted, equal tags sit next to each other, so the running counter
		// counts each run: [A, A, B] gives A=2 and B=1.
		int tagCount = 0;
		for (String string : arrange) {
			if (tagList.containsKey(string)) {
				tagCount++;
				tagList.put(string, tagCount);
			} else {
				tagCount = 1;
				tagList.put(string, tagCount);
			}
		}
		return tagList;
	}
}
