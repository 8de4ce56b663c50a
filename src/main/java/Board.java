/*
 * Keeps the running state of a level and of the saved game. The 32×32 map gets per-tile entity
 * chains, and there are a pool of script contexts, interpolating movers, conversation tracks,
 * blocking flags, screen effects and the save record. read builds the entity table from the level
 * stream, and relinkEntities then places entities on tiles. update drives each frame in this
 * order: a pending restart, the pause timeout, movers, the running conversation, adjacent
 * monsters, and then every script context. save and loadSave write and read one RecordStore record
 * field by field, in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * World and session runtime: the entity table and tile chains, the script
 * pool, movers, conversation tracks, script-control flags, level change,
 * saves and debug switches. Reads the level file's second part (entry
 * points, entities, conversations, party).
 */
public class Board {

  public static int tag = 0;

  /**
   * Slot 0 is a bare entity, slots 1 and 2 are built with a kind-1 definition, and slot 1 is
   * treated as the player by stepMonsters. Entities made from the level's objects start at slot 3.
   * entityCount is the number of used slots.
   */
  public static EnemyManager[] entities;
  public static int entityCount;
  /**
   * Head of a list, linked through nextSelected, of the monsters that stepMonsters has engaged;
   * selectionCount counts the pushes.
   */
  public static EnemyManager selection;
  public static EnemyManager pendingTarget;
  public static int selectionCount;
  /**
   * Four ids read at the end of the level data and saved with the game; -1 until a level sets
   * them.
   */
  public static int[] partyIds;

  /**
   * Pool of 20 contexts for scripts that run alongside the global one; a context with active false
   * is free for freeContext to hand out.
   */
  public static ScriptContext[] scripts = new ScriptContext[20];
  public static ScriptContext globalScript;
  /**
   * triggerTile tests its mask against entry 0 to decide whether the 3×3 tiles around the trigger
   * are revealed.
   */
  public static int[] triggerMasks;

  /**
   * One track per conversation of the level; start is the track's first row in dialogData.
   */
  public static HudRenderer[] dialogs;
  /**
   * The conversation that stepDialog advances; it stays non-null until the track ends, and
   * isBlocked reports true while it does.
   */
  public static HudRenderer dialog;
  public static int dialogLine;
  /**
   * Column table of conversation rows: bottom text at 64+row, top text at 128+row, time at 192+row
   * and a fourth value at 256+row. It is never smaller than 320, so these reads stay in bounds for
   * every row below 64.
   */
  public static short[] dialogData;

  /**
   * isBlocked reads scriptBlocked and paused, which stop the monster step; skipping ends the
   * running conversation at the next stepDialog.
   */
  public static boolean scriptBlocked, previewMode, skipping, paused, suppressDialogs,
      quizActive, inputLocked, transitionActive, needsRefresh, dirty;
  /**
   * A pauseUntil of Integer.MAX_VALUE makes update leave the pause set however much time passes.
   */
  public static int pauseUntil, lineStartTime, pendingCount;

  public static int pendingLevel;
  public static int spawnPoint;

  // bank-55 ids of the level names (index level - 1)
  public static short[] mapNames = {401, 402};
  /**
   * Written to and restored from the save record with the other session values.
   */
  public static int skill = 2;
  /**
   * levelTime is the level's accumulated play time in ms and levelStart the App.currentTime it was
   * last resumed at, so the current total is levelTime + now - levelStart.
   */
  public static int levelTime, levelStart, levelTicks;

  public static boolean showGrid, debugOverlay;

  // effects for the view: colour (ARGB) and the App.currentTime they end at
  public static int fadeColor, fadeUntil, flashColor, flashUntil;
  /**
   * spawnEffect sets these; the effect counts as shown until effectUntil, half a second after it
   * starts.
   */
  public static int effectType, effectX, effectY, effectUntil;

  /**
   * Three fixed slots plus one for each possible level object.
   */
  public static final int MAX_ENTITIES = 3 + Profile.MAX_OBJECTS;

  // head of each tile's entity chain
  private static EnemyManager[] chains = new EnemyManager[1024];
  // entry points of the level: x, y, facing per entry
  static byte[] entryData;

  /**
   * Movers and their owning script and moved object share a slot index; a null mover marks the
   * slot free.
   */
  private static PlayerController[] movers = new PlayerController[8];
  private static ScriptContext[] moverOwners = new ScriptContext[8];
  private static int[] moverObjects = new int[8];

