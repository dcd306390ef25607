/*
 * Shows the theme collection as four tabbed pages behind a loading view. init builds the layout
 * and asks RequestServiceImpl for themes, with this activity as the listener. The result arrives
 * through setResult, or through onError, which reshapes a failure into the same map and passes it
 * to setResult. setResult builds the pager adapter at once and schedules a circular hide of the
 * loading view one second later; when that ends, the content is shown and onLoadCompleted runs.
 * setResult raises the loading counter once and the end of the reveal raises it again, and the
 * back button is ignored until it reaches two.
 */
package com.welrovan.smart.android.theme;

import android.animation.Animator;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;

import np.com.ngimasherpa.citablayout.CircularIndicatorTabLayout;

public class ThemesCollectionActivity extends FragmentActivity implements RequestServiceImpl.IThemeLoadListener {


    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and the method then returns 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    private View mContent;
    private View mLoading;

    private CircularIndicatorTabLayout mTablayout;
    private ViewPager mViewPager;

    /**
     * Counts finished load steps: one in setResult and one after the loading view is hidden.
     * onBackPressed waits until there are two.
     */
    private int loading = 0;

    protected void init() {


        ThemeUtils.get().update(getApplicationContext());

        setContentView(R.layout.activity_themeslist);

        mContent = findViewById(R.id.content_parent);
        mLoading = findViewById(R.id.loading_parent);

        mViewPager = findViewById(R.id.view_pager);
        mTablayout = findViewById(R.id.tablayout);

        RequestServiceImpl.time = 0;
        loading = 0;
        // The activity is passed both as the context and as the listener whose setResult or
        // onError receives the outcome.
        RequestServiceImpl.get().loadThemes(this, this);

    }



    private void animate() {

        // animate runs from a handler post one second after setResult, and by then the activity
        // may be finishing or already gone.
        if (isFinishing() || isDestroyed()) return;

        final View loadingView = mLoading;

        // createCircularReveal exists only from API 21, so older devices skip the animation and
        // show the content directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (loadingView.getWidth()) / 2;
            int cy = (loadingView.getHeight()) / 2;

            // get the start radius for the clipping circle
            float initialRadius = (float) Math.max(loadingView.getWidth(), loadingView.getHeight());

            // create the animator for this view (the end radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(loadingView, cx, cy, initialRadius,
                            0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }


                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end callback can arrive after the activity is destroyed. In that case
                    // the views are left alone and the counter stays below two.
                    if (isDestroyed()) return;
                    contentLoaded();
                    onLoadCompleted(true);

                    // This is the second increment, which lets onBackPressed pass once setResult
                    // has also run.
                    ThemesCollectionActivity.this.loading ++;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.setDuration(400);

            // start the animation
            anim.start();

        } else {
            // Without the animation the hook runs before the views are swapped, the reverse of the
            // animated order.
            onLoadCompleted(true);
            contentLoaded();
            loading++;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while loading is below two, that is, until both the result
        // and the reveal have finished.
        if (loading < 2) return;

        super.onBackPressed();
    }

    /**
     * Should call when the content is ready to display
     */
    protected void contentLoaded() {
        mContent.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Hook called after the loaded content is shown
     */
    protected void onLoadCompleted(boolean hasTutorial) {

    }

    @Override
    public void onError(String message, ArrayList<String> installed) {
        // Only the progress bar is hidden here; the loading view itself is removed later by
        // animate.
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        // The keys match the tab positions (All, Top, New, Mine). On failure the first three tabs
        // get empty lists and the Mine tab still lists the installed themes.
        HashMap<Integer, ArrayList<String>> themes = new HashMap<>();
        themes.put(0, new ArrayList<>());
        themes.put(1, new ArrayList<>());
        themes.put(2, new ArrayList<>());
        themes.put(3, installed);
        // An empty AppModel, no categories and a false update flag send the failure through the
        // same display path as a success.
        setResult( new AppModel(), themes, new ArrayList<>(), false);
    }

    @Override
    public void setResult(AppModel appModel, HashMap<Integer, ArrayList<String>> themes, ArrayList<CatItem> cats, boolean hasUpdate) {

        // The no-argument Handler binds to the calling thread's Looper, so the delayed animate
        // runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                animate();
            }
        }, 1000);

        // themes must hold key 0, or get returns null and size throws; onError always supplies it.
        // For example, 60 themes store total_count 60 and call sendPref with 60, while 47 themes
        // store nothing.
        int len = themes.get(0).size();
        if (len >= 48) {
            getSharedPreferences("theme_number", MODE_PRIVATE).edit().putInt("total_count", len).apply();
            ThemeUtils.get().sendPref(this, len);
        }

        setupAdapter(themes, cats);
        // First of the two load steps that onBackPressed waits for.
        loading++;



    }


    protected void setupAdapter(HashMap<Integer, ArrayList<String>> themes, ArrayList<CatItem> categories) {
        // The adapter is built only once. Later calls reuse the first maps, so new themes and
        // categories are not picked up.
        if (mAdapter == null) mAdapter = new ViewPagerAdapter(this.getSupportFragmentManager(),categories, themes);
        // An offscreen limit of 4 on four pages keeps every tab's fragment alive. An
        // IllegalStateException from these calls is caught and ignored.
        try {
            mViewPager.setAdapter(mAdapter);
            mViewPager.setOffscreenPageLimit(4);
            mTablayout.setupWithViewPager(mViewPager);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Fragments read their data here by tab position. Before the adapter exists the method returns
     * an empty list; afterwards it returns the list stored under that key, or null if the map
     * lacks it.
     */
    public ArrayList<String> getItems(int adapterPosition) {
        if (mAdapter == null) {
            return new ArrayList<>();
        }
        return mAdapter.themes.get(adapterPosition);
    }

    public ArrayList<CatItem> getCatItems() {
        if (mAdapter == null) {
            return new ArrayList<>();
        }
        return mAdapter.categories;
    }

    /**
     * A fixed four-tab adapter that holds the theme map and the category list by reference, for
     * the activity's getters to read.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {

        private final HashMap<Integer, ArrayList<String>> themes;
        final private String[] names = new String[]{"All","Top","New","Mine"};
        private final ArrayList<CatItem> categories;


        public ViewPagerAdapter(FragmentManager fragmentManager, ArrayList<CatItem> categories, HashMap<Integer, ArrayList<String>> themes) {
            super(fragmentManager);
            this.themes = themes;
            this.categories = categories;
        }

        @Override
        public Fragment getItem(int position) {
            // Only the first tab is created through the overload with an extra true argument.
            if (position == 0) return ThemeFragment.newInstance(position, true);
            return ThemeFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Titles come from names, so position must be 0 to 3, which getCount guarantees.
            return names[position];
        }

        @Override
        public int getCount() {
            return names.length;
        }

    }

    /**
     * Stays null until the first setupAdapter call, and both getters check for that.
     */
    protected ViewPagerAdapter mAdapter;

}
