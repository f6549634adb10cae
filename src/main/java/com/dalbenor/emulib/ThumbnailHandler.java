/*
 * Runs on the thread that created it. It marks the item's thumbnail as loaded and, for a non-null
 * result, deletes the cached ".png" and swaps a FileItem rebuilt from the path into the list.
 */
package com.dalbenor.emulib;

import android.os.Handler;
import android.os.Message;

import java.io.File;

final class ThumbnailHandler extends Handler
{
	final FileItem item;
	final FileItem target;

	ThumbnailHandler(FileItem item, FileItem target)
	{
		this.item = item;
		this.target = target;
	}

	public final void handleMessage(Message msg)
	{
		item.thumbState = FileItem.ThumbLoaded;
		if(msg.obj != null && item.chooser.fileListAdapter != null)
		{
			File oldFile = item.chooser.appHelper.getCachedFile(item.path + ".png");
			oldFile.delete();
			item.chooser.fileListAdapter.replaceItem(target, new FileItem(item.chooser, new File(item.path)));
		}
	}
}
