package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: start the app as the launcher icon does, and read what a screen shows. */
public final class Screens {

    /** Resolves the launcher icon's entry from the manifest and starts it; returns the activity it opens next. */
    public static ActivityController<Launcher> startApp() throws Exception {
        // The splash goes straight on when its permissions are granted; they are given for the
        // start only and the state before is kept.
        Application app = RuntimeEnvironment.getApplication();
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA}) {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        boolean canDraw = Settings.canDrawOverlays(app);
        shadowOf(app).grantPermissions(missing.toArray(new String[0]));
        ShadowSettings.setCanDrawOverlays(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> entry = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(entry, main).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        shadowOf(app).denyPermissions(missing.toArray(new String[0]));
        ShadowSettings.setCanDrawOverlays(canDraw);
        return Robolectric.buildActivity(Launcher.class, next).setup();
    }

    /** The text of every shown TextView under the view, one a line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
