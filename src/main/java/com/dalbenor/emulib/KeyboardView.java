/*
 * Draws a keyboard skin bitmap, plus an optional overlay image in portrait, and turns touches and
 * D-pad or A-button presses into key events flagged as soft-keyboard input, sent to the activity.
 * setSkinResource picks the key table and transparency from the skin's resource entry name. onDraw
 * works out the skin's on-screen rectangle into the draw fields, which onTouchEvent reuses to map
 * touches back into skin pixels, so touches are ignored until a draw has run. activeKeys holds the
 * keys currently pressed; touch, key-up and disabling release what it holds. When hasTouchscreen
 * is true, D-pad keys move a highlighted selectedKey and centre or A presses it.
 */
package com.dalbenor.emulib;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Iterator;

final class KeyboardView extends View {
    /**
     * Receives every key event this view produces, and supplies resources, the package manager and
     * vibration.
     */
    private MainActivity activity;
    /**
     * Created once; each press rewinds it to the start before playing, so rapid presses restart
     * the click rather than wait for it to end.
     */
    private MediaPlayer clickSound;
    private Bitmap skinBitmap;
    /**
     * Pixel size of the loaded skin bitmap and the coordinate space of every Key rectangle; both
     * are zero when no skin is loaded.
     */
    private int skinWidth;
    private int skinHeight;
    /**
     * On-screen rectangle of the skin, written by onDraw on each frame; onTouchEvent ignores
     * touches while width or height is zero.
     */
    private int drawWidth;
    private int drawHeight;
    private int drawLeft;
    private int drawTop;
    /**
     * Y position of the overlay in portrait; starts at Integer.MAX_VALUE, so the overlay stays
     * hidden until setOverlayTop gives a value below the canvas height.
     */
    private int overlayTop;
    /**
     * Keys whose down event has been sent and whose up event has not.
     */
    private HashSet activeKeys;
    /**
     * Scratch set rebuilt on each touch event; it is swapped with activeKeys when the pressed set
     * changes, so both sets are reused.
     */
    private HashSet touchedKeys;
    /**
     * When true, onDraw always highlights selectedKey and the D-pad and centre/A keys drive
     * selection; when false those keys are left unhandled.
     */
    private boolean hasTouchscreen;
    private boolean soundEnabled;
    private boolean enabled;
    /**
     * Paint alpha from 0 to 255 for the skin; 0 stops both drawing and touch handling.
     */
    private int keyAlpha;
    /**
     * One of the four key tables below, chosen by setSkinResource from the skin's resource name.
     */
    private Key[] currentKeys;
    /**
     * Key highlighted for D-pad navigation; null until a skin loads, and touches also move it to
     * the last key hit.
     */
    private Key selectedKey;

    /**
     * Each entry is a key code and a rectangle (x, y, width, height) in the pixels of the skin it
     * goes with.
     */
    private final Key[] colemKeys = {
            new Key(this, 8, 5, 5, 50, 50),  //1
            new Key(this, 9, 65, 5, 50, 50), //2
            new Key(this, 10, 125, 5, 50, 50), //3
            new Key(this, 11, 5, 65, 50, 50), //4
            new Key(this, 12, 65, 65, 50, 50), //5
            new Key(this, 13, 125, 65, 50, 50), //6
            new Key(this, 14, 5, 125, 50, 50), //7
            new Key(this, 15, 65, 125, 50, 50), //8
            new Key(this, 16, 125, 125, 50, 50), //9
            new Key(this, 17, 5, 185, 50, 50), //*
            new Key(this, 7, 65, 185, 50, 50), //0
            new Key(this, 18, 125, 185, 50, 50), //#
            new Key(this, 145, 205, 5, 50, 50), //Numpad 1
            new Key(this, 146, 265, 5, 50, 50), //Numpad 2
            new Key(this, 147, 325, 5, 50, 50), //Numpad 3
            new Key(this, 148, 205, 65, 50, 50), //Numpad 4
            new Key(this, 149, 265, 65, 50, 50), //Numpad 5
            new Key(this, 150, 325, 65, 50, 50), //Numpad 6
            new Key(this, 151, 205, 125, 50, 50), //Numpad 7
            new Key(this, 152, 265, 125, 50, 50), //Numpad 8
            new Key(this, 153, 325, 125, 50, 50), //Numpad 9
            new Key(this, 155, 205, 185, 50, 50), //Numpad *
            new Key(this, 144, 265, 185, 50, 50), //Numpad 0
            new Key(this, 154, 325, 185, 50, 50) //Numpad /
    };

