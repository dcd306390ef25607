/*
 * Full-screen view that lets the user choose between the current system wallpaper and the theme's
 * wallpaper. After inflation, onFinishInflate shows the wallpaper from ThemeHelper in one image
 * and the system wallpaper, scaled when needed, in the other, and makes the two images a two-way
 * toggle through their selected state. The done button passes the choice to the Launcher.
 * loadfromXML inflates R.layout.intro_layout, which must contain the tv_message, wallpaper_old,
 * wallpaper_new and btn_wallpaper_done ids looked up here.
 */
package com.welrovan.smart.android.intro;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.blur.BlurLayout;
import com.welrovan.smart.android.diy.ThemeHelper;

public class IntroLayout extends FrameLayout {

    private TextView textView;
    private ImageView mWallpaperOld;
    private ImageView mWallpaperNew;

    public IntroLayout(Context context) {
        super(context);
    }

    public IntroLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static IntroLayout loadfromXML(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root tag's layout params don't apply until the caller
        // adds the view to a container.
        return (IntroLayout) inflater.inflate(R.layout.intro_layout, null);
    }

    /**
     * Does nothing until onFinishInflate has found textView.
     */
    public void updateText() {
        if (textView != null) {
            textView.setText("Update Wallpaper");
        }
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts density-independent pixels, e.g. 150 dp at density 2.0 gives 300 px.
        return Math.round(dp * (displayMetrics.density));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A clickable view consumes touches, so they don't reach views beneath this screen.
        setClickable(true);
        // In the layout editor the lookups and the wallpaper access below are skipped.
        if (isInEditMode()) {
            return;
        }

        textView = findViewById(R.id.tv_message);
        mWallpaperOld = findViewById(R.id.wallpaper_old);
        mWallpaperNew = findViewById(R.id.wallpaper_new);
        Drawable theme_wallpaper = ThemeHelper.get().getWallpaperDrawable();
        Drawable system_wallpaper = WallpaperManager.getInstance(getContext()).getDrawable();
        mWallpaperNew.setImageDrawable(theme_wallpaper);
        // Converted to a Bitmap so its height-to-width ratio can be measured.
        Bitmap bitmap_wallpaper = BlurLayout.drawableToBitmap(system_wallpaper);
        if (bitmap_wallpaper != null && bitmap_wallpaper.getWidth() > 0) {
            // e.g. a 2160 px high, 1080 px wide wallpaper gives a ratio of 2.0.
            float ratio = bitmap_wallpaper.getHeight() * 1.0f / bitmap_wallpaper.getWidth();
            // Any ratio other than exactly 1.77 gets a thumbnail 150 dp wide at a 1.77 aspect: at
            // density 2.0 that is 300 x 531 px.
            if (ratio != 1.77f) {
                final int win_w = dpToPx(150);
                int win_h = (int) (win_w * 1.77f);
                Bitmap bitmap_wallpaper_scaled = Bitmap.createScaledBitmap(bitmap_wallpaper, win_w, win_h, false);
                mWallpaperOld.setImageBitmap(bitmap_wallpaper_scaled);
            } else {
                mWallpaperOld.setImageDrawable(system_wallpaper);
            }
        } else {

            // An empty or unconvertible wallpaper is shown as the original drawable.
            mWallpaperOld.setImageDrawable(system_wallpaper);
        }
        // The theme wallpaper starts as the selected choice.
        mWallpaperNew.setSelected(true);
        mWallpaperOld.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting one image deselects the other, so exactly one is selected at a time.
                mWallpaperOld.setSelected(true);
                mWallpaperNew.setSelected(false);
            }
        });
        mWallpaperNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWallpaperOld.setSelected(false);
                mWallpaperNew.setSelected(true);
            }
        });

        findViewById(R.id.btn_wallpaper_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system wallpaper selected calls dismissWallpaperScreen; otherwise
                // dismissWallpaperScreenChange is called when the context is a Launcher.
                if (mWallpaperOld.isSelected()) {
                    ((Launcher) getContext()).dismissWallpaperScreen();
                } else {
                    if(getContext() instanceof Launcher) {
                        ((Launcher) getContext()).dismissWallpaperScreenChange();
                    }
                }
            }
        });
    }
}
