/*
 * Builder subclass that puts a horizontal row of a ProgressBar and a message TextView into the
 * dialog's custom view, so setMessage fills that TextView instead of the standard message area.
 */
package com.welrovan.smart.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds an AlertDialog that shows a spinner beside a message.
 */
public class ProgressDialog extends AlertDialog.Builder {

    private final TextView mMessage;

    public ProgressDialog(Context context) {
        super(context);
        // Converts 24 dp to pixels; for example, a density of 2.0 gives 48 px, used for the outer
        // padding and the gap before the text.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        mMessage.setPadding(padding, 0, 0, 0);
        layout.addView(mMessage);
        setView(layout);
    }

    @Override
    public ProgressDialog setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }
}
