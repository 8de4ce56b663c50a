import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * World and session runtime: the entity table and tile chains, the script
 * pool, movers, conversation tracks, script-control flags, level change,
 * saves and debug switches.
 */
public class Board {

  public static int tag = 0;

  public static EnemyManager[] entities;
  public static int entityCount;
  public static EnemyManager selection;
  public static EnemyManager pendingTarget;
  public static int selectionCount;
  public static int[] partyIds;

  public static ScriptContext[] scripts = new ScriptContext[20];
  public static ScriptContext globalScript;
  public static int[] layerFlags;

  public static HudRenderer[] dialogs;
  public static HudRenderer dialog;
  public static int dialogLine;
  public static short[] dialogData;

  public static boolean scriptBlocked, previewMode, skipping, paused, suppressDialogs,
      quizActive, inputLocked, transitionActive, needsRefresh, dirty;
  public static int pauseUntil, timer, pendingCount;

  public static int pendingLevel;
  public static int spawnPoint;

  public static short[] mapNames;
  public static int skill = 2;
  public static int levelTime, levelStart, levelTicks;

  public static boolean showGrid, debugOverlay;

  public static final boolean init() {
    return true;
  }

  public static final void update() {
  }

  public static final void reset() {
  }

  public static final EnemyManager entitiesAt(int x, int y) {
    return null;
  }

  public static final EnemyManager findEntity(int x, int y, int kindMask) {
    return null;
  }

  public static final void updateEntity(EnemyManager entity) {
  }

  public static final void moveEntity(EnemyManager entity, int tileX, int tileY) {
  }

  public static final void removeEntity(EnemyManager entity) {
  }

  public static final void wakeEntity(EnemyManager entity) {
  }

  public static final void setOpen(EnemyManager entity, boolean open, boolean flag) {
  }

  public static final Sprite spawnSprite(int a, int b, int c) {
    return null;
  }

  public static final ScriptContext currentScript() {
    return null;
  }

  public static final void runScript(ScriptContext script) {
  }

  public static final boolean runAction(int op, int arg, boolean flag) {
    return false;
  }

  public static final void placeAt(int x, int y, int mask, boolean flag) {
  }

  public static final void clearArea(int x, int y, int mask) {
  }

  public static final PlayerController createMover(ScriptContext script, int object) {
    return null;
  }

  public static final int startMover(PlayerController mover) {
    return 0;
  }

  public static final void endTransition(boolean flag) {
  }

  public static final boolean isBlocked() {
    return false;
  }

  public static final void toggleLayer(int layer, boolean on, boolean flag) {
  }

  public static final void fadeTo(int a, int b, int c, int d) {
  }

  public static final void showLight(int a, int b, int c, int d) {
  }

  public static final void spawnEffect(int a, int b, int c, int d) {
  }

  public static final void openTile(int x, int y) {
  }

  public static final void focusAt(int x, int y, boolean flag) {
  }

  public static final void refreshCursor() {
  }

  public static final void restart() {
  }

  public static final void resetView() {
  }

  public static final void redraw() {
  }

  public static final void reveal(int a, int b, int c, int d) {
  }

  public static final void changeLevel() {
  }

  // The saved game: one record of the store "save". It holds the level, the
  // skill, Profile's changing level tables, the entity table, GameState.save,
  // the position and checkpoint, the level time and the script contexts.

  public static final boolean canContinue() {
    return savedLevel() != 0;
  }

  public static final boolean saveExists() {
    return readSave() != null;
  }

  public static final void deleteSave(boolean a, boolean b) {
    try {
      RecordStore.deleteRecordStore(SAVE);
    }
    catch (Exception ex) {
    }
  }

