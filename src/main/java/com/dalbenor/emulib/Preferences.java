/*
 * Hosts the settings as a TabHost with five tabs. Each tab is a PreferenceTab activity run by a
 * LocalActivityManager and started with its XML page name and the emulator mode. The create,
 * pause, resume and destroy calls are passed on to the manager, so the embedded tabs follow the
 * host's lifecycle. The static initDefaults needs only a Context. It moves old keys to their new
 * form and writes the XML defaults. Events from a game controller are turned into platform
 * KeyEvents and go through normal dispatch, where D-pad left and right switch tabs.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class Preferences extends Activity
    implements ControllerListener
{
    private LocalActivityManager activityManager;
    private View rootView;
    private TabHost tabHost;
    AppInfo prefHelper;
    private Controller controller;
    /**
     * Stays false until the first connect event, so a disconnect reported before any connection
     * shows no toast.
     */
    private boolean toastArmed;

    private TabHost.TabSpec createTabSpec(String name,String page,String emulatorType)
    {
        // The page name serves as both the tab tag and the "Page" extra that PreferenceTab uses to
        // find its XML resource.
        return tabHost.newTabSpec(page).setIndicator(name).
           setContent(new Intent(getBaseContext(),PreferenceTab.class).
            putExtra("Page",page).putExtra("Mode",emulatorType));
    }

    // Sets initial preference values and migrates old settings
    public static void initDefaults(Context ctx)
    {
        SharedPreferences prefs = AppInfo.getAppPrefs(ctx);
        try
        {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;

            // All the edits are collected in one editor and committed together. An exception
            // before the commit drops every one of them, but the defaults below are still written
            // because that code is outside the try block.
            SharedPreferences.Editor init = prefs.edit();
            // Set the toolbar setting to its default
            if(!prefs.contains("NeedToolBar"))
                init.putBoolean("NeedToolBar",AppInfo.isCustomPackage(ctx.getPackageName()));
            // Set initial values to match metadata
            if(bundle.getBoolean("hasGLES") && !prefs.contains("CfgGLES"))
            {
                // GLES is turned on only when the metadata flag "hasGLES" is set and the user has
                // no stored choice.
                init.putBoolean("CfgGLES", true);
                init.putBoolean("TryingGLES", true);
            }
            // The old boolean is mapped to the new list value: true gives "soften" and false gives
            // "none". This happens only if the new key is absent, so a choice already made is
            // kept.
            if(prefs.contains("CfgSOFTEN") && !prefs.contains("CfgSoftening"))
            {
                init.putString("CfgSoftening",prefs.getBoolean("CfgSOFTEN",false) ? "soften" : "none");
                init.remove("CfgSOFTEN");
            }
            if(prefs.contains("CfgMakeSTA") && !prefs.contains("CfgSaveState"))
            {
                // For example, a stored CfgMakeSTA of true becomes CfgSaveState "onexit", and
                // false becomes "never".
                init.putString("CfgSaveState",prefs.getBoolean("CfgMakeSTA", true) ? "onexit" : "never");
                init.remove("CfgMakeSTA");
            }
            if(prefs.contains("CfgPLAYRECORD"))
            {
                // One old flag drives two hard-key settings. True sets RECORD to "freeze" and PLAY
                // to "restore". Unlike the moves above, this overwrites any values already stored.
                init.putString("CfgHardKey_MEDIA_RECORD",prefs.getBoolean("CfgPLAYRECORD", true) ? "freeze" : "none");
                init.putString("CfgHardKey_MEDIA_PLAY",prefs.getBoolean("CfgPLAYRECORD", true) ? "restore" : "none");
                init.remove("CfgPLAYRECORD");
            }
            if(prefs.contains("CfgFFWDREWIND"))
            {
                // Same pattern: true sets FAST_FORWARD to "ffwd" and REWIND to "replay".
                init.putString("CfgHardKey_MEDIA_FAST_FORWARD",prefs.getBoolean("CfgFFWDREWIND", true) ? "ffwd" : "none");
                init.putString("CfgHardKey_MEDIA_REWIND",prefs.getBoolean("CfgFFWDREWIND", true) ? "replay" : "none");
                init.remove("CfgFFWDREWIND");
            }
            init.commit();
        }
        catch(Exception e) { Log.e("emulib","PREFS: Error setting initial values: "+e.toString()); }

        // readAgain is true: with false, only the first file of the first call would be read (one
        // flag serves all files), and a reset would never write the defaults again. Values that are
        // already stored are never overwritten.
        PreferenceManager.setDefaultValues(ctx, R.xml.general, true);
        PreferenceManager.setDefaultValues(ctx, R.xml.emulation, true);
        PreferenceManager.setDefaultValues(ctx, R.xml.video, true);
        PreferenceManager.setDefaultValues(ctx, R.xml.audio, true);
        PreferenceManager.setDefaultValues(ctx, R.xml.input, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefHelper = new AppInfo(this);
        Bundle b = getIntent().getExtras();
        // With no extras at all, the tabs receive "" and drop every mode-specific group. With
        // extras but no "Mode", they receive null and PreferenceTab guesses the mode from the
        // package name.
        String emulatorType = (b != null) ? b.getString("Mode") : "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        
        rootView = getLayoutInflater().inflate(R.layout.activity_tabs, null);
        tabHost  = (TabHost)rootView.findViewById(R.id.tabhost);
        // A second argument of false lets the manager keep several embedded activities, one per
        // tab.
        activityManager = new LocalActivityManager(this,false);

        // On TV devices, reuse the window background
        if(AppInfo.detectTelevision(this))
        {
            rootView.setBackground(this.getWindow().getDecorView().getRootView().getBackground());
            AppInfo.setFullscreenPadding(this, true);
        }

        setContentView(rootView);

        // The embedded activities get the saved state before any tab is created.
        activityManager.dispatchCreate(savedInstanceState);

        // Setup with the manager is needed because each tab's content is an Intent.
        tabHost.setup(activityManager);
        tabHost.addTab(createTabSpec(getString(R.string.tab_general), "general", emulatorType));
        tabHost.addTab(createTabSpec(getString(R.string.tab_emulation), "emulation", emulatorType));
        tabHost.addTab(createTabSpec(getString(R.string.tab_video), "video", emulatorType));
        tabHost.addTab(createTabSpec(getString(R.string.tab_audio), "audio", emulatorType));
        tabHost.addTab(createTabSpec(getString(R.string.tab_input), "input", emulatorType));

        // Set up the floating action button
        FAButton fab = (FAButton)rootView.findViewById(R.id.fab);
        if(fab != null)
        {
            // Shown only on touchscreens until it has been used
            SharedPreferences prefs = prefHelper.getPrefs();
            // The button counts as already used once it has been clicked, and also on devices
            // without a touchscreen.
            boolean fabClicked = prefs.getBoolean("RateButtonUsed",false) || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

            if(!fabClicked)
            {
                View.OnClickListener rateClick = new RateButtonClickListener(this,fab,prefs);
                fab.setIcon(getResources().getDrawable(AppInfo.isCustomBuild() ? R.drawable.ic_action_good : R.drawable.fab_icon));
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(rateClick);
            }
            else
                fab.setVisibility(View.GONE);
        }

        controller = Controller.getInstance(this);
        toastArmed = false;
        controller.init();
        // The Handler is created on this thread, which is the thread running onCreate.
        controller.setListener(this, new Handler());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the embedded tab activities too, passing on whether the host is finishing.
        activityManager.dispatchDestroy(isFinishing());
        if(controller != null)
            controller.exit();
        prefHelper.endTracking();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        // Left and right are always consumed, even at the ends. TabHost ignores an index out of
        // range, so LEFT on the first tab changes nothing.
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                tabHost.setCurrentTab(tabHost.getCurrentTab()-1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                tabHost.setCurrentTab(tabHost.getCurrentTab()+1);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityManager.dispatchPause(isFinishing());
        if(controller != null)
            controller.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        activityManager.dispatchResume();
        if(controller != null)
            controller.onResume();
    }

    //menus
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar home button closes the settings.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (item.getItemId() == android.R.id.home))
        {
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMotionEvent(MotionEvent motionEvent) {}

    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent keyEvent)
    {
        // Only the action and key code are copied. The event then goes through the same dispatch
        // as a hardware key, including tab switching.
        this.dispatchKeyEvent(new KeyEvent(keyEvent.getAction(),keyEvent.getKeyCode()));
    }

    @Override
    public void onStateEvent(StateEvent stateEvent) {
        if(stateEvent.getState() == StateEvent.STATE_CONNECTION){
            if(stateEvent.getAction() == StateEvent.ACTION_CONNECTED)
                toastArmed = true;
            if(toastArmed)
            {
                // A connected action picks the connected message, and any other action picks the
                // disconnected one.
                int resId = (stateEvent.getAction() == StateEvent.ACTION_CONNECTED) ? R.string.controller_connected : R.string.controller_disconnected;
                Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
