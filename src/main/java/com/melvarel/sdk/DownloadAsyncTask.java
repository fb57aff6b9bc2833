package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread and hands it, or null on failure, to AfterDownload on the
 * main thread.
 */
class DownloadAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private final AfterDownload afterDownload;

    DownloadAsyncTask(AfterDownload afterDownload) {
        this.afterDownload = afterDownload;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream stream = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while downloading the image " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        afterDownload.onAfterDownload(image);
    }
}
