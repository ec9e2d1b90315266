import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {

    private static byte[] spriteData;
    private int[] palette = new int[256];
    private static Font[] fonts = new Font[2];
    private static int[] fontColors = new int[2];
    private static int[] fontSprites = new int[2];
    private static int currentFont = -1;

    private static long frameTime;
    private static long vibrationEndTime;
    private int volume = 100;

    // header value / mask pairs, one pair per entry of mimeTypes
    private int[] formatSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
    private String[] mimeTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};
    private byte[][] soundData = new byte[3][];
    private int[] slotSounds = new int[3];
    private Player[] players = new Player[3];
    private int[] loopCounts = new int[3];
    private int[] slotPriorities = new int[3];

    private static int gameState = 1;
    private static int progressPercent;
    private static int activeSlot;
    private static int selectedItem;
    private static int frameCounter;
    private static int[] trigTable;
    private int[] rowOffsets;
    private int menuIndex;
    private static int scrollPos;
    private static int itemCount;
    private static int settingsFlags;
    private static int lastSound = -1;
    private static int queuedSound = -1;

    private static byte[] sectorParams;
    private static byte[] attackStats = new byte[2];
    private static byte[] bonusStats = new byte[2];

    private static int mapMinX, mapMinY;
    private static int mapMaxX, mapMaxY;
    private static short[][] envelopes;
    private static short[] borderPolygon;

    private static int goalX, goalY;
    private static int velocityX, velocityY, velocityZ;
    private static int currentSector;
    private static int boostTicks = 0;
    private static int boostX, boostY;
    private static int startX, startY;
    private static int surfaceLevel;
    private static int powerLevel;
    private static int missOffset;
    private static boolean active;
    private static int statusFlags;
    private static boolean lowPower = false;

    private static short aimAngle;
    private static byte chosenAction;
    private static byte difficulty;
    private static byte bonusFlag;
    private static byte distanceLevel;
    private static int targetX, targetY;
    private static byte[] playerStats = new byte[4];

    // terrainAt: Returns the sector id at the given point, -2 outside the level and 0 where no sector contains it.
    private int terrainAt(int a, int b) {
        int px;
        int py;
        int z;
        px = a;
        py = b;
        
        // Coordinates carry 4 fractional bits, so px >> 4 is a whole unit; the map bounds are
        // compared after << 4, so they count in blocks of 16 units.
        if ( (px >> 4) < (mapMinX << 4) || (py >> 4) < (mapMinY << 4) || (px >> 4) >= (mapMaxX << 4) || (py >> 4) >= (mapMaxY << 4) ) {
            z = 1;
        } else {
            // Is it within the boundary of the level?
            if ( borderPolygon != null ) {
                z = 0; // not in
                int last, cur;
                int n = borderPolygon.length-2;
                
                // Edge vertices start at index 5 as (x, y) pairs. Each vertex's y is mapped to
                // 2*(vy - py) - 1, which is always odd and never zero, so a vertex never lies
                // exactly on the scan line and no crossing is counted twice.
                cur = (borderPolygon[6] - (py>>4)) << 1; cur--;
                for(int i=5; i < n; i += 2) {
                    last = cur;
                    cur = (borderPolygon[i+3] - (py>>4)) << 1; cur--;
                    // A negative product means this edge crosses the horizontal line through the
                    // point. Each crossing to the point's right side flips z, the even-odd rule.
                    if ( (last * cur) < 0 ) {
                        if ( last > 0 ) {
                            // This is the sign of the cross product for a downward edge; it is
                            // positive when the crossing lies to the right of the point. It is
                            // done in integers, with the same doubling and -1 offset, so no
                            // division is needed.
                            if ( (((borderPolygon[i] - (px>>4)) << 1) - 1)*(last - cur) - last*((borderPolygon[i] - borderPolygon[i + 2]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                        } else {
                            if ( (((borderPolygon[i + 2] - (px>>4)) << 1) - 1)*(cur - last) - cur*((borderPolygon[i + 2] - borderPolygon[i]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                        }
                    }
                }
                // outside when not within the boundary
                z = (z == 0 ? 1 : 0);
            } else {
                z = 0;
            }
        }
        
        if ( z != 0 ) {
            z = -2;
        } else {
            b = py >> 4;
            a = px >> 4;

            // Envelopes are tested from last to first, so a later envelope wins where envelopes
            // overlap.
            for(int k=(envelopes.length-1); k >= 0; k--) {
                
                z = 0;
                // The bounding box in entries 1..4 is a cheap pre-test. An envelope whose entries
                // 1 and 2 are equal skips the box and always gets the full polygon test.
                if ( (a >= envelopes[k][1] && b >= envelopes[k][2] && a <= envelopes[k][3] && b <= envelopes[k][4]) || envelopes[k][1] == envelopes[k][2] ) {
                    // Polygon-Point-Collision-Test
                    int last, cur;
                    int n = envelopes[k].length - 2;
                    
                    cur = (envelopes[k][6] - b) << 1; cur--;
                    for(int i=5; i < n; i += 2) {
                        last = cur;
                        cur = (envelopes[k][i+3] - b) << 1; cur--;
                        if ( (last * cur) < 0 ) {
                            if ( last > 0 ) {
                                if ( (((envelopes[k][i] - a) << 1) - 1)*(last - cur) - last*((envelopes[k][i] - envelopes[k][i + 2]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                            } else {
                                if ( (((envelopes[k][i + 2] - a) << 1) - 1)*(cur - last) - cur*((envelopes[k][i + 2] - envelopes[k][i]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                            }
                        }
                    }
                    
                    if ( z != 0 ) {
                        // it is within this envelope
                        z = envelopes[k][0];
                        // Setting k to -1 ends the loop after the first envelope that contains the
                        // point.
                        k = -1;
                    }
                }
            }
        }

        return z;
    }
    // computeVelocity: Computes the launch velocity from the stats, the chosen action and, if a is set, the power, aim and surface.
    private void computeVelocity(boolean a) {
        int tmp;

        // Base strength, for example with stats 10, 5 and 2: 1300 + 120 + 50 + 16 = 1486.
        tmp = 1300 + (playerStats[0]*12 + attackStats[1]*10 + (bonusStats[0] << 3));

        if ( a ) {
            if ( powerLevel <= 256 && chosenAction != 0x10 ) {
                // Power uses a 256 = full scale. Below full power the loss is quadratic, for
                // example 128 gives 256 - 64 = 192, which is 75% of the strength, not 50%. Above
                // 256, or for action 0x10, the strength scales linearly.
                tmp = (tmp * (256 - (((256 - powerLevel)*(256 - powerLevel)) >> 8))) >> 8;
            } else {
                tmp = (tmp * powerLevel) >> 8;
            }

            if ( lowPower ) tmp >>= 2;

        } else {
            if ( chosenAction != 0x10 ) {
                if ( difficulty == 1 ) {
                    tmp = (tmp * 244) >> 8;
                } else if ( difficulty == 2 ) {
                    tmp = (tmp * 228) >> 8;
                } else if ( difficulty == 4 ) {
                    tmp >>= 1;
                }
            }
        }

        // weaker on a poor surface
        if ( a ) {
            int efficiency = calcEfficiency(surfaceLevel);
            // The surface penalty is also quadratic. Efficiency 80 keeps 100 - 4 = 96 percent.
            tmp = (tmp * (100 - (((100 - efficiency)*(100 - efficiency)) / 100))) / 100;
        }

        if ( bonusFlag > 0 && chosenAction != 0x10 ) {
            tmp = (tmp * 254) >> 8;
        }

        // speed and elevation angle of the chosen action
        int speed, y;
        if ( chosenAction <= 4 ) {
            int loft = 11 + (chosenAction * 3);
            // Angle values are in degrees, and sin and cos return 1024-based fixed point. The
            // shift by 18 removes that scale together with 256 more.
            speed = (tmp * 350 * cosDegrees((loft << 1) - 5)) >> 18;
            y = 15 + ((loft - 15) >> 1);
        } else if ( chosenAction != 0x10 ) {
            // Actions 5 to 13 get loft 4n - 5. Higher actions get 6n - 32; both formulas agree at
            // 13, giving 47 and 46.
            int loft = (chosenAction <= 0x0D ? ((chosenAction << 2) - 5) : (chosenAction * 6 - 32));
            speed = (tmp * 280 * cosDegrees(loft + 5)) >> 18;
            y = 25 + ((loft - 25) >> 1);
        } else {
            y = 0;
            speed = (tmp * 200) >> 8;
        }

        if ( chosenAction != 0x10 ) {
            if ( difficulty == 1 ) {
                y >>= 1;
            } else if ( difficulty == 2 ) {
                // This moves the elevation 1/8 of the way toward 50.
                y = 50 - (((50 - y) * 7) >> 3);
            }
        }

        if ( difficulty == 4 && a ) {
            y = 5;
            speed = (speed * 320) >> 8;
        }

        if ( difficulty == 3 && a ) y = (y * 288) >> 8;

        // horizontal direction
        int x = (a ? aimAngle >> 4 : 180);

        if ( a ) {
            int efficiency = calcEfficiency(surfaceLevel);
            boolean b = false;

            if ( active && ((statusFlags & 0x2000) != 0) && difficulty != 2 ) {
                b = true;
                efficiency = 0;
            }

            // Skipped at 100, so a perfect surface never misses. Overpower above 256 linearly
            // reduces the chance to hit, down to 0 at 512.
            if ( efficiency != 100 ) {
                if ( powerLevel > 256 ) {
                    efficiency = (efficiency * (512 - powerLevel)) >> 8;
                }

                int roll;
                // A higher playerStats[3] lowers the roll, which makes a hit more likely. Any roll
                // at or above efficiency counts as a miss.
                if ( (roll = nextRandom(101) - (playerStats[3] << 1)) >= efficiency ) {
                    // missed: lose speed and deviate from the aim
                    if ( b ) {
                        speed = speed * 40 / 100;
                        y = y * 40 / 100;
                        x += 16;
                        missOffset += 8;
                    } else {
                        // The worse the roll, the more speed and elevation are lost. The divisors
                        // are 120 - efficiency and 150 - efficiency, which stay positive because
                        // efficiency is at most 100 here.
                        speed = speed * (120 - roll) / (120 - efficiency);
                        y = y * (150 - roll) / (150 - efficiency);
                        // The sideways spread narrows with playerStats[2] and widens with
                        // playerStats[3]. The deviation is uniform in [-spread, spread].
                        int spread = 16 - (((playerStats[2] << 1) - playerStats[3]) >> 1);
                        tmp = nextRandom((spread << 1) + 1) - spread;
                        x += tmp;
                        missOffset += tmp >> 1;
                    }
                }
            }
        }

        if ( difficulty == 3 && a ) boostTicks = 4;

        // Velocities come out in 1/256 units per tick. Angle x is the heading, where 0 points
        // toward negative y, and y is the elevation.
        velocityX = (((speed * sinDegrees(x)) >> 2) * cosDegrees(y)) >> 10;
        velocityY = (((speed * -cosDegrees(x)) >> 2) * cosDegrees(y)) >> 10;
        velocityZ = ((speed * sinDegrees(y)) >> 2) / 3;

        if ( boostTicks != 0 ) {
            tmp = (y - 31) * 29 + 654;
            boostX = (((tmp * sinDegrees(x)) >> 2) * cosDegrees(y)) >> 14;
            boostY = (((tmp * -cosDegrees(x)) >> 2) * cosDegrees(y)) >> 14;
        }

        if ( a ) {
            // Aimed shots are scaled by 2/5. velocityZ also gets the height difference over one
            // step, so that sloped ground is accounted for.
            velocityX = (velocityX << 1) / 5;
            velocityY = (velocityY << 1) / 5;
            velocityZ = (velocityZ /= 5) + ((heightAt(targetX + (velocityX >> 8), targetY + (velocityY >> 8)) - heightAt(targetX, targetY)) << 8);
        }
    }
    // pickSpawnPoint: Picks a random point around the goal that lies in the level and not in sector 8, 9, 5 or 3,
    // and stores its surface level
    private void pickSpawnPoint() {
      int tmp, x, ii = 0;

      tmp = nextRandom(360);
      do {
        // After 10 failed radii the direction is re-rolled, so one blocked direction cannot stall
        // the search. The loop still never ends if no valid point exists.
        if ( ++ii >= 10 ) {
          tmp = nextRandom(360);
          ii = 0;
        }

        x = (nextRandom(160) + 20);
        // The radius is (20..179) * 2 / 5, which gives 8..71 before the >> 2 fixed-point scale.
        x = ((x << 1) / 5);
        targetX = goalX + ((cosDegrees(tmp)*x) >> 2);
        targetY = goalY + ((sinDegrees(tmp)*x) >> 2);

        currentSector = terrainAt(targetX, targetY);

      } while ( currentSector == 8 || currentSector == -2 || currentSector == 9 || currentSector == 5 || currentSector == 3 );

      // This is derived from the current velocity, so it depends on the state left by the previous
      // shot.
      distanceLevel = (byte) computeSurfaceVolume(velocityZ >> 8);

      startX = targetX;
      startY = targetY;
      surfaceLevel = distanceLevel;
    }
    // pickSpawnPointNear: Picks a random point close to the goal that lies in sector 8
    private void pickSpawnPointNear() {
      int tmp, x, ii = 0;

      tmp = nextRandom(360);
      do {
        if ( ++ii >= 10 ) {
          tmp = nextRandom(360);
          ii = 0;
        }

        x = nextRandom(20) + 2;
        targetX = goalX + ((cosDegrees(tmp)*x) >> 4);
        targetY = goalY + ((sinDegrees(tmp)*x) >> 4);

      } while ( terrainAt(targetX, targetY) != 8 );

      distanceLevel = 100;

      startX = targetX;
      startY = targetY;
      surfaceLevel = distanceLevel;
    }
    // computeSurfaceVolume: Interpolates the current sector's surface value between its two table entries
    private static int computeSurfaceVolume(int a) {
        int x;

        // This is a pseudo-random-looking fraction 0..256 taken from the velocity, reduced by
        // twice a. Java's % can give a negative result, which the clamp below fixes.
        x = (velocityX + velocityY) % 257;
        x -= (a << 1);

        if ( x < 0 ) {
            x = 0;
        } else if ( x > 256 ) {
            x = 256;
        }
        // Each sector has 5 bytes. Bytes 1 and 2 are the low and high ends, and x/256 blends
        // between them.
        x = sectorParams[(currentSector*5) + 1] + (((sectorParams[(currentSector*5) + 2] - sectorParams[(currentSector*5) + 1]) * x) >> 8);

        if ( bonusFlag > 0 && x != 100 ) {
            x = (x * 224) >> 8;
        }

        return x;
    }
    // approxDistance: Computes the distance between the two vectors
    private static int approxDistance(int a, int b) {
        // Small inputs are squared directly. Larger ones are divided by 8 first, so the int square
        // does not overflow. Both branches return about 2.5 times the length.
        if ( a < 2048 && a > -2048 && b < 2048 && b > -2048 ) {
            return (5*isqrt(a*a + b*b)) >> 1; //5/2sqrt(a^2+b^2)
        } else {
            return (5*isqrt((a >> 3)*(a >> 3) + (b >> 3)*(b >> 3))) << 2; //5*sqrt((a/8)^2+(b/8)^2)
        }
    }

// High-Level Telephony Tools // 
    // vibrate: Vibrate phone
    private void vibrate(int a) {
        if ( (settingsFlags & 0x02) != 0 ) {
            if ( a > 0 ) {
                AppHost.display.vibrate(a);
                vibrationEndTime = System.currentTimeMillis() + a;
            } else {
                // A zero or negative length still goes to vibrate, so a running vibration is
                // stopped.
                AppHost.display.vibrate(a);
                vibrationEndTime = 0L;
            }
        }
    }
    // playSound: Loads the sound, if necessary, and plays it
    private void playSound(int sound, int option, int loops) {
        // Repeating the last sound is ignored until stopSound resets lastSound.
        if ( (settingsFlags & 0x01) > 0 && lastSound != sound ) {
            final int LIMIT = 1;

            if ( sound >= 0 ) {
                // look for an active channel to free
                int tmp, x, ii;
                tmp = LIMIT;
                x = -1;
                ii = 0;
                for(int i=0; i < 3; i++) {
                    // This counts the players that are busy according to isTerminalStatus and
                    // picks the lowest-priority one. That slot can then be silenced to keep within
                    // LIMIT channels.
                    if ( players[i] != null && isTerminalStatus(players[i].getState()) ) {
                        ii++;
                        if ( tmp > slotPriorities[i] ) {
                            x = i;
                            tmp = slotPriorities[i];
                        }
                    }
                }

                int slot;
                if ( (slot = findSoundSlot(sound)) != -1 ) {

                    // not already loaded, try to allocate
                    if ( soundData[slot] != null && players[slot] == null ) {
                        int format = -1;
                        int header = ((soundData[slot][0] & 0xFF) << 24) | ((soundData[slot][1] & 0xFF) << 16) | ((soundData[slot][2] & 0xFF) << 8) | (soundData[slot][3] & 0xFF);
                        for(int i=0; i < formatSignatures.length; i += 2) {
                            // The first 4 bytes, read as big-endian, are masked and compared with
                            // each signature. A later match overrides an earlier one, and an
                            // unknown header skips playback.
                            if ( (header & formatSignatures[i + 1]) == formatSignatures[i] ) {
                                format = i >> 1;
                            }
                        }
                        if ( format != -1 ) {
                            ByteArrayInputStream bytesReader = new ByteArrayInputStream(soundData[slot]);
                            try {
                                players[slot] = Manager.createPlayer(bytesReader, mimeTypes[format]);
                                players[slot].addPlayerListener(this);

                                if ( !isTerminalStatus(players[slot].getState()) ) {
                                    int lowest = Integer.MAX_VALUE;
                                    int victim = -1;
                                    int count = 0;
                                    for(int i=0; i < 3; i++) {
                                        if ( players[i] != null && isTerminalStatus(players[i].getState()) ) {
                                            count++;
                                            if ( lowest > slotPriorities[i] ) {
                                                victim = i;
                                                lowest = slotPriorities[i];
                                            }
                                        }
                                    }
                                    boolean canPrefetch = true;
                                    // When prefetching would exceed LIMIT, the lowest-priority
                                    // busy player is freed. If none can be freed, the new player
                                    // is dropped instead.
                                    if ( count >= LIMIT || count >= LIMIT ) {
                                        if ( victim != -1 ) {
                                            deallocatePlayer(victim);
                                        } else {
                                            canPrefetch = false;
                                        }
                                    }

                                    if ( canPrefetch ) {
                                        players[slot].prefetch();
                                    } else {
                                        deallocatePlayer(slot);
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }

                    boolean canPlay = true;
                    if ( ii >= LIMIT ) {
                        if ( x != -1 ) {
                            silenceSlot(x);
                        } else {
                            canPlay = false;
                        }
                    }

                    if ( canPlay ) {
                        // A loops value of 0 means endless playback, which a player takes as -1.
                        loopCounts[slot] = (loops == 0 ? -1 : loops);
                        try {
                            if ( players[slot].getState() == Player.STARTED ) {
                                players[slot].stop();
                            }
                            players[slot].setLoopCount(loopCounts[slot]);

                            // set volume
                            try {
                                ((VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception e) {}

                            // seek to beginning of track
                            try {
                                players[slot].setMediaTime(0L);
                            } catch (Exception e) {}

                            // start playing
                            players[slot].start();
                        } catch (Exception e) {}
                    }
                }
            }

            lastSound = sound;
        }
    }
    // stopSound: Silences every channel that holds the given sound
    private void stopSound(int a) {
    for(int i=0; i < 3; i++) {
        if ( players[i] != null && slotSounds[i] == a ) {
            silenceSlot(i);
        }
    }
    queuedSound = -1;
        lastSound = -1;
    }

// Low-Level Tools // 
    // replacePlaceholder: Replaces the first placeholder "%index%" in text
    // index: number of the placeholder
    // text: string holding the placeholder
    // value: string to put in its place
    private static String replacePlaceholder(int index, String text, String value) {
        if ( text.indexOf("%") == -1 ) return text;

        // This assumes the placeholder exists once a % is present. Otherwise p is -1, and
        // substring throws.
        int len = (index < 10 ? 3 : 4), p = text.indexOf("%"+index+"%");

        String result = text.substring(0, p) + value;
        // When the placeholder ends the text, nothing follows it, so nothing is appended.
        if ( p != (text.length()-len) ) result += text.substring(p + len);

        return result;
    }

    // pointerPressed: Touch interaction starts
    public final void pointerPressed(int x, int y) {
    }
    // pointerReleased: Touchs end
    public final void pointerReleased(int x, int y) {
    }
    // pointerDragged: Touch translate
    public final void pointerDragged(int x, int y) {
    }

    // isqrt: Integer square root (Newton's method); returns a non-positive argument unchanged
    private static int isqrt(int x) {
        int y = x;
        int i;

        if ( x > 0 ) {
          do {
              i = y;

              // Newton iteration stops when the estimate stops decreasing, giving floor(sqrt(x)).
              y = (y + (x/i)) >> 1;
            } while ( y < i && y > 0 );
        }

        return y;
    }
    // atan2Degrees: Approximate angle of the vector (y, x)
    private static int atan2Degrees(int y, int x) {
    int absX, absY, nzoffset, tan;

        if ( y == 0 && x == 0 ) {
            return 0;
        } else {
            // The vector is normalised into the ±2048..4096 range so that the fixed-point tangent
            // keeps precision and does not overflow. The input (0, 0) was handled above, since it
            // would loop forever here.
            while ( y < 2048 && x < 2048 && y > -2048 && x > -2048 ) {
                y <<= 1; x <<= 1;
            }
            while ( y > 4096 || x > 4096 || y < -4096 || x < -4096 ) {
                y >>= 1; x >>= 1;
            }

            absY = (y > 0 ? y : -y);
            absX = (x > 0 ? x : -x);
            // The result is in units of 1/16 degree, so 2880 is 180 degrees and 1440 is 90. The
            // polynomial approximates arctan of the normalised sine.
            nzoffset = (absX > absY ? 0 : -1440);
            tan = ((absX > absY ? y : x) << 10) / isqrt(y*y + x*x);
            if ( absX > absY ) {
                if ( x > 0 ) {
                    nzoffset += 2880;
                } else {
                    tan = -tan;
                }
            } else {
                if ( y > 0 ) {
                    nzoffset += 2880;
                } else {
                    tan = -tan;
                }
            }

            return nzoffset + (absX > absY ? -1 : 1)
                    * ((tan * (1024 + (tan * tan * (171 + (tan * tan * (77 + tan * tan * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
        }
    }
    // sinDegrees: Sin -180..180 -> -1024..1024
    private static int sinDegrees(int x) {
        int i;
        i = 0;
        
        while ( x > 180 ) x -= 360;
        while ( x < -180 ) x += 360;

        // The angle is folded into ±45 degrees, where the Taylor series is accurate.
        if ( x > 135 ) {
            return sinDegrees(180 - x);
        } else if ( x > 45 ) {
            return cosDegrees(x - 90);
        } else if ( x < -135 ) {
            return -sinDegrees(x + 180);
        } else if ( x < -45 ) {
            return -cosDegrees(x + 90);

        } else {
            // 143/8 is about 17.87, which is 1024 * pi / 180. The result is 1024-scaled radians.
            x = (x*143) >> 3;     // degrees to radians * 1024
          i = ((((x*x) >> 11)*x) / 3) >> 10;
          // This is x - x³/6 + x⁵/120 in fixed point.
          return x - i + ((((i*x) >> 12)*x) / 5 >> 10);
        }
    }
    // cosDegrees: Cos -180..180 -> -1024..1024
    private static int cosDegrees(int x) {
        int i;
        i = 0;
        
        while ( x > 180 ) x -= 360;
        while ( x < -180 ) x += 360;

        if ( x > 135 ) {
            return -cosDegrees(180 - x);
        } else if ( x > 45 ) {
            return sinDegrees(90 - x);
        } else if ( x < -135 ) {
            return -cosDegrees(x + 180);
        } else if ( x < -45 ) {
            return sinDegrees(x + 90);

        } else {
            x = ((x*143) >> 3);     // degrees to radians * 1024
          i = ((x*x) >> 11);
            return 1024 - i + (((((i*x)/3) >> 10)*x) >> 12);     // 1 - x^2/2 + x^4/24
        }
    }

    private static int absInt(int a) {
        return (a < 0 ? -a : a);
    }

    private static int min(int a, int b) {
        return (a < b ? a : b);
    }

    private static int max(int a, int b) {
        return (a > b ? a : b);
    }

    // drawText: Draws amount characters from stringOffset of stringA (or of arrayA when stringA is null),
    // with the sprite font when no system font is set; fixedWidth is a fixed advance or -1 for the glyph widths
    private void drawText(Graphics g, String stringA, char[] arrayA, int stringOffset, int amount, int x, int y, int alignment, int fixedWidth) {
        // Text rows outside -51..255 are skipped without drawing.
        if ( y < -51 || y > 255 ) return;

        if ( (alignment & (0x02 | 0x20)) != 0 ) {
            int height = getFontHeight(currentFont);
            if ( (alignment & 0x02) != 0 ) {
                y -= (height >> 1);
            } else if ( (alignment & 0x20) != 0 ) {
                y -= height;
            }
            // Vertical centre and bottom alignment have already been applied to y, so only the top
            // flag remains for the drawing calls.
            alignment = ((alignment & ~(0x02 | 0x20)) | 0x10);
        }

        if ( fonts[currentFont] == null ) {
            int spaceWidth = (fixedWidth == -1 ? charWidth2(currentFont, ' ') : fixedWidth);
            int sprite = fontSprites[currentFont];
            int frameWidth = getFrameAttribute(sprite, 0, 0, 4);

            if ( (alignment & (0x01 | 0x08)) != 0 ) {
                int width;
                if ( fixedWidth == -1 ) {
                    width = 0;
                    for(int i= 0; i < amount; i++) {
                        width += charWidth2(currentFont, (stringA != null ? stringA.charAt(stringOffset + i) : arrayA[stringOffset + i]));
                    }
                } else {
                    width = amount * fixedWidth;
                }

                if ( (alignment & 0x01) != 0 ) {
                    x -= (width >> 1);
                } else if ( (alignment & 0x08) != 0 ) {
                    x -= width;
                }
            }

            for(int i= 0; i < amount; i++) {
                char ch = (stringA != null ? stringA.charAt(stringOffset + i) : arrayA[stringOffset + i]);
                if ( ch == ' ' ) {
                    x += spaceWidth;
                } else {
                    int frame = indexOfChar(currentFont, ch);
                    // Characters with no glyph are skipped and do not advance x.
                    if ( frame != -1 ) {
                        // The glyph's x offset, taken modulo the frame width, is subtracted so
                        // that each glyph lines up at the cursor.
                        drawFrameAt(g, sprite, frame, x - (getFrameAttribute(sprite, frame, 0, 8) % frameWidth), y, (0x04 | 0x10));

                        if ( fixedWidth == -1 ) {
                            x += charWidth2(currentFont, ch);
                        } else {
                            x += fixedWidth;
                        }
                    }
                }
            }

            return;
        }

        g.setColor(fontColors[currentFont]);
        // System fonts are drawn one pixel higher than sprite fonts.
        y--;

        if ( fixedWidth != -1 ) {
            if ( (alignment & (0x01 | 0x08)) != 0 ) {
                int width = amount * fixedWidth;
                if ( (alignment & 0x01) != 0 ) {
                    x -= (width >> 1);
                } else if ( (alignment & 0x08) != 0 ) {
                    x -= width;
                }
            }
            for(int i=0; i < amount; i++) {
                g.drawChar((stringA != null ? stringA.charAt(stringOffset + i) : arrayA[stringOffset + i]), x, y, (0x04 | 0x10));
                x += fixedWidth;
            }
            return;
        }

        if ( stringA != null ) {
            g.drawString(stringA, x, y, alignment);
            return;
        }

        g.drawChars(arrayA, stringOffset, amount, x, y, alignment);
    }

}
