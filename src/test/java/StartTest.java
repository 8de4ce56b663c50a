import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job A1-A3: the first start goes through the language and music prompts to the main menu. */
public class StartTest {

  @Test
  public void firstStartReachesMainMenu() {
    Emulator.start();
    Emulator.waitScreen(25);
    Emulator.select(2);
    Emulator.waitScreen(20);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(3);
    assertEquals(0, MainCanvas.languageIndex);
  }
}
