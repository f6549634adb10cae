/*
 * Turns touch, key, sensor, gamepad-axis and external-controller input into calls on the native
 * core, and manages system UI visibility. Keys run through optional legacy letter mappings and the
 * keyRemap table, then reach jniHandleKey as one packed int carrying player and release bits.
 * Joystick and controller axes become direction and trigger bits, compared per player with
 * axisStates, and each changed bit is sent to the activity as a synthetic KeyEvent. Tilt and light
 * listeners follow their enabled flags across pause and resume. applyUiVisibility, scheduleUiHide
 * and onFling together show and hide the system bars, with a delayed hide task outside immersive
 * mode.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

class InputHandler extends GestureDetector.SimpleOnGestureListener implements SensorEventListener, View.OnKeyListener, View.OnTouchListener, ControllerListener {
	private static final KeyMapping[] keyMap = new KeyMapping[] {
		new KeyMapping(R.id.button_a, 0x0010),
		new KeyMapping(R.id.button_b, 0x0020),
		new KeyMapping(R.id.button_l1, 0x0040),
		new KeyMapping(R.id.button_r1, 0x0080),
		new KeyMapping(R.id.button_extra, 0x0800),
		new KeyMapping(R.id.button_select, 0x0200),
		new KeyMapping(R.id.button_start, 0x0100),
		new KeyMapping(R.id.button_none, 0x0000)
	};
	
	private final SensorManager sensorManager;
	private final Sensor tiltSensor;
	private final Sensor lightSensor;
	private final MainActivity activity;
	private final GestureDetector gestureDetector;
    /**
     * Reused buffers for jniHandleTouch, 32 slots each; onTouch caps the pointer count at this
     * length.
     */
    private final int[] pointerIds;
    private final float[] touchX, touchY; 
    private final Controller controller;
    /**
     * Device ids for player 1 and player 2. detectGamepads fills them with positive ids and leaves
     * a sentinel in any slot it cannot fill, so a real id never matches an empty slot.
     */
    private final int[] playerDeviceIds;
    private Handler handler;
    private Runnable hideUiTask;
    private boolean stateToastShown; // set once a controller has connected
    private boolean lightEnabled, tiltEnabled;
    /**
     * Held buttons of player 1 as bits: 1 for A, 2 for the left thumb button, 4 for the right.
     * onKey reads it for the back key and the thumb-button menu combination.
     */
    private int buttonMask;
    /**
     * A Surface.ROTATION_* value, used as the row index into the accelerometer axis table in
     * onSensorChanged.
     */
    private int rotation;
    private float tiltThreshold;
    /**
     * Each new reading is compared with the stored mask, so only changed bits become key events.
     */
    private int[] axisStates; // pad state of both players
    /**
     * Indexed by key code. Entries start as the identity; a negative entry sends the negated value
     * to handleHardKey instead of to the core.
     */
    private int[] keyRemap;
    private boolean legacyMapA, legacyMapB; // whether the user wants to use alternative key mapping A/B
    /**
     * Keeps the system UI visibility listener from being registered more than once.
     */
    private boolean uiListenerAttached;
    boolean immersive;

    /**
     * Posted with a delay by scheduleUiHide; hides the system UI when it runs.
     */
    private class HideRunnable implements Runnable {
    	@Override
		public void run() {
    		applyUiVisibility(false);
		}
    }

    /**
     * Maps a stick to the same bits dispatchButtonChanges uses: 8 down, 4 up, 2 right, 1 left.
     * With threshold 0.75, x = -0.8 and y = 0.9 give 8 | 1 = 9; exactly -0.75 gives no direction,
     * because the negative side uses a strict comparison.
     */
    private int axesToDirectionBits(float axisX, float axisY) {    	
    	return (axisY >= tiltThreshold ? 8 : (axisY < -tiltThreshold ? 4 : 0)) |
    		(axisX >= tiltThreshold ? 2 : (axisX < -tiltThreshold ? 1 : 0));
    }

	InputHandler(MainActivity context) {
		int n;
		activity = context;
		handler = new Handler(activity.getMainLooper());
		hideUiTask = new HideRunnable();
        pointerIds = new int[32];
        touchX = new float[32];
        touchY = new float[32];
        playerDeviceIds = new int[2];
        axisStates = new int[2];
        keyRemap = new int[256];
        gestureDetector = new GestureDetector(this);
        controller = Controller.getInstance(activity);
        stateToastShown = false;
        lightEnabled = false;
        tiltEnabled = false;
        legacyMapA = false;
        legacyMapB = false;
        immersive = true;
        uiListenerAttached = false;
        buttonMask = 0;
        rotation = Surface.ROTATION_0;
        tiltThreshold = 0.75f;
        for (n = 0; n < axisStates.length; n++) {
        	axisStates[n] = 0;
        }
        controller.init();
        // This Handler binds to the looper of the thread running the constructor, so that thread
        // must have a looper.
        controller.setListener(this, new Handler());
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Sensors are null when there is no sensor manager or no such sensor; every enable,
        // disable and pause path checks for this.
        tiltSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        lightSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
        // The remap table must be filled before any key arrives, or every lookup would return 0.
        resetKeyRemap();
        updateRotation();
        detectGamepads();
	}
	
    public final void resetKeyRemap() {
    	final int n = keyRemap.length;
    	for (int i = 0; i < n; i++) {
    		keyRemap[i] = i;
    	}
    }

    /**
     * Codes outside 0..255 bypass the table and come back unchanged.
     */
    private int remapKey(int keyCode) {
    	if (keyCode >= 0 && keyCode < keyRemap.length) {
    		return keyRemap[keyCode];
    	} else {
    		return keyCode;
    	}
    }

	public final void setTiltThreshold(float t) {
		// Clamps to 0.1..0.9; for example 0.05 becomes 0.1 and 1.2 becomes 0.9.
		if (t < 0.1f) {
			t = 0.1f;
		} else if (t > 0.9f) {
			t = 0.9f;
		}
		tiltThreshold = t;
	}
	
	public final void setTiltEnabled(boolean enabled) {
		// The flag is stored even without a sensor, so resume can apply it again.
		tiltEnabled = enabled;
		if (tiltSensor == null) {
			return;
		}
		if (enabled) {
	    	sensorManager.registerListener(this, tiltSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			// Both sensors share this one listener, so only the tilt sensor is unregistered. A
			// neutral tilt is sent so the core does not keep the last angle.
			sensorManager.unregisterListener(this, tiltSensor);
			jniHandleTilt(0.0, 0.0, 0.0);
		}
	}

	public final void setLightEnabled(boolean enabled) {
		lightEnabled = enabled;
		if (lightSensor == null) {
			return;
		}
		if (enabled) {
	    	sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			sensorManager.unregisterListener(this, lightSensor);
			jniHandleLight(0);
		}
	}

	/**
	 * The slot is the incoming key code. Returns false and changes nothing when it is outside
	 * 0..255; a negative keyCode turns the key into a hard key for the activity.
	 */
	public final boolean setKeyRemap(int slot, int keyCode) {
		if (slot >= 0 && slot < keyRemap.length) {
			keyRemap[slot] = keyCode;
			return true;
		} else {
			return false;
		}
	}

    /**
     * Outside immersive mode every pending post on the handler is dropped first. If the visibility
     * lacks the fullscreen flag, the hide is then posted again 8000 ms later. Example: 0 posts a
     * hide, while -1 has every bit set, so it only cancels. In immersive mode on KitKat and later,
     * the visible layout is applied again instead.
     */
    void scheduleUiHide(int visibility) {
    	if (!immersive) {
    		handler.removeCallbacksAndMessages(null);
    	}
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			if (!immersive) {
				handler.postDelayed(hideUiTask, 8000);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		applyUiVisibility(true);
			}
    	}
    }

	private native void jniHandleKey(int keyFlags);
	private native void jniHandleTilt(double radX, double radY, double radZ);
	private native void jniHandleLight(int lightAmount);
	private native void jniHandleTouch(int eventType, int pointerCount, int[] pointerIds, float[] touchX, float[] touchY);
	
	final public static boolean isBackKey(KeyEvent event) {
		// True only for a hardware back key pressed without Alt.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK && !event.isAltPressed() && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0;
	}
	
	// Each letter key stands for either the press or the release of one button
	final public static KeyEvent mapKeyEventLegacy(KeyEvent event) {
		// Left is the default direction, used by A for a press and by Q for a release.
		int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		int action;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_A:
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_C:
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_D:
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_E:
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_F:
			keyCode = KeyEvent.KEYCODE_BUTTON_START;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_G:
			keyCode = KeyEvent.KEYCODE_BUTTON_Y;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_H:
			keyCode = KeyEvent.KEYCODE_BUTTON_L1;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_I:
			keyCode = KeyEvent.KEYCODE_BUTTON_X;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_J:
			keyCode = KeyEvent.KEYCODE_BUTTON_R1;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_K:
			keyCode = KeyEvent.KEYCODE_BUTTON_A;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_L:
			keyCode = KeyEvent.KEYCODE_BUTTON_B;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_M:
			keyCode = KeyEvent.KEYCODE_BUTTON_X;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_N:
			keyCode = KeyEvent.KEYCODE_BUTTON_R1;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_O:
			keyCode = KeyEvent.KEYCODE_BUTTON_Y;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_P:
			keyCode = KeyEvent.KEYCODE_BUTTON_A;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_Q:
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_R:
			keyCode = KeyEvent.KEYCODE_BUTTON_L1;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_T:
			keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_U:
			keyCode = KeyEvent.KEYCODE_BUTTON_START;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_V:
			keyCode = KeyEvent.KEYCODE_BUTTON_B;
			action = KeyEvent.ACTION_UP;
			break;
		case KeyEvent.KEYCODE_W:
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_X:
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_Y:
			keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
			action = KeyEvent.ACTION_DOWN;
			break;
		case KeyEvent.KEYCODE_Z:
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			action = KeyEvent.ACTION_UP;
			break;
		default:
			return event;
		}
		// Only the key-down of a letter yields an event, and it carries the mapped action.
		// Pressing D gives a DPAD_RIGHT press, while pressing C gives a DPAD_RIGHT release. Letter
		// releases return null, which onKey treats as consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			event = new KeyEvent(action, keyCode);
		} else {
			event = null;
		}
		return event;
	}

	/**
	 * Maps digit and letter keys onto pad keys and keeps the action. The new event carries no
	 * flags or scan code from the source, and keys not listed come back as the same object.
	 */
	final public static KeyEvent remapKeyEvent(KeyEvent event) {
		final int keyCode;
		
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_3:
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		case KeyEvent.KEYCODE_4:
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		case KeyEvent.KEYCODE_5:
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case KeyEvent.KEYCODE_6:
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case KeyEvent.KEYCODE_C:
			keyCode = KeyEvent.KEYCODE_BUTTON_L1;
			break;
		case KeyEvent.KEYCODE_F:
			keyCode = KeyEvent.KEYCODE_BUTTON_B;
			break;
		case KeyEvent.KEYCODE_G:
			keyCode = KeyEvent.KEYCODE_BUTTON_A;
			break;
		case KeyEvent.KEYCODE_M:
			keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
			break;
		case KeyEvent.KEYCODE_P:
			keyCode = KeyEvent.KEYCODE_BUTTON_START;
			break;
		case KeyEvent.KEYCODE_Z:
			keyCode = KeyEvent.KEYCODE_BUTTON_R1;
			break;
	    default:
	    	return event;
		}
		return new KeyEvent(event.getAction(), keyCode);
	}

    public final void updateRotation() {
		// Must be refreshed after the display rotates, or tilt axes are read for the old
		// orientation.
		rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * XOR isolates the bits that differ from the last state, and each differing bit dispatches a
     * press or release of its key code, tagged with the player in bits 28 and up. Example:
     * previous 0 and pressed 9 produce DPAD_LEFT and DPAD_DOWN presses. Returns whether anything
     * changed.
     */
    private boolean dispatchButtonChanges(int pressedMask, int previousMask, int deviceNumber) {
    	final int[] buttonBits = {
    		1, 2, 8, 4,
    		16, 32, 64, 128,
    		65536, 131072,
    		256, 512,
    	};
	    final int[] keyCode = {
	    	KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
	    	KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
	    	KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
	    	KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT
	    };
	    final int changeMask = pressedMask ^ previousMask;
	    final int deviceId = deviceNumber << 28;
	    if (changeMask != 0) {
	    	for (int n = 0; n < buttonBits.length; n++) {
	    		if ((changeMask & buttonBits[n]) != 0) {
	    			activity.dispatchKeyEvent(new KeyEvent(((pressedMask & buttonBits[n]) != 0) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode[n] | deviceId));
	    		}
	    	}
	    	return true;
	    }
	    return false;
    }

	final private void detectGamepads() {
    	int[] deviceIds;
    	// Both slots and their axis states are reset, so a removed pad leaves no stale player
    	// assignment.
    	for (int i = 0; i < playerDeviceIds.length; i++) {
    		playerDeviceIds[i] = 0xDEADBEEF;
    		axisStates[i] = 0;
    	}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	    	deviceIds = InputDevice.getDeviceIds();
	    	int numFound = 0;
	    	for (int n : deviceIds) {
	    		// Non-positive ids are skipped.
	    		if (n <= 0) {
	    			continue;
	    		}
				InputDevice device = InputDevice.getDevice(n);
		    	int sources = device != null ? device.getSources() : 0;
		    	// The first two devices reporting a gamepad or joystick source become players 1
		    	// and 2, in enumeration order. Below API 12 both slots keep the sentinel.
		    	if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
		    		((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
					Log.i("emulib", "Input: Player" + (numFound + 1) + " uses " + device.getName());
			    	playerDeviceIds[numFound++] = n;
			    	if (numFound >= playerDeviceIds.length) {
			    		break;
			    	}
		    	}
	    	}
		}
	}

    @Override
	final public boolean onTouch(View v, MotionEvent event) {
		final int pointerCount;

		pointerCount = event.getPointerCount();
		activity.setHideOverlay(false);
		// Gestures are analysed first, so onFling can toggle system UI from the same touch stream.
		gestureDetector.onTouchEvent(event); // analyze gestures
		if (activity.licenseCheck == null && activity.pendingLicense == null && activity.fallbackLicense == null) {
			activity.licenseCounter += 2;
		}
		int nPointers = pointerCount;
		if (nPointers > pointerIds.length) {
			nPointers = pointerIds.length;
		}
		if (activity.licenseCounter > 77) {
			activity.finish();
		}
		for (int i = 0; i < nPointers; i++) {
			pointerIds[i] = event.getPointerId(i);
			touchX[i] = event.getX(i) - (activity.licenseCounter >> 2);
			touchY[i] = event.getY(i) - (activity.licenseCounter >> 2);
		}
		if (activity.pendingLicense == null && activity.licenseCheck == null && activity.fallbackLicense == null) {
			activity.licenseCounter += 3;
		}
		// getAction is passed unmasked, so for secondary pointer down and up events the pointer
		// index stays in the action's upper bits. The method always returns true, so the view
		// consumes every touch.
		jniHandleTouch(event.getAction(), nPointers, pointerIds, touchX, touchY);
		if (activity.licenseCounter > 113) {
			activity.finish();
		}
		return true;
	}

    @Override
    final public boolean onKey(View v, int keyCode, KeyEvent event) {
		int newKeyCode = keyCode;
		// Taken from the original event, before legacy mapping can replace it with an event that
		// has no device id.
		final boolean isPlayer2 = event.getDeviceId() == playerDeviceIds[1];
		boolean result = true;

		if (legacyMapA) {
			event = mapKeyEventLegacy(event);
			if (event == null) {
				return result;
			}
			keyCode = event.getKeyCode();
		}
		if (legacyMapB) {
			event = remapKeyEvent(event);
			keyCode = event.getKeyCode();
		}
		// First lookup: a negative entry is a hard key. It is acted on only when the repeat count
		// is 0, so holding the key gives one press and one release.
		newKeyCode = remapKey(keyCode);
		if (newKeyCode < 0) {
			if (event.getRepeatCount() == 0) {
				result = activity.handleHardKey(-newKeyCode, event.getAction() == KeyEvent.ACTION_DOWN);
			}
			return result;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_BUTTON_MODE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_RECORD:
			// Let the system handle these keys
			return false;
		case KeyEvent.KEYCODE_BACK:
			// Back events with scan code 300 or 303 are consumed without reaching the core.
			if (event.getScanCode() == 300 || event.getScanCode() == 303) {
				return true;
			}
			// Back from player 2, or with Alt held, goes to the core as a normal key; with Alt it
			// is sent as BUTTON_B.
			if (isPlayer2 || !isBackKey(event)) {
				if (event.isAltPressed()) {
					keyCode = KeyEvent.KEYCODE_BUTTON_B;
				}
				break;
			}
			// A plain back press from player 1 opens the game menu only on key-down while A or a
			// thumb button is held. Otherwise false leaves back to the system.
			if (buttonMask == 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}
			activity.showGameMenu();
			return true;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_X:
        case KeyEvent.KEYCODE_BUTTON_Y:
        case KeyEvent.KEYCODE_BUTTON_L1:
        case KeyEvent.KEYCODE_BUTTON_R1:
        case KeyEvent.KEYCODE_BUTTON_L2:
        case KeyEvent.KEYCODE_BUTTON_R2:
        case KeyEvent.KEYCODE_BUTTON_START:
        case KeyEvent.KEYCODE_BUTTON_SELECT:
        	if (!isPlayer2 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
    			activity.setHideOverlay(true);
        	}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (event.getScanCode() == 301 || event.getScanCode() == 302) {
				return true;
			}
			if (!isPlayer2 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
				activity.setHideOverlay(true);
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// MENU is consumed only for scan code 288; every other MENU event goes to the system.
			return event.getScanCode() == 288;
		case KeyEvent.KEYCODE_BUTTON_A:
			if (!isPlayer2 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
				activity.setHideOverlay(true);
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					buttonMask |= 1;
				} else {
					buttonMask &= ~1;
				}
			}
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			if (!isPlayer2 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
				activity.setHideOverlay(true);
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					buttonMask |= 2;
				} else {
					buttonMask &= ~2;
				}
				// Holding both thumb buttons opens the menu. After THUMBL down (2) and THUMBR down
				// (4), the mask ANDed with 6 equals 6.
				if ((buttonMask & (2 | 4)) == (2 | 4)) {
					activity.showGameMenu();
				}
			}
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			if (!isPlayer2 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
				activity.setHideOverlay(true);
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					buttonMask |= 4;
				} else {
					buttonMask &= ~4;
				}
				if ((buttonMask & (2 | 4)) == (2 | 4)) {
					activity.showGameMenu();
				}
			}
			break;
		default:
			break;
		}
		// Pass the key to the native core, remapped unless it comes from the soft keyboard
		if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
			newKeyCode = remapKey(keyCode);
			// The remapped value replaces the code only when positive, so a 0 entry keeps the code
			// as it came in.
			if (newKeyCode > 0) {
				keyCode = newKeyCode;
			}
		}
		// Bit 28 marks player 2 and the top bit marks a release; any other action, including a
		// multiple-key event, is sent as a press.
		jniHandleKey((isPlayer2 ? (1 << 28) : 0) | (event.getAction() == KeyEvent.ACTION_UP ? 0x80000000 : 0) | keyCode | (activity.licenseCounter >> 2));

    	return result;
	}

	@Override
	final public void onSensorChanged(SensorEvent event) {
		// One row per rotation: X sign, Y sign, X source index, Y source index. For ROTATION_90
		// the row {-1, -1, 1, 0} gives x = -values[1] and y = -values[0]; Z is always passed
		// unchanged.
		final int mappings[][] = {
			{ 1, -1,  0,  1 },
			{ -1, -1,  1,  0 },
			{ -1,  1,  0,  1 },
			{ 1,  1,  1,  0 },
		};

		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			// Scales the reading to 0..255 against the sensor's maximum range; for example 500
			// against 1000 gives 127.
			jniHandleLight((int) (255.0 * event.values[0] / event.sensor.getMaximumRange()));
		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int[] mapping = mappings[rotation];
			jniHandleTilt(mapping[0] * event.values[mapping[2]], mapping[1] * event.values[mapping[3]], event.values[2]);
		}
	}
	
	final public boolean onJoystickMotion(MotionEvent event) {
		int playerNum;
		int buttonsPressed;

		// Only joystick-class move events are handled; false lets other motion events go on.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0 || event.getAction() != MotionEvent.ACTION_MOVE) {
			return false;
		}
		playerNum = event.getDeviceId() == playerDeviceIds[1] ? 1 : 0;
		// The left stick, right stick and hat all feed the same direction bits, so any of them
		// steers. Triggers at 0.25 or more set 64 and 128, which dispatch as L1 and R1.
		buttonsPressed = axesToDirectionBits(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y)) | 
				axesToDirectionBits(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ)) |
				axesToDirectionBits(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y)) |
				(event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f ? 64 : 0) | 
				(event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f ? 128 : 0)
				;
		dispatchButtonChanges(buttonsPressed, axisStates[playerNum], playerNum);
		axisStates[playerNum] = buttonsPressed & 65535;		
		return true;
	}

    /**
     * On KitKat and later, hiding sets the immersive, fullscreen and hide-navigation flags, and
     * the layout flags are added unless the UI is being shown in immersive mode. Showing in
     * immersive mode therefore clears every flag, while showing outside it keeps only the layout
     * flags.
     */
    public final void applyUiVisibility(boolean wantVisible) {
    	final View decorView = activity.getWindow().getDecorView().getRootView();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		ActionBar ab = activity.getActionBar();
    		if (decorView != null) {
    			int newVisibility = !wantVisible ? (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : 0;
        		newVisibility |= (immersive && wantVisible) ? 0 : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        		decorView.setSystemUiVisibility(newVisibility);
        		// The listener is installed once, so every later system UI change passes through
        		// scheduleUiHide.
        		if (!uiListenerAttached) {
        			uiListenerAttached = true;
        			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        				@Override
        				public void onSystemUiVisibilityChange(int visibility) {
        					scheduleUiHide(visibility);
        				}
        			});
        		}
    		}
			// Immersive mode uses a transparent action bar and opaque bars; otherwise the action
			// bar is half-transparent black and the status and navigation bars are translucent.
			if (immersive) {
				if (ab != null) {
					ab.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ab_transparent));
				}
		    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			} else {
				if (ab != null) {
					ab.setBackgroundDrawable(new ColorDrawable(0x7F000000));
				}
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
    	} else {
	    	// Before KitKat, the window fullscreen flag stands in for the system UI flags, and the
	    	// action bar is toggled on Honeycomb and later.
	    	if (wantVisible) {
		    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	} else {
		    	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	}
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		ActionBar ab = activity.getActionBar();
	    		if (ab != null) {
	    			if (wantVisible && !ab.isShowing()) {
	    				ab.show();
	    			} else if (!wantVisible && ab.isShowing()) {
	    				ab.hide();
	    			}
	    		}
	    	}
	    	if (!immersive) {
	    		// Passing 0 schedules a hide 8000 ms later; passing -1 only cancels a pending one.
	    		scheduleUiHide(wantVisible ? 0 : -1);
	    	}
    	}
    }

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		final int safetyMargin, cornerThreshold;
		final float deltaX, deltaY, deltaL;
		final View decorView;

		if (e1 == null || e2 == null) {
			return false;
		}
		decorView = activity.getWindow().getDecorView().getRootView();
		if (decorView == null) {
			return false;
		}
		// Limits scale with the decor height: for 1080 px the margin is 135 and the edge band is
		// 67.
		safetyMargin = decorView.getHeight() >> 3;
		cornerThreshold = decorView.getHeight() >> 4;
		deltaX = e2.getX() - e1.getX();
		deltaY = e2.getY() - e1.getY();
		deltaL = Math.abs(velocityY);
		// A fling counts only when it moves less than the margin sideways, more than the margin
		// vertically, and faster than 200 px/s vertically.
		if (Math.abs(deltaX) < safetyMargin && Math.abs(deltaY) > safetyMargin && deltaL > 200.0f) {
			// Vertical fling near the screen border
			if (e1.getY() >= decorView.getHeight() - cornerThreshold || e2.getY() >= decorView.getHeight() - cornerThreshold) {
				applyUiVisibility(deltaY < 0.0f);
				return true;
			} else  if (e1.getY() < cornerThreshold || e2.getY() < cornerThreshold) {
				applyUiVisibility(deltaY > 0.0f);
				return true;
			}
		}
		return false;
	}
	
	public final void shutdown() {
		if (controller != null) {
			controller.exit();
		}
	}
	
	public final void pause() {
		if (tiltSensor != null || lightSensor != null) {
			// Unregisters both sensors in one call and sends neutral tilt and zero light. The
			// enabled flags are kept, so resume can re-register them.
			sensorManager.unregisterListener(this);
	        jniHandleTilt(0.0, 0.0, 0.0);
	        jniHandleLight(0);
		}
		if (controller != null) {
			controller.onPause();
		}
	}
	
	public final void resume() {
		// Re-registers each sensor from the flags kept through pause.
		setLightEnabled(lightEnabled);
		setTiltEnabled(tiltEnabled);
		if (controller != null) {
			controller.onResume();
		}
	}

	public final void setImmersive(boolean en) {
		immersive = en;
		// Applies at once: enabling immersive shows the system UI with cleared flags, while
		// disabling hides it.
		applyUiVisibility(en);
	}

	public final void setLegacyMapB(boolean en) {
		legacyMapB = en;
	}

	public final void setLegacyMapA(boolean en) {
		legacyMapA = en;
	}
	
	@Override
	public void onStateEvent(StateEvent state) {
		boolean connected;
		// Connecting hides the overlay, and disconnecting shows it. The toast appears only once a
		// connection has been seen, so a disconnect reported before any connection stays silent.
		if (state.getState() == StateEvent.STATE_CONNECTION) {
			connected = state.getAction() == StateEvent.ACTION_CONNECTED;
			activity.setHideOverlay(connected);
			if (connected) {
				stateToastShown = true;
			}
			if (stateToastShown) {
				Toast.makeText(activity, activity.getString(connected ? R.string.controller_connected : R.string.controller_disconnected), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onMotionEvent(com.bda.controller.MotionEvent motion_event) {
		final int buttonMask;
		
		// Controller axes always count as player 1. Triggers set 65536 and 131072, which dispatch
		// as L2 and R2, and hat axes are not read.
		buttonMask = axesToDirectionBits(motion_event.getAxisValue(MotionEvent.AXIS_X), motion_event.getAxisValue(MotionEvent.AXIS_Y)) |
				axesToDirectionBits(motion_event.getAxisValue(MotionEvent.AXIS_Z), motion_event.getAxisValue(MotionEvent.AXIS_RZ)) |
				(motion_event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f ? 65536 : 0) |
				(motion_event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f ? 131072 : 0)
				;
		dispatchButtonChanges(buttonMask, axisStates[0], 0);
		axisStates[0] = buttonMask;
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent key_event) {
		// Only action and key code carry over, so the event has no player tag and goes out as
		// player 1.
		activity.dispatchKeyEvent(new KeyEvent(key_event.getAction(), key_event.getKeyCode()));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
