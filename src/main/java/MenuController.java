/*
 * Builds and drives the game's menu screens. showScreen fills InputHandler.items with rows for a
 * numeric screen id, getNextScreen maps a confirmed row to the next screen id and often changes
 * game state on the way, and selectItem opens the detail screen 400 for a highlighted shop or
 * inventory row. A row's label and value are either packed text-bank references from encodeRef or
 * character ranges into InputHandler.textPool from addText. Because showScreen empties that pool
 * before building, ranges from an earlier screen go stale. Screens without hand-written rows take
 * their layout, back screen and rows from the tables that loadMenus reads, so loadMenus must run
 * before such a screen is shown.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MenuController {
	public static int currentState = 1;
	/**
	 * Set by previewLanguage when a highlighted language reloads the text banks, and cleared again
	 * once a language row is confirmed on screens 24, 25 or 119.
	 */
	public static boolean needsRedraw = false;
	/**
	 * Shop table in three parallel sections of 37 entries: itemTypes[row] is the entry type,
	 * itemTypes[row + 37] its id and itemTypes[row + 74] the units granted per purchase.
	 */
	private static final byte[] itemTypes = App.byteTableA;
	/**
	 * Per shop row, the number shown beside the name; screen 309 also uses it as the price checked
	 * against the entered amount.
	 */
	private static final short[] itemIds = App.shortTableA;
	/**
	 * Two ints per screen. First int: screen id in the low 16 bits and back screen in the high 16
	 * bits. Second int: layout in the top byte, row count in the next byte and the start index
	 * into menuRefs in the low 16 bits.
	 */
	private static int[] menuOffsets;
	/**
	 * Two ints per predefined row. First int: label entry (bank 50) in the high half and row flags
	 * in the low half. Second int: row data in the high half and description entry in the low
	 * half.
	 */
	private static int[] menuRefs;
	/**
	 * Set when the shop hub 307 is shown. Shop pages built afterwards return to 307 and show a
	 * different first row than when they are opened directly.
	 */
	public static boolean fromShopHub = false;
	/**
	 * Shop table row picked for the purchase screen 309, and indexes all three itemTypes sections
	 * and itemIds.
	 */
	public static int focusIndex;
	/**
	 * Row whose purchase was last confirmed on 309. Re-entering 309 for that same row restores the
	 * typed amount instead of the list price. loadMenus sets it to -1 so the first visit always
	 * shows the price.
	 */
	public static int lastFocusIndex;
	/**
	 * Percentage applied to the list price when screen 309 decides whether the entered amount is
	 * enough.
	 */
	public static int scalePercent;
	/**
	 * Set when the purchase screen 309 is built.
	 */
	public static boolean isEditing;
	/**
	 * Script that the shop runs when it is left through row 0 without a purchase; it is cleared on
	 * every such exit.
	 */
	public static ScriptContext pendingMenu = null;
	/**
	 * Set by screen 311 after a successful purchase, which stops the shop exit from running
	 * pendingMenu.
	 */
	public static boolean purchased = false;
	public static StringBuffer tempBuffer = new StringBuffer(48);
	public static StringBuffer labelBuffer = new StringBuffer(48);
	/**
	 * Level loaded when screen 1 is confirmed, unless the game is finished.
	 */
	public static short nextLevel;
	/**
	 * Index into GameState.charges picked on screen 503 or 504 and used by the confirmation screen
	 * 505.
	 */
	private static byte selectedItem;
	/**
	 * Filled by selectItem and read by showScreen(400); showJournal reuses it as scratch for each
	 * journal entry.
	 */
	private static StringBuffer descriptionBuffer = new StringBuffer(512);
	private static StringBuffer titleBuffer = new StringBuffer(32);
	/**
	 * Event whose title and description screen 400 shows. It is null after selectItem finds no
	 * matching row.
	 */
	private static Event pendingEntry;
	public static byte savedLanguage;
	/**
	 * Pairs of (selectedIndex, scrollOffset) per slot, written by saveCursor and read by
	 * restoreCursor.
	 */
	public static int[] savedCursors;
	/**
	 * lastSoundOn, lastMusicOn and lastLanguage are a snapshot taken when the options screen is
	 * built; refreshIfChanged compares the live settings against them.
	 */
	private static boolean lastSoundOn;
	private static boolean lastMusicOn;
	private static byte lastLanguage;
	
	/**
	 * Reads /menus.bin into menuOffsets and menuRefs and resets the shop focus. It returns true in
	 * every case, including after a read error.
	 */
	public static final boolean loadMenus() {
		InputStream stream = null;
		try {
			// The 4-byte header holds two shorts: the number of ints in each table, not a number
			// of screens or rows.
			DataReader.fill((stream = App.openResource("/menus.bin")), 4);
			final short menuCount = DataReader.shortAt(0);
			final short refCount = DataReader.shortAt(2);
			MenuController.menuOffsets = new int[menuCount];
			menuRefs = new int[refCount];
			int offsetIndex = 0;
			int bytesRead = 0;
			int chunk;
			// both tables are read in blocks of at most 256 bytes
			do {
				// Each pass reads at most 256 bytes, so 100 ints (400 bytes) arrive as 256 bytes
				// and then 144 bytes, that is 64 ints and then 36. A count of 0 gives one pass
				// with a 0-byte chunk and reads nothing.
				chunk = (menuCount << 2) - bytesRead > 256 ? 256 : (menuCount << 2) - bytesRead;
				DataReader.fill(stream, chunk);
				// pos counts bytes from 4 in steps of 4, so each chunk yields chunk / 4 ints.
				// Chunks are always multiples of 4 because both 256 and the table size are.
				for (int pos = 4; pos <= chunk; pos += 4) {
					MenuController.menuOffsets[offsetIndex++] = DataReader.nextInt();
				}
			} while ((bytesRead += chunk) < menuCount << 2);
			int refIndex = 0;
			int refRead = 0;
			int refChunk;
			do {
				// Same chunking as for menuOffsets, continuing on the same stream right after the
				// first table.
				refChunk = (refCount << 2) - refRead > 256 ? 256 : (refCount << 2) - refRead;
				DataReader.fill(stream, refChunk);
				for (int pos = 4; pos <= refChunk; pos += 4) {
					menuRefs[refIndex++] = DataReader.nextInt();
				}
			} while ((refRead += refChunk) < refCount << 2);
		} catch (IOException e) {
			// A read failure is reported with code 21; the tables keep whatever was read before
			// the failure.
			App.showError(e, 21);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
		// Reset here so the next visit to screen 309 shows the list price.
		MenuController.focusIndex = 0;
		MenuController.lastFocusIndex = -1;
		return true;
	}
	
	// text reference: bank base shifted up by 10 bits, entry in the low bits
	private static final int encodeRef(final short bank, final short entry) {
		// The entry must fit in 10 bits (0 to 1023) or it spills into the bank bits.
		return MainCanvas.bankIndex(bank) << 10 | entry;
	}
	
	// range holds the start in the low 16 bits and the end in the high 16 bits
	public static final void appendText(final int range, final StringBuffer sb) {
		// Example: with a pool of length 5, addText("abc") returns 5 | 8 << 16, and this loop then
		// copies pool characters 5, 6 and 7.
		for (int start = range & 0xFFFF, end = range >> 16 & 0xFFFF, i = start; i < end; ++i) {
			sb.append(InputHandler.textPool.charAt(i));
		}
	}
	
	/**
	 * Appends s to the shared text pool and returns its range packed as start | end << 16. The
	 * range stays valid only until the pool is cleared, and positions must stay below 65536 to fit
	 * in 16 bits.
	 */
	public static final int addText(final String s) {
		final int start = InputHandler.textPool.length();
		InputHandler.textPool.append(s);
		return start | InputHandler.textPool.length() << 16;
	}
	
	public static final int appendBuffer(final StringBuffer sb) {
		return addText(sb.toString());
	}
	
	public static final int appendNumber(final int i) {
		return addText(String.valueOf(i));
	}
	
	/**
	 * Empties the text pool, which makes every range handed out before this call stale.
	 */
	private static final void clearBuffer() {
		InputHandler.textPool.setLength(0);
	}
	
	private static final void addSeparator() {
		// Blank row with flags 1 and data 0, used between sections.
		addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 1);
	}
	
	/**
	 * Rebuilds InputHandler.items for a screen id. Each case sets the layout, back screen and
	 * background, then adds rows either by hand or through runScreenActions. Cases that break,
	 * rather than return, fall to the menu-table lookup at the end.
	 */
	public static final void showScreen(final int screen) {
		final MenuItem[] array = InputHandler.items;
		// Rebuilding the same screen keeps the cursor and scroll position; only a change of screen
		// resets them.
		if (screen != InputHandler.previousScreen) {
			InputHandler.scrollOffset = 0;
			InputHandler.selectedIndex = 0;
		}
		// The row list and the text pool are both emptied before any row is added, so every range
		// used below belongs to this build.
		InputHandler.itemCount = 0;
		clearBuffer();
		switch (screen) {
			case 1: {
				// Screen 1 shows a title, level statistics and the table rows, then suspends the
				// stage and forces a repaint.
				addItemDefault(Profile.titleRef, InputHandler.emptyRef, 8);
				addItemDefault(encodeRef((short)50, (short)129), InputHandler.emptyRef, 8);
				addSeparator();
				showStats(true, false, false);
				runScreenActions(screen);
				GameStage.suspend(0);
				MainCanvas.invalidate();
				return;
			}
			case 3: {
				// With nothing to continue, a placeholder row with flags 4 still fills index 0, so
				// the indices that getNextScreen case 3 checks stay the same.
				if (Board.canContinue()) {
					addItemDefault(encodeRef((short)50, (short)69), InputHandler.emptyRef, 8);
				}
				else {
					addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 4);
				}
				InputHandler.background = InputHandler.defaultBackground;
				InputHandler.layout = 4;
				InputHandler.backScreen = -1;
				addItemDefault(encodeRef((short)50, (short)71), InputHandler.emptyRef, 8);
				addItemDefault(encodeRef((short)50, (short)72), InputHandler.emptyRef, 8);
				addItemDefault(encodeRef((short)50, (short)74), InputHandler.emptyRef, 8);
				addItemDefault(encodeRef((short)50, (short)76), InputHandler.emptyRef, 8);
				// The optional promo row sits at index 5 and pushes the last row to index 6;
				// getNextScreen case 3 makes the same shift.
				if (MainCanvas.promoMode != 0) {
					addItemDefault(encodeRef((short)50, (short)351), InputHandler.emptyRef, 8);
				}
				addItemDefault(encodeRef((short)50, (short)77), InputHandler.emptyRef, 8);
				return;
			}
			case 4: {
				InputHandler.background = null;
				runScreenActions(screen);
				return;
			}
			// Help screens 5 to 12 share one setup: layout 5, no background, back to screen 4, and
			// a bank-10 help entry shown as wrapped rows.
			case 5: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)4);
				return;
			}
			case 6: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)5);
				return;
			}
			case 7: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)6);
				return;
			}
			case 8: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				// The about screen returns to the title menu 3 rather than to the help list.
				InputHandler.backScreen = 3;
				showAbout();
				return;
			}
			case 9: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)1);
				return;
			}
			case 10: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)2);
				return;
			}
			case 11: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)3);
				return;
			}
			case 12: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = 4;
				showHelp((short)7);
				return;
			}
			case 13: {
				// Screens 13 to 15 are yes/no prompts. Mode 0 preselects the row with data 0, and
				// leaving goes back to screen 3.
				InputHandler.layout = 6;
				showMessage((short)98, 0);
				InputHandler.background = null;
				InputHandler.backScreen = 3;
				return;
			}
			case 14: {
				InputHandler.layout = 6;
				showMessage((short)99, 0);
				InputHandler.background = null;
				InputHandler.backScreen = 3;
				return;
			}
			case 15: {
				InputHandler.layout = 6;
				showMessage((short)100, 0);
				InputHandler.background = null;
				InputHandler.backScreen = 3;
				return;
			}
			case 16: {
				// Screen 16 takes its rows from the menu table through the runScreenActions call
				// after the switch.
				InputHandler.background = null;
				break;
			}
			case 17:
			case 102: {
				// Options rows: back, sound, music and language. The values of rows 1 and 2 are
				// filled in below from the live settings.
				addItemDefault(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0);
				addItemDefault(encodeRef((short)50, (short)142), InputHandler.emptyRef, 0);
				addItemDefault(encodeRef((short)50, (short)140), InputHandler.emptyRef, 0);
				addItemDefault(encodeRef((short)50, (short)344), InputHandler.emptyRef, 0);
				InputHandler.background = InputHandler.defaultBackground;
				InputHandler.layout = 1;
				InputHandler.backScreen = 0;
				// From the in-game pause (102) the options go back to 100 with layout 1; from the
				// title (17) they go back to 3 with layout 8.
				if (screen == 102) {
					InputHandler.backScreen = 100;
					InputHandler.layout = 1;
				}
				else {
					InputHandler.backScreen = 3;
					InputHandler.layout = 8;
				}
				array[1].value = boolText(MainCanvas.soundEnabled);
				array[2].value = boolText(GameStage.musicEnabled);
				// Snapshot taken for refreshIfChanged, which runs when the options screen is left.
				MenuController.lastSoundOn = MainCanvas.soundEnabled;
				MenuController.lastMusicOn = GameStage.musicEnabled;
				MenuController.lastLanguage = MainCanvas.languageIndex;
				return;
			}
			case 18: {
				addItemDefault(encodeRef((short)50, (short)133), InputHandler.emptyRef, 8);
				addItemDefault(encodeRef((short)50, (short)135), InputHandler.emptyRef, 8);
				addSeparator();
				showStats(false, false, true);
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)131), InputHandler.emptyRef, 8);
				addItemDefault(encodeRef((short)50, (short)132), InputHandler.emptyRef, 8);
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = -1;
				return;
			}
			case 19: {
				InputHandler.layout = 5;
				InputHandler.background = null;
				InputHandler.backScreen = -1;
				InputHandler.scrollOffset = 0;
				InputHandler.selectedIndex = 0;
				showScore();
				return;
			}
			case 20: {
				showMessage((short)234, 1);
				InputHandler.scrollOffset = 0;
				InputHandler.backScreen = -1;
				InputHandler.layout = 4;
				InputHandler.background = InputHandler.defaultBackground;
				return;
			}
			case 21:
			case 22:
			case 116:
			case 310:
			case 311:
			case 312:
			case 313:
			case 506:
			case 507:
			case 508:
			case 509: {
				// These screens have no hand-written rows and rely entirely on the menu-table
				// lookup after the switch.
				break;
			}
			case 24:
			case 119: {
				// The language in effect is saved before previewLanguage can change it. Both 24
				// and 119 use the table rows of screen 24 and differ only in where they go back
				// to.
				MenuController.savedLanguage = MainCanvas.languageIndex;
				runScreenActions(24);
				if (screen == 119) {
					InputHandler.backScreen = 102;
					InputHandler.layout = 1;
					return;
				}
				InputHandler.backScreen = 17;
				InputHandler.layout = 6;
				InputHandler.background = null;
				return;
			}
			case 25: {
				runScreenActions(25);
				InputHandler.backScreen = -1;
				InputHandler.layout = 4;
				InputHandler.background = null;
				// With no language selected, previewLanguage sees a change on the first
				// highlighted language and loads its banks.
				MainCanvas.languageIndex = -1;
				return;
			}
			case 26: {
				addItemDefault(encodeRef((short)50, (short)353), InputHandler.emptyRef, 8);
				InputHandler.backScreen = 3;
				InputHandler.layout = 9;
				// Images are reloaded only when flagged. The flag is cleared after the attempt
				// whether or not loading succeeded.
				if (MainCanvas.reloadPromoImages) {
					try {
						MainCanvas.promoImages[0] = Image.createImage("/mg0.png");
						MainCanvas.promoImages[1] = Image.createImage("/mg1.png");
					}
					catch (Exception e) {
						App.showError(e, -1);
					}
					MainCanvas.reloadPromoImages = false;
				}
				InputHandler.background = MainCanvas.promoImages[0];
				return;
			}
			case 27: {
				runScreenActions(screen);
				return;
			}
			case 28: {
				InputHandler.layout = 6;
				showMessage((short)360, 0);
				InputHandler.background = null;
				InputHandler.backScreen = 26;
				return;
			}
			case 100: {
				// Row 1 is preselected before the table rows are added. Rows 1, 2 and 5 then have
				// their flags overwritten: 4 while GameState.busy is set or statValues[8] is
				// positive, otherwise 0.
				InputHandler.selectedIndex = 1;
				runScreenActions(screen);
				int flags = 0;
				if (GameState.busy || GameState.statValues[8] > 0) {
					flags = 4;
				}
				final MenuItem menuItem = array[1];
				final MenuItem menuItem2 = array[2];
				array[5].flags = flags;
				menuItem2.flags = flags;
				menuItem.flags = flags;
				return;
			}
			case 101: {
				runScreenActions(screen);
				showStats(true, true, true);
				return;
			}
			case 103: {
				// The back row carries data 100, the screen id that the in-game menu returns to.
				addItem(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, 100, encodeRef((short)50, (short)80));
				addItemDefault(encodeRef((short)50, (short)128), InputHandler.emptyRef, 73);
				runScreenActions(screen);
				return;
			}
			case 104: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)1);
				return;
			}
			case 105: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)2);
				return;
			}
			case 106: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)3);
				return;
			}
			case 107: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)7);
				return;
			}
			case 108:
			case 120: {
				// When opened from the in-game menu 100 the rows come from the menu table.
				// Otherwise a generic prompt (entry 151) is shown, and 120 then returns to 116.
				if (InputHandler.backScreen == 100) {
					runScreenActions(screen);
				}
				else {
					showMessage((short)151, 0);
					if (screen == 120) {
						InputHandler.backScreen = 116;
					}
				}
				InputHandler.layout = 6;
				return;
			}
			case 109: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)4);
				return;
			}
			case 110: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)5);
				return;
			}
			case 111: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 103;
				showHelp((short)6);
				return;
			}
			case 112: {
				InputHandler.layout = 7;
				InputHandler.backScreen = 100;
				showJournal();
				return;
			}
			case 114: {
				InputHandler.layout = 6;
				// Screens 114, 117 and 118 are yes/no prompts with mode 1, which preselects the
				// data-1 row, and all return to 100.
				InputHandler.scrollOffset = 0;
				InputHandler.backScreen = 100;
				showMessage((short)124, 1);
				return;
			}
			case 115: {
				InputHandler.scrollOffset = 0;
				// Row 2 is preselected before the table rows are added, because scrollOffset and
				// selectedIndex are set unconditionally here.
				InputHandler.selectedIndex = 2;
				runScreenActions(screen);
				return;
			}
			case 117: {
				InputHandler.layout = 6;
				InputHandler.scrollOffset = 0;
				InputHandler.backScreen = 100;
				showMessage((short)122, 1);
				return;
			}
			case 118: {
				InputHandler.layout = 6;
				InputHandler.scrollOffset = 0;
				InputHandler.backScreen = 100;
				showMessage((short)123, 1);
				return;
			}
			case 200: {
				runScreenActions(screen);
				// The debug menu returns to the title menu when stage is 0, otherwise to the
				// in-game menu.
				if (MainCanvas.stage == 0) {
					InputHandler.backScreen = 3;
				}
				else {
					InputHandler.backScreen = 100;
				}
				// Rows 6 to 21 show the settings that getNextScreen case 200 toggles at the same
				// indices, so the two lists must stay in step.
				array[6].value = boolText(GameState.invincible);
				array[7].value = boolText(Board.showGrid);
				array[8].value = boolText(GameState.showAllMap);
				array[9].value = boolText(GameState.freezeEnemies);
				array[10].value = boolText(MainCanvas.showFps);
				array[11].value = addText(Integer.toString(MainCanvas.frameDelay));
				array[11].flags |= 0x2000;
				array[12].value = boolText(MainCanvas.showKeys);
				array[13].value = boolText(Profile.logImages);
				array[14].value = boolText(Profile.logSounds);
				array[15].value = boolText(Profile.logMaps);
				array[16].value = boolText(Profile.logScripts);
				array[17].value = boolText(Profile.logTexts);
				array[18].value = boolText(MainCanvas.showMemory);
				array[19].value = boolText(Profile.logFonts);
				array[20].value = boolText(Profile.logEvents);
				array[21].value = boolText(Profile.logSaves);
				return;
			}
			case 201: {
				InputHandler.layout = 1;
				// Row 0 is the back row. Map k goes at index k + 1 with data k, and getNextScreen
				// case 201 loads level 1 + data.
				addItemAt(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, 0);
				for (int k = 0; k < Board.mapNames.length; ++k) {
					addItemAt(encodeRef((short)55, Board.mapNames[k]), InputHandler.emptyRef, 0, k);
				}
				return;
			}
			case 203: {
				// The collection runs first so the free and used figures reflect live objects
				// only.
				System.gc();
				runScreenActions(screen);
				// Every figure is rounded up to whole kilobytes as (bytes + 1023) / 1024, so 1025
				// bytes shows as 2 and 0 shows as 0.
				array[1].value = addText(Integer.toString((App.totalMemory() + 1023) / 1024));
				array[1].flags |= 0x2000;
				array[2].value = addText(Long.toString((App.memoryAtStart + 1023L) / 1024L));
				array[2].flags |= 0x2000;
				array[3].value = appendNumber((App.memoryUsed() + 1023) / 1024);
				array[3].flags |= 0x2000;
				array[4].value = addText(Long.toString((App.freeMemory() + 1023) / 1024));
				array[4].flags |= 0x2000;
				array[5].value = addText(Long.toString((App.estimateMaxAllocation() + 1023) / 1024));
				array[5].flags |= 0x2000;
				array[6].value = appendNumber((Profile.imageBytes + 1023) / 1024);
				array[6].flags |= 0x2000;
				array[7].value = appendNumber((Profile.soundBytes + 1023) / 1024);
				array[7].flags |= 0x2000;
				array[8].value = appendNumber((Profile.mapBytes + 1023) / 1024);
				array[8].flags |= 0x2000;
				array[9].value = appendNumber((Profile.fontBytes + 1023) / 1024);
				array[9].flags |= 0x2000;
				MenuController.tempBuffer.setLength(0);
				MenuController.tempBuffer.append((Profile.textBytes + 1023) / 1024);
				MenuController.tempBuffer.append('/');
				MenuController.tempBuffer.append((Profile.textCapacity + 1023) / 1024);
				array[10].value = addText(MenuController.tempBuffer.toString());
				array[10].flags |= 0x2000;
				array[11].value = appendNumber((Profile.scriptBytes + 1023) / 1024);
				array[11].flags |= 0x2000;
				array[12].value = appendNumber((Profile.dataBytes + 1023) / 1024);
				array[12].flags |= 0x2000;
				// The total adds text bytes, text capacity, script bytes and data bytes before
				// rounding once.
				array[13].value = appendNumber((Profile.textBytes + Profile.textCapacity + Profile.scriptBytes + Profile.dataBytes + 1023) / 1024);
				array[13].flags |= 0x2000;
				array[14].value = appendNumber((App.freeMemAtStep + 1023) / 1024);
				array[14].flags |= 0x2000;
				InputHandler.backScreen = 200;
				return;
			}
			case 303: {
				InputHandler.layout = 1;
				// All shop pages start with a back row. Opened from the hub it returns to 307;
				// opened directly it returns to 0 with a different label.
				if (fromShopHub) {
					InputHandler.backScreen = 307;
					addItem(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)80));
				}
				else {
					InputHandler.backScreen = 0;
					addItem(encodeRef((short)50, (short)266), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)267));
				}
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)241), InputHandler.emptyRef, 73);
				int shown = 0;
				// Shop rows 0 and 1. Type-1 rows are hidden for id 1 when flag 0x80 is set, for id
				// 5 when flag 0x40 is set, and for any id whose bit is set in GameState.flags or
				// GameState.marker.
				for (int l = 0; l <= 1; ++l) {
					final byte type = itemTypes[l];
					final byte id = itemTypes[l + 37];
					if (itemTypes[l] == 1) {
						switch (id) {
							case 1: {
								if ((GameState.flags & 0x80) != 0x0) {
									continue;
								}
								break;
							}
							case 5: {
								if ((GameState.flags & 0x40) != 0x0) {
									continue;
								}
								break;
							}
							default: {
								break;
							}
						}
						// applyOption sets the marker bit when a type-1 row is bought, so that row
						// disappears the next time this page is built.
						if ((GameState.flags & 1 << id) != 0x0 || (GameState.marker & 1 << id) != 0x0) {
							continue;
						}
					}
					++shown;
					final Event entry = EventFactory.get(6, type, id);
					MainCanvas.sharedBuffer.setLength(0);
					MainCanvas.sharedBuffer.append(MenuController.itemIds[l]);
					// data holds the shop table row, which getNextScreen and selectItem use to
					// find type, id and price again.
					addItem(encodeRef((short)5, entry.nameRef), appendBuffer(MainCanvas.sharedBuffer), 8224, l, encodeRef((short)5, entry.descRef));
				}
				// When every row was hidden, a placeholder row with flags 9 keeps the section from
				// being empty.
				if (shown == 0) {
					addItemDefault(encodeRef((short)50, (short)271), InputHandler.emptyRef, 9);
				}
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)253), InputHandler.emptyRef, 73);
				for (int i = 2; i <= 6; ++i) {
					Event entry;
					// Type-3 rows with ids 3, 4 and 5 are named after the type-1 entries 10, 9 and
					// 8. Id 3 also opens a new headed section. selectItem applies the same
					// mapping.
					if (itemTypes[i] == 3 && itemTypes[i + 37] == 3) {
						addSeparator();
						addItemDefault(encodeRef((short)50, (short)336), InputHandler.emptyRef, 73);
						entry = EventFactory.get(6, 1, 10);
					}
					else if (itemTypes[i] == 3 && itemTypes[i + 37] == 4) {
						entry = EventFactory.get(6, 1, 9);
					}
					else if (itemTypes[i] == 3 && itemTypes[i + 37] == 5) {
						entry = EventFactory.get(6, 1, 8);
					}
					else {
						entry = EventFactory.get(6, itemTypes[i], itemTypes[i + 37]);
					}
					int flags = 8224;
					int label = encodeRef((short)5, entry.nameRef);
					MainCanvas.sharedBuffer.setLength(0);
					MainCanvas.loadName(label, MainCanvas.sharedBuffer);
					// bundles of more than one unit get a formatted "name x count" label
					if (itemTypes[i + 74] > 1) {
						MenuController.tempBuffer.setLength(0);
						MainCanvas.beginAction();
						MainCanvas.addArg(MainCanvas.sharedBuffer);
						MainCanvas.pushValue(itemTypes[i + 74]);
						MainCanvas.loadText((short)50, (short)272, MenuController.tempBuffer);
						label = appendBuffer(MenuController.tempBuffer);
						flags = 12320;
					}
					MainCanvas.sharedBuffer.setLength(0);
					MainCanvas.sharedBuffer.append(MenuController.itemIds[i]);
					addItem(label, appendBuffer(MainCanvas.sharedBuffer), flags, i, encodeRef((short)5, entry.descRef));
				}
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)4), InputHandler.emptyRef, 73);
				for (int i = 7; i <= 8; ++i) {
					final Event entry = EventFactory.get(6, itemTypes[i], itemTypes[i + 37]);
					// Type-7 rows appear only while GameState.weaponId is below the row's id;
					// other types always appear.
					if (itemTypes[i] != 7 || GameState.weaponId < itemTypes[i + 37]) {
						MainCanvas.sharedBuffer.setLength(0);
						MainCanvas.sharedBuffer.append(MenuController.itemIds[i]);
						addItem(encodeRef((short)5, entry.nameRef), appendBuffer(MainCanvas.sharedBuffer), 8224, i, encodeRef((short)5, entry.descRef));
					}
				}
				// Restores the position that getNextScreen or selectItem saved in slot 6, so
				// returning from a purchase lands on the same row.
				restoreCursor(6);
				return;
			}
			case 304: {
				InputHandler.layout = 1;
				if (fromShopHub) {
					InputHandler.backScreen = 307;
					addItem(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)80));
				}
				else {
					InputHandler.backScreen = 0;
					addItem(encodeRef((short)50, (short)266), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)267));
				}
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)273), InputHandler.emptyRef, 73);
				// Subtype-0 rows pass the check below only as follows: index 13 appears only on
				// stage 2, index 12 only off stage 2, and every other row always appears.
				final int secondStage = (MainCanvas.stage == 2) ? 1 : 0;
				for (int i = 26; i <= 29; ++i) {
					final Event entry;
					if ((entry = EventFactory.get(6, itemTypes[i], itemTypes[i + 37])).subtype != 0 || (entry.index != 13 || secondStage != 0) && (entry.index != 12 || secondStage == 0)) {
						addItem(encodeRef((short)5, entry.nameRef), appendNumber(MenuController.itemIds[i]), 8224, i, encodeRef((short)5, entry.descRef));
					}
				}
				restoreCursor(7);
				return;
			}
			case 305: {
				InputHandler.layout = 1;
				if (fromShopHub) {
					InputHandler.backScreen = 307;
					addItem(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)80));
				}
				else {
					InputHandler.backScreen = 0;
					addItem(encodeRef((short)50, (short)266), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)267));
				}
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)247), InputHandler.emptyRef, 73);
				int shown = 0;
				for (int i = 9; i <= 15; ++i) {
					final Event entry = EventFactory.get(6, itemTypes[i], itemTypes[i + 37]);
					// A row is hidden while the lockFlags bit for its id is set.
					if ((GameState.lockFlags & 1 << itemTypes[i + 37]) == 0x0) {
						MainCanvas.sharedBuffer.setLength(0);
						MainCanvas.sharedBuffer.append(MenuController.itemIds[i]);
						addItem(encodeRef((short)5, entry.nameRef), appendBuffer(MainCanvas.sharedBuffer), 8224, i, encodeRef((short)5, entry.descRef));
						++shown;
					}
				}
				if (shown == 0) {
					addItemDefault(encodeRef((short)50, (short)271), InputHandler.emptyRef, 9);
				}
				restoreCursor(8);
				return;
			}
			case 306: {
				InputHandler.layout = 1;
				if (fromShopHub) {
					InputHandler.backScreen = 307;
					addItem(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)80));
				}
				else {
					InputHandler.backScreen = 0;
					addItem(encodeRef((short)50, (short)266), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)267));
				}
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)244), InputHandler.emptyRef, 73);
				for (int i = 16; i <= 25; ++i) {
					final Event entry = EventFactory.get(6, itemTypes[i], itemTypes[i + 37]);
					MainCanvas.sharedBuffer.setLength(0);
					MainCanvas.sharedBuffer.append(MenuController.itemIds[i]);
					addItem(encodeRef((short)5, entry.nameRef), appendBuffer(MainCanvas.sharedBuffer), 8224, i, encodeRef((short)5, entry.descRef));
				}
				restoreCursor(9);
				return;
			}
			case 307: {
				InputHandler.backScreen = 0;
				InputHandler.layout = 1;
				// The hub marks fromShopHub so the pages it opens show a back-to-hub row. Its rows
				// 2 to 5 map to pages 303 to 306 through getNextScreen case 307.
				MenuController.fromShopHub = true;
				addItem(encodeRef((short)50, (short)266), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)267));
				addSeparator();
				addItem(encodeRef((short)50, (short)275), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)332));
				addItem(encodeRef((short)50, (short)276), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)333));
				addItem(encodeRef((short)50, (short)248), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)334));
				addItem(encodeRef((short)50, (short)245), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)335));
				return;
			}
			case 308: {
				InputHandler.backScreen = 0;
				InputHandler.layout = 1;
				addItem(encodeRef((short)50, (short)266), InputHandler.emptyRef, 0, -1, encodeRef((short)50, (short)267));
				addSeparator();
				addItemDefault(encodeRef((short)50, (short)277), InputHandler.emptyRef, 73);
				for (int i = 30; i <= 36; ++i) {
					final Event entry = EventFactory.get(6, itemTypes[i], itemTypes[i + 37]);
					addItem(encodeRef((short)5, entry.nameRef), appendNumber(MenuController.itemIds[i]), 8224, i, encodeRef((short)5, entry.descRef));
				}
				restoreCursor(10);
				return;
			}
			case 309: {
				InputHandler.layout = 1;
				// Purchase entry: the amount field accepts at most 5 characters, and the key that
				// opened the screen is skipped.
				InputHandler.maxInputLength = 5;
				InputHandler.skipNextKey = true;
				MenuController.isEditing = true;
				final Event entry = EventFactory.get(6, itemTypes[MenuController.focusIndex], itemTypes[MenuController.focusIndex + 37]);
				addItemDefault(encodeRef((short)5, entry.nameRef), InputHandler.emptyRef, 73);
				// Row 1 shows the list price. Row 2 holds the entered amount as its data, which
				// getNextScreen case 309 reads as items[2].data.
				addItem(encodeRef((short)50, (short)280), appendNumber(MenuController.itemIds[MenuController.focusIndex]), 8193, 0, InputHandler.emptyRef);
				InputHandler.inputBuffer.setLength(0);
				int amount;
				// Returning to the same row keeps the last typed amount; any other row starts from
				// its list price.
				if (MenuController.focusIndex == MenuController.lastFocusIndex) {
					amount = InputHandler.savedValue;
				}
				else {
					amount = MenuController.itemIds[MenuController.focusIndex];
				}
				InputHandler.inputBuffer.append(amount);
				addItem(encodeRef((short)50, (short)281), InputHandler.emptyRef, 16, amount, encodeRef((short)5, entry.descRef));
				addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 9);
				addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 73);
				addItem(encodeRef((short)50, (short)282), InputHandler.emptyRef, 8, 0, encodeRef((short)5, entry.descRef));
				addItem(encodeRef((short)50, (short)283), InputHandler.emptyRef, 8, 0, encodeRef((short)5, entry.descRef));
				return;
			}
			case 400: {
				// The title rows are inserted first and then all get flag 8 ORed in, before the
				// description rows are added.
				InputHandler.layout = 7;
				InputHandler.insertText(0, MenuController.titleBuffer);
				for (int i = 0; i < InputHandler.itemCount; ++i) {
					array[i].flags |= 8;
				}
				addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 73);
				InputHandler.insertText(InputHandler.itemCount, MenuController.descriptionBuffer);
				if (MenuController.pendingEntry.kind == 6) {
					// Extra info is added for subtype-1 entries other than index 4 (weapon info),
					// subtype-7 entries (upgrade info) and subtype-0 index 10 (upgradeInfo(-1)).
					if (MenuController.pendingEntry.subtype == 1 && MenuController.pendingEntry.index != 4) {
						addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 73);
						final StringBuffer info = LevelLoader.weaponInfo(MenuController.pendingEntry.index);
						InputHandler.insertText(InputHandler.itemCount, info);
						return;
					}
					if (MenuController.pendingEntry.subtype == 7) {
						addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 73);
						final StringBuffer info = LevelLoader.upgradeInfo(MenuController.pendingEntry.index);
						InputHandler.insertText(InputHandler.itemCount, info);
						return;
					}
					if (MenuController.pendingEntry.subtype == 0 && MenuController.pendingEntry.index == 10) {
						addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 73);
						final StringBuffer info = LevelLoader.upgradeInfo(-1);
						InputHandler.insertText(InputHandler.itemCount, info);
					}
				}
				return;
			}
			case 500: {
				// Rows 0 and 1 carry data 100 and 0. getNextScreen case 500 returns that data as
				// the next screen.
				addItem(encodeRef((short)50, (short)78), InputHandler.emptyRef, 0, 100, encodeRef((short)50, (short)80));
				addItem(encodeRef((short)50, (short)101), InputHandler.emptyRef, 0, 0, encodeRef((short)50, (short)102));
				addItemDefault(encodeRef((short)50, (short)103), InputHandler.emptyRef, 73);
				runScreenActions(screen);
				restoreCursor(4);
				return;
			}
			case 501: {
				runScreenActions(screen);
				restoreCursor(1);
				// Pages 501 to 504 overwrite table row 2 with their own section heading, so their
				// menu-table entries must define at least that many rows.
				array[2].setBasic(encodeRef((short)50, (short)241), InputHandler.emptyRef, 73);
				for (int i = 0; i < 11; ++i) {
					// One row per set bit among the 11 GameState.flags bits. The current category
					// gets flags 2048. The value is the timer named by levelRules[i * 10 + 5], or
					// noValueText when that rule is 0.
					if ((GameState.flags & 1 << i) != 0x0) {
						int flags = 0;
						final Event entry = EventFactory.get(6, 1, (byte)i);
						if (GameState.currentStats.category == i) {
							flags = 2048;
						}
						final int row = i * 10;
						MainCanvas.sharedBuffer.setLength(0);
						if (LevelLoader.levelRules[row + 5] != 0) {
							MainCanvas.sharedBuffer.append(GameState.timers[LevelLoader.levelRules[row + 5]]);
						}
						else {
							MainCanvas.sharedBuffer.append(MainCanvas.noValueText);
						}
						addItem(encodeRef((short)5, entry.nameRef), appendBuffer(MainCanvas.sharedBuffer), flags | 0x20 | 0x2000, i, encodeRef((short)5, entry.descRef));
					}
				}
				return;
			}
			case 502: {
				runScreenActions(screen);
				restoreCursor(0);
				array[2].setBasic(encodeRef((short)50, (short)247), InputHandler.emptyRef, 73);
				for (int i = 0; i < 9; ++i) {
					int label = InputHandler.emptyRef;
					int description = InputHandler.emptyRef;
					int visible = 0;
					int flags = 0;
					// Entry 0 is always listed. Others are listed only when their lockFlags bit is
					// set. The current phase gets flags 2048.
					if (i == GameState.phase) {
						flags = 2048;
					}
					if (i == 0) {
						label = encodeRef((short)50, (short)254);
						description = encodeRef((short)50, (short)256);
						visible = 1;
					}
					else if ((GameState.lockFlags & 1 << i) != 0x0) {
						flags |= 0x20;
						final Event entry = EventFactory.get(6, 2, i);
						label = encodeRef((short)5, entry.nameRef);
						description = encodeRef((short)5, entry.descRef);
						visible = 1;
					}
					if (visible != 0) {
						addItem(label, InputHandler.emptyRef, flags, i, description);
					}
				}
				return;
			}
			case 503: {
				runScreenActions(screen);
				restoreCursor(2);
				array[2].setBasic(encodeRef((short)50, (short)244), InputHandler.emptyRef, 73);
				for (int i = 0; i < 10; ++i) {
					final byte count;
					// Charges 0 to 9 are listed only while their count is positive; the count is
					// the row value.
					if ((count = GameState.charges[i - 0]) > 0) {
						MainCanvas.sharedBuffer.setLength(0);
						MainCanvas.sharedBuffer.append(count);
						final Event entry = EventFactory.get(6, 0, i);
						addItem(encodeRef((short)5, entry.nameRef), appendBuffer(MainCanvas.sharedBuffer), 8224, i, encodeRef((short)5, entry.descRef));
					}
				}
				return;
			}
			case 504: {
				runScreenActions(screen);
				restoreCursor(3);
				array[2].setBasic(encodeRef((short)50, (short)250), InputHandler.emptyRef, 73);
				// Rows 3 and 4 are replaced with the current rank and weapon entries, and charges
				// 10 to 14 are appended after them.
				final Event rankEntry = EventFactory.get(6, 9, GameState.rank);
				array[3].set(encodeRef((short)5, rankEntry.titleRef), InputHandler.emptyRef, 32, GameState.rank, encodeRef((short)5, rankEntry.descRef));
				final Event badgeEntry = EventFactory.get(6, 7, GameState.getWeapon());
				array[4].set(encodeRef((short)5, badgeEntry.titleRef), InputHandler.emptyRef, 32, 0, encodeRef((short)5, badgeEntry.descRef));
				for (int i = 10; i < 15; ++i) {
					final byte count;
					if ((count = GameState.charges[i - 0]) > 0) {
						final Event entry = EventFactory.get(6, 0, i);
						addItem(encodeRef((short)5, entry.nameRef), appendNumber(count), 8224, i, encodeRef((short)5, entry.descRef));
					}
				}
				return;
			}
			case 505: {
				// The selected charge's name becomes the argument of message 258. Mode 1
				// preselects the data-1 row.
				final Event entry = EventFactory.get(6, 0, MenuController.selectedItem);
				MainCanvas.sharedBuffer.setLength(0);
				MainCanvas.loadText((short)5, entry.nameRef, MainCanvas.sharedBuffer);
				MainCanvas.beginAction();
				MainCanvas.addArg(MainCanvas.sharedBuffer);
				showMessage((short)258, 1);
				InputHandler.layout = 6;
				InputHandler.scrollOffset = 0;
				return;
			}
			default: {
				return;
			}
		}
		// Reached only by the cases that break out of the switch.
		runScreenActions(screen);
	}
	
	/**
	 * While a language screen is open, highlighting rows 2 to 6 switches languageIndex to 0 to 4
	 * and reloads text banks 55 and 50 straight away, so the menu redraws in that language before
	 * it is confirmed.
	 */
	public static final void previewLanguage(final int screen, final int option) {
		switch (screen) {
			case 24:
			case 25:
			case 119: {
				if (option >= 2 && option <= 6) {
					final byte language = (byte)(option - 2);
					if (MainCanvas.languageIndex != language) {
						MainCanvas.languageIndex = language;
						// reload the text banks for the new setting
						MainCanvas.unloadBank(55);
						MainCanvas.loadBank(55);
						MainCanvas.unloadBank(50);
						// Forcing lastLanguage to -1 makes refreshIfChanged redraw later even if
						// the user goes back to the original language.
						MenuController.lastLanguage = -1;
						MainCanvas.loadBank(50);
						MenuController.needsRedraw = true;
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * On screen 26, flips between promo pages 0 and 1 and returns true to mark the key as handled;
	 * other screens return false.
	 */
	public static final boolean handlePageUp(final int screen) {
		if (screen == 26) {
			if (MainCanvas.promoPage == 0) {
				++MainCanvas.promoPage;
			}
			else {
				MainCanvas.promoPage = 0;
			}
			InputHandler.background = MainCanvas.promoImages[MainCanvas.promoPage];
			// Flagged so screen 26 loads the images again the next time it is built.
			MainCanvas.reloadPromoImages = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Same toggle as handlePageUp, since there are only two pages.
	 */
	public static final boolean handlePageDown(final int screen) {
		if (screen == 26) {
			if (MainCanvas.promoPage == 0) {
				++MainCanvas.promoPage;
			}
			else {
				MainCanvas.promoPage = 0;
			}
			InputHandler.background = MainCanvas.promoImages[MainCanvas.promoPage];
			MainCanvas.reloadPromoImages = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the screen to show after a row is confirmed, changing game state on the way for many
	 * rows. 0 is returned for unhandled screens and after paths that start loading or change game
	 * state, and -1 after MainCanvas.setState(14).
	 */
	public static final int getNextScreen(final int screen, final int index) {
		int data = 0;
		// Rows with an empty label, such as separators and placeholders, yield data 0.
		if (InputHandler.items[index].label != InputHandler.emptyRef) {
			data = InputHandler.items[index].data;
		}
		int cursorSlot = 0;
		switch (screen) {
			case 1: {
				// After the final level the confirmation leads to the summary screen 18; otherwise
				// it loads nextLevel.
				if (MainCanvas.gameFinished) {
					return 18;
				}
				MainCanvas.loadLevel(MenuController.nextLevel, true);
				return 0;
			}
			case 3: {
				if (index == 0) {
					// Continue resets images and queues a load of the current level, then falls
					// out to return 0.
					resetGame(false);
					break;
				}
				if (index == 1) {
					// A loading message with empty text is shown. An existing save leads to the
					// overwrite prompt 14, otherwise straight to new game 16.
					MainCanvas.sharedBuffer.setLength(0);
					MainCanvas.showLoading(MainCanvas.sharedBuffer.toString());
					if (Board.saveExists()) {
						return 14;
					}
					return 16;
				}
				if (index == 2) {
					return 17;
				}
				if (index == 3) {
					return 4;
				}
				if (index == 4) {
					return 8;
				}
				// Index 5 is the promo row only when promoMode is set, otherwise it is the quit
				// row. Index 6 exists only with the promo row.
				if (index == 5) {
					if (MainCanvas.promoMode != 0) {
						MainCanvas.promoPage = 0;
						MainCanvas.reloadPromoImages = true;
						return 26;
					}
					return 13;
				}
				if (index == 6 && MainCanvas.promoMode != 0) {
					return 13;
				}
				break;
			}
			case 4: {
				switch (index) {
					case 0: {
						return InputHandler.backScreen;
					}
					case 1: {
						return 9;
					}
					case 2: {
						return 10;
					}
					case 3: {
						return 11;
					}
					case 4: {
						return 12;
					}
					case 5: {
						return 5;
					}
					case 6: {
						return 7;
					}
					case 7: {
						return 6;
					}
					case 8: {
						// Row 8 hands control to state 14 and returns -1 so no menu screen
						// follows.
						MainCanvas.setState(14);
						return -1;
					}
					default: {
						break;
					}
				}
				break;
			}
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12: {
				return 4;
			}
			case 8: {
				return 3;
			}
			case 13: {
				// data 1 is the accepting row added by showText; anything else returns to the
				// title.
				if (data == 1) {
					App.app.quit();
					return 13;
				}
				return 3;
			}
			case 14: {
				if (data == 1) {
					// Accepting the overwrite clears the checkpoint and deletes the save before
					// going on to new game setup.
					MainCanvas.clearCheckpoint();
					MainCanvas.invalidate();
					Board.deleteSave(true, true);
					return 16;
				}
				return 3;
			}
			case 16: {
				switch (index) {
					// Rows 2, 3 and 4 pick skill 1, 2 and 4; any other index keeps the previous
					// skill. A new game is then set up.
					case 2: {
						Board.skill = 1;
						break;
					}
					case 3: {
						Board.skill = 2;
						break;
					}
					case 4: {
						Board.skill = 4;
						break;
					}
					default: {
						break;
					}
				}
				MainCanvas.prepareNewGame();
				resetGame(true);
				break;
			}
			case 17:
			case 102: {
				switch (index) {
					case 0: {
						// Garbage is collected around refreshIfChanged, which may reload and
						// redraw.
						App.collectGarbage();
						refreshIfChanged();
						App.collectGarbage();
						return InputHandler.backScreen;
					}
					case 1: {
						MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
						if (MainCanvas.soundEnabled) {
							// A short effect plays only when sound has just been switched on.
							MainCanvas.playEffect(0, 0, 500);
						}
						InputHandler.items[index].value = boolText(MainCanvas.soundEnabled);
						break;
					}
					case 2: {
						GameStage.musicEnabled = !GameStage.musicEnabled;
						if (GameStage.musicEnabled) {
							GameStage.load();
							// Enabling music loads it and plays track 3 when the options were
							// opened from the in-game menu, otherwise track 1.
							if (InputHandler.backScreen == 100) {
								GameStage.play(3, 0);
							}
							else {
								GameStage.play(1, 1);
							}
						}
						else {
							GameStage.stop();
							GameStage.unload();
						}
						InputHandler.items[index].value = boolText(GameStage.musicEnabled);
						break;
					}
					case 3: {
						if (screen == 17) {
							return 24;
						}
						return 119;
					}
					default: {
						break;
					}
				}
				// Toggles stay on the options screen, which is rebuilt to show the new values.
				return InputHandler.currentScreen;
			}
			case 18: {
				return 19;
			}
			case 19: {
				MainCanvas.setState(14);
				return 0;
			}
			case 20: {
				if (data == 1) {
					GameStage.musicEnabled = true;
					GameStage.load();
					GameStage.play(1, 1);
				}
				return 3;
			}
			case 21: {
				if (data == 0) {
					// data 0 queues action 259 with a bank-50 notice and leaves the menus;
					// anything else goes to screen 22.
					MainCanvas.queueAction(259, (short)50, (short)291);
					return 0;
				}
				return 22;
			}
			case 22: {
				if (data == 0) {
					// Retrying from the checkpoint restores position and view direction, resets
					// the session and counters, then switches to state 3. Declining ends the game
					// and returns to the title.
					MainCanvas.posX = MainCanvas.checkpointX;
					MainCanvas.posY = MainCanvas.checkpointY;
					MainCanvas.viewAngle = MainCanvas.checkpointDirection;
					MainCanvas.resetSession(true);
					GameState.restoreCounters();
					MainCanvas.setState(3);
					return 0;
				}
				MainCanvas.endGame(false, false);
				return 3;
			}
			case 24:
			case 119: {
				// Only language rows apply the setting and clear needsRedraw; every exit redraws
				// the board and goes back.
				if (index >= 2 && index <= 7) {
					MainCanvas.applyLanguage();
					MenuController.needsRedraw = false;
				}
				Board.redraw();
				return InputHandler.backScreen;
			}
			case 25: {
				if (index >= 1 && index <= 5) {
					MainCanvas.applyLanguage();
					MenuController.needsRedraw = false;
				}
				// After the first language choice the load sequence runs; if it fails, error 57 is
				// reported. It then continues to screen 20.
				if (!App.app.runLoadSequence()) {
					App.showErrorCode(57);
				}
				Board.redraw();
				return 20;
			}
			case 26: {
				// promoMode 1 and 2 lead to different follow-up screens; any other value returns
				// 0.
				if (MainCanvas.promoMode == 1) {
					return 27;
				}
				if (MainCanvas.promoMode == 2) {
					return 28;
				}
				break;
			}
			case 27: {
				MainCanvas.promoPage = 0;
				return 26;
			}
			case 28: {
				if (data == 1) {
					try {
						// Any failure of the platform request is ignored, and the app quits in
						// both cases.
						App.app.platformRequest(MainCanvas.promoUrl);
					}
					catch (Exception ex) {}
					App.app.quit();
					return 13;
				}
				MainCanvas.promoPage = 0;
				return 26;
			}
			case 100: {
				// The back screen is reset before the row is handled. Rows 3 and 4 are handled
				// here; other rows return their table data as the next screen. Row 5 also switches
				// to state 5 first, and row 10 keeps 100 as the back screen.
				InputHandler.backScreen = 0;
				if (index == 3) {
					MainCanvas.queueAction(131, (short)50, (short)291);
					return 0;
				}
				if (index == 4) {
					if (Board.saveExists()) {
						return 114;
					}
					return 115;
				}
				if (index == 5) {
					MainCanvas.setState(5);
				}
				else if (index == 10) {
					InputHandler.backScreen = 100;
				}
				return data;
			}
			case 101: {
				if (index == 0) {
					return 100;
				}
				return 101;
			}
			case 103: {
				switch (index) {
					case 0: {
						return InputHandler.backScreen;
					}
					case 2: {
						return 104;
					}
					case 3: {
						return 105;
					}
					case 4: {
						return 106;
					}
					case 5: {
						return 107;
					}
					case 6: {
						return 109;
					}
					case 7: {
						return 111;
					}
					case 8: {
						return 110;
					}
					case 9: {
						MainCanvas.setState(14);
						return -1;
					}
					default: {
						break;
					}
				}
				break;
			}
			case 104:
			case 105:
			case 106:
			case 107:
			case 109:
			case 110:
			case 111: {
				return 103;
			}
			case 108:
			case 120: {
				// From the in-game menu, data 0 queues action 7, data 2 goes back, and anything
				// else ends the game. From elsewhere, only data 1 ends the game.
				if (InputHandler.backScreen == 100) {
					if (data == 0) {
						MainCanvas.queueAction(7, (short)50, (short)291);
						return 0;
					}
					if (data == 2) {
						return InputHandler.backScreen;
					}
					MainCanvas.endGame(false, false);
				}
				else {
					if (data != 1) {
						return InputHandler.backScreen;
					}
					MainCanvas.endGame(false, false);
				}
				return 3;
			}
			case 112: {
				return 100;
			}
			case 114: {
				if (data == 1) {
					// Accepting reloads the current level from its save and shows a bank-50
					// notice, then falls out to return 0.
					MainCanvas.queueLoad(MainCanvas.currentLevel(), (short)50, (short)289, true);
					HudImages.showNotice((short)50, (short)290);
					break;
				}
				return 100;
			}
			case 115: {
				return InputHandler.backScreen;
			}
			case 116: {
				// Reads the data of the row directly, without the empty-label check applied to
				// data above.
				switch (InputHandler.items[index].data) {
					case 0: {
						if (Board.saveExists()) {
							MainCanvas.queueLoad(MainCanvas.currentLevel(), (short)50, (short)289, true);
							break;
						}
						return 115;
					}
					case 1: {
						MainCanvas.queueLoad(2, (short)50, (short)289, true);
						break;
					}
					case 2: {
						return 120;
					}
					default: {
						break;
					}
				}
				break;
			}
			case 117: {
				if (data == 1) {
					MainCanvas.queueLoad(2, (short)50, (short)289, true);
					HudImages.showNotice((short)50, (short)290);
					break;
				}
				return 100;
			}
			case 118: {
				if (data == 1) {
					MainCanvas.queueAction(67, (short)50, (short)291);
					return 118;
				}
				return 100;
			}
			case 200: {
				MainCanvas.debugUsed = true;
				switch (index) {
					case 0: {
						return InputHandler.backScreen;
					}
					case 1: {
						return 203;
					}
					case 2: {
						return 201;
					}
					case 3: {
						// Adds exactly the experience still missing to reach the next level
						// threshold.
						GameState.addExperience(GameState.nextLevelThreshold - GameState.score);
						return 200;
					}
					case 4: {
						// 2047 sets all 11 bits read by screen 501 and 511 all 9 bits read by
						// screen 502.
						GameState.flags = 2047;
						GameState.lockFlags = 511;
						for (int i = 0; i < 7; ++i) {
							GameState.give(3, i, 10);
						}
						for (int j = 0; j < 15; ++j) {
							GameState.give(0, (byte)j, 5);
							// The bonus is cleared after every grant.
							MainCanvas.scoreBonus = 0;
						}
						GameState.give(4, 0, 1000);
						GameState.cheatsUsed = true;
						return 200;
					}
					case 5: {
						// Reveals the 32 by 32 area starting at 0, 0.
						Board.reveal(0, 0, 32, 32);
						return 200;
					}
					case 6: {
						GameState.invincible = !GameState.invincible;
						return 200;
					}
					case 7: {
						Board.showGrid = !Board.showGrid;
						return 200;
					}
					case 8: {
						GameState.showAllMap = !GameState.showAllMap;
						Board.redraw();
						return 200;
					}
					case 9: {
						GameState.freezeEnemies = !GameState.freezeEnemies;
						return 200;
					}
					case 10: {
						MainCanvas.showFps = !MainCanvas.showFps;
						return 200;
					}
					case 11: {
						int delay;
						// The delay counts up and wraps: frameDelay 15 gives 16, which is above
						// 15, so it becomes 2.
						if ((delay = MainCanvas.frameDelay + 1) > 15) {
							delay = 2;
						}
						MainCanvas.setFrameDelay(delay);
						Board.redraw();
						return 200;
					}
					case 12: {
						MainCanvas.showKeys = !MainCanvas.showKeys;
						return 200;
					}
					case 13: {
						Profile.logImages = !Profile.logImages;
						return 200;
					}
					case 14: {
						Profile.logSounds = !Profile.logSounds;
						return 200;
					}
					case 15: {
						Profile.logMaps = !Profile.logMaps;
						return 200;
					}
					case 16: {
						Profile.logScripts = !Profile.logScripts;
						return 200;
					}
					case 17: {
						Profile.logTexts = !Profile.logTexts;
						return 200;
					}
					case 18: {
						MainCanvas.showMemory = !MainCanvas.showMemory;
						return 200;
					}
					case 19: {
						Profile.logFonts = !Profile.logFonts;
						return 200;
					}
					case 20: {
						Profile.logEvents = !Profile.logEvents;
						return 200;
					}
					case 21: {
						Profile.logSaves = !Profile.logSaves;
						return 200;
					}
					case 22: {
						// Restarts the current stage and marks the current screen as 0.
						GameState.startLevel(MainCanvas.stage);
						InputHandler.currentScreen = 0;
						return 200;
					}
					default: {
						break;
					}
				}
				break;
			}
			case 201: {
				if (index == 0) {
					return InputHandler.backScreen;
				}
				Board.spawnPoint = 0;
				MainCanvas.loadLevel(1 + data, false);
				return 0;
			}
			case 203: {
				return 200;
			}
			// the shop pages fall through to pick their saved cursor slot
			case 303: {
				cursorSlot = 6;
			}
			case 304: {
				if (cursorSlot == 0) {
					cursorSlot = 7;
				}
			}
			case 305: {
				if (cursorSlot == 0) {
					cursorSlot = 8;
				}
			}
			case 308: {
				if (cursorSlot == 0) {
					cursorSlot = 10;
				}
			}
			case 306: {
				if (cursorSlot == 0) {
					cursorSlot = 9;
				}
				saveCursor(cursorSlot);
				// Leaving the shop runs pendingMenu only when nothing was bought, then clears it
				// either way.
				if (index == 0) {
					if (!MenuController.purchased && MenuController.pendingMenu != null) {
						Board.runScript(MenuController.pendingMenu);
					}
					MenuController.pendingMenu = null;
					return InputHandler.backScreen;
				}
				// data is the shop table row. The current page becomes the back screen of the
				// purchase flow. Type 5 id 2 goes to screen 506 instead while currentStats.current
				// equals max.
				final byte type = itemTypes[data];
				final byte id = itemTypes[data + 37];
				InputHandler.backScreen = screen;
				if (type == 5 && id == 2 && GameState.currentStats.current == GameState.currentStats.max) {
					return 506;
				}
				MenuController.focusIndex = data;
				return 309;
			}
			case 307: {
				if (index == 0) {
					if (!MenuController.purchased && MenuController.pendingMenu != null) {
						Board.runScript(MenuController.pendingMenu);
					}
					MenuController.pendingMenu = null;
					return InputHandler.backScreen;
				}
				return 302 + (index - 1);
			}
			case 309: {
				final MenuItem menuItem = InputHandler.items[2];
				// Remembered so that a retry from 310 or 312 keeps the typed amount.
				MenuController.lastFocusIndex = MenuController.focusIndex;
				// An amount above the available gold goes to 310, which leads back to this screen.
				if (GameState.gold < menuItem.data) {
					return 310;
				}
				final byte type = itemTypes[MenuController.focusIndex];
				final byte id = itemTypes[MenuController.focusIndex + 37];
				// Type-3 timers and type-0 charges already at 99 go to 313 without a purchase.
				if ((type == 3 && GameState.timers[id] == 99) || (type == 0 && GameState.charges[id] == 99)) {
					return 313;
				}
				final int amount = menuItem.data;
				final short price = MenuController.itemIds[MenuController.focusIndex];
				final byte quantity = itemTypes[MenuController.focusIndex + 74];
				int result;
				if (amount == 0) {
					result = 312;
				}
				else if (price * MenuController.scalePercent / 100 <= amount) {
					// The entered amount is charged as the cost, and the row's unit count from the
					// third itemTypes section is what gets granted.
					applyOption(itemTypes[MenuController.focusIndex], itemTypes[MenuController.focusIndex + 37], menuItem.data, quantity);
					result = 311;
				}
				else {
					result = 312;
				}
				return result;
			}
			case 310: {
				return 309;
			}
			case 311: {
				// Marks the purchase so the shop exit skips pendingMenu.
				MenuController.purchased = true;
				return InputHandler.backScreen;
			}
			case 312: {
				return 309;
			}
			case 313: {
				return InputHandler.backScreen;
			}
			case 400: {
				return InputHandler.backScreen;
			}
			case 500: {
				saveCursor(4);
				return data;
			}
			case 501: {
				saveCursor(1);
				// Rows 0 and 1 navigate by their data; higher rows pick the category and leave the
				// menus.
				if (index > 1) {
					GameState.setCategory(data);
					return 0;
				}
				return data;
			}
			case 502: {
				saveCursor(0);
				if (index > 1) {
					GameState.setPhase(data);
					InputHandler.currentScreen = 0;
					// Picking a phase rebuilds this screen so the highlight moves to it.
					return 502;
				}
				return data;
			}
			case 503: {
				saveCursor(2);
				if (index > 1) {
					MenuController.selectedItem = (byte)data;
					InputHandler.backScreen = 503;
					return 505;
				}
				return data;
			}
			case 504: {
				saveCursor(3);
				if (index <= 1) {
					return data;
				}
				// Rows 3 and 4 (rank and weapon) stay on this screen. Charge rows open the
				// confirmation 505, except charge 14, which opens the map list 201.
				if (index != 3 && index != 4 && data < 256) {
					if (data == 14) {
						InputHandler.backScreen = 504;
						return 201;
					}
					MenuController.selectedItem = (byte)data;
					InputHandler.backScreen = 504;
					return 505;
				}
				return 504;
			}
			case 505: {
				if (data == 1) {
					// Accepting uses the charge and saves. If the state left 2 the menus close. On
					// failure, charges 0 and 1 go to 506, charge 10 to 509, charge 11 to 507 and
					// any other to 508.
					final boolean used = GameState.useSkill(MenuController.selectedItem);
					Board.save(true);
					if (MainCanvas.state != 2) {
						return 0;
					}
					if (!used) {
						if (MenuController.selectedItem != 1 && MenuController.selectedItem != 0) {
							if (MenuController.selectedItem == 10) {
								return 509;
							}
							if (MenuController.selectedItem == 11) {
								return 507;
							}
							return 508;
						}
						return 506;
					}
				}
				return InputHandler.backScreen;
			}
			case 506:
			case 507:
			case 508:
			case 509: {
				return InputHandler.backScreen;
			}
			default: {
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Completes a purchase: cost is taken from slot (4, 0) and value is added to the bought slot.
	 * Type-1 purchases set the marker bit that hides the row on page 303.
	 */
	private static void applyOption(final int categoryIndex, final int optionIndex, final int cost, final int value) {
		GameState.addSlotValue(4, 0, -cost, false);
		GameState.addSlotValue(categoryIndex, optionIndex, value, false);
		if (categoryIndex == 1) {
			GameState.marker |= 1 << optionIndex;
		}
		// Types 3 with ids 3, 4 and 5 also grant type-1 entries 10, 9 and 8 once. 0x400, 0x200 and
		// 0x100 are bits 10, 9 and 8, so the grant happens only while that entry's bit is clear.
		if (categoryIndex == 3 && optionIndex == 3 && (GameState.flags & 0x400) == 0x0) {
			GameState.addSlotValue(1, 10, 1, false);
			return;
		}
		if (categoryIndex == 3 && optionIndex == 4 && (GameState.flags & 0x200) == 0x0) {
			GameState.addSlotValue(1, 9, 1, false);
			return;
		}
		if (categoryIndex == 3 && optionIndex == 5 && (GameState.flags & 0x100) == 0x0) {
			GameState.addSlotValue(1, 8, 1, false);
			return;
		}
		// Type-1 ids 5 and 6 also add 20 to slot (3, 2).
		if (categoryIndex == 1 && (optionIndex == 5 || optionIndex == 6)) {
			GameState.addSlotValue(3, 2, 20, false);
		}
	}
	
	static {
		// 22 ints hold 11 (index, scroll) slots, numbered 0 to 10.
		savedCursors = new int[22];
		MenuController.lastSoundOn = false;
		MenuController.lastMusicOn = false;
		MenuController.lastLanguage = 0;
	}
	
	/**
	 * Drops the menu and promo images. With b true it starts a new game: it deletes the save,
	 * zeroes time, score, stage and statistics, and switches to state 8. With b false it continues
	 * by queueing a load of the current level.
	 */
	private static final void resetGame(final boolean b) {
		InputHandler.background = null;
		InputHandler.defaultBackground = null;
		MainCanvas.promoImages[0] = null;
		MainCanvas.promoImages[1] = null;
		if (b) {
			MainCanvas.resumeBuffer.setLength(0);
			Board.deleteSave(true, true);
			Board.levelTime = 0;
			Board.levelTicks = 0;
			MainCanvas.totalScore = 0;
			MainCanvas.stage = 0;
			MainCanvas.checkpoint = 0;
			GameState.resetState();
			GameState.deaths = 0;
			GameState.hitsTaken = 0;
			GameState.potionsUsed = 0;
			GameState.shotsFired = 0;
			GameState.secretsFound = 0;
			GameState.chestsOpened = 0;
			MainCanvas.invalidate();
			MainCanvas.setState(8);
			return;
		}
		MainCanvas.gameFinished = false;
		MainCanvas.queueLoad(MainCanvas.currentLevel(), (short)50, (short)289, false);
	}
	
	/**
	 * Loads a bank-50 message and shows it as a yes/no prompt through showText.
	 */
	private static final void showMessage(final short id, final int mode) {
		MenuController.tempBuffer.setLength(0);
		MainCanvas.loadText((short)50, id, MenuController.tempBuffer);
		showText(MenuController.tempBuffer.toString(), mode);
	}
	
	/**
	 * Shows s split at each '\n' as text rows, followed by a blank row, a row with data 1 and a
	 * row with data 0. Example: "a\nb" adds "a", then start moves to 2 and the remainder "b" is
	 * added.
	 */
	private static final void showText(final String s, final int mode) {
		clearBuffer();
		if (s.indexOf(10) >= 0) {
			int start;
			int end;
			for (start = 0; (end = s.indexOf(10, start)) >= 0; start = end + 1) {
				addItemDefault(addText(s.substring(start, end)), InputHandler.emptyRef, 4105);
			}
			addItemDefault(addText(s.substring(start)), InputHandler.emptyRef, 4105);
		}
		else {
			addItemDefault(addText(s), InputHandler.emptyRef, 4105);
		}
		addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 9);
		addItem(encodeRef((short)50, (short)294), InputHandler.emptyRef, 8, 1, InputHandler.emptyRef);
		addItem(encodeRef((short)50, (short)295), InputHandler.emptyRef, 8, 0, InputHandler.emptyRef);
		// Mode 1 preselects the data-1 row; any other mode preselects the data-0 row.
		if (mode == 1) {
			InputHandler.selectedIndex = InputHandler.itemCount - 2;
			return;
		}
		InputHandler.selectedIndex = InputHandler.itemCount - 1;
	}
	
	/**
	 * The help bank is loaded only for this lookup and unloaded before display. This works because
	 * the text is copied into the pool, so the rows never refer to the bank.
	 */
	public static final void showHelp(final short id) {
		InputHandler.scrollOffset = 0;
		InputHandler.selectedIndex = 0;
		MainCanvas.loadBank(10);
		final StringBuffer sb = new StringBuffer();
		MainCanvas.loadText((short)10, id, sb);
		MainCanvas.unloadBank(10);
		showBuffer(sb);
	}
	
	/**
	 * Builds a header, a bank-50 line and the MIDlet-Version application property, then appends
	 * help entry 8. showHelp resets the cursor to the top.
	 */
	private static final void showAbout() {
		clearBuffer();
		addItemDefault(encodeRef((short)50, (short)296), InputHandler.emptyRef, 73);
		addItemDefault(encodeRef((short)50, (short)134), InputHandler.emptyRef, 0);
		MainCanvas.sharedBuffer.setLength(0);
		MainCanvas.loadText((short)50, (short)341, MainCanvas.sharedBuffer);
		addItemDefault(addText(MainCanvas.sharedBuffer.toString()), InputHandler.emptyRef, 4096);
		addItemDefault(addText(App.app.getAppProperty("MIDlet-Version")), InputHandler.emptyRef, 4096);
		addSeparator();
		showHelp((short)8);
	}
	
	/**
	 * Shows the final score, best score and a rank. On skill 2 and on skills other than 1 and 2,
	 * the score is first raised to a higher threshold.
	 */
	private static final void showScore() {
		int score = GameState.scoreEstimate();
		final int best = GameState.rankScore();
		addItemDefault(InputHandler.emptyRef, InputHandler.emptyRef, 0);
		if (Board.skill == 1) {
			addItemDefault(encodeRef((short)50, (short)297), InputHandler.emptyRef, 72);
		}
		else if (Board.skill == 2) {
			addItemDefault(encodeRef((short)50, (short)298), InputHandler.emptyRef, 72);
			// Example for skill 2: 12000 becomes 15000, 16500 becomes 18000, 19000 becomes 20000,
			// and 20000 or more is unchanged.
			if (score < 15000) {
				score = 15000;
			}
			else if (score < 18000) {
				score = 18000;
			}
			else if (score < 20000) {
				score = 20000;
			}
		}
		else {
			addItemDefault(encodeRef((short)50, (short)299), InputHandler.emptyRef, 72);
			// For any other skill except 1: below 15000 becomes 18000, below 18000 becomes 20000.
			if (score < 15000) {
				score = 18000;
			}
			else if (score < 18000) {
				score = 20000;
			}
		}
		int rankText;
		int rankDescription;
		// The thresholds pick bank-0 entries 19 and 20, 21 and 22, 23 and 24, or 25 and 26 as rank
		// title and description.
		if (score >= 20000) {
			rankText = 25;
			rankDescription = 26;
		}
		else if (score >= 18000) {
			rankText = 23;
			rankDescription = 24;
		}
		else if (score >= 15000) {
			rankText = 21;
			rankDescription = 22;
		}
		else {
			rankText = 19;
			rankDescription = 20;
		}
		// The rows added so far use bank references only, so clearing the pool here leaves them
		// valid.
		clearBuffer();
		addSeparator();
		addItemDefault(encodeRef((short)50, (short)300), InputHandler.emptyRef, 8);
		addItemDefault(appendNumber(score), InputHandler.emptyRef, 4872);
		addItemDefault(encodeRef((short)50, (short)301), InputHandler.emptyRef, 8);
		addItemDefault(appendNumber(best), InputHandler.emptyRef, 4872);
		addItemDefault(encodeRef((short)50, (short)302), InputHandler.emptyRef, 8);
		addItemDefault(encodeRef((short)0, (short)rankText), InputHandler.emptyRef, 776);
		addSeparator();
		MainCanvas.sharedBuffer.setLength(0);
		MainCanvas.loadText((short)0, (short)rankDescription, MainCanvas.sharedBuffer);
		showBuffer(MainCanvas.sharedBuffer);
	}
	
	/**
	 * Adds a heading, then each queued entry from logBank as wrapped rows with a blank row after
	 * it. Pressed entries get an extra header row and flags 4; released entries get a marker
	 * character prefixed.
	 */
	private static final void showJournal() {
		InputHandler.items[InputHandler.itemCount++].setBasic(Profile.titleRef, InputHandler.emptyRef, 8);
		InputHandler.items[InputHandler.itemCount++].setBasic(InputHandler.emptyRef, InputHandler.emptyRef, 73);
		for (int i = 0; i < GameState.queueLength; ++i) {
			MenuController.descriptionBuffer.setLength(0);
			int flags = 0;
			MainCanvas.loadText(MainCanvas.logBank, GameState.queue[i], MenuController.descriptionBuffer);
			if (GameState.isPressed(i)) {
				InputHandler.items[InputHandler.itemCount++].setBasic(encodeRef((short)50, (short)321), InputHandler.emptyRef, 0);
				flags = 4;
			}
			else if (GameState.isReleased(i)) {
				MenuController.descriptionBuffer.insert(0, '\u0087');
				MenuController.descriptionBuffer.insert(1, " ");
			}
			showWrappedText(MenuController.descriptionBuffer, flags);
			InputHandler.items[InputHandler.itemCount++].setBasic(InputHandler.emptyRef, InputHandler.emptyRef, 0);
		}
		// scroll so that the last page is visible
		final int visibleRows = (MainCanvas.screenRect[3] - 26) / 10;
		InputHandler.selectedIndex = (InputHandler.scrollOffset = InputHandler.itemCount - visibleRows);
		if (InputHandler.selectedIndex < 0 || InputHandler.scrollOffset < 0) {
			InputHandler.selectedIndex = 0;
			InputHandler.scrollOffset = 0;
		}
	}
	
	/**
	 * Adds wrapped text with no extra flags.
	 */
	private static final void showBuffer(final StringBuffer sb) {
		showWrappedText(sb, 0);
	}
	
	// wrapped lines are separated by '|'; a leading '@' selects the alternate line style
	private static final void showWrappedText(final StringBuffer sb, final int flags) {
		final StringBuffer wrapped;
		(wrapped = MainCanvas.wrapBuffer).setLength(0);
		// Wraps to MainCanvas.textWidth into the shared wrap buffer. Each '|' ends a row, and text
		// after the last '|' becomes a final row.
		MathUtil.wrapText(sb, MainCanvas.textWidth, wrapped);
		final String value = wrapped.toString();
		int start;
		int end;
		// Example: "ab|@cd|e" gives "ab" with flags 0x1002, "cd" with flags 0x104a and then "e" as
		// the trailing row.
		for (start = 0; (end = value.indexOf(124, start)) >= 0; start = end + 1) {
			final String line;
			if ((line = value.substring(start, end)).length() > 0 && line.charAt(0) == '@') {
				addItemDefault(addText(line.substring(1)), InputHandler.emptyRef, 0x104a | flags);
			}
			else {
				addItemDefault(addText(line), InputHandler.emptyRef, 0x1002 | flags);
			}
		}
		if (start < value.length()) {
			final String line;
			if ((line = value.substring(start)).charAt(0) == '@') {
				addItemDefault(addText(line.substring(1)), InputHandler.emptyRef, 0x104a | flags);
				return;
			}
			addItemDefault(addText(line), InputHandler.emptyRef, 0x1002 | flags);
		}
	}
	
	/**
	 * Writes value, an optional /max and an optional signed delta. Examples: (30, 50, 0) gives
	 * "30/50"; (10, -1, 3) gives "10+3"; (30, 50, -5) gives "30/(50-5)".
	 */
	private static void formatValue(final int value, final int max, final int delta, final StringBuffer sb) {
		sb.setLength(0);
		if (delta != 0) {
			sb.append(value);
			if (max != -1) {
				sb.append("/(");
				sb.append(max);
			}
			sb.append((delta > 0) ? '+' : '-').append(Math.abs(delta));
			if (max != -1) {
				sb.append(")");
			}
		}
		else {
			sb.append(value);
			if (max != -1) {
				sb.append("/");
				sb.append(max);
			}
		}
	}
	
	/**
	 * Adds up to three sections: b2 for character stats, b for the current level and b3 for the
	 * whole game. The ratio row and the level row are each added once even when sections overlap.
	 */
	private static final void showStats(final boolean b, final boolean b2, final boolean b3) {
		final StringBuffer buffer = MainCanvas.sharedBuffer;
		int ratio = 0;
		if (GameState.mode != 0) {
			// The low half of mode is divided by the high half, scaled by 256 then shifted down by
			// 6, plus 1. Example: 30 and 10 give 7680 / 10 = 768, 768 >> 6 = 12, so 13.
			ratio = ((((GameState.mode & 0xFFFF) << 8) / (GameState.mode >> 16)) >> 6) + 1;
		}
		if (b2) {
			addItemDefault(encodeRef((short)50, (short)0), InputHandler.emptyRef, 73);
			formatValue(GameState.currentStats.current, GameState.currentStats.max, 0, buffer);
			addItem(encodeRef((short)50, (short)1), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)2));
			formatValue(GameState.getAmmo(), GameState.getMaxAmmo(), 0, buffer);
			addItem(encodeRef((short)50, (short)3), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)5));
			addItem(encodeRef((short)50, (short)6), appendNumber(GameState.gold), 9216, 0, encodeRef((short)50, (short)7));
			addItem(encodeRef((short)50, (short)8), appendNumber(GameState.level), 9216, 0, encodeRef((short)50, (short)9));
			addItem(encodeRef((short)50, (short)10), appendNumber(GameState.score), 9216, 0, encodeRef((short)50, (short)11));
			addItem(encodeRef((short)50, (short)12), appendNumber(GameState.nextLevelThreshold), 9216, 0, encodeRef((short)50, (short)13));
			// Each delta is the current value minus the base value, shown with formatValue as base
			// plus or minus the bonus.
			final int attackDelta = GameState.currentStats.strength - GameState.playerStats.strength;
			formatValue(GameState.playerStats.strength, -1, attackDelta, buffer);
			addItem(encodeRef((short)50, (short)14), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)15));
			final int defenseDelta = GameState.currentStats.armor - GameState.playerStats.armor;
			formatValue(GameState.playerStats.armor, -1, defenseDelta, buffer);
			addItem(encodeRef((short)50, (short)16), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)17));
			final int speedDelta = GameState.currentStats.agility - GameState.playerStats.agility;
			formatValue(GameState.playerStats.agility, -1, speedDelta, buffer);
			addItem(encodeRef((short)50, (short)18), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)19));
		}
		if (b) {
			addItemDefault(encodeRef((short)50, (short)20), InputHandler.emptyRef, 73);
			// Stored level time plus the time elapsed since levelStart.
			GameState.formatTime(Board.levelTime + (App.currentTime - Board.levelStart), buffer);
			addItem(encodeRef((short)50, (short)21), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)22));
			GameState.countUnits();
			formatValue(GameState.enemyCounts[0], GameState.enemyCounts[1], 0, buffer);
			addItem(encodeRef((short)50, (short)23), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)24));
			GameState.countPiles();
			formatValue(GameState.itemCounts[0], GameState.itemCounts[1], 0, buffer);
			addItem(encodeRef((short)50, (short)25), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)26));
			addItem(encodeRef((short)50, (short)27), appendNumber(GameState.victories), 9216, 0, encodeRef((short)50, (short)28));
			// When the whole-game section follows, it shows the ratio row itself, so the level
			// section leaves it out.
			if (!b3) {
				addItem(encodeRef((short)50, (short)55), appendNumber(ratio), 9216, 0, encodeRef((short)50, (short)56));
			}
			addItem(encodeRef((short)50, (short)29), appendNumber(GameState.moveCount), 9216, 0, encodeRef((short)50, (short)30));
		}
		if (b3) {
			// The heading uses entry 31 when another section precedes it, and entry 32 when it
			// stands alone.
			if (b || b2) {
				addItemDefault(encodeRef((short)50, (short)31), InputHandler.emptyRef, 73);
			}
			else {
				addItemDefault(encodeRef((short)50, (short)32), InputHandler.emptyRef, 73);
			}
			buffer.setLength(0);
			GameState.formatTime(GameState.elapsed + (App.currentTime - GameState.lastClock), buffer);
			addItem(encodeRef((short)50, (short)33), appendBuffer(buffer), 9216, 0, encodeRef((short)50, (short)34));
			if (!b2) {
				addItem(encodeRef((short)50, (short)8), appendNumber(GameState.level), 9216, 0, encodeRef((short)50, (short)9));
			}
			addItem(encodeRef((short)50, (short)35), appendNumber(GameState.tick), 9216, 0, encodeRef((short)50, (short)36));
			addItem(encodeRef((short)50, (short)37), appendNumber(GameState.deaths), 9216, 0, encodeRef((short)50, (short)38));
			addItem(encodeRef((short)50, (short)39), appendNumber(GameState.counters[0]), 9216, 0, encodeRef((short)50, (short)40));
			addItem(encodeRef((short)50, (short)41), appendNumber(GameState.counters[1]), 9216, 0, encodeRef((short)50, (short)42));
			addItem(encodeRef((short)50, (short)43), appendNumber(GameState.counters[2]), 9216, 0, encodeRef((short)50, (short)44));
			addItem(encodeRef((short)50, (short)45), appendNumber(GameState.counters[3]), 9216, 0, encodeRef((short)50, (short)46));
			addItem(encodeRef((short)50, (short)47), appendNumber(GameState.counters[5]), 9216, 0, encodeRef((short)50, (short)48));
			addItem(encodeRef((short)50, (short)49), appendNumber(GameState.counters[4]), 9216, 0, encodeRef((short)50, (short)50));
			addItem(encodeRef((short)50, (short)51), appendNumber(GameState.counters[7]), 9216, 0, encodeRef((short)50, (short)52));
			addItem(encodeRef((short)50, (short)53), appendNumber(GameState.counters[6]), 9216, 0, encodeRef((short)50, (short)54));
			addItem(encodeRef((short)50, (short)55), appendNumber(ratio), 9216, 0, encodeRef((short)50, (short)56));
			addItemDefault(encodeRef((short)50, (short)66), InputHandler.emptyRef, 73);
			// Lists each map whose bit is set among the 9 state bits, with the map name's bank-50
			// reference as row data. A single placeholder row appears when no bit is set.
			// statusBits below work the same way.
			if (GameState.stateBits != 0) {
				for (int i = 0; i < 9; ++i) {
					if ((GameState.stateBits & 1 << i) != 0x0) {
						addItemAt(encodeRef((short)55, Board.mapNames[i]), InputHandler.emptyRef, 1024, encodeRef((short)50, Board.mapNames[i]));
					}
				}
			}
			else {
				addItem(encodeRef((short)50, (short)68), InputHandler.emptyRef, 1024, 0, encodeRef((short)50, (short)68));
			}
			addItemDefault(encodeRef((short)50, (short)67), InputHandler.emptyRef, 73);
			if (GameState.statusBits != 0) {
				for (int j = 0; j < 9; ++j) {
					if ((GameState.statusBits & 1 << j) != 0x0) {
						addItemAt(encodeRef((short)55, Board.mapNames[j]), InputHandler.emptyRef, 1024, encodeRef((short)50, Board.mapNames[j]));
					}
				}
			}
			else {
				addItem(encodeRef((short)50, (short)68), InputHandler.emptyRef, 1024, 0, encodeRef((short)50, (short)68));
			}
		}
	}
	
	/**
	 * Slot n uses savedCursors[2n] for the cursor and savedCursors[2n + 1] for the scroll offset.
	 */
	private static final void saveCursor(final int slot) {
		MenuController.savedCursors[slot * 2] = InputHandler.selectedIndex;
		MenuController.savedCursors[slot * 2 + 1] = InputHandler.scrollOffset;
	}
	
	private static final void restoreCursor(final int slot) {
		InputHandler.selectedIndex = MenuController.savedCursors[slot * 2];
		InputHandler.scrollOffset = MenuController.savedCursors[slot * 2 + 1];
	}
	
	/**
	 * Called for a highlighted row. On shop and inventory pages it picks the row's event, loads
	 * its title and description into the buffers that showScreen(400) reads, sets the back screen
	 * and opens 400. Rows 0 and 1 (back and heading) and other screens do nothing.
	 */
	public static final void selectItem(final int screen, final int index) {
		final MenuItem menuItem = InputHandler.items[index];
		MenuController.descriptionBuffer.setLength(0);
		MenuController.titleBuffer.setLength(0);
		MenuController.pendingEntry = null;
		switch (screen) {
			case 303: {
				if (index > 1) {
					saveCursor(6);
					// Uses the same type-3 to type-1 name mapping as page 303, so the details
					// match the row shown.
					if (itemTypes[menuItem.data] == 3 && itemTypes[menuItem.data + 37] == 3) {
						MenuController.pendingEntry = EventFactory.get(6, 1, 10);
						break;
					}
					if (itemTypes[menuItem.data] == 3 && itemTypes[menuItem.data + 37] == 4) {
						MenuController.pendingEntry = EventFactory.get(6, 1, 9);
						break;
					}
					if (itemTypes[menuItem.data] == 3 && itemTypes[menuItem.data + 37] == 5) {
						MenuController.pendingEntry = EventFactory.get(6, 1, 8);
						break;
					}
					MenuController.pendingEntry = EventFactory.get(6, itemTypes[menuItem.data], itemTypes[menuItem.data + 37]);
				}
				break;
			}
			case 304: {
				if (index > 1) {
					saveCursor(7);
					MenuController.pendingEntry = EventFactory.get(6, itemTypes[menuItem.data], itemTypes[menuItem.data + 37]);
				}
				break;
			}
			case 305: {
				if (index > 1) {
					saveCursor(8);
					MenuController.pendingEntry = EventFactory.get(6, itemTypes[menuItem.data], itemTypes[menuItem.data + 37]);
				}
				break;
			}
			case 306: {
				if (index > 1) {
					saveCursor(9);
					MenuController.pendingEntry = EventFactory.get(6, itemTypes[menuItem.data], itemTypes[menuItem.data + 37]);
				}
				break;
			}
			case 308: {
				if (index > 1) {
					saveCursor(10);
					MenuController.pendingEntry = EventFactory.get(6, itemTypes[menuItem.data], itemTypes[menuItem.data + 37]);
				}
				break;
			}
			case 501: {
				if (index > 1) {
					saveCursor(1);
					MenuController.pendingEntry = EventFactory.get(6, 1, menuItem.data);
				}
				break;
			}
			case 502: {
				if (index > 1) {
					saveCursor(0);
					MenuController.pendingEntry = EventFactory.get(6, 2, menuItem.data);
				}
				break;
			}
			case 503: {
				if (index > 1) {
					saveCursor(2);
					MenuController.pendingEntry = EventFactory.get(6, 0, menuItem.data);
				}
				break;
			}
			case 504: {
				// On 504, row 3 is the rank, row 4 the weapon and rows above 4 are charges.
				if (index == 3) {
					saveCursor(3);
					MenuController.pendingEntry = EventFactory.get(6, 9, menuItem.data);
					break;
				}
				if (index == 4) {
					saveCursor(3);
					MenuController.pendingEntry = EventFactory.get(6, 7, GameState.getWeapon());
					break;
				}
				if (index > 3) {
					saveCursor(3);
					MenuController.pendingEntry = EventFactory.get(6, 0, menuItem.data);
				}
				break;
			}
			default: {
				break;
			}
		}
		if (MenuController.pendingEntry == null) {
			return;
		}
		MainCanvas.loadText((short)5, MenuController.pendingEntry.titleRef, MenuController.titleBuffer);
		MainCanvas.loadText((short)5, MenuController.pendingEntry.descRef, MenuController.descriptionBuffer);
		InputHandler.backScreen = screen;
		InputHandler.navigateTo(400);
	}
	
	private static final void addItem(final int label, final int value, final int flags, final int data, final int description) {
		// At 50 rows error code 100 is reported before the write.
		if (InputHandler.itemCount == 50) {
			App.showErrorCode(100);
		}
		InputHandler.items[InputHandler.itemCount++].set(label, value, flags, data, description);
	}
	
	private static final void addItemAt(final int label, final int value, final int flags, final int data) {
		addItem(label, value, flags, data, InputHandler.emptyRef);
	}
	
	private static final void addItemDefault(final int label, final int value, final int flags) {
		addItem(label, value, flags, 0, InputHandler.emptyRef);
	}
	
	// finds the screen in the menu table and adds its predefined items
	private static final void runScreenActions(final int screen) {
		// Linear scan over the int pairs; a match sets the layout, the back screen unless it is
		// 23, and adds the rows.
		final int length = MenuController.menuOffsets.length;
		for (int i = 0; i < length; i += 2) {
			if ((MenuController.menuOffsets[i] & 0xFFFF) == screen) {
				final int header = MenuController.menuOffsets[i + 0];
				final int entry;
				InputHandler.layout = ((entry = MenuController.menuOffsets[i + 1]) & 0xFF000000) >> 24;
				final int back;
				if ((back = (header & 0xFFFF0000) >> 16) != 23) {
					InputHandler.backScreen = back;
				}
				// Example: a second int of 0x05030010 gives layout 5 and 3 rows read from
				// menuRefs[16] to menuRefs[21].
				for (int count = (entry & 0xFF0000) >> 16, ref = entry & 0xFFFF, k = 0; k < count; ++k) {
					final int first = MenuController.menuRefs[ref + 0];
					final int second = MenuController.menuRefs[ref + 1];
					addItem(encodeRef((short)50, (short)(first >> 16)), InputHandler.emptyRef, first & 0xFFFF, second >> 16, encodeRef((short)50, (short)(second & 0xFFFF)));
					ref += 2;
				}
				return;
			}
		}
		// A screen id missing from the table is reported with code 29 and no rows are added.
		App.showErrorCode(29);
	}
	
	private static final int boolText(final boolean b) {
		// Bank-50 entry 137 for true and 138 for false.
		return encodeRef((short)50, b ? ((short)137) : ((short)138));
	}
	
	/**
	 * Redraws with a loading message when the language, sound or music setting differs from the
	 * snapshot taken when the options screen was built.
	 */
	public static final void refreshIfChanged() {
		if (MainCanvas.languageIndex != MenuController.lastLanguage || MainCanvas.soundEnabled != MenuController.lastSoundOn || GameStage.musicEnabled != MenuController.lastMusicOn) {
			MainCanvas.redrawCounter = 0;
			MainCanvas.sharedBuffer.setLength(0);
			MainCanvas.loadText((short)50, (short)337, MainCanvas.sharedBuffer);
			MainCanvas.showLoading(MainCanvas.sharedBuffer.toString());
			Board.redraw();
		}
	}
}
