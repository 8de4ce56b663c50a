/*
 * Draws the heads-up layer around the play area each frame: the frame border and hatching, a timed
 * message line, a health bar for the focused target, a fading hint icon, the bottom status panel
 * and a small stack of tooltip lines. Messages sit in a five-slot queue of reused StringBuffers,
 * and slot 0 is the one on screen, timed by lastShownTime and displayDuration. Tooltip lines use a
 * separate three-slot queue, and the oldest expires 3000 ms after it was added. initialize must
 * run before anything is pushed, because it allocates the slot buffers. render(flags) is the
 * per-frame entry point, and all state is static and shared between calls.
 */
import javax.microedition.lcdui.Image;

public final class HudImages {
    public static int modeFlag = 1;
    public static Image panelIcon;
    public static Image hintIcon;
    public static Image spriteSheet;
    public static Image sliderLeft;
    public static Image sliderMiddle;
    public static Image sliderRight;
    public static Image sliderTick;
    public static Image hudTail;
    public static Image arrowIcon;
    public static Image emblemIcon;
    public static Image cursorIcon;
    public static Image backgroundIcon;
    /**
     * Compared with the screen width in drawHud: at least this wide draws the three slider pieces
     * whole, narrower trims them, and wider also tiles sliderTick on both sides.
     */
    public static int sliderSpan;
    /**
     * Each bounds array is {x offset from MainCanvas.centerX, y offset from the screen bottom,
     * width, height}, filled by initialize. Items are drawn at the centre of their box.
     */
    private static int[] valueBounds = new int[4];
    private static int[] barBounds = new int[4];
    private static int[] levelBounds = new int[4];
    private static int[] rateBounds = new int[4];
    private static int[] typeBounds = new int[4];
    private static int[] iconBounds = new int[4];
    private static int[] jewelBounds = new int[4];
    private static int[] tipBounds = new int[4];
    private static int[] alertBounds = new int[4];
    /**
     * Five reused buffers, with entries 0..messageCount-1 valid; index 0 is the oldest and the
     * only one displayed.
     */
    private static StringBuffer[] messageStack = new StringBuffer[5];
    /**
     * Parallel to messageStack. Bit 1 empties the queue when pushed. Bit 2 draws the message in a
     * centered box, caps its time at 1500 ms and lets isDisplayExpired report it.
     */
    public static int[] messageFlags = new int[5];
    public static int messageCount;
    /**
     * App.currentTime when the current slot 0 started its display time.
     */
    public static int lastShownTime;
    /**
     * Milliseconds slot 0 is shown; buildMessage drops it 150 ms after this runs out.
     */
    private static int displayDuration;
    /**
     * Up to three tooltip entries, oldest first, each already wrapped with '\n'.
     */
    private static StringBuffer[] queuedLines = new StringBuffer[3];
    /**
     * Wrapped row count per tooltip entry, recomputed on every drawLines call.
     */
    private static int[] lineCounts = new int[3];
    /**
     * Time each tooltip entry was added; only entry 0 is ever checked for expiry.
     */
    private static int[] lineTimes = new int[3];
    public static int lineCount;
    /**
     * Longest wrapped row over all queued tooltip entries, in characters; the tooltip box is sized
     * at 6 px per character.
     */
    private static int maxLineWidth;
    public static StringBuffer scratchText = new StringBuffer(32);
    public static StringBuffer inputText = new StringBuffer(32);
    /**
     * Scratch buffer shared by buildMessage and commitBuffer; its content does not survive between
     * calls.
     */
    private static StringBuffer tmpBuffer = new StringBuffer(64);
    /**
     * pendingHint and pendingText are shown only while no message is queued, and the hint wins
     * when both are set.
     */
    public static StringBuffer pendingText = new StringBuffer(64);
    public static StringBuffer pendingHint = new StringBuffer(64);
    private static StringBuffer valueText = new StringBuffer(4);
    private static StringBuffer hudText = new StringBuffer(4);
    private static StringBuffer typeText = new StringBuffer(3);
    /**
     * The hint icon is drawn while App.currentTime < fadeUntil and fadeStart >= 0; drawFadeIcon
     * resets this to 0 once that ends.
     */
    public static int fadeUntil;
    public static int fadeStart;
    /**
     * 0 draws no hint icon, 1 draws it at the right edge, 3 at the left edge and any other value
     * at bottom centre.
     */
    public static int fadeStyle;
    /**
     * The focus target whose health bar is being animated; switching to another target resets the
     * animation.
     */
    public static EnemyManager activeTarget;
    /**
     * Start and end health of the current 250 ms bar animation for activeTarget.
     */
    private static int smoothedValueA;
    private static int smoothedValueB;
    /**
     * shownValue is the player health the panel animates from, and lastValue is the health it
     * animates to.
     */
    public static int shownValue;
    public static int lastValue;
    private static int smoothStart;
    public static int changeTime;
    /**
     * Holds App.elapsedMillis() at the start of render and the time render took once it returns.
     */
    public static int frameTime;
    /**
     * Makes drawLines use alertBounds when the player kind is not 0; clearLines resets it.
     */
    public static boolean altStyle;

    /**
     * Allocates the queue buffers and fills the layout boxes; it always returns true.
     */
    public static final boolean initialize() {
        // The slots stay null until this loop runs, so pushMessage or beginBuffer called before
        // initialize would fail.
        for (int i = 0; i < messageStack.length; i++) {
            messageStack[i] = new StringBuffer(64);
        }

        for (int i = 0; i < queuedLines.length; i++) {
            queuedLines[i] = new StringBuffer(16);
        }

        messageCount = 0;
        lineCount = 0;
        // Negative y offsets place a box above the screen bottom; for example, barBounds spans 23
        // px up to 3 px above it.
        barBounds[0] = 38;
        barBounds[1] = -23;
        barBounds[2] = 23;
        barBounds[3] = 20;
        valueBounds[0] = 39;
        valueBounds[1] = -21;
        valueBounds[2] = 20;
        valueBounds[3] = 16;
        levelBounds[0] = 11;
        levelBounds[1] = -13;
        levelBounds[2] = 22;
        levelBounds[3] = 13;
        rateBounds[0] = -3;
        rateBounds[1] = -14;
        rateBounds[2] = 22;
        rateBounds[3] = 13;
        typeBounds[0] = -22;
        typeBounds[1] = -13;
        typeBounds[2] = 22;
        typeBounds[3] = 13;
        iconBounds[0] = -36;
        iconBounds[1] = -14;
        iconBounds[2] = 22;
        iconBounds[3] = 13;
        jewelBounds[0] = -57;
        jewelBounds[1] = -22;
        jewelBounds[2] = 19;
        jewelBounds[3] = 19;
        // tipBounds[0] is left alone here because drawLines recomputes it from the view width each
        // time it draws.
        tipBounds[1] = -71;
        tipBounds[2] = 0;
        tipBounds[3] = 0;
        alertBounds[0] = 0;
        alertBounds[1] = -50;
        alertBounds[2] = 0;
        alertBounds[3] = 0;

        return true;
    }

