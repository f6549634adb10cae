/*
 * Works the folder out from the stored path again on every toString call, so nothing is cached.
 */
package com.dalbenor.emulib;

/**
 * The second text line of a file row: the folder holding the file, e.g. "/sdcard/roms/game.sms"
 * gives "/sdcard/roms". A path without a folder gives "", which the list shows as "no path".
 */
final class DisplayPath
{
	private final String path;

	DisplayPath(String path)
	{
		this.path = path;
	}

	public final String toString()
	{
		int slash = path.lastIndexOf('/');
		// A file at the root, e.g. "/game.sms", has its slash at index 0 and gives "/" instead of
		// "".
		return slash > 0 ? path.substring(0, slash) : slash == 0 ? "/" : "";
	}
}
