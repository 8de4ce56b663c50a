/**
 * Registry of definition records, looked up by kind, subtype and index.
 */
public class EventFactory {

  public static int tag = 0;

  public static final boolean init() {
    return true;
  }

  public static final Event get(int kind, int subtype, int index) {
    return null;
  }
}
