import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A game saved from the in-game menu and the settings outlive the MIDlet
 * (its first run goes in a second JVM with the same file record stores); Continue, Load and a new game
 * over the save; what a save keeps.
 */
public class SaveTest {

  /** Starts the MIDlet with record stores kept as files under the home directory. */
  static void start(File home) {
    System.setProperty("user.home", home.getPath());
    org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "App"});
    Emulator.waitFor("start-up", () -> App.canvas != null && MainCanvas.frameCount > 0
        && (MainCanvas.state != 0 || InputHandler.currentScreen != 0));
  }

  static String where() {
    return MainCanvas.stage + " " + MainCanvas.posX + " " + MainCanvas.posY + " " + MainCanvas.viewAngle
        + " " + MainCanvas.languageIndex;
  }

  static void waitPlay() {
    Emulator.waitFor("play", () -> MainCanvas.state == 3 && InputHandler.currentScreen == 0
        && !MainCanvas.moving && MainCanvas.keysPending() == 0);
  }

  /** The first run: second language, music on, a new game, a step and a turn, save from the menu, Exit. */
  public static void main(String[] args) throws Exception {
    start(new File(args[0]));
    Emulator.waitScreen(25);
    Emulator.select(3);
    Emulator.waitScreen(20);
    Emulator.keys(Emulator.FIRE);
    Emulator.waitScreen(3);
    Emulator.select(1);
    Emulator.waitScreen(16);
    Emulator.select(3);
    waitPlay();
    Emulator.keys(Emulator.UP);
    waitPlay();
    Emulator.keys(Emulator.RIGHT);
    waitPlay();
    saveFromMenu();
    FileWriter out = new FileWriter(new File(args[0], "saved.txt"));
    out.write(where());
    out.close();
    boolean saved = Board.saveExists();
    // quit to the title, then Exit (App.quit: no destroyApp on a phone)
    quitToTitle();
    Emulator.exitFromMainMenu();
    System.exit(saved ? 0 : 2);
  }

  @Test
  public void saveOutlivesTheMidletThenContinueLoadAndNewGame() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", cp, "SaveTest", home.getPath()).inheritIO().start();
    assertEquals("first run", 0, first.waitFor());
    String saved = new BufferedReader(new FileReader(new File(home, "saved.txt"))).readLine();

    start(home);
    Emulator.waitScreen(3);
    assertTrue("music kept", GameStage.musicEnabled);
    assertEquals("title music without asking", 1, GameStage.currentSound());
    assertTrue(Board.canContinue());
    Emulator.select(0);
    waitPlay();
    assertEquals("continued where saved, settings kept", saved, where());

    Emulator.keys(Emulator.LEFT);
    waitPlay();
    assertFalse(saved.equals(where()));
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(100);
    Emulator.select(4);
    Emulator.waitScreen(114);
    Emulator.select(yesRow());
    waitPlay();
    assertEquals("loaded where saved", saved, where());

    quitToTitle();
    Emulator.select(1);
    Emulator.waitScreen(14);
    Emulator.select(yesRow());
    Emulator.waitScreen(16);
    assertFalse("new game over the save deletes it", Board.saveExists());
    assertEquals(0, MainCanvas.checkpoint);
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(3);
    assertFalse(Board.canContinue());
  }

  // menu 100, Save, back in play
  static void saveFromMenu() {
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(100);
    Emulator.select(3);
    waitPlay();
  }

  // menu 100, Quit, then the row that leads to the main menu
  static void quitToTitle() {
    Emulator.keys(Emulator.RIGHT_SOFT);
    Emulator.waitScreen(100);
    Emulator.select(10);
    Emulator.waitScreen(108);
    Emulator.select(rowWithData(1));
    Emulator.waitScreen(3);
  }

  static int yesRow() {
    return rowWithData(1);
  }

  static int rowWithData(int data) {
    for (int i = 0; i < InputHandler.itemCount; i++) {
      if (InputHandler.items[i].data == data && (InputHandler.items[i].flags & 5) == 0) {
        return i;
      }
    }
    throw new AssertionError("no row with data " + data + " on " + InputHandler.currentScreen);
  }
}
