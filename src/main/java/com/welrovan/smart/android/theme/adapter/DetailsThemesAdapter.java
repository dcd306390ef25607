/*
 * Shows one theme's detail header at position 0, followed by a list of theme rows that start at
 * position 1. The header shows the name, downloads, rating, a screenshot pager that scrolls by
 * itself, and a download, update or apply button. setTheme, setPosition and disable each store
 * state in the adapter and rebind only row 0, and the header's bind reads that state back. The
 * pager writes the selected page into itemPos, so a rebind returns to the same page. The first
 * touch on the pager calls disable, which keeps auto-scroll stopped on every later header bind.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.image.ThemeAssetUri;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.theme.widget.FullImageView;

import java.util.List;

import me.crosswall.lib.coverflow.core.PageItemClickListener;
import me.crosswall.lib.coverflow.core.PagerContainer;
import me.crosswall.lib.coverflow.core.Utils;

public class DetailsThemesAdapter extends BaseThemeAdapter {

    /**
     * Stays null until setTheme; until then the header row is left unbound.
     */
    private ThemePojo mTheme;
    private AppModel appModel;
    /**
     * One-way switch: nothing in this class sets it back to false.
     */
    private boolean disable = false;
    /**
     * Last selected screenshot page, written by the header's page listener and by setPosition.
     */
    private int itemPos = 0;

    public DetailsThemesAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Position 0 is always the header (type 2); list rows are type 0, and 1 is returned when the
     * list is empty.
     */
    @Override
    public int getItemViewType(int position) {
        int size = mItemList.size();
        if (position == 0)
            return 2;
        else if (size == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * The header always takes one slot: an empty list gives 1 row and three themes give 4.
     */
    @Override
    public int getItemCount() {
        return mItemList.size() != 0 ? mItemList.size() + 1 : 1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return new BaseThemeAdapter.ThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_theme, parent, false));
    }

    /**
     * Only the header type is built here; the base class builds holders for every other type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return new DetailsThemesAdapter.HeaderViewHolder(inflater.inflate(R.layout.adapter_item_detail, parent, false));
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position > 0 && holder instanceof ThemeItemViewHolder) {
            ThemeItemViewHolder itemHolder = (ThemeItemViewHolder) holder;
            // Rows are shifted by the header, so position 1 reads mItemList index 0.
            ThemePojo model = mItemList.get(position - 1);
            itemHolder.onBind(mActivity, model, applied);
        } else if (position == 0 && holder instanceof HeaderViewHolder && mTheme != null) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.onBind(this, mTheme, appModel);
            // onBind installs a new pager adapter, so the saved page is selected again without
            // animation.
            headerHolder.mViewPagerTop.setCurrentItem(itemPos, false);
            // This runs after onBind because onBind sets scrollStep to 1. Every header bind after
            // disable() keeps the auto-scroll stopped.
            if (this.disable) {
                headerHolder.scrollStep = 0;
            }
        }
    }

    /**
     * Only the header depends on the theme, so only row 0 is rebound.
     */
    public void setTheme(ThemePojo theme, AppModel appModel) {
        this.mTheme = theme;
        this.appModel = appModel;
        notifyItemChanged(0);
    }

    /**
     * Repeat calls return early, so the header is rebound only on the first call.
     */
    public void disable() {
        if (this.disable) {
            return;
        }
        this.disable = true;
        notifyItemChanged(0);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A recycled header stops its auto-scroll; the next bind starts it again.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).mHandler.removeCallbacks(((HeaderViewHolder) holder).mRunnable);
        }
    }

    /**
     * Rebinds every row, including the header, so its button text follows the current install
     * state.
     */
    @Override
    public void updatePackages() {
        notifyDataSetChanged();
    }

    /**
     * The header reads itemPos when it is rebound, so it shows this page.
     */
    public void setPosition(int position) {
        itemPos = position;
        notifyItemChanged(0);
    }

    /**
     * Pages of screenshots for one theme. An installed theme with a local record pages through its
     * own screenshots.
     */
    private static class PromoPager extends PagerAdapter {
        private final LayoutInflater mInflater;
        /**
         * Screenshot references, one per page: remote entries by default, or names inside the
         * theme package once a local record is found.
         */
        List<String> themes;
        private ThemePojo themePojo;
        private ThemePojo themeLocal;
        private BaseThemeDetailActivity activity;

        PromoPager(BaseThemeDetailActivity activity, ThemePojo theme) {
            this.activity = activity;
            this.themePojo = theme;
            themes = themePojo.getScreenshots();
            mInflater = activity.getLayoutInflater();
            // For an installed theme, the screenshots come from its local record when
            // LocalThemeManager has one.
            if (themePojo.isInstalled()) {
                themeLocal = LocalThemeManager.getInstalledThemesByPackage(activity, theme.getPackageName());
                if (themeLocal != null) {
                    themes = themeLocal.getScreenshots();
                }
            }
        }

        public Object instantiateItem(ViewGroup container, final int position) {

            View view = mInflater.inflate(R.layout.item_pager_full_item, container, false);
            FullImageView preview = view.findViewById(R.id.image);
            // The preview keeps its default shape unless the theme's ratio differs from 1.6388.
            if (themePojo.getRatio() != 1.6388) {
                preview.updateRatio(themePojo.getRatio());
            }
            // Local screenshots are resolved inside the theme's own package through ThemeAssetUri.
            if (themePojo.isInstalled() && themeLocal != null) {
                Glide.with(activity.getApplicationContext())
                        .load(
                                new ThemeAssetUri(themePojo.getPackageName(), themes.get(position)))
                        .placeholder(R.drawable.empty_screen)
                        .into(preview);
            } else {
                // Otherwise the list entry is passed to Glide as it is.
                Glide.with(activity.getApplicationContext())
                        .load(themes.get(position))
                        .placeholder(R.drawable.empty_screen)
                        .into(preview);
            }
            // Tapping a page passes its index to the detail activity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onItemSelected(position);
                }
            });
            container.addView(view);
            return view;
        }

        /**
         * Each page object is the inflated view itself, so removing it and matching it are direct.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public int getCount() {
            // May be 0, and the auto-scroll runnable stops in that case.
            return themes.size();
        }

    }

    /**
     * Header row. scrollStep is the auto-scroll step: 1 moves forward, -1 moves back and 0 stops the
     * loop.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvDownload;
        private TextView tvRating;
        private RatingBar ratingBar;
        private ViewPager mViewPagerTop;
        final PagerContainer container;
        int scrollStep = 0;
        private ViewPager.OnPageChangeListener mPageListener;


        /**
         * Created with the looper of the thread that builds the holder; it runs and reposts the
         * auto-scroll runnable.
         */
        private Handler mHandler = new Handler();


        public HeaderViewHolder(View base) {
            super(base);
            tvName = base.findViewById(R.id.item_theme_name);
            tvDownload = base.findViewById(R.id.item_theme_downloads);
            tvRating = base.findViewById(R.id.item_theme_rating);
            ratingBar = base.findViewById(R.id.item_theme_ratingbar);
            container = base.findViewById(R.id.pc_themes_detail);
            // Tints layer 2 of the rating bar's layered progress drawable; the cast fails if that
            // drawable is not a LayerDrawable.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(0xFF009BD3, PorterDuff.Mode.SRC_ATOP);
        }


        public void onBind(final DetailsThemesAdapter adapter, final ThemePojo theme, final AppModel appModel) {
            mViewPagerTop = container.getViewPager();
            // The pager height is scaled from 160 dp by the ratio: a ratio of 2.0 gives 320 dp,
            // converted to pixels. A ratio of 1.6388 keeps the layout height.
            if (theme.getRatio() != 1.6388) {
                int heightDp = 160;
                double ratio = theme.getRatio();
                heightDp = (int) (heightDp * ratio);
                container.getLayoutParams().height = Utils.dpToPx(adapter.mActivity.getResources(), heightDp);
            }

            tvName.setText(theme.getName());
            if (theme.getDownloads() == 0) {
                // INVISIBLE still holds the view's space, so the layout does not shift; 500
                // downloads would show as "500+".
                tvDownload.setVisibility(View.INVISIBLE);
            } else {
                tvDownload.setVisibility(View.VISIBLE);
                tvDownload.setText(theme.getDownloads() + "+");
            }
            float rating = theme.getRating();
            tvRating.setText(rating + "");
            ratingBar.setRating(rating);
            // The holder must sit inside a BaseThemeDetailActivity, or this cast throws.
            final BaseThemeDetailActivity activity = (BaseThemeDetailActivity) itemView.getContext();
            mViewPagerTop.setAdapter(new PromoPager(activity, theme));
            mViewPagerTop.setClipChildren(true);
            // Setting the limit to the page count keeps every screenshot page alive instead of
            // re-inflating it while scrolling.
            mViewPagerTop.setOffscreenPageLimit(mViewPagerTop.getAdapter().getCount());
            // Each bind replaces the listener of the bind before.
            mViewPagerTop.removeOnPageChangeListener(mPageListener);
            mPageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Saving the page in the adapter lets the next rebind restore it.
                    adapter.itemPos = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            mViewPagerTop.addOnPageChangeListener(mPageListener);

            container.setPageItemClickListener(new PageItemClickListener() {
                @Override
                public void onTouch() {
                    // A touch on the pager stops auto-scroll for good through the adapter's
                    // disable.
                    adapter.disable();
                }
            });
            Button button = (Button) itemView.findViewById(R.id.item_btn);
            boolean needDownload;
            // An installed theme whose listed version is above the installed version code offers
            // an update; an equal or lower version offers apply; a theme that is not installed
            // offers download.
            if (theme.isInstalled()) {
                if (theme.getVersion() > ThemeUtils.get().getVersionCode(activity.getApplicationContext(), theme.getPackageName())) {
                    button.setText(R.string.btn_update_theme);
                    needDownload = true;
                } else {
                    button.setText(R.string.btn_apply_theme);
                    needDownload = false;
                }
            } else {
                button.setText(R.string.btn_download_now);
                needDownload = true;
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: without the launcher, its page opens; a download or
                    // update opens the theme page; otherwise the theme is applied.
                    if (!ThemeUtils.get().isLauncherInstalled(activity)) {
                        ThemeUtils.openLauncherPage(activity, appModel);
                    } else if (needDownload) {
                        ThemeUtils.openThemePage(activity, theme);
                    } else {
                        try {
                            // Asks the launcher package to switch to this theme by sending its
                            // package name as the "package" extra.
                            activity.sendBroadcast(
                                    new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE")
                                            .setPackage("com.welrovan.smart.android")
                                            .putExtra("package", theme.getPackageName())
                            );
                        } catch (Exception e) {
                            try {
                                // If the broadcast throws, the theme app's own launch intent is
                                // started, and any failure there is ignored.
                                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(theme.getPackageName()));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            });
            scrollStep = 1;
            // Clearing pending posts first means repeated binds never run two scroll loops at
            // once.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 2000);
        }

        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // With scrollStep at 0, or once the page is closing, the loop ends without reposting,
                // until the next onBind starts it again.
                Activity activity = (Activity) itemView.getContext();
                if (scrollStep == 0 || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Ends the loop without reposting when there are no pages.
                int count = mViewPagerTop.getAdapter().getCount();
                if (count == 0) {
                    return;
                }
                int currentItem = mViewPagerTop.getCurrentItem();
                // The loop moves back and forth: with 3 pages it goes 0, 1, 2, 1, 0, 1 and so on,
                // turning at either end.
                if (currentItem >= count - 1) {
                    scrollStep = -1;
                } else if (currentItem == 0) {
                    scrollStep = 1;
                }
                currentItem += scrollStep;
                // With a single page the step becomes -1 and -1 % 1 is 0 in Java, so the pager
                // stays on page 0.
                mViewPagerTop.setCurrentItem(currentItem % count, true);
                mHandler.postDelayed(mRunnable, 2000);
            }
        };

    }
}
