/**
 * Text wrapping and measuring, and integer maths.
 */
public class MathUtil {

  public static int tag = 0;

  public static final void finishText(StringBuffer text) {
  }

  public static final int clamp(int value, int min, int max) {
    return value < min ? min : value > max ? max : value;
  }

  public static final void wrapText(StringBuffer src, int width, StringBuffer dst) {
  }

  public static final void wrapText(StringBuffer src, int width, StringBuffer dst, int maxLines, char separator, Object extra) {
  }

  public static final int countLines(StringBuffer text) {
    return 0;
  }

  public static final int maxLineLength(StringBuffer text) {
    return 0;
  }

  public static final int sqrt(int value) {
    return 0;
  }

  public static final int angleFor(int value) {
    return 0;
  }
}
