/*
 * Drives the app screen by screen the way a user would see it. start() brings up the local server,
 * opens FileChooser and, for up to three screens, lets the looper run and records the screen with
 * show(). It then builds the next app activity the current one started. show() answers
 * AlertDialogs, renders the decor view to a PNG and prints the list rows that texts() gathers,
 * with surfaces() pasting each SurfaceView's picture in. printToast() keeps lastToast across all
 * calls so each toast is printed once.
 */
package com.dalbenor.emulib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbenor.stubs.LocalServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in its host, Robolectric, as the launcher does. Not part of the test run:
 * mvn -q test -Dtest=StartApp [-Dstart=folder-or-game-file]
 * It starts the local server beside the app, launches FileChooser (ACTION_MAIN, or ACTION_VIEW on the
 * given path), follows the activities the app starts as the host would, and for each screen writes
 * target/start-N.png and prints its list rows and any toast or dialog text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EmulatorScreenTest.ScreenSurface.class)
public class StartApp {
   /**
    * The toast printed last. It is static so printToast() can tell a new toast from one already
    * seen, across every call and screen.
    */
   private static android.widget.Toast lastToast;

   @Test
   public void start() throws Exception {
      LocalServer server = new LocalServer(new File("target/server"));
      LocalServer.useAsProxy(server.start());
      // An empty start property means no path, so the app opens with ACTION_MAIN as from the
      // launcher.
      String path = System.getProperty("start", "");
      Intent intent = path.isEmpty() ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
      Activity activity = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
      // Stops after three screens even if activities keep starting, or earlier once a screen
      // starts none of the app's own activities.
      for (int screen = 0; activity != null && screen < 3; screen++) {
         TestSupport.run(1500);
         show(activity, screen);
         Intent next = shadowOf(activity).getNextStartedActivity();
         // Skips started intents that name no component, or name a class outside com.dalbenor.,
         // since only the app's own activities can be built here.
         while (next != null && (next.getComponent() == null
               || !next.getComponent().getClassName().startsWith("com.dalbenor."))) {
            next = shadowOf(activity).getNextStartedActivity();
         }
         // Cleared first so that a screen which starts nothing ends the loop.
         activity = null;
         if (next != null) {
            ComponentName name = next.getComponent();
            System.out.println("== starts " + name.getClassName() + " " + next.getData());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.getClassName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
            // Surfaces are created right after setup with no canvas, so the SurfaceViews have
            // their surface before the next run lets the app draw.
            surfaces(activity.getWindow().getDecorView(), null);
         }
      }
      TestSupport.run(2000);
      printToast();
      server.stop();
   }

   static void show(Activity activity, int screen) throws Exception {
      System.out.println("== screen " + screen + ": " + activity.getClass().getName()
            + (activity.isFinishing() ? " (finishing)" : ""));
      // Dialogs are answered as a user would: their text is printed and their first button pressed.
      printToast();
      java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
      // Walked from the end of the list; dialogs that are not AlertDialogs, or are no longer
      // showing, are passed over.
      for (int i = shown.size() - 1; i >= 0; i--) {
         Dialog dialog = shown.get(i);
         if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            continue;
         }
         System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
               + shadowOf((AlertDialog) dialog).getMessage());
         ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
         TestSupport.run(1000);
         printToast();
      }
      View root = activity.getWindow().getDecorView();
      // A decor view that has not been laid out has zero size, and Bitmap.createBitmap rejects
      // zero dimensions, so no picture is taken then.
      if (root.getWidth() > 0 && root.getHeight() > 0) {
         Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         root.draw(canvas);
         // Views are drawn first; surfaces() then pastes the surface pictures over them and
         // redraws what lies above each surface.
         surfaces(root, canvas);
         File png = new File("target/start-" + screen + ".png");
         try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println("picture: " + png);
      }
      ListView list = activity.findViewById(android.R.id.list);
      ListAdapter adapter = list != null ? list.getAdapter() : null;
      // With no view of id android.R.id.list, or no adapter on it, no rows are printed.
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
         System.out.println("row " + i + ": " + texts(adapter.getView(i, null, list)));
      }
   }

   static void printToast() {
      // Compared by identity, so the same toast is printed only once although show() and start()
      // both call this repeatedly.
      if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
         lastToast = ShadowToast.getLatestToast();
         System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      }
   }

   /** Gives each SurfaceView its surface (the host's part), or draws what it shows onto the canvas. */
   static void surfaces(View view, Canvas canvas) {
      // A null canvas means setup: each SurfaceView gets its surface through the ScreenSurface
      // shadow named in @Config. With a canvas, a surface is drawn only once a screen bitmap
      // exists.
      if (view instanceof SurfaceView && canvas == null) {
         ((EmulatorScreenTest.ScreenSurface) Shadow.extract(view)).create(view);
      } else if (view instanceof SurfaceView && EmulatorScreenTest.ScreenSurface.screen != null) {
         int[] at = new int[2];
         // The picture goes at the view's window position; for example, a surface at (0, 120) puts
         // the bitmap's top left corner 120 pixels down.
         view.getLocationInWindow(at);
         canvas.drawBitmap(EmulatorScreenTest.ScreenSurface.screen, at[0], at[1], null);
         // The surface lies under the window: the views after it in its parent stay on top.
         ViewGroup parent = (ViewGroup) view.getParent();
         // Runs one step past the last child, and that step (i equal to the child count) stands
         // for the parent, whose foreground goes on top. For a surface at index 0 of 3 children, i
         // = 1 and 2 draw the siblings and i = 3 draws the parent's foreground.
         for (int i = parent.indexOfChild(view) + 1; i <= parent.getChildCount(); i++) {
            View above = i < parent.getChildCount() ? parent.getChildAt(i) : parent;
            above.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            // Each view is moved to its window position and clipped to its own size; save and
            // restore undo both before the next view.
            canvas.clipRect(0, 0, above.getWidth(), above.getHeight());
            if (above == parent && parent.getForeground() != null) {
               parent.getForeground().draw(canvas);
            } else if (above != parent && above.getVisibility() == View.VISIBLE) {
               above.draw(canvas);
            }
            canvas.restore();
         }
      }
      // Recurses into every child with the same canvas, so nested surfaces are found in both the
      // setup pass and the drawing pass.
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         surfaces(((ViewGroup) view).getChildAt(i), canvas);
      }
   }

   static String texts(View view) {
      // A TextView ends the walk on its branch, and each text gets a trailing space; a row with
      // TextViews "x" and "y" gives "x y ".
      if (view instanceof TextView) {
         return ((TextView) view).getText() + " ";
      }
      StringBuilder text = new StringBuilder();
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         text.append(texts(((ViewGroup) view).getChildAt(i)));
      }
      return text.toString();
   }
}
