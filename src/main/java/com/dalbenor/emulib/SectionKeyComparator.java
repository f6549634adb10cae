/*
 * Orders section keys by the first list position stored for them in the adapter's positions map,
 * e.g. B at 0 before A at 3. A key absent from the map throws on unboxing.
 */
package com.dalbenor.emulib;

import java.util.Comparator;

final class SectionKeyComparator implements Comparator {
    final CheatopediaListAdapter adapter;
    final Cheatopedia cheatopedia;

    SectionKeyComparator(CheatopediaListAdapter adapter, Cheatopedia cheatopedia) {
        this.adapter = adapter;
        this.cheatopedia = cheatopedia;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        String e1 = (String)obj1;
        String e2 = (String)obj2;
        int l = ((Integer)adapter.positions.get(e1)).intValue();
        int r = ((Integer)adapter.positions.get(e2)).intValue();
        l = l - r;
        if (l < 0) {
            return -1;
        }
        if (l > 0) {
            return 1;
        }
        return 0;
    }
}
