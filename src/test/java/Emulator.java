import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

/**
 * Test harness: starts the MIDlet headless in the test JVM as the emulator does (one start per
 * test class), waits for the game to reach a state or screen, and sends keys through the canvas.
 */
public class Emulator {

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
      LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, STAR = 42, POUND = 35;

  public static long timeout = 20000;

  /**
   * Starts the MIDlet; each argument is a suite property line ("Name: value"), handed to the
   * emulator as a properties jad. Returns once the start-up (state 0) is over.
   */
  public static void start(String... properties) {
    String[] args = {"--appclassloader", "system", "App"};
    if (properties.length > 0) {
      try {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : properties) {
          out.write(line + "\n");
        }
        out.close();
        args = new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "App"};
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    org.microemu.app.Headless.main(args);
    waitFor("start-up", () -> App.canvas != null && MainCanvas.frameCount > 0
        && (MainCanvas.state != 0 || InputHandler.currentScreen != 0));
  }

  /** Starts the MIDlet as on a first run and answers the language and music prompts. */
  public static void mainMenu(String... properties) {
    start(properties);
    waitScreen(25);
    keys(FIRE);
    waitScreen(20);
    keys(FIRE);
    waitScreen(3);
  }

  /** From a first start, a new game at the skill of the given row of screen 16, up to play. */
  public static void newGame(int skillRow) {
    mainMenu();
    select(1);
    waitScreen(16);
    select(skillRow);
    waitState(3);
  }

  /** From the main menu: Exit, confirmed with yes; returns once the MIDlet has ended. */
  public static void exitFromMainMenu() {
    select(5);
    waitScreen(13);
    keys(UP);
    App.canvas.keyPressed(FIRE);
    waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != App.app);
  }

  /** Waits until the condition holds; fails on timeout or when the error alert is up. */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + timeout;
    while (!condition.getAsBoolean()) {
      String error = alert();
      if (error != null) {
        fail("error alert while waiting for " + what + ": " + error);
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " (state " + MainCanvas.state + ", screen "
            + InputHandler.currentScreen + ")");
      }
      sleep(10);
    }
  }

  public static void waitScreen(int screen) {
    waitFor("screen " + screen, () -> InputHandler.currentScreen == screen
        && MainCanvas.state == 2 && frameAfterKeys());
  }

  public static void waitState(int state) {
    waitFor("state " + state, () -> MainCanvas.state == state && frameAfterKeys());
  }

  /**
   * Presses each key, then waits until the game thread has handled and painted it. A key that ends
   * the MIDlet or raises the error alert gets no frame: press it with App.canvas.keyPressed.
   */
  public static void keys(int... codes) {
    for (int code : codes) {
      App.canvas.keyPressed(code);
      int frame = MainCanvas.frameCount;
      waitFor("key " + code, () -> MainCanvas.frameCount > frame + 1 && frameAfterKeys());
    }
  }

  /** Keys for the characters of a digit string, e.g. "3666". */
  public static void type(String digits) {
    for (int i = 0; i < digits.length(); i++) {
      keys(digits.charAt(i));
    }
  }

  /** Moves the menu cursor down to the row and selects it. */
  public static void select(int row) {
    while (InputHandler.selectedIndex != row) {
      int before = InputHandler.selectedIndex;
      keys(DOWN);
      if (InputHandler.selectedIndex == before) {
        fail("row " + row + " cannot be reached on screen " + InputHandler.currentScreen);
      }
    }
    keys(FIRE);
  }

  /** The text of the error alert on the display, or null. */
  public static String alert() {
    Displayable current = App.display == null ? null : App.display.getCurrent();
    return current instanceof Alert ? current.getTitle() + " " + ((Alert) current).getString() : null;
  }

  private static boolean frameAfterKeys() {
    return MainCanvas.keysPending() == 0;
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex) {
    }
  }
}
