/*
 * Lets the user arrange on-screen buttons, the emulator screen area and an optional keyboard area,
 * with separate layouts for portrait and landscape, and saves them to shared preferences when Back
 * is pressed. onCreate decodes the backdrop and keyboard artwork, builds the overlay and both
 * button lists through loadOverlay, then replaces the defaults with any saved values. Touches go
 * through handleTouch, which picks a target by hit testing and drags it, while pinches go through
 * the ScaleGestureDetector callbacks, which resize the same target. The fields items, screenRect
 * and keyboardRect point at the current orientation's objects and are switched on configuration
 * change, so edits land in the portrait or landscape copy directly. drawLayout and handleTouch are
 * static and take the editor, reading and writing its fields without accessors.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The activity is its own pinch listener: scaleDetector is built with this activity as listener,
 * so onScaleBegin, onScale and onScaleEnd act on whatever handleTouch last put in selected.
 */
public class LayoutEditor extends Activity implements ScaleGestureDetector.OnScaleGestureListener
{
    // Touch ids for the screen and keyboard areas, and dash styles used when drawing

    private final int screenTouchId = 100;
    /**
     * These ids share the selected field with button indices, so the button list must stay shorter
     * than 100 entries for the three kinds of target to remain distinct.
     */
    private final int keyboardTouchId = 101;

    /**
     * selectedDash also draws every guide line and the lower half of a customized screen outline,
     * cueDash outlines buttons in cue mode (shape 5) and normalDash in invisible mode (shape 6).
     */
    final DashPathEffect selectedDash = new DashPathEffect(new float[] { 6, 6 }, 0);
    final DashPathEffect normalDash = new DashPathEffect(new float[] { 1, 2 }, 0);
    final DashPathEffect cueDash = new DashPathEffect(new float[] { 1, 4 }, 0);

    // ============ global variables

    Bitmap backdropBitmap;
    Bitmap keyboardBitmap;
    LayerDrawable overlayDrawable;

    boolean showBackdrop;
    boolean hideBar;
    ImageView canvasView;
    /**
     * Percentage of opacity, turned into a 0..255 alpha as 255 * overlayAlpha / 100, so the
     * default 60 gives 153.
     */
    int overlayAlpha;
    /**
     * Values 0 to 4 choose an overlay image, with 4 meaning the custom file from storage; 5 (cues)
     * and 6 (invisible) hide the overlay and draw only dashed button outlines.
     */
    int overlayShape;

    /**
     * -1 when nothing is picked, an index into items for a button, or screenTouchId or
     * keyboardTouchId for the two areas.
     */
    int selected;
    /**
     * Finger position minus the target's top-left corner at touch-down, subtracted on every move
     * so the target keeps its place under the finger.
     */
    int dragOffsetX, dragOffsetY;
    private FrameLayout rootLayout;

    /**
     * Size of the target when a pinch began: rectangle width in pixels for the screen or keyboard,
     * the button's scale percentage otherwise. Zero whenever no pinch is active, which drawLayout
     * uses to decide whether to draw the corner marks.
     */
    int scaleStartSize;
    private float scaleStartSpan;
    /**
     * Aliases landscapeItems or portraitItems. The arrays end with a null entry, and the hit-test
     * and save loops stop at the first null.
     */
    LayerPlacement[] items;
    private LayerPlacement[] portraitItems, landscapeItems;

    /**
     * Aliases one of the two orientation rectangles. drawLayout and handleTouch compare this
     * reference to landscapeScreenRect to decide which customized flag applies.
     */
    Rect screenRect;
    private Rect portraitScreenRect;
    Rect landscapeScreenRect;
    /**
     * Set once the user drags or pinches that area. Only customized areas are saved; the others
     * have their keys removed so defaults are rebuilt next time.
     */
    boolean portraitScreenCustomized, landscapeScreenCustomized;
    /**
     * Display dimensions set in onCreate and used as the denominators when onBackPressed stores
     * positions as fractions.
     */
    private int shortSide, longSide;
    Rect keyboardRect;
    private Rect portraitKeyboardRect;
    Rect landscapeKeyboardRect;
    boolean portraitKeyboardCustomized, landscapeKeyboardCustomized;

    ScaleGestureDetector scaleDetector;

    // ============ initialize necessary structures for current layout and overlay