    /**
     * Shifts every queued message down one slot by copying text, because the buffers are reused
     * rather than swapped. Callers only invoke it when at least one entry exists.
     */
    private static final void dropOldest() {
        // A centered (flag 2) head leaving the queue asks MainCanvas for a redraw.
        if ((messageFlags[0] & 2) != 0) {
            MainCanvas.invalidate();
        }

        // Copy from i + 1 into i in ascending order so each source is read before it is
        // overwritten.
        for (int i = 0; i < messageCount - 1; i++) {
            messageStack[i].setLength(0);
            messageStack[i].append((Object) messageStack[i + 1]);
            messageFlags[i] = messageFlags[i + 1];
        }

        messageCount--;
        messageStack[messageCount].setLength(0);
        messageFlags[messageCount] = 0;
        // The new head restarts its timer, so every message gets its full time once it reaches
        // slot 0.
        if (messageCount > 0) {
            updateDisplayTime();
        }

    }

    /**
     * Sets the head's time from its length: text that fits in MainCanvas.visibleChars gets 1200
     * ms, longer text gets 100 ms per character. For example, 20 characters with 16 visible give
     * 2000 ms, or 1500 ms when flag 2 is set.
     */
    private static final void updateDisplayTime() {
        int text_length;
        lastShownTime = App.currentTime;
        if ((text_length = messageStack[0].length()) <= MainCanvas.visibleChars) {
            displayDuration = 1200;
        } else {
            displayDuration = text_length * 100;
            if ((messageFlags[0] & 2) != 0 && displayDuration > 1500) {
                displayDuration = 1500;
            }

        }
    }

    public static final void showNotice(short id) {
        showByIdFlags((short) 0, id, 0);
    }

    public static final void showNotice(short first, short second) {
        showByIdFlags(first, second, 0);
    }

    public static final void showHud(short id, int flag) {
        showByIdFlags((short) 0, id, flag);
    }

    /**
     * Loads the text into the shared MainCanvas.display and pushes it; pushMessageFlags copies it
     * into a slot, so display may be reused afterwards.
     */
    public static final void showByIdFlags(short first, short second, int flag) {
        MainCanvas.display.setLength(0);
        MainCanvas.loadText(first, second, MainCanvas.display);
        pushMessageFlags(MainCanvas.display, flag);
    }

    public static final void pushMessage(StringBuffer str) {
        pushMessageFlags(str, 0);
    }

    /**
     * Null input is ignored. Flag bit 1 discards everything queued first, and a full queue loses
     * its oldest entry. The text is copied into the next slot through MathUtil.wrapText with width
     * 9999.
     */
    public static final void pushMessageFlags(StringBuffer str, int flag) {
        if (str == null) {
            return;
        }
        if ((flag & 1) != 0) {
            messageCount = 0;
        }

        if (messageCount > 0 && str.toString().equals(messageStack[messageCount - 1].toString())) {
            return;
        }

        if (messageCount == 5) {
            dropOldest();
        }

        messageStack[messageCount].setLength(0);
        MathUtil.wrapText(str, 9999, messageStack[messageCount]);
        messageFlags[messageCount] = flag;
        messageCount++;
        // Only a message that becomes the head starts the timer here; later ones are timed when
        // dropOldest moves them to slot 0.
        if (messageCount == 1) {
            updateDisplayTime();
            // A flag-1 message doubles its time, so a short one shows for 2400 ms instead of 1200.
            if ((flag & 1) != 0) {
                displayDuration *= 2;
            }
        }
    }

    public static final StringBuffer getNewBuffer() {
        return beginBuffer(0);
    }

    /**
     * Hands out the next free slot for the caller to fill in place. The count is not increased, so
     * the caller must commit the slot with commitBuffer.
     */
    public static final StringBuffer beginBuffer(int flag) {
        if ((flag & 1) != 0) {
            messageCount = 0;
        }
        if (messageCount == 5) {
            dropOldest();
        }
        messageStack[messageCount].setLength(0);
        messageFlags[messageCount] = flag;
        return messageStack[messageCount];
    }

    /**
     * Commits the slot filled after beginBuffer. The text is copied to tmpBuffer first so wrapText
     * reads from a different buffer than it writes. The flags set by beginBuffer stay, and only a
     * message that becomes the head starts the timer.
     */
    public static final void commitBuffer() {
        tmpBuffer.setLength(0);
        tmpBuffer.append((Object) messageStack[messageCount]);
        messageStack[messageCount].setLength(0);
        MathUtil.wrapText(tmpBuffer, 9999, messageStack[messageCount]);
        messageCount++;
        if (messageCount == 1) {
            updateDisplayTime();
        }
    }

