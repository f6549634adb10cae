package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/**
 * Returns the tapped title as a file URI and closes the gallery.
 */
final class GalleryItemClickListener implements AdapterView.OnItemClickListener
{
	final FileGallery gallery;

	GalleryItemClickListener(FileGallery gallery)
	{
		this.gallery = gallery;
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		String path = gallery.galleryAdapter.getPath(position);
		gallery.setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + path)));
		gallery.finish();
	}
};
