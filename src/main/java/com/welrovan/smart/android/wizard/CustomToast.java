/*
 * Builds toasts from layout_toast with a message, an optional icon and divider, and a position
 * chosen by chained setters, and shows them one at a time. Each setter returns the same Builder.
 * show hands the Builder to a private CustomToast, which cancels the toast shown before through
 * the static _toast and shows the new one. Later position setters replace earlier ones, so call
 * order matters.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.R;

public class CustomToast {

    /**
     * Last toast shown by any Builder, shared so the next show can cancel it.
     */
    private static Toast _toast;

    private CustomToast() {
    }

    private void show(Builder builder) {
        if (_toast != null) {
            _toast.cancel();
        }
        _toast = builder.toast;
        _toast.show();
    }

    public static class Builder {

        private final Toast toast;
        private final View view;
        private View divider;
        private TextView msg;
        private ImageView icon;

        /**
         * Inflates the view with no parent and starts at LENGTH_SHORT; setTop, setBottom and the
         * array form of setAnchor switch to LENGTH_LONG.
         */
        public Builder(Activity activity) {
            toast = new Toast(activity);
            view = LayoutInflater.from(activity).inflate(R.layout.layout_toast, null);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            this.divider = view.findViewById(R.id.devider_toast);
            this.msg = view.findViewById(R.id.message_toast);
            this.icon = view.findViewById(R.id.icon_toast);
        }

        /**
         * Keeps the current gravity and y offset, adds FILL_HORIZONTAL and sets the x offset to 0.
         */
        public Builder setFullWidth() {
            int g = toast.getGravity();
            int yOffset = toast.getYOffset();
            toast.setGravity(g | Gravity.FILL_HORIZONTAL, 0, yOffset);
            return this;
        }

        private CustomToast custom = new CustomToast();

        public Builder setDuration(int duration) {
            toast.setDuration(duration);
            return this;
        }

        public Builder setMessage(int textId) {
            msg.setText(textId);
            return this;
        }

        public Builder setMessage(String text) {
            msg.setText(text);
            return this;
        }

        public Builder setIcon(int imgId) {
            icon.setImageResource(imgId);
            icon.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setIcon(Bitmap bitmap) {
            icon.setImageBitmap(bitmap);
            icon.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Moves the toast to the view's screen position unless both coordinates are 0 or below,
         * then widens it. setFullWidth sets x back to 0, so only y survives: a view at (40, 300)
         * ends with TOP | FILL_HORIZONTAL, x 0, y 300.
         */
        public Builder setAnchor(View v) {
            int[] loc_int = new int[2];
            v.getLocationOnScreen(loc_int);
            if (loc_int[0] > 0 || loc_int[1] > 0) {
                toast.setGravity(Gravity.TOP, loc_int[0], loc_int[1]);
            }
            setFullWidth();
            return this;
        }

        /**
         * Replaces any earlier gravity and offsets.
         */
        public Builder center() {
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
            return this;
        }

        /**
         * The array needs at least two entries, x then y.
         */
        public Builder setAnchor(int[] loc_int) {
            // As with the View form, setFullWidth resets x to 0; LENGTH_LONG is set only when the
            // position is applied.
            if (loc_int[0] > 0 || loc_int[1] > 0) {
                toast.setGravity(Gravity.TOP, loc_int[0], loc_int[1]);
                setDuration(Toast.LENGTH_LONG);
            }
            setFullWidth();
            return this;
        }

        /**
         * The y offset of 100 is in pixels from the top edge.
         */
        public Builder setTop() {
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 100);
            setDuration(Toast.LENGTH_LONG);
            return this;
        }

        public Builder setBottom() {
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 100);
            setDuration(Toast.LENGTH_LONG);
            return this;
        }

        public void show() {
            custom.show(this);
        }
    }
}
