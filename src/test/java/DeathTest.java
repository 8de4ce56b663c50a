import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Killed by the monster, then back at the level's start with full health. */
public class DeathTest {

  @BeforeClass
  public static void start() {
    Emulator.newGame(2);
  }

  @Test
  public void dieAndRetryFromTheCheckpoint() {
    PlayTest.walk(Emulator.UP, Emulator.UP);
    Emulator.waitState(7);
    Emulator.keys(Emulator.FIRE);
    PlayTest.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
    Emulator.keys(Emulator.FIRE);                   // the door
    GameState.currentStats.setValue(3);
    PlayTest.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
    Emulator.waitState(12);                         // the monster strikes
    Emulator.waitScreen(21);                        // after about 2 s
    Emulator.select(2);                             // try again
    Emulator.waitState(3);
    assertEquals(1, MainCanvas.posX >> 6);
    assertEquals(0, MainCanvas.viewAngle);
    assertEquals(GameState.currentStats.max, GameState.currentStats.current);
    assertEquals(1, GameState.deaths);           // deaths
  }
}
