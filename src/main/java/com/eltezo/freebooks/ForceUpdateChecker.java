/*
 * Reads an update flag, an expected version name and a store link from Firebase Remote Config, and
 * passes the link to a listener when an update is due. Callers chain with(context),
 * onUpdateNeeded(listener) and check(). The builder only holds the listener until check() builds a
 * one-shot checker and runs it. Values are read from Remote Config at the moment check() runs.
 */
package com.eltezo.freebooks;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Compares the app's version with the one Remote Config names and tells the listener when an update
 * is required. The keys and their defaults are set in App.
 */
public class ForceUpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required_freebooks";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version_freebooks";
    public static final String KEY_UPDATE_URL = "force_update_store_url_freebooks";

    private final OnUpdateNeededListener onUpdateNeededListener;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public ForceUpdateChecker(OnUpdateNeededListener onUpdateNeededListener) {
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // All three conditions must hold: the flag is on, the version names differ as exact
        // strings, and a listener exists. With a remote "2.1" and a local "2.0" the listener gets
        // the link; with equal names nothing happens.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)
                && !remoteConfig.getString(KEY_CURRENT_VERSION).equals(BuildConfig.VERSION_NAME)
                && onUpdateNeededListener != null) {
            onUpdateNeededListener.onUpdateNeeded(remoteConfig.getString(KEY_UPDATE_URL));
        }
    }

    public static class Builder {
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public void check() {
            new ForceUpdateChecker(onUpdateNeededListener).check();
        }
    }
}
