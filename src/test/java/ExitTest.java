import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job B7: Exit on the main menu, confirmed with yes, ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitConfirmedEndsTheMidlet() {
    Emulator.mainMenu();
    Emulator.select(5);
    Emulator.waitScreen(13);
    Emulator.keys(Emulator.UP);
    App.canvas.keyPressed(Emulator.FIRE);
    Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != App.app);
    int frames = MainCanvas.frameCount;
    Emulator.sleep(300);
    assertEquals("the game thread stopped", frames, MainCanvas.frameCount);
  }
}
