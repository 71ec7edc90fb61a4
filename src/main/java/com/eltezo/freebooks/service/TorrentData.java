package com.eltezo.freebooks.service;

/**
 * One torrent result as MyComparator orders it: size text such as "700 MB" or "1.4 GiB", seed count
 * and date ("yyyy-MM-dd", so text order is date order).
 */
public class TorrentData {
    /**
     * Values stay as text; MyComparator is left to parse them when ordering.
     */
    private final String size;
    private final String seed;
    private final String date;

    public TorrentData(String size, String seed, String date) {
        this.size = size;
        this.seed = seed;
        this.date = date;
    }

    public String getSize() {
        return size;
    }

    public String getSeed() {
        return seed;
    }

    public String getDate() {
        return date;
    }
}
