/*
 * Runs a menu system whose state is all static: a fixed array of menu items, the item count, the
 * selected index, the scroll offset and the current and return screen ids. Key handlers move the
 * selection, page through the list, edit a right-aligned numeric field, go back, or match digit
 * sequences, and they route screen changes through navigateTo. navigateTo records the previous and
 * return screens and asks MenuController to fill the item list for the new screen. paint reads the
 * same state to draw the header, an optional status line, the visible rows, a cursor sprite and a
 * description panel. paint also sets visibleRows, which paging and scrolling depend on, and reset
 * must run first because it fills every item slot.
 */
import javax.microedition.lcdui.Image;

public final class InputHandler
{

    
    /**
     * Puts a new MenuItem in every slot so later code can use items[i] without null checks, then
     * clears counts, selection, scroll and the key sequence; backScreen becomes -1, which goBack
     * and handleTextKey treat as having no target. Always returns true.
     */
    public static final boolean reset()
    {
        for(int i = 0; i < items.length; i++)
            items[i] = new MenuItem();

        itemCount = 0;
        background = null;
        currentScreen = 0;
        backScreen = -1;
        selectedIndex = 0;
        scrollOffset = 0;
        layout = 0;
        visibleRows = 0;
        keySequence = 0;
        return true;
    }

    // Pads the text on both sides with filler glyphs so it appears centered.
    public static final StringBuffer centerText(String s)
    {
        MainCanvas.display.setLength(0);
        // The pad count leaves room for the text plus its two surrounding spaces. For example,
        // with visibleChars 20 and "MENU", the count is (20 - 6) / 2 = 7 glyphs per side, 20
        // characters in all. When the text is wider than the screen the count is negative and no
        // padding is added.
        int i = (MainCanvas.visibleChars - ((s != null ? s.length() : 0) + 2)) / 2;
        for(int k = 0; k < i; k++)
            MainCanvas.display.append((char)(128));
        if(s != null && s.length() > 0)
        {
            MainCanvas.display.append(' ');
            MainCanvas.display.append(s);
            MainCanvas.display.append(' ');
        } else
        {
            // Null or empty text becomes three filler glyphs, with the padding computed for length
            // 0.
            MainCanvas.display.append((char)(128));
            MainCanvas.display.append((char)(128));
            MainCanvas.display.append((char)(128));
        }
        for(int k = 0; k < i; k++)
            MainCanvas.display.append((char)(128));
        // Returns the shared MainCanvas.display buffer, so the next call overwrites it; paint copies
        // the result out at once.
        return MainCanvas.display;
    }

    // Digits are accumulated into a sequence; certain sequences trigger debug actions.
    public static final boolean handleKey(int key)
    {
        // Shifts the earlier digits one decimal place and appends the new key, so keys 3, 6, 6, 6
        // give 3, 36, 366 and then 3666.
        keySequence *= 10;
        keySequence += key;

        // Clears the sequence and moves the selection to the top before opening screen 200, so the
        // new list starts at its first row.
        if(keySequence == 3666)
        {
            keySequence = 0;
            selectedIndex = 0;
            scrollOffset = 0;

            navigateTo(200);
            return true;
        }
        if(keySequence == 1666)
        {
            MainCanvas.setFlag(MainCanvas.pendingId, true);

            return true;
        }
        if(keySequence == 4332)
        {
            // Sets both flag words to fixed masks and calls changeSlot for kind 3 on indexes 0 to
            // 6 and for kind 0 on indexes 0 to 14.
            keySequence = 0;
            GameState.flags = 0x7FF;
            GameState.lockFlags = 511;
            for(int i = 0; i < 7; i++)
                GameState.addSlotValue(3, i, 10, false);

            for(int i = 0; i < 15; i++)
            {
                // Index 14 gets an amount of 1, while the other kind-0 indexes get 5.
                if(i == 14)
                    GameState.addSlotValue(0, (byte)i, 1, false);
                else
                    GameState.addSlotValue(0, (byte)i, 5, false);
                MainCanvas.scoreBonus = 0;
            }

            GameState.hasBattleTarget = true;
            GameState.addSlotValue(4, 0, 1000, false);
            GameState.rank = 4;
            GameState.currentStats.setValue(GameState.currentStats.max);
            return true;
        } else
        if(keySequence == 3366)
        {
            keySequence = 0;

            // showMenu(false) is called only while a screen numbered 100 or above is open.
            if(currentScreen >= 100)
                MainCanvas.showMenu(false);
        } else
        if(keySequence == 6969)
        {
            keySequence = 0;
            Board.showGrid = !Board.showGrid;
            return true;
        } else
        if(keySequence == 1711)
        {
            keySequence = 0;
            Board.debugOverlay = !Board.debugOverlay;

            return true;
        }
        // False means no sequence matched, so the caller may still handle the key.
        return false;
    }

