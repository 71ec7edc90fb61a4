// Stand-in (not the FolioReader library's code): part of a plain EPUB reader stand-in, see ui/FolioActivity.
package com.folioreader.util;

import com.folioreader.model.locators.ReadLocator;

public interface ReadLocatorListener {
    void saveReadLocator(ReadLocator readLocator);
}
