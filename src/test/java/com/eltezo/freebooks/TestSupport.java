package com.eltezo.freebooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eltezo.freebooks.backend.BackendServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.StandInData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.android.material.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the stand-in backend, the main looper, what a screen shows. */
final class TestSupport {
    /**
     * Read once at class load, so restoreData can return to the original data after useData has
     * changed the property.
     */
    static final String DATA = System.getProperty(StandInData.PROPERTY);

    private TestSupport() {
    }

    static void startBackend() throws IOException {
        BackendServer.start(8765, new File("stubs/data/catalogue.json"));
    }

    /** Points the stand-ins at a copy of their data changed by the test, and activates it. */
    @SuppressWarnings("unchecked")
    static void useData(Consumer<Map<String, Object>> change) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Always starts from the original data, so changes from earlier calls do not add up; each
        // call replaces the last.
        Map<String, Object> data = mapper.readValue(new File(DATA), Map.class);
        change.accept(data);
        File copy = File.createTempFile("stand-in-data", ".json");
        // The copy lives only until the JVM exits.
        copy.deleteOnExit();
        mapper.writeValue(copy, data);
        System.setProperty(StandInData.PROPERTY, copy.getPath());
        // The property change takes effect only once Remote Config fetches and activates again.
        activate();
    }

    @SuppressWarnings("unchecked")
    static void useRemoteConfig(String key, Object value) throws IOException {
        // Expects the data's "remoteConfig" entry to be a map; without it this call throws.
        useData(data -> ((Map<String, Object>) data.get("remoteConfig")).put(key, value));
    }

    static void restoreData() {
        System.setProperty(StandInData.PROPERTY, DATA);
        activate();
    }

    private static void activate() {
        FirebaseRemoteConfig.getInstance().fetch();
        // Fetched values apply only after activate, so the order matters.
        FirebaseRemoteConfig.getInstance().activate();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: work from other threads posts to it. */
    static void waitFor(BooleanSupplier condition) {
        // Times out after 10 s: 10_000_000_000 ns.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the looper clock by 20 ms and sleeps 20 ms of real time, so background
            // threads progress and their posts to the main looper run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** MainActivity as sign-in opens it: App's Remote Config fetch has been activated by then. */
    static MainActivity startMain() {
        return mainController().get();
    }

    static ActivityController<MainActivity> mainController() {
        idle();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The options menu as the action bar holds it. */
    static android.view.Menu menu(Activity activity) {
        idle();
        // The menu is read from the action bar's Toolbar, which holds the inflated options.
        return ((androidx.appcompat.widget.Toolbar) activity.getWindow().getDecorView()
                .findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The text of the snackbar the screen shows, or null; one queued behind another is waited for. */
    static String snackbarText(Activity activity) {
        idle();
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Up to 50 × 20 ms = 1 s of looper time for a snackbar queued behind another.
        for (int i = 0; text == null && i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        }
        // null when no snackbar appeared in that time.
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