    /**
     * Paints the background image along the top 20 px and, when the canvas is wider than the play
     * area, down both side margins. It then hatches the vertical margins above and below the view.
     */
    private static final void drawFrameDots() {
        drawImageBottom(backgroundIcon, -MainCanvas.viewRect[0], 0, MainCanvas.screenRect[2], 20);
        if (MainCanvas.canvasRect[2] != MainCanvas.playRect[2]) {
            drawImageBottom(backgroundIcon, -MainCanvas.viewRect[0], 20, MainCanvas.viewRect[0], MainCanvas.screenRect[3] - 18 - 20);
            drawImageBottom(backgroundIcon, MainCanvas.viewRect[2], 20, MainCanvas.viewRect[0], MainCanvas.screenRect[3] - 18 - 20);
        }

        if (MainCanvas.viewRect[1] > 0) {
            MainCanvas.setColor(-15133690);
            // border is half the vertical space left after the view and the 12 px soft bar (when
            // present), so each band above and below the view is that high.
            int border = (MainCanvas.canvasRect[3] - (MainCanvas.hasSoftBar ? 12 : 0) - MainCanvas.viewRect[3]) / 2;
            int startX = -MainCanvas.viewRect[0];
            int endX = startX - border;
            int x = startX;
            // diagonal hatching above and below the view area
            while (x < MainCanvas.canvasRect[2]) {
                // Each 20 px step draws an X made of two crossing diagonals, doubled at x - 1 and
                // x + 1, in both the top and the bottom band.
                MainCanvas.drawLine(startX - 1, -MainCanvas.viewRect[1] + border, endX - 1, -MainCanvas.viewRect[1]);
                MainCanvas.drawLine(endX - 1, -MainCanvas.viewRect[1] + border, startX - 1, -MainCanvas.viewRect[1]);
                MainCanvas.drawLine(startX + 1, -MainCanvas.viewRect[1] + border, endX + 1, -MainCanvas.viewRect[1]);
                MainCanvas.drawLine(endX + 1, -MainCanvas.viewRect[1] + border, startX + 1, -MainCanvas.viewRect[1]);
                MainCanvas.drawLine(startX - 1, MainCanvas.viewRect[3] + border - 1, endX - 1, MainCanvas.viewRect[3] - 1);
                MainCanvas.drawLine(endX - 1, MainCanvas.viewRect[3] + border - 1, startX - 1, MainCanvas.viewRect[3] - 1);
                MainCanvas.drawLine(startX + 1, MainCanvas.viewRect[3] + border - 1, endX + 1, MainCanvas.viewRect[3] - 1);
                MainCanvas.drawLine(endX + 1, MainCanvas.viewRect[3] + border - 1, startX + 1, MainCanvas.viewRect[3] - 1);
                x += 20;
                startX += 20;
                endX += 20;
            }
        }
    }

    /**
     * Draws the bottom-most rows of the image when the requested height is smaller. For example, a
     * 30 px image with height 20 uses srcY 10. The width is passed through without clamping.
     */
    public static final void drawImageBottom(Image image, int x, int y, int width, int height) {
        int srcY;
        if (height < image.getHeight()) {
            srcY = image.getHeight() - height;
        } else {
            srcY = 0;
        }

        MainCanvas.drawRegion(image, 0, srcY, width, height, x, y, 5);
    }

    /**
     * Only a flag-2 head that has outlived displayDuration is reported; other heads never are.
     */
    public static final boolean isDisplayExpired() {
        return messageCount > 0 && App.currentTime - lastShownTime > displayDuration && (messageFlags[0] & 2) != 0;
    }

