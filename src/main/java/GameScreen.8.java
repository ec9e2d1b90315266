import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {

    private static byte[] fileBuf;

    private static byte[] extraBuf;

    private static int[] valueTable;

    private static int[] fontSz = new int[2];

    private int[] slotValues = new int[3];

    private static int screenMode;

    private static int keyState;

    private static int stateCounter;

    private static int stateStep = 1;

    private static Thread thread;

    private static int timerStart;

    private static int timerLast;

    private static int[] lookupTable;

    private int[] frameData;

    private int animTimer;

    private static int infoShakeX;

    private static int infoShakeY;

    private static int windShakeX;

    private static int windShakeY;

    private static char[] charBuf;

    private static byte currentKey = -1;

    private static int currentFont;

    private static int frameCount;

    private static int elapsedTime;

    private static int animTicks;

    private static int gameState;

    private static int leftIndicator;

    private static int rightIndicator;

    private static int[] spriteIds = new int[76];

    private static byte[] itemCounts;

    private static int mapMinX;

    private static int mapMinY;

    private static int mapMaxX;

    private static int mapMaxY;

    private static int mapScale;

    private static int lineHeight;

    private static Image backdropImage;

    private static Image mapImage;

    private static int cameraAngle;

    private static int cameraHeight;

    private static int cameraX;

    private static int cameraY;

    private static int[] mapSprites;

    private static int[] ballColors;

    private static int dialX;

    private static int dialY;

    private static int holeX;

    private static int holeY;

    private static int ballZ;

    private static int swingFrame;

    private static int ballState;

    private static int ballX;

    private static int ballY;

    private static short[] rainDrops = new short[192];

    private static int infoBoxSprite;

    private static int infoIconSprite;

    private static Image windImage;

    private static int playerSprite = -1;

    private static int playerAltSprite = -1;

    private static int playerIdleSprite = -1;

    private static Image hudImage;

    private static int[] puttFrames = { 12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14 };

    private static byte currentPlayer;

    private static boolean highlightActive;

    private static String[] messageLines;

    private static int aimOffset;

    private static int messageSlide;

    private static int highlightMask;

    private static int challengeIndex = -1;

    private static int[][] playerData;

    private static int[][] playerInfo;

    private static boolean debugMode = false;

    private static short aimDirection;

    private static byte currentClub;

    private static byte shotType;

    private static byte[] wind = new byte[2];

    private static byte rainLevel;

    private static byte powerLevel;

    private static int golferX;

    private static byte holeIndex;

    private static short[] holeStrokes = new short[18];

    private static byte replayPlayer;

    private void applyTurn(int angleUnits, long timeSteps) {
        // Turn speed scales with the current font's height and the angle, and falls as timeSteps
        // grows; timeSteps must be nonzero or the division throws.
        int speed = (int) ((angleUnits * fontHeight(currentFont) << 8 << 1) / timeSteps);

        // Bit 0x40000 takes priority over 0x80000, so holding both only ever increases aimOffset.
        if ((keyState & 0x40000) != 0)
            aimOffset += speed;
        else if ((keyState & 0x80000) != 0)
            aimOffset -= speed;

    }

    private void paintScene(Graphics g) {
        setFontSlot(g, currentFont);

        boolean inputFKey = (gameState == 6);
        boolean menuKey = inputFKey || (screenMode == 5) || (screenMode == 8);

        g.drawImage(backdropImage, 0, 0, 20 /* TOP | LEFT */);

        if (gameState == 0 || gameState == 1) {
            if (!menuKey) {
                int renderDist = (simulateDecay() << 1) / 5;

                for (int ii = 0; ii < 8; ii++) {
                    int renderDist2 = renderDist;
                    if (ii > 0) {
                        renderDist2 = 0;

                        if (renderDist > 8)
                            renderDist2 = (renderDist >> 3) * (ii - 1) + (frameCount % (renderDist >> 3));
                    }

                    int testX1 = (renderDist2 * sinDegrees((aimDirection - cameraAngle) >> 4));
                    // The fixed 5*1024 added to depth keeps it positive for the divisions that
                    // follow, even when the point is straight behind or beside the camera.
                    int depth = (renderDist2 * cosDegrees((aimDirection - cameraAngle) >> 4)) + (5 * 1024);
                    int sx1 = (testX1 >> 16) + testX1 * 170 / depth + 103;
                    int sy1 = 102 + (170 * 2048 / depth);

                    int startXo = cameraX + ((renderDist2 * sinDegrees(aimDirection >> 4)) >> 2);
                    int startYo = cameraY - ((renderDist2 * cosDegrees(aimDirection >> 4)) >> 2);

                    int startZ = heightAt(startXo, startYo);
                    // Perspective scale: 1392640 / depth; with renderDist2 = 0 depth is 5120,
                    // giving 272.
                    int maxLength = 1392640 / depth;
                    int baseY = sy1 - ((startZ - cameraHeight) * maxLength >> 7);
                    if (ii == 0) {
                        // Only the first sample draws the two-tone marker column, whose height
                        // grows with the perspective scale; later samples are single red dots.
                        int column = (maxLength * 30 >> 8) + 4;

                        g.setColor(/* 153, 153, 0 */0x009999 << 8);
                        g.drawLine(sx1, baseY, sx1, baseY - column);

                        g.setColor(/* 204, 204, 0 */0x00CCCC << 8);
                        g.drawLine(sx1 + 1, baseY, sx1 + 1, baseY - column);

                    } else {
                        g.setColor(0xFF0000);
                        g.drawLine(sx1, baseY, sx1, baseY - 1);
                    }
                }
            }
        }

        if (rainLevel > 0 && !menuKey) {
            int tanDX = wind[0] * sinDegrees((wind[1] << 2) - (cameraAngle >> 4)) >> 10;
            int tanDY = -(wind[0] * cosDegrees((wind[1] << 2) - (cameraAngle >> 4))) >> 10;

            g.setColor(0xB9F2F5);
            setScreenClip(g, 0, 0, 176, 204);

            for (int ii = 0; ii < 192; ii += 3) {
                // Each drop uses three shorts, x, height and depth, so the loop steps by 3 over 64
                // drops. A drop that reaches zero height or depth is respawned instead of moved.
                if (rainDrops[ii + 1] > 0 && rainDrops[ii + 2] > 0) {
                    rainDrops[ii] += tanDX >> 1;
                    rainDrops[ii + 1] -= 16 + (wind[0] >> 2);
                    rainDrops[ii + 2] += tanDY >> 1;

                } else {
                    rainDrops[ii] = ((short) (nextRandom(384) - 192));
                    // A drop whose height is exactly -64 respawns at a random height below 256;
                    // any other spent drop restarts near the top, 240 to 255.
                    rainDrops[ii + 1] = ((short) ((rainDrops[ii + 1] == -64) ? nextRandom(256) : (240 + nextRandom(16))));
                    rainDrops[ii + 2] = ((short) (1 + nextRandom(1 + nextRandom(512))));
                }

                // A freshly respawned drop can still have a nonpositive field, so the check
                // repeats before drawing.
                if (!(rainDrops[ii + 1] > 0) || !(rainDrops[ii + 2] > 0))
                    continue;

                // Depth sets the drop's scale: depth 1 gives 65536/264 + 16 = 264, and larger
                // depths shrink toward 16.
                int deNiveauX = 65536 / (256 + (rainDrops[ii + 2] << 3)) + 16;

                int sx1 = 88 + (rainDrops[ii] * deNiveauX * 176 >> 12);
                int sy1 = 102 + (deNiveauX * (170 - 17) >> 8) - ((rainDrops[ii + 1] * deNiveauX * 204) >> 14);

                g.drawLine(sx1, sy1, sx1 + (tanDX * deNiveauX * 176 >> 14), sy1 + (deNiveauX * 204 >> 11));

                // Drops blown off the side of the screen in the wind's direction get height 0, so
                // they respawn on the next frame.
                if ((sx1 < 0 && tanDX < 0) || (sx1 > 176 && tanDX > 0))
                    rainDrops[ii + 1] = 0;

            }
            setScreenClip(g, 0, 0, 176, 204);
        }

        if (!menuKey) {
            // While highlightActive is set, each of these mask bits makes its element blink: it is
            // hidden on frames where (frameCount & 7) is 4 to 7.
            if (!highlightActive || !((highlightMask & (1 << 21)) != 0) || (frameCount & 7) <= 3) {
                // Map extents are scaled by mapScale/256, while world positions below are scaled
                // by mapScale/65536, so both land in the same minimap pixels.
                final int v = (mapMaxX - mapMinX) * mapScale >> 8;
                final int maxX = (mapMaxY - mapMinY) * mapScale >> 8;
                final int dx = (mapMinX * mapScale) >> 8;
                final int dy = (mapMinY * mapScale) >> 8;

                final int centrageX = 12 + (176 - v) >> 1;

                g.drawImage(mapImage, centrageX, 2 + (39 - maxX >> 1), 20 /* TOP | LEFT */);

                final int x1 = (holeX * mapScale >> 16) - dx + 3 + (centrageX - 2);
                final int y1 = (holeY * mapScale >> 16) - dy + 2 + (39 - maxX >> 1);

                drawFrameAt(g, mapSprites[5], 0, x1 - 4, y1 - 8, 20);

                if (highlightActive && (highlightMask & (1 << 22)) != 0 && (frameCount & 7) > 3)
                    drawFrameAt(g, spriteIds[37], 0, x1, y1, 3);

                final int x2 = (ballX * mapScale >> 16) - dx + 2 + (centrageX - 2);
                int y2 = (ballY * mapScale >> 16) - dy + 2 + (39 - maxX >> 1);

                if (gameState == 0 || gameState == 1) {
                    final int w = ((simulateDecay() * mapScale >> 7) / 5);

                    final int x4 = w * sinDegrees(aimDirection >> 4) >> 10;
                    final int y4 = -(w * cosDegrees(aimDirection >> 4) >> 10);
                    g.setColor(0xFF0000);
                    g.drawLine(x2, y2, x2 + x4, y2 + y4);

                    g.setColor(0xFFFF00);
                    g.drawLine(x2 + x4, y2 + y4, x2 + x4, y2 + y4);

                    g.drawArc(x2 + x4 - 3, y2 + y4 - 3, 6, 6, 0, 360);

                    if (highlightActive && (highlightMask & (1 << 27)) != 0 && (frameCount & 7) > 3)
                        drawFrameAt(g, spriteIds[37], 0, x2 + x4, y2 + y4, 3);
                }

                final int groundZ = heightAt(ballX, ballY);
                // The ball and its shadow are hidden before play (-2), when it lies at rest on the
                // ground in state 3, and once it sits on the hole.
                if ((ballState != -2) && !((ballState == 3) && (ballZ >> 1) == groundZ) && !((ballX == holeX) && (ballY == holeY))) {
                    g.setColor(0x444444);
                    g.drawLine(x2 - 1, y2 - 1, x2, y2 - 1);
                    g.drawLine(x2 - 2, y2, x2 + 1, y2);
                    g.drawLine(x2 - 1, y2 + 1, x2, y2 + 1);

                    // lift the ball above its shadow by its height over the ground
                    final int landed = (ballZ - (groundZ << 1)) * mapScale >> 14;
                    y2 -= landed;
                    // During a replay (currentKey set), the ball color comes from replayPlayer
                    // rather than currentPlayer.
                    final byte idx = (currentKey != -1) ? 12 : currentPlayer;
                    // ballColors is indexed by a player's color in playerInfo[..][0]. The 3D ball
                    // below also reads entry +5 as its highlight, so the table needs at least five
                    // more entries past any player color.
                    final int ballColor = ballColors[playerInfo[(idx == 12) ? replayPlayer : idx][0]];

                    g.setColor(0x888888);
                    g.drawLine(x2 - 1, y2 - 1, x2, y2 - 1);
                    g.drawLine(x2 - 2, y2, x2 - 2, y2 + 1);
                    g.drawLine(x2 + 1, y2, x2 + 1, y2 + 1);
                    g.drawLine(x2 - 1, y2 + 2, x2, y2 + 2);
                    g.setColor(ballColor);
                    g.drawLine(x2 - 1, y2, x2, y2);
                    g.drawLine(x2 - 1, y2 + 1, x2, y2 + 1);
                }

                if (gameState == 0 || gameState == 1)
                    if (golferX <= holeX)
                        drawFrameAt(g, mapSprites[4], 0, x2 - 1, y2, 10);
                    else
                        drawFrameAt(g, mapSprites[4], 0, x2 + 1, y2, 6);

                setScreenClip(g, 0, 0, 176, 204);
            }
        }

        setScreenClip(g, 2, 44, 176, 204);

        if (!((ballX == holeX) && (ballY == holeY)) && !(gameState == 8) && !((ballState == 3) && ((gameState == 11) || (gameState == 12)))) {
            int wd = ballX - cameraX;
            int hd = ballY - cameraY;
            int taille;
            // The ball's on-screen size falls with distance from the camera; when it rounds to
            // zero the ball is not drawn.
            if ((taille = 15000 / (isqrt((wd * wd) + (hd * hd)) + (5 * 1024))) > 0) {
                int angleX1, angleZ1;
                int sina = sinDegrees(cameraAngle >> 4);
                int cosa = -cosDegrees(cameraAngle >> 4);
                angleX1 = ((wd * sina + hd * cosa) >> 8) + (5 * 1024);
                angleZ1 = ((-wd * cosa + hd * sina) >> 8);

                // A ball behind the camera gets a small positive depth, which prevents a division
                // by zero or a negative depth in the projection.
                if (angleX1 <= 0)
                    angleX1 = 64;

                int sx1 = 103 + (angleZ1 >> 16) + (angleZ1 * 170 / angleX1);
                int sy1 = 102 + (170 * 2048 / angleX1);

                int deNiveau = 1392640 / angleX1;

                int zop = heightAt(ballX, ballY);
                int diff = (ballZ >> 1) - zop;
                // Shot type 4 uses a different height scale when lifting the ball over the ground.
                if (shotType == 4)
                    diff = (ballZ << 1) - (zop << 2);

                g.setColor(0);
                g.fillRect(sx1 - (taille >> 1), sy1 - (((zop - cameraHeight) * deNiveau) >> 7), taille, taille - 1);

                final int idx = (currentKey != -1) ? 12 : currentPlayer;
                final int colY = playerInfo[(idx == 12) ? replayPlayer : idx][0];
                g.setColor(ballColors[colY]);
                g.fillRect(sx1 - (taille >> 1), (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7) - 1), taille, taille);

                g.setColor(ballColors[colY + 5]);
                // The highlight pixels depend on size: size 2 draws two pixels, and larger sizes
                // mark all four corners. The (taille+1)&1 term pulls the right edge in by one for
                // even sizes.
                if (taille == 2) {
                    g.drawRect(sx1, (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7) - 1), 0, 0);
                    g.drawRect(sx1 - 1, (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7)), 0, 0);
                } else if (taille > 2) {
                    g.drawRect(sx1 - (taille >> 1), (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7) - 1), 0, 0);
                    g.drawRect(sx1 + (taille >> 1) - ((taille + 1) & 1),
                            (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7) - 1), 0, 0);
                    g.drawRect(sx1 - (taille >> 1), (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7) - 2 + taille), 0, 0);
                    g.drawRect(sx1 + (taille >> 1) - ((taille + 1) & 1),
                            (sy1 - (((zop + diff - cameraHeight) * deNiveau) >> 7) - 2 + taille), 0, 0);
                }
            }
        }

        if (!inputFKey) {
            int xC = 103;
            int yC = 170;
            int imgs = playerSprite;
            int tailleMax;

            // In these states the golfer holds a fixed pose, frame 3 of the alternate sprite.
            if ((gameState != 5 && gameState != 11 && gameState != 12 && gameState != 7) && gameState != 23 && gameState != 24 && gameState != 24 && gameState != 8) {
                // Club 16 uses its own putting frames for the first eleven swing frames. Otherwise
                // frame 0 means idle, 10 to 13 hold the top of the swing, and 14 onward moves to
                // the alternate sprite.
                if ((swingFrame < 11) && (currentClub == 16))
                    tailleMax = puttFrames[swingFrame];
                else {
                    tailleMax = swingFrame - 1;
                    if (tailleMax == -1) {
                        tailleMax = 0;
                        imgs = playerIdleSprite;
                    } else if (tailleMax >= 10) {
                        if (tailleMax < 14) {
                            tailleMax = 9;
                            if (currentClub == 16)
                                tailleMax = 14;
                        } else {
                            tailleMax = tailleMax - 14;
                            imgs = playerAltSprite;
                            if (currentClub == 16)
                                tailleMax += 4;
                        }
                    }
                }
            } else {
                imgs = playerAltSprite;
                swingFrame = 3;
                tailleMax = 3;
            }

            // The putter pose is anchored 12 pixels further right and one pixel higher than the
            // other clubs.
            if (currentClub == 16) {
                xC -= 34;
                yC += 6;
            } else {
                xC -= 46;
                yC += 7;
            }

            drawFrameAt(g, imgs, tailleMax, xC, yC, 36 /* BOTTOM | LEFT */);
        }

        setScreenClip(g, 0, 0, 176, 204);

        if (!highlightActive || !((highlightMask & (1 << 23)) != 0) || (frameCount & 7) <= 3) {
            if (!menuKey) {
                // Halving each frame makes any shake offset decay toward zero.
                infoShakeX >>= 1;
                infoShakeY >>= 1;
                final String distance = formatScore(approxDistance(holeX - ballX, holeY - ballY), ballState);

                final int wi = getFrameAttribute(infoIconSprite, 0, 0, 2);
                final int wi0 = getFrameAttribute(infoIconSprite, 0, 0, 4);
                final int wilm = getFrameAttribute(infoBoxSprite, 0, 0, 5);

                drawFrameAt(g, infoBoxSprite, 0, infoShakeX + 10, infoShakeY + 8, 20);
                drawFrameAt(g, infoIconSprite, (elapsedTime / 200) % wi, infoShakeX + 10, infoShakeY + 8, 20);

                // playerData rows keep per-hole values starting at index 2, one-based, so slot is
                // zero-based and also indexes itemCounts.
                final int slot = playerData[currentPlayer][2 + holeIndex] - 1;
                drawText(g, String.valueOf(slot + 1), infoShakeX + 10 + (wi0 >> 1),
                        infoShakeY + 8 + (getItemHeight(infoIconSprite) >> 1) + 1, 3, -1);

                final boolean arrowMode = (gameState == 4) || (gameState == 1) || (gameState == 2) || (gameState == 3);
                if (arrowMode)
                    drawText(g, distance, infoShakeX + 10 + (wi0 >> 1), infoShakeY + 8 + wilm + 1, 17 /* TOP | HCENTER */, -1);
                else if (!(ballX == holeX && ballY == holeY)) {

                    String rem = "";

                    // The stroke count is shown only outside a challenge, where challengeIndex is
                    // negative.
                    if (challengeIndex < 0)
                        rem = String.valueOf(holeStrokes[holeIndex] + 1);

                    drawText(g, rem + "(" + itemCounts[slot] + ") " + distance, infoShakeX + 10 + (wi0 >> 1),
                            infoShakeY + 8 + wilm + 1, 17 /* TOP | HCENTER */, -1);
                }
            }
        }

        if (!menuKey && (gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3)) {
            for (int ii = 0; ii < 176; ii += 8)
                drawFrameAt(g, spriteIds[5], 0, ii, 182, 20);

            if (ballState != 8 && wind[0] != 0
                    && (!highlightActive || !((highlightMask & (1 << 24)) != 0) || (frameCount & 7) <= 3)) {
                windShakeX >>= 1;
                windShakeY >>= 1;
                // Shown wind is wind[0]*10/16 + 3; for example, wind 16 displays as 13.
                final String digits = String.valueOf((wind[0] * 10 >> 4) + 3);
                final String s1 = replacePlaceholder(4, getText(342), digits);

                measureText(currentFont, "00");
                drawText(g, s1, 157 + windShakeX, 32 + windShakeY, 17, -1);

                // Wind direction is stored in four-degree units; subtracting the camera angle
                // makes the arrow relative to the view.
                final int degAngle = (wind[1] << 2) - (cameraAngle >> 4);

                final int grad = 11;

                // The arrow's three corners sit at the wind angle and 150 degrees to either side,
                // with sine and cosine scaled by 1024.
                final int[] x =
                    {
                    sinDegrees(degAngle), -cosDegrees(degAngle), sinDegrees(degAngle - 150),
                    -cosDegrees(degAngle - 150), sinDegrees(degAngle + 150), -cosDegrees(degAngle + 150)
                };
                final int[] x1 = new int[6];
                for (int ii = 0; ii < 3; ii++) {
                    // The corners sit on a circle of radius 11 around the dial at 157,19.
                    x1[ii << 1] = 157 + (x[ii << 1] * grad >> 10) + windShakeX;
                    x1[(ii << 1) + 1] = 19 + (x[(ii << 1) + 1] * grad >> 10) + windShakeY;
                }

                g.drawImage(windImage, 144 + windShakeX, 8 + windShakeY, 20 /* TOP | LEFT */);
                for (int ii = 0; ii < 4; ii++) {
                    g.setColor(-15050354);
                    g.drawLine(x1[0], (x1[1] + 1) + ii, x1[4], (x1[5] + 1) + ii);
                    g.drawLine(x1[0], (x1[1] + 1) + ii, x1[2], (x1[3] + 1) + ii);
                    g.setColor(-14911290);
                    g.drawLine(x1[2], (x1[3] + 1) + ii, x1[4], (x1[5] + 1) + ii);
                }

                // Color bands along the arrow move with frameCount, faster in stronger wind
                // because of the shift by wind[0]/4.
                for (int ii = 0; ii <= 32; ii++) {
                    g.setColor(3975935 + (132352 * (absInt(((ii + (frameCount << (wind[0] >> 2))) % 32) - 17) & ~3)));
                    g.drawLine(x1[0] + ((x1[2] - x1[0]) * ii >> 5), x1[1] + ((x1[3] - x1[1]) * ii >> 5), x1[0] + ((x1[4] - x1[0]) * ii >> 5), x1[1] + ((x1[5] - x1[1]) * ii >> 5));
                    g.drawLine(x1[0] + ((x1[2] - x1[0]) * ii >> 5), x1[1] + ((x1[3] - x1[1]) * ii >> 5) + 1, x1[0] + ((x1[4] - x1[0]) * ii >> 5), x1[1] + ((x1[5] - x1[1]) * ii >> 5) + 1);
                }
            }

            if (!menuKey) {
                final byte club = currentClub;
                String vie;
                // Clubs 0 to 4 and 5 to 13 are numbered within their own groups from 1, clubs 14
                // and 15 have fixed names, and every higher club uses text 348.
                if (club <= 4)
                    vie = replacePlaceholder(4, getText(344), String.valueOf(currentClub + 1));
                else if (club <= 13)
                    vie = replacePlaceholder(4, getText(345), String.valueOf(currentClub + 1 - 5));
                else if (club == 14)
                    vie = getText(346);
                else if (club == 15)
                    vie = getText(347);
                else
                    vie = getText(348);

                String vie0 = vie;
                String vieDiff = null;

                if (shotType == 2)
                    vieDiff = "Bu";
                else if (shotType == 1)
                    vieDiff = "Pu";
                else if (shotType == 4)
                    vieDiff = "C";
                else if (shotType == 3)
                    vieDiff = "B";

                if (vieDiff != null)
                    vie0 += (" (" + vieDiff + ")");

                int nbA0 = simulateDecay();
                String vie1;

                // With club 16 and ball state 8, the shown value is tripled and uses another text;
                // debugMode quarters it first.
                if (club == 16 && ballState == 8) {
                    if (debugMode)
                        nbA0 = nbA0 >> 2;
                    vie1 = replacePlaceholder(4, getText(338), String.valueOf(nbA0 * 3));
                } else
                    vie1 = replacePlaceholder(4, getText(337), String.valueOf(nbA0));

                if (!highlightActive || !((highlightMask & (1 << 26)) != 0) || (frameCount & 7) <= 3)
                    drawText(g, vie0 + " " + vie1, 4, 190, 6 /* VCENTER | LEFT */, -1);
                measureText(currentFont, vie1);
                if (!highlightActive || !((highlightMask & (1 << 25)) != 0) || (frameCount & 7) <= 3) {
                    int nivIne = toPercent(powerLevel);

                    // The power percentage is capped at 100 for display.
                    drawText(g, (nivIne > 100 ? 100 : nivIne) + "%", 172, 190, 10 /* VCENTER | RIGHT */, -1);
                }
            }

            if (gameState == 1 || gameState == 2 || gameState == 3)
                drawDial(g, dialX, dialY);
        }

        if (!menuKey) {
            // The message panel slides in from the right as messageSlide falls to zero, since each
            // unit moves it 230/16 pixels.
            if (messageLines != null)
                drawOptionList(g, 16 + (230 * messageSlide >> 4), 102, 144, lineHeight * 5 + 16, messageLines);
        }

        if (inputFKey)
            drawStatsScreen(g);

        // Stats and replay screens draw the header instead of the side indicators.
        if (!inputFKey && gameState != 8) {
            if (leftIndicator == -2)
                paintIndicator(g, true);
            if (rightIndicator == -2)
                paintIndicator(g, false);

        } else
            drawHeader(g);

    }

    private static void paintIndicator(Graphics g, boolean highScore) {
        int fy = 202;

        g.setColor(0x000842);
        int col = (highScore ? 5 : 170);
        for (int ii = 0; ii < 4; ii++) {
            // This draws a small upward triangle, four rows wide, at the left or right edge.
            g.drawLine(col - ii, fy - ii, col - ii + (ii << 1), fy - ii);
        }
    }

    private static void paintTiledBackground(Graphics g) {
        int largeur = hudImage.getWidth();

        // The HUD image is tiled using its width as the step in both directions, so it is assumed
        // to be square.
        for (int ii = 0; ii < 176; ii += largeur)
            for (int jj = 0; jj < 204; jj += largeur)
                g.drawImage(hudImage, ii, jj, 20 /* TOP | LEFT */);

    }

    private static int computeBonus(int level, int offset) {
        int result = 0;
        if (offset > level) {
            int bonusScale = (offset - level + 1);
            int x = animTicks;

            // The bonus follows a timeline: 0 until 3000, ramps to 1000 by 4000, holds until
            // 13000, ramps back down by 14000, then animTicks resets. The result is scaled by
            // offset-level+1 over 1000; for example, level 2, offset 4 and animTicks 3500 give
            // 3*500/1000 = 1.
            if (animTicks < 3000)
                x = 0;

            else if (animTicks < 4000)
                x -= 3000;

            else if (animTicks < 13000)
                x = 1000;

            else if (animTicks < 14000)
                x = absInt(animTicks - 14000);

            else {
                x = 0;
                animTicks = 0;
            }
            result = bonusScale * x / 1000;
        }
        if (result < 0)
            result = 0;
        return result;

    }

}
