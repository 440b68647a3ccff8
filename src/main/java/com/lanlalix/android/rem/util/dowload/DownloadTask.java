/*
 * Downloads one content item's file over HTTP in the background and saves it under a given
 * directory, reporting percent progress and the outcome to a listener. doInBackground builds the
 * URL from the API content base plus the item's relative URL and accepts only HTTP 200. It then
 * copies the body in 4 KB chunks, checking for cancellation before each write. The boolean result
 * picks the success or error callback in onPostExecute, while a cancelled task reports through
 * onCancelled instead, and every callback carries the content id.
 */
package com.lanlalix.android.rem.util.dowload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.model.Content;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

    public static final String TAG = DownloadTask.class.getName();

    private Context mContext;
    private Content mContent;
    /**
     * Holds the target directory until doInBackground replaces it with the full file path.
     */
    private String mOutputPath;
    private OnDownloadCompleteListener mListener;

    public DownloadTask(Context context, Content content, String outputPath, OnDownloadCompleteListener listener) {

        this.mContext = context;
        this.mContent = content;
        this.mOutputPath = outputPath;
        this.mListener = listener;

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {

            URL url = new URL(APIHelper.CONTENT_URL + mContent.getUrl());
            // Gives dir + "/" + file name, the same file DownloadUtils.getContentFile resolves, so
            // isContentDownloaded finds the finished download.
            mOutputPath = this.mOutputPath + "/" + mContent.getFileName();

            Log.i(TAG, "Downloading: " + url);
            Log.i(TAG, "Saving in: " + this.mOutputPath);

            // HTTPS keeps the platform's certificate and host name checks
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "doInBackground: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return false;
            }

            // this will be useful to display download percentage might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            try {
                output = new FileOutputStream(this.mOutputPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        // Returning here still runs the inner finally, which closes the output
                        // file, and the result never reaches onPostExecute because the task is
                        // cancelled.
                        return false;
                    }
                    // total is a long so total * 100 cannot overflow on large files; e.g. 8192
                    // bytes of 20000 gives 819200 / 20000 = 40 percent, rounded down by integer
                    // division.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } finally {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            }

        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error mid-copy, lands here and yields
            // false, which selects the error callback.
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the integer percent from publishProgress, passed to the listener's float
        // parameter on the main thread.
        mListener.onDownloadProgressListener(mContent.getId(), values[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mListener.onCancelled(mContent.getId());
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // result is true only after the whole body was written, and false for a non-200 status or
        // any exception.
        if (result)
            mListener.onDownloadCompleteSuccessfulListener(mContent.getId());
        else
            mListener.onDownloadCompleteErrorListener(mContent.getId());
    }

    private static String getAuthorizationHeaderValue() {
        byte[] data = APIHelper.SERVER_CREDENTIALS.getBytes();
        return "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
    }

}
