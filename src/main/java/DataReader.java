import java.io.IOException;
import java.io.InputStream;

/**
 * Binary resource reading: the image and font index, the numbered data
 * tables and the chunks of menus.bin.
 */
public class DataReader {

  public static int tag = 0;

  public static final int[] readIndex(String name) throws IOException {
    return null;
  }

  public static final void skipBytes(InputStream in, int count) throws IOException {
  }

  public static final void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
  }

  public static final void resetReader() {
  }

  public static final byte[] readBytes(int table) {
    return null;
  }

  public static final short[] readShorts(int table) {
    return null;
  }

  public static final int[] readInts(int table) {
    return null;
  }

  public static final void closeStream() {
  }

  public static final void fill(InputStream in, int length) throws IOException {
  }

  public static final short shortAt(int offset) {
    return 0;
  }

  public static final int nextInt() {
    return 0;
  }
}
