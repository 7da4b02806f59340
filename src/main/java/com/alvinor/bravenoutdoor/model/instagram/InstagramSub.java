/*
 * Mirrors how one Instagram post is nested in the JSON, so a caller reaches the picture through
 * getImages, then getStandardResolution, then getUrl. Gson fills every level, and any object
 * absent from the JSON along that path is null, so each step needs a null check.
 */
package com.alvinor.bravenoutdoor.model.instagram;

import com.google.gson.annotations.SerializedName;

/**
 * One Instagram post: its images and its caption.
 */
public class InstagramSub {
    private Images images;
    private Caption caption;

    public Images getImages() {
        return images;
    }

    public Caption getCaption() {
        return caption;
    }

    public static class Images {
        @SerializedName("standard_resolution")
        private Image standardResolution;

        public Image getStandardResolution() {
            return standardResolution;
        }
    }

    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Caption {
        private String text;

        public String getText() {
            return text;
        }
    }
}
