package com.ixdanex.borderlightedge.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixdanex.borderlightedge.share.DisplayMetricsHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The background image: one picked picture, scaled to the screen width and kept in the app's
 * files, where the wallpaper loads it from.
 */
public class BackgroundImage {
    private static final String FILE_NAME = "background.png";

    /**
     * Reads the picked image, scales it to the screen width with its aspect ratio kept, stores it
     * and flags it with hasnewimage so that a running wallpaper reloads it. Throws when the image
     * can't be read; nothing is stored then.
     */
    public void setImage(Uri uri, Context context) throws IOException {
        Bitmap picked;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            picked = BitmapFactory.decodeStream(input);
        }
        if (picked == null) {
            throw new IOException("Not an image: " + uri);
        }
        int width = DisplayMetricsHandler.getScreenWidth();
        int height = Math.round((float) picked.getHeight() * width / picked.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(picked, width, height, true);
        try (OutputStream output = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            scaled.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        context.getSharedPreferences("com.border.light.borderlightwall", Context.MODE_PRIVATE).edit()
                .putBoolean("com.border.light.borderlightwall.hasnewimage", true).apply();
    }

    // The stored image, or null when none is stored.
    public Bitmap loadDefaultImage(Context context) {
        if (!canEnableImage(context)) {
            return null;
        }
        return BitmapFactory.decodeFile(imageFile(context).getPath());
    }

    public boolean canEnableImage(Context context) {
        return imageFile(context).exists();
    }

    private File imageFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
