/*
 * Fills the gallery's shared header with details of the selected item, or with the app name and
 * title count when nothing is selected. Name, path and info come from AppInfo, DisplayPath and
 * FileGallery.describeFile. Each badge icon is shown by checking for a companion file next to the
 * ROM.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

final class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	final FileGallery gallery;
	final ArrayList<String> paths;

	GalleryItemSelectedListener(FileGallery gallery, ArrayList<String> paths)
	{
		this.gallery = gallery;
		this.paths = paths;
	}

	public final void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		TextView nameText = (TextView)gallery.container.findViewById(ViewIds.nameText);
		TextView pathText = (TextView)gallery.container.findViewById(ViewIds.pathText);
		TextView infoText = (TextView)gallery.container.findViewById(ViewIds.infoText);

		String path = gallery.galleryAdapter.getPath(position);
		// When real names are off or no alias is found, the name is the path after its last slash.
		String alias = gallery.showRealNames ? AppInfo.lookupNameForFile(gallery.getApplicationContext(), path) : null;
		nameText.setText(alias==null ? path.replaceAll("^.*/", "") : alias);
		pathText.setText(new DisplayPath(path).toString());
		infoText.setText(FileGallery.describeFile(path));

		// Strips the last extension, so "/roms/game.gba" yields "/roms/game"; save, cheat, patch,
		// link and palette files use that base, while the music file keeps the full path. Unlike
		// FileItem.getFlags, these checks look at the paths directly rather than through the cache
		// helper, and resource 0 clears a badge.
		String shortPath = path.replaceFirst("\\.[^\\.]*$", "");
		((ImageView)gallery.container.findViewById(ViewIds.batteryIcon)).setImageResource(new File(shortPath + ".sav").exists() ? DrawableIds.battery : 0);
		((ImageView)gallery.container.findViewById(ViewIds.cheatIcon)).setImageResource(new File(shortPath + ".cht").exists() ? DrawableIds.cheat : 0);
		((ImageView)gallery.container.findViewById(ViewIds.patchIcon)).setImageResource(new File(shortPath + ".ips").exists() ? DrawableIds.patch : 0);
		((ImageView)gallery.container.findViewById(ViewIds.newIcon)).setImageResource(new File(path).lastModified() > gallery.lastTime ? DrawableIds.newGame : 0);
		((ImageView)gallery.container.findViewById(ViewIds.musicIcon)).setImageResource(new File(path + ".mid").exists() ? DrawableIds.music : 0);
		((ImageView)gallery.container.findViewById(ViewIds.linksIcon)).setImageResource(new File(shortPath + ".vba").exists() ? DrawableIds.links : 0);
		((ImageView)gallery.container.findViewById(ViewIds.colorsIcon)).setImageResource(new File(shortPath + ".pal").exists() ? DrawableIds.colors : 0);
	}

	public final void onNothingSelected(AdapterView parent)
	{
		TextView nameText = (TextView)gallery.container.findViewById(ViewIds.nameText);
		TextView pathText = (TextView)gallery.container.findViewById(ViewIds.pathText);
		TextView infoText = (TextView)gallery.container.findViewById(ViewIds.infoText);

		nameText.setText(gallery.helper.getAppName());
		pathText.setText(null);
		// The count is the size of the path list given at construction.
		infoText.setText(paths.size() + " titles");
		((ImageView)gallery.container.findViewById(ViewIds.batteryIcon)).setImageResource(0);
		((ImageView)gallery.container.findViewById(ViewIds.cheatIcon)).setImageResource(0);
		((ImageView)gallery.container.findViewById(ViewIds.patchIcon)).setImageResource(0);
		((ImageView)gallery.container.findViewById(ViewIds.newIcon)).setImageResource(0);
		((ImageView)gallery.container.findViewById(ViewIds.musicIcon)).setImageResource(0);
		((ImageView)gallery.container.findViewById(ViewIds.linksIcon)).setImageResource(0);
		((ImageView)gallery.container.findViewById(ViewIds.colorsIcon)).setImageResource(0);
	}
}
