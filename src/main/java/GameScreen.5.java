import java.util.Calendar;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen
extends GameCanvas
implements Runnable, PlayerListener, MessageListener
{
private static long levelStartTime;
private static byte[] sharedData;
private int[][] actionTable;
private int[] palette = new int[256];
private byte[][] resourceCache = new byte[128][];
private static int[] colorPair = new int[2];
private String[] mimeTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};
private Player[] players = new Player[3];
private int[] playerSlots = new int[3];
private static int[] cosTable;
private int frameCounter;
private static int state;
private static int[] levelResourceIds;
private static int[] levelOutlineIds;
private static byte markerCount;
private static int gridWidth;
private static int gridHeight;
private static int minX;
private static int minY;
private static int maxX;
private static int maxY;
private static int zoomScale;
private static short[][] polygons;
private static short[] borderPolygon;
private static short[] markers = new short[4];
private static byte[] heightMap;
private static byte[] shadeMap;
private static int[] polygonBuffer;
private static int currentTerrain;
private static int lightMode;
private static int targetX;
private static int targetY;
private static int startX;
private static int startY;
private static int startZone;
private static int posX;
private static int posY;
private static int displayedEnergy;
private static short terrain;
private static byte levelIndex;
private static int resumeMode = -1;
private static int[][] levelTable;
private static short previousTerrain;
private static byte[] windParams = new byte[2];
private static byte weatherCounter;
private static byte energy;
private static int spawnX;
private static int spawnY;
private static byte stageSlot;
private static byte heading;

/**
 * Loads one level's polygons, height grid, shading, markers and outline, then places the player
 * and rolls wind, weather and light for this load.
 */
