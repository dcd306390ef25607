/*
 * Does all its work in onCreate and finishes at once, with no UI of its own; the result code tells
 * the caller whether the avatar file was written.
 */
package com.welrovan.smart.android.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the centre square of the image at the intent's Uri, scales it to at most 512 px and
 * writes it as the lock-screen avatar, files/_avatar.png. RESULT_OK when written.
 */
public class ProfileCropActivity extends Activity {

    private static final int MAX_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(crop() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean crop() {
        if (getIntent().getData() == null) return false;
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return false;
            // The square is cut from the centre: a 1200x800 image gives size 800, taken from x
            // 200, y 0.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                    (bitmap.getHeight() - size) / 2, size, size);
            // Only larger squares are scaled down, so an image under 512 px keeps its size and the
            // avatar can be smaller than 512.
            if (size > MAX_SIZE) {
                square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
            }
            // Overwrites any earlier avatar, and compress's return value becomes the result.
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "_avatar.png"))) {
                return square.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            return false;
        }
    }
}