    /**
     * Table for skins whose resource name contains "speccy" but not "speccy_plus".
     */
    private final Key[] speccyKeys = {
            new Key(this, 8,8,19,37,27), //1
            new Key(this, 9,58,19,37,27), //2
            new Key(this, 10,108,19,37,27), //3
            new Key(this, 11,158,19,37,27), //4
            new Key(this, 12,208,19,37,27), //5
            new Key(this, 13,258,19,37,27), //6
            new Key(this, 14,308,19,37,27), //7
            new Key(this, 15,358,19,37,27), //8
            new Key(this, 16,408,19,37,27), //9
            new Key(this, 7,458,19,37,27), //0
            new Key(this, 45,33,68,37,27), //Q
            new Key(this, 51,83,68,37,27), //W
            new Key(this, 33,133,68,37,27), //E
            new Key(this, 46,183,68,37,27), //R
            new Key(this, 48,233,68,37,27), //T
            new Key(this, 53,283,68,37,27), //Y
            new Key(this, 49,333,68,37,27), //U
            new Key(this, 37,383,68,37,27), //I
            new Key(this, 43,433,68,37,27), //O
            new Key(this, 44,483,68,37,27), //P
            new Key(this, 29,45,117,37,27), //A
            new Key(this, 47,95,117,37,27), //S
            new Key(this, 32,145,117,37,27), //D
            new Key(this, 34,195,117,37,27), //F
            new Key(this, 35,245,117,37,27), //G
            new Key(this, 36,295,117,37,27), //H
            new Key(this, 38,345,117,37,27), //J
            new Key(this, 39,395,117,37,27), //K
            new Key(this, 40,445,117,37,27), //L
            new Key(this, 66,495,117,37,27), //ENTER
            new Key(this, 59,8,166,49,27), //SHIFT
            new Key(this, 54,70,166,37,27), //Z
            new Key(this, 52,120,166,37,27), //X
            new Key(this, 31,170,166,37,27), //C
            new Key(this, 50,220,166,37,27), //V
            new Key(this, 30,270,166,37,27), //B
            new Key(this, 42,320,166,37,27), //N
            new Key(this, 41,370,166,37,27), //M
            new Key(this, 113,420,166,37,27), //SS
            new Key(this, 62,470,166,62,27) //SPACE
    };

    /**
     * Table for skins named with "speccy_plus"; two rectangles carry code 66, so either area sends
     * the same key.
     */
    private final Key[] speccyPlusKeys = {
            //1a fila
            new Key(this, 71, 0, 0, 64, 64),	//[
            new Key(this, 72, 64, 0, 64, 64),	//]
            new Key(this, 8, 128, 0, 64, 64),	//1
            new Key(this, 9, 192, 0, 64, 64),	//2
            new Key(this, 10, 256, 0, 64, 64),	//3
            new Key(this, 11, 320, 0, 64, 64),	//4
            new Key(this, 12, 384, 0, 64, 64),	//5
            new Key(this, 13, 448, 0, 64, 64),	//6
            new Key(this, 14, 512, 0, 64, 64),	//7
            new Key(this, 15, 576, 0, 64, 64),	//8
            new Key(this, 16, 640, 0, 64, 64),	//9
            new Key(this, 7, 704, 0, 64, 64),	//0
            new Key(this, 121, 768, 0, 96, 64),	//BREAK
            //2a fila
            new Key(this, 67, 0, 64, 94, 64),	//DEL
            new Key(this, 61, 94, 64, 64, 64),		//TAB
            new Key(this, 45, 158, 64, 64, 64),	//Q
            new Key(this, 51, 222, 64, 64, 64),	//W
            new Key(this, 33, 286, 64, 64, 64),	//E
            new Key(this, 46, 350,64,  64, 64),	//R
            new Key(this, 48, 414, 64, 64, 64),	//T
            new Key(this, 53, 478, 64, 64, 64),	//Y
            new Key(this, 49, 542, 64, 64, 64),	//U
            new Key(this, 37, 606, 64, 64, 64),	//I
            new Key(this, 43, 670, 64, 64, 64),	//O
            new Key(this, 44, 734, 64, 64, 64),	//P
            new Key(this, 66, 798, 66, 64, 128),	//ENT
            //3a fila
            new Key(this, 122, 0, 128, 96, 64),	//HOME
            new Key(this, 68, 96, 128, 80, 64),	//`
            new Key(this, 29, 176, 128, 64, 64),	//A
            new Key(this, 47, 240, 128, 64, 64),	//S
            new Key(this, 32, 304,128, 64, 64),	//D
            new Key(this, 34, 368, 128, 64, 64),	//F
            new Key(this, 35, 432,128,  64, 64),	//G
            new Key(this, 36, 496,128, 64, 64),	//H
            new Key(this, 38, 560, 128, 64,  64),	//J
            new Key(this, 39, 624, 128, 64,  64),	//K
            new Key(this, 40, 688, 128, 64,  64),	//L
            new Key(this, 66, 752, 128, 46,  64),	//ENTER
            //4a fila
            new Key(this, 59, 0,192, 144, 64),	//L.SHI
            new Key(this, 115, 144, 192, 64, 64),	//CAPS
            new Key(this, 54, 208, 192, 64, 64),	//Z
            new Key(this, 52, 272,192, 64, 64),	//X
            new Key(this, 31, 336, 192, 64, 64),	//C
            new Key(this, 50, 400, 192, 64,  64),	//V
            new Key(this, 30, 464, 192, 64,  64),	//B
            new Key(this, 42, 528, 192, 64,  64),	//N
            new Key(this, 41, 592, 192, 64,  64),	//M
            new Key(this, 56, 656, 192, 64,  64),	//.
            new Key(this, 60, 720, 192, 144,  64),	//R.SHI
            //5a fila
            new Key(this, 113, 0,256, 64,64),	//L.CTRL
            new Key(this, 74, 64, 256, 64, 64),	//;
            new Key(this, 75, 128, 256, 64, 64),	//'
            new Key(this, 21, 192, 256, 64, 64),	//Izq
            new Key(this, 22, 256, 256, 64, 64),	//Der
            new Key(this, 62, 320, 256, 288, 64),	//SPACE
            new Key(this, 19, 608, 256, 64,  64),	//Arriba
            new Key(this, 20, 672, 256, 64,  64),	//Abajo
            new Key(this, 55, 736, 256, 64,  64),	//,
            new Key(this, 114, 800, 256, 64,  64)	//R.CTRL
    };

