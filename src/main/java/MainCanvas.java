import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and engine: main loop, loading screen, state number, drawing
 * helpers, text banks and format arguments, view and player position,
 * dialogues and settings.
 */
public class MainCanvas extends Canvas {

  public static int tag = 0;

  public static App app;

  // pause and shutdown
  public static final Object lock = new Object();
  public static boolean suspended, hasStarted;
  public static boolean localeFromProperty;

  // state number
  public static int state;

  // text
  public static StringBuffer display = new StringBuffer();
  public static StringBuffer sharedBuffer = new StringBuffer();
  public static StringBuffer scratchBuffer = new StringBuffer();
  public static StringBuffer messageBuffer = new StringBuffer();
  public static StringBuffer wrapBuffer = new StringBuffer();
  public static StringBuffer resumeBuffer = new StringBuffer();
  public static StringBuffer[] buffers = {new StringBuffer(), new StringBuffer()};
  public static int bufferIndex;
  public static short textBank, logBank;
  public static int textWidth, visibleChars, boxChars, tipChars;
  public static String noValueText = "--";
  public static byte languageIndex;
  // loaded banks by bankIndex; the pending format arguments (%0, %1, ...)
  private static final String[][] bankTexts = new String[32][];
  private static final Object[] argObjects = new Object[8];
  private static final int[] argValues = new int[8];
  private static int argCount;

  // drawing
  public static Graphics graphics;
  public static int[] viewRect = new int[4];
  public static int[] screenRect = new int[4];
  public static int[] canvasRect = new int[4];
  public static int[] playRect = new int[4];
  public static int[] offsets = new int[4];
  public static int centerX, markColor;
  public static boolean hasSoftBar, needsRedraw;
  public static Image backgroundImage, overlayImage, cursorImage, alertArrowIcon, sprites;

  // view and player
  public static int posX, posY, posZ, savedX, savedY, savedZ, targetX, targetY, targetZ,
      prevX, prevY, dirX, dirY, viewAngle, targetAngle;
  public static int checkpointX, checkpointY, checkpointDirection;
  public static int tileMode, cursorMode, ammo, redrawMode, redrawCounter;
  public static Object shakeSource;
  public static boolean moving;

  // game flow
  public static int waitUntil, stage, checkpoint, totalScore, scoreBonus, pendingId;
  public static boolean gameFinished, scriptFlag;

  // settings, promotion and debug
  public static boolean soundEnabled, showFps, showKeys, showMemory, debugUsed;
  public static int frameDelay;
  public static int promoMode, promoPage;
  public static Image[] promoImages;
  public static boolean reloadPromoImages;
  public static String promoUrl;

  public MainCanvas(App app) {
    MainCanvas.app = app;
  }

  public final void init() {
  }

  public final void paint(Graphics g) {
  }

  public static final void resume() {
  }

  public static final void shutdown() {
  }

  public static final boolean updateState() {
    return true;
  }

  public static final boolean pumpEvents() {
    return false;
  }

  public static final void clearCaches() {
  }

  public static final void showProgress(boolean a, boolean b) {
  }

  public static final void hideProgress() {
  }

  public static final void finishProgress(boolean a, boolean b) {
  }

  public static final void showLoading(String text) {
  }

  public static final void setState(int newState) {
    state = newState;
  }

  // text banks

  // banks 0, 5, ..., 55 are indexes 0 to 11; level and log banks 60 to 79 are 12 to 31
  public static final int bankIndex(int bankId) {
    return bankId < 60 ? bankId / 5 : bankId - 48;
  }

  private static final int bankOf(int index) {
    return index < 12 ? index * 5 : index + 48;
  }

  // reads /t<bank>_<language>.txt, else /t<bank>.txt: ISO-8859-1 lines "<id>=<text>"
  public static final void loadBank(int bankId) {
    int index = bankIndex(bankId);
    if (index < 0 || index >= 32) {
      return;
    }
    unloadBank(bankId);
    byte[] data = new byte[4096];
    int size = 0;
    java.io.InputStream in = MainCanvas.class.getResourceAsStream("/t" + bankId + "_"
        + (languageIndex < 0 ? 0 : languageIndex) + ".txt");
    if (in == null) {
      in = MainCanvas.class.getResourceAsStream("/t" + bankId + ".txt");
    }
    if (in != null) {
      try {
        int n;
        while ((n = in.read(data, size, data.length - size)) > 0) {
          size += n;
          if (size == data.length) {
            byte[] grown = new byte[size * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
          }
        }
        in.close();
      }
      catch (java.io.IOException e) {
        size = 0;
      }
    }
    String[] texts = new String[0];
    StringBuffer text = new StringBuffer();
    for (int pos = 0, end; pos < size; pos = end + 1) {
      for (end = pos; end < size && data[end] != '\n'; end++) {
      }
      int id = 0;
      int i = pos;
      while (i < end && data[i] >= '0' && data[i] <= '9' && id < 1024) {
        id = id * 10 + data[i++] - '0';
      }
      if (i == pos || i == end || data[i] != '=' || id >= 1024) {
        continue;
      }
      text.setLength(0);
      for (i++; i < end; i++) {
        char c = (char) (data[i] & 0xFF);
        // "\n" in the file is a hard line break
        if (c == '\\' && i + 1 < end && data[i + 1] == 'n') {
          c = '\n';
          i++;
        }
        if (c != '\r') {
          text.append(c);
        }
      }
      if (id >= texts.length) {
        String[] grown = new String[id + 16];
        System.arraycopy(texts, 0, grown, 0, texts.length);
        texts = grown;
      }
      texts[id] = text.toString();
      Profile.textBytes += text.length();
    }
    bankTexts[index] = texts;
  }

  public static final void unloadBank(int bankId) {
    int index = bankIndex(bankId);
    if (index >= 0 && index < 32 && bankTexts[index] != null) {
      String[] texts = bankTexts[index];
      for (int i = 0; i < texts.length; i++) {
        if (texts[i] != null) {
          Profile.textBytes -= texts[i].length();
        }
      }
      bankTexts[index] = null;
    }
  }

  // appends the entry with the pending arguments in place of %0, %1, ...; a bank not yet
  // loaded is loaded now; a missing bank or entry appends nothing
  public static final void loadText(short bank, short id, StringBuffer out) {
    int index = bankIndex(bank);
    if (index < 0 || index >= 32) {
      return;
    }
    if (bankTexts[index] == null) {
      loadBank(bank);
    }
    String[] texts = bankTexts[index];
    if (id < 0 || id >= texts.length || texts[id] == null) {
      return;
    }
    String text = texts[id];
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      int arg;
      if (c == '%' && i + 1 < length && (arg = text.charAt(i + 1) - '0') >= 0 && arg <= 9) {
        i++;
        if (arg < argCount) {
          if (argObjects[arg] != null) {
            out.append(argObjects[arg].toString());
          }
          else {
            out.append(argValues[arg]);
          }
        }
      }
      else {
        out.append(c);
      }
    }
  }

