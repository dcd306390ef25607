/*
 * Builds the wallpaper picker: each adapter item becomes a tile in the list and carries its
 * WallpaperTileInfo as the view tag. Clicking a tile marks it selected when its info is
 * selectable, then lets the info act on the activity. The Set wallpaper button hands the selected
 * tile's info to onSave. Tile infos reach the preview through getCropView and
 * setSystemWallpaperVisiblity.
 */
package com.welrovan.smart.android;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** The wallpaper picker: a tile selects and previews a wallpaper, "Set wallpaper" sets it. */
public class WallpapersActivity extends WallpaperCropActivity {

    /**
     * One wallpaper choice; here the activity calls isSelectable, onClick and onSave, and
     * isSelectable decides whether a click moves the selection.
     */
    public static abstract class WallpaperTileInfo {
        public abstract void onClick(WallpapersActivity a);

        public abstract void onSave(WallpapersActivity a);

        public abstract boolean isSelectable();

        public abstract boolean isNamelessWallpaper();
    }

    private CropView mCropView;
    private LinearLayout mWallpapersView;
    /**
     * Null until a selectable tile is clicked; while it is null the Set button does nothing.
     */
    private View mSelectedTile;

    private final View.OnClickListener mTileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WallpaperTileInfo info = (WallpaperTileInfo) v.getTag();
            // A tile that is not selectable still gets its onClick but leaves the current
            // selection as it is.
            if (info.isSelectable()) {
                if (mSelectedTile != null) mSelectedTile.setSelected(false);
                mSelectedTile = v;
                v.setSelected(true);
            }
            info.onClick(WallpapersActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_picker);
        mCropView = (CropView) findViewById(R.id.cropView);
        mWallpapersView = (LinearLayout) findViewById(R.id.wallpaper_list);
        populateWallpapersFromAdapter(new ThemeWallpaperListAdapter(this));
        findViewById(R.id.set_wallpaper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedTile != null) {
                    ((WallpaperTileInfo) mSelectedTile.getTag()).onSave(WallpapersActivity.this);
                }
            }
        });
    }

    private void populateWallpapersFromAdapter(BaseAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a new view per item; every tile
            // stays in the layout, so none can be reused.
            View tile = adapter.getView(i, null, mWallpapersView);
            // The click listeners read the item back from this tag, so the adapter's items must be
            // WallpaperTileInfo instances or the casts fail.
            tile.setTag(adapter.getItem(i));
            tile.setOnClickListener(mTileClick);
            mWallpapersView.addView(tile);
        }
    }

    public static void setWallpaperItemPaddingToZero(FrameLayout frameLayout) {
        frameLayout.setPadding(0, 0, 0, 0);
    }

    public CropView getCropView() {
        return mCropView;
    }

    // The system wallpaper shows through the window while the preview is hidden.
    public void setSystemWallpaperVisiblity(boolean visible) {
        // INVISIBLE rather than GONE keeps the preview's layout space while it is hidden.
        mCropView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    // The Launcher makes its blurred background again from the new wallpaper.
    public void updateWallpaper() {
        // Only raises the shared flag; nothing is redrawn here.
        Launcher.mIsWallpaperChanged = true;
    }
}
