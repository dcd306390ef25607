/*
 * Shows a blurred, darkened copy of the wallpaper as this view's background. blur() first looks
 * for a blur image already saved on disk by ImageUtils and only tints it. Without one, it scales
 * the whole wallpaper down before Lollipop; from Lollipop on it cuts out the part of the wallpaper
 * under this view, found by summing offsets up the parent chain, and passes it to BlurKit. The
 * result is held only through a WeakReference; invalidate() and dispatchDraw() rebuild the
 * background whenever that reference is empty. setEnableBlur and update fade or toggle the view
 * and keep isEnabled in step.
 */
package com.welrovan.smart.android.blur;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class BlurLayout extends View {

    /**
     * The fade currently running, kept so that the next setEnableBlur call can cancel it before
     * starting its own.
     */
    private Animator animator;

    /**
     * Factor applied to sizes and positions before cropping: at 0.5 a 400 px wide view yields a
     * 200 px wide blur source.
     */
    public static final float DEFAULT_DOWNSCALE_FACTOR = 0.5f;
    /**
     * Radius handed to BlurKit.blur on the Lollipop path.
     */
    public static final int DEFAULT_BLUR_RADIUS = 18;
    private float mDownscaleFactor = DEFAULT_DOWNSCALE_FACTOR;
    private int mBlurRadius = DEFAULT_BLUR_RADIUS;

    /**
     * Content view of the hosting Activity, held weakly so the Activity is not kept alive; it is
     * looked up again once cleared.
     */
    private WeakReference<View> mActivityView;
    /**
     * Last blurred background; a null or cleared reference is what makes invalidate and
     * dispatchDraw blur again.
     */
    private WeakReference<Bitmap> mBitmapCache;
    private boolean isEnabled = false;

    /**
     * Only the two-argument constructor switches on a hardware layer.
     */
    public BlurLayout(Context context) {
        super(context, null);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Fades alpha 0 to 1 when enabling or 1 to 0 when disabling, over 500 ms; a call with the
     * current value does nothing.
     */
    public void setEnableBlur(boolean enabled) {
        if (isEnabled != enabled) {

            isEnabled = enabled;

            // Rebuilds the background first if no cached bitmap remains, so the fade-in has
            // something to show.
            invalidate();

            // Cancelling also delivers onAnimationEnd to the old listener, which may set GONE for
            // an old fade-out; the VISIBLE set below undoes that.
            if (animator != null) {
                animator.cancel();
            }
            if (enabled) {
                // Starting from 0 keeps a fade-in from jumping from whatever alpha the view had.
                setAlpha(0f);
            }
            setVisibility(View.VISIBLE);
            animator = ObjectAnimator.ofFloat(this, "alpha",
                    enabled ? 0.0f : 1.0f, enabled ? 1.0f : 0.0f)
                    .setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!enabled) {
                        setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor preview no blur is attempted.
        if (isInEditMode()) {
            return;
        }

        Bitmap blurredBitmap = blur();
        // Only the first attach sets the background; later attaches keep the cached one, and
        // updateBitmap is the way to force a refresh.
        if (blurredBitmap != null && mBitmapCache == null) {
            mBitmapCache = new WeakReference<>(blurredBitmap);
            setBackground(new BitmapDrawable(getResources(),
                    blurredBitmap));
        }
    }

    /**
     * Forces a fresh blur, for example after the saved blur file changed; a null result leaves the
     * old background in place.
     */
    public void updateBitmap() {
        Bitmap newBitmap = blur();
        if (newBitmap != null) {
            mBitmapCache = new WeakReference<>(newBitmap);
            setBackground(new BitmapDrawable(getResources(),
                    newBitmap));
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // The rebuild happens only when no cached bitmap remains, whatever isEnabled is.
        if (mBitmapCache == null || mBitmapCache.get() == null
                || !isEnabled) {
            if (mBitmapCache == null || mBitmapCache.get() == null) {
                Bitmap bitmap = blur();
                if (bitmap != null) {
                    mBitmapCache = new WeakReference<>(bitmap);
                    setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
        }
    }

    /**
     * Pre-Lollipop path: the whole wallpaper is shrunk and stretched back to screen size, so the
     * blur comes from that scaling alone, with no BlurKit pass.
     */
    Bitmap blurLegacy() {

        if (getContext() == null) {
            return null;
        }

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        int widthScreen = displayMetrics.widthPixels;
        int heightScreen = displayMetrics.heightPixels;
        Bitmap img = null;

        // Alpha is zeroed while the wallpaper is read and restored on both exits.
        setAlpha(0);
        try {
            img = getCurrentWallpaperLegacy(widthScreen, heightScreen,
                    mDownscaleFactor);
        } catch (NullPointerException ex) {
            setAlpha(1);
            return null;
        }
        setAlpha(1);

        // Filtered upscaling softens the image: at 0.5 a 1080x1920 screen goes to 540x960 and back
        // to 1080x1920.
        return Bitmap.createScaledBitmap(img, widthScreen, heightScreen, true);
    }

    @SuppressWarnings("deprecation")
    private Bitmap getCurrentWallpaperLegacy(int width, int height, float scaleFactor) {
        Drawable wall = WallpaperManager.getInstance(getContext()).getDrawable();
        Bitmap bitmap = drawableToBitmap(wall);
        Bitmap scrBitmap = ThumbnailUtils.extractThumbnail(bitmap, width,
                height);
        Bitmap overlay = Bitmap.createBitmap((int) (width * scaleFactor),
                (int) (height * scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Matrix mat = new Matrix();
        mat.preScale(scaleFactor, scaleFactor);
        mat.postTranslate(0, 0);
        canvas.drawBitmap(scrBitmap, mat, null);
        // Translucent black tint, the same on every path, darkens the wallpaper.
        canvas.drawColor(0x55000000);

        return overlay;
    }

    /**
     * A bitmap decoded from the saved blur file is already blurred, so it is only copied and given
     * the shared dark tint.
     */
    private Bitmap getDiskBlur(Bitmap bitmap) {

        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Matrix mat = new Matrix();
        canvas.drawBitmap(bitmap, mat, null);
        canvas.drawColor(0x55000000);
        return overlay;
    }

    /**
     * Source order: saved blur file, then the legacy path before Lollipop, otherwise the cropped
     * BlurKit path; null when nothing works.
     */
    private Bitmap blur() {

        if (getContext() == null) {
            return null;
        }

        Bitmap bitmap = ImageUtils.getBlurBitmap(getContext());
        if (bitmap != null) {
            return getDiskBlur(bitmap);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return blurLegacy();
        } else {
            return getBlurBimtapNew();
        }
    }

    public Bitmap getBlurBimtapNew() {

        // Without an Activity content view there is no size to clamp against, so no bitmap is
        // made.
        if (mActivityView == null || mActivityView.get() == null) {
            mActivityView = new WeakReference<>(getActivityView());

            if (mActivityView == null || mActivityView.get() == null) {
                return null;
            }
        }

        // Offset of this view summed from getX/getY up through its parents, not from the real
        // screen.
        final Point rootPosition = getPositionInScreen();

        setAlpha(0);

        int availableWidth = mActivityView.get().getWidth();
        int availableHeight = mActivityView.get().getHeight();

        int normalizedWidth = (int) (getWidth() * mDownscaleFactor);
        int normalizedHeight = (int) (getHeight() * mDownscaleFactor);

        int normalizedX = (int) (rootPosition.x * mDownscaleFactor);
        int normalizedY = (int) (rootPosition.y * mDownscaleFactor);

        // Extra margin around the view; left/top offsets are negative or zero
        int padRight = getWidth() / 8;
        int padBottom = getHeight() / 8;
        int offsetX = -padRight;
        // The left margin is dropped when it would reach past the left edge.
        if (normalizedX + offsetX < 0) {
            offsetX = 0;
        }
        // The right margin is shrunk when the extended area would run past the content width.
        if (getWidth() + normalizedX + padRight > availableWidth) {
            padRight = availableWidth - getWidth() - normalizedX;
        }
        int offsetY = -padBottom;
        if (normalizedY + offsetY < 0) {
            offsetY = 0;
        }
        // The bottom margin is dropped entirely when it would run past the content height.
        if (normalizedY + normalizedHeight + padBottom > availableHeight) {
            padBottom = 0;
        }

        // Example at 0.5: a 400x200 view at (100,300) inside a 1080 px wide content view gets
        // margins of 50 and 25, so rect is (50,275)-(600,550), scaled to 275x137.
        Rect rect = new Rect(rootPosition.x + offsetX, rootPosition.y + offsetY,
                rootPosition.x + getWidth() + Math.abs(offsetX) + padRight,
                rootPosition.y + getHeight() + Math.abs(offsetY) + padBottom);
        Bitmap bitmap;
        try {
            // Any exception, including the NullPointerException that getWallpaperBitmapAp21 throws
            // as a signal, becomes a null result.
            bitmap = getWallpaperBitmapAp21(rect, mDownscaleFactor);
        } catch (Exception ex) {
            setAlpha(1);
            return null;
        }
        setAlpha(1);

        if (bitmap == null || bitmap.getWidth() == 0) {
            return null;
        }

        // Crops back to the view's own scaled area by skipping the scaled left/top margin, e.g.
        // from (25,12) a 200x100 region, then blurs it.
        return BlurKit.blur(getContext(), Bitmap.createBitmap(bitmap, (int) (Math.abs(offsetX) * mDownscaleFactor),
                (int) (Math.abs(offsetY) * mDownscaleFactor),
                normalizedWidth, normalizedHeight), mBlurRadius);
    }

    /**
     * Returns null when the context is not an Activity, because the failed cast is swallowed.
     */
    private View getActivityView() {
        View activityView = null;
        try {
            Activity activity = (Activity) getContext();
            activityView = activity.getWindow().getDecorView()
                    .findViewById(android.R.id.content);
        } catch (ClassCastException ce) {

        }

        return activityView;
    }

    private Point getPositionInScreen() {
        return getPositionInScreen(this);
    }

    /**
     * Recursively adds each view's getX/getY, which include translation, onto the parent's
     * position; the chain ends at (0,0) once a parent is missing or is not a ViewGroup.
     */
    private Point getPositionInScreen(View view) {
        if (getParent() == null) {
            return new Point();
        }

        ViewGroup viewGroup;
        try {
            viewGroup = (ViewGroup) view.getParent();
        } catch (Exception ex) {
            return new Point();
        }

        if (viewGroup == null) {
            return new Point();
        }

        Point position = getPositionInScreen(viewGroup);
        position.offset((int) view.getX(), (int) view.getY());

        return position;
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is rendered at its intrinsic
     * size, so createBitmap throws for a drawable with no positive intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Throws NullPointerException on Android M and later when storage permission is missing, and
     * when the scaled area is empty; blur callers catch it and return null.
     */
    private Bitmap getWallpaperBitmapAp21(Rect rect, float scale) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new NullPointerException();
            }
        }
        Drawable wallpaper = WallpaperManager
                .getInstance(getContext()).getDrawable();
        Bitmap bitmap = drawableToBitmap(wallpaper);

        int width = (int) (rect.width() * scale);
        int height = (int) (rect.height() * scale);
        if (width <= 0 || height <= 0) {
            throw new NullPointerException();
        }

        // For a portrait area the wallpaper is resized to the real screen size so that rect
        // coordinates map directly onto wallpaper pixels.
        if (getContext() instanceof Activity && width < height) {
            Display display = ((Activity) getContext()).getWindowManager()
                    .getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            int widthScreen = displayMetrics.widthPixels;
            int heightScreen = displayMetrics.heightPixels;
            if (widthScreen != bitmap.getWidth()
                    || heightScreen != bitmap.getHeight()) {
                bitmap = Bitmap.createScaledBitmap(bitmap, widthScreen,
                        heightScreen, true);
            }
        }

        // Negative scaled origin moves the rect's corner to (0,0) of the overlay: a left of 50 at
        // 0.5 gives dx of -25.
        float dx = -rect.left * scale;
        float dy = -rect.top * scale;

        Bitmap overlay = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(overlay);
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.drawColor(0x55000000);

        return overlay;
    }

    /**
     * Zero alpha hides the blur and shows the other view; any other alpha shows the blur, hides
     * the other view on the first switch, and applies the alpha.
     */
    public void update(View view, float alpha) {
        if (alpha == 0) {
            setAlpha(0f);
            view.setAlpha(1f - alpha);
            setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            isEnabled = false;
        } else {
            if (!isEnabled) {
                setVisibility(View.VISIBLE);
                invalidate();

                view.setVisibility(View.GONE);
                isEnabled = true;
            }
            setAlpha(alpha);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // A cleared cache is noticed on the next draw and rebuilt through invalidate.
        if (mBitmapCache == null || mBitmapCache.get() == null) {
            invalidate();
        }
    }
}
