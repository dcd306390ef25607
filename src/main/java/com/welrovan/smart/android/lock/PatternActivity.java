/*
 * Shows a pattern grid that creates a recovery pattern, verifies it, or verifies it and then asks
 * for a new one. onCreate picks the Draw stage when AppSettings has no stored pattern and the
 * Unlock stage otherwise. The listener saves a drawn pattern as a SHA-1 string through
 * LockPatternUtils and finishes with RESULT_OK. The avatar image is loaded from the private files
 * dir with caching off.
 */
package com.welrovan.smart.android.lock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.File;
import java.util.List;

public class PatternActivity extends Activity {

    private PatternLockLayout mPatternLayout;
    /**
     * Read from "verify_n_create" only when a pattern is already stored. When true, a successful
     * unlock leads into drawing a new pattern.
     */
    private boolean createNew = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Removes the transition animation when this screen appears.
        overridePendingTransition(0, 0);
    }

    /**
     * Returns early when vibration is disabled in LockSetting or no vibrator exists. API 26 and
     * above use a one-shot VibrationEffect, and older releases use vibrate(long).
     */
    public void doVibration(long duration) {
        if(!LockSetting.get().isVibrationEnabled()){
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

    /**
     * A View-taking click handler, not the back-key override. It finishes with the default
     * RESULT_CANCELED.
     */
    public void onBackPressed(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);
        mPatternLayout=findViewById(R.id.pattern_layout);
        mPatternLayout.setIOnPatternListener(mListener);
        String pattern=AppSettings.get().getRecoveryPattern();
        // Both null and empty count as no stored pattern, so the user starts by drawing one.
        if(pattern==null || pattern.isEmpty()){//Create new
            mPatternLayout.initView(PatternLockLayout.Stage.Draw);
            setTitle(R.string.lock_create_an_unlock_pattern);
        }else{//Verify
            if(getIntent().hasExtra("verify_n_create")){
                createNew=getIntent().getBooleanExtra("verify_n_create",false);
            }
            setTitle(R.string.lock_draw_pattern_to_unlock);
            mPatternLayout.initView(PatternLockLayout.Stage.Unlock);
        }
        // The avatar loads after the stage is set, and the choice of stage does not depend on it.
        initUserImeage();
    }

    private PatternLockLayout.IOnPatternListener mListener=new PatternLockLayout.IOnPatternListener() {
        @Override
        public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> list) {
            // With createNew, a correct unlock switches the grid to Draw in place and keeps the
            // activity open. The next success arrives as the Draw stage and takes the save branch.
            if (stage==PatternLockLayout.Stage.Unlock){//Verify OK
                if(createNew){
                    setTitle(R.string.lock_create_an_unlock_pattern);
                    mPatternLayout.initView(PatternLockLayout.Stage.Draw);
                    return;
                }
            }else{
                // A null list skips saving but still finishes with RESULT_OK below.
                if(list!=null){
                    // Only the SHA-1 string of the cells is stored, not the cell list itself.
                    String pattern= LockPatternUtils.patternToSha1(list);
                    AppSettings.get().setRecoveryPattern(pattern);
                }
            }
            // Reached after a plain verify or after a pattern has been drawn.
            setResult(RESULT_OK);
            finish();
        }
        // A wrong pattern triggers no action from this activity.
        @Override
        public void onPatternWrong(PatternLockLayout.Stage stage) {

        }
    };


    /**
     * Both disk and memory caching are off, so a file replaced at the same path is read again.
     * With no file the default drawable is shown.
     */
    private void initUserImeage() {
        ImageView imageView = findViewById(R.id.image_avatar);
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
}
