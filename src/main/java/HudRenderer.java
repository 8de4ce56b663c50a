/**
 * One conversation track: its start row, whether it has finished, the
 * four data columns and the script that owns it.
 */
public class HudRenderer {

  public static int tag = 0;

  public int start;
  public boolean finished;

  public short column1;
  public short column2;
  public short column3;
  public short column4;

  public ScriptContext script;
}
