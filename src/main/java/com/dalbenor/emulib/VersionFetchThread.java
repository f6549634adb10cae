/*
 * Downloads a versions list on a background thread and stores the number found for this package
 * under "GVC" in the preferences. The callback is posted in every case, so it runs even when the
 * download fails, and then sees whatever value was stored earlier.
 */
package com.dalbenor.emulib;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VersionFetchThread extends Thread {
	final AppInfo helper;
	final String packageName;
	final SharedPreferences prefs;
	final Handler handler;
	final Runnable callback;

	VersionFetchThread(AppInfo helper, String packageName, SharedPreferences prefs, Handler handler, Runnable callback) {
		super();
		this.helper = helper;
		this.packageName = packageName;
		this.prefs = prefs;
		this.handler = handler;
		this.callback = callback;
	}

	public final void run() {
		String line;
		Matcher m;
		try {
			URL url = new URL("http://www.emulator-site.example/versions.txt");
			BufferedReader rdr = new BufferedReader(new InputStreamReader(url.openStream()));

			try {
				String delim = packageName;
				// For com.dalbenor.vgba at versionCode 5000 or above, the lookup key gets a
				// ".free" suffix, so that package reads a different line.
				if (delim.equals("com.dalbenor.vgba") && helper.activity.getPackageManager().getPackageInfo(delim, 0).versionCode >= 5000)
					delim += ".free";

				// A line must hold only the key, a colon and digits, with optional spaces, so "
				// com.dalbenor.vgba: 42 " stores 42. A number too large for an int throws, which
				// leaves GVC unchanged.
				Pattern patt = Pattern.compile("\\s*" + delim + ":\\s*(\\d+)\\s*");

				while ((line = rdr.readLine()) != null) {
					m = patt.matcher(line);
					if (m.matches()) {
						int newVersion = Integer.parseInt(m.group(1));
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("GVC", newVersion);
						edit.commit();
						// Only the first matching line counts
						break;
					}
				}
			} finally {
				rdr.close();
			}

		} catch (Exception except) {
			// Eat exceptions
		}
		handler.post(callback);
	}
}
