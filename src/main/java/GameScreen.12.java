import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {
	private static byte[] resourceBytes;
	private static byte[] packBytes;
	private static int[] lookupTable;
	private int[] palette = new int[256];
	private static int[] firstPair = new int[2];
	private static int[] secondPair = new int[2];
	private static short[][] shortTables = new short[2][];
	private static byte[][] byteTables;
	// magic/mask pairs of the sound formats: AMR, MIDI, MP3 frame sync, RIFF
	private int[] soundSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
	private int[] channelSound = new int[3];
	private Player[] players = new Player[3];
	private int[] channelVolume = new int[3];
	private int[] channelLoop = new int[3];
	public AppHost midlet;
	private static int gameState;
	private static int keysPressed;
	private static int keysHeld;
	private static int pendingFlags;
	private static int overlayFlags = 1;
	private static String statusText;
	private static int pausedTicks;
	private static int loadStep;
	private static int loadTotal;
	private static int frameDelay;
	private static int[] valueTable;
	private int[] menuItems;
	private int menuId;
	private int menuCursor;
	private static byte[] levelList;
	private static int layoutMode;
	private static int spareFlags;
	private static int currentSound = -1;
	private static int currentMusic = -1;
	private static int currentFont;
	private static int stateTicks;
	private static int stateTime;
	private static int repeatTime;
	private static int playPhase;
	private static int[] savedValues = new int[76];
	private static byte[] holePars;
	private static byte[] surfaceParams;
	private static byte[] windParams = new byte[2];
	private static byte displayMode;
	private static int lineHeight;
	private static int cameraMode = -1;
	private static int holeDirection;
	private static int cameraX;
	private static int cameraY;
	private static int cameraAngle;
	private static int pointerX;
	private static int pointerY;
	private static int nextChallenge = -1;
	private static int holeX;
	private static int holeY;
	private static int teeX;
	private static int teeY;
	private static int ballHeight;
	private static int meterRange;
	private static int meterPosition;
	private static int shotPower;
	private static int spin;
	private static int meterStart;
	private static int spinScale;
	private static int animFrame;
	private static int velocityX;
	private static int velocityY;
	private static int velocityZ;
	private static int landingSurface;
	private static int currentSurface;
	private static int gravity = 256;
	private static int spinBounces = 0;
	private static int spinX;
	private static int spinY;
	private static int ballX;
	private static int ballY;
	private static int activeClub;
	private static int safeX;
	private static int safeY;
	private static int restHeading;
	private static int curveFactor;
	private static short viewDirection;
	private static boolean hasTouchedDown;
	private static boolean retryFromSafe;
	private static int scrollX;
	private static int scrollY;
	private static int resultScore;
	private static int contentWidth;
	private static int contentHeight;
	private static int viewHeight;
	private static int viewWidth;
	private static int blinkTime;
	private static String[] resultLines;
	private static byte courseIndex;
	private static boolean tutorialMode;
	private static String[] popupLines;
	private static int fadeStep;
	private static int tutorialFlags;
	private static int popupId;
	private static byte randomPick;
	private static int forcedOutcome = -1;
	private static int[][] courseHoles;
	private static int rollSound;
	private static byte listIndex;
	private static short aimDirection;
	private static byte clubIndex;
	private static byte shotType;
	private static byte[] wind = new byte[2];
	private static byte groundModifier;
	private static byte restAngle;
	private static int lastBallX;
	private static int lastBallY;
	private static byte holeIndex;
	private static short[] strokes = new short[18];
	private static byte bonusFlag;
	private static int[] statistics = new int[33];
	private static String[] messageLines;
	private static int[] records;
	private static int menuAnim;
	private static String[] menuText;
	private static byte lastDirection;
	private static String[][] textPages;
	private static String recordTitle;
	private static int defaultRecordExtra;
	private static int defaultRecordKind;
	private static int defaultRecordValue;
	private static int splashSound = -1;
	private static byte menuKeyArmed;
	private static byte firstOption;
	private static byte secondOption;

	/**
	 * One game step, called once per frame; the time counters advance by a fixed 100 ms per call
	 * regardless of real elapsed time. Synchronized so input flags and state read here are not
	 * changed mid-step by other callbacks on this object.
	 */
	private synchronized void tick() {
		// Bit 28 of gameState marks the paused state; while set only pausedTicks cycles through
		// 0..19 and no other state advances.
		if ((gameState & 0x10000000) != 0) {
			pausedTicks = (pausedTicks + 1) % 20;
			return;
		}
		// Overlay bit 0x10 shows a blocking message; nothing else runs until any key is pressed,
		// after which the remembered music is restarted.
		if ((overlayFlags & 0x10) != 0) {
			if (messageLines == null) {
				// Text is wrapped lazily on the first tick the overlay is seen and dropped when
				// the overlay is dismissed, so the next overlay rewraps it.
				messageLines = wrapText(loadResource(35), currentFont, 176);
			}
			if (keysPressed != 0) {
				messageLines = null;
				if (currentMusic != -1) {
					playMusic(currentMusic);
				}
				overlayFlags &= ~0x10;
			}
			return;
		}
		// These counters advance only when neither paused nor showing the overlay, so pause time
		// is not counted toward timeouts.
		repeatTime += 100;
		stateTime += 100;
		stateTicks++;
		switch (gameState) {
			case 0:
				// State 0 moves straight to state 1 with the pause bit (0x10000000) set.
				changeState(268435457);
				return;
			case 3:
				return;
			case 4:
				// The splash stays for 20 ticks (2000 ms at 100 ms per tick) before its sound is
				// stopped and the menu opens.
				if (stateTime >= 2000) {
					stopSound(splashSound);
					openMenu(6, 256);
					return;
				}
				break;
			case 5:
				{
					GameScreen screen = this;
					// Menu 12 runs an intro animation in the low byte of menuAnim, advancing by 2
					// per tick; past 64 it resets to 1, which stops the animation, and input is
					// ignored until then.
					if (menuId == 12 && (menuAnim & 0xff) > 1) {
						if (((menuAnim += 2) & 0xff) > 64) {
							menuAnim = menuAnim & ~0xff | 1;
							menuText = null;
						}
						break;
					}
					// Key bit 0x100000 activates the flagged item; with no flagged item command
					// 131072 is sent instead.
					if ((keysPressed & 0x100000) != 0) {
						int index;
						if ((index = screen.findFlagged(true)) != -1) {
							screen.handleCommand(screen.menuItems[index + 3]);
						} else {
							screen.handleCommand(131072);
						}
					} else if ((keysPressed & 0x1000000) != 0) {
						int index;
						if ((index = screen.findFlagged(true)) != -1) {
							screen.handleCommand(screen.menuItems[index + 3]);
						}
					} else if ((keysPressed & 0x2000000) != 0) {
						int index;
						if ((index = screen.findFlagged(false)) != -1) {
							screen.handleCommand(screen.menuItems[index + 3]);
						}
					} else if ((keysPressed & 0x40000) != 0) {
						if (screen.menuId == 21) {
							screen.rotateLetter(0, 1);
						} else if (screen.menuId != 10 && screen.menuId != 11 && screen.menuId != 15) {
							screen.moveCursor(-1, 256, true);
						} else if (--listIndex < 0) {
							listIndex = 0;
						}
						// Resetting both timers restarts the 500 ms delay before held-key
						// auto-repeat begins.
						stateTime = 0;
						repeatTime = 0;
					} else if ((keysPressed & 0x80000) != 0) {
						if (screen.menuId == 21) {
							screen.rotateLetter(0, -1);
						} else if (screen.menuId == 10) {
							// Each list has its own last index: levelList length minus one for
							// menu 10, 32 for menu 11 (33 entries, matching statistics) and 11 for
							// menu 15.
							if (levelList != null && ++listIndex >= levelList.length) {
								listIndex = (byte) (levelList.length - 1);
							}
						} else if (screen.menuId == 11) {
							if (++listIndex >= 33) {
								listIndex = 32;
							}
						} else if (screen.menuId == 15) {
							if (++listIndex >= 12) {
								listIndex = 11;
							}
						} else {
							screen.moveCursor(1, 256, true);
						}
						stateTime = 0;
						repeatTime = 0;
					} else if ((keysPressed & 0x10000) != 0) {
						lastDirection = -1;
						if (screen.menuId == 21) {
							screen.rotateLetter(-1, 0);
						} else if (screen.menuId == 27) {
							// In menu 27, left and right change firstOption only while the cursor
							// is on row 2, and secondOption only on row 3.
							firstOption -= screen.menuCursor == 2 ? 1 : 0;
							secondOption -= screen.menuCursor == 3 ? 1 : 0;
						} else if (screen.menuId == 3) {
							screen.handleCommand(1769472);
						} else if (screen.menuId == 5) {
							screen.handleCommand(2752512);
						} else {
							int offset;
							if ((offset = screen.findScriptOffset(false)) != -1) {
								int command = screen.menuItems[offset + 2];
								// A command from a script offset is run unless its class byte is
								// 0x02 (131072); that class runs only in menu 22 or when the item
								// under the cursor has class 0x05 (327680).
								if (screen.menuId == 22 || (command & 0xff0000) != 131072
										|| (screen.menuItems[screen.itemOffset(screen.menuCursor) + 3] & 0xff0000) == 327680) {
									screen.handleCommand(command);
								}
							}
						}
					} else if ((keysPressed & 0x20000) != 0) {
						lastDirection = 1;
						if (screen.menuId == 21) {
							screen.rotateLetter(1, 0);
						} else if (screen.menuId == 27) {
							firstOption += screen.menuCursor == 2 ? 1 : 0;
							secondOption += screen.menuCursor == 3 ? 1 : 0;
						} else if (screen.menuId == 3) {
							screen.handleCommand(1703936);
						} else if (screen.menuId == 5) {
							screen.handleCommand(2686976);
						} else {
							int offset;
							if ((offset = screen.findScriptOffset(true)) != -1) {
								int command = screen.menuItems[offset + 2];
								if (screen.menuId == 22 || (command & 0xff0000) != 131072
										|| (screen.menuItems[screen.itemOffset(screen.menuCursor) + 3] & 0xff0000) == 327680) {
									screen.handleCommand(command);
								}
							}
						}
					}
					if (screen.menuId == 21) {
						// In menu 21 a held up or down key repeats the letter change every tick
						// once 500 ms have passed; the check on keysPressed skips the tick on
						// which the key press itself already rotated.
						if (stateTime > 500) {
							if ((keysHeld & 0x40000) != 0 && (keysPressed & 0x40000) == 0) {
								screen.rotateLetter(0, 1);
								break;
							}
							if ((keysHeld & 0x80000) != 0 && (keysPressed & 0x80000) == 0) {
								screen.rotateLetter(0, -1);
								break;
							}
							stateTime = 0;
							break;
						}
					} else if (screen.menuId != 10 && screen.menuId != 11 && screen.menuId != 15) {
						if (screen.menuId != 14 && screen.menuId != 3 && screen.menuId != 5 && screen.menuId != 26 && screen.menuId != 23 && screen.menuId != -1
								&& screen.menuId != 17 && screen.menuId != 16) {
							// Both sides of this test are the same, and this branch is reached
							// only when menuId is not -1, so the else branch below never runs.
							if (screen.menuId != -1 && screen.menuId != -1) {
								if (screen.menuId == 13) {
									int count = 0;
									// The number of non-zero entries in records sets the upper
									// limit for listIndex; this assumes non-empty records come
									// first in the array.
									if (records != null) {
										for (int r = 0; r < records.length; r++) {
											if (records[r] != 0) {
												count++;
											}
										}
									}
									if (count > 0) {
										if ((keysPressed & 0x80000) != 0) {
											if (++listIndex >= count) {
												listIndex = (byte) (count - 1);
											}
										} else if ((keysPressed & 0x40000) != 0 && --listIndex < 0) {
											listIndex = 0;
										}
										if ((keysPressed & 0xc0000) != 0) {
											// packed record: value in the high 16 bits, kind and extra in the low bytes
											int value = records[listIndex] >> 16 & 0xffff;
											int kind = records[listIndex] >> 8 & 0xff;
											int extra = records[listIndex] & 0xff;
											// A record with value 0 is replaced by the default
											// record, so an empty slot still shows something.
											if (value == 0) {
												value = defaultRecordValue;
												kind = defaultRecordKind;
												extra = defaultRecordExtra;
											}
											// Record kinds map onto string ids starting at 54.
											recordTitle = screen.readString(kind + 54);
											screen.showRecord(extra, kind, value);
										}
									}
								}
							} else if (textPages != null) {
								listIndex = 0;
								screen.applyTurn(textPages[0].length - 2, 100L);
								break;
							}
						} else if (textPages != null) {
							// listIndex is shared between menus, so it may exceed this menu's page
							// count and is reset to 0 before indexing.
							if (listIndex >= textPages.length) {
								listIndex = 0;
							}
							int lineCount = 0;
							screen.applyTurn(textPages[listIndex].length - 2, 100L);
							break;
						}
					} else if (stateTime > 500) {
						// After 500 ms a held up or down key moves the list by one each tick until
						// released.
						if ((keysHeld & 0x40000) != 0) {
							if (--listIndex < 0) {
								listIndex = 0;
							}
							repeatTime = 0;
							break;
						}
						if ((keysHeld & 0x80000) != 0) {
							if (screen.menuId == 10) {
								if (levelList != null && ++listIndex >= levelList.length) {
									listIndex = (byte) (levelList.length - 1);
								}
							} else if (++listIndex >= 33) {
								listIndex = 32;
							}
							repeatTime = 0;
							break;
						}
						stateTime = 0;
						break;
					}
					return;
				}
			case 7:
				setLabelsFromIds(15, 15);
				changeState(12);
				return;
			case 9:
				// States 9 and 11 both lead to state 9 with the pause bit set; state 10 leads to
				// 10.
				changeState(268435465);
				return;
			case 10:
				changeState(268435466);
				return;
			case 11:
				changeState(268435465);
				break;
			case 12:
				{
					long frameMs = 100L;
					GameScreen screen = this;
					// In tutorial mode with flag bits 0x100 or 0x200 set, the meter is swung
					// automatically instead of by key.
					int autoSwing = tutorialMode && (tutorialFlags & 0x300) != 0 ? 1 : 0;
					phaseUpdate: {
						if (playPhase == 2) {
							if (autoSwing != 0) {
								if (meterPosition >= meterStart && (tutorialFlags & 0x100) != 0) {
									shotPower = meterPosition;
									// The meter is mirrored around its peak meterStart + 32; e.g.
									// with meterStart 100, a power of 140 places the return at
									// 2*132 - 140 = 124.
									meterPosition = (meterStart + 32 << 1) - meterPosition;
									screen.advanceSequence(1);
								}
							} else if ((keysPressed & 0x100000) != 0 || meterPosition > meterStart + 32) {
								screen.processState(3);
								shotPower = meterPosition;
								// Club 16 skips the mirrored return, so its accuracy phase starts
								// from the current meter position.
								if (clubIndex != 16) {
									meterPosition = (meterStart + 32 << 1) - meterPosition;
								}
								break phaseUpdate;
							}
						} else if (playPhase == 3 && autoSwing != 0 && meterPosition >= meterStart + 32 << 1) {
							screen.advanceSequence(1);
							playPhase = 1;
							meterPosition = (meterStart + 32 << 1) - 2;
						}
						if (tutorialMode && playPhase == 1) {
							if ((tutorialFlags & 0x40) != 0) {
								// The pointer halves its distance to the target each tick and
								// snaps to it within 5 pixels, which then advances the tutorial
								// step.
								pointerX = pointerX + 120 >> 1;
								pointerY = pointerY + 67 >> 1;
								if (abs(pointerX - 120) < 5 && abs(pointerY - 67) < 5) {
									pointerX = 120;
									pointerY = 67;
									screen.advanceSequence(1);
								}
								break phaseUpdate;
							}
							if ((tutorialFlags & 0x800) != 0) {
								pointerX = pointerX + 88 >> 1;
								pointerY = pointerY + 140 >> 1;
								if (abs(pointerX - 88) < 5 && abs(pointerY - 140) < 5) {
									screen.initLayout();
									screen.advanceSequence(1);
								}
								break phaseUpdate;
							}
						}
						GameScreen current = screen;
						if ((tutorialFlags & 2) != 0) {
							// Tutorial fades count fadeStep up by 2 toward 0 (fade in) or toward
							// 16 (fade out) before moving to the next step.
							if ((fadeStep += 2) == 0) {
								current.advanceSequence(1);
							}
						} else if ((tutorialFlags & 4) != 0) {
							if ((fadeStep += 2) == 16) {
								if ((tutorialFlags & 0x100000) != 0) {
									resetState();
								} else {
									popupId = -1;
									popupLines = null;
									randomPick = (byte) nextRandom(5);
									current.advanceSequence(1);
								}
							}
						} else if ((tutorialFlags & 0x40000000) != 0) {
							current.advanceSequence(-4);
						} else if ((tutorialFlags & 0x80000) != 0) {
							if ((tutorialFlags & 0x100000) != 0 && (keysPressed & 1) != 0) {
								tutorialFlags |= 4;
							} else if ((keysPressed & 0x100000) != 0) {
								current.advanceSequence(1);
							}
						} else if ((tutorialFlags & 0x80) != 0) {
							if ((keysPressed & 0x100000) != 0) {
								current.processState(2);
								current.advanceSequence(1);
							}
						} else if ((tutorialFlags & 0x10000000) != 0) {
							if ((keysPressed & 0x100000) != 0) {
								current.processState(3);
								current.advanceSequence(1);
							}
						} else if ((tutorialFlags & 0x20000000) != 0 && (keysPressed & 0x100000) != 0) {
							current.advanceSequence(1);
						}
						// Phases 7, 24 and 30 wait for a fade to reach 16, phases 8 and 10 follow;
						// fadeStep changes only while it is non-zero, so a key press sets it to 2
						// to start the fade.
						if (playPhase != 10 && playPhase != 8) {
							if (playPhase == 7 || playPhase == 24 || playPhase == 30) {
								if (fadeStep < 0) {
									fadeStep += 2;
								} else if (fadeStep > 0) {
									fadeStep += 2;
								}
								if (fadeStep == 16) {
									popupLines = null;
									if (playPhase == 7) {
										if (nextChallenge == -1) {
											screen.processState(5);
										} else {
											screen.processState(7);
										}
									} else if (playPhase == 30) {
										screen.processState(0);
									} else {
										screen.setLabelsFromIds(-1, 9);
										repeatTime = 0;
										playPhase = 6;
										screen.releaseSounds();
										currentMusic = -1;
										currentSound = -1;
										rollSound = -1;
										screen.playSound(resultScore > 0 ? 243 : 242, 0, 1);
									}
								} else if ((keysPressed & 0x100000) != 0 && fadeStep < 2) {
									fadeStep = 2;
								}
							}
						} else {
							if (fadeStep < 0) {
								fadeStep += 2;
							} else if (fadeStep > 0) {
								fadeStep += 2;
							}
							if (playPhase == 10) {
								if (fadeStep == 16) {
									popupLines = null;
									if (cameraMode != -2) {
										finishFrame();
									}
									cameraMode = 0;
									screen.renderFrame();
									screen.chooseAction();
									screen.postEvent(10);
								} else if (fadeStep == 0 && (keysPressed & 0x100020) != 0) {
									fadeStep = 2;
								}
							} else if (playPhase == 8) {
								// Phase 8 holds the ball at the last shot position while its
								// prompt is shown; bit 0x2000000 chooses the last safe position
								// instead.
								ballX = lastBallX;
								ballY = lastBallY;
								if (fadeStep == 16) {
									popupLines = null;
									if (retryFromSafe) {
										ballX = safeX;
										ballY = safeY;
									} else {
										ballX = lastBallX;
										ballY = lastBallY;
									}
									lastBallX = ballX;
									lastBallY = ballY;
									restAngle = (byte) restHeading;
									// The new aim and camera follow the direction from the ball's
									// rest point returned by nearestOffset.
									aimDirection = viewDirection = nearestOffset(ballX, ballY);
									cameraAngle = viewDirection;
									cameraX = ballX;
									cameraY = ballY;
									if (cameraMode != -2) {
										finishFrame();
									}
									cameraMode = 0;
									screen.renderFrame();
									screen.chooseAction();
									screen.postEvent(10);
								} else if ((keysPressed & 0x3100000) != 0) {
									fadeStep = 2;
									if ((keysPressed & 0x2000000) != 0) {
										retryFromSafe = true;
									} else {
										retryFromSafe = false;
									}
								}
							}
						}
						if (popupLines != null) {
							screen.applyTurn(popupLines.length, frameMs);
						} else {
							switch (playPhase) {
								case 0:
									if ((keysPressed & 0x100000) != 0) {
										screen.processState(1);
										break;
									}
									// Aim is limited to within 368 units of the hole direction;
									// outside that range the camera snaps back to the aim
									// direction.
									if (aimDirection >= holeDirection - 368 && aimDirection <= holeDirection + 368 || cameraMode != -2) {
										if ((keysHeld & 0x10000) != 0) {
											aimDirection -= 16;
										} else if ((keysHeld & 0x20000) != 0) {
											aimDirection += 16;
										}
										// On surface 8 club and shot type are fixed.
										if (landingSurface != 8) {
											int step;
											if ((step = ((keysPressed & 0x80000) != 0 ? 1 : 0) - ((keysPressed & 0x40000) != 0 ? 1 : 0))
													!= 0) {
												// clubs 1, 3 and 5 are skipped
												while ((clubIndex = (byte) ((clubIndex + 17 + step) % 17)) == 1 || clubIndex == 3
														|| clubIndex == 5) {}
											}
											// Club 16 has no shot types; other clubs cycle
											// shotType 0..4.
											if (clubIndex != 16 && (keysPressed & 0x800) != 0 && ++shotType >= 5) {
												shotType = 0;
											}
										}
										// The wind direction drifts by -1, 0 or +1 each tick,
										// because nextRandom(384) >> 7 gives 0..2.
										wind[1] += (nextRandom(384) >> 7) - 1;
										break;
									}
									cameraMode = 0;
									cameraAngle = viewDirection = aimDirection;
									screen.postEvent(10);
									break;
								case 1:
									if ((keysPressed & 0x100000) != 0 && pointerX == 88 && pointerY == 140) {
										screen.processState(2);
										break;
									}
									// Any key apart from bits 0x1000000 and 0x2000000 leaves the
									// pointer phase back to aiming.
									if ((keysPressed & 0xfcffffff) != 0) {
										screen.processState(0);
									}
									break;
								case 3:
									{
										int released = 0;
										// The accuracy window is meterRange * 256 / 180; e.g. a
										// range of 90 gives ±128 around the mirrored peak.
										int tolerance = (meterRange << 8) / 180;
										if (meterPosition > (meterStart + 32 << 1) - tolerance
												&& ((keysPressed & 0x100000) != 0 || meterPosition >= (meterStart + 32 << 1) + tolerance)) {
											// Spin is the meter offset from the peak scaled so
											// that the window edge maps to spinScale; e.g. an
											// offset of 64 with tolerance 128 and spinScale 10
											// gives spin 5.
											spin = ((spin = meterPosition - (meterStart + 32 << 1)) << 8) * spinScale / tolerance >> 8;
											meterPosition = shotPower;
											if (clubIndex != 16) {
												if (shotType == 1) {
													// Shot types 1, 2 and 4 cut the power to 200/256,
													// 170/256 and 1/2; type 3 keeps full power but is
													// still counted.
													meterPosition = shotPower * 200 >> 8;
													statistics[24]++;
												} else if (shotType == 2) {
													meterPosition = shotPower * 170 >> 8;
													statistics[25]++;
												} else if (shotType == 4) {
													meterPosition = shotPower >> 1;
													statistics[23]++;
												} else if (shotType == 3) {
													statistics[26]++;
												}
											}
											if (spin > 0) {
												statistics[22]++;
											} else if (spin < 0) {
												statistics[21]++;
											} else {
												statistics[20]++;
											}
											screen.processState(4);
										}
										break;
									}
								case 4:
									if (animFrame < 18) {
										animFrame = stateTicks % 19;
									}
									// The ball starts moving after 5 ticks, or after 7 ticks for
									// shot type 4.
									if (stateTicks > (shotType == 4 ? 4 : 6)) {
										GameScreen physics = screen;
										int launchVelocityZ = velocityZ;
										int moving = 1;
										// Most shots integrate two physics substeps per tick; club
										// 16 and shot type 4 only one, which halves their speed on
										// screen.
										int steps = activeClub != 16 && shotType != 4 ? 2 : 1;
										while (steps-- != 0 && moving != 0) {
											ballX += velocityX >> 8;
											ballY += velocityY >> 8;
											// Velocities and ballHeight are 8.8 fixed point, and
											// ballHeight is twice the terrain height scale, hence
											// the >> 1 and << 1 when compared with heightAt.
											velocityZ -= 256 * gravity >> 8;
											ballHeight += velocityZ >> 8;
											// terrainAt returns -2 off the course; that stops the
											// ball right away.
											if ((currentSurface = physics.terrainAt(ballX, ballY)) != -2) {
												int ground = heightAt(ballX, ballY);
												int dx = holeX - ballX >> 4;
												int dy = holeY - ballY >> 4;
												// The distance to the hole is squared in units of
												// 16: under 6 counts as on the cup, under 5 in the
												// air pulls the ball in.
												int holeDistance = dx * dx + dy * dy;
												if (ballHeight >> 1 <= ground) {
													int oldVelocityX = velocityX;
													int oldVelocityY = velocityY;
													ballHeight = ground << 1;
													if (!hasTouchedDown) {
														hasTouchedDown = true;
														if (velocityZ >> 8 < -5 && currentSurface == 4) {
															statistics[31]++;
														}
													}
													// Each touchdown while spinBounces is non-zero
													// removes a decreasing share of the spin vector and
													// halves the vertical speed.
													if (spinBounces != 0) {
														moving = 1;
														velocityX -= spinX * (4 - spinBounces) / 4;
														velocityY -= spinY * (4 - spinBounces) / 4;
														velocityZ >>= 1;
														spinBounces--;
													}
													if (holeDistance < 6) {
														// A ball slower than 128 units per tick on the cup
														// drops in; a faster one is pulled back toward the
														// centre and bounced upward.
														if ((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8) < 16384) {
															moving = 0;
															ballX = holeX;
															ballY = holeY;
															short holeStrokes;
															if ((holeStrokes = strokes[holeIndex]) != 0 && holeStrokes != holePars[holeIndex] - 4
																	&& holeStrokes != holePars[holeIndex] - 3 && holeStrokes != holePars[holeIndex] - 2) {
																int bogey = holePars[holeIndex] - 1;
															}
															rollSound = -1;
														} else {
															velocityX = (velocityX >> 1) + (holeX - ballX << 7);
															velocityY = (velocityY >> 1) + (holeY - ballY << 7);
															velocityZ += (velocityX + velocityY & 1) + 1 << 8;
														}
													} else if (currentSurface == 3) {
														moving = 0;
														rollSound = -1;
													} else {
														// Surface parameters are 5 bytes per surface: byte 0
														// is rolling friction out of 256, byte 3 divides the
														// bounce.
														int friction = surfaceParams[currentSurface * 5] & 0xff;
														if (groundModifier > 0 && friction > 16) {
															friction -= 16;
														}
														velocityX = velocityX * friction >> 8;
														velocityY = velocityY * friction >> 8;
														int rise;
														velocityZ = (rise = heightAt(ballX + (velocityX >> 8), ballY + (velocityY >> 8)) - heightAt(ballX, ballY))
																+ (rise - (velocityZ >> 8)) / surfaceParams[currentSurface * 5 + 3] << 8;
														// The slope is sampled 128 units either side; it
														// pushes twice as hard on surface 8.
														velocityX -= (heightAt(ballX + 128, ballY) - heightAt(ballX - 128, ballY)) * 3
																<< (currentSurface == 8 ? 7 : 6);
														velocityY -= (heightAt(ballX, ballY + 128) - heightAt(ballX, ballY - 128)) * 3
																<< (currentSurface == 8 ? 7 : 6);
													}
													int changeX = oldVelocityX - velocityX;
													int changeY = oldVelocityY - velocityY;
													// The ball rests once it is slow (speed below 64 in
													// 6-bit units) and barely changed speed during this
													// contact.
													if ((velocityX >> 6) * (velocityX >> 6) + (velocityY >> 6) * (velocityY >> 6) < 4096
															&& (changeX >> 6) * (changeX >> 6) + (changeY >> 6) * (changeY >> 6) < 16) {
														moving = 0;
													}
												} else {
													velocityX = velocityX * 250 >> 8;
													velocityY = velocityY * 250 >> 8;
													// Wind strength grows with height and falls as
													// windParams[1] rises.
													int windForce = wind[0] * (((ballHeight >> 6) + 128) * (512 - (windParams[1] << 5)) >> 7);
													velocityX += isin(wind[1] << 2) * windForce >> 14;
													velocityY -= icos(wind[1] << 2) * windForce >> 14;
													if (spin != 0) {
														// Spin curves the flight by rotating the velocity a
														// little each substep, in proportion to curveFactor.
														int curvedX = velocityX - (3 * curveFactor * velocityY >> 13);
														int curvedY = velocityY + (3 * curveFactor * velocityX >> 13);
														velocityX = curvedX;
														velocityY = curvedY;
													}
													int altitude = (ballHeight >> 1) - ground;
													if (holeDistance < 5 && altitude < 75) {
														velocityX -= holeX - ballX << 8;
														velocityY -= holeY - ballY << 8;
														velocityZ -= (velocityX + velocityY & 7) << 8;
													} else if (currentSurface == 5 && altitude < 128) {
														int forceHit = 0;
														if (tutorialMode && (tutorialFlags & 0x4000) != 0 && shotType != 1) {
															forceHit = 1;
														}
														// Surface 5 below height 128 usually slows and
														// jitters the ball; when the velocity sum leaves 16
														// modulo 40, or in forced tutorial mode, it is
														// deflected instead and counted.
														if (forceHit == 0 && (velocityX + velocityY) % 40 != 16) {
															if (altitude > 32) {
																velocityX = (velocityX * 240 >> 8) + (velocityX % 9 - 4 << 8);
																velocityY = (velocityY * 240 >> 8) + (velocityY % 9 - 4 << 8);
																velocityZ -= (velocityX + velocityY & 1) << 8;
															}
														} else {
															int speed = isqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8))
																	>> 1;
															int angle = (velocityX + velocityY) % 360;
															velocityX = speed * icos(angle) >> 2;
															velocityY = speed * isin(angle) >> 2;
															velocityZ -= 8 + (velocityX + velocityY & 0xf) << 8;
															statistics[29]++;
														}
													} else if (currentSurface == 9 && altitude < 32) {
														velocityX = (velocityX * 240 >> 8) + (velocityX % 33 - 16 << 8);
														velocityY = (velocityY * 240 >> 8) + (velocityY % 33 - 16 << 8);
														velocityZ -= (velocityX + velocityY & 3) << 8;
													}
												}
												// The last position not on surface 3 is kept as the
												// fallback for a retry.
												if (currentSurface != 3) {
													safeX = ballX;
													safeY = ballY;
												}
												continue;
											}
											rollSound = -1;
											moving = 0;
										}
										// The rest heading is derived from the launch vertical
										// speed, not the final one.
										if (moving == 0 && currentSurface != -2 && currentSurface != 3) {
											restHeading = toHeading(launchVelocityZ >> 8);
										}
										landingSurface = currentSurface;
										// Remaining spin bounces keep the ball moving even when it
										// seemed to stop.
										if (spinBounces != 0 && currentSurface != 3 && currentSurface != -2) {
											moving = 1;
										}
										int stopped;
										if ((stopped = moving == 0 ? 1 : 0) != 0) {
											if (ballX == holeX && ballY == holeY) {
												screen.vibrate(200);
											}
											if (ballX == holeX && ballY == holeY) {
												screen.processState(11);
												animFrame = 0;
												break;
											}
											animFrame = 0;
											screen.processState(12);
										}
									}
									break;
								case 5:
									{
										// The stroke is counted first; the tutorial and forced
										// outcomes below take it back with strokes[holeIndex]--
										// when the shot is retried.
										strokes[holeIndex]++;
										statistics[28]++;
										// Off the course (-2) or on surface 3 the shot goes to a
										// penalty phase, unless an outcome is forced.
										if (landingSurface == -2 && forcedOutcome < 0 && !tutorialMode) {
											screen.processState(10);
											break;
										}
										if (landingSurface == 3 && forcedOutcome < 0) {
											screen.processState(8);
											break;
										}
										int shotDistance;
										if ((shotDistance = distance(lastBallX - ballX, lastBallY - ballY)) > statistics[12]) {
											statistics[12] = shotDistance;
										}
										int nextClub = -1;
										if (tutorialMode) {
											// Each tutorial step replaces the ball at fixed
											// positions: advance by 5 on success, or advance by 1
											// and restore the start of the step on failure.
											if ((tutorialFlags & 0x1000) != 0) {
												if (landingSurface == 1) {
													screen.advanceSequence(5);
													ballX = 16406;
													ballY = 4636;
													nextClub = 8;
													landingSurface = 5;
													restHeading = toHeading(velocityZ >> 8);
												} else {
													screen.advanceSequence(1);
													animFrame = 0;
													strokes[holeIndex]--;
													ballX = teeX;
													ballY = teeY;
													restHeading = 100;
												}
											} else if ((tutorialFlags & 0x4000) != 0) {
												if (landingSurface == 1) {
													screen.advanceSequence(5);
													ballX = 48187;
													ballY = 10293;
													landingSurface = 8;
													restHeading = toHeading(velocityZ >> 8);
												} else {
													screen.advanceSequence(1);
													strokes[holeIndex]--;
													ballX = 16406;
													ballY = 4636;
													nextClub = 8;
													landingSurface = 5;
													restHeading = toHeading(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x2000) != 0) {
												if (landingSurface == 8 && shotType == 2) {
													screen.advanceSequence(5);
													ballX = 43313;
													ballY = 13191;
													nextClub = 14;
													landingSurface = 1;
													restHeading = toHeading(velocityZ >> 8);
												} else {
													screen.advanceSequence(1);
													strokes[holeIndex]--;
													ballX = 48187;
													ballY = 10293;
													landingSurface = 8;
													restHeading = toHeading(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x8000) != 0) {
												if (landingSurface == 8 && shotType == 3) {
													screen.advanceSequence(5);
													ballX = 50428;
													ballY = 12261;
													nextClub = 11;
													landingSurface = 11;
													restHeading = toHeading(velocityZ >> 8);
												} else {
													screen.advanceSequence(1);
													strokes[holeIndex]--;
													ballX = 43313;
													ballY = 13191;
													nextClub = 14;
													landingSurface = 1;
													restHeading = toHeading(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x10000) != 0) {
												if (landingSurface == 8 && shotType == 4) {
													screen.advanceSequence(5);
													ballX = 48393;
													ballY = 14899;
													landingSurface = 8;
													restHeading = toHeading(velocityZ >> 8);
												} else {
													screen.advanceSequence(1);
													strokes[holeIndex]--;
													ballX = 50428;
													ballY = 12261;
													nextClub = 11;
													landingSurface = 11;
													restHeading = toHeading(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x20000) != 0) {
												if (ballX == holeX && ballY == holeY) {
													screen.advanceSequence(5);
													break;
												}
												screen.advanceSequence(1);
												strokes[holeIndex]--;
												ballX = 48393;
												ballY = 14899;
												landingSurface = 8;
												restHeading = toHeading(velocityZ >> 8);
											}
										} else if (forcedOutcome >= 0) {
											if (forcedOutcome == 0) {
												strokes[holeIndex]--;
												ballX = teeX;
												ballY = teeY;
												restHeading = 100;
											}
											if (forcedOutcome == 1) {
												strokes[holeIndex]--;
												screen.applyPenaltyDrop();
											}
											if (forcedOutcome == 2) {
												strokes[holeIndex]--;
												screen.applyFreeDrop();
											}
										}
										// The par comes from the course's hole list, whose entries
										// start at index 2 and are 1-based.
										byte par = holePars[courseHoles[courseIndex][holeIndex + 2] - 1];
										short holeStrokes = strokes[holeIndex];
										if (ballX == holeX && ballY == holeY) {
											statistics[3]++;
											if (holeStrokes == 1) {
												statistics[14]++;
											}
											int underPar;
											// Par minus strokes sorts the finish into statistics:
											// indices 4..8 for par up to four or more under, 9..11
											// for one, two and more than two over.
											if ((underPar = par - holeStrokes) >= 0) {
												switch (underPar) {
													case 0:
														statistics[4]++;
														break;
													case 1:
														statistics[5]++;
														break;
													case 2:
														statistics[6]++;
														break;
													case 3:
														statistics[7]++;
														break;
													default:
														statistics[8]++;
														break;
												}
											} else {
												switch (underPar) {
													case -2:
														statistics[10]++;
														break;
													case -1:
														statistics[9]++;
														break;
													default:
														statistics[11]++;
														break;
												}
											}
											if (clubIndex == 16 && shotDistance > statistics[13]) {
												statistics[13] = shotDistance;
											}
											screen.processState(6);
											break;
										}
										// The bonus flag is set when surface 8 is reached two or
										// more strokes under par.
										if (landingSurface == 8 && holeStrokes <= par - 2) {
											bonusFlag = 1;
										}
										if (landingSurface == 2) {
											statistics[18]++;
										}
										lastBallX = ballX;
										lastBallY = ballY;
										restAngle = (byte) restHeading;
										aimDirection = viewDirection = nearestOffset(ballX, ballY);
										cameraAngle = viewDirection;
										cameraX = ballX;
										cameraY = ballY;
										if (cameraMode != -2) {
											finishFrame();
										}
										cameraMode = 0;
										screen.renderFrame();
										screen.chooseAction();
										// The forced tutorial club is applied after chooseAction,
										// so it overrides that choice.
										if (nextClub != -1) {
											clubIndex = (byte) nextClub;
										}
										screen.postEvent(10);
										break;
									}
								case 6:
								case 29:
									{
										// Scroll positions are 8.8 fixed point; each tick moves
										// half a step, and they are clamped to the content size.
										int scrollStep = screen.textWidth(currentFont, "00") + 4;
										if (contentWidth > viewWidth) {
											if ((keysHeld & 0x10000) != 0 && scrollX > 0) {
												scrollX -= scrollStep << 7;
											} else if ((keysHeld & 0x20000) != 0) {
												scrollX += scrollStep << 7;
											}
											if (scrollX < 0) {
												scrollX = 0;
											}
											if (scrollX > contentWidth - viewWidth << 8) {
												scrollX = contentWidth - viewWidth << 8;
											}
										}
										if (contentHeight > viewHeight) {
											if ((keysHeld & 0x40000) != 0 && scrollY > 0) {
												scrollY -= lineHeight << 7;
											} else if ((keysHeld & 0x80000) != 0) {
												scrollY += lineHeight << 7;
											}
											if (scrollY < 0) {
												scrollY = 0;
											}
											if (scrollY > contentHeight - viewHeight << 8) {
												scrollY = contentHeight - viewHeight << 8;
											}
										}
										// blinkTime cycles from -5000 to 5000 ms.
										if ((blinkTime = (int) (blinkTime + frameMs)) > 5000) {
											blinkTime = -5000;
										}
										if ((keysPressed & 0x1100400) != 0) {
											resultLines = null;
											screen.postEvent(11);
										}
										break;
									}
								case 11:
									if (stateTicks > 4) {
										screen.processState(12);
									}
									break;
								case 12:
									if (animFrame < 3) {
										animFrame = stateTicks % 4;
									}
									if (stateTicks > 20) {
										screen.processState(tutorialMode ? 5 : 7);
									}
									break;
								default:
									break;
							}
						}
					}
					// Menu keys open the pause menu except in phases 6 and 8.
					if ((keysPressed & 0x3000000) != 0 && playPhase != 6 && playPhase != 8) {
						openMenu(25, 256);
					}
					// After the first time, key 0x400 opens menu 27 directly while aiming.
					if (playPhase == 0 && ((pendingFlags & 1) != 0 || menuKeyArmed == 1 && (keysPressed & 0x400) != 0)) {
						if (forcedOutcome < 0) {
							openMenu(27, 256);
						}
						pendingFlags = 0;
						menuKeyArmed = 1;
						return;
					}
					break;
				}
			default:
				break;
		}
	}
}
