package com.alvinor.bravenoutdoor.model.facebook;

import java.util.List;

/**
 * Facebook feed response: the page's posts under "data".
 */
public class FaceBookParent {
    private List<FaceBookSub> data;

    public List<FaceBookSub> getData() {
        return data;
    }
}
