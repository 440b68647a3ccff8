/*
 * Wraps one row of a section's content list: either a single content, or a video paired with a
 * second content kept as its audio, with a flag marking the pair.
 */
package com.lanlalix.android.rem.activity.detail.adapter;

import com.lanlalix.android.rem.api.model.Content;

public class ContentHolder {
    private Content content;
    private Content contentAudio;
    private boolean isBothTypes;

    public ContentHolder(Content content) {
        this.content = content;
    }

    /**
     * Only this constructor sets isBothTypes; the one-argument constructor leaves it false and
     * contentAudio null.
     */
    public ContentHolder(Content contentVideo, Content contentAudio) {
        this.content = contentVideo;
        this.contentAudio = contentAudio;
        this.isBothTypes = true;
    }

    public boolean isBothTypes() {
        return isBothTypes;
    }

    public Content getContent() {
        return content;
    }

    public Content getContentAudio() {
        return contentAudio;
    }

}
