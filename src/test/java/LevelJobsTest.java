import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The real levels: a new game, the level 1 triggers (with a conversation), level 2 and its end; then
 * Continue of a save made before the exit goes on to level 2.
 */
public class LevelJobsTest {

  private static void walk(int... codes) {
    for (int code : codes) {
      Emulator.keys(code);
      Emulator.waitFor("step", () -> !MainCanvas.moving);
    }
  }

  private static void at(int x, int y) {
    assertEquals(x * 64 + 32, MainCanvas.posX);
    assertEquals(y * 64 + 32, MainCanvas.posY);
  }

  @Test
  public void newGameThroughLevelOneTriggersToTheEndOfLevelTwo() {
    Emulator.newGame(3);
    assertEquals("the title music stops in play", -1, GameStage.currentSound());
    assertEquals(1, Profile.level);
    assertEquals(1, MainCanvas.stage);
    at(1, 2);

    walk(Emulator.UP, Emulator.UP);          // the item on (3,2)
    at(3, 2);
    assertEquals(1, GameState.charges[0]);
    assertNull(Board.findEntity(3 << 6, 2 << 6, 1 << 6));
    Emulator.waitState(7);                   // first-time notice of the item
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);

    walk(Emulator.UP, Emulator.UP, Emulator.LEFT);
    at(5, 2);
    assertEquals(64, MainCanvas.viewAngle);
    Emulator.keys(Emulator.FIRE);            // the old man asks; answer 1, yes
    assertTrue(Board.scriptBlocked);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitFor("journal and money", () -> GameState.queueLength == 1 && !Board.scripts[0].active);
    assertEquals(50, GameState.gold);

    walk(Emulator.RIGHT, Emulator.UP, Emulator.UP);
    walk(Emulator.UP);                       // the closed door does not let us pass
    at(7, 2);
    Emulator.keys(Emulator.FIRE);
    assertTrue(Board.canEnter(8, 2));
    walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.LEFT);
    Emulator.keys(Emulator.FIRE);            // the merchant's shop; leaving it resumes his script
    Emulator.waitScreen(307);
    ScriptContext merchant = MenuController.pendingMenu;
    assertEquals(1, merchant.depth);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);
    assertEquals(0, merchant.depth);
    walk(Emulator.RIGHT, Emulator.UP);
    at(11, 2);

    EnemyManager monster = Board.findEntity(12 << 6, 2 << 6, 1 << 2);
    while (monster.def.kind == 2) {
      Emulator.keys(Emulator.FIRE);
    }
    assertEquals(1, GameState.victories);
    SaveTest.saveFromMenu();                        // save before the exit
    walk(Emulator.UP, Emulator.UP, Emulator.UP);   // the exit on (14,2)
    Emulator.waitScreen(1);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);
    assertEquals(2, Profile.level);
    assertEquals(2, MainCanvas.stage);
    assertEquals(1, GameState.statusBits);
    at(1, 2);

    walk(Emulator.UP);                       // a conversation of two lines, each ended by FIRE
    Emulator.waitFor("conversation", () -> MainCanvas.state == 17 && HudImages.inputText.length() > 0);
    assertTrue(Board.scriptBlocked);
    assertEquals("Welcome to the tower.", HudImages.inputText.toString());
    Emulator.keys(Emulator.FIRE);
    Emulator.waitFor("second line", () -> HudImages.inputText.toString().startsWith("The way out"));
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);
    assertFalse(Board.scriptBlocked);
    assertEquals("the conversation's reward levels up", 2, GameState.level);
    assertTrue("with the level-up texts", MainCanvas.boxOpen);
    while (MainCanvas.boxOpen) {
      Emulator.keys(Emulator.FIRE);
    }
    walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
    Emulator.waitState(13);
    assertTrue(GameState.winFlag);
    assertTrue(MainCanvas.gameFinished);

    // past the end screens to the title, Continue: the saved game goes on to level 2
    while (MainCanvas.state != 2 || InputHandler.currentScreen != 3) {
      Emulator.keys(Emulator.FIRE);
    }
    Emulator.select(0);
    SaveTest.waitPlay();
    assertEquals(1, MainCanvas.stage);
    walk(Emulator.UP, Emulator.UP, Emulator.UP);
    Emulator.waitScreen(1);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitState(3);
    assertEquals(2, MainCanvas.stage);
  }
}
