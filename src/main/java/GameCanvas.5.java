import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int baseSpeed = 17;
    public static int anchorBaseline = 16;
    public static boolean paused = false;

    public static int screenWidth, screenHeight;
    public static Graphics graphics;
    public static volatile int frameCounter2 = 0;

    public static int archiveSize = -1;
    public static String archiveName;
    public static char[] textBuffer;
    public static int[] fontMetrics;

    public static final int[] carWidths;
    public static final int[] carHeights;

    public static int extraRows, cameraLimit, fallTimer, scrollY, scrollX;
    public static int baseLineY, curveFactor;
    public static int[] bandTypes, bandParams, bandOffsets, bandSpeeds, bandAlpha;
    public static int bonusTimer, bonusDepth;

    public static int[] bupSpinSpeedTarget, bupSpinXTarget, spriteDistance, spriteStartDistance, busY;
    public static int[] bupSpinYTarget, spriteSpeed, spriteTargetSpeed, bupSpinBaseY;
    public static boolean[] spriteActive;
    public static int[] coinX, coinY, coinType, coinSpeed;
    public static boolean[] coinerSectionEnabled;

    public static int queueHead, bonusLevel, activeCount;
    public static int[] coinQueueY, queueCoinKind, coinQueueX, queueImageIndex, queueEntityKind;
    public static boolean[] queueSlotUsed;

    public static final int[][] laneBounds;
    public static final int[] baseRangeA, baseRangeB;

    public static boolean flagA, flagB, flagC, flagD;
    public static int nextId;
    public static int dialogIndex;

    public static final int[] slotCounts;

    public static int[] slotIds, difficultyTimes, difficultyGaps, difficultySpeeds, difficultyScores;
    public static int pendingActiveCount2;

    public static final int[] horizonSpread;

    public static final int[][] colorTable;

    public static int paletteIndex;

    // Draws the road scanlines from the bottom of the screen upwards and
    // stores the projection of every row for later sprite placement.
    public static final void renderHorizon() {
        // cameraX and the road half-widths are 8.8 fixed point and become pixels with >> 8. scale
        // starts at 35840, and the horizon is where it drops to 4096.
        Graphics gfx = graphics;
        int row = screenHeight - 1 + extraRows,
            stage = 0,
            scrollAcc = scrollX,
            scale = 35840,
            cameraX = cameraLimit,
            slope = 208,
            drift = 0,
            velocity = 3328,
            horizontalShift = 0,
            verticalShift = 0;
        // velocity rises by slope while scale falls by twice slope, so velocity can gain only
        // about half of 35840 - 4096 before the horizon ends this loop. That keeps it near 20000
        // at most, and its square, about 4 x 10^8, fits in an int.
        while (scale > 4096) {
            // Stage 0 shapes rows up to scrollY (8.8, hence >> 8). All rows above that use stage
            // 1, and the loop never returns to stage 0.
            if (stage == 0 && row < scrollY >> 8)
                stage = 1;
            // Types 1, 5 and 6 push drift one way and types 2, 7 and 8 the other, by the param's
            // high byte. Types 3, 5 and 7 flatten the slope and types 4, 6 and 8 steepen it, by
            // the low nibble. Slope stops changing once it passes 179 or 768. Type 0 changes
            // neither.
            if (bandTypes[stage] == 1 || bandTypes[stage] == 5 || bandTypes[stage] == 6)
                drift -= bandParams[stage] >> 8;
            if (bandTypes[stage] == 2 || bandTypes[stage] == 7 || bandTypes[stage] == 8)
                drift += bandParams[stage] >> 8;
            if ((bandTypes[stage] == 3 || bandTypes[stage] == 5 || bandTypes[stage] == 7) && slope > 179)
                slope -= bandParams[stage] & 15;
            if ((bandTypes[stage] == 4 || bandTypes[stage] == 6 || bandTypes[stage] == 8) && slope < 768)
                slope += bandParams[stage] & 15;
            scale -= slope << 1;
            cameraX += drift + ((curveFactor * slope) >> 8);
            velocity += slope;
            // On the first row, velocity becomes 3328 + 208 = 3536, and (3536 * 3536) >> 14 adds
            // 763 to the distance.
            scrollAcc += (velocity * velocity) >> 14;
            if (row < screenHeight) {
                int baseY = 0, segmentY = 0;
                // baseY weights the fixed colour against colorTable[paletteIndex] in each blend,
                // and 256 gives the fixed colour alone. Near the bottom it falls with height. For
                // example, a spread of 64 at 32 rows up gives 256 - 16 = 240. Higher rows use 256
                // - spread.
                if (screenHeight - row < horizonSpread[paletteIndex]) {
                    baseY = 256 - ((horizonSpread[paletteIndex] * (screenHeight - row)) >> 7);
                } else {
                    baseY = 256 - horizonSpread[paletteIndex];
                }
                // This test is bit 15 of scrollAcc, so stripes swap every 32768 units of distance
                // and scroll as scrollX advances.
                if (((scrollAcc >> 8) & 255) > 127) {
                    int halfRoadWidth = (scale * carWidths[dialogIndex]) >> 8;
                    // Each channel also adds slope >> 4, so steeper rows are brighter. A slope of
                    // 208 adds 13, and sums can go past 255 before setColorClamped.
                    setColorClamped(gfx,
                            ((84 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((174 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((92 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    // When both road edges are off screen, the road line drawn below covers the
                    // whole row, so the ground line is skipped.
                    if (((cameraX - halfRoadWidth) >> 8) >= 0 || ((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine(0, row, screenWidth, row);
                    // While bonusDepth is set, rows whose distance >> 13 lies in
                    // bonusTimer..bonusTimer+8 get the lighter road colour.
                    if ((bonusDepth == 0) || ((scrollAcc >> 13) < bonusTimer || (scrollAcc >> 13) > (bonusTimer + 8))) {
                        setColorClamped(gfx,
                                ((108 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((118 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((118 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    } else {
                        setColorClamped(gfx,
                                ((220 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((230 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((230 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    }
                    gfx.drawLine((cameraX - halfRoadWidth) >> 8, row, (cameraX + halfRoadWidth) >> 8, row);
                    setColorClamped(gfx,
                            ((210 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((180 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((70 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    // carHeights sets the outer edge of the border strip beside each road edge. A
                    // strip is drawn only on a side whose road edge is on screen.
                    int barX1 = (scale * carHeights[dialogIndex]) >> 8;
                    if (((cameraX - halfRoadWidth) >> 8) >= 0)
                        gfx.drawLine((cameraX - barX1) >> 8, row, (cameraX - halfRoadWidth) >> 8, row);
                    if (((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine((cameraX + barX1) >> 8, row, (cameraX + halfRoadWidth) >> 8, row);
                    if (dialogIndex == 2) {
                        int track = (scale << 3) >> 8;
                        gfx.drawLine((cameraX - track) >> 8, row, (cameraX + track) >> 8, row);
                    }
                } else {
                    int halfRoadWidth = (scale * carWidths[dialogIndex]) >> 8;
                    setColorClamped(gfx,
                            ((98 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((198 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((112 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    if (((cameraX - halfRoadWidth) >> 8) >= 0 || ((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine(0, row, screenWidth, row);
                    if ((bonusDepth == 0) || ((scrollAcc >> 13) < bonusTimer || (scrollAcc >> 13) > (bonusTimer + 8))) {
                        setColorClamped(gfx,
                                ((118 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((128 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((128 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    } else {
                        setColorClamped(gfx,
                                ((230 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((240 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                                ((240 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    }
                    gfx.drawLine((cameraX - halfRoadWidth) >> 8, row, (cameraX + halfRoadWidth) >> 8, row);
                    setColorClamped(gfx,
                            ((230 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((200 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((89 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    int barX1 = (scale * carHeights[dialogIndex]) >> 8;
                    if (((cameraX - halfRoadWidth) >> 8) >= 0)
                        gfx.drawLine((cameraX - barX1) >> 8, row, (cameraX - halfRoadWidth) >> 8, row);
                    if (((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine((cameraX + barX1) >> 8, row, (cameraX + halfRoadWidth) >> 8, row);
                    if (dialogIndex == 1 || dialogIndex == 2) {
                        int trackNear = (scale << 3) >> 8;
                        gfx.drawLine((cameraX - trackNear) >> 8, row, (cameraX + trackNear) >> 8, row);
                    }
                    // dialogIndex 2 also gets two lines each side, between 145/256 and 161/256 of
                    // scale.
                    if (dialogIndex == 2) {
                        int trackNearOuter = (scale * 161) >> 8;
                        int trackNearInner = (scale * 145) >> 8;
                        if (((cameraX - trackNearInner) >> 8) >= 0)
                            gfx.drawLine((cameraX - trackNearInner) >> 8, row, (cameraX - trackNearOuter) >> 8, row);
                        if (((cameraX + trackNearInner) >> 8) < screenWidth)
                            gfx.drawLine((cameraX + trackNearInner) >> 8, row, (cameraX + trackNearOuter) >> 8, row);
                    }
                }
            }
            // Every iterated row stores its distance, camera x and scale, including rows that are
            // not drawn.
            bandOffsets[row] = scrollAcc;
            bandSpeeds[row] = cameraX;
            bandAlpha[row] = scale;
            row--;
            // If row passes 0 first, baseLineY becomes -1, and neither the extra rows nor the end
            // marker are written.
            if (row < 0) {
                break;
            }
        }
        baseLineY = row;
        int i = 0;
        // Up to extraRows more rows above the horizon continue the same curve without drawing. Row
        // 0 is never written by this loop.
        while (i < extraRows && row > 0) {
            scale -= slope << 1;
            cameraX += drift + ((curveFactor * slope) >> 8);
            velocity += slope;
            scrollAcc += (velocity * velocity) >> 14;
            bandOffsets[row] = scrollAcc;
            bandSpeeds[row] = cameraX;
            bandAlpha[row] = scale;
            row--;
            i++;
        }
        // The marker is written only when row - 1 is a valid index.
        if (row >= 1) {
            // marks the end of the projected rows
            bandOffsets[row - 1] = -1;
            bandSpeeds[row - 1] = cameraX;
            bandAlpha[row - 1] = scale;
        }
    }

    /**
     * Slides a three-band window: band 1 moves to 0, band 2 moves to 1, and a new band 2 is chosen
     * by the rules for the new band 1. A new band never reverses a drift or slope direction that
     * band 1 has. Type 0 may follow or precede any type.
     */
    public static final void advanceTrack() {
        bandTypes[0] = bandTypes[1];
        bandParams[0] = bandParams[1];
        bandTypes[1] = bandTypes[2];
        bandParams[1] = bandParams[2];
        // Outside bonus mode, fallTimer parity alternates between the two nextRandom ranges for
        // depthStep.
        fallTimer++;
        int depthStep, extraStep, turnStep;
        if (bonusDepth != 0) {
            // depthStep is a whole step shifted into the high byte. renderHorizon reads it back
            // with >> 8.
            depthStep = (1 + nextRandom(6)) << 8;
        } else {
            if ((fallTimer & 1) == 0)
                depthStep = (1 + nextRandom(2)) << 8;
            else
                depthStep = (1 + nextRandom(4)) << 8;
        }
        extraStep = 1 + nextRandom(6);
        // turnStep packs both steps into one param, which works because depthStep has a clear low
        // byte. For example, 3 << 8 = 768 OR 5 gives 773. renderHorizon reads that back as drift 3
        // (>> 8) and slope step 5 (& 15).
        turnStep = extraStep | depthStep;
        // For a band 1 type outside 0 to 8 this returns early. Band 2 then still holds the type
        // that was just copied into band 1.
        switch (bandTypes[1]) {
            default:
                return;

            case 0:
                // Choosing type 0 leaves bandParams[2] unchanged, which is harmless because
                // renderHorizon reads no param for type 0.
                switch (nextRandom(9)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 1;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 2;
                        bandParams[2] = depthStep;
                        break;

                    case 3:
                        bandTypes[2] = 3;
                        bandParams[2] = extraStep;
                        break;

                    case 4:
                        bandTypes[2] = 4;
                        bandParams[2] = extraStep;
                        break;

                    case 5:
                        bandTypes[2] = 5;
                        bandParams[2] = turnStep;
                        break;

                    case 6:
                        bandTypes[2] = 6;
                        bandParams[2] = turnStep;
                        break;

                    case 7:
                        bandTypes[2] = 7;
                        bandParams[2] = turnStep;
                        break;

                    case 8:
                        bandTypes[2] = 8;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 1:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 1;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 3;
                        bandParams[2] = extraStep;
                        break;

                    case 3:
                        bandTypes[2] = 4;
                        bandParams[2] = extraStep;
                        break;

                    case 4:
                        bandTypes[2] = 5;
                        bandParams[2] = turnStep;
                        break;

                    case 5:
                        bandTypes[2] = 6;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 2:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 2;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 3;
                        bandParams[2] = extraStep;
                        break;

                    case 3:
                        bandTypes[2] = 4;
                        bandParams[2] = extraStep;
                        break;

                    case 4:
                        bandTypes[2] = 7;
                        bandParams[2] = turnStep;
                        break;

                    case 5:
                        bandTypes[2] = 8;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 3:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 1;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 2;
                        bandParams[2] = depthStep;
                        break;

                    case 3:
                        bandTypes[2] = 3;
                        bandParams[2] = extraStep;
                        break;

                    case 4:
                        bandTypes[2] = 5;
                        bandParams[2] = turnStep;
                        break;

                    case 5:
                        bandTypes[2] = 7;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 4:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 1;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 2;
                        bandParams[2] = depthStep;
                        break;

                    case 3:
                        bandTypes[2] = 4;
                        bandParams[2] = extraStep;
                        break;

                    case 4:
                        bandTypes[2] = 6;
                        bandParams[2] = turnStep;
                        break;

                    case 5:
                        bandTypes[2] = 8;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 5:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 1;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 3;
                        bandParams[2] = extraStep;
                        break;

                    case 3:
                        bandTypes[2] = 5;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 6:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 1;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 4;
                        bandParams[2] = extraStep;
                        break;

                    case 3:
                        bandTypes[2] = 6;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 7:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 2;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 3;
                        bandParams[2] = extraStep;
                        break;

                    case 3:
                        bandTypes[2] = 7;
                        bandParams[2] = turnStep;
                        break;
                }
                break;

            case 8:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        bandTypes[2] = 0;
                        break;

                    case 1:
                        bandTypes[2] = 2;
                        bandParams[2] = depthStep;
                        break;

                    case 2:
                        bandTypes[2] = 4;
                        bandParams[2] = extraStep;
                        break;

                    case 3:
                        bandTypes[2] = 8;
                        bandParams[2] = turnStep;
                        break;
                }
                break;
        }
    }

    /**
     * These sizes set the limits used elsewhere: 8 sprites, 4 coin sections, and 32 queue entries
     * (wrapped with & 31). This must run before resetQueues.
     */
    public static final void allocateSpriteBuffers() {
        bupSpinSpeedTarget = new int[8];
        bupSpinXTarget = new int[8];
        bupSpinYTarget = new int[8];
        spriteDistance = new int[8];
        spriteStartDistance = new int[8];
        busY = new int[8];
        spriteSpeed = new int[8];
        spriteTargetSpeed = new int[8];
        bupSpinBaseY = new int[8];
        spriteActive = new boolean[8];
        coinX = new int[4];
        coinType = new int[4];
        coinY = new int[4];
        coinSpeed = new int[4];
        coinerSectionEnabled = new boolean[4];
        coinQueueY = new int[32];
        queueCoinKind = new int[32];
        coinQueueX = new int[32];
        queueImageIndex = new int[32];
        queueEntityKind = new int[32];
        queueSlotUsed = new boolean[32];
    }

    /**
     * queueHead equal to bonusLevel means the ring is empty. nextId restarts at 1, so ids given
     * out are positive, while -1 in slotIds marks a free slot.
     */
    public static final void resetQueues() {
        queueHead = 0;
        bonusLevel = 0;
        activeCount = 0;
        for (int i = 0; i < 32; i++)
            queueSlotUsed[i] = false;
        for (int i = 0; i < 4; i++)
            coinerSectionEnabled[i] = false;
        for (int i = 0; i < 8; i++)
            spriteActive[i] = false;
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        nextId = 1;
    }

    // Appends an entry to the 32-slot ring buffer unless it is full.
    public static final void enqueueSprite(int x, int y, int imageIndex, int entityKind, int coinKind) {
        // + binds tighter than &, so this tests (bonusLevel + 1) & 31 against queueHead. One entry
        // stays unused to tell full from empty, so the ring holds at most 31 items. Calls made
        // while it is full are dropped without notice.
        if (queueHead != (bonusLevel + 1 & 31)) {
            queueSlotUsed[bonusLevel] = true;
            coinQueueY[bonusLevel] = y;
            queueImageIndex[bonusLevel] = imageIndex;
            coinQueueX[bonusLevel] = x;
            queueEntityKind[bonusLevel] = entityKind;
            queueCoinKind[bonusLevel] = coinKind;
            bonusLevel++;

            if (bonusLevel == 32) {
                bonusLevel = 0;
            }
            activeCount++;
        }
    }

    /**
     * The first argument is stored in 8.8 as both the current and the starting distance. This
     * returns false only when all 8 slots are active.
     */
    public static final boolean spawnSprite(int speed, int defaultType, int type, int param, int group, int groupId) {
        int slot = 0;

        // The scan stops at 7 without testing slot 7; the check below covers that last slot.
        for (slot = 0; spriteActive[slot] && slot < 7; slot++)
            ;

        if (!spriteActive[slot]) {
            spriteActive[slot] = true;
            bupSpinXTarget[slot] = -1;

            // For types 12 to 14, a groupId other than -1 fixes busY at 12. In bonus mode, speed
            // starts at half of param and aims for param.
            if (type >= 12 && type < 15) {
                if (groupId != -1) {
                    busY[slot] = 12;
                } else {
                    busY[slot] = 12 + nextRandom(3);
                }
                if (bonusDepth == 0) {
                    spriteSpeed[slot] = spriteTargetSpeed[slot] = baseRangeA[0] + nextRandom(15);
                } else {
                    spriteSpeed[slot] = param >> 1;
                    spriteTargetSpeed[slot] = param;
                }

                bupSpinSpeedTarget[slot] = laneBounds[dialogIndex][nextRandom(4)];
            } else if (type >= 4 && type < 8) {
                busY[slot] = 4 + nextRandom(4);

                // Outside bonus mode, when nextRandom(8) returns 0 the sprite instead gets 15 on
                // dialogIndex 2, or 12 otherwise.
                if (bonusDepth == 0 && nextRandom(8) == 0)
                    busY[slot] = dialogIndex == 2 ? 15 : 12;
                if (bonusDepth == 0) {
                    spriteSpeed[slot] = spriteTargetSpeed[slot] = baseRangeA[dialogIndex] + nextRandom(20);
                } else {
                    spriteSpeed[slot] = param >> 1;
                    spriteTargetSpeed[slot] = param;
                }

                bupSpinSpeedTarget[slot] = laneBounds[dialogIndex][nextRandom(2)];
            } else if (type >= 8 && type < 12) {
                busY[slot] = 8 + nextRandom(4);
                spriteSpeed[slot] = spriteTargetSpeed[slot] = baseRangeB[dialogIndex] - nextRandom(15);
                bupSpinSpeedTarget[slot] = laneBounds[dialogIndex][2 + nextRandom(2)];
            } else {
                // Any other type is used as given: busY becomes the type, speed comes from param,
                // and the lane from defaultType.
                busY[slot] = type;
                spriteSpeed[slot] = spriteTargetSpeed[slot] = param;
                bupSpinSpeedTarget[slot] = defaultType;
            }

            spriteDistance[slot] = speed << 8;
            spriteStartDistance[slot] = speed << 8;
            bupSpinBaseY[slot] = group;
            bupSpinYTarget[slot] = groupId;
            return true;
        }

        return false;
    }

    /**
     * A slot counts as free when its id is -1 or its difficultySpeeds entry is non-zero. This
     * returns false when no slot in slotCounts[dialogIndex] qualifies.
     */
    public static final boolean spawnSlot(int lane, int speed, int right, int time, int kind) {
        int slot;
        for (slot = 0; slot < slotCounts[dialogIndex] && slotIds[slot] != -1 && difficultySpeeds[slot] == 0;
                slot++) {
        }

        if (slot == slotCounts[dialogIndex])
            return false;
        else {
            // pendingActiveCount2 counts the occupied live slots plus the one being added. It is
            // set before the coin path below can still return false.
            pendingActiveCount2 = 1;
            for (int j = 0; j < slotCounts[dialogIndex]; j++)
                if (slotIds[j] != -1 && difficultySpeeds[j] == 0)
                    pendingActiveCount2++;

            switch (kind) {
                default:
                    int freeCoinSlot;
                    for (freeCoinSlot = 0; coinerSectionEnabled[freeCoinSlot] && freeCoinSlot < 3; freeCoinSlot++)
                        ;
                    int i;
                    int maxEnd = 0;

                    // Sections 0 to 2 supply maxEnd, and a new section must start at least 240
                    // past it. For example, maxEnd 500 and right 600 move right to 740.
                    for (i = 0; i < 3; i++)
                        if (coinerSectionEnabled[i] && maxEnd < coinType[i])
                            maxEnd = coinType[i];

                    if (maxEnd > right - 240)
                        right = maxEnd + 240;

                    // If every coin section is busy, this returns false and leaves the slot
                    // untouched.
                    if (!coinerSectionEnabled[freeCoinSlot]) {
                        coinerSectionEnabled[freeCoinSlot] = true;
                        slotIds[slot] = nextId;
                        difficultyTimes[slot] = time;
                        difficultySpeeds[slot] = 0;

                        if (kind == 1) {
                            difficultyGaps[slot] = 1;
                            difficultyScores[slot] = 39;
                        } else {
                            difficultyGaps[slot] = 0;
                        }

                        coinX[freeCoinSlot] = lane;
                        // coinY keeps the same id as slotIds[slot], which links the section to its
                        // slot.
                        coinY[freeCoinSlot] = nextId;

                        if (kind == 7) {
                            coinSpeed[freeCoinSlot] = 8 + nextRandom(4);
                            difficultyScores[slot] = 45;
                        } else if (kind == 2) {
                            coinSpeed[freeCoinSlot] = 21;
                            difficultyScores[slot] = 40;
                        } else if (kind == 6) {
                            coinSpeed[freeCoinSlot] = 21;
                            difficultyScores[slot] = 44;
                        } else {
                            coinSpeed[freeCoinSlot] = speed;
                        }

                        coinType[freeCoinSlot] = right;
                        nextId++;
                        return true;
                    }
                    return false;

                case 3:
                    // The switch body is one scope, so cases 4 and 5 reuse the w declared here.
                    // Each case assigns w before reading it.
                    int w;
                    difficultyScores[slot] = 41;
                    w = 15;
                    difficultyGaps[slot] = 2;
                    // The result of spawnSprite is not checked, so the slot is filled even if all
                    // 8 sprite slots were busy. Type 15 takes the general branch (busY 15, lane
                    // 1). Type 12 takes the grouped path, so its busy value is fixed at 12. Type 4
                    // takes the 4 to 7 branch.
                    spawnSprite(right, laneBounds[dialogIndex][1], w, baseRangeA[dialogIndex], 0, nextId);
                    slotIds[slot] = nextId;
                    difficultyTimes[slot] = time;
                    difficultySpeeds[slot] = 0;
                    nextId++;
                    return true;

                case 4:
                    difficultyScores[slot] = 42;
                    w = 12;
                    difficultyGaps[slot] = 4;
                    spawnSprite(right, laneBounds[dialogIndex][1], w, baseRangeA[dialogIndex], 0, nextId);
                    slotIds[slot] = nextId;
                    difficultyTimes[slot] = time;
                    difficultySpeeds[slot] = 0;
                    nextId++;
                    return true;

                case 5:
                    difficultyScores[slot] = 43;
                    w = 4;
                    difficultyGaps[slot] = 3;
                    spawnSprite(right, laneBounds[dialogIndex][1], w, baseRangeA[dialogIndex], 0, nextId);
                    slotIds[slot] = nextId;
                    difficultyTimes[slot] = time;
                    difficultySpeeds[slot] = 0;
                    nextId++;
                    return true;

            }
        }
    }

}
