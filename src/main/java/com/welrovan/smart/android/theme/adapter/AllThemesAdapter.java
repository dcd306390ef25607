/*
 * Feeds a RecyclerView whose first row is a header of four category images and a search button,
 * followed by the theme rows. Row positions are shifted by one against mItemList, and an empty
 * list gives a single empty row instead. setCategories shuffles the given categories and keeps
 * four of them, and the header is hidden unless four were kept. Tapping an image opens
 * SearchThemeActivity with that category's tag, and tapping the search button opens it without
 * one.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.SearchThemeActivity;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemePojo;

import java.util.ArrayList;
import java.util.Collections;

public class AllThemesAdapter extends BaseThemeAdapter {

    private ArrayList<CatItem> cItems;
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {


        /**
         * Four slots that onBind fills in order, so the list it receives must have no more than
         * four entries.
         */
        private final int[] ids = new int[]{
                R.id.category_1,
                R.id.category_2,
                R.id.category_3,
                R.id.category_4,
        };

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }


        public void onBind(final Activity activity, ArrayList<CatItem> categories) {

            int i = 0;
            for (final CatItem item : categories) {
                ImageView im = itemView.findViewById(ids[i++]);
                // thumbnail(0.4f) first shows a copy at 40% of the size while the full image
                // loads.
                Glide.with(itemView.getContext()).load(item.getUrl()).thumbnail(0.4f).into(im);

                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.startActivity(new Intent(activity, SearchThemeActivity.class).putExtra("TAG", item.getTag()));
                    }
                });
            }
            itemView.findViewById(R.id.adapter_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, SearchThemeActivity.class));
                }
            });

        }
    }

    public AllThemesAdapter(Fragment fragment) {
        super(fragment);

    }

    @Override
    public int getItemViewType(int position) {

        // With no themes the single row is the empty cell. Otherwise row 0 is the header and every
        // later row is a theme item.
        if (mItemList.size() == 0) {
            return TYPE_EMPTY;
        } else {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

    }

    @Override
    public int getItemCount() {
        // For example, 10 themes give 11 rows (the header plus ten items), and 0 themes give 1
        // row.
        if (mItemList.size() == 0) {
            return 1;
        } else
            return 1 + mItemList.size();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return new BaseThemeAdapter.ThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_theme, parent, false));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {

            // Only the header gets its own layout here; empty and item rows come from the base
            // class.
            return new HeaderViewHolder(inflater.inflate(R.layout.adapter_item_all, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position > 0 && holder instanceof BaseThemeAdapter.ThemeItemViewHolder) {
            BaseThemeAdapter.ThemeItemViewHolder h = (ThemeItemViewHolder) holder;
            // Row 3 shows mItemList.get(2) because row 0 is the header.
            ThemePojo model = mItemList.get(position - 1);
            h.onBind(mActivity, model, applied);
        } else {
            // header with the category shortcuts and search
            if (position == 0 && holder instanceof HeaderViewHolder) {

                // cItems is null before setCategories runs and empty when it received fewer than
                // four categories. Both cases hide the header rows and the search button and
                // return before any click listener is set. The empty cell uses the base
                // HeaderViewHolder, so it matches neither branch and stays blank.
                if (cItems == null || cItems.size() < 4) {
                    holder.itemView.findViewById(R.id.all_1).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.all_2).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.adapter_search).setVisibility(View.GONE);
                    return;
                }
                holder.itemView.findViewById(R.id.all_1).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.all_2).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.adapter_search).setVisibility(View.VISIBLE);

                ((HeaderViewHolder) holder).onBind(mActivity, cItems);
            }
        }
    }

    @Override
    public void updatePackages() {
        notifyDataSetChanged();
    }

    public void setCategories(ArrayList<CatItem> categories) {
        // Collections.shuffle reorders the caller's list in place, so the four categories picked
        // can differ between calls.
        Collections.shuffle(categories);
        cItems = new ArrayList<>();
        // With fewer than four categories cItems stays empty, which hides the header.
        if (categories.size() >= 4) {
            for (int i = 0; i < 4; i++) cItems.add(categories.get(i));
        }
        notifyDataSetChanged();
    }

}
