/*
 * Orders downloads newest first by creation time: when t2 was created later it returns 1, so t2
 * sorts before t1.
 */
package com.eltezo.freebooks;

import com.tonyodev.fetch2.Download;

import java.util.Comparator;

public class BookComparator implements Comparator<Download> {

    @Override
    public int compare(Download t1, Download t2) {
        if(t2.getCreated()>t1.getCreated()){
            return 1;
        }else if(t2.getCreated()<t1.getCreated()){
            return -1;
        }
        return 0;
    }
}
