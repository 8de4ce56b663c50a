/**
 * Text wrapping and measuring, and integer maths.
 * Widths are in characters: every glyph but the space advances 6 px.
 */
public class MathUtil {

  public static int tag = 0;

  /** Trims blanks and line breaks at both ends, in place. */
  public static final void finishText(StringBuffer text) {
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) <= ' ') {
      end--;
    }
    text.setLength(end);
    int start = 0;
    while (start < end && text.charAt(start) <= ' ') {
      start++;
    }
    if (start > 0) {
      text.delete(0, start);
    }
  }

  public static final int clamp(int value, int min, int max) {
    return value < min ? min : value > max ? max : value;
  }

  /** Appends src to dst wrapped at width characters, lines separated by '|'. */
  public static final void wrapText(StringBuffer src, int width, StringBuffer dst) {
    wrapText(src, width, dst, 0, '|', null);
  }

  /**
   * Appends src to dst wrapped at width characters, lines separated by
   * separator; at most maxLines lines (0: no limit), the rest is dropped.
   * A '\n' or '|' in src is a forced break. A line breaks at its last space,
   * which is dropped with the spaces after it; a word longer than the line is
   * cut. extra is not used.
   */
  public static final void wrapText(StringBuffer src, int width, StringBuffer dst, int maxLines, char separator, Object extra) {
    int lines = 1;
    int lineStart = dst.length();
    int lastSpace = -1;
    boolean wrapped = false;
    int length = src.length();
    for (int i = 0; i < length; i++) {
      char c = src.charAt(i);
      if (c == '\n' || c == '|') {
        if (lines == maxLines) {
          return;
        }
        dst.append(separator);
        lines++;
        lineStart = dst.length();
        lastSpace = -1;
        wrapped = false;
        continue;
      }
      if (c == ' ' && wrapped && dst.length() == lineStart) {
        continue;
      }
      if (dst.length() - lineStart >= width) {
        int end = c != ' ' && lastSpace >= 0 ? lastSpace : dst.length();
        // the spaces before the break go too
        while (end > lineStart && dst.charAt(end - 1) == ' ') {
          end--;
        }
        if (lines == maxLines) {
          dst.setLength(end);
          return;
        }
        lines++;
        wrapped = true;
        if (c == ' ') {
          dst.setLength(end);
          dst.append(separator);
          lineStart = dst.length();
          lastSpace = -1;
          continue;
        }
        if (lastSpace >= 0) {
          dst.setCharAt(lastSpace, separator);
          dst.delete(end, lastSpace);
          lineStart = end + 1;
        }
        else {
          dst.append(separator);
          lineStart = dst.length();
        }
        lastSpace = -1;
      }
      if (c == ' ' && dst.length() > lineStart) {
        lastSpace = dst.length();
      }
      dst.append(c);
    }
  }

  /** 1 + the number of line separators ('|' or '\n'). */
  public static final int countLines(StringBuffer text) {
    int lines = 1;
    for (int i = text.length() - 1; i >= 0; i--) {
      char c = text.charAt(i);
      if (c == '|' || c == '\n') {
        lines++;
      }
    }
    return lines;
  }

  /** The character count of the longest line between separators. */
  public static final int maxLineLength(StringBuffer text) {
    int max = 0;
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '|' || c == '\n') {
        count = 0;
      }
      else if (++count > max) {
        max = count;
      }
    }
    return max;
  }

  /** Square root in 8-bit fixed point: sqrt(value << 8), so sqrt(d * d << 8) >> 8 == |d|. */
  public static final int sqrt(int value) {
    long n = (long) value << 8;
    if (n <= 0) {
      return 0;
    }
    long root = 0;
    long bit = 1L << 62;
    while (bit > n) {
      bit >>= 2;
    }
    while (bit != 0) {
      if (n >= root + bit) {
        n -= root + bit;
        root = (root >> 1) + bit;
      }
      else {
        root >>= 1;
      }
      bit >>= 2;
    }
    return (int) root;
  }

  /** A script direction byte as a view angle; both are byte angles. */
  public static final int angleFor(int value) {
    return value & 255;
  }
}
