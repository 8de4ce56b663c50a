/**
 * A scripted object mover: start and target position and angle, timing
 * and mode.
 */
public class PlayerController {

  public static int tag = 0;

  public int targetX;
  public int targetY;
  public int targetZ;
  public int startX;
  public int startY;
  public int startZ;
  public int startAngle;
  public int targetAngle;
  public int startTime;
  public int duration;
  public int distance;
  public int mode;
}
