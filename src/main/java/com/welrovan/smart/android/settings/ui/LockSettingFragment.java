/*
 * Keeps the lock screen rows in step with two stores: LockSetting holds mode, length, enable,
 * vibration and notification, and AppSettings holds the recovery passcode and pattern. Each user
 * action either writes a LockSetting value at once or starts PasscodeActivity or PatternActivity
 * with a request code. Changes made through those screens are written only when the matching
 * result reaches onActivityResultHandle. update rereads both stores and redraws every row, and the
 * result handlers end by calling it. Permission results come back through
 * onRequestPermissionsResultHandle, which moves on to the overlay and write-settings prompts.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermisssionUtils;

/**
 * Lock screen settings: on/off, lock mode, the recovery passcode and its length, the recovery
 * pattern, vibration and notifications. The passcode and pattern screens are started from the
 * activity, so their results come back through SettingsActivity to onActivityResultHandle.
 */
public class LockSettingFragment extends BaseSettingFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes for the screens started through start. onActivityResultHandle switches on
     * these together with the PermisssionUtils codes, so all of them have to stay distinct. This
     * code is used to create a passcode before the passcode mode can be chosen.
     */
    public static final int REQUEST_MODE_PASSCODE = 31;
    public static final int REQUEST_MODE_PATTERN = 32;
    /**
     * Setting or changing the recovery passcode or pattern writes no LockSetting value here; its
     * result only redraws the rows.
     */
    public static final int REQUEST_PASSCODE = 33;
    public static final int REQUEST_PATTERN = 34;
    /**
     * Used to change the length while a passcode exists; the chosen length comes back in the
     * result's length extra.
     */
    public static final int REQUEST_LENGTH = 35;

    /**
     * Lengths offered in the length dialog. The dialog's item index maps straight back into this
     * array, so the two must stay in the same order.
     */
    private static final int[] LENGTHS = {4, 6};

    @Override
    protected int getTitleRes() {
        return R.string.lock_setting_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every row takes clicks; the three checkbox rows pass the click on to their checkbox in
        // onClick.
        int[] rows = {R.id.lin_lock_enable, R.id.lin_lock_mode, R.id.lin_lock_passcode,
                R.id.lin_lock_length, R.id.lin_lock_pattern, R.id.lin_lock_vibration,
                R.id.lin_lock_notification};
        for (int id : rows) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Filled here because update needs getView, which is only available once onCreateView has
        // returned.
        update();
        // When the lock screen is already on, PermisssionUtils' lock screen alert is shown each
        // time this page opens; when it is off, nothing is shown.
        if (LockSetting.get().isLockScreenEnable()) PermisssionUtils.showAlertForLockScreenOther(getActivity());
    }

    /**
     * Null and empty both count as unset, so a cleared passcode reads the same as one that was
     * never saved.
     */
    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The listener is detached while the state is set. Otherwise a redraw would run
     * onCheckedChanged, write the same value back and, for the enable box, start the service and
     * show the permission alerts again.
     */
    private void setCheck(int id, boolean checked) {
        CheckBox checkBox = getView().findViewById(id);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Redraws every row from the stores. getLockMode is used as an index into lock_modes, so mode
     * values must be valid indexes into that array.
     */
    private void update() {
        View view = getView();
        // The result handlers call this too, and at that point there may be no view to fill.
        if (view == null) return;
        LockSetting setting = LockSetting.get();
        setCheck(R.id.cb_lock_enable, setting.isLockScreenEnable());
        setCheck(R.id.cb_lock_vibration, setting.isVibrationEnabled());
        setCheck(R.id.cb_lock_notification, setting.isNotificationEnabled());
        ((TextView) view.findViewById(R.id.tv_lock_mode))
                .setText(getResources().getStringArray(R.array.lock_modes)[setting.getLockMode()]);
        ((TextView) view.findViewById(R.id.tv_lock_length))
                .setText(String.valueOf(setting.getPasscodeLength()));
        ((TextView) view.findViewById(R.id.tv_lock_passcode)).setText(
                isSet(AppSettings.get().getRecoveryPasscode()) ? R.string.lock_passcode_change : R.string.lock_passcode_set);
        ((TextView) view.findViewById(R.id.tv_lock_pattern)).setText(
                isSet(AppSettings.get().getRecoveryPattern()) ? R.string.lock_pattern_change : R.string.lock_pattern_set);
    }

    private void start(Class<?> screen, Intent extras, int requestCode) {
        // Started from the activity rather than the fragment, so the activity receives the bare
        // request code; this is why results arrive here only through onActivityResultHandle.
        getActivity().startActivityForResult(new Intent(getActivity(), screen).putExtras(extras), requestCode);
    }

    // Sets the passcode or pattern, or, when one exists, verifies it and takes a new one.
    private void startChange(Class<?> screen, String current, int requestCode) {
        // For example, a null passcode sends verify_n_create false, so the screen only asks for a
        // new value.
        start(screen, new Intent().putExtra("verify_n_create", isSet(current)), requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These rows toggle their checkbox, which is child index 1 of the row layout; the
            // setting is then written in onCheckedChanged.
            case R.id.lin_lock_enable:
            case R.id.lin_lock_vibration:
            case R.id.lin_lock_notification:
                ((CheckBox) ((ViewGroup) v).getChildAt(1)).toggle();
                break;
            case R.id.lin_lock_mode:
                // The current mode is preselected. which is the chosen index in lock_modes, the
                // same numbering LockSetting uses.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.lock_mode)
                        .setSingleChoiceItems(R.array.lock_modes, LockSetting.get().getLockMode(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Single-choice dialogs stay open after a pick, so the
                                        // dialog is dismissed here before acting.
                                        dialog.dismiss();
                                        selectMode(which);
                                    }
                                }).show();
                break;
            case R.id.lin_lock_passcode:
                startChange(PasscodeActivity.class, AppSettings.get().getRecoveryPasscode(), REQUEST_PASSCODE);
                break;
            case R.id.lin_lock_pattern:
                startChange(PatternActivity.class, AppSettings.get().getRecoveryPattern(), REQUEST_PATTERN);
                break;
            case R.id.lin_lock_length:
                String[] items = new String[LENGTHS.length];
                // Labels are built from LENGTHS, giving "4" and "6".
                for (int i = 0; i < items.length; i++) items[i] = String.valueOf(LENGTHS[i]);
                new AlertDialog.Builder(getActivity()).setTitle(R.string.lock_passcode_length)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A plain item list closes itself. which indexes LENGTHS, so
                                // picking the second item selects 6.
                                selectLength(LENGTHS[which]);
                            }
                        }).show();
                break;
        }
    }

    // A mode is set only once its passcode or pattern exists; otherwise it is created first.
    private void selectMode(int mode) {
        if (mode == LockSetting.MODE_PASSCODE && !isSet(AppSettings.get().getRecoveryPasscode())) {
            // The mode is written only on RESULT_OK in onActivityResultHandle, so backing out of
            // the creation screen keeps the old mode.
            start(PasscodeActivity.class, new Intent(), REQUEST_MODE_PASSCODE);
        } else if (mode == LockSetting.MODE_PATTERN && !isSet(AppSettings.get().getRecoveryPattern())) {
            start(PatternActivity.class, new Intent(), REQUEST_MODE_PATTERN);
        } else {
            // Reached for any other mode value, or when the needed passcode or pattern already
            // exists.
            LockSetting.get().setLockMode(mode);
            update();
        }
    }

    // With a passcode set, the new length takes the current passcode and then a new one of that
    // length.
    private void selectLength(int length) {
        if (isSet(AppSettings.get().getRecoveryPasscode())) {
            start(PasscodeActivity.class, new Intent().putExtra("length", length), REQUEST_LENGTH);
        } else {
            // With no passcode there is nothing to re-enter, so the length is stored at once.
            LockSetting.get().setPasscodeLength(length);
            update();
        }
    }

    /**
     * Runs only for user changes, because setCheck detaches this listener while update sets the
     * boxes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_lock_enable:
                // The new value is stored first; for the enable box, the service is then started
                // or stopped.
                LockSetting.get().setLockScreenEnable(isChecked);
                onLockScreenEnable(isChecked);
                break;
            case R.id.cb_lock_vibration:
                LockSetting.get().setVibrationEnabled(isChecked);
                break;
            case R.id.cb_lock_notification:
                LockSetting.get().setNotificationEnabled(isChecked);
                break;
        }
    }

    // The lock screen's service runs while the lock screen is on; turning it on asks for the
    // permissions that the lock screen needs.
    private void onLockScreenEnable(boolean enable) {
        if (enable) {
            ScreenRecieverService.startService(getActivity());
            PermisssionUtils.showAlertForLockScreen(getActivity());
        } else {
            getActivity().stopService(new Intent(getActivity(), ScreenRecieverService.class));
        }
    }

    // After a granted step of the lock screen's permissions, the next one: overlay, then write settings.
    private void nextLockPermission() {
        if (!PermisssionUtils.canDraw(getActivity())) {
            PermisssionUtils.showAlertForLockScreenOverlay(getActivity());
        } else {
            PermisssionUtils.showAlertForLockScreenWrite(getActivity());
        }
    }

    /**
     * Takes the results of the screens started here; true when the result was one of them.
     */
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled screen, changes no setting, but
        // the rows are still redrawn.
        boolean ok = resultCode == Activity.RESULT_OK;
        switch (requestCode) {
            case REQUEST_MODE_PASSCODE:
                if (ok) LockSetting.get().setLockMode(LockSetting.MODE_PASSCODE);
                break;
            case REQUEST_MODE_PATTERN:
                if (ok) LockSetting.get().setLockMode(LockSetting.MODE_PATTERN);
                break;
            case REQUEST_LENGTH:
                if (ok && data != null) {
                    // Falls back to the current length when the extra is missing, so such a result
                    // changes nothing.
                    LockSetting.get().setPasscodeLength(data.getIntExtra("length", LockSetting.get().getPasscodeLength()));
                }
                break;
            case PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY:
                // Moves on only when the overlay permission was granted; returning without it ends
                // the chain here.
                if (PermisssionUtils.canDraw(getActivity())) nextLockPermission();
                break;
            // These results only need a redraw; for example, a newly set recovery passcode
            // switches its row label from set to change.
            case REQUEST_PASSCODE:
            case REQUEST_PATTERN:
            case PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE:
            case PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING:
                break;
            default:
                // Codes not listed here are left to the caller: it gets false and update is
                // skipped.
                return false;
        }
        update();
        return true;
    }

    public void onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // Starts out false for an empty array, which Android delivers when a request is
        // interrupted, so an empty result never counts as granted.
        boolean granted = grantResults.length > 0;
        // Every entry must be granted; a single denial makes the result false.
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        // Only the lock screen's own permission request moves on to the next step.
        if (requestCode == PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCK && granted) nextLockPermission();
        update();
    }
}
