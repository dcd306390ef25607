/*
 * Shared base for theme lists. It keeps the host activity, an inflater, the theme rows and the
 * applied-theme value read at construction. onCreateViewHolder gives header and empty rows a blank
 * layout and leaves item rows to the subclass's onCreateItemViewHolder; the subclass also decides
 * row types and counts. ThemeItemViewHolder binds one ThemePojo, and a tap either opens its page
 * from a BaseThemeDetailActivity or sends an apply-theme intent to this app. addItems replaces the
 * rows without notifying, so a notify call must follow it.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Opaque ARGB colours: the NORMAL pair is used for themes that are not installed and INSTALL
     * for installed ones.
     */
    protected static final int COLOR_NORMAL = 0xFF262626;
    protected static final int COLOR_NORMAL2 =0xFF575757;

    protected static final int COLOR_INSTALL =0xFF009BD3;
    protected static final int COLOR_UPDATE =0xFFFF771D;

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvName;
        public final ImageView imImage;
        public final ImageView imApplied;
        public final TextView tvDownloads;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            imApplied = itemView.findViewById(R.id.im_theme_dl);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);
        }

        public void onBind(final Activity mActivity, final ThemePojo model, String currentTheme) {
            tvName.setText(model.getName());
            // Glide gets the application context, so the load is not tied to the activity's
            // lifecycle. The same empty cover serves as both the placeholder and the error image.
            Glide.with(itemView.getContext().getApplicationContext()).load(model.getUrlThumb()).thumbnail(0.4f).placeholder( R.drawable.empty_cover).error( R.drawable.empty_cover).into(imImage);

            // The store badge is optional in the layout and shows only for themes that are not
            // installed.
            if (itemView.findViewById(R.id.im_play_store) != null)
            itemView.findViewById(R.id.im_play_store).setVisibility(model.isInstalled() ? View.GONE : View.VISIBLE);

            // For example, 500 downloads display as "500+".
            tvDownloads.setText( model.getDownloads() +"+");
            // INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned.
            imApplied.setVisibility(model.isApplied(currentTheme) ? View.VISIBLE : View.INVISIBLE);
            tvName.setTextColor(model.isInstalled() ? COLOR_INSTALL : COLOR_NORMAL);
            tvDownloads.setTextColor(model.isInstalled() ? COLOR_INSTALL : COLOR_NORMAL2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside a detail screen the tap opens the theme page. Elsewhere the theme is
                    // sent as JSON to the apply action, limited to this app's package, and the
                    // result returns to the activity with request code 36.
                    if (mActivity instanceof BaseThemeDetailActivity)
                        ThemeUtils.openThemePage(mActivity, model);
                    else
                        mActivity.startActivityForResult(new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").setPackage(mActivity.getPackageName()).putExtra("THEME", model.toJSonString()), 36);


                }
            });
        }
    }

    /**
     * A bare holder used for the blank header and empty rows.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {


        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Row type values that getItemViewType returns and onCreateViewHolder handles.
     */
    protected final static int TYPE_HEADER = 2;
    protected final static int TYPE_EMPTY = 1;
    public final static int TYPE_ITEM = 0;
    protected final Activity mActivity;
    protected final LayoutInflater inflater;

    protected final List<ThemePojo> mItemList = new ArrayList<>();

    public BaseThemeAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        this.inflater = LayoutInflater.from(this.mActivity);
        applied = ThemeUtils.get().getThemePackage(this.mActivity);
    }

    /**
     * The fragment must already be attached, since its activity supplies both the inflater and the
     * applied theme.
     */
    public BaseThemeAdapter(Fragment fragment) {
        this.mActivity = fragment.getActivity();
        this.inflater = LayoutInflater.from(this.mActivity);

        applied = ThemeUtils.get().getThemePackage(this.mActivity);
    }

    /**
     * Replaces the rows rather than appending to them, and does not notify the RecyclerView.
     */
    public void addItems(List<ThemePojo> pojos) {
        mItemList.clear();
        mItemList.addAll(pojos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header and empty rows both get the blank layout here, and AllThemesAdapter supplies its
        // own header layout instead. Any other type value throws.
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new BaseThemeAdapter.HeaderViewHolder(view);
        }
        if (viewType == TYPE_EMPTY) {
            View view = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new BaseThemeAdapter.HeaderViewHolder(view);
        }

        if (viewType == TYPE_ITEM)
            return onCreateItemViewHolder(parent);

        throw new RuntimeException("Invalid view type " + viewType);
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);

    /**
     * Set once in each constructor from ThemeUtils and passed to isApplied for every item row.
     */
    protected String applied;

    /**
     * Refresh hook; AllThemesAdapter simply redraws every row.
     */
    public abstract void updatePackages();
}