    private void loadOverlay(int shape)
    {
        // Create the overlay for the given shape and reset button, screen and keyboard
        // positions. Shape 4 uses a custom "Controls.png" from storage, falling back to
        // the default overlay when it cannot be loaded.

        int ov = 0;

        // ov stays 0 only for shape 4, which sends it down the custom-file path below; shapes 5
        // and 6 load the default drawable and are hidden through alpha.
        if (shape == 4) ov = 0;
        else if (shape == 3) ov = DrawableIds.overlayShape3;
        else if (shape == 2) ov = DrawableIds.overlayShape2;
        else if (shape == 1) ov = DrawableIds.overlayShape1;
        else ov = DrawableIds.overlayDefault;

        if (ov == 0)
        {
            // The custom overlay image is read from the app's storage directory under a fixed file
            // name.
            String filePath = AppInfo.getStorageDirFor(this) + "/" + "Controls.png";
            overlayDrawable = AppInfo.createIconLayers(this, filePath);
            // When the file cannot be turned into layers, ov becomes non-zero so the next block
            // loads the default resource instead.
            if (overlayDrawable == null) ov = DrawableIds.overlayDefault;
        }
        if (ov != 0)
        {
            // The resource must be a layer list for this cast to succeed; a drawable built from
            // its constant state gives this editor its own instance to set alpha and bounds on.
            overlayDrawable = (LayerDrawable)getResources().getDrawable(ov).getConstantState().newDrawable(getResources());
        }

        // Show overlay at non-zero alpha except in cues and invisible modes.
        overlayDrawable.setAlpha((shape < 5) ? (255 * overlayAlpha / 100) : 0);

        // Before the first layout pass the root reports zero size, so the display size stands in
        // for it.
        int width = rootLayout.getWidth(), height = rootLayout.getHeight();
        if (width <= 0) width = getWindowManager().getDefaultDisplay().getWidth();
        if (height <= 0) height = getWindowManager().getDefaultDisplay().getHeight();
        overlayDrawable.setBounds(new Rect(0, 0, width, height));

        // Both orientation lists are built from the same drawable, giving equal lengths with the
        // null terminator at the same index, which the paired loops in onCreate and onBackPressed
        // rely on. The selection is cleared because an old index may not fit the new lists.
        landscapeItems = AppInfo.createButtons(overlayDrawable);
        portraitItems = AppInfo.createButtons(overlayDrawable);
        items = (width > height) ? landscapeItems : portraitItems;
        selected = -1;

        // .... init drag areas for emuview and keyboard ...

        int shortSide = (width < height) ? width : height;
        // These locals are computed from the current layout size; the fields with the same names
        // are filled later in onCreate from the display.
        int longSide =  (width < height) ? height : width;
        portraitScreenCustomized = landscapeScreenCustomized = false;
        // Default screen areas keep a 4:3 aspect. On a 1080x1920 layout, shortSide is 1080 and
        // longSide 1920, so portrait gets (0, 0, 1080, 810) and landscape is 1440 wide, centred as
        // (240, 0, 1680, 1080).
        portraitScreenRect = new Rect(0, 0, shortSide, shortSide * 3/4);
        landscapeScreenRect = new Rect((longSide - shortSide * 4/3)/2, 0, (longSide + shortSide * 4/3)/2, shortSide);

        portraitKeyboardCustomized = landscapeKeyboardCustomized = false;
        // Without a keyboard image the areas are empty rectangles, and drawing, hit testing and
        // saving of the keyboard are all skipped.
        if (keyboardBitmap == null)
        {
            portraitKeyboardRect = new Rect(0, 0, 0, 0);
            landscapeKeyboardRect = new Rect(0, 0, 0, 0);
        }
        else
        {
            // Portrait keyboard fills the short side, capped at a third of the long side in
            // height, and starts at mid-screen. With a 800x300 image on 1080x1920, height 405
            // stays under 640, width is 1080, giving (0, 960, 1080, 1365).
            int newheight = shortSide * keyboardBitmap.getHeight() / keyboardBitmap.getWidth();
            if (newheight > longSide/3) newheight = longSide / 3;
            int newwidth = newheight * keyboardBitmap.getWidth() / keyboardBitmap.getHeight();
            portraitKeyboardRect = new Rect(
                    (shortSide - newwidth) / 2, longSide / 2,
                    newwidth + (shortSide - newwidth) / 2, longSide / 2 + newheight);
            // Landscape keyboard is half the short side tall, centred horizontally and ending 32
            // px above the bottom: same example gives height 540, width 1440, rectangle (240, 508,
            // 1680, 1048).
            newheight = shortSide/2;
            newwidth = newheight * keyboardBitmap.getWidth() / keyboardBitmap.getHeight();
            landscapeKeyboardRect = new Rect(
                    (longSide - newwidth) / 2, shortSide/2 - 32,
                    (longSide - newwidth) / 2 + newwidth, shortSide - 32);
        }

        screenRect = (width >= height) ? landscapeScreenRect : portraitScreenRect;
        keyboardRect = (width >= height) ? landscapeKeyboardRect : portraitKeyboardRect;
    }

    final void resizeOverlay(int width, int height)
    {
        // Set the bounds twice, first intentionally wrong, so that the new bounds
        // are always applied.
        if (overlayDrawable != null)
        {
            overlayDrawable.setBounds(new Rect(0, 0, 10, 10));
            overlayDrawable.setBounds(new Rect(0, 0, width, height));
            // Alpha is reapplied here so a menu change of overlayAlpha takes effect; cue and
            // invisible shapes stay at zero.
            overlayDrawable.setAlpha((overlayShape < 5) ? (255 * overlayAlpha / 100) : 0);
            AppInfo.runAll(items);
            // Forces drawLayout to run again with the new bounds and sizes.
            canvasView.invalidate();
        }
    }

    // ============ draws the current layout onto the editor canvas

    static void drawLayout(LayoutEditor editor, Canvas canvas)
    {
        // Layers are painted in order: backdrop, hint text, screen area, keyboard area, overlay or
        // outlines, guide lines and labels, then scale corners, so each later layer covers the
        // earlier ones.
        String hint = editor.getString(StringIds.layoutEditorHint);
        Paint paint = new Paint();
        Path path = new Path();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Backdrop is shown below the screen in portrait mode only.
        if (editor.showBackdrop && editor.backdropBitmap != null && height > width)
        {
            // Backdrop is scaled to full width with its aspect kept and starts at width * 3/4, the
            // bottom of the default portrait screen area; a 320x240 image on a 1080-wide canvas
            // covers 810 to 1620.
            int backHeight = editor.backdropBitmap.getHeight() * width / editor.backdropBitmap.getWidth();
            int backTop = width * 3/4;
            paint.setFilterBitmap(true);
            canvas.drawBitmap(editor.backdropBitmap, null, new RectF(0, backTop, width, backHeight + backTop), paint);
        }

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24);
        canvas.drawColor(0);
        canvas.drawText(hint, width / 2, height / 2, paint);

