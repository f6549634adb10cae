/*
 * Activity that lists save states shared online for the game whose path arrives in a VIEW intent,
 * and lets the user upload the local state or load a shared one. loadStates and downloadState each
 * show a non-cancelable spinner and hand the work to a background thread together with a
 * completion object. listRemote does the blocking network exchange. In the list, row 0 stands for
 * a new upload and every other row offers to load that entry.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateExchange extends ListActivity {
	boolean whiteTheme;
	AppInfo helper;
	String path;
	/**
	 * onListItemClick reads this only at positions above 0, since row 0 has no entry.
	 */
	ArrayList states;
	ExchangeAdapter adapter;
	/**
	 * Cached state and screenshot files for the current game, set by listRemote before it reads
	 * them.
	 */
	File stateFile;
	File screenFile;

	/**
	 * Posts a list request for the game's id and parses the reply. With a non-null stateName, the
	 * cached state and screenshot are read and sent as Base64 along with that name. Returns null
	 * when the path has no id or on any failure, including a timeout or a key or date too large to
	 * parse. Otherwise the list begins with a key-0 entry that has no name.
	 */
	final ArrayList listRemote(String stateName, String path) {
		InputStream inStream = null;
		OutputStream outStream = null;
		ArrayList list = null;

		try {
			list = new ArrayList();
			list.add(new ExchangeEntry(0, null, 0));

			String id = AppInfo.getRomName(path);
			if (id != null) {
				// Example of the name given to getCachedFile: "/roms/game.gba" gives
				// "/roms/game.sta", while "/a.b/game" has no dot in its last segment and gives
				// "/a.b/game.sta". The screenshot name keeps the extension, as in
				// "/roms/game.gba.png".
				stateFile = AppInfo.getCachedFile(path.matches("^.*\\.[^/\\.]*$") ? path.replaceAll("\\.[^/\\.]*$", ".sta") : path + ".sta");
				screenFile = AppInfo.getCachedFile(path + ".png");
				byte[] state = stateName == null ? null : readFile(stateFile);
				byte[] screen = (state == null ? null : readFile(screenFile));
				// The state and screenshot are sent only as a pair; if either is missing or empty,
				// neither is sent.
				if (screen == null)
					state = null;

				HttpURLConnection conn = (HttpURLConnection) (new URL("http://www.emulator-site.example/exchange/")).openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				Uri.Builder bld = new Uri.Builder();
				bld.appendQueryParameter("action", "list");
				bld.appendQueryParameter("id", id);
				bld.appendQueryParameter("name", stateName == null ? "" : stateName);
				if (state != null)
					bld.appendQueryParameter("state", Base64.encodeToString(state, Base64.DEFAULT));
				if (screen != null)
					bld.appendQueryParameter("screen", Base64.encodeToString(screen, Base64.DEFAULT));

				outStream = conn.getOutputStream();
				BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
				wr.write(bld.build().getEncodedQuery());
				wr.flush();
				wr.close();
				outStream.close();
				outStream = null;

				conn.connect();
				inStream = conn.getInputStream();
				String line;
				BufferedReader rdr = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
				// One reply line may hold several entries, and each match adds one entry in reply
				// order.
				Pattern patt = Pattern.compile("<key>(\\d+)</key><name>(.+)</name><date>(\\d+)</date>");
				Matcher m;

				while ((line = rdr.readLine()) != null) {
					m = patt.matcher(line);
					while (m.find())
						list.add(new ExchangeEntry(Integer.parseInt(m.group(1)), m.group(2), Long.parseLong(m.group(3))));
				}
			} else {
				// No ROM id, no list
				list = null;
			}

		} catch (Exception except) {
			// A failed exchange yields no list
			list = null;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception except) {
					// Eat exceptions
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception except) {
					// Eat exceptions
				}
			}
		}

		return list;
	}

	/**
	 * The handler is created on the calling thread, so that thread needs a Looper. The
	 * StateSaveTask built here holds the entry and the spinner.
	 */
	static void downloadState(StateExchange exchange, ExchangeEntry entry) {
		final ProgressDialog prog = new ProgressDialog(exchange);
		prog.setCancelable(false);
		prog.setMessage(exchange.getString(StringIds.loadingState));
		prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		prog.show();
		final Handler handler = new Handler();
		StateSaveTask done = new StateSaveTask(exchange, entry, prog);
		(new StateFetchThread(exchange, entry, handler, done)).start();
	}

	static void requestStates(StateExchange exchange, String stateName) {
		exchange.loadStates(stateName);
	}

	/**
	 * A null stateName only fetches the list and shows the loading message; a name shows the
	 * sending message instead.
	 */
	private void loadStates(String stateName) {
		final ProgressDialog prog = new ProgressDialog(this);
		prog.setCancelable(false);
		prog.setMessage(getString(stateName == null ? StringIds.loadingList : StringIds.sendingState));
		prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		prog.show();
		final Handler handler = new Handler();
		(new StateLoadThread(this, stateName, handler, new ShowListRunnable(this, prog))).start();
	}

	/**
	 * Returns the whole file from a single read. It returns null when the file is missing, empty
	 * or unreadable, or when that read returns fewer bytes than the file length.
	 */
	private static byte[] readFile(File fi) {
		byte[] contents = null;
		try {
			int fileLen = (int) fi.length();

			if (fileLen > 0) {
				byte[] fileData = new byte[fileLen]; 
				BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(fi));
				if (inStream.read(fileData, 0, fileLen) == fileLen)
					contents = fileData;
				inStream.close();
			}
		} catch (Exception except) {
			// Eat
		}
		return contents;
	}

	public void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);
		setContentView(this.getListView());
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new AppInfo(this);

		path = null;
		states = null;
		adapter = null;
		screenFile = null;
		stateFile = null;

		SharedPreferences prefs = helper.getPrefs();
		whiteTheme = prefs.getBoolean("WhiteUI", true);

		// Cancelled is set up front as the result for any exit that sets no other.
		setResult(Activity.RESULT_CANCELED);

		// Only a VIEW intent supplies the path; any other action leaves it null, and the activity
		// finishes.
		if (getIntent().getAction().equals(Intent.ACTION_VIEW))
			path = getIntent().getData().getPath();

		if (path == null) {
			finish();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.getActionBar().setDisplayHomeAsUpEnabled(true);

			if (AppInfo.isTelevision())
				AppInfo.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));

			ListView view = getListView();

			// The divider fades from fully transparent to opaque grey, since the first colour has
			// a zero alpha byte.
			Drawable uiDiv = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x808080, 0xFF808080});
			view.setBackgroundResource(whiteTheme ? DrawableIds.backgroundLight : DrawableIds.backgroundDark);
			view.setDivider(uiDiv);
			view.setDividerHeight(2);

			loadStates(null);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		helper.endTracking();
	}

	protected void onListItemClick(ListView parent, View view, int position, long id) {
		super.onListItemClick(parent, view, position, id);

		ExchangeEntry entry = null;
		// Row 0 has no entry and opens the naming dialog for an upload.
		if (position > 0)
			entry = (ExchangeEntry) states.get(position);

		AlertDialog.Builder popupBld = new AlertDialog.Builder(this);
		popupBld.setNegativeButton(getString(StringIds.cancel), new DismissClickListener(this));

		if (entry == null) {
			EditText edit = new EditText(this);
			popupBld.setTitle(getString(StringIds.stateNameTitle));
			popupBld.setMessage(getString(StringIds.stateNameMessage));
			popupBld.setView(edit);
			popupBld.setPositiveButton("Ok", new SaveNameClickListener(this, edit, this));
		} else {
			// Custom builds cannot load shared states. The user is pointed to the package from
			// getDeluxePackage, with XXX in the message replaced by the app name, and no dialog is
			// shown.
			if (AppInfo.isCustomBuild()) {
				helper.rateApp(helper.getDeluxePackage(), getString(StringIds.deluxeFeature).replace("XXX", AppInfo.getAppName()));
				helper.trackPage("ExchStatesBlock");
				return;
			}
			popupBld.setTitle(getString(StringIds.loadStateTitle));
			popupBld.setMessage(getString(StringIds.loadStateMessage));
			popupBld.setPositiveButton("Ok", new StateOverwriteListener(this, entry));
		}

		popupBld.create().show();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
