import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The audio player: the music option, loading, playing and stopping the
 * sounds, pausing and resuming.
 * Sound ids 0-3 are the play ids (0 quiz reward, 1 title music, 2 money,
 * 3 music in play), 4-9 the weapon-ready cues of playWeaponCue, 10 death and
 * 11 remote mode (playEventCue 0 and 2), 12 level-up (playLevelUpCue); the file
 * of id n is /s<n>.wav.
 */
public class GameStage implements PlayerListener {

  public static int tag = 0;

  public static boolean active;
  public static boolean musicEnabled;

  private static final int SOUNDS = 13;
  private static Player[] players;
  private static boolean loaded;
  // id of the sound playing (-1 none), of the last looping track, and of the
  // track saved on pause
  private static int current = -1;
  private static int track = -1;
  private static int savedId = -1;

  public GameStage() {
  }

  public static final boolean init() {
    players = new Player[SOUNDS];
    current = -1;
    if (musicEnabled) {
      load();
    }
    return true;
  }

  // stops the sound; active still tells whether a looping track was on
  public static final void pauseStage() {
    if (current >= 0 && players != null && players[current] != null) {
      try {
        players[current].stop();
      }
      catch (Exception ex) {
      }
    }
    current = -1;
  }

  public static final void saveStage() {
    savedId = active ? track : -1;
  }

  public static final void resumeStage() {
    if (savedId >= 0) {
      play(savedId, 1);
    }
  }

  public static final void load() {
    if (players == null) {
      return;
    }
    for (int i = 0; i < SOUNDS; i++) {
      if (players[i] != null) {
        continue;
      }
      try {
        InputStream in = App.openResource("/s" + i + ".wav");
        if (in != null) {
          Player p = Manager.createPlayer(in, "audio/x-wav");
          p.realize();
          if (App.gameStage != null) {
            p.addPlayerListener(App.gameStage);
          }
          players[i] = p;
        }
      }
      catch (Throwable ex) {
        // no audio device or no player: that sound stays silent
      }
    }
    loaded = true;
  }

  public static final void unload() {
    stop();
    if (players != null) {
      for (int i = 0; i < SOUNDS; i++) {
        if (players[i] != null) {
          players[i].close();
          players[i] = null;
        }
      }
    }
    loaded = false;
  }

  public static final void stop() {
    pauseStage();
    active = false;
  }

  public static final void play(int id, int loop) {
    if (!musicEnabled || !loaded || id < 0 || id >= SOUNDS) {
      return;
    }
    stop();
    // without a player (no audio device) a track still counts as playing,
    // silently; a one-shot sound is over at once
    current = id;
    active = loop == 1;
    if (active) {
      track = id;
    }
    Player p = players[id];
    if (p == null) {
      if (!active) {
        current = -1;
      }
      return;
    }
    try {
      p.setLoopCount(loop == 1 ? -1 : 1);
      p.setMediaTime(0);
      p.start();
    }
    catch (Exception ex) {
      current = -1;
      active = false;
    }
  }

  public static final void suspend(int id) {
    stop();
  }

  public static final void playWeaponCue(int id, boolean flag) {
    if (id >= 4 && id <= 9) {
      cue(id);
    }
  }

  public static final void playEventCue(int id) {
    if (id == 0) {
      cue(10);
    }
    else if (id == 2) {
      cue(11);
    }
  }

  public static final void playLevelUpCue(int id) {
    cue(12);
  }

  // a one-shot cue; it does not cut a looping track short
  private static final void cue(int id) {
    if (!active) {
      play(id, 0);
    }
  }

  public static final int currentSound() {
    return current;
  }

  public final void playerUpdate(Player player, String event, Object data) {
    if (PlayerListener.END_OF_MEDIA.equals(event) && !active && current >= 0
        && players != null && players[current] == player) {
      current = -1;
    }
  }
}
