/**
 * Weapon and combat data (10-byte weapon records, reach ranges) and the
 * resolver of attacks.
 */
public class LevelLoader {

  public static int tag = 0;

  public static byte[] levelRules;
  public static int[] ranges;
  public static Object current;
  public static int loadState;

  public static final boolean init() {
    return true;
  }

  public static final void applyTile(EnemyManager attacker, EnemyManager target, int a, int b) {
  }

  public static final void loadStage(int level) {
  }

  public static final void reloadLevel() {
  }

  public static final StringBuffer weaponInfo(int weapon) {
    return null;
  }

  public static final StringBuffer upgradeInfo(int weapon) {
    return null;
  }
}
