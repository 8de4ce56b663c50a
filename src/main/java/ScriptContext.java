/*
 * Interprets trigger scripts for one context. A trigger word found at a board tile is pushed as a
 * frame on an eight-deep stack, and resume/step walk that frame's slice of the shared
 * Profile.commands table, three ints per command (opcode, argument, condition). Each command goes
 * to execute, or to runQuickCommand when Board.previewMode is set. Commands report 0 not run, 1
 * done, 2 suspend or 3 abort. A suspended frame keeps its program counter, so a later resume (from
 * tickWait once waitUntil passes, or from outside callers) continues at the next command, and a
 * finished child frame hands control back to a parent that was waiting on it. writeTo and readFrom
 * save and restore the wait time, taken relative to App.currentTime, together with the live
 * frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptContext {
    public static int nextSerial = 1;

    /**
     * Time at which tickWait resumes the script; 0 means no pending wait. Both 0 and -1 are
     * markers that writeTo/readFrom store as they are instead of rebasing them. Opcode 37 sets it
     * to App.elapsedMillis() plus its argument.
     */
    public int waitUntil;
    /**
     * Last outcome of resume (0 not run, 1 done, 2 suspended, 3 aborted). Opcodes 11/19/20/49 also
     * use it as scratch for a trigger level, and resume overwrites that value afterwards.
     */
    public int result;
    public boolean active;
    /**
     * Number of live frames, 0..8. Frame depth-1 is the top, and each table in stack is indexed by
     * frame.
     */
    public int depth;
    // Four parallel tables of 8 frames each: command word (0..7), trigger mask (8..15),
    // program counter (16..23) and frame flags (24..31).
    public final int[] stack = new int[32];

    /**
     * Starts inactive with result 2, the same result that reset restores; depth and waitUntil stay
     * at their default 0.
     */
    public ScriptContext() {
        this.active = false;
        this.result = 2;
    }

    /**
     * Record layout: int wait time, byte result, byte depth, then for each live frame an int
     * command word, an int trigger mask, a byte pc and a byte of flags. readFrom reads back
     * exactly this order.
     */
    public final void writeTo(DataOutputStream out)
            throws IOException {
        // A real deadline is stored relative to now. For example waitUntil 5000 at currentTime
        // 4200 writes 800, and readFrom at currentTime 100 restores 900, so the remaining wait
        // survives the save.
        if ((this.waitUntil != -1) && (this.waitUntil != 0)) {
            out.writeInt(this.waitUntil - App.currentTime);
        } else {
            out.writeInt(this.waitUntil);
        }

        // Only the low 8 bits of result, depth, pc and flags are written. readByte sign-extends
        // them on load, so each must fit a signed byte to round-trip; the pc of -1 that push
        // stores survives this way.
        out.writeByte(this.result);
        out.writeByte(this.depth);
        // Frames at and above depth are dead and are not written.
        for (int frame = 0; frame < this.depth; frame++) {
            out.writeInt(this.stack[(0 + frame)]);
            out.writeInt(this.stack[(8 + frame)]);
            out.writeByte(this.stack[(16 + frame)]);
            out.writeByte(this.stack[(24 + frame)]);
        }
    }

    /**
     * Reads a record in the layout writeTo produces and replaces this context's script state with
     * it.
     */
    public final void readFrom(DataInputStream in)
            throws IOException {
        // Clears depth and the wait first. If the stream fails part-way, the context keeps
        // whatever was read before the failure.
        reset();

        this.waitUntil = in.readInt();
        // Inverse of writeTo's rebasing: a relative wait becomes an absolute time again, while the
        // 0 and -1 markers are kept as they are.
        if ((this.waitUntil != 0) && (this.waitUntil != -1)) {
            this.waitUntil += App.currentTime;
        }
        this.result = in.readByte();
        // Read as a signed byte, so a corrupt value such as 0xFF arrives as -1 and is caught by
        // the range check below.
        int savedDepth = in.readByte();
        // Each of the four tables in stack has 8 slots, so a depth outside 0..8 would index into
        // the next table or past the array. Rejecting it leaves depth at 0 from reset.
        if ((savedDepth < 0) || (savedDepth > 8)) {
            throw new IOException("Invalid script depth: " + savedDepth);
        }
        this.depth = savedDepth;
        for (int frame = 0; frame < this.depth; frame++) {
            this.stack[(0 + frame)] = in.readInt();
            this.stack[(8 + frame)] = in.readInt();
            // readByte sign-extends, which turns a saved pc byte of 0xFF back into the -1 that
            // push uses for a frame that has not started.
            this.stack[(16 + frame)] = in.readByte();
            this.stack[(24 + frame)] = in.readByte();
        }
    }

    /**
     * Unflagged shorthand for triggerAt. Opcode 75 uses it to fire a tile trigger on
     * Board.currentScript() instead of on this context.
     */
    private int trigger(int x, int y, int mask) {
        return triggerAt(x, y, mask, false);
    }

    /**
     * Runs the trigger at tile (x, y) on a 32x32 board at once. Out-of-range coordinates and tiles
     * without a trigger give 0; otherwise the trigger word is pushed as a new frame and resume's
     * outcome is returned. flagged sets frame flag 1, which changes how opcodes 37, 48, 54 and 81
     * treat the board.
     */
    public final int triggerAt(int x, int y, int mask,
                               boolean flagged) {
        if ((x < 0) || (x >= 32) || (y < 0) || (y >= 32)) {
            this.result = 0;

            return 0;
        }
        // Cleared before anything runs, so afterwards it reflects only commands from this trigger;
        // dialog, move and line opcodes set it again to block further board activity.
        Board.scriptBlocked = false;
        // Row-major tile index, e.g. x=3, y=2 gives 2*32+3 = 67.
        int tile = y * 32 + x;
        int index;
        // Tile flag bit 0x10 must be set before Profile.findTrigger is consulted; a tile without
        // it yields 0 without searching.
        if ((Profile.tileFlags[tile] & 0x10) != 0) {
            index = Profile.findTrigger(tile);
            if (index != -1) {
                push(Profile.triggers[index], mask, flagged);
                return resume();
            }
        }
        this.result = 0;
        return this.result;
    }

    /**
     * Same lookup and push as triggerAt, but the new frame is not run. It returns 2 as if the
     * script had suspended, leaving the frame to a later resume.
     */
    public final int queueTrigger(int x, int y, int mask,
                                  boolean flagged) {
        if ((x < 0) || (x >= 32) || (y < 0) || (y >= 32)) {
            this.result = 0;

            return 0;
        }
        Board.scriptBlocked = false;
        int tile = y * 32 + x;
        int index;
        if ((Profile.tileFlags[tile] & 0x10) != 0) {
            index = Profile.findTrigger(tile);
            if (index != -1) {
                push(Profile.triggers[index], mask, flagged);

                // Marks the new top frame with flag 2, the mark resume puts on a suspended frame,
                // so resume and pop handle it like one.
                this.stack[(24 + this.depth - 1)] |= 2;

                return 2;
            }
        }
        this.result = 0;

        return this.result;
    }

    /**
     * Runs the frame's commands from its saved pc until one suspends or aborts, or the slice ends.
     * It returns 2 or 3 at once for those outcomes, 1 if at least one command ran to completion,
     * else 0.
     */
    private int step(int frame) {
        int handled = 0;

        // The command word packs the trigger level in bits 27..29 (0..7), a frame flag in bit 30,
        // the slice length in commands in bits 20..26 and the slice start in bits 10..19. Both
        // slice values are multiplied by 3 because each command takes three ints.
        int level = (this.stack[0 + frame] & 0x38000000) >> 27;
        int frameFlags = (this.stack[0 + frame] & 0x40000000) >> 30;

        // Example: bits 10..19 = 5 and bits 20..26 = 4 give base 15 and end 12, i.e. commands 5..8
        // at Profile.commands[15..26], with pc counting from 0 inside the slice.
        int end = 3 * ((this.stack[0 + frame] & 0x7F00000) >> 20);
        int base = 3 * ((this.stack[0 + frame] & 0xFFC00) >> 10);

        // A command word with bit 30 set does nothing while its trigger mask carries 0x400; the
        // frame reports 0, so resume pops it unrun.
        if ((frameFlags & 0x1) != 0) {

            if ((this.stack[(8 + frame)] & 0x400) != 0) {

                return 0;
            }
        }

        // One bit in 16..23 selects the level, e.g. level 2 gives 0x40000. Any bits 16..23 already
        // in the trigger mask are added, so a command may match on several levels.
        int mask = 65536 << level;
        if ((this.stack[(8 + frame)] & 0xFF0000) != 0) {

            mask |= this.stack[(8 + frame)] & 0xFF0000;
        }
        // The shared command table is read and also written here: conditions get marked or
        // cleared.
        int[] commands = Profile.commands;
        // The stored pc counts commands. push stores -1 and resume adds one before calling step,
        // so a new frame starts at command 0, and a suspended one restarts just after the command
        // that suspended it.
        int pc = this.stack[(16 + frame)] * 3;
        while (pc < end) {
            int opcode = commands[(base + pc + 0)];
            int argument = commands[(base + pc + 1)];
            int condition = commands[(base + pc + 2)];

            // A command runs only when its condition shares a level bit with mask and its 0x800
            // bit matches the trigger mask's 0x800 bit (both set or both clear).
            if (
                    ((mask != 0 ?
                            (condition & mask) != 0 : (condition & 0xFF0000) == 0)) &&
                            (((this.stack[(8 + frame)] & 0x800) != 0) || ((condition & 0x800) == 0)) &&
                            (((this.stack[(8 + frame)] & 0x800) == 0) || ((condition & 0x800) != 0))
                    ) {
                // The remaining condition bits must overlap the trigger mask; opcode 3, for
                // example, triggers with 61440 (0xF000), so only commands whose condition has one
                // of those bits react.
                int bits = condition & ~0x800;

                if ((this.stack[(8 + frame)] & bits) != 0) {

                    // Bit 8 of the condition is set on the shared table before the command runs,
                    // recording that it has been reached.
                    commands[(base + pc + 2)] |= 256;
                    int outcome;
                    // Preview mode runs the reduced command set by global command index: (base +
                    // pc) / 3 is the command's position in Profile.commands.
                    if (Board.previewMode) {
                        outcome = runQuickCommand((base + pc) / 3);
                    } else {
                        outcome = execute(frame, opcode, argument, frameFlags);
                    }
                    if (outcome != 0) {
                        // A condition with bit 0x200 makes the command one-shot: after any outcome
                        // except abort its condition becomes 0, so it can no longer match any
                        // mask.
                        if ((outcome != 3) && ((bits & 0x200) != 0)) {

                            commands[(base + pc + 2)] = 0;
                        }
                        // Saves the suspended command's index (pc counts ints here, hence /3) as a
                        // byte, so resume continues at the following command.
                        if (outcome == 2) {
                            this.stack[(16 + frame)] = ((byte) (pc / 3));

                            return outcome;
                        }
                        // Abort leaves the stored pc untouched and returns at once; resume then
                        // pops the frame like a finished one.
                        if (outcome == 3) {
                            return outcome;
                        }
                        handled = 1;
                    }
                }
            }
            pc += 3;
        }

        // Commands that report 0 (not run) do not count, so a frame whose matching commands all
        // failed reports 0.
        if (handled != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Preview-mode counterpart of execute for one command, given its index in Profile.commands.
     * Only opcodes 4, 8, 24, 40, 44 and 84 have an effect; every other opcode is ignored. The
     * method returns 2 for dialog-opening opcodes 8 and 40 and 0 otherwise, so in preview step
     * counts no command as handled.
     */
    public final int runQuickCommand(int index) {
        int opcode = Profile.commands[(3 * index + 0)];
        int argument = Profile.commands[(3 * index + 1)];

        switch (opcode) {
            case 4:
                // While Board.skipping is set, text output is dropped without any other effect.
                if (!Board.skipping) {

                    // Argument layout: text id in the low 16 bits, destination in bits 16..23. For
                    // example 0x00010005 loads text 5 for destination 1.
                    short textId = (short) (argument & 0xFFFF);
                    System.out.println("strIndex " + textId);
                    int target = argument >> 16 & 0xFF;

                    StringBuffer text = MainCanvas.display;
                    text.setLength(0);
                    MainCanvas.loadText(MainCanvas.textBank, textId, text);
                    // In state 17, the state opcode 54 enters for dialog lines, text is wrapped
                    // into scratchText (destination 1) or inputText (any other) instead of going
                    // to the message queue.
                    if (MainCanvas.state == 17) {

                        if (target == 1) {

                            HudImages.scratchText.setLength(0);
                            MathUtil.wrapText(text, MainCanvas.textWidth, HudImages.scratchText, 3, '\n', null);
                        } else {

                            HudImages.inputText.setLength(0);
                            MathUtil.wrapText(text, MainCanvas.textWidth, HudImages.inputText, 2, '\n', null);
                        }
                    } else if (target == 2) {

                        HudImages.pushMessageFlags(text, 3);
                    } else {
                        if (MainCanvas.state == 17) {
                            HudImages.lastShownTime = 0;
                        }
                        HudImages.pushMessage(text);
                    }
                }
                break;
            case 8: {
                // Argument layout: dialog mode in the low byte, option in the next byte and text
                // id in the top 16 bits.
                int mode = argument & 0xFF;
                int option = argument >> 8 & 0xFF;
                short textId = (short) (argument >> 16 & 0xFFFF);
                // Leaves state 5 for state 3 before the dialog opens.
                if (MainCanvas.state == 5) {
                    MainCanvas.setState(3);
                    MainCanvas.invalidate();
                }
                // Modes 5, 6 and 7 cancel a pending move.
                if ((mode == 6) || (mode == 7) || (mode == 5)) {
                    GameState.pendingMove = false;
                }
                if (mode == 1) {
                    // Mode 1 with GameState.flags bit 0 set and a nonzero category remembers that
                    // category, pauses, and switches to category 0 before the dialog opens.
                    if (((GameState.flags & 0x1) != 0) && (GameState.currentStats.category != 0)) {

                        GameState.lastCategory = GameState.currentStats.category;

                        GameState.paused = true;
                        GameState.setCategory(0);
                    }
                    // In preview the dialog is bound to Board.globalScript rather than to this
                    // context, unlike execute's case 8.
                    MainCanvas.openGlobalDialog(Board.globalScript, MainCanvas.textBank, textId,
                            1, 1, true);
                    HudImages.messageCount = 0;
                } else {
                    if (mode == 2) {

                        GameState.lastCategory = GameState.currentStats.category;
                        // Mode 2 shows a choice with slot 0, while execute passes this context's
                        // slot.
                        MainCanvas.showChoice(MainCanvas.textBank, textId, (byte) 0);
                    } else {
                        if (mode == 4) {

                            GameState.lastCategory = GameState.currentStats.category;
                        }
                        MainCanvas.openGlobalDialog(Board.globalScript, MainCanvas.textBank, textId, mode, option, true);
                    }
                }
                // Blocks further board activity and reports a suspension.
                Board.scriptBlocked = true;

                return 2;
            }
            case 24: {
                StringBuffer text = MainCanvas.display;
                text.setLength(0);
                MainCanvas.loadText(MainCanvas.textBank, (short) argument, text);
                // An empty text clears the pending hint instead of wrapping into it.
                if (text.length() > 0) {
                    MathUtil.wrapText(text, 9999, HudImages.pendingHint);
                } else {
                    HudImages.pendingHint.setLength(0);
                }
                break;
            }
            case 40:
                if (opcode == 40) {
                    MainCanvas.openGlobalDialog(Board.globalScript, (short) 0, (short) 18, 3, 1, true);

                    GameState.showPopup((short) 6, false);
                }
                // Unlike execute's case 40, nothing is pushed to GameState's queue here; the
                // dialog and popup open and the script suspends with waitUntil -1.
                this.waitUntil = -1;

                return 2;
            case 44:
                if (!Board.skipping) {
                    // Bit 31 of the argument selects the alternate style; an id of 0 clears all
                    // lines and restores the normal style.
                    HudImages.altStyle = ((argument & 0x80000000) != 0);
                    short iconId = (short) (argument & 0xFFFF);
                    if (iconId == 0) {
                        HudImages.clearLines();
                        HudImages.altStyle = false;
                    } else {
                        HudImages.addLineByIdPair(MainCanvas.textBank, iconId);
                    }
                }
                break;
            case 84: {
                short textId = (short) (argument >> 16);
                // In preview no gold is deducted, so the message is filled with the difference of
                // two reads of the same gold value.
                int goldBefore = GameState.gold;
                int spent = goldBefore - GameState.gold;
                if (textId >= 0) {
                    StringBuffer text = MainCanvas.display;
                    text.setLength(0);

                    MainCanvas.beginAction();
                    MainCanvas.pushValue(spent);
                    MainCanvas.loadText(MainCanvas.textBank, textId, text);
                    HudImages.pushMessageFlags(text, 3);
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    // Runs one command; returns 0 when not run, 1 when done, 2 when the script suspends, 3 when it aborts.
    private int execute(int frame, int opcode, int arg, int frameFlags) {
        // Each case decodes its own packed argument. Breaking out of the switch reports 1 (done);
        // cases return 0 when nothing could be done, 2 to suspend the script, or 3 to abort the
        // rest of the frame.
        switch (opcode) {
            case 1: {
                // Opcode 1 relocates the view: it ends any transition, clears the selection, puts
                // the camera at a tile center and optionally sets the angle. Tile x=3 gives
                // position 3*64+32 = 224.
                if (Board.transitionActive) {
                    Board.endTransition(true);
                }
                // Relies on each deselect call moving Board.selection towards null; the loop exits
                // only when nothing is selected.
                while (Board.selection != null) {
                    Board.selection.deselect();
                }
                Board.resetView();
                MainCanvas.posX = MainCanvas.targetX = (arg & 0xFF) * 64 + 32;
                MainCanvas.posY = MainCanvas.targetY = (arg >> 8 & 0xFF) * 64 + 32;
                int angle;
                // An angle byte of 255 keeps the current view angle.
                if ((angle = arg >> 16 & 0xFF) != 255) {
                    MainCanvas.viewAngle = MainCanvas.targetAngle = MathUtil.angleFor(angle);
                    MainCanvas.updateAngle(true);
                }
                GameState.refreshTarget();
                MainCanvas.centerView();
                Board.needsRefresh = true;
                MainCanvas.invalidate();
                // Outside combat, action 16 runs for each of the four party slots that hold an id
                // other than -1.
                if (!GameState.inCombat) {
                    for (int member = 0; member < 4; member++) {
                        if (Board.partyIds[member] != -1) {
                            Board.runAction(16, Board.partyIds[member], true);
                        }
                    }
                }
                MainCanvas.moving = false;
                break;
            }
            case 2:
                // Bit 30 of the argument is cleared before the level change, and the script aborts
                // with 3 because the remaining commands belong to the old level.
                Board.pendingLevel = arg;
                Board.pendingLevel &= 0xBFFFFFFF;
                Board.changeLevel();

                return 3;
            case 3:
            case 75: {
                // Tile coordinates in the low two bytes. Opcode 75 fires the trigger on
                // Board.currentScript() and ignores its outcome.
                int x = arg & 0xFF;
                int y = arg >> 8 & 0xFF;
                if (opcode == 75) {
                    ScriptContext global;
                    (global = Board.currentScript()).trigger(x, y, 61440);
                    break;
                }
                // Flag 4 marks this frame as being inside a nested trigger call. While it is set,
                // a finishing child does not make resume restart this frame, because this call is
                // still running it. The flag is removed as soon as the nested call returns.
                this.stack[(24 + frame)] |= 4;
                int outcome = triggerAt(x, y, 61440, (this.stack[(24 + frame)] & 0x1) != 0);
                this.stack[(24 + frame)] &= ~4;
                // If the nested trigger suspended, this frame suspends too and stays below it with
                // flag 2. When the child later finishes, resume continues this frame at its next
                // command.
                if (outcome == 2) {
                    return 2;
                }
                break;
            }
            case 4:
                if (!Board.skipping) {
                    short textId = (short) (arg & 0xFFFF);
                    int target = arg >> 16 & 0xFF;
                    StringBuffer text = MainCanvas.display;
                    text.setLength(0);
                    MainCanvas.loadText(MainCanvas.textBank, textId, text);
                    if (MainCanvas.state == 17) {

                        if (target == 1) {

                            HudImages.scratchText.setLength(0);
                            MathUtil.wrapText(text, MainCanvas.textWidth, HudImages.scratchText, 3, '\n', null);
                        } else {

                            HudImages.inputText.setLength(0);
                            MathUtil.wrapText(text, MainCanvas.textWidth, HudImages.inputText, 2, '\n', null);
                        }
                    } else if (target == 2) {

                        HudImages.pushMessageFlags(text, 3);
                    } else {
                        if (MainCanvas.state == 17) {
                            HudImages.lastShownTime = 0;
                        }
                        HudImages.pushMessage(text);
                    }
                }
                break;
            case 7:
            case 106: {
                // Argument layout: object index in the low 16 bits, tint in bits 16..23, height in
                // the top byte offset by -32, so a top byte of 64 gives height 32.
                int obj = arg & 0xFFFF;
                int tint = arg >> 16 & 0xFF;
                MainCanvas.invalidate();

                Profile.objectData[(Profile.objZ + obj)] = ((short) ((arg >> 24 & 0xFF) - 32));

                // Clears bits 8..11 and bit 16 of the object flags, then places the tint at bit 8.
                Profile.objectFlags[obj] = (Profile.objectFlags[obj] & ~0x10F00 | tint << 8);
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    // A height other than 32 or a nonzero tint marks the entity with 0x400000; the
                    // same mark is set by many opcodes after changing an entity.
                    if ((Profile.objectData[(Profile.objZ + obj)] != 32) ||
                            (tint != 0)) {
                        Board.entities[Profile.objectData[(Profile.objEntity + obj)]].flags |= 4194304;
                    }

                    EnemyManager found;
                    // An entity found at the object's position with filter 1028 is destroyed
                    // before the object's own entity is moved there.
                    if ((found = Board.findEntity(Profile.objectData[(Profile.objX + obj)], Profile.objectData[(Profile.objY + obj)], 1028)) != null) {

                        found.destroy(true);
                    }
                    if ((Board.entities[Profile.objectData[(Profile.objEntity + obj)]].flags & 0x100000) != 0) {

                        Board.updateEntity(Board.entities[Profile.objectData[(Profile.objEntity + obj)]]);
                    }

                    // Object positions are in 64-unit steps per tile, so >> 6 turns them into tile
                    // coordinates.
                    Board.moveEntity(Board.entities[Profile.objectData[(Profile.objEntity + obj)]], Profile.objectData[(Profile.objX + obj)] >> 6, Profile.objectData[(Profile.objY + obj)] >> 6);
                    // Opcode 106 additionally wakes a kind-2 entity, but only when none of the
                    // bits 0x1050000 are set in its flags.
                    if ((opcode == 106) &&
                            (Board.entities[Profile.objectData[(Profile.objEntity + obj)]].def.kind == 2)) {
                        if ((Board.entities[Profile.objectData[(Profile.objEntity + obj)]].flags
                                & 0x1050000) == 0) {

                            Board.entities[Profile.objectData[(Profile.objEntity + obj)]].flags |= 2097152;
                            Board.wakeEntity(Board.entities[Profile.objectData[(Profile.objEntity + obj)]]);
                        }
                    }
                }
                break;
            }
            case 8: {
                int mode = arg & 0xFF;
                int option = arg >> 8 & 0xFF;
                short textId = (short) (arg >> 16 & 0xFFFF);
                if (MainCanvas.state == 5) {
                    MainCanvas.setState(3);
                    MainCanvas.invalidate();
                }
                // With dialogs suppressed the command counts as done and the script keeps running
                // without opening anything.
                if (Board.suppressDialogs) {
                    return 1;
                }
                if ((mode == 6) || (mode == 7) || (mode == 5)) {
                    GameState.pendingMove = false;
                }
                if (mode == 1) {
                    if (((GameState.flags & 0x1) != 0) && (GameState.currentStats.category != 0)) {

                        GameState.lastCategory = GameState.currentStats.category;

                        GameState.paused = true;
                        GameState.setCategory(0);
                    }
                    MainCanvas.openDialog(this, MainCanvas.textBank, textId,
                            1, 1, true);
                    HudImages.messageCount = 0;
                } else {
                    if (mode == 2) {

                        GameState.lastCategory = GameState.currentStats.category;
                        // Mode 2 looks for this context among the first 20 script slots and passes
                        // the slot to showChoice. If it is not found no choice is shown, but the
                        // script still suspends.
                        for (byte slot = 0; slot < 20; slot++) {
                            if (Board.scripts[slot] == this) {
                                MainCanvas.showChoice(MainCanvas.textBank, textId, slot);
                                break;
                            }
                        }
                        Board.scriptBlocked = true;
                        return 2;
                    }
                    if (mode == 4) {

                        GameState.lastCategory = GameState.currentStats.category;
                    }
                    MainCanvas.openDialog(this, MainCanvas.textBank, textId, mode, option, true);
                }
                Board.scriptBlocked = true;

                return 2;
            }
            case 9:
                // Passes the argument's four bytes, highest first, to fadeTo.
                Board.fadeTo(arg >> 24 & 0xFF, arg >> 16 & 0xFF, arg >> 8 & 0xFF, arg & 0xFF);

                break;
            case 11:
            case 19:
            case 20:
            case 49: {
                int index;
                // Opcodes 11, 19, 20 and 49 edit the level (bits 27..29) of the trigger at tile
                // (low byte, second byte). A tile without a trigger is a silent no-op.
                if ((index = Profile.findTrigger((arg & 0xFF) + (arg >> 8 & 0xFF) * 32)) != -1) {
                    int word = Profile.triggers[index];
                    this.result = (word & 0x38000000) >> 27;
                    if (opcode == 11) {
                        // Opcode 11 writes the given byte; it must be 0..7 to stay within bits
                        // 27..29 when shifted by 27.
                        this.result = (byte) (arg >> 16 & 0xFF);
                    } else if (opcode == 49) {
                        int low = arg >> 16 & 0xFF;
                        // Opcode 49 picks low plus randomByte modulo the range width. With low 2
                        // and high byte 5 the modulus is 4, so the level lands in 2..5 for a
                        // nonnegative random byte.
                        this.result = low + App.randomByte() % ((arg >> 24 & 0xFF) - low + 1);
                    } else if (opcode == 19) {
                        // Opcode 19 increments up to 7 and opcode 20 decrements down to 0, so the
                        // level stays within its 3-bit field.
                        if (this.result < 7) {
                            this.result++;
                        }
                    } else if ((opcode == 20) && (this.result > 0)) {
                        this.result--;
                    }
                    // 0xC7FFFFFF clears exactly bits 27..29 before the new level is written back.
                    Profile.triggers[index] = (word & 0xC7FFFFFF | this.result << 27);
                }
                break;
            }
            case 12:
                Board.toggleLayer(arg, true, false);

                break;
            case 13:
                Board.toggleLayer(arg, false, false);

                break;
            case 15:
            case 16:
                // If runAction fails, the command reports 0 (not run), and it does not count as
                // handled in step.
                if (!Board.runAction(opcode, arg, true)) {
                    return 0;
                }
                break;
            case 18:
                // Bit 31 clear: the argument is a single object index. Bit 31 set: it describes a
                // tile with an optional state filter that selects every matching object there.
                if ((arg & 0x80000000) == 0) {
                    int obj = arg;
                    Profile.objectFlags[obj] |= 65536;
                    if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                        Board.entities[Profile.objectData[(Profile.objEntity + obj)]].flags |= 4194304;
                        Board.updateEntity(Board.entities[Profile.objectData[(Profile.objEntity + obj)]]);

                        int tileX = Profile.objectData[(Profile.objX + obj)] >> 6;
                        int tileY = Profile.objectData[(Profile.objY + obj)] >> 6;
                        // The tile is opened only when both tile flag bits 0x1 and 0x2 are set.
                        if ((Profile.tileFlags[(tileY * 32 + tileX)] & 0x1) != 0
                                && (Profile.tileFlags[(tileY * 32 + tileX)] & 0x2) != 0) {

                            Board.openTile(tileX, tileY);
                        }
                    }
                    MainCanvas.refreshObjects();
                } else {
                    int tileX = arg & 0xFF;
                    int tileY = arg >> 8 & 0xFF;
                    int state = arg >> 16 & 0xFF;
                    int inverted;
                    if ((arg & 0x40000000) != 0) {
                        inverted = 1;
                    } else {
                        inverted = 0;
                    }
                    for (int obj = 0; obj < Profile.objectCount; obj++) {
                        int objX = Profile.objectData[(Profile.objX + obj)] >> 6;
                        int objY = Profile.objectData[(Profile.objY + obj)] >> 6;
                        // An object's state is its low flag byte, plus 257 when bit 0x400000 is
                        // set; case 34 stores the same encoding in reverse.
                        int objState = Profile.objectFlags[obj] & 0xFF;
                        if ((Profile.objectFlags[obj] & 0x400000) != 0) {
                            objState += 257;
                        }
                        // A filter state of 0 matches any object on the tile. Otherwise it must
                        // equal the object's state, or differ from it when bit 30 asks for
                        // inversion. Objects with any of bits 24..27 set are skipped. For example
                        // filter 3 without inversion selects only objects in state 3.
                        if ((state == 0 || (inverted != 0 || state == objState) && (inverted == 0 || state != objState))
                                && tileX == objX && tileY == objY
                                && (Profile.objectFlags[obj] & 0xF000000) == 0) {

                            Profile.objectFlags[obj] |= 65536;

                            if (Profile.objectData[(Profile.objEntity + obj)] != -1) {

                                Board.entities[Profile.objectData[(Profile.objEntity + obj)]].flags |= 4194304;

                                Board.updateEntity(Board.entities[Profile.objectData[(Profile.objEntity + obj)]]);
                            }
                        }
                    }
                }
                MainCanvas.invalidate();

                break;
            case 21:
            case 22: {
                // Opcode 21 applies the effect amount as is, and opcode 22 applies it negated.
                int effect = arg & 0xFF;
                int amount = arg >> 8 & 0xFF;

                GameState.applyEffect(effect, opcode == 21 ? amount : -amount);
                break;
            }
            case 23: {
                int item = arg & 0xFF;
                int count = arg >> 8 & 0xFF;
                short textId = (short) (arg >> 16);
                // If the requirement fails, the text in the top 16 bits is shown (when not empty)
                // and the rest of the frame aborts with 3.
                if (!GameState.hasEnough(item, count)) {

                    StringBuffer text = MainCanvas.display;
                    text.setLength(0);
                    MainCanvas.loadText(MainCanvas.textBank, textId, text);

                    if (text.length() > 0) {

                        MainCanvas.showMessage(null, text, 5, 0);
                    }

                    return 3;
                }
                break;
            }
            case 24: {
                StringBuffer text = MainCanvas.display;
                text.setLength(0);
                MainCanvas.loadText(MainCanvas.textBank, (short) arg, text);
                if (text.length() > 0) {
                    MathUtil.wrapText(text, 9999, HudImages.pendingHint);
                } else {
                    HudImages.pendingHint.setLength(0);
                }
                break;
            }
            case 25:
                // Spawns effect type bits 16..23 at the center of tile (low byte, second byte),
                // i.e. tile*64+32, with a size argument of 32.
                Board.spawnEffect(arg >> 16 & 0xFF, ((arg & 0xFF) << 6) + 32, ((arg >> 8 & 0xFF) << 6) + 32, 32);
                break;
            case 26:
                GameState.addSlotValue(arg & 0xFF, arg >> 8 & 0xFF, arg >> 16, false);

                // In state 7 the script suspends with waitUntil -1 after the slot change.
                if (MainCanvas.state == 7) {
                    this.waitUntil = -1;
                    return 2;
                }
                break;
            case 28:
                MainCanvas.scriptFlag = true;
                break;
            case 29:
                if (!Board.skipping) {
                    // Argument layout: first value in bits 0..11, second in bits 12..23, and the
                    // top 8 bits (rest >> 12) passed as the middle parameter.
                    int first = arg & 0xFFF;
                    int rest;
                    int second = (rest = arg >> 12) & 0xFFF;
                    MainCanvas.playEffect(first, rest >> 12, second);
                }
                break;
            case 30:
                // The argument's top byte is forced to 0xFF, so the colour is always opaque.
                Profile.setBackgroundColor(arg | 0xFF000000);

                break;
            case 31:
                Profile.setLightColor(arg | 0xFF000000);

                break;
            case 32:
                if (arg != 0) {
                    GameState.showHud();
                    break;
                }
                GameState.hideHud();
                break;
            case 33: {
                // Opens menu 302 plus the low byte with the remaining bits as the scale percent,
                // records this context as the menu's pending script, and suspends.
                int scale = arg >> 8;
                int menu = arg & 0xFF;

                MenuController.scalePercent = scale;
                MenuController.fromShopHub = false;
                InputHandler.navigateTo(302 + menu);
                MenuController.purchased = false;
                MenuController.pendingMenu = this;

                this.waitUntil = -1;
                return 2;
            }
            case 34: {
                // Argument layout: 5-bit x, 5-bit y, 3-bit tint, then the state in the remaining
                // bits. A state of 257 or more is stored as state-257 together with 0x400000, the
                // form case 18's filter decodes.
                int tileX = arg & 0x1F;
                int rest;
                int tileY = (rest = arg >> 5) & 0x1F;
                int high;
                byte tint = (byte) ((high = rest >> 5) & 0x7);
                int state;
                if ((state = high >> 3) >= 257) {
                    state = (state - 257) | 4194304;
                }
                for (EnemyManager entity = Board.entitiesAt(tileX << 6, tileY << 6); entity != null; entity = entity.next) {
                    // Entities of kind 1 or 2, or with 0x2000000 set, are left alone. For the rest
                    // the object index comes from the entity's low 16 flag bits minus 1, and its
                    // low 12 flag bits are replaced while 0x80000 is set.
                    if ((entity.def.kind != 1) &&
                            ((entity.flags & 0x2000000) == 0) &&
                            (entity.def.kind != 2)) {
                        int obj = (entity.flags & 0xFFFF) - 1;
                        Profile.objectFlags[obj] = (Profile.objectFlags[obj] & ~0xFFF | state | tint << 8 | 0x80000);

                        entity.flags |= 4194304;
                    }
                }
                MainCanvas.invalidate();

                break;
            }
            case 35:
                if (!Board.skipping) {
                    // Light size comes from bits 24..28, and the light is placed one direction
                    // step ahead of the camera. The bytes are rearranged into ARGB: the low byte
                    // becomes red, the second byte green, the third blue.
                    Board.showLight(arg >> 24 & 0x1F, MainCanvas.posX + MainCanvas.dirX, MainCanvas.posY + MainCanvas.dirY,
                            0xFF000000 | (arg & 0xFF) << 16 | (arg >> 8 & 0xFF) << 8 | arg >> 16 & 0xFF);
                }
                break;
            case 37:
                // A timed wait always suspends; tickWait resumes the script once waitUntil is
                // reached. A flagged frame also shifts the line start time, mirrors the wait to
                // the canvas outside state 17, and leaves states 5 and 3.
                this.waitUntil = (App.elapsedMillis() + arg);
                if ((this.stack[(24 + frame)] & 0x1) != 0) {

                    Board.lineStartTime += arg;
                    if (MainCanvas.state != 17) {
                        MainCanvas.waitUntil = this.waitUntil;
                    }
                    if (MainCanvas.state == 5) {
                        MainCanvas.setState(3);
                    }
                    if (MainCanvas.state == 3) {
                        MainCanvas.setPopup(null, null);
                    }
                }
                return 2;
            case 38: {
                // Argument layout: two 4-bit selectors, then a range byte whose bit 0 picks an
                // at-least bound and whose other bits give the bound. Range 9 gives 4..9999999,
                // range 8 gives 0..4. Failing the check shows the text and aborts.
                int first = arg & 0xF;
                int second = arg >> 4 & 0xF;
                int range = arg >> 8 & 0xFF;
                short textId = (short) (arg >> 16 & 0xFFFF);
                int atLeast = (range & 0x1) != 0 ? 1 : 0;
                int bound = range >> 1;

                int min;
                int max;
                if (atLeast != 0) {
                    min = bound;
                    max = 9999999;
                } else {
                    min = 0;
                    max = bound;
                }
                if (!GameState.checkCondition(first, second, min, max)) {
                    StringBuffer text = MainCanvas.display;
                    text.setLength(0);
                    MainCanvas.loadText(MainCanvas.textBank, textId, text);
                    if (text.length() > 0) {

                        MainCanvas.showMessage(null, text, 5, 0);
                    }
                    return 3;
                }
                break;
            }
            case 40:
            case 87:
                // Both opcodes queue the value and suspend with waitUntil -1; opcode 40 also opens
                // dialog 18 from bank 0 and shows popup 6.
                GameState.pushQueue((short) arg);
                if (opcode == 40) {
                    MainCanvas.openDialog(this, (short) 0, (short) 18, 3, 1, true);

                    GameState.showPopup((short) 6, false);
                }
                this.waitUntil = -1;

                return 2;
            case 41:
                // Marks the game as won, clears skipping and pausing, switches to state 13 and
                // aborts the rest of the frame.
                GameState.winFlag = true;

                MainCanvas.gameFinished = true;

                Board.skipping = false;
                Board.pauseUntil = 0;
                Board.paused = false;

                MainCanvas.setState(13);
                return 3;
            case 42:
                if (!Board.skipping) {

                    GameStage.play(arg & 0xFF, 0);
                }
                break;
            case 44:
                if (!Board.skipping) {
                    HudImages.altStyle = ((arg & 0x80000000) != 0);
                    short iconId = (short) (arg & 0xFFFF);
                    if (iconId == 0) {
                        HudImages.clearLines();
                        HudImages.altStyle = false;
                    } else {
                        HudImages.addLineByIdPair(MainCanvas.textBank, iconId);
                    }
                }
                break;
            case 45: {
                int obj = arg;
                // An object without an entity shows error 15 and reports 0. Otherwise only a
                // kind-2 entity with none of the bits 0x1050000 set is woken.
                if (Profile.objectData[(Profile.objEntity + obj)] == -1) {
                    App.showErrorCode(15);
                    return 0;
                }
                EnemyManager entity;
                if (((entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]]).def.kind == 2) &&
                        ((entity.flags & 0x1050000) == 0)) {
                    entity.flags |= 2097152;
                    Board.wakeEntity(entity);
                }
                break;
            }
            case 46: {
                int which = arg & 0xFF;
                int value = arg >> 8 & 0xFF;
                // Selector 0 sets the first target; any other selector sets the second.
                if (which == 0) {
                    Profile.firstTarget = ((short) value);
                } else {

                    Profile.secondTarget = ((short) value);
                }
                MainCanvas.invalidate();

                break;
            }
            case 48:
            case 74: {
                // Argument layout: 7-bit duration in tenths of a second (duration = seconds*100),
                // 10-bit object, 5-bit target x, 5-bit target y, and the top 5 bits as height in
                // steps of 8 offset by -32. A top field of 4 gives height 0.
                int seconds = arg & 0x7F;
                int obj = arg >> 7 & 0x3FF;
                int tileX = arg >> 17 & 0x1F;
                int tileY = arg >> 22 & 0x1F;
                int z = -32 + ((arg >> 27 & 0x1F) << 3);
                PlayerController mover;
                // Without a mover the command reports 0.
                if ((mover = Board.createMover(this, obj)) == null) {
                    return 0;
                }

                mover.targetX = (32 + (tileX << 6));
                mover.targetY = (32 + (tileY << 6));
                short slot;
                if ((slot = Profile.objectData[(Profile.objEntity + obj)]) != -1) {

                    Board.entities[slot].flags |= 4194304;
                    // For an entity whose def code is 119, a height change sets 0x40000, and a
                    // target height of 0 is raised to 32.
                    if (Board.entities[slot].def.code == 119) {
                        if (Profile.objectData[(Profile.objZ + obj)] != z) {

                            Board.entities[slot].flags |= 262144;
                            if (z == 0) z = 32;
                        }
                    }
                }

                mover.targetZ = z;
                mover.startX = Profile.objectData[(Profile.objX + obj)];
                mover.startY = Profile.objectData[(Profile.objY + obj)];
                mover.startZ = Profile.objectData[(Profile.objZ + obj)];

                mover.startAngle = (mover.targetAngle = Profile.objectData[(Profile.objDir + obj)]);
                mover.startTime = App.currentTime;

                mover.duration = (seconds * 100);

                mover.distance = ((int) (MathUtil.sqrt((mover.targetX - mover.startX)
                        * (mover.targetX - mover.startX)
                        + (mover.targetY - mover.startY)
                        * (mover.targetY - mover.startY)
                        << 8) >> 8));

                mover.mode = (opcode == 74 ? 1 : 0);
                // A zero duration finishes the move at once. The command counts as done only when
                // bit 0 of finishMoverNow's result is set.
                if (seconds == 0) {

                    if ((Board.finishMoverNow(mover) & 0x1) != 0) {

                        MainCanvas.invalidate();

                        return 1;
                    }
                    return 0;
                }
                // Opcode 48 (mode 0) suspends until the move ends and blocks the board unless the
                // frame is flagged. Opcode 74 (mode 1) lets the script continue while the object
                // moves.
                if ((mover.mode & 0x1) == 0) {
                    if ((this.stack[(24 + frame)] & 0x1) == 0) {
                        Board.scriptBlocked = true;
                    }
                    return 2;
                }
                break;
            }
            case 50:
            case 51: {
                int need;
                boolean open;
                // At the tile (low byte, remaining bits), opcode 50 opens kind-14 entities of
                // subtype 2 and opcode 51 closes those of subtype 1.
                if (opcode == 50) {
                    need = 2;
                    open = true;
                } else {
                    need = 1;
                    open = false;
                }
                for (EnemyManager entity = Board.entitiesAt((arg & 0xFF) << 6, arg >> 8 << 6);
                     entity != null; entity = entity.next) {
                    if (entity.def.kind == 14) {
                        if (entity.def.subtype == need) {
                            Board.setOpen(entity, open, true);
                        }
                    }
                }
                MainCanvas.invalidate();

                break;
            }
            case 53:
                break;
            case 54: {
                int dialogIndex = arg & 0xFF;
                int line = arg >> 8 & 0xFF;
                if (line > 0) {
                    Board.dialogLine = (line - 1);

                    Board.dialog = Board.dialogs[dialogIndex];

                    int row = Board.dialog.start + Board.dialogLine;
                    Board.dialog.finished = false;
                    Board.dialog.bottomText = Board.dialogData[(64 + row)];
                    Board.dialog.topText = Board.dialogData[(128 + row)];
                    Board.dialog.lineTenths = Board.dialogData[(192 + row)];
                    Board.dialog.column4 = Board.dialogData[(256 + row)];
                    Board.dialog.script = this;

                    Board.lineStartTime = App.elapsedMillis();
                    // The canvas enters state 17 unless it is already in 2 or 17. The script
                    // suspends; an unflagged frame also blocks the board.
                    if ((MainCanvas.state != 2) && (MainCanvas.state != 17)) {
                        MainCanvas.setState(17);
                    }
                    if ((this.stack[(24 + frame)] & 0x1) == 0) {
                        Board.scriptBlocked = true;
                    }
                    return 2;
                }
                break;
            }
            case 60: {
                int obj = arg & 0xFFFF;
                EnemyManager entity = null;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]];
                }
                // Only a kind-3 entity takes the value; otherwise error 14 is shown and the
                // command still counts as done.
                if ((entity != null) && (entity.def.kind == 3)) {
                    entity.value = (arg >> 16 & 0xFF);
                } else {
                    App.showErrorCode(14);
                }
                MainCanvas.invalidate();

                break;
            }
            case 61:
                Board.skipping = false;
                if (arg != 0) {
                    Board.pauseUntil = Integer.MAX_VALUE;
                } else {
                    Board.pauseUntil = (App.elapsedMillis() + 1000);
                }
                Board.paused = true;
                break;
            case 62:
                Board.skipping = false;
                Board.pauseUntil = 0;
                Board.paused = false;
                MainCanvas.refreshObjects();
                MainCanvas.setState(3);
                break;
            case 63:
                Profile.switchOn = arg == 1;

                break;
            case 66: {
                StringBuffer text = MainCanvas.display;
                text.setLength(0);
                // Bit 31 clear addresses an object (bits 16..31); bit 31 set finds an entity at
                // tile (bits 16..20, bits 21..25).
                if ((arg & 0x80000000) == 0) {

                    short textId = (short) (arg & 0xFFFF);
                    short slot;
                    if ((slot = Profile.objectData[(Profile.objEntity + (arg >> 16 & 0xFFFF))]) != -1) {

                        // The text bank index is stored above bit 10 of the id, so the text id
                        // must fit in 10 bits to keep the two apart.
                        Board.entities[slot].textId = ((short) (textId | MainCanvas.bankIndex(MainCanvas.textBank) << 10));

                        // Kind-12 entities and kind-7 subtype-1 entities also get flag bits
                        // 0x440000.
                        if ((Board.entities[slot].def.kind == 12) || ((Board.entities[slot].def.kind == 7) && (Board.entities[slot].def.subtype == 1))) {

                            Board.entities[slot].flags |= 4456448;
                        }
                    } else {
                        App.showErrorCode(13);
                    }
                } else {
                    short textId = (short) (arg & 0xFFFF);
                    EnemyManager entity;
                    if ((entity = Board.findEntity((arg >> 16 & 0x1F) << 6, (arg >> 21 & 0x1F) << 6, -1)) != null) {
                        entity.textId = ((short) (textId | MainCanvas.bankIndex(MainCanvas.textBank) << 10));

                        if ((entity.def.kind == 12) || ((entity.def.kind == 7) && (entity.def.subtype == 1))) {

                            entity.flags |= 4456448;
                        }
                    }
                }
                break;
            }
            case 67: {
                // Argument layout: object in bits 21..30, field selector in bits 17..20, value in
                // the low 16 bits. Field 0 sets both maximum and current value; fields other than
                // 0, 2, 3 and 4 show error 12.
                int obj = arg >> 21 & 0x3FF;
                EnemyManager entity;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]];
                } else {
                    entity = null;
                }
                if ((entity != null) && (entity.ai != null)) {
                    int field = arg >> 17 & 0xF;
                    int value = arg & 0xFFFF;
                    switch (field) {
                        case 0:
                            entity.ai.stats.setMax(value);
                            entity.ai.stats.setValue(value);

                            break;
                        case 2:
                            entity.ai.stats.setAgility(value);

                            break;
                        case 3:
                            entity.ai.stats.setStrength(value);

                            break;
                        case 4:
                            entity.ai.stats.setArmor(value);

                            break;
                        default:
                            App.showErrorCode(12);
                            break;
                    }
                    entity.flags |= 4194304;
                } else {
                    App.showErrorCode(12);
                }
                break;
            }
            case 68: {
                int obj = arg & 0x3FF;
                EnemyManager entity;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]];
                } else {
                    entity = null;
                }
                if ((entity != null) && (entity.ai != null)) {
                    // Object in the low 10 bits, flag bits in 10..25, operation from bit 26 up: 1
                    // sets the bits, 2 clears them, any other value replaces all flags.
                    int bits = arg >> 10 & 0xFFFF;
                    int op = arg >> 26;
                    if (op == 1) {
                        entity.ai.flags |= bits;
                    } else if (op == 2) {
                        entity.ai.flags &= ~bits;
                    } else {
                        entity.ai.flags = ((short) bits);
                    }
                    // Whenever bit 0x100 is named, AI flag 8 follows it: cleared for operation 2,
                    // set otherwise.
                    if ((bits & 0x100) != 0) {
                        if (op == 2) {
                            entity.ai.flags &= ~8;
                        } else {
                            entity.ai.flags |= 8;
                        }
                    }
                    entity.flags |= 4194304;
                } else {
                    App.showErrorCode(11);
                }
                break;
            }
            case 69: {
                int obj = arg;
                EnemyManager entity;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]];
                } else {
                    entity = null;
                }
                if ((entity != null) && (entity.ai != null)) {
                    // Resets the AI, stops it if it is in mode 4, clears entity flag bit 26 and
                    // deselects the entity. An object without an AI entity is a silent no-op.
                    entity.ai.reset();
                    if (entity.ai.mode == 4) {
                        entity.ai.stop();
                    }
                    entity.flags &= 0xFBFFFFFF;
                    entity.deselect();
                }
                break;
            }
            case 70: {
                // Removes the object's entity, or shows error 9 if the object has none.
                int obj = arg & 0x3FF;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    Board.removeEntity(Board.entities[Profile.objectData[(Profile.objEntity + obj)]]);
                    MainCanvas.refreshObjects();
                } else {
                    App.showErrorCode(9);
                }
                break;
            }
            case 72:
                // Sets 0x800000 on the object's entity; the object is expected to have one.
                Board.entities[Profile.objectData[(Profile.objEntity + (arg & 0xFFFF))]].flags |= 8388608;
                break;
            case 73:
                GameState.addSlotValue(arg & 0xFF, arg >> 8 & 0xFF, -(arg >> 16), false);

                break;
            case 76:
                if (GameState.inCombat) {
                    GameState.runTurn(false, true, false);
                }
                break;
            case 77:
                Board.restart();
                break;
            case 79: {
                // Converts the object's entity to the def of kind 9 with the same subtype and
                // index, marks it with 0x1400000, sets tint nibble 8 on the object, then updates
                // or removes it by its flags and places it at the object's tile.
                int obj = arg & 0xFFFF;
                EnemyManager entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]];
                entity.flags |= 0x1400000;
                entity.def = EventFactory.get(9, entity.def.subtype, entity.def.index);
                entity.ai.flags |= 0x80;
                Profile.objectFlags[obj] = Profile.objectFlags[obj] & ~0x10F00 | 0x800;
                if ((entity.flags & 0x100000) != 0) {
                    Board.updateEntity(entity);
                }
                if ((entity.flags & 0x40000) != 0) {
                    Board.removeEntity(entity);
                }
                Board.moveEntity(entity, Profile.objectData[(Profile.objX + obj)] >> 6, Profile.objectData[(Profile.objY + obj)] >> 6);
                // On skill 4, converted entities with subtype below 11 also get AI flags 0x6000
                // and 0x10.
                if (Board.skill == 4 && entity.def.subtype < 11) {
                    entity.ai.aiFlags |= 0x6000;
                    entity.ai.aiFlags |= 0x10;
                }
                break;
            }
            case 80: {
                for (EnemyManager entity = Board.entitiesAt((arg & 0xFF) << 6, arg >> 8 << 6);
                     entity != null;
                     entity = entity.next) {
                    // Only the first kind-7 subtype-3 entity on the tile is handled: its object
                    // state byte becomes 0x9B, it is triggered and sound 3 plays.
                    if (entity.def.kind != 7) {
                        continue;
                    }
                    if (entity.def.subtype != 3) {
                        continue;
                    }
                    int obj = entity.objectIndex();

                    Profile.objectFlags[obj] = (Profile.objectFlags[obj] & ~0xFF | 0x9B);

                    entity.flags |= 4194304;

                    Board.updateEntity(entity);
                    entity.trigger();

                    GameStage.play(3, 0);

                    MainCanvas.invalidate();

                    break;
                }
                // The script suspends with waitUntil -1 whether or not a matching entity was
                // found.
                this.waitUntil = -1;

                return 2;
            }
            case 81: {
                // Argument layout: duration byte in tenths of a second, target angle byte, object
                // in the top 16 bits. The mover's start and target positions are the same, so only
                // the angle changes.
                int seconds = arg & 0xFF;
                int angle = arg >> 8 & 0xFF;
                int obj = arg >> 16 & 0xFFFF;
                short slot;
                if (((slot = Profile.objectData[(Profile.objEntity + obj)]) != -1) &&
                        (Board.entities[slot].ai != null)) {
                    Board.entities[slot].ai.flags |= 512;
                }
                PlayerController mover;
                if ((mover = Board.createMover(this, obj)) == null) {
                    return 0;
                }

                mover.targetX = Profile.objectData[(Profile.objX + obj)];
                mover.targetY = Profile.objectData[(Profile.objY + obj)];

                mover.targetZ = Profile.objectData[(Profile.objZ + obj)];
                mover.startX = Profile.objectData[(Profile.objX + obj)];
                mover.startY = Profile.objectData[(Profile.objY + obj)];
                mover.startZ = Profile.objectData[(Profile.objZ + obj)];

                mover.startAngle = Profile.objectData[(Profile.objDir + obj)];
                mover.targetAngle = angle;
                mover.startTime = App.currentTime;

                mover.duration = (seconds * 100);
                mover.mode = 0;
                // Unlike opcode 48, the board is blocked before the zero-duration check, so even
                // an instant turn on an unflagged frame leaves scriptBlocked set.
                if ((this.stack[(24 + frame)] & 0x1) == 0) {
                    Board.scriptBlocked = true;
                }
                if (seconds == 0) {

                    if ((Board.finishMoverNow(mover) & 0x1) != 0) {

                        return 1;
                    }
                    return 0;
                }
                return 2;
            }
            case 82:
                GameState.setQueueFlag(arg & 0xFFFF, arg >> 16 & 0xFF);
                break;
            case 83:
                // Argument 0 starts a quiz and argument 1 ends it; any other value does nothing.
                if (arg == 0) {
                    HudImages.showNotice((short) 184);
                    Board.quizActive = true;
                    break;
                }
                if (arg == 1) {
                    GameState.countUnits();
                    // The bonus is given once per stage: it needs equal enemy counts and no
                    // popupFlags bit for the current stage, and that bit is set afterwards.
                    if (GameState.enemyCounts[0] == GameState.enemyCounts[1] && 0 == (GameState.popupFlags & 1 << MainCanvas.stage - 1)) {
                        GameStage.play(0, 0);
                        // Subtraction binds tighter than >> here. Thresholds 100 and 40 give (100
                        // - 40) >> 4 = 3 points.
                        int points = GameState.levelThreshold(GameState.level) - GameState.levelThreshold(GameState.level - 1) >> 4;
                        StringBuffer buffer = MainCanvas.buffers[MainCanvas.bufferIndex];
                        // Alternates between the two canvas buffers so this text does not
                        // overwrite the previous buffer.
                        MainCanvas.bufferIndex = (MainCanvas.bufferIndex + 1) % 2;
                        buffer.setLength(0);
                        MainCanvas.beginAction();
                        MainCanvas.addArg(Profile.name);
                        MainCanvas.pushValue(points);
                        MainCanvas.loadText((short) 0, (short) 13, buffer);
                        MainCanvas.showText(buffer, 0);
                        GameState.addPoints(points);
                        GameState.popupFlags |= 1 << MainCanvas.stage - 1;
                    } else {
                        GameState.addPoints(5);
                    }
                    Board.quizActive = false;
                }
                break;
            case 84: {
                short textId = (short) (arg >> 16);
                // The cost is deducted from slot 4, and spent is the actual drop in gold, which
                // can be less than the cost. Sound, message and effect follow only when something
                // was spent.
                int cost = arg & 0xFFFF;
                int goldBefore = GameState.gold;
                GameState.addSlotValue(4, 0, -cost, false);
                int spent;
                if ((spent = goldBefore - GameState.gold) > 0) {
                    GameStage.play(2, 0);
                    if (textId >= 0) {
                        StringBuffer text = MainCanvas.display;
                        text.setLength(0);
                        MainCanvas.beginAction();
                        MainCanvas.pushValue(spent);
                        MainCanvas.loadText(MainCanvas.textBank, textId, text);
                        HudImages.pushMessageFlags(text, 3);
                    }
                    MainCanvas.playEffect(0, 2, 400);
                }
                break;
            }
            case 86: {
                // The object index is the argument shifted right with sign, so -1 arrives when the
                // top 16 bits are all set. That selects the player path: the high byte of the low
                // half is ammo to remove, and the low byte goes to hurtPlayer.
                int obj = arg >> 16;
                int amount = arg & 0xFFFF;
                if (obj == -1) {
                    int ammo = amount >> 8;
                    int time = amount & 0xFF;
                    GameState.showSelect(null, false);
                    GameState.changeAmmo(-ammo);
                    GameState.hurtPlayer(time, null);
                    break;
                }
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    EnemyManager entity;
                    // An entity without an AI is destroyed outright; one with an AI takes the
                    // damage and is destroyed once its current value reaches 0 or below.
                    if ((entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]]).ai == null) {
                        entity.destroy(false);
                        break;
                    }
                    entity.damage(amount);
                    if (entity.ai.stats.current <= 0) {
                        entity.destroy(false);
                        break;
                    }
                    break;
                }
                App.showErrorCode(8);
                break;
            }
            case 89: {
                int obj = arg & 0xFFFF;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    EnemyManager entity;
                    (entity = Board.entities[Profile.objectData[(Profile.objEntity + obj)]]).ai.stop();
                    entity.ai.mode = ((byte) (arg >> 16 & 0xFF));
                    entity.resetPose();

                    entity.ai.moveFlags &= ~8;
                    if (Board.selection != null) {

                        LevelLoader.resolveAttack(Board.selection, Board.selection.ai.target, 0, 0);
                    }
                } else {
                    App.showErrorCode(76);
                }
                break;
            }
            case 92:
                // Moves entity 1 to the center of tile (low byte, second byte), passing the third
                // byte plus one.
                Board.entities[1].moveTo((arg & 0xFF) * 64 + 32, (arg >> 8 & 0xFF) * 64 + 32, (arg >> 16 & 0xFF) + 1);
                break;
            case 98: {
                int obj = arg & 0xFFFF;
                int tint = arg >> 16 & 0xFF;
                if (Profile.objectData[(Profile.objEntity + obj)] != -1) {
                    // A tint of 255 clears the tint nibble and bit 0x80000; any other tint sets
                    // both.
                    if (tint == 255) {
                        Profile.objectFlags[obj] &= ~0x80F00;
                    } else {
                        Profile.objectFlags[obj] = (Profile.objectFlags[obj] & ~0xF00 | tint << 8 | 0x80000);
                    }
                }
                MainCanvas.invalidate();
                break;
            }
            case 100:
                if (!Board.skipping) {
                    int obj = arg & 0x3FF;
                    int size = arg >> 10 & 0xF;
                    // The colour is packed as 5-6-5: red bits 14..18 shifted left 3, green bits
                    // 19..24 shifted left 2, blue bits 25..29 shifted left 3. A red field of 31
                    // gives 248.
                    int color = 0xFF000000 | (arg >> 14 & 0x1F) << 3 << 16 | (arg >> 19 & 0x3F) << 2 << 8
                            | (arg >> 25 & 0x1F) << 3;
                    int dx = Profile.objectData[(Profile.objX + obj)] - MainCanvas.posX;
                    int dy = Profile.objectData[(Profile.objY + obj)] - MainCanvas.posY;

                    // The light is shown only when the object lies straight along one axis from
                    // the camera, in the direction it faces: exactly one of dx and dy must be
                    // nonzero, with a sign that agrees with dirX or dirY.
                    if (dx != 0 && dy != 0 || dx == 0 && dy == 0 || MainCanvas.dirX < 0 && dx >= 0 || MainCanvas.dirX > 0 && dx <= 0
                            || MainCanvas.dirY < 0 && dy >= 0 || MainCanvas.dirY > 0 && dy <= 0) {
                        break;
                    }
                    Board.showLight(size, Profile.objectData[(Profile.objX + obj)], Profile.objectData[(Profile.objY + obj)], color);
                }
                break;
            case 101:
                // Clears the selection, clears flag bit 26 on every kind-2 entity, and leaves
                // state 4 for state 3.
                while (Board.selection != null) {

                    Board.selection.deselect();
                }
                for (int index = 0; index < Board.entityCount; index++) {

                    EnemyManager entity;
                    if (((entity = Board.entities[index]).def != null) &&
                            (entity.def.kind == 2))
                        entity.flags &= 0xFBFFFFFF;
                }
                if (MainCanvas.state == 4) {
                    MainCanvas.setState(3);
                }
                break;
            case 103: {
                for (EnemyManager entity = Board.entitiesAt((arg & 0xFF) << 6, arg >> 8 << 6); entity != null;
                     entity = entity.next) {
                    // Only the first kind-7 subtype-6 entity on the tile is handled: index 1 sets
                    // its object's tint nibble to 1, any other index updates the entity, and then
                    // it is triggered.
                    if (entity.def.kind == 7) {
                        if (entity.def.subtype == 6) {

                            entity.flags |= 4194304;
                            if (entity.def.index == 1) {
                                int obj = (entity.flags & 0xFFFF) - 1;
                                Profile.objectFlags[obj] = (Profile.objectFlags[obj] & ~0xF00 | 0x100);
                            } else {
                                Board.updateEntity(entity);
                            }
                            entity.trigger();
                            MainCanvas.invalidate();

                            break;
                        }
                    }
                }
                this.waitUntil = -1;
                MainCanvas.centerView();
                return 2;
            }
            case 105:
                HudImages.showHud((short) 185, 3);

                break;
            case 107:
                Board.inputLocked = arg != 0;
                break;
            case 108:
                // Zeroes the active count, both 11-entry halves of statValues and all 14 slots.
                GameState.activeCount = 0;
                for (int stat = 0; stat < 11; stat++) {
                    GameState.statValues[(0 + stat)] = 0;
                    GameState.statValues[(11 + stat)] = 0;
                }
                for (int slot = 0; slot < 14; slot++) {
                    GameState.clearSlot(slot);
                }
                break;
            default:
                // Unknown opcodes show error 2 but still fall through to report 1, so step counts
                // them as handled.
                App.showErrorCode(2);
                break;
        }
        return 1;
    }

    /**
     * Pushes a frame with pc -1 (resume's increment makes it 0), the given trigger mask and flag 1
     * when flagged. At depth 8 it shows error 54 and pushes nothing.
     */
    private void push(int command, int mask, boolean flagged) {
        if (this.depth == 8) {
            App.showErrorCode(54);

            return;
        }
        this.stack[(16 + this.depth)] = -1;
        this.stack[(24 + this.depth)] = 0;
        if (flagged) {
            this.stack[(24 + this.depth)] |= 1;
        }
        this.stack[(0 + this.depth)] = command;
        this.stack[(8 + this.depth)] = mask;
        this.depth += 1;
    }

    /**
     * Advances and runs the top frame. On suspension it marks the frame with flag 2 and returns 2.
     * Otherwise it pops the frame, and if the new top is waiting (flag 2) and not inside a nested
     * trigger call (flag 4), clears its mark and continues it recursively, returning that outcome.
     * A parent suspended on a child at command 3 thus continues at command 4 when the child ends.
     */
    public final int resume() {
        // In preview with no frames there is nothing to run.
        if ((Board.previewMode) && (this.depth == 0)) return 0;
        this.stack[(16 + (this.depth - 1))] += 1;
        this.result = step(this.depth - 1);
        if (this.result == 2) {

            this.stack[(24 + (this.depth - 1))] |= 2;

            return 2;
        }
        this.depth -= 1;

        if ((this.depth > 0)
                && ((this.stack[(24 + (this.depth - 1))] & 0x2) != 0) && ((this.stack[(24 + (this.depth - 1))] & 0x4) == 0)) {

            this.stack[(24 + (this.depth - 1))] &= 0xFFFFFFFD;
            this.result = resume();
        }
        return this.result;
    }

    /**
     * Drops the top frame, then keeps dropping every frame below it that is waiting (flag 2) and
     * not inside a nested call. This unwinds a chain of suspended callers without running any of
     * them.
     */
    public final void pop() {
        if (this.depth > 0) {
            this.depth -= 1;
            while ((this.depth > 0)
                    && ((this.stack[(24 + (this.depth - 1))] & 0x2) != 0) && (0 == (this.stack[(24 + (this.depth - 1))] & 0x4)))

                this.depth -= 1;
        }
    }

    /**
     * Only depth is reset; the stack contents stay but are dead until push overwrites them.
     */
    public final void reset() {
        this.depth = 0;
        this.waitUntil = 0;
        this.result = 2;
    }

    public final void resetAll() {
        this.active = false;

        reset();
    }

    /**
     * Fires when a wait is set and now has reached it. The wait is cleared before resume, so a
     * command run by resume can set a new one. It returns whether the script was resumed.
     */
    public final boolean tickWait(int now) {
        if ((this.waitUntil != 0) && (now >= this.waitUntil)) {
            this.waitUntil = 0;
            resume();
            return true;
        }
        return false;
    }

    /**
     * Identity search over all of Board.scripts, returning -1 when this context is not there;
     * execute's mode-2 dialog scans only the first 20 entries.
     */
    public final int findSlot() {
        for (int i = 0; i < Board.scripts.length; i++) {
            if (this == Board.scripts[i]) {
                return i;
            }
        }
        return -1;
    }


}
