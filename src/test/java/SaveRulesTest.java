/*
 * Starts a game, changes saved tables, an entity, a script and player values, then saves. It then
 * undoes each change and loads from the in-game menu to check that each one comes back. The clones
 * are taken after the changes and before the save, so they hold what the load must restore. The
 * test ends by saving under another stage number, checking that loadSave refuses that save, and
 * deleting it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a save keeps: level tables, entities, a waiting script, stats, experience level and inventory; and only for its level. */
public class SaveRulesTest {

  @Test
  public void saveKeepsLevelStateScriptsAndInventoryOfItsLevelOnly() {
    Emulator.mainMenu();
    Emulator.select(1);
    Emulator.waitScreen(16);
    Emulator.select(3);
    SaveTest.waitPlay();

    // what scripts and play change: an object, a trigger, a command, a tile, a removed entity, a waiting script
    Profile.objectFlags[0] ^= 0x10000;
    Profile.triggers[0] ^= 1;
    Profile.commands[0] ^= 1;
    Profile.tileFlags[1023] ^= 0x40;
    // x and y are read from objectData at the entity's object index before it is removed. Shifted
    // right by 6, they later give the tile that moveEntity puts it back on.
    EnemyManager monster = Board.entities[3];
    int obj = monster.objectIndex();
    int x = Profile.objectData[Profile.objX + obj], y = Profile.objectData[Profile.objY + obj];
    Board.removeEntity(monster);
    ScriptContext script = Board.scripts[5];
    script.active = true;
    script.depth = 1;
    script.stack[0] = 1234;
    script.stack[16] = 7;
    // After loading, the remaining wait is checked to be more than 4000 and at most 5000 ms, even
    // though a 300 ms sleep and several menu steps come in between.
    script.waitUntil = App.currentTime + 5000;
    GameState.charges[2] = 3;
    GameState.playerStats.current = 17;
    GameState.level = 2;
    GameState.score = 200;
    GameState.nextLevelThreshold = 360;
    int[] objectFlags = Profile.objectFlags.clone();
    int[] triggers = Profile.triggers.clone();
    int[] commands = Profile.commands.clone();
    byte[] tiles = Profile.tileFlags.clone();
    Board.save(false);
    assertEquals(MainCanvas.stage, Board.savedLevel());

    // Each xor is applied a second time to undo it, and the other values are set differently, so
    // only the load can bring back the saved state.
    Profile.objectFlags[0] ^= 0x10000;
    Profile.triggers[0] ^= 1;
    Profile.commands[0] ^= 1;
    Profile.tileFlags[1023] ^= 0x40;
    Board.moveEntity(monster, x >> 6, y >> 6);
    // Clearing bit 0x400000 here is undone by the load, since the restored entity 3 must have that
    // bit set again.
    monster.flags &= ~0x400000;
    script.resetAll();
    GameState.charges[2] = 0;
    GameState.playerStats.current = 50;
    GameState.level = 3;
    GameState.nextLevelThreshold = 680;
    Emulator.sleep(300);

    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(100);
    Emulator.select(4);
    Emulator.waitScreen(114);
    Emulator.select(SaveTest.yesRow());
    SaveTest.waitPlay();
    assertArrayEquals(objectFlags, Profile.objectFlags);
    assertArrayEquals(triggers, Profile.triggers);
    assertArrayEquals(commands, Profile.commands);
    assertArrayEquals(tiles, Profile.tileFlags);
    EnemyManager restored = Board.entities[3];
    assertTrue((restored.flags & 0x400000) != 0);
    EnemyManager e = Board.entitiesAt(x, y);
    while (e != null && e != restored) {
      e = e.next;
    }
    assertTrue("a removed entity stays off its tile", e == null && (restored.flags & 0x100000) == 0);
    ScriptContext loaded = Board.scripts[5];
    assertTrue(loaded.active);
    assertEquals(1234, loaded.stack[0]);
    assertEquals(7, loaded.stack[16]);
    int left = loaded.waitUntil - App.currentTime;
    assertTrue("the wait goes on from the load: " + left, left > 4000 && left <= 5000);
    assertEquals(3, GameState.charges[2]);
    assertEquals(17, GameState.playerStats.current);
    assertEquals(2, GameState.level);
    assertEquals("the next level up is the loaded level's", 360, GameState.nextLevelThreshold);

    // a save of another level is not restored over this one
    int stage = MainCanvas.stage;
    // Saving with stage raised by one tags the save with another level. Once stage is put back,
    // loadSave returns false for it.
    MainCanvas.stage = stage + 1;
    Board.save(false);
    MainCanvas.stage = stage;
    assertFalse(Board.loadSave());
    Board.deleteSave(true, true);
    assertFalse(Board.saveExists());
    assertEquals(0, Board.savedLevel());
  }
}
