/*
 * Maps each content item to a file named after it in the shared public Downloads directory, and
 * starts, tracks and cancels those downloads. The static helpers all resolve through
 * getContentFile, so existence checks, deletion and the path DownloadTask writes to name the same
 * file. The shared instance keeps a map from content id to running task: download adds an entry,
 * and its wrapping listener removes it on success, error or cancel, which is what isDownloading
 * and cancelDownload read.
 */
package com.lanlalix.android.rem.util.dowload;

import android.content.Context;
import android.os.Environment;

import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtils {

    private static DownloadUtils mInstance;
    private Map<Integer, DownloadTask> mDownloads;

    public DownloadUtils() {
        this.mDownloads = new HashMap<>();
    }

    /**
     * Creates the instance on first call; the constructor is public, so only callers going through
     * here share one task map.
     */
    public static DownloadUtils getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadUtils();
        }
        return mInstance;
    }

    public static final File contentFile(Context context, Content content) {
        return new File(pathToContentFile(context, content));
    }

    public static final String pathToContentFile(Context context, Content content) {
        return getContentFile(context, content).getAbsolutePath();
    }

    public static final boolean isContentDownloaded(Context context, Content content) {
        return getContentFile(context, content).exists();
    }

    public static final boolean deleteContent(Context context, Content content) {
        return getContentFile(context, content).delete();
    }

    /**
     * Walks every content of every section of every day in the persisted REM and deletes its file,
     * ignoring each delete result, so files that were never downloaded are skipped.
     */
    public static final void deleteAllContents(Context context) {

        // delete all contents
        for (Day day : PersistenceUtils.getInstance().getREM(context).getDays())
            for (Section section : day.getSections())
                for (Content content : section.getContents())
                    DownloadUtils.deleteContent(context, content);
    }

    private static final File getContentFile(Context context, Content content) {
        return new File(getDownloadDir(), content.getFileName());
    }

    private static final File getDownloadDir() {
        return getExternalDownloadDir();
    }

    private static final String getExternalDownloadDirPath() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    private static final File getExternalDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(getExternalDownloadDirPath());
    }


    public void download(final Context context, final Content content, final OnDownloadCompleteListener listener) {

        deleteContent(context, content);  // make sure it does not have a old or corrupted version

        File dir = getExternalDownloadDir();
        // mkdir creates only the last directory level and just returns false when it already
        // exists.
        dir.mkdir();  // make sure the folder exists

        DownloadTask downloadTask = new DownloadTask(context, content, dir.getAbsolutePath(), new OnDownloadCompleteListener() {

            @Override
            public void onDownloadCompleteSuccessfulListener(int id) {
                mDownloads.remove(content.getId());
                listener.onDownloadCompleteSuccessfulListener(id);
            }

            @Override
            public void onDownloadCompleteErrorListener(int id) {
                // Error and cancel both delete the partial file so isContentDownloaded does not
                // report it as downloaded; success keeps the file.
                DownloadUtils.deleteContent(context, content);
                mDownloads.remove(content.getId());
                listener.onDownloadCompleteErrorListener(id);
            }

            @Override
            public void onDownloadProgressListener(int id, float progress) {
                listener.onDownloadProgressListener(id, progress);
            }

            @Override
            public void onCancelled(int id) {
                mDownloads.remove(content.getId());
                DownloadUtils.deleteContent(context, content);
                listener.onCancelled(id);
            }
        });

        // Registered before execute, so isDownloading is true from the start; a second download
        // for the same id replaces the earlier map entry.
        mDownloads.put(content.getId(), downloadTask);
        downloadTask.execute();
    }

    public boolean isDownloading(Content content) {
        return mDownloads.containsKey(content.getId());
    }

    public void cancelDownload(Content content) {
        DownloadTask task = mDownloads.get(content.getId());

        if (task != null) {
            // true allows the worker thread to be interrupted; the task also checks isCancelled
            // between chunks, and the wrapper's onCancelled then drops the entry and the file.
            task.cancel(true);
        }
    }

}