    /**
     * Chooses one text for the top bar in priority order: the head message, pendingHint,
     * pendingText, then a description of GameState.focusTile. It can also draw the target health
     * bar and an extra centered box. Centered texts go to drawCenteredBox. Others are drawn left
     * to right after an optional 11 px icon, scrolled or wrapped when too long.
     */
    private static final void buildMessage() {
        StringBuffer display = null;
        EnemyManager statePanel = GameState.focusTile;
        boolean newDisplay = true;

        if (MainCanvas.state != 12) {
            drawProgressBar();
        }

        // The head is dropped only 150 ms after its time ends, so between displayDuration and
        // displayDuration + 150 the bar shows nothing.
        if (messageCount > 0 && App.currentTime - lastShownTime > displayDuration + 150) {
            dropOldest();
        }

        int iconType = -1;
        boolean centered = false;
        // A kind-2 target whose ai flags share any bit with 57344 gets text 78 in a centered
        // box. This is drawn on top of whatever the bar shows later.
        if (MainCanvas.state != 2 && statePanel != null && statePanel.def.kind == 2 && !GameState.paused && (statePanel.ai.flags & 57344) != 0) {
            tmpBuffer.setLength(0);
            MainCanvas.loadText((short) 0, (short) 78, tmpBuffer);
            drawCenteredBox(tmpBuffer);
        }

        // Number of characters skipped from the start of a long single-line message.
        int scrollOffset = 0;
        if (messageCount > 0) {
            display = messageStack[0];
            centered = (messageFlags[0] & 2) != 0;
            if (App.currentTime - lastShownTime > displayDuration) {
                newDisplay = false;
            } else {
                int overflow;
                if ((overflow = display.length() - MainCanvas.visibleChars) > 0) {
                    int elapsed;
                    // long messages start scrolling after 750 ms
                    if ((elapsed = App.currentTime - lastShownTime) > 750) {
                        // Scrolls one character per 100 ms, stopping at overflow so the tail stays
                        // in view. For example, with 30 characters and 20 visible, elapsed 1250
                        // gives offset 5, and the 10-character maximum is reached at 1750 ms.
                        scrollOffset = (elapsed - 750) / 100;
                        if (scrollOffset > overflow) {
                            scrollOffset = overflow;
                        }
                    }
                }
            }
        } else if (pendingHint.length() > 0) {
            display = pendingHint;
        } else if (pendingText.length() > 0) {
            display = pendingText;
        } else if (MainCanvas.state != 2 && statePanel != null && statePanel.def.kind != 0 && (statePanel.def.kind != 12 || (statePanel.flags & 262144) != 0)) {
            // Reuses tmpBuffer, whose text from the box above has already been drawn.
            display = tmpBuffer;
            display.setLength(0);
            MainCanvas.loadName(statePanel.textId, display);
            MathUtil.finishText(display);
            if (statePanel.def.kind == 3) {
                // Kind 3 targets show icon row 1 only when they are within LevelLoader.ranges[0]
                // of the player.
                if (statePanel.distanceTo(MainCanvas.posX, MainCanvas.posY) <= LevelLoader.ranges[0]) {
                    iconType = 1;
                }
            } else if (statePanel.def.kind == 2) {
                // A subtype-2 target without flag 0x200000 shows text 161 instead of its name.
                if (statePanel.def.subtype == 2 && (statePanel.flags & 0x200000) == 0) {
                    display.setLength(0);
                    MainCanvas.loadText((short) 0, (short) 161, display);
                    MathUtil.finishText(display);
                } else {
                    display.setLength(0);
                    // ai flag 256 formats text 38 with the target's name as its argument, built
                    // in MainCanvas.display, and shows no icon.
                    if ((statePanel.ai.flags & 256) != 0) {
                        MainCanvas.display.setLength(0);
                        MainCanvas.loadName(statePanel.textId, MainCanvas.display);
                        MainCanvas.beginAction();
                        MainCanvas.addArg(MainCanvas.display);
                        MainCanvas.loadText((short) 0, (short) 38, display);
                    } else {
                        // When flag 524288 is clear and the low 10 bits of textId equal
                        // def.nameRef, the name comes from def.titleRef with bankIndex(5) placed
                        // above bit 10.
                        if ((statePanel.flags & 524288) == 0 && (statePanel.textId & 1023) == statePanel.def.nameRef) {
                            MainCanvas.loadName(statePanel.def.titleRef | MainCanvas.bankIndex(5) << 10, display);
                        } else {
                            MainCanvas.loadName(statePanel.textId, display);
                        }
                        iconType = 0;
                    }

                    MathUtil.finishText(display);
                }
            } else if (statePanel.def.kind != 5 && statePanel.def.kind != 14) {
                if (statePanel.def.kind == 12) {
                    centered = true;
                } else if (statePanel.def.kind == 7 && statePanel.def.subtype == 2) {
                    centered = true;
                } else if (statePanel.def.kind == 7) {
                    // The low 16 bits of flags hold a 1-based index into Profile.objectFlags. In
                    // each code, bits 8-11 give the category and the low 8 bits the code.
                    int itemIndex = (statePanel.flags & 65535) - 1;
                    int category = (Profile.objectFlags[itemIndex] & 3840) >> 8;
                    int code = Profile.objectFlags[itemIndex] & 255;

                    switch (statePanel.def.subtype) {
                        case 1:
                            if (category == 0) {
                                iconType = 2;
                                if (code != 144 && code != 142 && (statePanel.flags & 262144) == 0) {
                                    display.setLength(0);
                                    MainCanvas.loadText((short) 0, (short) 161, display);
                                    MathUtil.finishText(display);
                                }
                            } else if (category == 1) {
                                if (code == 143) {
                                    System.out.println("L1");
                                    display.setLength(0);
                                    MainCanvas.loadText((short) 0, (short) 162, display);
                                    MathUtil.finishText(display);
                                } else {
                                    System.out.println("L2");
                                    display.setLength(0);
                                    MainCanvas.loadText((short) 0, (short) 161, display);
                                    MathUtil.finishText(display);
                                }
                            } else {
                                System.out.println("L3");
                                display.setLength(0);
                                MainCanvas.loadText((short) 0, (short) 162, display);
                                MathUtil.finishText(display);
                            }
                            break;
                        // Subtypes 3, 5 and 6 always get icon row 2, and any other subtype except
                        // 1 gets it only for codes 119 and 180.
                        case 3:
                        case 5:
                        case 6:
                            iconType = 2;
                            break;
                        default:
                            if (code == 119 || code == 180) {
                                iconType = 2;
                            }
                            break;
                    }
                } else if (statePanel.def.kind == 10) {
                    iconType = 0;
                }
            } else {
                // Kinds 5 and 14 show icon row 2 within range, and kind 5 with index 1 is centered.
                if (statePanel.distanceTo(MainCanvas.posX, MainCanvas.posY) <= LevelLoader.ranges[0]) {
                    iconType = 2;
                }

                if (statePanel.def.kind == 5 && statePanel.def.index == 1) {
                    centered = true;
                }
            }
        } else {
            newDisplay = false;
        }

        if (newDisplay) {
            // A non-empty centered text replaces the whole bar, with no icon.
            if (centered && display.length() > 0) {
                drawCenteredBox(display);
                return;
            }

            int textX = 1;
            if (iconType != -1) {
                // iconType picks an 11 px row of panelIcon, and the text then starts 12 px further
                // right.
                MainCanvas.drawRegion(panelIcon, 0, iconType * 11, 11, 11, 1 - MainCanvas.viewRect[0], 4, 5);
                textX += 11 + 1;
            }

            int length = display.length();
            // Characters are counted as 6 px each. For example, a 176 px screen with textX 13 and
            // 30 characters needs 193 px, so length becomes 163 / 6 = 27.
            if (textX + 6 * length > MainCanvas.screenRect[2]) {
                length = (MainCanvas.screenRect[2] - textX) / 6;
            }

            // Text that fits is drawn on one line with the scroll offset; otherwise it is wrapped
            // at length and each '|'-separated line is drawn centered, 10 px apart.
            if (length >= display.length()) {
                TextRenderer.drawText(display, textX - MainCanvas.viewRect[0], 6, 0, scrollOffset, length);
            } else {
                MainCanvas.display.setLength(0);
                MathUtil.wrapText(display, length, MainCanvas.display);
                int start = 0;
                int line_y = 1;
                int x = -MainCanvas.viewRect[0] + (MainCanvas.screenRect[2] + textX) / 2;
                String text = MainCanvas.display.toString();
                int end;
                for (; (end = text.indexOf('|', start)) >= 0; start = end + 1) {
                    MainCanvas.drawTextRange(text.substring(start, end), x, line_y, 17, 0, end - start);
                    line_y += 10;
                }
                MainCanvas.drawTextRange(text.substring(start), x, line_y, 17, 0, text.length() - start);
            }
        }
    }

