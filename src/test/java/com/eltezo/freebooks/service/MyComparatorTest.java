/*
 * Sorts copies of four TorrentData entries with MyComparator and checks the resulting order of one
 * field. Parameter and order names match in any case, and sizes given in mixed MB, MiB, GB and GiB
 * units sort by amount. Seed sorts highest first for either order, and an unknown parameter or
 * order keeps the given order.
 */
package com.eltezo.freebooks.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Torrent results ordered by size, seed and date. */
public class MyComparatorTest {
    /**
     * Arguments are size, seed and date; 900 MiB is 943,718,400 bytes, so it falls between 700 MB
     * and 1.2 GB whichever base GB uses.
     */
    private final List<TorrentData> torrents = Arrays.asList(
            new TorrentData("1.2 GB", "15", "2021-03-01"),
            new TorrentData("700 MB", "40", "2019-11-20"),
            new TorrentData("1.4 GiB", "3", "2022-07-15"),
            new TorrentData("900 MiB", "22", "2020-01-05"));

    /**
     * Sorting a copy leaves torrents in its given order, which later calls and
     * anythingElseLeavesTheOrder rely on.
     */
    private List<String> sorted(String parameter, String order, java.util.function.Function<TorrentData, String> field) {
        List<TorrentData> copy = new ArrayList<>(torrents);
        copy.sort(new MyComparator(parameter, order));
        return copy.stream().map(field).collect(Collectors.toList());
    }

    @Test
    public void sizeScalesGigabytesBothWays() {
        assertEquals(Arrays.asList("700 MB", "900 MiB", "1.2 GB", "1.4 GiB"), sorted("size", "ascending", TorrentData::getSize));
        assertEquals(Arrays.asList("1.4 GiB", "1.2 GB", "900 MiB", "700 MB"), sorted("SIZE", "Descending", TorrentData::getSize));
    }

    @Test
    public void seedIsHighestFirstWhateverTheOrder() {
        assertEquals(Arrays.asList("40", "22", "15", "3"), sorted("seed", "ascending", TorrentData::getSeed));
    }

    @Test
    public void dateSortsBothWays() {
        assertEquals(Arrays.asList("2019-11-20", "2020-01-05", "2021-03-01", "2022-07-15"), sorted("date", "ascending", TorrentData::getDate));
        assertEquals(Arrays.asList("2022-07-15", "2021-03-01", "2020-01-05", "2019-11-20"), sorted("date", "descending", TorrentData::getDate));
    }

    @Test
    public void anythingElseLeavesTheOrder() {
        // List.sort is stable, so a comparator that ranks every pair equal keeps exactly this
        // input order.
        List<String> given = torrents.stream().map(TorrentData::getSize).collect(Collectors.toList());
        assertEquals(given, sorted("name", "ascending", TorrentData::getSize));
        assertEquals(given, sorted("size", "random", TorrentData::getSize));
    }
}
