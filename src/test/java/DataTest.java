/*
 * Checks MathUtil's wrapping, measuring, trimming and fixed-point square root on traced examples,
 * and reads the packaged data through DataReader and App.openResource as the game does. resources
 * sets App.appClass once for the class, which the resource reads need. The image test reads
 * images0.bin forward only, so images go in index order.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The wrapping rules menus and HUD rest on, and the data files read the way App reads them. */
public class DataTest {

  @BeforeClass
  public static void resources() throws Exception {
    // what App.startApp does before any loader runs
    Field f = App.class.getDeclaredField("appClass");
    f.setAccessible(true);
    f.set(null, App.class);
  }

  private static String wrap(String s, int width) {
    StringBuffer dst = new StringBuffer();
    MathUtil.wrapText(new StringBuffer(s), width, dst);
    return dst.toString();
  }

  @Test
  public void menuWrapBreaksAtSpacesWithBars() {
    // At 'b' the line 'the quick ' is full at 10, so its last space becomes the bar.
    assertEquals("the quick|brown fox", wrap("the quick brown fox", 10));
    // The third char is a space, so the line ends there with its trailing space cut; the spaces
    // that follow start no new line.
    assertEquals("ab|cd", wrap("ab    cd", 3));
    // a word longer than the line is cut; a forced break starts a new line
    assertEquals("abcd|efg|x", wrap("abcdefg\nx", 4));
    // InputHandler.insertText: bars already in the text are breaks too
    assertEquals("A|B", wrap("A|B", 20));
    // width 9999 (HUD messages, op 24) only copies
    assertEquals("one two  three", wrap("one two  three", 9999));
    // The line starts at the end of what dst holds, here after 'x:'.
    StringBuffer dst = new StringBuffer("x:");
    MathUtil.wrapText(new StringBuffer("aa bb"), 2, dst);
    assertEquals("appends", "x:aa|bb", dst.toString());
  }

  @Test
  public void conversationWrapKeepsAtMostMaxLines() {
    StringBuffer dst = new StringBuffer();
    // At the 'r' of four the line 'three fou' is full and is the second, so it is cut back to its
    // last space and the rest dropped.
    MathUtil.wrapText(new StringBuffer("one two three four five"), 9, dst, 2, '\n', null);
    assertEquals("one two\nthree", dst.toString());
    dst.setLength(0);
    MathUtil.wrapText(new StringBuffer("one two three four five"), 9, dst, 0, '\n', null);
    assertEquals("one two\nthree\nfour five", dst.toString());
    // what HudImages.drawPendingText and the tooltip box measure
    assertEquals(3, MathUtil.countLines(dst));
    assertEquals(9, MathUtil.maxLineLength(dst));
    assertEquals(1, MathUtil.countLines(new StringBuffer("a b")));
    assertEquals(2, MathUtil.countLines(new StringBuffer("ab|c")));
    assertEquals(2, MathUtil.maxLineLength(new StringBuffer("ab|c")));
  }

  @Test
  public void finishTextTrimsEnds() {
    StringBuffer sb = new StringBuffer("\n  Error 5 \n");
    MathUtil.finishText(sb);
    assertEquals("Error 5", sb.toString());
    MathUtil.finishText(sb);
    assertEquals("Error 5", sb.toString());
  }

  @Test
  public void sqrtIsEightBitFixedPoint() {
    // op 48: sqrt(d * d << 8) >> 8 == d, up to the map diagonal
    int[] d = {0, 1, 3, 64, 1000, 2047};
    for (int i = 0; i < d.length; i++) {
      // The argument d * d << 8 becomes d * d << 16 inside, whose root is d << 8.
      assertEquals(d[i], MathUtil.sqrt(d[i] * d[i] << 8) >> 8);
    }
    // 2 * 2047 * 2047 << 8 is 2145387008, just under 2^31; the root of twice a square is d times
    // 1.414..., here 2894.89, cut to 2894.
    assertEquals(2894, MathUtil.sqrt(2 * 2047 * 2047 << 8) >> 8);
    assertEquals(362, MathUtil.sqrt(512));
    assertEquals(192, MathUtil.angleFor(192));
  }

  @Test
  public void menuChunksAreBigEndian() throws IOException {
    // Pairs 00 02 and FF FE read as shorts 2 and -2, then two big-endian ints.
    byte[] data = {0, 2, (byte) 0xFF, (byte) 0xFE, 0x12, 0x34, 0x56, 0x78, (byte) 0xFF, (byte) 0xFF, 0, 23};
    InputStream in = new ByteArrayInputStream(data);
    DataReader.fill(in, 4);
    assertEquals(2, DataReader.shortAt(0));
    assertEquals(-2, DataReader.shortAt(2));
    DataReader.fill(in, 8);
    assertEquals(0x12345678, DataReader.nextInt());
    assertEquals(0xFFFF0017, DataReader.nextInt());
    try {
      // The 12 bytes are used up, so a third fill has nothing to read.
      DataReader.fill(in, 4);
      fail("a short file must fail (error 21)");
    }
    catch (IOException expected) {
    }
  }

