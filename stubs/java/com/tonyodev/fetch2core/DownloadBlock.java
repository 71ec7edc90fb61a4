// Stand-in (not the Fetch library's code): part of a small working download queue, see FetchQueue.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
    int getDownloadId();
}
