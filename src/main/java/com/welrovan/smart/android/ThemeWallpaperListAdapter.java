/*
 * Builds a list adapter of wallpaper tiles, one per installed theme whose package resources hold a
 * named wallpaper drawable. The constructor reads the icon and thumbnail sizes, then turns each
 * theme from LocalThemeManager into a ThemeWallpaperTile. getView shows each tile's theme name
 * with either its thumbnail drawable or, failing that, the theme package's app icon. Each tile
 * keeps that package's Resources and drawable ids: onClick previews the wallpaper in the
 * activity's CropView, and onSave sets the decoded bitmap through ThemeHelper or falls back to the
 * activity's crop path.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.gallery3d.common.Utils;
import com.android.photos.BitmapRegionTileSource;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemeWallpaperListAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Filled only in the constructor, so positions index straight into it and stay fixed for the
     * adapter's life.
     */
    private List<ThemeWallpaperTile> mThemeWallpaperPickers = new ArrayList<ThemeWallpaperTile>();
    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;
    private final int mIconSize;
    private final int mThumbHeight, mThumbWidth;

    public ThemeWallpaperListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPackageManager = context.getPackageManager();
        Resources r = context.getResources();
        mIconSize = r.getDimensionPixelSize(R.dimen.wallpaperItemIconSize);
        mThumbHeight = context.getResources().getDimensionPixelSize(
                R.dimen.wallpaperThumbnailHeight);
        mThumbWidth = context.getResources().getDimensionPixelSize(
                R.dimen.wallpaperThumbnailWidth);

        // A theme whose resources can't be loaded, or that has no wallpaper name or no drawable of
        // that name, throws in the tile constructor and is dropped. The count can therefore be
        // lower than the number of installed themes.
        List<ThemePojo> themes = LocalThemeManager.getInstalledThemes(context);
        for (ThemePojo theme : themes) {
            try {
                ThemeWallpaperTile tile = new ThemeWallpaperTile(context, theme);
                mThemeWallpaperPickers.add(tile);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getCount() {
        return mThemeWallpaperPickers.size();
    }

    @Override
    public ThemeWallpaperTile getItem(int position) {
        return mThemeWallpaperPickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable because the list never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.wallpaper_picker_third_party_item, parent, false);
        } else {
            view = convertView;
        }
        // Padding is zeroed on every call, for freshly inflated and recycled rows alike.
        WallpapersActivity.setWallpaperItemPaddingToZero((FrameLayout) view);

        TextView textView = (TextView) view.findViewById(R.id.wallpaper_item_label);

        ThemeWallpaperTile wallpaper = getItem(position);
        ImageView imageView = (ImageView)view.findViewById(R.id.wallpaper_image);
        textView.setText(wallpaper.model.getName());

        // The thumbnail is bounded to the configured thumbnail width and height. Compound
        // drawables are cleared because a recycled row may still carry an app icon from the other
        // branch.
        if (wallpaper.resIdThumb != 0) {
            Drawable d = wallpaper.mResources.getDrawable(wallpaper.resIdThumb);
            d.setBounds(new Rect(0, 0, mThumbWidth, mThumbHeight));
            imageView.setImageDrawable(d);
            textView.setCompoundDrawables(null, null, null, null);
        } else {
            // The image is cleared because a recycled row may still hold another theme's
            // thumbnail. The package icon is then bounded to an mIconSize square and placed above
            // the label. If the package isn't found, the trace is printed and the label's
            // drawables are left as they were.
            imageView.setImageDrawable(null);
            try {
                Drawable d = mPackageManager.getApplicationIcon(wallpaper.packageName);
                d.setBounds(new Rect(0, 0, mIconSize, mIconSize));
                textView.setCompoundDrawables(null, d, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    public static class ThemeWallpaperTile extends WallpapersActivity.WallpaperTileInfo {
        private ThemePojo model;
        private Resources mResources;
        /**
         * Zero means "no such drawable", since getIdentifier returns 0 when the name isn't found.
         */
        private int resIdWallpaper = 0, resIdThumb = 0;
        private String packageName;

        public ThemeWallpaperTile(Context context, ThemePojo theme) throws Exception {
            model = theme;
            this.packageName = theme.getPackageName();
            // Throws NameNotFoundException for a missing package; the adapter's constructor
            // catches it and skips the theme.
            mResources = context.getPackageManager().getResourcesForApplication(packageName);
            String wall = ThemeProvider.getWallpaperName(context, packageName);
            if (wall == null) throw new IllegalStateException("no wallpaper found");
            // A theme without the wallpaper drawable has nothing to show or set; the thumbnail id
            // stays 0 if the theme lacks that drawable.
            resIdWallpaper = mResources.getIdentifier(wall, "drawable", packageName);
            if (resIdWallpaper == 0) throw new IllegalStateException("no wallpaper found");
            resIdThumb = mResources.getIdentifier(wall + "_thumb", "drawable", packageName);
        }

        @Override
        public void onClick(WallpapersActivity a) {
            // The source is loaded before the tile source is built, so the image width and height
            // read below are known.
            BitmapRegionTileSource.ResourceBitmapSource src =
                    new BitmapRegionTileSource.ResourceBitmapSource(mResources, resIdWallpaper, 1024);
            src.loadInBackground();
            BitmapRegionTileSource tileSource = new BitmapRegionTileSource(a, src);
            CropView c = a.getCropView();
            c.setTileSource(tileSource, null);
            int[] size = Tool.screenSize(a);
            Point screen = new Point(size[0], size[1]);
            RectF imgBounds = WallpaperCropActivity.getMaxCropRect(
                    tileSource.getImageWidth(), tileSource.getImageHeight(),
                    screen.x, screen.y, false);
            // The scale maps the crop rectangle's width onto the screen width. For example, a
            // 1080-pixel-wide screen and a crop rectangle 540 wide give a scale of 2.
            c.setScale(screen.x / imgBounds.width());
            c.setTouchEnabled(false);
            a.setSystemWallpaperVisiblity(false);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public boolean isNamelessWallpaper() {
            return false;
        }
        
        @Override
        public void onSave(WallpapersActivity a) {
            // A null bitmap, from an undecodable stream, falls through to the crop path below.
            Bitmap bp = getWallaper(resIdWallpaper);
            if (bp != null) {
                // The theme package is stored in a shared static field before the wallpaper is
                // set. The activity then refreshes and finishes only on this direct path.
                WallpaperChangedReceiver.mWallpaperPackage = packageName;
                ThemeHelper.setWallpaper(a, bp);
                a.updateWallpaper();
                a.finish();
            } else {
                a.cropImageAndSetWallpaper(mResources, resIdWallpaper, true);
            }
        }
        
        /**
         * Returns null when the id is 0, when opening the resource throws, or when BitmapFactory
         * can't decode the stream. In the last case decodeStream returns null. The finally block
         * closes the stream whether decoding succeeds or fails.
         */
        private Bitmap getWallaper(int res) {
            if (res == 0) {
                Utils.closeSilently((Closeable) null);
                return null;
            }
            InputStream in = null;
            Bitmap bp = null;
            try {
                in = mResources.openRawResource(res);
                bp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bp = null;
            } finally {
                Utils.closeSilently(in);
            }
            return bp;
        }
    }
}