        // Screen area: faint when at default position, highlighted when customized.
        if (editor.screenRect == editor.landscapeScreenRect ? !editor.landscapeScreenCustomized : !editor.portraitScreenCustomized)
        {
            // Default areas get a faint fill only; customized ones get a brighter fill plus an
            // outline, so the user can see which areas will be saved.
            paint.setColor(0x1040BFBF);
            canvas.drawRect(editor.screenRect, paint);
        }
        else
        {
            // The outline is split at the vertical centre: top half and sides drawn solid, bottom
            // half dashed with selectedDash, after which stroke settings are reset for the text
            // that follows.
            int centerY = editor.screenRect.centerY();
            paint.setColor(0x3080FFFF);
            canvas.drawRect(editor.screenRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(0xFF80FFFF);
            path.moveTo(editor.screenRect.left, centerY);
            path.lineTo(editor.screenRect.left, editor.screenRect.top);
            path.lineTo(editor.screenRect.right, editor.screenRect.top);
            path.lineTo(editor.screenRect.right, centerY);
            canvas.drawPath(path, paint);
            paint.setPathEffect(editor.selectedDash);
            path.reset();
            path.moveTo(editor.screenRect.left, centerY);
            path.lineTo(editor.screenRect.left, editor.screenRect.bottom);
            path.lineTo(editor.screenRect.right, editor.screenRect.bottom);
            path.lineTo(editor.screenRect.right, centerY);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0);
            paint.setPathEffect(null);
        }
        paint.setColor(Color.WHITE);
        canvas.drawText("SCREEN", editor.screenRect.centerX(), editor.screenRect.centerY(), paint);

