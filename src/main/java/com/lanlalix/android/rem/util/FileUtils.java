package com.lanlalix.android.rem.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads small files (such as avatars) into memory and saves bytes to temporary files.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    private static final int TIMEOUT = 15000;

    /**
     * Downloads the URL's body. Blocks: call it off the main thread.
     *
     * @return the bytes, or null if the download failed.
     */
    public static byte[] downloadFile(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Server returned HTTP " + connection.getResponseCode() + " for " + url);
                return null;
            }
            InputStream input = connection.getInputStream();
            try {
                return readAll(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            Log.i(TAG, "Download failed: " + url + " (" + e.getMessage() + ")");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the bytes to a new temporary file whose name starts with the given name.
     *
     * @return the file, or null if there are no bytes or they could not be written.
     */
    public static File saveFile(String name, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            File file = File.createTempFile(name, ".jpg");
            OutputStream output = new FileOutputStream(file);
            try {
                output.write(data);
            } finally {
                output.close();
            }
            return file;
        } catch (IOException e) {
            Log.w(TAG, "File not saved: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return all the bytes left in the stream, which is not closed.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
