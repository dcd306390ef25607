/*
 * Decides whether the launcher can start. With all permissions granted it starts Launcher and
 * finishes at once. Otherwise it shows an explanation dialog the first time storage is asked for,
 * and an alert covering all permissions after that. Runtime permission results and settings-screen
 * results both feed next(), which asks again after a granted step if permissions are still missing
 * and starts the launcher after a refused or final one. The activity implements the permission
 * interface itself and forwards its own callbacks to those handlers.
 */
package com.welrovan.smart.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrovan.smart.android.utils.PermisssionUtils;

import java.util.Collections;

public class SplashActivity extends Activity implements PermisssionUtils.IOnPermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasPermissions()) {
            start();
        } else if (!PermisssionUtils.isPermissionAsked(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermisssionUtils.showReadMoreDialog(this);
        } else {
            PermisssionUtils.showAlertForAll(this);
        }
    }

    /**
     * Finishing removes the splash from the back stack, so Back from the launcher does not return
     * here.
     */
    public void start() {
        startActivity(new Intent(this, Launcher.class));
        finish();
    }

    // Storage only.
    public void requestPermission() {
        PermisssionUtils.firstTimeAskingPermission(this, Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Storage is requested under the wallpaper request code, which next() receives as false,
        // so its result always leads straight to the launcher.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS_WALL);
    }

    @Override
    public void requestPermisssion() {
        PermisssionUtils.onApplyAllPermissionRequest(this);
    }

    @Override
    public boolean hasPermissions() {
        return PermisssionUtils.hasAllPermission(this);
    }

    // Each step of the permission flow that was granted leads to the next; a refused one, or the
    // last, goes on to the Launcher.
    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        // Only the all-permissions code can continue the flow; a grant under any other code still
        // starts the launcher.
        next(requestCode == REQUEST_CODE_PERMISSIONS_ALL && granted);
        return true;
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // A return from the overlay or write-settings screen counts as granted only if the
        // matching check now passes; the result code is not read.
        next(requestCode == REQUEST_CODE_PERMISSIONS_OVERLAY && PermisssionUtils.canDraw(this)
                || requestCode == REQUEST_CODE_PERMISSIONS_WRITE && PermisssionUtils.canWrite(this));
        return true;
    }

    private void next(boolean granted) {
        // After a granted step with permissions still missing, the remaining ones are requested.
        // With everything granted, or after a refusal, the launcher starts.
        if (granted && !hasPermissions()) {
            requestPermisssion();
        } else {
            start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity's own results go straight to its handler, since no view routes them here.
        onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultHandle(requestCode, resultCode, data);
    }
}
