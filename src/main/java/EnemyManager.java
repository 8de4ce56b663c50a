/**
 * One world entity: definition, flags, actor state, name ref and the link
 * of its tile chain.
 */
public class EnemyManager {

  public static int tag = 0;

  public Event def;
  public int flags;
  public Sprite ai;
  public short textId;
  public EnemyManager next;
  public int value;

  public final int distanceTo(int x, int y) {
    return 0;
  }

  public final int getIndex() {
    return 0;
  }

  public final int objectIndex() {
    return 0;
  }

  public final void destroy(boolean flag) {
  }

  public final void damage(int amount) {
  }

  public final void deselect() {
  }

  public final void moveTo(int x, int y, int z) {
  }

  public final void resetPose() {
  }

  public final void trigger() {
  }
}
