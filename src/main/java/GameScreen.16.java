import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

/**
 * 游戏画面类
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {
    private String recordPrefix = "BRRS";
    private byte[][] recordData = new byte[2][];
    private static byte[] sharedBytes;
    private static int[] sharedInts;
    private int[] lookupTable = new int[256];
    private Player[] players = new Player[3];
    private int[] channelPans = new int[3];
    public AppHost midlet;

    private static int modeFlags;
    private static int keyFlags;
    private static int flags = 1;
    private static int angleCounter;
    private static byte[] cellFlags;
    private static int activeSlot;
    private static int dirtyFlags;
    private static int cursorState;
    private static char[] charBuffer;
    private static byte currentKey = -1;
    private static int fontId;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static Graphics screenGraphics;
    private static byte byteStateC;
    private static byte levelIndex;
    private static byte currentItem;
    private static byte cursorIndex2;
    private static short[] cellCounts = new short[18];
    private static int[] scoreCounters = new int[33];
    private static byte languageIndex;
    private static int dialogTimer;
    private static byte[] dialogBytes;
    private static byte[] dialogTextBytes;
    private static int[] colorKeys;
    private static int dialogY;
    private static byte dialogFlag;
    private static String[][] levelScripts;
    private static int caretPos;
    private static byte autoAdvanceFlag;
    private static byte endFlag;

    /** 加载各关卡的脚本/文字 */
    private void loadLevelScripts() {
        levelScripts = new String[12][];
        // The loop reuses levelIndex as its counter, so the current level is saved and restored
        // around it.
        byte savedLevel = levelIndex;
        levelIndex = 0;

        while (levelIndex < 12) {
            // Byte 19 of dialogBytes, or 4 when the array is shorter, sets the timer; 192 means
            // that byte was -1, and then the per-level byte at levelIndex*4 is used instead.
            dialogTimer = 193 + (19 < dialogBytes.length ? dialogBytes[19] : (byte) 4);
            if (dialogTimer == 192) {
                dialogTimer = 193 + dialogTextBytes[levelIndex << 2];
            }

            String secondLine = readString(74);
            String firstLine = readString(237);
            String[] lines = wrapText(decodeText(238), fontId, 118);
            // Each entry holds the line read with 237 first, the line read with 74 second, then
            // the wrapped lines of the text read with 238.
            levelScripts[levelIndex] = new String[lines.length + 2];
            levelScripts[levelIndex][0] = firstLine;
            levelScripts[levelIndex][1] = secondLine;
            for (int k = 2; k < levelScripts[levelIndex].length; ++k) {
                levelScripts[levelIndex][k] = lines[k - 2];
            }

            ++levelIndex;
        }

        levelIndex = savedLevel;
    }

    /** 返回输入缓冲区中第一个空格之前的文字 */
    private static String charBufferText() {
        int length = 0;
        String text;
        while (length < charBuffer.length && charBuffer[length] != ' ') { ++length; }
        // A leading space, or an empty buffer, gives an empty string.
        text = length == 0 ? "" : new String(charBuffer, 0, length);
        return text;
    }

    /**
     * Record layout: language byte, dirtyFlags int, 33 score ints, cursorState int,
     * length-prefixed chars, level byte, dialogY int, 13 colour ints, dialogFlag byte, counted
     * cellFlags bytes, four state bytes, then 18 big-endian shorts.
     */
    private void saveState() {
        try {
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(languageIndex);
            writeIntTo(stream, dirtyFlags);
            for (int i = 0; i < 33; i++) {
                writeIntTo(stream, scoreCounters[i]);
            }
            writeIntTo(stream, cursorState);
            writeChars(stream, charBuffer);
            stream.write(levelIndex);
            writeIntTo(stream, dialogY);
            for (int i = 0; i < 13; i++) {
                // When colorKeys is null, 13 zero ints are still written so the fixed layout that
                // follows stays aligned.
                if (colorKeys == null) {
                    writeIntTo(stream, 0);
                } else {
                    writeIntTo(stream, colorKeys[i]);
                }
            }
            stream.write(dialogFlag);
            // The count is written as one byte, so only its low 8 bits survive; on load a count
            // whose byte reads as zero or negative leaves cellFlags as it was.
            stream.write(cellFlags == null ? 0 : cellFlags.length);
            if (cellFlags != null) {
                for (int i = 0; i < cellFlags.length; i++) {
                    stream.write(cellFlags[i]);
                }
            }
            stream.write(currentKey);
            stream.write(autoAdvanceFlag);
            stream.write(byteStateC);
            stream.write(cursorIndex2);
            for (int i = 0; i < 18; i++) {
                stream.write((cellCounts[i] >> 8) & 0xFF);
                stream.write(cellCounts[i] & 0xFF);
            }
            stream.close();
            byte[] bytes = stream.toByteArray();
            int i = 0;
            byte[] record = bytes;
            GameScreen screen = this;
            screen.recordData[1] = record;
            screen.saveRecord(1);
        } catch (Exception e) {
        }
    }

    /**
     * loadState must read fields in exactly the order and widths saveState writes them; any change
     * to one needs the same change to the other.
     */
    private void loadState() {
        int i = 0;
        GameScreen screen = this;
        byte[] data = loadRecord(1);
        boolean loaded = false;
        int pos = 0;
        // A missing or short record throws, leaves loaded false, and falls through to a fresh
        // default state, though fields read before the failure keep their new values.
        if (data != null) {
            try {
                languageIndex = data[pos++];
                dirtyFlags = readInt(data, pos);
                pos += 4;
                for (int k = 0; k < 33; k++) {
                    scoreCounters[k] = readInt(data, pos);
                    pos += 4;
                }
                cursorState = readInt(data, pos);
                pos += 4;
                int charPos = pos;
                byte[] source = data;
                int length = readInt(data, charPos);
                charPos += 4;
                char[] chars = new char[length];
                for (int k = 0; k < length; k++) {
                    chars[k] = (char) (((source[charPos++] & 0xFF) << 8) | (source[charPos++] & 0xFF));
                }
                charBuffer = chars;
                // 跳过长度字段和字符数据
                pos += (charBuffer.length << 1) + 4;
                levelIndex = data[pos++];
                dialogY = readInt(data, pos);
                pos += 4;
                if (colorKeys == null) {
                    colorKeys = new int[13];
                }
                for (int k = 0; k < 13; k++) {
                    colorKeys[k] = readInt(data, pos);
                    pos += 4;
                }
                dialogFlag = data[pos++];
                byte count;
                if ((count = data[pos++]) > 0) {
                    cellFlags = new byte[count];
                    for (int k = 0; k < count; k++) {
                        cellFlags[k] = data[pos++];
                    }
                }
                currentKey = data[pos++];
                autoAdvanceFlag = data[pos++];
                byteStateC = data[pos++];
                cursorIndex2 = data[pos++];
                for (int k = 0; k < 18; k++) {
                    cellCounts[k] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                }
                loaded = true;
                // Bit 4 is cleared after every successful load.
                dirtyFlags &= ~4;
            } catch (Exception e) {
            }
        }
        if (loaded) {
            return;
        }
        // Defaults when nothing could be loaded: language -1, then dirtyFlags ends as 18 (bits 16
        // and 2).
        languageIndex = -1;
        dirtyFlags = 0;
        resetState();
        // resetState increments slot 32, so it is zeroed afterwards to start the fresh default
        // state at 0.
        scoreCounters[32] = 0;
        dirtyFlags = 16;
        dirtyFlags = 16 | 2;
    }

    private static void resetState() {
        int oldDirtyFlags = dirtyFlags;
        // Bit 28 of modeFlags is ignored here; only when the rest equals 15 are bits 1, 2, 4 and
        // 16 of the old dirtyFlags kept.
        if ((modeFlags & 0xefffffff) == 15) {
            dirtyFlags |= oldDirtyFlags & 23;
        }
        cursorState = 0;
        // Ten spaces mark an empty buffer; charBufferText stops at the first space.
        charBuffer = new char[10];
        for (int i = 0; i < 10; i++) {
            charBuffer[i] = ' ';
        }
        colorKeys = new int[13];
        cellFlags = null;
        // Only slots 0 to 31 are cleared; slot 32 is a counter that grows by one on every reset.
        for (int i = 0; i < 32; i++) {
            scoreCounters[i] = 0;
        }
        scoreCounters[32]++;
        autoAdvanceFlag = 0;
        byteStateC = 0;
        levelIndex = 0;
        dialogY = 0;
        currentKey = -1;
        for (int i = 0; i < cellCounts.length; i++) {
            cellCounts[i] = 0;
        }
        cursorIndex2 = 0;
        caretPos = 0;
        endFlag = 0;
        currentItem = 0;
        dialogFlag = 0;
    }

    private static void writeIntTo(OutputStream stream, int value) throws IOException {
        // Big-endian; the unsigned shift keeps the top byte in 0..255, e.g. 0x12345678 writes 12
        // 34 56 78.
        stream.write(value >>> 24);
        stream.write((value >> 16) & 0xFF);
        stream.write((value >> 8) & 0xFF);
        stream.write(value & 0xFF);
    }

    private static int readInt(byte[] bytes, int offset) {
        int value;
        value = ((bytes[offset++] & 0xFF) << 24) | ((bytes[offset++] & 0xFF) << 16) | ((bytes[offset++] & 0xFF) << 8) | (bytes[offset] & 0xFF);
        return value;
    }

    private static void writeChars(OutputStream stream, char[] chars) throws IOException {
        writeIntTo(stream, chars.length);
        for (int i = 0; i < chars.length; i++) {
            stream.write((chars[i] >> 8) & 0xFF);
            stream.write(chars[i] & 0xFF);
        }
    }

    public final void keyPressed(int keyCode) {
        int key = keyCode;
        GameScreen screen = this;
        setKeyState(keyToAction(key), true);
        if ((flags & 16) != 0) {
            // Bit 30 of angleCounter is set on any key press while bit 16 of flags is set.
            angleCounter |= 0x40000000;
        }
    }

    private void stopChannel(int channel) {
        int index = channel;
        GameScreen screen = this;
        if (players[index] != null) {
            try {
                // The pan is reset before stop(), so it is zero even if stop() throws.
                screen.channelPans[index] = 0;
                screen.players[index].stop();
            } catch (Exception e) {
            }
        }
    }
}
