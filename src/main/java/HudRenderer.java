/**
 * One conversation track: its start row, whether it has finished, the
 * bottom and top text ids and time of its current line, a fourth data
 * column and the script that owns it.
 */
public class HudRenderer {

  public static int tag = 0;

  public int start;
  public boolean finished;

  public short bottomText;
  public short topText;
  public short lineTenths;
  public short column4;

  public ScriptContext script;
}
