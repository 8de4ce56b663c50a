/**
 * One menu row: the label text ref, the right-hand text ref, flags, a
 * number (screen id, shop row, entered amount) and a description ref.
 */
public class MenuItem {

  public static int tag = 0;

  public int label;
  public int value;
  public int flags;
  public int data;
  public int descriptionId;

  public MenuItem() {
  }

  public final void set(int label, int value, int flags, int data, int descriptionId) {
    this.label = label;
    this.value = value;
    this.flags = flags;
    this.data = data;
    this.descriptionId = descriptionId;
  }

  public final void setBasic(int label, int value, int flags) {
    set(label, value, flags, 0, InputHandler.emptyRef);
  }

  // appends the description wrapped for the panel under the menu
  public final void describe(StringBuffer out) {
    descriptionText.setLength(0);
    MainCanvas.loadName(descriptionId, descriptionText);
    MathUtil.wrapText(descriptionText, MainCanvas.textWidth, out, 3, '\n', null);
  }

  private static final StringBuffer descriptionText = new StringBuffer();
}
