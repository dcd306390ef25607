/*
 * Shows one of two full-size pages inside this FrameLayout: a scrollable game page (scroll) or a
 * NewsLayout. It cross-fades between them and saves the chosen MODE under "_pref_left_mode" in
 * AppSettings. onCreate must run once, after the constructor has inflated layout_game. It looks up
 * every child view, wires the two switch buttons and the scroll-driven FAB, and restores the saved
 * mode. The host's lifecycle calls (onShow, onHide, onResume, resetScroll) are then forwarded to
 * the child layouts based on mCurrentMode. Most of them do nothing while news is showing. A shared
 * animating flag stops a second switch from starting while a fade runs.
 */
package com.welrovan.smart.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.widget.NestedScrollView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.backup.GameZopUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.news.FloatingActionButton;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

public class ContentLeftPage extends FrameLayout {
    private SnakeGameLayout gameLayout;
    private NewsLayout mNewsLayout;
    private ThemesLayout mThemesLayout;
    private FloatingActionButton mFabToNews;
    private NestedScrollView scroll;
    /**
     * GAME is only the value before onCreate. onCreate replaces it with the saved mode, or with
     * GAME when news cannot open.
     */
    private MODE mCurrentMode = MODE.GAME;
    /**
     * Set at the start of every fade and cleared only in its end listener. Both switch handlers
     * check it, so taps during the 500 ms fade are ignored.
     */
    private volatile boolean animating = false;
    /**
     * Becomes true only in onCreate's GameZop branch. Until then updateContent does nothing.
     */
    private boolean showGameZop =false;


    public ContentLeftPage(Context context) {
        this(context, null);
    }

