/*
 * Callbacks a download reports through, each keyed by the content id concerned.
 */
package com.lanlalix.android.rem.util.dowload;

public interface OnDownloadCompleteListener {
    void onDownloadCompleteSuccessfulListener(int id);
    void onDownloadCompleteErrorListener(int id);
    void onDownloadProgressListener(int id, float progress);
    void onCancelled(int id);
}
