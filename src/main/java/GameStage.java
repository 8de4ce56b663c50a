/**
 * The audio player: the music option, loading, playing and stopping the
 * sounds, pausing and resuming.
 */
public class GameStage {

  public static int tag = 0;

  public static boolean active;
  public static boolean musicEnabled;

  public GameStage() {
  }

  public static final boolean init() {
    return true;
  }

  public static final void pauseStage() {
  }

  public static final void saveStage() {
  }

  public static final void resumeStage() {
  }

  public static final void load() {
  }

  public static final void unload() {
  }

  public static final void stop() {
  }

  public static final void play(int id, int loop) {
  }

  public static final void suspend(int id) {
  }

  public static final void showStage(int id, boolean flag) {
  }

  public static final void showStageAt(int id) {
  }

  public static final void showLevel(int id) {
  }

  public static final int getState() {
    return 0;
  }
}