    public ContentLeftPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLeftPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ContentLeftPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as root attaches the inflated views as children, so the findViewById calls
        // in onCreate resolve against them.
        inflate(getContext(), R.layout.layout_game, this);
    }

    /**
     * Fades viewToShow from alpha 0 to 1 and viewToHide from 1 to 0 together over 500 ms.
     */
    private void animateShowHide(View viewToShow, View viewToHide) {
        animating = true;
        // Made visible before the fade starts, because a GONE view would not be drawn while its
        // alpha rises.
        viewToShow.setVisibility(VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator alphaShow = ObjectAnimator.ofFloat(viewToShow, View.ALPHA, 0, 1);
        ObjectAnimator alphaHide = ObjectAnimator.ofFloat(viewToHide, View.ALPHA, 1, 0);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Alpha is reset to 1 after hiding so the view is fully opaque if it is later made
                // visible without this fade.
                viewToHide.setAlpha(1);
                viewToHide.setVisibility(GONE);
                animating = false;
            }
        });
        animatorSet.setDuration(500);
        animatorSet.playTogether(alphaShow, alphaHide);
        animatorSet.start();
    }

    public enum MODE {
        GAME, NEWS
    }

    /**
     * Must be called once before the other methods use the child fields. Until then they are null,
     * and only destroy, onShow, onHide, onResume, resetScroll and resetColor guard for that.
     */
    public void onCreate(Launcher launcher) {
        mNewsLayout = findViewById(R.id.news_layout);
        gameLayout = findViewById(R.id.game_layout);
        gameLayout.initView(launcher);
        mThemesLayout = findViewById(R.id.layout_themes);
        scroll =findViewById(R.id.scroll_page);
        mNewsLayout.setPadding(0, gameLayout.getStatusBarHeight(), 0, 0);
        mFabToNews = findViewById(R.id.fab_to_news);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFabToNews.getLayoutParams();
        boolean haveNavBar = Utilities.hasSoftKeys(launcher.getWindowManager());
        // With soft navigation keys the margin is 64 dp, otherwise 16 dp. The same params instance
        // is then set on both fab_to_game and mFabToNews, so the two buttons sit at the same
        // height.
        params.bottomMargin = Tool.dp2px(haveNavBar ? 64 : 16, launcher);
        View gameBanner = findViewById(R.id.gamaezop_banner);
        if(LauncherApplication.showGameZop(launcher.getApplicationContext())){
            gameBanner.setOnClickListener(v -> openGameZop(launcher));
            mNewsLayout.findViewById(R.id.fab_to_game).setLayoutParams(params);
            mFabToNews.setLayoutParams(params);
            ImageView fab_gamaezop = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) fab_gamaezop.getLayoutParams();
            // The banner button sits 72 dp above the switch button. With soft keys that is
            // dp2px(64) + dp2px(72), about 136 dp from the bottom.
            p.bottomMargin = params.bottomMargin + Tool.dp2px(72,launcher);
            fab_gamaezop.setLayoutParams(p);
            fab_gamaezop.setOnClickListener(v ->openGameZop(launcher));
            showGameZop = true;
            // Runs after showGameZop is set, since updateContent loads the banners only when that
            // flag is true.
            updateContent();
        }else{
            gameBanner.setVisibility(GONE);
            mNewsLayout.findViewById(R.id.fab_gamezop_banner).setVisibility(GONE);
            mNewsLayout.findViewById(R.id.fab_to_game).setLayoutParams(params);
            mFabToNews.setLayoutParams(params);
        }

        mFabToNews.setVisibility(VISIBLE);
        mFabToNews.setImageResource(R.drawable.ic_mt_news);
        mFabToNews.setColor(0xFFFFFFFF);
        mFabToNews.setOnClickListener(v -> {
            if (mCurrentMode == MODE.GAME && !animating) {
                if (!mNewsLayout.canOpenNews()) return;
                // onHide is called while the mode is still GAME. onHide returns at once in NEWS
                // mode, and calling it here lets the game layout pause and the banners refresh.
                onHide();
                mCurrentMode = MODE.NEWS;
                // The ordinal is stored, so reordering the MODE constants would change what a
                // saved value restores to.
                AppSettings.get().setInt("_pref_left_mode", mCurrentMode.ordinal());
                animateShowHide(mNewsLayout, scroll);
                mNewsLayout.onShow();
                // v is mFabToNews. It stays hidden in news mode until onSwithToGameClicked shows
                // it again.
                v.setVisibility(GONE);
            }
        });
        mNewsLayout.create(launcher, new IOnNewsLayoutListener() {
            @Override
            public void onSwithToGameClicked() {
                if (mCurrentMode == MODE.NEWS && !animating) {
                    // The mode is set to GAME before onShow, because onShow only reaches
                    // gameLayout and mThemesLayout in GAME mode.
                    mCurrentMode = MODE.GAME;
                    mFabToNews.setVisibility(VISIBLE);
                    AppSettings.get().setInt("_pref_left_mode", mCurrentMode.ordinal());
                    animateShowHide(scroll, mNewsLayout);
                    onShow();
                }
            }

            @Override
            public boolean isProInstalled() {
                // Reported as installed exactly when LAUNCHER_SHOW_ADS returns false.
                return !LauncherApplication.LAUNCHER_SHOW_ADS();
            }

            @Override
            public void onSearchClicked() {
                launcher.onSearchClick(null);
            }

            @Override
            public void onSearchSetting() {
                Utilities.startActivitySafely(launcher, new Intent(launcher, SettingsActivity.class)
                        .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search));
            }
        });
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The FAB shows while the scroll offset is at most a third of the scroll view's
                // bottom edge. With a bottom of 1800 px the threshold is 600, so scrollY 700 hides
                // it.
                if (scrollY <= scroll.getBottom() / 3f) {
                    mFabToNews.show(true);
                } else {
                    mFabToNews.hide(true);
                }
            }
        });
        // When nothing is saved, the default is NEWS. Any stored value other than GAME's ordinal
        // is also treated as NEWS.
        if (AppSettings.get().getInt("_pref_left_mode", MODE.NEWS.ordinal()) == MODE.GAME.ordinal()) {
            mCurrentMode = MODE.GAME;
        } else {
            mCurrentMode = MODE.NEWS;
        }
        // If news cannot open, the page falls back to GAME without rewriting the saved preference.
        // The startup fade also sets animating, so switch taps are ignored for its first 500 ms.
        if (mCurrentMode == MODE.NEWS && mNewsLayout.canOpenNews()) {
            animateShowHide(mNewsLayout, scroll);
            mNewsLayout.onShow();
            mFabToNews.setVisibility(GONE);
        } else {
            mCurrentMode = MODE.GAME;
            mFabToNews.setVisibility(VISIBLE);
            animateShowHide(scroll, mNewsLayout);
            onShow();
        }
    }

    /**
     * The GameZop page opens only when a network is available. Otherwise a short no_internet toast
     * is shown.
     */
    private static void openGameZop(Activity launcher){
        if (Utilities.isNetworkAvailable(launcher))
            FullNewsActivity.openGameZop(launcher);
        else
            Toast.makeText(launcher, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    /**
     * The null checks let this run even if onCreate never did.
     */
    public void destroy() {
        if (mNewsLayout != null) {
            mNewsLayout.destroy();
        }
        if (gameLayout != null) {
            gameLayout.destroy();
        }
    }

    /**
     * In GAME mode this resumes the game and reloads mThemesLayout. In NEWS mode only the news
     * layout is told.
     */
    public void onShow() {
        if (mCurrentMode == MODE.NEWS) {
            if (mNewsLayout != null) {
                mNewsLayout.onShow();
            }
        } else {
            if (gameLayout != null) {
                gameLayout.onShow();
            }
            if (mThemesLayout != null) {
                mThemesLayout.reload();
            }
        }
    }

    /**
     * Reloads both GameZop banner images, the one on the game page and the floating one inside the
     * news layout.
     */
    private void updateContent(){
        if (showGameZop) {
            ImageView imageView = findViewById(R.id.im_gamaezop_banner);
            ImageView imfab = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
            GameZopUtils.loadBanners(imfab,imageView);
        }
    }

    /**
     * Does nothing in NEWS mode. Otherwise it refreshes the banners before pausing the game
     * layout.
     */
    public void onHide() {
        if (mCurrentMode == MODE.NEWS)
            return;
        updateContent();

        if (gameLayout != null) {
            gameLayout.onHide();
        }
    }

    public void resetColor(Launcher launcher) {
        if (gameLayout != null) {
            gameLayout.resetColor(launcher);
        }
    }


    /**
     * Only the game layout is resumed. News mode gets no resume call from here.
     */
    public void onResume() {
        if (mCurrentMode == MODE.NEWS)
            return;
        if (gameLayout != null) {
            gameLayout.onResume();
        }
    }

    /**
     * Returns early in news mode, where scroll is GONE. Otherwise the game page jumps back to its
     * top.
     */
    public void resetScroll() {
        if (mCurrentMode == MODE.NEWS)
            return;
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
    }
}
