/*
 * Drives the level model directly on the real level files. loadSteps runs the static initializers
 * once. levelOne then resets game state, fixes the clock and loads stage 1 before each test. The
 * tests fire Board.triggerTile and ScriptContext calls, then advance App.currentTime and call
 * Board.update so timed steps run. Assertions read static state shared across Board, Profile,
 * GameState and MainCanvas, so each test depends on that per-test reset.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level model on the real level files, without the emulator: loading, triggers, scripts, combat. */
public class WorldTest {

  /**
   * Every init must report success before any test runs; the weapon table is created only when no
   * earlier code has set it.
   */
  @BeforeClass
  public static void loadSteps() {
    if (App.shortTableE == null) {
      App.shortTableE = new short[64]; // GameState's weapon table; App.startApp is not run here
    }
    HudImages.initialize();
    assertTrue(Profile.init());
    assertTrue(EventFactory.init());
    assertTrue(Board.init());
    assertTrue(LevelLoader.init());
  }

  @Before
  public void levelOne() {
    GameState.resetState();
    // A fixed start time lets tests add exact offsets, such as 1600 or 500, for timed steps.
    App.currentTime = 1000;
    LevelLoader.loadStage(1);
  }

  /**
   * Mask 0 is the one passed when the player steps on a tile, and mask 2 the one passed on use;
   * the door test shows a step leaving the door closed while a use opens it.
   */
  private static int step() {
    return Board.triggerMasks[0];
  }

  private static int use() {
    return Board.triggerMasks[2];
  }

  /**
   * Tiles are 64 world units wide, so tile (x, y) becomes (x << 6, y << 6); kind becomes a one-bit
   * filter, so kind 2 gives mask 4.
   */
  private static EnemyManager at(int x, int y, int kind) {
    return Board.findEntity(x << 6, y << 6, 1 << kind);
  }

  /**
   * The tile index is y * 32 + x. The trigger word's bits 10 to 19 give its first command, and
   * each command takes three ints, so a start of 5 with n 1 gives offset 18.
   */
  private static int commandOf(int x, int y, int n) {
    int word = Profile.triggers[Profile.findTrigger(y * 32 + x)];
    return 3 * ((word >> 10 & 0x3FF) + n);
  }

  @Test
  public void levelOneLoadsWithPlayerAtEntry() {
    assertEquals(1, Profile.level);
    assertEquals("The Old Cellar", Profile.name);
    assertEquals(61, MainCanvas.textBank);
    assertEquals(70, MainCanvas.logBank);
    // 96 and 160 are the centres of tile (1, 2), as 1 * 64 + 32 and 2 * 64 + 32, which matches
    // entity 1's tile 2 * 32 + 1.
    assertEquals(96, MainCanvas.posX);
    assertEquals(160, MainCanvas.posY);
    assertEquals(0, MainCanvas.viewAngle);
    assertEquals(2 * 32 + 1, Board.entities[1].tile);
    assertEquals(1, Board.entitiesAt(96, 160).def.kind);
    EnemyManager monster = at(12, 2, 2);
    assertEquals(30, monster.ai.stats.current);
    // The monster's object record must point back to its entity index.
    assertEquals(monster.getIndex(), Profile.objectData[Profile.objEntity + monster.objectIndex()]);
    assertFalse(Board.canEnter(0, 0));   // wall
    assertTrue(Board.canEnter(2, 2));    // floor
    assertTrue(Board.canEnter(3, 2));    // item
    assertFalse(Board.canEnter(8, 2));   // closed door
    assertFalse(Board.canEnter(12, 2));  // monster
    assertFalse(Board.canEnter(5, 1));   // person
    assertFalse(Board.canEnter(-1, 2));
  }

