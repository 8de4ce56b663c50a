import javax.microedition.lcdui.Image;

/**
 * Holder of the effects image.
 */
public class EffectsRenderer {

  public static int tag = 0;

  public static Image effectsImage;

  // a load step; the effect slots live in Board and the image is loaded with the first assets
  public static final void init() {
  }
}
