package com.eltezo.freebooks.networking;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Retrofit client for the backend named by Remote Config "freebooks_url". Callbacks run on the main
 * thread, where the view models set their LiveData.
 */
public class SearchApi {

    public static SearchService getInstance() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(FirebaseRemoteConfig.getInstance().getString("freebooks_url"))
                .addConverterFactory(JacksonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(SearchService.class);
    }
}
