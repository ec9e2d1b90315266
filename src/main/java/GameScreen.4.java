import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas
        implements Runnable, PlayerListener, MessageListener {
    private static byte[] spriteData;
    private static byte[][] mapLayers;
    private static byte[] paletteData;
    private int[][] actionTable;
    private static int[] intTable;
    private static int[] codeTable;
    private int[] colorRed2 = new int[256];
    private byte[][] byteCache = new byte[128][];
    private static Font[] fonts = new Font[2];
    private static int[] fontSizes = new int[2];
    private static short[][] tileRows = new short[2][];
    private static int currentFont = -1;
    private static byte[][] blobs;
    private byte[][] soundData = new byte[3][];
    private int[] channelPans = new int[3];
    public AppHost midlet;
    private static int actionFlags;
    private static int pauseFlags = 1;
    private static String titleText;
    private static String rightLabel;
    private static int angleCounter;
    private static int heldKeys;
    private static int frameCount;
    private static int[] trigTable;
    private int[] boardCells;
    private int mode;
    private int frameTick;
    private static int fontId;
    private static int frameCounter2;
    private static int dayIndex;
    private static int ammo;
    private static int coins;
    private static int[] colorTable2 = new int[76];
    private static int lineHeight;
    private static byte[] bulletData;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletSpeed;
    private static Image backgroundImage;
    private static byte[][] dataRows;
    private static int scrollOffset;
    private static byte choiceKind;

    private static int keyToAction(int key) {
        if (intTable != null) {
            for (int i = 0; i < intTable.length; i += 2) {
                // intTable holds (key, action) pairs; the first matching key wins, and -1 means
                // unmapped.
                if (key == intTable[i]) return intTable[i + 1];
            }
        }
        return -1;
    }

    private void updateKeyState(int action, boolean pressed) {
        if (action == -1) return;

        // This action pauses on press and is never added to the held or recent key state.
        if (action == 8192) {
            if (pressed) hideNotify();
            return;
        }

        if (pressed) {
            // Soft-key actions are ignored while their label is unset, so they are neither held
            // nor recorded.
            if (action == 33554432 && titleText == null) return;
            if (action == 16777216 && rightLabel == null) return;

            angleCounter |= action;
            heldKeys |= action;

            if ((action & 0xffff) != 0) {
                int b = 0;
                // Finds the index of the lowest set bit; only the low 16 bits qualify, so b fits
                // in one 4-bit code.
                while ((action & 1) == 0) {
                    action >>= 1;
                    b++;
                }

                // recent keys are kept as a sequence of 4-bit codes
                frameCount = frameCount << 4 | b;

                if (trigTable == null) {
                    // pairs of (mask, key sequence); masks are derived from the sequence length
                    trigTable = new int[]{
                            0x0, 492419,
                            0x0, 4617271,
                            0x0, 1587575,
                            0x0, 469383,
                            0x0, 603015,
                            0x0, -1,
                            0x0, -1,
                            0x0, -1,
                            0x0, -1,
                            0x0, -1
                    };

                    for (int i = 0; i < trigTable.length; i += 2) {
                        int swap;
                        // Entries of -1 keep mask 0 and never match, since frameCount & 0 is 0,
                        // not -1.
                        if ((swap = trigTable[i + 1]) != -1) {
                            int j = 0;
                            while (swap != 0) {
                                // Shifts one 4-bit code off per pass; the mask clears
                                // sign-extended bits so a negative sequence still terminates.
                                // 492419 needs 5 passes, giving j = 5.
                                swap = (swap >> 4) & 268435455;
                                j++;
                            }

                            // Mask covers 4*j bits, e.g. j = 5 gives (1 << 20) - 1 = 0xFFFFF, so
                            // only the last j keys in frameCount are compared against the
                            // sequence.
                            trigTable[i] = (1 << (j << 2)) - 1;
                        }
                    }
                }
                for (int i = 0; i < trigTable.length; i += 2) {
                    if ((frameCount & trigTable[i]) == trigTable[i + 1]) {
                        // Bit k of actionFlags is set when sequence pair k matches; flags
                        // accumulate and are never cleared here.
                        actionFlags |= 1 << (i >> 1);
                    }
                }
            }
        } else {
            // Release only clears heldKeys; angleCounter keeps the bit until cleared elsewhere.
            heldKeys &= ~action;
        }
    }

    public final void keyReleased(int keyCode) {
        updateKeyState(keyToAction(keyCode), false);
    }

    private boolean openPlatformRequest(String string) {
        try {
            return ((MIDlet) this.midlet).platformRequest(string);
        } catch (Exception e) {
            return false;
        }
    }

    private static String validateString(String string, boolean checkEnds) {
        if (string != null) string.length();
        return string;
    }

    public final void notifyIncomingMessage(MessageConnection messageConnection) {
        if (null == messageConnection) pauseFlags |= 32;
    }

    private void setActiveGroup(int index, int exclude, boolean v) {
        this.boardCells = this.actionTable[index];
        // Before switching groups, the group being entered records the previous mode in the high
        // half and its selection in the low half.
        if (this.mode != index) this.boardCells[1] = (this.mode << 16 | this.frameTick);
        this.mode = index;
        this.frameTick = -1;

        // Each item's first word carries its own length in the low 8 bits, so j walks item to
        // item; words 0 to 2 are a header with the item count at 0.
        for (int i = 0, j = 3; j < this.boardCells.length; j += this.boardCells[j] & 255, i++) {
            if ((this.boardCells[j] & -16777216) == 0) {
                if (this.boardCells[j + 2] != 0) {
                }
            } else if ((this.boardCells[j] & exclude) != 0 && this.frameTick == -1) {
                // The first item with high-byte flags that intersect exclude becomes the
                // selection; if none does, selection falls back to 0.
                this.frameTick = i;
            }
        }

        if (this.frameTick == -1) this.frameTick = 0;
    }

    private int indexOfItem(int index, int go) {
        for (int i = 3; i < this.actionTable[index].length; i += this.actionTable[index][i] & 255) {
            // Returns the offset of the go-th item, or -1 when the group has fewer items.
            if (go-- == 0) return i;
        }

        return -1;
    }

    private int itemOffset(int offset) {
        return this.indexOfItem(this.mode, offset);
    }

    private void moveSelection(int skip, int findMask, boolean place) {
        int page = this.frameTick;
        int n = this.boardCells[0];
        int dir = skip > 0 ? 1 : -1;

        int offset;
        do {
            // Adding n before the modulo keeps the index non-negative when stepping backward from
            // 0.
            page = (page + dir + n) % n;
            offset = this.itemOffset(page);
            // Items without bit 256 are skipped and do not use up a step of skip.
            if ((this.boardCells[offset] & 256) == 0) continue;
            if ((skip -= dir) == 0) {
                this.frameTick = page;
                return;
            }
        } while (page != this.frameTick);
    }

    private int findFlagged(boolean findType) {
        int i = 3;
        for (; i < this.boardCells.length; i += this.boardCells[i] & 255) {
            if ((this.boardCells[i] & -16777216) == 0)
                if (this.boardCells[i + 2] == (findType ? 1 : 0)) return i;
        }

        return -1;
    }

    private void appendItems(int insertBefore, int ignored, int[] items) {
        int[] src = this.actionTable[6];
        // The item's own length goes into the low byte of its first word, so a caller must leave
        // that byte clear.
        items[0] |= items.length;
        this.actionTable[6] = new int[src.length + items.length];
        System.arraycopy(src, 0, this.actionTable[6], 0, 3);
        // The header count rises first so the loop copies every old item plus the new one.
        this.actionTable[6][0]++;
        int isrc = 3;
        int idst = 3;

        for (int i = 0; i < this.actionTable[6][0]; i++) {
            // The new item is always placed at position 6 regardless of insertBefore; src must
            // hold at least six items.
            if (i == 6) {
                for (int j = 0; j < items.length; j++) {
                    this.actionTable[6][idst++] = items[j];
                }
            } else {
                int n = src[isrc] & 255;

                for (int j = 0; j < n; j++) {
                    this.actionTable[6][idst++] = src[isrc++];
                }
            }
        }
    }

    private static void clipToScreen(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, 176, 204);
    }

    private int getItemWidth(int item) {
        return item == -1 ? 0 : getFrameAttribute(item, 0, 0, 4);
    }

    private int getItemHeight(int item) {
        return item == -1 ? 0 : getFrameAttribute(item, 0, 0, 5);
    }

    private void setLabelsFromIds(int left, int right) {
        this.applyLabels(left >= 0 ? readString(left) : null, right >= 0 ? readString(right) : null);
    }

    private void applyLabels(String left, String right) {
        coins = this.labelToCode(left);
        ammo = this.labelToCode(right);
        left = validateString(left, true);
        right = validateString(right, false);
        if ((left != titleText && (left == null || !left.equals(titleText))) ||
                (right != rightLabel && (right == null || !right.equals(rightLabel)))) {
            titleText = left;
            rightLabel = right;
        }
    }

    private int labelToCode(String label) {
        if (label == null)
            return -1;
        // The codes used for soft keys depend on which fixed string the label matches; an
        // unmatched label or null gives -1.
        if (label.equals(this.readString(10)) || label.equals(this.readString(11)))
            return 3;
        if (label.equals(this.readString(14)) || label.equals(this.readString(12)) || label.equals(this.readString(9)))
            return 1;
        if (label.equals(this.readString(13)))
            return 2;
        if (label.equals(this.readString(5)))
            return 4;
        return label.equals(this.readString(15)) ? -2 : -1;
    }

    private static void initBuffers() {
        if (bulletData == null) bulletData = new byte[38720];
        if (bulletSpeed == null) bulletSpeed = new int[176];
        if (backgroundImage == null) backgroundImage = Image.createImage(176, 204);
        if (bulletY == null) bulletY = new int[2048];
        if (bulletX == null) bulletX = new int[128];
    }

    private int resolveItem(int oldItem, int a, int b, int c, boolean flag) {
        if (oldItem != -1) releaseFrame(oldItem);
        return allocateImage(a, b, 1, flag);
    }

    private byte[] getTileData(int tile) {
        // Tiles 64 to 69 and 70 to 75 come from cached rows 0 to 5 and 6 to 11 when cached; all
        // other tiles load directly.
        if (dataRows != null && tile >= 64 && tile <= 69) return dataRows[tile - 64];
        else {
            return dataRows != null && tile >= 70 && tile <= 75 ? dataRows[tile - 70 + 6] : loadUnitData(tile);
        }
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h, int item) {
        int base = colorTable2[item];
        int iw = this.getItemWidth(base);
        int ih = this.getItemHeight(base);

        int yy = y;
        int top = 0;

        if (item == 26)
            g.setColor(-16777116);
        else g.setColor(-12871457);

        // Fills the interior, inset by one tile on each side; w and h should be at least two
        // tiles.
        g.fillRect(x + iw, yy + ih, w - (iw << 1), h - (ih << 1));

        // three rows of tiles: top edge, middle rows, bottom edge
        while (top < 3) {
            int xx = x;
            drawFrameAt(g, base, top * 3, xx, yy, 20);

            // Middle tiles are drawn only on the top and bottom rows; middle rows show only their
            // left and right edge tiles.
            for (xx += iw; xx < x + w - iw && (yy == y || yy == y + h - ih); xx += iw) {
                drawFrameAt(g, base, top * 3 + 1, xx, yy, 20);
            }

            drawFrameAt(g, base, top * 3 + 2, x + w - iw, yy, 20);
            yy += ih;
            // Row 0 is drawn once, row 1 repeats down the side until it reaches the bottom tile,
            // and row 2 is snapped to the bottom edge.
            if (top == 0 || yy >= y + h - ih) ++top;
            if (top == 2) yy = y + h - ih;
        }

    }

    private void drawOptionList(Graphics g, int x, int y, int w, int h, String[] labels) {
        this.drawFrame(g, x - 5, 102 - lineHeight, 154, h + lineHeight + 5, 26);
        this.drawFrame(g, x, 102, 144, h, 27);
        if (dayIndex > 10000 && (frameCounter2 & 7) < 3) {
            drawFrameAt(g, colorTable2[33], 0, x + 144 + 5, 102 - lineHeight, 24);
        }

        int item;
        int anim;
        if (choiceKind != -1) {
            // choiceKind packs an item in the high nibble and an animation frame in the low
            // nibble; item 0 always uses frame 0.
            item = choiceKind >> 4 & 15;
            anim = choiceKind & 15;
            if (item == 0) anim = 0;
            if (colorTable2[item + 39] != -1) {
                drawFrameAt(g, colorTable2[item + 39], anim, x + 3, 102, 36);
            }
        }

        item = h - 16;
        anim = getFontHeight(fontId);
        int yy = 0;
        if (labels != null) {
            int total = labels.length * anim;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }

            // scrollOffset is in 1/256 pixel units and is clamped between 0 and (visible height -
            // content height) * 256, so text cannot scroll past either end.
            if (scrollOffset < item - total << 8) {
                scrollOffset = item - total << 8;
            }

            yy = scrollOffset >> 8;
            if (total > item)
                this.drawScrollBar(g, x + 144 - 8 - 6, 110, item, -yy, total, false);
            else yy = item - total >> 1;

            g.setClip(x + 8, 110, 130, item);
            yy += 110;

            for (int i = 0; i < labels.length; ++i) {
                // Only rows that overlap the clip area, with one line of margin, are drawn.
                if (yy >= 110 - anim && yy < h + 110 - 8 + anim) {
                    this.drawText(g, labels[i], x + 8, yy, 20, -1);
                }

                yy += anim;
            }

            g.setClip(0, 0, 176, 204);
        }
    }

    private static short[] smoothCurve(short[] v) {
        int n = v.length - 2, limit;

        // The first 7 values are copied as a header and the remainder are treated as (x, y) points
        // forming a closed loop.
        if ((limit = n) > 7) {
            int length = 0;
            // Output holds the header plus 8 shorts, four new points, per input point step. For
            // example, limit 9 gives 7 + (4 >> 1 << 3) = 23.
            length += 7 + (limit - 5 >> 1 << 3);
            short[] r = new short[length];

            for (int i = 0; i < 7; i++) {
                r[i] = v[i];
            }

            for (int appendIndex = 7; appendIndex <= limit; appendIndex += 2) {
                int n0 = appendIndex - 2;
                int n1 = appendIndex;
                // Indices wrap around the point list so the neighbours of the first and last
                // points come from the other end of the loop.
                int n2 = 7 + (appendIndex + limit - 16) % (limit - 5);
                int n3 = 7 + (appendIndex - 5) % (limit - 5);
                short x0 = v[n0];
                short x1 = v[n1];
                short x2 = v[n2];
                short x3 = v[n3];
                short y0 = v[n0 + 1];
                short y1 = v[n1 + 1];
                short y2 = v[n2 + 1];
                short y3 = v[n3 + 1];
                int d2 = isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
                int d3 = isqrt((x0 - x3) * (x0 - x3) + (y0 - y3) * (y0 - y3));
                int d1 = isqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
                int ax;
                int ay;
                if (d2 != 0) {
                    int span = isqrt((x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0));
                    if (span >= d1) {
                        span = d1;
                    }

                    // The tangent length is capped at the chord length d1; f1 is an 8.8 ratio and
                    // the >> 9 takes half of it.
                    int f1 = (span << 8) / d2;
                    ax = x0 + ((x1 - x2) * f1 >> 9);
                    ay = y0 + ((y1 - y2) * f1 >> 9);
                } else {
                    ax = x0;
                    ay = y0;
                }

                int bz;
                int bw;
                if (d3 != 0) {
                    bz = isqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
                    if (bz >= d1) {
                        bz = d1;
                    }

                    int f2 = (bz << 8) / d3;
                    bz = x1 + ((x0 - x3) * f2 >> 9);
                    bw = y1 + ((y0 - y3) * f2 >> 9);
                } else {
                    bz = x1;
                    bw = y1;
                }

                // These are cubic Bezier coefficients in power form, evaluated with Horner's rule
                // at t = 1/4 through 4/4 using >> 2 per step.
                int cx = 3 * (ax - x0);
                int dx = 3 * (bz - ax) - cx;
                int ex = x1 - x0 - cx - dx;
                int cy = 3 * (ay - y0);
                int dy = 3 * (bw - ay) - cy;
                int ey = y1 - y0 - cy - dy;

                for (int t = 1; t < 5; ++t) {
                    // Writes four interpolated points per segment, the last one landing at x1, y1.
                    r[(appendIndex - 7 >> 1 << 3) + (t << 1) + 5] = (short) (x0 + (t * (cx + (t * (dx + (t * ex >> 2)) >> 2)) >> 2));
                    r[(appendIndex - 7 >> 1 << 3) + (t << 1) + 6] = (short) (y0 + (t * (cy + (t * (dy + (t * ey >> 2)) >> 2)) >> 2));
                }
            }

            v = r;
        }

        return v;
    }

}
