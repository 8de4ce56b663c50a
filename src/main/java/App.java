/*
 * Runs the MIDlet lifecycle for the game. On the first startApp it sets up the runtime, random
 * generator, display and static data tables, measures the environment and hands control to a
 * MainCanvas; later startApp calls only resume. Pause and destroy mark MainCanvas suspended under
 * its lock before pausing or saving the stage. runChecks and runLoadSequence run start-up steps in
 * a fixed order and return false at the first step that fails, sending exceptions to showError,
 * which shows one alert and blocks its thread. Images come from packed files through an index that
 * loadIndex opens, loadImage reads in ascending order and releaseIndex drops, with memory helpers
 * that force a collection before measuring.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet {

  public static App app;
  public static GameStage gameStage;

  /**
   * The static Random generator, used to generate lots of random numbers
   * throughout the program.
   */
  private static Random random;

  private static Runtime runtime;
  private static Class appClass;
  public static Display display;
  public static MainCanvas canvas;

  /**
   * Set true at the end of the first startApp, and later startApp calls resume the canvas only
   * when it is set; checkEnvironment may clear it before that point.
   */
  private static boolean freshInstall = false;

  private static long startTime = 0;

  public static int lowMemoryCount = 0;

  public static int initialMemUsed = 0;

  /**
   * The elapsed time in milliseconds when a load sequence was started.
   */
  public static int currentTime = 0;

  /**
   * The length of time, in milliseconds, taken by the environment checks.
   */
  public static int loadTimeMs = 0;

  /**
   * Free memory at the start of a load step; reduced by the free memory at
   * its end to give the amount used.
   */
  public static int freeMemAtStep;

  /**
   * Free memory before loadInitialAssets minus free memory after it, which is the number of bytes
   * those images took.
   */
  public static int memDelta = 0;

  /**
   * An approximation of the amount of memory used at the start of execution
   * of this program.
   */
  public static long memoryAtStart;

  /**
   * Set by the first showError so that later errors return at once instead of replacing the alert.
   */
  private static boolean errorShown = false;

  /**
   * Image index from loadIndex, holding three ints per image (group, offset, length); it is null
   * after releaseIndex.
   */
  private static int[] indexTable;
  /**
   * Shared 4096-byte read buffer for loadImage, so every packed image must fit in it.
   */
  private static byte[] streamBuffer;
  /**
   * The group whose pack file is open in currentStream and the last image read from it, both -1
   * until the first loadImage; together they let loadImage skip forward instead of reopening the
   * file.
   */
  private static int currentGroup;
  private static int currentImageIndex;
  private static InputStream currentStream;

  public static byte[] byteTableA;
  public static byte[] byteTableB;
  public static byte[] byteTableC;
  public static byte[] byteTableD;
  public static byte[] byteTableE;
  public static byte[] byteTableF;
  public static byte[] byteTableG;
  public static byte[] byteTableH;

  public static short[] shortTableA;
  public static short[] shortTableB;
  public static short[] shortTableC;
  public static short[] shortTableD;
  public static short[] shortTableE;
  public static short[] shortTableF;
  public static short[] shortTableG;
  public static short[] shortTableH;
  public static short[] shortTableI;
  public static int[] intTableA;

  /**
   * Caches the Class looked up in checkEnvironment so that the lookup is done only once.
   */
  public static Class screenBounds;

  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#startApp()
   */
  public final void startApp() throws MIDletStateChangeException {
    // The canvas is null only before the first start, so this branch does the one-time setup. Its
    // order matters: memoryUsed needs runtime, checkEnvironment vibrates through display, and
    // showError needs display to show its alert.
    if (canvas == null) {
      app = this;
      appClass = getClass();
      runtime = Runtime.getRuntime();
      App.memoryAtStart = memoryUsed();
      startTime = System.currentTimeMillis();
      random = new Random();
      display = Display.getDisplay(this);
      loadData();

      checkEnvironment();

      canvas = new MainCanvas(this);
      display.setCurrent(canvas);
      canvas.init();

      freshInstall = true;
      return;
    }
    // Later starts follow pauseApp. The suspended flag is cleared under the same lock the pause
    // path uses, and a stage left active while not in game is resumed.
    synchronized (MainCanvas.lock) {
      MainCanvas.suspended = false;
    }
    if (GameStage.active && !MainCanvas.inGame) {
      GameStage.resumeStage();
    }
    // freshInstall is true after the first start completes, so this resumes the canvas on every
    // later start.
    if (freshInstall) {
      MainCanvas.resume();
    }
  }

  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#pauseApp()
   */
  public final void pauseApp() {
    // Marks the canvas suspended under its lock, then pauses and saves the stage.
    synchronized (MainCanvas.lock) {
      MainCanvas.suspended = true;
    }
    GameStage.pauseStage();
    GameStage.saveStage();
  }

  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
   */
  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // Unlike pauseApp, the stage is paused but not saved here; the board is reset and settings are
    // written before the canvas shuts down.
    synchronized (MainCanvas.lock) {
      MainCanvas.suspended = true;
    }
    GameStage.pauseStage();
    Board.reset();
    Profile.writeSettings();
    MainCanvas.shutdown();
  }

  /**
   * Requests a collection and then sleeps 10 ms to give the collector time to run; an interrupt
   * just ends the sleep early.
   */
  public static final void collectGarbage() {
    System.gc();
    try {
      Thread.sleep(10);
    }
    catch (InterruptedException ex) {
    }
  }

  /**
   * Returns false as soon as loading settings, menus or input fails. An exception goes to
   * showError, which blocks on its first call, so true is returned only after every step passes or
   * when an error was already shown.
   */
  public final boolean runChecks() {
    elapsedMillis();
    try {
      boolean pause;
      // Records when this sequence started and how much memory was free at that point.
      currentTime = elapsedMillis();
      freeMemAtStep = freeMemory();

      Board.update();

      if (!MainCanvas.loadSettings()) {
        return false;
      }
      // The assignment keeps the splash flag so the extra event pump after the menus uses the same
      // value; when it is set, events are pumped and the thread waits 2000 ms before the menus
      // load.
      if (pause = MainCanvas.splashPause) {
        MainCanvas.pumpEvents();
        try {
          Thread.sleep(2000);
        }
        catch (Exception ex) {
        }
      }

      if (!MenuController.loadMenus()) {
        return false;
      }

      if (pause) {
        MainCanvas.pumpEvents();
      }

      if (!InputHandler.reset()) {
        return false;
      }
    }
    catch (Exception ex1) {
      showError(ex1, 57);
    }
    elapsedMillis();
    return true;
  }

  /**
   * Initialises the game subsystems in a fixed order, pumping canvas events between steps, and
   * returns false at the first init that fails; GameStage is constructed before GameStage.init
   * runs.
   */
  public final boolean runLoadSequence() {
    elapsedMillis();
    try {
      currentTime = elapsedMillis();
      freeMemAtStep = freeMemory();

      MainCanvas.pumpEvents();

      MainCanvas.pumpEvents();
      if (!Profile.init()) {
        return false;
      }

      MainCanvas.pumpEvents();

      if (!GameState.clearBattle()) {
        return false;
      }

      MainCanvas.pumpEvents();
      gameStage = new GameStage();
      if (!GameStage.init()) {
        return false;
      }

      MainCanvas.pumpEvents();
      if (!EventFactory.init()) {
        return false;
      }

      MainCanvas.pumpEvents();
      if (!Board.init()) {
        return false;
      }

      MainCanvas.pumpEvents();
      EffectsRenderer.init();

      MainCanvas.pumpEvents();
      if (!LevelLoader.init()) {
        return false;
      }

      // calculate how much memory this used
      freeMemAtStep -= freeMemory();

      try {
        Thread.sleep(1);
      }
      catch (InterruptedException ex) {
      }
      // After the caches are cleared, events are pumped in a loop with 1 ms sleeps for as long as
      // pumpEvents returns true, and only then is the progress display finished.
      MainCanvas.clearCaches();
      while (MainCanvas.pumpEvents()) {
        try {
          Thread.sleep(1);
        }
        catch (InterruptedException ex) {
        }
      }

      MainCanvas.finishProgress(true, false);

    }
    catch (Exception ex1) {
      showError(ex1, 57);
    }
    elapsedMillis();
    return true;
  }

  /**
   * An exception handler, since we can't have the program just throwing
   * exceptions.  The first call shows an error alert and then blocks the
   * calling thread forever; later calls return at once.
   * @param t Throwable
   * @param errorId int
   */
  public static final void showError(Throwable t, int errorId) {
    if (errorShown) {
      return;
    }
    errorShown = true;
    // The message is built in the shared MainCanvas.messageBuffer, which is cleared first, from
    // text loaded after the error id is pushed; the throwable's toString is appended in
    // parentheses when one is given.
    MainCanvas.messageBuffer.setLength(0);
    MainCanvas.beginAction();
    MainCanvas.pushValue(errorId);
    MainCanvas.loadText( (short) 55, (short) 9, MainCanvas.messageBuffer);
    MathUtil.finishText(MainCanvas.messageBuffer);
    if (t != null) {
      MainCanvas.messageBuffer.append(" (");
      MainCanvas.messageBuffer.append(t.toString());
      MainCanvas.messageBuffer.append(")");
    }
    Alert alert = new Alert("Error " + errorId + "!");
    alert.setType(AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    alert.setString(MainCanvas.messageBuffer.toString());

    display.setCurrent(alert);

    // The calling thread never returns from here: it sleeps in 5 s steps forever and ignores
    // interrupts.
    while (true) {
      try {
        Thread.sleep(5000);
      }
      catch (Exception ex) {
      }
    }
  }

  public static final void showErrorCode(int errorId) {
    showError(null, errorId);
  }

  /**
   * Settings are written before notifyDestroyed because the platform does not call destroyApp when
   * the MIDlet ends itself this way.
   */
  public final void quit() {
    Profile.writeSettings();
    notifyDestroyed();
  }

  /**
   * Reads the index of the packed image files and prepares the shared
   * buffer used by loadImage.
   */
  public static final void loadIndex() {
    // Must run before loadImage. It resets the group and image cursors to -1 so that the first
    // loadImage opens a stream, and it allocates the buffer that every image is read into.
    try {
      indexTable = DataReader.readIndex("/images.idx");
      currentImageIndex = -1;
      currentGroup = -1;
      currentStream = null;
      streamBuffer = new byte[4096];
    }
    catch (Throwable ex) {
      showError(ex, 56);
    }
  }

  /**
   * After done loading images from a batch, call this to drop extra stuff
   * to reduce memory usage.
   */
  public static final void releaseIndex() {
    // Closes the open pack stream and drops the index and buffer, so loadImage cannot be used
    // again until loadIndex runs.
    indexTable = null;
    try {
      if (currentStream != null) {
        currentStream.close();
      }
    }
    catch (Exception ex) {
    }
    currentStream = null;
    streamBuffer = null;
    System.gc();
  }

  /**
   * Wrapper around Class.getResourceAsStream.
   * @param fileName String
   * @return A resource at the specified path, or null if one is not found.
   */
  public static final InputStream openResource(String fileName) {
    InputStream stream;
    stream = appClass.getResourceAsStream(fileName);
    return stream;
  }

  /**
   * Loads an image from the packed image files.  Images of the same file
   * must be requested in ascending order, since the open stream is only
   * skipped forward.
   * @param imageIndex the image index to load.
   * @return Image
   */
  public static final Image loadImage(int imageIndex) {
    InputStream imageStream;
    Image image = null;
    try {
      // Each image's entries start at imageIndex * 3 in the index; for example, image 2 reads
      // entries 6, 7 and 8.
      int imageSize = indexTable[imageIndex * 3 + 2];
      // Switching groups closes the old stream, opens images<group>.bin and skips from the start
      // of that file straight to the image's offset.
      if (currentGroup != indexTable[imageIndex * 3]) {
        currentGroup = indexTable[imageIndex * 3];
        currentImageIndex = imageIndex;
        if (currentStream != null) {
          currentStream.close();
        }
        imageStream = openResource("images" +
                                         currentGroup + ".bin");
        currentStream = imageStream;
        DataReader.skipBytes(imageStream, indexTable[imageIndex * 3 + 1]);
      }
      else {
        imageStream = currentStream;
        // Within the same group the stream sits just past the last image read, so only the gap is
        // skipped. With the last image at offset 100 and length 50, the next image at offset 200
        // skips 200 - 100 - 50 = 50 bytes.
        DataReader.skipBytes(imageStream, indexTable[imageIndex * 3 + 1] - indexTable[currentImageIndex * 3 + 1] -
                    indexTable[currentImageIndex * 3 + 2]);
        currentImageIndex = imageIndex;
      }
      // The whole image is read into the shared buffer and decoded from there, so imageSize must
      // not exceed its 4096 bytes; a collection runs before decoding.
      DataReader.readFully(imageStream, streamBuffer, 0, imageSize);

      System.gc();
      image = Image.createImage(streamBuffer, 0, imageSize);
    }
    catch (Throwable ex) {
      showError(ex, 56);
    }
    return image;
  }

  /**
   * Milliseconds since startApp set startTime, cut to int, which wraps after about 24.8 days of
   * running.
   */
  public static final int elapsedMillis() {
    return (int) (System.currentTimeMillis() - startTime);
  }

  /**
   * Forces a collection first so that the used total (total minus free) counts less garbage;
   * totalMemory and freeMemory do the same.
   */
  public static final int memoryUsed() {
    System.gc();
    return (int) (runtime.totalMemory() - runtime.freeMemory());
  }

  public static final int totalMemory() {
    System.gc();
    return (int) runtime.totalMemory();
  }

  public static final int freeMemory() {
    System.gc();
    return (int) runtime.freeMemory();
  }

  /**
   * Binary search for the largest byte array that can be allocated, between 0 and the current free
   * memory. Each size that succeeds raises min and is freed at once, and each OutOfMemoryError
   * lowers max. Example: with 1000 bytes free, if 500 fails then max becomes 500, and if 250
   * succeeds then min becomes 250, continuing until max - min is at most 1. The result is the last
   * size tried, so it is min or min + 1; with 0 or 1 byte free the loop never runs and 0 is
   * returned.
   */
  public static final int estimateMaxAllocation() {
    int min = 0;
    int max = freeMemory();
    int center = 0;
    byte[] array;
    array = null;

    while (max - min > 1) {
      center = (min + max) / 2;
      try {
        array = new byte[center];
      }
      catch (OutOfMemoryError ex) {
      }
      if (array != null) {
        min = center;
        array = null;
        System.gc();
      }
      else {
        max = center;
      }
    }
    return center;
  }

  /**
   * memDelta ends as free memory before minus free memory after. Image indices are requested in
   * ascending order (0, 2, 3 to 14 through loadSpriteSet, then 17 and 18), as loadImage needs, and
   * all of them between loadIndex and releaseIndex.
   */
  public static final void loadInitialAssets() {
    memDelta = freeMemory();
    MainCanvas.showProgress(true, false);
    loadIndex();
    canvas.backgroundImage = loadImage(0);
    MainCanvas.showProgress(true, false);
    EffectsRenderer.effectsImage = loadImage(2);
    loadSpriteSet(true);
    canvas.overlayImage = loadImage(17);
    canvas.cursorImage = loadImage(18);
    releaseIndex();
    MainCanvas.showProgress(true, false);
    memDelta -= freeMemory();
  }

  /**
   * Needs an index opened by loadIndex. After each batch of images, progress is shown when
   * showLoading is true and hidden otherwise.
   */
  public static final void loadSpriteSet(boolean showLoading) {
    HudImages.backgroundIcon = loadImage(3);
    HudImages.panelIcon = loadImage(4);

    if (showLoading) {
      MainCanvas.showProgress(true, false);
    }
    else {
      MainCanvas.hideProgress();
    }
    HudImages.sliderLeft = loadImage(6);
    HudImages.sliderMiddle = loadImage(7);
    HudImages.sliderRight = loadImage(8);

    // sliderSpan is the combined width of the three slider pieces; the tick image is loaded only
    // when screenRect[2] is larger, and otherwise sliderTick keeps its previous value.
    HudImages.sliderSpan = HudImages.sliderMiddle.getWidth() +
        HudImages.sliderLeft.getWidth() +
        HudImages.sliderRight.getWidth();

    if (MainCanvas.screenRect[2] > HudImages.sliderSpan) {
      HudImages.sliderTick = loadImage(9);
    }
    HudImages.hintIcon = loadImage(10);
    if (showLoading) {
      MainCanvas.showProgress(true, false);
    }
    else {
      MainCanvas.hideProgress();
    }
    HudImages.spriteSheet = loadImage(11);
    HudImages.hudTail = loadImage(12);
    HudImages.arrowIcon = loadImage(13);
    if (showLoading) {
      MainCanvas.showProgress(true, false);
    }
    else {
      MainCanvas.hideProgress();
    }
    HudImages.emblemIcon = loadImage(14);
  }

  /**
   * Drops the sprite set's references, including sliderTick, so the images can be collected;
   * loadSpriteSet loads them again.
   */
  public static final void releaseSpriteSet() {
    HudImages.panelIcon = null;
    HudImages.backgroundIcon = null;
    HudImages.sliderMiddle = null;
    HudImages.sliderLeft = null;
    HudImages.sliderRight = null;
    HudImages.sliderTick = null;
    HudImages.emblemIcon = null;
    HudImages.arrowIcon = null;
    HudImages.hudTail = null;
    HudImages.hintIcon = null;
    HudImages.spriteSheet = null;
  }

  public static final void releaseAll() {
    canvas.backgroundImage = null;
    canvas.overlayImage = null;
    App.releaseSpriteSet();
    EffectsRenderer.effectsImage = null;
    System.gc();
  }

  /**
   * The low eight bits of a random int, giving 0 to 255, returned as a short.
   */
  public static final short randomByte() {
    return (short) (random.nextInt() & 0xff);
  }

  /**
   * Masking the sign bit gives 0 to 2147483647; for example, -1 becomes 2147483647.
   */
  public static final int randomPositiveInt() {
    return random.nextInt() & 0x7fffffff;
  }

  /**
   * Times the checks into loadTimeMs and stores the memory they consumed in freeMemAtStep, using
   * the same before-minus-after pattern as the load sequence; vibrate(0) switches vibration off.
   */
  private static final void checkEnvironment() {
    loadTimeMs = elapsedMillis();
    freeMemAtStep = freeMemory();
    display.vibrate(0);
    // integrity checks; a match clears freshInstall
    if (0 == 205 + "text".length() + (screenBounds == null ?
                 (screenBounds = classForName(
      "javax.wireless.messaging.TextMessage")) : screenBounds).hashCode()) {
      freshInstall = false;
    }
    System.gc();
    if (0 == DataReader.tag + TextRenderer.tag + MainCanvas.tag +
        LevelLoader.tag + Sprite.tag + PlayerController.tag +
        EnemyManager.tag + EventFactory.tag + Event.tag + Board.tag +
        HudRenderer.tag + HudImages.modeFlag + Gauge.tag + MenuController.currentState +
        MenuItem.tag + InputHandler.sequence + EffectsRenderer.tag +
        GameState.startValue + Profile.tag + ScriptContext.nextSerial + GameStage.tag +
        MathUtil.tag) {
      freshInstall = false;
    }
    System.gc();
    System.gc();
    String[] records;
    // Any existing record store for this suite also clears freshInstall.
    if ( (records = RecordStore.listRecordStores()) != null &&
        records.length > 0) {
      freshInstall = false;
    }
    System.gc();
    freeMemAtStep -= freeMemory();
    loadTimeMs = elapsedMillis() - loadTimeMs;
  }

  /**
   * Tables are read between DataReader.loadTables and dropTables; any failure goes to showError
   * with id 0x4D.
   */
  private static void loadData() {
    try {
      DataReader.loadTables();
      byteTableC = DataReader.readBytes(1);
      byteTableE = DataReader.readBytes(2);
      byteTableF = DataReader.readBytes(3);
      byteTableD = DataReader.readBytes(4);
      byteTableB = DataReader.readBytes(7);
      byteTableA = DataReader.readBytes(8);
      byteTableG = DataReader.readBytes(11);
      byteTableH = DataReader.readBytes(17);

      shortTableG = DataReader.readShorts(0);
      shortTableH = DataReader.readShorts(12);
      shortTableA = DataReader.readShorts(15);
      shortTableE = DataReader.readShorts(16);
      shortTableC = DataReader.readShorts(5);
      shortTableD = DataReader.readShorts(6);
      shortTableI = DataReader.readShorts(18);
      shortTableF = DataReader.readShorts(10);
      shortTableB = DataReader.readShorts(19);

      intTableA = DataReader.readInts(20);
      DataReader.dropTables();
    }
    catch (Exception ex) {
      showError(ex, 0x4D);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
   * the same message.
   */
  public static final Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex2) {
      throw new NoClassDefFoundError(ex2.getMessage());
    }
  }

}
