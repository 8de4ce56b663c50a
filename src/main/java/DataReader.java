import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binary resource reading: the image and font index, the numbered data
 * tables and the chunks of menus.bin. All numbers are big-endian.
 *
 * An index file (images.idx, font.idx) is a short count n, then n triples
 * of ints: group, offset, length.
 * The table container /tables.bin is a short count, then per table a byte
 * number, a byte element size (1, 2 or 4), a short element count and the
 * elements.
 */
public class DataReader {

  public static int tag = 0;

  private static Object[] tables;
  private static byte[] chunk = new byte[256];
  private static int chunkPos;

  public static final int[] readIndex(String name) throws IOException {
    InputStream in = App.openResource(name);
    if (in == null) {
      throw new IOException(name);
    }
    DataInputStream data = new DataInputStream(in);
    try {
      int[] index = new int[data.readShort() * 3];
      for (int i = 0; i < index.length; i++) {
        index[i] = data.readInt();
      }
      return index;
    }
    finally {
      data.close();
    }
  }

  // InputStream.skip may skip less than asked; a 0 from it is retried by reading
  public static final void skipBytes(InputStream in, int count) throws IOException {
    while (count > 0) {
      long skipped = in.skip(count);
      if (skipped <= 0) {
        if (in.read() < 0) {
          throw new IOException("EOF");
        }
        skipped = 1;
      }
      count -= skipped;
    }
  }

  public static final void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
    if (in == null) {
      throw new IOException("no resource");
    }
    while (length > 0) {
      int n = in.read(buffer, offset, length);
      if (n < 0) {
        throw new IOException("EOF");
      }
      offset += n;
      length -= n;
    }
  }

  /** Reads every table of /tables.bin; the readers below then pick them by number. */
  public static final void loadTables() {
    InputStream in = App.openResource("/tables.bin");
    if (in == null) {
      throw new RuntimeException("/tables.bin");
    }
    DataInputStream data = new DataInputStream(in);
    try {
      tables = new Object[256];
      for (int count = data.readShort(); count > 0; count--) {
        int number = data.readUnsignedByte();
        int size = data.readByte();
        int length = data.readShort();
        if (size == 1) {
          byte[] table = new byte[length];
          data.readFully(table);
          tables[number] = table;
        }
        else if (size == 2) {
          short[] table = new short[length];
          for (int i = 0; i < length; i++) {
            table[i] = data.readShort();
          }
          tables[number] = table;
        }
        else {
          int[] table = new int[length];
          for (int i = 0; i < length; i++) {
            table[i] = data.readInt();
          }
          tables[number] = table;
        }
      }
      data.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  private static Object table(int number) {
    Object table = tables[number];
    if (table == null) {
      throw new RuntimeException("table " + number);
    }
    return table;
  }

  public static final byte[] readBytes(int table) {
    return (byte[]) table(table);
  }

  public static final short[] readShorts(int table) {
    return (short[]) table(table);
  }

  public static final int[] readInts(int table) {
    return (int[]) table(table);
  }

  public static final void dropTables() {
    tables = null;
  }

  /** Reads exactly length (at most 256) bytes into the chunk buffer and rewinds its cursor. */
  public static final void fill(InputStream in, int length) throws IOException {
    readFully(in, chunk, 0, length);
    chunkPos = 0;
  }

  public static final short shortAt(int offset) {
    return (short) ((chunk[offset] << 8) | (chunk[offset + 1] & 0xFF));
  }

  public static final int nextInt() {
    int value = (chunk[chunkPos] << 24) | ((chunk[chunkPos + 1] & 0xFF) << 16)
        | ((chunk[chunkPos + 2] & 0xFF) << 8) | (chunk[chunkPos + 3] & 0xFF);
    chunkPos += 4;
    return value;
  }
}
