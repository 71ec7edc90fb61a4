/*
 * Launches the app's start screen under Robolectric and checks what startup leaves in place: the
 * expected Remote Config values, the crash screen's drawable, and the sign-in button.
 */
package com.eltezo.freebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cat.ereza.customactivityoncrash.config.CaocConfig;
import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSignInWithRemoteConfigInForce() {
        // Resolves the launcher intent from the package, so the test also proves the sign-in
        // screen is the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.eltezo.freebooks");
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Runs the tasks posted to the main looper during startup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // Checks the Remote Config values in force after startup, for the update version key and
        // the backend URL key.
        assertEquals("14.4", FirebaseRemoteConfig.getInstance().getString("force_update_current_version_freebooks"));
        assertEquals("http://127.0.0.1:8765/", FirebaseRemoteConfig.getInstance().getString("freebooks_url"));
        assertEquals(R.drawable.crasht, (int) CustomActivityOnCrash.getConfig().getErrorDrawable());
        assertTrue(login.btn_login.isShown());
    }
}
