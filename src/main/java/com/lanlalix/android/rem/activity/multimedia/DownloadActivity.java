/*
 * Downloads one content item on a screen tinted with its day's colour and showing progress. On
 * success it opens the next screen: the distress test for practice sections, otherwise the audio
 * or video player. Without wifi it first asks for confirmation and finishes if the user declines.
 * A cancel can come from the cancel text, the back action or DownloadUtils reporting one; each
 * cancels this content's download and leaves the screen. The Day, Section and Content read in
 * onCreate are used by every later step and forwarded unchanged to the player.
 */
package com.lanlalix.android.rem.activity.multimedia;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.test.TestDistressActivity;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.dialog.ConfirmDialog;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.dowload.OnDownloadCompleteListener;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

public class DownloadActivity extends CustomAppCompatActivity {

    private static final String TAG = DownloadActivity.class.getName();

    /**
     * These keys have the same values as GlobalPlayerActivity's, so the extras read here and the
     * ones forwarded to the player use the same names.
     */
    public static final String EXTRA_DAY = "day";
    public static final String EXTRA_SECTION = "section";
    public static final String EXTRA_CONTENT = "content";

    private Day mDay;
    private Section mSection;
    private Content mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // All three extras must be present: mDay is dereferenced a few lines down, and mSection
        // and mContent are used once the download finishes.
        mDay = getIntent().getParcelableExtra(EXTRA_DAY);
        mSection = getIntent().getParcelableExtra(EXTRA_SECTION);
        mContent = getIntent().getParcelableExtra(EXTRA_CONTENT);

        View view = findViewById(R.id.content);
        view.setBackgroundColor(ContextCompat.getColor(this, Utils.getDayColor(mDay.getId())));

        View tvCancel = findViewById(R.id.tv_download_cancel);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadUtils.getInstance().cancelDownload(mContent);

                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, Utils.getDayColor(mDay.getId())));
        }

        // With wifi the download starts straight away. Otherwise startDownload runs from the
        // dialog's first listener, while the second listener finishes the activity.
        if (Utils.checkWifiConnection(this)) {
            // Start download
            startDownload();
        } else {
            // Ask for confirmation before downloading without wifi
            new ConfirmDialog(this, getString(R.string.dialog_download_no_wifi_title), getString(R.string.dialog_download_no_wifi_message), android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Start download
                            startDownload();
                        }
                    }, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen stops its download, so it opens no player or test afterwards
        DownloadUtils.getInstance().cancelDownload(mContent);
        super.onBackPressed();
    }

    private void playMultimedia() {
        // Practice sections open no player here. The Day, Section and Content are saved as a
        // Practice, which onFinishPlayer later reads back and updates, and the distress test opens
        // without extras.
        if (Section.TYPE.PRACTICE.equals(mSection.getType())) {
            // Save practice data
            PersistenceUtils.getInstance().savePractice(this, new Practice(mDay, mSection, mContent));

            // Go to practice
            startActivity(new Intent(this, TestDistressActivity.class));
        } else {
            // Any content type other than audio, including an unrecognised one, goes to
            // VideoPlayerActivity.
            Intent intent = new Intent(this, Content.TYPE.AUDIO.equals(mContent.getType()) ? AudioPlayerActivity.class : VideoPlayerActivity.class);
            // The casts select the Parcelable overload of putExtra for these model objects.
            intent.putExtra(GlobalPlayerActivity.EXTRA_DAY, (Parcelable) mDay);
            intent.putExtra(GlobalPlayerActivity.EXTRA_SECTION, (Parcelable) mSection);
            intent.putExtra(GlobalPlayerActivity.EXTRA_CONTENT, (Parcelable) mContent);
            startActivity(intent);
        }
    }

    private void startDownload() {
        final ProgressBar progressBar = findViewById(R.id.pb_download_progress);
        // SRC_IN tints the bar's progress drawable white so it shows against the coloured
        // background.
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        DownloadUtils.getInstance().download(this, mContent, new OnDownloadCompleteListener() {
            @Override
            public void onDownloadCompleteSuccessfulListener(int downloadId) {
                // Send Analytics Event
                FirebaseAnalyticsUtils.sendEvent(DownloadActivity.this, "DownloadContent", String.valueOf(downloadId));

                // Continue to player multimedia
                playMultimedia();
            }

            // On error only a log line and a toast appear. The screen stays open until the user
            // cancels or goes back.
            @Override
            public void onDownloadCompleteErrorListener(int errorMessageId) {
                Log.i(TAG, "onDownloadCompleteErrorListener: Error downloading content " + errorMessageId);
                Toast.makeText(DownloadActivity.this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadProgressListener(int downloadId, float progress) {
                // Progress is truncated toward zero, e.g. 42.9 becomes 42.
                progressBar.setProgress((int) progress);
            }

            @Override
            public void onCancelled(int downloadId) {
                // A cancel reported by DownloadUtils goes through onBackPressed, which calls
                // cancelDownload once more before leaving.
                onBackPressed();
            }
        });
    }
}
