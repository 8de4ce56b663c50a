/*
 * Starts one MIDlet for the whole class with MIDlet-Version set to 4.5.6, and runs each test from
 * the main menu. Because all tests share that MIDlet, the @After wait requires every test to
 * return to screen 3 by its own keys before the next one begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the main menu of one started MIDlet: help and credits, About, the debug menu, pause and resume. */
public class MenuJobsTest {

  @BeforeClass
  public static void start() {
    Emulator.mainMenu("MIDlet-Version: 4.5.6");
  }

  @After
  public void backAtMainMenu() {
    Emulator.waitScreen(3);
  }

  @Test
  public void helpPageAndCredits() {
    Emulator.select(3);
    Emulator.waitScreen(4);
    Emulator.select(1);
    Emulator.waitScreen(9);
    assertTrue("help text rows", InputHandler.itemCount > 1);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(4);
    Emulator.select(8);
    Emulator.waitState(14);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(4);
    Emulator.keys(Emulator.RIGHT_SOFT);
  }

  @Test
  public void aboutShowsVersion() {
    Emulator.select(4);
    Emulator.waitScreen(8);
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < InputHandler.itemCount; i++) {
      // Only rows with flag 0x1000 carry text that appendText can add, and the version string must
      // appear among them.
      if ((InputHandler.items[i].flags & 0x1000) != 0) {
        MenuController.appendText(InputHandler.items[i].label, text);
      }
    }
    assertTrue(text.toString(), text.toString().contains("4.5.6"));
    Emulator.keys(Emulator.FIRE);
  }

  @Test
  public void debugMenuMemoryPageAndToggles() {
    // Typing 3666 on the main menu opens debug screen 200.
    Emulator.type("3666");
    Emulator.waitScreen(200);
    Emulator.select(1);
    Emulator.waitScreen(203);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(200);
    assertTrue(MainCanvas.debugUsed);
    assertFalse(MainCanvas.showFps);
    Emulator.select(10);
    Emulator.waitScreen(200);
    assertTrue(MainCanvas.showFps);
    // FIRE on the same row toggles showFps back off, so the setting ends as the test found it.
    Emulator.keys(Emulator.FIRE);
    assertFalse(MainCanvas.showFps);
    int delay = MainCanvas.frameDelay;
    Emulator.select(11);
    assertEquals(delay + 1, MainCanvas.frameDelay);
    Emulator.keys(Emulator.RIGHT_SOFT);
  }

  @Test
  public void pauseStopsTheGameAndResumeGoesOn() throws Exception {
    // pauseApp is called through MicroEmulator's bridge. A key pressed while paused is queued but
    // not handled, so the frame count stays still and one key stays pending until startApp lets
    // the queue drain.
    MIDletBridge.getMIDletAccess(App.app).pauseApp();
    Emulator.sleep(200);
    int frames = MainCanvas.frameCount;
    App.canvas.keyPressed(Emulator.DOWN);
    Emulator.sleep(300);
    assertEquals("no frame while paused", frames, MainCanvas.frameCount);
    assertEquals(1, MainCanvas.keysPending());
    MIDletBridge.getMIDletAccess(App.app).startApp();
    Emulator.waitFor("the queued key", () -> MainCanvas.keysPending() == 0);
    Emulator.keys(Emulator.UP);
  }
}
