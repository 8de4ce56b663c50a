import javax.microedition.lcdui.Image;

/**
 * Holder of the effects image.
 */
public class EffectsRenderer {

  public static int tag = 0;

  public static Image effectsImage;

  public static final void init() {
  }
}
