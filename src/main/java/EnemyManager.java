/**
 * One world entity: definition, flags, actor state, name ref and the link
 * of its tile chain (and of the selection chain).
 */
public class EnemyManager {

  public static int tag = 0;

  public Event def;
  public int flags;
  public Sprite ai;
  public short textId;
  public EnemyManager next;
  public int value;

  // the tile (y * 32 + x) whose chain holds it, -1 when unlinked
  public int tile = -1;
  // link of Board.selection
  public EnemyManager nextSelected;

  /**
   * With an object it measures from the object's position, otherwise from its tile's centre in
   * 64-unit tiles. With neither it returns Integer.MAX_VALUE. For example, dx 30 and dy 40 give
   * 2500, sqrt gives 800, and 800 >> 4 is 50.
   */
  public final int distanceTo(int x, int y) {
    int obj = objectIndex();
    int dx, dy;
    if (obj >= 0) {
      dx = Profile.objectData[Profile.objX + obj] - x;
      dy = Profile.objectData[Profile.objY + obj] - y;
    } else if (tile >= 0) {
      // Tile 33 is column 33 & 31 = 1 and row 33 >> 5 = 1, so its centre is (96, 96).
      dx = (tile & 31) * 64 + 32 - x;
      dy = (tile >> 5) * 64 + 32 - y;
    } else {
      return Integer.MAX_VALUE;
    }
    // MathUtil.sqrt is 16 times the root
    return MathUtil.sqrt(dx * dx + dy * dy) >> 4;
  }

  public final int getIndex() {
    // This is a linear search over the live entities, so an entity missing from Board.entities
    // gets -1.
    for (int i = 0; i < Board.entityCount; i++) {
      if (Board.entities[i] == this) {
        return i;
      }
    }
    return -1;
  }

  public final int objectIndex() {
    // The low 16 bits hold the object index plus one, so 0 there means no object and gives -1.
    return (flags & 0xFFFF) - 1;
  }

  public final void destroy(boolean quiet) {
    deselect();
    int obj = objectIndex();
    flags |= 0x400000;
    if (quiet || ai == null) {
      if (obj >= 0) {
        Profile.objectFlags[obj] |= 0x10000;
      }
      Board.updateEntity(this);
    } else {
      // the monster dies: it keeps its place as its dead form
      flags = flags & ~0x4200000 | 0x1000000;
      ai.flags |= 0x80;
      ai.stop();
      // A missing kind-9 record comes back from EventFactory.get as a placeholder.
      def = EventFactory.get(9, def.subtype, def.index);
      if (obj >= 0) {
        Profile.objectFlags[obj] = Profile.objectFlags[obj] & ~0x10F00 | 0x800;
      }
    }
    MainCanvas.invalidate();
  }

  public final void damage(int amount) {
    if (ai == null) {
      return;
    }
    int left = ai.stats.current - amount;
    // Health floors at 0, and the caller checks for death.
    ai.stats.setValue(left < 0 ? 0 : left);
    // Only the first hit wakes the entity.
    if ((flags & 0x200000) == 0) {
      flags |= 0x200000;
      Board.wakeEntity(this);
    }
  }

  public final void deselect() {
    EnemyManager prev = null;
    EnemyManager e = Board.selection;
    while (e != null && e != this) {
      prev = e;
      e = e.nextSelected;
    }
    // The count drops only when the entity was found in the chain, but the flag is cleared either
    // way.
    if (e != null) {
      if (prev == null) {
        Board.selection = nextSelected;
      } else {
        prev.nextSelected = nextSelected;
      }
      nextSelected = null;
      Board.selectionCount--;
    }
    flags &= ~0x4000000;
  }

  public final void moveTo(int x, int y, int steps) {
    // Entity 1 is the player, whose position is the view itself.
    if (this == Board.entities[1]) {
      MainCanvas.posX = MainCanvas.targetX = x;
      MainCanvas.posY = MainCanvas.targetY = y;
      GameState.refreshTarget();
      MainCanvas.centerView();
    } else {
      int obj = objectIndex();
      if (obj >= 0) {
        Profile.objectData[Profile.objX + obj] = (short) x;
        Profile.objectData[Profile.objY + obj] = (short) y;
      }
      // Tiles are 64 units wide, so x = 100 lands in column 1.
      Board.moveEntity(this, x >> 6, y >> 6);
    }
    MainCanvas.invalidate();
  }

  public final void resetPose() {
    int obj = objectIndex();
    if (ai != null && obj >= 0) {
      // This restores the home facing kept in data[3].
      Profile.objectData[Profile.objDir + obj] = ai.data[3];
    }
    MainCanvas.invalidate();
  }

  public final void trigger() {
    flags |= 0x400000;
    if (def.kind == 7) {
      if (def.subtype == 1) {
        GameState.chestsOpened++;
        GameState.counters[5]++;
      }
    } else {
      // a targetable sign or person without a script shows its name text
      StringBuffer text = MainCanvas.display;
      text.setLength(0);
      MainCanvas.loadName(textId, text);
      if (text.length() > 0) {
        HudImages.pushMessage(text);
      }
    }
    MainCanvas.invalidate();
  }
}
