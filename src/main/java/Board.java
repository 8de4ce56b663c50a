/**
 * World and session runtime: the entity table and tile chains, the script
 * pool, movers, conversation tracks, script-control flags, level change,
 * saves and debug switches.
 */
public class Board {

  public static int tag = 0;

  public static EnemyManager[] entities;
  public static int entityCount;
  public static EnemyManager selection;
  public static EnemyManager pendingTarget;
  public static int selectionCount;
  public static int[] partyIds;

  public static ScriptContext[] scripts = new ScriptContext[20];
  public static ScriptContext globalScript;
  public static int[] layerFlags;

  public static HudRenderer[] dialogs;
  public static HudRenderer dialog;
  public static int dialogLine;
  public static short[] dialogData;

  public static boolean scriptBlocked, previewMode, skipping, paused, suppressDialogs,
      quizActive, inputLocked, transitionActive, needsRefresh, dirty;
  public static int pauseUntil, timer, pendingCount;

  public static int pendingLevel;
  public static int spawnPoint;

  public static short[] mapNames;
  public static int skill = 2;
  public static int levelTime, levelStart, levelTicks;

  public static boolean showGrid, debugOverlay;

  public static final boolean init() {
    return true;
  }

  public static final void update() {
  }

  public static final void reset() {
  }

  public static final EnemyManager entitiesAt(int x, int y) {
    return null;
  }

  public static final EnemyManager findEntity(int x, int y, int kindMask) {
    return null;
  }

  public static final void updateEntity(EnemyManager entity) {
  }

  public static final void moveEntity(EnemyManager entity, int tileX, int tileY) {
  }

  public static final void removeEntity(EnemyManager entity) {
  }

  public static final void wakeEntity(EnemyManager entity) {
  }

  public static final void setOpen(EnemyManager entity, boolean open, boolean flag) {
  }

  public static final Sprite spawnSprite(int a, int b, int c) {
    return null;
  }

  public static final ScriptContext currentScript() {
    return null;
  }

  public static final void runScript(ScriptContext script) {
  }

  public static final boolean runAction(int op, int arg, boolean flag) {
    return false;
  }

  public static final void placeAt(int x, int y, int mask, boolean flag) {
  }

  public static final void clearArea(int x, int y, int mask) {
  }

  public static final PlayerController createMover(ScriptContext script, int object) {
    return null;
  }

  public static final int startMover(PlayerController mover) {
    return 0;
  }

  public static final void endTransition(boolean flag) {
  }

  public static final boolean isBlocked() {
    return false;
  }

  public static final void toggleLayer(int layer, boolean on, boolean flag) {
  }

  public static final void fadeTo(int a, int b, int c, int d) {
  }

  public static final void showLight(int a, int b, int c, int d) {
  }

  public static final void spawnEffect(int a, int b, int c, int d) {
  }

  public static final void openTile(int x, int y) {
  }

  public static final void focusAt(int x, int y, boolean flag) {
  }

  public static final void refreshCursor() {
  }

  public static final void restart() {
  }

  public static final void resetView() {
  }

  public static final void redraw() {
  }

  public static final void reveal(int a, int b, int c, int d) {
  }

  public static final void changeLevel() {
  }

  public static final boolean canContinue() {
    return false;
  }

  public static final boolean saveExists() {
    return false;
  }

  public static final void deleteSave(boolean a, boolean b) {
  }

  public static final void save(boolean flag) {
  }
}
