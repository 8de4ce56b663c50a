import java.util.Hashtable;

/**
 * Registry of definition records, looked up by kind, subtype and index.
 * Texts are entries of bank 5: name N, description 300 + N, title 600 + N.
 */
public class EventFactory {

  public static int tag = 0;

  private static Hashtable defs;

  // kind-6 (inventory) subtypes 0..9: first text id and number of indexes (-1: none)
  private static final short[] INVENTORY = {0, 15, 20, 11, 40, 9, 60, 7, 70, 1, 72, 3, -1, 0, 80, 10, -1, 0, 90, 5};

  // world definitions: kind, subtype, index, object code, text id
  private static final short[] WORLD = {
    1, 0, 0, 0, 100,
    2, 1, 0, 0, 110,
    9, 1, 0, 0, 111,
    3, 0, 0, 0, 120,
    3, 0, 1, 0, 121,
    12, 0, 0, 0, 130,
    14, 1, 0, 0, 140,
    14, 2, 0, 0, 141
  };

  public static final boolean init() {
    defs = new Hashtable();
    for (int s = 0; s < 10; s++) {
      for (int i = 0; i < INVENTORY[2 * s + 1]; i++) {
        add(6, s, i, 0, INVENTORY[2 * s] + i);
      }
    }
    for (int r = 0; r < WORLD.length; r += 5) {
      add(WORLD[r], WORLD[r + 1], WORLD[r + 2], WORLD[r + 3], WORLD[r + 4]);
    }
    return true;
  }

  public static final Event get(int kind, int subtype, int index) {
    Event def = (Event) defs.get(new Integer(kind << 16 | (subtype & 0xFF) << 8 | index & 0xFF));
    if (def == null) {
      // a placeholder record of the asked triple, named by text 99
      def = add(kind, subtype, index, 0, 99);
      if (Profile.logEvents) {
        System.out.println("no definition " + kind + "/" + subtype + "/" + index);
      }
    }
    return def;
  }

  private static final Event add(int kind, int subtype, int index, int code, int text) {
    Event def = new Event();
    def.kind = kind;
    def.subtype = subtype;
    def.index = index;
    def.code = code;
    def.nameRef = (short) text;
    def.descRef = (short) (300 + text);
    def.titleRef = (short) (600 + text);
    defs.put(new Integer(kind << 16 | (subtype & 0xFF) << 8 | index & 0xFF), def);
    return def;
  }
}
