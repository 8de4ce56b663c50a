/**
 * The loaded level: tile flags, triggers, script commands, the object and
 * spawn tables, colours; also the resource-size counters and debug log
 * switches.
 */
public class Profile {

  public static int tag = 0;

  public static int[] objectFlags;
  public static short[] objectData;
  public static int objX, objY, objZ, objEntity, objDir, offsetE;
  public static int objectCount;

  public static short[] spawnTable;
  public static int count;

  public static byte[] tileFlags;
  public static int[] triggers;
  public static int[] commands;

  public static int shakeTimer;
  public static Object sourceData;
  public static short firstTarget, secondTarget;
  public static boolean switchOn;

  public static String name;
  public static int titleRef;

  public static boolean logImages, logSounds, logMaps, logScripts, logTexts, logFonts, logEvents, logSaves;
  public static int imageBytes, soundBytes, mapBytes, fontBytes, textBytes, textCapacity, scriptBytes, dataBytes;

  public static final boolean loadProfile() {
    return true;
  }

  public static final void flushProfile() {
  }

  public static final void activate(int object) {
  }

  public static final int findTrigger(int tile) {
    return -1;
  }

  public static final void setBackgroundColor(int color) {
  }

  public static final void setLightColor(int color) {
  }
}
