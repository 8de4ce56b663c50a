/*
 * Starts the MIDlet through Emulator and checks that pausing stops the title music (sound 1; -1
 * means none) and resuming restarts it. It then flips the sound and music options on screen 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The music prompt, pause and resume of the title music, the sound and music options kept. */
public class AudioTest {

  @Test
  public void musicPromptOptionsAndPause() throws Exception {
    Emulator.mainMenu();
    assertTrue("yes on the music prompt", GameStage.musicEnabled);
    assertEquals("title music", 1, GameStage.currentSound());

    MIDletBridge.getMIDletAccess(App.app).pauseApp();
    assertEquals("paused: no music", -1, GameStage.currentSound());
    MIDletBridge.getMIDletAccess(App.app).startApp();
    assertEquals("resumed: title music again", 1, GameStage.currentSound());

    // Row 2 of the main menu leads to screen 17, where row 1 flips sound and row 2 flips music.
    Emulator.select(2);
    Emulator.waitScreen(17);
    boolean sound = MainCanvas.soundEnabled;
    Emulator.select(1);
    assertEquals(!sound, MainCanvas.soundEnabled);
    Emulator.select(2);
    assertFalse(GameStage.musicEnabled);
    assertEquals("music off", -1, GameStage.currentSound());
    // A play request while music is off must not start a sound.
    GameStage.play(2, 0);
    assertEquals("silent while off", -1, GameStage.currentSound());
    Emulator.select(2);
    assertTrue(GameStage.musicEnabled);
    assertEquals(1, GameStage.currentSound());
  }
}
