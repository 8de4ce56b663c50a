/*
 * Runs the main menu in promo mode 1 with the first promo image renamed away, so choosing row 5
 * must raise an alert starting "Error -1! " and leave the frame counter unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A failure shows the error alert with its code and stops that thread. */
public class ErrorAlertTest {

  @Test
  public void missingPromoImageShowsErrorAlert() {
    Emulator.mainMenu("Promo-Mode: 1");
    File image = new File("target/classes/mg0.png");
    File hidden = new File("target/classes/mg0.png.hidden");
    boolean moved = image.renameTo(hidden);
    try {
      while (InputHandler.selectedIndex != 5) {
        Emulator.keys(Emulator.DOWN);
      }
      App.canvas.keyPressed(Emulator.FIRE);
      Emulator.waitFor("the error alert", () -> Emulator.alert() != null);
    }
    finally {
      // Only a rename that took place is undone, and the finally block runs even when the wait for
      // the alert fails, so later tests still find the image.
      if (moved) {
        hidden.renameTo(image);
      }
    }
    assertTrue(Emulator.alert(), Emulator.alert().startsWith("Error -1! "));
    int frames = MainCanvas.frameCount;
    Emulator.sleep(300);
    assertEquals("the game thread waits under the alert", frames, MainCanvas.frameCount);
  }
}