    /**
     * Wraps the text at MainCanvas.boxChars and draws the lines centered in a bordered box at y
     * 26. The width is 15 px plus 6 px per character after the first of the whole wrapped buffer,
     * so 10 characters give 69 px, capped at the screen width. The height is 10 px per line plus
     * 3.
     */
    private static final void drawCenteredBox(StringBuffer str) {
        MainCanvas.display.setLength(0);
        MathUtil.wrapText(str, MainCanvas.boxChars, MainCanvas.display);
        int boxWidth;
        if ((boxWidth = 7 + (MainCanvas.display.length() - 1) * 6 + 8) > MainCanvas.screenRect[2]) {
            boxWidth = MainCanvas.screenRect[2];
        }

        int centerX = -MainCanvas.viewRect[0] + MainCanvas.screenRect[2] / 2;
        int lines = MathUtil.countLines(MainCanvas.display);
        MainCanvas.setColor(-16777216);
        MainCanvas.fillRect(centerX - boxWidth / 2, 26, boxWidth - 1, 10 * lines + 3);
        MainCanvas.setColor(-5592406);
        MainCanvas.drawRect(centerX - boxWidth / 2, 26, boxWidth - 1, 10 * lines + 3);
        int lineY = 29;
        int start = 0;
        String text = MainCanvas.display.toString();

        int end;
        // Each '|' ends one line, and the text after the last separator is drawn after the loop.
        for (; (end = text.indexOf('|', start)) >= 0; start = end + 1) {
            MainCanvas.drawTextRange(text.substring(start, end), centerX, lineY, 17, 0, end - start);
            lineY += 10;
        }

        MainCanvas.drawTextRange(text.substring(start), centerX, lineY, 17, 0, text.length() - start);
    }

    /**
     * Draws inputText at the top and scratchText near the bottom of the view, centered. Only '\n'
     * splits lines, and a text that countLines sees as multi-line but has no '\n' is drawn whole.
     */
    public static final void drawPendingText() {
        if (inputText.length() > 0) {
            int lines;
            String text;
            int newline;
            if ((lines = MathUtil.countLines(inputText)) == 1) {
                MainCanvas.drawBuffer(inputText, MainCanvas.centerX, 1, 16);
            } else if ((newline = (text = inputText.toString()).indexOf('\n')) != -1) {
                MainCanvas.drawString(text.substring(0, newline), MainCanvas.centerX, 1, 16);
                MainCanvas.drawString(text.substring(newline + 1), MainCanvas.centerX, 11, 16);
            } else {
                MainCanvas.drawBuffer(inputText, MainCanvas.centerX, 1, 16);
            }
        }
        if (scratchText.length() > 0) {
            int lines;
            // Three-line scratch text starts at 30 px above the view bottom, fewer lines at 21 px,
            // so the block ends at the same place.
            int y = (lines = MathUtil.countLines(scratchText)) == 3 ? MainCanvas.viewRect[3] - 30 : MainCanvas.viewRect[3] - 20 - 1;
            if (lines == 1) {
                MainCanvas.drawBuffer(scratchText, MainCanvas.centerX, y, 16);
            } else {
                String text;
                int newline;
                if ((newline = (text = scratchText.toString()).indexOf('\n')) != -1) {
                    MainCanvas.drawString(text.substring(0, newline), MainCanvas.centerX, y, 16);
                    y += 10;
                    String rest = text.substring(newline + 1);
                    if (lines == 2) {
                        MainCanvas.drawString(rest, MainCanvas.centerX, y, 16);
                    } else {
                        // For three lines the remainder is split once more at its own first
                        // newline.
                        int secondNewline;
                        if ((secondNewline = rest.indexOf('\n')) != -1) {
                            MainCanvas.drawString(rest.substring(0, secondNewline), MainCanvas.centerX, y, 16);
                            y += 10;
                            MainCanvas.drawString(rest.substring(secondNewline + 1), MainCanvas.centerX, y, 16);
                        } else {
                            MainCanvas.drawString(rest, MainCanvas.centerX, y, 16);
                        }
                    }
                } else {
                    MainCanvas.drawBuffer(scratchText, MainCanvas.centerX, y, 16);
                }
            }
        }
    }

    /**
     * Draws the overlay outside state 12, then the hint icon while its timer runs.
     */
    private static final void drawFadeIcon() {
        if (MainCanvas.state != 12) {
            GameState.drawHud();
        }

        int x;
        int y;
        int srcY;
        if (App.currentTime >= fadeUntil || fadeStart < 0) {
            if (fadeUntil != 0) {
                fadeUntil = 0;
            }
        } else if (fadeStyle != 0) {
            // Each style takes a 12 px row of hintIcon: 24 for style 1, 12 for style 3 and 0
            // otherwise.
            srcY = 0;
            if (fadeStyle == 1) {
                x = MainCanvas.viewRect[2] - 20;
                y = MainCanvas.viewRect[3] >> 1;
                srcY = 24;
            } else if (fadeStyle == 3) {
                x = 20;
                y = MainCanvas.viewRect[3] >> 1;
                srcY = 12;
            } else {
                x = MainCanvas.viewRect[2] >> 1;
                y = MainCanvas.viewRect[3] - 18 - 25;
            }

            MainCanvas.drawRegion(hintIcon, 0, srcY, 12, 12, x, y, 48);
        }
    }