  @Test
  public void tablesLoadInAppOrder() {
    DataReader.loadTables();
    int[] bytes = {1, 2, 3, 4, 7, 8, 11, 17};
    for (int i = 0; i < bytes.length; i++) {
      assertNotNull(DataReader.readBytes(bytes[i]));
    }
    int[] shorts = {0, 12, 15, 16, 5, 6, 18, 10, 19};
    for (int i = 0; i < shorts.length; i++) {
      assertNotNull(DataReader.readShorts(shorts[i]));
    }
    assertNotNull(DataReader.readInts(20));
    byte[] shop = DataReader.readBytes(8);
    short[] prices = DataReader.readShorts(15);
    short[] gauge = DataReader.readShorts(16);
    try {
      DataReader.readBytes(9);
      fail("a table not in the file must fail (error 77)");
    }
    catch (RuntimeException expected) {
    }
    // The arrays taken above are checked after the tables are dropped.
    DataReader.dropTables();
    assertTrue(shop.length >= 111 && prices.length >= 37);
    // GameState.setWeapon reads the pair of ids 0-2 and of every upgrade the shop sells
    assertTrue(gauge.length >= 6);
    // The shop bytes form three columns of 37 rows at offsets 0, 37 and 74; a row whose first
    // column is 7 names an id whose gauge pair at 2 * id and 2 * id + 1 must exist.
    for (int s = 0; s < 37; s++) {
      assertTrue(prices[s] > 0 && shop[s + 74] > 0);
      if (shop[s] == 7) {
        assertTrue(gauge.length > (shop[s + 37] << 1) + 1);
      }
    }
  }

  private static BufferedImage png(InputStream in, int skip, int length) throws IOException {
    assertTrue(length <= 4096);
    byte[] buffer = new byte[4096];
    DataReader.skipBytes(in, skip);
    DataReader.readFully(in, buffer, 0, length);
    return ImageIO.read(new ByteArrayInputStream(buffer, 0, length));
  }

  @Test
  public void imagesAndFontReadLikeApp() throws IOException {
    // minimum sizes of the HUD regions drawn from images 3, 4, 9, 10, 11, 13, 14
    int[][] min = {{3, 176, 138}, {4, 11, 33}, {9, 44, 19}, {10, 12, 36}, {11, 10, 130}, {13, 10, 12}, {14, 19, 19}};
    // Three ints per image: the file number (0 for every image here), the offset and the length;
    // the skip is the offset minus the end of the previous image.
    int[] index = DataReader.readIndex("/images.idx");
    assertTrue(index.length >= 19 * 3);
    BufferedImage[] images = new BufferedImage[19];
    InputStream in = App.openResource("images0.bin");
    int end = 0;
    for (int i = 0; i < 19; i++) {
      assertEquals(0, index[i * 3]);
      images[i] = png(in, index[i * 3 + 1] - end, index[i * 3 + 2]);
      end = index[i * 3 + 1] + index[i * 3 + 2];
      assertNotNull("image " + i, images[i]);
    }
    for (int i = 0; i < min.length; i++) {
      BufferedImage image = images[min[i][0]];
      assertTrue("image " + min[i][0], image.getWidth() >= min[i][1] && image.getHeight() >= min[i][2]);
    }
    // the bottom panel pieces fill a 176 px screen
    assertEquals(176, images[6].getWidth() + images[7].getWidth() + images[8].getWidth());
    // the health bar (centre + 38, 23 px above the bottom, 23x20) is drawn before the panel
    int barX = images[7].getWidth() / 2 + 38;
    // barX is the centre of image 7 plus 38; the 23 x 20 bar area must be transparent at its
    // corners and opaque just left of it, and >>> 24 takes the alpha byte.
    assertEquals(0, images[7].getRGB(barX, 0) >>> 24);
    assertEquals(0, images[7].getRGB(barX + 22, 19) >>> 24);
    assertTrue(images[7].getRGB(barX - 1, 0) >>> 24 != 0);

    index = DataReader.readIndex("/font.idx");
    BufferedImage font = png(App.openResource("font" + index[0] + ".bin"), index[1], index[2]);
    assertTrue(font.getWidth() >= 112 && font.getHeight() >= 140);
    // ASCII, the UI glyphs and the accent bases and overlays all have ink
    for (int g = 0; g < 137; g++) {
      if (g < 94 || g == 95 || g >= 100 && g <= 102 || g == 104 || g >= 112 && g != 129) {
        boolean ink = false;
        for (int p = 0; p < 70 && !ink; p++) {
          // Glyphs sit 16 to a row in 7 x 10 cells, glyph g at column g & 15 and row g >> 4; p
          // walks the 70 pixels of its cell, e.g. glyph 33 starts at (7, 20).
          ink = (font.getRGB((g & 15) * 7 + p % 7, (g >> 4) * 10 + p / 7) >>> 24) != 0;
        }
        assertTrue("glyph " + g, ink);
      }
    }
  }
}
