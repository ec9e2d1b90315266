import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener
{
  private static long randomSeed;
  private static byte[] dataBuffer;
  private int[] valueTable = new int[256];
  private static int[] firstPair = new int[2];
  private static int[] secondPair = new int[2];
  // value/mask pairs of the AMR, MIDI and RIFF file headers
  private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
  private int[] playerStates = new int[3];
  private Player[] players = new Player[3];
  private int[] playerSounds = new int[3];
  private static int gameMode = 1;
  private static int loadingPercent;
  private static int selectedOption;
  private static int stateTimer;
  private static int[] trigTable;
  private int[] scoreValues;
  private static char[] textChars;
  private static byte aimPointCount;
  private static int mapWidth;
  private static int mapHeight;
  private static short[][] mapObjects;
  private static short[] aimPoints = new short[4];
  private static byte[] heightMap;
  private static byte[] lightMap;
  private static int[] projected;
  private static byte[] terrainTypes;
  private static int[] crossings;
  private static int[] relativeCoords;
  private static int[] columnTops;
  private static int[] skyColors;
  private static Image viewImage;
  private static int renderStep = -1;
  private static Graphics viewGraphics;
  private static int viewCos;
  private static int viewSin;
  private static int flagCell;
  private static int cameraHeight;
  private static int cameraX;
  private static int cameraY;
  private static int cameraAngle;
  private static int[] columnColors = new int[176];
  private static int[] spanStarts = new int[176];
  private static byte[][] treeShapes;
  private static int[][] palettes;
  private static int[] colorSteps;
  private static int[] baseColors;
  private static int[] treeColors;
  private static int[] typeShading = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
  private static int skyIndex;
  private static int holeX;
  private static int holeY;
  private static int startX;
  private static int startY;
  private static int lieHeight;
  private static int frameCounter;
  private static int lieType;
  private static int lieX;
  private static int lieY;
  private static int golferIndex;
  private static boolean puttMode = false;
  private static byte club;
  private static byte shotModifier;
  private static byte courseIndex;
  private static int ballX;
  private static int ballY;

  // Builds the landscape view one step per call: setup, one step per map object, then one per screen row.
  private void renderView()
  {
    int step;
    if((step = renderStep) == 0) {
      System.gc();
      frameCounter = 0;
      viewCos = cosine(cameraAngle >> 4);
      viewSin = -sine(cameraAngle >> 4);
      cameraHeight = heightAt(cameraX, cameraY);
      randomSeed = cameraX * 7 + cameraY * 12299;
      int cell = 38720;
      // 38720 cells is 220 rows times 176 columns, one terrain type per screen cell. Every cell is
      // reset to type 0 before the objects are filled in.
      while(cell-- != 0) {
        terrainTypes[cell] = 0;
      }
      flagCell = -1;
      colorSteps = new int[14];
      baseColors = new int[14];
      System.arraycopy(palettes[courseIndex > 0 ? 0 : 1], 0, colorSteps, 0, 14);
      System.arraycopy(palettes[courseIndex > 0 ? 2 : 3], 0, baseColors, 0, 14);
      // per-channel difference to the base colour, in sixteenths
      for(int n = 0; n < colorSteps.length; n++) {
        // Each channel's difference is shifted down within its own field, so a later multiply by 0
        // to 16 adds at most the full difference. For example, a red difference of 0x300000
        // becomes 3 << 16.
        colorSteps[n] = ((colorSteps[n] & 0xff0000) - (baseColors[n] & 0xff0000) >> 20 << 16)
            + ((colorSteps[n] & 0xff00) - (baseColors[n] & 0xff00) >> 12 << 8)
            + ((colorSteps[n] & 0xff) - (baseColors[n] & 0xff) >> 4);
      }
    } else {
      step--;
      if(step < mapObjects.length) {
        int objectIndex = step;
        projected[0] = mapObjects[objectIndex][0];
        int length = mapObjects[objectIndex].length;
        for(int k = 5; k < length; k += 2) {
          int dx = (mapObjects[objectIndex][k] << 4) - cameraX;
          int dy = (mapObjects[objectIndex][k + 1] << 4) - cameraY;
          int side = -dx * viewSin + dy * viewCos >> 8;
          int depth;
          // Points behind or too close to the camera get depth 64, which keeps the divisions below
          // positive and nonzero.
          if((depth = (dx * viewCos + dy * viewSin >> 8) + 5120) <= 0) {
            depth = 64;
          }
          projected[k] = 103 + (side >> 16) + side * 170 / depth;
          projected[k + 1] = 89128960 / depth;
        }
        int minX;
        int maxX = minX = projected[5];
        int minY;
        int maxY = minY = projected[6];
        // The final coordinate pair is left out of the bounds scan and the fill loops.
        length -= 2;
        // Pair 5/6 already seeded the minimum and maximum, so the scan starts at 7.
        for(int k = 7; k < length; k += 2) {
          if(projected[k] < minX) {
            minX = projected[k];
          } else if(projected[k] > maxX) {
            maxX = projected[k];
          }
          if(projected[k + 1] < minY) {
            minY = projected[k + 1];
          } else if(projected[k + 1] > maxY) {
            maxY = projected[k + 1];
          }
        }
        // Type 6 only records one cell here. It is written at the start of drawing, after all
        // objects are filled, so a later polygon cannot overwrite it.
        if(projected[0] == 6) {
          if(minX >= 0 && minX < 176 && minY < 28160) {
            flagCell = (sqrt(minY * 110) >> 3) * 176 + minX;
          }
        } else if(minX < 176 && minY < 28160 && maxX >= 0 && projected[0] != 7) {
          int jitter = 0;
          byte type;
          // Types 5, 1, 9, 4 and 10 get edges shifted randomly by up to 3 cells, type 2 by up to
          // 2, and all others keep straight edges.
          if((type = (byte)projected[0]) != 5 && type != 1 && type != 9 && type != 4 && type != 10) {
            if(type == 2) {
              jitter = 2;
            }
          } else {
            jitter = 3;
          }
          if(minX < 0) {
            minX = 0;
          }
          if(maxY >= 28160) {
            maxY = 28159;
          }
          for(int k = 3; k < length; k += 2) {
            relativeCoords[k - 1] = projected[k + 2] - minX;
            relativeCoords[k] = projected[k + 3] - minY;
          }
          // Screen row from projected y is sqrt(y * 110) >> 3. For example, y = 1100 gives
          // sqrt(121000), about 347, which is row 43. The maxY clamp above keeps lastRow within
          // the 220 rows.
          int firstRow = sqrt(minY * 110) >> 3;
          int lastRow = sqrt(maxY * 110) >> 3;
          // scanline fill of the polygon into the terrain grid
          for(int row = firstRow; row <= lastRow; row++) {
            // Subtracting (row - 1) * 128 / 110 on every row accumulates to about row * row * 64 /
            // 110. That is the same row threshold rowDepth uses, so the zero crossings tested
            // below are the edges at this row.
            int rowShift = row == firstRow ? 0 : (row - 1 << 7) / 110;
            int lastSlope = 0;
            int crossingCount = 0;
            relativeCoords[3] -= rowShift;
            for(int k = 5; k < length; k += 2) {
              relativeCoords[k] -= rowShift;
              // An edge counts only where it crosses zero. Horizontal edges are skipped so deltaY
              // is never zero in the division.
              if((relativeCoords[k - 2] <= 0 && relativeCoords[k] >= 0 || relativeCoords[k] <= 0 && relativeCoords[k - 2] >= 0)
                  && relativeCoords[k - 2] != relativeCoords[k]) {
                int deltaX = relativeCoords[k - 1] - relativeCoords[k - 3];
                int startY = relativeCoords[k - 2];
                int deltaY = relativeCoords[k] - relativeCoords[k - 2];
                // Both loops halve values above 1024 in size so the product deltaX * startY stays
                // within int range. Each stops once deltaY reaches ±1, which keeps the divisor
                // nonzero.
                for(; (deltaX > 1024 || deltaX < -1024) && deltaY != -1 && deltaY != 1; deltaX >>= 1, deltaY >>= 1) {}
                for(; (startY > 1024 || startY < -1024) && deltaY != -1 && deltaY != 1; startY >>= 1, deltaY >>= 1) {}
                // A crossing is kept only when the edge direction flips from the last kept one, or
                // when it is the first. This stops a vertex shared by two edges from being counted
                // twice.
                if(crossingCount == 0 || deltaY < 0 && lastSlope > 0 || lastSlope < 0 && deltaY > 0) {
                  lastSlope = deltaY;
                  crossings[crossingCount++] = relativeCoords[k - 3] - deltaX * startY / deltaY;
                }
              }
            }
            if(crossingCount != 0) {
              int previous = -99999;
              // Crossings are taken in ascending order as left/right pairs, and each pair is one
              // filled span.
              for(int pair = 0; pair < crossingCount; pair += 2) {
                int left = 99999;
                for(int n = 0; n < crossingCount; n++) {
                  if(crossings[n] >= previous && crossings[n] < left) {
                    left = crossings[n];
                    crossings[n]--;
                  }
                }
                int right = 99999;
                for(int n = 0; n < crossingCount; n++) {
                  if(crossings[n] >= left && crossings[n] < right) {
                    right = crossings[n];
                    crossings[n]--;
                  }
                }
                previous = right;
                // The random widening needs to be bounded by jitter. It is clipped to the 176
                // columns before writing.
                int spanStart = left + (minX - random(jitter));
                int spanEnd;
                if((spanEnd = right + (minX + random(jitter))) >= 0 && spanStart < 176) {
                  if(spanStart < 0) {
                    spanStart = 0;
                  }
                  if(spanEnd >= 176) {
                    spanEnd = 175;
                  }
                  int cell = row * 176 + spanStart;
                  int count = spanEnd + 1 - spanStart;
                  while(count-- != 0) {
                    terrainTypes[cell] = type;
                    cell++;
                  }
                }
              }
            }
          }
        }
      } else {
        int line;
        if((line = step - mapObjects.length) == 0) {
          if(flagCell != -1) {
            terrainTypes[flagCell] = 6;
          }
          Graphics graphics = viewImage.getGraphics();
          viewGraphics = graphics;
          graphics.setColor(skyColors[skyIndex]);
          graphics.fillRect(0, 0, 176, 102);
          for(int column = 0; column < 176; column++) {
            columnTops[column] = 0;
            spanStarts[column] = 999;
          }
          viewGraphics.translate(0, 102);
        } else if(--line < 220) {
          int row = line;
          // This is the inverse of the row formula used during the fill: row r is at projected
          // depth r * r * 64 / 110.
          int rowDepth = (row * row << 6) / 110;
          // Row 0 would divide by zero, so it uses the full constant instead.
          int depth = rowDepth == 0 ? 5570560 : 5570560 / rowDepth;
          int sideOffset = -(depth * 103 << 6) / ((depth * 1 >> 10) + 10880);
          int worldX = (depth - 320) * viewCos - sideOffset * viewSin + (cameraX << 8);
          int worldY = (depth - 320) * viewSin + sideOffset * viewCos + (cameraY << 8);
          int baseY = rowDepth >> 8;
          int stepX = sideOffset * viewSin / 103;
          int stepY = -sideOffset * viewCos / 103;
          int scale = 87040 / depth;
          int size = scale * 174 >> 8;
          int fade = baseY * 257 / 110;
          int brightness = 256 - ((256 - fade) * (256 - fade) >> 8);
          // Map coordinates are 8.8 fixed point. Clamping to one cell short of the edge keeps
          // mapIndex + mapWidth + 1 inside the height and light maps.
          int maxMapX = (mapWidth << 8) - 257;
          int maxMapY = (mapHeight << 8) - 257;
          int column = 0;
          while(column < 176) {
            int mapX;
            if((mapX = worldX >> 11) < 0) {
              mapX = 0;
            } else if(mapX > maxMapX) {
              mapX = maxMapX;
            }
            int mapY;
            if((mapY = worldY >> 11) < 0) {
              mapY = 0;
            } else if(mapY > maxMapY) {
              mapY = maxMapY;
            }
            int mapIndex = (mapY >> 8) * mapWidth + (mapX >> 8);
            // Interpolates along x on the upper and lower map rows. The result is mixed along y
            // below.
            int topHeight = (heightMap[mapIndex] << 4) + ((heightMap[mapIndex + 1] - heightMap[mapIndex]) * (mapX & 0xff) >> 4);
            int bottomHeight = (heightMap[mapIndex + mapWidth] << 4)
                + ((heightMap[mapIndex + mapWidth + 1] - heightMap[mapIndex + mapWidth]) * (mapX & 0xff) >> 4);
            int height;
            if((height = (((bottomHeight - topHeight) * (mapY & 0xff) >> 4)
                + (topHeight << 4) - (cameraHeight << 8)) * scale >> 15) < baseY - 101) {
              height = baseY - 101;
            }
            int cellType = terrainTypes[row * 176 + column];
            int shadeBias = typeShading[cellType];
            // A cell is coloured only on row 0 or when its screen y is below the top already
            // reached in that column.
            if(row == 0 || baseY - height > columnTops[column]) {
              int topLight = lightMap[mapIndex] + ((lightMap[mapIndex + 1] - lightMap[mapIndex]) * (mapX & 0xff) >> 8);
              int light = topLight + ((lightMap[mapIndex + mapWidth] + ((lightMap[mapIndex + mapWidth + 1] - lightMap[mapIndex + mapWidth]) * (mapX & 0xff) >> 8)
                  - topLight) * (mapY & 0xff) >> 8) + 7;
              if(cellType == 1) {
                // Type 1 alternates between palette entries 12 and 13 in stripes along world y.
                cellType = 12 + (worldY >> 16 & 1);
              } else if(cellType == 8 && ((worldY >> 16 & 1) == 0 && (worldX >> 16 & 1) == 0
                  || (worldY >> 16 & 1) == 1 && (worldX >> 16 & 1) == 1)) {
                cellType = 10;
              }
              // brightness runs from 0 to 256, and with up to 15 of noise, >> 4 gives a step of 0
              // to 16 times the per-channel difference.
              int color = baseColors[cellType] + colorSteps[cellType] * (brightness + random(16) >> 4);
              if(cellType == 3) {
                // Type 3 is lightened randomly toward white and ignores the light map.
                color += ((16777215 - color & ~0xf0f0f) >> 4) * (random(16) >> 2);
                light = 64;
              }
              int shadedColor;
              if(cellType != 8 && cellType != 10) {
                // Masking to 0xf0f0f0 and shifting down keeps each channel below 16, so
                // multiplying by the light factor cannot carry into the next channel.
                shadedColor = ((color & 0xf0f0f0) >> 4) * (8 + (light - (shadeBias - random(shadeBias + 1)) >> 3));
              } else {
                shadedColor = color;
              }
              // extend the current vertical run or draw it and start a new one
              if(shadedColor == columnColors[column] && columnTops[column] + 1 - spanStarts[column] <= 12) {
                if(columnTops[column] + 1 < spanStarts[column]) {
                  spanStarts[column] = baseY - height;
                }
              } else {
                if(spanStarts[column] < columnTops[column] + 1) {
                  viewGraphics.setColor(columnColors[column]);
                  viewGraphics.drawLine(column, spanStarts[column], column, baseY - height);
                }
                columnColors[column] = shadedColor;
                spanStarts[column] = baseY - height;
              }
            }
            if(cellType == 6) {
              // flag pole
              viewGraphics.setColor(columnColors[column]);
              viewGraphics.drawLine(column, spanStarts[column], column, baseY - height);
              spanStarts[column] = 999;
              int poleHeight = size * 75 >> 8;
              int poleBottom;
              if((poleBottom = baseY - height) > columnTops[column]) {
                // When the base is hidden below the column top, the pole starts halfway between
                // the two.
                poleBottom = poleBottom + columnTops[column] >> 1;
              }
              if(poleHeight < 8) {
                poleHeight = 8;
              }
              int poleWidth;
              if((poleWidth = poleHeight / 20) == 0) {
                poleWidth = 1;
              }
              for(int n = 0; n < poleWidth; n++) {
                // Each pole line gets its own grey level, from the leftmost line to the rightmost,
                // for a rounded look.
                viewGraphics.setColor(1052688 * (((poleWidth - 1 - n << 1) + 1 << 1) / poleWidth + 12));
                viewGraphics.drawLine(column - (poleWidth >> 1) + n, poleBottom, column - (poleWidth >> 1) + n, poleBottom - poleHeight);
              }
              if(poleWidth > 1) {
                viewGraphics.setColor(6710886);
                viewGraphics.drawLine(column - (poleWidth >> 1) - 1, poleBottom, column - (poleWidth >> 1) + poleWidth, poleBottom);
              }
              int flagSize = (poleHeight + 2) / 5;
              viewGraphics.setColor(-65536);
              // The pennant grows to about 2.5 pixels per line for its first half, then shrinks
              // back.
              for(int n = 0; n < flagSize; n++) {
                if(n <= flagSize >> 1) {
                  viewGraphics.drawLine(column, poleBottom - poleHeight + n, column + (n * 5 >> 1) + 1, poleBottom - poleHeight + n);
                } else {
                  viewGraphics.drawLine(column, poleBottom - poleHeight + n, column + ((flagSize - 1 - n) * 5 >> 1) + 1,
                      poleBottom - poleHeight + n);
                }
              }
            } else if((cellType == 5 || cellType == 9) && baseY < 68) {
              // occasional tree
              int drawTree = 0;
              // A tree appears with probability 1 / (size * size / 16 + 12), so nearer rows get
              // fewer trees per cell. Trees are only tried where baseY < 68.
              if(random((size * size << 14 >> 18) + 12) < 1) {
                drawTree = 1;
              }
              if(drawTree != 0) {
                int treeScale = (size * 128 >> 3) * (240 + random(32)) >> 8;
                int treeKind;
                if(cellType == 5) {
                  treeKind = random(255) >> 7;
                } else {
                  treeKind = 2;
                }
                int trunkDark = treeColors[treeKind << 2] & 0xf0f0f0;
                int trunkLight = treeColors[(treeKind << 2) + 1] & 0xf0f0f0;
                int leafDark = treeColors[(treeKind << 2) + 2] & 0xf0f0f0;
                int leafLight = treeColors[(treeKind << 2) + 3] & 0xf0f0f0;
                for(int part = 0; part < treeShapes[treeKind].length; part += 5) {
                  byte partKind = treeShapes[treeKind][part];
                  int partX = treeShapes[treeKind][part + 1] & 0xff;
                  int partY = treeShapes[treeKind][part + 2] & 0xff;
                  int partWidth = treeShapes[treeKind][part + 3] & 0xff;
                  int partHeight = treeShapes[treeKind][part + 4] & 0xff;
                  // Each shape record is 5 bytes: kind, x, y, width and height. Kinds below 3 are
                  // trunk rectangles, and the rest are foliage made of circles.
                  if(partKind < 3) {
                    viewGraphics.setColor(((trunkDark + ((trunkLight >> 4) - (trunkDark >> 4)) * (partKind * 112 + random(32) >> 4)
                        & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                    viewGraphics.fillRect(column + ((partX - 128) * treeScale >> 12),
                        baseY - height - ((240 - partY) * treeScale >> 12), partWidth * treeScale >> 12, partHeight * treeScale >> 12);
                  } else {
                    int partSize = partWidth + partHeight >> 1;
                    int rings;
                    // Small foliage is drawn as a single circle. Larger foliage is drawn as rings
                    // * 2 - 1 circles spread around its centre.
                    if((rings = treeScale * partSize * partSize >> 20) < 8) {
                      rings = 1;
                    }
                    int blobSize = (partSize * treeScale >> 12) / sqrt(rings) + 1 + size / 80;
                    int spread = partSize * (rings - 1) / (rings << 1);
                    int blobCount = (rings - 1 << 1) + 1;
                    int centerX = partX + (partSize >> 1);
                    int centerY = partY + (partSize >> 1);
                    for(int n = 0; n < blobCount; n++) {
                      int randomAngle = random(256);
                      int offset = spread * (blobCount - 1 - n) / blobCount;
                      int triangle;
                      if((triangle = randomAngle << 1) > 256) {
                        triangle = 512 - triangle;
                      }
                      int shade = (triangle - 128) * (offset + 1) / (spread + 1) + 128;
                      int angle = (randomAngle * 360 >> 8) + 135;
                      int offsetX = offset * sine(angle) >> 10;
                      int offsetY = offset * cosine(angle) >> 10;
                      viewGraphics.setColor(((leafDark + ((leafLight >> 4) - (leafDark >> 4)) * (shade + offsetX + centerX >> 5)
                          & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                      viewGraphics.fillArc(column + ((centerX + offsetX - 128) * treeScale >> 12) - (blobSize >> 1),
                          baseY - height - ((240 - (centerY + offsetY)) * treeScale >> 12) - (blobSize >> 1), blobSize,
                          blobSize, 0, 360);
                    }
                  }
                }
              }
            }
            columnTops[column] = baseY - height;
            column++;
            worldX += stepX;
            worldY += stepY;
          }
        } else {
          finishView();
        }
      }
    }
    // loadingPercent is refreshed about 20 times over the mapObjects.length + 223 steps.
    if(renderStep >= 0) {
      renderStep++;
      int totalSteps = mapObjects.length + 223;
      if(renderStep % (totalSteps / 20) == 0) {
        loadingPercent = renderStep * 100 / totalSteps;
      }
    }
  }

  /**
   * Draws every pending run, then fills from each column's top down to the last image row with one
   * fixed colour.
   */
  private static void finishView()
  {
    for(int column = 0; column < 176; column++) {
      viewGraphics.setColor(columnColors[column]);
      viewGraphics.drawLine(column, spanStarts[column], column, columnTops[column]);
      if(columnTops[column] < 101) {
        viewGraphics.setColor(3182608);
        viewGraphics.drawLine(column, columnTops[column] + 1, column, 101);
      }
    }
    viewGraphics.translate(0, -102);
    renderStep = -2;
  }

  // Bilinear interpolation of the height map
  private static int heightAt(int x, int y)
  {
    int mapX;
    if((mapX = x >> 3) < 0) {
      mapX = 0;
    } else if(mapX > (mapWidth << 8) - 257) {
      mapX = (mapWidth << 8) - 257;
    }
    int mapY;
    if((mapY = y >> 3) < 0) {
      mapY = 0;
    } else if(mapY > (mapHeight << 8) - 257) {
      mapY = (mapHeight << 8) - 257;
    }
    int mapIndex = (mapY >> 8) * mapWidth + (mapX >> 8);
    int topHeight = (heightMap[mapIndex] << 4) + ((heightMap[mapIndex + 1] - heightMap[mapIndex]) * (mapX & 0xff) >> 4);
    int bottomHeight = (heightMap[mapIndex + mapWidth] << 4)
        + ((heightMap[mapIndex + mapWidth + 1] - heightMap[mapIndex + mapWidth]) * (mapX & 0xff) >> 4);
    return ((bottomHeight - topHeight) * (mapY & 0xff) >> 4) + (topHeight << 4) >> 8;
  }

  /**
   * Aims at the hole unless an aim point lies more than 12800 units nearer the hole than the given
   * position. Among those, it aims at the one farthest from the hole.
   */
  private static short aimAngle(int x, int y)
  {
    int aimX = holeX;
    int aimY = holeY;
    int best = 0;
    int holeDistance = distance(aimX - x, aimY - y);
    for(int n = 0; n < aimPointCount; n++) {
      int pointDistance;
      if((pointDistance = distance((aimPoints[n << 1] << 8) - holeX, (aimPoints[(n << 1) + 1] << 8) - holeY)) < holeDistance - 12800
          && pointDistance > best) {
        aimX = aimPoints[n << 1] << 8;
        aimY = aimPoints[(n << 1) + 1] << 8;
        best = pointDistance;
      }
    }
    return (short)angleTo(aimX - x, aimY - y);
  }

  /**
   * Picks the club whose range times the golfer's skill percent best matches the distance to the
   * hole. Falling short costs the full gap, overshooting costs half of it, and clubs 1, 3 and 5
   * are never picked.
   */
  private void chooseClub()
  {
    int holeDistance = distance(holeX - ballX, holeY - ballY) >> 8;
    lieType = terrainAt(lieX, lieY);
    shotModifier = 0;
    lieHeight = heightAt(lieX, lieY) << 1;
    byte bestClub = 0;
    if(lieType != 8) {
      int bestScore = -1000000;
      for(int candidate = 0; candidate < 17; candidate++) {
        if(candidate != 1 && candidate != 3 && candidate != 5) {
          // clubRange reads this field, so it is set for each candidate and assigned the chosen
          // club at the end.
          club = (byte)candidate;
          int percent = skillPercent(golferIndex);
          int reach;
          int score;
          if((reach = clubRange() * percent / 100) > holeDistance) {
            score = holeDistance - reach >> 1;
          } else {
            score = reach - holeDistance;
          }
          int rating = score - (100 - percent >> 1);
          // Clubs up to 3 are penalised everywhere except the start position.
          if((ballX != startX || ballY != startY) && candidate <= 3) {
            rating -= 128;
          }
          if(candidate == 16) {
            rating -= 24;
          }
          if(rating > bestScore) {
            bestClub = (byte)candidate;
            bestScore = rating;
          }
        }
      }
    } else {
      // Lie type 8 always uses club 16.
      bestClub = 16;
    }
    // Putt mode is on only for club 16 within 6 distance units of the hole when courseIndex is
    // positive, or within 8 otherwise.
    if(bestClub == 16 && holeDistance < (courseIndex > 0 ? 6 : 8)) {
      puttMode = true;
    } else {
      puttMode = false;
    }
    club = (byte)bestClub;
  }
}