  @Test
  public void doorOpensOnUseNotOnStepAndItsTextRunsOnce() {
    Board.triggerTile(8, 2, step(), false);
    assertFalse(Board.canEnter(8, 2));
    int open = commandOf(8, 2, 0);
    int text = commandOf(8, 2, 1);
    // Bit 0x100 of a command's third word flags it as run; it is still clear before the first use.
    assertEquals(0, Profile.commands[open + 2] & 0x100);
    Board.triggerTile(8, 2, use(), false);
    assertTrue(Board.canEnter(8, 2));
    assertEquals(1, at(8, 2, 14).def.subtype);
    StringBuffer name = new StringBuffer();
    MainCanvas.loadName(at(8, 2, 14).textId, name);
    assertEquals("Open door", name.toString());
    assertEquals(0x100, Profile.commands[open + 2] & 0x100); // marked as run
    assertEquals(0, Profile.commands[text + 2]);             // one-shot: condition cleared
    assertFalse(Board.scripts[0].active);
  }

  @Test
  public void scriptCallsRunOnlyCommandsWithScriptBits() {
    ScriptContext context = new ScriptContext();
    // With mask 0xF000 only commands carrying script bits run: none on the door at (8, 2), one on
    // the sign at (7, 3).
    assertEquals(0, context.triggerAt(8, 2, 0xF000, false));
    assertFalse(Board.canEnter(8, 2));
    assertEquals(1, context.triggerAt(7, 3, 0xF000, false));
    assertEquals(0, context.triggerAt(3, 2, 0xF000, false)); // no trigger on the tile
    assertEquals(0, context.triggerAt(40, 2, 0xF000, false));
  }

  @Test
  public void bit30SkipsOn0x400AndBit11MustMatch() {
    ScriptContext context = new ScriptContext();
    int word = Profile.findTrigger(2 * 32 + 8);
    // Setting bit 30 of the trigger word makes a call that carries 0x400 skip the tile. Bit 11 on
    // the open command then lets it run only when the call also carries 0x800.
    Profile.triggers[word] |= 0x40000000;
    assertEquals(0, context.triggerAt(8, 2, use() | 0x400, false));
    Profile.triggers[word] &= ~0x40000000;
    Profile.commands[commandOf(8, 2, 0) + 2] |= 0x800;
    assertEquals(1, context.triggerAt(8, 2, use(), false));  // only the text ran
    assertFalse(Board.canEnter(8, 2));
    assertEquals(1, context.triggerAt(8, 2, use() | 0x800, false));
    assertTrue(Board.canEnter(8, 2));
  }

  private static ScriptContext askOldMan() {
    Board.triggerTile(5, 1, use(), false);
    ScriptContext context = Board.scripts[0];
    assertTrue(context.active);
    assertEquals(1, context.depth);
    assertTrue(Board.scriptBlocked);
    return context;
  }

  private static void answer(ScriptContext context, int n) {
    // Slot 8 + depth - 1 holds the pending choice; setting bit 16 + n picks answer n, so n = 1
    // sets 0x20000 before the script resumes.
    context.stack[8 + context.depth - 1] |= 0x10000 << n;
    context.resume();
  }

  @Test
  public void choiceYesGivesMoneyAndJournalThenChangesTriggerState() {
    ScriptContext context = askOldMan();
    answer(context, 1);
    assertEquals(50, GameState.gold);
    assertEquals(1, GameState.queueLength);
    assertEquals(1, GameState.queue[0]);
    assertEquals(-1, context.waitUntil); // op 87 waits one tick
    // Moving the clock on and updating lets the waiting script finish. It also writes 1 into the
    // trigger's state bits 27 to 29.
    App.currentTime += 100;
    Board.update();
    assertFalse(context.active);
    assertEquals(1, Profile.triggers[Profile.findTrigger(1 * 32 + 5)] >> 27 & 7);
    Board.triggerTile(5, 1, use(), false);       // state 1: only the greeting, no new choice
    assertFalse(Board.scripts[0].active);
    assertEquals(50, GameState.gold);
  }

  @Test
  public void choiceNoGivesNothing() {
    answer(askOldMan(), 2);
    assertEquals(0, GameState.gold);
    assertEquals(0, GameState.queueLength);
    assertEquals(0, Profile.triggers[Profile.findTrigger(1 * 32 + 5)] >> 27 & 7);
  }