    /**
     * Draws the bottom status panel: the player health bar and number, level, rate icon, and when
     * GameState.hudFlags is nonzero the type value and its icon. It finishes with the tooltip
     * stack.
     */
    private static final void drawHud() {
        int centerX = MainCanvas.centerX;
        int bottom = MainCanvas.screenRect[3];
        int health = GameState.currentStats.current;
        int maxHealth = GameState.currentStats.max;
        // Clamps the animation when the maximum has dropped below the shown value.
        if (shownValue > maxHealth) {
            lastValue = maxHealth;
            shownValue = maxHealth;
        }
        // A new health value restarts the animation, which runs from shownValue towards the new
        // value.
        if (health != lastValue) {
            lastValue = health;
            changeTime = App.currentTime;
        }

        // animate the bar towards the new value over 250 ms
        if (App.currentTime - changeTime > 250) {
            shownValue = health;
        } else {
            // Linear interpolation. For example, shownValue 100, lastValue 60 and 125 ms elapsed
            // give 100 - 40 * 125 / 250 = 80.
            health = shownValue - (shownValue - lastValue) * (App.currentTime - changeTime) / 250;
        }

        // ratio is health / maxHealth in 8.8 fixed point, and fill is that fraction of the bar
        // height rounded to the nearest pixel. For example, 50 of 100 gives ratio 128, and with
        // height 20 fill = (2560 + 128) >> 8 = 10 px.
        int ratio = (health << 16) / (maxHealth << 8);
        int fill = (ratio * (barBounds[3] << 8) >> 8) + 128 >> 8;

        // The empty part is drawn at the top and the filled part below it, so the bar rises from
        // the bottom.
        MainCanvas.setColor(-13421773);
        MainCanvas.fillRect(centerX + barBounds[0], bottom + barBounds[1], barBounds[2], barBounds[3] - fill);
        MainCanvas.setColor(-3407872);
        MainCanvas.fillRect(centerX + barBounds[0], bottom + barBounds[1] + barBounds[3] - fill, barBounds[2], fill);
        int width;
        // Three cases for the slider: the screen holds all pieces, the screen is no wider than the
        // middle piece (which is then cropped around its centre), or the side pieces each lose
        // half the shortfall. For example, span 200 on a 176 px screen trims 12 px from each.
        if ((width = MainCanvas.screenRect[2]) >= sliderSpan) {
            MainCanvas.drawImage(sliderLeft, centerX - sliderMiddle.getWidth() / 2, MainCanvas.screenRect[3], 10);
            MainCanvas.drawImage(sliderMiddle, centerX, MainCanvas.screenRect[3], 18);
            MainCanvas.drawImage(sliderRight, centerX + sliderMiddle.getWidth() / 2, MainCanvas.screenRect[3], 6);
        } else if (width <= sliderMiddle.getWidth()) {
            MainCanvas.drawRegion(sliderMiddle, (sliderMiddle.getWidth() - width) / 2, 0, width, sliderMiddle.getHeight(), 0, MainCanvas.screenRect[3], 6);
        } else {
            int trim = (sliderSpan - width) / 2;

            MainCanvas.drawRegion(sliderLeft, trim, 0, sliderLeft.getWidth() - trim, sliderLeft.getHeight(), centerX - sliderMiddle.getWidth() / 2, MainCanvas.screenRect[3], 10);
            MainCanvas.drawImage(sliderMiddle, centerX, MainCanvas.screenRect[3], 18);
            MainCanvas.drawRegion(sliderRight, 0, 0, sliderRight.getWidth() - trim, sliderRight.getHeight(), centerX + sliderMiddle.getWidth() / 2, MainCanvas.screenRect[3], 6);
        }

        if (width > sliderSpan) {
            // Left tiles step 22 px leftwards from the slider's left end, in view-relative terms,
            // while x stays positive.
            for (int x = MainCanvas.viewRect[0] + (centerX - sliderSpan / 2); x > 0; x -= 22) {
                MainCanvas.drawRegion(sliderTick, 0, 0, 22, 19, x - MainCanvas.viewRect[0], MainCanvas.screenRect[3], 10);
            }

            int tileWidth;
            for (int x = centerX + sliderSpan / 2; x < width; x += tileWidth) {
                tileWidth = 22;
                // The last right tile is cut at the screen edge; for example, x 230 on a 240 px
                // screen draws 10 px.
                if (x + 22 > width) {
                    tileWidth = 22 - (x + 22 - width);
                }
                MainCanvas.drawRegion(sliderTick, 22, 0, tileWidth, 19, x, MainCanvas.screenRect[3], 6);
            }
        }

        // Every panel item is drawn at the centre of its bounds box: centerX + b[0] + b[2] / 2,
        // bottom + b[1] + b[3] / 2.
        MainCanvas.drawImage(emblemIcon, centerX + jewelBounds[0] + jewelBounds[2] / 2, bottom + jewelBounds[1] + jewelBounds[3] / 2, 48);
        valueText.setLength(0);
        valueText.append(health);
        MainCanvas.drawBuffer(valueText, centerX + valueBounds[0] + valueBounds[2] / 2, bottom + valueBounds[1] + valueBounds[3] / 2, 48);
        hudText.setLength(0);
        hudText.append(GameState.level);
        MainCanvas.drawBuffer(hudText, centerX + levelBounds[0] + levelBounds[2] / 2, bottom + levelBounds[1] + levelBounds[3] / 2, 48);
        // GameState.pendingMode selects a 13 px row of spriteSheet.
        MainCanvas.drawRegion(spriteSheet, 0, 13 * (0 + GameState.pendingMode), 10, 13, centerX + rateBounds[0] + rateBounds[2] / 2, bottom + rateBounds[1] + rateBounds[3] / 2, 48);
        if (GameState.hudFlags != 0) {
            int offset = GameState.currentStats.category * 10;
            // Byte 5 of the weapon's 10-byte levelRules record gives the ammo type. 0 shows "--",
            // otherwise that type's timers entry is shown, with statValues[0] added when positive.
            byte type = LevelLoader.levelRules[offset + 5];
            typeText.setLength(0);
            if (type != 0) {
                if (GameState.statValues[0] > 0) {
                    typeText.append(GameState.timers[type] + GameState.statValues[0]);
                } else {
                    typeText.append(GameState.timers[type]);
                }
            } else {
                typeText.append("--");
            }

            TextRenderer.drawText(typeText, centerX + typeBounds[0] + typeBounds[2] / 2, bottom + typeBounds[1] + typeBounds[3] / 2, 48, 0, 2);
            // Types 1 and 2 use rows 4 and 5, and types 3-5 use row 6. Any other type falls back
            // to the player kind: 1 uses row 3, 2 and 3 use row 7, 4 uses row 9 and the rest use
            // row 8.
            int icon;
            if (type == 1) {
                icon = 4;
            } else if (type == 2) {
                icon = 5;
            } else if (type == 3 || type == 4 || type == 5) {
                icon = 6;
            } else if (GameState.currentStats.category == 1) {
                icon = 3;
            } else if (GameState.currentStats.category != 2 && GameState.currentStats.category != 3) {
                if (GameState.currentStats.category == 4) {
                    icon = 9;
                } else {
                    icon = 8;
                }
            } else {
                icon = 7;
            }
            MainCanvas.drawRegion(spriteSheet, 0, 13 * icon, 10, 13, centerX + iconBounds[0] + iconBounds[2] / 2, bottom + iconBounds[1] + iconBounds[3] / 2, 48);
        }
        // Tooltips are drawn last so they sit on top of the panel.
        drawLines();
    }

