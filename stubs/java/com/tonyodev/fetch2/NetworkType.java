// Stand-in (not the Fetch library's code): part of a small working download queue, see FetchQueue.
package com.tonyodev.fetch2;

public enum NetworkType {
    GLOBAL_OFF, ALL, WIFI_ONLY
}
