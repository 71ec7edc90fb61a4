// Stand-in (not the Fetch library's code): part of a small working download queue, see FetchQueue.
package com.tonyodev.fetch2;

public enum Error {
    NONE, UNKNOWN, REQUEST_ALREADY_EXIST, REQUEST_NOT_SUCCESSFUL
}
