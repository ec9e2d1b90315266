import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {
    public static final int RES_DLGTABLE = 70;
    public static final int RES_INFO = 74;
    public static final int RES_ALERT_FIRST = 85;
    public static final int RES_STATUS_FIRST = 91;
    public static final int MODE_TUTORIAL = 3;
    public static final int TUTORIAL_VALUE = 193;
    public static final int MODE_GAME_OVER = 15;

    private static byte[] spriteData;
    private static byte[] paletteData;
    private int[][] actionTable;
    private static int[] offsetTable;
    private boolean[] pressedKeys = new boolean[128];
    private static int[] levelFlags = new int[2];
    private static short[][] shortTables = new short[2][];
    private static byte[][] blobs;
    private static long lastSwitchTime;
    private int[] placeState = new int[3];
    public AppHost midlet;
    private static int hoverMode;
    private static int placeSpriteId;
    private static int selectedSlot;
    private static int pauseFlags = 1;
    private static String titleText;
    private static Thread gameThread;
    private static long lastUpdate;
    private int[] boardCells;
    private int mode;
    private int cursorPosition;
    private static byte[] cellFlags;
    private static char[] charBuffer;
    private static int storedIndex = -1;
    private static int storedValue = -1;
    private static byte currentKey = -1;
    private static int fontId;
    private static int animTicks;
    private static int dayIndex;
    private static int frameCounter2;
    private static int tickCount;
    private static int[] valueTable = new int[76];
    private static byte[] attackStats = new byte[2];
    private static byte[] bonusB = new byte[2];
    private static short[][] shortGrid;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int lastTouchX = -1;
    private static byte levelIndex;
    private static byte[] keyStates = new byte[8];
    private static int scrollOffset;
    private static int actionCode = -1;
    private static int[][] levelTable;
    private static int[][] levelTable2;
    private static byte currentItem;
    private static byte cursorIndex2;
    private static byte[] colorKeys2 = new byte[4];
    private static boolean gameOverFlag;
    private static int[] scoreCounters = new int[33];
    private static String[][] dialogLines = new String[16][];
    private static int[][] dialogPositions;
    private static int dialogTimer;
    private static byte[] dialogBytes;
    private static byte[] dialogTextBytes;
    private static int[] dialogIds;
    private static int[] colorKeys;
    private static int dialogX;
    private static int dialogY;
    private static int dialogColor;
    private static String[] hintLines;
    private static int dialogIndex = -1;
    private static boolean dialogOpen;
    private static byte dialogFlag;
    private static String[][] levelScripts;
    private static String dateText;
    private static int colorRed;
    private static int colorGreen;
    private static int colorBlue;
    private static int monthStep;
    private static byte autoAdvanceFlag;
    private static byte alertLevel;
    private static Image background;
    private static String[] footerLines;
    private static String[] headerLines;
    private static String jumpLabel;

    /**
     * Returns the text resource res as an encoded byte record with every "%n%" placeholder listed
     * for it in dialogPositions filled in. The special id -1000 yields jumpLabel directly and
     * bypasses the tables.
     */
    private byte[] decodeText(int res) {
        int start = 0;
        int type = 0;
        if (res == -1000) {
            return encodeString(jumpLabel);
        }
        byte[] data = blobs[res];
        // Level-dependent lookups use row 12 while a current key is set, otherwise the level
        // index.
        byte cond = currentKey != -1 ? (byte) 12 : levelIndex;
        // keep substituting placeholders until no further table row refers to this text
        while (type != -1) {
            type = -1;
            String replacement = null;
            if (dialogPositions != null) {
                l:
                for (; start < 18; start++) {
                    for (int j = 0; j < dialogPositions[start].length; j++) {
                        if (dialogPositions[start][j] == res) {
                            // Post-increment records the matching row as the type and moves the
                            // scan past it for the next pass.
                            type = start++;
                            break l;
                        }
                    }
                }
            }
            if (type != -1) {
                String findMessage = "%" + type + "%";
                // Types without a case leave replacement null, so the text is kept unchanged for
                // that row.
                switch (type) {
                    case 0:
                        replacement = currentTitle();
                        break;
                    case 1:
                        replacement = "" + (levelIndex + 1);
                        break;
                    case 2: {
                        int remain = 0;
                        if (cellFlags != null) {
                            for (int i = 0; i < cellFlags.length; i++) {
                                if ((cellFlags[i] & 0x80) == 0x80) {
                                    remain++;
                                }
                            }
                        }
                        replacement = "" + remain;
                        break;
                    }
                    case 3:
                        replacement = readString(dialogTimer);
                        break;
                    case 5:
                        replacement = "" + (dialogX + 1);
                        break;
                    case 6:
                        replacement = readString(RES_ALERT_FIRST + levelTable2[cond][1]);
                        break;
                    case 7:
                        replacement = readString(RES_STATUS_FIRST + levelTable2[cond][0]);
                        break;
                    case 8:
                        replacement = "" + levelTable[levelIndex][2 + cursorIndex2];
                        break;
                    case 15:
                        replacement = dateText;
                        break;
                    case 16:
                        replacement = readString(247 + levelIndex);
                        break;
                    case 17: {
                        String jumpMessage = readString(270 + levelIndex);
                        // Values 2 and 4 in column 0 pick the first of the two strings at 191/192;
                        // any other value picks 192.
                        int male = levelTable[levelIndex][0] != 2 && levelTable[levelIndex][0] != 4 ? 0 : 1;
                        replacement = readString(190) + readString(191 + (male != 0 ? 0 : 1)) + "\n\n" + jumpMessage;
                        break;
                    }
                    default:
                        break;
                }
                if (findMessage != null && replacement != null) {
                    byte[] formatted = encodeString(replacement);

                    // unpack the original text: header, characters and mark positions
                    short srcLen = readShort(data, 1);
                    short srcMarks = (data[0] & 4) != 0 ? readShort(data, 3) : (short) 0;
                    int srcPos = srcMarks != 0 ? 5 : 3;
                    int srcWidth = data[0] & 3;
                    char[] srcChars = new char[srcLen];
                    if (srcWidth == 1) {
                        for (int k = 0; k < srcLen; k++) {
                            srcChars[k] = (char) (data[srcPos + k] & 0xff);
                        }
                    } else {
                        for (int k = 0; k < srcLen; k++) {
                            srcChars[k] = (char) readShort(data, srcPos + (k << 1));
                        }
                    }
                    int[] srcMarkPos = null;
                    if (srcMarks != 0) {
                        srcMarkPos = new int[srcMarks];
                        // Mark positions take one byte each while the text is shorter than 256
                        // characters, and two bytes otherwise.
                        if (srcLen < 256) {
                            for (int k = 0; k < srcMarks; k++) {
                                srcMarkPos[k] = data[srcPos + srcWidth * srcLen + k] & 0xff;
                            }
                        } else {
                            for (int k = 0; k < srcMarks; k++) {
                                srcMarkPos[k] = readShort(data, srcPos + srcWidth * srcLen + (k << 1));
                            }
                        }
                    }

                    // unpack the replacement text the same way
                    short repLen = readShort(formatted, 1);
                    short repMarks = (formatted[0] & 4) != 0 ? readShort(formatted, 3) : (short) 0;
                    int repPos = repMarks != 0 ? 5 : 3;
                    int repWidth = formatted[0] & 3;
                    char[] repChars = new char[repLen];
                    if (repWidth == 1) {
                        for (int k = 0; k < repLen; k++) {
                            repChars[k] = (char) (formatted[repPos + k] & 0xff);
                        }
                    } else {
                        for (int k = 0; k < repLen; k++) {
                            repChars[k] = (char) readShort(formatted, repPos + (k << 1));
                        }
                    }
                    int[] repMarkPos = null;
                    if (repMarks != 0) {
                        repMarkPos = new int[repMarks];
                        if (repLen < 256) {
                            for (int k = 0; k < repMarks; k++) {
                                repMarkPos[k] = formatted[repPos + repWidth * repLen + k] & 0xff;
                            }
                        } else {
                            for (int k = 0; k < repMarks; k++) {
                                repMarkPos[k] = readShort(formatted, repPos + repWidth * repLen + (k << 1));
                            }
                        }
                    }

                    // find the last occurrence of the placeholder
                    char[] pattern = findMessage.toCharArray();
                    int length = pattern.length;
                    int index = -1;
                    // Keeps scanning after a hit so that index ends on the last match. If the
                    // placeholder is longer than the text, the loop never runs and the text stays
                    // unchanged.
                    for (int k = 0; k < srcLen - length + 1; k++) {
                        int n;
                        for (n = 0; n < length && srcChars[k + n] == pattern[n]; n++) {}
                        if (n == length) {
                            index = k;
                        }
                    }

                    byte[] result;
                    if (index != -1) {
                        // Example: a 20-character text with a 3-character "%1%" replaced by "12"
                        // gives 20 - 3 + 2 = 19 characters.
                        int newLen = srcLen - length + repLen;
                        int newMarks = srcMarks + repMarks;
                        // The output is always written with two-byte characters (width 2), so its
                        // size is 3 header bytes, plus 2 for the mark count, plus 2 per character,
                        // plus 1 or 2 per mark.
                        byte[] nd = new byte[3 + (newMarks == 0 ? 0 : 2) + (newLen << 1)
                                + (newMarks << (newLen < 256 ? 0 : 1))];
                        nd[0] = (byte) (2 | (newMarks == 0 ? 0 : 4));
                        nd[1] = (byte) (newLen >> 8);
                        nd[2] = (byte) newLen;
                        int ptr = 3;
                        if (newMarks != 0) {
                            nd[ptr++] = (byte) (newMarks >> 8);
                            nd[ptr++] = (byte) newMarks;
                        }
                        // head
                        for (int k = 0; k < index; k++) {
                            char c = srcChars[k];
                            nd[ptr++] = (byte) (c >> 8);
                            nd[ptr++] = (byte) c;
                        }
                        for (int k = 0; k < repLen; k++) {
                            char c = repChars[k];
                            nd[ptr++] = (byte) (c >> 8);
                            nd[ptr++] = (byte) c;
                        }
                        for (int k = index + length; k < srcLen; k++) {
                            char c = srcChars[k];
                            nd[ptr++] = (byte) (c >> 8);
                            nd[ptr++] = (byte) c;
                        }
                        // merge the mark tables, shifting the marks that follow the inserted text
                        if (newMarks != 0) {
                            boolean inserted = false;
                            // Runs one step past the last source mark so the replacement marks are
                            // still written when all source marks come before the placeholder.
                            for (int k = 0; k <= srcMarks; k++) {
                                // The replacement marks go in at the first source mark at or after
                                // the placeholder, offset by its start. This keeps the merged list
                                // in ascending order.
                                if (!inserted && (k == srcMarks || index <= srcMarkPos[k])) {
                                    for (int q = 0; q < repMarks; q++) {
                                        int pos = repMarkPos[q] + index;
                                        if (newLen < 256) {
                                            nd[ptr++] = (byte) pos;
                                        } else {
                                            nd[ptr++] = (byte) (pos >> 8);
                                            nd[ptr++] = (byte) pos;
                                        }
                                    }
                                    inserted = true;
                                }
                                if (k != srcMarks) {
                                    int pos = srcMarkPos[k];
                                    if (inserted) {
                                        // Source marks after the insertion shift by the change in
                                        // length. Example: replacing 3 characters with 2 shifts
                                        // them back by 1.
                                        pos += repLen - length;
                                    }
                                    if (newLen < 256) {
                                        nd[ptr++] = (byte) pos;
                                    } else {
                                        nd[ptr++] = (byte) (pos >> 8);
                                        nd[ptr++] = (byte) pos;
                                    }
                                }
                            }
                        }
                        result = nd;
                    } else {
                        result = data;
                    }
                    data = result;
                }
            }
        }
        return data;
    }

    private int countItems() {
        int cnt = 0;
        // Each entry's low byte holds its own length, so the walk steps from entry to entry
        // starting after the three-word header. A zero length would never end this loop.
        for (int i = 3; i < boardCells.length; i += boardCells[i] & 0xff) {
            cnt++;
        }
        return cnt;
    }

    private boolean hasNotice(int group, int value) {
        // group is not read; only row 6 of actionTable is searched, for an entry whose fourth word
        // equals value.
        for (int i = 3; i < actionTable[6].length; i += actionTable[6][i] & 0xff) {
            if (actionTable[6][i + 3] == value) {
                return true;
            }
        }
        return false;
    }

    private void resetScreen(int ev, int arg) {
        handleEvent(ev, arg);
        scrollOffset = 0;
    }

    private void restoreCursor() {
        // boardCells[1] packs the event number in its high 16 bits and the cursor position in its
        // low 16 bits.
        int ev = boardCells[1] >> 16, arg = boardCells[1] & 0xFFFF;
        int jbc = actionTable[ev][1];

        // The screen is rebuilt first because that rewrites the board, and only then are the saved
        // cursor and header word put back.
        resetScreen(ev, 0);
        cursorPosition = arg;
        boardCells[1] = jbc;
    }

    private void handleEvent(int ev, int arg) {
        int i, j, val;

        if (ev == -1) {
            unloadPack(4);
        }
        if (ev == 10) {
            Calendar calendar = Calendar.getInstance();
            int nHour = calendar.get(Calendar.HOUR_OF_DAY);
            if (nHour >= 0 && nHour <= 4) {
                // Notices tied to flag bits 1-4 are added once per session through dialogFlag; the
                // ones given -1 can repeat but are still skipped if already present.
                addNotice(15, false, 1);
            }
            if (nHour >= 5 && nHour <= 7) {
                addNotice(16, false, 2);
            }
            // Calendar.MONTH counts from zero, so 8 is September and 9 is October.
            if (calendar.get(Calendar.YEAR) == 2008 && calendar.get(Calendar.MONTH) == 8
                    && calendar.get(Calendar.DATE) == 16) {
                addNotice(17, false, 3);
            }
            if (calendar.get(Calendar.MONTH) == 9 && calendar.get(Calendar.DATE) == 17) {
                addNotice(18, false, 4);
            }
            if (lastTouchX != -1) {
                releaseFrame(lastTouchX);
                lastTouchX = -1;
            }
            if (autoAdvanceFlag == 1) {
                if (currentKey == -1) {
                    addNotice(21, false, -1);
                    addNotice(20, false, -1);
                } else {
                    addNotice(22, false, -1);
                    addNotice(20, false, -1);
                }
            } else if (currentKey == -1) {
                addNotice(19, false, -1);
            } else {
                addNotice(22, false, -1);
            }
            currentItem = 0;
            if (cellFlags == null) {
                levelScripts = null;
            } else {
                // One page per notice: the title, marked with "* " while the notice is still
                // unread (bit 7), then a fixed subtitle, then the wrapped body.
                levelScripts = new String[cellFlags.length][];
                for (i = 0; i < cellFlags.length; i++) {
                    int id = cellFlags[i] & 0x7f;
                    dialogTimer =
                            TUTORIAL_VALUE + (id < dialogBytes.length ? dialogBytes[id] : (byte) 4);
                    if (dialogTimer == TUTORIAL_VALUE - 1) {
                        dialogTimer = TUTORIAL_VALUE + dialogTextBytes[levelIndex << 2];
                    }
                    String str = readString(RES_INFO);
                    // Each notice owns two consecutive strings from 199: the title at 199+2*id and
                    // the body just after it.
                    String middle = readString(199 + (id << 1));
                    String[] text = wrapText(decodeText(199 + (id << 1) + 1), fontId, 118);
                    levelScripts[i] = new String[text.length + 2];
                    levelScripts[i][0] =
                            (cellFlags[i] & 0x80) != 0 ? "* " + middle : middle;
                    levelScripts[i][1] = str;
                    for (j = 2; j < levelScripts[i].length; j++) {
                        levelScripts[i][j] = text[j - 2];
                    }
                }
            }
        }
        if (ev == 14) {
            if (mode == MODE_GAME_OVER) {
                dialogIndex = 20 << 16;
            } else {
                dialogIndex = dialogIds[cellFlags[currentItem] & 0x7f];
            }
        }
        if (ev == 15) {
            refreshState();
        }
        if (ev == 6) {
            monthStep = 0;
            if ((alertLevel == 1 || alertLevel == 2) && !hasNotice(6, 65555)) {
                addActionEntry(6, 6, new int[]{0x3000000 | 0x100, -1000, -1, 65555});
            }
            background = null;
        }
        setActiveGroup(ev, arg, false);

        byte cond = currentKey != -1 ? (byte) 12 : levelIndex;
        dialogColor = 0;
        if (ev == 12) {
            // A level hint is shown only once per level: bit cond-1 of dialogY records that it was
            // shown. The value from dialogTextBytes picks the colour and, at 1-4, the status text
            // instead of the alert text.
            if (cond > 0 && (val = dialogTextBytes[((cond - 1) << 2) + 1]) != 0 && ((dialogY >> (cond - 1)) & 1) == 0) {
                dialogY |= 1 << (cond - 1);
                dialogColor = (val << 16) | 2;
                if (val >= 1 && val <= 4) {
                    hintLines = splitText(readString(RES_STATUS_FIRST + levelTable2[cond - 1][0]),
                            fontId, 80);
                } else {
                    hintLines = splitText(readString(RES_ALERT_FIRST + levelTable2[cond - 1][1]),
                            fontId, 80);
                }
            }
        }

        int flag = 0;
        if (ev == 22) {
            flag = 268435456;
        }
        if (ev == 25) {
            if (actionCode >= 0) {
                // These events rewrite the labels of the fourth and second-to-last entries, so the
                // board must hold enough entries for itemOffset to find them.
                boardCells[itemOffset(4) + 1] = 33;
                boardCells[itemOffset(countItems() - 2) + 1] = 5;
            } else if (gameOverFlag) {
                boardCells[itemOffset(4) + 1] = 32;
                boardCells[itemOffset(countItems() - 2) + 1] = 5;
            } else {
                boardCells[itemOffset(4) + 1] = 32;
                boardCells[itemOffset(countItems() - 2) + 1] = 23;
            }
        } else if (ev == 26 && cursorIndex2 == 0) {
            boardCells[itemOffset(1) + 1] = 135;
        }

        layoutItems();
        // Animation counters restart on every screen change so the new layout starts at its first
        // frame.
        dayIndex = animTicks = frameCounter2 = 0;

        if (ev == 13) {
            currentItem = 0;
            // A colorKeys entry packs three fields as 16/8/8 bits. A zero top field falls back to
            // the stored colour triple.
            i = colorKeys[currentItem] >> 16 & 0xffff;
            j = colorKeys[currentItem] >> 8 & 0xff;
            val = colorKeys[currentItem] & 0xff;
            if (i == 0) {
                i = colorBlue;
                j = colorGreen;
                val = colorRed;
            }

            dateText = readString(j + 54);
            buildCalendar(val, j, i);
        }
        if (ev == 11) {
            buildStatsPage();
        }
        if (ev == 13) {
            buildListPage();
        }

        setFlags(5 | flag);
        pauseFlags &= ~0x10;

        if (ev != 1 && ev != 8 && ev != 0 && ev != 25 && ev != 27 && ev != 26 && ev != 7) {
            switch (boardCells[2]) {
                case 2:
                    setCurrentItem(241);
                    break;
                default:
                    setCurrentItem(-1);
                    break;
            }
        }
        int lblLeft = -1, lblRight = -1;
        // Only entries whose top byte is zero are soft-key labels. Column 2 picks the side (0 is
        // left), and the last one found for each side wins.
        for (int id = 3; id < boardCells.length; id += boardCells[id] & 0xff) {
            if ((boardCells[id] & ~0xffffff) != 0) {
                continue;
            }
            if (boardCells[id + 2] == 0) {
                lblLeft = boardCells[id + 1];
            } else {
                lblRight = boardCells[id + 1];
            }
        }
        applyLabels(lblLeft != -1 ? readString(lblLeft) : null, lblRight != -1 ? readString(lblRight) : null);

        if (ev == 0 && boardCells[1] >> 16 == -1) {
            setLabelsFromIds(-1, 9);
        }

        if (mode == 21 && charBuffer[0] == ' ') {
            applyLabels(titleText, null);
        }

        if (ev == 14) {
            // Screen 14 stores the chosen dialog into its flagged entry so that the right-hand key
            // can act on it; -1 hides that key.
            actionTable[ev][findFlagged(true) + 3] = dialogIndex;
            setLabelsFromIds(10, dialogIndex != -1 ? 9 : -1);
        }
        if (ev == 9 || ev == 12) {
            boardCells[findFlagged(false) + 3] = dialogOpen ? 196608 : 65542;
            setLabelsFromIds(dialogOpen ? 10 : 5, -1);
        }
    }

    private void layoutItems() {
        int btnCounter = 0;
        for (int id = 3; id < boardCells.length; id += boardCells[id] & 0xff) {
            // The top byte is the entry type. The first four types are text items that get
            // consecutive line slots in dialogLines, and 0x06000000 fills a whole text page.
            switch (boardCells[id] & ~0xffffff) {
                case 16777216:
                case 33554432:
                case 50331648:
                case 83886080:
                    boardCells[id + 2] = btnCounter;
                    if (boardCells[id + 1] == -1001) {
                        dialogLines[btnCounter++] = headerLines;
                    } else if (boardCells[id + 1] == -1002) {
                        dialogLines[btnCounter++] = footerLines;
                    } else {
                        int width = 128;
                        // Entries with any of these flag bits wrap to 80 pixels instead of the
                        // full 128.
                        if ((boardCells[id] & 0x808000) != 0) {
                            width = 80;
                        }

                        dialogLines[btnCounter++] = wrapText(decodeText(boardCells[id + 1]), fontId, width);
                    }
                    break;
                case 100663296:
                    if ((boardCells[id] & 0x2000) != 0) {
                        setTextPage(146 + monthStep, 137 + monthStep);
                    } else if ((boardCells[id] & 0x8000) != 0) {
                        setTextPage(157 + monthStep, 155 + monthStep);
                    } else {
                        setTextPage(boardCells[id + 1], -1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadTheme() {
        // Themes are read from row 11 while a current key is set, otherwise from the level row.
        // Columns from 2 onward fill keyStates, which has room for 8.
        byte key = currentKey != -1 ? (byte) 11 : levelIndex;
        int i;
        for (i = 2; i < levelTable2[key].length; i++) {
            keyStates[i - 2] = (byte) levelTable2[key][i];
        }
    }

    private static void copyThemeKeys() {
        colorKeys2[0] = keyStates[0];
        colorKeys2[1] = keyStates[1];
        colorKeys2[2] = keyStates[2];
        colorKeys2[3] = keyStates[3];
        attackStats[0] = keyStates[4];
        attackStats[1] = keyStates[5];
        bonusB[0] = keyStates[6];
        bonusB[1] = keyStates[7];
    }

    /**
     * Adds a notice id at the front of cellFlags with bit 7 set to mark it unread. Ids already
     * listed, and ids whose flag bit is already set, are ignored; -1 is ignored too.
     */
    private static void addNotice(int id, boolean e, int flag) {
        if (id == -1) {
            return;
        }
        boolean p = false;
        if (cellFlags != null) {
            for (int i = 0; i < cellFlags.length; i++) {
                if ((cellFlags[i] & 0x7f) == id) {
                    p = true;
                }
            }
        }
        if (!p && flag >= 0) {
            // notices bound to a flag bit are added only once
            if ((dialogFlag & (1 << flag)) != 0) {
                p = true;
            }
            // The flag bit is set even when the notice was already listed, so a later call with
            // the same flag cannot add it again.
            dialogFlag |= 1 << flag;
        }
        if (p) {
            return;
        }

        int s = cellFlags != null ? cellFlags.length : 0;
        byte[] n = new byte[s + 1];
        if (s != 0) {
            System.arraycopy(cellFlags, 0, n, 1, s);
        }
        cellFlags = n;
        n[0] = (byte) (id | 0x80);
    }

    private void setTextPage(int left, int right) {
        String[] lines;
        if (left == -1001) {
            lines = headerLines;
        } else if (left == -1002) {
            lines = footerLines;
        } else {
            String text;
            if (mode == MODE_TUTORIAL) {
                text = expandTokens(left);
            } else {
                text = readString(left);
            }
            lines = splitText(text, fontId, 118);
        }
        // Builds a single page in the same shape as the notice pages: an empty title, an optional
        // subtitle, then the wrapped lines.
        levelScripts = new String[1][lines.length + 2];
        levelScripts[0][0] = "";
        levelScripts[0][1] = right != -1 ? readString(right) : "";
        for (int i = 2; i < levelScripts[0].length; i++) {
            levelScripts[0][i] = lines[i - 2];
        }
    }

    private void buildStatsPage() {
        currentItem = 0;
        levelScripts = new String[33][];
        for (int i = 0; i < 33; i++) {
            String label = readString(i + 96);
            String value = "" + scoreCounters[i];
            // Rows 12 and 13 are formatted values and the first three rows are ranks; each shows
            // "--" when still zero.
            if (i == 12) {
                if (scoreCounters[i] == 0) {
                    value = "--";
                } else {
                    value = "" + formatScore(scoreCounters[i], 1);
                }
            } else if (i == 13) {
                if (scoreCounters[i] == 0) {
                    value = "--";
                } else {
                    value = "" + formatScore(scoreCounters[i], 8);
                }
            } else if (i < 3 && scoreCounters[i] == 0) {
                value = "--";
            }
            levelScripts[i] = new String[1];
            levelScripts[i][0] = label + " : " + value;
        }
    }

    private void buildListPage() {
        int count = 0;
        currentItem = 0;
        if (colorKeys != null) {
            for (int i = 0; i < colorKeys.length; i++) {
                if (colorKeys[i] != 0) {
                    count++;
                }
            }
        }
        // With no entries, a single placeholder line from RES_DLGTABLE is shown so the list is
        // never empty.
        if (count == 0) {
            levelScripts = new String[1][1];
            levelScripts[0][0] = readString(RES_DLGTABLE);
            return;
        }
        levelScripts = new String[count][1];
        dialogX = 0;
        while (dialogX < count) {
            levelScripts[dialogX][0] = readString(78);
            dialogX++;
        }
    }
}