    public static final void selectNext()
    {
        moveSelection(1);
    }

    public static final void selectPrevious()
    {
        moveSelection(-1);
    }

    public static final void pageDown()
    {
        // MenuController may claim this key for the current screen; when it returns true, no paging
        // happens.
        if(MenuController.handlePageDown(currentScreen))
            return;
        // The starting index detects a wrap. moveSelection jumps back to the top after the last
        // selectable item, so a drop below the start is undone and paging stops.
        int i = selectedIndex;
        // Moves at most visibleRows steps. That value is set by paint, so paging does nothing
        // before the first paint.
        for(int j = 0; j < visibleRows; j++)
        {
            if(selectedIndex == itemCount - 1)
                break;
            moveSelection(1);
            if(selectedIndex < i)
            {
                moveSelection(-1);
                break;
            }
        }
    }

    public static final void pageUp()
    {
        // Mirror of pageDown. MenuController.handlePageUp may claim the key, and a move that lands
        // at or past the start counts as a wrap to the bottom and is undone.
        if(MenuController.handlePageUp(currentScreen))
            return;
        int i = selectedIndex;
        for(int j = 0; j < visibleRows; j++)
        {
            if(selectedIndex == 0)
                break;
            moveSelection(-1);
            if(selectedIndex >= i)
            {
                moveSelection(1);
                break;
            }
        }
    }

    public static final boolean activate()
    {
        // Activation always clears the digit sequence and the cursor-drawn marker, even when the
        // item turns out to be inactive.
        keySequence = 0;
        lastState = defaultState;
        // Items with flag 4 cannot be activated; paint overdraws their labels with glyph 137.
        if((items[selectedIndex].flags & 4) != 0)
            return false;
        int i;
        // Navigates when MenuController returns a screen id of 0 or more that differs from the
        // current one. The current screen is reopened only while MainCanvas.debugUsed is set. Otherwise
        // an item with flag 0x20 is executed instead.
        if((i = MenuController.getNextScreen(currentScreen, selectedIndex)) >= 0 && (i != currentScreen || MainCanvas.debugUsed))
            navigateTo(i);
        else
        if((items[selectedIndex].flags & 0x20) != 0)
        {
            executeItem();
            return true;
        }
        // Returns true only on the execute path; a navigation returns false.
        return false;
    }

    public static final void executeItem()
    {
        // In menu modes 5 and 7 the selection just follows scrollOffset, so nothing is executed.
        if(layout != 5 && layout != 7)
        {
            keySequence = 0;
            int i;
            // Items without flag 0x20 fall back to activate unless flag 0x400 is set. activate
            // calls back here only when 0x20 is set, so the two calls never loop.
            if(((i = items[selectedIndex].flags) & 0x20) == 0)
            {
                if((i & 0x400) == 0)
                    activate();
                return;
            }
            MenuController.selectItem(currentScreen, selectedIndex);
        }
    }

    public static final void goBack()
    {
        // A pending skipNextKey swallows exactly one back press.
        if(skipNextKey)
        {
            skipNextKey = false;
            return;
        }
        // -1 means there is no return target, so back does nothing.
        if(backScreen != -1)
        {
            if(currentScreen == 102 || currentScreen == 17)
                MenuController.refreshIfChanged();
            else
            if(currentScreen == 24 || currentScreen == 119)
            {
                // When no redraw is pending, it pauses 500 ms and then reads needsRedraw again. A
                // flush happens only if that flag is set by then, and the flag is cleared
                // afterward.
                MainCanvas.languageIndex = MenuController.savedLanguage;
                if(!MenuController.needsRedraw)
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(Exception _ex) { }
                if(MenuController.needsRedraw)
                {
                    MainCanvas.applyLanguage();
                    MenuController.needsRedraw = false;
                }
            } else
            if(currentScreen == 27 || currentScreen == 28)
                MainCanvas.promoPage = 0;
            // Returns to backScreen. That value is set only when entering screen 201, so it
            // keeps pointing there until reset.
            navigateTo(backScreen);
        }
    }