    /**
     * Fallback table used when the skin name matches none of the other tables, and the table set
     * before any skin loads.
     */
    private final Key[] defaultKeys = {
            new Key(this, KeyEvent.KEYCODE_ESCAPE, 22, 103, 30, 33), //Escape
            //First row
            new Key(this, KeyEvent.KEYCODE_1, 59, 103, 30, 33), //1
            new Key(this, KeyEvent.KEYCODE_2, 96, 103, 30, 33), //2
            new Key(this, KeyEvent.KEYCODE_3, 133, 103, 30, 33), //3
            new Key(this, KeyEvent.KEYCODE_4, 170, 103, 30, 33), //4
            new Key(this, KeyEvent.KEYCODE_5, 207, 103, 30, 33), //5
            new Key(this, KeyEvent.KEYCODE_6, 244, 103, 30, 33), //6
            new Key(this, KeyEvent.KEYCODE_7, 281, 103, 30, 33), //7
            new Key(this, KeyEvent.KEYCODE_8, 318, 103, 30, 33), //8
            new Key(this, KeyEvent.KEYCODE_9, 355, 103, 30, 33), //9
            new Key(this, KeyEvent.KEYCODE_0, 392, 103, 30, 33), //0
            new Key(this, KeyEvent.KEYCODE_MINUS, 429, 103, 30, 33), //Minus
            new Key(this, KeyEvent.KEYCODE_EQUALS, 466, 103, 30, 33), //Equals
            new Key(this, KeyEvent.KEYCODE_BACKSLASH, 503, 103, 30, 33), //Backslash
            new Key(this, KeyEvent.KEYCODE_DEL, 540, 103, 54, 33), //Del
            //Second row
            new Key(this, KeyEvent.KEYCODE_TAB, 22, 140, 49, 33), //Tab
            new Key(this, KeyEvent.KEYCODE_Q, 78, 140, 30, 33), //Q
            new Key(this, KeyEvent.KEYCODE_W, 115, 140, 30, 33), //W
            new Key(this, KeyEvent.KEYCODE_E, 152, 140, 30, 33), //E
            new Key(this, KeyEvent.KEYCODE_R, 189, 140, 30, 33), //R
            new Key(this, KeyEvent.KEYCODE_T, 226, 140, 30, 33), //T
            new Key(this, KeyEvent.KEYCODE_Y, 263, 140, 30, 33), //Y
            new Key(this, KeyEvent.KEYCODE_U, 300, 140, 30, 33), //U
            new Key(this, KeyEvent.KEYCODE_I, 337, 140, 30, 33), //I
            new Key(this, KeyEvent.KEYCODE_O, 374, 140, 30, 33), //O
            new Key(this, KeyEvent.KEYCODE_P, 411, 140, 30, 33), //P
            new Key(this, KeyEvent.KEYCODE_LEFT_BRACKET, 448, 140, 30, 33), //LBracket
            new Key(this, KeyEvent.KEYCODE_RIGHT_BRACKET, 485, 140, 30, 33), //RBracket
            new Key(this, KeyEvent.KEYCODE_ENTER, 543, 140, 41, 70), //Enter
            //Third row
            new Key(this, KeyEvent.KEYCODE_CTRL_LEFT, 22, 177, 60, 33), //Control
            new Key(this, KeyEvent.KEYCODE_A, 89, 177, 30, 33), //A
            new Key(this, KeyEvent.KEYCODE_S, 126, 177, 30, 33), //S
            new Key(this, KeyEvent.KEYCODE_D, 163, 177, 30, 33), //D
            new Key(this, KeyEvent.KEYCODE_F, 200, 177, 30, 33), //F
            new Key(this, KeyEvent.KEYCODE_G, 237, 177, 30, 33), //G
            new Key(this, KeyEvent.KEYCODE_H, 274, 177, 30, 33), //H
            new Key(this, KeyEvent.KEYCODE_J, 311, 177, 30, 33), //J
            new Key(this, KeyEvent.KEYCODE_K, 348, 177, 30, 33), //K
            new Key(this, KeyEvent.KEYCODE_L, 385, 177, 30, 33), //L
            new Key(this, KeyEvent.KEYCODE_SEMICOLON, 422, 177, 30, 33), //Semicolon
            new Key(this, KeyEvent.KEYCODE_APOSTROPHE, 459, 177, 30, 33), //Apostrophe
            new Key(this, KeyEvent.KEYCODE_POUND, 496, 177, 30, 33), //Pound
            //Fourth row
            new Key(this, KeyEvent.KEYCODE_SHIFT_LEFT, 22, 214, 79, 33), //Shift
            new Key(this, KeyEvent.KEYCODE_Z, 108, 214, 30, 33), //Z
            new Key(this, KeyEvent.KEYCODE_X, 145, 214, 30, 33), //X
            new Key(this, KeyEvent.KEYCODE_C, 182, 214, 30, 33), //C
            new Key(this, KeyEvent.KEYCODE_V, 219, 214, 30, 33), //V
            new Key(this, KeyEvent.KEYCODE_B, 256, 214, 30, 33), //B
            new Key(this, KeyEvent.KEYCODE_N, 293, 214, 30, 33), //N
            new Key(this, KeyEvent.KEYCODE_M, 330, 214, 30, 33), //M
            new Key(this, KeyEvent.KEYCODE_COMMA, 367, 214, 30, 33), //Comma
            new Key(this, KeyEvent.KEYCODE_PERIOD, 404, 214, 30, 33), //Period
            new Key(this, KeyEvent.KEYCODE_SLASH, 441, 214, 30, 33), //Slash
            new Key(this, KeyEvent.KEYCODE_DPAD_CENTER, 478, 214, 30, 33), //Center
            new Key(this, KeyEvent.KEYCODE_SHIFT_RIGHT, 515, 214, 79, 33), //Shift
            //Fifth row
            new Key(this, KeyEvent.KEYCODE_CAPS_LOCK, 90, 251, 30, 33), //Caps lock
            new Key(this, KeyEvent.KEYCODE_ALT_LEFT, 127, 251, 30, 33), //Alt
            new Key(this, KeyEvent.KEYCODE_SPACE, 164, 251, 289, 33), //Spacebar
            new Key(this, KeyEvent.KEYCODE_PAGE_DOWN, 460, 251, 30, 33), //Page down
            //Cursor keys
            new Key(this, KeyEvent.KEYCODE_DPAD_LEFT, 490, 10, 30, 70),
            new Key(this, KeyEvent.KEYCODE_DPAD_RIGHT, 564, 10, 30, 70),
            new Key(this, KeyEvent.KEYCODE_DPAD_UP, 527, 10, 30, 33),
            new Key(this, KeyEvent.KEYCODE_DPAD_DOWN, 527, 47, 30, 33),
            //Editing keys
            new Key(this, KeyEvent.KEYCODE_MOVE_END, 339, 10, 30, 33), //End
            new Key(this, KeyEvent.KEYCODE_MOVE_HOME, 339, 47, 30, 33), //Home
            new Key(this, KeyEvent.KEYCODE_INSERT, 376, 47, 30, 33), //Insert
            new Key(this, KeyEvent.KEYCODE_FORWARD_DEL, 413, 47, 30, 33), //Forward delete
            new Key(this, KeyEvent.KEYCODE_BREAK, 376, 10, 67, 33), //Break
            //Function keys
            new Key(this, KeyEvent.KEYCODE_F1, 22, 47, 49, 33), //F1
            new Key(this, KeyEvent.KEYCODE_F2, 78, 47, 49, 33), //F2
            new Key(this, KeyEvent.KEYCODE_F3, 134, 47, 49, 33), //F3
            new Key(this, KeyEvent.KEYCODE_F4, 190, 47, 49, 33), //F4
            new Key(this, KeyEvent.KEYCODE_F5, 246, 47, 49, 33) //F5
    };
    private Bitmap overlayBitmap;
    /**
     * Skin rectangles in view pixels for each orientation; null means onDraw computes the layout
     * itself.
     */
    private Rect landscapeRect;
    private Rect portraitRect;
    /**
     * Ids of the loaded resources, so the setters can skip a reload when given the same id again;
     * 0 means none.
     */
    private int skinResId;
    private int overlayResId;

