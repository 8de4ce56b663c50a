/**
 * A spawned object handle (index, data) and the actor state of an entity
 * (flags: 0x80 dead, 0x100 passive; mode, target, stats). For an actor,
 * data[0..3] keep its home position and facing.
 */
public class Sprite {

  public static int tag = 0;

  public int index;
  public short[] data = new short[6];

  public int flags;
  public int aiFlags;
  public int mode;
  public int moveFlags;
  public EnemyManager target;
  public Gauge stats;

  // App.currentTime of the next attack, 0 while none is due
  public int nextAction;

  public final void reset() {
    aiFlags = 0;
    target = null;
  }

  public final void stop() {
    target = null;
    nextAction = 0;
    moveFlags = 0;
  }
}