  /**
   * The track and line last drawn, so stepDialog re-wraps text only when one of them changes.
   */
  private static HudRenderer shownDialog;
  private static int shownLine;
  /**
   * Set by restart and consumed at the start of the next update.
   */
  private static boolean restartPending;

  /**
   * Allocates the tables that read and loadSave fill later; entities must exist before either
   * runs.
   */
  public static final boolean init() {
    entities = new EnemyManager[MAX_ENTITIES];
    for (int i = 0; i < scripts.length; i++) {
      scripts[i] = new ScriptContext();
    }
    globalScript = new ScriptContext();
    triggerMasks = new int[] {0x01, 0x02, 0x04};
    partyIds = new int[] {-1, -1, -1, -1};
    dialogs = new HudRenderer[0];
    dialogData = new short[320];
    return true;
  }

  // The per-frame world step of the play states.
  public static final void update() {
    // Nothing moves before a level is read or after reset has dropped the table.
    if (entities == null || entityCount == 0) {
      return;
    }
    int now = App.currentTime;
    // The reload replaces the whole level, so the rest of this frame's step is skipped.
    if (restartPending) {
      restartPending = false;
      MainCanvas.loadLevel(Profile.level, true);
      return;
    }
    // Ends a timed pause once its time has passed; a pause with no end time stays until other code
    // clears it.
    if (paused && pauseUntil != Integer.MAX_VALUE && now >= pauseUntil) {
      paused = false;
      pauseUntil = 0;
    }
    for (int i = 0; i < movers.length; i++) {
      if (movers[i] != null) {
        stepMover(i, now);
      }
    }
    // Conversations advance only in state 17.
    if (dialog != null && !dialog.finished && MainCanvas.state == 17) {
      stepDialog(now);
    }
    // Monsters act only when no script, pause or conversation holds the world.
    if (!GameState.freezeEnemies && !isBlocked()) {
      stepMonsters(now);
    }
    // A pool context frees itself once its stack has unwound to depth 0 after a tick.
    for (int i = 0; i < scripts.length; i++) {
      if (scripts[i].active) {
        tick(scripts[i], now);
        if (scripts[i].depth == 0) {
          scripts[i].active = false;
        }
      }
    }
    // The global context is never freed, only ticked.
    tick(globalScript, now);
  }

  // A wait only means something while a frame is suspended.
  private static final void tick(ScriptContext context, int now) {
    // An idle context keeps no pending wait, so a later start is not delayed by an old time.
    if (context.depth == 0) {
      context.waitUntil = 0;
    } else {
      context.tickWait(now);
    }
  }

  /**
   * Drops the table, so update returns at once until read builds a new one.
   */
  public static final void reset() {
    entities = null;
    entityCount = 0;
    selection = null;
    selectionCount = 0;
  }

