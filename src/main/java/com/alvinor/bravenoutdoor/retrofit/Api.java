/*
 * Declares the four GET calls that ApiExecutor turns into a Retrofit service. Each returns a Call
 * that does nothing until it is executed or enqueued, and Gson converts the body into the matching
 * Parent type.
 */
package com.alvinor.bravenoutdoor.retrofit;

import com.alvinor.bravenoutdoor.model.facebook.FaceBookParent;
import com.alvinor.bravenoutdoor.model.instagram.InstagramParent;
import com.alvinor.bravenoutdoor.model.twitter.TwitterParent;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeParent;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The social feed calls, relative to ApiExecutor.base_url.
 */
public interface Api {
    /**
     * The path has no leading slash, so Retrofit appends it to the path of base_url instead of
     * replacing that path.
     */
    @GET("facebook_feeds")
    Call<FaceBookParent> facebook_feeds();

    @GET("twitter_feeds")
    Call<TwitterParent> twitter_feeds();

    @GET("instagram_feeds")
    Call<InstagramParent> instagram_feeds();

    @GET("youtube_feeds")
    Call<YoutubeParent> youtube_feeds();
}