    /**
     * Per-frame entry: frame, separator lines and hint icon always. Bit 1 of flags adds the
     * message bar and bit 2 the status panel. frameTime holds the elapsed milliseconds afterwards.
     */
    public static final void render(int flags) {
        frameTime = App.elapsedMillis();
        // The frame is drawn first so the lines and layers below paint over it.
        drawFrameDots();
        MainCanvas.setColor(-7310035);
        MainCanvas.drawLine(-1, 19, MainCanvas.playRect[2], 19);
        // The side border lines are needed only when the canvas is wider than the play area,
        // matching the side strips in drawFrameDots.
        if (MainCanvas.canvasRect[2] != MainCanvas.playRect[2]) {
            MainCanvas.setColor(-9939423);
            MainCanvas.drawLine(MainCanvas.playRect[2], 20, MainCanvas.playRect[2], 20 + MainCanvas.playRect[3]);
            MainCanvas.drawLine(-MainCanvas.viewRect[0] + MainCanvas.screenRect[2] - 1, 0, -MainCanvas.viewRect[0] + MainCanvas.screenRect[2] - 1, MainCanvas.screenRect[3] - 18);
            MainCanvas.setColor(-7310035);
            MainCanvas.drawLine(-1, 20, -1, 20 + MainCanvas.playRect[3]);
            MainCanvas.drawLine(-MainCanvas.viewRect[0], 0, MainCanvas.screenRect[2], 0);
            MainCanvas.drawLine(-MainCanvas.viewRect[0], 0, -MainCanvas.viewRect[0], MainCanvas.screenRect[3] - 18);
        }

        drawFadeIcon();

        if ((flags & 1) != 0) {
            buildMessage();
        }
        if ((flags & 2) != 0) {
            drawHud();
        }
        frameTime = App.elapsedMillis() - frameTime;
    }

    /**
     * Draws a segmented health bar at y 26 for the focus target when it has an ai, ai flag
     * 0x100 is clear, and it is not subtype 2 without flag 0x200000. Otherwise it forgets
     * activeTarget.
     */
    private static final void drawProgressBar() {
        EnemyManager target;
        if ((target = GameState.focusTile) != null && target.ai != null && (target.ai.flags & 0x100) == 0
                && (target.def.subtype != 2 || (target.flags & 0x200000) != 0)) {
            int maxHealth = target.ai.stats.max;
            int health = target.ai.stats.current;
            // A newly focused target shows its current health at once: smoothStart 0 makes the
            // elapsed time exceed 250 ms.
            if (target != activeTarget) {
                if (activeTarget != null) {
                    MainCanvas.invalidate();
                }
                activeTarget = target;
                smoothedValueA = health;
                smoothedValueB = health;
                smoothStart = 0;
            } else if (health != smoothedValueB) {
                // A change on the same target animates from the previous end value, not from the
                // value shown mid-animation.
                smoothedValueA = smoothedValueB;
                smoothedValueB = health;
                smoothStart = App.currentTime;
            }
            if (smoothedValueA > maxHealth) {
                smoothedValueA = maxHealth;
            }
            if (App.currentTime - smoothStart > 250) {
                smoothedValueA = health;
            } else {
                health = smoothedValueA - (smoothedValueA - smoothedValueB) * (App.currentTime - smoothStart) / 250;
            }

            // number of segments in the bar, scaled by maximum health
            int segments = 25;
            if (target.def.subtype == 11) {
                segments = 20;
            } else if (target.def.subtype == 12) {
                // For subtype 12 the segment count is ceil(maxHealth * 0.06), so 100 gives 6.
                segments = (3072 * ((maxHealth << 16) / 51200) >> 8) + 256 - 1 >> 8;
            } else if (maxHealth <= 200) {
                // Up to 200 maximum health the count is ceil(maxHealth / 4), so 100 gives 25 and
                // 200 gives 50; above 200 it stays 25.
                segments = (12800 * ((maxHealth << 16) / 51200) >> 8) + 256 - 1 >> 8;
            }
            int filled;
            // filled is ceil(segments * health / maxHealth), and at least 1 while health is
            // positive. For example, 30 of 100 with 25 segments gives 8.
            if ((filled = ((segments << 8) * ((health << 16) / (maxHealth << 8)) >> 8) + 256 - 1 >> 8) == 0 && health > 0) {
                filled = 1;
            }
            int cell;
            // The cell size is 2 * view width / 128 px, rounded up to an even number: 176 gives 2
            // and 240 gives 3, raised to 4.
            if (((cell = 2 * (MainCanvas.viewRect[2] << 8) / 128 >> 8) & 1) != 0) {
                cell++;
            }
            int barWidth = 2 + cell * segments;
            int x = MainCanvas.centerX - (barWidth >> 1);
            MainCanvas.setColor(-16777216);
            MainCanvas.fillRect(x, 26, barWidth, cell * 2 + 1);
            MainCanvas.setColor(-5592406);
            MainCanvas.drawRect(x, 26, barWidth, cell * 2 + 1);
            // The fill takes one colour when at most a third of the segments are filled, a second
            // when it is within a third of full, and a third otherwise.
            if (filled <= segments / 3) {
                MainCanvas.setColor(-65536);
            } else if (segments - filled <= segments / 3) {
                MainCanvas.setColor(-16711936);
            } else {
                MainCanvas.setColor(-30720);
            }
            // Cells start inside the border and are drawn cell - 1 px wide, leaving a 1 px gap
            // between them.
            x += 2;
            for (int i = 0; i < filled; i++) {
                MainCanvas.fillRect(x, 28, cell - 1, cell * 2 - 2);
                x += cell;
            }
            return;
        }
        // A redraw is requested only when a bar was previously shown.
        if (activeTarget != null) {
            MainCanvas.invalidate();
        }
        activeTarget = null;
    }

