package com.alvinor.bravenoutdoor.model.twitter;

import com.google.gson.annotations.SerializedName;

/**
 * One tweet: its text and its "created_at" date string.
 */
public class TwitterSub {
    private String text;
    @SerializedName("created_at")
    private String createdAt;

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
