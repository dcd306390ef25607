/*
 * Shows a plain list of themes with no header, each row bound by ThemeItemViewHolder using the
 * base class's applied value. An empty list still shows one row of type 1, which the base class
 * builds. updatePackages only rebinds the rows, so any change in install state shows on the next
 * bind.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.utils.ThemePojo;

public class ThemesAdapter extends BaseThemeAdapter {

    public ThemesAdapter(Fragment fragment) {
        super(fragment);
    }

    public ThemesAdapter(Activity activity) {
        super(activity);
    }


    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return new ThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_theme, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (mItemList.size() == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // Always at least one row, so the empty-state row shows when there are no themes.
        return mItemList.size() == 0 ? 1 : mItemList.size();
    }

    @Override
    public void updatePackages() {
        notifyDataSetChanged();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThemeItemViewHolder) {
            ThemeItemViewHolder itemHolder = (ThemeItemViewHolder) holder;
            // Positions map directly to list indexes.
            ThemePojo model = mItemList.get(position);
            itemHolder.onBind(mActivity, model, applied);
        }
    }
}
