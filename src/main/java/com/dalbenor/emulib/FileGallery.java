/*
 * Shows a cover-flow gallery of the files in one folder that have a cached cover image, and maps
 * gamepad, iCade, Wiimote and add-on controller input onto the keys the gallery understands.
 * onCreate reads the folder from a VIEW intent and the display and input options from preferences.
 * It then keeps only the files that have a cached .png or .box image and closes at once if none
 * are found. Key events pass through the iCade and Wiimote translators first, and any remapped
 * event is dispatched again, so it comes back through the same handlers. The controller is started
 * in onCreate, follows onPause and onResume, and is released in onDestroy.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileGallery extends Activity implements ControllerListener
{
	/**
	 * Preferences.
	 */
	AppInfo helper;
	/**
	 * Defaults to the current time when the preference has never been stored.
	 */
	long lastTime;
	boolean showRealNames;
	boolean showBAFirst;
	FrameLayout container;
	private CoverFlowGallery gallery;
	GalleryImageAdapter galleryAdapter;
	/**
	 * Folder to browse.
	 */
	private String path;

	/**
	 * Input options.
	 */	
	private boolean icadeEnabled;
	private boolean wmoteEnabled;
	private boolean hasWoS;

	/**
	 * Controller manager.
	 */
	private Controller controller;
	private boolean connected;

	/**
	 * Describes a file by its size and date, or as a folder.
	 */
	static String describeFile(String filepath)
	{
		File file = new File(filepath);
		String info;
		if (file.isDirectory())
			info = "Folder";
		else
		{
			long length = file.length();
			// Sizes of 1048576 bytes or more are shown in MB and sizes above 1024 bytes in kB.
			// Exactly 1024 bytes therefore shows as "1024 bytes", 1536 bytes as "1.50kB", and
			// 1048576 bytes as "1.00MB".
			info = (length >= 1048576L ? String.format("%.2f", Double.valueOf(length / 1024.0 / 1024.0)) + "MB"
					: length > 1024L ? String.format("%.2f", Double.valueOf(length / 1024.0)) + "kB"
					: String.format("%d", Long.valueOf(length)) + " bytes") + " ("
					+ DateFormat.getDateInstance().format(new Date(file.lastModified())) + ")";
		}
		return info;
	}
	
	/**
	 * Creates the activity and shows a gallery of the files in the given
	 * folder that have cover images.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // Set up analytics
        helper = new AppInfo(this);
		
		// Reset
		setResult(RESULT_CANCELED);

		// Set up motion controller
		controller = Controller.getInstance(this);
		connected = false;
		controller.init();
		// The Handler is created on the thread running onCreate, the main thread, so controller
		// callbacks arrive on the UI thread and can show toasts.
		controller.setListener(this, new Handler());

		// Get the path to the rom in question
		Intent intent = getIntent();
		path = intent.getAction().equals(Intent.ACTION_VIEW) 
				? intent.getData().getPath() : null;

		// Load settings
		SharedPreferences prefs = helper.getPrefs();
		lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
		showRealNames = prefs.getBoolean("ShowRealNames", true);
		showBAFirst = prefs.getBoolean("ShowBAFirst", false);
		icadeEnabled = prefs.getBoolean("CfgICADE", false);
		wmoteEnabled = prefs.getBoolean("CfgWMOTE", false);
		
		// Use WoS?
		try
		{
			PackageManager pm = getPackageManager();
			// Reads the "hasWoS" flag from the application meta-data. Missing meta-data or a
			// failed lookup throws, and the catch turns that into false, which hides the related
			// menu item.
			ApplicationInfo app = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			pm.getPackageInfo(getPackageName(), 0);
			hasWoS = app.metaData.getBoolean("hasWoS");
		}
		catch (Exception ex)
		{
			hasWoS = false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// Pad for TV overscan
		if (AppInfo.isTelevision()) 
			AppInfo.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
		
		// Update the title
		setTitle(path);
		
		// List files at this path
		ArrayList paths = new ArrayList();
		File currentPath = new File(path);
		ChooserFileFilter supportedFiles = new ChooserFileFilter();
		try
		{
			// A failed listing throws, for example when listFiles returns null for a path that is
			// not a readable folder. The catch reports it in a toast, and the empty list then
			// closes the activity.
			for (File child : currentPath.listFiles(supportedFiles))
				if (child.isFile())
				{
					String filepath = child.getAbsolutePath();
					// Only files with a cached cover image, either filepath.png or filepath.box,
					// are offered.
					if (AppInfo.getCachedFile(filepath + ".png").exists() ||
							AppInfo.getCachedFile(filepath + ".box").exists())
						paths.add(filepath);
				}
		}
		catch (Exception ex)
		{
			Toast.makeText(this, "Failed listing " + currentPath.getName() + ": " + ex.toString(), Toast.LENGTH_SHORT).show();
		}
		
		if (paths.isEmpty())
			finish();
		else
		{
			container = (FrameLayout)FrameLayout.inflate(this, LayoutIds.fileGallery, null);
			gallery = new CoverFlowGallery(this, this);
			galleryAdapter = new GalleryImageAdapter(this, this, paths);
			gallery.setOnItemClickListener(new GalleryItemClickListener(this));
			gallery.setOnItemSelectedListener(new GalleryItemSelectedListener(this, paths));
			gallery.setAdapter(galleryAdapter);
			gallery.setSpacing(75);
			// Opens centred on the middle item; with 5 files the selection starts at index 2.
			gallery.setSelection(paths.size() / 2, true);
			gallery.setAnimationDuration(1000);
			gallery.setFocusableInTouchMode(true);
			gallery.setFocusable(true);
			// Index 0 places the gallery beneath any views already in the inflated layout.
			container.addView(gallery, 0);

			setContentView(container);
			gallery.requestFocus();
		}
	}

	/**
	 * Options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Hide non-supported menu options
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.galleryOptionsMenu, menu);
		if (!hasWoS)
			menu.findItem(ViewIds.worldOfSpectrum).setVisible(false);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (controller != null)
			controller.exit();
		helper.endTracking();
	}

	/**
	 * Translates iCade, Wiimote and gamepad keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean processed = true;
		
		// The iCade translation may swallow a key by returning null. If it returns a different
		// key, that key is dispatched again and this event counts as handled.
		if (icadeEnabled)
		{
			event = InputHandler.mapKeyEventLegacy(event);
			if (event == null)
				return true;
			else if (event.getKeyCode() != keyCode)
			{
				dispatchKeyEvent(event);
				return true;
			}
		}
			
		if (wmoteEnabled)
		{
			// Unlike the iCade path, a null is not checked here, so remapKeyEvent must return an
			// event.
			event = InputHandler.remapKeyEvent(event);
			if (event.getKeyCode() != keyCode)
			{
				dispatchKeyEvent(event);
				return true;
			}
		}

		switch (keyCode)
		{
		// Gamepad confirm buttons become ENTER and the cancel and shoulder buttons become BACK,
		// keeping the original down or up action.
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_START:
			dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
			dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	/**
	 * Controller key events.
	 */
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) 
	{
		// Add-on controller keys are turned into platform key events and dispatched, so they pass
		// through onKeyDown and onKeyUp like any other key.
		dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
	}

	/**
	 * Translates iCade, Wiimote and gamepad keys.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Mirrors onKeyDown for key releases, so each translated press gets a matching release.
		boolean processed = true;
		
		if (icadeEnabled)
		{
			event = InputHandler.mapKeyEventLegacy(event);
			if (event == null)
				return true;
			else if (event.getKeyCode() != keyCode)
			{
				dispatchKeyEvent(event);
				return true;
			}
		}

		if (wmoteEnabled)
		{
			event = InputHandler.remapKeyEvent(event);
			if (event.getKeyCode() != keyCode)
			{
				dispatchKeyEvent(event);
				return true;
			}
		}

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_START:
			dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
			dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
			break;
		default:
			processed = super.onKeyUp(keyCode, event);
		}

		return processed;
	}

	@Override
	public void onMotionEvent(MotionEvent event) 
	{		
	}
	
	/**
	 * Handles actions from the option menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) 
	{
		boolean result = true;
		int id = aItem.getItemId();
		
		// The action-bar home button closes the gallery; BACK from the button mapping does the
		// same through the default handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home)
			finish();
		else if (id == ViewIds.showFaq)
			helper.openFaq();
		else if (id == ViewIds.shareApp)
		{
			helper.trackPage("AppShare");
			helper.shareText(null, null, null);
		}
		else if (id == ViewIds.worldOfSpectrum)
		{
			try
			{
				// The activity class is looked up by name at run time. If it cannot be found or
				// started, the catch swallows the error and the menu item does nothing.
				Class wos = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
				Intent intent = new Intent(Intent.ACTION_MAIN, 
				        null, this.getBaseContext(), wos);
				startActivity(intent);
				helper.trackPage("WoS");
			}
			catch (Exception err)
			{
				
			}
		}
		else
			result = false;

		return result;
	}

	/**
	 * Pauses the controller resources.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Disconnect the motion controller
		if (controller != null)
			controller.onPause();
	}

	/**
	 * Starts the controller and reflects its state.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Connect the motion controller
		if (controller != null)
			controller.onResume();
	}

	/**
	 * Shows controller connection changes.
	 */
	@Override
	public void onStateEvent(StateEvent event) 
	{
		if (event.getState() == StateEvent.STATE_CONNECTION)
		{
			// No toast appears until a controller has connected once, so a disconnect reported
			// before any connection stays silent.
			if (event.getAction() == StateEvent.ACTION_CONNECTED)
				connected = true;
			// Only report once a controller has connected
			if (connected)
				Toast.makeText(this, getString(event.getAction() == StateEvent.ACTION_CONNECTED ? StringIds.controllerConnected : StringIds.controllerDisconnected), Toast.LENGTH_SHORT).show();
		}
	}	
}
