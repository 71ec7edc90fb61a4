package com.eltezo.freebooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eltezo.freebooks.backend.BackendServer;
import com.google.android.material.R;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the stand-in backend, the main looper, what a screen shows. */
final class TestSupport {

    private TestSupport() {
    }

    static void startBackend() throws IOException {
        BackendServer.start(8765, new File("stubs/data/catalogue.json"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: work from other threads posts to it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbarText(Activity activity) {
        idle();
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
