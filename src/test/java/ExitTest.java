import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit on the main menu, confirmed with yes, ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitConfirmedEndsTheMidlet() {
    Emulator.mainMenu();
    Emulator.exitFromMainMenu();
    int frames = MainCanvas.frameCount;
    Emulator.sleep(300);
    assertEquals("the game thread stopped", frames, MainCanvas.frameCount);
  }
}
