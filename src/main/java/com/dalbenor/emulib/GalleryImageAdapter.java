/*
 * Supplies the cover-flow gallery with one image per ROM path, read from the helper's cache as a
 * ".box" or ".png" image. Positions double as item ids, and getPath exposes the path to the click
 * and selection listeners.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public final class GalleryImageAdapter extends BaseAdapter
{
	final FileGallery gallery;
	private Context context;
	private ArrayList paths;

	public GalleryImageAdapter(FileGallery gallery, Context context, ArrayList paths)
	{
		this.gallery = gallery;
		this.context = context;
		this.paths = paths;
	}

	public final String getPath(int position)
	{
		return (String)paths.get(position);
	}

	public final int getCount()
	{
		return paths.size();
	}

	public final Object getItem(int position)
	{
		return getPath(position);
	}

	public final long getItemId(int position)
	{
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Views are built once at 130x130 and then recycled, but the bitmap is decoded again on
		// every call.
		if(view == null)
		{
			ImageView image = new ImageView(context);
			image.setLayoutParams(new Gallery.LayoutParams(130, 130));
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view = image;
		}
		File thumbFile;
		// showBAFirst picks which image is tried first; when that file is missing, the other one
		// is used.
		if(gallery.showBAFirst)
			thumbFile = gallery.helper.getCachedFile((String)paths.get(position) + ".box");
		else
			thumbFile = gallery.helper.getCachedFile((String)paths.get(position) + ".png");
		if(!thumbFile.exists())
		{
			if(!gallery.showBAFirst)
				thumbFile = gallery.helper.getCachedFile((String)paths.get(position) + ".box");
			else
				thumbFile = gallery.helper.getCachedFile((String)paths.get(position) + ".png");
		}
		((ImageView)view).setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
		((BitmapDrawable)((ImageView)view).getDrawable()).setAntiAlias(true);
		return view;
	}
}
