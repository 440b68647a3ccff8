/*
 * Lists one DownloadContentCard per day of the stored REM object and runs content downloads on
 * behalf of those cards. A card calls download, which asks for confirmation when there is no Wi-Fi
 * and otherwise starts right away. startDownload hands the content to DownloadUtils and records
 * the card and content by content id. The DownloadUtils callbacks receive only that id, so they
 * look up the recorded card to refresh its icons before forwarding the event to the card's own
 * listener. The two maps are the state shared between starting a download and its callbacks.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.card.DownloadContentCard;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.dialog.ConfirmDialog;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.dowload.OnDownloadCompleteListener;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadFragment extends Fragment {

    private static final String ANALYTICS_NAME = "DownloadManager";
    private static final String TAG = DownloadFragment.class.getName();

    private CardListView mList;
    private CardArrayAdapter mAdapter;
    /**
     * Maps a content id to the card that started its download. A new download of the same id
     * replaces the entry.
     */
    private Map<Integer, DownloadContentCard> mActiveCards = new HashMap<>();
    /**
     * Maps a content id to the clicked Content object, which is passed back to the card when its
     * icons are refreshed.
     */
    private Map<Integer, Content> mClickedContents = new HashMap<>();

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_recycler_view, container, false);

        mList = (CardListView) view.findViewById(R.id.list);

        mAdapter = new CardArrayAdapter(getContext(), createCards());
        mList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    /**
     * Entry point for the cards. With Wi-Fi the download starts directly. Without it, the
     * ConfirmDialog's OK listener starts the download, and the other listener only calls
     * updateIconsAfterDownload so the card's icons are refreshed without downloading.
     */
    public void download(final DownloadContentCard card, final Content content, final OnDownloadCompleteListener listener) {
        if (!Utils.checkWifiConnection(getContext())) {
            new ConfirmDialog(getContext(),
                    getString(R.string.dialog_download_no_wifi_title),
                    getString(R.string.dialog_download_no_wifi_message),
                    android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(card, content, listener);
                        }
                    }, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    card.updateIconsAfterDownload(content);
                }
            }).show();
        } else {
            startDownload(card, content, listener);
        }
    }

    private void startDownload(final DownloadContentCard card, final Content content, final OnDownloadCompleteListener listener) {
        // The wrapping listener handles the card updates here, so the caller's listener only
        // receives the forwarded events.
        DownloadUtils.getInstance().download(getContext(), content, new OnDownloadCompleteListener() {
            @Override
            public void onDownloadCompleteSuccessfulListener(int contentId) {
                Log.i(TAG, "onDownloadCompleteSuccessfulListener: ");
                FirebaseAnalyticsUtils.sendEvent(getActivity(), "DownloadContent", String.valueOf(contentId));
                DownloadContentCard activeCard = mActiveCards.get(contentId);
                activeCard.updateIconsAfterDownload(mClickedContents.get(contentId));
                listener.onDownloadCompleteSuccessfulListener(contentId);
            }

            @Override
            public void onDownloadCompleteErrorListener(int contentId) {
                Log.i(TAG, "onDownloadCompleteErrorListener: ");
                DownloadContentCard activeCard = mActiveCards.get(contentId);
                activeCard.updateIconsAfterDownload(mClickedContents.get(contentId));
                listener.onDownloadCompleteErrorListener(contentId);
            }

            @Override
            public void onDownloadProgressListener(int contentId, float progress) {
                // Progress skips the maps and goes straight to the caller's listener.
                listener.onDownloadProgressListener(contentId, progress);
            }

            @Override
            public void onCancelled(int contentId) {
                // Cancellation only refreshes the card's icons and is not forwarded to the
                // caller's listener.
                Log.i(TAG, "onCancelled: ");
                DownloadContentCard activeCard = mActiveCards.get(contentId);
                activeCard.updateIconsAfterDownload(mClickedContents.get(contentId));
            }
        });
        // Both maps are filled after DownloadUtils.download is called, keyed by the same id that
        // the callbacks receive.
        mActiveCards.put(content.getId(), card);
        mClickedContents.put(content.getId(), content);
    }

    private List<Card> createCards() {
        REM rem = PersistenceUtils.getInstance().getREM(getContext());

        List<Card> cards = new ArrayList<>();
        for (final Day day : rem.getDays()) {
            // The fragment passes itself so that each card can call download.
            cards.add(new DownloadContentCard(this, day));
        }

        return cards;
    }
}
