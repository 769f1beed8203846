import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and race logic kept in static state. Distances use fixed point: playerDistance has
 * 13 fraction bits and carPos 8, so both shifted down give road rows on the same scale as
 * objectDistance.
 */
public final class GameCanvas
extends FullCanvas
implements Runnable {
    public static int textLineSpacing = 17;
    public static int textLineHeight = 16;
    public static boolean gameStarted = false;
    public static boolean gameOver = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int textColor;
    public static long lastFrameTime;
    public static volatile int keyState = 0;
    public static volatile boolean running = false;
    public static boolean skipKeyPressed;
    public static int frameCount;
    public static short[] lookupTable;
    public static char[][] texts;
    public static final int[] steerTolerance;
    public static final int[] laneOffset;
    public static int rowMargin;
    public static int playerX;
    public static int targetX;
    public static int playerSpeed;
    public static int playerAccel;
    public static int playerDistance;
    public static int spawnCounter;
    public static int horizonRow;
    public static int[] segmentTypes;
    public static int[] segmentCurves;
    public static int[] rowDistance;
    public static int[] rowCenterX;
    public static int[] rowScale;
    public static int raceMode;
    public static int bonusState;
    public static int levelIndex;
    public static int racePosition;
    public static int finishDistance;
    public static int raceFinished;
    public static int[] carX;
    public static int[] carPos;
    public static int[] carPrevPos;
    public static int[] carType;
    public static int[] carMissionId;
    public static int[] carSpeed;
    public static int[] carCruiseSpeed;
    public static int[] carNoRespawn;
    public static boolean[] carActive;
    public static int[] pendingX;
    public static int[] pendingId;
    public static int[] pendingDistance;
    public static int[] pendingType;
    public static boolean[] pendingActive;
    public static int objectHead;
    public static int objectCount;
    public static int[] objectX;
    public static int[] objectDeliveryId;
    public static int[] objectDistance;
    public static int[] objectSprite;
    public static int[] objectBonus;
    public static boolean[] objectActive;
    public static final int[][] laneBounds;
    public static final int[] carWidth;
    public static Image[][] sprites;
    public static int[][] spriteHeights;
    public static boolean bonusLeft;
    public static boolean bonusRight;
    public static boolean deliveryLeft;
    public static boolean deliveryRight;
    public static final int[] maxSpeed;
    public static int difficulty;
    public static int spawnDelay;
    public static int attachedCar;
    public static final int[] deliveryCount;
    public static int[] deliveryIds;
    public static int[] deliveryRewards;
    public static int cashCarried;
    public static int cashBanked;
    public static int earnings;
    public static int damageLevel;
    public static int bonusTimer;
    public static boolean specialSpawned;
    public static final int[] levelTargets;
    public static final int[] levelBonus;
    public static final int[] bonusCap;
    public static int hintTimer;
    public static int finishLineFlag;
    public static char placeholderChar;

    public static final void updateEntities(int timeElapsed) {
        // Indicator flags are rebuilt every frame from objects inside the look-ahead window below.
        bonusLeft = (bonusRight = (deliveryLeft = (deliveryRight = false)));
        int playerPos = playerDistance >> 13;
        if (hintTimer > 0) {
            hintTimer -= timeElapsed;
        }
        // roadside objects are kept in a ring buffer of 32 entries
        for (int k = 0; k < 32; ++k) {
            // (objectHead + k) & 31, since + binds tighter than &; wraps the ring index.
            int obj = objectHead + k & 0x1F;
            if (!objectActive[obj]) continue;
            // While slow and pulled over toward an object with something to collect, the hint is
            // held at 1500 until the player leaves the 16 rows after it.
            if (raceMode == 0 && hintTimer < 1500 && playerSpeed >> 8 < maxSpeed[difficulty] >> 2 && (objectDeliveryId[obj] != -1 || objectBonus[obj] != 0) && playerPos > objectDistance[obj] && (objectX[obj] >= 0 && playerX < targetX - steerTolerance[difficulty] || objectX[obj] < 0 && playerX > targetX + steerTolerance[difficulty])) {
                hintTimer = 1500;
            }
            // A stop needs the player steered past targetX toward the object's side, below half of
            // maxSpeed, and within the 16 rows before the object.
            if (raceMode == 0 && (objectX[obj] >= 0 && playerX < targetX - steerTolerance[difficulty] || objectX[obj] < 0 && playerX > targetX + steerTolerance[difficulty]) && playerSpeed >> 8 < maxSpeed[difficulty] >> 1 && playerPos <= objectDistance[obj] && playerPos > objectDistance[obj] - 16) {
                if (objectDeliveryId[obj] != -1) {
                    playerSpeed = 0;
                    playerAccel = 0;
                    hintTimer = 0;
                    playSound(0);
                    showMessage(21, false);
                    // Every slot with a matching id is paid and marked, so duplicate ids are each
                    // rewarded.
                    for (int slot = 0; slot < deliveryCount[difficulty]; ++slot) {
                        if (deliveryIds[slot] != objectDeliveryId[obj]) continue;
                        earnings += deliveryRewards[slot];
                        setSlotState(slot, 2000);
                    }
                    // Clearing the id makes the delivery count once, and also stops the miss
                    // penalty when the object is passed.
                    objectDeliveryId[obj] = -1;
                } else if (objectBonus[obj] != 0) {
                    int pos;
                    playerSpeed = 0;
                    playerAccel = 0;
                    hintTimer = 0;
                    int amount;
                    int spacing;
                    // Example, difficulty 0, bonus 3 to 5, amount 8: spacing = 1 + 1 + 2 = 4, so
                    // the follow-up spawns 320 rows ahead.
                    if (objectBonus[obj] != 3 && objectBonus[obj] != 4 && objectBonus[obj] != 5) {
                        amount = 4 + difficulty + nextRandom(6 + (difficulty << 2));
                        spacing = 1 + amount;
                    } else {
                        amount = 6 + nextRandom(8);
                        spacing = 1 + (amount >> 3) + (2 - difficulty);
                    }
                    int value;
                    // Example: amount 8 at difficulty 1 gives 16, lowered to bonusCap[1] if that
                    // is smaller.
                    if ((value = amount * (difficulty + 1)) > bonusCap[difficulty]) {
                        value = bonusCap[difficulty];
                    }
                    if (objectBonus[obj] != 9) {
                        // write the value into the placeholder of the bonus text
                        for (pos = 0; pos < texts[29 + objectBonus[obj]].length && texts[29 + objectBonus[obj]][pos] != placeholderChar; ++pos) {
                        }
                        // Digits go into the characters after the placeholder. 48 is '0', 46 '.',
                        // 32 a space.
                        if (pos < texts[29 + objectBonus[obj]].length - 2) {
                            // Right-aligned three digits, e.g. 75 gives " 75".
                            if (objectBonus[obj] == 8) {
                                value = levelBonus[levelIndex];
                                texts[29 + objectBonus[obj]][pos + 1] = value < 100 ? 32 : (char) (48 + value / 100 % 10);
                                texts[29 + objectBonus[obj]][pos + 2] = value < 10 ? 32 : (char) (48 + value / 10 % 10);
                                texts[29 + objectBonus[obj]][pos + 3] = (char) (48 + value % 10);
                            } else {
                                // A dot at pos+2 moves to pos+3 to leave room for two digits.
                                // One-digit values put it back: 7 gives "7. ", 12 gives "12.".
                                if (texts[29 + objectBonus[obj]][pos + 2] == '.') {
                                    texts[29 + objectBonus[obj]][pos + 3] = 46;
                                }
                                if (value < 10) {
                                    texts[29 + objectBonus[obj]][pos + 1] = (char) (48 + value % 10);
                                    if (texts[29 + objectBonus[obj]][pos + 3] == '.') {
                                        texts[29 + objectBonus[obj]][pos + 2] = 46;
                                        texts[29 + objectBonus[obj]][pos + 3] = 32;
                                    } else {
                                        texts[29 + objectBonus[obj]][pos + 2] = 32;
                                    }
                                } else {
                                    texts[29 + objectBonus[obj]][pos + 1] = (char) (48 + value / 10 % 10);
                                    texts[29 + objectBonus[obj]][pos + 2] = (char) (48 + value % 10);
                                }
                            }
                        }
                    }
                    // For bonus 9, declining keeps the cash only if bonusTimer is still positive
                    // when showMenu returns.
                    if (objectBonus[obj] == 9) {
                        bonusTimer = 3000;
                    }
                    if (showMenu(getStringChars(29 + objectBonus[obj]), null) == 0) {
                        if (objectBonus[obj] == 8) {
                            bonusState = 2;
                        } else if (objectBonus[obj] == 9) {
                            cashCarried = 0;
                            texts[27][1] = 32;
                            texts[27][2] = 32;
                            texts[27][3] = 48;
                            bonusTimer = 0;
                            showMessage(55, false);
                        } else if (spawnSlot(objectX[obj], objectSprite[obj], objectDistance[obj] + 80 * spacing, value, objectBonus[obj]) && (objectBonus[obj] == 2 || objectBonus[obj] == 3 || objectBonus[obj] == 6 || objectBonus[obj] == 7)) {
                            objectActive[obj] = false;
                        }
                    } else if (objectBonus[obj] == 9 && bonusTimer <= 0) {
                        cashCarried = 0;
                        texts[27][1] = 32;
                        texts[27][2] = 32;
                        texts[27][3] = 48;
                        bonusTimer = 0;
                        showMessage(55, false);
                    } else if (objectBonus[obj] == 9) {
                        bonusTimer = 0;
                        showMessage(56, false);
                    }
                    objectBonus[obj] = 0;
                    bonusTimer = 0;
                }
            }
            // Objects more than 16 rows behind are dropped. A delivery still holding its id counts
            // as missed.
            if (playerPos - 16 > objectDistance[obj]) {
                if (objectDeliveryId[obj] != -1) {
                    playSound(3);
                    showMessage(23, true);
                    for (int slot = 0; slot < deliveryCount[difficulty]; ++slot) {
                        if (deliveryIds[slot] != objectDeliveryId[obj]) continue;
                        setSlotState(slot, -2000);
                    }
                }
                objectActive[obj] = false;
                // Only the head advances, so objects are expected to be passed in the order they
                // were queued.
                if (++objectHead == 32) {
                    objectHead = 0;
                }
                --objectCount;
                continue;
            }
            // Side indicators cover objects between 20 and 1280 rows ahead.
            if (playerPos <= objectDistance[obj] - 1280 || playerPos >= objectDistance[obj] - 20) continue;
            if (objectBonus[obj] != 0) {
                if (objectX[obj] < 0) {
                    bonusLeft = true;
                } else {
                    bonusRight = true;
                }
            }
            if (objectDeliveryId[obj] == -1) continue;
            if (objectX[obj] < 0) {
                deliveryLeft = true;
                continue;
            }
            deliveryRight = true;
        }
        // Position is recounted each frame: 1 plus every rival ahead. Types 8 to 11 are not
        // rivals.
        if (playerDistance >> 13 < finishDistance && raceFinished == 0) {
            racePosition = 1;
        }
        for (int k = 0; k < 8; ++k) {
            // After the race ends only types 8 to 11 keep moving. Rivals freeze where they are.
            if (!carActive[k] || raceMode != 0 && (carType[k] < 8 || carType[k] > 11) && raceFinished != 0) continue;
            carPrevPos[k] = carPos[k];
            boolean contact = false;
            if (attachedCar == k) {
                // An attached car rides at the player's distance: (playerDistance >> 5) >> 8
                // equals playerDistance >> 13.
                carPos[k] = playerDistance >> 5;
            }
            // Player offset from screen centre, in 8.8, scaled into car lane units and negated. It
            // is 0 when centred.
            int relX = -((playerX - (screenWidth << 7)) * 461) >> 16;
            int carRow = carPos[k] >> 8;
            int prevRow = carPrevPos[k] >> 8;
            if (raceMode != 0 && (carType[k] < 8 || carType[k] > 11) && carRow > playerPos && playerDistance >> 13 < finishDistance) {
                ++racePosition;
            }
            // Outside a race, parked traffic more than 160 rows ahead stays still until the player
            // nears it.
            if (carSpeed[k] < 0 || raceMode != 0 || carMissionId[k] != -1 || carRow < playerPos + 160) {
                // carPos keeps 8 fraction bits. Speed 40 over 50 time units adds 250, about one
                // row.
                carPos[k] += timeElapsed * carSpeed[k] >> 3;
            }
            int catchUp = 0;
            // Rivals more than 8 rows behind aim one speed unit higher per 8 rows. At 40 rows
            // behind the bonus is 4.
            if (raceMode != 0 && playerPos - 8 > carRow) {
                catchUp = playerPos - 8 - carRow >> 3;
            }
            // Rivals past the finish coast to a stop and never go below 0.
            if (raceMode != 0 && (carType[k] < 8 || carType[k] > 11) && carRow >= finishDistance) {
                carSpeed[k] = carSpeed[k] - (timeElapsed >> 4);
                if (carSpeed[k] < 0) {
                    carSpeed[k] = 0;
                }
            } else if (attachedCar != k && carSpeed[k] > carCruiseSpeed[k] + catchUp) {
                carSpeed[k] = carSpeed[k] - (timeElapsed >> 5);
            } else if (attachedCar != k && carSpeed[k] < carCruiseSpeed[k] + catchUp) {
                carSpeed[k] = carSpeed[k] + (timeElapsed >> 4);
            }
            // Side contact, from half to full car width on either side within rows −3..+6: the
            // player is pushed 256 and the car 10 apart.
            if (relX + carWidth[difficulty] > carX[k] && relX + (carWidth[difficulty] >> 1) < carX[k] && playerPos + 6 > carRow && playerPos - 3 < carRow) {
                playerX += 0x100;
                carX[k] = carX[k] + 10;
                contact = true;
            }
            if (relX - carWidth[difficulty] < carX[k] && relX - (carWidth[difficulty] >> 1) > carX[k] && playerPos + 6 > carRow && playerPos - 3 < carRow) {
                playerX -= 256;
                carX[k] = carX[k] - 10;
                contact = true;
            }
            if (carMissionId[k] != -1 && !contact && playerPos + 6 > carRow && playerPos - 3 < carRow) {
                contact = true;
            }
            // Rear-end hit from behind: the car is put 8 rows ahead and both take the average
            // speed. playerSpeed is 8.8, carSpeed whole units.
            if (relX + carWidth[difficulty] > carX[k] && relX - carWidth[difficulty] < carX[k] && playerPos + 6 > carRow && playerPos - 24 < carRow && playerPos - 6 <= prevRow) {
                carPos[k] = playerPos + 8 << 8;
                // Example: player 100 (25600) and car 40: (25600 + 10240) / 2 = 17920, so both end
                // at 70.
                int sharedSpeed = playerSpeed + (carSpeed[k] << 8) >> 1;
                if ((playerSpeed >> 8) - carSpeed[k] > 45) {
                    playSound(4);
                }
                carSpeed[k] = sharedSpeed >> 8;
                playerSpeed = sharedSpeed;
                contact = true;
            } else if (raceMode != 0 && relX + carWidth[difficulty] > carX[k] && relX - carWidth[difficulty] < carX[k] && carRow + 6 > playerPos && carRow - 24 < playerPos && prevRow + 6 <= playerPos) {
                carPos[k] = playerPos - 8 << 8;
                int sharedSpeed = playerSpeed + (carSpeed[k] << 8) >> 1;
                carSpeed[k] = sharedSpeed >> 8;
                playerSpeed = sharedSpeed;
                contact = true;
            }
            // The first mission car the player touches becomes attached. Later contacts do not
            // replace it.
            if (attachedCar < 0 && contact && carMissionId[k] != -1) {
                attachedCar = k;
            }
            // Rivals are only kept inside the outer bounds [0] and [3].
            if (raceMode != 0) {
                if (carX[k] < laneBounds[difficulty][0]) {
                    carX[k] = carX[k] + (timeElapsed >> 4);
                } else if (carX[k] > laneBounds[difficulty][3]) {
                    carX[k] = carX[k] - (timeElapsed >> 4);
                }
            } else {
                // Traffic drifts to its own lane: oncoming cars (speed < 0) toward [2],
                // same-direction cars toward [1].
                if (carX[k] < laneBounds[difficulty][0]) {
                    carX[k] = carX[k] + (timeElapsed >> 4);
                } else if (carSpeed[k] < 0 && carX[k] < laneBounds[difficulty][2]) {
                    carX[k] = carX[k] + (timeElapsed >> 4);
                }
                if (carX[k] > laneBounds[difficulty][3]) {
                    carX[k] = carX[k] - (timeElapsed >> 4);
                } else if (carSpeed[k] > 0 && carX[k] > laneBounds[difficulty][1]) {
                    carX[k] = carX[k] - (timeElapsed >> 4);
                }
            }
            int other = 0;
            while (other < 8) {
                if (carActive[other] && k != other) {
                    int otherRow = carPos[other] >> 8;
                    // Overlapping cars separate: k goes 8 rows ahead of the other, with speeds set
                    // to the average −1 for k and +1 for the other.
                    if (carX[other] + carWidth[difficulty] > carX[k] && carX[other] - carWidth[difficulty] < carX[k] && otherRow + 6 > carRow && otherRow - 2 < carRow) {
                        carPos[k] = otherRow + 8 << 8;
                        int avgSpeed = carSpeed[other] + carSpeed[k] >> 1;
                        carSpeed[k] = avgSpeed - 1;
                        carSpeed[other] = avgSpeed + 1;
                    }
                }
                ++other;
            }
            // Race rivals never leave. Other cars leave when more than 6 rows behind or 640 rows
            // ahead.
            if (raceMode != 0 && (carType[k] < 8 || carType[k] > 11) || playerPos - 6 <= carRow && carRow <= playerPos + 640) continue;
            carActive[k] = false;
            // Plain traffic reappears ahead on a 16-row grid. Type 15 comes back as type 4.
            if (carMissionId[k] == -1 && carNoRespawn[k] == 0) {
                if (carType[k] >= 8 && carType[k] <= 11) {
                    spawnSprite((playerDistance >> 13) + 640 + (nextRandom(5) << 4), 0, carType[k], 0, 0, -1);
                    continue;
                }
                if (carType[k] == 15) {
                    spawnSprite((playerDistance >> 13) + 320 + (nextRandom(5) << 4), 0, 4, 0, 0, -1);
                    continue;
                }
                spawnSprite((playerDistance >> 13) + 320 + (nextRandom(5) << 4), 0, carType[k], 0, 0, -1);
                continue;
            }
            if (carMissionId[k] == -1) continue;
            playSound(3);
            // A lost mission car fails its slots, with the message chosen by car type.
            int messageId = 23;
            if (carType[k] == 15) {
                messageId = 24;
            } else if (carType[k] >= 4 && carType[k] <= 7) {
                messageId = 25;
            } else if (carType[k] >= 12 && carType[k] <= 14) {
                messageId = 26;
            }
            showMessage(messageId, true);
            for (int slot = 0; slot < deliveryCount[difficulty]; ++slot) {
                if (deliveryIds[slot] != carMissionId[k]) continue;
                setSlotState(slot, -2000);
            }
        }
        if (raceMode != 0) {
            // Single digit: '0' plus the position.
            texts[69][0] = (char) (48 + racePosition);
        }
        // Every 80 rows (80 << 13 = 655360) another batch is spawned 160 rows ahead.
        if (spawnCounter >> 13 >= 80 && spawnDelay == 0) {
            spawnCounter -= 655360;
            spawnEnemies((playerDistance - spawnCounter >> 13) + 160);
        }
    }

    /**
     * Fills five 16-row slots from distance to distance + 64. At most one pending or roadside stop
     * goes in per call, and sound plays once.
     */
    public static final void spawnEnemies(int distance) {
        int soundPlayed = 0;
        int curveType = segmentTypes[2];
        boolean spawned = false;
        for (int slot = 0; slot < 5; ++slot) {
            int pick = -1;
            int kind = 0;
            // Pending entries are checked in index order, so the lowest ready index wins.
            while (!spawned && pick == -1 && kind < 4) {
                if (pendingActive[kind] && pendingDistance[kind] <= distance + (slot << 4)) {
                    pick = kind;
                }
                ++kind;
            }
            if (pick != -1) {
                enqueueSprite(distance + (slot << 4), pendingX[pick], pendingType[pick], 0, pendingId[pick]);
                pendingActive[pick] = false;
                if (soundPlayed == 0) {
                    playSound(7);
                }
                spawned = true;
                soundPlayed = 1;
                continue;
            }
            // Exact match needed, so the finish marker only appears when finishDistance + 64 is on
            // the 16-row grid.
            if (raceMode == 0 && finishLineFlag != 0 && distance + (slot << 4) == finishDistance + 64) {
                enqueueSprite(distance + (slot << 4), -192, 16, 0, -1);
                continue;
            }
            // Roadside stops use only the last slot of every fourth batch, and only while reels
            // are stopped and damage is under 90.
            if (!spawned && raceMode == 0 && finishLineFlag == 0 && slot == 4 && (distance / 80 & 3) == 3 && allReelsStopped() && damageLevel >> 8 < 90 && nextRandom(5) < 4) {
                kind = 16;
                switch (nextRandom(5)) {
                    case 1: {
                        kind = 17;
                        break;
                    }
                    case 2: {
                        kind = 18;
                        break;
                    }
                    case 3: {
                        kind = 19;
                        break;
                    }
                    case 4: {
                        kind = 20;
                    }
                }
                pick = 1;
                switch (nextRandom(8)) {
                    case 2: {
                        pick = difficulty != 2 ? 4 : 3;
                        break;
                    }
                    case 3: {
                        pick = difficulty != 2 ? 4 : 5;
                        break;
                    }
                    case 4: {
                        pick = difficulty == 0 ? 4 : 2;
                        break;
                    }
                    case 5: {
                        pick = difficulty == 0 ? 1 : 6;
                        break;
                    }
                    case 6: {
                        pick = difficulty == 0 ? 1 : 7;
                        break;
                    }
                    case 7: {
                        pick = 1;
                        // Bonus 9 needs carried cash and appears at most once while specialSpawned
                        // stays set.
                        if (specialSpawned || cashCarried <= 0 || nextRandom(2) != 0) break;
                        pick = 9;
                        specialSpawned = true;
                    }
                }
                // Once banked plus carried cash reaches the level target, bonus 8 can replace the
                // pick.
                if (bonusState == 0 && cashBanked + cashCarried >= levelTargets[levelIndex] && nextRandom(4) == 0) {
                    pick = 8;
                }
                // nextRandom(4) == 0 puts the stop on the right, otherwise it goes left.
                int dir = nextRandom(4) == 0 ? 1 : -1;
                enqueueSprite(distance + (slot << 4), dir * laneOffset[difficulty], kind, pick, -1);
                // Bonus 6 adds a second sprite 128 further out: type 4 on the left, 8 on the
                // right.
                if (pick == 6) {
                    enqueueSprite(distance + (slot << 4), dir * laneOffset[difficulty] + (dir < 0 ? -128 : 128), dir < 0 ? 4 : 8, 0, -1);
                }
                spawned = true;
                if (soundPlayed == 0) {
                    playSound(7);
                }
                soundPlayed = 1;
                continue;
            }
            int roll = nextRandom(4);
            // On a sharp enough curve the matching side gets kind 0 at the lane edge. Otherwise
            // kind 3, kind 2 or nothing, set out by 51 plus a random amount.
            kind = (curveType == 2 || curveType == 8 || curveType == 7) && segmentCurves[2] >> 8 > 3 ? 0 : (roll == 0 ? 3 : (roll == 1 ? 2 : -1));
            if (kind != -1) {
                enqueueSprite(distance + (slot << 4), -1 * laneOffset[difficulty] - (kind == 0 ? 0 : 51 + nextRandom(51)), kind, 0, -1);
            }
            roll = nextRandom(4);
            int rightKind = (curveType == 1 || curveType == 6 || curveType == 5) && segmentCurves[2] >> 8 > 3 ? 1 : (roll == 0 ? 3 : (roll == 1 ? 2 : -1));
            if (rightKind == -1) continue;
            enqueueSprite(distance + (slot << 4), 1 * laneOffset[difficulty] + (rightKind == 1 ? 0 : 51 + nextRandom(51)), rightKind, 0, -1);
        }
    }

    /**
     * Draws screen rows from above the horizon downward. Each row owns the distance band from dist
     * up to but not including prevDist, so nearer items are painted over farther ones.
     */
    public static final void renderLayers() {
        int drawID;
        int remaining = objectCount;
        int firstRow = horizonRow - rowMargin + 1;
        // Row 0 is never used, since each row reads the row above it.
        if (firstRow <= 0) {
            firstRow = 1;
        }
        for (drawID = firstRow; drawID < screenHeight + rowMargin; ++drawID) {
            int dist = rowDistance[drawID] >> 13;
            int prevDist = rowDistance[drawID - 1] >> 13;
            int frac = dist & 0xF;
            int prevFrac = prevDist & 0xF;
            // Rows at or above the horizon all draw at horizonRow + 1.
            int y = drawID <= horizonRow ? horizonRow + 1 : drawID;
            int limit = 0;
            // A wrap in the low 4 bits, or frac 0, means this row crossed a multiple of 16. Only
            // then can grid-placed objects fall in it.
            if (frac > prevFrac) {
                limit = 0x10;
            }
            if (frac <= limit && prevFrac > 0) {
                int scale = rowScale[drawID] >> 8;
                int centerX = rowCenterX[drawID] >> 8;
                for (int n = 0; n < remaining; ++n) {
                    int obj = objectHead + n & 0x1F;
                    if (!objectActive[obj] || dist > objectDistance[obj] || prevDist <= objectDistance[obj]) continue;
                    drawSprite(obj, centerX + (scale * objectX[obj] >> 8), y, scale);
                    --remaining;
                }
            }
            for (int car = 0; car < 8; ++car) {
                int carRow = carPos[car] >> 8;
                if (!carActive[car] || dist > carRow || prevDist <= carRow) continue;
                // rowScale >> 16 matches the object path, which shifts (rowScale >> 8) * x right
                // by 8.
                drawReelSymbol(car, (rowCenterX[drawID] >> 8) + (rowScale[drawID] * carX[car] >> 16), y, rowScale[drawID] >> 8);
            }
        }
    }

    /**
     * Left-side objects are anchored BOTTOM|RIGHT (40) and right-side ones BOTTOM|LEFT (36). Each
     * is skipped when it lies fully off screen.
     */
    public static final void drawSprite(int index, int x, int y, int scale) {
        // Frame = ((scale − 16) * 10 >> 7) + 1, clamped to 0..8. Scale 80 gives 640 >> 7 = 5, so
        // frame 6.
        int frame = (scale - 16) * 10 >> 7;
        if (++frame > 8) {
            frame = 8;
        }
        if (frame < 0) {
            frame = 0;
        }
        if (objectX[index] < 0) {
            if (x >= 0) {
                if (objectSprite[index] == 1) {
                    // Sprite 1 is sprite 0 drawn with FLIP_HORIZONTAL (8192).
                    directGraphics.drawImage(sprites[0][frame], x, y, 40, 8192);
                } else {
                    graphics.drawImage(sprites[objectSprite[index]][frame], x, y, 40);
                }
                if (objectDeliveryId[index] != -1) {
                    // The marker sits on the sprite's top edge, scale/8 further out. Symbol 23
                    // marks a delivery and 22 a bonus.
                    drawSymbolAt(x - (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 23, frame);
                } else if (objectBonus[index] != 0) {
                    drawSymbolAt(x - (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 22, frame);
                }
            }
        } else if (x < screenWidth) {
            if (objectSprite[index] == 1) {
                directGraphics.drawImage(sprites[0][frame], x, y, 36, 8192);
            } else {
                graphics.drawImage(sprites[objectSprite[index]][frame], x, y, 36);
            }
            if (objectDeliveryId[index] != -1) {
                drawSymbolAt(x + (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 23, frame);
            } else if (objectBonus[index] != 0) {
                drawSymbolAt(x + (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 22, frame);
            }
        }
    }

}
