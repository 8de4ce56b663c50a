import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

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

  // the settings kept between runs: one record of the store "settings"
  public static final void flushProfile() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(MainCanvas.soundEnabled);
      out.writeBoolean(GameStage.musicEnabled);
      out.writeByte(MainCanvas.languageIndex);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("settings", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
    }
  }

  // reads what flushProfile wrote; without a record: no language chosen yet
  public static final void readProfile() {
    MainCanvas.languageIndex = -1;
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        MainCanvas.soundEnabled = in.readBoolean();
        GameStage.musicEnabled = in.readBoolean();
        MainCanvas.languageIndex = in.readByte();
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
    }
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
