package com.lanlalix.android.rem.util.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.lanlalix.android.rem.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks, scales and stores the avatar picture.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getName();

    /**
     * Longest side, in pixels, of a picked picture.
     */
    private static final int MAX_SIZE = 500;

    /**
     * @param external true for the device's public Pictures folder (shown in the gallery),
     *                 false for the app's cache
     * @return a new, not yet created, JPEG file whose name starts with the given name.
     */
    public static File createImageFile(Context context, String name, boolean external) {
        File dir = external
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : context.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = context.getCacheDir();
        }
        return new File(dir, name + "_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Opens a chooser with the gallery and the camera. The camera writes its photo into the file.
     */
    public static void openMenuWithGalleryOrCamera(Activity activity, String title, int requestCode, File file) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, requestCode);
    }

    /**
     * Copies the picture of the URI into the file as a JPEG no larger than 500 px a side.
     *
     * @throws IOException if the URI can't be read or holds no picture.
     */
    public static void convert(Uri uri, File file, Context context) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("No content for " + uri);
        }
        byte[] data;
        try {
            data = FileUtils.readAll(input);
        } finally {
            input.close();
        }
        Bitmap bitmap = decodeScaled(data, MAX_SIZE);
        if (bitmap == null) {
            throw new IOException("No picture in " + uri);
        }
        writeJpeg(bitmap, file);
    }

    /**
     * @return a temporary JPEG copy of the picture no larger than size px a side, or the file
     * itself if it can't be read as a picture.
     */
    public static File decodeFile(File file, int size) {
        try {
            Bitmap bitmap = decodeScaled(readFile(file), size);
            if (bitmap == null) {
                return file;
            }
            File scaled = File.createTempFile("scaled", ".jpg");
            writeJpeg(bitmap, scaled);
            return scaled;
        } catch (IOException e) {
            Log.w(TAG, "Picture not scaled: " + e.getMessage());
            return file;
        }
    }

    /**
     * Shows the picture of the path in the view; nothing changes if it can't be read.
     */
    public static void setImageInView(ImageView view, String path) {
        if (path == null) {
            return;
        }
        try {
            Bitmap bitmap = decodeScaled(readFile(new File(path)), MAX_SIZE);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
            Log.w(TAG, "Picture not shown: " + e.getMessage());
        }
    }

    /**
     * Asks the media scanner to add the picture to the gallery.
     */
    public static void addPhotoToGallery(Context context, String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    private static Bitmap decodeScaled(byte[] data, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Power of two subsampling first, then an exact scale down to the size
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= size) {
            return bitmap;
        }
        float scale = (float) size / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } finally {
            output.close();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            return FileUtils.readAll(input);
        } finally {
            input.close();
        }
    }
}
