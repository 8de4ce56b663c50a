/*
 * Draws text in a bitmap font. loadFont reads one font image from a packed file using an index of
 * group, offset and length, and drawText copies 7 by 10 pixel cells from that image for each
 * character of a StringBuffer. drawText first measures the first line to apply horizontal and
 * vertical alignment. It then walks the characters, handling newlines, narrower spaces, symbols
 * drawn through MainCanvas, and characters that map to another cell or to a base cell plus an
 * overlay. loadFont must succeed before drawText, which reads fontImage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TextRenderer {
  public static int tag = 0;
  public static Image fontImage;

  /**
   * Font index holding three ints per group: file number, byte offset and byte length.
   */
  private static int[] fontIndex;

  public static final boolean loadFont() {
    int fontGroup = 0;
    try {
      fontIndex = DataReader.readIndex("/font.idx");
    }
    catch (Exception ex) {
      App.showError(ex, 0x74);
      return false;
    }
    try {
      // The loop covers only group 0, whose bytes become fontImage.
      for (fontGroup = 0; fontGroup < 1; fontGroup++) {
        byte[] imageBytes = null;
        InputStream fontResource = null;
        try {
          // The file name comes from the group's first index entry, so an entry holding 3 opens
          // font3.bin.
          fontResource = App.openResource("font" +
              fontIndex[fontGroup * 3] + ".bin");
        }
        catch (Exception ex) {
          App.showError(ex, 0x50);
          return false;
        }
        imageBytes = new byte[fontIndex[fontGroup * 3 + 2]];
        int offset = fontIndex[fontGroup * 3 + 1];
        int length = fontIndex[fontGroup * 3 + 2];
        // use the input stream to read in the bytes to the array
        DataReader.skipBytes(fontResource, offset);
        DataReader.readFully(fontResource, imageBytes, 0, length);

        try {
          // Close failures are ignored because the bytes have already been read.
          fontResource.close();
        }
        catch (Exception ex) {
        }
        if (fontGroup == 0) {
          fontImage = Image.createImage(imageBytes,
                                              0,
                                              imageBytes.length);
        }
      }
    }
    catch (Exception ex) {
      // Any read or decode failure reports id 0x50 and returns false.
      App.showError(ex, 0x50);
      return false;
    }
    return true;
  }

  public static final void drawText(StringBuffer value, int x, int y,
                                    int align, int start, int length) {
    // A length of -1 means up to the end of value. Drawing starts at start and stops at the end of
    // the buffer even if length runs past it.
    if (length == -1) {
      length = value.length();
    }
    if (length == 0) {
      return;
    }
    int pos;
    int max;
    max = -1;
    int count = 0;
    int spaceCount = 0;
    // max is the character count of the first line
    for (pos = start; pos < start + length && pos < value.length(); pos++) {
      if (value.charAt(pos) == '\n') {
        if (max == -1) {
          max = count;
        }
      }
      else {
        // Only spaces before the first newline are counted, matching max, because alignment uses
        // the first line only.
        if (value.charAt(pos) == ' ' && max == -1) {
          spaceCount++;
        }
        count++;
      }
    }
    if (max == -1) {
      max = count;
    }
    // Flag 8 shifts x left by the first line's width and takes precedence over 0x10. The width is
    // 6 pixels per character, less 2 for each space, since a space advances only 4. Example: "ab
    // c" has max 4 and one space, so x moves by 24 - 2 = 22.
    if ( (align & 8) != 0) {
      x -= 6 * max - spaceCount * 2;
    }
    else if ( (align & 0x10) != 0) {
      // Flag 0x10 centres the line. The fixed-point expression works out to 3 * (max - 1), so x
      // moves by 3 * max, half of 6 per character with no space adjustment; for example, max 5
      // gives 3 + 12 = 15.
      x -= 3 + ( (max - 1 << 16) / 512 * 6 >> 8);
    }
    // Flag 2 lifts y by one 10-pixel line and flag 0x20 by half a line; flag 2 wins when both are
    // set.
    if ( (align & 2) != 0) {
      y -= 10;
    }
    else if ( (align & 0x20) != 0) {
      y -= 5;
    }
    int initialX = x;
    // end is where the first loop stopped, so the drawing pass covers the same clamped range.
    int end = pos;
    for (pos = start; pos < end; pos++) {
      int c;

      // Only the low byte of each char is used, so characters above 255 alias to codes 0 to 255.
      if ( (c = value.charAt(pos) & 0xff) == '\n') {
        y += 10;
        x = initialX;
      }
      else if (c == ' ') {
        x += 4;
        continue;
      }
      else {
        // Codes 192 to 202 are drawn as symbols 0 to 10 by MainCanvas and still advance 6.
        if (c >= 192 && c < 203) {
          MainCanvas.drawSymbol(c - 192, x, y, 0);
        }
        else {
          // Glyph numbers start at code 33, so '!' is glyph 0.
          int glyph = c - 33;
          // accented characters are drawn as a base glyph plus an overlay
          int over = -1;
          // Some glyphs move to another cell, and others also get an overlay cell from 130 upward
          // drawn at the same place. Example: code 193 gives glyph 160, which is drawn as cell 112
          // with overlay 131.
          switch (glyph) {
          case 106:
            glyph = 136;
            break;
          case 108:
            glyph = 136;
            break;
          case 123:
            glyph = 108;
            break;
          case 128:
            glyph = 109;
            break;
          case 129:
            glyph = 110;
            break;
          case 158:
            glyph = 128;
            break;
          case 159:
          case 160:
          case 161:
            over = 130 + (glyph - 159);
            glyph = 112;
            break;
          case 163:
          case 164:
            over = 130 + (glyph - 163 + 3);
            glyph = 112;
            break;
          case 167:
          case 168:
          case 169:
            over = 130 + (glyph - 167);
            glyph = 113;
            break;
          case 171:
          case 172:
          case 173:
            over = 130 + (glyph - 171);
            glyph = 114;
            break;
          case 176:
            over = 135;
            glyph = 45;
            break;
          case 178:
          case 179:
            over = 130 + (glyph - 178 + 1);
            glyph = 115;
            break;
          case 181:
            over = 133;
            glyph = 115;
            break;
          case 182:
            glyph = 113;
            over = 131;
            break;
          case 183:
            glyph = 113;
            over = 130;
            break;
          case 184:
          case 185:
          case 186:
          case 187:
            over = 130 + (glyph - 185 + 1);
            glyph = 116;
            break;
          case 188:
            over = 130 + (glyph - 188 + 1);
            glyph = 117;
            break;
          case 190:
            glyph = 126;
            break;
          case 191:
          case 192:
          case 193:
            over = 130 + (glyph - 191);
            glyph = 118;
            break;
          case 194:
            over = 130 + (glyph - 194 + 5);
            glyph = 118;
            break;
          case 195:
          case 196:
            over = 130 + (glyph - 195 + 3);
            glyph = 118;
            break;
          case 198:
            glyph = 125;
            break;
          case 199:
          case 200:
          case 201:
          case 202:
            over = 130 + (glyph - 199);
            glyph = 119;
            break;
          case 203:
          case 204:
          case 205:
          case 206:
            over = 130 + (glyph - 203);
            glyph = 120;
            break;
          case 207:
            glyph = 127;
            break;
          case 208:
            over = 130 + (glyph - 208 + 5);
            glyph = 124;
            break;
          case 209:
          case 210:
          case 211:
            over = 130 + (glyph - 209);
            glyph = 121;
            break;
          case 212:
            over = 130 + (glyph - 212 + 5);
            glyph = 121;
            break;
          case 213:
            over = 130 + (glyph - 213 + 3);
            glyph = 121;
            break;
          case 214:
            glyph = 112;
            over = 133;
            break;
          case 215:
            glyph = 112;
            over = 131;
            break;
          case 216:
          case 217:
          case 218:
          case 219:
            over = 130 + (glyph - 216);
            glyph = 122;
            break;
          case 220:
            over = 130 + (glyph - 220 + 1);
            glyph = 123;
            break;
          default:
            break;
          }

          try {
            // Cells lie in a grid 16 wide: the low four bits give the column, times 7, and the
            // next four bits give the row, times 10. Example: glyph 45 is column 13, row 2, at
            // (91, 20). The masks keep even the negative glyphs from codes below 33 inside the
            // grid.
            int srcX = (0xf & glyph) * 7;
            int srcY = ( (0xf0 & glyph) >> 4) * 10;
            int dstX = 0;
            int dstY = 0;
            dstX = x;
            dstY = y;
            MainCanvas.drawRegion(fontImage, srcX, srcY, 7, 10, dstX, dstY, 0);
            if (over != -1) {
              srcX = (0xf & over) * 7;
              srcY = ( (0xf0 & over) >> 4) * 10;
              // Code 220 is glyph 187, and its overlay is drawn one pixel higher than the base.
              if (c == 220) {
                dstY--; // draw up further.
              }
              MainCanvas.drawRegion(fontImage, srcX, srcY, 7, 10, dstX, dstY, 0);
            }
          }
          catch (Exception ex) {
            // A drawing failure reports id 6 through App.showError.
            App.showError(ex, 6);
          }
        }
        // Every drawn glyph or symbol advances 6 pixels, one less than the 7-pixel cell width.
        x += 6;
      }
    }
  }
}
