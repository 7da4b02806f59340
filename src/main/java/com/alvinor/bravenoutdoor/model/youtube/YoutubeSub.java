/*
 * Mirrors one item of a YouTube search response as Gson reads it: the video id sits under id,
 * while title, description and thumbnails sit under snippet. A caller walks getSnippet,
 * getThumbnails, getHigh, getUrl for the picture, and any level absent from the JSON is null.
 */
package com.alvinor.bravenoutdoor.model.youtube;

/**
 * One YouTube video: its id and its snippet (title, description, thumbnails).
 */
public class YoutubeSub {
    private Id id;
    private Snippet snippet;

    public Id getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    public static class Id {
        private String videoId;

        public String getVideoId() {
            return videoId;
        }
    }

    public static class Snippet {
        private String title;
        private String description;
        private Thumbnails thumbnails;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }

    public static class Thumbnails {
        /**
         * Only the high size is read; Gson skips the other thumbnail sizes in the JSON.
         */
        private Thumbnail high;

        public Thumbnail getHigh() {
            return high;
        }
    }

    public static class Thumbnail {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