  public static final void loadName(int ref, StringBuffer out) {
    loadText((short) bankOf(ref >> 10 & 31), (short) (ref & 1023), out);
  }

  public static final void beginAction() {
    for (int i = 0; i < argCount; i++) {
      argObjects[i] = null;
    }
    argCount = 0;
  }

  public static final void addArg(Object arg) {
    if (argCount < 8) {
      argObjects[argCount++] = arg;
    }
  }

  public static final void pushValue(int value) {
    if (argCount < 8) {
      argObjects[argCount] = null;
      argValues[argCount++] = value;
    }
  }

  // a box in play, else a HUD message; callers reuse their buffer, so it is copied
  public static final void showText(StringBuffer text, int flags) {
    StringBuffer copy = new StringBuffer(text.toString());
    if (state == 3 || state == 4 || state == 5) {
      showMessage(null, copy, 5, 0);
    }
    else {
      HudImages.pushMessageFlags(copy, flags);
    }
  }

  // reloads the loaded banks in languageIndex and stores the setting
  public static final void applyLanguage() {
    for (int i = 0; i < 32; i++) {
      if (bankTexts[i] != null) {
        loadBank(bankOf(i));
      }
    }
    Profile.flushProfile();
  }

  // drawing

  public static final void setColor(int color) {
  }

  public static final void fillRect(int x, int y, int w, int h) {
  }

  public static final void drawRect(int x, int y, int w, int h) {
  }

  public static final void drawLine(int x1, int y1, int x2, int y2) {
  }

  public static final void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
  }

  public static final void drawImage(Image image, int x, int y, int anchor) {
  }

  public static final void drawSprite(Image image, int x, int y, int anchor) {
  }

  public static final void drawString(String text, int x, int y, int anchor) {
  }

  public static final void drawBuffer(StringBuffer text, int x, int y, int anchor) {
  }

  public static final void drawTextRange(String text, int x, int y, int anchor, int start, int length) {
  }

  public static final void drawSymbol(int index, int x, int y, int anchor) {
  }

  public static final void drawMore(int a, int b, int c, int d) {
  }

  public static final void drawFrame(int x, int y, int w, int h, byte style) {
  }

  public static final void drawScrollBar(int x, int y, int h, int first, int last, int total, int visible) {
  }

  public static final void invalidate() {
  }

  public static final void resetView() {
  }

  // view and player

  public static final void computeTarget(int a, int b) {
  }

  public static final void moveTo(int x, int y) {
  }

  public static final void updateAngle(boolean flag) {
  }

  public static final void centerView() {
  }

  public static final void refreshTiles() {
  }

  public static final void clearTiles() {
  }

  public static final void refreshObjects() {
  }

  public static final int packFlags(int value) {
    return 0;
  }

  // play: keys, per-frame work and painting of the states 3, 4, 5, 7, 12, 13 and 17

  static final void playKey(int keyCode) {
  }

  static final void updatePlay() {
  }

  static final void paintPlay(Graphics g) {
  }

  // dialogues and game flow

  public static final void openDialog(ScriptContext owner, short bank, short id, int mode, int option, boolean scripted) {
  }

  public static final void openGlobalDialog(ScriptContext owner, short bank, short id, int mode, int option, boolean scripted) {
  }

  public static final void showChoice(short bank, short id, byte slot) {
  }

  public static final void showMessage(ScriptContext owner, StringBuffer text, int mode, int option) {
  }

  public static final void setPopup(Object a, Object b) {
  }

  public static final void postEvent(Event event) {
  }

  public static final void pushQueue(int value) {
  }

  public static final void updateFocus() {
  }

  public static final void queueAction(int action, short a, short b) {
  }

  public static final void queueLoad(int level, short a, short b, boolean flag) {
  }

  public static final void loadLevel(int level, boolean flag) {
  }

  public static final int currentLevel() {
    return 0;
  }

  public static final void endGame(boolean a, boolean b) {
  }

  public static final void prepareNewGame() {
  }

  public static final void resetSession(boolean flag) {
  }

  public static final void clearSave() {
  }

  public static final void playEffect(int a, int b, int c) {
  }

  public static final void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  public static final void setFlag(int flag, boolean on) {
  }

  public static final void showMenu(boolean flag) {
  }

  public static final int keyAction(int keyCode) {
    return 0;
  }
}
