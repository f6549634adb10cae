/*
 * Static helpers the emulator tests share. run() advances the main looper while real threads get
 * time. gameFile() and startGame() put a game on storage and open MainActivity on it. markCore()
 * and coreLines() read the core's log as lines and return those added since the mark. server()
 * starts one LocalServer per JVM, which serverData() relies on. follow(), returnResult() and
 * newProcess() do the host's part between activities and process starts.
 */
package com.dalbenor.emulib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.dalbenor.stubs.LocalServer;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: running the looper, game files, the core's command log and the local server. */
final class TestSupport {
   /**
    * The path comes from the CORE_LOG environment variable, read once when the class loads.
    */
   private static final File CORE_LOG = new File(System.getenv("CORE_LOG"));
   private static LocalServer server;
   private static File serverData;
   /**
    * Line count of the core log at the last markCore(). It starts at 0, so without a mark
    * coreLines() returns the whole log.
    */
   private static int coreMark;

   private TestSupport() {
   }

   /** Lets the main looper and the app's own threads run for about ms milliseconds. */
   static void run(long ms) throws InterruptedException {
      // Each round moves the looper's clock 50 ms but sleeps only 20 ms of real time, so the
      // looper runs ahead of the wall clock. For example, run(300) makes about 15 rounds, which is
      // about 750 ms of looper time.
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
         Thread.sleep(20);
      }
      // The closing idle runs whatever is still due at the looper's current time.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Writes a file with the given text in a games folder on the (temporary) external storage. */
   static File gameFile(String name, String text) throws IOException {
      File dir = new File(Environment.getExternalStorageDirectory(), "games");
      File file = new File(dir, name);
      // Creates the games folder if it is missing; an existing file of that name is overwritten.
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      }
      return file;
   }

   /**
    * Starts the emulator screen on a game as FileChooser does (ACTION_VIEW on the file). The licence
    * stand-in refuses, so the test itself puts a checker into one of the activity's own slots
    * right after onCreate: the jobs are tried behind the check.
    */
   static ActivityController<MainActivity> startGame(File game) throws InterruptedException {
      // A null game gives an ACTION_VIEW intent with no data.
      Intent intent = new Intent(Intent.ACTION_VIEW, game == null ? null : Uri.fromFile(game));
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
      MainActivity activity = controller.create().get();
      // Set after create() and before start(), so onCreate has already run and the later lifecycle
      // steps see this checker.
      activity.fallbackLicense = new LicenseChecker(activity,
            new s(activity, new AESObfuscator(new byte[20], "test", "test")), "test");
      controller.start().postCreate(null).resume().visible();
      // A short run so work posted during start and resume is done before the test acts.
      run(300);
      return controller;
   }

   /** Types text into the dialog's text field and presses its OK button. */
   static void answer(AlertDialog dialog, String text) {
      ((EditText) shadowOf(dialog).getView()).setText(text);
      // The dialog's view must be an EditText, and its text is set before the click so the
      // button's listener reads it.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
   }

   /** Marks the end of the core's log: coreLines() returns what the core got after it. */
   static void markCore() {
      // The mark counts lines, so coreLines() returns every line after this many.
      coreMark = readCore().size();
   }

   /** The commands and input the core got since markCore(). */
   static List<String> coreLines() {
      List<String> lines = readCore();
      // The start is clamped to the list's size: with a mark of 10 and a log now of 4 lines, this
      // is subList(4, 4), which is empty, instead of an exception.
      return new ArrayList<>(lines.subList(Math.min(coreMark, lines.size()), lines.size()));
   }

   private static List<String> readCore() {
      try {
         // A missing log reads as empty, and a read error fails the test.
         return CORE_LOG.exists() ? Files.readAllLines(CORE_LOG.toPath()) : new ArrayList<String>();
      } catch (IOException e) {
         throw new AssertionError(e);
      }
   }

   /** Starts the local server once and points the JVM's http proxy at it. */
   static synchronized LocalServer server() throws IOException {
      // Synchronized with a null check, so there is only one server per JVM, and it also serves as
      // the proxy.
      if (server == null) {
         // serverData is assigned in the same step, so both fields are set before the server
         // starts.
         server = new LocalServer(serverData = Files.createTempDirectory("server").toFile());
         LocalServer.useAsProxy(server.start());
      }
      return server;
   }

   /** What a plain GET of the url answers (through the local server once server() ran). */
   static byte[] fetch(String url) throws IOException {
      try (java.io.InputStream in = new java.net.URL(url).openStream()) {
         return in.readAllBytes();
      }
   }

   /** Hands the result the child activity set back to the activity that started it for a result. */
   static void returnResult(Activity from, Activity child) {
      // The child's own start intent identifies the request, along with the result code and data
      // the child set.
      shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
   }

   /** A new start of the app for this test: AppInfo reads its storage folder and names once per process. */
   static void newProcess() throws ReflectiveOperationException {
      // Puts both static fields back to their first-start values: firstRun becomes TRUE and
      // nameMap becomes null. The names must match AppInfo's fields exactly, or getDeclaredField
      // throws.
      for (String name : new String[] {"firstRun", "nameMap"}) {
         java.lang.reflect.Field field = AppInfo.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, name.equals("firstRun") ? Boolean.TRUE : null);
      }
   }

   /** The local server's data folder (versions.txt, boxart/, ...), the server started. */
   static File serverData() throws IOException {
      // Calls server() first so serverData is set; the first such call starts the server.
      server();
      return serverData;
   }

   /** The activity that the given one started last, created and resumed as the host would. */
   @SuppressWarnings("unchecked")
   static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
      Intent next = shadowOf(from).getNextStartedActivity();
      // Only the next queued intent is checked. If it starts another class, the call fails even
      // when a later queued intent would match.
      if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(cls.getName())) {
         throw new AssertionError("expected a start of " + cls.getName() + " but got " + next);
      }
      // setup() runs create, start, postCreate, resume and visible in that order.
      return Robolectric.buildActivity(cls, next).setup();
   }
}
