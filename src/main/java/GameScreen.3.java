import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

/**
 * Runs both the game loop and one-shot background jobs: any thread other than gameThread executes
 * the job coded in the low bits of flags, then returns.
 */
public final class GameScreen extends GameCanvas
    implements Runnable, PlayerListener, MessageListener {

    public final void run() {
        // A thread that is not gameThread only services a pending job; the frame loop below is
        // reserved for gameThread.
        if (Thread.currentThread() != gameThread) {
            // Bit 28 marks a job as pending; the remaining bits select which job to run.
            if ((flags & 0x10000000) != 0) {
                // Masking off bit 28 leaves the job number, so a flags value of 0x10000006 runs
                // case 6.
                switch (flags & 0xefffffff) {
                    case 1: {
                        this.mode = -1;
                        resetAll();
                        // Layout of resmap: byte 1 is the layer count, bytes 2 to 5 the node
                        // count, bytes 6 to 15 the palette block, then 9-byte layer and node
                        // records, then the pair table and the action tables.
                        byte[] resMap = readResource("resmap", -1);
                        // The mask reads the count as unsigned, giving 0 to 255 instead of a
                        // negative number for bytes of 0x80 and above.
                        int layerCount = resMap[1] & 0xff;
                        int nodeCount = readInt(resMap, 2);
                        paletteData = new byte[10];
                        System.arraycopy(resMap, 6, paletteData, 0, 10);
                        spriteData = new byte[layerCount * 9];
                        System.arraycopy(resMap, 16, spriteData, 0, layerCount * 9);
                        // Layer records begin at offset 16, so with 3 layers the node records
                        // start at 16 + 27 = 43.
                        int pos = 16 + layerCount * 9;
                        mapEntries = new byte[nodeCount * 9];
                        System.arraycopy(resMap, pos, mapEntries, 0, nodeCount * 9);
                        pos += nodeCount * 9;
                        int pairCount;
                        // Each pair is 6 bytes: a signed 16-bit key followed by a 4-byte int,
                        // stored as two neighbouring entries of intTable. A count of 0 leaves
                        // intTable as it was.
                        if ((pairCount = resMap[pos++] & 0xff) != 0) {
                            intTable = new int[pairCount << 1];
                            for (int n = 0; n < pairCount; n++, pos += 6) {
                                // The cast to short sign-extends the key, so the bytes 0xFF 0xFE
                                // are stored as -2, not 65534.
                                intTable[n << 1] = (short) ((resMap[pos] & 0xff) << 8 | resMap[pos + 1] & 0xff);
                                intTable[(n << 1) + 1] = readInt(resMap, pos + 2);
                            }
                        }
                        int tableCount;
                        // Each action table is a 4-byte length followed by that many 4-byte ints.
                        // A length of 0 leaves that row null rather than an empty array.
                        if ((tableCount = resMap[pos++] & 0xff) != 0) {
                            actionTable = new int[tableCount][];
                            for (int t = 0; t < tableCount; t++) {
                                int length = readInt(resMap, pos);
                                pos += 4;
                                if (length != 0) {
                                    actionTable[t] = new int[length];
                                    for (int n = 0; n < length; n++, pos += 4) {
                                        actionTable[t][n] = readInt(resMap, pos);
                                    }
                                }
                            }
                        }
                        mapLayers = new byte[layerCount][];
                        dayIndex = 0;
                        // Every preloadPack is matched by an unloadPack once the loads from that
                        // pack are finished; the allocations in between depend on the pack being
                        // open.
                        preloadPack(4);
                        int imageA = allocateImage(4, -1, 1, true);
                        int slot = -1;
                        // reuse a slot already holding this image, else take a free one
                        for (int n = 0; n < 2; n++) {
                            // A slot counts as taken when tileRows is non-null. Reuse needs that
                            // and a matching image id in colorPair.
                            if (tileRows[n] != null && colorPair[n] == imageA) {
                                slot = n;
                                break;
                            }
                        }
                        if (slot == -1) {
                            for (int n = 0; n < 2; n++) {
                                // A slot is free only when both its font and its tile rows are
                                // null.
                                if (fonts[n] == null && tileRows[n] == null) {
                                    short[] tiles = null;
                                    byte[] tileBytes;
                                    if ((tileBytes = getTileData(3)) != null) {
                                        // The tile data is read as big-endian shorts, two bytes
                                        // each, so 10 bytes give 5 tiles. Any trailing odd byte is
                                        // dropped.
                                        tiles = new short[tileBytes.length >> 1];
                                        for (int m = 0; m < tiles.length; m++) {
                                            tiles[m] = readShort(tileBytes, m << 1);
                                        }
                                    }
                                    tileRows[n] = tiles;
                                    colorPair[n] = imageA;
                                    slot = n;
                                    break;
                                }
                            }
                            // When no slot is free the frame just allocated is released again, and
                            // fontId ends up as -1.
                            if (slot == -1) {
                                releaseFrame(imageA);
                            }
                        }
                        fontId = slot;
                        dataRows = new byte[12][];
                        // Entries 0 to 5 hold units 64 to 69 and entries 6 to 11 hold units 70 to
                        // 75, matching the two 6-unit groups used by the cursorState bit 8
                        // selection later.
                        for (int n = 0; n < 6; n++) {
                            dataRows[n] = loadUnitData(n + 64);
                            dataRows[n + 6] = loadUnitData(n + 70);
                        }

                        // Indices that receive no image below keep -1, which marks them as empty.
                        for (int n = 0; n < colorTable2.length; n++) {
                            colorTable2[n] = -1;
                        }

                        colorTable2[1] = allocateImage(6, -1, 1, false);
                        colorTable2[2] = allocateImage(7, -1, 1, false);
                        colorTable2[3] = allocateImage(8, -1, 1, false);
                        colorTable2[4] = allocateImage(9, -1, 1, false);
                        colorTable2[5] = allocateImage(10, -1, 1, false);
                        colorTable2[9] = allocateImage(12, -1, 1, false);
                        colorTable2[10] = allocateImage(14, -1, 1, false);
                        colorTable2[11] = allocateImage(16, -1, 1, false);
                        colorTable2[12] = allocateImage(18, -1, 1, false);
                        colorTable2[13] = allocateImage(20, -1, 1, false);
                        colorTable2[14] = allocateImage(22, -1, 1, false);
                        colorTable2[15] = allocateImage(24, -1, 1, false);
                        colorTable2[16] = allocateImage(26, -1, 1, false);
                        colorTable2[17] = allocateImage(28, -1, 1, false);
                        colorTable2[18] = allocateImage(30, -1, 1, false);
                        colorTable2[19] = allocateImage(32, -1, 1, false);
                        colorTable2[20] = allocateImage(34, -1, 1, false);
                        colorTable2[21] = allocateImage(36, -1, 1, false);
                        colorTable2[22] = allocateImage(38, -1, 1, false);
                        colorTable2[24] = allocateImage(40, -1, 1, false);
                        colorTable2[25] = allocateImage(42, -1, 1, false);
                        colorTable2[27] = allocateImage(46, -1, 1, false);
                        colorTable2[26] = allocateImage(44, -1, 1, false);
                        colorTable2[28] = allocateImage(48, -1, 9, false);
                        colorTable2[29] = allocateImage(50, -1, 9, false);
                        colorTable2[30] = allocateImage(52, -1, 9, false);
                        colorTable2[31] = allocateImage(54, -1, 9, false);
                        colorTable2[32] = allocateImage(56, -1, 201, false);
                        colorTable2[33] = allocateImage(58, -1, 1, false);
                        colorTable2[37] = allocateImage(79, -1, 1, false);
                        colorTable2[38] = allocateImage(81, -1, 1, false);
                        colorTable2[39] = allocateImage(77, -1, 1, true);
                        // When languageIndex is -1, sprite set 0 is loaded and the operator config
                        // is skipped.
                        if (languageIndex == -1) {
                            loadSpriteFrames(0);
                        } else {
                            loadSpriteFrames(languageIndex);
                            loadOperatorConfig();
                        }
                        unloadPack(4);
                        preloadPack(1);
                        formationTable = loadIntArray(144);
                        animData = getTileData(148);
                        spriteIndex = getTileData(145);
                        collisionMap = new int[4][];
                        bandColors = loadIntArray(179);
                        collisionMap[0] = loadIntArray(178);
                        collisionMap[1] = loadIntArray(177);
                        collisionMap[2] = loadIntArray(176);
                        collisionMap[3] = loadIntArray(175);
                        rowCounts = loadIntArray(180);
                        frameData = new byte[3][];
                        frameData[0] = getTileData(181);
                        frameData[1] = getTileData(182);
                        frameData[2] = getTileData(183);
                        // The level tables are loaded only once and survive later runs of this
                        // job.
                        if (levelTable == null) {
                            levelTable = new int[13][];
                            for (int n = 0; n < 13; n++) {
                                levelTable[n] = loadIntArray(149 + n);
                            }
                        }
                        if (levelTable2 == null) {
                            levelTable2 = new int[13][];
                            for (int n = 0; n < 13; n++) {
                                levelTable2[n] = loadIntArray(162 + n);
                            }
                        }
                        // Resource 184 holds the columns of all 13 levels back to back, and offset
                        // walks through it level by level.
                        int[] combinedColumns = loadIntArray(184);
                        hudCols = new int[13][];
                        for (int offset = 0, level = 0; level < hudCols.length; level++) {
                            // Each level table is 2 header ints followed by rows of
                            // (levelTable[level][1] + 1) ints. For example, a length of 26 with a
                            // header value of 3 gives (26 - 2) / 4 = 6 columns.
                            int columns = (levelTable[level].length - 2) / (levelTable[level][1] + 1);
                            hudCols[level] = new int[columns];
                            for (int n = 0; n < columns; n++) {
                                hudCols[level][n] = combinedColumns[offset + n];
                            }
                            offset += columns;
                        }
                        frameWidths = new int[6];
                        // Only entry 5 is filled here and entry 4 is filled per round in job 6.
                        // The other entries stay -1.
                        for (int n = 0; n < 6; n++) {
                            frameWidths[n] = -1;
                        }
                        frameWidths[5] = allocateImage(114, -1, 1, true);
                        frameHeights = loadIntArray(116);
                        dialImages[0] = getImage(117);
                        dialImages[1] = getImage(118);
                        dialImages[2] = getImage(119);
                        dialImages[3] = getImage(120);
                        dataBlobA = getTileData(121);
                        hudImage = getImage(135);
                        if (animFrames == null) {
                            animFrames = new int[5];
                        }
                        animFrames[1] = allocateImage(127, -1, 1, true);
                        animFrames[2] = allocateImage(129, -1, 1, true);
                        animFrames[3] = allocateImage(131, -1, 1, true);
                        animFrames[4] = allocateImage(133, -1, 1, true);
                        backgroundImage2 = getImage(122);
                        iconIdA = allocateImage(123, -1, 1, true);
                        iconIdB = allocateImage(125, -1, 1, true);
                        extraTableOne = loadIntArray(240);
                        ambientOffsets = loadIntArray(203);
                        unloadPack(1);
                        loadTheme();
                        preloadPack(2);
                        bpIndex = allocateImage(0, -1, 1, true);
                        unloadPack(2);
                        // The next job is queued before the date is initialised, so initDate runs
                        // while job 2 is already marked pending.
                        setFlags(2);
                        dayIndex = 0;
                        frameCounter2 = 0;
                        initDate();
                        break;
                    }

                    case 2: {
                        preloadPack(2);
                        int oldImageBp = bpIndex;
                        // The new frame is allocated before the old one is released, so bpIndex
                        // never refers to a freed frame, even if the allocation fails.
                        bpIndex = allocateImage(0 + gravity, -1, 1, true);
                        releaseFrame(oldImageBp);
                        unloadPack(2);
                        break;
                    }

                    case 3:
                        loadOperatorLogo();
                        resetScreen(20, 256);
                        break;

                    case 4: {
                        preloadPack(4);
                        dialogBytes = getTileData(89);
                        dialogIds = loadIntArray(90);
                        dialogTextBytes = getTileData(91);
                        dialogPositions = new int[18][];
                        for (int n = 0; n < 18; n++) {
                            dialogPositions[n] = loadIntArray(92 + n);
                        }
                        setupFrameTable(9);
                        setupFrameTable(-1);
                        setupFrameTable(12);
                        unloadPack(4);
                        preloadPack(3);
                        // The order of these calls fixes the slot numbers, so the -1 entries act
                        // as placeholders that keep the later sounds at fixed positions.
                        findSoundSlot(-1);
                        findSoundSlot(241);
                        findSoundSlot(-1);
                        findSoundSlot(242);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(243);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        unloadPack(3);
                        preloadPack(2);
                        // The same allocate-then-release swap as in job 2, here using image 2.
                        int localImageBp = bpIndex;
                        bpIndex = allocateImage(2, -1, 1, true);
                        releaseFrame(localImageBp);
                        unloadPack(2);
                        break;
                    }

                    case 5: {
                        if (mode == 22 || mode == 21) {
                            preloadPack(4);
                            // When bit 31 of cursorState is clear, all 12 unit images are built.
                            // Otherwise only the one chosen by bit 8 (the group) and the low byte
                            // (the unit index) is built.
                            if ((cursorState & 0x80000000) == 0) {
                                jTable = new int[24];
                                for (int n = 0; n < 6; n++) {
                                    jTable[n << 1] = allocateImage(60, n + 64, 1, true);
                                    jTable[(n << 1) + 1] = allocateImage(62, n + 70, 1, true);
                                }
                                audioIndex = jTable[0];
                            } else {
                                // For example, with bit 8 set and a low byte of 2, image 62 is
                                // built for unit 64 + 6 + 2 = 72.
                                audioIndex = allocateImage((cursorState >> 8 & 1) == 0 ? 60 : 62, 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                            }
                            byte[] charBytes = getTileData(76);
                            charTable = new char[charBytes.length >> 1];
                            for (int n = 0; n < charTable.length; n++) {
                                // Characters are stored as big-endian 16-bit code units.
                                charTable[n] = (char) ((charBytes[n << 1] & 0xff) * 256 + (charBytes[(n << 1) + 1] & 0xff));
                            }
                        }
                        // This unloadPack also runs when mode is neither 21 nor 22, in which case
                        // no matching preloadPack ran.
                        unloadPack(4);
                        break;
                    }

                    case 6: {
                        int keptCount = 0;
                        if (cellFlags != null) {
                            for (int n = 0; n < cellFlags.length; n++) {
                                // Only entries with bit 7 set are kept, and their order is
                                // preserved. When none are kept the array becomes null, and when
                                // all are kept it is left untouched.
                                if ((cellFlags[n] & 0x80) != 0) {
                                    keptCount++;
                                }
                            }
                            if (keptCount == 0) {
                                cellFlags = null;
                            } else if (keptCount != cellFlags.length) {
                                byte[] kept = new byte[keptCount];
                                for (int n = 0, out = 0; n < cellFlags.length; n++) {
                                    if ((cellFlags[n] & 0x80) != 0) {
                                        kept[out++] = cellFlags[n];
                                    }
                                }
                                cellFlags = kept;
                            }
                        }
                        clearCaches();
                        preloadPack(1);
                        // The round state is reset on the first entry, on a pending action, or
                        // after game over. When autoAdvanceFlag is already set and neither of the
                        // other two holds, the level state carries over.
                        if ((autoAdvanceFlag == 0) || (actionCode != -1) || gameOverFlag) {
                            if (actionCode != -1) {
                                byteStateC = 1;
                            } else {
                                // Byte 0 of the level table sets the starting value of byteStateC.
                                // A pending action always starts it at 1.
                                byteStateC = (byte) levelTable[levelIndex][0];
                            }
                            cursorIndex2 = 0;
                            for (int n = 0; n < 18; n++) {
                                cellCounts[n] = 0;
                            }
                            resetState();
                            if (((levelIndex == 0) && (((dirtyFlags & 0x10) != 0) || gameOverFlag))) {
                                startSequence();
                            }
                            if (actionCode == -1 && !gameOverFlag) {
                                // After a normal start the flag is set so that re-entering this
                                // job skips the reset.
                                autoAdvanceFlag = 1;
                            }
                        }
                        // The two sprites are resolved only once, while lastTouchX still holds its
                        // initial value of -1.
                        if (lastTouchX == -1) {
                            altSprite = resolveItem(altSprite, 138 + (((cursorState >> 8 & 1) == 0) ? 0 : 4), 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                            lastTouchX = resolveItem(lastTouchX, 136 + (((cursorState >> 8 & 1) == 0) ? 0 : 4), 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                        }
                        frameWidths[4] = resolveItem(frameWidths[4], (110 + (((cursorState >> 8 & 1) == 0) ? 0 : 2)), 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, false);
                        unloadPack(1);
                        loadLevel(true);
                        initBuffers();
                        preloadPack(4);
                        audioIndex = allocateImage((cursorState >> 8 & 1) == 0 ? 60 : 62, 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                        unloadPack(4);
                        // Queues job 9, which builds the minimap from the level just loaded.
                        setFlags(9);
                        break;
                    }

                    case 9: {
                        // zoomScale is 8.8 fixed point, so a span of 200 at a scale of 128 gives
                        // 100 cells.
                        int gridWidth = ((mapMaxX - cameraX) * zoomScale) >> 8;
                        int gridHeight = ((mapMaxY - cameraY) * zoomScale) >> 8;
                        int originX = cameraX << 4;
                        int originY = cameraY << 4;
                        // 4017 cells make a 103 x 39 grid, and every cell starts at 0, the value
                        // used for open ground.
                        for (int n = 0; n < 4017; n++) {
                            bulletData[n] = 0;
                        }
                        // scan-fill every map polygon into the 103-wide grid, row by row
                        for (int poly = 0; poly < envelopes.length; poly++) {
                            // Polygon coordinates are in units 16 times finer than the camera
                            // (originX is cameraX << 4), so the shift by 12 is 8 for the
                            // fixed-point scale plus 4 for that factor.
                            int left = ((envelopes[poly][1] - originX) * zoomScale) >> 12;
                            int top = ((envelopes[poly][2] - originY) * zoomScale) >> 12;
                            int right = (((envelopes[poly][3] - originX) * zoomScale) >> 12);
                            int bottom = (((envelopes[poly][4] - originY) * zoomScale) >> 12);
                            // Type 6 marks a single point: only its top-left cell is set, and no
                            // clipping is applied.
                            if (envelopes[poly][0] == 6) {
                                bulletData[top * 103 + left] = (byte) envelopes[poly][0];
                            } else if ((left < 103) && (top < 39) && (right >= 0) && (bottom >= 0)) {
                                if (left < 0) {
                                    left = 0;
                                }
                                if (top < 0) {
                                    top = 0;
                                }
                                if (right >= 103) {
                                    right = 102;
                                }
                                if (bottom >= 39) {
                                    bottom = 38;
                                }
                                int pointEnd = envelopes[poly].length - 2;
                                for (int k = 3; k < pointEnd; k += 2) {
                                    // Vertices are stored relative to the polygon's corner at
                                    // twice the cell resolution, offset by -1 in x and +1 in y.
                                    // This keeps them off the cell centres so an edge never passes
                                    // exactly through a sample point.
                                    bulletY[k - 1] = ((((envelopes[poly][k + 2] - originX) * zoomScale) >> 12) - left << 1) - 1;
                                    bulletY[k] = ((((envelopes[poly][k + 3] - originY) * zoomScale) >> 12) - top << 1) + 1;
                                }
                                for (int row = top; row <= bottom; row++) {
                                    int nearest = 999;
                                    int crossings = 0;
                                    // Each row lowers every vertex y by 2 (one cell), so a sign
                                    // change between neighbouring vertices marks an edge crossing
                                    // the current scanline.
                                    bulletY[3] -= 2;
                                    for (int k = 5; k < pointEnd; k += 2) {
                                        bulletY[k] -= 2;
                                        int crossX;
                                        // The x crossing is interpolated linearly along the edge,
                                        // and only crossings to the right of the polygon's left
                                        // edge are recorded.
                                        if ((bulletY[k - 2] * bulletY[k]) < 0 && ((bulletY[k - 3] > 0) || (bulletY[k - 1] > 0)) && (crossX = bulletY[k - 3] - ((bulletY[k - 1] - bulletY[k - 3]) * bulletY[k - 2]) / (bulletY[k] - bulletY[k - 2])) > 0) {
                                            bulletX[crossings++] = crossX;
                                            if (crossX < nearest) {
                                                nearest = crossX;
                                            }
                                        }
                                    }
                                    if (crossings != 0) {
                                        int crossCount = crossings;
                                        for (int col = left; col <= right; col++) {
                                            int spanStart = nearest;
                                            int spanCol = col;
                                            // An odd crossing count means the column starts inside
                                            // the shape, so cells are filled up to the nearest
                                            // crossing.
                                            if ((crossings & 1) == 1) {
                                                while ((nearest >= 0) && (col <= right)) {
                                                    bulletData[row * 103 + col++] = (byte) envelopes[poly][0];
                                                    nearest -= 2;
                                                }
                                            }
                                            // Jumps the column past the gap to the next crossing.
                                            // The half-resolution distance is rounded up to whole
                                            // cells.
                                            col += ((nearest + 1) >> 1);
                                            if (crossings == 1) {
                                                col = right;
                                            } else {
                                                nearest = 999;
                                                for (int n = 0; n < crossCount; n++) {
                                                    int distance;
                                                    if ((distance = bulletX[n] - ((col + 1 - left) << 1)) > 0 && distance < nearest) {
                                                        nearest = distance;
                                                    } else if ((distance <= 0) && (distance >= spanStart + ((spanCol - col - 1) << 1))) {
                                                        crossings--;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // mark everything outside the border polygon as -2
                        int borderEnd = borderPolygon.length - 2;
                        // The border uses the same half-cell scan as above, but relative to the
                        // grid origin rather than a polygon corner.
                        for (int k = 3; k < borderEnd; k += 2) {
                            bulletY[k - 1] = (((borderPolygon[k + 2] - originX) * zoomScale) >> 12 << 1) - 1;
                            bulletY[k] = (((borderPolygon[k + 3] - originY) * zoomScale) >> 12 << 1) + 1;
                        }
                        for (int row = 0; row < gridHeight; row++) {
                            int nearest = 999;
                            int crossings = 0;
                            bulletY[3] -= 2;
                            for (int k = 5; k < borderEnd; k += 2) {
                                bulletY[k] -= 2;
                                int crossX;
                                if ((bulletY[k - 2] * bulletY[k]) < 0 && ((bulletY[k - 3] > 0) || (bulletY[k - 1] > 0)) && (crossX = bulletY[k - 3] - ((bulletY[k - 1] - bulletY[k - 3]) * bulletY[k - 2]) / (bulletY[k] - bulletY[k - 2])) > 0) {
                                    bulletX[crossings++] = crossX;
                                    if (crossX < nearest) {
                                        nearest = crossX;
                                    }
                                }
                            }
                            int crossCount = crossings;
                            for (int col = 0; col < gridWidth; col++) {
                                int spanStart = nearest;
                                int spanCol = col;
                                // Here an even count means the column is outside the border, so
                                // those cells are set to -2.
                                if ((crossings & 1) == 0) {
                                    while ((nearest >= 0) && (col <= gridWidth)) {
                                        bulletData[row * 103 + col++] = -2;
                                        nearest -= 2;
                                    }
                                }
                                col += ((nearest + 1) >> 1);
                                nearest = 999;
                                for (int n = 0; n < crossCount; n++) {
                                    int distance;
                                    if ((distance = bulletX[n] - ((col + 1) << 1)) > 0 && distance < nearest) {
                                        nearest = distance;
                                    } else if ((distance <= 0) && (distance >= spanStart + ((spanCol - col - 1) << 1))) {
                                        crossings--;
                                    }
                                }
                            }
                        }
                        int colorList[] = new int[256];
                        // Halving each channel darkens the band colour for palette index 1. The
                        // 0xfefefe mask clears the low bits so that no channel's bit spills into
                        // the one below.
                        colorList[1] = (bandColors[animIndex] & 0xfefefe) >> 1;
                        int colorCount = 2;
                        bufferImage = null;
                        // Adds a 1-pixel margin on every side so the outline can be drawn outside
                        // the map cells.
                        byte[] pixels = new byte[(gridWidth + 2) * (gridHeight + 2)];
                        int cell = 0;
                        for (int row = 0; row < gridHeight; row++) {
                            int baseColor = 5609813;
                            for (int col = 0; col < gridWidth; col++) {
                                int color = 0;
                                int fill = -1;
                                switch (bulletData[cell]) {
                                    case 0:
                                        fill = 2254387;
                                        // The cell up-left is 104 cells back in the 103-wide grid.
                                        // Checking row and col first keeps that index from going
                                        // negative.
                                        if ((row > 0) && (col > 0) && (bulletData[cell - 104] == 5)) {
                                            fill = 1592100;
                                        }
                                        break;

                                    case 1:
                                        fill = baseColor;
                                        break;

                                    case 2:
                                        fill = 16777198;
                                        if ((row == 0) || (col == 0) || (bulletData[cell - 104] != 2)) {
                                            fill = 14277067;
                                        }
                                        break;

                                    case 3: {
                                        int waterColor;
                                        // One cell in eight gets a random shade. The << binds
                                        // looser than +, so each channel is shifted after its
                                        // offset is added.
                                        if (nextRandom(8) == 6) {
                                            int shade = nextRandom(256);
                                            waterColor = 41 + (shade * 87 >> 8) << 16 | 137 + (shade * 55 >> 8) << 8 | 0xff;
                                        } else {
                                            waterColor = 2722303;
                                        }
                                        if ((row > 0) && (col > 0) && (bulletData[cell - 104] != 3)) {
                                            // Clearing the low 2 bits of each channel before
                                            // multiplying by 3 stops one channel from carrying
                                            // into the next, giving 75% brightness.
                                            waterColor = ((waterColor & 0xfcfcfc) * 3) >> 2;
                                        }
                                        color = waterColor;
                                        fill = -1;
                                        break;
                                    }

                                    case 4:
                                        if (nextRandom(4) == 3) {
                                            fill = 8947848 + 1118481 * ((nextRandom(256) >> 3) & 3);
                                        } else {
                                            fill = 13421772;
                                        }
                                        break;

                                    case 5:
                                        color = 1127185;
                                        break;

                                    case 6:
                                        fill = 0;
                                        break;

                                    case 8:
                                        fill = 5622869;
                                        break;

                                    case 9:
                                        color = 3359795;
                                        break;

                                    case 10:
                                        fill = 5605427;
                                        break;

                                    default:
                                        break;
                                }
                                if (fill != -1) {
                                    color = fill;
                                }
                                if (bulletData[cell] != -2) {
                                    // Cuts each channel to 4 bits and then repeats them, so 0xA0
                                    // becomes 0xAA, which reduces the number of distinct palette
                                    // entries.
                                    int rgb = ((color & 0xf0f0f0) >> 4) * 17;
                                    int index;
                                    for (index = 0; index < colorCount; index++) {
                                        if (rgb == colorList[index]) {
                                            pixels[(row + 1) * (gridWidth + 2) + col + 1] = (byte) index;
                                            // Setting the index to 512 ends the search and makes
                                            // it fail the index == colorCount test. Once 256
                                            // colours are in use, new colours keep pixel value 0.
                                            index = 512;
                                        }
                                    }
                                    if ((index == colorCount) && (colorCount < 256)) {
                                        pixels[(row + 1) * (gridWidth + 2) + col + 1] = (byte) colorCount;
                                        colorList[colorCount++] = rgb;
                                    }
                                    // palette index 1 draws the outline around the map area
                                    if ((col == 0) || (bulletData[cell - 1] == -2)) {
                                        pixels[(row + 1) * (gridWidth + 2) + col] = 1;
                                    }
                                    if ((col == gridWidth - 1) || (bulletData[cell + 1] == -2)) {
                                        pixels[(row + 1) * (gridWidth + 2) + col + 2] = 1;
                                    }
                                    if ((row == 0) || (bulletData[cell - 103] == -2)) {
                                        pixels[row * (gridWidth + 2) + col + 1] = 1;
                                    }
                                    if ((row == gridHeight - 1) || (bulletData[cell + 103] == -2)) {
                                        pixels[(row + 2) * (gridWidth + 2) + col + 1] = 1;
                                    }
                                }
                                cell++;
                            }
                            if ((row & 3) == 0) {
                                progressPercent = 10 + (row * 90) / (gridHeight - 1);
                            }
                            // Skips the unused tail of the 103-wide row, so cell stays aligned to
                            // the next grid row.
                            cell += 103 - gridWidth;
                        }
                        byte[] paletteBytes = new byte[1024];
                        for (int n = 0; n < colorCount; n++) {
                            if (n != 0) {
                                // Each palette entry is 4 bytes, alpha then R, G and B. Entry 0
                                // keeps alpha 0 so it is transparent, and every other entry is
                                // opaque.
                                paletteBytes[n << 2] = -1;
                            }
                            for (int channel = 0; channel < 3; channel++) {
                                // The shifts are 16, 8 and 0, taking red, green and blue in that
                                // order.
                                paletteBytes[(n << 2) + channel + 1] = (byte) (colorList[n] >> 16 - (channel << 3));
                            }
                        }
                        bufferImage = createPng(gridWidth + 2, gridHeight + 2, 8, paletteBytes, pixels, false);
                        camAngle = lastValue;
                        camX = animTick;
                        camY = animPhase;
                        lastScreen = 0;
                        setFlags(10);
                        break;
                    }

                    case 10: {
                        // Rendering continues until renderFrame sets lastScreen negative. Job 9
                        // set it to 0 before queueing this job.
                        while (lastScreen >= 0) {
                            renderFrame();
                        }
                        mapOriginY = baseHeight;
                        mapOriginX = camX;
                        combo = camY;
                        bonus = camAngle;
                        for (int n = 0; n < 64; n++) {
                            // Every second field of the 64 three-short records is reset to -64.
                            blockIndices[n * 3 + 1] = -64;
                        }
                        byteStateE = 0;
                        setFlags(12);
                        processState(30);
                        setLabelsFromIds(15, 15);
                        break;
                    }

                    case 11:
                        cursorIndex2++;
                        if (actionCount == 0) {
                            clearCaches();
                            loadLevel(true);
                            initBuffers();
                            setLabelsFromIds(15, 15);
                        } else {
                            autoAdvanceFlag = 0;
                            if (actionCount > 0) {
                                if (!gameOverFlag) {
                                    // Stores blue in the high 16 bits, green in bits 8 to 15 and
                                    // red in the low byte.
                                    colorKeys[levelIndex] = ((colorBlue & 0xffff) << 16) | ((colorGreen & 255) << 8) | colorRed & 255;
                                }
                                scoreCounters[15]++;
                                if (currentKey == (byte) -1) {
                                    if (!gameOverFlag) {
                                        addNotice(dialogTextBytes[(levelIndex << 2) + 2], false, -1);
                                        addNotice(dialogTextBytes[(levelIndex << 2) + 3], false, -1);
                                    }
                                }
                                // levelIndex tops out at 11. Moving past it sets currentKey to 0,
                                // which stops the notices above from being shown again.
                                if (levelIndex + 1 > 11) {
                                    currentKey = 0;
                                    levelIndex = 11;
                                } else {
                                    levelIndex++;
                                }
                                // After game over, the level and index saved earlier are restored
                                // instead of advancing.
                                if (gameOverFlag) {
                                    levelIndex = paletteIndex;
                                    cursorIndex2 = savedIndex;
                                    resetRound();
                                    gameOverFlag = false;
                                    resetScreen(4, 256);
                                } else {
                                    resetRound();
                                    handleEvent(10, 256);
                                }
                            } else {
                                scoreCounters[16]++;
                                if (gameOverFlag) {
                                    levelIndex = paletteIndex;
                                    cursorIndex2 = savedIndex;
                                    resetRound();
                                    gameOverFlag = false;
                                    resetScreen(4, 256);
                                } else {
                                    resetRound();
                                    handleEvent(10, 256);
                                }
                            }
                        }
                        break;

                    case 13:
                        resetRound();
                        resetScreen(10, 256);
                        break;

                    case 14:
                        cellCounts[cursorIndex2] = 0;
                        resetRound();
                        handleEvent(10, 256);
                        break;

                    case 15:
                        resetCounters();
                        resetRound();
                        resetScreen(6, 256);
                        break;

                    default:
                        break;
                }
                // The pending bit is cleared only after the job finishes. A job that called
                // setFlags inside the switch keeps its own job number but loses bit 28.
                flags &= 0xefffffff;
            }
            return;
        }
        do {
            // When the screen is hidden, hideNotify is called on every pass. showNotify is called
            // once it is shown again while bit 0 of pauseFlags is still set.
            if (!isShown()) {
                hideNotify();
            } else if ((pauseFlags & 1) == 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - frameEnd; // millis elapsed since last game tick
                int ticks = 0;
                // The backlight is re-triggered every 5 seconds with a 10-second duration, so it
                // stays on while the game runs.
                if (now > frameTime + 5000L) {
                    AppHost.display.flashBacklight(10000);
                    frameTime = now;
                }
                while (elapsed > 0L) {
                    // step is the time left until the next fixed 100 ms boundary, measured from
                    // the last processed time.
                    long step = frameStart + FIXED_TICK_MS - frameEnd;
                    if (elapsed >= step) {
                        // after too many catch-up ticks, drop the backlog
                        if (++ticks > 2) {
                            frameStart = now;
                            elapsed = 0L;
                            continue;
                        }
                        // Key presses gathered since the last tick are handed over and then
                        // cleared, so each press reaches exactly one fixed tick.
                        keyFlags = angleCounter;
                        helpMode = heldKeys | angleCounter;
                        angleCounter = 0;
                        tick(step);
                        tick();
                        frameStart += FIXED_TICK_MS;
                        frameEnd += step;
                        elapsed -= step;
                    } else {
                        // A partial step moves only the time-based update; the fixed tick() waits
                        // for a full step.
                        tick(elapsed);
                        elapsed = 0L;
                    }
                }

                frameEnd = now;
                // Once the stored switch time has passed, the vibration is stopped.
                if (lastSwitchTime != 0L && lastSwitchTime < now) {
                    vibrate(0);
                }
                // Repainting is skipped while flags is 0.
                if (flags != 0) {
                    repaint();
                    serviceRepaints();
                }
            } else if (isShown()) {
                showNotify();
            }
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }

        } while (gameThread != null);
    }

    /**
     * Length of one fixed game tick, in milliseconds.
     */
    private static final long FIXED_TICK_MS = 100L;

    private static byte mapEntries[];
    private static byte spriteData[];
    private static byte mapLayers[][];
    private static byte paletteData[];
    private int actionTable[][];
    private static int intTable[];
    private int palette[] = new int[256];
    private Image frameImages[][] = new Image[128][];
    private byte byteCache[][] = new byte[128][];
    private static Font fonts[] = new Font[2];
    private static int fontSizes[] = new int[2];
    private static int colorPair[] = new int[2];
    private static short tileRows[][] = new short[2][];
    private static long frameTime;
    private static long lastSwitchTime;

    private int colorTable[] = {
        589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1
    };

    private String mimeTypes[] = {
        "audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"
    };

    private int channelPans[] = new int[3];
    private int loopCounts[] = new int[3];

    private static int flags;
    private static int keyFlags;
    private static int helpMode;
    /**
     * Starts at 1, so the loop calls showNotify before running any ticks.
     */
    private static int pauseFlags = 1;
    private static Thread gameThread;
    private static long frameStart;
    private static long frameEnd;
    private static int progressPercent;
    private static int angleCounter;
    private static int heldKeys;
    private static int frameCount;
    private int boardCells[];
    private int mode;
    private static byte cellFlags[];
    private static int activeSlot;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int dirtyFlags;
    private static int cursorState;
    private static byte currentKey = (byte) -1;
    private static int fontId;
    private static int frameCounter2;
    private static int dayIndex;
    private static int gravity;
    private static int phase;
    private static int ammo;
    private static int colorTable2[] = new int[76];
    private static int extraTableOne[];
    private static int ambientOffsets[];
    private static byte animData[];
    private static byte spriteIndex[];
    private static int cameraX;
    private static int cameraY;
    private static int mapMaxX;
    private static int mapMaxY;
    private static int zoomScale;
    private static short envelopes[][];
    private static short borderPolygon[];
    private static byte bulletData[];
    private static int bulletX[];
    private static int bulletY[];
    private static int bandColors[];
    private static Image bufferImage;
    /**
     * Starts at -1 so that job 10's render loop does nothing until job 9 sets it to 0.
     */
    private static int lastScreen = -1;
    private static int bonus;
    private static int mapOriginY;
    private static int mapOriginX;
    private static int combo;
    private static int baseHeight;
    private static int camX;
    private static int camY;
    private static int camAngle;
    private static byte frameData[][];
    private static int frameWidths[];
    private static int frameHeights[];
    private static int animFrames[];
    private static int collisionMap[][];
    private static int rowCounts[];
    private static int animIndex;
    private static int animTick;
    private static int animPhase;
    private static short lastValue;
    private static short blockIndices[] = new short[192];
    private static int iconIdA;
    private static int iconIdB;
    private static Image backgroundImage2;
    private static int lastTouchX = -1;
    private static int altSprite = -1;
    private static int audioIndex = -1;
    private static int actionCount;
    private static Image hudImage;
    private static Image dialImages[] = new Image[4];
    private static byte dataBlobA[];
    private static byte dataRows[][];
    private static byte byteStateC;
    private static byte levelIndex;
    private static byte byteStateE;
    private static int formationTable[];
    private static int actionCode = -1;
    private static int levelTable[][];
    private static int levelTable2[][];
    private static int hudCols[][];
    private static byte cursorIndex2;
    private static short cellCounts[] = new short[18];
    private static byte paletteIndex;
    private static byte savedIndex;
    private static boolean gameOverFlag;
    private static int scoreCounters[] = new int[33];
    private static byte languageIndex;
    private static int dialogPositions[][];
    private static byte dialogBytes[];
    private static byte dialogTextBytes[];
    private static int dialogIds[];
    private static int colorKeys[];
    private static int colorRed;
    private static int colorGreen;
    private static int colorBlue;
    private static char[] charTable;
    private static int jTable[];
    private static int bpIndex = -1;
    private static byte autoAdvanceFlag;
}
