/*
 * Shows one day as a card listing every content item of every section, each row with an action
 * icon that deletes a downloaded copy or starts a download. setupInnerViewElements rebuilds the
 * rows, and setRowContentsView sets each row's title, icons and progress state and attaches its
 * click handler. Locked days send clicks to the purchase screen, and downloads are started through
 * the owning DownloadFragment. The views of rows clicked for download are kept by content id so
 * updateIconsAfterDownload can restore them for the finished content.
 */
package com.lanlalix.android.rem.activity.main.card;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.fragment.DownloadFragment;
import com.lanlalix.android.rem.activity.purchase.PurchaseActivity;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.dowload.OnDownloadCompleteListener;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.HashMap;
import java.util.Map;

/**
 * Card listing a day's contents, each of which can be downloaded or deleted
 */
public class DownloadContentCard extends Card {

    /**
     * Keyed by content id and filled when a row is clicked for download; a second click on the
     * same content replaces the entry.
     */
    private Map<Integer, ImageView> mClickedContentIcons;
    private Map<Integer, View> mClickedContentActionLayouts;

    private Day mDay;
    private DownloadFragment mFragment;
    private User mUser;

    public DownloadContentCard(DownloadFragment fragment, Day day) {
        // The card's layout is inflated by the Card base class from the fragment's context.
        super(fragment.getContext(), R.layout.card_download_content);
        mClickedContentIcons = new HashMap<>();
        mClickedContentActionLayouts = new HashMap<>();
        mFragment = fragment;
        mDay = day;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        final ViewGroup contentLayout = view.findViewById(R.id.download_content_layout);
        final View idLayout = view.findViewById(R.id.download_content_number);
        final TextView id = view.findViewById(R.id.tv_download_content_id);
        final TextView title = view.findViewById(R.id.tv_download_content_title);
        idLayout.setBackground(Utils.getDayBackground(getContext(), mDay.getId()));
        // Reloaded on each setup so isUnLocked sees the current purchase flag.
        mUser = PersistenceUtils.getInstance().getUser(mContext);

        // Day ids are shown one-based, e.g. id 0 displays "1".
        id.setText(String.valueOf(mDay.getId() + 1));
        title.setText(mDay.getTitle().toUpperCase());

        // Rows are cleared first, so setting up the same view again does not append duplicate
        // rows.
        contentLayout.removeAllViews();
        for (Section section : mDay.getSections()) {
            for (Content content : section.getContents()) {
                final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_download_content, null);
                // One row per content item, in section order, each carrying its section's type for
                // the icon.
                setRowContentsView(rowView, section.getType(), section, content);
                contentLayout.addView(rowView);
            }

        }

        super.setupInnerViewElements(parent, view);
    }

    private void setRowContentsView(View rowView, Section.TYPE type, final Section section, final Content content) {
        final ImageView icon = rowView.findViewById(R.id.iv_row_download_content_icon);
        final TextView tvTitle = rowView.findViewById(R.id.iv_row_download_content_title);
        final View actionLayout = rowView.findViewById(R.id.row_download_content_action_layout);
        final ImageView action = rowView.findViewById(R.id.iv_row_download_content_action);
        final ProgressBar bar = rowView.findViewById(R.id.pb_row_download_content_action);
        final TextView tvProgress = rowView.findViewById(R.id.tv_row_download_content_progress);

        // When a section holds exactly two contents and the first is a video, titles get a video
        // or audio suffix to tell them apart, e.g. "INTRO VIDEO" and "INTRO AUDIO".
        if (section.getContents().size() == 2 && Content.TYPE.VIDEO.equals(section.getContents().get(0).getType())) {
            if (content.getType() == Content.TYPE.VIDEO) {
                tvTitle.setText((content.getTitle() + " " + getContext().getString(R.string.content_video)).toUpperCase());
            } else {
                tvTitle.setText((content.getTitle() + " " + getContext().getString(R.string.content_audio)).toUpperCase());
            }
        } else {
            tvTitle.setText(content.getTitle().toUpperCase());
        }

        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), Utils.getSectionIcon(type)));
        // The icon reflects whether the file is on disk now: delete if downloaded, download
        // otherwise.
        action.setImageDrawable(ContextCompat.getDrawable(getContext(), getActionIcon(content)));

        // Rebuilt rows for a download still in progress show the progress text instead of the
        // action icon.
        if (DownloadUtils.getInstance().isDownloading(content)) {
            actionLayout.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            action.setVisibility(View.GONE);
        } else {
            tvProgress.setVisibility(View.GONE);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(mContext).playTap();
                // Locked days open the purchase screen and skip both delete and download.
                if (!isUnLocked()) {
                    final Intent intent = new Intent(getContext(), PurchaseActivity.class);
                    getContext().startActivity(intent);
                    return;
                }

                // Deleting swaps the icon back only if the delete reports success, after which
                // getActionIcon yields the download icon.
                if (DownloadUtils.isContentDownloaded(getContext(), content)) { //is downloaded, so we need to delete it
                    if (DownloadUtils.deleteContent(getContext(), content)) {
                        action.setImageDrawable(ContextCompat.getDrawable(getContext(), getActionIcon(content)));
                    }
                } else { //in other case, download it
                    // Registered before the download starts so updateIconsAfterDownload can find
                    // this row's views by content id.
                    mClickedContentIcons.put(content.getId(), action);
                    mClickedContentActionLayouts.put(content.getId(), actionLayout);
                    mFragment.download(DownloadContentCard.this, content, new OnDownloadCompleteListener() {
                        @Override
                        public void onDownloadCompleteSuccessfulListener(int id) {
                            tvProgress.setText(R.string.action_downloading);
                        }

                        @Override
                        public void onDownloadCompleteErrorListener(int id) {
                            tvProgress.setText(R.string.action_downloading);
                        }

                        @Override
                        public void onDownloadProgressListener(int id, float progress) {
                            // The progress is printed with no decimals, e.g. 42.6 becomes "(43%)"
                            // after the downloading label.
                            final String percent = getContext().getText(R.string.action_downloading) + " (" + String.format("%.0f", progress) + "%)";
                            tvProgress.setText(percent);
                        }

                        @Override
                        public void onCancelled(int id) {
                            // Cancellation returns the row to its idle state, with the action icon
                            // visible again.
                            actionLayout.setVisibility(View.GONE);
                            tvProgress.setVisibility(View.GONE);
                            action.setVisibility(View.VISIBLE);
                        }
                    });
                    // Switch the row to progress display once the download has been handed to the
                    // fragment.
                    actionLayout.setVisibility(View.VISIBLE);
                    tvProgress.setVisibility(View.VISIBLE);
                    action.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The content must have been clicked for download on this card, since both lookups expect an
     * entry for its id.
     */
    public void updateIconsAfterDownload(Content content) {
        final ImageView icon = mClickedContentIcons.get(content.getId());
        final View actionLayout = mClickedContentActionLayouts.get(content.getId());

        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), getActionIcon(content)));
        actionLayout.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
    }

    private int getActionIcon(Content content) {
        // Checked against storage on each call, so the result tracks downloads and deletions.
        return DownloadUtils.isContentDownloaded(getContext(), content) ? R.drawable.ic_delete : R.drawable.ic_download;
    }


    private boolean isUnLocked() {
        // Days with id 0 and 1 are open without purchase; all others need the purchased pack.
        return mUser.isPurchasedPack() || mDay.getId() < 2;
    }
}