		 private static final void moveSelection(int step)
		 {
		     // In modes 5 and 7, scrollOffset is clamped to the range 0 to itemCount -
		     // visibleRows, and the selection is pinned to the top visible row. For example, 12
		     // items with 5 visible rows allow offsets 0 to 7.
		     lastState = defaultState;
		     int i = selectedIndex;
		     if(layout == 5 || layout == 7)
		     {
		         if(step < 0 && scrollOffset > 0)
		             scrollOffset += step;
		         else
		         if(step > 0 && scrollOffset < itemCount - visibleRows)
		             scrollOffset += step;
		         selectedIndex = scrollOffset;
		     } else
		     {
		         // Skip empty and disabled items, wrapping around the ends of the list.
		         do
		         {
		             selectedIndex += step;
		             if(selectedIndex >= itemCount || selectedIndex < 0)
		             {
		                 if(selectedIndex < 0)
		                     selectedIndex = itemCount - 1;
		                 else
		                     selectedIndex = 0;
		                 // After a wrap, it scans from the far end in the step direction. If it
		                 // reaches the opposite end without finding a selectable item, it restores
		                 // the original index and returns, skipping both the scroll update and
		                 // previewLanguage.
		                 for(; items[selectedIndex].label == emptyRef || (items[selectedIndex].flags & 1) != 0; selectedIndex += step)
		                     if(selectedIndex == 0 && step < 0 || selectedIndex == itemCount - 1 && step > 0)
		                     {
		                         selectedIndex = i;
		                         return;
		                     }

		                 // The scan has already landed on a selectable item, so the outer loop
		                 // ends here.
		                 break;
		             }
		         } while(items[selectedIndex].label == emptyRef || (items[selectedIndex].flags & 1) != 0);
		         // Keeps the selection inside the window from scrollOffset to scrollOffset +
		         // visibleRows - 1. For example, wrapping up from 0 to 11 with 5 rows and offset 0
		         // gives 11 - 5 + 1 = 7 > 0, so the offset becomes 7 and rows 7 to 11 show.
		         if(visibleRows != 0 && step < 0)
		         {
		             if(selectedIndex - visibleRows + 1 > scrollOffset)
		                 scrollOffset = selectedIndex - visibleRows + 1;
		             else
		             if(selectedIndex < scrollOffset)
		                 scrollOffset = selectedIndex;
		         } else
		         if(visibleRows != 0)
		             if(selectedIndex > scrollOffset + visibleRows - 1)
		                 scrollOffset = selectedIndex - visibleRows + 1;
		             else
		             if(scrollOffset > selectedIndex)
		                 scrollOffset = selectedIndex;
		     }
		     // Runs after every completed move, so the screen can react to the newly highlighted
		     // index.
		     MenuController.previewLanguage(currentScreen, selectedIndex);
		 }

