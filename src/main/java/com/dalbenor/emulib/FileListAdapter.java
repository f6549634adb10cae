/*
 * Adapts a list of FileItem rows for a list or grid and provides fast-scroll sections. The
 * constructor maps each section key to the index of its first row and orders the keys by that
 * index, so sections follow the rows' order. removeItem keeps those indices in step with the list,
 * and getView fills each row from the item's lazily computed texts, thumbnail and companion-file
 * flags.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class FileListAdapter extends ArrayAdapter implements SectionIndexer
{
	final FileChooser chooser;
	HashMap sectionIndex;
	private String[] sections;
	private Context context;
	private int layoutRes;
	private List items;

	public FileListAdapter(FileChooser chooser, Context context, int layoutRes, List items)
	{
		super(context, layoutRes, items);
		this.chooser = chooser;
		this.context = context;
		this.layoutRes = layoutRes;
		this.items = items;

		sectionIndex = new HashMap();
		int index = 0;
		for(Object o : this.items)
		{
			String section = ((FileItem)o).getSectionKey();
			// Only the first row with each key is recorded; the later sort by these indices puts
			// the sections in list order.
			if(!sectionIndex.containsKey(section))
				sectionIndex.put(section, index);
			index++;
		}
		sections = (String[])sectionIndex.keySet().toArray(new String[0]);
		Arrays.sort(sections, new SectionComparator(this, chooser));
	}

	public final FileItem getItemAt(int position)
	{
		return (FileItem)items.get(position);
	}

	public final List getItems()
	{
		return items;
	}

	public final boolean setItemAt(int position, FileItem newItem)
	{
		if(position < 0 || position >= items.size())
			return false;
		items.set(position, newItem);
		notifyDataSetChanged();
		return true;
	}

	public final boolean replaceItem(FileItem oldItem, FileItem newItem)
	{
		int index = 0;
		for(Object item : items)
		{
			// Matches by identity, not equals, so only the exact instance is replaced.
			if(item == oldItem)
				return setItemAt(index, newItem);
			index++;
		}
		return false;
	}

	public final boolean removeItem(int position)
	{
		if(position < 0 || position >= items.size())
			return false;
		items.remove(position);
		// Sections that start after the removed row now start one row earlier.
		for(Object key : sectionIndex.keySet())
			if((Integer)sectionIndex.get(key) > position)
				sectionIndex.put(key, (Integer)sectionIndex.get(key) - 1);
		notifyDataSetChanged();
		return true;
	}

	public final Object getItem(int position)
	{
		return getItemAt(position);
	}

	public final int getPositionForSection(int section)
	{
		// Out-of-range section numbers are clamped to the first or last section, and a key without
		// an index gives row 0.
		if(section < 0)
			section = 0;
		else if(section >= sections.length)
			section = sections.length - 1;
		Integer position = (Integer)sectionIndex.get(sections[section]);
		return position!=null ? position : 0;
	}

	public final int getSectionForPosition(int position)
	{
		if(position < 0)
			position = 0;
		else if(position >= items.size())
			position = items.size() - 1;

		// A key that is not found yields its insertion point from the negative result, so -3
		// becomes 2; that point is then clamped to the last section.
		int pos = Arrays.binarySearch(sections, ((FileItem)items.get(position)).getSectionKey());
		if(pos < 0)
			pos = -(pos+1);
		if(pos >= 0)
		{
			if(pos >= sections.length)
				pos = sections.length - 1;
		}
		else
			pos = 0;

		return pos;
	}

	public final Object[] getSections()
	{
		return sections;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		final FileItem item = (FileItem)items.get(position);
		View view = convertView;
		// A recycled view that is the chooser's toolbar layout is not reused; a fresh row is
		// inflated instead.
		if(view == null || view == chooser.toolBarLayout)
			view = LayoutInflater.from(context).inflate(layoutRes, null);
		// In plain list mode odd rows get a translucent dark background to stripe the list, while
		// tiles and grid keep none.
		view.setBackgroundColor(chooser.tiles||chooser.gridMode||(position&1)==0 ? 0 : 0x40000000);

		if(item != null)
		{
			TextView nameText = (TextView)view.findViewById(ViewIds.nameText);
			TextView pathText = (TextView)view.findViewById(ViewIds.pathText);
			TextView infoText = (TextView)view.findViewById(ViewIds.infoText);
			ImageView imageView = (ImageView)view.findViewById(ViewIds.thumbImage);

			String path = item.getDisplayPath();
			String size = item.getInfo();
			// An item without a display path shows its info in the path line, and directories show
			// no info text.
			if(path.length() == 0)
			{
				path = size;
				size = "";
			}
			else
			if(item.isDir())
				size = "";

			if(nameText != null)
				nameText.setText(item.getName());
			if(pathText != null)
				pathText.setText(path);
			if(infoText != null)
				infoText.setText(size);
			if(imageView != null)
			{
				BitmapDrawable bitmap = item.getThumbnail();
				item.applyIcon(imageView, bitmap);
			}

			// Each flag bit drives one badge: 1 save, 2 cheat, 4 patch, 8 new, 16 music, 32 link,
			// 128 palette. Resource 0 clears a badge.
			int flags = item.getFlags();
			((ImageView)view.findViewById(ViewIds.batteryIcon)).setImageResource((flags&1)!=0 ? DrawableIds.battery : 0);
			((ImageView)view.findViewById(ViewIds.cheatIcon)).setImageResource((flags&2)!=0 ? DrawableIds.cheat : 0);
			((ImageView)view.findViewById(ViewIds.patchIcon)).setImageResource((flags&4)!=0 ? DrawableIds.patch : 0);
			((ImageView)view.findViewById(ViewIds.newIcon)).setImageResource((flags&8)!=0 ? DrawableIds.newGame : 0);
			((ImageView)view.findViewById(ViewIds.musicIcon)).setImageResource((flags&16)!=0 ? DrawableIds.music : 0);
			((ImageView)view.findViewById(ViewIds.linksIcon)).setImageResource((flags&32)!=0 ? DrawableIds.links : 0);
			((ImageView)view.findViewById(ViewIds.colorsIcon)).setImageResource((flags&128)!=0 ? DrawableIds.colors : 0);
		}
		return view;
	}
}
