/*
 * Gson fills one post of the feed's data list from its JSON keys. The getters only hand the raw
 * strings back, so any key missing from the JSON reads as null.
 */
package com.alvinor.bravenoutdoor.model.facebook;

import com.google.gson.annotations.SerializedName;

/**
 * One Facebook post. A post without a message still has a name.
 */
public class FaceBookSub {
    private String message;
    private String name;
    @SerializedName("full_picture")
    private String fullPicture;
    /**
     * Both times stay unparsed strings, exactly as the feed sends them.
     */
    @SerializedName("created_time")
    private String createdTime;
    @SerializedName("updated_time")
    private String updatedTime;

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getFullPicture() {
        return fullPicture;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }
}
