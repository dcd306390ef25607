/*
 * Shows one theme's detail screen: a blurred backdrop taken from its first screenshot, a
 * two-column grid of related themes, a full-screen screenshot pager and a circular action menu for
 * delete, rate and share. onCreate gets the model from the subclass and builds the menu and the
 * pager at once. The backdrop and grid are filled only when ThemeUtils hands back the related
 * themes, and the subclass's onLoaded runs after that. onItemSelected opens the pager in
 * fullscreen, and onHideItemSelected or the back key closes it. The menu's open and close events
 * drive the overlay animation in toggle.
 */
package com.welrovan.smart.android.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.adapter.DetailsThemesAdapter;
import com.welrovan.smart.android.theme.image.BlurBitmapTransform;
import com.welrovan.smart.android.theme.image.ThemeAssetUri;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.theme.widget.FullImageView;
import com.welrovan.smart.android.theme.widget.FullImageView2;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.util.List;

/***
 * Base theme Details page Contains Theme List in recycler view and Full screen image viewer
 */
public abstract class BaseThemeDetailActivity extends Activity {

    /**
     * Request code passed with the uninstall intent, so that onActivityResult can pick out that
     * result.
     */
    private static final int UNINSTALL_REQUEST_CODE = 1;
    /**
     * Full-screen container around the pager; onBackPressed checks whether it is visible to decide
     * what back does.
     */
    private View fullView;
    private ViewPager mViewPagerFull;
    private RecyclerView mRecyclerView;

    /**
     * Built in showOption with three sub-buttons for installed themes or two for others; it stays
     * null only if onCreate quit early.
     */
    private FloatingActionMenu circleMenu;

    /**
     * Assigned only inside the related-themes callback, so it is null until that callback has run.
     */
    private DetailsThemesAdapter recyclerAdapter;

    /**
     * Supplied by the subclass; returning null makes onCreate show a toast and finish.
     */
    protected abstract ThemePojo getThemeModel();

