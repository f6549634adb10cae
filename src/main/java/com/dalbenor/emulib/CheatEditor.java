/*
 * Edits a list of cheat codes kept in a text file beside a game file, shown in a list whose last
 * entry is a placeholder row for adding a new cheat. Subclasses supply the cheat format through
 * parseCheat, cheatPattern, isCheatLine and cheatExtension, which here return null, null, false
 * and ".cht". onCreate derives the cheat file path from the VIEW intent and loads it. Buttons,
 * dialogs and menu items then change the cheats list in place and refresh the adapter. saveCheats
 * writes the list back and sets the activity result.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheatEditor extends ListActivity {

	/**
	 * Holds Item objects whose last element is the add-cheat placeholder, which is why bounds
	 * below use size() - 1.
	 */
	protected ArrayList cheats;
	protected CheatAdapter adapter;
	private String cheatFilePath;
	private AppInfo storage;

	/**
	 * Parses all cheats found in the text and inserts them at the given
	 * position. Returns the number of cheats added.
	 */
	static int addCheats(CheatEditor editor, int position, String text) {
		int added = 0;
		Pattern p = editor.cheatPattern();
		Matcher m;
		// Without a pattern, nothing is parsed and 0 is returned.
		if (p != null) {
			m = p.matcher(text + " ");
		} else {
			m = null;
		}
		if (m != null) {
			added = 0;
			while (m.find()) {
				// Each match has its whitespace runs collapsed to single spaces and is trimmed
				// before parsing.
				Item cheat = editor.parseCheat(m.group(0)
						.replaceAll("\\s+", " ").replaceAll("^\\s+", "")
						.replaceAll("\\s+$", ""));
				// Only ready cheats are kept, inserted one after another from position, so for
				// position 3 two cheats land at 3 and 4.
				if (cheat.isReady()) {
					editor.cheats.add(position + added, cheat);
					added++;
				}
			}
			if (added > 0) {
				editor.adapter.notifyDataSetChanged();
			}
		}
		return added;
	}

	/**
	 * Shows a dialog for adding new cheat
	 */

	private void showAddDialog(int position) {
		// @formatter:off
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		EditText input = new EditText(this);
		input.setText("");
		input.setSingleLine(true);
		alert.setTitle(getString(StringIds.cheatDialogTitle));
		alert.setView(input);
		// @formatter:on
		alert.setPositiveButton("Ok", new CheatAddListener(this, position,
				input));
		alert.setNegativeButton("Cancel", new CheatAddCancelListener(this));
		alert.show();
	}

	private void saveCheats(String filePath, ArrayList cheats) {
		// RESULT_OK is set up front and turned back into RESULT_CANCELED only if writing fails.
		this.setResult(RESULT_OK);
		// A size below 2 means only the placeholder is left, so the file is removed instead of
		// written.
		if (cheats.size() < 2) {
			// Delete file if there is no cheats left
			AppInfo.getCachedFile(filePath).delete();
		} else {
			try {
				FileWriter fstream;
				try {
					fstream = new FileWriter(filePath);
				} catch (FileNotFoundException ex) {
					// Fall back to the alternative storage path
					fstream = new FileWriter(AppInfo.getStoragePath(filePath));
				}
				BufferedWriter w = new BufferedWriter(fstream);
				try {
					for (Iterator iter = cheats.iterator(); iter.hasNext();) {
						Item aCheat = (Item) iter.next();
						// Items that are not ready are skipped, so the file can hold fewer lines
						// than the count in the message.
						if (aCheat.isReady()) {
							w.write(aCheat.toString());
							w.newLine();
						}
					}
				} finally {
					w.close();
				}
				// XXX becomes the cheat count without the placeholder, and YYY becomes the path.
				Toast
						.makeText(
								getApplicationContext(),
								getString(StringIds.cheatsSavedMessage).replace(
										"XXX", new Integer(cheats.size() - 1)
												.toString()).replace("YYY",
										filePath), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				this.setResult(RESULT_CANCELED);
				Toast.makeText(getApplicationContext(), "Failed saving " + filePath + ": " + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected Item parseCheat(String line) {
		return null;
	}

	private ArrayList loadCheats(String filePath) {
		ArrayList cheats = new ArrayList();
		// Any read error is swallowed: cheats parsed before it stay, and a missing file gives an
		// empty list.
		try {
			BufferedReader r = new BufferedReader(new FileReader(
					AppInfo.getCachedFile(filePath)));
			String line;
			try {
				while ((line = r.readLine()) != null) {
					// Lines rejected by isCheatLine are dropped, and each accepted line is stored
					// as parseCheat returns it.
					if (isCheatLine(line)) {
						cheats.add(parseCheat(line));
					}
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
		}
		return cheats;
	}

	private void reloadCheats() {
		// Rebuilds the list and a fresh adapter from the file, which drops any unsaved edits.
		cheats = loadCheats(cheatFilePath);
		cheats.add(parseCheat(getString(StringIds.addCheatLabel))); // Add "add cheat" button
		adapter = new CheatAdapter(this, this,
				LayoutIds.cheatItem, cheats);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public void OnBtnDelete(View v) {
		ListView list = getListView();
		// The button's parent is the row view, whose list position is the cheat index.
		int position = list.getPositionForView((View) v.getParent());
		// The placeholder row cannot be deleted.
		if (position < cheats.size() - 1) {
			cheats.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	public void OnBtnDown(View v) {
		ListView list = getListView();
		int position = list.getPositionForView((View) v.getParent());
		// Stops at the last real cheat: with three cheats and the placeholder, size is 4, so only
		// positions 0 and 1 move down.
		if (position < cheats.size() - 2) {
			Item item = (Item) cheats.get(position);
			cheats.remove(position);
			cheats.add(position + 1, item);
			adapter.notifyDataSetChanged();
		}
	}

	public void OnBtnUp(View v) {
		ListView list = getListView();
		int position = list.getPositionForView((View) v.getParent());
		// Position 0 cannot move up, and the placeholder never moves.
		if (position > 0 && position < cheats.size() - 1) {
			Item item = (Item) cheats.get(position);
			cheats.remove(position);
			cheats.add(position - 1, item);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets the existing list view again as the content after a configuration change that this
		// activity handles itself.
		this.setContentView(this.getListView()); // Re-attach the list view as content
	}

	protected String cheatExtension() {
		return ".cht";
	}

	protected Pattern cheatPattern() {
		return null;
	}

	protected boolean isCheatLine(String line) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result stays cancelled unless saveCheats later succeeds.
		this.setResult(RESULT_CANCELED);

		storage = new AppInfo(this);

		// Get path to cheat file
		cheatFilePath = null;

		// Take the path from a VIEW intent
		if (getIntent().getAction().equals(Intent.ACTION_VIEW))
			cheatFilePath = getIntent().getData().getPath();

		// With no file path there is nothing to edit, so the activity closes.
		if (cheatFilePath == null) {
			finish();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}

			SharedPreferences settings = storage.getPrefs();
			if (AppInfo.isTelevision()) {
				// On TVs apply overscan settings
				boolean addOverscan = settings.getBoolean("AddOverscan", true);
				AppInfo.setFullscreenPadding(this, addOverscan);
			}

			// The disclaimer appears on the first four launches, while the stored count runs from
			// 0 to 3.
			int runCount = settings.getInt("CheatsRunCount", 0);
			if (runCount < 4) {
				// Display disclaimer
				AppInfo.showMessageDialog(this, "Disclaimer", 
					getString(StringIds.disclaimerText).replace("XXX",
						"http://emulators.example/EmuAndroid"),
					getString(StringIds.okLabel));
					
				SharedPreferences.Editor ed = settings.edit();
				ed.putInt("CheatsRunCount", runCount + 1);
				ed.commit();
			}
			
			// Replaces the last extension with cheatExtension, or appends it when there is none:
			// with the default, game.nes and game both become game.cht.
			Pattern p = Pattern.compile("\\.\\w+?$", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(cheatFilePath);
			cheatFilePath = m.find(0) ? m.replaceAll(cheatExtension()) : cheatFilePath
					+ cheatExtension();

			reloadCheats();

			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_TOUCHSCREEN))
				Toast
						.makeText(this,
								getString(StringIds.noTouchscreenMessage),
								Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.cheatMenu, menu);
		// One item of the shared menu is hidden here.
		menu.findItem(ViewIds.menuItemToHide).setVisible(false);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		storage.endTracking();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		switch (keyCode) {
		// Back saves, then falls through to default so the normal back handling runs and res takes
		// its result.
		case KeyEvent.KEYCODE_BACK:
			saveCheats(cheatFilePath, cheats);
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		// Button X saves and closes, and button Y reloads from the file, discarding edits; both
		// report the key as handled.
		case KeyEvent.KEYCODE_BUTTON_X:
			saveCheats(cheatFilePath, cheats);
			finish();
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			reloadCheats();
			break;
		}
		return res;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A real cheat opens an edit dialog prefilled with its text, while the placeholder opens
		// the add dialog, inserting before itself at size() - 1.
		if (position < cheats.size() - 1) {
			// Launch dialog
			Item cheat = adapter.getCheat(position);
			// @formatter:off
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			EditText input = new EditText(this);
			input.setText(cheat.toString());
			input.setSingleLine(true);
			alert.setTitle(getString(StringIds.cheatDialogTitle));
			alert.setView(input);
			// @formatter:on
			alert.setPositiveButton("Ok", new CheatSaveListener(this, input,
					cheat, position));
			alert.setNegativeButton("Cancel", new CheatRemoveListener(this,
					position));
			alert.show();
		} else {
			showAddDialog(cheats.size() - 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean res = true;
		int id = item.getItemId();
		// The action bar's home button closes without saving, leaving the result as last set.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (id == android.R.id.home)) {
			this.finish();
		} else {
			if (id == ViewIds.saveAndExit) {
				saveCheats(cheatFilePath, cheats);
				finish();
			} else if (id == ViewIds.addCheat) {
				showAddDialog(cheats.size() - 1);
			} else if (id == ViewIds.reloadItem) {
				// Same steps as reloadCheats, so unsaved edits are lost.
				cheats = loadCheats(cheatFilePath);
				cheats.add(parseCheat(getString(StringIds.addCheatLabel))); // Add "add cheat" button
				adapter = new CheatAdapter(this, this,
						LayoutIds.cheatItem, cheats);
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				res = super.onOptionsItemSelected(item);
			}
		}
		return res;
	}

}