    public static final void handleTextKey(int key)
    {
        MenuItem item = items[selectedIndex];
        int nextScreen = -1;
        lastState = defaultState;

        StringBuffer stringbuffer = inputBuffer;
        // Key codes 48 to 57 are the characters '0' to '9'.
        if(key >= 48 && key <= 57)
        {
            // The buffer holds digits right-aligned within maxInputLength characters, padded on
            // the left with spaces. A short buffer gains at most one pad space per keystroke, and
            // any excess is trimmed from the front.
            if(stringbuffer.length() < maxInputLength)
                stringbuffer.insert(0, ' ');
            while(stringbuffer.length() > maxInputLength) 
                stringbuffer.deleteCharAt(0);
            // While isEditing is set, the first digit replaces the whole buffer rather than being
            // appended, and editing mode then ends.
            if(MenuController.isEditing)
            {
                stringbuffer.setLength(0);
                stringbuffer.append((char)(48 + (key - 48)));
                item.data = parseNumber(stringbuffer.toString());
                MenuController.isEditing = false;
            } else
            if(stringbuffer.toString().trim().length() < maxInputLength)
            {
                // Dropping one leading character and appending one keeps the length fixed. For
                // example, with a maximum of 10, nine spaces plus "1" followed by key '2' becomes
                // eight spaces plus "12", and the value becomes 12.
                stringbuffer.deleteCharAt(0);
                stringbuffer.append((char)(48 + (key - 48)));
                item.data = parseNumber(stringbuffer.toString());
            }
            return;
        }
        int action;
        // Confirm comes from key action 6 or 7, or key code 35 ('#').
        if((action = MainCanvas.keyAction(key)) == 6 || key == 35 || action == 7)
        {
            int length;
            // An empty field cannot be confirmed, and screen 151 accepts only exactly 10
            // characters.
            if((length = stringbuffer.toString().trim().length()) == 0 || currentScreen == 151 && length != 10)
                return;
            skipNextKey = false;
            // Screen 309 stores the entered value in savedValue before leaving.
            if(currentScreen == 309)
                savedValue = items[selectedIndex].data;
            nextScreen = MenuController.getNextScreen(currentScreen, selectedIndex);
        } else
        if(key == -8 || key == 42)
        {
            if(MenuController.isEditing)
            {
                stringbuffer.setLength(0);
                item.data = 0;
                MenuController.isEditing = false;
                return;
            }
            // Drop the last digit by shifting the right-aligned buffer.
            for(; stringbuffer.length() < maxInputLength; stringbuffer.insert(0, ' '));
            stringbuffer.insert(0, ' ');
            stringbuffer.setLength(maxInputLength);
            int oldValue = item.data;
            item.data = parseNumber(stringbuffer.toString());
            // When the value reaches 0 by deleting its last digit, the screen stays open. A
            // further delete on a zero field goes back to backScreen.
            if(item.data == 0)
            {
                if(oldValue != 0)
                    return;
                nextScreen = backScreen;
            }
        } else
        if(action == 5)
            nextScreen = backScreen;
        // Navigation needs a target of 0 or more that differs from the current screen, so a
        // backScreen of -1 is ignored.
        if(nextScreen >= 0 && nextScreen != currentScreen)
        {
            skipNextKey = false;
            navigateTo(nextScreen);
        }
    }

    public static final void navigateTo(int screen)
    {
        keySequence = 0;
        lastState = defaultState;
        // Entering screen 3 starts sound 1, the title music, unless it is already playing.
        if(screen == 3 && (GameStage.currentSound() != 1))
            GameStage.play(1, 1);
        // The inner test reduces to currentScreen < 1, so together with currentScreen != 0 this
        // clear-and-redraw runs only when leaving a negative screen id.
        if((screen > 2 || screen == 0) && currentScreen != 0 && ((currentScreen < 2 && (currentScreen < 1))))
        {
            MainCanvas.setColor(-16777216);
            MainCanvas.fillRect(-MainCanvas.viewRect[0], -MainCanvas.viewRect[1], MainCanvas.canvasRect[2], MainCanvas.canvasRect[3] - (MainCanvas.hasSoftBar ? 12 : 0));
            MainCanvas.invalidate();
        }
        // Only screen 201 records where to return; other screens keep the existing backScreen.
        if(screen == 201)
            backScreen = currentScreen;
        previousScreen = currentScreen;
        currentScreen = screen;
        if(currentScreen != 0)
        {
            // showScreen is expected to refill items and itemCount. The old selectedIndex is then
            // repaired: past the end it steps back, and on an empty or disabled item it steps
            // forward, except on screen 8.
            MenuController.showScreen(currentScreen);
            if(selectedIndex >= itemCount)
                moveSelection(-1);
            else
            if((items[selectedIndex].label == emptyRef || (items[selectedIndex].flags & 1) != 0) && currentScreen != 8)
                moveSelection(1);
            MainCanvas.setState(2);
        } else
        {
            // Screen 0 closes the menu. It clears the item count and pending text, and in screen
            // mode 2 it refreshes the view and moves the engine to phase 3 instead of 2.
            MainCanvas.setColor(-16777216);
            MainCanvas.fillRect(-MainCanvas.viewRect[0], -MainCanvas.viewRect[1], MainCanvas.canvasRect[2], MainCanvas.canvasRect[3]);
            itemCount = 0;
            HudImages.pendingText.setLength(0);
            if(MainCanvas.state == 2)
            {
                refreshView();
                MainCanvas.setState(3);
            }
        }
    }

