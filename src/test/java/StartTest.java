import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A first start shows the language screen, then the music prompt, then the main menu. */
public class StartTest {

  @Test
  public void firstStartGoesThroughLanguageAndMusicToMainMenu() {
    Emulator.start();
    Emulator.waitScreen(25);
    Emulator.select(2);
    Emulator.waitScreen(20);
    assertNotNull("the load sequence ran", App.gameStage);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(3);
    assertEquals(0, MainCanvas.languageIndex);
    assertEquals(0, MainCanvas.stage);
  }
}
