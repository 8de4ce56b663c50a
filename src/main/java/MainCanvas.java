/*
 * Runs the game on its own thread. run() loads the assets, then loops once per frame: it drains
 * the key ring buffer that keyPressed fills, advances the current state and repaints synchronously
 * through paint. The static state number picks the branch in handleKey, in the per-frame step and
 * in paint. States 0, 1 and 8 show the loading screen, 2 the InputHandler menus, 14 the scrolling
 * credits, and the others go through playKey, updatePlay and paintPlay. Texts come from
 * "<id>=<text>" bank files, with arguments set by beginAction, addArg and pushValue before
 * loadText. Play keeps positions in 64-unit tiles on a 32 by 32 map and has a dialogue box that
 * resumes the script which opened it; queued loads and actions run on a later frame, once no menu
 * screen is open.
 */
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
  /**
   * suspended parks the game loop in 100 ms sleeps; inGame is recomputed each frame as stage != 0
   * and is also set by startPlay and endGame.
   */
  public static boolean suspended, inGame;
  public static boolean splashPause;

  // state number
  public static int state;

  // text
  public static StringBuffer display = new StringBuffer();
  /**
   * sharedBuffer holds the wait text of showWait, scratchBuffer and wrapBuffer hold the raw and
   * wrapped credits, and clearCheckpoint empties resumeBuffer.
   */
  public static StringBuffer sharedBuffer = new StringBuffer();
  public static StringBuffer scratchBuffer = new StringBuffer();
  public static StringBuffer messageBuffer = new StringBuffer();
  public static StringBuffer wrapBuffer = new StringBuffer();
  public static StringBuffer resumeBuffer = new StringBuffer();
  public static StringBuffer[] buffers = {new StringBuffer(), new StringBuffer()};
  public static int bufferIndex;
  /**
   * While a level is loaded, textBank is 60 + level and logBank is 70; 0 means none, and endGame
   * unloads both.
   */
  public static short textBank, logBank;
  /**
   * Widths are counted in 6-pixel characters and set by init. For a 176-pixel screen, textWidth is
   * (176 - 14) / 6 = 27, visibleChars is 29 and boxChars is 26.
   */
  public static int textWidth, visibleChars, boxChars, tipChars;
  public static String noValueText = "--";
  public static byte languageIndex;
  // loaded banks by bankIndex; the pending format arguments (%0, %1, ...)
  private static final String[][] bankTexts = new String[32][];
  /**
   * A non-null object in a slot wins over the int in the same slot. At most 8 arguments are kept
   * and further ones are dropped.
   */
  private static final Object[] argObjects = new Object[8];
  private static final int[] argValues = new int[8];
  private static int argCount;

  // drawing
  public static Graphics graphics;
  /**
   * Each rectangle is {x, y, width, height}. paint translates by viewRect's x and y, canvasRect is
   * the clip, and playRect is the play area below a 20-pixel top band, h - 43 high, which leaves
   * 23 pixels at the bottom.
   */
  public static int[] viewRect = new int[4];
  public static int[] screenRect = new int[4];
  public static int[] canvasRect = new int[4];
  public static int[] playRect = new int[4];
  public static int[] offsets = new int[4];
  /**
   * centerX is half the screen width; markColor colours the more-marker drawn by paintRows.
   */
  public static int centerX, markColor;
  public static boolean hasSoftBar, needsRedraw;
  public static Image backgroundImage, overlayImage, cursorImage, alertArrowIcon, sprites;

  // view and player
  public static int posX, posY, posZ, savedX, savedY, savedZ, targetX, targetY, targetZ,
      prevX, prevY, dirX, dirY, viewAngle, targetAngle;
  /**
   * Set by loadLevel from the entry position; action 259 restores them after a death when no save
   * exists.
   */
  public static int checkpointX, checkpointY, checkpointDirection;
  /**
   * When readyCue is 2, every play frame calls GameState.updateMode; leaveRemote and loadLevel set
   * tileMode and cursorMode to 36.
   */
  public static int tileMode, cursorMode, levelSkill, readyCue, redrawCounter;
  public static Object shakeSource;
  /**
   * True while a step or turn animates; movement keys are ignored until updatePlay ends it 150 ms
   * later.
   */
  public static boolean moving;

  // game flow
  public static int waitUntil, stage, checkpoint, totalScore, scoreBonus, pendingId;
  /**
   * Both are reset by prepareNewGame.
   */
  public static boolean gameFinished, scriptFlag;

  // settings, promotion and debug
  public static boolean soundEnabled, showFps, showKeys, showMemory, debugUsed;
  /**
   * The frame budget in tens of milliseconds: 5 aims at 50 ms per frame.
   */
  public static int frameDelay;
  /**
   * promoMode and promoUrl come from the Promo-Mode and Promo-URL application properties read in
   * init.
   */
  public static int promoMode, promoPage;
  public static Image[] promoImages = new Image[2];
  public static boolean reloadPromoImages;
  public static String promoUrl;

  // game thread, key queue, frame clock and loading screen
  private static Thread thread;
  /**
   * paintLoading forces the loading screen during a paintNow(true); resumed makes the next frame
   * open screen 100 when a game is in play.
   */
  private static boolean running, resumed, paintLoading;
  /**
   * A ring of key codes: keyHead == keyTail means empty, and one slot always stays free, so at
   * most 15 keys wait.
   */
  private static int[] keyQueue = new int[16];
  /**
   * progress counts pumpEvents calls and is drawn out of PROGRESS_STEPS; fpsFrames and fpsStart
   * time each batch of 20 frames.
   */
  private static int keyHead, keyTail, lastKey, progress, fps, fpsFrames, fpsStart;
  static int frameCount;
  /**
   * Non-null only while showLoading's synchronous paint runs.
   */
  private static String waitText;
  private static final int PROGRESS_STEPS = 20;
  // credits: wrapped lines of the About body, scrolled up from the bottom
  private static String[] creditLines;
  /**
   * App.currentTime when the credits were loaded; the scroll offset and the end time derive from
   * it.
   */
  private static int creditsStart;
  /**
   * The drawing scratch buffer. drawString and drawTextRange refill it, so text meant for them
   * must not be built in it.
   */
  private static StringBuffer textBuffer = new StringBuffer();

  public MainCanvas(App app) {
    MainCanvas.app = app;
    // Full-screen mode, so getWidth and getHeight in init cover the whole display.
    setFullScreenMode(true);
  }

  /**
   * Sizes every layout rectangle from the canvas, then starts the game thread last, so run sees
   * them set.
   */
  public final void init() {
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
      // A Promo-Mode value that is not a number makes parseInt throw out of init.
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
      // The loading screen is painted before the slow loads begin.
      setState(0);
      paintNow(true);
      // A failed check reports error code 57, but start-up carries on.
      if (!App.app.runChecks()) {
        App.showErrorCode(57);
      }
      TextRenderer.loadFont();
      App.loadInitialAssets();
      HudImages.initialize();
      // backgroundImage must be loaded by now: its getHeight would otherwise throw, and the catch
      // below reports error 57.
      sprites = overlayImage;
      alertArrowIcon = HudImages.arrowIcon;
      InputHandler.defaultBackground = backgroundImage;
      InputHandler.extraHeight = backgroundImage.getHeight();
      // A language index of -1 (none chosen, see loadSettings) goes straight to screen 25 and
      // skips the load sequence.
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
        // running is checked here too, so shutdown also ends a suspended loop.
        while (suspended && running) {
          Thread.sleep(100);
        }
        // The frame's time is fixed once, so every timer read in this frame sees the same value.
        int start = App.currentTime = App.elapsedMillis();
        inGame = stage != 0;
        if (resumed) {
          resumed = false;
          // After a resume during play in state 3, screen 100 opens.
          if (stage != 0 && state == 3) {
            InputHandler.navigateTo(100);
          }
        }
        // Keys are handled on the game thread, in the order they were pressed.
        while (keyHead != keyTail) {
          int code = keyQueue[keyHead];
          keyHead = (keyHead + 1) % keyQueue.length;
          handleKey(code);
        }
        if (state == 8) {
          // State 8 starts level 1 afresh; if the load did not leave state 8, nothing more is
          // needed, else state 3 is set.
          loadLevel(1, false);
          if (state == 8) {
            setState(3);
          }
        }
        else if (state == 14) {
          // Credits load lazily and end once the last line has scrolled off. For 30 lines and a
          // 208-pixel screen that takes (300 + 208) * 40 = 20320 ms.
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
        // Every 20 frames the rate is 20000 divided by the batch's milliseconds; 1000 ms gives 20
        // fps, and Math.max avoids dividing by zero.
        if (++fpsFrames == 20) {
          fps = 20000 / Math.max(1, App.elapsedMillis() - fpsStart);
          fpsStart = App.elapsedMillis();
          fpsFrames = 0;
        }
        frameCount++;
        // Sleeps for the rest of the budget, at least 1 ms. With frameDelay 5 and a 30 ms frame it
        // sleeps 20 ms.
        int rest = frameDelay * 10 - (App.elapsedMillis() - start);
        Thread.sleep(rest > 0 ? rest : 1);
      }
    }
    catch (Exception ex) {
      // Any exception ends the loop and is reported with code 57.
      App.showError(ex, 57);
    }
  }

  private static final void paintNow(boolean loadingScreen) {
    // serviceRepaints blocks until paint has run, so the flag is seen only by that one paint.
    paintLoading = loadingScreen;
    App.canvas.repaint();
    App.canvas.serviceRepaints();
    paintLoading = false;
  }

  // a queued key, on the game thread
  private static final void handleKey(int code) {
    // Kept for the showKeys overlay.
    lastKey = code;
    if (state == 2) {
      int action = keyAction(code);
      // An item with flag 0x10 takes text input: digits, '#', '*', clear (-8) and every action
      // from 5 up go to handleTextKey.
      if ((InputHandler.items[InputHandler.selectedIndex].flags & 0x10) != 0
          && (code >= 48 && code <= 57 || code == 35 || code == 42 || code == -8 || action >= 5)) {
        InputHandler.handleTextKey(code);
      }
      else if (code >= 48 && code <= 57) {
        // Other digits select by number 0 to 9, and '#' (35) runs the selected item.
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
      // Any key ends the credits early.
      endCredits();
    }
    else if (state != 0 && state != 1 && state != 8) {
      playKey(code);
    }
  }

  // the credits are the About body (bank 10, text 8), one line per wrapped row
  private static final void loadCredits() {
    // Bank 10 is loaded only for this text and dropped again once it is copied.
    loadBank(10);
    scratchBuffer.setLength(0);
    loadText((short) 10, (short) 8, scratchBuffer);
    unloadBank(10);
    MathUtil.finishText(scratchBuffer);
    wrapBuffer.setLength(0);
    MathUtil.wrapText(scratchBuffer, textWidth, wrapBuffer);
    String s = wrapBuffer.toString();
    // One line more than there are '|' separators in the wrapped text.
    int count = 1;
    for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
      count++;
    }
    creditLines = new String[count];
    // Cuts the text at each '|' and strips a leading '@' from a line.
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

  /**
   * Called from a menu (currentScreen != 0), the credits return to state 2; otherwise the game
   * ends and screen 3 opens.
   */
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
    // Clears any translation left by the platform, then offsets all drawing by viewRect's origin.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate(viewRect[0], viewRect[1]);
    graphics = g;
    g.setClip(canvasRect[0], canvasRect[1], canvasRect[2], canvasRect[3]);
    // The loading screen wins over everything else, then a pending wait text.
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
        // Lines climb one pixel every 40 ms from the bottom edge, 10 pixels apart and centred
        // (anchor 16).
        int y = screenRect[3] - (App.currentTime - creditsStart) / 40;
        for (int i = 0; i < creditLines.length; i++, y += 10) {
          drawString(creditLines[i], centerX, y, 16);
        }
      }
    }
    else {
      paintPlay(g);
    }
    // Debug overlays stack 10 pixels apart from the top-left corner.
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
      // Free and total heap, in kilobytes.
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
    // Anchor 18 is 16 | 2: centred across, with its bottom 8 pixels above mid-height.
    drawBuffer(textBuffer, centerX, h / 2 - 8, 18);
    // The bar is shown only with the default text. On a 176-pixel screen the fill is 132 *
    // progress / 20 wide, so 66 pixels at progress 10.
    if (text == null) {
      setColor(0xFFFFFF);
      drawRect(20, h / 2, w - 41, 6);
      fillRect(22, h / 2 + 2, (w - 44) * Math.min(progress, PROGRESS_STEPS) / PROGRESS_STEPS, 3);
    }
  }

  /**
   * Runs on the platform's event thread; when the ring is full the key is dropped.
   */
  public final void keyPressed(int keyCode) {
    int next = (keyTail + 1) % keyQueue.length;
    if (next != keyHead) {
      keyQueue[keyTail] = keyCode;
      keyTail = next;
    }
  }

  public final void keyRepeated(int keyCode) {
    int action = keyAction(keyCode);
    // Only the arrows (actions 1 to 4) repeat.
    if (action >= 1 && action <= 4) {
      keyPressed(keyCode);
    }
  }

  static final int keysPending() {
    // Example: head 14 and tail 2 give (2 - 14 + 16) % 16 = 4 keys waiting.
    return (keyTail - keyHead + keyQueue.length) % keyQueue.length;
  }

  public static final void resume() {
    // The fps batch restarts, so time spent paused does not count.
    fpsStart = App.elapsedMillis();
    fpsFrames = 0;
    resumed = true;
    invalidate();
  }

  public static final void shutdown() {
    // The loop stops at its next check of running.
    running = false;
  }

  public static final boolean loadSettings() {
    Profile.readSettings();
    // With no language chosen, banks 55 and 50 load as language 0, then -1 is restored so run
    // still opens screen 25.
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
    // Advances the bar one step and paints at once; it always returns false.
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
    // Shows a full bar, then resets it for the next load.
    progress = PROGRESS_STEPS;
    paintNow(true);
    progress = 0;
    invalidate();
  }

  public static final void showLoading(String text) {
    // The text is painted synchronously and cleared right after, so only this one paint shows it.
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
    // Examples: bank 25 gives index 5, 63 gives 15 and 70 gives 22. Below 60 only multiples of 5
    // map back through bankOf.
    return bankId < 60 ? bankId / 5 : bankId - 48;
  }

  private static final int bankOf(int index) {
    return index < 12 ? index * 5 : index + 48;
  }

  // reads /t<bank>_<language>.txt, else /t<bank>.txt: ISO-8859-1 lines "<id>=<text>"
  public static final void loadBank(int bankId) {
    int index = bankIndex(bankId);
    // Banks from 80 up give indexes of 32 or more and are ignored.
    if (index < 0 || index >= 32) {
      return;
    }
    // Unloading first keeps Profile.textBytes in step with the texts held.
    unloadBank(bankId);
    byte[] data = new byte[4096];
    int size = 0;
    // The language file wins; a negative index reads as language 0, and the file without suffix is
    // the fallback.
    java.io.InputStream in = MainCanvas.class.getResourceAsStream("/t" + bankId + "_"
        + (languageIndex < 0 ? 0 : languageIndex) + ".txt");
    if (in == null) {
      in = MainCanvas.class.getResourceAsStream("/t" + bankId + ".txt");
    }
    if (in != null) {
      try {
        int n;
        // Reads until end of stream, doubling the buffer whenever it fills: 4096 bytes become
        // 8192.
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
        // A read error discards everything read, leaving an empty bank.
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
      // Example: "12=Hi" gives id 12 and text "Hi". Digits stop being read once the id reaches
      // 1024.
      while (i < end && data[i] >= '0' && data[i] <= '9' && id < 1024) {
        id = id * 10 + data[i++] - '0';
      }
      // Lines with no leading digits, no '=' after them or an id from 1024 up are skipped.
      if (i == pos || i == end || data[i] != '=' || id >= 1024) {
        continue;
      }
      text.setLength(0);
      for (i++; i < end; i++) {
        // Each byte maps to its own code point, which reads the file as ISO-8859-1.
        char c = (char) (data[i] & 0xFF);
        // "\n" in the file is a hard line break
        if (c == '\\' && i + 1 < end && data[i + 1] == 'n') {
          c = '\n';
          i++;
        }
        // Carriage returns are dropped, so CRLF files read like LF files.
        if (c != '\r') {
          text.append(c);
        }
      }
      if (id >= texts.length) {
        // Grows to id + 16 slots: id 40 in an empty table makes 56.
        String[] grown = new String[id + 16];
        System.arraycopy(texts, 0, grown, 0, texts.length);
        texts = grown;
      }
      texts[id] = text.toString();
      Profile.textBytes += text.length();
    }
    // The slot is replaced even when the file was missing, which marks the bank as loaded.
    bankTexts[index] = texts;
  }

  public static final void unloadBank(int bankId) {
    int index = bankIndex(bankId);
    // Subtracts the lengths that loadBank added to Profile.textBytes.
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
    // A bank is loaded on first use.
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
      // "%d" takes argument d. After pushValue(7), "Hit for %0" gives "Hit for 7"; an index past
      // argCount prints nothing, and '%' before a non-digit stays literal.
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
    // Bits 10 to 14 pick the bank index and the low 10 bits the id. Ref 5125 gives index 5 (bank
    // 25) and id 5.
    loadText((short) bankOf(ref >> 10 & 31), (short) (ref & 1023), out);
  }

  public static final void beginAction() {
    // Drops object references so stale arguments are neither printed nor kept alive.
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
      // The object slot is cleared so that the int shows.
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

  // reloads the loaded banks in languageIndex
  public static final void applyLanguage() {
    // Each loaded bank is read again from its language file.
    for (int i = 0; i < 32; i++) {
      if (bankTexts[i] != null) {
        loadBank(bankOf(i));
      }
    }
  }

  // drawing

  // Anchors are the engine's bits: 8 right, 16 horizontal centre, 2 bottom, 32 vertical centre.
  private static final int left(int x, int w, int anchor) {
    // Example with x 100 and w 20: anchor 8 gives 80, anchor 16 gives 90, and any other anchor
    // gives 100.
    return (anchor & 8) != 0 ? x - w : (anchor & 16) != 0 ? x - w / 2 : x;
  }

  private static final int top(int y, int h, int anchor) {
    return (anchor & 2) != 0 ? y - h : (anchor & 32) != 0 ? y - h / 2 : y;
  }

  public static final void setColor(int color) {
    if (graphics != null) {
      // Masking drops the alpha byte, so 0xFF000000 draws black.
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
    // Clips to the w by h target, then draws the whole image shifted so that (sx, sy) lands at the
    // target corner; the previous clip is restored after.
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
    // A 5 by 6 square inset (1, 2) in a 7 by 10 cell; the index must be 0 to 10.
    setColor(SYMBOL_COLORS[index]);
    fillRect(left(x, 7, anchor) + 1, top(y, 10, anchor) + 2, 5, 6);
  }

  // a small downward triangle in the given colour, centred at (x, y)
  public static final void drawMore(int color, int x, int y, int anchor) {
    setColor(color);
    // Rows 5, 3 and 1 pixels wide.
    for (int i = 0; i < 3; i++) {
      drawLine(x - 2 + i, y + i, x + 2 - i, y + i);
    }
  }

  public static final void drawFrame(int x, int y, int w, int h, byte style) {
    setColor(0);
    fillRect(x, y, w, h);
    // Style 1 is brown, any other style blue; a 12-pixel title band is ruled off.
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
      // The thumb spans first to last out of total, at least 2 pixels. With h 100, first 10, last
      // 20 and total 50 it sits 20 pixels down and is 20 high.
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

  // Sets targetX/targetY to the centre of the tile holding (x, y) when it can be entered, else to
  // the current position.
  public static final void computeTarget(int x, int y) {
    // Example: (130, 70) is tile (2, 1), so the target is (160, 96). Negative coordinates stay
    // put.
    int tx = x >> 6;
    int ty = y >> 6;
    if (x >= 0 && y >= 0 && Board.canEnter(tx, ty)) {
      targetX = (tx << 6) + 32;
      targetY = (ty << 6) + 32;
    } else {
      targetX = posX;
      targetY = posY;
    }
  }

  // A wall: outside the map or a tile the loader marked solid.
  private static boolean solid(int tx, int ty) {
    // With no level loaded, every tile counts as a wall.
    return tx < 0 || ty < 0 || tx >= 32 || ty >= 32 || Profile.tileFlags == null
        || (Profile.tileFlags[ty * 32 + tx] & 0x04) != 0;
  }

  // Back from remote mode: the player stands at (x, y) again and the body marker goes.
  public static final void leaveRemote(int x, int y) {
    // Position, target and previous are made equal, so no step is half done.
    posX = targetX = prevX = x;
    posY = targetY = prevY = y;
    GameState.inCombat = false;
    tileMode = cursorMode = 36;
    if (GameState.playerSprite != null) {
      // The body marker object gets the removed bit 0x10000.
      Profile.objectFlags[GameState.playerSprite.index] |= 0x10000;
      GameState.playerSprite = null;
    }
    resetView();
    GameState.refreshTarget();
    refocus();
  }

  // dirX/dirY: one tile along viewAngle (0 = +x, 64 = -y, 128 = -x, 192 = +y).
  public static final void updateAngle(boolean snap) {
    viewAngle &= 255;
    if (snap) {
      targetAngle = viewAngle;
      moving = false;
    }
    // Angles snap to the nearest quarter: 100 gives (132 >> 6) = 2, west, and 250 wraps to 26,
    // giving 0, east. snap also cancels a turn in progress.
    int side = ((viewAngle + 32) & 255) >> 6;
    dirX = side == 0 ? 64 : side == 2 ? -64 : 0;
    dirY = side == 1 ? -64 : side == 3 ? 64 : 0;
    invalidate();
  }

  public static final void centerView() {
    // Marks the surroundings seen and recomputes the focus after a jump.
    markSeen();
    refocus();
    invalidate();
  }

  // The stand-in view keeps no tile or object caches: these only ask for a redraw.
  public static final void refreshTiles() {
    invalidate();
  }

  public static final void clearTiles() {
    invalidate();
  }

  public static final void refreshObjects() {
    invalidate();
  }

  // Object-class bits select no extra trigger commands.
  public static final int packFlags(int value) {
    // It always returns 0.
    return 0;
  }

  // GameState.focusTile: the first named thing on the tile in front, else null.
  private static void refocus() {
    EnemyManager found = null;
    if (Profile.tileFlags != null) {
      for (EnemyManager e = Board.entitiesAt(posX + dirX, posY + dirY); e != null; e = e.next) {
        // Kinds 0 and 1 are never focused; the first match in the tile chain's order wins.
        if (e.def != null && e.def.kind > 1 && !removed(e)) {
          found = e;
          break;
        }
      }
    }
    GameState.focusTile = found;
  }

  private static boolean removed(EnemyManager e) {
    int obj = e.objectIndex();
    // Only entities with an object can count as removed.
    return obj >= 0 && obj < Profile.objectFlags.length && (Profile.objectFlags[obj] & 0x10000) != 0;
  }

  // The automap shows tiles within two of the player once they were in view.
  private static void markSeen() {
    // A 5 by 5 block clipped to the map: at tile (0, 0) it covers 3 by 3, and at (31, 31) it
    // covers 29 to 31.
    int x = Math.max(0, (posX >> 6) - 2);
    int y = Math.max(0, (posY >> 6) - 2);
    Board.reveal(x, y, Math.min(32, (posX >> 6) + 3) - x, Math.min(32, (posY >> 6) + 3) - y);
  }

  // play: keys, per-frame work and painting of the states 3, 4, 5, 7, 12, 13 and 17

  private static int seenState = -1, stateSince, animStart;
  private static boolean turning;

  // Notes when the state last changed (death and ending wait on it).
  private static void watchState() {
    // stateSince is the time of the last state change, used for the 500 ms and 2000 ms waits.
    if (state != seenState) {
      seenState = state;
      stateSince = App.currentTime;
    }
  }

  static final void playKey(int keyCode) {
    watchState();
    // Keys are ignored while a queued load or action is waiting to run.
    if (pendingLoad != 0 || pendingAction != 0) {
      return;
    }
    int action = keyAction(keyCode);
    // Arrows are -1 to -4; keypad 2, 4, 6 and 8 mirror them.
    boolean up = keyCode == -1 || keyCode == '2';
    boolean down = keyCode == -2 || keyCode == '8';
    boolean fire = keyCode == -5 || keyCode == '5' || action == 6;
    boolean soft = keyCode == -6 || keyCode == -7 || action == 5 || action == 7;
    // An open box takes every key: fire and soft keys both confirm.
    if (boxOpen) {
      boxKey(up, down, fire || soft);
      return;
    }
    int now = App.currentTime;
    switch (state) {
      // Any key leaves the map for play.
      case 5:
        setState(3);
        return;
      case 7:
        if (fire || soft) {
          closeNotice();
        }
        return;
      case 12:
        // Keys in the first 500 ms of states 12 and 13 are ignored.
        if (now - stateSince > 500) {
          InputHandler.navigateTo(21);
        }
        return;
      case 13:
        if (now - stateSince > 500) {
          InputHandler.navigateTo(1);
        }
        return;
      case 17:
        // Fire zeroes lineStartTime and back sets Board.skipping.
        if (fire) {
          Board.lineStartTime = 0;
        } else if (action == 5) {
          Board.skipping = true;
        }
        return;
      default:
        break;
    }
    if (soft) {
      // Soft keys open the screen-100 menu.
      InputHandler.navigateTo(100);
      return;
    }
    // Walking, turning and firing wait for scripts, pauses, locks, an animation and waitUntil.
    if (Board.scriptBlocked || Board.paused || Board.inputLocked || moving || now < waitUntil) {
      return;
    }
    if (up || down) {
      // Down steps backwards without turning.
      int sign = up ? 1 : -1;
      computeTarget(posX + sign * dirX, posY + sign * dirY);
      if (targetX != posX || targetY != posY) {
        moving = true;
        turning = false;
        animStart = now;
      }
    } else if (keyCode == -3 || keyCode == '4' || keyCode == -4 || keyCode == '6') {
      // Left adds 64 and right subtracts it, wrapped to 0-255: facing 0 (east), key 4 turns to 64
      // (north).
      targetAngle = (viewAngle + (keyCode == -3 || keyCode == '4' ? 64 : -64)) & 255;
      moving = true;
      turning = true;
      animStart = now;
    } else if (fire) {
      fire();
    } else if (keyCode == '1' || keyCode == '*') {
      GameState.prevCategory();
    } else if (keyCode == '3' || keyCode == '#') {
      GameState.nextCategory();
    }
  }

  // Fire: the weapon at a monster in front, remote mode, or else the use trigger of the tile ahead.
  private static void fire() {
    // The tile in front, in map units.
    int x = posX + dirX;
    int y = posY + dirY;
    boolean acted = false;
    EnemyManager monster = null;
    for (EnemyManager e = Board.entitiesAt(x, y); e != null; e = e.next) {
      // A monster counts only with an actor not marked dead (0x80, which a loud destroy sets) and
      // an object not removed.
      if (e.def != null && e.def.kind == 2 && e.ai != null && (e.ai.flags & 0x80) == 0 && !removed(e)) {
        monster = e;
        break;
      }
    }
    // Category 4 and remote mode act on the focused thing, even with a monster ahead.
    if (GameState.currentStats.category == 4 || GameState.inCombat) {
      acted = GameState.tryAct(GameState.focusTile, x, y);
    } else if (monster != null) {
      acted = GameState.tryAct(monster, x, y);
    } else if (x >= 0 && y >= 0 && x < 2048 && y < 2048) {
      if (Profile.findTrigger((y >> 6) * 32 + (x >> 6)) != -1) {
        Board.triggerTile(x >> 6, y >> 6, Board.triggerMasks[2], false);
      } else if (GameState.isTargetable(GameState.focusTile)) {
        GameState.focusTile.trigger();
      }
    }
    // Only an attempt that acted counts as a shot.
    if (acted) {
      GameState.shotsFired++;
    }
    // The target may have died or gone, so the focus is recomputed.
    refocus();
  }

  static final void updatePlay() {
    watchState();
    int now = App.currentTime;
    // Queued work runs only with no menu screen open, and it takes the whole frame.
    if (InputHandler.currentScreen == 0) {
      if (pendingAction != 0) {
        runAction();
        return;
      }
      if (pendingLoad != 0) {
        runLoad();
        return;
      }
    }
    switch (state) {
      case 3:
      case 4:
      case 5:
      case 17:
        // The board stands still while a box is open.
        if (!boxOpen) {
          Board.update();
        }
        GameState.busy = Board.scriptBlocked;
        // After 150 ms the step or turn completes in one jump.
        if (moving && now - animStart >= 150) {
          moving = false;
          if (turning) {
            viewAngle = targetAngle;
            updateAngle(false);
            markSeen();
            refocus();
          } else {
            arrive();
          }
        }
        if (waitUntil != 0 && now >= waitUntil) {
          waitUntil = 0;
        }
        if (readyCue == 2) {
          GameState.updateMode();
        }
        if (Board.needsRefresh) {
          Board.needsRefresh = false;
          centerView();
        }
        // Notices and hints start only in state 3 with no box open.
        if (state == 3 && !boxOpen) {
          showNextNotice();
          showHints();
        }
        break;
      case 12:
        // The death or ending state moves on by itself after 2000 ms.
        if (now - stateSince > 2000 && InputHandler.currentScreen == 0) {
          InputHandler.navigateTo(21);
        }
        break;
      default:
        break;
    }
    // a trigger changed the level (op 2): the summary of the finished level
    if (Board.pendingLevel != 0 && state != 12) {
      Board.pendingLevel = 0;
      // Answer -1 drops the box without resuming its script.
      closeBox(-1);
      InputHandler.navigateTo(1);
    }
  }

  // End of a step: move, count the turn, pick up, then the tile's step trigger.
  private static void arrive() {
    // prevX and prevY keep the tile just left.
    prevX = posX;
    prevY = posY;
    posX = targetX;
    posY = targetY;
    GameState.refreshTarget();
    GameState.tick();
    Board.levelTicks++;
    markSeen();
    refocus();
    if (!GameState.inCombat) {
      EnemyManager e = Board.entitiesAt(posX, posY);
      while (e != null) {
        // next is read before destroy, so the walk does not depend on e.next afterwards.
        EnemyManager next = e.next;
        if (e.def != null && e.def.kind == 6 && !removed(e)) {
          // A value of 0 or less picks up 1.
          GameState.addSlotValue(e.def.subtype, e.def.index, e.value > 0 ? e.value : 1, false);
          GameState.moveCount++;
          e.destroy(true);
        }
        e = next;
      }
    }
    Board.triggerTile(posX >> 6, posY >> 6, Board.triggerMasks[0], false);
  }

  static final void paintPlay(Graphics g) {
    setColor(0xFF000000);
    // Covers the whole canvas, undoing the viewRect translation.
    fillRect(-viewRect[0], -viewRect[1], canvasRect[2], canvasRect[3]);
    if (pendingLoad != 0 || pendingAction != 0) {
      // While queued work waits, only its text shows, centred in the play area.
      paintText(waitBank, waitId, playRect[1] + playRect[3] / 2 - 5);
      return;
    }
    switch (state) {
      case 5:
        paintMap();
        HudImages.render(1);
        break;
      case 13:
        // State 13 shows text 186 of bank 0.
        paintText((short) 0, (short) 186, playRect[1] + 10);
        break;
      case 17:
        paintView(g);
        HudImages.render(0);
        HudImages.drawPendingText();
        break;
      default:
        paintView(g);
        HudImages.render(GameState.showHud ? 3 : 1);
        // Notices show their name and then their description from bank 5.
        if (state == 7 && notice != null) {
          rows.removeAllElements();
          boxBuffer.setLength(0);
          loadText((short) 5, notice.nameRef, boxBuffer);
          addRows(boxBuffer);
          boxBuffer.setLength(0);
          loadText((short) 5, notice.descRef, boxBuffer);
          addRows(boxBuffer);
          paintRows(0, rows.size(), -1);
        }
        break;
    }
    if (boxOpen) {
      rows.removeAllElements();
      addRows(boxText);
      // Choices show every row with the cursor on the chosen answer's row; plain text shows
      // BOX_ROWS rows from boxLine.
      int first = boxChoices > 0 ? 0 : boxLine;
      paintRows(first, boxChoices > 0 ? rows.size() : BOX_ROWS, boxChoices > 0 ? rows.size() - boxChoices + boxCursor : -1);
    }
  }

  // Centred lines of a text over the view, from y down.
  private static void paintText(short bank, short id, int y) {
    boxBuffer.setLength(0);
    loadText(bank, id, boxBuffer);
    rows.removeAllElements();
    addRows(boxBuffer);
    for (int i = 0; i < rows.size(); i++) {
      drawString((String) rows.elementAt(i), centerX, y + 10 * i, 16);
    }
  }

  // A plain stand-in for the first-person view renderer: the tiles ahead of the player drawn as
  // nested rectangles from the level data (walls, side walls, doors, objects and entities as
  // boxes, a monster's health) on the level's ceiling and floor colours, and the facing.
  private static void paintView(Graphics g) {
    // Depths 3 to 0 are drawn far first, so nearer tiles cover farther ones. For a 176-wide area
    // the near half-width nw is 44, 29 and 22 at depths 1 to 3, and the shade 0xC0 - 0x28k darkens
    // with distance.
    int vx = playRect[0] + shakeOffset();
    int vy = playRect[1];
    int vw = playRect[2];
    int vh = playRect[3];
    int cx = vx + vw / 2;
    int cy = vy + vh / 2;
    setColor(Profile.lightColor);
    fillRect(vx, vy, vw, vh / 2);
    setColor(Profile.backgroundColor);
    fillRect(vx, cy, vw, vh - vh / 2);
    if (Profile.tileFlags == null) {
      return;
    }
    int tx = posX >> 6;
    int ty = posY >> 6;
    int fx = dirX >> 6;
    int fy = dirY >> 6;
    for (int k = 3; k >= 0; k--) {
      int x = tx + fx * k;
      int y = ty + fy * k;
      int nw = vw / 2 / (k + 1);
      int nh = vh / 2 / (k + 1);
      int fw = vw / 2 / (k + 2);
      int fh = vh / 2 / (k + 2);
      int shade = 0xC0 - 0x28 * k;
      // A wall fills its near face; the player's own tile (k 0) is never drawn as one.
      if (k > 0 && solid(x, y)) {
        setColor(shade << 16 | shade << 8 | shade * 3 / 4);
        fillRect(cx - nw, cy - nh, 2 * nw, 2 * nh);
        setColor(0);
        drawRect(cx - nw, cy - nh, 2 * nw, 2 * nh);
        for (EnemyManager e = Board.entitiesAt(x << 6, y << 6); e != null; e = e.next) {
          if (e.def != null && e.def.kind == 12 && !removed(e)) {
            // Kind-12 entities on a wall tile appear as a light box on it.
            drawThing(cx - nw / 3, cy - nh / 3, 2 * nw / 3, nh / 2, 0xC0C0C0, null);  // a sign on the wall
          }
        }
        continue;
      }
      for (int side = -1; side <= 1; side += 2) {
        // Left and right neighbours relative to the facing. Facing east (fx 1, fy 0), side -1
        // checks (x, y - 1) to the north, drawn on the left.
        if (solid(x - side * fy, y + side * fx)) {
          int[] px = {cx + side * nw, cx + side * fw, cx + side * fw, cx + side * nw};
          int[] py = {cy - nh, cy - fh, cy + fh, cy + nh};
          setColor(shade * 3 / 4 << 16 | shade * 3 / 4 << 8 | shade / 2);
          g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
          g.fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
          setColor(0);
          g.drawLine(px[0], py[0], px[1], py[1]);
          g.drawLine(px[3], py[3], px[2], py[2]);
        }
      }
      // The player's tile draws only its side walls.
      if (k == 0) {
        continue;
      }
      int n = 0;
      int bw = fw;
      int bh = fh * 3 / 2;
      int bottom = cy + (nh + fh) / 2;
      // Objects with no entity (objEntity -1) and not removed appear as grey boxes, each a third
      // of a box further right.
      for (int obj = 0; obj < Profile.objectCount; obj++) {
        if ((Profile.objectFlags[obj] & 0x10000) == 0 && Profile.objectData[Profile.objEntity + obj] == -1
            && Profile.objectData[Profile.objX + obj] >> 6 == x && Profile.objectData[Profile.objY + obj] >> 6 == y) {
          drawThing(cx - bw / 2 + n++ * bw / 3, bottom - bh, bw, bh, 0x707070, null);
        }
      }
      for (EnemyManager e = Board.entitiesAt(x << 6, y << 6); e != null; e = e.next) {
        // Entity slots 1 and 2 are never drawn.
        if (e.def == null || e == Board.entities[1] || e == Board.entities[2] || removed(e)) {
          continue;
        }
        if (e.def.kind == 14) {
          // a door fills the tile's front; open ones show only the frame
          setColor(0x805020);
          // A door is solid when the tile's low two flag bits are set or its subtype is 2;
          // otherwise only its frame shows.
          if ((Profile.tileFlags[y * 32 + x] & 3) != 0 || e.def.subtype == 2) {
            fillRect(cx - fw, cy - fh, 2 * fw, nh + fh);
          }
          drawRect(cx - fw, cy - fh, 2 * fw, nh + fh);
          continue;
        }
        int kind = e.def.kind;
        // The colour is chosen by kind, and only kind 2 carries a health bar.
        int color = kind == 2 ? 0xC03030 : kind == 3 ? 0x30A0C0 : kind == 6 ? 0xE0C040 : kind == 7 ? 0x906030
            : kind == 9 ? 0x604040 : kind == 12 ? 0xC0C0C0 : 0x8040C0;
        drawThing(cx - bw / 2 + n++ * bw / 3, bottom - bh, bw, bh, color, kind == 2 ? e.ai : null);
      }
    }
    // The compass letter uses the same quarter rounding as updateAngle.
    int side = ((viewAngle + 32) & 255) >> 6;
    drawString(side == 0 ? "E" : side == 1 ? "N" : side == 2 ? "W" : "S", vx + vw - 3, vy + 2, 8);
  }

  // One box of the view; a monster's box carries its health bar and number.
  private static void drawThing(int x, int y, int w, int h, int color, Sprite ai) {
    setColor(color);
    fillRect(x, y, w, h);
    setColor(0);
    drawRect(x, y, w, h);
    // Green over red in proportion: 6 of 20 health on a 30-pixel box gives 9 pixels of green.
    if (ai != null && ai.stats != null && ai.stats.max > 0) {
      setColor(0xFF0000);
      fillRect(x, y - 4, w, 3);
      setColor(0x00FF00);
      fillRect(x, y - 4, w * ai.stats.current / ai.stats.max, 3);
      drawString(Integer.toString(ai.stats.current), x + w / 2, y + h / 2 - 5, 16);
    }
  }

  // The automap of state 5: seen tiles (all with GameState.showAllMap), grid lines on request.
  private static void paintMap() {
    // Cells are at least 2 pixels. A 176 by 145 area gives 145 / 32 = 4 pixels.
    int cell = Math.max(2, Math.min(playRect[2], playRect[3]) / 32);
    int ox = playRect[0] + (playRect[2] - 32 * cell) / 2;
    int oy = playRect[1] + (playRect[3] - 32 * cell) / 2;
    for (int i = 0; i < 1024 && Profile.tileFlags != null; i++) {
      // Only tiles with the 0x40 bit are drawn. Solid tiles are grey, those with low bits set
      // brown, 0x10 tiles blue, the rest dark.
      if (GameState.showAllMap || (Profile.tileFlags[i] & 0x40) != 0) {
        int f = Profile.tileFlags[i];
        setColor((f & 0x04) != 0 ? 0x909090 : (f & 3) != 0 ? 0x805020 : (f & 0x10) != 0 ? 0x204880 : 0x282828);
        fillRect(ox + (i & 31) * cell, oy + (i >> 5) * cell, cell, cell);
      }
    }
    if (Board.showGrid) {
      setColor(0x404040);
      for (int i = 0; i <= 32; i++) {
        drawLine(ox + i * cell, oy, ox + i * cell, oy + 32 * cell);
        drawLine(ox, oy + i * cell, ox + 32 * cell, oy + i * cell);
      }
    }
    int x = ox + (posX >> 6) * cell;
    int y = oy + (posY >> 6) * cell;
    setColor(0xFF2020);
    fillRect(x, y, cell, cell);
    setColor(0xFFFF00);
    // The facing dot sits half a cell from the centre: cell 4 and dirX 64 give +2.
    fillRect(x + cell / 2 + dirX * cell / 128, y + cell / 2 + dirY * cell / 128, 1, 1);
  }

  // dialogues and game flow

  private static final int BOX_ROWS = 4;
  /**
   * The box's rows are rebuilt from boxText on every paint and key; boxChoices counts answer rows,
   * boxLine is the first row shown and boxSlot names the script for a choice.
   */
  static boolean boxOpen;
  private static ScriptContext boxOwner;
  private static int boxMode, boxCursor, boxSlot, boxLine;
  static int boxChoices;
  private static final StringBuffer boxText = new StringBuffer(), boxBuffer = new StringBuffer(),
      rowBuffer = new StringBuffer();
  private static final java.util.Vector rows = new java.util.Vector(), notices = new java.util.Vector();
  private static Event notice;
  /**
   * A queue of up to 32 hint ids; further ones are dropped.
   */
  private static final int[] hints = new int[32];
  private static int hintCount;

  // Opens the box over the view; choices > 0 makes the text's lines after the first the answers.
  private static void openBox(ScriptContext owner, StringBuffer text, int mode, int choiceSlot) {
    // Every open replaces any box that was showing and restarts its paging and cursor.
    boxOpen = true;
    boxOwner = owner;
    boxMode = mode;
    boxSlot = choiceSlot;
    boxLine = 0;
    boxCursor = 0;
    boxChoices = 0;
    boxText.setLength(0);
    if (choiceSlot >= 0) {
      // question wrapped, then one row per answer
      String all = text.toString();
      // Example: "Go?\nYes\nNo" becomes "Go?|Yes|No" with 2 choices; only the question is wrapped.
      int cut = all.indexOf('\n');
      rowBuffer.setLength(0);
      rowBuffer.append(cut < 0 ? all : all.substring(0, cut));
      MathUtil.wrapText(rowBuffer, boxWidth(), boxText);
      while (cut >= 0) {
        int next = all.indexOf('\n', cut + 1);
        boxText.append('|').append(next < 0 ? all.substring(cut + 1) : all.substring(cut + 1, next));
        boxChoices++;
        cut = next;
      }
    } else {
      MathUtil.wrapText(text, boxWidth(), boxText);
    }
    invalidate();
  }

  private static int boxWidth() {
    // Falls back to the play width when init has not set textWidth.
    return textWidth > 0 ? textWidth : (playRect[2] - 16) / 6;
  }

  // Splits a wrapped text ('|' or '\n' breaks) into rows.
  private static void addRows(StringBuffer text) {
    rowBuffer.setLength(0);
    // boxText is already wrapped; other texts are wrapped into rowBuffer first.
    if (text != boxText) {
      MathUtil.wrapText(text, boxWidth(), rowBuffer);
      text = rowBuffer;
    }
    int start = 0;
    // Running to length inclusive adds the last piece, even an empty one.
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == '|' || text.charAt(i) == '\n') {
        char[] part = new char[i - start];
        text.getChars(start, i, part, 0);
        rows.addElement(new String(part));
        start = i + 1;
      }
    }
  }

  // Draws rows [first, first + count) in a box at the bottom of the view, a cursor at row cursor.
  private static void paintRows(int first, int count, int cursor) {
    // The box grows with the rows shown, 10 pixels each plus 6: four rows make 46.
    int last = Math.min(rows.size(), first + count);
    int h = 10 * (last - first) + 6;
    int x = playRect[0] + 4;
    int w = playRect[2] - 8;
    int y = playRect[1] + playRect[3] - h - 2;
    setColor(0xFF000000);
    fillRect(x, y, w, h);
    setColor(0xFFAAAAAA);
    drawRect(x, y, w, h);
    for (int i = first; i < last; i++) {
      // Answer rows are indented 10 pixels when a cursor is shown.
      int indent = cursor >= 0 && i >= rows.size() - boxChoices ? 10 : 0;
      if (i == cursor) {
        drawString(">", x + 3, y + 3 + 10 * (i - first), 0);
      }
      drawString((String) rows.elementAt(i), x + 4 + indent, y + 3 + 10 * (i - first), 0);
    }
    // The marker shows that rows remain below.
    if (last < rows.size()) {
      drawMore(markColor, x + w - 8, y + h - 4, 16);
    }
  }

  // Keys while the box is open: up/down move the answer, confirm pages on or answers.
  private static void boxKey(boolean up, boolean down, boolean confirm) {
    if (boxChoices > 0) {
      if (up || down) {
        // The cursor wraps: 3 choices, cursor 0 and up give (0 + 2) % 3 = 2.
        boxCursor = (boxCursor + (up ? boxChoices - 1 : 1)) % boxChoices;
        invalidate();
      } else if (confirm) {
        // Answers are 1-based when handed to the script.
        closeBox(boxCursor + 1);
      }
      return;
    }
    if (!confirm) {
      return;
    }
    rows.removeAllElements();
    addRows(boxText);
    // Confirm pages on 4 rows at a time; on the last page it closes with answer 0.
    if (boxLine + BOX_ROWS < rows.size()) {
      boxLine += BOX_ROWS;
      invalidate();
    } else {
      closeBox(0);
    }
  }

  // Closes the box and hands back to its script: a choice ORs 0x10000 << answer (1-based) into the
  // waiting frame's mask; a -1 wait is left to the script tick; answer -1 only drops the box.
  private static void closeBox(int answer) {
    if (!boxOpen) {
      return;
    }
    // The owner and the choice flag are read before boxChoices is cleared.
    ScriptContext owner = boxChoices > 0 ? Board.scripts[boxSlot] : boxOwner;
    boolean choice = boxChoices > 0;
    boxOpen = false;
    boxOwner = null;
    boxChoices = 0;
    invalidate();
    // A dropped box leaves Board.scriptBlocked as it was.
    if (answer < 0) {
      return;
    }
    Board.scriptBlocked = false;
    // Leaving GameState.paused restores the category kept in lastCategory.
    if (GameState.paused) {
      GameState.paused = false;
      GameState.setCategory(GameState.lastCategory);
    }
    // Only a script with a frame waiting (depth > 0) resumes, and a plain box resumes it only when
    // it has no timed wait. Answer 2 ORs 0x40000 into the top frame's slot.
    if (owner != null && owner.depth > 0 && (choice || owner.waitUntil == 0)) {
      if (choice) {
        owner.stack[8 + owner.depth - 1] |= 0x10000 << answer;
      }
      owner.resume();
    }
    // Queued hints may open now that the box is gone.
    showHints();
  }

  public static final void openDialog(ScriptContext owner, short bank, short id, int mode, int option, boolean scripted) {
    boxBuffer.setLength(0);
    // openBox wraps the text into boxText, so boxBuffer is free for reuse afterwards.
    loadText(bank, id, boxBuffer);
    openBox(owner, boxBuffer, mode, -1);
  }

  public static final void openGlobalDialog(ScriptContext owner, short bank, short id, int mode, int option, boolean scripted) {
    openDialog(owner, bank, id, mode, option, scripted);
  }

  public static final void showChoice(short bank, short id, byte slot) {
    boxBuffer.setLength(0);
    loadText(bank, id, boxBuffer);
    // Mode 2 with the script slot that receives the answer.
    openBox(null, boxBuffer, 2, slot);
  }

  public static final void showMessage(ScriptContext owner, StringBuffer text, int mode, int option) {
    openBox(owner, text, mode, -1);
  }

  // (null, null) drops an open hint popup; a text opens one.
  public static final void setPopup(Object text, Object b) {
    if (text == null) {
      // Mode -1 marks hint popups, and only those close this way.
      if (boxOpen && boxMode == -1) {
        closeBox(-1);
      }
    } else {
      boxBuffer.setLength(0);
      boxBuffer.append(text);
      openBox(null, boxBuffer, -1, -1);
    }
  }

  // First-time notice of a new thing: shown in state 7 from play, else kept until play resumes.
  public static final void postEvent(Event event) {
    if (event != null) {
      // Notices queue first in, first out; one shows at once only under showNextNotice's
      // conditions.
      notices.addElement(event);
      showNextNotice();
    }
  }

  private static void showNextNotice() {
    // A notice starts only in plain play with no box, no current notice and no queued work.
    if (state == 3 && !boxOpen && notice == null && !notices.isEmpty() && pendingLoad == 0 && pendingAction == 0) {
      notice = (Event) notices.elementAt(0);
      notices.removeElementAt(0);
      setState(7);
      invalidate();
    }
  }

  private static void closeNotice() {
    notice = null;
    setState(3);
    invalidate();
    // The next queued notice follows directly.
    showNextNotice();
  }

  // Hint popups: queued ids, each shown once as a box with text 0:(200 + id) when it has one.
  public static final void queueHint(int value) {
    if (hintCount < hints.length) {
      hints[hintCount++] = value;
    }
  }

  public static final void showHints() {
    while (hintCount > 0 && !boxOpen && state == 3) {
      int id = hints[0];
      // openBox sets boxOpen, so at most one hint opens per call; an id without text (id 5 reads
      // text 0:205) is discarded.
      System.arraycopy(hints, 1, hints, 0, --hintCount);
      boxBuffer.setLength(0);
      loadText((short) 0, (short) (200 + id), boxBuffer);
      if (boxBuffer.length() > 0) {
        openBox(null, boxBuffer, -1, -1);
      }
    }
  }

  // Drops boxes, notices, hints and animations of the game in progress.
  private static void closeAll() {
    // Boxes close without resuming their scripts.
    boxOpen = false;
    boxOwner = null;
    boxChoices = 0;
    notice = null;
    notices.removeAllElements();
    hintCount = 0;
    moving = false;
    waitUntil = 0;
  }

  private static int pendingAction, pendingLoad;
  private static short waitBank, waitId;

  public static final void queueAction(int action, short bank, short id) {
    // A later request overwrites an earlier one that has not run yet.
    pendingAction = action;
    waitBank = bank;
    waitId = id;
  }

  public static final void queueLoad(int level, short bank, short id, boolean flag) {
    pendingLoad = level;
    waitBank = bank;
    waitId = id;
  }

  // Shows the wait text at once, as the action blocks the loop.
  private static void showWait() {
    sharedBuffer.setLength(0);
    // Painted at once, since the work that follows blocks the loop.
    loadText(waitBank, waitId, sharedBuffer);
    showLoading(sharedBuffer.toString());
  }

  // A queued menu action, once the menu has closed: 7 save and quit, 131 save, 259 back after a
  // death (the last save, else the checkpoint); others do nothing.
  private static void runAction() {
    int action = pendingAction;
    showWait();
    // Cleared before the work, so a load it starts is not taken for another action.
    pendingAction = 0;
    if (action == 7) {
      Board.save(false);
      endGame(false, false);
      InputHandler.navigateTo(3);
    } else if (action == 131) {
      Board.save(false);
    } else if (action == 259) {
      // With a save, action 259 reloads the current level through runLoad.
      if (Board.saveExists()) {
        pendingLoad = currentLevel();
        runLoad();
      } else {
        // Without a save, the checkpoint position and facing come back with full health and the
        // saved counters.
        posX = checkpointX;
        posY = checkpointY;
        viewAngle = checkpointDirection;
        resetSession(true);
        GameState.restoreCounters();
        setState(3);
      }
    }
  }

  // A queued load: the saved game when the save is of this level, else the level from its start.
  private static void runLoad() {
    int level = pendingLoad;
    showWait();
    pendingLoad = 0;
    // The save is used only when it belongs to this level and restores; otherwise the level starts
    // over from entry 0.
    if (Board.saveExists() && level == currentLevel()) {
      loadLevel(level, true);
      if (Board.loadSave()) {
        startPlay();
        return;
      }
    }
    Board.spawnPoint = 0;
    loadLevel(level, false);
  }

  // Starts level `level`: afresh (GameState.startLevel) or carrying the player over (carryOver).
  // LevelLoader.loadStage resets scripts and control flags, swaps the level banks, reads the level
  // and puts the player at Board.spawnPoint.
  public static final void loadLevel(int level, boolean carryOver) {
    if (!carryOver) {
      GameState.startLevel(level);
      GameState.lastClock = App.currentTime;
    }
    // Boxes, notices, hints and animations of the old level are dropped before the new one loads.
    closeAll();
    GameState.inCombat = false;
    GameState.playerSprite = null;
    tileMode = cursorMode = 36;
    LevelLoader.loadStage(level);
    // The checkpoint becomes the entry just used.
    stage = checkpoint = level;
    checkpointX = posX;
    checkpointY = posY;
    checkpointDirection = viewAngle;
    GameState.saveCounters();
    // One bit per level started: level 3 sets 0x4.
    GameState.stateBits |= 1 << (level - 1);
    Board.levelStart = App.currentTime;
    Board.levelTime = 0;
    levelSkill = Board.skill;
    GameState.startTurn();
    GameState.eventsEnabled = true;
    GameState.showHud = true;
    GameState.hudFlags = 1;
    startPlay();
  }

  // The view after a level start or a restored save.
  private static void startPlay() {
    markSeen();
    // Focus and seen tiles follow the entry position before play resumes in state 3.
    refocus();
    GameStage.stop();
    inGame = true;
    setState(3);
    invalidate();
  }

  public static final int currentLevel() {
    // A saved game's level takes precedence over the current stage.
    return Board.savedLevel() != 0 ? Board.savedLevel() : stage;
  }

  public static final void endGame(boolean a, boolean b) {
    closeAll();
    pendingLoad = pendingAction = 0;
    // Every script is reset so that nothing runs into the menus.
    for (int i = 0; i < Board.scripts.length; i++) {
      if (Board.scripts[i] != null) {
        Board.scripts[i].resetAll();
      }
    }
    Board.scriptBlocked = Board.paused = Board.inputLocked = false;
    GameState.inCombat = false;
    GameState.focusTile = null;
    GameState.showHud = false;
    // The level and log banks are freed only when a level had loaded them.
    if (textBank != 0) {
      unloadBank(textBank);
      unloadBank(logBank);
      textBank = logBank = 0;
    }
    stage = 0;
    inGame = false;
    // Assets are reloaded if they were freed.
    if (backgroundImage == null) {
      App.loadInitialAssets();
    }
    InputHandler.defaultBackground = backgroundImage;
  }

  public static final void prepareNewGame() {
    closeAll();
    pendingLoad = pendingAction = 0;
    gameFinished = false;
    scriptFlag = false;
    // Clears the locks and skip flag that a finished game may have left set.
    Board.scriptBlocked = Board.paused = Board.skipping = Board.inputLocked = false;
  }

  // Back at the checkpoint after a death: full health, no remote mode, no messages.
  public static final void resetSession(boolean flag) {
    closeAll();
    // A death in remote mode returns the view to the current position.
    if (GameState.inCombat) {
      leaveRemote(posX, posY);
    }
    targetX = prevX = posX;
    targetY = prevY = posY;
    updateAngle(true);
    // Health is restored to its maximum.
    GameState.currentStats.setValue(GameState.currentStats.max);
    HudImages.messageCount = 0;
    HudImages.clearLines();
    Board.scriptBlocked = Board.paused = false;
    GameState.refreshTarget();
    markSeen();
    refocus();
  }

  // checkpoint: the level whose checkpointX/Y/Direction are valid, 0 none
  public static final void clearCheckpoint() {
    // 0 means no checkpoint; the stored position and facing are zeroed with it.
    checkpoint = 0;
    checkpointX = checkpointY = checkpointDirection = 0;
    resumeBuffer.setLength(0);
  }

  // the view shake of playEffect; the play painter offsets the view by shakeOffset()
  static int shakeUntil, shakeAmount;

  public static final void playEffect(int shakeMs, int amplitude, int vibrateMs) {
    if (shakeMs > 0) {
      // A new shake replaces any running one.
      shakeUntil = App.currentTime + shakeMs;
      shakeAmount = amplitude;
    }
    // Vibration needs sound enabled.
    if (soundEnabled && vibrateMs > 0) {
      App.display.vibrate(vibrateMs);
    }
  }

  static final int shakeOffset() {
    if (App.currentTime >= shakeUntil) {
      return 0;
    }
    // The offset flips every 50 ms: amount 3 gives +3, then -3.
    return (App.currentTime / 50 & 1) == 0 ? shakeAmount : -shakeAmount;
  }

  public static final void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  public static final void setFlag(int flag, boolean on) {
  }

  public static final void showMenu(boolean flag) {
    // Only false opens screen 0.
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
      // Arrows map -1 to -4 onto 1 to 4: -3 gives 3.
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