    public static final void paint()
    {
        // Works in MenuController's shared buffers, so nothing else may use them during a paint.
        StringBuffer text = MenuController.tempBuffer;
        StringBuffer valueText = MenuController.labelBuffer;
        MenuItem selected = items[selectedIndex];
        int y = 1;
        // top is the vertical view offset used to turn layout positions into drawing coordinates,
        // and y is the running y position of the next element.
        int top = MainCanvas.viewRect[1];
        if(currentScreen >= 300 && currentScreen <= 313 || backScreen >= 300 && backScreen <= 313)
        {
            // Frame style 0 is used only when screen 500 is current; that case is reached here
            // because backScreen lies between 300 and 313.
            MainCanvas.drawFrame(-MainCanvas.viewRect[0], -top, MainCanvas.screenRect[2], MainCanvas.screenRect[3], currentScreen != 500 ? (byte)1 : (byte)0);
            y += 12 - top;
        } else
        if(currentScreen >= 100)
        {
            MainCanvas.drawFrame(-MainCanvas.viewRect[0], -top, MainCanvas.screenRect[2], MainCanvas.screenRect[3], (byte)0);
            y = 12 - top;
        } else
        {
            MainCanvas.setColor(-16777216);
            if(currentScreen == 26 || currentScreen == 27)
            {
                // If the cursor was drawn last frame and the engine is dirty, the full clip is
                // restored before the page is cleared.
                if(lastState == alternateState && MainCanvas.needsRedraw)
                    MainCanvas.graphics.setClip(MainCanvas.canvasRect[0], MainCanvas.canvasRect[1], MainCanvas.canvasRect[2], MainCanvas.canvasRect[3]);
                MainCanvas.fillRect(-MainCanvas.viewRect[0], -top, MainCanvas.screenRect[2], MainCanvas.screenRect[3]);
                StringBuffer promoText = new StringBuffer(60);
                MainCanvas.loadText((short)50, (short)352, promoText);
                MainCanvas.drawBuffer(promoText, MainCanvas.centerX, 1 - top + 5 + 3, 48);
                y += 10;

                if(background != null)
                {
                    int imageY = (7 + 11 + background.getHeight() / 2) - top;
                    // Subtraction binds tighter than >>, so this is a quarter of the horizontal
                    // space left beside the image.
                    int margin = MainCanvas.viewRect[2] - background.getWidth() >> 2;
                    if(currentScreen == 26)
                    {
                        // The cursor x cycles through four entries of MainCanvas.offsets, changing
                        // every 100 frames. A second copy is drawn mirrored at viewRect[2] - cursorX.
                        int cursorX = margin + MainCanvas.offsets[App.currentTime / 100 % 4];
                        lastState = alternateState;
                        MainCanvas.drawImage(MainCanvas.cursorImage, cursorX, imageY, 40);
                        drawAt(MainCanvas.viewRect[2] - cursorX, imageY, 40);
                    }
                    MainCanvas.drawImage(background, MainCanvas.centerX, imageY, 48);
                    y += 15 + background.getHeight() - top;
                }
                if(currentScreen == 26)
                {
                    StringBuffer wrapped = new StringBuffer(60);
                    promoText.setLength(0);
                    // The body text entry moves with MainCanvas.promoPage and is wrapped to
                    // visibleChars before being drawn line by line.
                    MainCanvas.loadText((short)50, (short)(354 + MainCanvas.promoPage), promoText);
                    MathUtil.wrapText(promoText, MainCanvas.visibleChars, wrapped);
                    String lines = wrapped.toString();
                    int start = 0;
                    int lineCount = 0;
                    int end;
                    // Lines of the wrapped text are separated by '|'.
                    while((end = lines.indexOf('|', start)) >= 0)
                    {
                        MainCanvas.drawString(lines.substring(start, end), MainCanvas.centerX, (y + lineCount * 10) + 5 + 3, 48);
                        start = end + 1;
                        lineCount++;
                    }
                    if(start < lines.length())
                    {
                        MainCanvas.drawString(lines.substring(start), MainCanvas.centerX, (y + lineCount * 10) + 5 + 3, 48);
                        lineCount++;
                    }
                    // Advances past the drawn lines plus one blank row; for example, 3 lines move
                    // y by 40.
                    y += (lineCount + 1) * 10;
                }
                MainCanvas.needsRedraw = false;
            } else
            {
                MainCanvas.fillRect(-MainCanvas.viewRect[0], -top, MainCanvas.screenRect[2], MainCanvas.screenRect[3]);
                if(background != null)
                {
                    MainCanvas.drawImage(background, MainCanvas.centerX, 1 - top + background.getHeight() / 2, 48);
                    y = 1 + (1 + background.getHeight() - top);
                }
            }
        }
        int listHeight = MainCanvas.screenRect[3];
        // Screens 500 to 509 and 300 to 307 get a status line with current/max stats and ammo, a
        // rule under it, and 13 fewer pixels for the list.
        if(currentScreen >= 500 && currentScreen <= 509 || currentScreen >= 300 && currentScreen <= 307)
        {
            y += 13;
            text.setLength(0);
            text.append((char)133);
            text.append(GameState.currentStats.current);
            text.append("/");
            text.append(GameState.currentStats.max);
            text.append(" ");
            text.append((char)134);
            text.append(GameState.getAmmo());
            text.append("/");
            text.append(GameState.getMaxAmmo());
            MainCanvas.drawBuffer(text, MainCanvas.centerX, y - 5 - 3, 48);
            MainCanvas.setColor(-16777216);
            MainCanvas.drawLine(-MainCanvas.viewRect[0], y - 3, MainCanvas.screenRect[2], y - 3);
            listHeight -= 13;
        }
        int labelX;
        // The menu mode chooses the label x position labelX. Modes 5, 6 and 8 also reset the row start
        // y, and mode 6 centers the list vertically: with viewRect[3] 160 and 6 items, y = (160 -
        // 60) / 2 = 50.
        if(layout == 2)
            labelX = 90;
        else
        if(layout == 1)
            labelX = 7;
        else
        if(layout == 5)
        {
            labelX = 1;
            y = 1 - top;
        } else
        if(layout == 7)
            labelX = 1;
        else
        if(layout == 6)
        {
            labelX = 0;
            y = (MainCanvas.viewRect[3] - itemCount * 10) / 2;
        } else
        if(layout == 8)
        {
            labelX = 9;
            y = extraHeight + 12 - top;
        } else
        if(layout == 9)
            labelX = 0;
        else
            labelX = MainCanvas.screenRect[2] / 2;
        boolean showDescription = true;
        // The description panel is shown unless the screen is 18, 1 or 17, or the selected item
        // has no description.
        if(currentScreen == 18 || currentScreen == 1 || currentScreen == 17 || selected.descriptionId == emptyRef)
            showDescription = false;
        boolean showEnergy;
        // Screens 300 to 313 and 500 reserve 10 pixels for the gold footer.
        if(showEnergy = (currentScreen >= 300 && currentScreen <= 313 || currentScreen == 500))
            listHeight -= 10;
        if(showDescription)
            listHeight -= 32;
        if(currentScreen >= 100)
            listHeight -= 24;
        // Rows are 10 pixels tall, and half the leftover space is added above the list. For
        // example, 133 pixels gives 13 rows and y increases by 1.
        visibleRows = listHeight / 10;
        y += (listHeight - visibleRows * 10) / 2;
        if(visibleRows > 0 && itemCount > visibleRows)
            MainCanvas.drawScrollBar(-MainCanvas.viewRect[0] + MainCanvas.screenRect[2], y, visibleRows * 10, scrollOffset, scrollOffset + visibleRows, itemCount, visibleRows);
        // Draws from scrollOffset, giving even empty items a 10-pixel row, and stops after the
        // last visible row. When visibleRows is 0, every remaining item is drawn.
        for(int row = scrollOffset; row < itemCount; row++)
        {
            MenuItem item = items[row];
            int valueX = -MainCanvas.viewRect[0] + MainCanvas.screenRect[2] - 1;
            boolean valueFromMenu = false;
            boolean labelFromMenu;
            // A row gets text only if it has flag 0x1000 (text from MenuController), a real id, or
            // flag 0x40 (centered with filler).
            if((labelFromMenu = (item.flags & 0x1000) != 0) || item.label != emptyRef || (item.flags & 0x40) != 0)
            {
                text.setLength(0);
                if((items[row].flags & 0x800) != 0)
                {
                    text.append((char)135);
                    text.append(" ");
                }
                if(labelFromMenu)
                    MenuController.appendText(items[row].label, text);
                else
                    MainCanvas.loadName(items[row].label, text);
                // Flag 2 leaves the label unformatted.
                if((items[row].flags & 2) == 0)
                    MathUtil.finishText(text);
                if((items[row].flags & 0x40) != 0)
                {
                    // The result is copied at once because centerText returns the shared
                    // MainCanvas.display buffer.
                    StringBuffer centered = centerText(text.toString());
                    text.setLength(0);
                    text.append(centered);
                }
                int textX;
                if((item.flags & 8) != 0)
                {
                    // Flag 8 centers the label at 6 pixels per character; for example, 10
                    // characters give a half width of 30. The label moves 6 further left when the
                    // scrollbar is shown.
                    int halfWidth = text.length() * 6 >> 1;
                    if(visibleRows != 0 && itemCount > visibleRows)
                        textX = MainCanvas.centerX - 6 - halfWidth;
                    else
                        textX = MainCanvas.centerX - halfWidth;
                } else
                {
                    textX = labelX - MainCanvas.viewRect[0];
                    // Values are right-aligned at valueX, 5 pixels further left when the scrollbar is
                    // shown.
                    if((valueFromMenu = (item.flags & 0x2000) != 0) || item.value != emptyRef || (item.flags & 0x10) != 0)
                    {
                        if(visibleRows > 0 && itemCount > visibleRows)
                            valueX -= 5;
                        if((item.flags & 0x10) != 0)
                        {
                            y += 2;
                            // An input row draws underscores cut to maxInputLength, so
                            // maxInputLength may not exceed the 13 characters of that string. The
                            // row also moves down 2 pixels.
                            MainCanvas.drawTextRange("_____________".substring(0, maxInputLength), valueX, y + 2, 9, 0, -1);
                        }
                        valueText.setLength(0);
                        if((item.flags & 0x10) != 0)
                            valueText.append(inputBuffer);
                        else
                        if(valueFromMenu)
                            MenuController.appendText(items[row].value, valueText);
                        else
                            MainCanvas.loadName(items[row].value, valueText);
                        if((items[row].flags & 2) == 0)
                            MathUtil.finishText(valueText);
                        MainCanvas.drawBuffer(valueText, valueX - 1, y, 9);
                    }
                }
                // The cursor appears only on the selected row, only if it is selectable, and only
                // outside modes 5 and 7. clipRect records the 16-by-16 area around it, and the
                // label shifts right by 2.
                if(layout != 5 && layout != 7 && (row == selectedIndex & (items[row].flags & 1) == 0))
                {
                    int cursorX = textX + MainCanvas.offsets[App.currentTime / 100 % 4];
                    lastState = alternateState;
                    clipRect[0] = (MainCanvas.viewRect[0] + textX) - 8;
                    clipRect[1] = (top + y + 5) - 8;
                    clipRect[2] = 16;
                    clipRect[3] = 16;
                    drawAt(cursorX, y + 5, 40);
                    textX += 2;
                }
                MainCanvas.drawBuffer(text, textX, y, 0);
                // Flag 4 labels are overdrawn with glyph 137, one per character.
                if((items[row].flags & 4) != 0)
                {
                    int length = text.length();
                    text.setLength(0);
                    for(int n = 0; n < length; n++)
                        text.append((char)137);

                    MainCanvas.drawBuffer(text, textX, y, 0);
                }
            }
            y += 10;
            if(visibleRows != 0 && row == scrollOffset + visibleRows - 1)
                break;
        }

        if(showEnergy)
        {
            text.setLength(0);
            MainCanvas.beginAction();
            MainCanvas.pushValue(GameState.gold);
            // Loads group 0, entry 500 + 169 - 506 = 163, for the gold footer.
            MainCanvas.loadText((short)0, (short)(500 + 169 - 506), text);
            MathUtil.finishText(text);
            MainCanvas.drawBuffer(text, MainCanvas.viewRect[2] / 2, (-MainCanvas.viewRect[1] + MainCanvas.screenRect[3] - 30 - 3) - 10, 18);
        }
        if(showDescription)
        {
            int descX = 1 - MainCanvas.viewRect[0];
            int descY = (-top + MainCanvas.screenRect[3] - 30 - 4) - 10;
            MainCanvas.setColor(-16777216);
            MainCanvas.drawLine(-MainCanvas.viewRect[0], descY + 1, MainCanvas.screenRect[2], descY + 1);
            MenuController.tempBuffer.setLength(0);
            // The description comes from the selected item and is drawn below a rule near the
            // bottom of the screen.
            selected.describe(MenuController.tempBuffer);
            MainCanvas.drawBuffer(MenuController.tempBuffer, descX, descY + 3, 0);
        }
        // Restores the full clip whenever the cursor sprite was drawn in this frame.
        if(lastState == alternateState)
            MainCanvas.graphics.setClip(MainCanvas.canvasRect[0], MainCanvas.canvasRect[1], MainCanvas.canvasRect[2], MainCanvas.canvasRect[3]);
    }

