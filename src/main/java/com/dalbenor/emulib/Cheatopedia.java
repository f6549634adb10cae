package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cheatopedia extends ListActivity
{
	/**
	 * Should return a useful item for the specified cheat code.
	 * This item will be added to the cheat set.
	 */
	protected Item createCheat(String code) { return null; }
	
	/**
	 * Should determine if the string represents a supported cheat code per 
	 * platform content.
	 */
	protected boolean isSupportedCode(String code) { return false; }

	/**
	 * Utility
	 */
	private final Pattern sectionPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * The key is letters only and matched case-insensitively, but the branches in parseCheats
	 * compare it with equals, so "menu" or "CODE" matches the pattern and is then ignored.
	 */
	private final Pattern keyValuePattern = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * The lazy first group stops at the first colon, so "ABC:DEF: Name" splits into "ABC" and
	 * "DEF: Name".
	 */
	private final Pattern codePattern = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Preferences.
	 */
	private AppInfo settings;
	private boolean sortByName;
	private boolean whiteUi;
	
	/**
	 * The currently displayed cheats.
	 */
	private CheatopediaListAdapter adapter;
	
	/**
	 * The currently browsed cheat set path.
	 */
	ArrayList cheatStack;
	
	/**
	 * Origin of the loaded cheat sets.
	 */
	String rootOrigin;
	
	/**
	 * Cached cheat sets.
	 */
	HashMap cheatsByKey;
	
	/**
	 * Calling params.
	 */
	private String intentPath;
	private String cheatFilePath;
	private String lastId;
		
	/**
	 * Extracts the cheats from the open stream. Code entries become cheat
	 * sets of their own and are added to the current set as children.
	 */
	private HashMap parseCheats(InputStream in, String folder)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		HashMap combinedSets = new java.util.HashMap();
		String line;		
		CheatCategory current = null;
		
		try
		{
			// Lines before the first [section] are skipped because current is still null; any
			// exception ends the loop and returns the sets parsed so far.
			while ((line = reader.readLine()) != null)
			{
				Matcher sectionMatcher = sectionPattern.matcher(line);
				if (sectionMatcher.matches())
				{
					// Add new category
					current = new CheatCategory(this, sectionMatcher.group(1), folder);
					// A repeated section name replaces the earlier category, and an included file
					// can replace it as well.
					combinedSets.put(sectionMatcher.group(1), current);
				}
				else
				{
					Matcher keyValueMatcher = keyValuePattern.matcher(line);
					if (current != null && keyValueMatcher.matches())
					{
						if (keyValueMatcher.group(1).equals("Menu"))
							current.children.add(keyValueMatcher.group(2));
						else if (keyValueMatcher.group(1).equals("Note"))
							current.description = keyValueMatcher.group(2);
						else if (keyValueMatcher.group(1).equals("File"))
							current.folder = 
								keyValueMatcher.group(2).replaceAll("^/sdcard/", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
						else if (keyValueMatcher.group(1).equals("ID"))
							current.id = keyValueMatcher.group(2);
						else if (keyValueMatcher.group(1).equals("Include"))
						{
							// An include that cannot be read adds nothing; the sections after it still count.
							HashMap included = readCheats(keyValueMatcher.group(2).replaceAll("^/sdcard/", Environment.getExternalStorageDirectory().getAbsolutePath() + "/"), folder);
							if (included != null)
								combinedSets.putAll(included);
						}
						else if (keyValueMatcher.group(1).equals("Code"))
						{
							Matcher codeKeyValueMatcher = codePattern.matcher(keyValueMatcher.group(2));
							if (codeKeyValueMatcher.matches() && isSupportedCode(codeKeyValueMatcher.group(1)))
							{
								/* 
								 * Add code sets in place 
								 */
								CheatCategory codeSet = 
									new CheatCategory(this, codeKeyValueMatcher.group(2), folder);
								codeSet.add(createCheat(codeKeyValueMatcher.group(1)));
								// Code sets are keyed as "<label> / <section name>", the same form
								// findCheatSet builds from a child name and its parent's name, so
								// equal labels under different sections never collide in the map.
								combinedSets.put(codeKeyValueMatcher.group(2) + " / " + current.name, codeSet);
								current.children.add(codeKeyValueMatcher.group(2));
							}
						}
					}
					else if (current != null && isSupportedCode(line))
						current.add(createCheat(line));
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try { reader.close(); } catch (Exception ex) {}
		}
		
		return combinedSets;
	}
	
	/**
	 * Saves preferences an closes the activity.
	 */
	private void saveAndQuit()
	{
		savePreferences();
		finish();
	}
	
	/**
	 * Saves the selected cheats to the cheat file, one line per cheat.
	 * Also closes the activity.
	 */
	private void saveCheats()
	{
		savePreferences();
		ArrayList selectedSet = null;
		// Walks the stack from the bottom and stops at the first level that has any selected
		// cheats; later levels are not collected.
		for (int i = 0; i < cheatStack.size() && (selectedSet == null || selectedSet.size() == 0); i++)
			selectedSet = ((CheatCategory)cheatStack.get(i)).collectSelected(null);
		if ((cheatFilePath != null) && (selectedSet != null) && (selectedSet.size() > 0))
		{
			Toast.makeText(this, "Saving cheats...", Toast.LENGTH_SHORT).show();
			String path = cheatFilePath;
			// This repeats the size check in the outer condition and is always true here.
			if (selectedSet.size() > 0)
				try 
				{
					FileWriter fwriter;
					try
					{
						fwriter = new FileWriter(path);
					}
					catch (FileNotFoundException err)
					{
						// Try setting an appropriate path based on the storage emulation type
						fwriter = new FileWriter(AppInfo.getStoragePath(path));
					}
					BufferedWriter writer = new BufferedWriter(fwriter);
					try
					{
						for (Item item : (ArrayList<Item>)selectedSet)
						{
							// Only cheats reporting isReady are written; others are dropped silently.
							if (!item.isReady())
								continue;
							writer.write(item.toString());
							writer.newLine();
						}
					}
					finally
					{
						writer.close();
					}
					// RESULT_OK only once the file is written; a failed write leaves RESULT_CANCELED.
					setResult(RESULT_OK);
				}
				catch (Exception ex)
				{
				}
		}
		finish();
	}
	
	/**
	 * Saves named strings for the current path.
	 */
	private void savePreferences()
	{
		SharedPreferences prefs = settings.getPrefs();
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Stored so restoreStack can read back entries CheatSet0..CheatSet(n-1); entries past the
        // new length are left in the preferences but never read.
        prefEditor.putInt("CheatPathLength", cheatStack.size());
        if (lastId != null)
        	prefEditor.putString("CheatLastID", lastId);
        else
        	prefEditor.remove("CheatLastID");
        for (int i = 0; i < cheatStack.size(); i++)
        {
        	CheatCategory tree = (CheatCategory)cheatStack.get(i);
        	prefEditor.putString("CheatSet" + i, tree.name);
        	if (tree.folder != null)
        		prefEditor.putString("CheatOrigin" + i, tree.folder);
        	else
        		prefEditor.remove("CheatOrigin" + i);
        }
        prefEditor.commit();
	}
	
	/**
	 * Restores the saved cheat path if it belongs to the same file, otherwise
	 * starts from the root and loads the cheats for the current file.
	 */
	private void restoreStack()
	{
		SharedPreferences prefs = settings.getPrefs();
		int len = prefs.getInt("CheatPathLength", 0);
		String prevID = prefs.getString("CheatLastID", null);
		// Reset
		cheatStack.clear();	
		String prevFolder = "ROOT.chts";
		// The saved path is reused when no file was opened, or when it was saved for the same file
		// ID. Otherwise browsing restarts at ROOT and that file's set is opened.
		if ((lastId == null) || (prevID != null && prevID.equals(lastId)))
		{
			for (int i = 0; i < len; i++)
			{
				String prevName = prefs.getString("CheatSet" + i, null);
				// An entry with no saved origin inherits the folder of the entry before it,
				// starting from "ROOT.chts".
				String folder = prefs.getString("CheatOrigin" + i, prevFolder);
				if (prevName != null)
				{
					CheatCategory tree = new CheatCategory(this, prevName, folder);
					cheatStack.add(tree);
					prevFolder = folder;
				}
			}
			if (cheatStack.size() == 0)
				loadCheats("ROOT", "ROOT.chts");
			else
			{
				CheatCategory tree = (CheatCategory)cheatStack.get(cheatStack.size() - 1);
				// The top entry is popped because loadCheats pushes it again once it is opened.
				cheatStack.remove(cheatStack.size() - 1);
				loadCheats(tree.name, tree.folder);
			}
		}
		else
		{
			// Start from the root and open the current file's cheats
			cheatStack.add(new CheatCategory(this, "ROOT", "ROOT.chts"));
			// prevFolder is still "ROOT.chts" here, so the file's set is looked up by its ID
			// starting from the root file.
			loadCheats(lastId, prevFolder);
		}
	}
	
	/**
	 * Lookup a cheat item by its id.
	 */
	final CheatCategory findCheatSet(String id, String parentFolder)
	{
		// A code set keyed under its parent section is tried first, then the plain section name.
		CheatCategory set = parentFolder == null ? null : (CheatCategory)cheatsByKey.get(id + " / " + parentFolder);
		if (set == null)
			set = (CheatCategory)cheatsByKey.get(id);
		return set;
	}
	
	/**
	 * Lookup a cheat item by its name or ID.
	 */
	final CheatCategory findSetById(String name)
	{
		CheatCategory set = findCheatSet(name, null);
		if (set == null)
			for (Object obj : cheatsByKey.values())
				if (((CheatCategory)obj).id != null && ((CheatCategory)obj).id.equals(name))
				{
					set = (CheatCategory)obj;
					break;
				}
		return set;
	}

	/**
	 * Returns the extension of the saved cheat file.
	 */
	protected String getCheatExtension() 
	{ 
		return ".cht";
	}
	
	/**
	 * Reads a cheat file in the background while showing a progress dialog.
	 */
	public final void loadCheats(String key, String parentFolder)
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Loading " + key + " cheats...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		
		CheatopediaHandler handler = new CheatopediaHandler(this, dialog, key, parentFolder);
		
		// Fork this thread
		new Thread(new CheatopediaFetchRunnable(this, handler, parentFolder)).start();
	}

	/**
	 * Reads cheat sets from an asset, or from a file if there is no such asset.
	 */
	public final HashMap readCheats(String path, String folder)
	{
		// The result is discarded, so leading-slash paths are not treated differently here.
		path.startsWith("/");
		HashMap sets;
		try
		{
			// If no such asset exists, the same path is opened as a file.
			sets = parseCheats(getAssets().open(path, AssetManager.ACCESS_BUFFER), folder);
		}
		catch (Exception ex)
		{
			try
			{
				sets = parseCheats(new BufferedInputStream(new FileInputStream(path)), folder);
			}
			catch (Exception ex1)
			{
				sets = null;
			}
		}
		return sets;
	}

	/**
	 * Displays the given cheat set, loading its cheat file first if it comes
	 * from another file.
	 */
	public final void openCheatSet(String key)
	{
		CheatCategory set;
		if ((set = findSetById(key)) != null)
		{
			// A set from another cheat file is loaded in the background first, and then displayed.
			if (!set.folder.equals(rootOrigin))
				// Load from its own file
				loadCheats(set.name, set.folder);
			else
			{
				// List selected items
				setTitle(set.name.equals("ROOT") ? "Cheatopedia" : set.name);

				if (sortByName)
					Collections.sort(set.children, new StringKeyComparator(set));
				adapter = new CheatopediaListAdapter(this, this, whiteUi ? LayoutIds.cheatItemWhite : LayoutIds.cheatItem, set);
				// Fast scroll is turned off before the adapter is swapped, then turned back on
				// only for a sorted list or the root.
				getListView().setFastScrollEnabled(false);
				setListAdapter(adapter);
				getListView().setFastScrollEnabled(sortByName || key.equals("ROOT"));

				// Pushed only once displayed, so the top of the stack is always the set on screen.
				cheatStack.add(set);
			}
		}
	}

	/**
	 * Puts the list view back as content after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		setContentView(getListView());
	}

	/**
	 * Reports a bad cheat to the tracker and tells the user.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) 
	{
		int id = aItem.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
		int index = (int)info.id;
		String childName = adapter.getItemName(index);
		String lastParentName = 
			cheatStack.size() > 0 ? ((CheatCategory)cheatStack.get(cheatStack.size() - 1)).name : null;
		CheatCategory set = findCheatSet(childName, lastParentName);
		if (set != null && id == ViewIds.reportBadCheat)
		{
			settings.trackEventLabel("BadCheat", 
					(lastId != null ? lastId : "???") + ":" + 
					(set.folder != null ? set.folder : "???") + ": " + 
					(set.name != null ? set.name : "???"));
			Toast.makeText(this, getString(StringIds.badCheatReported), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * Creates the activity, derives the cheat file path from the opened file
	 * and restores the browsed cheat path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set up analytics
		settings = new AppInfo(this);

		// The stack of cheat sets
		cheatStack = new ArrayList();
		rootOrigin = "";

		// Reset
		intentPath = null;
		cheatFilePath = null;
		lastId = null;
		// Stays RESULT_CANCELED unless saveCheats writes a non-empty selection.
		setResult(RESULT_CANCELED);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// Load settings
		SharedPreferences prefs = settings.getPrefs();
		sortByName = prefs.getBoolean("SortCheats", false);
		whiteUi = prefs.getBoolean("WhiteUI", true);
	
		// Pad for TV overscan
		if (AppInfo.isTelevision()) 
			AppInfo.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
		
		// Show the disclaimer on the first few runs
		int totalRuns = prefs.getInt("CheatsRunCount", 0);
		if (totalRuns < 4)
		{
			AppInfo.showMessageDialog(this, "Disclaimer", 
					getString(StringIds.cheatDisclaimer).replace("XXX", "http://docs.example/emulators"), 
					getString(StringIds.okButton)); 
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt("CheatsRunCount", ++totalRuns);
			prefEditor.commit();
		}

		// Get the path to the rom in question
		if (getIntent().getAction().equals(Intent.ACTION_VIEW)) 
		{
			intentPath = getIntent().getData().getPath();
			intentPath = intentPath == null ? "" : intentPath;
			// Replace the extension if possible, otherwise just concat extension
			cheatFilePath = intentPath.matches("^.*\\.[^/\\.]*$") 
							? intentPath.replaceAll("\\.[^/\\.]*$", getCheatExtension()) 
							: intentPath + getCheatExtension();
			lastId = AppInfo.getRomName(intentPath);
		}

		Log.i("emulib", new StringBuilder().append("File '")
				.append(intentPath).append("' identified as '")
				.append(lastId != null ? lastId : "<NULL>")
				.append("'").toString());

		ListView listView = getListView();
		listView.setBackgroundResource(whiteUi ? DrawableIds.backgroundLight : DrawableIds.backgroundDark);

		// Context menus
		registerForContextMenu(listView);

		// Restore the stack and place in the menus
		restoreStack();

		// Hint for devices without a touchscreen
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
			Toast.makeText(this, getString(StringIds.noTouchscreenHint), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Offers reporting a bad cheat for single cheats of the loaded file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aMenuInfo;
		int index = (int)info.id;
		String childName = adapter.getItemName(index);
		String lastParentName = 
				cheatStack.size() > 0 ? ((CheatCategory)cheatStack.get(cheatStack.size() - 1)).name : null;
				CheatCategory set = findCheatSet(childName, lastParentName);
		// Reporting is offered only for leaf cheats of the file that is already loaded.
		if (set != null && set.folder.equals(rootOrigin) && set.children.isEmpty()) 
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(MenuIds.cheatContextMenu, aMenu);
			aMenu.setHeaderTitle(AppInfo.getAppName());
		}
	}

	/**
	 * The cheat menu. This menu contains the save cheats, quit and sort
	 * commands.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.cheatOptionsMenu, menu);
		MenuItem sortItem = menu.findItem(ViewIds.sortCheats);
		sortItem.setChecked(sortByName);

		return true;
	}

	/**
	 * Ends tracking.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		settings.endTracking();
	}
	
	/**
	 * BACK walks up the cheat path, BUTTON_X saves the cheats and BUTTON_Y
	 * quits without saving them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean processed = false;
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			processed = true;
			// Discard the last and pop one up
			if (cheatStack.size() <= 1)
				saveAndQuit();
			else 
			{
				CheatCategory prev = (CheatCategory)cheatStack.get(cheatStack.size() - 1);
				CheatCategory upper = (CheatCategory)cheatStack.get(cheatStack.size() - 2);
				// The upper set is removed as well because loadCheats and openCheatSet push it
				// again when it is shown.
				cheatStack.remove(cheatStack.size() - 1);
				cheatStack.remove(cheatStack.size() - 1);
				if (!upper.folder.equals(rootOrigin))
					loadCheats(upper.name, upper.folder);
				else
					openCheatSet(upper.name);
			}
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			processed = true;
			saveCheats();
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			processed = true;
			saveAndQuit();
			break;
		}

		return processed ? true : super.onKeyDown(keyCode, event);		
	}

	/**
	 * Opens the clicked cheat set, or toggles the clicked cheat.
	 */
	@Override
	protected void onListItemClick(ListView aListView, View aItemView, int aPosition, long aItemId) 
	{
		super.onListItemClick(aListView, aItemView, aPosition, aItemId);
		// Check the selected cheat
		String childName = adapter.getItemName(aPosition);
		String lastParentName = 
				cheatStack.size() > 0 ? ((CheatCategory)cheatStack.get(cheatStack.size() - 1)).name : null;
		CheatCategory set = findCheatSet(childName, lastParentName);
		// Open this cheat set
		if (set != null)
			if (!set.folder.equals(rootOrigin))
				loadCheats(set.name, set.folder);
			else if (!set.children.isEmpty())
				openCheatSet(set.name);
			else
			{
				set.selected = !set.selected;
				CheckBox checkbox = (CheckBox)aItemView.findViewById(ViewIds.cheatCheckBox);
				checkbox.setChecked(set.selected);
			}			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) 
	{
		boolean result = true;
		int id = aItem.getItemId();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home)
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		else if (id == ViewIds.saveCheats)
			saveCheats();
		else if (id == ViewIds.quitCheats)
			saveAndQuit();
		else if (id == ViewIds.sortCheats)
		{
			sortByName = !aItem.isChecked();
			aItem.setChecked(sortByName);
			// Assumes a set is on screen; with an empty stack this throws. The current set is
			// reopened so the new order takes effect.
			CheatCategory tree = (CheatCategory)cheatStack.get(cheatStack.size() - 1);
			cheatStack.remove(cheatStack.size() - 1);
			openCheatSet(tree.name);
			SharedPreferences prefs = settings.getPrefs();
	        SharedPreferences.Editor prefEditor = prefs.edit();
	        prefEditor.putBoolean("SortCheats", sortByName);
	        prefEditor.commit();
		}
		else
			result = super.onOptionsItemSelected(aItem);

		return result;
	}
}
