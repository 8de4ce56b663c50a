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
  public static String noValueText = "";
  public static byte languageIndex;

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

  public static final int bankIndex(int bankId) {
    return 0;
  }

  public static final void loadBank(int bankId) {
  }

  public static final void unloadBank(int bankId) {
  }

  public static final void loadText(short bank, short id, StringBuffer out) {
  }

  public static final void loadName(int ref, StringBuffer out) {
  }

  public static final void beginAction() {
  }

  public static final void addArg(Object arg) {
  }

  public static final void pushValue(int value) {
  }

  public static final void showText(StringBuffer text, int flags) {
  }

  public static final void applyLanguage() {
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
  }

  public static final int keyAction(int keyCode) {
    return 0;
  }
}
