/*
 * Shows a passcode pad that can create a recovery passcode, verify it, or verify it and then
 * create a new one, and lets the user set or remove an avatar image. onCreate picks the starting
 * mode from the "length" and "verify_n_create" extras and from whether AppSettings holds a
 * recovery passcode. The listener either switches the same pad into create mode or finishes with
 * RESULT_OK. The avatar flow runs pickImage, then the chooser result (request 1), then
 * ProfileCropActivity (request 3), then initUserImeage to reload the image.
 */
package com.welrovan.smart.android.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.blur.ProfileCropActivity;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.File;

public class PasscodeActivity extends Activity {
    private PasscodeLockLayout mPasscodeLayout;
    /**
     * When true, a successful verify leads into create mode instead of finishing.
     */
    private boolean createNew = false;
    /**
     * Stays -1 unless the "length" extra is present. A positive value sets the size of the new
     * passcode and is returned in the result. For example, an extra of 6 makes length 6.
     */
    int length = -1;

    /**
     * Takes a View, so this is a click handler and not the Activity back override. It finishes
     * without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void onBackPressed(View view) {
        finish();
    }

    private PasscodeLockLayout.IPasscodeListener mListener = new PasscodeLockLayout.IPasscodeListener() {

        @Override
        public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
            // A wrong entry gets a 100 ms pulse, twice the length of the per-digit pulse.
            doVibration(100);
        }

        @Override
        public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
            // The pad switches mode in place and the activity stays open. The next success arrives
            // in create mode and takes the else branch below.
            if (createNew && mode == PasscodeLockLayout.MODE.MODE_VERIFY) {
                setTitle(R.string.passcode_title_create);
                // length is -1 when no "length" extra was passed, so the layout's own default size
                // is used.
                if (length > 0) {
                    mPasscodeLayout.switchToCreateMode(length);
                } else {
                    mPasscodeLayout.switchToCreateMode();
                }
            } else {
                // The "length" extra is echoed back so the caller learns the chosen size. For
                // example, a start with length=6 returns an intent carrying 6.
                if (length > 0) {
                    Intent data = new Intent();
                    data.putExtra("length", length);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }

        @Override
        public void onPasscodeCancel() {
            // Cancel from the pad reports RESULT_CANCELED explicitly and closes.
            setResult(RESULT_CANCELED);
            finish();
        }

        @Override
        public void onPasscodeDot(PasscodeLockLayout.MODE mode) {
            // Each entered digit gives a short 50 ms tick.
            doVibration(50);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Passing zero for both animations removes the transition when this screen appears.
        overridePendingTransition(0, 0);
    }

    /**
     * Does nothing when vibration is off in LockSetting or the device has no vibrator. API 26 and
     * above use a one-shot VibrationEffect at default amplitude, and older releases use
     * vibrate(long).
     */
    public void doVibration(long duration) {
        if (!LockSetting.get().isVibrationEnabled()) {
            return;
        }
        final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(duration);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        mPasscodeLayout = findViewById(R.id.passlock_layout);
        mPasscodeLayout.setListener(mListener);
        initUserImeage();
        // A "length" extra means verify first, then create a passcode of that length. Here
        // verify_n_create is not read, and createNew is forced true.
        if (getIntent().hasExtra("length")) {
            // The default of 4 applies only if the extra exists but cannot be read as an int.
            length = getIntent().getIntExtra("length", 4);
            createNew = true;
            mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY);
            setTitle(R.string.passcode_title_create);
        } else {
            // With no stored passcode the pad goes straight to create mode, and verify_n_create is
            // ignored.
            String oldPin = AppSettings.get().getRecoveryPasscode();
            if (oldPin == null) {
                mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
                setTitle(R.string.passcode_title_create);
            } else {
                if (getIntent().hasExtra("verify_n_create")) {
                    createNew = getIntent().getBooleanExtra("verify_n_create", false);
                }
                mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY);
                // The title reflects the flow: "change" when verify leads to create, otherwise
                // plain verify.
                setTitle(createNew ? R.string.passcode_title_change : R.string.passcode_title_verify_);
            }
        }
    }

    /**
     * Shows the bundled default avatar when the file is absent. This is called again after a
     * removal or a successful crop so the view reflects the file on disk.
     */
    private void initUserImeage() {
        ImageView imageView = findViewById(R.id.image_avatar);
        // The avatar lives in the private files dir as "_avatar.png". Disk and memory caching
        // are off, so a file replaced at the same path is read again.
        File f = new File(getFilesDir(), "_avatar.png");
        if (f.exists()) {
            RequestBuilder<Bitmap> req = Glide.with(this).asBitmap()
                    .load(f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
            req.fitCenter().into(imageView);
        } else {
            imageView.setImageResource(R.drawable.lock_profile_avatar);
        }
    }


    /**
     * If an avatar file exists, a menu offers Change (id 2) and Remove (id 3). With no file, the
     * image picker opens directly.
     */
    public void onProfileClick(View view) {
        File file = new File(getFilesDir(), "_avatar.png");
        PopupMenu popupMenu = new PopupMenu(PasscodeActivity.this, view);
        if (file.exists()) {
            popupMenu.getMenu().add(0, 2, 2, "Change Photo");
            popupMenu.getMenu().add(0, 3, 3, "Remove Photo");

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == 2) {
                        pickImage();
                    } else if (menuItem.getItemId() == 3) {
                        try {
                            // Any exception from deletion is ignored. The reload that follows
                            // shows the default image only if the file is really gone.
                            if (file.exists()) file.delete();
                        } catch (Exception e) {
                        }
                        initUserImeage();
                    }
                    return false;
                }
            });
            popupMenu.show();
        } else {
            pickImage();
        }
    }

    /**
     * Request code 1 is matched in onActivityResult to start the crop step.
     */
    private void pickImage() {
        Intent intent = new Intent();
// Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
// Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 forwards the picked content URI to ProfileCropActivity as request 3. Request 3
        // reloads the avatar. Cancelled or other results do nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A successful pick with no data intent gives no URI to crop, so the flow stops here.
            if (data == null) {
                return;
            }
            startActivityForResult(new Intent(PasscodeActivity.this, ProfileCropActivity.class)
                    .setData(data.getData()), 3);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            initUserImeage();
        }
    }
}
