import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, MessageListener {
	private static long seed;
	private static byte[] spriteData;
	private static byte[] paletteData;
	private static int[] codeTable;
	private static short[] shortTable;
	private static int[] pairValues = new int[2];
	private static short[][] shortArrays = new short[2][];
	private static long lastTick;
	// pairs of (signature, mask) for recognising sound data
	private int[] colorTable = { 589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1 };
	private int[] channelLevels = new int[3]; // sound mixer channel levels
	private Player[] players = new Player[3];
	private int[] channelPans = new int[3]; // sound mixer channel pans
	private int[] loopCounts = new int[3]; // sound loop counts
	public AppHost midlet;
	private static int resourceIndex;
	private static int pauseFlags = 1; // current pause reasons (flags)
	private static int frameCount;
	private int[] extraValues;
	private static int lastKey = -1;
	private static int colIndex = -1;
	private static int fontId;
	private static int frameCounter2;
	private static int dayIndex;
	private static int animTicks;
	private static int phase;
	private static byte[] animData;
	private static byte[] attackStats = new byte[2];
	private static byte[] bonusB = new byte[2];
	private static int lineHeight;
	private static Graphics offscreenGraphics;
	private static int lastX;
	private static int lastY;
	private static int lastHeight;
	private static int boxX;
	private static int boxY;
	private static int startX;
	private static int startY;
	private static int attackPower;
	private static int animPhase2;
	private static int angleA;
	private static int angleB;
	private static int gold;
	private static int dialRadius;
	private static int cellWidth;
	private static int frameCounter;
	private static int currentSector;
	private static int flightTick;
	private static int animTick;
	private static int animPhase;
	private static int mode16;
	private static int bossHealth;
	private static int bossPhase;
	private static int enemyCount;
	private static int gainLevel;
	private static int explosionTimer;
	private static short lastValue;
	private static boolean animating;
	private static int tablescroll;
	private static int tablescrollY;
	private static int boxPos;
	private static int tableWidth;
	private static int tableHeight;
	private static int viewHeight;
	private static int viewWidth;
	private static int showLeft;
	private static String[] labels;
	private static int[] panelBeg;
	private static byte[] resultMenu;
	private static byte levelIndex;
	private static byte bounceCount;
	private static boolean dialogActive;
	private static String[] helpText;
	private static int dialogScroll;
	private static int menuAlpha;
	private static int dialogStep;
	private static int dialogFlags;
	private static int dialogTextId;
	private static byte showWhy;
	private static int[] dialogScript;
	private static int[][] levelTable;
	private static int[][] hudCols;
	private static int hitTile;
	private static short basePitch;
	private static byte chosenAction;
	private static byte distanceLevel;
	private static int cursorCol;
	private static int cursorRow;
	private static byte cursorIndex2;
	private static short[] cellCounts = new short[18];
	private static byte[] colorKeys2 = new byte[4];
	private static byte flagReached;
	private static int[] scoreCounters = new int[33];

	private void initLayout() {
		byte act;
		if ((act = chosenAction) <= 4) {
			// act - -1 equals act + 1, so for act 0..4 cellWidth runs 22..30 and animPhase2 runs
			// 23..35.
			cellWidth = 20 + (act - -1 << 1);
			animPhase2 = 20 + (act + 1) * 3;
		} else if (act <= 13) {
			cellWidth = 30 + (act - 4 << 1);
			animPhase2 = 40 + (act + 1 - 5) * 3;
		} else if (act == 14) {
			cellWidth = 50;
			animPhase2 = 75;
		} else if (act == 15) {
			cellWidth = 55;
			animPhase2 = 85;
		} else {
			cellWidth = 30;
			animPhase2 = 40;
		}

		// bonus when starting from the start position
		if (cursorCol == startX && cursorRow == startY) {
			// Moves cellWidth about 10% of the way toward 60, for example 30 becomes 60 -
			// (30*230>>8) = 60 - 26 = 34.
			cellWidth = 60 - ((60 - cellWidth) * 230 >> 8);
		}

		cellWidth = (cellWidth >> 1) * (100 + calcEfficiency(distanceLevel)) / 100;
		// colorKeys2 and attackStats move animPhase2 toward or away from 90; each unit of
		// colorKeys2[1] narrows the gap by 10/256.
		animPhase2 = 90 - (90 - animPhase2) * (256 - colorKeys2[1] * 10 + (colorKeys2[0] << 1) - attackStats[1] * 6) / 256;
		if (cursorCol == startX && cursorRow == startY) {
			animPhase2 = 90 - ((90 - animPhase2) * 240 >> 8);
		}
		// snap to one of three levels
		if ((animPhase2 = animPhase2 * 66 / 100) < 36) {
			animPhase2 = 25;
		} else if (animPhase2 < 57) {
			animPhase2 = 47;
		} else {
			animPhase2 = 68;
		}
		dialRadius = 256;
		angleB = -1;
		angleA = 0;
		gold = 0;
		boxX = 88;
		boxY = 140;
	}

	private void processState(int state) {
		switch (state) {
			case 0:
				frameCounter = 0;
				break;
			case 1:
				initLayout();
				break;
			case 3:
				if (chosenAction == 16) {
					if (currentSector == 8) {
						scoreCounters[27]++;
					}
					// Action 16 skips the random angle jitter and goes straight to launch; sector
					// 8 counts toward scoreCounters[27].
					processState(4);
					return;
				}
				// nextRandom(7) is taken to give 0..6, so the jitter is -3..+3.
				angleA += nextRandom(7) - 3; // +-3
				break;
			case 4: {
				// Scales gold relative to cellWidth in 1/64 units, then squares it while keeping
				// the sign, so the response is quadratic.
				if ((gold = (gold << 6) / cellWidth) < 0) {
					gold = -(gold * gold) >> 6;
				} else {
					gold = gold * gold >> 6;
				}
				if (angleA < 256) {
					// Results from angles under 256 are halved.
					gold >>= 1;
				}
				gold = gold * (70 * (256 + (colorKeys2[1] << 1) + colorKeys2[2] * 7 + (bonusB[1] << 1)) >> 8) / 100;

				bounceCount = 0;
				flightTick = 0;
				animTick = cursorCol;
				animPhase = cursorRow;
				attackPower = heightAt(animTick, animPhase) << 1;
				mode16 = chosenAction;
				enemyCount = distanceLevel;
				explosionTimer = gold;
				gainLevel = angleA;
				bossHealth = animTick;
				bossPhase = animPhase;
				animating = false;
				computeSoundParams(true);
				break;
			}
			case 6: {
				// best totals for the first nine, the last nine and all eighteen
				if (cursorIndex2 == 8 && (levelIndex == 2 || levelIndex == 4 || levelIndex == 5 || levelIndex == 7
						|| levelIndex == 9 || levelIndex == 11)) {
					int s = 0;
					for (int x = 0; x < 9; x++) {
						s += cellCounts[x];
					}
					// A stored total of 0 means no record yet, so the first total always wins;
					// lower is better.
					if (scoreCounters[0] == 0 || s < scoreCounters[0]) {
						scoreCounters[0] = s;
					}
				}
				if (cursorIndex2 == 17 && (levelIndex == 3 || levelIndex == 4 || levelIndex == 6 || levelIndex == 7
						|| levelIndex == 11)) {
					int s = 0;
					for (int x = 9; x < 18; x++) {
						s += cellCounts[x];
					}
					if (scoreCounters[1] == 0 || s < scoreCounters[1]) {
						scoreCounters[1] = s;
					}
				}
				if (cursorIndex2 == 17 && (levelIndex == 4 || levelIndex == 7 || levelIndex == 11)) {
					int s = 0;
					for (int x = 0; x < 18; x++) {
						s += cellCounts[x];
					}
					if (scoreCounters[2] == 0 || s < scoreCounters[2]) {
						scoreCounters[2] = s;
					}
				}
				if (flagReached != 0) {
					scoreCounters[17]++;
				}
				int boxes = levelTable[levelIndex][1];
				// Each level row holds type and box count, then one row of box indices plus one
				// row per action slot, each boxes long.
				int actSlots = (levelTable[levelIndex].length - 2) / (boxes + 1);
				animTicks = 0;

				labels = new String[actSlots + 15];
				labels[1] = readTitle();
				labels[2] = readString(165);
				labels[3] = readString(164);
				labels[4] = readString(166);
				labels[5] = readString(167);
				labels[6] = readString(186);
				labels[7] = readString(188);
				labels[8] = readString(189);
				labels[9] = readString(180);
				labels[10] = readString(181);
				labels[11] = readString(183);
				labels[12] = readString(182);
				labels[13] = readString(168);
				labels[14] = readString(169);
				for (int x = 0; x < actSlots; x++) {
					labels[x + 15] = readString(159 + hudCols[levelIndex][x]);
				}
				// widest row label
				int pw = max(measureText(fontId, labels[1]), measureText(fontId, labels[7]));
				for (int x = 15; x < actSlots + 15; x++) {
					pw = max(pw, measureText(fontId, labels[x]));
				}
				// 7 rows of 22 ints: 18 cells, two half subtotals (18, 19), a total (20) and a
				// difference from par (21).
				panelBeg = new int[154];
				resultMenu = new byte[] { (byte) (actSlots + 2 | 0x80), (byte) (actSlots + 3 | 0x80) };
				if (actSlots > 1) {
					resultMenu = new byte[] { 1, 2, (byte) (actSlots + 2 | 0x80), 3, 4, (byte) (actSlots + 3 | 0x80) };
				}
				int nw = measureText(fontId, "00") + 4;
				int pw2 = measureText(fontId, labels[3]) + 4;
				int mw = measureText(fontId, "+/-") + 2;
				int offset = 0;
				// Three action slots need two extra lines.
				tableHeight = (actSlots + 2 + (actSlots == 3 ? 2 : 0)) * lineHeight;
				tableWidth = (boxes < 9 ? 1 : boxes == 9 ? 2 : 3) * pw2 + boxes * nw + mw;
				viewHeight = 151 - (15 + lineHeight * 5 + 4);
				viewWidth = 159 - (pw + 15 + 2 + 4);
				if (tableHeight <= viewHeight) {
					viewWidth = 159 - (pw + 10 + 2) + 1;
				}

				// columns including the subtotal columns
				int nsteps = boxes < 9 ? boxes + 1 : boxes == 9 ? 11 : 21;
				int cursorTotal = 0;
				int matchMode = levelTable[levelIndex][0] != 2 && levelTable[levelIndex][0] != 4 ? 0 : 1;
				int pairMode = levelTable[levelIndex][0] != 4 && levelTable[levelIndex][0] != 5 ? 0 : 1;
				tablescrollY = 0;
				tablescroll = 0;
				int pos = 0;
				int col = 0;
				for (int x = 0; x < nsteps; x++) {
					// These indices are the subtotal columns; they take width but consume no cell,
					// so col lags behind x.
					if (boxes < 9 && x == nsteps - 1 || x == 9 || x == 10 && boxes == 9 || x == 19 || x == 20) {
						pos += pw2 + mw;
					} else {
						int cellBeg = levelTable[levelIndex][col + 2];
						byte par = animData[cellBeg - 1];
						putCellValue(0, col, par);
						if (col <= cursorIndex2) {
							for (int row = 0; row < actSlots; row++) {
								putCellValue(row + 1, col, levelTable[levelIndex][2 + (row + 1) * boxes + col] + par);
							}
						}
						if (col == cursorIndex2) {
							cursorTotal = panelBeg[20];
							offset = pos;
						}
						putCellValue(actSlots + 1, col, cellCounts[col]);
						// In pair mode the better (lower) of two rows counts as the side's score.
						int first = pairMode != 0 ? min(panelBeg[col + 22], panelBeg[col + 44]) : panelBeg[col + 22];
						int second = pairMode != 0 ? min(panelBeg[col + 66], panelBeg[col + 88]) : panelBeg[col + 44];
						putCellValue(actSlots + 2, col, first);
						putCellValue(actSlots + 3, col, second);
						pos += nw;
						col++;
					}
				}
				if (tableWidth > viewWidth) {
					// Scroll values are in 1/256 pixel units; this centers the current cell and
					// then clamps it into the scrollable range.
					if ((tablescroll = offset - (viewWidth >> 1) << 8) < 0) {
						tablescroll = 0;
					}
					if (tablescroll > tableWidth - viewWidth << 8) {
						tablescroll = tableWidth - viewWidth << 8;
					}
				}
				if (tableHeight > viewHeight) {
					if ((tablescrollY = viewHeight << 8) < 0) {
						tablescrollY = 0;
					}
					if (tablescrollY > tableHeight - viewHeight << 8) {
						tablescrollY = tableHeight - viewHeight << 8;
					}
				}

				int lostbox = 0;
				int wonbox = 0;
				int str2 = 0;
				if (matchMode != 0) {
					for (int x = 0; x < boxes; x++) {
						// Match mode counts boxes won or lost one by one instead of summing
						// scores; wonbox and lostbox are always negatives of each other.
						if (panelBeg[22 * (actSlots + 2) + x] < panelBeg[22 * (actSlots + 3) + x]) {
							wonbox++;
							lostbox--;
						} else if (panelBeg[22 * (actSlots + 2) + x] > panelBeg[22 * (actSlots + 3) + x]) {
							wonbox--;
							lostbox++;
						}
					}
					// decided when the lead exceeds the boxes left
					if (max(wonbox, lostbox) - min(wonbox, lostbox) >> 1 > boxes - (cursorIndex2 + 1)) {
						str2 = 1;
					}
				} else {
					for (int x = 0; x < boxes; x++) {
						wonbox += panelBeg[22 * (actSlots + 2) + x];
						lostbox += panelBeg[22 * (actSlots + 3) + x];
					}
				}
				// Mid-round with nothing decided, this only shows the running standing and leaves
				// boxPos at 0, so no result dialog appears.
				if (cursorIndex2 + 1 < levelTable[levelIndex][1] && str2 == 0) {
					if (matchMode != 0) {
						if (lostbox < 0) {
							labels[0] = -lostbox + " " + readString(185);
						} else if (lostbox > 0) {
							labels[0] = lostbox + " " + readString(184);
						} else {
							labels[0] = readString(187);
						}
					} else {
						int dif;
						if ((dif = panelBeg[22 * (actSlots + 1) + 20] - cursorTotal) < 0) {
							labels[0] = -dif + " " + readString(176);
						} else if (dif > 0) {
							labels[0] = dif + " " + readString(175);
						} else {
							labels[0] = readString(174);
						}
					}
					boxPos = 0;
				} else {
					switch (levelTable[levelIndex][0]) {
						case 0:
						case 1:
						case 3:
						case 5:
							if (lostbox < wonbox) {
								labels[0] = readString(pairMode != 0 ? 172 : 170);
								boxPos = 1;
								break;
							}
							if (lostbox > wonbox) {
								labels[0] = readString(pairMode != 0 ? 173 : 171);
								boxPos = -1;
								break;
							}
							labels[0] = readString(pairMode != 0 ? 179 : 178);
							boxPos = -2;
							break;
						case 2:
						case 4:
							if (lostbox > wonbox) {
								labels[0] = readString(pairMode != 0 ? 172 : 170);
								boxPos = 1;
							} else if (lostbox < wonbox) {
								labels[0] = readString(pairMode != 0 ? 173 : 171);
								boxPos = -1;
							} else {
								labels[0] = readString(pairMode != 0 ? 179 : 178);
								boxPos = -2;
							}
							if (str2 != 0) {
								if (lostbox < 0) {
									labels[0] = labels[0] + " " + replacePlaceholder(4, readString(177), String.valueOf(-lostbox));
								} else if (lostbox > 0) {
									labels[0] = labels[0] + " " + replacePlaceholder(4, readString(177), String.valueOf(lostbox));
								}
								labels[0] = replacePlaceholder(18, labels[0], String.valueOf(boxes - (cursorIndex2 + 1)));
							}
							break;
						default:
							break;
					}
				}
				showLeft = 1;
				if (boxPos != 0) {
					int pairGame = levelTable[levelIndex][0] != 4 && levelTable[levelIndex][0] != 5 ? 0 : 1;
					int queryID = 284;
					showWhy = 1;
					if (pairGame != 0) {
						if (levelIndex == 11) {
							queryID = 286;
						} else {
							queryID = 285;
						}
					}
					if (boxPos == -1) {
						queryID = 287;
						showWhy = 2;
					} else if (boxPos == -2) {
						queryID = 287;
						showWhy = 2;
					}
					helpText = wrapText(decodeText(queryID), fontId, 118);
					menuAlpha = -16;
					// Only the local parameter changes here; because there is a break, phase
					// becomes 24 below and state 9 from setLabelsFromIds is skipped.
					state = 24;
					break;
				}
				setLabelsFromIds(-1, 9);
				break;
			}
			case 7:
				processState(5);
				// State 7 runs state 5 handling, then records phase as 5.
				state = 5;
				break;
			case 8:
				scoreCounters[19]++;
				cellCounts[cursorIndex2]++;
				menuAlpha = -16;
				showWhy = 2;
				helpText = wrapText(decodeText(283), fontId, 118);
				setLabelsFromIds(13, 12);
				break;
			case 10:
				menuAlpha = -16;
				showWhy = 3;
				helpText = wrapText(decodeText(282), fontId, 118);
				cellCounts[cursorIndex2]++;
				animTick = cursorCol;
				animPhase = cursorRow;
				enemyCount = distanceLevel;
				basePitch = lastValue = surfaceHeight(animTick, animPhase);
				lastHeight = lastValue;
				lastX = animTick;
				lastY = animPhase;
				break;
			case 12:
				if (hitTile != -1) {
					releaseSounds();
					colIndex = -1;
					lastKey = -1;
					loadTrack(hitTile, 0, 1);
					hitTile = -1;
				}
				break;
			case 30:
				processState(0);
				state = 0;
				break;
			default:
				break;
		}
		// Every transition resets the per-phase frame counters.
		phase = state;
		frameCounter2 = 0;
		dayIndex = 0;
	}

	private static void putCellValue(int row, int col, int val) {
		panelBeg[row * 22 + col] = val;
		// Column 20 of each 22-wide row accumulates the row total; every putCellValue call adds to
		// it, so panelBeg must be freshly zeroed before a table is built.
		panelBeg[row * 22 + 20] += val;
		if (col <= cursorIndex2) {
			// Column 21 holds the running difference from par, counted only up to the current cell
			// (cursorIndex2).
			panelBeg[row * 22 + 21] += val - animData[levelTable[levelIndex][col + 2] - 1];
		}
		// cumulative counters for tiles 0-8 and 9-17
		if (levelTable[levelIndex][col + 2] - 1 < 9) {
			panelBeg[row * 22 + 18] += val;
			return;
		}
		panelBeg[row * 22 + 19] += val;
	}

	private void postEvent(int event) {
		// The high flag bit marks the value as an event rather than a pause reason.
		setFlags(event | 0x10000000);
	}

	private static void resetDialog() {
		dialogFlags = 0;
		// Starting at -2 lets advanceDialog(1) land on the first pair at index 0.
		dialogStep = -2;
		// -2 never matches a script text id, so the next advanceDialog always rewraps the text; a
		// text id of -1 keeps the previous text.
		dialogTextId = -2;
		showWhy = 0;
		helpText = null;
		dialogActive = false;
	}

	private void startDialog() {
		resetDialog();
		advanceDialog(1);
		dialogActive = true;
	}

	private void advanceDialog(int step) {
		// the script holds pairs of (text id, flags)
		if ((dialogStep += step << 1) >= dialogScript.length) {
			resetDialog();
			processState(6);
			return;
		}
		dialogFlags = dialogScript[dialogStep + 1];
		int textId = dialogScript[dialogStep];
		if (dialogTextId != textId) {
			dialogTextId = textId;
			if (textId != -1) {
				helpText = (String[]) wrapString(expandKeyNames(dialogTextId), fontId, 118);
				dayIndex = 0;
				dialogScroll = 0;
				if ((dialogFlags & 2) != 0) {
					menuAlpha = -16;
				}
			}
		}
	}

	// replaces key placeholders with the names of the keys
	private String expandKeyNames(int id) {
		String text = readString(id);
		String[] keys = { "%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%" };
		// This loops until no '%' is left, so text containing a '%' that matches none of the keys
		// never ends.
		while (text.indexOf("%") != -1) {
			for (int k = 0; k < keys.length; k++) {
				int at;
				if ((at = text.indexOf(keys[k])) != -1) {
					int len = keys[k].length();
					// String ids 355 to 361 hold key names in the same order as the keys array.
					String s = text.substring(0, at) + readString(k + 355);
					if (at != text.length() - len) {
						s = s + text.substring(at + len);
					}
					text = s;
				}
			}
		}
		return text;
	}

	private String[] wrapText(byte[] data, int font, int maxWidth) {
		if (data == null) {
			return null;
		}
		String[] lines = null;
		short length = readShort(data, 1);
		short breakCount;
		// Header layout: byte 0 holds the flags (bits 0-1 give the char size, bit 2 says a break
		// table follows), bytes 1-2 give the length, and bytes 3-4 give an optional break count,
		// so the text starts at offset 3 or 5.
		int textStart = (breakCount = (data[0] & 4) != 0 ? readShort(data, 3) : (short) 0) != 0 ? 5 : 3;
		int charSize = data[0] & 3;
		char[] chars = new char[length + 1];
		int[] widths = new int[length + 1];
		if (charSize == 1) {
			for (int k = 0; k < length; k++) {
				chars[k] = (char) (data[textStart + k] & 0xff);
			}
		} else {
			for (int k = 0; k < length; k++) {
				chars[k] = (char) readShort(data, textStart + (k << 1));
			}
		}
		// A trailing newline sentinel makes the loop below flush the last word and line without a
		// special case.
		chars[length] = '\n';
		int totalWidth = 0;
		for (int k = 0; k < length; k++) {
			widths[k] = charWidth(font, chars[k]);
			totalWidth += widths[k];
		}
		// fits on one line
		if (totalWidth <= maxWidth) {
			int hasNewline = 0;
			for (int k = 0; k < length; k++) {
				if (chars[k] == '\n') {
					hasNewline = 1;
				}
			}
			if (hasNewline == 0) {
				lines = new String[1];
				lines[0] = formatLine(new String(chars, 0, length));
				return lines;
			}
		}
		// positions where a word may be hyphenated
		int[] breaks = null;
		if (breakCount != 0) {
			breaks = new int[breakCount];
			// Break positions are stored as bytes when every index fits in one byte, otherwise as
			// shorts.
			if (length < 256) {
				for (int k = 0; k < breakCount; k++) {
					breaks[k] = data[textStart + length * charSize + k] & 0xff;
				}
			} else {
				for (int k = 0; k < breakCount; k++) {
					breaks[k] = readShort(data, textStart + length * charSize + (k << 1));
				}
			}
		}
		int spaceWidth = charWidth(font, ' ');
		int hyphenWidth = charWidth(font, '-');
		// first pass counts the lines, second pass fills them
		for (int pass = 0; pass < 2; pass++) {
			int lineCount = 0;
			int lineStart = 0;
			int wordWidth = 0;
			int wordChars = 0;
			int lineWidth = 0;
			int breakIndex = 0;
			for (int k = 0; k <= length; k++) {
				char ch = chars[k];
				// Positions listed in breaks act like spaces for wrapping, but they add a hyphen
				// when the line is cut there.
				int atBreak = breakIndex < breakCount && k == breaks[breakIndex] ? 1 : 0;
				if (ch != ' ' && ch != '\n' && atBreak == 0) {
					// The not-sign is a non-breaking space; it is measured as a space but kept
					// inside the word.
					if (ch == '\u00ac') {
						wordWidth += spaceWidth;
					} else {
						wordWidth += widths[k];
					}
					if (atBreak == 0) {
						wordChars++;
					}
				} else {
					// When the word would overflow, the text up to the word is emitted as a line,
					// without its trailing space; an overlong first word still stays on its own
					// line.
					if (lineWidth + wordWidth + (atBreak != 0 ? hyphenWidth : 0) > maxWidth) {
						int wordStart = k - wordChars;
						if (lineWidth != 0) {
							if (pass == 1) {
								lines[lineCount] = new String(chars, lineStart,
										wordStart - lineStart - (chars[wordStart - 1] == ' ' ? 1 : 0));
								if (breakCount != 0 && breakIndex != 0 && breaks[breakIndex - 1] == wordStart) {
									lines[lineCount] = lines[lineCount] + "-";
								}
							}
							lineCount++;
						}
						lineStart = wordStart;
						lineWidth = 0;
					}
					if (ch == ' ') {
						lineWidth += spaceWidth;
					}
					lineWidth += wordWidth;
					if (atBreak != 0) {
						// At a hyphen point the character at k starts the next word, so it is
						// carried over rather than dropped.
						wordChars = 1;
						wordWidth = widths[k];
					} else {
						wordChars = 0;
						wordWidth = 0;
					}
					if (ch == '\n') {
						if (pass == 1) {
							lines[lineCount] = new String(chars, lineStart, k - lineStart);
						}
						lineCount++;
						lineStart = k + 1;
						lineWidth = 0;
					}
				}
				if (atBreak != 0) {
					breakIndex++;
				}
			}
			if (pass == 0) {
				// The first pass only counts lines; this allocation sizes the array that the
				// second pass fills.
				lines = new String[lineCount];
			}
		}
		for (int k = 0; k < lines.length; k++) {
			lines[k] = formatLine(lines[k]);
		}
		return lines;
	}
}
