package com.alvinor.bravenoutdoor.retrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the social feeds.
 */
public class ApiExecutor {
    /** Address of the social feed server; it must end with "/". */
    public static String base_url = "https://social-proxy.example/social_api/";

    /**
     * Built on every call, so a changed base_url takes effect on the next request.
     */
    public static Api executeSocial() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(Api.class);
    }
}
