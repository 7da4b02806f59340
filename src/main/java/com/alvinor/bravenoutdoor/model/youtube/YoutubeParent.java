package com.alvinor.bravenoutdoor.model.youtube;

import java.util.List;

/**
 * YouTube search response: the videos under "items".
 */
public class YoutubeParent {
    private List<YoutubeSub> items;

    public List<YoutubeSub> getItems() {
        return items;
    }
}
