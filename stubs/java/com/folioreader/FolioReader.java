// Stand-in (not the FolioReader library's code): part of a plain EPUB reader stand-in, see ui/FolioActivity.
package com.folioreader;

import android.content.Context;
import android.content.Intent;

import com.folioreader.model.locators.ReadLocator;
import com.folioreader.ui.FolioActivity;
import com.folioreader.util.ReadLocatorListener;

public class FolioReader {
    private static FolioReader singleton;

    public Config config = new Config();
    public ReadLocatorListener readLocatorListener;
    public ReadLocator readLocator;

    public static synchronized FolioReader get() {
        if (singleton == null) {
            singleton = new FolioReader();
        }
        return singleton;
    }

    public static synchronized void clear() {
        singleton = null;
    }

    /**
     * This stub ignores overrideConfig and always takes the given config, unlike FolioReader,
     * where the flag decides whether it replaces a config the reader saved before.
     */
    public FolioReader setConfig(Config config, boolean overrideConfig) {
        this.config = config;
        return this;
    }

    public FolioReader setReadLocatorListener(ReadLocatorListener listener) {
        readLocatorListener = listener;
        return this;
    }

    public FolioReader setReadLocator(ReadLocator readLocator) {
        this.readLocator = readLocator;
        return this;
    }

    public FolioReader openBook(String assetOrSdcardPath) {
        Context context = application();
        Intent intent = new Intent(context, FolioActivity.class);
        intent.putExtra(FolioActivity.EXTRA_BOOK_PATH, assetOrSdcardPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return this;
    }

    /** The library takes no context: like the original, it finds the running application itself. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
