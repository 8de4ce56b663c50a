import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and engine: main loop, loading screen, state number, drawing
 * helpers, text banks and format arguments, view and player position,
 * dialogues and settings.
 */
public class MainCanvas extends Canvas implements Runnable {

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
  public static Image[] promoImages = new Image[2];
  public static boolean reloadPromoImages;
  public static String promoUrl;

  // game thread, key queue, frame clock and loading screen
  private static Thread thread;
  private static boolean running, resumed, paintLoading;
  private static int[] keyQueue = new int[16];
  private static int keyHead, keyTail, lastKey, progress, fps, fpsFrames, fpsStart;
  static int frameCount;
  private static String waitText;
  private static final int PROGRESS_STEPS = 20;
  // credits: wrapped lines of the About body, scrolled up from the bottom
  private static String[] creditLines;
  private static int creditsStart;
  private static StringBuffer textBuffer = new StringBuffer();

  public MainCanvas(App app) {
    MainCanvas.app = app;
  }

  public final void init() {
    setFullScreenMode(true);
    int w = getWidth();
    int h = getHeight();
    viewRect[2] = screenRect[2] = canvasRect[2] = playRect[2] = w;
    viewRect[3] = screenRect[3] = canvasRect[3] = h;
    playRect[1] = 20;
    playRect[3] = h - 43;
    centerX = w / 2;
    offsets[1] = offsets[3] = 1;
    offsets[2] = 2;
    textWidth = (w - 14) / 6;
    visibleChars = w / 6;
    boxChars = (w - 20) / 6;
    tipChars = 14;
    frameDelay = 5;
    String mode = app.getAppProperty("Promo-Mode");
    if (mode != null) {
      promoMode = Integer.parseInt(mode.trim());
      promoUrl = app.getAppProperty("Promo-URL");
    }
    reloadPromoImages = true;
    running = true;
    thread = new Thread(this);
    thread.start();
  }

  // the game thread: start-up, then one frame per loop until shutdown
  public final void run() {
    try {
      setState(0);
      paintNow(true);
      if (!App.app.runChecks()) {
        App.showErrorCode(57);
      }
      TextRenderer.loadFont();
      App.loadInitialAssets();
      HudImages.initialize();
      sprites = overlayImage;
      alertArrowIcon = HudImages.arrowIcon;
      InputHandler.defaultBackground = backgroundImage;
      InputHandler.extraHeight = backgroundImage.getHeight();
      if (languageIndex == -1) {
        InputHandler.navigateTo(25);
      }
      else {
        if (!App.app.runLoadSequence()) {
          App.showErrorCode(57);
        }
        Board.redraw();
        InputHandler.navigateTo(3);
      }
      fpsStart = App.elapsedMillis();
      while (running) {
        while (suspended && running) {
          Thread.sleep(100);
        }
        int start = App.currentTime = App.elapsedMillis();
        hasStarted = stage != 0;
        if (resumed) {
          resumed = false;
          if (stage != 0 && state == 3) {
            InputHandler.navigateTo(100);
          }
        }
        while (keyHead != keyTail) {
          int code = keyQueue[keyHead];
          keyHead = (keyHead + 1) % keyQueue.length;
          handleKey(code);
        }
        if (state == 8) {
          loadLevel(1, false);
          if (state == 8) {
            setState(3);
          }
        }
        else if (state == 14) {
          if (creditLines == null) {
            loadCredits();
          }
          if (App.currentTime - creditsStart > (creditLines.length * 10 + screenRect[3]) * 40) {
            endCredits();
          }
        }
        else if (state != 0 && state != 1 && state != 2) {
          updatePlay();
        }
        paintNow(false);
        if (++fpsFrames == 20) {
          fps = 20000 / Math.max(1, App.elapsedMillis() - fpsStart);
          fpsStart = App.elapsedMillis();
          fpsFrames = 0;
        }
        frameCount++;
        int rest = frameDelay * 10 - (App.elapsedMillis() - start);
        Thread.sleep(rest > 0 ? rest : 1);
      }
    }
    catch (Exception ex) {
      App.showError(ex, 57);
    }
  }

