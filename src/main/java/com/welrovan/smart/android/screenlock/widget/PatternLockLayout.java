/*
 * Stacks a hint line above a LockPatternView and judges each finished pattern according to the
 * current Stage. initView sets the stage, clears the grid and picks the hint. onPatternDetected
 * then checks the pattern: Draw accepts any pattern of at least MIN_CELLS cells, and Unlock
 * compares it with the recovery pattern stored in AppSettings. The result goes to
 * IOnPatternListener. Draw stores nothing here; it hands the cells to the listener on success.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.settings.AppSettings;

import java.util.List;

/**
 * A pattern grid with a hint line. Draw takes any pattern of at least MIN_CELLS cells; Unlock
 * compares the drawn pattern with the stored recovery pattern.
 */
public class PatternLockLayout extends LinearLayout implements LockPatternView.OnPatternListener {

    /**
     * Applies only in Draw; Unlock does not check the pattern's length.
     */
    public static final int MIN_CELLS = 4;

    public enum Stage {
        Draw, Unlock
    }

    public interface IOnPatternListener {
        void onPatternSuccess(Stage stage, List<LockPatternView.Cell> list);

        void onPatternWrong(Stage stage);
    }

    private final TextView mHint;
    private final LockPatternView mPatternView;
    /**
     * Stays Unlock until initView is called.
     */
    private Stage mStage = Stage.Unlock;
    private IOnPatternListener mListener;

    public PatternLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mHint = new TextView(context);
        mHint.setGravity(Gravity.CENTER);
        mHint.setTextColor(getResources().getColor(R.color.lock_text));
        addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPatternView = new LockPatternView(context, null);
        mPatternView.setOnPatternListener(this);
        addView(mPatternView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIOnPatternListener(IOnPatternListener listener) {
        mListener = listener;
    }

    public void initView(Stage stage) {
        mStage = stage;
        // Clears any pattern left on the grid so the new stage starts blank.
        mPatternView.clearPattern();
        mHint.setText(stage == Stage.Draw ? R.string.lock_pattern_hint_draw : R.string.lock_pattern_hint_unlock);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        boolean ok;
        if (mStage == Stage.Draw) {
            // For example, a three-cell pattern fails here and the hint changes to the too-short
            // message.
            ok = pattern.size() >= MIN_CELLS;
            if (!ok) mHint.setText(R.string.lock_pattern_too_short);
        } else {
            String stored = AppSettings.get().getRecoveryPattern();
            // The stored value is compared with the string that LockPatternUtils.patternToSha1
            // makes from the cells. With nothing stored, every pattern is wrong.
            ok = stored != null && stored.equals(LockPatternUtils.patternToSha1(pattern));
            if (!ok) mHint.setText(R.string.lock_pattern_wrong);
        }
        if (!ok) {
            // The grid is marked wrong, and the listener is told, after the hint has already
            // changed.
            mPatternView.setWrong();
            if (mListener != null) mListener.onPatternWrong(mStage);
        } else if (mListener != null) {
            mListener.onPatternSuccess(mStage, pattern);
        }
    }
}
