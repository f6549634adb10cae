package com.dalbenor.emulib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatorScreenTest {
   @Test
   public void startGameLoadsItIntoTheCore() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      TestSupport.markCore();
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.run(1000);
      List<String> core = TestSupport.coreLines();
      System.out.println(core);
      assertTrue(core.contains(game.getAbsolutePath()));
      assertFalse(activity.isFinishing());
   }
}