  // Reads the level file's second part and builds the entity table.
  static final void read(DataInputStream in) throws IOException {
    // Movers and scripts of the previous level would point at objects that no longer exist, so all
    // are cleared before the new data is read.
    for (int i = 0; i < movers.length; i++) {
      movers[i] = null;
      moverOwners[i] = null;
    }
    for (int i = 0; i < scripts.length; i++) {
      scripts[i].resetAll();
    }
    globalScript.resetAll();
    selection = pendingTarget = null;
    selectionCount = 0;
    dialog = shownDialog = null;
    scriptBlocked = skipping = paused = suppressDialogs = quizActive = inputLocked = false;
    transitionActive = needsRefresh = restartPending = false;
    pauseUntil = lineStartTime = pendingLevel = 0;
    fadeUntil = flashUntil = effectUntil = 0;

    // Three bytes per entry point; the count is a short at the start of this part.
    entryData = new byte[3 * in.readShort()];
    in.readFully(entryData);

    entities[0] = new EnemyManager();
    // Slots 1 and 2 share the kind-1 definition.
    for (int i = 1; i < 3; i++) {
      EnemyManager e = entities[i] = new EnemyManager();
      e.def = EventFactory.get(1, 0, 0);
      e.flags = 0xC0000;
      takeName(e);
    }
    entityCount = 3;
    // Each object has a 9-byte record: kind, subtype, index, value, health (short), strength,
    // armor and agility. The record is read even for a negative kind so that the stream stays
    // aligned; such objects get no entity.
    for (int obj = 0; obj < Profile.objectCount; obj++) {
      int kind = in.readByte();
      int subtype = in.readByte();
      int index = in.readByte();
      int value = in.readUnsignedByte();
      int health = in.readShort();
      int strength = in.readByte();
      int armor = in.readByte();
      int agility = in.readByte();
      if (kind < 0) {
        continue;
      }
      // Entity slots are handed out densely, so after a skipped object an entity's slot is no
      // longer obj + 3.
      EnemyManager e = entities[entityCount] = new EnemyManager();
      e.def = EventFactory.get(kind, subtype, index);
      // The low bits hold obj + 1, so 0 can stand for no object.
      e.flags = obj + 1 | 0xC0000;
      takeName(e);
      e.value = value;
      // Kind-2 entities get a Sprite with full health and the object's position and direction
      // copied in.
      if (kind == 2) {
        Sprite ai = e.ai = new Sprite();
        ai.index = obj;
        ai.stats = new Gauge();
        ai.stats.setMax(health);
        ai.stats.setValue(health);
        ai.stats.setStrength(strength);
        ai.stats.setArmor(armor);
        ai.stats.setAgility(agility);
        ai.data[0] = Profile.objectData[Profile.objX + obj];
        ai.data[1] = Profile.objectData[Profile.objY + obj];
        ai.data[2] = Profile.objectData[Profile.objZ + obj];
        ai.data[3] = Profile.objectData[Profile.objDir + obj];
      }
      // Objects without the 0x10000 bit are marked to be placed on a tile by relinkEntities.
      if ((Profile.objectFlags[obj] & 0x10000) == 0) {
        e.flags |= 0x100000;
      }
      // Back-reference from the object to its entity slot, used by finishMover and spawnSprite.
      Profile.objectData[Profile.objEntity + obj] = (short) entityCount++;
    }
    relinkEntities();

    dialogs = new HudRenderer[in.readShort()];
    for (int i = 0; i < dialogs.length; i++) {
      dialogs[i] = new HudRenderer();
      dialogs[i].start = in.readShort();
    }
    int rows = in.readShort();
    // The table keeps at least 320 rows so the column reads in stepDialog stay in bounds.
    dialogData = new short[rows < 320 ? 320 : rows];
    for (int i = 0; i < rows; i++) {
      dialogData[i] = in.readShort();
    }
    for (int i = 0; i < 4; i++) {
      partyIds[i] = in.readShort();
    }
  }

  // Rebuilds every tile chain from the entities' 0x100000 flags: object
  // entities at their object's tile, slots 1 and 2 at the player's target.
  public static final void relinkEntities() {
    // Every chain is rebuilt from scratch, so stale next links are not kept.
    for (int i = 0; i < 1024; i++) {
      chains[i] = null;
    }
    // Slot 0 is never put on a tile.
    for (int i = 1; i < entityCount; i++) {
      EnemyManager e = entities[i];
      if (e == null) {
        continue;
      }
      e.next = null;
      e.tile = -1;
      if ((e.flags & 0x100000) != 0) {
        int obj = e.objectIndex();
        if (obj >= 0) {
          // Positions are 64 units per tile: an object at x 200, y 70 lands on tile (3, 1).
          moveEntity(e, Profile.objectData[Profile.objX + obj] >> 6, Profile.objectData[Profile.objY + obj] >> 6);
        } else {
          moveEntity(e, MainCanvas.targetX >> 6, MainCanvas.targetY >> 6);
        }
      }
    }
  }

