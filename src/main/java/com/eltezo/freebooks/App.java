/*
 * Initializes Firebase when the process starts and sets up Remote Config with a fetch throttle and
 * local defaults for the force-update and backend-address keys. It starts one fetch and activates
 * its values only if that fetch succeeds. It then installs the crash handler, configured to show a
 * silent error screen without details.
 */
package com.eltezo.freebooks;

import android.app.Application;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    private static final String TAG=App.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        final FirebaseRemoteConfig firebaseRemoteConfig=FirebaseRemoteConfig.getInstance();
        // A fetch within 720 seconds (12 minutes) of the last successful one is answered from the
        // cached values, not the server.
        FirebaseRemoteConfigSettings configSettings=new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(720)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Reads return these values until a fetched set is activated, and also for any key the
        // server does not send.
        Map<String, Object> firebaseDefaultMap= new HashMap<>();
        firebaseDefaultMap.put("force_update_required_freebooks", false);
        firebaseDefaultMap.put("force_update_current_version_freebooks", "14.4");
        firebaseDefaultMap.put("force_update_store_url_freebooks", "https://play.google.com/store/apps/details?id=com.eltezo.freebooks");
        firebaseDefaultMap.put("freebooks_url","https://library-backend.example/");
        firebaseDefaultMap.put("freebooks_url_dummy","http://api.scraperapi.com/?api_key=YOUR_API_KEY&url=http://library-mirror.example/");
        firebaseRemoteConfig.setDefaultsAsync(firebaseDefaultMap);
        // fetch() only downloads; nothing changes until activate() runs, so reads made earlier in
        // this launch see the defaults or the previously activated values.
        firebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            firebaseRemoteConfig.activate();
                        }
                    }
                });
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .enabled(true)
                .showErrorDetails(false)
                .logErrorOnRestart(false)
                .trackActivities(true)
                .errorDrawable(R.drawable.crasht)
                .minTimeBetweenCrashesMs(2000)
                .apply();
    }
}