    public static final void insertText(int i, StringBuffer stringbuffer)
    {
        // Loading starts at index i, so the text is appended after existing items. For example,
        // "A|B" with i = 3 fills items 3 and 4 and leaves itemCount at 5.
        itemCount = i;
        MainCanvas.wrapBuffer.setLength(0);
        MathUtil.wrapText(stringbuffer, MainCanvas.textWidth, MainCanvas.wrapBuffer);
        String s = MainCanvas.wrapBuffer.toString();
        int j = 0;
        int k;
        while((k = s.indexOf('|', j)) >= 0)
        {
            // Flags 4098 are 0x1000 | 2, so paint takes each line's text from MenuController and does
            // not reformat it. There is no check against the 50 item slots.
            items[i++].set(MenuController.addText(s.substring(j, k)), emptyRef, 4098, 0, emptyRef);
            j = k + 1;
        }
        int l = s.length();
        items[i++].set(MenuController.addText(s.substring(j, l)), emptyRef, 4098, 0, emptyRef);
        itemCount = i;
    }

    public static final void drawAt(int x, int y, int anchor)
    {
        MainCanvas.drawSprite(MainCanvas.sprites, x, y, anchor);
    }

    // Parses a number, tolerating leading zeros and padding; returns 0 on failure.
    public static final int parseNumber(String s)
    {
        // The buffers passed in start with pad spaces, so trim does most of the work. Leading
        // zeros are cut down to one; for example, "000" becomes "0".
        if(s.length() == 0)
            return 0;
        if(s.charAt(0) == '0')
        {
            int i;
            for(i = 1; i < s.length() && s.charAt(i) == '0';) i++;

            s = s.substring(i - 1);
        }
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch(NumberFormatException _ex)
        {
            // Input that is not a number, or is too large for an int, gives 0. For example, the
            // ten digits 9999999999 parse as 0.
            return 0;
        }
    }

