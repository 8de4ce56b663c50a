/*
 * Drives one new game, started once for the class, through the in-game menu that the right soft
 * key opens: stats, automap, equipment with weapon cycling, journal, and quit without saving.
 * Navigation waits on screen numbers, and open finds a row by its data value rather than by a
 * fixed position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menus and the shop, in one new game. */
public class GameMenuTest {

  @BeforeClass
  public static void start() {
    Emulator.newGame(2);
  }

  // selects the row of the open screen that leads to screen n
  static void open(int n) {
    // Picks the first row in order whose data is n and whose flag bit 0 is clear, skipping rows
    // where that bit is set. If no row matches, the test fails and the message names the current
    // screen.
    for (int row = 0; row < InputHandler.itemCount; row++) {
      if (InputHandler.items[row].data == n && (InputHandler.items[row].flags & 1) == 0) {
        Emulator.select(row);
        return;
      }
    }
    throw new AssertionError("no row to " + n + " on screen " + InputHandler.currentScreen);
  }

  @Test
  public void menuStatsMapEquipmentAndQuit() {
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(100);
    open(101);
    Emulator.waitScreen(101);
    Emulator.select(0);
    Emulator.waitScreen(100);
    Emulator.select(5);
    Emulator.waitState(5);                          // the automap
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);
    Emulator.keys(Emulator.LEFT_SOFT);
    Emulator.waitScreen(100);
    open(500);
    Emulator.waitScreen(500);
    open(501);
    Emulator.waitScreen(501);
    Emulator.select(3);                             // weapon 0
    Emulator.waitState(3);
    assertEquals(0, GameState.currentStats.category);
    Emulator.keys('3');                              // next weapon
    assertTrue(GameState.currentStats.category != 0);
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(100);
    open(112);
    Emulator.waitScreen(112);                       // journal
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(100);
    open(108);
    Emulator.waitScreen(108);
    open(1);                                        // quit without saving
    Emulator.waitScreen(3);
    assertEquals(0, MainCanvas.stage);
  }
}
