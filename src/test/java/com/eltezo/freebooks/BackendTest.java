package com.eltezo.freebooks;

import org.junit.After;
import org.junit.BeforeClass;

/** Tests that reach the stand-in backend; each leaves the stand-ins' data as it found it. */
public abstract class BackendTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Started once per class, before any test runs.
        TestSupport.startBackend();
    }

    @After
    public void restore() {
        // Runs after every test, so no test depends on another's changes.
        TestSupport.restoreData();
    }
}
