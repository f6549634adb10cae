/*
 * Node of a cheat tree: the list itself holds the node's own entries, while children holds names
 * of sub-sets that are resolved through Cheatopedia.findCheatSet with this node's name as parent.
 */
package com.dalbenor.emulib;

import java.util.ArrayList;
import java.util.Iterator;

final class CheatCategory extends ArrayList {
    final Cheatopedia cheatopedia;
    public String name;
    public String description;
    public String folder;
    public String id;
    public boolean selected;
    public ArrayList children;

    public CheatCategory(Cheatopedia cheatopedia, String name, String folder) {
        super();
        this.cheatopedia = cheatopedia;
        this.name = name;
        description = "";
        this.folder = folder;
        id = null;
        selected = false;

        children = new ArrayList();
    }

    /**
     * Appends the entries of selected leaves under this node to list, creating the list when it is
     * null, and returns it; null comes back when nothing was selected and none was passed in. For
     * a leaf, its selected flag decides; an inner node's own entries go in only when some
     * descendant contributed, ahead of theirs. Example: inner P [p1] with selected leaf A [a1] and
     * unselected leaf B gives [p1, a1]. Child names that resolve to null are skipped.
     */
    final ArrayList collectSelected(ArrayList list) {
        if (children.size() == 0) {
            if (selected) {
                if (list == null) {
                    list = new ArrayList(this);
                } else {
                    list.addAll(this);
                }
            }
        } else {
            ArrayList recursed = null;
            Iterator i = children.iterator();
            while (i.hasNext()) {
                CheatCategory child = cheatopedia.findCheatSet((String)i.next(), name);
                recursed = child != null ? child.collectSelected(recursed) : recursed;
            }

            if (recursed != null && recursed.size() > 0) {
                if (list == null) {
                    list = new ArrayList(this);
                } else {
                    list.addAll(this);
                }
                list.addAll(recursed);
            }
        }
        return list;
    }
}