  public static final void save(boolean flag) {
    if (MainCanvas.stage == 0) {
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(MainCanvas.stage);
      out.writeInt(skill);
      writeInts(out, Profile.objectFlags);
      out.writeInt(Profile.objectData.length);
      for (int i = 0; i < Profile.objectData.length; i++) {
        out.writeShort(Profile.objectData[i]);
      }
      out.writeInt(Profile.objectCount);
      writeInts(out, Profile.triggers);
      writeInts(out, Profile.commands);
      out.writeInt(Profile.tileFlags.length);
      out.write(Profile.tileFlags);
      out.writeInt(entityCount);
      for (int i = 0; i < entityCount; i++) {
        writeEntity(out, entities[i]);
      }
      writeInts(out, partyIds);
      GameState.save(out);
      out.writeInt(MainCanvas.posX);
      out.writeInt(MainCanvas.posY);
      out.writeInt(MainCanvas.posZ);
      out.writeInt(MainCanvas.viewAngle);
      out.writeInt(MainCanvas.checkpoint);
      out.writeInt(MainCanvas.checkpointX);
      out.writeInt(MainCanvas.checkpointY);
      out.writeInt(MainCanvas.checkpointDirection);
      out.writeInt(MainCanvas.totalScore);
      out.writeInt(levelTime + App.currentTime - levelStart);
      out.writeInt(levelTicks);
      globalScript.writeTo(out);
      for (int i = 0; i < scripts.length; i++) {
        out.writeBoolean(scripts[i].active);
        if (scripts[i].active) {
          scripts[i].writeTo(out);
        }
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(SAVE, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
      if (Profile.logSaves) {
        System.out.println("saved level " + MainCanvas.stage + ", " + data.length + " bytes");
      }
    }
    catch (Exception ex) {
      if (Profile.logSaves) {
        System.out.println("save failed: " + ex);
      }
    }
  }

  // the level of the stored save, 0 when there is none
  public static final int savedLevel() {
    byte[] data = readSave();
    if (data == null || data.length < 4) {
      return 0;
    }
    return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
  }

  // Restores the stored save over the level that MainCanvas.loadLevel(level,
  // true) has just built; false when there is none or it does not fit.
  public static final boolean loadSave() {
    byte[] data = readSave();
    if (data == null) {
      return false;
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      if (in.readInt() != MainCanvas.stage) {
        return false;
      }
      skill = in.readInt();
      readInts(in, Profile.objectFlags);
      if (in.readInt() != Profile.objectData.length) {
        return false;
      }
      for (int i = 0; i < Profile.objectData.length; i++) {
        Profile.objectData[i] = in.readShort();
      }
      Profile.objectCount = in.readInt();
      readInts(in, Profile.triggers);
      readInts(in, Profile.commands);
      if (in.readInt() != Profile.tileFlags.length) {
        return false;
      }
      in.readFully(Profile.tileFlags);
      // take the level's entities off their tiles, restore them, link them again
      for (int i = 0; i < entityCount; i++) {
        if (entities[i] != null && (entities[i].flags & 0x100000) != 0) {
          updateEntity(entities[i]);
        }
      }
      selection = null;
      selectionCount = 0;
      pendingTarget = null;
      int count = in.readInt();
      if (count > entities.length) {
        return false;
      }
      for (int i = 0; i < count; i++) {
        entities[i] = readEntity(in, entities[i]);
      }
      for (int i = count; i < entityCount; i++) {
        entities[i] = null;
      }
      entityCount = count;
      readInts(in, partyIds);
      GameState.load(in);
      MainCanvas.posX = in.readInt();
      MainCanvas.posY = in.readInt();
      MainCanvas.posZ = in.readInt();
      MainCanvas.viewAngle = MainCanvas.targetAngle = in.readInt();
      MainCanvas.targetX = MainCanvas.prevX = MainCanvas.posX;
      MainCanvas.targetY = MainCanvas.prevY = MainCanvas.posY;
      MainCanvas.targetZ = MainCanvas.posZ;
      MainCanvas.updateAngle(true);
      MainCanvas.checkpoint = in.readInt();
      MainCanvas.checkpointX = in.readInt();
      MainCanvas.checkpointY = in.readInt();
      MainCanvas.checkpointDirection = in.readInt();
      MainCanvas.totalScore = in.readInt();
      levelTime = in.readInt();
      levelStart = App.currentTime;
      GameState.lastClock = App.currentTime;
      levelTicks = in.readInt();
      for (int i = 0; i < entityCount; i++) {
        EnemyManager e = entities[i];
        if (e != null && (e.flags & 0x100000) != 0) {
          e.flags &= ~0x100000;
          int obj = (e.flags & 0xFFFF) - 1;
          if (obj >= 0) {
            moveEntity(e, Profile.objectData[Profile.objX + obj] >> 6, Profile.objectData[Profile.objY + obj] >> 6);
          }
          else {
            moveEntity(e, MainCanvas.posX >> 6, MainCanvas.posY >> 6);
          }
        }
      }
      globalScript.readFrom(in);
      for (int i = 0; i < scripts.length; i++) {
        scripts[i].resetAll();
        if (in.readBoolean()) {
          scripts[i].readFrom(in);
          scripts[i].active = true;
        }
      }
      return true;
    }
    catch (Exception ex) {
      if (Profile.logSaves) {
        System.out.println("load failed: " + ex);
      }
      return false;
    }
  }

  private static final String SAVE = "save";

  private static final byte[] readSave() {
    try {
      RecordStore store = RecordStore.openRecordStore(SAVE, false);
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return data;
    }
    catch (Exception ex) {
      return null;
    }
  }

  private static final void writeInts(DataOutputStream out, int[] values) throws IOException {
    out.writeInt(values.length);
    for (int i = 0; i < values.length; i++) {
      out.writeInt(values[i]);
    }
  }

  private static final void readInts(DataInputStream in, int[] values) throws IOException {
    if (in.readInt() != values.length) {
      throw new IOException("save does not fit the level");
    }
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
  }

  // one slot of the entity table; its def as the triple EventFactory.get takes
  private static final void writeEntity(DataOutputStream out, EnemyManager e) throws IOException {
    out.writeBoolean(e != null);
    if (e == null) {
      return;
    }
    out.writeInt(e.flags & ~0x4000000);
    out.writeShort(e.textId);
    out.writeInt(e.value);
    out.writeBoolean(e.def != null);
    if (e.def != null) {
      out.writeInt(e.def.kind);
      out.writeInt(e.def.subtype);
      out.writeInt(e.def.index);
    }
    Sprite ai = e.ai;
    out.writeBoolean(ai != null);
    if (ai != null) {
      out.writeInt(ai.index);
      for (int i = 0; i < 6; i++) {
        out.writeShort(ai.data[i]);
      }
      out.writeInt(ai.flags);
      out.writeInt(ai.aiFlags);
      out.writeInt(ai.mode);
      out.writeInt(ai.moveFlags);
      out.writeShort(ai.target != null ? ai.target.getIndex() : -1);
      out.writeBoolean(ai.stats != null);
      if (ai.stats != null) {
        ai.stats.writeTo(out, true);
      }
    }
  }

  private static final EnemyManager readEntity(DataInputStream in, EnemyManager e) throws IOException {
    if (!in.readBoolean()) {
      return null;
    }
    if (e == null) {
      e = new EnemyManager();
    }
    e.flags = in.readInt();
    e.textId = in.readShort();
    e.value = in.readInt();
    e.next = null;
    e.def = in.readBoolean() ? EventFactory.get(in.readInt(), in.readInt(), in.readInt()) : null;
    if (!in.readBoolean()) {
      e.ai = null;
      return e;
    }
    if (e.ai == null) {
      e.ai = new Sprite();
    }
    Sprite ai = e.ai;
    ai.index = in.readInt();
    for (int i = 0; i < 6; i++) {
      ai.data[i] = in.readShort();
    }
    ai.flags = in.readInt();
    ai.aiFlags = in.readInt();
    ai.mode = in.readInt();
    ai.moveFlags = in.readInt();
    int target = in.readShort();
    ai.target = target >= 0 ? entities[target] : null;
    if (in.readBoolean()) {
      if (ai.stats == null) {
        ai.stats = new Gauge();
      }
      ai.stats.readFrom(in, true);
    }
    return e;
  }
}
