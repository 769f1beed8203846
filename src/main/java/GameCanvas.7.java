import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas: rendering of the track objects, the HUD and the
 * slot menus, text layout, per-level reset and the step-wise asset loader.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int SCROLL_SPEED = 17;

    public static int MAX_DRAG = 16;

    public static boolean paused = false;

    public static boolean soundEnabled = false;

    public static Canvas _instance;

    public static int SCREEN_W;

    public static int SCREEN_H;

    public static Graphics graphics;

    public static DirectGraphics directGraphics;

    public static int frameCount;

    public static long startMillis;

    public static long deltaTime;

    public static int mapCols;

    public static volatile int wrapX = 0;

    public static volatile int lastKeyEvent = 0;

    public static volatile boolean playing = true;

    public static volatile boolean maintenance = false;

    public static boolean opening;

    public static int[] mapTiles;

    // ── Text and string table storage ──
    public static char[] binBuffer;

    public static int[] strPool;

    public static char[][] binRecordName;

    public static short[] binRecordSize;

    public static byte[] binRecordStyle;

    public static short[] binRecordId;

    public static int[] binLen;

    public static int[] binOffsets;

    public static int binCount;

    public static long lastFrameTime;

    public static byte[][] sounds;

    // Text rows; row 27 holds the score digits, row 69 the race position text
    public static char[][] texts;

    public static volatile int gMenu;

    public static boolean savedGame;

    public static int progress;

    public static int speed;

    public static int speedDelta;

    public static int playerX;

    public static int labelTimer;

    // 0 = normal run, otherwise the active race type
    public static int raceMode;

    public static int nextRaceMode;

    public static int raceCount;

    public static int racerCount;

    public static int trackLength;

    public static int raceProgress;

    public static int miniMapScale;

    // ── Track objects ──
    public static int[] objectY;

    public static int[] objectFrame;

    public static int[] objectX;

    public static int[] objectType;

    public static int[] objectAttachment;

    public static boolean[] objectActive;

    public static int[] bonusY;

    public static int[] bonusX;

    public static boolean[] bonusActive;

    // ── Coin ring buffer ──
    public static int coinHead;

    public static int coinCount;

    public static int[] coinY;

    public static int[] coinKind;

    public static int[] coinX;

    public static boolean[] coinActive;

    public static final int[] levelBase;

    public static Image[][] objectImages;

    public static int[][] objectHeights;

    public static Image backgroundTile;

    public static int backgroundTileW;

    public static int backgroundTileH;

    public static int loadStep;

    public static long elapsedTime;

    public static int animTick;

    public static Image imgSpeedometer;

    public static Image imgReplay;

    public static boolean overlayShown;

    public static Sprite slotIcons;

    public static Image imgSlot;

    public static Image imgTime;

    public static Sprite backSprite;

    public static Image imgArrow;

    public static int arrowCount;

    public static Sprite digitFont;

    public static int timeIconX;

    // ── Mini-map geometry ──
    public static int miniMapShift;

    public static int miniMapWidth;

    public static int miniMapX;

    public static int miniMapY;

    public static int selectedSlot;

    public static int levelIndex;

    public static boolean levelDone;

    public static int gMxCmb;

    // ── Slots ──
    public static final int[] slotCounts;

    public static int[] slotItem;

    public static int[] slotValue;

    public static int[] slotIcon;

    public static int[] slotState;

    public static int[] slotText;

    public static int slotsPending;

    public static int score;

    public static int highScore;

    public static int lives;

    public static int timeLeft;

    public static int timeCounter;

    public static int comboCount;

    public static boolean comboActive;

    public static final int[] levelTargets;

    // ── Message box ──
    public static int messageTimer;

    public static boolean messageBlocking;

    public static int messageId;

    public static int[] messageLines;

    // ── Score panel text and layouts ──
    public static char[] summaryText;

    public static int[] summaryLayout;

    public static char[] detailText;

    public static int[] detailLayout;

    public static int[] hintLayout;

    public static int bonusTimer;

    public static int playMode;

    // Marker character placed before numbers in laid-out text
    public static char delimiter;

    public static Sprite effectSprite;

    public static int[] bonusCounts;

    /**
     * Draws track object {@code type} at the given position, choosing its
     * frame from the depth and remembering the frame used.
     */
    public static final void drawReelSymbol(int type, int index, int yStart, int frames) {
        int tiles = reelIndexFor(frames, objectFrame[type]);
        // Types 12-14 are drawn mirrored on alternate animation phases
        if ((animTick >> 2 & 1) == 0 && objectType[type] >= 12 && objectType[type] <= 14) {
            // 8192 is DirectGraphics.FLIP_HORIZONTAL. The phase flips every 4 ticks of animTick.
            directGraphics.drawImage(objectImages[objectType[type]][tiles], index, yStart, 0x1 | 0x20, 8192);
        } else {
            // Anchor HCENTER | BOTTOM
            graphics.drawImage(objectImages[objectType[type]][tiles], index, yStart, 0x1 | 0x20);
        }
        // The stored frame is the reference for the hysteresis on the next call for this object.
        objectFrame[type] = tiles;
        if (objectAttachment[type] != -1) {
            // The attachment comes from image set 23 and stands on top of the object, at the
            // height of the frame just drawn.
            drawSymbolAt(index, yStart - objectHeights[objectType[type]][tiles], 23, tiles);
        }
    }

    /**
     * Draws frame {@code sign} of image set {@code type} at the given position.
     */
    public static final void drawSymbolAt(int col, int row, int type, int sign) {
        graphics.drawImage(objectImages[type][sign], col, row, 0x1 | 0x20);
    }

    /**
     * Picks the frame (0-8) for a depth value, with a small hysteresis against
     * the previously used frame.
     */
    public static final int reelIndexFor(int framesReel2, int framesReel3) {
        int idx = framesReel2;

        // Maps depth to a frame in steps of 12.8. Depth 16 gives frame 1. Depth 144 gives 11,
        // which is clamped to 8. Depth 0 gives -1 (the shift rounds down), which is clamped to 0.
        int mm = ((idx - 16) * 10 >> 7) + 1;
        if (mm > 8) {
            mm = 8;
        }
        if (mm < 0) {
            mm = 0;
        }
        // A previous frame of -1 means none is recorded yet, so the plain result is used.
        if ((mm == framesReel3) || (framesReel3 == -1)) {
            return mm;
        } else if (mm < framesReel3) {
            // A lower frame is judged at depth + 3 and a higher one at depth - 3, so a depth
            // wobbling on a boundary does not make the frame flicker.
            int yh2 = ((framesReel2 + (3) - 16) * 10 >> 7) + 1;
            if (yh2 > 8) {
                yh2 = 8;
            }
            if (yh2 < 0) {
                yh2 = 0;
            }
            return yh2;
        } else {
            int th = ((framesReel2 - (3) - 16) * 10 >> 7) + 1;
            if (th > 8) {
                th = 8;
            }
            if (th < 0) {
                th = 0;
            }
            return th;
        }
    }

    /**
     * Loads all sound entries of the archive into the sounds table.
     */
    public static final void loadSounds() {
        // The archive stays open while every entry is read and is closed once at the end.
        openArchive("/sfx.bin");
        sounds = new byte[countEntries("/sfx.bin")][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = readResource("/sfx.bin", i);
        }
        closeArchive();
    }

    /**
     * Tiles the background image over the whole screen.
     */
    public static final void drawBackground() {
        Graphics g = graphics;
        for (int x = 0; x < SCREEN_W; x += backgroundTileW) {
            for (int y = 0; y < SCREEN_H; y += backgroundTileH) {
                // Tiles are anchored top-left. Tiles reaching past the right or bottom edge are
                // cut off by the screen.
                g.drawImage(backgroundTile, x, y, 0x4 | 16);
            }
        }
    }

    /**
     * Builds and lays out the score panel text, optionally with the level
     * details, and switches to the given menu state.
     */
    public static final void buildScoreText(int menu, boolean withDetails) {
        java.lang.StringBuffer sb;
        (sb = new java.lang.StringBuffer()).append(getStringChars(47));

        sb.append(' ');
        sb.append(delimiter);
        sb.append(highScore);
        sb.append('\\'); // line break

        sb.append(getStringChars(48));
        sb.append(' ');
        sb.append(delimiter);
        sb.append(score);

        // Dropping the old array before building the new one lets it be reclaimed if the
        // allocation needs the memory.
        summaryText = null;
        summaryText = sb.toString().toCharArray();

        summaryLayout = wrapText(
                summaryText,
                (char) 0,
                SCREEN_W - 14,
                1000,
                0,
                2,
                true);

        if (withDetails) {
            sb = new java.lang.StringBuffer();
            sb.append(getStringChars(49));
            sb.append(' ');
            sb.append(lives);
            sb.append('\\'); // line break
            sb.append(getStringChars(46));
            sb.append(' ');
            sb.append(delimiter);
            sb.append(levelTargets[levelIndex]);
            sb.append(' ');
            // Level names are the strings from 50 onward, one per levelIndex.
            sb.append(getStringChars(50 + levelIndex));

            detailText = null;
            detailText = sb.toString().toCharArray();

            detailLayout = wrapText(
                    detailText,
                    (char) 0,
                    SCREEN_W - 14,
                    1000,
                    0,
                    2,
                    true);
        }
        // Forces the slot hint to be laid out again for the new menu.
        hintLayout = null;
        gMenu = menu;
    }

    /**
     * Renders the panel: page 0 shows the score text, page 1 the slot list.
     */
    public static final void drawMenu(int page, boolean showArrows) {
        // One text line plus one pixel of spacing.
        int bottom = getLineHeight(0) + 1;

        // Calculate margins based on screen width
        int margin = SCREEN_W >> 5;
        // The margin is SCREEN_W / 32 but never below 5.
        if (margin < 5) {
            margin = 5;
        }
        // The first entry of a layout is used as its line count. detailLayout must already exist
        // from an earlier buildScoreText call with details, even when page 1 is drawn.
        int bBarH = bottom * (summaryLayout[0] + detailLayout[0]);
        // The panel grows to fit the 19-pixel slot rows when they need more room than the text.
        if (((slotCounts[levelIndex] * 19 + (bottom * 2)) > bBarH)) {
            bBarH = (slotCounts[levelIndex] * 19 + (bottom));
        }
        // position the bar.
        int by = (SCREEN_H - ((bottom * (summaryLayout[0] + detailLayout[0])) + 6)) >> 1;
        Graphics g = graphics;
        directGraphics.setARGBColor(0xCF0086AA); // semi-transparent panel
        g.fillRect(0, by - 1, SCREEN_W, bBarH + 7 + 5);
        directGraphics.setARGBColor(0xFFFFFFFF);
        g.drawLine(0, by - 2, SCREEN_W, by - 2);
        g.drawLine(0, by + bBarH + 6 + 5, SCREEN_W, by + bBarH + 6 + 5);
        if (showArrows) {
            // Each arrow is lit in three of every four 128-step periods of deltaTime. The arrow of
            // the page being shown stays lit.
            if (page == 0 || ((deltaTime >> 7 & 3L) < 3L)) {
                drawArrow(SCREEN_W - 14, by + bBarH - 5, 0);
            }
            if (page == 1 || ((deltaTime >> 7 & 3L) < 3L)) {
                drawArrow(SCREEN_W - 7, by + bBarH - 5, 1);
            }
        }
        switch (page) {
            case 0:
                setSpriteColor(0, 0xFFFDDABE);
                drawLayout(margin + 2, by, 0xFF00FF, 0, summaryText, summaryLayout);
                drawLayout(margin + 2, by + (bottom * summaryLayout[0]), 0xFF00FF, 0, detailText,
                        detailLayout);
                return;
            case 1:
                by += 2;
                for (int i = 0; i < slotCounts[levelIndex]; i++) {
                    // highlight the selected row.
                    if (i == selectedSlot) {
                        g.setColor(0x00808C);
                        if (slotItem[i] > -1 && slotState[i] == 0) {
                            // The hint is laid out once and reused until hintLayout is set back to
                            // null, as buildScoreText does.
                            if (hintLayout == null) {
                                int textMaxW = SCREEN_W - (margin * 2) - 10;
                                hintLayout = wrapText(
                                        getStringChars(slotText[i]),
                                        (char) 0,
                                        textMaxW,
                                        1000,
                                        0,
                                        2,
                                        true);
                            }

                            g.fillRect(margin, by, SCREEN_W - (margin * 2), 19 + (bottom * hintLayout[0]));
                        } else {
                            g.fillRect(margin, by, SCREEN_W - (margin * 2), 19);
                        }
                    }
                    // paint the slot frame and text.
                    g.drawImage(imgSlot, margin + 2, by, 0x4 | 16);
                    if (slotItem[i] > -1 && slotState[i] == 0) {
                        slotIcons.draw(margin + 2 + 2, by + 2, slotIcon[i], 0, false);
                        // The value is prefixed with the delimiter and centred vertically in the
                        // 19-pixel row.
                        drawTextLine(0, new java.lang.StringBuffer()
                                        .append(delimiter)
                                        .append(slotValue[i])
                                        .toString(),
                                margin + 4 + 19, by + ((19 - bottom) >> 1));
                    } else {
                        drawCharsLine(0, getStringChars(13), 0, getStringChars(13).length, margin + 4 + 19,
                                by + ((19 - bottom) >> 1));
                    }
                    // paint the hint.
                    if (i == selectedSlot && slotItem[i] > -1 && slotState[i] == 0) {
                        drawLayout(margin + 2, by + 19, 0xFF00FF, 0,
                                getStringChars(slotText[i]), hintLayout);
                        int hintH = bottom * hintLayout[0];
                        by += hintH;
                    }
                    by += 19;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the in-game HUD: speedometer, slots, score or race position,
     * timer and mini-map.
     */
    public static final void drawStatusBar() {
        Graphics g = graphics;
        int zone = SCREEN_H - 21 - 3;

        // --- Speedometer ---
        g.drawImage(imgSpeedometer, 3, zone, 0x4 | 16);

        g.setColor(0xFFFFFF);
        int pkm;
        switch (levelIndex) {
            case 0:
                // Scales the speed per level: 307/256 is about 1.2 and 192/256 is 0.75.
                pkm = speed * 307 >> 8;
                break;
            case 2:
                pkm = speed * 192 >> 8;
                break;
            default:
                pkm = speed;
                break;
        }
        // Only the magnitude moves the needle. pkm >> 8 is used as degrees offset by -55, so zero
        // points 55 degrees left of straight up. The sine and cosine results are treated as scaled
        // by 256, giving an 8-pixel needle pivoting at (13, zone + 14).
        if (pkm < 0) {
            pkm = -pkm;
        }
        // needle
        g.drawLine(
                13,
                zone + 14,
                13 + (8 * sinDegrees((pkm >> 8) + 180 - 235) >> 8),
                (zone + 14) - (8 * cosDegrees((pkm >> 8) + 180 - 235) >> 8));

        if (playMode == 0) {

            if (raceMode == 0) {
                for (int i = 0; i < slotCounts[levelIndex]; i++) {
                    int cx = 3 + (i * 19);
                    g.drawImage(imgSlot, cx, 3, 0x4 | 16);

                    // Only filled slots get an icon; negative or positive states blink
                    if (slotItem[i] > -1) {
                        if (slotState[i] < 0 && ((animTick >> 2) & 1) == 0) {
                            slotIcons.draw(cx + 2, 5, 5, 0, false);
                        } else if (slotState[i] > 0 && ((animTick >> 2) & 1) == 0) {
                            slotIcons.draw(cx + 2, 5, 6, 0, false);
                        } else {
                            slotIcons.draw(cx + 2, 5, slotIcon[i], 0, false);
                        }
                    }
                }
            }

            setSpriteColor(0, 0xFFFDDABE);
            if (raceMode == 0) {
                // Score starts right of the slots
                int startX = slotCounts[levelIndex] * 19 - 1 + 3;

                // Squeeze the prefix glyph when three digits would reach the timer
                if (score > 99 && startX + 40 > timeIconX) {
                    startX -= 1;
                    digitFont.draw(startX, 5, 10, 0, false);
                    startX -= 1;
                } else {
                    digitFont.draw(startX, 5, 10, 0, false);
                }
                startX += 10;
                if (texts[27][1] != ' ') {
                    digitFont.draw(startX, 5, texts[27][1] - '0', 0, false);
                    startX += 10;
                }

                // Tens digit
                if ((texts[27][1] != ' ') || (texts[27][2] != ' ')) {
                    digitFont.draw(startX, 5, texts[27][2] - '0', 0, false);
                    startX += 10;
                }
                digitFont.draw(startX, 5, texts[27][3] - '0', 0, false);
            } else {
                // Race position: the digits of row 69 are drawn with glyph 11 between them in
                // place of the middle character.
                digitFont.draw(3, 3, texts[69][0] - '0', 0, false);
                digitFont.draw(3 + 10, 3, 11, 0, false);
                digitFont.draw(3 + 20, 3, texts[69][2] - '0', 0, false);

            }

            // --- Timer ---
            // Blinks once the remaining time drops to 90 or more
            if (raceMode == 0 && ((timeLeft >> 8) < 90 || ((animTick >> 1) & 3) < 3)) {
                // The marker moves half a pixel per unit of timeLeft >> 8. At 0 it sits 64 pixels
                // from the right edge, and at 100 it sits 14 from it.
                int timeX = SCREEN_W - 3 + ((timeLeft >> 8) >> 1);
                g.drawImage(imgTime, SCREEN_W - 3, 3, 0x8 | 16);
                g.setColor(0xFF5151);
                g.drawLine(timeX - 61, 10, timeX - 61, 18);
                g.fillRect(timeX - 61 - 1, 11, 3, 8);
            }

            // --- Mini-map bar ---
            g.setColor(0x000000);
            g.fillRect(miniMapX - 1, miniMapY, miniMapWidth + 2, 5);
            g.setColor(0xFFFFFF);
            g.fillRect(miniMapX, miniMapY + 1, miniMapWidth, 3);

            if (raceMode == 0) {
                // playerX >> 13 gives mini-map units, as objectX >> 8 does for objects, so both
                // scroll together.
                int scrollPx = playerX >> 13;
                for (int i = 0; i < coinCount; i++) {
                    // Coins live in a 32-entry ring: coinCount entries starting at coinHead,
                    // wrapping with & 31.
                    int idx = (coinHead + i) & 31;
                    if (coinActive[idx] && coinKind[idx] != -1) {
                        drawTrackMarker(coinX[idx] - scrollPx, coinY[idx] >> 7, 0xFF3D06);
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if (objectActive[i] && objectAttachment[i] != -1) {
                        drawTrackMarker((objectX[i] >> 8) - scrollPx, objectY[i] >> 7, 0xFF3D06);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (bonusActive[i]) {
                        drawTrackMarker(bonusX[i] - scrollPx, bonusY[i] >> 7, 0xFF3D06);
                    }
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    // Types 8-11 are not shown on the race map
                    if (objectActive[i] && (objectType[i] < 8 || objectType[i] > 11)) {
                        drawTrackMarker(((objectX[i] >> 8) * miniMapScale) >> 8, objectY[i] >> 7, 0xFF3D06);
                    }
                }

                // Draw Player
                drawTrackMarker(((playerX >> 13) * miniMapScale) >> 8, 0, 0x3D99FF);
            }
        } else {
            drawCharsLine(0, getStringChars(54), 0, getStringChars(54).length, 3, 3);
        }

    }

    /**
     * Draws a shadowed marker on the mini-map if it falls inside the bar.
     */
    public static final void drawTrackMarker(int px, int py, int color) {
        // Markers are 4 pixels wide, so only bar positions from 1 to width - 5 are drawn. Anything
        // outside is skipped rather than clipped.
        if ((px >> miniMapShift) > 0 && (px >> miniMapShift) < miniMapWidth - 4) {
            Graphics g;
            (g = graphics).setColor(0x000000); // shadow
            // The shadow sits one pixel right and below the coloured square drawn over it.
            g.fillRect(miniMapX + (px >> miniMapShift) + 1, miniMapY + 1 + py, 4, 4);
            g.setColor(color);
            g.fillRect(miniMapX + (px >> miniMapShift), miniMapY + py, 4, 4);
        }
    }

    /**
     * Shows or hides the overlay and repaints. When hidden, the frame timers
     * restart from the current time so the time spent in the overlay is skipped.
     */
    public static final void setPaused(boolean p) {
        overlayShown = p;
        repaintNow();
        if (((p == false))) {
            lastFrameTime = startMillis = System.currentTimeMillis();
        }
    }

    /**
     * Sets the state of slot i and decrements the pending slot count.
     */
    public static final void setSlotState(int i, int value) {
        slotState[i] = value;
        // This decrements on every call, so each pending slot must be set exactly once.
        slotsPending--;
    }

    /**
     * Adds s to the score and refreshes the score digits (row 27, positions 1-3).
     */
    public static final void addScore(int s) {
        score += s;
        int rest = score;
        int pos = 1;

        // Only positions 1-3 exist, and rest / 100 is written as one character, so the score is
        // expected to stay below 1000.
        if (rest >= 100) {
            texts[27][1] = (char) ('0' + rest / 100);
            rest -= rest / 100 * 100;
            pos++;
        }
        // Once a hundreds digit is written, the tens digit is written even when it is zero. So 105
        // becomes "105", while 7 becomes "7" followed by two blanks.
        if (rest >= 10 || (pos > 1 && texts[27][pos - 1] != ' ')) {
            texts[27][pos] = (char) ('0' + rest / 10);
            rest -= rest / 10 * 10;
            pos++;
        }
        texts[27][pos] = (char) ('0' + rest);
        pos++;

        // blank the unused positions
        for (; pos < 4; pos++) {
            texts[27][pos] = ' ';
        }
    }

    /**
     * Lays out message msgIdx for the message box while the overlay is shown.
     */
    public static final void showMessage(int msgIdx, boolean blocking) {
        // The overlay is raised around the layout work. Lowering it restarts the frame timers, so
        // time spent wrapping text is not counted as play.
        setPaused(true);
        messageTimer = 2000;
        messageId = msgIdx;
        messageBlocking = blocking;
        messageLines = wrapText(
                getStringChars(msgIdx),
                (char) 0,
                SCREEN_W - (5 * 2),
                SCREEN_H - (12 * 2 + 1),
                0,
                2,
                true);
        setPaused(false);
    }

    /**
     * Returns true if any slot is still empty or has a non-zero state.
     */
    public static final boolean allReelsStopped() {
        int i;
        // The loop stops at the first slot that is empty or has a non-zero state. Reaching the end
        // means every slot is filled and settled.
        for (i = 0; (i < slotCounts[levelIndex] && ((!(slotItem[i] == -1)) && ((slotState[i] == 0)))); i++) {
        }
        if (i == slotCounts[levelIndex]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true if no slot holds an item with state zero.
     */
    public static final boolean noSlotsActive() {
        for (int i = 0; i < slotCounts[levelIndex]; i++) {
            if (slotItem[i] != -1 && slotState[i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the run state for a new level, sets up a pending race if one was
     * requested, and places the level's starting objects.
     */
    public static final void resetGame() {
        int i;
        for (i = 0; i < 4; i++) {
            bonusCounts[i] = 0;
        }
        speed = 0;
        speedDelta = 0;
        progress = 0;
        for (i = 0; i < slotCounts[levelIndex]; i++) {
            slotItem[i] = -1; // empty slot
            slotState[i] = 0;
        }

        slotsPending = 0;
        levelDone = false;
        gMxCmb = -1;
        comboActive = false;
        comboCount = 0;
        messageTimer = 0;
        bonusTimer = 0;
        timeLeft = 0;
        timeCounter = 0;
        elapsedTime = 0L;
        animTick = 0;
        arrowCount = 848;
        // This matches the layout addScore produces for a score of 0.
        texts[27][1] = '0';
        texts[27][2] = ' ';
        texts[27][3] = ' ';

        if (playMode == 1) {
            raceMode = 0;
            trackLength = 960;
        } else if (nextRaceMode != 0) {
            raceMode = nextRaceMode;
            raceProgress = 4095;

            if (nextRaceMode == 2) {
                raceCount++;
            }
            labelTimer = 40;
            if (levelIndex == 2) {
                // Race length grows in steps of 400 on top of 5600 for level 2, or 4000 otherwise.
                trackLength = 80 * (70 + nextRandom(6) * 5);
            } else {
                trackLength = 80 * (50 + nextRandom(4) * 5);
            }
            // 163840 is 640 * 256, so (x * miniMapScale) >> 8 maps 0..trackLength onto the 640
            // mini-map units. With trackLength 4000 the scale is 40, and x = 4000 lands on 625
            // because the division rounds down.
            miniMapScale = 163840 / trackLength;

            // The position text holds one character per number, so racerCount must stay below 10.
            racerCount = (levelIndex == 1) ? 6 : 8;
            // position text "N/N"
            texts[69][0] = (char) ('0' + racerCount);
            texts[69][2] = (char) ('0' + racerCount);
        } else {
            raceMode = 0;
        }
        // Cleared so that a requested race applies only to the next level.
        nextRaceMode = 0;

        resetTrack();
        resetQueues();
        spawnEnemies(0);
        spawnEnemies(80);
        spawnEnemies(160);

        if (raceMode == 0) {
            switch (levelIndex) {
                case 0:
                    createHurdle(40, 0, 12, 0, 0, -1);
                    createHurdle(160, 0, 12, 0, 0, -1);
                    break;
                case 1:
                    createHurdle(40, 0, 4, 0, 0, -1);
                    createHurdle(160, 0, 4, 0, 0, -1);
                    createHurdle(80, 0, 8, 0, 0, -1);
                    break;
                case 2:
                    createHurdle(40, 0, 4, 0, 0, -1);
                    createHurdle(160, 0, 4, 0, 0, -1);
                    createHurdle(40, 0, 8, 0, 0, -1);
                    createHurdle(160, 0, 8, 0, 0, -1);
                    break;
                default:
                    break;
            }
        } else {
            switch (levelIndex) {
                case 1:
                    createHurdle(36, 0, 12, levelBase[levelIndex] + 27, 0, -1);
                    createHurdle(52, 0, 12, levelBase[levelIndex] + 29, 0, -1);
                    createHurdle(68, 0, 12, levelBase[levelIndex] + 33, 0, -1);
                    createHurdle(84, 0, 12, levelBase[levelIndex] + 37, 0, -1);
                    createHurdle(116, 0, 12, levelBase[levelIndex] + 39, 0, -1);
                    break;

                case 2:
                    createHurdle(36, 0, 4, levelBase[levelIndex] + 26, 0, -1);
                    createHurdle(52, 0, 4, levelBase[levelIndex] + 29, 0, -1);
                    createHurdle(68, 0, 4, levelBase[levelIndex] + 34, 0, -1);
                    createHurdle(84, 0, 4, levelBase[levelIndex] + 38, 0, -1);
                    createHurdle(100, 0, 4, levelBase[levelIndex] + 42, 0, -1);
                    createHurdle(116, 0, 4, levelBase[levelIndex] + 46, 0, -1);
                    createHurdle(132, 0, 4, levelBase[levelIndex] + 48, 0, -1);
                    createHurdle(10, 0, 8, 0, 0, -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Performs one loading step; returns true once all steps are done.
     */
    public final boolean loadNextAsset() {
        switch (loadStep) {
            case 0:
                loadFonts();
                setSpriteColor(0, 0xFFFDDABE);
                break;
            case 1:
                loadStringTable(openResourceAt("/t.t", -1));
                // marker character used before numbers in text
                delimiter = getStringChars(1)[0];
                break;
            case 2:
                initBands();
                allocateSpriteBuffers();
                break;

            case 3:
                effectSprite = new Sprite("/cmoudik.png", 16, 10);
                imgSpeedometer = loadImage("/sp.png", (-1), 0, 0);
                break;

            case 4:
                imgArrow = loadImage("/rucka_l.png", (-1), 0, 0);
                break;
            case 5:
                // --- Slot data ---
                slotItem = new int[3];
                slotValue = new int[3];
                slotIcon = new int[3];
                slotState = new int[3];
                slotText = new int[3];
                break;
            case 6:
                slotIcons = new Sprite("/slots.png", 12, 12);
                imgSlot = loadImage("/slot.png", (-1), 0, 0);
                break;

            case 7:
                // --- Mini-map geometry: widest power-of-two multiple of 40 that fits ---
                miniMapShift = 4;
                miniMapWidth = 40;
                // Each doubling of the width lowers the shift by one, so miniMapWidth <<
                // miniMapShift stays 640 and a marker position from 0 to 640 spans the whole bar.
                while (miniMapWidth << 1 < SCREEN_W) {
                    miniMapShift--;
                    miniMapWidth <<= 1;
                }
                // On a 176-pixel screen the width goes 40, 80, 160 with shift 2, and the bar
                // starts at X = 8.
                miniMapX = (SCREEN_W - miniMapWidth) >> 1; // Center X
                miniMapY = 25; // Y Position
                break;
            case 8:
                imgTime = loadImage("/time.png", (-1), 0, 0);
                // The timer icon keeps a 3-pixel right margin. The HUD score squeezes its prefix
                // when three digits would reach this X.
                timeIconX = SCREEN_W - imgTime.getWidth() - 3;
                break;
            case 9:
                loadSounds();
                break;
            case 11:
                imgReplay = loadImage("/w.png", (-1), 0, 0);
                break;
            case 12:
                // Without stored preferences, volume defaults to 80 and is written back so the
                // next start finds them.
                if (!loadPrefs()) {
                    setVolume(80);
                    savePrefs();
                }
                break;
            case 13:
                savedGame = loadGame();
                // A saved game is only resumed while lives remain
                if (lives <= 0) {
                    savedGame = false;
                }
                if (savedGame) {
                    // resetGame writes the slot arrays, which step 5 allocates.
                    resetGame();
                }
                break;
            case 14:
                backSprite = new Sprite("/back.png", 18, 18);
                break;
            default:
                break;
        }
        loadStep++;
        // Steps 10 and 15-25 do nothing, so loading finishes on the 26th call. Later calls keep
        // returning true and only rerun the empty step 25.
        if (loadStep > 25) {
            loadStep = 25;
            return true; // Done!
        }
        return false; // Still loading...
    }
}