    /**
     * Fills its parent and takes focus so it receives onKeyDown and onKeyUp; the touchscreen flag
     * starts from the device feature and can be replaced later.
     */
    public KeyboardView(MainActivity activity, int skinResId, int virtualKeyId) {
        super(activity);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.activity = activity;
        this.clickSound = MediaPlayer.create(activity, R.raw.click);
        this.skinBitmap = null;
        this.overlayBitmap = null;
        this.skinWidth = 0;
        this.skinHeight = 0;
        this.drawWidth = 0;
        this.drawHeight = 0;
        this.drawLeft = 0;
        this.drawTop = 0;
        this.overlayTop = Integer.MAX_VALUE;
        this.activeKeys = new HashSet();
        this.touchedKeys = new HashSet();
        this.hasTouchscreen = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        this.soundEnabled = true;
        this.enabled = true;
        this.keyAlpha = 255;
        this.currentKeys = this.defaultKeys;
        this.selectedKey = null;
        // Both ids start at 0 so any nonzero id passed to the two setters below counts as a change
        // and is decoded; an id of 0 leaves that bitmap null.
        this.skinResId = 0;
        this.overlayResId = 0;
        this.landscapeRect = null;
        this.portraitRect = null;
        // The overlay is set before the skin, and setSkinResource then sets keyAlpha, currentKeys
        // and selectedKey from the skin name.
        this.setOverlayResource(virtualKeyId);
        this.setSkinResource(skinResId);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * postInvalidate is used by this and the other setters, so they may be called from a thread
     * other than the UI thread.
     */
    public final void setOverlayTop(int top) {
        this.overlayTop = top;
        this.postInvalidate();
    }

    /**
     * Either rectangle may be null, which returns that orientation to the layout computed in
     * onDraw.
     */
    public final void setSkinBounds(Rect landscapeRect, Rect portraitRect) {
        this.landscapeRect = landscapeRect;
        this.portraitRect = portraitRect;
        this.postInvalidate();
    }

    /**
     * Resets overlayResId to 0 so a later setOverlayResource with any nonzero id counts as a
     * change and replaces this file's bitmap.
     */
    public final void setOverlayFile(String path) {
        this.overlayResId = 0;
        if (this.overlayBitmap != null) {
            this.overlayBitmap.recycle();
            this.overlayBitmap = null;
        }
        if (path != null) {
            // inScaled false keeps the image at its stored pixel size instead of scaling it for
            // screen density; a null path, or a file that fails to decode, leaves no overlay.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            this.overlayBitmap = BitmapFactory.decodeFile(path, opts);
        }
        this.postInvalidate();
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    /**
     * Does nothing when the id is already loaded; otherwise the old bitmap is recycled before the
     * new one is decoded, and an id of 0 simply removes it.
     */
    public final void setOverlayResource(int id) {
        if (id != this.overlayResId) {
            this.overlayResId = id;
            if (this.overlayBitmap != null) {
                this.overlayBitmap.recycle();
                this.overlayBitmap = null;
            }
            if (this.overlayResId != 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                this.overlayBitmap = BitmapFactory.decodeResource(this.activity.getResources(), this.overlayResId, opts);
            }
            this.postInvalidate();
        }
    }

    public final void setHasTouchscreen(boolean hasTouchscreen) {
        this.hasTouchscreen = hasTouchscreen;
        this.postInvalidate();
    }

    /**
     * Skips the same id; otherwise recycles the old skin, decodes the new one unscaled, and sets
     * sizes, transparency, key table and selection from it. If decoding fails or the id is 0 the
     * sizes become zero, which stops drawing and touches, but keyAlpha, currentKeys and
     * selectedKey keep their earlier values.
     */
    public final void setSkinResource(int id) {
        if (id != this.skinResId) {
            this.skinResId = id;
            if (this.skinBitmap != null) {
                this.skinBitmap.recycle();
                this.skinBitmap = null;
            }
            if (this.skinResId != 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                this.skinBitmap = BitmapFactory.decodeResource(this.activity.getResources(), this.skinResId, opts);
            }
            if (this.skinBitmap == null) {
                this.skinHeight = 0;
                this.skinWidth = 0;
            } else {
                String resName = this.activity.getResources().getResourceEntryName(this.skinResId);
                this.skinWidth = this.skinBitmap.getWidth();
                this.skinHeight = this.skinBitmap.getHeight();
                // Alpha by name substring: "colem" 100, "speccy_plus" 160, "msx" 200, anything
                // else fully opaque 255.
                this.keyAlpha = resName.contains("colem") ? 100 : (resName.contains("speccy_plus") ? 160 : (resName.contains("msx") ? 200 : 255));
                // "speccy_plus" is tested before "speccy" because the longer name contains the
                // shorter; reversing them would give a speccy_plus skin the speccyKeys table.
                this.currentKeys = resName.contains("speccy_plus") ? speccyPlusKeys : (resName.contains("speccy") ? speccyKeys : (resName.contains("colem") ? colemKeys : defaultKeys));
                // Navigation restarts from the first key of the new table, so selectedKey never
                // points into a table no longer in use.
                this.selectedKey = this.currentKeys[0];
            }
            this.postInvalidate();
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if(this.overlayBitmap != null || this.skinBitmap != null) {
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            int canvasWidth = this.getWidth();
            int canvasHeight = this.getHeight();
            paint.setFilterBitmap(true);
            // The overlay only appears in portrait and when overlayTop lies inside the canvas; its
            // height keeps its aspect at full width, so a 400×200 overlay on a 1080-wide canvas is
            // drawn 540 tall.
            if(canvasWidth < canvasHeight && this.overlayBitmap != null && this.overlayTop < canvasHeight) {
                int bitmapHeight = this.overlayBitmap.getHeight() * canvasWidth / this.overlayBitmap.getWidth();
                canvas.drawBitmap(this.overlayBitmap, null, new RectF(0.0F, (float)this.overlayTop, (float)canvasWidth, (float)(this.overlayTop + bitmapHeight)), paint);
            }
            // While this block is skipped the draw fields keep their last values, so touches still
            // map to the previous layout.
            if(this.keyAlpha > 0 && this.enabled && this.skinBitmap != null) {
                if(canvasWidth > canvasHeight) {
                    if(this.landscapeRect != null) {
                        this.drawLeft = this.landscapeRect.left;
                        this.drawTop = this.landscapeRect.top;
                        this.drawWidth = this.landscapeRect.right - this.drawLeft;
                        this.drawHeight = this.landscapeRect.bottom - this.drawTop;
                    } else {
                        // In shifts, minus binds first, so drawLeft is (canvasWidth - drawWidth) /
                        // 2. Example: canvas 1920×1080, skin 600×300 gives height 540, width 1080,
                        // left 420, top 1080 - 540 - 32 = 508.
                        this.drawHeight = canvasHeight >> 1;
                        this.drawWidth = this.drawHeight * this.skinWidth / this.skinHeight;
                        this.drawLeft = canvasWidth - this.drawWidth >> 1;
                        this.drawTop = canvasHeight - this.drawHeight - 32;
                    }
                } else if(this.portraitRect != null) {
                    this.drawLeft = this.portraitRect.left;
                    this.drawTop = this.portraitRect.top;
                    this.drawWidth = this.portraitRect.right - this.drawLeft;
                    this.drawHeight = this.portraitRect.bottom - this.drawTop;
                } else {
                    // Portrait fills the width, capped at a third of the height, and starts at
                    // mid-height. Example: canvas 1080×1920, skin 600×400 gives height 720, over
                    // 640, so height 640, width 960, left 60, top 960.
                    this.drawWidth = canvasWidth;
                    this.drawHeight = this.drawWidth * this.skinHeight / this.skinWidth;
                    if(this.drawHeight > canvasHeight / 3) {
                        this.drawHeight = canvasHeight / 3;
                        this.drawWidth = this.drawHeight * this.skinWidth / this.skinHeight;
                    }
                    this.drawLeft = canvasWidth - this.drawWidth >> 1;
                    this.drawTop = canvasHeight >> 1;
                }
                // Guards against a zero-size rectangle, such as one from setSkinBounds with equal
                // edges; touches stay disabled in that case.
                if(this.drawWidth > 0 && this.drawHeight > 0) {
                    RectF destRect = new RectF((float)this.drawLeft, (float)this.drawTop, (float)(this.drawLeft + this.drawWidth), (float)(this.drawTop + this.drawHeight));
                    // enabled is always true inside this block, so this is keyAlpha.
                    paint.setAlpha(this.enabled ? this.keyAlpha : 0);
                    canvas.drawBitmap(this.skinBitmap, new Rect(0, 0, this.skinWidth, this.skinHeight), destRect, paint);
                    // Highlights are half-transparent white rounded rectangles drawn over the skin
                    // at its scale factor.
                    if(this.activeKeys.size() > 0 || this.hasTouchscreen) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setARGB(192, 255, 255, 255);
                        // Ratio of screen pixels to skin pixels, such as 1080 / 600 = 1.8 for the
                        // landscape example above.
                        float scaleX = (float)this.drawWidth / (float)this.skinWidth;
                        float scaleY = (float)this.drawHeight / (float)this.skinHeight;
                        Iterator keyIter = this.activeKeys.iterator();
                        Key key;
                        while(keyIter.hasNext()) {
                            key = (Key)keyIter.next();
                            // Each pressed key's rectangle is grown by 5 skin pixels on every side
                            // before scaling, so the highlight frames the key art.
                            destRect.set((float)this.drawLeft + (float)(key.x - 5) * scaleX, (float)this.drawTop + (float)(key.y - 5) * scaleY, (float)this.drawLeft + (float)(key.x + key.width + 5) * scaleX, (float)this.drawTop + (float)(key.y + key.height + 5) * scaleY);
                            canvas.drawRoundRect(destRect, 5.0F, 5.0F, paint);
                        }
                        // The selected key is drawn with the same paint as pressed keys, so a
                        // pressed and selected key is painted twice.
                        if(this.hasTouchscreen && this.selectedKey != null) {
                            destRect.set((float)this.drawLeft + (float)(this.selectedKey.x - 5) * scaleX, (float)this.drawTop + (float)(this.selectedKey.y - 5) * scaleY, (float)this.drawLeft + (float)(this.selectedKey.x + this.selectedKey.width + 5) * scaleX, (float)this.drawTop + (float)(this.selectedKey.y + this.selectedKey.height + 5) * scaleY);
                            canvas.drawRoundRect(destRect, 5.0F, 5.0F, paint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Key key;
        boolean handled;
        if(this.hasTouchscreen && this.enabled && this.skinBitmap != null) {
            Key[] keyArray;
            int keyCount;
            switch(keyCode) {
                // This assumes selectedKey is set, which only happens once a skin has loaded.
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Key nearestKey = null;
                    int bestDistance = Integer.MAX_VALUE;
                    keyArray = this.currentKeys;
                    keyCount = keyArray.length;
                    int index = 0;
                    Key candidate;
                    int squaredDistance;
                    int i;
                    // Move selection to the nearest key in the given direction, wrapping around at the edge
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Candidates are keys lying wholly above the selected key; the one
                            // with the smallest gap wins, and on equal gaps the earlier key in the
                            // table is kept.
                            for(i = 0; i < keyCount; ++i) {
                                candidate = this.currentKeys[i];
                                if(candidate.y + candidate.height <= this.selectedKey.y) {
                                    squaredDistance = this.selectedKey.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                }
                            }
                            // bestDistance is still Integer.MAX_VALUE here since no candidate
                            // matched. A 1×1 probe at the skin's bottom edge below the selected
                            // key's centre picks the nearest key across the whole table. Example:
                            // selected x 59 width 30 puts the probe at (74, skinHeight).
                            if(nearestKey == null) {
                                key = new Key(this, 0, this.selectedKey.x + (this.selectedKey.width >> 1), this.skinHeight, 1, 1);
                                keyArray = this.currentKeys;
                                keyCount = keyArray.length;
                                while(index < keyCount) {
                                    candidate = keyArray[index];
                                    squaredDistance = key.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                    ++index;
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // Candidates are keys starting at or below the selected key's bottom
                            // edge.
                            for(i = 0; i < keyCount; ++i) {
                                candidate = this.currentKeys[i];
                                if(candidate.y >= this.selectedKey.y + this.selectedKey.height) {
                                    squaredDistance = this.selectedKey.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                }
                            }
                            // Wraps to the top: the probe sits at y 0 below the selected key's
                            // centre.
                            if(nearestKey == null) {
                                key = new Key(this, 0, this.selectedKey.x + (this.selectedKey.width >> 1), 0, 1, 1);
                                keyArray = this.currentKeys;
                                keyCount = keyArray.length;
                                while(index < keyCount) {
                                    candidate = keyArray[index];
                                    squaredDistance = key.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                    ++index;
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Candidates are keys ending at or left of the selected key's left
                            // edge.
                            for(i = 0; i < keyCount; ++i) {
                                candidate = this.currentKeys[i];
                                if(candidate.x + candidate.width <= this.selectedKey.x) {
                                    squaredDistance = this.selectedKey.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                }
                            }
                            // Wraps to the right edge: the probe sits at x skinWidth, level with
                            // the selected key's vertical centre.
                            if(nearestKey == null) {
                                key = new Key(this, 0, this.skinWidth, this.selectedKey.y + (this.selectedKey.height >> 1), 1, 1);
                                keyArray = this.currentKeys;
                                keyCount = keyArray.length;
                                while(index < keyCount) {
                                    candidate = keyArray[index];
                                    squaredDistance = key.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                    ++index;
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Candidates are keys starting at or right of the selected key's right
                            // edge.
                            for(i = 0; i < keyCount; ++i) {
                                candidate = this.currentKeys[i];
                                if(candidate.x >= this.selectedKey.x + this.selectedKey.width) {
                                    squaredDistance = this.selectedKey.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                }
                            }
                            // Wraps to the left edge: the probe sits at x 0, level with the
                            // selected key's vertical centre.
                            if(nearestKey == null) {
                                key = new Key(this, 0, 0, this.selectedKey.y + (this.selectedKey.height >> 1), 1, 1);
                                keyArray = this.currentKeys;
                                keyCount = keyArray.length;
                                while(index < keyCount) {
                                    candidate = keyArray[index];
                                    squaredDistance = key.squaredDistanceTo(candidate);
                                    if(squaredDistance < bestDistance) {
                                        bestDistance = squaredDistance;
                                        nearestKey = candidate;
                                    }
                                    ++index;
                                }
                            }
                            break;
                    }
                    // The fallback searches every key, including the selected one, so nearestKey
                    // is set whenever the table is non-empty; a single-row table can wrap back to
                    // the same key.
                    if(nearestKey != null) {
                        this.selectedKey = nearestKey;
                        this.invalidate();
                    }
                    // The event is consumed even when the selection did not move.
                    handled = true;
                    break;
                // Auto-repeats are ignored, so holding the button sends one press.
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A:
                    handled = true;
                    if(event.getRepeatCount() == 0) {
                        if(this.soundEnabled) {
                            this.clickSound.seekTo(0);
                            this.clickSound.start();
                        }
                        Iterator keyIter1 = this.activeKeys.iterator();
                        while(keyIter1.hasNext()) {
                            key = (Key)keyIter1.next();
                            // Any held key is released before the selected one is pressed.
                            this.activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
                        }
                        // The set is cleared only after the up events were sent, then holds just
                        // this key until onKeyUp releases it.
                        this.activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, this.selectedKey.code), KeyEvent.FLAG_SOFT_KEYBOARD));
                        this.activeKeys.clear();
                        this.activeKeys.add(this.selectedKey);
                        this.invalidate();
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        if(this.hasTouchscreen && this.enabled && this.skinBitmap != null) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A:
                    handled = true;
                    Iterator iterator = this.activeKeys.iterator();
                    while(iterator.hasNext()) {
                        Key key = (Key)iterator.next();
                        this.activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
                    }
                    // Clearing after dispatch means a later touch event finds nothing left to
                    // release.
                    this.activeKeys.clear();
                    this.invalidate();
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if(this.skinBitmap != null && this.enabled && this.drawWidth > 0 && this.drawHeight > 0 && this.keyAlpha > 0) {
            int hasPressedKeys = 0;
            int hasReleasedKeys = 0;
            int pointerCount = event.getPointerCount();
            int action = event.getActionMasked();
            // Starts each event empty, so an up, cancel or outside action leaves it empty and
            // every held key is released below.
            this.touchedKeys.clear();
            int pointerIndex;
            int x;
            int y;
            int keyIndex;
            switch(action) {
                case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE: case MotionEvent.ACTION_POINTER_DOWN: case MotionEvent.ACTION_POINTER_UP:
                    // Skip the pointer that is going up
                    pointerIndex = -1;
                    if(action == MotionEvent.ACTION_POINTER_UP) {
                        pointerIndex = event.getActionIndex();
                    }
                    for(int pointer = 0; pointer < pointerCount; ++pointer) {
                        if(pointer != pointerIndex) {
                            // Maps view pixels to skin pixels; the offset is cut to int before
                            // scaling. Example: drawLeft 420, drawWidth 1080, skinWidth 600, touch
                            // at 600 gives 600 × 180 / 1080 = 100. Touches left or above the skin
                            // give negative values that match no key.
                            x = this.skinWidth * (int)(event.getX(pointer) - (float)this.drawLeft) / this.drawWidth;
                            y = this.skinHeight * (int)(event.getY(pointer) - (float)this.drawTop) / this.drawHeight;
                            Key[] keyArray = this.currentKeys;
                            int keyCount = keyArray.length;
                            for(keyIndex = 0; keyIndex < keyCount; ++keyIndex) {
                                Key key = keyArray[keyIndex];
                                // Every key containing the point is added, so overlapping
                                // rectangles press together, and selectedKey ends on the last
                                // match in table order.
                                if(x >= key.x && y >= key.y && x < key.x + key.width && y < key.y + key.height) {
                                    this.selectedKey = key;
                                    this.touchedKeys.add(key);
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_OUTSIDE: default:
                    break;
            }
            // Release keys no longer touched
            Iterator keyIter = this.activeKeys.iterator();
            while(keyIter.hasNext()) {
                Key releasedKey = (Key)keyIter.next();
                // Set membership uses object identity, since Key does not override equals, so two
                // entries with the same code are tracked separately.
                if(!this.touchedKeys.contains(releasedKey)) {
                    hasReleasedKeys = 1;
                    this.activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, releasedKey.code), KeyEvent.FLAG_SOFT_KEYBOARD));
                }
            }
            // Press newly touched keys
            keyIter = this.touchedKeys.iterator();
            while(keyIter.hasNext()) {
                Key pressedKey = (Key)keyIter.next();
                if(!this.activeKeys.contains(pressedKey)) {
                    hasPressedKeys = 1;
                    this.activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, pressedKey.code), KeyEvent.FLAG_SOFT_KEYBOARD));
                }
            }
            // Swapping the sets keeps both allocated; the new touchedKeys is cleared at the start
            // of the next event.
            if(hasReleasedKeys != 0 || hasPressedKeys != 0) {
                HashSet previousKeys = this.activeKeys;
                this.activeKeys = this.touchedKeys;
                this.touchedKeys = previousKeys;
                this.invalidate();
            }
            // Sound and vibration follow new presses only; releases and unchanged moves give no
            // feedback.
            if(hasPressedKeys != 0) {
                if(this.soundEnabled) {
                    this.clickSound.seekTo(0);
                    this.clickSound.start();
                }
                this.activity.vibrateForConfig();
            }
            // Returns true only when the acting pointer lies inside the skin rectangle; under
            // Android dispatch a DOWN outside it returns false, so the view gets no more events of
            // that gesture. Up actions always return false.
            if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
                pointerIndex = event.getActionIndex();
                x = (int)event.getX(pointerIndex);
                y = (int)event.getY(pointerIndex);
                handled = x >= this.drawLeft && y >= this.drawTop && x < this.drawLeft + this.drawWidth && y < this.drawTop + this.drawHeight;
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // A disabled view takes no more touches or key-ups, so keys still held are released here.
        if(!enabled) {
            Iterator iterator = this.activeKeys.iterator();
            while(iterator.hasNext()) {
                Key key = (Key)iterator.next();
                this.activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
            }
            this.activeKeys.clear();
        }
        this.postInvalidate();
    }
}
