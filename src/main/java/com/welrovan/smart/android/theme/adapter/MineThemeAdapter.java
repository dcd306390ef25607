/*
 * Shows the themes installed on the device as a grid of thumbnails with names, and marks the one
 * the launcher currently applies. The constructor and updatePackages read the applied package from
 * ThemeUtils, and updatePackages also reloads the installed list from LocalThemeManager before it
 * rebinds. Tapping a tile calls onApplyThemeClicked, which checks that the launcher is installed
 * and then either resets to the default theme after a dialog or starts the theme's apply screen.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.image.ThemeAssetUri;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class MineThemeAdapter extends BaseThemeAdapter {


    /**
     * Package name of the applied theme as ThemeUtils reports it; each row passes it to isApplied.
     */
    private String applied = null;

    public MineThemeAdapter(Fragment fragment) {
        super(fragment);
        applied = ThemeUtils.get().getThemePackage(mActivity.getApplicationContext());
        // The tile is sized from the screen width: on a 1080 px screen, 1080 / 2.1 ≈ 514.3, so the
        // width is 514 and the height is 514.3 × 1.6166 ≈ 831.4, giving 831. The height is
        // computed before rounding.
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        float itemWidth = width / 2.1f;
        size[0] = (int) itemWidth;
        size[1] = (int) (itemWidth * 1.6166f);
    }

    /**
     * An empty list shows one row of type 1, which the base class builds; otherwise every row is
     * type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (mItemList.size() == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // Rows map straight to list indexes with no header offset.
        return mItemList.size() == 0 ? 1 : mItemList.size();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return new MineThemeAdapter.MineThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_theme_local, parent, false));
    }

    private static class MineThemeItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final ImageView imImage;
        private final ImageView imApplied;

        public MineThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_theme_name);
            imImage = (ImageView) itemView.findViewById(R.id.im_theme_thumb);
            imApplied = (ImageView) itemView.findViewById(R.id.im_theme_applied);
        }

    }

    protected final int[] size = new int[2];

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MineThemeAdapter.MineThemeItemViewHolder){
            MineThemeAdapter.MineThemeItemViewHolder item = (MineThemeAdapter.MineThemeItemViewHolder) holder;
            final ThemePojo model = mItemList.get(position);
            item.tvName.setText(model.getName());
            // Resource themes load their thumbnail from the theme's own package, and local themes
            // load it from this app's package; other types load nothing.
            if (model.getType() == ThemePojo.ResourceType.TYPE_RESOURCE) {
                Glide.with(mActivity.getApplicationContext())
                        .load(
                                new ThemeAssetUri(model.getPackageName(), model.getUrlThumb())
                        )
                        .into(item.imImage);
            }else if (model.getType() == ThemePojo.ResourceType.TYPE_LOCAL) {
                  Glide.with(mActivity.getApplicationContext())
                          .load(
                                  new ThemeAssetUri(mActivity.getPackageName(), model.getUrlThumb())).into(item.imImage);
            }
            // The check mark shows only on the row that matches the stored applied package.
            item.imApplied.setVisibility(model.isApplied(applied) ? View.VISIBLE: View.GONE);
            item.tvName.setTextColor(COLOR_INSTALL);
            item.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onApplyThemeClicked(model.getPackageName());
                }
            });
        }
    }

    /**
     * Confirms a reset, and on yes asks the launcher to apply its own package as the theme.
     */
    private void showAlertDefault(final Activity context){
        new AlertDialog.Builder(context)
                .setTitle(R.string.reset_theme_title)
                .setMessage(R.string.reset_theme_message)
                .setPositiveButton(R.string.reset_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.sendBroadcast(
                                new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE")
                                        .putExtra("package", "com.welrovan.smart.android")
                                        .setPackage("com.welrovan.smart.android")
                        );
                    }
                })
                .setNegativeButton(R.string.reset_btn_no, null)
                .create().show();
    }

    /**
     * Offers to open the market page for the launcher package; the negative button only closes the
     * dialog.
     */
    public static void noLauncherInstalled(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.launcher_name)
                .setMessage(R.string.launcher_info)
                .setPositiveButton(R.string.btn_download_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ThemeUtils.openMarketPackage(activity, "com.welrovan.smart.android");
                    }
                })
                .setNegativeButton(R.string.btn_install_later, null)
                .create().show();
    }

    /**
     * The launcher check comes first, so no apply is tried without it. The launcher's own package
     * goes to the reset dialog, and any other package is asked to open its APPLY_THEME screen.
     */
    public void onApplyThemeClicked(String packageName) {
        if (!ThemeUtils.get().isLauncherInstalled(mActivity)) {
            noLauncherInstalled(mActivity);
        } else if (packageName.equals("com.welrovan.smart.android")) {
            showAlertDefault(mActivity);
        } else {
            try {
                mActivity.startActivity(new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME")
                        .setPackage(packageName)
                );
            } catch (Exception e) {
                try {
                    // If that screen cannot be started, the theme's launch intent is tried, and
                    // any failure there, including a missing intent, is ignored.
                    mActivity.startActivity(mActivity.getPackageManager().getLaunchIntentForPackage(packageName));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Refreshes the applied package before loading the rows, so the check marks match the new
     * state.
     */
    @Override
    public void updatePackages() {
        applied = ThemeUtils.get().getThemePackage(mActivity.getApplicationContext());
        addItems(LocalThemeManager.getInstalledThemes(mActivity.getApplicationContext()));
        notifyDataSetChanged();
    }
}
