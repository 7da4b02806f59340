package com.alvinor.bravenoutdoor.model.instagram;

import java.util.List;

/**
 * Instagram media response: the posts under "data".
 */
public class InstagramParent {
    private List<InstagramSub> data;

    public List<InstagramSub> getData() {
        return data;
    }
}
