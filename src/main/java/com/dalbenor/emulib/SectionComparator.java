/*
 * Orders section keys by the index of their first row in the adapter, so "B" starting at row 0
 * comes before "A" starting at row 5.
 */
package com.dalbenor.emulib;

import java.util.Comparator;

final class SectionComparator implements Comparator
{
	final FileListAdapter adapter;
	final FileChooser chooser;

	SectionComparator(FileListAdapter adapter, FileChooser chooser)
	{
		this.adapter = adapter;
		this.chooser = chooser;
	}

	public final int compare(Object lhs, Object rhs)
	{
		int diff = ((Integer)adapter.sectionIndex.get(lhs)).intValue() - ((Integer)adapter.sectionIndex.get(rhs)).intValue();
		return diff < 0 ? -1 : diff > 0 ? 1 : 0;
	}
}