  // Whether the player may enter the tile: not off the map, not a wall or
  // blocked tile, no living monster or person on it.
  public static final boolean canEnter(int tileX, int tileY) {
    // The map is 32 by 32 tiles, stored row by row at y*32+x.
    if (tileX < 0 || tileX >= 32 || tileY < 0 || tileY >= 32) {
      return false;
    }
    int bits = Profile.tileFlags[tileY * 32 + tileX];
    // Bit 0x04 blocks on its own, while the two low bits block only when both are set (setOpen
    // sets them, openTile clears them).
    if ((bits & 0x04) != 0 || (bits & 0x03) == 0x03) {
      return false;
    }
    for (EnemyManager e = chains[tileY * 32 + tileX]; e != null; e = e.next) {
      // Kind 3 always blocks; kind 2 blocks unless its 0x1000000 flag is set.
      if (e.def != null && (e.def.kind == 3 || e.def.kind == 2 && (e.flags & 0x1000000) == 0)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Takes world coordinates: x 200, y 70 gives tile (3, 1) and the chain at index 35; null when
   * off the map or the tile is empty.
   */
  public static final EnemyManager entitiesAt(int x, int y) {
    x >>= 6;
    y >>= 6;
    if (x < 0 || x >= 32 || y < 0 || y >= 32) {
      return null;
    }
    return chains[y * 32 + x];
  }

  /**
   * One mask bit per kind (0x04 finds kind 2); -1 accepts any entity with a definition. The first
   * match in chain order wins.
   */
  public static final EnemyManager findEntity(int x, int y, int kindMask) {
    for (EnemyManager e = entitiesAt(x, y); e != null; e = e.next) {
      if (e.def != null && (kindMask == -1 || (1 << e.def.kind & kindMask) != 0)) {
        return e;
      }
    }
    return null;
  }

  // Unlinks an entity, unless it is an object entity whose object is still
  // visible: that one only gets redrawn.
  public static final void updateEntity(EnemyManager entity) {
    // Entities of visible objects keep their chain link; any other entity is taken off its tile.
    int obj = entity.objectIndex();
    if (obj < 0 || (Profile.objectFlags[obj] & 0x10000) != 0) {
      unlink(entity);
    }
    MainCanvas.invalidate();
  }

  public static final void moveEntity(EnemyManager entity, int tileX, int tileY) {
    // Off-map targets are ignored, and the entity stays where it was.
    if (tileX < 0 || tileX >= 32 || tileY < 0 || tileY >= 32) {
      return;
    }
    // Unlinking first keeps each entity in at most one chain; the entity then becomes the new head
    // of the target chain.
    unlink(entity);
    int t = tileY * 32 + tileX;
    entity.next = chains[t];
    chains[t] = entity;
    entity.tile = t;
    entity.flags |= 0x100000;
  }

  /**
   * Walks the entity's chain to splice it out, then clears the link, tile and placed flag even if
   * the entity was not found.
   */
  private static final void unlink(EnemyManager entity) {
    if (entity.tile >= 0) {
      EnemyManager prev = null;
      for (EnemyManager e = chains[entity.tile]; e != null; e = e.next) {
        if (e == entity) {
          if (prev == null) {
            chains[entity.tile] = e.next;
          } else {
            prev.next = e.next;
          }
          break;
        }
        prev = e;
      }
    }
    entity.next = null;
    entity.tile = -1;
    entity.flags &= ~0x100000;
  }

  public static final void removeEntity(EnemyManager entity) {
    unlink(entity);
    entity.deselect();
    // The entity is also marked with 0x400000, as finishMover and setOpen do.
    entity.flags |= 0x400000;
    MainCanvas.invalidate();
  }

  public static final void wakeEntity(EnemyManager entity) {
    entity.flags |= 0x200000;
    // A monster with no strike scheduled gets its first one 1.5 s after waking.
    if (entity.ai != null && entity.ai.nextAction == 0) {
      entity.ai.nextAction = App.currentTime + 1500;
    }
  }

  // the entity's text is its definition's name in bank 5
  private static void takeName(EnemyManager e) {
    // The bank index goes in the bits from 10 up, and the definition's nameRef is ORed into the
    // low bits.
    e.textId = (short) (MainCanvas.bankIndex(5) << 10 | e.def.nameRef);
  }

  public static final void setOpen(EnemyManager entity, boolean open, boolean flag) {
    // Swaps to the kind-14 definition with subtype 1 when open and 2 when closed, keeping the
    // index, and renames to match.
    entity.def = EventFactory.get(14, open ? 1 : 2, entity.def.index);
    takeName(entity);
    entity.flags |= 0x400000;
    int t = entity.tile;
    if (t >= 0) {
      if (open) {
        // The tile index splits into x = t & 31 and y = t >> 5, so tile 67 is (3, 2).
        openTile(t & 31, t >> 5);
      } else {
        Profile.tileFlags[t] |= 0x03;
      }
    }
    MainCanvas.invalidate();
  }

  public static final Sprite spawnSprite(int code, int b, int c) {
    int slot = 0;
    // Looks for the first slot that is hidden (0x10000 set) and has no entity.
    while (slot < Profile.objectCount
        && ((Profile.objectFlags[slot] & 0x10000) == 0 || Profile.objectData[Profile.objEntity + slot] != -1)) {
      slot++;
    }
    // With a full table and no free slot, the last slot is overwritten.
    if (slot == Profile.MAX_OBJECTS) {
      slot = Profile.MAX_OBJECTS - 1;
    } else if (slot == Profile.objectCount) {
      Profile.objectCount++;
    }
    // The code's low byte goes into the flags with the hidden bit set; direction comes from the
    // current view angle.
    Profile.objectFlags[slot] = code & 0xFF | 0x10000;
    Profile.objectData[Profile.objEntity + slot] = -1;
    Profile.objectData[Profile.objDir + slot] = (short) MainCanvas.viewAngle;
    Profile.objectData[Profile.offsetE + slot] = 64;
    Sprite sprite = new Sprite();
    sprite.index = slot;
    return sprite;
  }

  // the global script when idle, else a free pool context (marked active)
  public static final ScriptContext currentScript() {
    // With the global context at depth 0 it is returned as it is, and it is also the fallback when
    // the pool is full.
    if (globalScript.depth == 0) {
      return globalScript;
    }
    ScriptContext context = freeContext();
    if (context == null) {
      return globalScript;
    }
    context.active = true;
    return context;
  }

  /**
   * Hands out a reset context but leaves it inactive; callers set active themselves.
   */
  private static final ScriptContext freeContext() {
    for (int i = 0; i < scripts.length; i++) {
      if (!scripts[i].active) {
        scripts[i].reset();
        return scripts[i];
      }
    }
    return null;
  }

  public static final void runScript(ScriptContext script) {
    // Clears any wait and continues a suspended frame; a context at depth 0 is left idle.
    script.waitUntil = 0;
    if (script.depth > 0) {
      script.resume();
    }
  }

  // Op 16 puts entity arg beside the player (behind, else on the player's
  // tile); op 15 has no meaning here.
  public static final boolean runAction(int op, int arg, boolean flag) {
    // Only op 16 with an object entity (slot 3 or above) is handled; everything else returns
    // false.
    if (op != 16 || arg < 3 || arg >= entityCount) {
      return false;
    }
    EnemyManager e = entities[arg];
    // Behind the player is the position minus the facing step.
    int x = MainCanvas.posX - MainCanvas.dirX;
    int y = MainCanvas.posY - MainCanvas.dirY;
    if (!canEnter(x >> 6, y >> 6)) {
      x = MainCanvas.posX;
      y = MainCanvas.posY;
    }
    // Snaps to the tile centre: x 200 becomes 200 & ~63 | 32 = 224.
    e.moveTo(x & ~63 | 32, y & ~63 | 32, 1);
    return true;
  }

  /**
   * Triggers whose mask includes the first trigger bit also reveal the 3×3 tiles around the
   * trigger tile.
   */
  public static final void triggerTile(int x, int y, int mask, boolean flag) {
    if ((mask & triggerMasks[0]) != 0) {
      reveal(x - 1, y - 1, 3, 3);
    }
    run(x, y, mask, flag);
  }

  public static final void runTileTrigger(int x, int y, int mask) {
    run(x, y, mask, false);
  }

  /**
   * Runs the tile's trigger on a pool context, and does nothing when all 20 are busy.
   */
  private static final void run(int x, int y, int mask, boolean flag) {
    ScriptContext context = freeContext();
    if (context == null) {
      return;
    }
    context.active = true;
    // The context stays active only when triggerAt returns 2; update then ticks it until its depth
    // falls to 0.
    if (context.triggerAt(x, y, mask, flag) != 2) {
      context.active = false;
    }
  }

  /**
   * At most eight movers run at once; null when all slots are taken.
   */
  public static final PlayerController createMover(ScriptContext script, int object) {
    for (int i = 0; i < movers.length; i++) {
      if (movers[i] == null) {
        movers[i] = new PlayerController();
        moverOwners[i] = script;
        moverObjects[i] = object;
        return movers[i];
      }
    }
    return null;
  }

  /**
   * Jumps the object to the end without resuming the owning script; returns 1 when the mover was
   * running, else 0.
   */
  public static final int finishMoverNow(PlayerController mover) {
    for (int i = 0; i < movers.length; i++) {
      if (movers[i] == mover) {
        finishMover(i, false);
        return 1;
      }
    }
    return 0;
  }

  private static final void stepMover(int i, int now) {
    PlayerController m = movers[i];
    // Past its duration the mover is finished on this frame instead of being interpolated.
    int t = now - m.startTime;
    if (t >= m.duration) {
      finishMover(i, true);
      return;
    }
    int obj = moverObjects[i];
    // Linear interpolation: going from x 0 to 640 over 1000 ms, at t 250 the object is at 160.
    Profile.objectData[Profile.objX + obj] = (short) (m.startX + (m.targetX - m.startX) * t / m.duration);
    Profile.objectData[Profile.objY + obj] = (short) (m.startY + (m.targetY - m.startY) * t / m.duration);
    Profile.objectData[Profile.objZ + obj] = (short) (m.startZ + (m.targetZ - m.startZ) * t / m.duration);
    // The angle has 256 steps and turns the short way: going from 250 to 10, turn = ((10 - 250 +
    // 128) & 255) - 128 = 16, so it passes through 0.
    int turn = (m.targetAngle - m.startAngle + 128 & 255) - 128;
    Profile.objectData[Profile.objDir + obj] = (short) (m.startAngle + turn * t / m.duration & 255);
    MainCanvas.invalidate();
  }

  // Puts the object at the target, relinks its entity, releases the mover
  // and, for a waiting script, resumes it.
  private static final void finishMover(int i, boolean resume) {
    PlayerController m = movers[i];
    ScriptContext owner = moverOwners[i];
    int obj = moverObjects[i];
    // The slot is freed before the owner resumes, so the resumed script can start a new mover in
    // it.
    movers[i] = null;
    moverOwners[i] = null;
    Profile.objectData[Profile.objX + obj] = (short) m.targetX;
    Profile.objectData[Profile.objY + obj] = (short) m.targetY;
    Profile.objectData[Profile.objZ + obj] = (short) m.targetZ;
    Profile.objectData[Profile.objDir + obj] = (short) (m.targetAngle & 255);
    int slot = Profile.objectData[Profile.objEntity + obj];
    if (slot != -1) {
      EnemyManager e = entities[slot];
      e.flags |= 0x400000;
      // Only visible objects move their entity to the target tile.
      if ((Profile.objectFlags[obj] & 0x10000) == 0) {
        moveEntity(e, m.targetX >> 6, m.targetY >> 6);
      }
      if (e.ai != null) {
        e.ai.flags &= ~0x200;
      }
    }
    MainCanvas.invalidate();
    // Movers with mode bit 1 set finish without releasing the block or resuming their owner.
    if (resume && (m.mode & 1) == 0) {
      scriptBlocked = false;
      if (owner != null) {
        owner.resume();
      }
    }
  }

  // Conversation: bottomText/topText are level-bank text ids of the bottom and
  // top texts, lineTenths the line's time in 100 ms (0: 3 s); a row with both
  // texts 0 ends the track. Board.lineStartTime = 0 ends the current line.
  private static final void stepDialog(int now) {
    HudRenderer track = dialog;
    // A line with lineTenths 25 lasts 2500 ms; 0 gives 3000 ms.
    int length = track.lineTenths == 0 ? 3000 : track.lineTenths * 100;
    // The shownDialog test makes a new track draw its first line before any time is counted.
    if (skipping || shownDialog == track && now - lineStartTime >= length) {
      if (!skipping) {
        dialogLine++;
        int row = track.start + dialogLine;
        // Rows at 64 and beyond are not read; the check below then ends the track.
        if (row < 64) {
          track.bottomText = dialogData[64 + row];
          track.topText = dialogData[128 + row];
          track.lineTenths = dialogData[192 + row];
          track.column4 = dialogData[256 + row];
        }
        lineStartTime = now;
      }
      // Ending clears the texts, returns to state 3, lifts the block and resumes the script that
      // started the track.
      if (skipping || track.start + dialogLine >= 64 || track.bottomText == 0 && track.topText == 0) {
        track.finished = true;
        dialog = shownDialog = null;
        skipping = false;
        HudImages.scratchText.setLength(0);
        HudImages.inputText.setLength(0);
        MainCanvas.setState(3);
        scriptBlocked = false;
        track.script.resume();
        return;
      }
    }
    // Wrapping runs only when the track or line changed, not on every frame.
    if (shownDialog != track || shownLine != dialogLine) {
      shownDialog = track;
      shownLine = dialogLine;
      showLine(track.bottomText, HudImages.scratchText, 3);
      showLine(track.topText, HudImages.inputText, 2);
    }
  }

  /**
   * Wraps the text to MainCanvas.textWidth with at most `lines` lines separated by '\n'; id 0
   * leaves the buffer empty.
   */
  private static final void showLine(int id, StringBuffer out, int lines) {
    out.setLength(0);
    if (id != 0) {
      StringBuffer text = MainCanvas.display;
      text.setLength(0);
      MainCanvas.loadText(MainCanvas.textBank, (short) id, text);
      MathUtil.wrapText(text, MainCanvas.textWidth, out, lines, '\n', null);
    }
    MainCanvas.invalidate();
  }

  // Monsters next to the player wake up, engage and strike every 1.5 s.
  private static final void stepMonsters(int now) {
    // Slot 1 is the player; nothing happens while the player is off the map or a fight is on.
    EnemyManager player = entities[1];
    if (player.tile < 0 || GameState.inCombat) {
      return;
    }
    for (int i = 3; i < entityCount; i++) {
      EnemyManager e = entities[i];
      // Only kind-2 monsters with a Sprite, placed on a tile and without ai flag 0x80 take part.
      if (e.ai == null || e.def.kind != 2 || (e.ai.flags & 0x80) != 0 || e.tile < 0) {
        continue;
      }
      // dx² + dy² is 1 only for a tile straight beside the player; a diagonal gives 2.
      int dx = (e.tile & 31) - (player.tile & 31);
      int dy = (e.tile >> 5) - (player.tile >> 5);
      if (dx * dx + dy * dy != 1) {
        // An engaged monster that is no longer adjacent is deselected and stopped.
        if ((e.flags & 0x4000000) != 0) {
          e.deselect();
          e.ai.stop();
        }
        continue;
      }
      if ((e.flags & 0x200000) == 0) {
        wakeEntity(e);
      }
      // Engaging pushes the monster onto the selection list once, with the player as its target.
      if ((e.flags & 0x4000000) == 0) {
        e.flags |= 0x4000000;
        e.nextSelected = selection;
        selection = e;
        selectionCount++;
        e.ai.target = player;
        if (e.ai.nextAction == 0) {
          e.ai.nextAction = now + 1500;
        }
      }
      // Ai flag 0x100 holds back strikes; each strike schedules the next one 1.5 s later.
      if ((e.ai.flags & 0x100) == 0 && now >= e.ai.nextAction) {
        e.ai.nextAction = now + 1500;
        LevelLoader.resolveAttack(e, player, 0, 0);
        // The loop stops as soon as a strike has moved the game into state 12.
        if (MainCanvas.state == 12) {
          return;
        }
      }
    }
  }

  public static final void endTransition(boolean flag) {
    transitionActive = false;
  }

  public static final boolean isBlocked() {
    // Also true while in state 17.
    return scriptBlocked || paused || dialog != null || MainCanvas.state == 17;
  }

  // Layer n is the objects of class n (objectFlags bits 24-27).
  public static final void toggleLayer(int layer, boolean on, boolean flag) {
    for (int i = 0; i < Profile.objectCount; i++) {
      // Layer 0 is never toggled; on clears the hidden bit and off sets it.
      if ((Profile.objectFlags[i] >> 24 & 0xF) == layer && layer != 0) {
        if (on) {
          Profile.objectFlags[i] &= ~0x10000;
        } else {
          Profile.objectFlags[i] |= 0x10000;
        }
      }
    }
    MainCanvas.refreshObjects();
    MainCanvas.invalidate();
  }

  // Op 9: a colour (RGB from the low bytes) over the view for `tenths` (the top byte) tenths of a second.
  public static final void fadeTo(int tenths, int r, int g, int b) {
    // Ten tenths give a fade of 1000 ms; the colour is always fully opaque.
    fadeColor = 0xFF000000 | r << 16 | g << 8 | b;
    fadeUntil = App.currentTime + tenths * 100;
    MainCanvas.invalidate();
  }

  public static final void showLight(int size, int x, int y, int color) {
    flashColor = color;
    // Lasts 100 ms plus 20 ms per size unit, so size 5 gives 200 ms.
    flashUntil = App.currentTime + 100 + size * 20;
    MainCanvas.invalidate();
  }

  public static final void spawnEffect(int type, int x, int y, int z) {
    effectType = type;
    effectX = x;
    effectY = y;
    effectUntil = App.currentTime + 500;
    MainCanvas.invalidate();
  }

  public static final void openTile(int x, int y) {
    // Clears both blocking bits that canEnter tests as a pair.
    Profile.tileFlags[y * 32 + x] &= ~0x03;
    MainCanvas.invalidate();
  }

  public static final void focusAt(int x, int y, boolean flag) {
    MainCanvas.refreshObjects();
    MainCanvas.invalidate();
  }

  public static final void countItemUse() {
    GameState.potionsUsed++;
    MainCanvas.invalidate();
  }

  // Op 77: the level is reloaded from its entry at the next update.
  public static final void restart() {
    restartPending = true;
  }

  public static final void resetView() {
    MainCanvas.moving = false;
    MainCanvas.targetAngle = MainCanvas.viewAngle;
    MainCanvas.invalidate();
  }

  public static final void redraw() {
    MainCanvas.refreshTiles();
    MainCanvas.invalidate();
  }

  // Marks tiles as seen on the automap (tile flag 0x40).
  public static final void reveal(int x, int y, int w, int h) {
    // The rectangle is clipped to the map: x -1 with w 3 marks columns 0 and 1.
    for (int ty = y < 0 ? 0 : y; ty < y + h && ty < 32; ty++) {
      for (int tx = x < 0 ? 0 : x; tx < x + w && tx < 32; tx++) {
        Profile.tileFlags[ty * 32 + tx] |= 0x40;
      }
    }
  }

  // pendingLevel: level in bits 0-7, entry in bits 8-15.
  public static final void changeLevel() {
    // pendingLevel 0x0203 gives level 3 and entry 2.
    MenuController.nextLevel = (short) (pendingLevel & 0xFF);
    spawnPoint = pendingLevel >> 8 & 0xFF;
    if (MainCanvas.stage > 0) {
      // Leaving stage n sets status bit n - 1, so leaving stage 2 sets bit 1.
      GameState.statusBits |= 1 << MainCanvas.stage - 1;
    }
  }

  // The saved game: one record of the store "save". It holds the level, the
  // skill, Profile's changing level tables, the entity table, GameState.save,
  // the position and checkpoint, the level time and the script contexts.

  public static final boolean canContinue() {
    // True when a save record exists and its first int is non-zero.
    return savedLevel() != 0;
  }

  public static final boolean saveExists() {
    return readSave() != null;
  }

  public static final void deleteSave(boolean a, boolean b) {
    try {
      // Errors such as a missing store are ignored.
      RecordStore.deleteRecordStore(SAVE);
    }
    catch (Exception ex) {
    }
  }

  public static final void save(boolean flag) {
    // Stage 0 is never saved.
    if (MainCanvas.stage == 0) {
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Field order is the record layout, and loadSave reads the fields back in the same order.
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
      // Stores the total play time so far, not the start time.
      out.writeInt(levelTime + App.currentTime - levelStart);
      out.writeInt(levelTicks);
      globalScript.writeTo(out);
      // Pool contexts are saved only when active, each behind a boolean marker.
      for (int i = 0; i < scripts.length; i++) {
        out.writeBoolean(scripts[i].active);
        if (scripts[i].active) {
          scripts[i].writeTo(out);
        }
      }
      byte[] data = bytes.toByteArray();
      // The store keeps a single record; the first one added gets id 1, which later saves
      // overwrite.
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
    // The first int of the record, big-endian as writeInt wrote it, is the stage.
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
      // A save from another stage does not apply to the level just built.
      if (in.readInt() != MainCanvas.stage) {
        return false;
      }
      skill = in.readInt();
      // readInts throws when a table's length differs, and the catch below turns that into false.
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
      selection = null;
      selectionCount = 0;
      pendingTarget = null;
      int count = in.readInt();
      // More saved entities than the table holds is rejected.
      if (count > entities.length) {
        return false;
      }
      for (int i = 0; i < count; i++) {
        entities[i] = readEntity(in, entities[i]);
      }
      // Slots beyond the saved count are emptied.
      for (int i = count; i < entityCount; i++) {
        entities[i] = null;
      }
      entityCount = count;
      readInts(in, partyIds);
      GameState.load(in);
      MainCanvas.posX = in.readInt();
      MainCanvas.posY = in.readInt();
      MainCanvas.posZ = in.readInt();
      // Target and previous positions are set equal to the restored position so no movement is
      // left running.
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
      // The clocks restart at the current time, so play time continues from the saved total.
      levelStart = App.currentTime;
      GameState.lastClock = App.currentTime;
      levelTicks = in.readInt();
      // the tile chains from the restored entity flags
      relinkEntities();
      globalScript.readFrom(in);
      for (int i = 0; i < scripts.length; i++) {
        // Each pool context is reset, and the ones saved as active are then restored and marked
        // active.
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

  /**
   * Null when there is no store or no record; opening without create throws for a missing store.
   */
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
    // Saved tables must match the current level's sizes exactly.
    if (in.readInt() != values.length) {
      throw new IOException("save does not fit the level");
    }
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
  }

  // one slot of the entity table; its def as the triple EventFactory.get takes
  private static final void writeEntity(DataOutputStream out, EnemyManager e) throws IOException {
    // A leading boolean marks whether the slot is filled.
    out.writeBoolean(e != null);
    if (e == null) {
      return;
    }
    // The engaged bit is dropped because the selection list is not saved, and loadSave empties it.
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
      // The target is saved as its entity index, -1 for none.
      out.writeShort(ai.target != null ? ai.target.getIndex() : -1);
      out.writeBoolean(ai.stats != null);
      if (ai.stats != null) {
        ai.stats.writeTo(out, true);
      }
    }
  }

  /**
   * Reuses the slot's existing entity, Sprite and Gauge when present and allocates only the
   * missing ones.
   */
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
    // Targets are looked up in the entity table by the saved index.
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
