import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {
    private static byte[] dataBuffer;
    private static byte[] auxBuffer;
    private static int[] intTable;
    private static int stateFlag = 1;
    private static Thread gameThread;
    private static int tickCount;
    private static int[] valueTable;
    private int[] rowBuffer;
    private static char[] charBuffer;
    private static int fontId;
    private static int frameCounter2;
    private static int phase;
    private static int[] colorTable2 = new int[76];
    private static byte[] columnValues;
    private static byte[] biomAtmosphere;
    private static byte[] upgradeLevels = new byte[2];
    private static int lineAdvance;
    private static int[] animFrames;
    private static int dialKeyCode;
    private static int angleA;
    private static int angleB;
    private static int dialRadius;
    private static int mapDim;
    private static int hits;
    private static int verticalSpeed;
    private static int currentSector;
    private static int rowOffset;
    private static int stats_0_dv;
    private static int contentWidth;
    private static int contentHeight;
    private static int limitHeight;
    private static int limitWidth;
    private static int compareCountdown;
    private static String[] labels;
    private static int[] boardMap;
    private static byte[] hpMax;
    private static Image[] dialImages = new Image[4];
    private static byte[] dataBlobA;
    private static byte levelIndex;
    private static boolean hintsEnabled;
    private static int blinkFlags;
    private static int[][] levelTable;
    private static byte playerLevel;
    private static byte gameMode;
    private static byte terrainPenalty;
    private static byte usePalOffset;
    private static byte[] attributes = new byte[4];

    private void drawStatsScreen(Graphics g) {
        if (labels == null) {
            return;
        }

        g.setClip(0, 0, 176, 204);

        // Paint the user enabled background.
        paintTiledBackground(g);

        boolean showMoney = levelTable[levelIndex][0] == 2 || levelTable[levelIndex][0] == 4;
        boolean showGrade = levelTable[levelIndex][0] == 4 || levelTable[levelIndex][0] == 5;
        // Bit test on the constant 3: the skill row is shown only when levelIndex is 2 or more.
        boolean showSkill = (3 >> levelIndex & 1) == 0;
        int lastItemId = levelTable[levelIndex][1];
        // The level row holds two header values followed by (lastItemId + 1) item entries per
        // sub-option, so this gives the number of sub-options.
        int levelSubOpt = (levelTable[levelIndex].length - 2) / (lastItemId + 1);
        // Up to 8 items get one extra summary column; exactly 9 get two summaries (slots 9 and
        // 10); more items get summaries at 9, 19 and 20, for 21 columns in all.
        int targetEntriesCt = lastItemId < 9 ? lastItemId + 1 : lastItemId == 9 ? 11 : 21;
        int lastItemX = fontGetWidth(fontId, "00") + 4;
        int rank = fontGetWidth(fontId, labels[3]) + 4;
        int total_coins = fontGetWidth(fontId, "+/-") + 2;

        drawFrame(g, 3, 10 - lineAdvance, 169, 161 + lineAdvance + 5, 26);
        drawFrame(g, 8, 20, 159, 151, 27);
        drawText(g, readString(163), 88, 20 - lineAdvance, Graphics.TOP | Graphics.HCENTER, -1);
        int w = fontGetWidth(fontId, labels[0]);
        int i = 88;
        if (w > 157) {
            // For an over-wide title, shifts the centre by half the overflow minus a scroll
            // amount, so the text pans inside the clipped box set next.
            i = 88 + ((w - 157 >> 1) - computeBonus(157, w));
            // Clip the title if too long
            g.setClip(9, 25, 157, lineAdvance);
        }
        drawText(g, labels[0], i, 25, Graphics.TOP | Graphics.HCENTER, -1);
        if (w > 157) {
            // Restore full screen clip.
            g.setClip(0, 0, 176, 204);
        }

        int y = 25 + lineAdvance;
        drawText(g, labels[showMoney ? 12 : 11], 87, y, Graphics.TOP | Graphics.HCENTER, -1);
        y += lineAdvance;

        // Legend with the up/down markers, centred in the frame.
        int f = 13 + (159 - (rank + 22 + fontGetWidth(fontId, labels[9]) + fontGetWidth(fontId, labels[10])) >> 1);
        drawFrameAt(g, animFrames[1], 0, f, y + (lineAdvance >> 1) + 1, 18);
        f += 11;
        drawText(g, labels[10], f, y, Graphics.TOP | Graphics.LEFT, -1);
        f += fontGetWidth(fontId, labels[10]) + rank;
        drawFrameAt(g, animFrames[2], 0, f, y + (lineAdvance >> 1) + 1, 18);
        f += 11;
        drawText(g, labels[9], f, y, Graphics.TOP | Graphics.LEFT, -1);
        y += lineAdvance;

        // Width of the row caption column.
        int h = max(fontGetWidth(fontId, labels[1]), fontGetWidth(fontId, labels[7]));
        for (int j = 15; j < levelSubOpt + 15; j++) {
            h = max(h, fontGetWidth(fontId, labels[j]));
        }
        int headerY = y;

        // Print a selection bar for the header row.
        g.setColor(-14966273);
        g.fillRect(11, y, limitWidth + h + 4, lineAdvance);
        drawText(g, labels[5], 13, y, Graphics.TOP | Graphics.LEFT, -1);

        // Row captions, scrolled vertically.
        g.setClip(13, y + lineAdvance + 2, h, limitHeight);
        // stats_0_dv and rowOffset are scroll positions in 8.8 fixed point; the integer part is
        // the pixel offset, e.g. 0x0A80 scrolls by 10 pixels.
        int syW = y + (lineAdvance + 2 - (stats_0_dv >> 8));
        drawText(g, labels[13], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
        syW += lineAdvance;
        if (levelSubOpt > 1) {
            for (int j = 0; j < 2; j++) {
                drawFrameAt(g, animFrames[3], 0, 13, syW, Graphics.TOP | Graphics.LEFT);
                drawText(g, labels[j + 15], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
                syW += lineAdvance;
            }
            drawFrameAt(g, animFrames[3], 0, 13, syW, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[7], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
            syW += lineAdvance;
            drawFrameAt(g, animFrames[4], 0, 13, syW, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[17], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
            syW += lineAdvance;
            drawFrameAt(g, animFrames[4], 0, 13, syW, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[1], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
            syW += lineAdvance;
            drawFrameAt(g, animFrames[4], 0, 13, syW, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[8], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
        } else {
            if (showSkill) {
                drawText(g, labels[15], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
                syW += lineAdvance;
            }
            drawText(g, labels[1], 13, syW, Graphics.TOP | Graphics.LEFT, -1);
        }

        g.setClip(0, 0, 176, 204);

        // Separator between captions and values.
        g.setColor(-14966273);
        g.drawLine(h + 13 + 1, headerY + lineAdvance + 2, h + 13 + 1, headerY + lineAdvance + 2 + limitHeight);
        g.drawLine(h + 13 + 2, headerY + lineAdvance + 4, h + 13 + 2, headerY + lineAdvance + 4 + limitHeight);

        int clipW = h + 13 + 2;
        int clipY = headerY + lineAdvance + 2;
        // Columns start right of the caption column and separator and move left by the horizontal
        // scroll.
        int columnX = 13 + (h + 2 - (rowOffset >> 8));
        int column = 0;
        int countToDisplay = 0;
        int redIter = 0;

        // Column widths differ: item columns advance by lastItemX, summary columns by rank.
        for (int j = 0; j < targetEntriesCt; j++) {
            int k = headerY;
            boolean levelOpt = false;
            String text = "";
            if (lastItemId < 9) {
                if (j == targetEntriesCt - 1) {
                    levelOpt = true;
                    text = labels[4];
                }
            } else if (j == 9) {
                levelOpt = true;
                text = levelTable[levelIndex][2] == 1 ? labels[3] : labels[2];
            } else if (j == 10 && lastItemId == 9) {
                levelOpt = true;
                text = labels[4];
            } else if (j == 19) {
                levelOpt = true;
                text = labels[2];
            } else if (j == 20) {
                levelOpt = true;
                text = labels[4];
            }

            // Clip the column to the value area.
            g.setClip(clipW + 1, 0, limitWidth - 1, 204);
            if (levelOpt) {
                // Summary column.
                drawText(g, text, columnX + (rank >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                int k2 = column;
                // Identity comparison is enough because text is always assigned one of the labels
                // entries directly.
                if (text == labels[3]) {
                    // Summary totals live in boardMap slots 18 to 20; per-row values are at 22 *
                    // row + slot, so each row has 22 slots.
                    k2 = 18;
                } else if (text == labels[2]) {
                    k2 = 19;
                } else if (text == labels[4]) {
                    drawText(g, "+/-", columnX + rank + (total_coins >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                    k2 = 20;
                }

                k += lineAdvance + 2 - (stats_0_dv >> 8);
                g.setClip(clipW + 1, clipY, limitWidth - 1, limitHeight);
                drawText(g, new StringBuffer().append("").append(boardMap[k2]).toString(),
                        columnX + (rank >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                k += lineAdvance;
                for (int syX = 0; syX < hpMax.length; syX++) {
                    if (showSkill || syX == hpMax.length - 1) {
                        if (showGrade) {
                            drawFrameAt(g, animFrames[syX < 3 ? 3 : 4], 0, columnX + (rank >> 1), k,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        drawText(g, new StringBuffer().append("").append(boardMap[22 * (hpMax[syX] & 0x7f) + k2])
                                .toString(), columnX + (rank >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                        if (k2 == 20) {
                            // Signed difference next to the total.
                            String score = new StringBuffer().append("")
                                    .append(boardMap[22 * (hpMax[syX] & 0x7f) + k2 + 1]).toString();
                            // Zero shows a label instead of a number, and positive values get an
                            // explicit plus sign.
                            if (boardMap[22 * (hpMax[syX] & 0x7f) + k2 + 1] == 0) {
                                score = labels[14];
                            } else if (boardMap[22 * (hpMax[syX] & 0x7f) + k2 + 1] > 0) {
                                score = new StringBuffer().append("+").append(score).toString();
                            }
                            drawText(g, score, columnX + rank + (total_coins >> 1), k,
                                    Graphics.TOP | Graphics.HCENTER, -1);
                        }
                        k += lineAdvance;
                    }
                }
                columnX += rank;
            } else {
                // Item column.
                int itemId = levelTable[levelIndex][column + 2];
                drawText(g, new StringBuffer().append("").append(itemId).toString(),
                        columnX + (lastItemX >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                if (column == usePalOffset) {
                    drawFrameAt(g, colorTable2[37], 0, columnX + (lastItemX >> 1), k + (lineAdvance >> 1) + 1, 3);
                }
                k += lineAdvance + 2 - (stats_0_dv >> 8);
                g.setClip(clipW + 1, clipY, limitWidth - 1, limitHeight);
                // columnValues is indexed from 0 while item ids start at 1.
                drawText(g, new StringBuffer().append("").append(columnValues[itemId - 1]).toString(),
                        columnX + (lastItemX >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                k += lineAdvance;
                // Compares the two comparison rows just past the sub-option rows; the two counters
                // move in opposite directions, giving each side's running lead.
                if (boardMap[22 * (levelSubOpt + 2) + column] < boardMap[22 * (levelSubOpt + 3) + column]) {
                    countToDisplay++;
                    redIter--;
                } else if (boardMap[22 * (levelSubOpt + 2) + column] > boardMap[22 * (levelSubOpt + 3) + column]) {
                    countToDisplay--;
                    redIter++;
                }
                // Rows are filled only up to the column at usePalOffset; later columns show the
                // header value alone.
                if (column <= usePalOffset) {
                    for (int syX = 0; syX < hpMax.length; syX++) {
                        if (showSkill || syX == hpMax.length - 1) {
                            if (!showMoney || (hpMax[syX] & 0x80) == 0) {
                                // Up/down marker against the reference row.
                                if (boardMap[22 * (hpMax[syX] & 0x7f) + column] < boardMap[column]) {
                                    drawFrameAt(g, animFrames[2], 0, columnX + (lastItemX - 10 >> 1),
                                            k + (lineAdvance - 6 >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                                } else if (boardMap[22 * (hpMax[syX] & 0x7f) + column] > boardMap[column]) {
                                    drawFrameAt(g, animFrames[1], 0, columnX + (lastItemX - 10 >> 1),
                                            k + (lineAdvance - 6 >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (showMoney && (hpMax[syX] & 0x80) != 0 && compareCountdown > 0) {
                                // The first comparison row uses countToDisplay and the other uses
                                // redIter.
                                int lead = (hpMax[syX] & 0x7f) == levelSubOpt + 2 ? countToDisplay : redIter;
                                if (lead == 0) {
                                    drawText(g, labels[6], columnX + (lastItemX >> 1), k,
                                            Graphics.TOP | Graphics.HCENTER, -1);
                                } else if (total(lead) > 9) {
                                    // Values too long for the box keep only a sign.
                                    drawText(g, lead > 0 ? "++" : "  ", columnX + (lastItemX >> 1), k,
                                            Graphics.TOP | Graphics.HCENTER, -1);
                                } else {
                                    // Negative leads are shown as blanks; only the leading side
                                    // shows a number.
                                    drawText(g, lead > 0 ? new StringBuffer().append("+").append(lead).toString() : "  ",
                                            columnX + (lastItemX >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                                }
                            } else {
                                drawText(g, new StringBuffer().append("")
                                        .append(boardMap[22 * (hpMax[syX] & 0x7f) + column]).toString(),
                                        columnX + (lastItemX >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                            }
                            k += lineAdvance;
                        }
                    }
                }
                columnX += lastItemX;
                column++;
            }
        }

        g.setClip(0, 0, 176, 204);

        // Paint the scrollbars when the content overflows.
        if (contentHeight > limitHeight) {
            // The vertical bar sits just right of the value area, the horizontal one just below
            // it.
            drawScrollBar(g, h + 13 + limitWidth + 5 + 1, clipY, limitHeight, stats_0_dv >> 8, contentHeight, false);
        }
        if (contentWidth > limitWidth) {
            drawScrollBar(g, h + 13 + 2, clipY + limitHeight + 5, limitWidth, rowOffset >> 8, contentWidth, true);
        }
    }

    /**
     * Draws a 4-pixel-wide bar of length l at (x, y), either horizontal or vertical, with end
     * boxes, a slot and a slider sized to the visible share of levelElementHp.
     */
    private void drawScrollBar(Graphics g, int x, int y, int l, int offset, int levelElementHp, boolean horizontal) {
        int blkL = l - 4;
        // Slider length is proportional to the visible share of the content, with a floor of 10 so
        // both 5-pixel end caps fit; e.g. l=100, total 400 gives 96*100/400 = 24.
        int blkW = blkL * l / levelElementHp;
        if (blkW < 10) {
            blkW = 10;
        }
        // Maps the scroll offset onto the free travel of the slider; callers only draw a bar when
        // content exceeds the view, so levelElementHp - l is positive here. E.g. offset 150 of 300
        // with 72 pixels free gives 36.
        int pos = offset * (blkL - blkW) / (levelElementHp - l);
        if (horizontal) {
            drawFrameAtTransformed(g, colorTable2[28], 0, 3, x, y, 20);
            drawFrameAtTransformed(g, colorTable2[29], 0, 3, x + l, y, 24);
            g.setColor(100);
            g.fillRect(x + 2, y, l - 4, 4);
            y++;
            int sliderX = x + (pos + 2);
            drawFrameAtTransformed(g, colorTable2[30], 0, 3, sliderX, y, 20);
            drawFrameAtTransformed(g, colorTable2[31], 0, 3, sliderX + blkW, y, 24);
            sliderX += 5;
            // The two end caps take 5 pixels each, leaving blkW - 10 for the filled middle.
            blkW -= 10;
            g.setColor(2714525);
            g.fillRect(sliderX, y, blkW, 2);
            g.setColor(3905758);
            g.drawLine(sliderX, y + 2 - 2, sliderX + blkW, y + 2 - 2);
            g.setColor(6270180);
            g.drawLine(sliderX, y + 2 - 1, sliderX + blkW, y + 2 - 1);
            return;
        }

        // Draw top and bottom box.
        drawFrameAtTransformed(g, colorTable2[28], 0, 0, x, y, 20);
        drawFrameAtTransformed(g, colorTable2[29], 0, 0, x, y + l, 36);

        // Draw the scrollbar slot.
        g.setColor(100);
        g.fillRect(x, y + 2, 4, l - 4);

        // Paint the slider with frames on its ends.
        x++;
        int sliderY = y + (pos + 2);
        drawFrameAt(g, colorTable2[30], 0, x, sliderY, 20);
        drawFrameAt(g, colorTable2[31], 0, x, sliderY + blkW, 36);
        sliderY += 5;
        blkW -= 10;
        g.setColor(6270180);
        g.fillRect(x, sliderY, 2, blkW);
        g.setColor(3905758);
        g.drawLine(x + 2 - 2, sliderY, x + 2 - 2, sliderY + blkW);
        g.setColor(2714525);
        g.drawLine(x + 2 - 1, sliderY, x + 2 - 1, sliderY + blkW);
    }

    private String formatScore(int i, int exitStatus) {
        // The value is fixed point with 8 fractional bits; at least 1.0 (256), and unless
        // exitStatus is 8, the whole part is shown with one format, otherwise i*3/256 with
        // another, e.g. 128 gives 1.
        return i >= 256 && exitStatus != 8 ? replacePlaceholder(4, readString(337), String.valueOf(i >> 8))
                : replacePlaceholder(4, readString(338), String.valueOf(i * 3 >> 8));
    }

    private void drawDial(Graphics g, int x, int y) {
        // Dial sweep span in degrees, scaled from dialRadius in 8.8 fixed point; e.g. dialRadius
        // 256 gives 180.
        mapDim = 180 * dialRadius >> 8;
        int height = dialImages[0].getHeight();

        // Paint the dial background.
        g.drawImage(dialImages[0], x - 40, y - (height >> 1), Graphics.TOP | Graphics.LEFT);

        // Paint the key matching the last pressed key.
        int dialKey = dialKeyCode == 25 ? 1 : dialKeyCode == 47 ? 2 : 3;
        if (playerLevel != 16 && phase == 3) {
            g.drawImage(dialImages[dialKey], x - 40 + dataBlobA[dialKey - 1 << 1],
                    y - (height >> 1) + dataBlobA[(dialKey - 1 << 1) + 1], Graphics.TOP | Graphics.LEFT);
        }

        int left = x - 43;
        int top = y - ((height >> 1) + 3);
        int ang = angleA;
        int ang2 = angleB;
        // Angles past the peak (dialRadius + 32) fold back, so the needle rises and then falls;
        // e.g. peak 100 and angle 130 gives 70.
        if (ang > dialRadius + 32) {
            ang = (dialRadius + 32 << 1) - ang;
        }
        // Scales the folded angle to degrees on the dial; the peak maps to mapDim + 24.
        int needle = ang * (mapDim + 24) / (dialRadius + 32);
        if (ang2 > dialRadius + 32) {
            ang2 = (dialRadius + 32 << 1) - ang2;
        }
        int marker = ang2 * (mapDim + 24) / (dialRadius + 32);

        // Needles as groups of {color, angle, x offset 1, x offset 2, inset}.
        int[] needles = {15876884, marker, 0, 1, 12};
        for (int pairingIter = 0; pairingIter < needles.length / 5; pairingIter++) {
            int angle = needles[pairingIter * 5 + 1];
            g.setColor(needles[pairingIter * 5]);
            // Needle length shrinks linearly from 80 at 0 degrees to 32 at 180, using the shorter
            // way round.
            int len = 80 - (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) * 48 / 180;
            int sin = sinDegrees(angle);
            int cos = cosDegrees(angle);
            // sin and cos are taken as 8-bit fixed point here, so the product with an 8-bit radius
            // factor is shifted by 18: 16 for the two fractions and 2 more to turn the width into
            // a radius of 38.
            int x1 = 38 - (sin * (256 - needles[pairingIter * 5 + 4]) * 38 >> 18) + 1;
            int y1 = (height >> 1) + (cos * (256 - needles[pairingIter * 5 + 4]) * ((height >> 1) - 2) >> 18) + 1;
            int x2 = 38 - (sin * (256 - len + needles[pairingIter * 5 + 4]) * 38 >> 18) + 1;
            int y2 = (height >> 1) + (cos * (256 - len + needles[pairingIter * 5 + 4]) * ((height >> 1) - 2) >> 18) + 1;
            // Drawn twice, one pixel apart, to make a 2-pixel-wide line.
            g.drawLine(left + x1 + needles[pairingIter * 5 + 2], top + y1, left + x2 + needles[pairingIter * 5 + 2], top + y2);
            g.drawLine(left + x1 + needles[pairingIter * 5 + 3], top + y1, left + x2 + needles[pairingIter * 5 + 3], top + y2);
        }

        // Blinking hint markers at the dial's end points.
        if (hintsEnabled && (blinkFlags & 0x10000100) != 0 && (frameCounter2 & 7) > 3) {
            int sin = sinDegrees(mapDim);
            int cos = cosDegrees(mapDim);
            drawFrameAt(g, colorTable2[37], 0, left + (38 - ((sin << 8) * 38 >> 18) + 1) + 2,
                    top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 3);
        }
        if (hintsEnabled && (blinkFlags & 0x20000200) != 0 && (frameCounter2 & 7) > 3) {
            int sin = sinDegrees(0);
            int cos = cosDegrees(0);
            drawFrameAt(g, colorTable2[37], 0, left + (38 - ((sin << 8) * 38 >> 18) + 1) + 2,
                    top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 33);
        }

        // Fill the sweep up to the current needle angle.
        g.setColor(15876884);
        int inc = needle < 0 ? -1 : 1;
        // Steps one degree at a time toward the needle in either sign; uses != so a negative
        // needle also ends.
        for (int a = 0; a != needle; a += inc) {
            int len = 80 - (a < 0 ? -a : a > 180 ? 360 - a : a) * 48 / 180;
            int sin = sinDegrees(a);
            int cos = cosDegrees(a);
            int x1 = 38 - (sin * 244 * 38 >> 18) + 1;
            int y1 = (height >> 1) + (cos * 244 * ((height >> 1) - 2) >> 18) + 1;
            int x2 = 38 - (sin * (256 - len + 12) * 38 >> 18) + 1;
            int y2 = (height >> 1) + (cos * (256 - len + 12) * ((height >> 1) - 2) >> 18) + 1;
            g.drawLine(left + x1, top + y1, left + x2, top + y2);
            g.drawLine(left + x1 + 1, top + y1, left + x2 + 1, top + y2);
        }
    }

    /**
     * Runs a bounce simulation on the static hits and verticalSpeed until the horizontal speed
     * falls to 16.0 (4096) or below while on the ground, and returns the distance covered, rounded
     * to 5. It changes hits and verticalSpeed as it runs.
     */
    private int simulateDecay() {
        int d = 0;
        int alpha = 0;
        // Sector 8 reads its surface factors from the 8th 5-byte record of biomAtmosphere; every
        // other sector uses the 1st.
        int difference = currentSector == 8 ? 8 : 1;
        computeSoundParams(false);
        while (hits > 4096 || d > 0) {
            alpha += hits >> 8;
            // Gravity of 5.0 per step in 8.8 fixed point.
            verticalSpeed -= 1280;
            if ((d += verticalSpeed >> 8) < 0) {
                // Bounce: damp both speeds by the surface's factors.
                int Va = biomAtmosphere[difference * 5] & 0xff;
                // The terrain penalty lowers bounce retention by 16/256, but never below 16.
                if (terrainPenalty > 0 && Va > 16) {
                    Va -= 16;
                }
                d = 0;
                hits = hits * Va >> 8;
                // Reverses and divides the vertical speed by the surface's divisor, dropping the
                // fractional bits.
                verticalSpeed = -(verticalSpeed >> 8) / biomAtmosphere[difference * 5 + 3] << 8;
                continue;
            }
            // Rolling friction: keeps 250/256 of the speed each step while airborne.
            hits = hits * 250 >> 8;
        }
        // Round to a multiple of 5.
        return ((alpha >> 8) + 2) / 5 * 5;
    }

    /**
     * Returns a percentage from the player's level and bonuses, blended with percent. Mode 4
     * always gives 100.
     */
    private static int calcEfficiency(int percent) {
        byte level = playerLevel;
        int result;
        if (level <= 4) {
            result = 10 + (level + 1);
        } else if (level <= 13) {
            result = 25 + (level + 1 - 5) * 3;
        } else if (level == 14) {
            result = 60;
        } else if (level == 15) {
            result = 70;
        } else {
            result = 5;
        }
        if (gameMode != 0) {
            // Any non-zero mode halves the distance to 100; e.g. 40 becomes 70.
            result = 100 - (100 - result >> 1);
        }
        // Attribute and upgrade bonuses scale the result in 8.8 fixed point; e.g. attributes[2] =
        // 2 alone gives 268/256.
        int adjusted = result * (256 + attributes[2] * 6 + (attributes[3] << 1) + upgradeLevels[1] * 3) >> 8;
        if (gameMode == 4) {
            return 100;
        }
        // Mixes percent squared with the adjusted value squared, weighted by percent; e.g. percent
        // 50, adjusted 60 gives (2500 + 1800) / 100 = 43.
        return (percent * percent + (100 - percent) * (adjusted * adjusted) / 100) / 100;
    }
}
