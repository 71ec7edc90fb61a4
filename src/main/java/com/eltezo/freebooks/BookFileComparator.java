/*
 * Orders files newest first by last-modified time, comparing t2 against t1.
 */
package com.eltezo.freebooks;

import java.io.File;
import java.util.Comparator;

public class BookFileComparator implements Comparator<File> {
    @Override
    public int compare(File t1, File t2) {
        return Long.compare(t2.lastModified(), t1.lastModified());
    }
}
