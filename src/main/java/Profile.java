/*
 * Holds the loaded level in static fields. init allocates the fixed-size tile and object arrays
 * and sets the column offsets into objectData. read then fills those arrays from the level stream
 * and recomputes the size counters, and activate, findTrigger and the colour setters use them
 * during play. init must run before read, which writes into tileFlags, objectFlags and objectData
 * without allocating them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The loaded level: tile flags, triggers, script commands, the object and
 * spawn tables, colours; also the resource-size counters and debug log
 * switches. The level file's first part is read by read(), Board reads the
 * rest (LevelLoader.loadStage).
 */
public class Profile {

  public static int tag = 0;

  // object slots: the level's objects plus room for spawned ones
  public static final int MAX_OBJECTS = 128;

  public static int[] objectFlags;
  /**
   * Six columns of MAX_OBJECTS shorts, one object per index; objX, objY, objZ, objDir, objEntity
   * and offsetE are the column starts init sets, so the z of object 5 is objectData[objZ + 5],
   * index 2 * 128 + 5 = 261.
   */
  public static short[] objectData;
  public static int objX, objY, objZ, objEntity, objDir, offsetE;
  public static int objectCount;

  public static short[] spawnTable;
  public static int spawnCount;

  public static byte[] tileFlags;
  public static int[] triggers;
  public static int[] commands;

  public static int shakeTimer;
  public static Object sourceData;
  public static short firstTarget, secondTarget;
  public static boolean switchOn;

  public static String name;
  public static int titleRef;

  // the loaded level (0: none) and the view colours (ARGB)
  public static int level;
  public static int backgroundColor, lightColor;

  public static boolean logImages, logSounds, logMaps, logScripts, logTexts, logFonts, logEvents, logSaves;
  public static int imageBytes, soundBytes, mapBytes, fontBytes, textBytes, textCapacity, scriptBytes, dataBytes;

  public static final boolean init() {
    tileFlags = new byte[1024];
    objectFlags = new int[MAX_OBJECTS];
    objectData = new short[6 * MAX_OBJECTS];
    objX = 0;
    objY = MAX_OBJECTS;
    objZ = 2 * MAX_OBJECTS;
    objDir = 3 * MAX_OBJECTS;
    objEntity = 4 * MAX_OBJECTS;
    offsetE = 5 * MAX_OBJECTS;
    // Empty until read, so findTrigger before any level returns -1.
    triggers = new int[0];
    commands = new int[0];
    return true;
  }

  // the settings kept between runs: one record of the store "settings"
  public static final void writeSettings() {
    // Any failure below is caught and ignored, so settings that cannot be stored are simply not
    // kept.
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(MainCanvas.soundEnabled);
      out.writeBoolean(GameStage.musicEnabled);
      out.writeByte(MainCanvas.languageIndex);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("settings", true);
      // The first write adds the record, which gets id 1 in a new store; later writes overwrite
      // record 1.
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

  // reads what writeSettings wrote; without a record: no language chosen yet
  public static final void readSettings() {
    // Stays -1 when the store has no record or a read fails before the language byte.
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

  // Reads colours, tiles, triggers, commands, objects and the spawn table;
  // the name is the level's bank-55 text.
  static final void read(DataInputStream in, int newLevel) throws IOException {
    StringBuffer text = new StringBuffer();
    MainCanvas.loadText((short) 55, Board.mapNames[newLevel - 1], text);
    name = text.toString();
    backgroundColor = in.readInt();
    lightColor = in.readInt();
    in.readFully(tileFlags);
    triggers = new int[in.readShort()];
    for (int i = 0; i < triggers.length; i++) {
      triggers[i] = in.readInt();
    }
    // Three ints per command, so a count of 5 reads 15 ints.
    commands = new int[3 * in.readShort()];
    for (int i = 0; i < commands.length; i++) {
      commands[i] = in.readInt();
    }
    objectCount = in.readShort();
    // Every slot is cleared, not only the first objectCount, so nothing from an earlier level
    // remains; an entity of -1 marks a slot with none.
    for (int i = 0; i < MAX_OBJECTS; i++) {
      objectFlags[i] = 0;
      objectData[objEntity + i] = -1;
    }
    for (int i = 0; i < objectCount; i++) {
      objectData[objX + i] = in.readShort();
      objectData[objY + i] = in.readShort();
      objectData[objZ + i] = in.readShort();
      objectData[objDir + i] = in.readShort();
      objectData[offsetE + i] = 64;
      // Each object record is four shorts and one int, 12 bytes, the figure mapBytes uses.
      objectFlags[i] = in.readInt();
    }
    spawnCount = in.readShort();
    spawnTable = new short[3 * spawnCount];
    for (int i = 0; i < spawnTable.length; i++) {
      spawnTable[i] = in.readShort();
    }
    level = newLevel;
    // Bank index in the bits above 10, text index in the low 10: bank index 3 and text 7 give 3 <<
    // 10 | 7 = 3079.
    titleRef = MainCanvas.bankIndex(55) << 10 | Board.mapNames[newLevel - 1];
    shakeTimer = 0;
    sourceData = null;
    firstTarget = secondTarget = 0;
    switchOn = false;
    scriptBytes = 4 * (triggers.length + commands.length);
    // The 1024 tile bytes plus 12 per object and 6 per spawn entry; 10 objects and 4 entries give
    // 1024 + 120 + 24 = 1168.
    mapBytes = 1024 + 12 * objectCount + 6 * spawnCount;
    if (logMaps) {
      System.out.println("level " + newLevel + ": " + name + ", " + objectCount + " objects");
    }
    if (logScripts) {
      System.out.println("level " + newLevel + ": " + triggers.length + " triggers, " + commands.length / 3 + " commands");
    }
  }

  public static final void activate(int object) {
    // Clears bit 0x10000 of the object's flags, then has the canvas refresh its objects and
    // repaint.
    objectFlags[object] &= ~0x10000;
    MainCanvas.refreshObjects();
    MainCanvas.invalidate();
  }

  public static final int findTrigger(int tile) {
    for (int i = 0; i < triggers.length; i++) {
      // A trigger's tile is its low 10 bits; the first match wins.
      if ((triggers[i] & 0x3FF) == tile) {
        return i;
      }
    }
    return -1;
  }

  public static final void setBackgroundColor(int color) {
    backgroundColor = color;
    MainCanvas.invalidate();
  }

  public static final void setLightColor(int color) {
    lightColor = color;
    MainCanvas.invalidate();
  }
}
