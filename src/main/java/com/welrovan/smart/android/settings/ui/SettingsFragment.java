/*
 * Shows the launcher's main settings list and sends each row tap to a sub-screen fragment stacked
 * over the list, to a separate activity, or to an action such as rating, sharing or restarting.
 * onViewCreated wires the rows to onClick, which tells them apart by view id, and may replay a
 * click for a row id passed in the host activity's intent. Sub-screens go through showFragment,
 * which adds them over the list under one back-stack name. Opening hidden apps can first pass
 * through a lock check, whose outcome comes back through onActivityResult.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.android.wizard.CustomToast;

public class SettingsFragment extends BaseSettingFragment implements View.OnClickListener {
    /**
     * Fragment tags for the stacked sub-screens. TAG_SETTINGS is also the back-stack entry name
     * used by showFragment.
     */
    public static final String TAG_SETTINGS = "tag_main";
    public static final String TAG_DISPLAY = "tag_display";
    public static final String TAG_DESKTOP = "tag_desktop";
    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_DRAWER = "tag_drawer";
    public static final String TAG_LOCKER = "tag_lockscreen";
    public static final String TAG_HIDEAPPS = "tag_hideapps";
    public static final String TAG_HIDDENAPPS = "tag_hiddenapps";
    public static final String TAG_HIDENLOC = "tag_hiddenlock";
    public static final String TAG_EFFECT = "tag_effects";
    public static final String TAG_GESTURE = "tag_gesture";
    public static final String TAG_ABOUT = "tag_about";
    public static final String TAG_ICONSIZE = "tag_iconsize";

    /**
     * Request code for the lock check started from the hidden-apps row, matched again in
     * onActivityResult.
     */
    private static int REQUEST_VERIFY_LOCK = 18;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.lin_home).setOnClickListener(this);
        view.findViewById(R.id.lin_display).setOnClickListener(this);
        view.findViewById(R.id.lin_desktop).setOnClickListener(this);
        view.findViewById(R.id.lin_app_drawer).setOnClickListener(this);
        view.findViewById(R.id.lin_locker).setOnClickListener(this);
        view.findViewById(R.id.lin_themes).setOnClickListener(this);
        view.findViewById(R.id.lin_search).setOnClickListener(this);
        view.findViewById(R.id.lin_hideapps).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture).setOnClickListener(this);
        view.findViewById(R.id.lin_iconsize).setOnClickListener(this);
        view.findViewById(R.id.lin_about).setOnClickListener(this);
        view.findViewById(R.id.lin_rate).setOnClickListener(this);
        view.findViewById(R.id.lin_restart).setOnClickListener(this);
        view.findViewById(R.id.lin_share).setOnClickListener(this);
        // When the pro package is present, the buy row and its divider are removed, so the buy row
        // never gets a listener.
        if (LauncherApplication.isProInstalled) {
            view.findViewById(R.id.lin_buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lin_buy_pro).setOnClickListener(this);
        }
        view.findViewById(R.id.lin_fblike).setOnClickListener(this);
        view.findViewById(R.id.lin_faq).setOnClickListener(this);
        view.findViewById(R.id.lin_weather).setOnClickListener(this);

        // The icon_change badge shows while Utilities.newLayoutIcon holds. The FAQ row marks it
        // read, and the buy row hides it only on the current view.
        boolean newLayout = Utilities.newLayoutIcon(getActivity());
        view.findViewById(R.id.icon_change).setVisibility(newLayout ? View.VISIBLE : View.GONE);

        // A nonzero EXTRA_ID names a row to open at once by simulating its click. Example: an
        // intent carrying R.id.lin_gesture opens GestureFragment directly. The replay is skipped
        // when savedInstanceState exists, so a recreated fragment does not add the same sub-screen
        // again on top of the one the back stack restores.
        if (getActivity().getIntent().hasExtra(SettingsActivity.EXTRA_ID) && savedInstanceState == null) {
            int id = getActivity().getIntent().getIntExtra(SettingsActivity.EXTRA_ID, 0);
            if (id != 0) {
                view.findViewById(id).performClick();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden apps open only after a successful lock check, so a cancelled check leaves the
        // list as it was.
        if (requestCode == REQUEST_VERIFY_LOCK && Activity.RESULT_OK == resultCode) {
            showFragment(HiddenAppsFragment.getInstance(), SettingsFragment.TAG_HIDDENAPPS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // This is checked on every resume because the default home app can change while the
            // user is away. The set-home row shows only while this launcher is not the default.
            boolean isDefaultHome = HomeUtils.isDefaultSet(getActivity());
            getView().findViewById(R.id.lin_set_home).setVisibility(isDefaultHome ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_about:
                startActivity(new Intent(getActivity(), AboutusActivity.class));
                break;
            case R.id.lin_app_drawer:
                showFragment(new AppDrawerFragment(), TAG_DRAWER);
                break;
            case R.id.lin_display:
                showFragment(new DisplayFragment(), TAG_DISPLAY);
                break;
            case R.id.lin_desktop:
                showFragment(new DesktopFragment(), TAG_DESKTOP);
                break;
            case R.id.lin_search:
                showFragment(new SearchFragment(), TAG_SEARCH);
                break;
            case R.id.lin_buy_pro:
                if (getView() != null) {
                    // The badge is hidden on this view only. Unlike the FAQ row, this path does
                    // not call markReadLayoutIcon.
                    getView().findViewById(R.id.icon_change).setVisibility(View.GONE);
                }
                ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android.pro");
                break;
            case R.id.lin_locker:
                // Devices whose Build.BRAND contains the fixed brand string get a centered toast
                // instead of the lock-screen settings.
                if (Build.BRAND.contains("Amazon")) {
                    new CustomToast.Builder(getActivity()).center().setMessage("Sorry!! Unfortunately We don't support lock screen on Amazon Devices due to their permission").show();
                } else {
                    showFragment(new LockSettingFragment(), TAG_LOCKER);
                }
                break;
            case R.id.lin_themes:
                startActivity(new Intent(getActivity(), ThemesActivity.class));
                break;
            case R.id.lin_fblike:
                if (Utilities.isPackageInstalled(getActivity(), "com.facebook.katana"))
                    Utilities.openFacebookApp(getActivity());
                else
                    Utilities.openFbInBrowser(getActivity());
                break;
            case R.id.lin_hideapps:
                // A lock check runs only if the current lock mode has a recovery value stored:
                // passcode mode with a non-empty recovery passcode, or pattern mode with a
                // non-empty recovery pattern. Any other combination, such as pattern mode with an
                // empty recovery pattern, opens the hidden apps list directly without
                // verification.
                int LockType = LockSetting.get().getLockMode();
                if (LockType == LockSetting.MODE_PASSCODE && !AppSettings.get().getRecoveryPasscode().isEmpty()) {
                    startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), REQUEST_VERIFY_LOCK);
                } else if (LockType == LockSetting.MODE_PATTERN && !AppSettings.get().getRecoveryPattern().isEmpty()) {
                    startActivityForResult(new Intent(getActivity(), PatternActivity.class), REQUEST_VERIFY_LOCK);
                } else {
                    showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
                }
                break;
            case R.id.lin_rate:
                ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android");
                break;
            case R.id.lin_weather:
                startActivity(new Intent(getActivity(), WeatherActivity.class));
                break;
            case R.id.lin_faq:
                // The FAQ page needs a connection. When offline, a bottom toast is shown and the
                // badge stays unread.
                if (Utilities.isNetworkAvailable(getActivity())) {
                    Utilities.markReadLayoutIcon(getActivity());
                    getActivity().startActivity(new Intent(getActivity(), WebActivity.class).putExtra("action_", WebActivity.ACTION_FAQ));
                } else {
                    new CustomToast.Builder(getActivity()).setMessage(R.string.no_internet).setBottom().show();
                }
                break;
            case R.id.lin_share:
                ThemeUtils.shareLauncher(getActivity());
                break;
            case R.id.lin_iconsize:
                showFragment(new IconSizeFragment(), TAG_ICONSIZE);
                break;
            case R.id.lin_gesture:
                showFragment(new GestureFragment(), TAG_GESTURE);
                break;
            case R.id.lin_home:
                // Choosing a home app is offered only while this launcher is not already the
                // default. Otherwise the tap does nothing.
                if (!HomeUtils.isDefaultSet(getActivity()))
                    HomeUtils.selectHome(getActivity(), SettingsActivity.class);
                break;
            case R.id.lin_restart:
                restart();
                break;

        }
    }


    /**
     * Releases DataHandler connections and resets theme state, starts this package's home activity
     * and then kills the process. Any exception is swallowed, so a failed restart leaves the screen
     * as it is.
     */
    private void restart() {
        try {
            DataHandler.get(getActivity().getApplicationContext()).disconnectAll();
            ThemeHelper.get().reset(getActivity().getApplicationContext());
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targeting the package lets the system resolve this package's home activity. If that
            // start throws, the same home intent is sent to the Launcher component explicitly.
            try {
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
            } catch (Exception e) {
                intent.setComponent(new ComponentName(getActivity().getApplicationContext(), Launcher.class));
                startActivity(intent);
            } finally {
                // This runs whether or not either start succeeded, so the activity is finished and
                // the process killed even when the fallback start throws.
                getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
        }
    }


    public void showFragment(Fragment mFragment, String TAG) {

        // The fragment is added rather than replaced, so the settings list stays beneath the
        // sub-screen and back pops to it. Every entry shares the TAG_SETTINGS back-stack name.
        // commitAllowingStateLoss lets the transaction run after state has been saved, at the cost
        // of it not being restored.
        getActivity().getFragmentManager().beginTransaction()
                .add(R.id.content_settings, mFragment, TAG)
                .addToBackStack(TAG_SETTINGS).commitAllowingStateLoss();
        // Shows the up arrow so the action bar can lead back out of the stacked sub-screen.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