        if (editor.keyboardBitmap != null)
        {
            // Same default versus customized test as for the screen, choosing the flag by which
            // orientation rectangle keyboardRect currently points to.
            if (editor.keyboardRect == editor.landscapeKeyboardRect ? !editor.landscapeKeyboardCustomized : !editor.portraitKeyboardCustomized)
            {
                paint.setColor(0x10BFBF40);
                canvas.drawRect(editor.keyboardRect, paint);
            }
            else
            {
                paint.setColor(0x30FFFF80);
                canvas.drawRect(editor.keyboardRect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
                paint.setColor(0xFFFFFF80);
                canvas.drawRect(editor.keyboardRect, paint);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(0);
            }
            paint.setColor(Color.WHITE);
            canvas.drawText("KEYBOARD", editor.keyboardRect.centerX(), editor.keyboardRect.centerY(), paint);
        }

        // Draw the overlay itself, or only the button outlines in cues/invisible modes.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Alpha is set again before drawing because loadOverlay and resizeOverlay may have left a
        // different value on the drawable.
        if (editor.overlayShape < 5 && editor.overlayDrawable != null)
        {
            editor.overlayDrawable.setAlpha(editor.overlayAlpha * 255 / 100);
            editor.overlayDrawable.draw(canvas);
        }
        else
        {
            // Cues (5) use the sparser dash and invisible mode (6) the denser one.
            paint.setPathEffect(editor.overlayShape == 5 ? editor.cueDash : editor.normalDash);
            // Unlike the touch and save loops, this one skips null entries instead of stopping at
            // the first.
            for (LayerPlacement item : editor.items)
            {
                if (item != null)
                {
                    int left = item.getOffsetX();
                    int top = item.getOffsetY();
                    canvas.drawRect(left, top, left + item.width, item.height + top, paint);
                }
            }
        }

        // Guide lines from each button to the edges it is anchored to, plus its name.
        for (LayerPlacement item : editor.items)
        {
            if (item != null)
            {
                // Guide lines start from the button's centre, offset 15 px so the cross does not
                // cover the middle.
                int x = item.getOffsetX() + item.width / 2;
                int y = item.getOffsetY() + item.height / 2;
                paint.setPathEffect(editor.selectedDash);
                path.reset();
                // A right-anchored button gets a line to the right edge, any other to the left
                // edge; likewise bottom-anchored goes down, others go up, showing which edges the
                // saved offsets are measured from.
                if ((item.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
                {
                    path.moveTo(x - 15, y);
                    path.lineTo(width, y);
                }
                else
                {
                    path.moveTo(x + 15, y);
                    path.lineTo(0, y);
                }
                if ((item.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
                {
                    path.moveTo(x, y - 15);
                    path.lineTo(x, height);
                }
                else
                {
                    path.moveTo(x, y + 15);
                    path.lineTo(x, 0);
                }
                canvas.drawPath(path, paint);
                if (item.layerName != null)
                {
                    paint.setPathEffect(null);
                    String label = item.layerName.toUpperCase();
                    // Name is drawn 5 px above the centre, uppercased, without the dash effect.
                    y -= 5;
                    canvas.drawText(label, x, y, paint);
                }
            }
        }
        paint.setPathEffect(null);

        // Corner marks around the button being scaled.
        if (editor.selected >= 0 && editor.selected < editor.items.length && editor.scaleStartSize > 0)
        {
            LayerPlacement item = editor.items[editor.selected];
            int left = item.getOffsetX();
            int top = item.getOffsetY();
            int w = item.width;
            int h = item.height;
            path.reset();
            // Each corner gets two 20 px arms meeting at the button's bounding box corner.
            path.moveTo(left + 20, top);
            path.lineTo(left, top);
            path.lineTo(left, top + 20);
            path.moveTo(left + w - 20, top);
            path.lineTo(left + w, top);
            path.lineTo(left + w, top + 20);
            path.moveTo(left + 20, top + h);
            path.lineTo(left, top + h);
            path.lineTo(left, top + h - 20);
            path.moveTo(left + w - 20, top + h);
            path.lineTo(left + w, top + h);
            path.lineTo(left + w, h + top - 20);
            canvas.drawPath(path, paint);
        }
    }

    // ============ picks up, drags and drops buttons, screen and keyboard

    static boolean handleTouch(LayoutEditor editor, MotionEvent event)
    {
        // The detector sees every event first, including those of a second finger, so a pinch can
        // start while a single-finger drag is in progress.
        editor.scaleDetector.onTouchEvent(event);
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A new target is searched only when none is held, so a down event during an
                // active selection keeps it.
                if (editor.selected < 0)
                {
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    // Linear scan in list order; the first button containing the point wins, and
                    // reaching the null terminator yields -1.
                    int n = 0;
                    // Find the button under the finger, the list ends with null
                    while (true)
                    {
                        if (editor.items[n] == null)
                        {
                            n = -1;
                            break;
                        }
                        LayerPlacement item = editor.items[n];
                        int left = item.getOffsetX();
                        int top = item.getOffsetY();
                        // Hit box is half-open: a point on the right or bottom edge belongs to the
                        // next area, not this one.
                        if (x >= left && y >= top && x < left + item.width && y < item.height + top)
                        {
                            break;
                        }
                        n++;
                    }
                    editor.selected = n;
                    if (editor.selected >= 0)
                    {
                        // Example: touching (500, 300) on a button whose offset is (450, 280)
                        // gives drag offsets (50, 20); a move to (600, 400) then places it at
                        // (550, 380).
                        editor.dragOffsetX = (int)event.getX() - editor.items[editor.selected].getOffsetX();
                        editor.dragOffsetY = (int)event.getY() - editor.items[editor.selected].getOffsetY();
                    }
                }
                // Buttons take priority over the keyboard and the keyboard over the screen, since
                // each later check runs only if nothing is selected yet.
                if (editor.selected < 0 && editor.keyboardBitmap != null && editor.keyboardRect.contains((int)event.getX(), (int)event.getY()))
                {
                    editor.selected = editor.keyboardTouchId;
                    editor.dragOffsetX = (int)event.getX() - editor.keyboardRect.left;
                    editor.dragOffsetY = (int)event.getY() - editor.keyboardRect.top;
                }
                if (editor.selected < 0 && editor.screenRect.contains((int)event.getX(), (int)event.getY()))
                {
                    editor.selected = editor.screenTouchId;
                    editor.dragOffsetX = (int)event.getX() - editor.screenRect.left;
                    editor.dragOffsetY = (int)event.getY() - editor.screenRect.top;
                }
                if (editor.selected >= 0)
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger drops the selection; onScaleBegin then finds nothing
                // selected, so a new pinch needs a new touch on a target.
                if (editor.selected >= 0)
                {
                    editor.selected = -1;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (editor.selected >= 0)
                {
                    // The first move marks the area as customized for the orientation its
                    // rectangle belongs to, so even a small drag causes the area to be saved.
                    if (editor.selected == editor.screenTouchId)
                    {
                        if (editor.screenRect == editor.landscapeScreenRect)
                            editor.landscapeScreenCustomized = true;
                        else
                            editor.portraitScreenCustomized = true;
                        editor.screenRect.offsetTo((int)event.getX() - editor.dragOffsetX, (int)event.getY() - editor.dragOffsetY);
                    }
                    else if (editor.selected == editor.keyboardTouchId)
                    {
                        if (editor.keyboardRect == editor.landscapeKeyboardRect)
                            editor.landscapeKeyboardCustomized = true;
                        else
                            editor.portraitKeyboardCustomized = true;
                        editor.keyboardRect.offsetTo((int)event.getX() - editor.dragOffsetX, (int)event.getY() - editor.dragOffsetY);
                    }
                    else
                    {
                        // Buttons receive the new top-left corner; how that maps onto their stored
                        // offsets is left to LayerPlacement.
                        editor.items[editor.selected].setPosition((int)event.getX() - editor.dragOffsetX, (int)event.getY() - editor.dragOffsetY);
                    }
                    editor.canvasView.invalidate();
                    return true;
                }
                break;
            default:
                break;
        }

        // Touches outside any item toggle the ActionBar.
        if (editor.hideBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            ActionBar actionBar = editor.getActionBar();
            if (actionBar.isShowing())
                actionBar.hide();
            else
                actionBar.show();
        }
        return editor.onTouchEvent(event);
    }

    // ============ responds to user pressing Back button (saves prefs)

    @Override public void onBackPressed()
    {
        // Button positions are saved for both orientations in the same pass, keyed by layer name
        // with an L or P prefix.
        SharedPreferences.Editor ed = AppInfo.getAppPrefs(this).edit();
        // Relies on both lists having the null terminator at the same index, which holds because
        // loadOverlay builds them from the same drawable.
        for (int n = 0; landscapeItems[n] != null; n++)
        {

            ed.putInt("CfgLX_" + landscapeItems[n].layerName, landscapeItems[n].offsetX);
            ed.putInt("CfgLY_" + landscapeItems[n].layerName, landscapeItems[n].offsetY);
            ed.putInt("CfgLW_" + landscapeItems[n].layerName, landscapeItems[n].width);
            ed.putInt("CfgLH_" + landscapeItems[n].layerName, landscapeItems[n].height);
            ed.putInt("CfgLS_" + landscapeItems[n].layerName, landscapeItems[n].scale);

            ed.putInt("CfgPX_" + portraitItems[n].layerName, portraitItems[n].offsetX);
            ed.putInt("CfgPY_" + portraitItems[n].layerName, portraitItems[n].offsetY);
            ed.putInt("CfgPW_" + portraitItems[n].layerName, portraitItems[n].width);
            ed.putInt("CfgPH_" + portraitItems[n].layerName, portraitItems[n].height);
            ed.putInt("CfgPS_" + portraitItems[n].layerName, portraitItems[n].scale);
        }

        // Stored as strings, matching the parseInt and the "cues"/"invisible" checks in onCreate.
        ed.putString("CfgOVERLAY", Integer.toString(overlayAlpha));
        ed.putString("CfgOVRSHAPE", (overlayShape == 6) ? "invisible" :
            (overlayShape == 5) ? "cues" : Integer.toString(overlayShape));

        // Custom placements are stored as fractions of the display size, in 1/4096 units.

        if (landscapeScreenCustomized)
        {
            // Coordinates become fractions of 4096. With left 240 on a 1920 long side, 240 << 12
            // is 983040 and divided by 1920 gives 512; onCreate turns 512 back into 1920 * 512 >>
            // 12 = 240.
            ed.putInt("CfgLX", (landscapeScreenRect.left << 12) / longSide);
            ed.putInt("CfgLY", (landscapeScreenRect.top << 12) / shortSide);
            ed.putInt("CfgLW", (landscapeScreenRect.width() << 12) / longSide);
            ed.putInt("CfgLH", (landscapeScreenRect.height() << 12) / shortSide);
        }
        else
        {
            // Removing the keys makes the stored width read back as 0 in onCreate, which skips the
            // restore and keeps the computed defaults.
            ed.remove("CfgLX");
            ed.remove("CfgLY");
            ed.remove("CfgLW");
            ed.remove("CfgLH");
        }
        if (portraitScreenCustomized)
        {
            ed.putInt("CfgPX", (portraitScreenRect.left << 12) / shortSide);
            ed.putInt("CfgPY", (portraitScreenRect.top << 12) / longSide);
            ed.putInt("CfgPW", (portraitScreenRect.width() << 12) / shortSide);
            ed.putInt("CfgPH", (portraitScreenRect.height() << 12) / longSide);
        }
        else
        {
            ed.remove("CfgPX");
            ed.remove("CfgPY");
            ed.remove("CfgPW");
            ed.remove("CfgPH");
        }
        // Keyboard placements are kept only when a keyboard image exists, matching the restore
        // condition in onCreate.
        if (landscapeKeyboardCustomized && keyboardBitmap != null)
        {
            ed.putInt("CfgLKX", (landscapeKeyboardRect.left << 12) / longSide);
            ed.putInt("CfgLKY", (landscapeKeyboardRect.top << 12) / shortSide);
            ed.putInt("CfgLKW", (landscapeKeyboardRect.width() << 12) / longSide);
            ed.putInt("CfgLKH", (landscapeKeyboardRect.height() << 12) / shortSide);
        }
        else
        {
            ed.remove("CfgLKX");
            ed.remove("CfgLKY");
            ed.remove("CfgLKW");
            ed.remove("CfgLKH");
        }
        if (portraitKeyboardCustomized && keyboardBitmap != null)
        {
            ed.putInt("CfgPKX", (portraitKeyboardRect.left << 12) / shortSide);
            ed.putInt("CfgPKY", (portraitKeyboardRect.top << 12) / longSide);
            ed.putInt("CfgPKW", (portraitKeyboardRect.width() << 12) / shortSide);
            ed.putInt("CfgPKH", (portraitKeyboardRect.height() << 12) / longSide);
        }
        else
        {
            ed.remove("CfgPKX");
            ed.remove("CfgPKY");
            ed.remove("CfgPKW");
            ed.remove("CfgPKH");
        }

        // commit writes synchronously, so the values are stored before the activity closes.
        ed.commit();
        super.onBackPressed();
    }

    // ============= responds to hardware orientation change by updating globals

    @Override public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // The same root view is attached again, so the canvas view and stored rectangles survive
        // the rotation.
        setContentView(rootLayout);
        rootLayout.requestFocus();

        // A held index or area could belong to the other orientation, so any drag in progress is
        // dropped.
        selected = -1;
        // Only references are switched; each orientation's rectangle and list objects persist,
        // keeping earlier edits to both.
        screenRect = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? landscapeScreenRect : portraitScreenRect;
        keyboardRect = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? landscapeKeyboardRect : portraitKeyboardRect;
        items = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? landscapeItems : portraitItems;
        resizeOverlay(rootLayout.getWidth(), rootLayout.getHeight());
    }

    // ============ loads the proper background, keyboard and overlay

    @Override public void onCreate(Bundle savedInstanceState)
    {
        int n;
        int backdrop = 0, keyboard = 0;
        String backdropName = null;
        String loaderString = null;

        // Order matters below: artwork must be decoded before loadOverlay, which sizes the
        // keyboard areas from the bitmap, and loadOverlay must run before the preferences restore,
        // since it creates the lists and default rectangles being overwritten.
        super.onCreate(savedInstanceState);

        SharedPreferences pref = AppInfo.getAppPrefs(this);
        showBackdrop = pref.getBoolean("ShowDecorum", true);
        hideBar = pref.getBoolean("CfgHideBar", true);

        selected = -1;
        scaleDetector = new ScaleGestureDetector(this, this);
        scaleStartSize = 0;
        backdropBitmap = null;
        keyboardBitmap = null;
        rootLayout = (FrameLayout)LayoutInflater.from(this).inflate(LayoutIds.layoutEditor, null);
        // The layout's foreground drawable is taken out so the root does not paint it; loadOverlay
        // replaces overlayDrawable with the chosen shape anyway.
        overlayDrawable = (LayerDrawable)rootLayout.getForeground();
        rootLayout.setForeground(null);

        // Android requires window features to be requested before content is set, so this precedes
        // setContentView at the end of onCreate.
        if (hideBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Activate and configure an overlaid ActionBar.

            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            // A translucent black background keeps the bar readable over the canvas drawn beneath
            // it.
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Append "<--" sign next to the ActionBar.

            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (AppInfo.detectTelevision(this))
        {
            AppInfo.setFullscreenPadding(this, pref.getBoolean("AddOverscan", true));
        }

        // Following the sensor lets the user rotate the device to edit the other orientation's
        // layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Find artwork specified within current package.

        try
        {
            // If the package has no metadata, the getString calls throw, the catch below ignores
            // it, and both bitmaps stay null.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            backdrop = 0;
            keyboard = 0;
            // The backdrop name comes from the metadata first and from the Intent's "Mode" extra
            // otherwise; the keyboard name comes only from metadata.
            backdropName = metaData.getString("backdrop");
            loaderString = metaData.getString("keyboard");

            // Take the backdrop name from the Intent if not supplied in metadata.

            if (backdropName == null)
            {
                Bundle args = getIntent().getExtras();
                if (args != null) backdropName = args.getString("Mode");
            }

            if (backdropName != null)
            {
                // getIdentifier returns 0 when no drawable with that name exists, which leaves
                // backdrop at 0 and the bitmap null.
                n = getResources().getIdentifier(
                    "back_" + backdropName, "drawable", getPackageName());
                if (n != 0) backdrop = n;
            }
            if (backdrop == 0) backdropBitmap = null; else
            {
                // Decode at original resolution, without density scaling.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the image at its stored pixel size, so the aspect ratios
                // used for layout come from the image itself.
                options.inScaled = false;
                backdropBitmap = BitmapFactory.decodeResource(
                    getResources(), backdrop, options);
            }

            if (loaderString != null)
            {
                n = getResources().getIdentifier(
                    "keyboard_" + loaderString, "drawable", getPackageName());
                if (n != 0) keyboard = n;
            }
            if (keyboard == 0) keyboardBitmap = null; else
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                keyboardBitmap = BitmapFactory.decodeResource(
                    getResources(), keyboard, options );
            }
        }
        catch (Exception x)
        {
        }

        // Instantiate overlay images and create the buttons and keyboard hotspots.

        try
        {
            // A stored value that is not a number falls back to 60 percent.
            overlayAlpha = Integer.parseInt(pref.getString("CfgOVERLAY", "60"));
        }
        catch (Exception nx)
        {
            overlayAlpha = 60;
        }
        // The keywords map to 5 and 6 before parsing; any other non-numeric value becomes shape 0.
        loaderString = pref.getString("CfgOVRSHAPE", "0");
        if (loaderString.equals("invisible")) overlayShape = 6;
        else if (loaderString.equals("cues")) overlayShape = 5;
        else
        try
        {
            overlayShape = Integer.parseInt(loaderString);
        }
        catch (Exception nx)
        {
            overlayShape = 0;
        }

        loadOverlay(overlayShape);

        for (n = 0; landscapeItems[n] != null; n++)
        {
            landscapeItems[n].offsetX = pref.getInt(
                    "CfgLX_" + landscapeItems[n].layerName, landscapeItems[n].offsetX);
            landscapeItems[n].offsetY = pref.getInt(
                    "CfgLY_" + landscapeItems[n].layerName, landscapeItems[n].offsetY);
            landscapeItems[n].width = pref.getInt(
                    "CfgLW_" + landscapeItems[n].layerName, landscapeItems[n].width);
            landscapeItems[n].height = pref.getInt(
                    "CfgLH_" + landscapeItems[n].layerName, landscapeItems[n].height);

            // Gravity is derived from the sign of the stored offsets: a negative x offset means
            // anchored to the right, for example offsetX -120 gives RIGHT.
            landscapeItems[n].gravity =
                (landscapeItems[n].offsetX >= 0 ? Gravity.LEFT : Gravity.RIGHT) |
                (landscapeItems[n].offsetY >= 0 ? Gravity.TOP : Gravity.BOTTOM);
            landscapeItems[n].setScale(pref.getInt("CfgLS_" +
                landscapeItems[n].layerName, landscapeItems[n].scale));

            portraitItems[n].offsetX = pref.getInt(
                    "CfgPX_" + portraitItems[n].layerName, portraitItems[n].offsetX);
            portraitItems[n].offsetY = pref.getInt(
                    "CfgPY_" + portraitItems[n].layerName, portraitItems[n].offsetY);
            portraitItems[n].width = pref.getInt(
                    "CfgPW_" + portraitItems[n].layerName, portraitItems[n].width);
            portraitItems[n].height = pref.getInt(
                    "CfgPH_" + portraitItems[n].layerName, portraitItems[n].height);

            portraitItems[n].gravity =
                (portraitItems[n].offsetX >= 0 ? Gravity.LEFT : Gravity.RIGHT) |
                (portraitItems[n].offsetY >= 0 ? Gravity.TOP : Gravity.BOTTOM);
            portraitItems[n].setScale(pref.getInt("CfgPS_" +
                portraitItems[n].layerName, portraitItems[n].scale));
        }

        // Restore custom screen and keyboard placements, stored in 1/4096 of the display size.

        Display dd = getWindowManager().getDefaultDisplay();
        // Long and short sides do not depend on the current rotation, so stored fractions mean the
        // same thing in either orientation.
        int w = dd.getWidth(), h = dd.getHeight();
        longSide = (w > h) ? w : h;
        shortSide = (w < h) ? w : h;

        // Multiplication binds before the shift, so this is (longSide * stored) >> 12; a missing
        // key defaults to 0 and gives width 0.
        int width = longSide * pref.getInt("CfgLW", 0) >> 12;
        int height = shortSide * pref.getInt("CfgLH", 0) >> 12;

        // Both dimensions must be positive to restore; a partial or absent record leaves the
        // computed default in place.
        if (width > 0 && height > 0)
        {
            // If only position keys are missing, the defaults passed are pixel values but get
            // scaled as fractions like stored ones.
            int left = longSide * pref.getInt("CfgLX", landscapeScreenRect.left) >> 12;
            int top = shortSide * pref.getInt("CfgLY", landscapeScreenRect.top) >> 12;
            landscapeScreenRect.set(left, top, left + width, top + height);
            landscapeScreenCustomized = true;
        }

        width = shortSide * pref.getInt("CfgPW", 0) >> 12;
        height = longSide * pref.getInt("CfgPH", 0) >> 12;

        if (width > 0 && height > 0)
        {
            int left = shortSide * pref.getInt("CfgPX", portraitScreenRect.left) >> 12;
            int top = longSide * pref.getInt("CfgPY", portraitScreenRect.top) >> 12;
            portraitScreenRect.set(left, top, left + width, top + height);
            portraitScreenCustomized = true;
        }

        width = longSide * pref.getInt("CfgLKW", 0) >> 12;
        height = shortSide * pref.getInt("CfgLKH", 0) >> 12;

        // A saved keyboard layout is ignored when this package supplies no keyboard image.
        if (width > 0 && height > 0 && keyboardBitmap != null)
        {
            int left = longSide * pref.getInt("CfgLKX", landscapeKeyboardRect.left) >> 12;
            int top = shortSide * pref.getInt("CfgLKY", landscapeKeyboardRect.top) >> 12;
            landscapeKeyboardRect.set(left, top, left + width, top + height);
            landscapeKeyboardCustomized = true;
        }

        width = shortSide * pref.getInt("CfgPKW", 0) >> 12;
        height = longSide * pref.getInt("CfgPKH", 0) >> 12;

        if (width > 0 && height > 0 && keyboardBitmap != null)
        {
            int left = shortSide * pref.getInt("CfgPKX", portraitKeyboardRect.left) >> 12;
            int top = longSide * pref.getInt("CfgPKY", portraitKeyboardRect.top) >> 12;
            portraitKeyboardRect.set(left, top, left + width, top + height);
            portraitKeyboardCustomized = true;
        }

        // The canvas view is created last, once every field it will draw has its final value.
        canvasView = new LayoutEditorView(this, this);
        rootLayout.addView(canvasView);
        setContentView(rootLayout);
        rootLayout.requestFocus();
    }

    // ====================== create menu from XML

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.layoutEditorMenu, menu);
        return true;
    }

    // ====================== respond to user choices in menu

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shape to reload (-1 for none) and scale to apply to all buttons (-1 for none)

        int nScale = -1;

        int id = item.getItemId();
        // The Up arrow goes through onBackPressed so the layout is saved exactly as with the Back
        // key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home)
        {
            onBackPressed();
        }
        else
        {
            int nShape;
            // Reset reloads the current shape; loadOverlay rebuilds both button lists and default
            // areas and clears every customized flag, discarding edits in both orientations.
            if (id == ViewIds.menuReset) nShape = overlayShape;
            else if (id == ViewIds.menuScale200) { nShape = -1; nScale = 200; }
            else if (id == ViewIds.menuScale175) { nShape = -1; nScale = 175; }
            else if (id == ViewIds.menuScale150) { nShape = -1; nScale = 150; }
            else if (id == ViewIds.menuScale125) { nShape = -1; nScale = 125; }
            else if (id == ViewIds.menuScale100) { nShape = -1; nScale = 100; }
            else if (id == ViewIds.menuScale75) { nShape = -1; nScale = 75; }
            else if (id == ViewIds.menuScale50) { nShape = -1; nScale = 50; }
            else if (id == ViewIds.menuAlpha100) { overlayAlpha = 100; nShape = -1; }
            else if (id == ViewIds.menuAlpha80) { overlayAlpha = 80; nShape = -1; }
            else if (id == ViewIds.menuAlpha60) { overlayAlpha = 60; nShape = -1; }
            else if (id == ViewIds.menuAlpha40) { overlayAlpha = 40; nShape = -1; }
            else if (id == ViewIds.menuAlpha20) { overlayAlpha = 20; nShape = -1; }
            else if (id == ViewIds.menuAlpha10) { overlayAlpha = 10; nShape = -1; }
            else if (id == ViewIds.menuShape0) nShape = 0;
            else if (id == ViewIds.menuShape1) nShape = 1;
            else if (id == ViewIds.menuShape2) nShape = 2;
            else if (id == ViewIds.menuShape3) nShape = 3;
            else if (id == ViewIds.menuShape4) nShape = 4;
            else if (id == ViewIds.menuShapeCues) nShape = 5;
            else if (id == ViewIds.menuShapeInvisible) nShape = 6;
            else return super.onOptionsItemSelected(item);

            // Choosing a shape rebuilds the lists through loadOverlay, so it also resets all
            // positions, like Reset.
            if (nShape >= 0)
            {
                overlayShape = nShape;
                loadOverlay(nShape);
            }

            if (nScale >= 0)
            {
                // Scale presets touch only the current orientation's buttons.
                for (LayerPlacement placement : items)
                {
                    if (placement != null) placement.setScale(nScale);
                }
            }

            // Called for every handled item so new alpha, shape or scale values are applied and
            // drawn.
            resizeOverlay(rootLayout.getWidth(), rootLayout.getHeight());
        }
        return true;
    }

