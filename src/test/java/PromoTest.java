import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** With promo mode 1 the main menu offers more games, with two pages and a text page. */
public class PromoTest {

  @Test
  public void moreGamesPagesAndBack() {
    Emulator.mainMenu("Promo-Mode: 1", "Promo-URL: http://localhost/");
    assertEquals(1, MainCanvas.promoMode);
    Emulator.select(5);
    Emulator.waitScreen(26);
    assertNotNull(MainCanvas.promoImages[0]);
    Emulator.keys(Emulator.RIGHT);
    assertEquals(1, MainCanvas.promoPage);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(27);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(26);
    assertEquals(0, MainCanvas.promoPage);
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(3);
  }
}
