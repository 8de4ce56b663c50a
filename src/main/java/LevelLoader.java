import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Weapon and combat data (10-byte weapon records, reach ranges), the
 * resolver of attacks and the loading of a level (loadStage).
 */
public class LevelLoader {

  public static int tag = 0;

  public static byte[] levelRules;
  public static int[] ranges;
  public static Object current;
  public static int loadState;

  // per weapon 0-10: [0] damage, [5] ammo type (0 none), [6] ammo per use; the rest unused
  private static final byte[] WEAPONS = {
    4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    8, 0, 0, 0, 0, 1, 1, 0, 0, 0,
    12, 0, 0, 0, 0, 2, 1, 0, 0, 0,
    16, 0, 0, 0, 0, 2, 2, 0, 0, 0,
    0, 0, 0, 0, 0, 6, 0, 0, 0, 0,
    14, 0, 0, 0, 0, 2, 1, 0, 0, 0,
    18, 0, 0, 0, 0, 2, 1, 0, 0, 0,
    10, 0, 0, 0, 0, 1, 2, 0, 0, 0,
    20, 0, 0, 0, 0, 5, 1, 0, 0, 0,
    24, 0, 0, 0, 0, 4, 1, 0, 0, 0,
    30, 0, 0, 0, 0, 3, 1, 0, 0, 0
  };

  public static final boolean init() {
    levelRules = WEAPONS;
    ranges = new int[] {96};
    return true;
  }

  // Resolves one attack: the player's (attacker null) on target with the
  // current weapon (bank-0 texts 194 hit, 195 miss), or a monster's on the
  // player.
  public static final void resolveAttack(EnemyManager attacker, EnemyManager target, int x, int y) {
    if (target == null) {
      return;
    }
    if (attacker == null) {
      if (target.ai == null) {
        return;
      }
      Gauge stats = target.ai.stats;
      GameState.mode += 0x10000;
      int edge = stats.agility - GameState.currentStats.agility;
      if (edge > 0 && App.randomByte() % 100 < edge) {
        notice(195);
        return;
      }
      GameState.mode++;
      int damage = levelRules[GameState.currentStats.category * 10] + GameState.currentStats.strength / 4 - stats.armor / 4;
      if (damage < 1) {
        damage = 1;
      }
      target.damage(damage);
      GameState.counters[2]++;
      MainCanvas.beginAction();
      MainCanvas.pushValue(damage);
      notice(194);
      if (stats.current <= 0) {
        target.destroy(false);
        GameState.victories++;
        GameState.addExperience(stats.max / 2);
      }
      MainCanvas.invalidate();
      return;
    }
    if (target != Board.entities[1] || attacker.ai == null) {
      return;
    }
    int damage = attacker.ai.stats.strength - GameState.currentStats.armor / 4;
    if (damage < 1) {
      damage = 1;
    }
    GameState.hurtPlayer(damage, attacker);
    GameState.showSelect(attacker, false);
    int obj = attacker.objectIndex();
    HudImages.fadeStyle = GameState.compareDir(MainCanvas.posX, MainCanvas.posY, MainCanvas.viewAngle,
        Profile.objectData[Profile.objX + obj], Profile.objectData[Profile.objY + obj]);
    HudImages.fadeUntil = App.currentTime + 500;
    GameState.hitsTaken++;
    GameState.counters[3]++;
  }

  private static final void notice(int id) {
    StringBuffer text = MainCanvas.display;
    text.setLength(0);
    MainCanvas.loadText((short) 0, (short) id, text);
    if (text.length() > 0) {
      HudImages.pushMessageFlags(text, 1);
    }
  }

  // Loads level n (/level<n>.bin): resets the world, swaps the level and
  // journal banks, reads the level and places the player at its entry
  // Board.spawnPoint. A level without a file (e.g. 7) changes nothing.
  // File (big-endian): int background, light colour; 1024 tile
  // flag bytes; short n, n trigger ints; short n, n command triples of ints;
  // short n, n objects (short x, y, z, facing; int flags); short n, n spawn
  // rows of 3 shorts; short n, n entries (byte x, y, facing); per object
  // byte kind (-1 no entity), subtype, index, value; short health; byte
  // strength, armor, agility; short n, n track starts; short n, n dialogData
  // shorts; 4 shorts party ids.
  public static final void loadStage(int level) {
    InputStream stream = App.class.getResourceAsStream("/level" + level + ".bin");
    if (stream == null || level < 1 || level > Board.mapNames.length) {
      return;
    }
    try {
      DataInputStream in = new DataInputStream(stream);
      if (MainCanvas.textBank != 0 && MainCanvas.textBank != 60 + level) {
        MainCanvas.unloadBank(MainCanvas.textBank);
      }
      MainCanvas.textBank = (short) (60 + level);
      MainCanvas.logBank = 70;
      MainCanvas.loadBank(MainCanvas.textBank);
      MainCanvas.loadBank(MainCanvas.logBank);
      Profile.read(in, level);
      Board.read(in);
      in.close();
    } catch (Exception ex) {
      App.showError(ex, 57);
      return;
    }
    int entry = 3 * (Board.spawnPoint < Board.entryData.length / 3 ? Board.spawnPoint : 0);
    Board.spawnPoint = 0;
    MainCanvas.posX = MainCanvas.targetX = MainCanvas.prevX = Board.entryData[entry] * 64 + 32;
    MainCanvas.posY = MainCanvas.targetY = MainCanvas.prevY = Board.entryData[entry + 1] * 64 + 32;
    MainCanvas.posZ = MainCanvas.targetZ = 32;
    MainCanvas.viewAngle = MainCanvas.targetAngle = Board.entryData[entry + 2] & 255;
    MainCanvas.moving = false;
    MainCanvas.updateAngle(true);
    GameState.refreshTarget();
    Board.reveal(Board.entryData[entry] - 1, Board.entryData[entry + 1] - 1, 3, 3);
    MainCanvas.invalidate();
  }

  public static final void redrawView() {
    MainCanvas.resetView();
    MainCanvas.invalidate();
  }

  private static final StringBuffer info = new StringBuffer();

  // Screen 400: damage and ammo use of a weapon (bank-0 texts 190, 191).
  public static final StringBuffer weaponInfo(int weapon) {
    info.setLength(0);
    MainCanvas.beginAction();
    MainCanvas.pushValue(levelRules[weapon * 10]);
    MainCanvas.loadText((short) 0, (short) 190, info);
    if (levelRules[weapon * 10 + 5] != 0) {
      info.append('\n');
      MainCanvas.beginAction();
      MainCanvas.pushValue(levelRules[weapon * 10 + 6]);
      MainCanvas.loadText((short) 0, (short) 191, info);
    }
    return info;
  }

  // Screen 400: the gauge maximum of upgrade i (text 192), or for -1 (item
  // 10) the gauge now and its maximum (text 193).
  public static final StringBuffer upgradeInfo(int upgrade) {
    info.setLength(0);
    MainCanvas.beginAction();
    if (upgrade < 0) {
      MainCanvas.pushValue(GameState.getAmmo());
      MainCanvas.pushValue(GameState.getMaxAmmo());
      MainCanvas.loadText((short) 0, (short) 193, info);
    } else {
      MainCanvas.pushValue(GameState.getWeaponTable(upgrade, 1));
      MainCanvas.loadText((short) 0, (short) 192, info);
    }
    return info;
  }
}