  private static final void paintNow(boolean loadingScreen) {
    paintLoading = loadingScreen;
    App.canvas.repaint();
    App.canvas.serviceRepaints();
    paintLoading = false;
  }

  // a queued key, on the game thread
  private static final void handleKey(int code) {
    lastKey = code;
    if (state == 2) {
      int action = keyAction(code);
      if ((InputHandler.items[InputHandler.selectedIndex].flags & 0x10) != 0
          && (code >= 48 && code <= 57 || code == 35 || code == 42 || code == -8 || action >= 5)) {
        InputHandler.handleTextKey(code);
      }
      else if (code >= 48 && code <= 57) {
        InputHandler.handleKey(code - 48);
      }
      else if (code == 35) {
        InputHandler.executeItem();
      }
      else if (action == 1) {
        InputHandler.selectPrevious();
      }
      else if (action == 2) {
        InputHandler.selectNext();
      }
      else if (action == 3) {
        InputHandler.pageUp();
      }
      else if (action == 4) {
        InputHandler.pageDown();
      }
      else if (action == 6 || action == 7) {
        InputHandler.activate();
      }
      else if (action == 5) {
        InputHandler.goBack();
      }
      invalidate();
    }
    else if (state == 14) {
      endCredits();
    }
    else if (state != 0 && state != 1 && state != 8) {
      playKey(code);
    }
  }

