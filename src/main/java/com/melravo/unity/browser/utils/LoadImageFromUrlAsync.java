package com.melravo.unity.browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at a URL off the UI thread and shows it in the image view, untinted like an
 * image from local storage. The image view keeps its image when the download fails.
 */
public class LoadImageFromUrlAsync extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "LoadImageFromUrlAsync";
    private final ImageView imageView;

    public LoadImageFromUrlAsync(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream inputStream = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "Loading image failed, url: " + urls[0] + "; error: " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setColorFilter(Color.argb(0, 0, 0, 0));
            imageView.setImageBitmap(bitmap);
        }
    }
}
