/*
 * Shows a row of dots above a 3-by-4 keypad and collects a numeric code one tap at a time,
 * reporting each step through IPasscodeListener. init or switchToCreateMode calls start, which
 * sets the mode and length, clears the entry and redraws the dots. onClick adds digits until the
 * length is reached, then either saves the code as the recovery passcode (CREATE) or compares it
 * with the saved one (VERIFY). The saved passcode is read and written through the AppSettings
 * singleton, and the CREATE length comes from LockSetting, so both must be initialised first.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * A row of dots over a numeric keypad. VERIFY compares the entered code with the stored recovery
 * passcode; CREATE takes a new code of the set length and stores it as the recovery passcode.
 */
public class PasscodeLockLayout extends LinearLayout implements View.OnClickListener {

    public enum MODE {
        MODE_VERIFY, MODE_CREATE
    }

    public interface IPasscodeListener {
        void onPasscodeWrong(MODE mode);

        void onPasscodeSuccess(MODE mode);

        void onPasscodeCancel();

        void onPasscodeDot(MODE mode);
    }

    /**
     * Taken three at a time, these give the rows 1 2 3, 4 5 6, 7 8 9 and C 0 D; 'C' is cancel and
     * 'D' is delete. Each button carries its character as its tag, and onClick dispatches on that
     * tag.
     */
    private static final String KEYS = "123456789C0D";
    private final LinearLayout mDots;
    private final StringBuilder mCode = new StringBuilder();
    private MODE mMode = MODE.MODE_VERIFY;
    /**
     * Number of digits one attempt takes; it stays 4 until start() sets it.
     */
    private int mLength = 4;
    private IPasscodeListener mListener;

    public PasscodeLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mDots = new LinearLayout(context);
        mDots.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Tool.dp2px(48, context));
        addView(mDots, lp);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            // A new row begins at i = 0, 3, 6 and 9, so row is already set when the first button
            // is added.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            char key = KEYS.charAt(i);
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(key == 'C' ? context.getString(R.string.passcode_cancel)
                    : key == 'D' ? context.getString(R.string.passcode_delete) : String.valueOf(key));
            button.setTextColor(getResources().getColor(R.color.lock_text));
            // Digit keys get larger text than the cancel and delete labels.
            button.setTextSize(key >= '0' && key <= '9' ? 28 : 16);
            button.setTag(key);
            button.setOnClickListener(this);
            // Width 0 with weight 1 splits each row into three equal columns.
            row.addView(button, new LayoutParams(0, Tool.dp2px(72, context), 1));
        }
    }

    public void setListener(IPasscodeListener listener) {
        mListener = listener;
    }

    /**
     * VERIFY asks for as many digits as the stored passcode has; CREATE for the length set in
     * LockSetting.
     */
    public void init(MODE mode) {
        String stored = AppSettings.get().getRecoveryPasscode();
        // With no saved passcode, VERIFY falls back to the configured length. Any code entered
        // then fails, because equals(null) is false.
        if (mode == MODE.MODE_VERIFY && stored != null && !stored.isEmpty()) {
            start(mode, stored.length());
        } else {
            start(mode, LockSetting.get().getPasscodeLength());
        }
    }

    public void switchToCreateMode() {
        switchToCreateMode(LockSetting.get().getPasscodeLength());
    }

    public void switchToCreateMode(int length) {
        start(MODE.MODE_CREATE, length);
    }

    /**
     * Every mode switch comes through here, so a half-typed code never carries over into the new
     * mode.
     */
    private void start(MODE mode, int length) {
        mMode = mode;
        mLength = length;
        mCode.setLength(0);
        updateDots();
    }

    private void updateDots() {
        mDots.removeAllViews();
        int size = Tool.dp2px(14, getContext());
        int color = getResources().getColor(R.color.lock_text);
        for (int i = 0; i < mLength; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(Tool.dp2px(2, getContext()), color);
            // Entered positions are filled and the rest stay as outlines. For example, with length
            // 4 and "12" typed, two dots are filled and two are hollow.
            if (i < mCode.length()) dot.setColor(color);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            // Half a dot of margin on each side leaves a gap of one dot width between neighbours.
            lp.setMargins(size / 2, 0, size / 2, 0);
            mDots.addView(view, lp);
        }
    }

    @Override
    public void onClick(View v) {
        // setTag stored a boxed Character, so the cast unboxes it back to the key.
        char key = (Character) v.getTag();
        if (key == 'C') {
            if (mListener != null) mListener.onPasscodeCancel();
            return;
        }
        if (key == 'D') {
            // Delete on an empty entry does nothing but still redraws.
            if (mCode.length() > 0) mCode.setLength(mCode.length() - 1);
            updateDots();
            return;
        }
        // Extra digit taps are ignored once the entry is full.
        if (mCode.length() >= mLength) return;
        mCode.append(key);
        updateDots();
        // Fires for every digit, including the last one, before the success or wrong callback.
        if (mListener != null) mListener.onPasscodeDot(mMode);
        if (mCode.length() < mLength) return;

        String code = mCode.toString();
        // The entry is cleared before any callback, so the next attempt starts empty on either
        // path.
        mCode.setLength(0);
        if (mMode == MODE.MODE_CREATE) {
            // CREATE saves the first full entry as is, with no second entry to confirm it.
            AppSettings.get().setRecoveryPasscode(code);
        } else if (!code.equals(AppSettings.get().getRecoveryPasscode())) {
            // Redraws the now-empty entry as hollow dots before reporting the wrong code.
            updateDots();
            if (mListener != null) mListener.onPasscodeWrong(mMode);
            return;
        }
        if (mListener != null) mListener.onPasscodeSuccess(mMode);
    }
}
