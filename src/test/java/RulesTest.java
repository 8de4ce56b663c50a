/*
 * Checks the level-up and damage rules by calling GameState directly, without the emulator. Setup
 * runs once and ends with stage 1 loaded. Each test starts from a reset player with
 * MainCanvas.state set to 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level-up and damage rules of play (GameState with MainCanvas's state), without the emulator. */
public class RulesTest {

  @BeforeClass
  public static void levelOne() {
    App.shortTableE = new short[64];
    HudImages.initialize();
    Profile.init();
    EventFactory.init();
    Board.init();
    LevelLoader.init();
    LevelLoader.loadStage(1);
  }

  @Before
  public void freshPlayer() {
    GameState.resetState();
    MainCanvas.state = 3;
  }

  @Test
  public void experiencePastTheThresholdRaisesLevelAndStatsAndHeals() {
    // setValue(40) gives a first threshold of 160. Adding 159 points leaves the player at level 1.
    // One more point plus levelThreshold(2) minus 160 then crosses two thresholds in a single
    // call.
    GameState.currentStats.setValue(40);
    assertEquals(160, GameState.nextLevelThreshold);
    GameState.addExperience(159);
    assertEquals(1, GameState.level);
    GameState.addExperience(1 + GameState.levelThreshold(2) - 160);  // two levels at once
    assertEquals(3, GameState.level);
    assertEquals(120, GameState.playerStats.max);
    assertEquals(22, GameState.playerStats.agility);
    assertEquals(24, GameState.playerStats.strength);
    assertEquals(29, GameState.playerStats.armor);
    assertEquals(120, GameState.currentStats.current);
    assertEquals(GameState.levelThreshold(3), GameState.nextLevelThreshold);
    // With armor at 98 and max at 995, the next level-up would pass the caps, which hold armor at
    // 99 and max at 999.
    GameState.playerStats.setArmor(98);
    GameState.playerStats.setMax(995);
    GameState.addExperience(GameState.nextLevelThreshold - GameState.score);
    assertEquals(99, GameState.playerStats.armor);          // capped
    assertEquals(999, GameState.playerStats.max);
  }

  @Test
  public void damageWarnsAtLowHealthAndKillsAtZero() {
    HudImages.messageCount = 0;
    // 65 damage takes health from 100 to 35, which is still at least 30 %, so no message appears.
    // Another 10 leaves 25, under 30 %, and adds one message.
    GameState.hurtPlayer(65, null);
    assertEquals(35, GameState.currentStats.current);
    assertEquals(0, HudImages.messageCount);
    GameState.hurtPlayer(10, null);                         // under 30 %: a warning
    assertEquals(1, HudImages.messageCount);
    // While invincible, 50 damage changes nothing. After that, exactly 25 damage reaches zero,
    // sets state 12 and counts one death.
    GameState.invincible = true;                                // invincible
    GameState.hurtPlayer(50, null);
    assertEquals(25, GameState.currentStats.current);
    GameState.invincible = false;
    int deaths = GameState.deaths;
    GameState.hurtPlayer(25, null);
    assertEquals(12, MainCanvas.state);
    assertEquals(0, GameState.currentStats.current);
    assertEquals(deaths + 1, GameState.deaths);
  }
}
