/*
 * Shows a horizontal strip of theme thumbnails. After inflation, a RecyclerView with a horizontal
 * LinearLayoutManager is wired to a ThemeAdapter, ThemeUtils is asked for the top themes, and the
 * strip hides itself when none arrive. Each callback reverses the list and adds it to the adapter,
 * and the first fetch scrolls to the last position, so the theme that came first is the one
 * brought into view. load and reload fetch again later and do nothing until onFinishInflate has
 * set both fields. A "more" button opens ThemesActivity, and tapping an item opens a theme detail
 * page.
 */
package com.welrovan.smart.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.Collections;
import java.util.List;

public class ThemesLayout extends LinearLayout {
    /**
     * Created only in onFinishInflate, so it stays null before inflation and in edit mode, which
     * is why load and reload check it first.
     */
    private ThemeAdapter adapter;
    RecyclerView recyclerView;

    public ThemesLayout(@NonNull Context context) {
        super(context);
    }

    public ThemesLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemesLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ThemesLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor, the view lookups, the Activity cast and the fetch are skipped, so
        // the preview renders as a plain LinearLayout.
        if (isInEditMode()) {
            return;
        }

        recyclerView = findViewById(R.id.recyclerView);
        // The cast needs the view to be inflated with an Activity context; any other Context
        // throws ClassCastException here.
        adapter = new ThemeAdapter((Activity) getContext());
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        ThemeUtils.get().getTopTheme(getContext(), new ThemeUtils.ThemesReader() {
            @Override
            public void onThemes(AppModel appModel, List<ThemePojo> themes) {
                if (themes == null || themes.size() == 0) {
                    setVisibility(GONE);
                    return;
                }
                setVisibility(VISIBLE);
                // Reverses the callback's list in place; for themes A, B, C the adapter gets C, B,
                // A, and scrolling to index 2 brings A into view.
                Collections.reverse(themes);
                adapter.addItems(themes);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(themes.size() - 1);

            }
        });

        findViewById(R.id.btn_side_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), ThemesActivity.class));
            }
        });
    }

    /**
     * Repeats the fetch without scrolling; it is a no-op if called before inflation has finished.
     */
    public void load() {
        if (adapter != null && recyclerView != null) {
            ThemeUtils.get().getTopTheme(getContext(), new ThemeUtils.ThemesReader() {
                @Override
                public void onThemes(AppModel appModel, List<ThemePojo> themes) {
                    if (themes == null || themes.size() == 0) {
                        setVisibility(GONE);
                        return;
                    }
                    setVisibility(VISIBLE);
                    Collections.reverse(themes);
                    adapter.addItems(themes);
                    adapter.notifyDataSetChanged();

                }
            });
        }
    }

    public void reload() {
        if (adapter != null && recyclerView != null) {
            // getCount counts real themes, whereas getItemCount reports 1 for an empty list, so
            // only getCount tells whether a fetch is still needed.
            if (adapter.getCount() <= 0) {
                ThemeUtils.get().getTopTheme(getContext(), new ThemeUtils.ThemesReader() {
                    @Override
                    public void onThemes(AppModel appModel, List<ThemePojo> themes) {
                        if (themes == null || themes.size() == 0) {
                            setVisibility(GONE);
                            return;
                        }
                        setVisibility(VISIBLE);
                        Collections.reverse(themes);
                        adapter.addItems(themes);
                        adapter.notifyDataSetChanged();
                        // The scroll is posted to the view's queue so it runs after
                        // notifyDataSetChanged has been handed to the RecyclerView, not within the
                        // same callback.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(themes.size() - 1);
                            }
                        });
                    }
                });
            } else {
                // Themes are already loaded, so no fetch is made; the strip is shown and smoothly
                // scrolled to its last item.
                setVisibility(VISIBLE);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                });
            }
        }
    }

    public static class ThemeAdapter extends BaseThemeAdapter {
        /**
         * Both values are replaced in the constructor by pixel sizes for 150dp and 180dp, so the
         * 202 initializer is never used.
         */
        private int sizeW = 150, height = 202;

        public ThemeAdapter(Activity activity) {
            super(activity);
            sizeW = Tool.dp2px(sizeW, activity);
            height = Tool.dp2px(180, activity);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
            return new ThemeItemViewHolder(inflater.inflate(R.layout.item_theme_side, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only ThemeItemViewHolder instances are bound; any other holder is left as it was
            // created.
            if (holder instanceof ThemeItemViewHolder) {
                ThemeItemViewHolder viewHolder = (ThemeItemViewHolder) holder;
                final ThemePojo model = mItemList.get(position);
                viewHolder.tvName.setText(model.getName());
                // Loads a 40% thumbnail first, then the full image at sizeW by height pixels with
                // fitCenter, and shows empty_cover if loading fails.
                Glide.with(viewHolder.itemView.getContext().getApplicationContext()).load(model.getUrlThumb()).thumbnail(0.4f).error(R.drawable.empty_cover).override(sizeW, height).fitCenter().into(viewHolder.imImage);
                viewHolder.tvDownloads.setVisibility(GONE);
                viewHolder.imApplied.setVisibility(GONE);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When already inside a theme detail screen, ThemeUtils opens the page;
                        // otherwise ThemeDetailActivity starts with the theme as JSON under
                        // "THEME" and request code 36.
                        if (mActivity instanceof BaseThemeDetailActivity)
                            ThemeUtils.openThemePage(mActivity, model);
                        else
                            mActivity.startActivityForResult(new Intent(mActivity, ThemeDetailActivity.class).putExtra("THEME", model.toJSonString()), 36);
                    }
                });
            }
        }

        @Override
        public void updatePackages() {
            // Rebinds every row, so each item is redrawn from the current list.
            notifyDataSetChanged();
        }

        // An empty list still reports one item, shown with view type 1
        @Override
        public int getItemCount() {
            final int i = mItemList.size();
            return i == 0 ? 1 : i;
        }

        @Override
        public int getItemViewType(int position) {
            // With no themes, the single reported position gets type 1; otherwise every position
            // is type 0.
            if (mItemList.size() == 0)
                return 1;
            return 0;
        }

        /**
         * Returns the real list size, 0 when empty, unlike getItemCount.
         */
        public int getCount() {
            return mItemList.size();
        }

    }

}
