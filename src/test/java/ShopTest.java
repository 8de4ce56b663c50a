import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Answer 2 by keys, then the merchant's shop (script op 33), offers over the purse, under the price and paid, leaving. */
public class ShopTest {

  @BeforeClass
  public static void start() {
    Emulator.newGame(2);
  }

  @Test
  public void buyFromTheMerchant() {
    PlayTest.walk(Emulator.UP, Emulator.UP);
    Emulator.waitState(7);
    Emulator.keys(Emulator.FIRE);
    PlayTest.walk(Emulator.UP, Emulator.UP, Emulator.LEFT);
    Emulator.keys(Emulator.FIRE);                   // the old man's choice box
    assertEquals(2, MainCanvas.boxChoices);
    Emulator.keys(Emulator.DOWN, Emulator.FIRE);    // "No": no coins
    assertFalse(MainCanvas.boxOpen || Board.scriptBlocked);
    Emulator.waitFor("script end", () -> !Board.scripts[0].active);
    assertEquals(0, GameState.gold);
    GameState.gold = 50;
    PlayTest.walk(Emulator.RIGHT, Emulator.UP, Emulator.UP);
    Emulator.keys(Emulator.FIRE);                   // the door
    PlayTest.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.LEFT);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(307);
    Emulator.select(3);                             // provisions
    Emulator.waitScreen(304);
    Emulator.select(5);                             // wolf pelt, 45
    Emulator.waitScreen(309);
    Emulator.type("99");
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(310);                       // more than the purse holds
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(309);
    Emulator.type("30");
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(312);                       // refused
    assertEquals(50, GameState.gold);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(309);
    Emulator.type("45");
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(311);                       // bought
    assertEquals(5, GameState.gold);
    assertEquals(1, GameState.charges[12]);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(304);
    Emulator.select(0);
    Emulator.waitScreen(307);
    Emulator.select(0);                             // leave: the script goes on
    Emulator.waitState(7);                          // the pelt's first-time notice, kept till now
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);
    Emulator.waitFor("script end", () -> !Board.scripts[0].active);
    assertFalse(Board.scriptBlocked);
  }
}