  // the credits are the About body (bank 10, text 8), one line per wrapped row
  private static final void loadCredits() {
    loadBank(10);
    scratchBuffer.setLength(0);
    loadText((short) 10, (short) 8, scratchBuffer);
    unloadBank(10);
    MathUtil.finishText(scratchBuffer);
    wrapBuffer.setLength(0);
    MathUtil.wrapText(scratchBuffer, textWidth, wrapBuffer);
    String s = wrapBuffer.toString();
    int count = 1;
    for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
      count++;
    }
    creditLines = new String[count];
    for (int i = 0, from = 0; i < count; i++) {
      int to = s.indexOf('|', from);
      creditLines[i] = s.substring(from, to < 0 ? s.length() : to);
      if (creditLines[i].startsWith("@")) {
        creditLines[i] = creditLines[i].substring(1);
      }
      from = to + 1;
    }
    creditsStart = App.currentTime;
  }

  private static final void endCredits() {
    creditLines = null;
    if (InputHandler.currentScreen != 0) {
      setState(2);
    }
    else {
      endGame(false, false);
      InputHandler.navigateTo(3);
    }
  }

  public final void paint(Graphics g) {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate(viewRect[0], viewRect[1]);
    graphics = g;
    g.setClip(canvasRect[0], canvasRect[1], canvasRect[2], canvasRect[3]);
    if (paintLoading || state == 0 || state == 1 || state == 8) {
      paintLoadingScreen(null);
    }
    else if (waitText != null) {
      paintLoadingScreen(waitText);
    }
    else if (state == 2) {
      InputHandler.paint();
    }
    else if (state == 14) {
      setColor(0);
      fillRect(canvasRect[0], canvasRect[1], canvasRect[2], canvasRect[3]);
      if (creditLines != null) {
        int y = screenRect[3] - (App.currentTime - creditsStart) / 40;
        for (int i = 0; i < creditLines.length; i++, y += 10) {
          drawString(creditLines[i], centerX, y, 16);
        }
      }
    }
    else {
      paintPlay(g);
    }
    int y = 1;
    if (showFps) {
      textBuffer.setLength(0);
      textBuffer.append(fps);
      drawBuffer(textBuffer, 1, y, 0);
      y += 10;
    }
    if (showKeys) {
      textBuffer.setLength(0);
      textBuffer.append(lastKey);
      drawBuffer(textBuffer, 1, y, 0);
      y += 10;
    }
    if (showMemory) {
      textBuffer.setLength(0);
      textBuffer.append(Runtime.getRuntime().freeMemory() / 1024);
      textBuffer.append('/');
      textBuffer.append(Runtime.getRuntime().totalMemory() / 1024);
      drawBuffer(textBuffer, 1, y, 0);
      y += 10;
    }
    if (Board.debugOverlay) {
      textBuffer.setLength(0);
      textBuffer.append(state).append(' ').append(posX >> 6).append(',').append(posY >> 6)
          .append(' ').append(viewAngle);
      drawBuffer(textBuffer, 1, y, 0);
    }
  }

  // black page, the loading text (bank 50, text 289) or the given text, and the progress bar
  private static final void paintLoadingScreen(String text) {
    int w = canvasRect[2];
    int h = canvasRect[3];
    setColor(0);
    fillRect(canvasRect[0], canvasRect[1], w, h);
    textBuffer.setLength(0);
    if (text != null && text.length() > 0) {
      textBuffer.append(text);
    }
    else {
      loadText((short) 50, (short) 289, textBuffer);
    }
    drawBuffer(textBuffer, centerX, h / 2 - 8, 18);
    if (text == null) {
      setColor(0xFFFFFF);
      drawRect(20, h / 2, w - 41, 6);
      fillRect(22, h / 2 + 2, (w - 44) * Math.min(progress, PROGRESS_STEPS) / PROGRESS_STEPS, 3);
    }
  }

  public final void keyPressed(int keyCode) {
    int next = (keyTail + 1) % keyQueue.length;
    if (next != keyHead) {
      keyQueue[keyTail] = keyCode;
      keyTail = next;
    }
  }

  public final void keyRepeated(int keyCode) {
    int action = keyAction(keyCode);
    if (action >= 1 && action <= 4) {
      keyPressed(keyCode);
    }
  }

  static final int keysPending() {
    return (keyTail - keyHead + keyQueue.length) % keyQueue.length;
  }

  public static final void resume() {
    fpsStart = App.elapsedMillis();
    fpsFrames = 0;
    resumed = true;
    invalidate();
  }

  public static final void shutdown() {
    running = false;
  }

  public static final boolean updateState() {
    languageIndex = -1;
    byte language = languageIndex;
    if (language == -1) {
      languageIndex = 0;
    }
    loadBank(55);
    loadBank(50);
    languageIndex = language;
    return true;
  }

  public static final boolean pumpEvents() {
    progress++;
    paintNow(true);
    return false;
  }

  public static final void clearCaches() {
    System.gc();
  }

  public static final void showProgress(boolean a, boolean b) {
    pumpEvents();
  }

  public static final void hideProgress() {
    Thread.yield();
  }

  public static final void finishProgress(boolean a, boolean b) {
    progress = PROGRESS_STEPS;
    paintNow(true);
    progress = 0;
    invalidate();
  }

  public static final void showLoading(String text) {
    waitText = text;
    paintNow(false);
    waitText = null;
  }

  public static final void setState(int newState) {
    state = newState;
    invalidate();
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

  // Anchors are the engine's bits: 8 right, 16 horizontal centre, 2 bottom, 32 vertical centre.
  private static final int left(int x, int w, int anchor) {
    return (anchor & 8) != 0 ? x - w : (anchor & 16) != 0 ? x - w / 2 : x;
  }

  private static final int top(int y, int h, int anchor) {
    return (anchor & 2) != 0 ? y - h : (anchor & 32) != 0 ? y - h / 2 : y;
  }

  public static final void setColor(int color) {
    if (graphics != null) {
      graphics.setColor(color & 0xFFFFFF);
    }
  }

  public static final void fillRect(int x, int y, int w, int h) {
    if (graphics != null) {
      graphics.fillRect(x, y, w, h);
    }
  }

  public static final void drawRect(int x, int y, int w, int h) {
    if (graphics != null) {
      graphics.drawRect(x, y, w, h);
    }
  }

  public static final void drawLine(int x1, int y1, int x2, int y2) {
    if (graphics != null) {
      graphics.drawLine(x1, y1, x2, y2);
    }
  }

  // the w x h part of the image at (sx, sy), clipped to the destination
  public static final void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
    Graphics g = graphics;
    if (g == null || image == null) {
      return;
    }
    x = left(x, w, anchor);
    y = top(y, h, anchor);
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(x, y, w, h);
    g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    g.setClip(cx, cy, cw, ch);
  }

  public static final void drawImage(Image image, int x, int y, int anchor) {
    if (graphics != null && image != null) {
      graphics.drawImage(image, left(x, image.getWidth(), anchor), top(y, image.getHeight(), anchor),
          Graphics.TOP | Graphics.LEFT);
    }
  }

  public static final void drawSprite(Image image, int x, int y, int anchor) {
    drawImage(image, x, y, anchor);
  }

  public static final void drawString(String text, int x, int y, int anchor) {
    drawTextRange(text, x, y, anchor, 0, -1);
  }

  public static final void drawBuffer(StringBuffer text, int x, int y, int anchor) {
    TextRenderer.drawText(text, x, y, anchor, 0, -1);
  }

  public static final void drawTextRange(String text, int x, int y, int anchor, int start, int length) {
    textBuffer.setLength(0);
    textBuffer.append(text);
    TextRenderer.drawText(textBuffer, x, y, anchor, start, length);
  }

  // inline icons 0-10 are small squares in their own colours
  private static final int[] SYMBOL_COLORS = {0xE04040, 0x40C040, 0x4080F0, 0xE0E040, 0xE080E0,
      0x40E0E0, 0xF0A040, 0xA0A0A0, 0x8040C0, 0xFFFFFF, 0x806040};

  public static final void drawSymbol(int index, int x, int y, int anchor) {
    setColor(SYMBOL_COLORS[index]);
    fillRect(left(x, 7, anchor) + 1, top(y, 10, anchor) + 2, 5, 6);
  }

  // a small downward triangle in the colour a, centred at (b, c)
  public static final void drawMore(int a, int b, int c, int d) {
    setColor(a);
    for (int i = 0; i < 3; i++) {
      drawLine(b - 2 + i, c + i, b + 2 - i, c + i);
    }
  }

  public static final void drawFrame(int x, int y, int w, int h, byte style) {
    setColor(0);
    fillRect(x, y, w, h);
    setColor(style == 1 ? 0x604020 : 0x203060);
    fillRect(x, y, w, 12);
    setColor(style == 1 ? 0xC08040 : 0x6080C0);
    drawRect(x, y, w - 1, h - 1);
    drawLine(x, y + 12, x + w - 1, y + 12);
  }

  public static final void drawScrollBar(int x, int y, int h, int first, int last, int total, int visible) {
    setColor(0x404040);
    fillRect(x - 4, y, 3, h);
    if (total > 0) {
      setColor(0xC0C0C0);
      fillRect(x - 4, y + h * first / total, 3, Math.max(2, h * (last - first) / total));
    }
  }

  public static final void invalidate() {
    needsRedraw = true;
  }

  public static final void resetView() {
    invalidate();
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

  // checkpoint: the level whose checkpointX/Y/Direction are valid, 0 none
  public static final void clearSave() {
    checkpoint = 0;
    checkpointX = checkpointY = checkpointDirection = 0;
    resumeBuffer.setLength(0);
  }

  // the view shake of playEffect; the play painter offsets the view by shakeOffset()
  static int shakeUntil, shakeAmount;

  public static final void playEffect(int shakeMs, int amplitude, int vibrateMs) {
    if (shakeMs > 0) {
      shakeUntil = App.currentTime + shakeMs;
      shakeAmount = amplitude;
    }
    if (soundEnabled && vibrateMs > 0) {
      App.display.vibrate(vibrateMs);
    }
  }

  static final int shakeOffset() {
    if (App.currentTime >= shakeUntil) {
      return 0;
    }
    return (App.currentTime / 50 & 1) == 0 ? shakeAmount : -shakeAmount;
  }

  public static final void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  public static final void setFlag(int flag, boolean on) {
  }

  public static final void showMenu(boolean flag) {
    if (!flag) {
      InputHandler.navigateTo(0);
    }
  }

  // arrows 1-4, back 5 (right soft key, clear), fire 6, second confirm 7 (left soft key)
  public static final int keyAction(int keyCode) {
    switch (keyCode) {
    case -1:
    case -2:
    case -3:
    case -4:
      return -keyCode;
    case -7:
    case -8:
      return 5;
    case -5:
      return 6;
    case -6:
      return 7;
    default:
      return 0;
    }
  }
}
