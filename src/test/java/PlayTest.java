import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 2 from the debug level list: turning, a wall, winning, the game-complete screens. */
public class PlayTest {

  @BeforeClass
  public static void start() {
    Emulator.mainMenu();
  }

  // a move or turn key, then the end of its animation
  static void walk(int... codes) {
    for (int code : codes) {
      Emulator.keys(code);
      Emulator.waitFor("move", () -> !MainCanvas.moving);
    }
  }

  @Test
  public void turnBlockedByAWallThenWinAndSeeTheEnd() {
    Emulator.type("3666");
    Emulator.waitScreen(200);
    Emulator.select(2);
    Emulator.waitScreen(201);
    Emulator.select(2);                              // level 2
    Emulator.waitState(3);
    assertEquals(2, MainCanvas.stage);
    walk(Emulator.LEFT, Emulator.UP);                // north: a wall
    assertEquals(64, MainCanvas.viewAngle);
    assertEquals(0, MainCanvas.dirX);
    assertEquals(-64, MainCanvas.dirY);
    assertEquals(2, MainCanvas.posY >> 6);
    walk(Emulator.RIGHT, Emulator.UP);
    Emulator.waitState(17);                          // the conversation
    Emulator.keys(Emulator.FIRE, Emulator.FIRE);
    Emulator.waitState(3);
    walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
    Emulator.waitState(13);                          // won: the ending text
    Emulator.sleep(600);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(1);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(18);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(19);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(14);
  }
}
