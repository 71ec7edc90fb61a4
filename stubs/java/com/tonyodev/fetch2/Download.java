// Stand-in (not the Fetch library's code): part of a small working download queue, see FetchQueue.
package com.tonyodev.fetch2;

public interface Download {
    int getId();

    String getUrl();

    String getFile();

    Status getStatus();

    Error getError();

    /** Percent done, or -1 while the size is unknown. */
    int getProgress();

    long getCreated();
}
