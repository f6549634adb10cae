/*
 * Compares two strings with String.compareTo, which is case-sensitive, so "Zelda" sorts before
 * "apple".
 */
package com.dalbenor.emulib;

import java.util.Comparator;

final class StringKeyComparator implements Comparator {
    final CheatCategory category;

    StringKeyComparator(CheatCategory category) {
        this.category = category;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        String l = (String)obj1;
        String r = (String)obj2;
        return l.compareTo(r);
    }
}
