/*
 * Models one entry of the file chooser, built from a local File, a Dropbox entry or given values.
 * It supplies the texts, icon, section key and companion-file flags that the list adapter shows,
 * computing labels, info and flags lazily and caching them in fields. Thumbnails come from cached
 * ".png" or ".box" images; when none exists and box art is enabled, applyIcon queues a request
 * whose ThumbnailHandler later swaps a rebuilt item into the list.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileItem implements Comparable
{
	final FileChooser chooser;

	private String name, title, info, displayPath;
	String path;
	private long size, modified;
	private int iconRes, flags;
	private boolean fromDropbox;
	boolean isDir;
	Drawable icon;
	/**
	 * Holds one of ThumbNotLoaded, ThumbNotNeeded or ThumbLoaded; only ThumbNotLoaded lets
	 * applyIcon request box art.
	 */
	int thumbState;
	int entryType; // 1 marks the ".." row (FileChooser.addSpecialEntries); nothing reads it

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");

	public FileItem(FileChooser chooser, File file)
	{
		this.chooser = chooser;
		path = file.getAbsolutePath();
		name = file.getName();
		size = file.length();
		modified = file.lastModified();
		icon = null;
		iconRes = 0;
		displayPath = null;
		title = info = null;
		isDir = file.isDirectory();
		fromDropbox = false;
		// Regular files that are not archives start as needing a thumbnail; directories and
		// archives never ask for one.
		thumbState = (path!=null && !isDir && !FileChooser.isZipName(name)) ? ThumbNotLoaded : ThumbNotNeeded;
		flags = 0;

		if(!isDir)
		{
			// The first rule whose pattern matches the whole file name picks the icon; with no
			// match iconRes stays 0 and icon stays null.
			for(FileTypeRule rule : chooser.fileTypeRules)
				if(rule.pattern.matcher(name).matches())
				{
					iconRes = rule.iconRes;
					break;
				}
		}
		else
			iconRes = DrawableIds.folder;

		if(iconRes != 0)
			icon = chooser.getResources().getDrawable(iconRes);

		if(chooser.showRealNames && path!=null && !isDir)
		{
			// The real name is looked up from the ROM title. The local variable shadows the field,
			// and when the lookup gives null the file name is kept.
			title = getTitle();
			String title = AppInfo.lookupName(chooser.getApplicationContext(), this.title);
			if(title == null)
				title = name;
			name = title;
		}
	}

	public FileItem(FileChooser chooser, String name, String displayPath, String fullPath, Drawable icon)
	{
		this.chooser = chooser;
		this.name = name;
		this.displayPath = displayPath;
		path = fullPath;
		this.icon = icon;
		iconRes = 0;
		title = info = null;
		isDir = false;
		fromDropbox = false;
		thumbState = (path!=null && !isDir && !FileChooser.isZipName(path)) ? ThumbNotLoaded : ThumbNotNeeded;
		flags = 0;
		size = modified = 0;
	}

	public FileItem(FileChooser chooser, DropboxAPI.Entry entry)
	{
		this.chooser = chooser;
		// Dropbox files map to a path in the app's cache directory named after the remote file,
		// and never request thumbnails.
		path = chooser.getCacheDir().getAbsolutePath() + '/' + entry.fileName();
		name = entry.fileName();
		size = entry.bytes;
		modified = 0;
		icon = null;
		iconRes = 0;
		displayPath = null;
		title = info = null;
		isDir = entry.isDir;
		fromDropbox = true;
		thumbState = ThumbNotNeeded;
		flags = 0;

		// Dropbox writes its dates with English day and month names, whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		try { modified = format.parse(entry.modified).getTime(); } catch(Exception e) { modified = 0; }

		if(!isDir)
		{
			for(FileTypeRule rule : chooser.fileTypeRules)
				if(rule.pattern.matcher(name).matches())
				{
					iconRes = rule.iconRes;
					break;
				}
		}
		else
			iconRes = DrawableIds.folder;

		if(iconRes != 0)
			icon = chooser.getResources().getDrawable(iconRes);
	}

	public final String getName() { return name; }
	public final String getPath() { return path; }
	public final int getIconRes() { return iconRes; }

	public final int compareTo(Object other)
	{
		FileItem o = (FileItem)other;
		if(name != null)
			return chooser.sortByDate ? (modified<o.modified ? 1 : modified>o.modified ? -1 : 0) : name.compareToIgnoreCase(o.name);
		throw new IllegalArgumentException();
	}

	public final boolean isDir() { return isDir; }
	public final void markAsDirectory() { isDir = true; }
	public final boolean isFromDropbox() { return fromDropbox; }

	@SuppressWarnings("deprecation")
	public final void applyIcon(ImageView view, Drawable drawable)
	{
		final int width, height;
		if(drawable != null)
		{
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setBackgroundResource(chooser.tiles ? 0 : DrawableIds.thumbFrame);
			if(chooser.gridMode)
			{
				// Grid thumbnails are 160 dp wide, rounded. At density 2 that is 320 px, and a
				// 256x224 image then gets height 320*224/256 = 280.
				width = (int)(160 * chooser.getResources().getDisplayMetrics().density + 0.5f);
				height = drawable.getIntrinsicWidth() > 0 ? width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() : 0;
			}
			else
			{
				Display display = chooser.getWindowManager().getDefaultDisplay();
				int w = display.getWidth();
				int h = display.getHeight();
				// List thumbnails take a third of the shorter screen side, at least 160 px; a
				// 1080x1920 display gives 360.
				int thumbWidth = w<h ? w/3 : h/3;
				if(thumbWidth <= 160)
					thumbWidth = 160;
				width = thumbWidth;
				height = drawable.getIntrinsicWidth() > 0 ? thumbWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() : 0;
			}
		}
		else
		{
			view.setScaleType(ImageView.ScaleType.CENTER);
			view.setBackgroundResource(0);
			if(chooser.getBoxArt && thumbState == ThumbNotLoaded)
				requestThumbnail();
			drawable = icon;
			width = drawable!=null ? drawable.getIntrinsicWidth()*2 : 0;
			height = drawable!=null ? drawable.getIntrinsicHeight()*2 : 0;
		}
		view.setMinimumWidth(width);
		view.setMinimumHeight(height);
		view.setImageDrawable(drawable);
	}

	public final String getTitle()
	{
		if(title == null && !isDir && path != null)
			title = AppInfo.getRomName(path);
		return title;
	}

	public final String getDisplayPath()
	{
		if(displayPath == null)
			displayPath = path!=null ? new DisplayPath(path).toString() : "";
		return displayPath;
	}

	public final String getInfo()
	{
		if(info == null)
			if(isDir)
				info = chooser.getString(StringIds.folder);
			else if(size <= 0)
				info = "";
			else
				info =
					(size >= 1048576
						? String.format("%.2f", size/(1024d*1024d)) + "MB"
						: size > 1024
							? String.format("%.2f", size/1024d) + "kB"
							: String.format("%d", size) + " bytes")
				+ " (" + DateFormat.getDateInstance().format(new Date(modified)) + ")";
		return info;
	}

	public final void resetFlags()
	{
		// Clears the computed marker, so the next getFlags call checks the companion files again.
		flags = 0;
	}

	// Bit 0x10000 marks the flags as computed, the lower bits tell which companion files exist
	public final int getFlags()
	{
		if((flags&0x10000) == 0)
			if(path != null && !isDir && !FileChooser.isZipName(path))
			{
				// Strips the last extension, so "/roms/game.gba" gives "/roms/game" for the save,
				// cheat, patch, link and palette files; music and image files keep the full name.
				String shortPath = path.replaceFirst("\\.[^\\.]*$", "");
				// A ".png" or a ".box" image each sets 64, and 8 marks files modified after the
				// chooser's lastTime.
				flags = (
					0x10000 |
					(chooser.appHelper.getCachedFile(path + ".mid").exists() ? 16 : 0) |
					(chooser.appHelper.getCachedFile(path + ".png").exists() ? 64 : 0) |
					(chooser.appHelper.getCachedFile(path + ".box").exists() ? 64 : 0) |
					(chooser.appHelper.getCachedFile(shortPath + ".sav").exists() ? 1 : 0) |
					(chooser.appHelper.getCachedFile(shortPath + ".vba").exists() ? 32 : 0) |
					(chooser.appHelper.getCachedFile(shortPath + ".cht").exists() ? 2 : 0) |
					(chooser.appHelper.getCachedFile(shortPath + ".ips").exists() ? 4 : 0) |
					(chooser.appHelper.getCachedFile(shortPath + ".pal").exists() ? 128 : 0) |
					(modified > chooser.lastTime ? 8 : 0)
				);
			}
			else
				flags = 0x10000;
		// The marker is masked off, so directories and archives report 0.
		return flags & ~0x10000;
	}

	public final String getSectionKey()
	{
		// Directories and unnamed entries fall into "(Folders)". Otherwise the key is the year and
		// month of modification or the uppercased first letter.
		return path!=null && !isDir && name!=null && name.length()>0
			? (chooser.sortByDate ? dateFormat.format(new Date(modified)) : name.substring(0, 1).toUpperCase())
			: "(Folders)";
	}

	// Thumbnail download states
	static final int
		ThumbNotLoaded = 0,
		ThumbNotNeeded = 1,
		ThumbLoaded = 2;

	public final BitmapDrawable getThumbnail()
	{
		// Goes on unless the flags are computed and show no image. Uncomputed flags give 0 or
		// 0x40, and computed flags with bit 64 give 0x10040, all unlike 0x10000.
		if(!isDir && path != null && (flags&0x10040) != 0x10000)
			try
			{
				Context context = chooser.getApplicationContext();
				Resources resources = context.getResources();
				// showBaFirst decides whether a ".box" image is tried before or after the ".png".
				// Box art is skipped for items marked ThumbNotNeeded.
				if(chooser.showBaFirst && thumbState != ThumbNotNeeded)
				{
					File file = chooser.appHelper.getCachedFile(path + ".box");
					if(file.exists())
						return new BitmapDrawable(resources, file.getAbsolutePath());
				}
				File file = chooser.appHelper.getCachedFile(path + ".png");
				if(file.exists())
					return new BitmapDrawable(resources, file.getAbsolutePath());
				if(!chooser.showBaFirst && thumbState != ThumbNotNeeded)
				{
					file = chooser.appHelper.getCachedFile(path + ".box");
					if(file.exists())
						return new BitmapDrawable(resources, file.getAbsolutePath());
				}
			}
			catch(Exception e) { }
		// Any failure while loading is swallowed and yields null, as does having no image.
		return null;
	}

	public final boolean requestThumbnail()
	{
		if(!isDir && path != null && !FileChooser.isZipName(path))
			return chooser.boxArtFetcher.queueBoxArt(path, getTitle(), new ThumbnailHandler(this, this));
		else
		{
			thumbState = ThumbNotNeeded;
			return false;
		}
	}
};
