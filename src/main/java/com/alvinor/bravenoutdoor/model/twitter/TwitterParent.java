package com.alvinor.bravenoutdoor.model.twitter;

import java.util.List;

/**
 * Twitter timeline response: the tweets under "statuses".
 */
public class TwitterParent {
    private List<TwitterSub> statuses;

    public List<TwitterSub> getStatuses() {
        return statuses;
    }
}
