import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {

    private static byte[] spriteData;
    private static byte[] paletteData;
    private int[][] actionTable;
    private static int[] codeTable;
    private int[] palette = new int[256];
    private static Font[] fonts = new Font[2];
    private static int[] fontSizes = new int[2];
    private static int[] colorPair = new int[2];
    private static short[][] tileRows = new short[2][];
    private static byte[][] blobs;
    private int[] colorTable = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
    private int[] channelPans = new int[3];
    private static int flags;
    private static String titleText;
    private static String rightLabel;
    private static int frameCount;
    private int[] boardCells;
    private int mode;
    private int frameTick;
    private static byte[] cellFlags;
    private static int cursorX;
    private static int activeSlot;
    private static int cameraShakeX;
    private static int dirtyFlags;
    private static int cursorState;
    private static char[] charBuffer;
    private static int lastKey = -1;
    private static int colIndex = -1;
    private static byte currentKey = -1;
    private static int fontId;
    private static int frameCounter2;
    private static int dayIndex;
    private static int lastPending;
    private static int ammo;
    private static int coins;
    private static int[] colorTable2 = new int[76];
    private static byte[] animData;
    private static byte lastDirection2;
    private static int lineHeight;
    private static int audioIndex = -1;
    private static byte levelIndex;
    private static String[] helpText;
    private static int scrollOffset;
    private static int actionCode = -1;
    private static int[][] levelTable;
    private static byte currentItem;
    private static byte cursorIndex2;
    private static short[] cellCounts = new short[18];
    private static byte paletteIndex;
    private static byte savedIndex;
    private static boolean gameOverFlag;
    private static byte languageIndex;
    private static byte dialogState;
    private static boolean dialogOpen;
    private static String[][] levelScripts;
    private static String[] calendarRows;
    private static int colWidth;
    private static int questReward;
    private static int monthStep;
    private static char[] charTable;
    private static int caretPos;
    private static int[] jTable;
    private static byte autoAdvanceFlag;
    private static byte bonusValue;
    private static byte deltaY;
    private static byte alertLevel;
    private static Image background;
    private static String operatorUrl;
    private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private void drawHeader(Graphics graphics) {
        for (int pos = 0; pos < 176; pos += 8) {
            drawFrameAt(graphics, colorTable2[5], 0, pos, 182, 20);
        }
        // coins and ammo are used as frame indices into colorTable2. A negative value hides that
        // header label.
        if (titleText != null && coins >= 0) {
            drawFrameAt(graphics, colorTable2[coins], 0, 165, 201, 40);
        }
        if (rightLabel != null && ammo >= 0) {
            drawFrameAt(graphics, colorTable2[ammo], 0, 11, 201, 36);
        }
    }

    private void drawBanner(Graphics graphics, int left, int y, int width, boolean highlight, boolean fromRight) {
        int frameBase = 10 + (highlight ? 3 : 0);
        int pos = left;
        if (fromRight) {
            // Stretches the banner so its right end cap lands past the 176 px screen edge.
            width = 176 - left + 31 + 1;
        }
        drawFrameAt(graphics, colorTable2[frameBase], 0, pos, y, 20);
        pos += 25;
        for (; pos < left + width - 31; pos += 8) {
            drawFrameAt(graphics, colorTable2[frameBase + 1], 0, pos, y, 20);
        }
        // The right cap is drawn only while the fill has not already reached the screen edge.
        if (pos < 176) {
            drawFrameAt(graphics, colorTable2[frameBase + 2], 0, left + width - 31, y, 20);
        }
    }

    private void buildCalendar(int selected, int month, int year) {
        int adjYear = year;
        int monthNum = month + 1;
        int one = 1;
        int startDay;
        // A month outside 1..12 yields startDay -1. Every column of the first row is then filled,
        // so day 1 lands in column 0.
        if (monthNum >= 1 && monthNum <= 12) {
            // weekday of the first day of the month, counting January and February as months of the previous year
            int firstCol;
            if (monthNum == 1) {
                firstCol = 11;
                adjYear--;
            } else if (monthNum == 2) {
                firstCol = 12;
                adjYear--;
            } else {
                firstCol = monthNum - 2;
            }
            int century = adjYear / 100;
            int yearOfCentury = adjYear % 100;
            int weekday;
            // Zeller-style weekday of the first day. 2662 * (m << 10) - 205 >> 20 is a fixed-point
            // form of (13 * (m + 1)) / 5 - 1 taken over the shifted month. For example m = 1
            // (March) gives (2725888 - 205) >> 20 = 2. The day term is always 1, and a negative
            // remainder is lifted into 0..6.
            startDay = (weekday = (one + (2662 * (firstCol << 10) - 205 >> 20) - (century << 1)
                    + yearOfCentury + (yearOfCentury >> 2) + (century >> 2)) % 7) < 0 ? weekday + 7 : weekday;
        } else {
            startDay = -1;
        }
        int startCol = startDay;
        (calendarRows = new String[7])[0] = readString(53);
        int leapYear = year;
        int monthForDays = month + 1;
        // Gregorian leap rule, so 2000 is a leap year and 1900 is not. Only February takes the
        // extra day.
        int leap = (leapYear % 4 == 0 && (leapYear % 100 != 0 || leapYear % 400 == 0)) ? 1 : 0;
        // Days in the month, for example 29 for February in a leap year and 30 for April. A month
        // out of range gives -1, which leaves every row after the first as dashes.
        int lastDay = (monthForDays >= 1 && monthForDays <= 12)
                ? ((leap != 0 && monthForDays == 2) ? 29 : daysInMonth[monthForDays - 1]) : -1;
        int dayCounter = 0;
        // Six rows of seven cells cover any month. The worst case is 31 days starting in column 6,
        // which needs 1 + 4 * 7 + 2 cells, and the sixth row takes the last two.
        for (int row = 0; row < 6; row++) {
            // Each cell writes four chars. The row buffer is sized from the header string plus
            // one, so the header must be long enough to hold 28 chars or the writes overflow the
            // array.
            char[] cs = new char[calendarRows[0].length() + 1];
            int pos = 0;
            for (int col = 0; col < 7; col++) {
                if (row == 0) {
                    if (col >= startCol) {
                        // Records where the selected zero-based day falls. colWidth gets its
                        // column and questReward its row.
                        if (dayCounter == selected) {
                            colWidth = col;
                            questReward = row;
                        }
                        pos += writeTwoDigits(cs, pos, dayCounter + 1);
                        dayCounter++;
                    } else {
                        cs[pos++] = '-';
                        cs[pos++] = ' ';
                        cs[pos++] = ' ';
                        cs[pos++] = ' ';
                    }
                } else if (dayCounter >= lastDay) {
                    cs[pos++] = '-';
                    cs[pos++] = '-';
                    cs[pos++] = ' ';
                    cs[pos++] = ' ';
                } else {
                    if (dayCounter == selected) {
                        colWidth = col;
                        questReward = row;
                    }
                    pos += writeTwoDigits(cs, pos, dayCounter + 1);
                    dayCounter++;
                }
            }
            calendarRows[row + 1] = new String(cs);
        }
    }

    /**
     * Writes one calendar cell of exactly four chars, a left-aligned number padded with spaces.
     * For example 7 becomes "7   " and 23 becomes "23  ". It always returns 4 so callers can
     * advance pos by that amount. Values of 100 or more would produce a wrong first digit.
     */
    private static int writeTwoDigits(char[] cs, int pos, int value) {
        if (value < 10) {
            cs[pos++] = (char) (value + 48);
            cs[pos++] = ' ';
            cs[pos++] = ' ';
            cs[pos] = ' ';
        } else {
            cs[pos++] = (char) (48 + value / 10);
            cs[pos++] = (char) (48 + value % 10);
            cs[pos++] = ' ';
            cs[pos] = ' ';
        }
        return 4;
    }

    private void drawCalendar(Graphics graphics, int x, int y, int extra) {
        int rowY = y + 8;
        int digitWidth;
        // Width of the header minus one char, measured with the digit '0'. The rows are then
        // centred in the 144 px panel.
        int offsetX = (digitWidth = charWidth2(fontId, '0')) * (calendarRows[0].length() - 1);
        for (int row = 0; row < calendarRows.length; row++) {
            drawText(graphics, calendarRows[row], x + (144 - offsetX >> 1), rowY, 20, digitWidth);
            rowY += lineHeight;
            // A separator line follows the header row only, and it takes one extra pixel of
            // height.
            if (row == 0) {
                graphics.setColor(-8607252);
                graphics.drawLine(x + 6 + 4, rowY, x + 144 - 16, rowY);
                rowY++;
            }
        }
    }

    private void drawItemList(Graphics graphics, int x, int y, int spare1, int height, int spare2, boolean showAll) {
        // The height is raised to at least 38 so the 16 px of frame padding always leaves some
        // inner area.
        if (height < 38) {
            height = 38;
        }
        drawFrame(graphics, x, y, 144, height, 27);
        int innerH = height - 16;
        int pad = 0;
        if (levelScripts == null || levelScripts.length == 0) {
            graphics.setClip(0, 0, 176, 204);
            return;
        }
        // In full mode one line is counted per script. Otherwise one line is counted per entry of
        // the current script, skipping its first two entries, which matches the loop starting at
        // index 2.
        int listLen = (showAll ? levelScripts.length : levelScripts[currentItem].length - 2) * lineHeight;
        if (showAll) {
            // scrollOffset is kept in 8.8 fixed point, so the shift by 8 converts it to pixels.
            // The selected row is kept near the vertical middle once it passes half the inner
            // height.
            if (currentItem * lineHeight > (innerH >> 1)) {
                scrollOffset = (-(currentItem - (innerH / lineHeight >> 1)) * lineHeight) << 8;
            } else {
                scrollOffset = 0;
            }
        }
        // The offset is clamped to the range [innerH - listLen, 0] so the list never scrolls past
        // either end. If the list fits, the lower bound is positive, the offset ends up positive,
        // and scrollPx is then forced to 0.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        if (scrollOffset < (innerH - listLen) << 8) {
            scrollOffset = (innerH - listLen) << 8;
        }
        int scrollPx = scrollOffset >> 8;
        if (listLen > innerH) {
            drawScrollBar(graphics, x + 144 - 8 - 6, y + 8, innerH, -scrollPx, listLen, false);
        } else {
            scrollPx = 0;
        }
        int rowY = y + 8 + scrollPx;
        for (int index = showAll ? 0 : 2; index < (showAll ? levelScripts.length : levelScripts[currentItem].length); index++) {
            // Only rows within one line of the visible band are drawn. Rows further out are
            // skipped but still advance rowY.
            if (rowY >= y + 8 - lineHeight && rowY < y + 8 + height - 8 + lineHeight) {
                String label = showAll ? levelScripts[index][0] : levelScripts[currentItem][index];
                int bonusInset = 0;
                int textWidth = measureText(fontId, label);
                graphics.setClip(x, y + 8, showAll ? 122 : 128, innerH + 2);
                // The highlight bar and the shifted text are applied only to the selected entry in
                // full mode.
                if (!showAll || index != currentItem || levelScripts == null || levelScripts.length <= 0) {
                } else {
                    graphics.setClip(x, y + 8, 128, innerH + 2);
                    for (int px = x; px < x + 128 - 28; px += 8) {
                        drawFrameAt(graphics, colorTable2[17], 0, px, rowY, 20);
                    }
                    drawFrameAt(graphics, colorTable2[16], 0, x + 128 - 28, rowY, 20);
                    // The clip is narrowed to the row, so a label wider than the box can be offset
                    // left by bonusInset without drawing into the rows beside it.
                    bonusInset = computeBonus(showAll ? 122 : 128, textWidth + 8);
                    graphics.setClip(x, rowY, showAll ? 122 : 128, lineHeight);
                }
                drawText(graphics, label, x + 8 - bonusInset, rowY, 20, -1);
            }
            rowY += lineHeight;
        }
        // The full-screen clip is restored on both exit paths so later drawing is not cut off.
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Only the selected slot gets a wide 64 px tab. Every other slot is a 12 px stub. The trailing
     * bar is then drawn out to the 176 px screen edge. The return value is the fixed row height of
     * 17.
     */
    private int drawSlotRow(Graphics graphics, String label, int icon, int x, int y, int selected, int count) {
        for (int index = 0; index < count; index++) {
            if (index == selected) {
                int right = x + 64;
                drawFrameAt(graphics, colorTable2[10], 0, x, y, 20);
                x += 25;
                for (; x < right - 32; x += 8) {
                    drawFrameAt(graphics, colorTable2[11], 0, x, y, 20);
                }
                drawFrameAt(graphics, colorTable2[18], 0, right - 32, y, 20);
                if (icon != -1) {
                    drawFrameAt(graphics, colorTable2[icon], 0, right - 32, y + 15, 33);
                }
                if (label != null) {
                    drawText(graphics, label, right - 32, y + 7, 3, -1);
                }
                x = right - 6;
            } else {
                drawFrameAt(graphics, colorTable2[19], 0, x, y, 20);
                x += 12;
            }
        }
        drawFrameAt(graphics, colorTable2[10], 0, x, y, 20);
        x += 25;
        for (; x < 176; x += 8) {
            drawFrameAt(graphics, colorTable2[11], 0, x, y, 20);
        }
        return 17;
    }

    private void handleCommand(int command) {
        // The high 16 bits select the action and the low 16 bits carry its argument, for example a
        // screen id or a bit number. resetScreen receives only the low half.
        switch (command & 0xFF0000) {
            // Falls through into the screen-change cases after an optional clear, so argument 6
            // both clears the item and switches to screen 6.
            case 0x10000: {
                if ((command & 0xFFFF) == 6) {
                    clearCurrentItem();
                }
            }
            // fall through
            case 0xB0000:
            case 0x2B0000: {
                // Level 12 is the temporary level entered by 0x170000. Leaving it restores the
                // saved level and cursor.
                if (levelIndex == 12) {
                    levelIndex = paletteIndex;
                    cursorIndex2 = savedIndex;
                }
                dialogOpen = ((command & 0xFF0000) == 2818048);
                if (mode == 4) {
                    clearPending();
                }
                resetScreen(command & 0xFFFF, 256);
                if ((command & 0xFF0000) == 720896) {
                    // The top four bits of the command carry a frame tick value. The 0x00FF0000
                    // bits are masked off before the shift. An arithmetic shift makes a set top
                    // bit give a negative tick.
                    frameTick = (command & ~0xFFFFFF) >> 28;
                    break;
                }
                break;
            }
            case 0x20000: {
                if (mode == 10) {
                    if (cellFlags != null) {
                        // Clears the top bit of the cell flag byte and keeps the 7-bit kind. Kind
                        // 22 picks screen 15 instead of 14.
                        cellFlags[currentItem] = (byte) (cellFlags[currentItem] & 0xFFFFFF7F);
                        if ((cellFlags[currentItem] & 127) == 22) {
                            resetScreen(15, 256);
                            break;
                        } else {
                            resetScreen(14, 256);
                            break;
                        }
                    }
                    break;
                } else {
                    // The default command is read from the item record for the current frame tick,
                    // at offset 3, and is dispatched recursively.
                    int defCmd = boardCells[itemOffset(frameTick) + 3];
                    handleCommand(defCmd);
                    break;
                }
            }
            case 0x30000: {
                restoreCursor();
                break;
            }
            case 0x40000: {
                clearPending();
                destroy();
                break;
            }
            case 0x50000: {
                // XOR toggles the bit named by the argument. Bit 0 also clears the current item.
                dirtyFlags ^= (1 << (command & 0xFFFF));
                if ((command & 0xFFFF) == 0) {
                    clearCurrentItem();
                    break;
                }
                break;
            }
            case 0x60000: {
                dirtyFlags |= (1 << (command & 0xFFFF));
                dayIndex = 0;
                frameCounter2 = 0;
                applyLabels(null, null);
                setFlags((alertLevel == 3 ? 3 : 4) | 0x10000000);
                break;
            }
            case 0x70000: {
                dirtyFlags &= ~(1 << (command & 0xFFFF));
                dayIndex = 0;
                frameCounter2 = 0;
                applyLabels(null, null);
                setFlags((alertLevel == 3 ? 3 : 4) | 0x10000000);
                break;
            }
            case 0x80000: {
                setFlags(268435471);
                break;
            }
            case 0x90000: {
                boolean ok = false;
                if (operatorUrl != null) {
                    ok = openPlatformUrl(operatorUrl);
                }
                if (ok) {
                    if (alertLevel == 1) {
                        destroy();
                        break;
                    } else {
                        resetScreen(6, 256);
                    }
                } else {
                    // If the URL cannot be opened, the entry at offset 3 of item 2 in table 20 is
                    // rewritten to command 0x10006 before the flag change.
                    actionTable[20][indexOfItem(20, 2) + 3] = 65542;
                    setFlags(268435459);
                    break;
                }
                break;
            }
            case 0xA0000: {
                dayIndex = 0;
                setFlags(268435460);
                background = null;
                break;
            }
            case 0xC0000: {
                setFlags((command & 0xFFFF) | 0x10000000);
                break;
            }
            case 0xD0000: {
                loadSpriteFrames(command & 0xFFFF);
                if (languageIndex == -1) {
                    resetScreen(1, 256);
                } else {
                    restoreCursor();
                }
                languageIndex = (byte) (command & 0xFFFF);
                initDate();
                loadOperatorConfig();
                break;
            }
            case 0xF0000: {
                // toggles bit 8 of cursorState, keeping the low byte
                cursorState = (cursorState & 0xFFFF00FF) + (((cursorState & 0xFF00) + ((dialogState < 0 ? 255 : 1) << 8)) % 512);
                // jTable holds two entries per slot. Index (slot * 2 + bit8) picks one, so six
                // slots need 12 entries.
                audioIndex = jTable[((cursorState & 0xFF) << 1) + ((cursorState >> 8) & 1)];
                break;
            }
            case 0x100000: {
                int slot;
                // Wraps the slot within 0..5. Stepping below 0 gives 5 and stepping past 5 gives 0
                // through % 6.
                if ((slot = (cursorState & 0xFF) + dialogState) < 0) {
                    slot = 5;
                }
                cursorState = (cursorState & 0xFFFFFF00) + (slot % 6);
                audioIndex = jTable[((cursorState & 0xFF) << 1) + ((cursorState >> 8) & 1)];
                break;
            }
            case 0x120000: {
                if (charBuffer[0] != ' ') {
                    // Bit 31 marks that a name has been entered. 0x150000 tests it and 0x2E0000
                    // clears it.
                    cursorState |= 0x80000000;
                    resetScreen(23, 256);
                    break;
                }
                break;
            }
            case 0x130000: {
                for (int idx = 0; idx < 6; idx++) {
                    // Releases both frames of all six slots before the table is dropped.
                    releaseFrame(jTable[idx << 1]);
                    releaseFrame(jTable[(idx << 1) + 1]);
                }
                jTable = null;
                setFlags(268435469);
                break;
            }
            case 0x140000: {
                autoAdvanceFlag = 0;
                // fall through
            }
            case 0x200000: {
                scrollOffset = 0;
                GameScreen screen = this;
                actionCode = -1;
                screen.clearCurrentItem();
                // Kinds 19 through 22 in the first two cells lose their top-bit mark on reset.
                if (cellFlags != null && cellFlags.length >= 1 && ((cellFlags[0] & 127) == 19 || (cellFlags[0] & 127) == 20 || (cellFlags[0] & 127) == 21 || (cellFlags[0] & 127) == 22)) {
                    cellFlags[0] = (byte) (cellFlags[0] & 0xFFFFFF7F);
                }
                if (cellFlags != null && cellFlags.length >= 2 && ((cellFlags[1] & 127) == 19 || (cellFlags[1] & 127) == 20 || (cellFlags[1] & 127) == 21 || (cellFlags[1] & 127) == 22)) {
                    cellFlags[1] = (byte) (cellFlags[1] & 0xFFFFFF7F);
                }
                loadTheme();
                copyThemeKeys();
                screen.setFlags(268435462);
                break;
            }
            case 0x150000: {
                if ((cursorState & 0x80000000) == 0) {
                    resetScreen(22, 256);
                    break;
                } else {
                    resetScreen(10, 256);
                    break;
                }
            }
            case 0x160000: {
                scrollOffset = 0;
                if (actionCode == -1) {
                    autoAdvanceFlag = 1;
                }
                helpText = null;
                if (levelIndex == 0) {
                    startSequence();
                }
                if (actionCode == -1) {
                    cellCounts[cursorIndex2] = 0;
                }
                setFlags(268435462);
                break;
            }
            case 0x170000: {
                paletteIndex = levelIndex;
                savedIndex = cursorIndex2;
                levelIndex = 12;
                cursorIndex2 = 0;
                actionCode = command & 0xFFFF;
                clearCurrentItem();
                loadTheme();
                copyThemeKeys();
                setFlags(268435462);
                break;
            }
            case 0x190000: {
                if (levelIndex > 0) {
                    resetScreen(18, 256);
                    break;
                } else {
                    resetScreen(17, 256);
                    break;
                }
            }
            case 0x1A0000: {
                scrollOffset = 0;
                // Steps through 0..8 skipping 7, wrapping at both ends. The same applies to
                // 0x1B0000.
                if (++monthStep == 7) {
                    ++monthStep;
                }
                if (monthStep >= 9) {
                    monthStep = 0;
                }
                layoutItems();
                break;
            }
            case 0x1B0000: {
                scrollOffset = 0;
                if (--monthStep == 7) {
                    --monthStep;
                }
                if (monthStep < 0) {
                    monthStep = 8;
                }
                layoutItems();
                break;
            }
            case 0x1C0000: {
                if (cursorIndex2 == 0) {
                    autoAdvanceFlag = 0;
                    resetScreen(10, 256);
                    break;
                } else {
                    setFlags(268435470);
                    break;
                }
            }
            case 0x1D0000: {
                if (actionCode >= 0) {
                    resetScreen(7, 256);
                    break;
                } else if (gameOverFlag) {
                    resetScreen(8, 256);
                    break;
                } else {
                    resetScreen(26, 256);
                    break;
                }
            }
            case 0x1E0000: {
                // Scripts store item ids as 1-based, so subtract one before indexing animData.
                byte cost = animData[levelTable[levelIndex][cursorIndex2 + 2] - 1];
                cellCounts[cursorIndex2] = (short) (cost + bonusValue);
                setLabelsFromIds(15, 15);
                processState(6);
                setFlags(12);
                break;
            }
            case 0x1F0000: {
                // spreads the total evenly, the remainder goes to the last entry
                int count = levelTable[levelIndex][1];
                int sum = 0;
                for (int k = 0; k < count; k++) {
                    sum += animData[levelTable[levelIndex][k + 2] - 1];
                }
                // Integer division, with the remainder added to the last slot so the total is
                // kept. For example a sum of 10 with deltaY 1 across 3 slots gives 3, 3, 5. A
                // count of 0 would throw on division.
                int avg = (sum + deltaY) / count;
                int assigned = 0;
                for (int j = 0; j < count; j++) {
                    cellCounts[j] = (short) avg;
                    assigned += avg;
                }
                cellCounts[count - 1] += sum + deltaY - assigned;
                cursorIndex2 = (byte) (count - 1);
                setLabelsFromIds(15, 15);
                processState(6);
                setFlags(12);
                break;
            }
            case 0x210000: {
                levelIndex = currentKey = currentItem;
                resetScreen(14, 256);
                break;
            }
            case 0x220000: {
                if (levelIndex > 0) {
                    paletteIndex = levelIndex;
                    savedIndex = cursorIndex2;
                    gameOverFlag = true;
                    levelIndex = 0;
                    cursorIndex2 = 0;
                    actionCode = -1;
                    clearCurrentItem();
                    copyThemeKeys();
                    setFlags(268435462);
                    break;
                } else {
                    resetScreen(16, 256);
                    break;
                }
            }
            case 0x280000: {
                break;
            }
            case 0x290000: {
                scrollOffset = 0;
                if (++monthStep >= 2) {
                    monthStep = 0;
                }
                layoutItems();
                break;
            }
            case 0x2A0000: {
                scrollOffset = 0;
                if (--monthStep < 0) {
                    monthStep = 1;
                }
                layoutItems();
                break;
            }
            case 0x2C0000: {
                break;
            }
            case 0x2D0000: {
                gameOverFlag = false;
                levelIndex = paletteIndex;
                cursorIndex2 = savedIndex;
                resetState();
                // Re-dispatches 0x400B0006, which is the 0xB0000 case with argument 6. The top
                // bits set the frame tick to 4.
                handleCommand(1074462726);
                break;
            }
            case 0x2E0000: {
                cursorState &= 0x7FFFFFFF;
                resetScreen(21, 256);
                break;
            }
            default: {
            }
        }
    }

    /**
     * caretStep moves the caret, and only a step of 0 changes the char under it. rotation moves
     * through charTable, wrapping at both ends.
     */
    private void rotateLetter(int caretStep, int rotation) {
        char current = charBuffer[caretPos];
        int idx = 0;
        int found;
        while (true) {
            if (idx >= charTable.length) {
                found = -1;
                break;
            }
            if (charTable[idx] == current) {
                found = idx;
                break;
            }
            idx++;
        }
        int currentIndex = found;
        int filled;
        // filled counts the chars before the first space, which is the length of the entered text.
        for (filled = 0; filled < charBuffer.length && charBuffer[filled] != ' '; filled++) {
        }
        if ((caretPos += caretStep) < 0) {
            caretPos = 0;
        }
        // The caret cannot move past the end of the text or onto the last buffer slot. Position 0
        // is always allowed.
        if (caretPos > 0 && (filled == 0 || caretPos > filled || caretPos == charBuffer.length)) {
            caretPos -= caretStep;
        }
        int next;
        if ((next = currentIndex + rotation) < 0) {
            next = charTable.length - 1;
        }
        if (next >= charTable.length) {
            next = 0;
        }
        // Index 0 of charTable is skipped except at the last filled char, so the text cannot be
        // broken in the middle. A second wrap then follows.
        if (next == 0 && filled > 0 && caretPos != filled - 1) {
            next += rotation;
        }
        if (next < 0) {
            next = charTable.length - 1;
        }
        if (next >= charTable.length) {
            next = 0;
        }
        if (caretStep == 0) {
            charBuffer[caretPos] = charTable[next];
        }
        // The right-hand label is shown only once the first char is not a space.
        if (charBuffer[0] == ' ') {
            applyLabels(titleText, null);
            return;
        }
        applyLabels(titleText, readString(14));
    }

    private int findScriptOffset(boolean flag) {
        // records are variable-length; the low byte of each header holds its length
        for (int i = 3; i < boardCells.length; i += (boardCells[i] & 255)) {
            // Matches record type 4, held in the top byte, whose next word equals the flag as 1 or
            // 0. Returns -1 if there is none.
            if ((boardCells[i] & ~0xFFFFFF) == 67108864 && boardCells[i + 1] == (flag ? 1 : 0)) {
                return i;
            }
        }
        return -1;
    }
}