    /**
     * Only the oldest entry is checked, and at most one entry goes per call, so several expired
     * lines leave one per frame.
     */
    public static final void expireOldLines() {
        if (App.currentTime > lineTimes[0] + 3000) {
            MainCanvas.invalidate();
            removeFirstLine();
            updateMaxWidth();
        }
    }

    /**
     * Draws the tooltip stack as one filled box growing upward from a chosen anchor, outside state
     * 7. Player kind 0 uses the tip position (or jewelBounds in state 12, shown only when hudFlags
     * bit 1 is set); other kinds use alertBounds when altStyle is set, else jewelBounds.
     */
    public static final void drawLines() {
        if (MainCanvas.state != 7 && lineCount != 0) {
            expireOldLines();
            // Expiry may have just removed the last entry.
            if (lineCount == 0) {
                return;
            }

            int[] bounds;
            if (GameState.currentStats.category == 0) {
                if (MainCanvas.state == 4 && LevelLoader.current == null && LevelLoader.loadState != 1) {
                    return;
                }

                if (MainCanvas.state == 12) {
                    if ((GameState.hudFlags & 1) == 0) {
                        return;
                    }

                    bounds = jewelBounds;
                } else {
                    // Places the box so its right side ends a few pixels left of centerX plus half
                    // the view width.
                    tipBounds[0] = MainCanvas.viewRect[2] / 2 - (7 + 6 * maxLineWidth);
                    bounds = tipBounds;
                }
            } else if (altStyle) {
                bounds = alertBounds;
            } else {
                bounds = jewelBounds;
            }

            int i, totalLines = 0;
            // y is the top of the bottom row; each extra wrapped row raises the box top by 10 px.
            int y = MainCanvas.viewRect[3] + bounds[1] - 10;
            int x = MainCanvas.centerX + bounds[0] + bounds[2] / 2;
            if (bounds == alertBounds) {
                MainCanvas.setColor(-8388608);
            } else {
                MainCanvas.setColor(-10079284);
            }

            for (int j = 0; j < lineCount; j++) {
                lineCounts[j] = MathUtil.countLines(queuedLines[j]);
                totalLines += lineCounts[j];
            }

            // The width is 6 px per character plus 3, so 2 rows with maxLineWidth 12 give a 75 ×
            // 22 px box.
            MainCanvas.fillRect(x, y - 10 * (totalLines - 1) - 2, 7 + 6 * (maxLineWidth - 1) + 2, 10 * totalLines + 2);
            MainCanvas.setColor(-1);
            MainCanvas.drawRect(x, y - 10 * (totalLines - 1) - 2, 7 + 6 * (maxLineWidth - 1) + 2, 10 * totalLines + 2);
            // The arrow sits under the right end for tips and under the left for jewel and alert
            // positions. The alert arrow comes from MainCanvas.alertArrowIcon.
            if (bounds == tipBounds) {
                MainCanvas.drawRegion(arrowIcon, 0, 0, 10, 6, x + 6 * (maxLineWidth - 1) - 5, y + 10, 5);
            } else if (bounds == jewelBounds) {
                MainCanvas.drawRegion(arrowIcon, 0, 0, 10, 6, x + 8, y + 10, 5);
            } else if (bounds == alertBounds) {
                MainCanvas.drawRegion(MainCanvas.alertArrowIcon, 0, 6, 10, 6, x + 8, y + 10, 5);
            } else {
                MainCanvas.drawRegion(arrowIcon, 0, 6, 10, 6, x + 10, y - 10 * totalLines + 2, 5);
            }

            // The oldest entry is drawn at the bottom and newer ones stack above it.
            for (i = 0; i < lineCount; i++) {
                MainCanvas.drawBuffer(queuedLines[i], x + 1, y - 10 * (lineCounts[i] - 1), 0);
                y -= 10 * lineCounts[i];
            }

        }
    }

    /**
     * Shifts the tooltip entries down by copying; the freed last slot is reset by addLine before
     * reuse.
     */
    private static final void removeFirstLine() {
        for (int i = 0; i < lineCount - 1; i++) {
            queuedLines[i].setLength(0);
            queuedLines[i].append((Object) queuedLines[i + 1]);
            lineTimes[i] = lineTimes[i + 1];
        }

        lineCount--;
    }

    /**
     * Drops all tooltip entries and alert styling; the buffers are kept for reuse.
     */
    public static final void clearLines() {
        lineCount = 0;
        altStyle = false;
    }

    public static final void showHudEvent(short id) {
        addLineByIdPair((short) 0, id);
    }

    public static final void addLineByIdPair(short first, short second) {
        MainCanvas.display.setLength(0);
        MainCanvas.loadText(first, second, MainCanvas.display);
        addLine(MainCanvas.display);
    }

    /**
     * Null is ignored and an empty text clears the stack. Otherwise the text is wrapped at
     * MainCanvas.tipChars with '\n' into the next slot (dropping the oldest when three are
     * queued), timestamped, and the box width is recomputed.
     */
    public static final void addLine(StringBuffer text) {
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            clearLines();
        } else {
            if (lineCount == 3) {
                removeFirstLine();
            }

            queuedLines[lineCount].setLength(0);
            MathUtil.wrapText(text, MainCanvas.tipChars, queuedLines[lineCount], 0, '\n', null);
            lineTimes[lineCount] = App.currentTime;
            lineCount++;
            updateMaxWidth();
        }
    }

    /**
     * Rescans every entry, so the width also shrinks after removals; it is 0 when the stack is
     * empty.
     */
    private static final void updateMaxWidth() {
        maxLineWidth = 0;

        for (int i = 0; i < lineCount; i++) {
            int width;
            if ((width = MathUtil.maxLineLength(queuedLines[i])) > maxLineWidth) {
                maxLineWidth = width;
            }
        }

    }
}
