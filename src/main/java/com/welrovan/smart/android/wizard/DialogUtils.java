/*
 * Builds the launcher's modal prompts: rate the app, notification access, set as default home,
 * apply an installed theme, rate a theme, a new-theme promo, and a generic two-button dialog. Each
 * show method inflates a layout into a title-less Dialog with a transparent window background. It
 * wires the buttons so that each one dismisses the dialog as part of its action, and it calls show
 * last. getIconFromPackageName supplies the icon for the default-home and theme dialogs. The
 * theme-rating flow shares the "_theme_rate" preferences: launchTheme stamps a time per package,
 * getRateThemePackage reads the count and time to decide whether a prompt is due, and
 * showThemeRateDialog advances both values.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.Log;

public class DialogUtils {

    /**
     * Returns the highest-density launcher icon it can load for a package. It tries XXXHIGH first,
     * then XXHIGH, through a context created for that package. If that fails, it falls back to the
     * PackageManager's default icon. It returns null only when the package is not installed.
     */
    public static Drawable getIconFromPackageName(String pack, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pack, 0);

            Context rctx = context.createPackageContext(pack, Context.CONTEXT_IGNORE_SECURITY);

            Drawable fullResImage = null;
            // getDrawableForDensity needs API 18, so older devices skip straight to the XXHIGH
            // attempt with fullResImage still null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                fullResImage = rctx.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXXHIGH);
            }
            if (fullResImage == null) {
                fullResImage = rctx.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXHIGH);
            }
            if (fullResImage != null) return fullResImage;
        } catch (Exception e) {

        }
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pack, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {

            // An unknown package is the only case that yields null, which each caller checks
            // before setting the ImageView.
            return null;
        }
        return ai.loadIcon(pm);

    }

    /**
     * Shows the rate-the-launcher prompt. "Rate" dismisses the dialog and opens the market listing
     * for the launcher's own package, and "later" only dismisses. The launcher's last_time stamp
     * is written when the dialog is shown, whichever button the user later taps.
     */
    public static void showRateDialog(Activity launcher) {
        final Dialog dialog = new Dialog(launcher);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = launcher.getLayoutInflater().inflate(R.layout.layout_boost_rate, null);
        dialog.setContentView(view);
        view.findViewById(R.id.btn_boost_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ThemeUtils.openMarketPackage(launcher, launcher.getPackageName());
            }
        });
        view.findViewById(R.id.btn_boost_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Like the result panel's prompt, the dialog starts the 5-hour wait of onCleanCompleted.
        launcher.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE).edit().putLong("last_time", System.currentTimeMillis()).apply();
        dialog.show();
    }

    /**
     * The OK button hands control to Launcher.onNotificationAccess before closing, and cancel
     * closes without any further action.
     */
    public static void showNotificationDialog(final Launcher activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notification_layout, null);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onNotificationAccess();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * First-run variant of the default-home prompt. When the launcher is already the default home,
     * it returns before anything else, so activity.boost() is not called either. Otherwise both
     * buttons end with boost(): cancel calls it straight after dismissing, and OK calls it after
     * opening the home chooser.
     */
    public static void showDefaultFirstDialog(final Launcher activity) {
        if (HomeUtils.isDefaultSet(activity)) return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = activity.getLayoutInflater().inflate(R.layout.cling_setdefault_layout, null);
        dialog.setContentView(view);


        // Uses the launcher's own icon for the theme_icon view and keeps the layout's image when
        // no icon can be loaded.
        Drawable icon = getIconFromPackageName(activity.getPackageName(), activity);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(icon);
        }
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.boost();
            }
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                HomeUtils.selectHome(activity, Launcher.class);
                activity.boost();
            }
        });
        dialog.show();
    }


    /**
     * Same default-home prompt as showDefaultFirstDialog but without boost(), so cancel only
     * closes. WelcomeWizard.onLoadComplete shows it on a later launch.
     */
    public static void showDefaultDialog(final Activity activity) {
        if (HomeUtils.isDefaultSet(activity)) return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_setdefault_layout, null);
        dialog.setContentView(view);
        ImageButton cancel = view.findViewById(R.id.dialog_cancel);
       
        Drawable icon = getIconFromPackageName(activity.getPackageName(), activity);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(icon);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                HomeUtils.selectHome(activity, Launcher.class);
            }
        });
        dialog.show();
    }

    public static void showThemeDialog(final Activity activity, String themeName, final String pack) {
        // Does nothing unless the theme package is installed, because the apply button only
        // broadcasts the package name and expects it to be present.
        if (!ThemeUtils.get().isInstalled(pack)) return;
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_theme_layout, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.dialog_theme_name)).setText(activity.getString(R.string.dialog_theme_message, themeName));
        ImageButton cancel = view.findViewById(R.id.dialog_cancel);
        
        // The icon comes from the theme package itself, not from the launcher.
        final Drawable icon = getIconFromPackageName(pack, activity);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(icon);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Applying is delegated to whatever receives the THEME_CHANGE broadcast, with the
                // theme package passed in the "package" extra.
                activity.sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE").putExtra("package", pack));
            }
        });
        dialog.show();
    }

    /**
     * Stamps the time a theme was launched under "time_<pack>". The built-in package and null or
     * empty names are ignored. getRateThemePackage measures its wait from this stamp, so launching
     * a theme restarts the countdown.
     */
    public static void launchTheme(Activity activity, String pack) {
        if (pack != null && !pack.isEmpty() && !pack.equals("com.welrovan.smart.android")) {
            SharedPreferences prefs = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
            prefs.edit().putLong("time_" + pack, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Returns the current theme package once enough time has passed since its last stamp, or null.
     * Only themes under the com.welrovan.smart prefix qualify, never the built-in one. A package
     * with no stamp reads time 0, so it qualifies at once.
     */
    public static String getRateThemePackage(final Activity activity) {
        String pack = ThemeUtils.get().getThemePackage(activity);
        if (pack == null || pack.equals("com.welrovan.smart.android") || !pack.startsWith("com.welrovan.smart")) return null;

        SharedPreferences prefs = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        // The count key has no underscore ("count" + pack), unlike the time key "time_" + pack.
        // showThemeRateDialog uses the same spellings.
        int count = prefs.getInt("count" + pack, 0);
        long time = prefs.getLong("time_" + pack, 0);
        long timediff = System.currentTimeMillis() - time;
       // 10 minutes
       // 10 hours
       // 24 hours
       // 48 hours
        if (count < 1) {
            // Worked case: count 2 and a stamp 11 hours old falls into the count < 3 tier, and 11
            // h exceeds 10 h, so the package is returned. With the same stamp and a count of 3,
            // the 24-hour tier applies and the method returns null.
            if (timediff > 10 * 60 * 1000) return pack;
        } else if (count < 3) {
            if (timediff > 10 * 60 * 60 * 1000) return pack;
        } else if (count < 5) {
            if (timediff > 24 * 60 * 60 * 1000) return pack;
        } else {
            if (timediff > 48 * 60 * 60 * 1000) return pack;
        }
        return null;
    }
    /**
     * Shows the rate-this-theme prompt for pack and advances its rating state. The count and time
     * are updated as soon as the dialog is shown, so getRateThemePackage moves the package to a
     * longer wait tier.
     */
    public static void showThemeRateDialog(final Activity activity, final String pack) {

        CharSequence name = null;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pack, PackageManager.GET_META_DATA);
            name = ai.loadLabel(pm);
        } catch (Exception e) {
            // If the package label cannot be loaded, for example because the theme is not
            // installed, the method returns before touching the preferences, so neither the count
            // nor the time changes.
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        int count = prefs.getInt("count" + pack, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        // Worked case: a stored count of 0 becomes 1 here, and the time is reset to now, whichever
        // button the user later taps.
        editor.putLong("time_" + pack, System.currentTimeMillis()).putInt("count" + pack, (count + 1)).apply();

        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate_theme_layout, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.dialog_theme_name)).setText(activity.getString(R.string.dialog_rate_theme_message, name));
        ImageButton cancel = view.findViewById(R.id.dialog_cancel);
        
        Drawable icon = getIconFromPackageName(pack, activity);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(icon);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Rating writes the pre-increment count plus 5, overwriting the +1 already stored.
                // From 0 this stores 5, which puts the package straight into the 48-hour tier of
                // getRateThemePackage.
                editor.putInt("count" + pack, count + 5).apply();
                ThemeUtils.openMarketPackage(activity, pack);
            }
        });
        dialog.show();
    }

    /**
     * Resolves the four string resource ids through getString and delegates to the String
     * overload.
     */
    public static void showTwoDialog(Activity activity, int title, int message, int ok, int cancel, final Runnable okr) {
        showTwoDialog(activity, activity.getString(title), activity.getString(message), activity.getString(ok), activity.getString(cancel), okr);
    }
    public static void showTwoDialog(Activity activity, String title, String message, String ok, String cancel, final Runnable okr) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_two_button, null);
        dialog.setContentView(view);
        // A null title keeps the text from the dialog_two_button layout.
        if (title != null) ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        // A null message hides the subtitle view entirely instead of leaving it blank.
        if (message != null) ((TextView) view.findViewById(R.id.dialog_subtitle)).setText(message);
        else view.findViewById(R.id.dialog_subtitle).setVisibility(View.GONE);
        Button btnneg = view.findViewById(R.id.dialog_negative);
        // A null button label keeps the layout's default label, and the click handlers are
        // attached in either case.
        if (cancel != null) btnneg.setText(cancel);
        btnneg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnpos = view.findViewById(R.id.dialog_positive);
        if (ok != null) btnpos.setText(ok);
        btnpos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // okr runs only after the dialog is dismissed, and a null okr makes the positive
                // button act like cancel.
                if (okr != null) okr.run();
            }
        });
        dialog.show();

    }

    /**
     * Only packages under the com.welrovan.smart prefix get a promo. The promo image at url is
     * loaded by Glide into the dialog.
     */
    public static void showNewThemeDialog(final Activity activity, final ThemePojo theme, String name, String url) {
        if (!theme.getPackageName().startsWith("com.welrovan.smart")) return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.i(activity.getClass().getName(), "showNewThemeDialog", "SHOW:" + theme.getPackageName());
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_newtheme_layout, null);
        dialog.setContentView(view);
        // Glide loads the image asynchronously, so the dialog can appear before the promo image
        // arrives.
        Glide.with(activity).load(url).into((ImageView)view.findViewById(R.id.image_promo));

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the market listing for the promoted theme and then closes the dialog.
                ThemeUtils.openMarketPackage(activity, theme.getPackageName());
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