    // ============ Respond to Screen / ScaleGestureDetector events

    @Override public boolean onScale(ScaleGestureDetector detector)
    {
        float currentSpan = detector.getCurrentSpan();
        // All four conditions must hold; a zero start span or size would make the ratio
        // meaningless.
        if (selected >= 0 && scaleStartSize > 0 && scaleStartSpan > 0 && currentSpan > 0)
        {
            // For emuview and keyboard, always preserve aspect ratio and
            // stretch the image outward from center.

            int size = (int)(currentSpan * scaleStartSize / scaleStartSpan);
            if (selected == screenTouchId)
            {
                if (screenRect == landscapeScreenRect)
                    landscapeScreenCustomized = true;
                else
                    portraitScreenCustomized = true;
                // Screen size is clamped to 256..2048 px wide and kept at 4:3 around its centre.
                // Example: start width 1440, span 300 grown to 450 gives 2160, clamped to 2048,
                // half 1024, so the area becomes 2048 x 1536.
                size = (size < 256) ? 256 : (size > 2048) ? 2048 : size;
                size /= 2;
                screenRect.set(
                        screenRect.centerX() - size,
                        screenRect.centerY() - size * 3/4,
                        screenRect.centerX() + size,
                        screenRect.centerY() + size * 3/4);
            }
            else
            if (selected == keyboardTouchId)
            {
                if (keyboardRect == landscapeKeyboardRect)
                    landscapeKeyboardCustomized = true;
                else
                    portraitKeyboardCustomized = true;
                size = (size < 256) ? 256 : (size > 2048) ? 2048 : size;
                size /= 2;
                // Keyboard keeps its image aspect: half-width size times image height over width
                // gives the half-height, and the rectangle spans twice each value around the
                // centre.
                int height = keyboardBitmap.getHeight() * size / keyboardBitmap.getWidth();
                keyboardRect.set(
                        keyboardRect.centerX() - size,
                        keyboardRect.centerY() - height,
                        keyboardRect.centerX() + size,
                        keyboardRect.centerY() + height);
            }
            else
            {
                // Others are overlay objects (clamp 30% to 300%).

                size = (size < 30) ? 30 : (size > 300) ? 300 : size;
                // Buttons use a percentage: a scale of 100 with the span growing from 200 to 300
                // gives 150, clamped to 30..300.
                items[selected].setScale(size);
            }
            canvasView.invalidate();
        }

        // Returns true only while a target is selected, otherwise false.
        return (selected >= 0);
    }

    @Override public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning false when nothing is selected tells the detector not to follow this pinch.
        boolean result = false;
        if (selected >= 0)
        {
            scaleStartSpan = detector.getCurrentSpan();
            // Units differ by target, pixels of width for the two areas and percent for buttons,
            // matching how onScale applies size.
            scaleStartSize =
                (selected == screenTouchId) ? screenRect.width() :
                (selected == keyboardTouchId) ? keyboardRect.width() :
                items[selected].scale;
            result = true;
        }
        return result;
    }

    @Override public void onScaleEnd(ScaleGestureDetector detector)
    {
        // Zeroing the start size ends the scale corner marks and stops onScale from acting until
        // the next begin.
        scaleStartSize = 0;
        canvasView.invalidate();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        // On gaining focus the root has been laid out, so the overlay gets the real size instead
        // of the display size loadOverlay may have used.
        if (hasFocus)
        {
            // Refit the overlay to the current layout size.

            resizeOverlay(rootLayout.getWidth(), rootLayout.getHeight());
        }
    }
}