    public static final void refreshView()
    {
        GameState.updateMode();
    }

    /**
     * Fixed capacity of 50; showScreen and insertText must keep itemCount within it.
     */
    public static MenuItem items[] = new MenuItem[50];
    public static int itemCount;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int currentScreen;
    public static int previousScreen;
    public static int backScreen;
    public static int layout;
    /**
     * Set only by paint, from the height left after the header, status line and panels.
     */
    private static int visibleRows;
    /**
     * Running decimal value of the digits typed, cleared by activation, execution and navigation.
     */
    private static int keySequence;
    private static int defaultState = 0;
    private static int alternateState = 1;
    /**
     * Equals alternateState while the cursor sprite was drawn in the current frame, which tells
     * paint to restore the full clip.
     */
    private static int lastState;
    public static Image iconImage;
    public static Image defaultBackground;
    public static Image background;
    public static int extraHeight;
    /**
     * Holds the digits being typed, right-aligned and space-padded to maxInputLength.
     */
    public static StringBuffer inputBuffer = new StringBuffer(8);
    public static int maxInputLength = 10;
    public static int savedValue;
    /**
     * Computed once at class initialization from MainCanvas.bankIndex, so MainCanvas must be usable before
     * this class loads. Items with this id are treated as empty and skipped.
     */
    public static final int emptyRef = MainCanvas.bankIndex(50) << 10 | 0x131;
    public static int reserved;
    /**
     * When true, the next goBack is ignored; confirming or navigating from a text field clears it.
     */
    public static boolean skipNextKey;
    public static int sequence = 0;
    public static StringBuffer textPool = new StringBuffer(512);
    /**
     * Last cursor area as x, y, width and height, filled during paint.
     */
    private static int clipRect[] = new int[4];
    
}
