/*
 * Adapter that lists the child names of one cheat category and offers fast-scroll sections keyed
 * by first character. Each row looks up its name under the set on top of cheatopedia.cheatStack to
 * get a description and to choose between an arrow image and a checkbox bound to the set's
 * selected flag. Child names must be non-empty, since substring(0, 1) throws on an empty one.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class CheatopediaListAdapter extends ArrayAdapter implements SectionIndexer {
    final Cheatopedia cheatopedia;
    private Context context;
    private int layoutResId;
    private CheatCategory category;
    /**
     * Maps each first character to the position of the first child that starts with it;
     * SectionKeyComparator also reads it.
     */
    HashMap positions;
    private String sections[];

    public CheatopediaListAdapter(Cheatopedia cheatopedia, Context context, int textViewResourceId,
                                  CheatCategory category) {
        super(context, textViewResourceId, category.children);
        this.cheatopedia = cheatopedia;
        this.context = context;
        layoutResId = textViewResourceId;
        this.category = category;

        positions = new HashMap();

        // Example: children Apple, Avocado, Bean, Cherry give A at 0, B at 2 and C at 3, so
        // getPositionForSection(1) returns 2.
        int i = 0;
        for (String str : (ArrayList<String>)category.children) {
            String key = str.substring(0, 1);
            if (!positions.containsKey(key)) {
                positions.put(key, i);
            }
            i++;
        }
        sections = new String[positions.keySet().size()];
        positions.keySet().toArray(sections);
        // Sections are ordered by their first position, so they follow the list order rather than
        // character values.
        Arrays.sort(sections, new SectionKeyComparator(this, cheatopedia));
    }
	
    public final String getItemName(int position) {
        return (String)category.children.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getItemName(position);
    }

    @Override
    public final int getPositionForSection(int section) {
        Integer res = null;
        if (section >= 0 && section < sections.length) {
            res = (Integer)positions.get(sections[section]);
        }
        return res != null ? res.intValue() : 0;
    }

    @Override
    public final int getSectionForPosition(int position) {
        int result;
        if (position < 0 || position >= category.children.size()) {
            result = 0;
        } else {
            // A missing key gives a negative value whose insertion point -(result + 1) is then
            // clamped to 0 .. sections.length - 1, so an insertion point of 3 with three sections
            // becomes 2.
            result = Arrays.binarySearch(sections, ((String)category.children.get(position)).substring(0, 1));
            if (result < 0) {
                result = -(result + 1);
            }
            if (result < 0) {
                result = 0;
            } else if (result >= sections.length) {
                result = sections.length - 1;
            }
        }
        return result;
    }

    @Override
    public final Object[] getSections() {
        return sections;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, null);
        }

        // zebra coloring
		int clr = 0x00000000;
        // The colour is set on every call because rows are recycled; a row reused from an odd
        // position would otherwise keep its 0x40000000 tint at an even one.
        if ((position & 1) != 0) {
            clr = 0x40000000;
        }
        view.setBackgroundColor(clr);

        String elem = (String)category.children.get(position);
		
        // Show item name
        TextView tv = (TextView)view.findViewById(ViewIds.cheatName);
        tv.setText(elem);

        // Description or selected/path
        int size = cheatopedia.cheatStack.size();
        // The lookup parent is the name of the set on top of cheatStack, or null when the stack is
        // empty.
        CheatCategory set = cheatopedia.findCheatSet(elem, size > 0 ? 
                                                     ((CheatCategory)cheatopedia.cheatStack.get(cheatopedia.cheatStack.size() - 1)).name : null);
        tv = (TextView)view.findViewById(ViewIds.cheatDescription);
        // When no set matches, the row falls back to this category's description.
        tv.setText(set != null ? set.description : category.description);

        // Arrow or checkbox
        if (set == null || (set.folder.equals(cheatopedia.rootOrigin) &&
                            set.children.size() <= 0)) {
            // A row gets a checkbox when its name has no matching set, or when the set comes from
            // the rootOrigin folder and has no children; any other set gets the arrow.
            CheckBox cb = (CheckBox)view.findViewById(ViewIds.cheatCheckBox);
            ImageView im = (ImageView)view.findViewById(ViewIds.cheatArrow);
            im.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);

            size = cheatopedia.cheatStack.size();
            CheatCategory cat = cheatopedia.findCheatSet(elem, size > 0 ?
                                                        ((CheatCategory)cheatopedia.cheatStack.get(cheatopedia.cheatStack.size() - 1)).name : null);
            if (cat == null) {
                // The old listener is removed before setChecked, so clearing a recycled checkbox
                // doesn't write false into the category it was bound to before.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(false);
            } else {
                cb.setOnCheckedChangeListener(new CheckChangeListener(this, cat));
                cb.setChecked(cat.selected);
            }
        } else {
            CheckBox cb = (CheckBox)view.findViewById(ViewIds.cheatCheckBox);
            ImageView im = (ImageView)view.findViewById(ViewIds.cheatArrow);
            cb.setVisibility(View.GONE);
            im.setImageDrawable(cheatopedia.getResources().getDrawable(DrawableIds.cheatArrow));
            im.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
