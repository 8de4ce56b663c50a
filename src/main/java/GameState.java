/*
 * Holds the whole game session as static state and the rules that change it: health and base
 * stats, experience and levels, gold, item charges, timers, unlocked action categories, timed
 * effects and the combat mode. Rules turn into state changes through addSlotValue, applyEffect,
 * useSkill and addEffect. tick() advances timers and effects, and recountSlots() followed by
 * recomputeStats() rebuilds the derived effective stats whenever an effect slot changes. save()
 * and load() write and read the same fields in the same fixed order, so a field added to one must
 * be added at the same position in the other. HUD notices go through one-shot event helpers, each
 * guarded by its own bitmask.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameState
{
	/**
	 * Leaves combat and clears the per-battle markers, then hands off to resetState() for the full
	 * session reset; it always returns true.
	 */
	public static final boolean clearBattle() {

		inCombat = false;
		hasBattleTarget = false;
		busy = false;
		invincible = false;
		phase = 0;
		lastIndex = 0;
		lastTile = null;
		resetState();
		return true;
	}

	/**
	 * Decides whether an entity can be acted on, by its definition kind. Kinds 6, 7 and 13 are
	 * considered only while inCombat; kind 12 and kind 3 subtype 1 are checked in and out of
	 * combat. A null entity gives false.
	 */
	public static final boolean isTargetable(EnemyManager ls) {

		if (null != ls) {
			if (inCombat) {
				// Every kind 6 entity is targetable except subtype 0 with index 12 or 13.
				if (ls.def.kind == 6) {
					if (ls.def.subtype == 0 && (ls.def.index == 13 || ls.def.index == 12)) {
						return false;
					}
					return true;
				}
				if (ls.def.kind == 7) {
					switch (ls.def.code) {
						case 164:
						case 172:
						case 175:
							// tileMode is 15 only after runTurn has entered combat, so these three
							// codes are never targetable before that.
							if (MainCanvas.tileMode == 15) {
								return true;
							}
							return false;
						default:
							return false;
					}
				}
				if (ls.def.kind == 13) {
					return true;
				}
			}
			int flagsIndex;
			// The low 16 bits of ls.flags are read as a 1-based index into Profile.objectFlags, so
			// a kind 12 entity needs a nonzero index there.
			if (ls.def.kind == 12 && (flagsIndex = Profile.objectFlags[(ls.flags & 65535) - 1] & 255) == 131) {
				return true;
			}
			if (ls.def.kind == 3 && ls.def.subtype == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enters or leaves combat mode. isSelect enters, isMove leaves by calling leaveRemote with the
	 * saved position, and neither only drops inCombat. isTick makes entry step one cell along the
	 * current direction, and entry is cancelled when that step does not move the target off the
	 * saved position. Both the entry and leave paths end by clearing the tile marks, unless they
	 * return early.
	 */
	public static final void runTurn(boolean isSelect, boolean isMove, boolean isTick) {

		// Nothing happens while MainCanvas.state is 5.
		if (MainCanvas.state == 5) {
			return;
		}
		if (isSelect) {
			// Entry is refused unless the canvas is in state 6 or timers[6] still holds some
			// value.
			if (MainCanvas.state != 6 && timers[6] == 0) {
				HudImages.showHud((short) 27, 2);
				inCombat = false;
				return;
			}
			// The current position is saved first, because leaving combat and getSaveSnapshot()
			// both return to these saved coordinates.
			MainCanvas.savedX = MainCanvas.posX;
			MainCanvas.savedY = MainCanvas.posY;
			MainCanvas.savedZ = MainCanvas.posZ;
			MainCanvas.shakeSource = Profile.sourceData;
			// inCombat must be set before updateSelection(), because getFocusedTile() switches to
			// entity 2 only while in combat.
			inCombat = true;
			updateSelection();
			if (isTick) {
				MainCanvas.computeTarget(MainCanvas.posX + MainCanvas.dirX, MainCanvas.posY + MainCanvas.dirY);
				// When the computed target equals the saved spot, no step was possible, so a popup
				// and HUD notice are shown and combat is abandoned.
				if (MainCanvas.targetX == MainCanvas.savedX && MainCanvas.targetY == MainCanvas.savedY) {
					showPopup((short) 12, true);
					HudImages.showHud((short) 28, 3);
					updateFocus();
					inCombat = false;
					return;
				}
			}
			// The view moves to the target while a sprite is left at the saved spot.
			MainCanvas.posX = MainCanvas.targetX;
			MainCanvas.posY = MainCanvas.targetY;
			MainCanvas.tileMode = MainCanvas.cursorMode = 15;
			MainCanvas.resetView();
			// The spawned sprite becomes playerSprite, which tick() later writes into through
			// Profile.offsetE.
			Sprite spawned = playerSprite = Board.spawnSprite(70, 0, 512);
			Profile.objectFlags[spawned.index] |= 524288;
			short[] spriteData = Profile.objectData;
			// Each coordinate is written three times: into two slots of the sprite's own data
			// array and into Profile.objectData at the objX, objY or objZ offset plus the sprite
			// index. All three copies must stay in step.
			int indexW = Profile.objX + spawned.index;
			short[] dataA = spawned.data;
			short[] dataB = spawned.data;
			short valueX = (short) MainCanvas.savedX;
			dataB[3] = valueX;
			dataA[0] = valueX;
			spriteData[indexW] = valueX;
			short[] spriteData2 = Profile.objectData;
			int indexX = Profile.objY + spawned.index;
			short[] dataC = spawned.data;
			short[] dataD = spawned.data;
			short valueY = (short) MainCanvas.savedY;
			dataD[4] = valueY;
			dataC[1] = valueY;
			spriteData2[indexX] = valueY;
			short[] spriteData3 = Profile.objectData;
			int indexY = Profile.objZ + spawned.index;
			short[] dataE = spawned.data;
			// The z value is fixed at 32 rather than taken from savedZ.
			short trim1 = spawned.data[5] = 32;
			dataE[2] = trim1;
			spriteData3[indexY] = trim1;
			Profile.activate(spawned.index);
			int tileFlags = 3072 | MainCanvas.packFlags(251658240);
			// Shifting the target by 6 converts world units into tile coordinates, 64 units per
			// tile.
			Board.triggerTile(MainCanvas.targetX >> 6, MainCanvas.targetY >> 6, Board.triggerMasks[1] | tileFlags, true);
			MainCanvas.refreshTiles();
			MainCanvas.invalidate();
			Board.focusAt(MainCanvas.targetX, MainCanvas.targetY, true);
		} else if (isMove) {
			// Leaving combat puts the view back at the position saved on entry.
			MainCanvas.leaveRemote(MainCanvas.savedX, MainCanvas.savedY);
			if (MainCanvas.state != 6 && timers[6] <= 0) {
				HudImages.showHud((short) 27, 3);
			}
		} else {
			inCombat = false;
		}
		// Reached by the leave path and the plain-drop path, and by entry unless it returned
		// early.
		MainCanvas.clearTiles();
	}

	/**
	 * Advances the game by one tick: counts combat time down, ages timed effects, applies periodic
	 * healing and damage, regenerates timer 1 and updates cursor or sprite state.
	 */
	public static final void tick() {

		if (inCombat) {
			// In combat, once statValues[0] has run out, timers[6] is decremented, and reaching
			// exactly 0 forces runTurn to leave combat.
			if (statValues[0] <= 0 && --timers[6] == 0) {
				runTurn(false, true, false);
			}
		} else {
			// Outside combat timers[6] refills by 4 each tick, clipped by capCooldown() through
			// addSlotValue.
			addSlotValue(3, 6, 4, true);
		}
		stepCount++;
		tick++;
		tickSlots();
		// An active slot 4 effect heals statValues[15] per tick without the gain notice.
		if (statValues[4] > 0) {
			addPointsChecked(statValues[15], false);
		}
		// An active slot 9 effect adds statValues[20] each tick and shows it negated in a text
		// line, so a negative magnitude reads as damage.
		if (statValues[9] > 0) {
			addPoints(statValues[20]);
			StringBuffer buffer = HudImages.beginBuffer(1);
			MainCanvas.beginAction();
			MainCanvas.pushValue(-statValues[20]);
			MainCanvas.loadText((short) 0, (short) 164, buffer);
			HudImages.commitBuffer();
		}
		// Out of combat the cursor mode is chosen by whether slot 10 is active; in combat the same
		// test picks 32 or 64 for the player sprite, which requires playerSprite set by runTurn.
		if (!inCombat) {
			if (statValues[10] > 0) {
				MainCanvas.cursorMode = 27;
			} else {
				MainCanvas.cursorMode = 36;
			}
		} else if (statValues[10] > 0) {
			Profile.objectData[playerSprite.index + Profile.offsetE] = (short) 32;
		} else {
			Profile.objectData[playerSprite.index + Profile.offsetE] = (short) 64;
		}
		// pendingMove stays set until four ticks have passed since lastBoost; clearing it restarts
		// the regeneration clock.
		if (GameState.pendingMove && GameState.tick - GameState.lastBoost >= 4) {
			GameState.pendingMove = false;
			GameState.hintTick = GameState.tick;
		}
		// Timer 1 regenerates every 2 ticks by 1 + (levelSkill - 1) / 2 when the category is
		// nonzero, else every 7 ticks by 2 + (levelSkill - 1) / 2 and only without a pending move.
		// With levelSkill 3 that gives 2 or 3 per step.
		if (GameState.currentStats.category != 0) {
			if (GameState.tick - GameState.hintTick >= 2) {
				GameState.addSlotValue(3, 1, 1 + (MainCanvas.levelSkill - 1) / 2, false);
				GameState.hintTick = GameState.tick;
			}
		} else if (!GameState.pendingMove && GameState.tick - GameState.hintTick > 6) {
			GameState.addSlotValue(3, 1, 2 + (MainCanvas.levelSkill - 1) / 2, false);
			GameState.hintTick = GameState.tick;
		}
		// Phase 4 heals 2 per tick, silently.
		if (GameState.phase == 4) {
			GameState.addPointsChecked(2, false);
		}
		// counters[4] counts ticks spent with slot 12 active or in phase 8.
		if (slotValues[12] > 0 || GameState.phase == 8) {
			++GameState.counters[4];
		}
		// Skill 12/13 set lastOverlayTick to the end of their effect, and the shake is stopped
		// once the tick counter reaches it.
		if (Profile.shakeTimer != 0 && GameState.tick >= GameState.lastOverlayTick) {
			Profile.shakeTimer = 0;
		}
		// drawItemLine shows effect durations only during the 600 ms after this mark.
		lastClockMark = App.currentTime;
	}

	/**
	 * Resets per-turn counters and input state at the start of a turn, keeps the player alive with
	 * at least 1 health, and clips timer 1 to the starting-level cap.
	 */
	public static final void startTurn() {

		if (Board.dirty) {
			Board.pendingCount = 0;
		}
		stepCount = 0;
		turnsPassed = 0;
		queueLength = 0;
		pressedMask = 0;
		releasedMask = 0;
		lastClockMark = App.currentTime;
		hintTick = 0;
		pendingMove = false;
		// A zero current value is raised to 1 so the turn never starts at zero.
		if (currentStats.current == 0) {
			currentStats.setValue(1);
		}
		capMode();
		// Starting level 3 without flag bit 4 loads stage 7 immediately.
		if (startingLevel == 3 && (GameState.flags & 16) == 0) {
			LevelLoader.loadStage(7);
		}
	}

	/**
	 * Scans the spawn table as triples and counts entries whose first field is 83 and second is 0
	 * into itemCounts[1]. The subset whose third field is also 0 goes into itemCounts[0]. With no
	 * table both counts become 0.
	 */
	public static final void countPiles() {

		int piles = 0;
		int piles2 = 0;
		if (Profile.spawnTable != null) {
			for (int i = 0; i < Profile.spawnCount; i++) {
				int idx = i * 3;
				if (Profile.spawnTable[idx] == 83 && Profile.spawnTable[idx + 1] == 0) {
					piles2++;
					if (Profile.spawnTable[idx + 2] == 0) {
						piles++;
					}
				}
			}
		}
		GameState.itemCounts[0] = piles;
		GameState.itemCounts[1] = piles2;
	}

	/**
	 * Counts board entities that have an AI with bit 7 of its flags clear into enemyCounts[1], and
	 * the subset whose own flags match the mask into enemyCounts[0]; note the reversed order.
	 */
	public static final void countUnits() {

		int count = 0;
		int count2 = 0;
		for (int i = 0; i < Board.entityCount; i++) {
			EnemyManager ls = Board.entities[i];
			if (null != ls.ai && (ls.ai.flags & 128) == 0) {
				count++;
				if ((Board.entities[i].flags & 17367040) != 0) {
					count2++;
				}
			}
		}
		GameState.enemyCounts[0] = count2;
		GameState.enemyCounts[1] = count;
	}

	/**
	 * Parks all current category flags in pendingFlags and leaves only categories 0 and 4 (mask
	 * 17). restoreFlags() merges them back, and tryAct refuses other categories while anything is
	 * parked.
	 */
	public static final void collectFlags() {

		GameState.pendingFlags |= GameState.flags;
		GameState.flags = 0;
		GameState.flags |= 17;
		// counters[7] counts these collections; scoreEstimate() grants 2000 extra only while it is
		// at most 4.
		++GameState.counters[7];
		// If the current category is no longer owned, nextCategory() moves to the next usable one.
		if ((GameState.flags & 1 << GameState.currentStats.category) == 0) {
			GameState.nextCategory();
		}
	}

	/**
	 * Merges the parked flags back and empties pendingFlags, then makes sure the current category
	 * is still owned.
	 */
	public static final void restoreFlags() {

		GameState.flags |= GameState.pendingFlags;
		GameState.pendingFlags = 0;
		if ((GameState.flags & 1 << GameState.currentStats.category) == 0) {
			GameState.nextCategory();
		}
	}

	/**
	 * Maps the current category to a weapon cue mode: 0 gives 9, 2, 3 or 7 give 8, 5 or 6 give 5,
	 * 8 to 10 give 6 (mask 1792), 4 gives 4, and 1 falls to 7. It then clears readyCue.
	 */
	public static final void updateMode() {

		int category = currentStats.category;
		int bit = 1 << category;
		int newMode;
		if (category == 0) {
			newMode = 9;
		} else if (category == 7 || (bit & 12) != 0) {
			newMode = 8;
		} else if ((bit & 96) != 0) {
			newMode = 5;
		} else if ((bit & 1792) != 0) {
			newMode = 6;
		} else if (category == 4) {
			newMode = 4;
		} else {
			newMode = 7;
		}
		GameStage.playWeaponCue(newMode, false);
		MainCanvas.readyCue = 0;
	}

	public static final void resetCooldown() {

		// readyCue 2 is set by setCategory whenever the category differs from lastCategory.
		MainCanvas.readyCue = 2;
	}

	/**
	 * Switches the active category. An unowned category is stored and then passed to
	 * nextCategory(), so the search starts from it. In combat every category other than 4 is
	 * redirected to 4.
	 */
	public static final void setCategory(int category) {

		if ((GameState.flags & 1 << category) == 0) {
			GameState.currentStats.category = category;
			GameState.nextCategory();
			return;
		}
		if (inCombat && category != 4) {
			GameState.setCategory(4);
			return;
		}
		// A real change resets the view, remembers the old category in lastCategory and clears HUD
		// lines.
		if (GameState.currentStats.category != category) {
			MainCanvas.resetView();
			GameState.lastCategory = GameState.currentStats.category;
			HudImages.lineCount = 0;
		}
		GameState.currentStats.category = category;
		if (MainCanvas.state != 7) {
			MainCanvas.clearTiles();
		}
		// lastCategory now holds the previous category, so the cooldown cue resets only when the
		// category actually changed.
		if (category != GameState.lastCategory) {
			GameState.resetCooldown();
		}
		// Selecting category 2 with nothing selected on the board shows its panel once.
		if (category == 2 && Board.selectionCount == 0) {
			GameState.showPanel(category, false);
		}
	}

	/**
	 * Moves to the nearest lower category that is owned and usable, wrapping from 10 downwards
	 * when none lies below. If nothing qualifies the category stays as it is.
	 */
	public static final void prevCategory() {

		int category;
		for (int i = (category = GameState.currentStats.category) - 1; i >= 0; --i) {
			if ((GameState.flags & 1 << i) != 0) {
				int offset = i * 10;
				// levelRules holds 10 entries per category. Entry 6 is a timer cost and entry 5
				// the index of the timer paying it; a category is usable when it costs nothing or
				// that timer is nonzero.
				if (LevelLoader.levelRules[offset + 6] == 0 || GameState.timers[LevelLoader.levelRules[offset + 5]] != 0) {
					GameState.setCategory(i);
					return;
				}
			}
		}
		// The wrap runs only when the first scan found nothing; category 10 has no higher
		// categories to wrap to.
		if (GameState.currentStats.category == category && category != 10) {
			for (int i = 10; i > category; --i) {
				if ((GameState.flags & 1 << i) != 0) {
					int offset = i * 10;
					if (LevelLoader.levelRules[offset + 6] == 0 || GameState.timers[LevelLoader.levelRules[offset + 5]] != 0) {
						GameState.setCategory(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Mirror of prevCategory: scans upwards to category 10, then wraps from 0 up to the current
	 * one, using the same ownership and timer rule.
	 */
	public static final void nextCategory() {

		int category;
		for (int i = (category = GameState.currentStats.category) + 1; i < 11; ++i) {
			if ((GameState.flags & 1 << i) != 0) {
				int offset = i * 10;
				if (LevelLoader.levelRules[offset + 6] == 0 || GameState.timers[LevelLoader.levelRules[offset + 5]] != 0) {
					GameState.setCategory(i);
					return;
				}
			}
		}
		if (GameState.currentStats.category == category && category != 0) {
			for (int i = 0; i < category; ++i) {
				if ((GameState.flags & 1 << i) != 0) {
					int offset = i * 10;
					if (LevelLoader.levelRules[offset + 6] == 0 || GameState.timers[LevelLoader.levelRules[offset + 5]] != 0) {
						GameState.setCategory(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Applies a reward or penalty of one kind. Kind 0 changes health, 2 to 4 change the base
	 * agility, strength and armor (with recomputeStats), 5 changes gold, 6 experience, 7 the shake
	 * timer, and 8 grants exactly enough experience for one level. Other kinds do nothing.
	 */
	public static final void applyEffect(int kind, int amount) {

		switch (kind) {
			case 0: {
				addPoints(amount);
				// Negative health change triggers the hit flash without a target.
				if (amount < 0) {
					showSelect(null, false);
					return;
				}
				break;
			}
			case 2: {
				GameState.playerStats.agility += amount;
				recomputeStats();
				return;
			}
			case 3: {
				GameState.playerStats.strength += amount;
				recomputeStats();
				return;
			}
			case 4: {
				GameState.playerStats.armor += amount;
				recomputeStats();
				return;
			}
			case 5: {
				addSlotValue(4, 0, amount, false);
				return;
			}
			case 6: {
				addExperience(amount);
				return;
			}
			case 7: {
				// The shake timer never goes below zero; for example timer 10 with amount -25
				// becomes 0.
				if (Profile.shakeTimer + amount < 0) {
					Profile.shakeTimer = 0;
					return;
				}
				Profile.shakeTimer += amount;
				return;
			}
			case 8: {
				if (amount > 0) {
					// Adds nextLevelThreshold minus score, so score lands exactly on the threshold
					// and advanceLevel runs once.
					GameState.addExperience(GameState.nextLevelThreshold - GameState.score);
					break;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks a cost against the same kinds as applyEffect, but the stats are read from
	 * currentStats (effective values with bonuses) rather than playerStats. Unknown kinds,
	 * including 1 and 8, always pass.
	 */
	public static final boolean hasEnough(int kind, int amount) {

		switch (kind) {
			case 0: {
				if (GameState.currentStats.current < amount) {
					return false;
				}
				break;
			}
			case 2: {
				if (GameState.currentStats.agility < amount) {
					return false;
				}
				break;
			}
			case 3: {
				if (GameState.currentStats.strength < amount) {
					return false;
				}
				break;
			}
			case 4: {
				if (GameState.currentStats.armor < amount) {
					return false;
				}
				break;
			}
			case 5: {
				if (GameState.gold < amount) {
					return false;
				}
				break;
			}
			case 6: {
				if (GameState.score < amount) {
					return false;
				}
				break;
			}
			case 7: {
				if (Profile.shakeTimer < amount) {
					return false;
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Evaluates a rule condition. Kinds 1 and 2 test one bit of flags or lockFlags; a nonzero max
	 * requires the bit set and zero requires it clear. Kind 0 checks that charge is within
	 * min..max inclusive, and kinds 7 and 9 check weaponId or rank against index. Unknown kinds
	 * are false.
	 */
	public static final boolean checkCondition(int kind, int index, int min, int max) {

		int bit = 1 << index;
		if (kind == 2) {
			if (max != 0) {
				if ((GameState.lockFlags & bit) != 0) {
					return true;
				}
				return false;
			}
			if ((GameState.lockFlags & bit) == 0) {
				return true;
			}
			return false;
		} else if (kind == 1) {
			if (max != 0) {
				if ((GameState.flags & bit) != 0) {
					return true;
				}
				return false;
			}
			if ((GameState.flags & bit) == 0) {
				return true;
			}
			return false;
		} else if (kind == 0) {
			if (GameState.charges[index - 0] >= min && GameState.charges[index - 0] <= max) {
				return true;
			}
			return false;
		} else if (kind == 7) {
			if (GameState.weaponId >= index) {
				return true;
			}
			return false;
		} else if (kind == 9) {
			if (GameState.rank >= index) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Adds experience (negative amounts allowed) and shows a gain or loss notice. turnsPassed
	 * tracks the same total since startTurn.
	 */
	public static final void addExperience(int amount) {

		MainCanvas.beginAction();
		MainCanvas.pushValue(amount);
		if (amount < 0) {
			HudImages.showHudEvent((short) 171);
		} else {
			HudImages.showHudEvent((short) 172);
		}
		score += amount;
		turnsPassed += amount;
		// Loops so one large gain can pass several levels: at level 1, score 150 plus 250 gives
		// 400, which passes 160 (level 2, next 360) and 360 (level 3, next 680).
		while (score >= nextLevelThreshold) {
			GameState.advanceLevel();
		}
	}

	/**
	 * Raises the level by one and recomputes the threshold. It grows the base stats with caps (max
	 * health +10 up to 999; agility +1, strength +2 and armor +2 up to 99), lists each real gain
	 * in one text buffer, refills health and shows the text.
	 */
	private static final void advanceLevel() {

		level++;
		nextLevelThreshold = levelThreshold(level);
		// The two MainCanvas buffers are used alternately, so the text built here survives one
		// more use of the other buffer.
		StringBuffer buffer = MainCanvas.buffers[MainCanvas.bufferIndex];
		MainCanvas.bufferIndex = (MainCanvas.bufferIndex + 1) % 2;
		buffer.setLength(0);
		MainCanvas.beginAction();
		MainCanvas.pushValue(level);
		MainCanvas.loadText((short) 0, (short) 173, buffer);
		int gain = 10;
		int total;
		// The gain is trimmed to the cap, for example max 995 gains 4; a stat already at its cap
		// gains 0 and gets no text line.
		if ((total = playerStats.max) + 10 > 999) {
			gain = 999 - total;
		}
		if (gain != 0) {
			playerStats.setMax(total + gain);
			MainCanvas.beginAction();
			MainCanvas.pushValue(gain);
			MainCanvas.loadText((short) 0, (short) 174, buffer);
		}
		int gain2 = 1;
		if (playerStats.agility + 1 > 99) {
			gain2 = 99 - playerStats.agility;
		}
		if (gain2 != 0) {
			playerStats.setAgility(playerStats.agility + gain2);
			MainCanvas.beginAction();
			MainCanvas.pushValue(gain2);
			MainCanvas.loadText((short) 0, (short) 175, buffer);
		}
		int gain3 = 2;
		if (playerStats.strength + 2 > 99) {
			gain3 = 99 - playerStats.strength;
		}
		if (gain3 != 0) {
			playerStats.setStrength(playerStats.strength + gain3);
			MainCanvas.beginAction();
			MainCanvas.pushValue(gain3);
			MainCanvas.loadText((short) 0, (short) 176, buffer);
		}
		int gain4 = 2;
		if (playerStats.armor + 2 > 99) {
			gain4 = 99 - playerStats.armor;
		}
		if (gain4 != 0) {
			playerStats.setArmor(playerStats.armor + gain4);
			MainCanvas.beginAction();
			MainCanvas.pushValue(gain4);
			MainCanvas.loadText((short) 0, (short) 177, buffer);
		}
		recomputeStats();
		MainCanvas.loadText((short) 0, (short) 178, buffer);
		// Health is refilled to the new effective max, after recomputeStats has applied bonuses.
		currentStats.setValue(currentStats.max);
		// In state 2 the text and cue are skipped, though the stat gains still apply.
		if (MainCanvas.state != 2) {
			MainCanvas.showText(buffer, 0);
			GameStage.playLevelUpCue(0);
		}
	}

	// score needed to reach the level after the given one
	public static final int levelThreshold(int lvl) {

		// Level 1 needs 160, level 2 needs 320 + 20 × (1 + 1) = 360, and level 3 needs 480 + 20 ×
		// (8 + 2) = 680.
		return 160 * lvl + 20 * ((lvl - 1) * (lvl - 1) * (lvl - 1) + (lvl - 1));
	}

	/**
	 * Builds a score from status bits and progress. Each of bits 0 to 6 set in statusBits gives
	 * 1000, all seven give another 1000, each bonus unit from mode gives 2000, and few flag
	 * collections give 2000.
	 */
	public static final int scoreEstimate() {

		int total = 0;
		int allSet = 1;
		for (int i = 0; i <= 6; ++i) {
			if ((statusBits & 1 << i) != 0) {
				total += 1000;
			} else {
				allSet = 0;
			}
		}
		if (allSet != 0) {
			total += 1000;
		}
		int bonus = 0;
		if (mode != 0) {
			int quotient;
			// mode packs two 16-bit halves, and the bonus is (low × 256 / high) / 64 + 1. Low 3
			// and high 4 gives 768 / 4 = 192, shifted to 3, plus 1 is 4, worth 8000.
			bonus = ((quotient = ((mode & 65535) << 8) / (mode >> 16)) >> 6) + 1;
		}
		int result = total + bonus * 2000;
		if (counters[7] <= 4) {
			result += 2000;
		}
		return result;
	}

	/**
	 * Ranks a run from stateBits (1000 per set bit 0–6, plus 1000 for all seven), deaths, play
	 * time and tick count.
	 */
	public static final int rankScore() {

		int total = 0;
		int allSet = 1;
		for (int i = 0; i <= 6; ++i) {
			if ((stateBits & 1 << i) != 0) {
				total += 1000;
			} else {
				allSet = 0;
			}
		}
		if (allSet != 0) {
			total += 1000;
		}
		int result;
		// No deaths gives +1000; 1 to 9 deaths give (5 - deaths) × 50, so 7 deaths give -100; 10
		// or more give -250.
		if (deaths == 0) {
			result = total + 1000;
		} else if (deaths < 10) {
			result = total + (5 - deaths) * 50;
		} else {
			result = total - 250;
		}
		int minutes;
		// Play time includes the time since lastClock. Under 120 minutes each spare minute is
		// worth 15, so 30 minutes adds 1350.
		if ((minutes = (elapsed + (App.currentTime - lastClock)) / 60000) < 120) {
			result += (120 - minutes) * 15;
		}
		// Fewer than 5000 ticks adds half the ticks saved, for example 3000 ticks adds 1000.
		if (tick < 5000) {
			result += (5000 - tick) / 2;
		}
		return result;
	}

	/**
	 * Health change with the gain notice enabled.
	 */
	public static final boolean addPoints(int amount) {

		return GameState.addPointsChecked(amount, true);
	}

	/**
	 * Changes current health, clamped at max. It returns false only when healing at full health or
	 * losing health while invincible, so callers such as useSkill can refuse a useless item.
	 */
	public static final boolean addPointsChecked(int amount, boolean showSound) {

		if (amount > 0) {
			if (currentStats.current == currentStats.max) {
				return false;
			}
		} else if (invincible) {
			return false;
		}
		int before;
		// The old value goes to HudImages.shownValue before the change.
		HudImages.shownValue = before = currentStats.current;
		if (before + amount > currentStats.max) {
			currentStats.setValue(currentStats.max);
		} else {
			currentStats.setValue(before + amount);
		}
		// The notice shows only the real increase, for example current 90 of 100 plus 40 reports
		// 10.
		if (showSound && currentStats.current > before) {
			MainCanvas.beginAction();
			MainCanvas.pushValue(currentStats.current - before);
			HudImages.showHudEvent((short) 179);
		}
		return true;
	}

	/**
	 * Puts the whole session back to a new game: clears queues, position, flags, timers, charges,
	 * effect slots and counters, and sets base stats 100/20/20/25 at level 1. deaths and lastClock
	 * are not touched, so deaths keeps counting across resets.
	 */
	public static final void resetState() {

		HudImages.pendingHint.setLength(0);
		HudImages.messageCount = 0;
		queueLength = 0;
		GameState.clearCounters();
		GameState.focusTile = null;
		GameState.busy = false;
		pressedMask = 0;
		releasedMask = 0;
		moveCount = 0;
		mode = 0;
		hasBattleTarget = false;
		canRetreat = true;
		tutorialDone = false;
		inCombat = false;
		playerSprite = null;
		MainCanvas.prevX = 0;
		MainCanvas.savedX = 0;
		MainCanvas.targetX = 0;
		MainCanvas.posX = 0;
		MainCanvas.prevY = 0;
		MainCanvas.savedY = 0;
		MainCanvas.targetY = 0;
		MainCanvas.posY = 0;
		MainCanvas.cursorMode = 36;
		MainCanvas.tileMode = 36;
		MainCanvas.savedZ = 0;
		MainCanvas.targetZ = 0;
		MainCanvas.posZ = 0;
		pendingMove = false;
		level = 1;
		score = 0;
		nextLevelThreshold = levelThreshold(level);
		gold = 0;
		lockFlags = 0;
		phase = 0;
		marker = 0;
		for (int i = 0; i < 7; ++i) {
			timers[i] = 0;
		}
		for (int i = 0; i < 15; ++i) {
			charges[i] = 0;
		}
		activeCount = 0;
		for (int i = 0; i < 11; ++i) {
			int[] statValues2 = statValues;
			statValues[0 + i] = 0;
			statValues2[11 + i] = 0;
		}
		activeSlots = 0;
		for (int i = 0; i < 14; ++i) {
			int[] slotValues2 = slotValues;
			int[] slotValues3 = slotValues;
			slotValues[0 + i] = 0;
			slotValues3[28 + i] = 0;
			slotValues2[14 + i] = 0;
		}
		// Timer 1 starts at 25 and categories 0, 1 and 2 (flags 7) are owned.
		timers[1] = 25;
		flags = 7;
		statusBits = 0;
		stateBits = 0;
		// Base stats are set before recomputeStats so that currentStats gets the same values, and
		// health is refilled after that.
		playerStats.setMax(100);
		playerStats.setAgility(20);
		playerStats.setStrength(20);
		playerStats.setArmor(25);
		recomputeStats();
		currentStats.setValue(100);
		currentStats.category = 0;
		level = 1;
		weaponId = 0;
		rank = 0;
		GameState.setWeapon(0);
		elapsed = 0;
		tick = 0;
		victories = 0;
		GameState.startingLevel = 1;
		lastOverlayTick = 0;
		Profile.shakeTimer = 0;
		GameState.winFlag = false;
	}

	/**
	 * Says which side of a facing the point (x, y) lies on, relative to (a, b), as 0 to 3. The
	 * vertical difference is tested before the horizontal one. Each quarter turn of dir (low byte
	 * 0, 64, 128, 192) adds 1 mod 4 to the result; y greater than b gives 1, 2, 3 and 0. Equal
	 * points or other headings give 0.
	 */
	public static final int compareDir(int a, int b, int dir, int x, int y) {

		int d;
		if ((d = dir & 255) == 64) {
			if (y > b) {
				return 2;
			}
			if (y < b) {
				return 0;
			}
			if (x < a) {
				return 3;
			}
			if (x > a) {
				return 1;
			}
		} else if (d == 0) {
			if (y > b) {
				return 1;
			}
			if (y < b) {
				return 3;
			}
			if (x < a) {
				return 2;
			}
			if (x > a) {
				return 0;
			}
		} else if (d == 192) {
			if (y > b) {
				return 0;
			}
			if (y < b) {
				return 2;
			}
			if (x < a) {
				return 1;
			}
			if (x > a) {
				return 3;
			}
		} else if (d == 128) {
			if (y > b) {
				return 3;
			}
			if (y < b) {
				return 1;
			}
			if (x < a) {
				return 0;
			}
			if (x > a) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Starts the hit flash unless invincible; a null target also resets the fade style, and silent
	 * skips the rumble effect.
	 */
	public static final void showSelect(EnemyManager target, boolean silent) {

		if (invincible) {
			return;
		}
		if (target == null) {
			HudImages.fadeStyle = 0;
		}
		HudImages.fadeStart = 1;
		if (!silent) {
			MainCanvas.playEffect(500, 2, 150);
		}
	}

	/**
	 * Damages the player: leaves combat first, logs a line naming the attacker or a generic one,
	 * warns when health crosses a threshold, removes the health and ends the game at zero.
	 */
	public static final void hurtPlayer(int amount, EnemyManager target) {

		// Leaving combat happens before the invincibility check, so an invincible player is still
		// pulled out of combat.
		if (GameState.inCombat) {
			GameState.runTurn(false, true, false);
		}
		if (GameState.invincible) {
			return;
		}
		MainCanvas.beginAction();
		if (target != null) {
			MenuController.labelBuffer.setLength(0);
			MainCanvas.loadText((short) 5, (short) (target.def.nameRef & 1023), MenuController.labelBuffer);
			MainCanvas.addArg(MenuController.labelBuffer);
			MainCanvas.pushValue(amount);
			HudImages.addLineByIdPair((short) 0, (short) 180);
		} else {
			MainCanvas.pushValue(amount);
			HudImages.addLineByIdPair((short) 0, (short) 80);
		}
		// A zero hit only logs its line.
		if (amount == 0) {
			return;
		}
		// A lethal hit fires a tile trigger first, and an attacker of kind 2 subtype 13 cancels
		// the damage completely.
		if (amount >= GameState.currentStats.current) {
			Board.runTileTrigger(6, 0, 61440);
			if (target != null && target.def.kind == 2 && target.def.subtype == 13) {
				return;
			}
		}
		// Health is compared as a fraction of max in 256ths. With max 100, current 40 and a
		// 15-point hit, before = 102 and after = 64, crossing 78 and showing notice 182. Crossing
		// 26 shows notice 181, and a result of 0 shows neither.
		int before = (GameState.currentStats.current << 16) / (GameState.currentStats.max << 8);
		int after;
		if ((after = (GameState.currentStats.current - amount << 16) / (GameState.currentStats.max << 8)) > 0) {
			if (before > 26 && after <= 26) {
				HudImages.showHud((short) 181, 3);
			} else if (before > 78 && after <= 78) {
				HudImages.showHud((short) 182, 3);
			}
		}
		GameState.addPoints(-amount);
		// Being hit in state 5 switches the canvas to state 3.
		if (MainCanvas.state == 5) {
			MainCanvas.setState(3);
		}
		if (GameState.currentStats.current <= 0) {
			GameState.endGame();
		}
	}

	/**
	 * Handles death once: the state 12 guard keeps deaths from counting twice. It plays the cues,
	 * sets health to 0, switches to state 12 and drops the board's pending target.
	 */
	public static final void endGame() {

		if (MainCanvas.state == 12) {
			return;
		}
		++GameState.deaths;
		GameStage.playEventCue(0);
		MainCanvas.playEffect(350, 5, 350);
		GameState.currentStats.setValue(0);
		MainCanvas.setState(12);
		Board.pendingTarget = null;
	}

	/**
	 * Tries to perform an action of the current category on actor at (index, target). It spends
	 * the category's timer cost and passes the action to LevelLoader.resolveAttack. Returns true
	 * when an action happened, for category 4 when combat mode toggled.
	 */
	public static final boolean tryAct(EnemyManager actor, int index, int target) {

		// While flags are parked by collectFlags, only categories that stayed owned may act.
		if (GameState.pendingFlags != 0 && (GameState.flags & 1 << GameState.currentStats.category) == 0) {
			return false;
		}
		// Category 4 toggles combat mode instead of attacking: it enters when outside, and when
		// inside it leaves from the saved spot.
		if (GameState.currentStats.category == 4) {
			boolean wasInCombat = GameState.inCombat;
			if (!GameState.inCombat) {
				GameStage.playEventCue(2);
				runTurn(true, false, true);
			} else if (MainCanvas.posX == MainCanvas.savedX && MainCanvas.posY == MainCanvas.savedY) {
				MainCanvas.leaveRemote(MainCanvas.savedX, MainCanvas.savedY);
			} else {
				GameState.runTurn(!GameState.inCombat, true, true);
			}
			if (wasInCombat != GameState.inCombat) {
				return true;
			}
			return false;
		}
		// Category 0 needs hasBattleTarget, and kind 3 actors are refused.
		if (GameState.currentStats.category == 0) {
			if (!GameState.hasBattleTarget) {
				GameState.lastCategory = 0;
				// Bit 17 of sfxFlags makes the explanatory dialog appear only the first time;
				// later attempts show a short notice.
				if ((GameState.sfxFlags & 131072) == 0) {
					MainCanvas.openDialog(null, (short) 0, (short) 17, 1, 1, false);
					GameState.sfxFlags |= 131072;
				} else {
					HudImages.showNotice((short) 29);
				}
				return false;
			}
			if (actor.def.kind == 3) {
				GameState.lastCategory = 0;
				HudImages.showNotice((short) 30);
				return false;
			}
		} else if ((1 << GameState.currentStats.category & 12) != 0) {
			int chance;
			if ((chance = GameState.getFocusedTile().distanceTo(index, target)) > LevelLoader.ranges[0]) {
				GameState.canRetreat = false;
			} else {
				GameState.canRetreat = true;
			}
		}
		if (actor.ai != null) {
			// Clears bit 3 of the actor's AI flags, and bit 8 when set.
			actor.ai.flags &= -9;
			if ((actor.ai.flags & 256) != 0) {
				actor.ai.flags &= -257;
			}
		}
		int levelOffset = GameState.currentStats.category * 10;
		// The cost is checked before it is paid, so a refused action leaves the timer untouched;
		// timer 5 with cost 2 ends at 3.
		if (LevelLoader.levelRules[levelOffset + 5] != 0) {
			byte timer = GameState.timers[LevelLoader.levelRules[levelOffset + 5]];
			if (LevelLoader.levelRules[levelOffset + 6] > 0 && timer - LevelLoader.levelRules[levelOffset + 6] < 0) {
				HudImages.showHud((short) 183, 3);
				return false;
			}
			int remaining = timer - LevelLoader.levelRules[levelOffset + 6];
			GameState.timers[LevelLoader.levelRules[levelOffset + 5]] = (byte) remaining;
		}
		// lastIndex restarts at 0 whenever a different actor is used.
		if (actor != GameState.lastTile) {
			GameState.lastTile = actor;
			GameState.lastIndex = 0;
		}
		LevelLoader.resolveAttack(null, actor, index, target);
		if (GameState.currentStats.category == 0) {
			HudImages.lineCount = 0;
		}
		return true;
	}

	/**
	 * Uses one charge of an item skill. Each case applies its effect and returns false, without
	 * using a charge, when nothing would change, for example healing at full health or an effect
	 * already stacked four times.
	 */
	public static final boolean useSkill(int skill) {

		if (GameState.charges[skill] == 0) {
			return false;
		}
		int consume = 1;
		switch (skill) {
			case 0: {
				if (!addPointsChecked(40, true)) {
					return false;
				}
				break;
			}
			case 1: {
				if (!addPoints(80)) {
					return false;
				}
				break;
			}
			case 2: {
				if (!addEffect(6, 10, 30)) {
					return false;
				}
				recountSlots();
				break;
			}
			case 3: {
				if (!addEffect(5, 10, 30)) {
					return false;
				}
				recountSlots();
				break;
			}
			case 4: {
				if (!addEffect(7, 10, 30)) {
					return false;
				}
				recountSlots();
				break;
			}
			case 5: {
				if (GameState.slotValues[3] != 0) {
					return false;
				}
				// Skill 5 still uses its charge but is not reported to Board.countItemUse.
				consume = 0;
				addEffect(3, 0, 20);
				recountSlots();
				break;
			}
			case 6: {
				if (GameState.slotValues[2] != 0) {
					return false;
				}
				clearSlot(13);
				clearSlot(12);
				clearSlot(9);
				clearSlot(10);
				clearSlot(11);
				Profile.shakeTimer = 0;
				addEffect(2, 0, 5);
				recountSlots();
				break;
			}
			case 7: {
				if (!addEffect(4, 5, 30)) {
					return false;
				}
				recountSlots();
				break;
			}
			// Skill 8 succeeds if any of its heal or three stat effects applies.
			case 8: {
				int any = 0;
				if (addPoints(30)) {
					any = 1;
				}
				if (addEffect(5, 15, 30)) {
					any = 1;
				}
				if (addEffect(6, 15, 30)) {
					any = 1;
				}
				if (addEffect(7, 15, 30)) {
					any = 1;
				}
				if (any != 0) {
					recountSlots();
					break;
				}
				return false;
			}
			case 9: {
				if (!addEffect(1, 4, 30)) {
					return false;
				}
				recountSlots();
				break;
			}
			case 10: {
				if (GameState.getAmmo() == GameState.getMaxAmmo()) {
					return false;
				}
				GameState.changeAmmo(75);
				break;
			}
			case 11: {
				if (GameState.slotValues[0] > 0) {
					return false;
				}
				if (!addEffect(0, 0, 10)) {
					return false;
				}
				addSlotValue(3, 6, 99, true);
				recountSlots();
				break;
			}
			case 12:
			case 13: {
				int any = 0;
				if (addPoints(20)) {
					any = 1;
				}
				if (addEffect(12, 10, 30)) {
					// Skill 13 stacks effect 12 a second time.
					if (skill == 13) {
						addEffect(12, 10, 30);
					}
					any = 1;
				}
				if (any != 0) {
					if (Profile.shakeTimer == 0) {
						LevelLoader.redrawView();
					}
					// The shake ends in tick() when the tick counter reaches the effect's
					// remaining duration from now, and the view is redrawn only when no shake was
					// running.
					lastOverlayTick = tick + slotValues[12];
					Profile.shakeTimer += 30;
					recountSlots();
					break;
				}
				return false;
			}
			default:
				break;
		}
		// The charge is used for every success, including unknown skill numbers that have a
		// nonzero charge.
		--GameState.charges[skill];
		if (consume != 0) {
			Board.countItemUse();
		}
		return true;
	}

	public static final boolean give(int kind, int index, int amount) {

		return GameState.addSlotValue(kind, index, amount, false);
	}

	/**
	 * Grants or removes one thing of a kind: 0 charges, 1 category flags, 2 lock flags, 3 timers,
	 * 4 gold, 5 health, 7 weapon, 9 rank. A zero amount is refused for every kind, even those that
	 * use only index; unknown kinds return false.
	 */
	public static final boolean addSlotValue(int kind, int index, int amount, boolean silent) {

		if (amount == 0) {
			return false;
		}
		int bit = 1 << index;
		switch (kind) {
			case 0: {
				int next;
				// Charges and timers are capped at 99 and stored as bytes, so 95 plus 10 gives 99.
				if ((next = amount + GameState.charges[index - 0]) > 99) {
					next = 99;
				}
				GameState.charges[index - 0] = (byte) next;
				if (!silent) {
					GameState.showMessageOnce(index - 0, false);
				}
				break;
			}
			case 1: {
				// Whether the flag was new is checked before any change, so only a newly gained
				// category becomes current.
				int wasNew = (GameState.flags & bit) == 0 ? 1 : 0;
				if (amount < 0) {
					GameState.flags &= ~bit;
					if (index == GameState.currentStats.category) {
						GameState.nextCategory();
					}
					if (index == 4 && GameState.startingLevel == 3) {
						LevelLoader.loadStage(7);
					}
					return true;
				}
				// Category 3 removes category 2, and category 2 is refused while 3 is owned; the
				// call still returns true.
				if (index == 3) {
					GameState.flags &= -5;
				} else {
					if (index == 2 && (GameState.flags & 8) != 0) {
						return true;
					}
					// Categories 5 and 6 (mask 96) exclude each other, so gaining either clears
					// both before the bit is set.
					if ((bit & 96) != 0) {
						GameState.flags &= -97;
					} else if (index == 0) {
						GameState.hasBattleTarget = true;
					} else if (index == 4) {
						// Gaining category 4 also fills timer 6 silently.
						GameState.addSlotValue(3, 6, 99, true);
					}
				}
				GameState.flags |= bit;
				if (!silent) {
					GameState.showPanel(index, false);
				}
				if (wasNew != 0) {
					GameState.setCategory(index);
				}
				break;
			}
			case 2: {
				if (amount < 0) {
					GameState.lockFlags &= ~bit;
					return true;
				}
				GameState.lockFlags |= bit;
				if (!silent) {
					GameState.showSfx(index, false);
				}
				break;
			}
			case 3: {
				int next;
				if ((next = amount + GameState.timers[index]) > 99) {
					next = 99;
				}
				GameState.timers[index] = (byte) next;
				// Timer 1 and timer 6 get the tighter starting-level caps from capMode and
				// capCooldown.
				if (index == 1) {
					GameState.capMode();
					break;
				}
				if (index == 6) {
					GameState.capCooldown();
					break;
				}
				// Filling timers 3, 4 or 5 also unlocks categories 10, 9 or 8 the first time.
				if (index == 3 && (GameState.flags & 1024) == 0) {
					GameState.setCategoryFlag(10, silent);
					break;
				}
				if (index == 4 && (GameState.flags & 512) == 0) {
					GameState.setCategoryFlag(9, silent);
					break;
				}
				if (index == 5 && (GameState.flags & 256) == 0) {
					GameState.setCategoryFlag(8, silent);
					break;
				}
				break;
			}
			case 4: {
				// Gold never goes below zero: gold 30 with amount -50 spends only 30. counters[0]
				// totals gold gained and counters[1] gold spent.
				if (GameState.gold + amount < 0) {
					amount = -GameState.gold;
					GameState.gold = 0;
				} else {
					GameState.gold += amount;
				}
				if (amount > 0) {
					counters[0] += amount;
					break;
				}
				counters[1] += -amount;
				break;
			}
			case 5: {
				GameState.addPoints(amount);
				break;
			}
			case 7: {
				GameState.weaponId = (byte) index;
				GameState.setWeapon(GameState.weaponId);
				if (!silent) {
					GameState.showOverlay(GameState.weaponId, false);
					break;
				}
				break;
			}
			case 9: {
				// Rank only goes up.
				if (GameState.rank < index) {
					GameState.rank = (byte) index;
				}
				break;
			}
			default: {
				return false;
			}
		}
		return true;
	}

	/**
	 * Grants a category flag, selects it and shows its panel unless silent.
	 */
	public static final void setCategoryFlag(int kind, boolean silent) {

		GameState.flags |= 1 << kind;
		GameState.setCategory(kind);
		if (!silent) {
			GameState.showPanel(kind, false);
		}
	}

	/**
	 * Queues a value in the 8-entry queue, whose positions match the bits of the byte masks; a
	 * full queue reports error 39 and drops the value.
	 */
	public static final void pushQueue(short value) {

		if (GameState.queueLength == 8) {
			App.showErrorCode(39);
			return;
		}
		GameState.queue[GameState.queueLength++] = value;
	}

	/**
	 * Marks the first queued entry equal to value: mode 1 sets its pressed bit, mode 2 its
	 * released bit, and any other mode clears both. Values not queued are ignored.
	 */
	public static final void setQueueFlag(int value, int mode) {

		for (int i = 0; i < GameState.queueLength; ++i) {
			if (value == GameState.queue[i]) {
				if (mode == 1) {
					GameState.pressedMask |= 1 << i;
					return;
				}
				if (mode == 2) {
					GameState.releasedMask |= 1 << i;
					return;
				}
				GameState.pressedMask &= ~(1 << i);
				GameState.releasedMask &= ~(1 << i);
				return;
			}
		}
	}

	public static final boolean isPressed(int index) {

		if ((GameState.pressedMask & 1 << index) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isReleased(int index) {

		if ((GameState.releasedMask & 1 << index) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes millis as h:mm:ss, for example 3723000 ms gives 1:02:03; hours are not padded or
	 * wrapped.
	 */
	public static final void formatTime(int millis, StringBuffer buffer) {

		buffer.setLength(0);
		int seconds;
		int minutes;
		int hours = (minutes = (seconds = millis / 1000) / 60) / 60;
		int minutesPart = minutes % 60;
		buffer.append(hours);
		buffer.append(":");
		if (minutesPart < 10) {
			buffer.append("0");
		}
		buffer.append(minutesPart);
		buffer.append(":");
		int secondsPart;
		if ((secondsPart = seconds - minutes * 60) < 10) {
			buffer.append("0");
		}
		buffer.append(secondsPart);
	}

	/**
	 * Posts the charge notice for index once per session while events are enabled (or when
	 * forced), using shownBits to remember it.
	 */
	public static final void showMessageOnce(int index, boolean force) {

		if (!GameState.eventsEnabled && !force) {
			return;
		}
		int bit = index - 0;
		if ((GameState.shownBits & 1 << bit) != 0) {
			return;
		}
		GameState.shownBits |= 1 << bit;
		Event ev;
		MainCanvas.postEvent(ev = EventFactory.get(6, 0, index));
	}

	/**
	 * Snapshots the five one-shot masks so restoreCounters() can undo notices shown since.
	 */
	public static final void saveCounters() {

		GameState.savedSfx = GameState.sfxFlags;
		GameState.savedPanels = GameState.panelFlags;
		GameState.savedPopups = GameState.shownBits;
		GameState.savedOverlays = GameState.overlayFlags;
		GameState.savedHints = GameState.hintFlags;
	}

	public static final void restoreCounters() {

		GameState.sfxFlags = GameState.savedSfx;
		GameState.panelFlags = GameState.savedPanels;
		GameState.shownBits = GameState.savedPopups;
		GameState.overlayFlags = GameState.savedOverlays;
		GameState.hintFlags = GameState.savedHints;
	}

	public static final void sendSound(int index, boolean force) {

		GameState.showPopup((short) index, force);
	}

	/**
	 * Shows a hint once, remembered in sfxFlags. In combat only hints 11 and 12 pass, and nothing
	 * shows while the board is blocked or events are off unless forced.
	 */
	public static final void showPopup(short index, boolean force) {

		if (GameState.inCombat && index != 11 && index != 12) {
			return;
		}
		if (Board.isBlocked()) {
			return;
		}
		if (!GameState.eventsEnabled && !force) {
			return;
		}
		if ((GameState.sfxFlags & 1 << index) != 0) {
			return;
		}
		GameState.sfxFlags |= 1 << index;
		MainCanvas.queueHint(index);
		// Hint 6 is queued but not displayed yet.
		if (index != 6) {
			MainCanvas.showHints();
		}
	}

	/**
	 * One-shot event for lock flag notices, remembered in panelFlags.
	 */
	private static final void showSfx(int index, boolean force) {

		if (!GameState.eventsEnabled && !force) {
			return;
		}
		if ((GameState.panelFlags & 1 << index) != 0) {
			return;
		}
		GameState.panelFlags |= 1 << index;
		Event ev;
		MainCanvas.postEvent(ev = EventFactory.get(6, 2, index));
	}

	/**
	 * One-shot category panel event, remembered in overlayFlags.
	 */
	public static final void showPanel(int index, boolean force) {

		if (!GameState.eventsEnabled && !force) {
			return;
		}
		if ((GameState.overlayFlags & 1 << index) != 0) {
			return;
		}
		GameState.overlayFlags |= 1 << index;
		Event ev;
		MainCanvas.postEvent(ev = EventFactory.get(6, 1, index));
	}

	/**
	 * One-shot weapon event, remembered in hintFlags.
	 */
	private static final void showOverlay(int index, boolean force) {

		if (!GameState.eventsEnabled && !force) {
			return;
		}
		if ((GameState.hintFlags & 1 << index) != 0) {
			return;
		}
		GameState.hintFlags |= 1 << index;
		Event ev;
		MainCanvas.postEvent(ev = EventFactory.get(6, 7, index));
	}

	/**
	 * Draws the effect list box beside the view, at most six rows, with a more mark when further
	 * effects are active.
	 */
	public static final void drawHud() {

		if (GameState.activeCount == 0 || MainCanvas.state == 7) {
			return;
		}
		int baseY = MainCanvas.viewRect[2] - 35;
		int rowY = 22;
		int drawn = 0;
		int extra = 0;
		int remaining = GameState.activeCount;
		// Slot 0 is hidden outside combat, and when it is the only active effect nothing is drawn.
		if (GameState.statValues[0] > 0 && !GameState.inCombat && --remaining == 0) {
			return;
		}
		if (remaining > 6) {
			remaining = 6;
			extra = 1;
		}
		// Each row is 10 pixels plus 2 of margin and 5 more for the more mark; eight effects give
		// six rows and height 67.
		int height = remaining * 10 + 2;
		if (extra != 0) {
			height += 5;
		}
		MainCanvas.setColor(0);
		MainCanvas.fillRect(baseY - 5, 20, 39, height);
		MainCanvas.setColor(-5592406);
		MainCanvas.drawRect(baseY - 5, 20, 39, height);
		for (int i = 0; i < 11 && drawn < 6; ++i) {
			if (GameState.statValues[0 + i] != 0 && (i != 0 || GameState.inCombat)) {
				++drawn;
				GameState.drawItemLine(i, GameState.statValues[11 + i], GameState.statValues[0 + i], baseY, rowY);
				rowY += 10;
			}
		}
		if (extra != 0) {
			MainCanvas.drawMore(MainCanvas.markColor, baseY + 15, rowY - 6, 16);
		}
	}

	/**
	 * Reads a session in exactly the order save() writes it. Derived values are rebuilt rather
	 * than stored: the level threshold, the statValues totals and the effective stats.
	 */
	public static final boolean load(DataInputStream stream) throws IOException {

		playerStats.readFrom(stream, true);
		currentStats.readFrom(stream, true);
		GameState.moveCount = stream.readInt();
		GameState.flags = stream.readInt();
		GameState.gold = stream.readInt();
		GameState.level = stream.readInt();
		nextLevelThreshold = levelThreshold(level);
		GameState.score = stream.readInt();
		GameState.weaponId = stream.readByte();
		GameState.rank = stream.readByte();
		GameState.ammo = stream.readShort();
		GameState.elapsed = stream.readInt();
		GameState.tick = stream.readInt();
		GameState.victories = stream.readInt();
		GameState.stateBits = stream.readInt();
		GameState.statusBits = stream.readInt();
		GameState.pendingFlags = stream.readInt();
		GameState.mode = stream.readInt();
		GameState.lastCategory = stream.readByte();
		GameState.lastIndex = stream.readByte();
		short readShort;
		// The last actor is stored as a board entity index, -1 for none, so the board must already
		// be loaded.
		if ((readShort = stream.readShort()) != -1) {
			GameState.lastTile = Board.entities[readShort];
		} else {
			GameState.lastTile = null;
		}
		GameState.lockFlags = stream.readShort();
		GameState.phase = stream.readByte();
		GameState.marker = stream.readShort();
		GameState.popupFlags = stream.readInt();
		GameState.overlayFlags = stream.readInt();
		GameState.hintFlags = stream.readInt();
		GameState.lastBoost = stream.readInt();
		GameState.pendingMove = stream.readBoolean();
		GameState.startingLevel = stream.readShort();
		GameState.hintTick = stream.readInt();
		GameState.lastOverlayTick = stream.readInt();
		Profile.shakeTimer = stream.readInt();
		// A running shake needs its view effect redrawn.
		if (Profile.shakeTimer > 0) {
			LevelLoader.redrawView();
		}
		for (int i = 0; i < 7; ++i) {
			GameState.timers[i] = stream.readByte();
		}
		for (int i = 0; i < 15; ++i) {
			GameState.charges[i] = stream.readByte();
		}
		GameState.activeSlots = stream.readByte();
		// Slot data exists in the stream only when activeSlots is nonzero.
		if (GameState.activeSlots == 0) {
			for (int i = 0; i < 14; ++i) {
				GameState.slotValues[28 + i] = 0;
				GameState.slotValues[0 + i] = 0;
				GameState.slotValues[14 + i] = 0;
			}
		} else {
			for (int i = 0; i < 14; ++i) {
				GameState.slotValues[28 + i] = stream.readByte();
				GameState.slotValues[0 + i] = stream.readByte();
				GameState.slotValues[14 + i] = stream.readByte();
			}
		}
		for (int i = 0; i < 8; ++i) {
			GameState.counters[i] = stream.readInt();
		}
		GameState.winFlag = stream.readBoolean();
		tutorialDone = stream.readBoolean();
		// recountSlots() rebuilds statValues from the slots and recomputeStats() the effective
		// stats.
		recountSlots();
		recomputeStats();
		return true;
	}

	/**
	 * Writes the session fields; any change in order or type must be mirrored in load().
	 */
	public static final boolean save(DataOutputStream stream) throws IOException {

		playerStats.writeTo(stream, true);
		currentStats.writeTo(stream, true);
		stream.writeInt(moveCount);
		stream.writeInt(GameState.flags);
		stream.writeInt(GameState.gold);
		stream.writeInt(GameState.level);
		stream.writeInt(GameState.score);
		stream.writeByte(GameState.weaponId);
		stream.writeByte(GameState.rank);
		stream.writeShort(GameState.ammo);
		// Elapsed play time absorbs the time since lastClock before it is written, and the clock
		// restarts.
		int now = App.currentTime;
		elapsed += now - lastClock;
		lastClock = now;
		stream.writeInt(GameState.elapsed);
		stream.writeInt(GameState.tick);
		stream.writeInt(GameState.victories);
		stream.writeInt(GameState.stateBits);
		stream.writeInt(GameState.statusBits);
		stream.writeInt(GameState.pendingFlags);
		stream.writeInt(GameState.mode);
		stream.writeByte(GameState.lastCategory);
		stream.writeByte(GameState.lastIndex);
		if (GameState.lastTile != null) {
			stream.writeShort(GameState.lastTile.getIndex());
		} else {
			stream.writeShort(-1);
		}
		stream.writeShort(GameState.lockFlags);
		stream.writeByte(GameState.phase);
		stream.writeShort(GameState.marker);
		stream.writeInt(GameState.popupFlags);
		stream.writeInt(GameState.overlayFlags);
		stream.writeInt(GameState.hintFlags);
		stream.writeInt(GameState.lastBoost);
		stream.writeBoolean(GameState.pendingMove);
		stream.writeShort(GameState.startingLevel);
		stream.writeInt(GameState.hintTick);
		stream.writeInt(GameState.lastOverlayTick);
		stream.writeInt(Profile.shakeTimer);
		for (int i = 0; i < 7; ++i) {
			stream.writeByte(GameState.timers[i]);
		}
		for (int i = 0; i < 15; ++i) {
			stream.writeByte(GameState.charges[i]);
		}
		stream.writeByte(GameState.activeSlots);
		if (GameState.activeSlots != 0) {
			for (int i = 0; i < 14; ++i) {
				stream.writeByte(GameState.slotValues[28 + i]);
				stream.writeByte(GameState.slotValues[0 + i]);
				stream.writeByte(GameState.slotValues[14 + i]);
			}
		}
		for (int i = 0; i < 8; ++i) {
			stream.writeInt(GameState.counters[i]);
		}
		stream.writeBoolean(GameState.winFlag);
		stream.writeBoolean(tutorialDone);
		return true;
	}

	public static final void refreshTarget() {

		GameState.updateFocus();
		GameState.updateSelection();
	}

	/**
	 * Refreshes the focused entity on the board when its flag bit 20 is set.
	 */
	public static final void updateFocus() {

		EnemyManager ls;
		if (((ls = GameState.getFocusedTile()).flags & 1048576) != 0) {
			Board.updateEntity(ls);
		}
	}

	/**
	 * Moves the focused entity to the target tile; targets outside 0..2047 (tiles 0..31) are
	 * ignored.
	 */
	public static final void updateSelection() {

		EnemyManager ls = GameState.getFocusedTile();
		if (MainCanvas.targetX >= 0 && MainCanvas.targetX <= 2047 && MainCanvas.targetY >= 0 && MainCanvas.targetY <= 2047) {
			Board.moveEntity(ls, MainCanvas.targetX >> 6, MainCanvas.targetY >> 6);
		}
	}

	/**
	 * Caps timer 1 at 10 + 13 per starting level above 1 (10 at level 1, 36 at level 3), never
	 * above 99.
	 */
	private static final void capMode() {

		int max;
		if ((max = 10 + 13 * (GameState.startingLevel - 1)) > 99) {
			max = 99;
		}
		if (GameState.timers[1] > max) {
			GameState.timers[1] = (byte) max;
		}
	}

	/**
	 * Caps timer 6 at 13 + 2 per starting level above 1 (13 at level 1, 23 at level 6).
	 */
	private static final void capCooldown() {

		int max;
		if ((max = 13 + 2 * (GameState.startingLevel - 1)) > 99) {
			max = 99;
		}
		if (GameState.timers[6] > max) {
			GameState.timers[6] = (byte) max;
		}
	}

	/**
	 * Changes phase and reapplies stats; leaving phase 8 after the shake's end tick stops the
	 * shake.
	 */
	public static final void setPhase(int newPhase) {

		if (GameState.phase == 8 && Profile.shakeTimer != 0 && GameState.tick >= GameState.lastOverlayTick) {
			Profile.shakeTimer = 0;
		}
		GameState.phase = newPhase;
		GameState.recomputeStats();
	}

	/**
	 * Rebuilds currentStats from playerStats. It then adds the phase bonus, when the lock flag of
	 * the current phase is set, and the effect totals in statValues[16..18]. Finally it clamps
	 * strength, armor and agility to 0..255.
	 */
	public static final void recomputeStats() {

		int armor = currentStats.armor = playerStats.armor;
		int strength = currentStats.strength = playerStats.strength;
		int agility = currentStats.agility = playerStats.agility;
		currentStats.max = playerStats.max;
		// Phases 1–3 add a quarter (strength 20 becomes 25), phase 6 adds half to max health, and
		// phase 8 gives +10 strength and agility but -15 armor.
		if ((lockFlags & 1 << GameState.phase) != 0) {
			switch (GameState.phase) {
				case 1: {
					strength += strength / 4;
					break;
				}
				case 2: {
					armor += armor / 4;
					break;
				}
				case 3: {
					agility += agility / 4;
					break;
				}
				case 6: {
					currentStats.max += currentStats.max / 2;
					break;
				}
				case 8: {
					strength += 10;
					agility += 10;
					armor -= 15;
					if (Profile.shakeTimer == 0) {
						LevelLoader.redrawView();
					}
					break;
				}
				default:
					break;
			}
		}
		// Health is clipped to the possibly lowered max before the effect totals are added.
		if (GameState.currentStats.current > GameState.currentStats.max) {
			GameState.currentStats.current = GameState.currentStats.max;
		}
		int strength2 = strength + GameState.statValues[17];
		int armor2 = armor + GameState.statValues[16];
		int agility2 = agility + GameState.statValues[18];
		currentStats.strength = MathUtil.clamp(strength2, 0, 255);
		currentStats.armor = MathUtil.clamp(armor2, 0, 255);
		currentStats.agility = MathUtil.clamp(agility2, 0, 255);
	}

	/**
	 * Ages every active effect by one tick; slot 0 ages only in combat. An effect at 1 is cleared
	 * instead of reaching 0, and ending slot 8 resets the view.
	 */
	private static final void tickSlots() {

		if (GameState.activeSlots == 0) {
			return;
		}
		for (int i = 0; i < 14; ++i) {
			if (GameState.slotValues[0 + i] != 0 && (i != 0 || GameState.inCombat)) {
				if (GameState.slotValues[0 + i] <= 5 && GameState.slotValues[0 + i] == 1) {
					GameState.clearSlot(i);
					if (i == 8) {
						MainCanvas.resetView();
					}
				} else {
					--GameState.slotValues[0 + i];
				}
			}
		}
		recountSlots();
	}

	/**
	 * Rebuilds statValues from the effect slots: entries 0..10 hold the remaining time shown per
	 * row, 11..21 the summed magnitudes, each clamped to -99..99. activeCount then counts the rows
	 * with time left.
	 */
	public static final void recountSlots() {

		for (int i = 0; i < 11; ++i) {
			int[] statValues2 = statValues;
			statValues[11 + i] = 0;
			statValues2[0 + i] = 0;
		}
		GameState.activeCount = 0;
		for (int i = 0; i < 14; ++i) {
			int value = GameState.slotValues[0 + i];
			int extra = GameState.slotValues[14 + i];
			if (value != 0 && value > 0) {
				switch (i) {
					case 11:
					// Slots 11 and 12 add their magnitude to strength and agility and take 1.5
					// times it from armor; magnitude 10 gives +10, +10 and -15. Rows 5 to 7 show
					// the shortest remaining time.
					case 12: {
						int tmp;
						int clamped = MathUtil.clamp(tmp = GameState.statValues[17] + extra, -99, 99);
						GameState.statValues[17] = clamped;
						if (value < GameState.statValues[6] || GameState.statValues[6] == 0) {
							GameState.statValues[6] = value;
						}
						int tmp2;
						int clamped2 = MathUtil.clamp(tmp2 = GameState.statValues[18] + extra, -99, 99);
						GameState.statValues[18] = clamped2;
						if (value < GameState.statValues[7] || GameState.statValues[7] == 0) {
							GameState.statValues[7] = value;
						}
						int tmp3;
						int clamped3 = MathUtil.clamp(tmp3 = GameState.statValues[16] - (extra + extra / 2), -99, 99);
						GameState.statValues[16] = clamped3;
						if (value >= GameState.statValues[5] && GameState.statValues[5] != 0) {
							continue;
						}
						GameState.statValues[5] = value;
						continue;
					}
					case 10: {
						int tmp;
						int clamped = MathUtil.clamp(tmp = GameState.statValues[21] + extra, -99, 99);
						GameState.statValues[21] = clamped;
						GameState.statValues[10] = value;
						// also applies the shared bonuses below
					}
					// Slot 13 adds its magnitude to armor, strength and agility and keeps the
					// shortest time in rows 5 to 7.
					case 13: {
						int tmp;
						int clamped = MathUtil.clamp(tmp = GameState.statValues[17] + extra, -99, 99);
						GameState.statValues[17] = clamped;
						if (value < GameState.statValues[6] || GameState.statValues[6] == 0) {
							GameState.statValues[6] = value;
						}
						int tmp2;
						int clamped2 = MathUtil.clamp(tmp2 = GameState.statValues[16] + extra, -99, 99);
						GameState.statValues[16] = clamped2;
						if (value < GameState.statValues[5] || GameState.statValues[5] == 0) {
							GameState.statValues[5] = value;
						}
						int tmp3;
						int clamped3 = MathUtil.clamp(tmp3 = GameState.statValues[18] + extra, -99, 99);
						GameState.statValues[18] = clamped3;
						if (value >= GameState.statValues[7] && GameState.statValues[7] != 0) {
							continue;
						}
						GameState.statValues[7] = value;
						continue;
					}
					default: {
						int tmp;
						int clamped = MathUtil.clamp(tmp = GameState.statValues[11 + i] + extra, -99, 99);
						GameState.statValues[11 + i] = clamped;
						GameState.statValues[0 + i] = value;
						break;
					}
				}
			}
		}
		// Counted after all slots, so overlapping slots still count each row once.
		for (int i = 0; i < 11; ++i) {
			if (GameState.statValues[0 + i] > 0) {
				++GameState.activeCount;
			}
		}
		GameState.recomputeStats();
	}

	/**
	 * Empties a slot and lowers activeSlots; an already empty slot is left alone so the count
	 * stays right.
	 */
	public static final void clearSlot(int index) {

		if (GameState.slotValues[0 + index] == 0) {
			return;
		}
		GameState.slotValues[14 + index] = 0;
		GameState.slotValues[28 + index] = 0;
		GameState.slotValues[0 + index] = 0;
		--GameState.activeSlots;
	}

	/**
	 * Fills a slot directly and counts it active; it does not check whether the slot was already
	 * active.
	 */
	public static final void setSlot(int index, int extra, int extra2, int value) {

		GameState.slotValues[14 + index] = extra;
		GameState.slotValues[28 + index] = extra2;
		GameState.slotValues[0 + index] = value;
		++GameState.activeSlots;
	}

	/**
	 * Stacks a timed effect in slot kind: adds value to its magnitude (clamped -99..99), extends
	 * its time to at least amount, and counts the stack. A slot already stacked four times refuses
	 * more.
	 */
	public static final boolean addEffect(int kind, int value, int amount) {

		// A running slot 9 effect is cut to 5 ticks and its stack count set to 1 instead of
		// stacking.
		if (kind == 9 && GameState.slotValues[9] > 0) {
			GameState.slotValues[9] = 5;
			GameState.slotValues[37] = 1;
			return false;
		}
		int wasActive = GameState.slotValues[28 + kind] != 0 ? 1 : 0;
		if (GameState.slotValues[28 + kind] >= 4) {
			return false;
		}
		// Most kinds get one extra tick, apparently because the first tick() ages the effect at
		// once.
		if (kind != 0 && kind != 3 && kind != 13) {
			++amount;
		}
		if (value != 0 && GameState.slotValues[28 + kind] > 0) {
			int absValue = value;
			if (value < 0) {
				absValue = -absValue;
			}
			// each stacked use weakens the effect further
			int reduced;
			// The cut is about (stacks + 1) / 5 of the value: value 10 at 1 stack gives 512 × 512
			// >> 8 = 1024, rounded to 4, leaving 6; at 3 stacks 8 is cut, leaving 2.
			if ((reduced = absValue - (((absValue << 16) / 1280 * (1 + GameState.slotValues[28 + kind] << 8) >> 8) + 128 >> 8)) <= 0) {
				return false;
			}
			if (value > 0) {
				if (GameState.slotValues[14 + kind] == 99) {
					return false;
				}
				value = reduced;
			} else {
				if (GameState.slotValues[14 + kind] == -99) {
					return false;
				}
				value = -reduced;
			}
		}
		int sum = GameState.slotValues[14 + kind] + value;
		GameState.slotValues[14 + kind] = MathUtil.clamp(sum, -99, 99);
		// Time only grows, so a shorter new use keeps the longer remaining time.
		if (GameState.slotValues[0 + kind] < amount) {
			GameState.slotValues[0 + kind] = amount;
		}
		++GameState.slotValues[28 + kind];
		if (wasActive == 0) {
			++GameState.activeSlots;
		}
		return true;
	}

	/**
	 * Draws one effect row: a signed magnitude for most effects (none for rows 0, 2, 3 and 8), the
	 * effect symbol, and for 600 ms after each tick the remaining time.
	 */
	private static final void drawItemLine(int index, int value, int slot, int x, int y) {

		String text = null;
		if (index != 3 && index != 2 && index != 0 && index != 8) {
			if (value >= 0) {
				text = new StringBuffer().append("+").append(value).toString();
			} else {
				text = Integer.toString(value);
			}
		}
		MainCanvas.scratchBuffer.setLength(0);
		if (text != null) {
			MainCanvas.scratchBuffer.append(text);
		}
		MainCanvas.drawBuffer(MainCanvas.scratchBuffer, x + 16, y, 9);
		MainCanvas.drawSymbol(index, x + 30, y + 1, 9);
		if (App.currentTime - lastClockMark < 600) {
			MainCanvas.scratchBuffer.setLength(0);
			MainCanvas.scratchBuffer.append(slot);
			MainCanvas.drawBuffer(MainCanvas.scratchBuffer, x + 25, y, 17);
			MainCanvas.needsRedraw = true;
		}
	}

	private static final void clearCounters() {

		for (int i = 0; i < 8; ++i) {
			counters[i] = 0;
		}
	}

	/**
	 * Returns the player's reference position: the spot saved on entering combat, or the current
	 * target otherwise. The same array is reused on every call.
	 */
	public static final int[] getSaveSnapshot() {

		if (GameState.inCombat) {
			GameState.saveSnapshot[0] = MainCanvas.savedX;
			GameState.saveSnapshot[1] = MainCanvas.savedY;
			GameState.saveSnapshot[2] = MainCanvas.savedZ;
		} else {
			GameState.saveSnapshot[0] = MainCanvas.targetX;
			GameState.saveSnapshot[1] = MainCanvas.targetY;
			GameState.saveSnapshot[2] = MainCanvas.targetZ;
		}
		return GameState.saveSnapshot;
	}

	/**
	 * Board entity 2 stands for the focus in combat, entity 1 outside it.
	 */
	public static final EnemyManager getFocusedTile() {

		if (GameState.inCombat) {
			return Board.entities[2];
		}
		return Board.entities[1];
	}

	/**
	 * Starts a fresh session at a chosen starting level. Grants are applied with events off, the
	 * player is raised to a matching experience level, and timer 1 is filled to its cap.
	 */
	public static final void startLevel(int newLevel) {

		resetState();
		GameState.startingLevel = newLevel;
		boolean savedEvents = GameState.eventsEnabled;
		GameState.eventsEnabled = false;
		int steps = 1;
		GameState.flags = 0;
		// each starting level also grants everything of the lower ones
		switch (newLevel) {
			// The cases fall through downwards, so steps ends as 1, 2, 4, 5, 7, 8 for levels 1 to
			// 6 and 10 for any other value, and gold for level 3 totals 450 + 260 = 710.
			case 1: {
				break;
			}
			// Values other than 1 to 6 take this default branch.
			default: {
				steps += 2;
				GameState.addSlotValue(4, 0, 4225, true);
				if (GameState.getWeapon() != 2) {
					GameState.setWeapon(2);
				}
				GameState.addSlotValue(0, 1, 3, true);
				GameState.addSlotValue(0, 2, 11, true);
				GameState.addSlotValue(0, 3, 4, true);
				GameState.addSlotValue(0, 4, 5, true);
				GameState.addSlotValue(0, 5, 5, true);
				GameState.addSlotValue(0, 6, 4, true);
				GameState.addSlotValue(0, 8, 7, true);
				GameState.addSlotValue(0, 7, 4, true);
				GameState.addSlotValue(0, 9, 4, true);
				GameState.addSlotValue(0, 11, 1, true);
				GameState.addSlotValue(0, 10, 1, true);
				GameState.addSlotValue(2, 5, 1, true);
				GameState.addSlotValue(3, 2, 23, true);
				GameState.addSlotValue(3, 3, 13, true);
				GameState.addSlotValue(3, 5, 14, true);
				GameState.flags |= 200;
			}
			case 6: {
				++steps;
				GameState.addSlotValue(4, 0, 2932, true);
				if (GameState.getWeapon() < 1) {
					GameState.setWeapon(1);
				}
				GameState.addSlotValue(0, 1, 7, true);
				GameState.addSlotValue(0, 2, 3, true);
				GameState.addSlotValue(0, 3, 4, true);
				GameState.addSlotValue(0, 4, 2, true);
				GameState.addSlotValue(0, 5, 7, true);
				GameState.addSlotValue(0, 7, 7, true);
				GameState.addSlotValue(0, 9, 6, true);
				GameState.addSlotValue(0, 11, 2, true);
				GameState.addSlotValue(0, 10, 1, true);
				GameState.addSlotValue(2, 4, 1, true);
				GameState.addSlotValue(3, 2, 23, true);
				GameState.addSlotValue(3, 4, 21, true);
				GameState.addSlotValue(9, 3, 1, true);
			}
			case 5: {
				steps += 2;
				GameState.addSlotValue(4, 0, 1733, true);
				if (GameState.getWeapon() < 1) {
					GameState.setWeapon(1);
				}
				GameState.addSlotValue(0, 1, 4, true);
				GameState.addSlotValue(0, 2, 2, true);
				GameState.addSlotValue(0, 3, 2, true);
				GameState.addSlotValue(0, 5, 3, true);
				GameState.addSlotValue(0, 6, 2, true);
				GameState.addSlotValue(0, 7, 2, true);
				GameState.addSlotValue(0, 11, 1, true);
				GameState.addSlotValue(0, 10, 2, true);
				GameState.addSlotValue(2, 8, 1, true);
				GameState.addSlotValue(3, 2, 23, true);
				GameState.addSlotValue(3, 5, 3, true);
				GameState.addSlotValue(9, 3, 1, true);
			}
			case 4: {
				++steps;
				GameState.addSlotValue(4, 0, 1045, true);
				GameState.addSlotValue(0, 0, 8, true);
				GameState.addSlotValue(0, 1, 6, true);
				GameState.addSlotValue(0, 2, 8, true);
				GameState.addSlotValue(0, 3, 4, true);
				GameState.addSlotValue(0, 4, 8, true);
				GameState.addSlotValue(0, 7, 2, true);
				GameState.addSlotValue(0, 10, 2, true);
				GameState.addSlotValue(2, 2, 1, true);
				GameState.addSlotValue(3, 2, 34, true);
				GameState.addSlotValue(3, 5, 15, true);
				GameState.addSlotValue(9, 2, 1, true);
			}
			case 3: {
				steps += 2;
				GameState.addSlotValue(4, 0, 450, true);
				GameState.addSlotValue(0, 0, 2, true);
				GameState.addSlotValue(0, 1, 2, true);
				GameState.addSlotValue(0, 2, 3, true);
				GameState.addSlotValue(0, 3, 2, true);
				GameState.addSlotValue(0, 4, 2, true);
				GameState.addSlotValue(0, 11, 2, true);
				GameState.addSlotValue(0, 10, 1, true);
				GameState.addSlotValue(3, 2, 10, true);
				GameState.addSlotValue(9, 1, 1, true);
				GameState.flags |= 32;
			}
			case 2: {
				++steps;
				GameState.addSlotValue(4, 0, 260, true);
				GameState.addSlotValue(2, 3, 1, true);
				GameState.addSlotValue(0, 10, 1, true);
				GameState.addSlotValue(0, 0, 3, true);
				GameState.addSlotValue(0, 2, 2, true);
				GameState.addSlotValue(0, 3, 1, true);
				GameState.hasBattleTarget = true;
				GameState.flags |= 16;
				break;
			}
		}
		// Applies the same exclusions as addSlotValue: category 6 drops 5, and category 3 drops 2.
		GameState.flags |= 7;
		if ((GameState.flags & 64) != 0) {
			GameState.flags &= -33;
		}
		if ((GameState.flags & 8) != 0) {
			GameState.flags &= -5;
		}
		// resetState put the level at 1, so this raises it one level at a time to steps.
		while (GameState.level != steps) {
			GameState.advanceLevel();
		}
		// Filling timer 1 goes through capMode, leaving it at the starting-level cap.
		GameState.addSlotValue(3, 1, 99, true);
		GameState.eventsEnabled = savedEvents;
		GameState.nextCategory();
		MainCanvas.refreshTiles();
	}

	/**
	 * Changes ammo, clamped to 0..the weapon's column 1 value; the same table value is the full
	 * load set by setWeapon.
	 */
	public static final void changeAmmo(int delta) {

		if (delta + GameState.ammo < 0) {
			GameState.ammo = 0;
			return;
		}
		if (delta + GameState.ammo > GameState.getWeaponTable(GameState.weaponId, 1)) {
			GameState.ammo = GameState.getWeaponTable(GameState.weaponId, 1);
			return;
		}
		GameState.ammo += delta;
	}

	public static final void setWeapon(int id) {

		GameState.weaponId = id;
		GameState.ammo = GameState.getWeaponTable(id, 1);
	}

	public static final int getWeapon() {

		return GameState.weaponId;
	}

	/**
	 * The weapon table holds two columns per weapon id.
	 */
	public static final int getWeaponTable(int id, int column) {

		return GameState.weaponTable[(id << 1) + column];
	}

	public static final int getAmmo() {

		return GameState.ammo;
	}

	public static final int getMaxAmmo() {

		return GameState.getWeaponTable(GameState.getWeapon(), 1);
	}

	/**
	 * Distance from the entity to the reference position given by getSaveSnapshot().
	 */
	public static final int getTileValue(EnemyManager ls) {

		int[] snapshot = getSaveSnapshot();
		return ls.distanceTo(snapshot[0], snapshot[1]);
	}

	public static int startValue = 1;
	public static boolean cheatsUsed;
	public static boolean showAllMap;
	public static boolean freezeEnemies;
	public static int hitsTaken, potionsUsed, shotsFired, secretsFound, chestsOpened;
	public static int hudFlags;

	public static void showHud() {
		showHud = true;
	}

	public static void hideHud() {
		showHud = false;
	}
	private static final short[] weaponTable = App.shortTableE;
	public static EnemyManager focusTile;
	public static EnemyManager lastTile;
	public static int lastIndex;
	public static int rank;
	/**
	 * Item charges per skill index, capped at 99 by addSlotValue and used one per successful
	 * useSkill.
	 */
	public static final byte[] charges = new byte[15];
	/**
	 * Timers 0..6 indexed by addSlotValue kind 3 and the levelRules cost entries.
	 */
	public static final byte[] timers = new byte[7];
	/**
	 * Bit per owned action category 0..10; kinds 1 in addSlotValue and checkCondition read and
	 * write it.
	 */
	public static int flags;
	/**
	 * Category bits parked by collectFlags until restoreFlags.
	 */
	public static int pendingFlags;
	public static int lockFlags;
	public static int marker;
	public static int phase;
	public static int level;
	public static int score;
	public static int nextLevelThreshold;
	public static int gold;
	public static Gauge playerStats = new Gauge();
	public static Gauge currentStats = new Gauge();
	public static boolean busy;
	public static boolean invincible;
	public static boolean canRetreat;
	public static boolean tutorialDone;
	public static int lastClock;
	public static int elapsed;
	public static int stepCount;
	public static int tick;
	public static int victories;
	public static int stateBits;
	public static int statusBits;
	public static int turnsPassed;
	public static int deaths;
	/**
	 * Value queue whose 8 positions line up with the bits of pressedMask and releasedMask.
	 */
	public static final short[] queue = new short[8];
	public static byte pressedMask;
	public static byte releasedMask;
	public static int queueLength;
	public static int popupFlags;
	public static int sfxFlags;
	public static int panelFlags;
	public static int shownBits;
	public static int overlayFlags;
	public static int hintFlags;
	public static int lastBoost;
	public static boolean pendingMove;
	public static boolean eventsEnabled;
	/**
	 * Time of the last tick(), used by drawItemLine to flash remaining times.
	 */
	private static int lastClockMark;
	public static int startingLevel;
	private static int hintTick;
	public static int lastCategory;
	private static int lastOverlayTick;
	public static boolean paused;
	private static int activeSlots;
	/**
	 * Three blocks of 14 per effect slot: 0..13 remaining ticks, 14..27 magnitude, 28..41 stack
	 * count.
	 */
	public static final int[] slotValues = new int[42];
	/**
	 * Rebuilt by recountSlots: 0..10 remaining time per displayed row and 11..21 summed
	 * magnitudes, of which 16 to 18 feed armor, strength and agility.
	 */
	public static int[] statValues = new int[22];
	public static int activeCount;
	public static int moveCount = 0;
	public static boolean winFlag;
	public static boolean inCombat;
	public static boolean hasBattleTarget;
	public static boolean showHud = false;
	public static Sprite playerSprite = null;
	public static int mode = 0;
	public static int pendingMode = 0;
	public static int ammo;
	public static int weaponId;
	public static int[] counters = new int[8];
	public static final int[] itemCounts = new int[2];
	public static final int[] enemyCounts = new int[2];
	public static int savedSfx;
	public static int savedPanels;
	public static int savedPopups;
	public static int savedOverlays;
	public static int savedHints;
	/**
	 * Shared result array returned by getSaveSnapshot.
	 */
	public static final int[] saveSnapshot = new int[3];
}