  @Test
  public void exitLoadsLevelTwoWhoseEndWinsTheGame() {
    MainCanvas.stage = 1;
    // Stepping on the exit only queues level 2; loadStage below does the switch and clears
    // pendingLevel.
    Board.triggerTile(14, 2, step(), false);
    assertEquals(2, Board.pendingLevel);
    assertEquals(2, MenuController.nextLevel);
    assertEquals(1, GameState.statusBits);
    LevelLoader.loadStage(MenuController.nextLevel);
    assertEquals(2, Profile.level);
    assertEquals(62, MainCanvas.textBank);
    assertEquals(0, Board.pendingLevel);
    assertEquals(96, MainCanvas.posX);
    assertNull(at(12, 2, 2));
    Board.triggerTile(6, 2, step(), false);
    assertTrue(GameState.winFlag);
    assertTrue(MainCanvas.gameFinished);
    assertEquals(13, MainCanvas.state);
  }

  @Test
  public void playerKillsMonsterWhichStrikesBackWhenAdjacent() {
    EnemyManager monster = at(12, 2, 2);
    // The target is the centre of tile (11, 2), 736 by 160, which is next to the monster on (12,
    // 2).
    MainCanvas.targetX = 11 * 64 + 32;
    MainCanvas.targetY = 2 * 64 + 32;
    GameState.refreshTarget();
    Board.update();                        // wakes and engages
    assertSame(monster, Board.selection);
    assertEquals(1, Board.selectionCount);
    assertEquals(100, GameState.currentStats.current);
    // With integer division the damage is 12 - 6 = 6, so health falls from 100 to 94.
    App.currentTime += 1600;
    Board.update();                        // first strike: 12 - 25 / 4
    assertEquals(94, GameState.currentStats.current);
    assertEquals(1, GameState.hitsTaken);
    assertEquals("statistics: hits taken", 1, GameState.counters[3]);
    GameState.currentStats.category = 0;  // weapon 0: 4 + 20 / 4 - 4 / 4 = 8
    // The weapon 0 hit of 8 takes the monster from 30 to 22.
    LevelLoader.resolveAttack(null, monster, 0, 0);
    assertEquals(22, monster.ai.stats.current);
    assertEquals(0x10001, GameState.mode);
    // At 8 health the next hit of 8 is lethal: the monster's kind changes to 9, the kill is
    // counted and the tile becomes enterable.
    monster.ai.stats.setValue(8);
    LevelLoader.resolveAttack(null, monster, 0, 0);
    assertEquals(9, monster.def.kind);
    assertEquals(1, GameState.victories);
    assertEquals("statistics: hits dealt", 2, GameState.counters[2]);
    assertEquals(15, GameState.score);
    assertNull(Board.selection);
    assertTrue(Board.canEnter(12, 2));
    // Once the monster is dead, no further strike comes, so health stays at 94.
    App.currentTime += 3000;
    Board.update();
    assertEquals(94, GameState.currentStats.current);
  }

  @Test
  public void moverWalksAnObjectAndResumesItsScript() {
    EnemyManager monster = at(12, 2, 2);
    int obj = monster.objectIndex();
    int sign = commandOf(7, 3, 0);
    // The sign's first command is rewritten into a move: op 10 in the low bits, the object index
    // from bit 7, target tile x 13 from bit 17 and y 2 from bit 22.
    Profile.commands[sign] = 48;      // 1 s to (13,2), z 32
    Profile.commands[sign + 1] = 10 | obj << 7 | 13 << 17 | 2 << 22 | 8 << 27;
    Board.triggerTile(7, 3, use(), false);
    ScriptContext context = Board.scripts[0];
    assertTrue(context.active);
    assertTrue(Board.scriptBlocked);
    // Halfway through the move, x has gone 32 of the 64 units toward 13 * 64 + 32, while the
    // object stays on tile 12. After the full time it sits on tile 13, the tile lookup follows,
    // and the script unblocks with depth 0.
    App.currentTime += 500;
    Board.update();
    assertEquals(12 * 64 + 32 + 32, Profile.objectData[Profile.objX + obj]);
    assertSame(monster, at(12, 2, 2));
    App.currentTime += 500;
    Board.update();
    assertEquals(13 * 64 + 32, Profile.objectData[Profile.objX + obj]);
    assertSame(monster, at(13, 2, 2));
    assertNull(at(12, 2, 2));
    assertFalse(Board.scriptBlocked);
    assertEquals(0, context.depth);
  }
}
