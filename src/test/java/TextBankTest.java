/*
 * Exercises MainCanvas text loading: beginAction starts a fresh argument list, addArg and
 * pushValue queue arguments in order, and loadText fills them into the text looked up by bank and
 * id, appending the result to the caller's buffer. It also checks that bankIndex keeps banks
 * ordered, that packed name references decode, and that missing texts add nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Text banks: arguments filled into a loaded text, references, missing texts. */
public class TextBankTest {

  /**
   * Loads into a fresh buffer, so the result holds only that one text and can be compared whole.
   */
  private static String text(int bank, int id) {
    StringBuffer out = new StringBuffer();
    MainCanvas.loadText((short) bank, (short) id, out);
    return out.toString();
  }

  @Test
  public void argumentsAreFilledInTheOrderAddedAndTheTextIsAppended() {
    StringBuffer name = new StringBuffer("Cellar ghoul");
    MainCanvas.beginAction();
    MainCanvas.addArg(name);
    MainCanvas.pushValue(7);
    StringBuffer out = new StringBuffer("> ");
    MainCanvas.loadText((short) 0, (short) 180, out);
    assertEquals("> Cellar ghoul hits you: -7", out.toString());
    // arguments stay until the next beginAction; "\n" in the file is a line break
    MainCanvas.loadText((short) 50, (short) 272, out);
    assertEquals("> Cellar ghoul hits you: -7Cellar ghoul x7", out.toString());
    MainCanvas.beginAction();
    MainCanvas.pushValue(10);
    assertEquals("\nMax health +10", text(0, 174));
    MainCanvas.beginAction();
    assertEquals("Gold: ", text(0, 163));
  }

  @Test
  public void refsDecodeToTheirBankAndMissingTextsAppendNothing() {
    // The banks are listed in rising order, so each index must be below 32 and strictly greater
    // than the previous bank's index.
    int[] banks = {0, 5, 10, 50, 55, 60, 61, 62, 69, 70, 79};
    for (int i = 0; i < banks.length; i++) {
      int index = MainCanvas.bankIndex(banks[i]);
      assertTrue(index >= 0 && index < 32 && (i == 0 || index > MainCanvas.bankIndex(banks[i - 1])));
    }
    StringBuffer out = new StringBuffer();
    // A reference packs the bank index above a 10-bit text id, here bankIndex(5) << 10 | 110;
    // loading the empty reference appends nothing, so only the name remains.
    MainCanvas.loadName(MainCanvas.bankIndex(5) << 10 | 110, out);
    MainCanvas.loadName(InputHandler.emptyRef, out);
    assertEquals("Cellar ghoul", out.toString());
    // An id past the bank's end and a bank without text 1 both leave the buffer empty.
    assertEquals("", text(0, 1000));
    assertEquals("", text(79, 1));
    MainCanvas.beginAction();
    MainCanvas.pushValue(29);
    assertTrue(text(55, 9).indexOf("(code 29)") > 0);
  }
}
