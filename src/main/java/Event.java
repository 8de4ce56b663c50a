/**
 * One definition record: kind, subtype, index, object code and the text
 * refs (entries of text bank 5) of its name, description and title.
 */
public class Event {

  public static int tag = 0;

  public int kind;
  public int subtype;
  public int index;
  public int code;

  public short nameRef;
  public short descRef;
  public short titleRef;
}