    /**
     * Default target package for the intent sent on back; it is replaced with the launcher model's
     * package once related themes arrive.
     */
    private String LAUNCHER_PACKAGE = "com.welrovan.smart.android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_details);
        // Runs before getRelatedTheme below, so that ThemeUtils has been updated with the
        // application context when it is asked for related themes.
        ThemeUtils.get().update(getApplicationContext());
        final ThemePojo model = getThemeModel();
        if (model == null) {
            Toast.makeText(this, "Error Occurred", Toast.LENGTH_SHORT).show();
            finish();
            // The return stops the rest of setup, because every later step dereferences the model.
            return;
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showOption(model);
        this.fullView = this.findViewById(R.id.frame_fullview);
        this.mViewPagerFull = findViewById(R.id.vp_themes_detail);
        final ImageView image = findViewById(R.id.image_blur);

        mRecyclerView = findViewById(R.id.recyclerView);

        // The pager depends only on the model, so the full-screen viewer is ready before the
        // related themes load.
        mViewPagerFull.setAdapter(new PromoPager(this, model));


        // Hidden at start; onItemSelected shows it and onHideItemSelected hides it again.
        this.fullView.setVisibility(View.INVISIBLE);

        ThemeUtils.get().getRelatedTheme(this, model, new ThemeUtils.ThemesReader() {
            @Override
            public void onThemes(AppModel launcherModel, List<ThemePojo> themes) {
                // The callback may come after the activity has closed, so views are touched only
                // while it is neither finishing nor destroyed.
                if (!(isFinishing() || isDestroyed())) {
                    LAUNCHER_PACKAGE = launcherModel.getPackageName();

                    // The backdrop is set only when there is at least one screenshot; otherwise
                    // the image view keeps whatever the layout gives it.
                    if (model.getScreenshots().size() > 0) {

                        // Installed themes load the screenshot through a ThemeAssetUri built from
                        // the theme's package; other themes pass the screenshot string to Glide as
                        // it is.
                        if (model.isInstalled()) {
                            Glide.with(BaseThemeDetailActivity.this)
                                    .load(new ThemeAssetUri(model.getPackageName(), model.getScreenshots().get(0)))
                                    .transform(new BlurBitmapTransform(BaseThemeDetailActivity.this.getApplicationContext()))
                                    .into(image);
                        } else {
                            Glide.with(BaseThemeDetailActivity.this)
                                    .load(model.getScreenshots().get(0))
                                    .transform(new BlurBitmapTransform(BaseThemeDetailActivity.this.getApplicationContext()))
                                    .into(image);
                        }
                    }

                    // Two columns; the span lookup below makes each non-zero view type fill both
                    // columns, so a header-like row takes the whole width.
                    GridLayoutManager layoutManager = new GridLayoutManager(BaseThemeDetailActivity.this, 2);
                    mRecyclerView.setLayoutManager(layoutManager);

                    recyclerAdapter = new DetailsThemesAdapter(BaseThemeDetailActivity.this);
                    recyclerAdapter.setTheme(model, launcherModel);
                    recyclerAdapter.addItems(themes);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // view type 0 takes one column, everything else spans the full row
                            if (recyclerAdapter.getItemViewType(position) == 0)
                                return 1;
                            else
                                return 2;
                        }
                    });
                    // The adapter is attached after the span lookup is set, so the first layout
                    // pass already uses those spans.
                    mRecyclerView.setAdapter(recyclerAdapter);

                    // Called last, so the subclass sees the launcher model after the grid has been
                    // filled.
                    onLoaded(launcherModel);
                }
            }
        });
    }

    /**
     * Reads the system's status_bar_height dimension in pixels; it returns 0 below KitKat, or when
     * getIdentifier finds no such resource and returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return result;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds the action menu on btn_more. Installed themes get delete, rate and share spread from
     * 95 to 150 degrees; others get only rate and share from 100 to 145 degrees, each with its own
     * radius dimension.
     */
    private void showOption(final ThemePojo model) {
        final View overlay = findViewById(R.id.overlay);
        ImageView deleteIcon = new ImageView(this);
        ImageView rateIcon = new ImageView(this);
        ImageView shareIcon = new ImageView(this);


        deleteIcon.setImageResource(R.drawable.ic_theme_delete);
        rateIcon.setImageResource(R.drawable.ic_theme_rateus);
        shareIcon.setImageResource(R.drawable.ic_theme_share);
        // For example, 5 dp at density 2.0 gives 5 × 2 + 0.5 = 10.5, truncated to 10 px of padding
        // on every side.
        int padding = dip2px(this, 5);
        deleteIcon.setPadding(padding, padding, padding, padding);
        rateIcon.setPadding(padding, padding, padding, padding);
        shareIcon.setPadding(padding, padding, padding, padding);

        // One builder is reused; each build call makes a new sub-button around the content view
        // set just before it.
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteIcon.setLayoutParams(layout);
        rateIcon.setLayoutParams(layout);
        shareIcon.setLayoutParams(layout);
        if (model.isInstalled()) {
            circleMenu = new FloatingActionMenu.Builder(this)
                    .setStartAngle(95)
                    .setEndAngle(150)
                    .setRadius(getResources().getDimensionPixelSize(R.dimen.action_menu_radius_))
                    .addSubActionView(itemBuilder.setContentView(deleteIcon).build())
                    .addSubActionView(itemBuilder.setContentView(rateIcon).build())
                    .addSubActionView(itemBuilder.setContentView(shareIcon).build())
                    .attachTo(findViewById(R.id.btn_more))
                    .build();
        } else {
            circleMenu = new FloatingActionMenu.Builder(this)
                    .setStartAngle(100)
                    .setEndAngle(145)
                    .setRadius(getResources().getDimensionPixelSize(R.dimen.action_menu_radius))
                    .addSubActionView(itemBuilder.setContentView(rateIcon).build())
                    .addSubActionView(itemBuilder.setContentView(shareIcon).build())
                    .attachTo(findViewById(R.id.btn_more))
                    .build();
        }

        // Menu open and close events drive the overlay animation, so the overlay follows the menu
        // whatever closed it.
        circleMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu floatingActionMenu) {
                toggle(true);
            }

            @Override
            public void onMenuClosed(FloatingActionMenu floatingActionMenu) {
                toggle(false);
            }
        });

        // Tapping the dimmed overlay closes the menu, which then fires onMenuClosed and hides the
        // overlay.
        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                circleMenu.close(true);
            }
        });
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action closes the menu first, so the overlay animates away before the next
                // screen or dialog takes over.
                circleMenu.close(true);
                uninstallRequest(model);
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleMenu.close(true);
                ThemeUtils.shareLauncherTheme(BaseThemeDetailActivity.this, model.getPackageName(), model.getName());
            }
        });

        rateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleMenu.close(true);
                ThemeUtils.openMarketPackage(BaseThemeDetailActivity.this, model.getPackageName());
            }
        });


    }

    /**
     * Opens the system uninstall screen with EXTRA_RETURN_RESULT so that a result code comes back.
     * If starting it throws, ThemeUtils.uninstall is used instead and finishOnDelete runs at once,
     * because no result will arrive then.
     */
    private void uninstallRequest(ThemePojo model) {
        try {
            Intent deleteIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            deleteIntent.setData(Uri.parse("package:" + model.getPackageName()));
            deleteIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(deleteIntent, UNINSTALL_REQUEST_CODE);
        } catch (Exception e) {
            ThemeUtils.uninstall(this, model.getPackageName());
            finishOnDelete();
        }
    }

    /**
     * Empty hook that subclasses override to react once the theme has been removed.
     */
    protected void finishOnDelete() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed uninstall ends things here; a cancelled dialog leaves the screen as it
        // was.
        if (requestCode == UNINSTALL_REQUEST_CODE && resultCode == RESULT_OK) {
            finishOnDelete();
        }
    }

    /**
     * Subclass hook called with the launcher model after the grid has been filled.
     */
    protected abstract void onLoaded(AppModel model);

    /**
     * Stops the adapter's auto-scroll, jumps the pager straight to the chosen screenshot without
     * animation, shows the viewer and makes the window fullscreen.
     */
    public void onItemSelected(int position) {
        this.disableAutoScroll();
        mViewPagerFull.setCurrentItem(position, false);
        this.fullView.setVisibility(View.VISIBLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void onHideItemSelected() {
        // Copies the pager's current page back into the adapter so the grid keeps the last viewed
        // screenshot; this needs recyclerAdapter to have been set by the related-themes callback.
        recyclerAdapter.setPosition(this.mViewPagerFull.getCurrentItem());
        this.fullView.setVisibility(View.INVISIBLE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Back is handled in order: first close the full-screen viewer, then an open menu, and only
     * after that leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.fullView.getVisibility() == View.VISIBLE) {
            this.onHideItemSelected();
        } else if (circleMenu != null && circleMenu.isOpen()) {
            circleMenu.close(true);
        } else {
            // When the intent carries a FROM extra and the launcher is installed, a VIEW_THEME
            // intent with from_theme and CLEAR_TOP goes to LAUNCHER_PACKAGE. Any failure is
            // swallowed so the back press still finishes.
            if (getIntent().hasExtra("FROM")) {
                if (ThemeUtils.get().isLauncherInstalled(this)) {
                    try {
                        Intent intent = new Intent("com.welrovan.smart.android.intent.action.VIEW_THEME");
                        intent.putExtra("from_theme", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setPackage(LAUNCHER_PACKAGE);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
            super.onBackPressed();
        }
    }

    public void disableAutoScroll() {
        recyclerAdapter.disable();
    }

    /**
     * Shows or hides the overlay. Below Lollipop it fades the alpha; from Lollipop on it uses a
     * circular reveal centred at the content's right edge minus the button width, at the content's
     * top.
     */
    private void toggle(final boolean open) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (open) {
                // The overlay is made visible before the fade-in starts, otherwise the alpha
                // animation would run on a hidden view.
                findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(findViewById(R.id.overlay), "alpha", 0, 1).start();
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.overlay), "alpha", 1, 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The overlay is set to GONE only when the fade ends, so the fade-out can
                        // be seen.
                        findViewById(R.id.overlay).setVisibility(View.GONE);
                    }
                });
                animator.start();
            }
        } else {

            final View buttons = findViewById(R.id.btn_more);
            final View layoutButtons = findViewById(R.id.overlay);
            final View main = findViewById(R.id.main);
            final View content = findViewById(R.id.content);

            if (open) {
                // The reveal grows from 0 to the diagonal of the main view, so it covers the
                // screen from any corner; for example, 1080 × 1920 gives hypot ≈ 2202.
                Animator anim = ViewAnimationUtils.createCircularReveal(layoutButtons, (content.getRight() - buttons.getWidth()), content.getTop(),
                        0, (int) Math.hypot(main.getWidth(), main.getHeight()));
                layoutButtons.setVisibility(View.VISIBLE);
                anim.start();
            } else {
                // get the center for the clipping circle
                int cx = (layoutButtons.getRight() - buttons.getWidth());
                int cy = (layoutButtons.getTop());
                // Closing shrinks from the larger side of the content to 0; GONE is set in
                // onAnimationEnd so the shrink stays visible until it ends.
                int initialRadius = Math.max(content.getWidth(), content.getHeight());

                Animator anim = ViewAnimationUtils.createCircularReveal(layoutButtons, cx, cy, initialRadius, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        final View layoutButtons = findViewById(R.id.overlay);
                        layoutButtons.setVisibility(View.GONE);
                    }
                });
                anim.start();
            }
        }
    }

    /**
     * Converts dp to px with the screen density; adding 0.5 before the int cast rounds positive
     * values to nearest, for example 5 dp at 1.5 gives 7.5 + 0.5 = 8.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Pager adapter with one page per screenshot; each page opens a zoomable image and closes the
     * viewer when tapped.
     */
    private static class PromoPager extends PagerAdapter {
        private final LayoutInflater mInflater;
        private BaseThemeDetailActivity activity;
        private List<String> themes;
        private ThemePojo themePojo, themeLocal;

        PromoPager(BaseThemeDetailActivity act, ThemePojo pojo) {
            this.activity = act;
            this.themePojo = pojo;
            // Starts with the model's screenshot list; for an installed theme whose local copy is
            // found, the local copy's list replaces it.
            themes = pojo.getScreenshots();
            mInflater = this.activity.getLayoutInflater();
            if (themePojo.isInstalled()) {
                themeLocal = LocalThemeManager.getInstalledThemesByPackage(activity, pojo.getPackageName());
                if (themeLocal != null) {
                    themes = themeLocal.getScreenshots();
                }
            }
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView fullImageView;

            View view;

            // Only a ratio exactly equal to 1.6388 uses the FullImageView layout; any other value
            // inflates the second layout and passes the ratio to FullImageView2.
            if (themePojo.getRatio() != 1.6388) {
                view = mInflater.inflate(R.layout.item_pager_full_item_2, container, false);
                fullImageView = ((FullImageView2) view.findViewById(R.id.image));
                ((FullImageView2) fullImageView).updateRatio(themePojo.getRatio());
            } else {
                view = mInflater.inflate(R.layout.item_pager_full_item, container, false);
                fullImageView = ((FullImageView) view.findViewById(R.id.image));
            }


            // Both conditions are needed: asset paths are used only when the list really came from
            // the installed copy, otherwise the model's strings are loaded directly.
            if (themePojo.isInstalled() && themeLocal != null) {
                Glide.with(activity.getApplicationContext())
                        .load(new ThemeAssetUri(themePojo.getPackageName(), themes.get(position)))
                        .placeholder(R.drawable.empty_screen)
                        .error(R.drawable.empty_screen)
                        .into(fullImageView);
            } else {
                Glide.with(this.activity.getApplicationContext())
                        .load(this.themes.get(position))
                        .thumbnail(0.4f)
                        .placeholder(R.drawable.empty_screen)
                        .error(R.drawable.empty_screen)
                        .into(fullImageView);
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onHideItemSelected();
                }
            });

            // The page view itself is the key object: isViewFromObject compares by identity and
            // destroyItem removes the same view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((View) o);
        }

        @Override
        public int getCount() {
            // The count comes from the list chosen in the constructor, so it never changes after
            // the pager is built.
            return themes.size();
        }
    }
}
