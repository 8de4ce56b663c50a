/**
 * A spawned object handle (index, data) and the actor state of an entity
 * (flags: 0x80 dead, 0x100 passive; mode, target, stats).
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

  public final void reset() {
  }

  public final void stop() {
  }
}
