import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language chosen on screens 25 and 24 changes the menu texts and is kept. */
public class LanguageTest {

  // the text of a menu row, as InputHandler.paint takes it
  private static String row(int index) {
    MenuItem item = InputHandler.items[index];
    StringBuffer text = new StringBuffer();
    if ((item.flags & 0x1000) != 0) {
      MenuController.appendText(item.label, text);
    }
    else {
      MainCanvas.loadName(item.label, text);
    }
    return text.toString();
  }

  @Test
  public void languageChoiceChangesMenusAndLasts() {
    Emulator.start();
    Emulator.waitScreen(25);
    assertEquals("English", row(2));
    Emulator.select(3);
    Emulator.waitScreen(20);
    assertEquals("Musik einschalten?", row(0));
    assertEquals("Nein", row(InputHandler.itemCount - 1));
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(3);
    assertEquals("Neues Spiel", row(1));
    StringBuffer item = new StringBuffer();
    MainCanvas.loadName(MainCanvas.bankIndex(5) << 10 | 1, item);
    assertEquals("Heiltrank", item.toString());

    // options, language: moving to English shows it at once; Back restores German
    Emulator.select(2);
    Emulator.waitScreen(17);
    assertEquals("Sprache", row(3));
    Emulator.select(3);
    Emulator.waitScreen(24);
    Emulator.keys(Emulator.DOWN);
    assertEquals(0, MainCanvas.languageIndex);
    assertEquals("Back", row(0));
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(17);
    assertEquals(1, MainCanvas.languageIndex);
    assertEquals("Sprache", row(3));

    // moving onto English, then the screen's own Back row, keeps English; Exit stores it
    Emulator.select(3);
    Emulator.waitScreen(24);
    Emulator.keys(Emulator.DOWN);
    while (InputHandler.selectedIndex != 0) {
      Emulator.keys(Emulator.UP);
    }
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(17);
    assertEquals("Language", row(3));
    Emulator.select(0);
    Emulator.waitScreen(3);
    assertEquals("New game", row(1));
    Emulator.exitFromMainMenu();
    MainCanvas.languageIndex = -1;
    Profile.readSettings();
    assertEquals(0, MainCanvas.languageIndex);
  }
}
