import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener
{
  private static byte[] spriteData;
  private static byte[] paletteData;
  private static int[] codeTable;
  private int[] palette = new int[256];
  private static int[] fontSizes = new int[2];
  private int[] colorTable = {
    589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1
  };

  private byte[][] soundData = new byte[3][];
  private int[] channelPans = new int[3];
  private static int flags;
  private static int actionFlags;
  private static int pauseFlags = 1;
  private int[] boardCells;
  private int mode;
  private int frameTick;
  private static int dirtyFlags;
  private static int cursorState;
  private static char[] charBuffer;
  private static byte currentKey = -1;
  private static int fontId;
  private static int frameCounter2;
  private static int[] colorTable2 = new int[76];
  private static int lineHeight;
  private static byte levelIndex;
  private static int[][] levelTable2;
  private static byte currentItem;
  private static String[][] dialogLines = new String[16][];
  private static String[] dialogSpeakers;
  private static int dialogColor;
  private static String[] hintLines;
  private static int dialogIndex = -1;
  private static String[][] levelScripts;
  private static String[] calendarRows;
  private static int colWidth;
  private static int questReward;
  private static int caretPos;
  private static int[] optionSprites;
  private static int splashSprite = -1;
  private static byte bonusValue;
  private static byte deltaY;
  private static int frameSeq;
  private static Image background;

  private synchronized void paintScreen(Graphics paramGraphics)
  {
    // Clips to the full 176x204 screen ('Ì' is char code 204), so clip state left by the previous
    // frame cannot hide any part of this one.
    paramGraphics.setClip(0, 0, 176, 'Ì');

    // A set 0x10000000 bit or a zero screen id means nothing is ready to show, so only the loading
    // bar is drawn and the method returns early.
    if (((flags & 0x10000000) != 0) || (flags == 0))
    {
      // Animated loading bar while no screen is shown
      Graphics g = paramGraphics;

      // Cycles 0..13 and scales by 4, so the bar head moves 0, 4, ... 52 px; for example frameSeq
      // 20 gives 20 % 14 = 6, then 6 << 2 = 24.
      int k = frameSeq++ % 14 << 2;

      g.setColor(-16777216);
      g.fillRect(66, 188, 44, 5);

      // The clip is one pixel inside the 44 px trough, so the trailing squares that start left of
      // it or run past its right edge are cut off instead of drawn over the border.
      g.setClip(67, 188, 42, 5);
      int[] arr = {
        -16777116, -13814910, -10918240, -7956035, -5059365, -2097159
      };
      // Six squares step 4 px back from the head, from the first colour to the last, giving a
      // fading tail behind it.
      for (int i = 0; i < 6; i++) {
        g.setColor(arr[i]);
        g.fillRect(k + 66 - i * 4, 189, 3, 3);
      }

      g.setColor(-16774846);
      // The clip is widened again before the outline is drawn, otherwise the border around the bar
      // would be clipped away.
      g.setClip(65, 187, 46, 7);
      g.drawRect(65, 187, 45, 6);
      return;
    }

    // The font has to be selected before the pause check, because the pause text below is measured
    // and drawn with it.
    setFontSlot(paramGraphics, fontId);
    // While pause bit 0x10 is set, a black screen with the speaker lines replaces every other
    // screen, whatever the value of flags.
    if ((pauseFlags & 0x10) != 0)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 176, 'Ì');

      int j = getFontHeight(fontId);
      for (int i = 0; (dialogSpeakers != null) && (i < dialogSpeakers.length); i++)
        drawText(paramGraphics, dialogSpeakers[i], 88, (204 - dialogSpeakers.length * j >> 1) + i * j, 3, -1);
      return;
    }

    // The screen id picks the layout; an id with no case here draws nothing beyond the font setup
    // above.
    switch (flags)
    {
    case 2:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 204);

      drawAnchoredFrame(paramGraphics, splashSprite, 0, 0, 88, 102, 3);

      break;
    case 4:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 204);

      drawAnchoredFrame(paramGraphics, splashSprite, 0, 0, 88, 102, 3);

      break;
    case 5:
        Graphics gfx = paramGraphics;
        GameScreen screen = this;
        int y = 0;
        lineHeight = screen.getFontHeight(fontId);
        // Modes 4, 25 and 27 draw the plain rows with the highlight style.
        boolean highlight = (screen.mode == 4) || (screen.mode == 25) || (screen.mode == 27);
        // Modes 25, 26 and 27 draw the menu over the game scene and tiled background and start
        // rows at y = 12; every other mode uses a flat colour fill instead.
        if ((screen.mode == 25) || (screen.mode == 27) || (screen.mode == 26)) {
            screen.paintScene(gfx);
            paintTiledBackground(gfx);
            y = 12;
        }
        else {
            Graphics gfxCopy = gfx;

            gfx.setColor(8169964);
            gfxCopy.fillRect(0, 0, 176, 204);
            // The title sprite is drawn only when the layout kind in boardCells[2] is not 2 and
            // sprite slot 9 is set; rows then start below it with 3 px of padding above and below.
            if ((screen.boardCells != null)
                    && (screen.boardCells[2] != 2) && (colorTable2[9] != 0)) {
                screen.drawSprite(gfx, colorTable2[9], 0, 88, 3, 17);
                y = 0 + 3 + screen.getItemHeight(colorTable2[9]) + 3;
            }
        }

        if (screen.boardCells != null) {
            int hasTop = 0, hasBottom = 0;
            // boardCells holds records from index 3 on; the low byte of each header is the record
            // length, so a header whose low byte is 0 would never advance the loop. The top byte
            // is the record type.
            for (int scan = 3; scan < screen.boardCells.length; scan += (screen.boardCells[scan] & 0xff)) {
                // This first pass only looks for type 0x04000000 records, so that the up and down
                // arrows drawn with a later slot row already know both directions.
                if ((screen.boardCells[scan] & 0xFF000000) != 67108864) continue;
                if (screen.boardCells[(scan + 1)] == 1) hasTop = 1;
                else hasBottom = 1;
            }
            int rowIndex = 0;
            // Second pass: draws each record in order, moving y down by the height each record
            // reports.
            for (int off = 3; off < screen.boardCells.length; off += (screen.boardCells[off] & 0xff)) {
                int rowHeight = 0;
                // The frame for layout kinds 4 and 5 is drawn once, before the first record, so
                // that later rows sit on top of it.
                if (rowIndex == 0) {
                    if (screen.boardCells[2] == 4) {
                        screen.drawFrame(gfx, 12, 56, 152, 118, 26);
                    } else if (screen.boardCells[2] == 5) {
                        // A kind 5 box is four text lines plus 16 px of padding and is centred
                        // vertically; for example lineHeight 12 gives boxH 64 at y = 70.
                        int boxH = lineHeight * 4 + 16;
                        screen.drawFrame(gfx, 12, 204 - boxH >> 1, 152,
                                boxH, 26);
                    }
                }
                int slotId;
                int slotCol;
                int total;
                int spaceWidth;
                switch (screen.boardCells[off] & 0xFF000000) {
                case 33554432:
                    // In mode 20, entry -1002 shows the background image if it is loaded, or else
                    // falls back to its text lines, which are drawn only when present.
                    if ((screen.mode == 20) && (screen.boardCells[(off + 1)] == -1002)) {
                        if (background != null) {
                            gfx.drawImage(background, 176 - background.getWidth() >> 1,
                                    y, 20);
                            rowHeight = background.getHeight();
                            break;
                        }
                        if (dialogLines[screen.boardCells[(off + 2)]] != null) {
                            rowHeight = dialogLines[screen.boardCells[(off + 2)]].length * lineHeight + 1;
                            screen.drawLines(gfx, dialogLines[screen.boardCells[(off + 2)]], 88, y, 17, lineHeight);
                        }
                        break;
                    }
                    // Outside that case the dialog lines are read without a null check, so the
                    // text slot must be filled. The +1 leaves a 1 px gap after the block.
                    rowHeight = dialogLines[screen.boardCells[(off + 2)]].length * lineHeight + 1;
                    if (screen.boardCells[2] == 5) {
                        int boxH = lineHeight * 4 + 16;

                        // Inside a kind 5 box the text is centred in the box and the running y is
                        // replaced, not added to.
                        y = (204 - boxH >> 1) + (boxH - rowHeight >> 1);
                    }

                    screen.drawLines(gfx, dialogLines[screen.boardCells[(off + 2)]], 88, y, 17, lineHeight);

                    break;
                case 83886080:
                    // Bits 0x1000, 0x2000, 0x20000, 0x80000, 0x100000, 0x4000 and 0x808000/0x10000
                    // are tested in this order, so when several are set the first one wins.
                    if ((screen.boardCells[off] & 0x1000) != 0) {
                        y += 47;

                        screen.drawText(gfx, dialogLines[screen.boardCells[(off + 2)]][0], 16, y, 20, -1);

                        int y2 = y + 16;
                        int h2 = (lineHeight << 2) + 16;
                        screen.drawItemList(gfx, 16, y2, 144, h2, -1, true);

                        y = y2 + h2 + (8 + lineHeight);
                    } else if ((screen.boardCells[off] & 0x2000) != 0) {
                        y += 47;

                        screen.drawText(gfx, levelScripts[currentItem][1], 16, y, 20, -1);

                        int y2 = y + 16;
                        int h2 = (lineHeight << 2) + 16;
                        screen.drawItemList(gfx, 16, y2, 144, h2, -1, false);

                        y = y2 + h2 + (8 + lineHeight);
                    } else if ((screen.boardCells[off] & 0x20000) != 0) {
                        y += 51;

                        int h2 = lineHeight * 5 + 16;
                        screen.drawItemList(gfx, 16, y, 144, h2, -1, true);
                        } else {
                        if ((screen.boardCells[off] & 0x80000) != 0)
                        {
                            int h2 = 2 * lineHeight + 16;
                            // Anchored near the bottom: the list is 2 lines plus 16 px tall and
                            // ends 5 px above y = 178, whatever the current y is.
                            screen.drawItemList(gfx, 16, 178 - (h2 + 5), 144, h2, -1, true);

                            y += h2; } else {
                            if ((screen.boardCells[off] & 0x100000) != 0)
                            {
                                y += 63;

                                int h2 = (lineHeight << 2) + 16;
                                screen.drawItemList(gfx, 16, y, 144, h2, -1, true);

                                y = y + h2 + (8 + lineHeight);
                            } else if ((screen.boardCells[off] & 0x4000) != 0) {
                                int rowH = lineHeight << 2;
                                int col = 0;

                                screen.drawText(gfx, screen.readString(43), 16, 33, 20, -1);
                                int off2 = screen.charWidth2(fontId, '0');

                                gfx.setColor(-15309823);
                                // Marks the selected calendar cell: the column comes from
                                // colWidth, the row from questReward, and the row width is centred
                                // inside the 144 px box.
                                gfx.fillRect(16 + colWidth * (off2 << 2) - 1 + (144 - off2 * (calendarRows[0].length() - 1) >> 1), y + questReward * lineHeight + 8 + (lineHeight << 1) + 1 - 10, 13, 10);

                                screen.drawScreenClip(gfx, 16, y, 144);
                                y += rowH; } else {
                                if ((screen.boardCells[off] & 0x808000) != 0) {
                                    // Bit 0x800000 selects the first column of levelTable2; 0x8000
                                    // without it selects the second. While a key is held, level
                                    // row 12 is used.
                                    int side = (screen.boardCells[off] & 0x800000) != 0 ? 1 : 0;
                                    byte levelNo = currentKey != -1 ? 12 : levelIndex;
                                    int boxY = y;
                                    int extra = 0;
                                    int offsetX = 0;
                                    int maxLevel = levelTable2[levelNo][(side != 0 ? 0 : 1)];
                                    String[] lines = dialogLines[screen.boardCells[(off + 2)]];

                                    // Slide-in / slide-out animation of the hint box
                                    if (dialogColor != 0) {
                                        // Bits 16..23 of dialogColor hold the rule and the low
                                        // byte holds the animation phase. Rules 1..4 apply to one
                                        // side and rules 5..8 to the other.
                                        int rule = dialogColor >> 16 & 0xFF;

                                        if ((((side != 0) && (rule >= 1) && (rule <= 4)) || ((side == 0) && (rule >= 5) && (rule <= 8)))
                                                && ((dialogColor & 0xFF) > 1)) {
                                            // Phase 2..15 keeps the box still with hint text and
                                            // one star fewer. Phase 16..31 slides it right by
                                            // (phase - 16) * 11 px. Phase 32..47 slides it back
                                            // from the right and shows the normal text. Past 48,
                                            // the star drops only while bit 1 is clear, which
                                            // makes it blink.
                                            if (((dialogColor & 0xFF) & 0xFFFFFFFF) < 16) {
                                                maxLevel -= 1;
                                                lines = hintLines;
                                            } else if (((dialogColor & 0xFF) & 0xFFFFFFFF) < 32) {
                                                // 176 >> 4 means each phase step moves the box 11
                                                // px; for example phase 24 gives 8 * 176 >> 4 = 88.
                                                offsetX = (((dialogColor & 0xFF) & 0xFFFFFFFF) - 16) * 176 >> 4;
                                                maxLevel -= 1;
                                                lines = hintLines;
                                            } else if (((dialogColor & 0xFF) & 0xFFFFFFFF) < 48) {
                                                offsetX = (48 - ((dialogColor & 0xFF) & 0xFFFFFFFF)) * 176 >> 4;
                                                maxLevel -= 1;
                                            } else if ((((dialogColor & 0xFF) & 0xFFFFFFFF) > 48) &&
                                                    (((dialogColor >> 1 & 0x1) & 0xFFFFFFFF) == 0)) {
                                                maxLevel -= 1;
                                            }
                                        }
                                    }
                                    screen.drawFrame(gfx, offsetX + 16, boxY, 144, 62, 27);

                                    int length = lines.length;
                                    // Text and the star row, (length + 1) lines in all, are
                                    // centred in the 62 px box.
                                    int textTop = boxY + (62 - (length + 1) * lineHeight >> 1);
                                    screen.drawLines(gfx, lines, offsetX + 16 + 4, textTop, 20, lineHeight);

                                    int starsY = textTop + length * lineHeight;
                                    int starX = offsetX + 16 + 4;
                                    for (int star = 0; star < 5; star++) {
                                        // Stars up to and including maxLevel use sprite 72 and the
                                        // rest use 71, so maxLevel -1 draws all five empty.
                                        screen.drawSprite(gfx, colorTable2[(star <= maxLevel ? 72 : 71)], 0, starX + star * 14, starsY, 20);
                                    }

                                    rowHeight = 64;
                                }
                                else if ((screen.boardCells[off] & 0x10000) != 0) {
                                    gfx.setColor(0);
                                    gfx.fillRect(14, y, 148, 47);
                                    gfx.fillRect(14, y + 47 + 8, 148, 47);

                                    int cellX = 14;
                                    y += 47;

                                    // The grid holds at most 12 cells, in two rows of six; after
                                    // cell 5 it wraps to the second row 55 px lower, which is the
                                    // 47 px row plus the 8 px gap.
                                    for (int cell = 0; cell < (currentKey == -1 ? levelIndex : 12); cell++) {
                                        screen.drawSprite(gfx, colorTable2[44], 0, cellX, y, 36);

                                        int itemWidth = screen.getItemWidth(colorTable2[44]);
                                        // The spacing spreads six items evenly over 148 px.
                                        cellX += itemWidth + (148 - itemWidth * 6) / 5;

                                        if (cell == 5) {
                                            cellX = 14;

                                            y += 55;
                                        }
                                    }
                                }
                            }
                        } }
                    break;
                case 16777216:
                    // The low byte of word 3 is the slot id and the next byte is the column; slot
                    // id 255 means no slot row is drawn.
                    slotId = screen.boardCells[(off + 3)] & 0xFF;
                    slotCol = screen.boardCells[(off + 3)] >> 8 & 0xFF;

                    if (slotId != 255) {
                        y = 12;

                        rowHeight = screen.drawSlotRow(gfx, null, slotCol, 12, y, slotId, 5);

                        if (hasTop != 0) {
                            // absInt(frameCounter2 % 6 - 3) swings 3, 2, 1, 0, 1, 2, so the arrows
                            // bob by up to 3 px.
                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 0 + (175 - absInt(frameCounter2 % 6 - 3)), 19, 10);
                        }

                        if (hasBottom != 0) {
                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 0 + (163 + absInt(frameCounter2 % 6 - 3)), 19, 10);
                        }

                    }

                    if (screen.boardCells[2] == 2)
                    {
                        screen.drawFrame(gfx, 8, 29, 160, 149, 26);
                        y = 33;
                        if ((screen.mode == 14) && ((dialogIndex == 1310720) || (dialogIndex == 2097152))) {
                            screen.drawText(gfx, screen.readString(247 + levelIndex), 16, y, 20, -1);
                        } else if (screen.mode != 13) {
                            screen.drawText(gfx, dialogLines[screen.boardCells[(off + 2)]][0], 16, y, 20, -1);
                        }
                        rowHeight = lineHeight + 1;
                    }

                    break;
                case 50331648:
                    int flagMask = screen.boardCells[off] & 0xFFFF00;
                    int textY = y + 7;

                    // The low 16 bits of word 3 pick a bit of dirtyFlags; this works only for
                    // indices 0..31, since int shifts wrap at 32.
                    int flag = (dirtyFlags & 1 << (screen.boardCells[(off + 3)] & 0xFFFF)) != 0 ? 1 : 0;
                    String stateText = flag == 1 ? screen.readString(12) : screen.readString(13);
                    String itemName = dialogLines[screen.boardCells[(off + 2)]][0];
                    int sub;
                    // Mask 0xB000 marks an on/off toggle; the slot value is inverted, so the set
                    // state uses variant 0.
                    if ((flagMask & 0xB000) != 0) {
                        int v = 1 - flag;
                        screen.drawSlotRow(gfx, stateText, -1, 89, y, v, 2);

                        rowHeight = 19;

                        screen.drawBanner(gfx, 12, y, 75, rowIndex == screen.frameTick, false);

                        screen.drawText(gfx, itemName, 49, textY, 3, -1);

                        if (rowIndex == screen.frameTick) {
                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 81 - absInt(frameCounter2 % 6 - 3), y + 7, 10);
                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 18 + absInt(frameCounter2 % 6 - 3), y + 7, 6);
                        }

                    }
                    else
                    {
                        int index;
                        if ((flagMask & 0x200) != 0) {
                            sub = cursorState >> 8 & 0x1;
                            screen.drawSlotRow(gfx, screen.readString(sub + 47), -1, 89, y, sub, 2);

                            rowHeight = 19;

                            screen.drawBanner(gfx, 12, y, 79, rowIndex == screen.frameTick, false);

                            screen.drawText(gfx, itemName, 51, textY, 3, -1);

                            if (rowIndex == screen.frameTick) {
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 85 - absInt(frameCounter2 % 6 - 3), y + 7, 10);
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 18 + absInt(frameCounter2 % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x400) != 0) {
                            index = cursorState & 0xFF;
                            // The value is shown 1-based, while the slot variant cycles through
                            // three.
                            screen.drawSlotRow(gfx, new StringBuffer().append("").append(index + 1).toString(), -1, 89, y, index % 3, 3);

                            rowHeight = 19;

                            screen.drawBanner(gfx, 12, y, 79, rowIndex == screen.frameTick, false);

                            screen.drawText(gfx, itemName, 51, textY, 3, -1);

                            if (rowIndex == screen.frameTick) {
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 85 - absInt(frameCounter2 % 6 - 3), y + 7, 10);
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 18 + absInt(frameCounter2 % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x10000) != 0) {
                            screen.drawSlotRow(gfx, new StringBuffer().append(bonusValue > 0 ? "+" : "").append(bonusValue).toString(), -1, 89, y, 0, 1);

                            rowHeight = 19;

                            screen.drawBanner(gfx, 12, y, 75, rowIndex == screen.frameTick, false);

                            screen.drawText(gfx, itemName, 49, textY, 3, -1);

                            if (rowIndex == screen.frameTick) {
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 81 - absInt(frameCounter2 % 6 - 3), y + 7, 10);
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 18 + absInt(frameCounter2 % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x20000) != 0) {
                            screen.drawSlotRow(gfx, new StringBuffer().append(deltaY > 0 ? "+" : "").append(deltaY).toString(), -1, 89, y, 0, 1);

                            rowHeight = 19;

                            screen.drawBanner(gfx, 12, y, 75, rowIndex == screen.frameTick, false);

                            screen.drawText(gfx, itemName, 49, textY, 3, -1);

                            if (rowIndex == screen.frameTick) {
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 81 - absInt(frameCounter2 % 6 - 3), y + 7, 10);
                                screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 18 + absInt(frameCounter2 % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x800) != 0) {
                            y += 6;
                            textY += 6;

                            // Centres the text line in the 15 px entry field, which sits 6 px
                            // lower than other rows.
                            int baseY = y + (15 - lineHeight >> 1);

                            int charX = 129;

                            screen.drawSlotRow(gfx, null, -1, 89, y, 0, 0);

                            rowHeight = 19;

                            screen.drawBanner(gfx, 12, y, 75, rowIndex == screen.frameTick, false);

                            screen.drawText(gfx, itemName, 49, textY, 3, -1);

                            total = 0;
                            spaceWidth = screen.charWidth2(fontId, ' ');
                            // First pass measures the entry, second pass draws it centred
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) charX -= (total >> 1);
                                // The entry field is fixed at 10 characters; charBuffer must hold
                                // at least 10 and uses ' ' for an empty slot.
                                for (int kk = 0; kk < 10; kk++) {
                                    int charW = screen.charWidth2(fontId, charBuffer[kk]);

                                    if (pass == 0) {
                                        total += charW;
                                    }
                                    else {
                                        if (kk != caretPos) gfx.setColor(8169964); else gfx.setColor(-1);
                                        if (charBuffer[kk] != ' ') {
                                            screen.drawChars(gfx, null, charBuffer, kk, 1, charX, baseY, 20, -1);
                                        } else if (((kk == caretPos) && ((frameCounter2 & 0x3) < 2)) || (kk != caretPos)) {
                                            gfx.drawLine(charX + 1, baseY + lineHeight, charX + spaceWidth - 2, baseY + lineHeight);
                                        }if (((kk == caretPos) && ((frameCounter2 & 0x3) < 2)))
                                        {
                                            gfx.drawLine(charX, baseY + lineHeight, charX + charW - 2, baseY + lineHeight);
                                        }if (kk == caretPos) {
                                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 0, charX + (charW + 1 >> 1) - 1, baseY - 3, 33);

                                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 6, charX + (charW + 1 >> 1) - 1, y + 19 - 1, 17);
                                        }

                                        // The arrows show whether the caret can move further left
                                        // or right; the right arrow appears only after the first
                                        // character is filled.
                                        if ((kk == 0) && (caretPos > 0)) {
                                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, charX - 3, baseY + (lineHeight >> 1), 10);
                                        }
                                        if ((kk == 9) && (caretPos < 9) && (charBuffer[0] != ' ')) {
                                            screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, charX + charW + 2, baseY + (lineHeight >> 1), 6);
                                        }
                                        charX += charW;
                                    }
                                }
                            }
                        } else {
                            screen.drawBanner(gfx, 12, y, 152, rowIndex == screen.frameTick, highlight);

                            rowHeight = 19;
                            screen.drawText(gfx, dialogLines[screen.boardCells[(off + 2)]][0], 88, y + 7, 3, -1);
                        }
                    }
                    break;
                case 100663296:
                    // Reaches past the frame box by one line for each script entry after the first
                    // two.
                    int boxWidth = 16 + (levelScripts[0].length - 2) * lineHeight;
                    int height;
                    if ((screen.boardCells[off] & 0x4000) != 0) {
                        // With bit 0x4000, the height is capped by the space left below y and the
                        // list is centred in it, then raised by 10 px.
                        height = min(boxWidth, 204 - (y + 25) - lineHeight - ((screen.boardCells[off] & 0x4000) != 0 ? 40 : 0));
                        y += 204 - (y + 25) - height >> 1;

                        y += -10;
                    } else {
                        height = lineHeight * 7 + 16;
                        // Otherwise the 7-line list sits 5 px above y = 174.
                        y = 174 - height - 5;
                    }

                    int pad = 0;
                    screen.drawItemList(gfx, 16, y, 144, height, -1, false);

                    // Bit 0x10000 takes the title from the text slot in boardCells[5] instead of
                    // the current item's script.
                    if ((screen.boardCells[off] & 0x10000) != 0)
                        screen.drawText(gfx, dialogLines[screen.boardCells[5]][0], 24, y - lineHeight - 1, 20, -1);
                    else {
                        screen.drawText(gfx, levelScripts[currentItem][1], 24, y - lineHeight - 1, 20, -1);
                    }

                    if ((screen.boardCells[off] & 0xA000) != 0) {
                        screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 3, 142 + absInt(frameCounter2 % 6 - 3), y - 3, 36);

                        screen.drawAnchoredFrame(gfx, colorTable2[32], 0, 7, 160 - absInt(frameCounter2 % 6 - 3), y - 3, 40);
                    }

                    rowHeight = height + 4;
                    if ((screen.boardCells[off] & 0x4000) != 0) {
                    }break;
                }

                y += rowHeight;
                rowIndex++;
            }

            if ((screen.mode == 22) || (screen.mode == 21)) {
                int panelH = 204 - (66 + screen.getItemHeight(colorTable2[1]));
                // Two sprites per option: the low byte of cursorState picks the option and bit 8
                // picks which of its pair is shown.
                int itemId = optionSprites[((cursorState & 0xFF) << 1) + (cursorState >> 8 & 0x1)];
                int itemH = screen.getItemHeight(itemId);

                int barY = 63 + (panelH >> 1) + (itemH >> 1) - 22 + 5;
                screen.drawFrame(gfx, 11, 63 + (panelH >> 1) - (itemH >> 1), 154, itemH + 20, 26);

                screen.drawFrame(gfx, 31, 63 + (panelH >> 1) - (itemH >> 1) + 10, 114, itemH, 27);

                // The clip is reset because the frames drawn above may have narrowed it.
                gfx.setClip(0, 0, 176, 204);
                gfx.setColor(-12817047);
                gfx.fillRect(36, barY, 104, 20);

                gfx.drawLine(37, barY + 22 - 2, 138, barY + 22 - 2);
                gfx.drawLine(38, barY + 22 - 1, 137, barY + 22 - 1);

                screen.drawSprite(gfx, itemId, 0, 88, 63 + (panelH >> 1), 3);
            }
        }

        drawHeader(paramGraphics);

        break;
    case 6:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 204);

      // Returns without drawing the header, unlike the other screens.
      return;
    case 12:
      paintScene(paramGraphics);
      break;
    }
  }

}
