import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener
{
    
    private static byte[] spriteData;
    
    private static byte[] paletteData;
    
    private static Class resourceClass;
    
    private static int codeTable[];
    
    private int colorRed2[] = new int[256];
    
    private int palette[] = new int[256];
    
    private Image frameImages[][] = new Image[128][];
    
    private byte byteCache[][] = new byte[128][];
    
    private boolean frameAnimated[] = new boolean[128];
    
    private static short shortTable[];
    
    private static Font fonts[] = new Font[2];
    
    private static int fontSizes[] = new int[2];
    
    private static int colorPair[] = new int[2];
    
    private static short tileRows[][] = new short[2][];
    
    private static int currentFont = -1;
    
    private static byte blobs[][];
    
    private static long frameTime;
    
    private int volume = 100;
    
    private byte soundData[][] = new byte[3][];
    
    private int channelLevels[] = new int[3];
    
    private Player players[] = new Player[3];
    
    private int channelPans[] = new int[3];
    
    private int loopCounts[] = new int[3];
    
    public AppHost midlet;
    
    private static int flags;
    
    private static int keyFlags;
    
    private static int actionFlags;
    
    private static int pauseFlags = 1;
    
    private static Thread gameThread;
    
    private static long frameStart;
    
    private static long frameEnd;
    
    private static int angleCounter;
    
    private static int heldKeys;
    
    private static int frameCount;
    
    private static int activeSlot;
    
    private int allocateImage(int id, int altId, int unused, boolean animated)
    {
        int slot = -1;
        if (altId == -1) {
            altId = id + 1;
        }
        for (int k = 0; k < 128; ++k) {
            // Each cache slot k keeps its two resource ids at colorRed2[2k] and colorRed2[2k+1]; a
            // live slot with the same id pair is reused instead of being decoded again.
            if (frameImages[k] != null && colorRed2[k << 1] == id && colorRed2[(k << 1) + 1] == altId) {
                return k;
            }
        }
        for (int k = 0; k < 128; ++k) {
            if (frameImages[k] == null) {
                colorRed2[(slot = k) << 1] = id;
                colorRed2[(slot << 1) + 1] = altId;
                frameAnimated[k] = animated;
                int n3 = 128;
                // Setting k to 128 ends the search at the first free slot. If every slot is taken,
                // slot stays -1 and the indexing below throws.
                k = n3;
            }
        }
        byte[] data;
        if ((data = this.getTileData(id)) != null) {
            byte type;
            int pos;
            // The first four bytes are compared with the PNG signature. Raw PNG data has no type
            // byte, so type becomes 0 and the whole buffer is passed to Image.createImage.
            if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                type = 0;
                pos = 0;
            }
            else {
                type = data[0];
                pos = 1;
            }
            // A nonzero type means a 4-byte width/height header comes before the pixels. For PNG
            // data the size is taken later from the decoded image.
            if (type != 0) {
                palette[slot << 1] = readShort(data, pos);
                palette[(slot << 1) + 1] = readShort(data, pos + 2);
                pos += 4;
            }
            // Bit 0x80 marks a frame table: a 4-byte columns/rows header, then one 8-byte record
            // per grid cell. With w=2, h=3 that is 4 + 6*8 = 52 bytes.
            if ((type & 0x80) != 0x0) {
                short w = readShort(data, pos);
                short h = readShort(data, pos + 2);
                this.byteCache[slot] = new byte[4 + (w * h << 3)];
                System.arraycopy(data, pos, this.byteCache[slot], 0, byteCache[slot].length);
                pos += this.byteCache[slot].length;
            }
            // The low two type bits pick the pixel format: 0 is embedded PNG, 1 is 8-bit indexed
            // pixels, and anything else is RLE or packed indices with a palette from altId.
            if ((type & 0x3) == 0x0) {
                frameImages[slot] = new Image[1];
                try {
                    frameImages[slot][0] = Image.createImage(data, pos, data.length - pos);
                    palette[slot << 1] = frameImages[slot][0].getWidth();
                    palette[(slot << 1) + 1] = frameImages[slot][0].getHeight();
                }
                catch (Exception ex) {}
            }
            else {
                // altId holds the palette at 4 bytes per colour, so its length >> 2 is the number
                // of colours.
                byte[] altData = this.getTileData(altId);
                if ((type & 0x3) == 0x1) {
                    frameImages[slot] = new Image[1];
                    byte[] plain = new byte[data.length - pos];
                    System.arraycopy(data, pos, plain, 0, plain.length);
                    frameImages[slot][0] = createPng(palette[slot << 1], palette[(slot << 1) + 1], 8, altData, plain, true);
                }
                else {
                    int w = palette[slot << 1];
                    int h = palette[(slot << 1) + 1];
                    final int colorCount;
                    // Bit depth is the smallest of 1, 2, 4 or 8 that can index colorCount entries.
                    // For example, 5 colours gives 4 bits.
                    final int bitsPerPixel = (colorCount = altData.length >> 2) <= 2 ? 1 : ((colorCount <= 4) ? 2 : ((colorCount <= 16) ? 4 : 8));
                    final int pixelCount = w * h;
                    final int encoding = data[pos++];
                    final byte[] decoded = new byte[pixelCount];
                    if (encoding == 0) {
                        // run-length encoded pixels
                        int outPos = 0;
                        // If a run overshoots pixelCount, decoded overflows. The data is expected
                        // to end exactly on the pixel count.
                        while (outPos < pixelCount) {
                            byte value;
                            int runLength;
                            if (bitsPerPixel == 8) {
                                value = data[pos++];
                                runLength = (data[pos++] & 0xFF) + 1;
                            }
                            else {
                                // Below 8 bits each run is one byte. The top bitsPerPixel bits are
                                // the index and the low bits are length-1. At 2 bpp, 0xC5 gives
                                // index 3 and a run of 6.
                                value = (byte)((data[pos] & 0xFF) >> 8 - bitsPerPixel);
                                runLength = (data[pos++] & (1 << 8 - bitsPerPixel) - 1) + 1;
                            }
                            for (int i = 0; i < runLength; ++i) {
                                decoded[outPos++] = value;
                            }
                        }
                    }
                    else {
                        // packed pixels
                        final int mask = (1 << bitsPerPixel) - 1;
                        for (int p = 0; p < pixelCount; ++p) {
                            // Pixels are packed starting at the low bits of each byte. At 4 bpp,
                            // pixel 3 is the high nibble of byte 1.
                            decoded[p] = (byte)(data[pos + (p * bitsPerPixel >> 3)] >> (p * bitsPerPixel & 0x7) & mask);
                        }
                    }
                    byte[] pixels = decoded;
                    int imgW = palette[slot << 1];
                    int imgH = palette[(slot << 1) + 1];
                    boolean multi = animated;
                    int stride = imgH;
                    int rowStride = imgW;
                    byte[] altPixels = altData;
                    byte[] decodedPixels = pixels;
                    int target = slot;
                    GameScreen screen = this;
                    // Animated slots are cut into one image per grid cell using each frame's size
                    // and offset records. Cells with zero width are left null and are never drawn.
                    if (multi) {
                        int frames = screen.getFrameAttribute(target, 0, 0, 2) * screen.getFrameAttribute(target, 0, 0, 3);
                        screen.frameImages[target] = new Image[frames];
                        for (int f = 0; f < frames; ++f) {
                            int fw = screen.getFrameAttribute(target, f, 0, 6);
                            int fh = screen.getFrameAttribute(target, f, 0, 7);
                            if (fw != 0) {
                                int ox = screen.getFrameAttribute(target, f, 0, 8);
                                int oy = screen.getFrameAttribute(target, f, 0, 9);
                                byte[] crop = new byte[fw * fh];
                                for (int row = 0; row < fh; ++row) {
                                    System.arraycopy(decodedPixels, (oy + row) * rowStride + ox, crop, row * fw, fw);
                                }
                                screen.frameImages[target][f] = createPng(fw, fh, 8, altPixels, crop, false);
                            }
                        }
                    }
                    else {
                        screen.frameImages[target] = new Image[1];
                        screen.frameImages[target][0] = createPng(rowStride, stride, 8, altPixels, decodedPixels, false);
                    }
                }
            }
        }
        return slot;
    }
    
    private void drawAnchoredFrame(final Graphics graphics, final int slot, final int unused, final int transform, int x, int y, final int anchor) {
        final int cellWidth = this.getFrameAttribute(slot, 0, transform, 4);
        final int cellHeight = this.getFrameAttribute(slot, 0, transform, 5);
        // The anchor bits match Graphics: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER and 32 is BOTTOM.
        // After this shift the drawing uses TOP|LEFT (20).
        if ((anchor & 0x1) != 0x0) {
            x -= cellWidth >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= cellWidth;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= cellHeight >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= cellHeight;
        }
        if (this.byteCache[slot] != null) {
            // The frame offset, reduced modulo the cell size, adds back the trimmed border so
            // cropped frames stay aligned within their cell.
            x += this.getFrameAttribute(slot, 0, transform, 8) % cellWidth;
            y += this.getFrameAttribute(slot, 0, transform, 9) % cellHeight;
        }
        this.drawRegionFrame(graphics, slot, 0, transform, x, y);
    }
    
    private void drawFrameAt(final Graphics graphics, final int slot, final int frame, int x, int y, final int anchor) {
        short columns = 1;
        short rows = 1;
        if (this.byteCache[slot] != null) {
            columns = readShort(this.byteCache[slot], 0);
            rows = readShort(this.byteCache[slot], 2);
        }
        // Without a frame table the whole image counts as one 1x1 cell. columns and rows must be
        // nonzero or this division fails.
        final int cellWidth = this.palette[slot << 1] / columns;
        final int cellHeight = this.palette[(slot << 1) + 1] / rows;
        if ((anchor & 0x1) != 0x0) {
            x -= cellWidth >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= cellWidth;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= cellHeight >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= cellHeight;
        }
        if (this.byteCache[slot] != null) {
            // Frame record layout: x at +4, y at +6, width at +8, height at +10, each offset by 8
            // per frame.
            x += readShort(this.byteCache[slot], 4 + (frame << 3)) % cellWidth;
            y += readShort(this.byteCache[slot], 6 + (frame << 3)) % cellHeight;
        }
        this.drawRegionFrame(graphics, slot, frame, 0, x, y);
    }
    
    private void releaseFrame(final int slot) {
        this.frameImages[slot] = null;
        this.byteCache[slot] = null;
    }
    
    // attribute: 0/1 image size, 2/3 grid columns/rows, 4/5 cell size,
    // 6/7 frame size, 8/9 frame offset for the given transform
    private int getFrameAttribute(final int slot, final int frame, final int transform, final int attribute) {
        switch (attribute) {
            case 0:
            case 1: {
                // Adding transform to attribute swaps width and height for odd transforms, which
                // covers the 90-degree rotations.
                return this.palette[(slot << 1) + (attribute + transform & 0x1)];
            }
            case 2:
            case 3: {
                if (this.byteCache[slot] != null) {
                    return readShort(this.byteCache[slot], (attribute & 0x1) << 1);
                }
                return 1;
            }
            default: {
                short columns = 1;
                short rows = 1;
                if (this.byteCache[slot] != null) {
                    columns = readShort(this.byteCache[slot], 0);
                    rows = readShort(this.byteCache[slot], 2);
                }
                switch (attribute) {
                    case 4:
                    case 5: {
                        if ((attribute + transform & 0x1) == 0x0) {
                            return this.palette[slot << 1] / columns;
                        }
                        return this.palette[(slot << 1) + 1] / rows;
                    }
                    case 6:
                    case 7: {
                        if (this.byteCache[slot] != null) {
                            return readShort(this.byteCache[slot], 8 + (frame << 3) + ((attribute + transform & 0x1) << 1));
                        }
                        return this.palette[(slot << 1) + (attribute + transform & 0x1)];
                    }
                    case 8:
                    case 9: {
                        if (this.byteCache[slot] != null) {
                            // side picks which image edge the offset is measured from after
                            // rotating or mirroring. Transforms above 3 are mirrored, so the x
                            // side flips by two.
                            int side = transform + 1 - (attribute & 0x1) & 0x3;
                            if (attribute == 8 && transform > 3) {
                                side = (side + 2 & 0x3);
                            }
                            if (side == 0) {
                                return readShort(this.byteCache[slot], 6 + (frame << 3));
                            }
                            if (side == 1) {
                                return readShort(this.byteCache[slot], 4 + (frame << 3));
                            }
                            if (side == 2) {
                                // For the far edges the offset is the image extent minus the
                                // frame's near offset and size. For example, height 64, y 10 and h
                                // 20 give 34.
                                return this.palette[(slot << 1) + 1] - readShort(this.byteCache[slot], 6 + (frame << 3)) - readShort(this.byteCache[slot], 10 + (frame << 3));
                            }
                            return this.palette[slot << 1] - readShort(this.byteCache[slot], 4 + (frame << 3)) - readShort(this.byteCache[slot], 8 + (frame << 3));
                        }
                        return 0;
                    }
                    default: {
                        return -1;
                    }
                }
            }
        }
    }
    
    private void drawRegionFrame(final Graphics graphics, final int slot, final int frame, final int transform, final int x, final int y) {
        final int reserved = 0;
        if (GameScreen.shortTable == null) {
            // Maps this class's transform numbers 0..7 to Sprite TRANS_* constants for drawRegion.
            // It is built lazily on first use.
            GameScreen.shortTable = new short[] { 0, 5, 3, 6, 2, 4, 1, 7 };
        }
        final short mappedTransform = GameScreen.shortTable[transform];
        if (!this.frameAnimated[slot]) {
            // Non-animated slots hold one sheet image, and each frame is cut from it at draw time.
            // Animated slots store each frame already cut out.
            graphics.drawRegion(this.frameImages[slot][0], this.getFrameAttribute(slot, frame, 0, 8), this.getFrameAttribute(slot, frame, 0, 9), this.getFrameAttribute(slot, frame, 0, 6), this.getFrameAttribute(slot, frame, 0, 7), mappedTransform, x, y, 20);
        }
        else {
            graphics.drawRegion(this.frameImages[slot][frame], 0, 0, this.getFrameAttribute(slot, frame, 0, 6), this.getFrameAttribute(slot, frame, 0, 7), mappedTransform, x, y, 20);
        }
    }
    
    private void loadSpriteFrames(final int index) {
        byte[] data = null;
        GameScreen.blobs = null;
        if ((data = this.readResource(getStringAt(index), -1)) != null) {
            GameScreen.blobs = new byte[readShort(data, 0)][];
            int pos = 2;
            for (int entry = 0; entry < GameScreen.blobs.length; ++entry) {
                final byte entryFlags = data[pos];
                if (entryFlags != 0) {
                    // Entry flag bit 4 adds a 2-byte extra count after the item count. The low two
                    // bits give the size of each item in bytes.
                    final short extraCount = ((entryFlags & 0x4) != 0x0) ? readShort(data, pos + 3) : 0;
                    final int itemSize = entryFlags & 0x3;
                    final short itemCount = readShort(data, pos + 1);
                    // Extra entries take 2 bytes each when itemCount exceeds 255 so that they can
                    // index every item, and 1 byte otherwise. The extra count field itself adds 2
                    // bytes.
                    final int size = 3 + itemCount * itemSize + ((extraCount != 0) ? (2 + extraCount * ((itemCount > 255) ? 2 : 1)) : 0);
                    GameScreen.blobs[entry] = new byte[size];
                    System.arraycopy(data, pos, GameScreen.blobs[entry], 0, size);
                    pos += size;
                }
                else {
                    // A zero flag byte marks an empty entry that takes one byte, and its blob
                    // stays null.
                    ++pos;
                }
            }
        }
    }
    
    private static byte[] encodeString(final String s) {
        final int length = s.length();
        // Encodes in the same layout readString parses: flag 2 (two-byte chars), a big-endian
        // 16-bit length, then UTF-16 code units.
        final byte[] array = new byte[3 + (length << 1)];
        array[0] = 2;
        array[1] = (byte)(length >> 8);
        array[2] = (byte)length;
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            array[3 + (i << 1)] = (byte)(char1 >> 8);
            array[4 + (i << 1)] = (byte)char1;
        }
        return array;
    }
    
    private String readString(final int index) {
        byte[] data = null;
        if ((data = this.decodeText(index)) != null) {
            byte[] buffer;
            short length = readShort(buffer = data, 1);
            // Flag bit 4 means two extra header bytes come before the characters. Low bits equal
            // to 1 mean one byte per char, and otherwise two.
            final int start = ((buffer[0] & 0x4) != 0x0) ? 5 : 3;
            final char[] value = new char[length];
            if ((buffer[0] & 0x3) == 0x1) {
                for (int i = 0; i < length; ++i) {
                    value[i] = (char)(buffer[start + i] & 0xFF);
                }
            }
            else {
                for (int i = 0; i < length; ++i) {
                    value[i] = (char)readShort(buffer, start + (i << 1));
                }
            }
            return new String(value);
        }
        return null;
    }
    
    private String[] splitText(final String s, final int width, final int font) {
        return this.wrapText(encodeString(s), width, font);
    }
    
    private static String replaceSeparator(String text) {
        String replaced;
        // Replaces every U+00AC character with a space, one occurrence per pass, until none are
        // left.
        for (; text.indexOf(172) != -1; text = replaced) {
            String replacement = " ";
            String separator = "\u00ac";
            String current = text;
            int index;
            if ((index = text.indexOf(separator)) == -1) {
                replaced = current;
            }
            else {
                String result = current.substring(0, index) + replacement;
                if (index != current.length() - separator.length()) {
                    result = result + current.substring(index + separator.length());
                }
                replaced = result;
            }
        }
        return text;
    }
    
    private static int indexOfChar(final int font, final char c) {
        if (GameScreen.tileRows[font] != null) {
            final short count = GameScreen.tileRows[font][0];
            for (int i = 0; i < count; ++i) {
                // The character table is read with its count at index 0 and character codes from
                // index 2 onward. The result is the glyph position, or -1 if the font has no table
                // or no such glyph.
                if (GameScreen.tileRows[font][i + 2] == c) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    private int measureText(final int font, final String s) {
        int width = 0;
        final int length = s.length();
        for (int i = 0; i < length; ++i) {
            width += charWidth2(font, s.charAt(i));
        }
        return width;
    }
    
    private static void setFontSlot(final Graphics graphics, final int font) {
        if (GameScreen.fonts[font] != null) {
            graphics.setFont(GameScreen.fonts[font]);
        }
        // The slot is recorded even when no system Font is loaded, so bitmap-font drawing still
        // knows which font is current.
        GameScreen.currentFont = font;
    }
    
    private void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int color) {
        this.drawText(graphics, s, null, 0, s.length(), x, y, anchor, color);
    }
    
    private void drawLines(final Graphics graphics, final String[] array, int x, int y, int anchor, final int lineHeight) {
        final int length = array.length;
        if ((anchor & 0x2) != 0x0) {
            // Vertical anchoring applies to the whole block of lines. Each line is then drawn with
            // TOP and its horizontal bits kept.
            y -= lineHeight * length >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * length;
        }
        anchor = ((anchor & 0xD) | 0x10);
        for (int i = 0; i < length; ++i) {
            drawText(graphics, array[i], x, y + lineHeight * i, anchor, -1);
        }
    }
    
    private int findSoundSlot(int id) {
        if (id < 0) {
            return -1;
        }
        for (int i = 0; i < 3; ++i) {
            // channelLevels holds the sound id loaded on each channel. A channel counts as busy if
            // it has either data or a player.
            if ((this.soundData[i] != null || this.players[i] != null) && this.channelLevels[i] == id) {
                return i;
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (this.soundData[j] == null && this.players[j] == null) {
                // A failed load leaves the channel empty, so later free channels are still tried.
                // The result is -1 when none succeed.
                this.soundData[j] = this.getTileData(id);
                if (this.soundData[j] != null) {
                    this.channelLevels[j] = id;
                    id = j;
                    return id;
                }
            }
        }
        return -1;
    }
    
    private void releaseSounds() {
        for (int i = 0; i < 3; ++i) {
            this.stopPlayer(i);
        }
    }
    
    private void deallocatePlayer(final int channel) {
        if (this.players[channel] != null) {
            this.players[channel].deallocate();
        }
    }
    
    public final void playerUpdate(final Player player, final String s, final Object o) {
        for (int i = 0; i < 3; ++i) {
            if (this.players[i] == player && (s.equals("endOfMedia") || s.equals("stopped") || s.equals("deviceUnavailable") || s.equals("closed"))) {
                // channelPans is used as a remaining-loop counter. A value of -1 makes endOfMedia
                // never stop playback, but stop or close events still count down.
                if (!s.equals("endOfMedia") || this.channelPans[i] != -1) {
                    --this.channelPans[i];
                    if (this.channelPans[i] <= 0) {
                        this.deallocatePlayer(i);
                        return;
                    }
                }
            }
        }
    }
    
    private static boolean isTerminalStatus(final int status) {
        return status == 300 || status == 400;
    }
    
    private void setFlags(int newFlags) {
        // Bit 0x10000000 starts a worker thread. Setting it again while it is already set is
        // ignored, so a second thread is not started.
        if ((GameScreen.flags & 268435456) != 0x0 && (newFlags & 268435456) != 0x0) {
            return;
        }
        GameScreen.flags = newFlags;
        GameScreen.frameCount = 0;
        GameScreen.actionFlags = 0;
        if ((GameScreen.flags & 268435456) != 0x0) {
            Thread thread;
            (thread = new Thread(this)).setPriority(5);
            thread.start();
        }
    }
    
    public final void start2() {
        // Only one game thread runs. stop2 clears the reference, and run is expected to exit when
        // gameThread no longer matches.
        if (GameScreen.gameThread == null) {
            (GameScreen.gameThread = new Thread(this)).setPriority(1);
            GameScreen.gameThread.start();
            GameScreen.frameEnd = (GameScreen.frameStart = System.currentTimeMillis());
        }
    }
    
    public static void stop2() {
        GameScreen.gameThread = null;
    }
    
    public final void hideNotify() {
        // Bit 0 of pauseFlags marks hidden. Setting 0x11 also raises bit 0x10, which showNotify
        // leaves in place, and stops sound and vibration once per hide.
        if (GameScreen.flags != 0 && (GameScreen.pauseFlags & 0x1) == 0x0) {
            GameScreen.pauseFlags |= 0x11;
            this.releaseSounds();
            this.vibrate(0);
        }
    }
    
    public final void showNotify() {
        GameScreen.pauseFlags &= 0xFFFFFFFE;
        // Held keys and angleCounter are reset because key releases sent while hidden are lost.
        GameScreen.heldKeys = 0;
        GameScreen.angleCounter = 0;
    }
    
    private void destroy() {
        GameScreen.gameThread = null;
        // destroyApp runs before notifyDestroyed so the MIDlet cleans up before the platform is
        // told it has ended.
        this.midlet.destroyApp(true);
        ((MIDlet) this.midlet).notifyDestroyed();
    }
}