private void loadLevel(boolean reload) {
    int levelId;
    if (resumeMode != -1) {
        levelStartTime = System.currentTimeMillis();
        // A resume picks a random level and keeps it in stageSlot.
        stageSlot = (byte) (levelId = random(18));
    } else {
        levelId = levelTable[levelIndex][2 + stageSlot] - 1;
    }
    beginLoading(levelId < 9 ? 0 : 5);
    // Each level has two resource ids, polygons at 2*id and the height grid at 2*id+1.
    byte[] data = readResource(levelResourceIds[levelId << 1]);
    int pos = 0;
    int length = data.length;
    // The final byte of the level data holds the polygon count. Marker pairs run from the end of
    // the polygons up to that byte.
    polygons = new short[data[length - 1]][];
    borderPolygon = null;
    int maxPolygonLength = 0;
    markerCount = 0;
    // header: map bounds as little-endian 16-bit values
    pos++;
    int lowByte = data[0] & 0xff;
    pos++;
    minX = lowByte + ((data[1] & 0xff) << 8);
    pos++;
    lowByte = data[2] & 0xff;
    pos++;
    minY = lowByte + ((data[3] & 0xff) << 8);
    pos++;
    lowByte = data[4] & 0xff;
    pos++;
    maxX = lowByte + ((data[5] & 0xff) << 8);
    pos++;
    lowByte = data[6] & 0xff;
    pos++;
    maxY = lowByte + ((data[7] & 0xff) << 8);
    for (int p = 0; p < polygons.length; p++) {
        // Polygon layout: slot 0 type, 1..4 bounding box, 5..6 first point, then point pairs, and
        // the last pair repeats the first point to close the shape. A count byte of n gives 7 + 2n
        // shorts.
        polygons[p] = new short[7 + ((data[pos++] & 0xff) << 1)];
        if (polygons[p].length > maxPolygonLength) {
            maxPolygonLength = polygons[p].length;
        }
        polygons[p][0] = (short) (data[pos++] & 0xff);
        for (int j = 5; j < 7; j++) {
            // Coordinates are stored shifted left by 4, a 4-bit fixed-point fraction.
            polygons[p][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
        }
        // 136 marks an absolute point; any other byte packs two 4-bit deltas
        for (int j = 7; j < polygons[p].length - 2; j += 2) {
            int code;
            if ((code = data[pos++] & 0xff) == 136) {
                polygons[p][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
                polygons[p][j + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
            } else {
                // Each nibble is a delta biased by 8, so 0x88 would mean no move. The range is
                // -8..7 units, for example 0x9A gives +1 and +2, times 16 after the shift. That is
                // why 136 (0x88) is free to mark an absolute point.
                polygons[p][j] = (short) (polygons[p][j - 2] + ((code >> 4) - 8 << 4));
                polygons[p][j + 1] = (short) (polygons[p][j - 1] + ((code & 0xf) - 8 << 4));
            }
        }
        polygons[p][polygons[p].length - 2] = polygons[p][5];
        polygons[p][polygons[p].length - 1] = polygons[p][6];
        if (polygons[p][0] == 7) {
            // Shifted by 4 again, so start and target carry 8 fractional bits in total.
            startX = polygons[p][5] << 4;
            startY = polygons[p][6] << 4;
        } else if (polygons[p][0] == 6) {
            targetX = polygons[p][5] << 4;
            targetY = polygons[p][6] << 4;
        }
    }
    byte[] gridData;
    gridWidth = (gridData = readResource(levelResourceIds[(levelId << 1) + 1]))[0];
    gridHeight = gridData[1];
    heightMap = new byte[gridWidth * gridHeight];
    shadeMap = new byte[gridWidth * gridHeight];
    System.arraycopy(gridData, 2, heightMap, 0, heightMap.length);
    int heightSum = 0;
    for (int k = 0; k < heightMap.length; k++) {
        heightSum += heightMap[k];
    }
    // Moves the grid's average height to 96. Line 151 then caps every neighbour at 96, so only the
    // lower side of the relief is shaded.
    int heightBias = 96 - heightSum / heightMap.length;
    int[] lightWeights = new int[9];
    for (int k = 0; k < 9; k++) {
        lightWeights[k] = cos(angleOf(k / 3 - 1, 1 - k % 3) >> 4);
    }
    // shade each inner cell from its 3x3 neighbourhood, border cells stay neutral
    int cell = 0;
    for (int row = 0; row < gridHeight; row++) {
        int col = 0;
        while (col < gridWidth) {
            if (row != 0 && col != 0 && row != gridHeight - 1 && col != gridWidth - 1) {
                int light = -heightMap[cell];
                for (int k = 0; k < 9; k++) {
                    int height;
                    if ((height = heightMap[cell + (k % 3 - 1) + (k / 3 - 1) * gridWidth] + heightBias) > 96) {
                        height = 96;
                    }
                    light += lightWeights[k] * height;
                }
                // Gives 32 for neutral, then clamps to 0..64.
                shadeMap[cell] = (byte) (32 + (light >> 12));
                if (shadeMap[cell] < 0) {
                    shadeMap[cell] = 0;
                } else if (shadeMap[cell] > 64) {
                    shadeMap[cell] = 64;
                }
                // Bends the curve toward light: 64 - (64-s)^2/64, so 32 becomes 48 and 0 stays 0.
                shadeMap[cell] = (byte) (64 - ((64 - shadeMap[cell]) * (64 - shadeMap[cell]) >> 6));
            } else {
                shadeMap[cell] = 32;
            }
            col++;
            cell++;
        }
    }
    // Gives 8 ints per point of the longest polygon plus 7 header slots. It is sized from lengths
    // taken before refinePolygon.
    polygonBuffer = new int[(maxPolygonLength - 7 >> 1 << 3) + 7];
    while (pos != length - 1) {
        // The markers array holds only 2 pairs, so the data may carry at most two.
        markers[markerCount << 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        markers[(markerCount << 1) + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        markerCount++;
    }
    // compute each polygon's bounding box into slots 1..4
    for (int p = 0; p < polygons.length; p++) {
        polygons[p] = refinePolygon(polygons[p]);
        int end = polygons[p].length - 2;
        // The box starts at the first point. The else-if is enough because one coordinate can't be
        // both below the minimum and above the maximum.
        polygons[p][1] = polygons[p][3] = polygons[p][5];
        polygons[p][2] = polygons[p][4] = polygons[p][6];
        for (int j = 7; j < end; j += 2) {
            if (polygons[p][j] < polygons[p][1]) {
                polygons[p][1] = polygons[p][j];
            } else if (polygons[p][j] > polygons[p][3]) {
                polygons[p][3] = polygons[p][j];
            }
            if (polygons[p][j + 1] < polygons[p][2]) {
                polygons[p][2] = polygons[p][j + 1];
            } else if (polygons[p][j + 1] > polygons[p][4]) {
                polygons[p][4] = polygons[p][j + 1];
            }
        }
    }
    // Fits the map into a 103:39 area: 26368 = 103*256 and 9984 = 39*256, so zoomScale has 8
    // fractional bits. A 1030-wide map gives 25.
    if ((maxX - minX) * 39 > (maxY - minY) * 103) {
        zoomScale = 26368 / (maxX - minX);
    } else {
        zoomScale = 9984 / (maxY - minY);
    }
    byte[] outlineData = readResource(levelOutlineIds[levelId]);
    int outPos = 0;
    outPos++;
    borderPolygon = new short[7 + ((outlineData[0] & 0xff) << 1)];
    for (int j = 5; j < 7; j++) {
        borderPolygon[j] = (short) ((outlineData[outPos++] & 0xff) + ((outlineData[outPos++] & 0xff) << 8) << 4);
    }
    for (int j = 7; j < borderPolygon.length - 2; j += 2) {
        int code;
        if ((code = outlineData[outPos++] & 0xff) == 136) {
            borderPolygon[j] = (short) ((outlineData[outPos++] & 0xff) + ((outlineData[outPos++] & 0xff) << 8) << 4);
            borderPolygon[j + 1] = (short) ((outlineData[outPos++] & 0xff) + ((outlineData[outPos++] & 0xff) << 8) << 4);
        } else {
            borderPolygon[j] = (short) (borderPolygon[j - 2] + ((code >> 4) - 8 << 4));
            borderPolygon[j + 1] = (short) (borderPolygon[j - 1] + ((code & 0xf) - 8 << 4));
        }
    }
    borderPolygon[borderPolygon.length - 2] = borderPolygon[5];
    borderPolygon[borderPolygon.length - 1] = borderPolygon[6];
    borderPolygon = refinePolygon(borderPolygon);
    if (resumeMode == 1) {
        restoreSavedPosition();
    } else if (resumeMode == 2) {
        restoreCheckpoint();
    } else {
        spawnX = startX;
        spawnY = startY;
        energy = 100;
        heading = 0;
        posX = spawnX;
        posY = spawnY;
        displayedEnergy = energy;
    }
    // Both terrains start equal, so the first frame sees no terrain change.
    previousTerrain = terrain = terrainAt(posX, posY);
    currentTerrain = terrain;
    initView();
    windParams[0] = (byte) (random(16) + 1);
    windParams[1] = (byte) random(90);
    if (weatherCounter > 0) {
        weatherCounter--;
    } else if (weatherCounter < 0) {
        weatherCounter++;
    }
    // Bits 0 and 5 of 33 skip the roll when levelIndex is 0 or 5. The counter counts down one step
    // per load, so a roll only happens when it reaches zero.
    if (weatherCounter == 0 && (33 >> levelIndex & 1) == 0) {
        int chance = 1536;
        Calendar calendar;
        if ((calendar = Calendar.getInstance()) != null) {
            // Calendar field 2 is MONTH, 0-based, so the chance varies across the year.
            chance = 1536 + cos(calendar.get(2) * 30 - 60);
        }
        // A positive result is a spell of weather-affected loads, a negative one a clear spell of
        // 1..8 loads. With chance 1536 a spell lasts 2 or 3 loads, since 1536*3>>11 = 2.
        weatherCounter = (byte) (random(5000) < chance ? random(2) + (chance * 3 >> 11) : -(random(8) + 1));
    }
    if (weatherCounter > 0 && windParams[0] < 12) {
        windParams[0] += random(4);
    }
    if (levelIndex == 0) {
        windParams[0] = 1;
        windParams[1] = 90;
    }
    Calendar now;
    int hour;
    // Field 11 is HOUR_OF_DAY. From 6 to 17 the mode is 0, or 1 during a weather spell. Any other
    // hour gives 2.
    lightMode = (hour = (now = Calendar.getInstance()).get(11)) < 18 && hour >= 6 ? weatherCounter <= 0 ? 0 : 1 : 2;
    startZone = zoneAt(spawnX, spawnY);
    endLoading(levelId < 9 ? 0 : 5);
}

/**
 * Drops every per-level array so the memory can be reclaimed before the next load.
 */
private static void freeLevel() {
    if (polygons != null) {
        for (int p = 0; p < polygons.length; p++) {
            if (polygons[p] != null) {
                polygons[p] = null;
            }
        }
        polygons = null;
        polygonBuffer = null;
    }
    heightMap = null;
    shadeMap = null;
    borderPolygon = null;
}
}
