import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;

/**
 * Full-screen canvas whose run method drives the whole game as a state machine on gameState, one
 * pass per frame of about 50 ms. All game state lives in static fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * String indexes of the two answers of a showMenu question: 17 (Yes) and 16 (No).
     */
    public static int yesStringIndex = 17;
    public static int noStringIndex = 16;
    public static boolean paused = false;
    // Canvas state
    public static Canvas activeCanvas;
    public static boolean soundEnabled = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int frameCount;
    public static int gameSubState;
    public static int sleepError;
    public static long timerBase;
    public static long elapsedTime;
    public static long elapsedMillis;
    public static int flags;
    public static volatile int keyState = 0;
    public static volatile int inputEvent = 0;
    public static volatile boolean paintStarted = false;
    public static boolean skipKeyPressed;
    public static volatile boolean frameDrawn = true;
    public static int[] recordOffsets;
    public static DataInputStream archiveStream;
    public static int archivePosition = -1;
    public static String archiveName;
    // ── Text and string table storage ──
    public static char[] textBuffer;
    public static int[] layoutInfo;
    public static final int[] roadHalfWidths;
    public static final int[] kerbEdges;
    public static int pageTimer;
    public static char[][] itemTexts;
    public static short[] itemKeys;
    public static byte[] itemTypes;
    public static short[] itemValues;
    public static int[] itemRanges;
    public static int[] itemCommands;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuRows;
    public static int coinCounter;
    public static int menuType;
    public static int columnCount;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuX;
    public static int menuY;
    public static int frameIndex;
    public static boolean blinkOn = true;
    public static Image backgroundImage;
    /**
     * -999 is the idle value; 11 is stored only while a cutscene message is showing.
     */
    public static int skipEvent = -999;
    public static int menuIndex = 0;
    public static int repeatStep = 1;
    public static int menuRow;
    public static int menuColumn;
    public static int previousState;
    public static boolean inMenu;
    public static int blinkPhase;
    public static int blinkCountdown;
    public static long elapsedTicks;
    // PNG building state: write offset and bit reader position
    public static int pngOffset;
    public static int chunkStart;
    public static int bitReadPos;
    public static int bitReadShift;
    public static int maxChunkSize = 32768;
    public static int[] crcTable;
    public static ByteArrayOutputStream recordBuffer;
    public static RecordStore recordStore;
    public static byte[][] soundData;
    public static boolean musicEnabled = false;
    public static boolean musicEnabled2 = false;
    // Audio
    public static int volumeLevel;
    public static Player player;
    public static VolumeControl volumeControl;
    // Text resources
    public static char[][] texts;
    /**
     * [1] is the reading time in ms of one long word; a text page shows for three of them plus one
     * per long word. It must stand before pageReadTime, whose initializer reads it.
     */
    public static final int[] readingTimes = {0, 400};
    public static int pageReadTime = 3 * GameCanvas.readingTimes[1];
    public static int wordReadTime = GameCanvas.readingTimes[1];
    public static final char[] hyphenChars = {'-'};
    // Fonts
    public static Image[] fontImages;
    public static String[] fontCharMaps;
    public static int[][] fontGlyphOffsets;
    public static int[][] fontGlyphSizes;
    public static short[] fontSpacings;
    public static short[] fontHeights;
    public static boolean[] fontCaseSensitive;
    public static boolean[] fontHasGlyphData;
    public static int[][][] fontGlyphData;
    public static int[] fontColors;
    public static int[] fontStyles;
    // Clip state
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int randomIndex = 0;
    public static Random[] randoms = {new Random()};
    public static final int[] sineTable;
    public static MainMidlet midlet;
    public static Display display;
    public static volatile Thread gameThread;
    public static volatile int gameState;
    public static boolean inputLocked;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int horizonBase;
    public static int panoramaWidth;
    public static int panoramaMask;
    public static int extraRows;
    public static boolean savedGame;
    public static volatile boolean stopRequested;
    public static boolean interruptionShowing;
    public static final int[] roadEdgeOffsets;
    public static final int[] roadsideOffsets;
    public static final int[] maxPlayerOffsets;
    public static int steering;
    public static int playerX;
    public static int roadCenterX;
    public static int playerSpeed;
    public static int frameDistance;
    public static int segmentCount;
    public static int scrollY;
    public static int playerDistance;
    public static int spawnCounter;
    public static int horizonRow;
    public static int curveFactor;
    public static int panoramaX;
    public static int horizonPos;
    public static int[] segmentTypes;
    public static int[] segmentCurves;
    public static int[] rowDistance;
    public static int[] rowCenterX;
    public static int[] rowScale;
    public static int trackSection;
    // 0 = normal run, otherwise the active race type
    public static int raceMode;
    public static final String[] fileNames;
    public static int[] carX, carFrame, carPos, carPrevPos;
    public static int nextRaceMode;
    public static int raceCount;
    public static int racePosition;
    public static int trackLength;
    public static int raceCountdown;
    public static int miniMapScale;
    public static int[] carType;
    public static int[] carMissionId;
    public static int[] carSpeed;
    public static int[] carCruiseSpeed;
    public static int[] carNoRespawn;
    public static boolean[] carActive;
    public static int[] pendingX, pendingId, pendingDistance, pendingType;
    public static boolean[] pendingActive;
    public static int objectHead, objectTail, objectCount;
    public static int[] objectX, objectDeliveryId, objectDistance, objectSprite, objectBonus;
    public static boolean[] objectActive;
    public static final int[] rivalSpeeds;
    public static final int[][] laneBounds;
    public static final int[] carWidth;
    public static final int[] trafficSpeeds, oncomingSpeeds;
    public static Image[][] sprites;
    public static int[][] spriteHeights;
    public static int slidePos;
    public static int slideDirection;
    public static int slideTarget;
    public static boolean bonusLeft;
    public static boolean bonusRight;
    public static boolean deliveryLeft;
    public static boolean deliveryRight;
    public static int nextId;
    public static Image backgroundTile;
    public static int backgroundTileW;
    public static int backgroundTileH;
    public static int loadProgress;
    public static int progressStep;
    public static long playTime;
    public static int animTick;
    public static Image imgSpeedometer;
    public static Image skylineImage;
    public static Image groundImage;
    public static Image overlayImage;
    public static boolean overlayVisible;
    public static Sprite slotIcons;
    public static Image imgSlot;
    public static Image imgTime;
    public static Image splashImage;
    public static Sprite noticeSprite;
    public static Image arrowImage;
    public static Sprite hudSprite;
    public static final String[] playerSheets;
    public static final int[] playerWidths;
    public static int hudSlide;
    public static Sprite digitFont;
    public static int timeIconX;
    // ── Mini-map geometry ──
    public static int miniMapShift;
    public static int miniMapWidth;
    public static int miniMapX;
    public static int miniMapY;
    public static final int[] playerHeights;
    public static final int[] maxSpeed;
    public static final int[] decelTable;
    public static int panelPage;
    public static Sprite playerSprite;
    public static int selectedSlot;
    public static int levelIndex;
    public static int stallCounter;
    public static boolean jumping;
    public static int attachedCar;
    // ── Slots ──
    public static final int[] slotCounts;
    public static int[] slotIds;
    public static int[] slotValue;
public static int[] slotIcon, slotText;
    public static int[] slotState;
    public static int slotsPending;
    public static final int[] horizonSpread;
    public static final int[][] colorTable;
    public static int cashCarried;
    public static int cashBanked;
    public static int earnings;
    public static int day;
    public static int timeOfDay;
    public static int bonusTimer;
    public static boolean specialSpawned;
    public static final int[] raceOfferCash;
    public static int timeCounter;
    public static final int[] racePrizes;
    public static final int[] rewardCaps;
    public static final int[] levelGoals;
    public static int animCounter;
    public static int countdown;
    // ── Message box ──
    public static int messageTimer;
    public static boolean messageBlink;
    public static int messageId;
    public static int[] messageLines;
    // ── Score panel text and layouts ──
    public static char[] summaryText;
    public static int[] summaryLayout;
    public static char[] detailText;
    public static int[] detailLayout;
    public static int hintTimer;
    public static int[] hintLayout;
    public static boolean labelVisible;
    public static int introTimer;
    public static int sceneStage;
    public static int endingOffsetX;
    public static int endingOffsetY;
    public static final int[] skyColors;
    public static final int[] horizonColors;
    public static final int[] groundColors;
    public static int paletteIndex;
    public static int panoramaVelocity;
    // Marker character placed before numbers in laid-out text
    public static char delimiter;
    public static Sprite effectSprite;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectAge;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleSpeed;
    public static boolean[] particleActive;
    public static int currentSound = -1;

    static {
        // 256 * sin(i degrees) for i = 0..89; sinDegrees mirrors it into the other quadrants.
        sineTable = new int[] {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96,
                100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171,
                175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
                228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254,
                254, 255, 255, 255, 256, 256, 256};
        // Per level 0..2. Road offsets from the screen centre in 8.8 px: beyond roadEdgeOffsets the car is at
        // the kerb (stops, drag), maxPlayerOffsets is the clamp.
        roadEdgeOffsets = new int[] {16000, 18200, 20480};
        maxPlayerOffsets = new int[] {21760, 24320, 26880};
        // Road units (256 = one row's scale): carriageway half width, kerb edge, roadside objects.
        roadHalfWidths = new int[] {144, 160, 176};
        kerbEdges = new int[] {160, 176, 192};
        roadsideOffsets = new int[] {160, 176, 192};
        laneBounds = new int[][] {{-112, -72, 72, 112}, {-128, -72, 72, 128}, {-120, -56, 56, 120}};
        carWidth = new int[] {56, 56, 64};
        // Speeds in whole units (playerSpeed >> 8): traffic, oncoming traffic, race rivals, top speed.
        trafficSpeeds = new int[] {50, 60, 80};
        oncomingSpeeds = new int[] {-30, -40, -50};
        rivalSpeeds = new int[] {50, 60, 80};
        maxSpeed = new int[] {90, 108, 144};
        decelTable = new int[] {512, 640, 768};
        slotCounts = new int[] {1, 2, 3};
        // Money: prize per race, cash before the race offer (the last entry is never reached),
        // target per level, cap of a task's reward (two digits).
        racePrizes = new int[] {100, 200, 300};
        raceOfferCash = new int[] {200, 350, 600, Integer.MAX_VALUE};
        levelGoals = new int[] {150, 300, 500};
        rewardCaps = new int[] {10, 25, 50};
        // Player vehicle sheets per level.
        playerSheets = new String[] {"/p0.png", "/p1.png", "/p2.png"};
        playerWidths = new int[] {32, 32, 48};
        playerHeights = new int[] {24, 24, 36};
        // Per palette 0..3: clear, rain, snow, race.
        skyColors = new int[] {0x1E64C8, 0x46505A, 0x8C9BAA, 0x283C78};
        horizonColors = new int[] {0x96C8F0, 0x8C96A0, 0xD2DCE6, 0xF0B478};
        groundColors = new int[] {0x54AE5C, 0x4A8050, 0xE6EBF0, 0x5A9646};
        horizonSpread = new int[] {96, 160, 192, 128};
        colorTable = new int[][] {{200, 225, 255}, {130, 140, 150}, {235, 240, 250}, {255, 190, 130}};
        // Shape and palette files of the object rows; row 1 is row 0 mirrored and has none.
        fileNames = new String[24];
        for (int i = 0; i < 24; i++) {
            fileNames[i] = "/o" + i;
        }
        extraRows = 16;
        sprites = new Image[24][9];
        spriteHeights = new int[24][9];
        effectX = new int[4];
        effectY = new int[4];
        effectAge = new int[4];
        particleX = new int[44];
        particleY = new int[44];
        particleSpeed = new int[44];
        particleActive = new boolean[44];
    }

    public static final byte[] readRecord(String name, int record) {
        byte[] data = null;

        try {
            boolean needsClose = false;
            String previous = archiveName;
            if (archiveStream == null || archivePosition == -1 || !name.equals(previous)) {
                openArchive(name);
                needsClose = true;
            }

            int startOffset = recordOffsets[record];
            int endOffset = recordOffsets[record + 1];
            // the stream can only move forward, so reopen it to go back
            if (startOffset < archivePosition) {
                archiveName = null;
                openArchive(name);
            }

            archiveStream.skip(startOffset - archivePosition);
            data = new byte[endOffset - startOffset];

            archiveStream.readFully(data);
            archivePosition = endOffset;
            if (needsClose) {
                closeArchive();
                if (previous != null) {
                    openArchive(previous);
                }
            }
        } catch (Exception e) {
        }

        System.gc();
        return data;
    }

    public static final void initTable(int type) {
        itemTexts = new char[15][];
        itemKeys = new short[15];
        itemTypes = new byte[15];
        itemValues = new short[15];
        itemRanges = new int[15];
        itemCommands = new int[15];
        selectedIndex = -1;
        columnCount = 1;
        itemCount = 0;
        menuType = type;
        menuWidth = -1;
        menuHeight = -1;
        frameIndex = 0;
        inMenu = true;
    }

    public static final void setText(char[] text) {
        textBuffer = text;
        layoutInfo = wrapText(text, '\u0000', screenWidth - 10, screenHeight >> 1, 0, 2, true);
        pageTimer = layoutInfo[13];
    }

    public static final void addItem(int key, char[] text, int unused, boolean isSelected) {
        itemKeys[itemCount] = (short)key;
        itemTexts[itemCount] = text;
        if (isSelected) {
            selectedIndex = itemCount;
        }

        ++itemCount;
    }

    public static final void addOptionItem(int key, char[] text, short unused, boolean isChecked, int commandId, boolean isSelected) {
        itemKeys[itemCount] = (short)key;
        itemTexts[itemCount] = text;
        itemTypes[itemCount] = 1;
        itemValues[itemCount] = (short)(isChecked ? 1 : 0);
        itemCommands[itemCount] = commandId;
        if (isSelected) {
            selectedIndex = itemCount;
        }

        ++itemCount;
        inMenu = false;
    }

    public static final void addLabelItem(int key, char[] text, short unused, int minValue, int maxValue, int currentValue, int commandId, boolean showPercent, boolean isSelected) {
        itemKeys[itemCount] = (short)key;
        itemTexts[itemCount] = text;
        itemTypes[itemCount] = (byte)(showPercent ? 3 : 2);
        itemValues[itemCount] = (short)currentValue;
        // upper bound in the high half, lower bound in the low half
        itemRanges[itemCount] = ((short)maxValue << 16) + (short)minValue;
        itemCommands[itemCount] = commandId;
        if (isSelected) {
            selectedIndex = itemCount;
        }

        ++itemCount;
        inMenu = false;
    }

    public static final int runMenu(int backKey) {
        if (backgroundImage == null) {
            try {
                backgroundImage = null;
            } catch (Exception e) {
            }
        }

        int backIndex = -1;

        int exitCode;
        for(exitCode = itemCount - 1; exitCode >= 0; --exitCode) {
            if (itemKeys[exitCode] == backKey) {
                backIndex = exitCode;
            }
        }

        menuIndex = 0;
        repeatStep = 1;
        if (itemCount <= 0) {
            return -1;
        } else {
            menuRows = itemCount;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            menuRow = selectedIndex % menuRows;
            menuColumn = selectedIndex / menuRows;
            coinCounter = 0;
            exitCode = 0;
            short resultKey = -1;
            elapsedTicks = System.currentTimeMillis();
            inputEvent = 0;
            keyState = 0;
            previousState = enterState(4);
            resetPageTimer(true);

            while(exitCode == 0) {
                int oldSelection = selectedIndex;
                boolean moveCursor = true;
                switch(inputEvent) {
                case 1:
                    if (menuType != 3) {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                    }
                case 5:
                case 6:
                case 7:
                case 8:
                case 12:
                default:
                    break;
                case 2:
                case 4:
                    if (itemTypes[selectedIndex] != 2 && itemTypes[selectedIndex] != 3) {
                        int pagesLeft = 0;
                        if (columnCount > 1) {
                            pagesLeft = columnCount - 1;
                            if (pagesLeft * menuRows + menuRow >= itemCount) {
                                pagesLeft -= pagesLeft * menuRows + menuRow - itemCount + 1;
                            }

                            if (inputEvent == 4) {
                                --menuColumn;
                                if (menuColumn < 0) {
                                    menuColumn = pagesLeft;
                                }

                                selectedIndex = menuColumn * menuRows + menuRow;
                            } else {
                                ++menuColumn;
                                if (menuColumn > pagesLeft) {
                                    menuColumn = 0;
                                }

                                selectedIndex = menuColumn * menuRows + menuRow;
                            }
                        }
                    } else if (itemCommands[selectedIndex] != -2) {
                        if (keyState != inputEvent) {
                            inputEvent = 0;
                        }

                        moveCursor = false;
                        int curVal = itemValues[selectedIndex];
                        short maxVal = (short)(itemRanges[selectedIndex] >>> 16);
                        short minVal = (short)(itemRanges[selectedIndex] & '\uffff');
                        int step = (maxVal - minVal + 9) / 10;
                        if (inputEvent == 4 && curVal > minVal) {
                            curVal -= step;
                            if (curVal < minVal) {
                                curVal = minVal;
                            }
                        }

                        if (inputEvent == 2 && curVal < maxVal) {
                            curVal += step;
                            if (curVal > maxVal) {
                                curVal = maxVal;
                            }
                        }

                        itemValues[selectedIndex] = (short)curVal;
                        if (itemCommands[selectedIndex] >= 0) {
                            handleAction(itemCommands[selectedIndex], curVal, true);
                        }
                    }
                    break;
                case 3:
                    if (menuType != 3) {
                        ++selectedIndex;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                    }
                    break;
                case 9:
                case 10:
                    if (menuType == 3) {
                        resultKey = itemKeys[0];
                        exitCode = 1;
                    } else {
                        switch(itemTypes[selectedIndex]) {
                        case 0:
                            resultKey = itemKeys[selectedIndex];
                            exitCode = 1;
                            break;
                        case 1:
                            itemValues[selectedIndex] = (short)(1 - itemValues[selectedIndex]);
                            if (itemCommands[selectedIndex] >= 0) {
                                handleToggle(itemCommands[selectedIndex], itemValues[selectedIndex] == 1, true);
                            }
                            break;
                        case 2:
                        case 3:
                            if (itemCommands[selectedIndex] == -2) {
                                resultKey = itemKeys[selectedIndex];
                                exitCode = 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }

                    if (exitCode != 0) {
                        flashSelection();
                    }
                    break;
                case 11:
                    if (backIndex >= 0) {
                        resultKey = itemKeys[backIndex];
                        selectedIndex = backIndex;
                        flashSelection();
                        exitCode = 1;
                    }
                }

                menuRow = selectedIndex % menuRows;
                menuColumn = selectedIndex / menuRows;
                if (moveCursor) {
                    inputEvent = 0;
                }

                if (oldSelection != selectedIndex) {
                    menuIndex = 0;
                    repeatStep = 1;
                }

                repaintNow();
                waitFor(10);
                long now = System.currentTimeMillis();
                int deltaTime = (int)(now - elapsedTicks);
                runBonusTimer(deltaTime);
                pageTimer -= deltaTime;
                if (exitCode == 0 && textBuffer != null && pageTimer <= 0) {
                    layoutText(textBuffer, layoutInfo);
                    pageTimer = layoutInfo[13];
                }

                elapsedTicks = now;
                updateTimer();
            }

            resetPageTimer(false);
            enterState(previousState);
            itemTexts = null;
            itemTypes = null;
            itemRanges = null;
            itemCommands = null;
            textBuffer = null;
            layoutInfo = null;
            if (inMenu) {
                clearItems();
            }

            long now = System.currentTimeMillis();
            int elapsed = (int)(now - timerBase);
            elapsedMillis += elapsed;
            elapsedTime += elapsed;
            timerBase = now;
            return resultKey;
        }
    }

    public static final void flashSelection() {
        for(int i = 3; i >= 0; --i) {
            blinkOn = !blinkOn;
            repaintNow();
            waitFor(40);
            runBonusTimer(40);
        }

        blinkOn = true;
    }

    public static final void clearItems() {
        itemKeys = null;
        itemValues = null;
    }

    public static final int showMenu(char[] title, char[] options) {
        int backKey = -1;
        if (options != null) {
            int[] menuLayout = wrapText(options, '|', 1000, 1000, 0, 2, true);
            int itemCount = menuLayout[0];
            initTable(2);
            setText(title);
            if (itemCount == 0) {
                return 0;
            }

            for(int i = 0; i < itemCount; ++i) {
                // each entry packs the start offset in the high half and the length in the low bits
                int itemStart = menuLayout[15 + i];
                int itemLen = itemStart & 0x7fff;
                int itemPos = itemStart >>> 16;
                char[] itemText = new char[itemLen];
                System.arraycopy(options, itemPos, itemText, 0, itemLen);
                addItem(i, itemText, -1, i == 0);
            }
        } else {
            initTable(3);
            textBuffer = title;
            layoutInfo = wrapText(title, '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
            addItem(0, getString(yesStringIndex), -1, true);
            addItem(1, getString(noStringIndex), -1, false);
            backKey = 1;
        }

        return runMenu(backKey);
    }

    public static final void showTextBox(char[] text, int containerX, int containerY, int width, int startX, int startY, int textWidth, int textHeight, int alignment, int delayMs, boolean allowScroll) {
        setPaused(true);
        textBuffer = text;
        layoutInfo = wrapText(text, '\u0000', textWidth, textHeight, 0, 2, allowScroll);
        menuX = startX;
        menuY = startY;
        menuWidth = layoutInfo[5];
        menuHeight = layoutInfo[7];
        if (delayMs == -1) {
            delayMs = layoutInfo[13];
        }

        if ((alignment & 16) != 0) {
            menuWidth = screenWidth;
            menuY = screenHeight - (menuHeight >> 1) - 1;
        }

        if ((alignment & 4) != 0) {
            menuX = screenWidth - menuWidth;
            menuHeight = screenHeight;
        }

        inputEvent = 0;
        previousState = enterState(12);
        long pageStart = System.currentTimeMillis();
        long now = 0L;
        blinkCountdown = 0;
        blinkPhase = 0;
        int done = 0;

        setPaused(false);
        while (done == 0) {
            if (TextRenderer.creditsState == 1) {
                if (inputEvent == 11) {
                    done = 1;
                    TextRenderer.creditsState = -1;
                } else if (inputEvent == 9 || inputEvent == 10 || delayMs >= 0 && System.currentTimeMillis() - pageStart > delayMs) {
                    int totalPages = TextRenderer.credits.length / TextRenderer.linesPerPage + (TextRenderer.credits.length % TextRenderer.linesPerPage == 0 ? 0 : 1);
                    TextRenderer.creditsPage = Math.min(totalPages, TextRenderer.creditsPage + 1);
                    if (TextRenderer.creditsPage == totalPages) {
                        done = 1;
                        TextRenderer.creditsState = -1;
                    } else {
                        pageStart = System.currentTimeMillis();
                    }
                }
            } else if (inputEvent == skipEvent) {
                done = 1;
            } else if (inputEvent == 9 || inputEvent == 10 || delayMs >= 0 && System.currentTimeMillis() - pageStart > delayMs) {
                if (isLayoutComplete(layoutInfo)) {
                    done = 1;
                } else {
                    layoutText(textBuffer, layoutInfo);
                    menuWidth = layoutInfo[5];
                    menuHeight = layoutInfo[7];
                    pageStart = System.currentTimeMillis();
                    if (delayMs == -1) {
                        delayMs = layoutInfo[13];
                    }

                    if ((alignment & 16) != 0) {
                        menuWidth = screenWidth;
                        menuY = screenHeight - (menuHeight >> 1);
                    }

                    if ((alignment & 4) != 0) {
                        menuX = screenWidth - menuWidth;
                        menuHeight = screenHeight;
                    }
                }
            } else if (previousState == 2 && inputEvent == 11) {
                done = 1;
            }

            if (inputEvent != skipEvent) {
                inputEvent = 0;
            }

            updateTimer();
            repaintNow();
            waitFor(50);
            now = System.currentTimeMillis();
            runBonusTimer((int)(now - elapsedTicks));
            blinkCountdown -= 50;
            if (blinkCountdown <= 0) {
                ++blinkPhase;
                if (blinkPhase == 3) {
                    blinkPhase = 1;
                }

                blinkCountdown = 500;
            }

            elapsedTicks = now;
        }

        blinkPhase = 0;
        enterState(previousState);
        previousState = -1;
        textBuffer = null;
        layoutInfo = null;
        now = System.currentTimeMillis();
        int elapsed = (int)(now - timerBase);
        elapsedMillis += elapsed;
        elapsedTime += elapsed;
        timerBase = now;
        if (inputEvent != skipEvent) {
            inputEvent = 0;
        }
    }

    public static final int padLength(int dataSize) {
        int padding = 0;
        int maxSize = dataSize - maxChunkSize;

        // every extra IDAT chunk adds length, type, CRC and a stored-block header
        for(; maxSize >= 0; maxSize -= maxChunkSize) {
            padding += 17;
        }

        return dataSize + padding;
    }

    public static final byte[] encodeChunks(byte[] palette, int paletteOffset, int paletteLength, int width, int height) {
        int rowSize = width + 1;
        int scanlineSize = rowSize * height;
        int padDelta = 0;
        maxChunkSize = 32768;
        if (scanlineSize > 32768) {
            maxChunkSize = 32768 / rowSize * rowSize;
            padDelta = padLength(scanlineSize) - scanlineSize;
        }

        int pngLength = 37 + paletteLength + 8 + 4 + 11 + scanlineSize + padDelta + 8 + 4 + 8;
        int transIndex = findTransparentIndex(palette, paletteOffset, paletteLength);
        if (transIndex >= 0) {
            pngLength += 13;
        }

        byte[] output = new byte[pngLength];
        pngOffset = 0;
        // PNG signature
        pngOffset = writeInt(output, pngOffset, -1991225785);
        pngOffset = writeInt(output, pngOffset, 218765834);
        // IHDR: 8-bit indexed colour
        chunkStart = pngOffset = writeInt(output, pngOffset, 13);
        pngOffset = writeInt(output, pngOffset, 1229472850);
        pngOffset = writeInt(output, pngOffset, width);
        pngOffset = writeInt(output, pngOffset, height);
        pngOffset = writeInt(output, pngOffset, 134414336);
        output[pngOffset++] = 0;
        int crc = crc32(output, chunkStart, pngOffset - chunkStart);
        pngOffset = writeInt(output, pngOffset, crc);
        // PLTE
        chunkStart = pngOffset = writeInt(output, pngOffset, paletteLength);
        pngOffset = writeInt(output, pngOffset, 1347179589);
        System.arraycopy(palette, paletteOffset, output, pngOffset, paletteLength);
        pngOffset += paletteLength;
        crc = crc32(output, chunkStart, pngOffset - chunkStart);
        pngOffset = writeInt(output, pngOffset, crc);
        if (transIndex >= 0) {
            // tRNS: the magenta palette entry is transparent
            chunkStart = pngOffset = writeInt(output, pngOffset, 1);
            pngOffset = writeInt(output, pngOffset, 1951551059);
            output[pngOffset++] = (byte)transIndex;
            crc = crc32(output, chunkStart, pngOffset - chunkStart);
            pngOffset = writeInt(output, pngOffset, crc);
        }

        // IDAT chunks holding stored deflate blocks; the pixel data is filled in later
        int remaining = scanlineSize;
        int blockPos = pngOffset;
        int blockIndex = 0;

        while (remaining > 0) {
            int chunkSize = remaining < maxChunkSize ? remaining : maxChunkSize;
            if (blockIndex > 0) {
                blockPos += 4;
            }

            int pos = writeInt(output, writeInt(output, blockPos, chunkSize + (blockIndex == 0 ? 7 : 5) + (remaining <= chunkSize ? 4 : 0)), 1229209940);
            if (blockIndex == 0) {
                output[pos++] = 120;
                output[pos++] = -38;
            }

            output[pos++] = (byte)(remaining <= chunkSize ? 1 : 0);
            output[pos++] = (byte)(chunkSize & 255);
            output[pos++] = (byte)(chunkSize >>> 8 & 255);
            output[pos++] = (byte)(~(chunkSize & 255));
            output[pos++] = (byte)(~(chunkSize >>> 8 & 255));
            if (blockIndex == 0) {
                pngOffset = pos;
            }

            remaining -= chunkSize;
            blockPos = pos + chunkSize;
            ++blockIndex;
        }

        return output;
    }

    public static final void finishChunks(byte[] png, int startPos) {
        int adler = 1;
        int blockIndex = 0;

        for(; startPos < pngOffset; startPos += 17) {
            chunkStart = startPos - (blockIndex++ == 0 ? 7 : 5) - 4;
            int deflateLen = (png[startPos - 4] & 255) + ((png[startPos - 3] & 255) << 8);
            adler = adler32Update(adler, png, startPos, deflateLen);
            startPos += deflateLen;
            writeInt(png, startPos, crc32(png, chunkStart, startPos - chunkStart));
        }

        pngOffset = writeInt(png, pngOffset, adler);
        int crc = crc32(png, chunkStart, pngOffset - chunkStart);
        pngOffset = writeInt(png, pngOffset, crc);
        // IEND
        pngOffset = writeInt(png, pngOffset, 0);
        chunkStart = pngOffset;
        pngOffset = writeInt(png, pngOffset, 1229278788);
        crc = crc32(png, chunkStart, pngOffset - chunkStart);
        pngOffset = writeInt(png, pngOffset, crc);
    }

    public static final byte readBits(byte[] source, int nrBits) {
        int result = 0;

        for(int b = nrBits - 1; b >= 0; --b) {
            result += (source[bitReadPos] >> bitReadShift & 1) << b;
            --bitReadShift;
            if (bitReadShift == -1) {
                bitReadShift = 7;
                ++bitReadPos;
            }
        }

        return (byte)result;
    }

    public static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte)(value >>> 24 & 255);
        data[pos++] = (byte)(value >>> 16 & 255);
        data[pos++] = (byte)(value >>> 8 & 255);
        data[pos++] = (byte)(value & 255);
        return pos;
    }

    public static final void initCrcTable() {
        crcTable = new int[256];

        for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 0; k < 8; ++k) {
                if ((c & 1) != 0) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crcTable[n] = c;
        }
    }

    public static final int crc32Update(int crc, byte[] data, int offset, int length) {
        int c = crc;
        if (crcTable == null) {
            initCrcTable();
        }

        for(int n = offset; n < offset + length; ++n) {
            c = crcTable[(c ^ data[n]) & 255] ^ c >>> 8;
        }

        return c;
    }

    public static final int crc32(byte[] data, int offset, int length) {
        return ~crc32Update(-1, data, offset, length);
    }

    public static final int adler32Update(int adler, byte[] data, int offset, int length) {
        int s1 = adler & '\uffff';
        int s2 = adler >>> 16 & '\uffff';

        for(int n = offset; n < offset + length; ++n) {
            s1 = (s1 + (data[n] & 255)) % 65521;
            s2 = (s2 + s1) % 65521;
        }

        return s2 << 16 | s1;
    }

    public static final int findTransparentIndex(byte[] data, int offset, int length) {
        for(int i = offset; i < offset + length; i += 3) {
            if ((data[i] & 255) == 255 && data[i + 1] == 0 && (data[i + 2] & 255) == 255) {
                return (i - offset) / 3;
            }
        }

        return -1;
    }

    public static final void closeStore(RecordStore recordStore) {
        if (recordStore == null) {
            return;
        }

        // close until every open reference is released
        boolean closed = false;
        while (!closed) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {
            }
        }
    }

    public static final byte[] openRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            return recordStore.getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    public static final DataInputStream openRecordStream(String name) {
        byte[] record = openRecord(name);
        if (record == null) {
            return null;
        }

        return new DataInputStream(new ByteArrayInputStream(record));
    }

    public static final DataOutputStream openWriteStore(String name, boolean append) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (!append && recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }

            recordBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(recordBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    public static final void flushRecord() {
        byte[] data = recordBuffer.toByteArray();

        try {
            recordStore.addRecord(data, 0, data.length);
            recordBuffer.reset();
        } catch (Exception e) {
        }
    }

    public static final void closeWriteStore() {
        if (recordBuffer.size() > 0) {
            flushRecord();
        }

        recordBuffer = null;
        closeStore(recordStore);
    }

    public static final void playSound(int soundIndex) {
        if (currentSound == soundIndex) {
            return;
        }

        try {
            if (player != null) {
                player.stop();
                player.close();
            }

            player = null;
            currentSound = soundIndex < -1 ? soundIndex : -1;
            if (soundIndex >= 0 && !musicEnabled) {
                return;
            }

            if (soundIndex < -1 && !musicEnabled2) {
                return;
            }

            if (soundIndex != -1) {
                byte[] data = null;
                if (soundIndex >= 0) {
                    if (soundIndex >= soundData.length) {
                        soundIndex = soundData.length - 1;
                    }

                    data = soundData[soundIndex];
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                player = Manager.createPlayer(stream, getSoundType(soundIndex));
                player.prefetch();
                player.realize();

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }

                volumeControl = (VolumeControl)player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volumeLevel);
                }

                player.setLoopCount(getSoundLoopCount(soundIndex));
                player.start();
                // A looping track is remembered, so that asking for it again lets it play on.
                if (getSoundLoopCount(soundIndex) < 0) {
                    currentSound = soundIndex;
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public static final void stopMusic() {
        currentSound = -1;
        // If stop or close throws, the fields keep the old player.
        if (player != null) {
            try {
                player.stop();
                player.close();
                volumeControl = null;
                player = null;
            } catch (Exception e1) {
                /* ignore */
            }
        }
    }

    public static final void setVolume(int level) {
        // The level is stored even when no player is active.
        volumeLevel = level;
        if (volumeControl != null) volumeControl.setLevel(level);
    }

    public static final void loadString(DataInputStream stream) {
        try {
            String[] lines = new String[0x54]; // 84
            texts = new char[0x54][];
            // This skips a two-byte header.
            stream.skip(2L);
            StringBuffer temp = new StringBuffer();
            // It reads exactly 84 entries of 16-bit chars, each ended by '\r'.
            for (int idx = 0; idx < 0x54; idx++) {
                // One more char after each '\r' is skipped before the next entry.
                if (idx > 0) stream.readChar();
                temp.delete(0, temp.length());
                char c;
                while ((c = stream.readChar()) != '\r') temp.append(c);
                lines[idx] = temp.toString();
                texts[idx] = lines[idx].toCharArray();
                System.out.println(new StringBuffer().append("len[").append(idx).append("]:").toString());
                for (int i = 0; i < texts[idx].length; i++) {
                    System.out.print(new StringBuffer().append(" ").append(texts[idx][i]).toString());
                }
                System.out.println(" ");
            }
            // On a read error the stream is not closed and the remaining entries stay null.
            stream.close();
        } catch (Exception e) {
            /* ignore */
        }
    }

    public static final char[] getString(int index) {
        return texts[index];
    }

    public static final void allocateFonts(int count) {
        fontImages = new Image[count];
        fontCharMaps = new String[count];
        fontGlyphOffsets = new int[count][];
        fontHeights = new short[count];
        fontCaseSensitive = new boolean[count];
        fontGlyphSizes = new int[count][];
        fontSpacings = new short[count];
        fontHasGlyphData = new boolean[count];
        fontGlyphData = new int[count][][];
        fontColors = new int[count];
        fontStyles = new int[count];
    }

    public static final void loadFont(int index, Image img, byte[] imageData) {
        fontImages[index] = img;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(imageData));
        try {
            // The record holds the char count, flags (bit 0 case-sensitive, bit 1 glyph data),
            // height and spacing. Then, for each char, it holds the code, an optional twin,
            // optional glyph ints, the offset and the size.
            short count = dis.readShort();
            byte flags = dis.readByte();
            fontCaseSensitive[index] = (flags & 1) == 1;
            fontHasGlyphData[index] = (flags & 2) == 2;
            fontHeights[index] = dis.readShort();
            fontSpacings[index] = dis.readShort();
            fontGlyphSizes[index] = new int[count];
            // Case-insensitive fonts store an upper-case twin after each char
            int twinShift = fontCaseSensitive[index] ? 0 : 1;
            char[] chars = new char[count << twinShift];
            fontGlyphOffsets[index] = new int[count];
            fontGlyphData[index] = new int[count][];
            for (int i = 0; i < count; i++) {
                chars[i << twinShift] = dis.readChar();
                if (twinShift > 0) {
                    // Twins below 0x80 are computed, while others are read from the stream.
                    if (chars[i << twinShift] < 0x80) {
                        chars[(i << twinShift) + 1] = Character.toUpperCase(chars[i << twinShift]);
                    } else {
                        chars[(i << twinShift) + 1] = dis.readChar();
                    }
                }
                if (fontHasGlyphData[index]) {
                    byte len = dis.readByte();
                    fontGlyphData[index][i] = new int[len];
                    for (int j = 0; j < len; j++) fontGlyphData[index][i][j] = dis.readInt();
                }
                fontGlyphOffsets[index][i] = dis.readInt();
                fontGlyphSizes[index][i] = dis.readInt();
            }
            fontCharMaps[index] = String.valueOf(chars);
            // On a read error the arrays for this index stay partly filled.
            dis.close();
        } catch (Exception e) {
            /* ignore */
        }
    }

    public static final int measureCharsWidth(int fontIndex, char[] chars, int start, int count) {
        int width = 0;
        // Every char is 18 wide, so 5 chars give 90 and a count of 0 or less gives 0.
        for (int i = start + count - 1; i >= start; i--) width++;
        return width * 18;
    }

    public static final int measureCharWidth(int fontIndex, char ch) {
        return 18;
    }

    public static final int getLineHeight(int fontIndex) {
        return 19;
    }

    public static final void drawCharsLine(int fontIndex, char[] chars, int offset, int length, int x, int y) {
        if (length <= 0) return;

        Graphics g = graphics;
        int savedColor = fontColors[fontIndex];
        boolean hasGlyphData = fontHasGlyphData[fontIndex];
        int count;
        if (length == 10) {
            count = 11;
        } else {
            count = length;
        }
        int maxLen = offset + count;

        saveClipState(g);
        // The Graphics colour is set only for fonts with glyph data.
        if (hasGlyphData) {
            graphics.setColor(savedColor);
        }
        StringBuffer sb = new StringBuffer();
        // This is clamped so a length past the array end is never read.
        int limit = Math.min(chars.length, maxLen);
        // Layout markers are not drawn
        for (int i = offset; i < limit; i++) {
            // The markers are '\', '~', '_' and '|'.
            if (chars[i] != 92 && chars[i] != 126 && chars[i] != 95 && chars[i] != 124) {
                sb.append(chars[i]);
            }
        }
        TextRenderer.drawOutlinedString(g, sb.toString(), x, y, 0, savedColor, Graphics.TOP | Graphics.LEFT);
        System.out.println(new StringBuffer().append("stb.toString().leng=").append(sb.toString().length()).toString());
    }

    public static final void setFontColor(int fontIndex, int color) {
        fontColors[fontIndex] = color;
    }

    public static final void drawTextLine(int fontIndex, String text, int x, int y) {
        char[] arr = text.toCharArray();
        drawCharsLine(fontIndex, arr, 0, arr.length, x, y);
    }

    // Result: 15 header ints, then one entry per line: (start << 16) + length, bit 15 marks a hyphenated break
    public static final int[] wrapText(
            char[] chars, char wrapChar, int width, int height, int fontIndex, int lineSpacing, boolean rawTags) {
        int len = chars.length;
        int lineCount = 0;
        int maxWidth = 0;
        int[] lines = new int[50];

        boolean noWrapChar = wrapChar == 0;
        // Every char is 18 wide and lines are capped at 10 chars. Width 100 with no wrap char
        // gives 100 / 18 = 5; a wrap char multiplies that by 4 before the cap.
        int maxCharsPerLine = Math.min(10, Math.max(width / measureCharWidth(fontIndex, 'i') * (noWrapChar ? 1 : 4), 1));

        int start = 0;
        int innerMax = chars.length;
        // At most 50 lines are produced, and any text beyond that is dropped.
        while (len >= 0 && lineCount < 50) {
            int lineLen = 0;
            len = Math.min(maxCharsPerLine, innerMax - start);
            int wrapAt = -1;
            int explicitWrap = -1;
            int hyphenPos = -1;
            int charTagPos = -1;
            int spacePos = -1;
            boolean hyphenated = false;

            if (len <= 0) break;
            for (int i = 0; i < len; i++) {
                if (explicitWrap != -1 || charTagPos != -1) break;
                if (lineLen <= width) {
                    wrapAt = i + 1;
                } else if (noWrapChar && spacePos >= 0) {
                    break;
                }

                char ch = chars[start + i];
                if (ch == 32) {
                    spacePos = i;
                } else if (rawTags) {
                    if (charTagPos == -1 && ch == 92) {
                        charTagPos = i;
                    } else if (hyphenPos == -1 && ch == 126) {
                        hyphenPos = i;
                    } else if (hyphenPos == -1 && ch == 95) {
                        hyphenPos = i;
                    } else if (!noWrapChar && explicitWrap == -1 && ch == wrapChar) {
                        explicitWrap = i;
                    } else if (explicitWrap == -1 && i == len - 1 && start + len == chars.length) {
                        explicitWrap = i + 1;
                    } else if (ch == 124) {
                        // With rawTags, '|' is turned into a space in the caller's own array, so
                        // the text stays changed for later calls.
                        chars[start + i] = 32;
                        ch = 32;
                    }
                }

                lineLen += measureCharWidth(fontIndex, ch);
            }

            // Later assignments win. A '~' or '_' break beats an explicit wrap char, which beats a
            // '\' tag, which beats the last space.
            if (spacePos > -1) len = spacePos;
            if (charTagPos > -1) len = charTagPos;
            if (explicitWrap > -1) len = explicitWrap;
            if (hyphenPos > -1) len = hyphenPos;

            int advance = 1;
            if (noWrapChar && wrapAt < len) {
                hyphenated = true;
                len = wrapAt - 3;
                advance = 0;
            }

            int tempWidth = measureCharsWidth(fontIndex, chars, start, len);
            if (tempWidth > maxWidth) maxWidth = tempWidth;

            // The length must stay below 32768 because bit 15 is the hyphen flag, and start is
            // read back with >>> 16.
            lines[lineCount] = (start << 16) + len + (hyphenated ? 32768 : 0);
            start += len + advance;
            lineCount++;
        }

        // Header slots: 0 line count, 1 rows per page, 2 rows on the current page, 3 first row of
        // the page, 4 next row to draw, 5 widest line, 6 total height, 7 page height, 9 page
        // counter, 10 and 11 quotient and remainder of page height per line, 12 font, 13 value set
        // by layoutText, 14 line spacing.
        int[] result = new int[15 + lineCount];
        int fullLineHeight = getLineHeight(fontIndex) + lineSpacing;
        // This is the number of rows that fit. Height 1000 with the fixed 19-pixel line plus
        // spacing 2 gives 1000 / 21 = 47.
        int rowsPerPage = height / fullLineHeight;
        result[0] = lineCount;
        result[14] = lineSpacing;
        result[1] = rowsPerPage;
        result[3] = -1;
        result[4] = 0;
        result[5] = maxWidth;
        result[6] = lineCount * fullLineHeight;
        if (lineCount > 0) {
            result[10] = rowsPerPage * fullLineHeight / lineCount;
            result[11] = rowsPerPage * fullLineHeight % lineCount;
        }
        result[9] = -1;
        result[8] = 0;
        result[12] = fontIndex;
        System.arraycopy(lines, 0, result, 15, lineCount);
        // The first page is laid out here so the header is complete on return.
        layoutText(chars, result);
        return result;
    }

    public static final void layoutText(char[] chars, int[] data) {
        // Once every line has been shown, paging starts over from the first line.
        if (data[4] >= data[0]) {
            data[3] = -1;
            data[4] = 0;
        }
        int row = data[3] = data[4];
        int maxRows = data[1];
        if (maxRows > data[0] - row) maxRows = data[0] - row;
        int i = 0;
        int longWordCount = 0;
        data[13] = pageReadTime;
        int maxWidth = 0;

        while (i < maxRows) {
            int idx = 15 + row + i;
            int wordStart = data[idx] >>> 16;
            int length = data[idx] & 0x7FFF;
            int lastSpace = wordStart;
            int w = measureCharsWidth(data[12], chars, wordStart, length);
            if (w > maxWidth) maxWidth = w;

            for (int ci = wordStart; ci < wordStart + length; ci++) {
                char ch = chars[ci];
                if (ch == 32) {
                    // A word counts when more than three chars lie between two spaces, or between
                    // the last space and the line end.
                    if (ci - lastSpace > 3) {
                        longWordCount++;
                    }
                    lastSpace = ci;
                }
            }

            if (wordStart + length - lastSpace > 3) {
                longWordCount++;
            }

            i++;
            if (chars.length <= wordStart + length) continue;
            char marker = chars[wordStart + length];
            // A '_' discards the count gathered so far. Both '~' and '_' end the page after this
            // line.
            if (marker == 95) longWordCount = 0;
            if (marker == 126 || marker == 95) break;
        }

        data[2] = i;
        // Each counted word adds wordReadTime on top of the pageReadTime base.
        data[13] += longWordCount * wordReadTime;
        data[7] = i * (getLineHeight(data[12]) + data[14]);
        data[5] = maxWidth;
        // The first call moves the counter from -1 to 0.
        data[9]++;
    }

    public static final boolean isLayoutComplete(int[] data) {
        return data[4] >= data[0];
    }

    public static final void drawLayout(int x, int y, int color, int alignFlags, char[] chars, int[] data) {
        Graphics drawGraphics = graphics;
        if (data == null) {
            // Without prepared data the text is wrapped again on every call: screen wide, font 0,
            // spacing 2, no wrap char, and the result is not kept.
            data = wrapText(chars, '\0', screenWidth, 1000, 0, 2, true);
        }
        int lineHeight = getLineHeight(data[12]) + data[14];
        int row = 15 + data[3];
        int maxWidth = data[5];

        // Bits 2-3 move the block: 4 right-aligns it on x and 8 centres it.
        switch (alignFlags & 12) {
            case 4:
                x -= data[5];
                break;
            case 8:
                x -= data[5] >> 1;
                break;
        }

        // Bits 4-5: 16 puts the block bottom at y, and 32 puts its middle there.
        switch (alignFlags & 48) {
            case 16:
                y -= data[7];
                break;
            case 32:
                y -= data[7] >> 1;
                break;
        }

        // Bit 64 keeps the block on screen. Vertically, only the top edge is checked.
        if ((alignFlags & 64) != 0) {
            int maxX = screenWidth;
            if (x < 0) x = 0;
            else if (x + data[5] > maxX) x = maxX - data[5];
            if (y < 0) y = 0;
        }

        int lineWidth;
        int bottom = data[7] + y;
        // 0xFF00FF means no background
        if (color != 16711935) {
            directGraphics.setARGBColor(color);
            drawGraphics.fillRect(x, y, maxWidth, bottom - y);
        }

        while (row < data.length && y + lineHeight <= bottom) {
            int ltrim = 0;
            int wordStart = data[row] >>> 16;
            int length = data[row] & 0xFFFF;
            boolean hyphenate = false;

            // Bit 15 set means the wrap split a word, so a hyphen is drawn after the line.
            if (length >>> 15 == 1) {
                length &= 0x7FFF;
                hyphenate = true;
            }

            lineWidth = measureCharsWidth(data[12], chars, wordStart, length);
            // Bits 0-1 align each line inside the block: 1 centres it and 2 right-aligns it.
            switch (alignFlags & 3) {
                case 1:
                    ltrim = maxWidth - lineWidth >> 1;
                    break;
                case 2:
                    ltrim = maxWidth - lineWidth;
                    break;
            }

            if (ltrim < 0) ltrim = 0;
            drawCharsLine(data[12], chars, wordStart, length, x + ltrim, y);
            if (hyphenate) {
                drawCharsLine(data[12], hyphenChars, 0, 1, x + ltrim + lineWidth, y);
            }
            y += lineHeight;
            row++;
            // Progress is recorded so the next layoutText pass continues from this row.
            data[4] = row - 15;

            if (chars.length <= wordStart + length) continue;
            char marker = chars[wordStart + length];
            if (marker == 126) break;
            if (marker == 95) return;
        }
    }

    // Clipping helpers
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        // A negative origin is moved to 0 and the size is shrunk by the same amount. Sizes never
        // go below 0.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        g.setClip(x, y, width, height);
    }

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = readClipHeight(g);
    }

    public static final void restoreClip(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        setClipRect(g, x, y, w, h);
    }

    public static final int readClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Slots 0-3 hold the live clip of g, and slots 4-7 hold the values last stored by saveClip or
     * restoreClip.
     */
    public static final int[] saveClipState(Graphics g) {
        int[] saved = new int[8];
        saved[0] = g.getClipX();
        saved[1] = g.getClipY();
        saved[2] = g.getClipWidth();
        saved[3] = readClipHeight(g);
        saved[4] = clipX;
        saved[5] = clipY;
        saved[6] = clipWidth;
        saved[7] = clipHeight;
        return saved;
    }

    // Misc utilities
    public static final int maxInt(int a, int b) {
        return a >= b ? a : b;
    }

    public static final int minInt(int a, int b) {
        return a <= b ? a : b;
    }

    public static final int nextRandom(int range) {
        int r = randoms[randomIndex].nextInt();
        long l = (long) r & 0xFFFFFFFFL;
        // The multiply-shift maps the unsigned 32-bit value into 0..range-1 without a modulo. For
        // example, r = 0x80000000 with range 10 gives 5, and range 0 always gives 0.
        return (int) (l * range >> 32);
    }

    public static final int sinDegrees(int angle) {
        // Only one wrap is applied, so the angle must lie within -360..719; cosDegrees narrows
        // that to -450..629.
        if (angle < 0) angle += 360;
        else if (angle >= 360) angle -= 360;
        // Only sineTable[0..89] is read. The other quadrants mirror or negate it.
        if (angle < 90) return sineTable[angle];
        if (angle < 180) return sineTable[179 - angle];
        if (angle < 270) return -sineTable[angle - 180];
        return -sineTable[359 - angle];
    }

    public static final int cosDegrees(int angle) {
        return sinDegrees(angle + 90);
    }

    public static final void collectGarbage() {
        // System.gc is only a hint, so it is called several times.
        for (int i = 0; i < 4; i++) {
            System.gc();
        }
    }

    // Builds a PNG from packed palette indices, scaling to width x height
    public static final Image createScaledImage(byte[] palette, byte[] pixels, boolean mirrored, boolean reserved, int width, int height) {
        try {
            int srcWidth = pixels[0] & 0xff;
            int srcHeight = pixels[1] & 0xff;
            byte[] png = encodeChunks(palette, 0, palette.length, width, height);
            int dataStart = pngOffset;
            // This picks the smallest bit width that indexes every colour, at least 1. For
            // example, 5 colours give 3 bits.
            int bitsPerPixel = 1;
            int colorCount = palette.length / 3;
            for (; 1 << bitsPerPixel < colorCount; bitsPerPixel++) {}
            // Bit reading starts after the two bytes that hold the source width and height.
            bitReadPos = 2;
            bitReadShift = 7;
            int rowsWritten = 0;
            for (int srcY = 0; srcY < srcHeight; srcY++) {
                // This uses fixed point with 8 fraction bits to find the source row reached so
                // far. With srcHeight 16 scaled to 32, after 2 rows it gives (512 * 16) / 32 =
                // 256, which is row 1.
                int rowScaled = (rowsWritten << 8) * srcHeight / height;
                if (srcY >= rowScaled >> 8) {
                    // Each PNG scanline starts with filter byte 0 (None).
                    png[pngOffset++] = 0;
                }
                int dstX;
                int srcStart;
                int srcEnd;
                int step;
                if (mirrored) {
                    dstX = width - 1;
                    srcStart = srcWidth - 1;
                    srcEnd = -1;
                    step = -1;
                } else {
                    dstX = 0;
                    srcStart = 0;
                    srcEnd = srcWidth;
                    step = 1;
                }
                for (int srcX = srcStart; srcX != srcEnd; srcX += step) {
                    byte pixel = readBits(pixels, bitsPerPixel);
                    int colScaled = (dstX << 8) * srcWidth / width;
                    // A pixel is written when its target column maps to this source column. When
                    // widening, the previous pixel is also repeated to fill the gap.
                    if ((width > srcWidth && srcX >= colScaled >> 8 || srcX == colScaled >> 8) && srcY >= rowScaled >> 8) {
                        png[pngOffset + dstX] = pixel;
                        dstX += step;
                    }
                    if (width > srcWidth && (srcX > colScaled >> 8 && !mirrored || srcX <= colScaled >> 8 && mirrored) && srcY >= rowScaled >> 8) {
                        png[pngOffset + dstX] = png[pngOffset + dstX - step];
                        dstX += step;
                    }
                }
                // When shrinking, skipped source rows write nothing and do not advance the output.
                if (srcY >= rowScaled >> 8) {
                    pngOffset += width;
                    rowsWritten++;
                }
                // Vertical stretch: repeat the previous row
                if (srcY > rowScaled >> 8) {
                    png[pngOffset++] = 0;
                    int copyX;
                    int copyStart;
                    int copyEnd;
                    int copyStep;
                    if (mirrored) {
                        copyX = width - 1;
                        copyStart = srcWidth - 1;
                        copyEnd = -1;
                        copyStep = -1;
                    } else {
                        copyX = 0;
                        copyStart = 0;
                        copyEnd = srcWidth;
                        copyStep = 1;
                    }
                    for (int srcX = copyStart; srcX != copyEnd; srcX += copyStep) {
                        byte pixel = png[pngOffset - width - 1 + copyX];
                        int colScaled = (copyX << 8) * srcWidth / width;
                        if ((width > srcWidth && srcX >= colScaled >> 8 || srcX == colScaled >> 8) && srcY >= rowScaled >> 8) {
                            png[pngOffset + copyX] = pixel;
                            copyX += copyStep;
                        }
                        if (width > srcWidth && (srcX > colScaled >> 8 && !mirrored || srcX <= colScaled >> 8 && mirrored)) {
                            png[pngOffset + copyX] = png[pngOffset + copyX - copyStep];
                            copyX += copyStep;
                        }
                    }
                    pngOffset += width;
                    rowsWritten++;
                }
            }
            finishChunks(png, dataStart);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e1) {
            return null;
        }
    }

    // Thread lifecycle
    public GameCanvas(MIDlet m, Display d) {
        activeCanvas = this;
        display = d;
        midlet = (MainMidlet) m;
        gameState = 0;
        splashImage = loadImage("/splg.png", -1, 0, 0);
        countdown = 1500;
        resetSlide();
    }

    /**
     * Only the first call starts the loop thread. Later calls, while that thread is still
     * recorded, only set interrupted.
     */
    public final synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
        stopRequested = true;
    }

    /**
     * Losing the screen interrupts the loop and releases the music player.
     */
    public final void hideNotify() {
        stopRequested = true;
        stopMusic();
    }

    /**
     * Clearing gameThread lets the next start() create a new thread.
     */
    public final synchronized void stop() {
        gameThread = null;
    }

    public final void keyPressed(int keyCode) {
        mapKeyEvent(keyCode);
    }

    public final void keyReleased(int keyCode) {
        clearKey(keyCode);
    }

    public final void run() {
        // The first frame has no measurement yet, so it assumes the nominal 50 ms.
        int frameTime = 50;
        // Keep asking the display to show this canvas, every 100 ms, until it is current.
        while (display.getCurrent() != this) {
            display.setCurrent(this);
            try {
                Thread.sleep(100L);
            } catch (Exception e1) {
            }
        }
        // getWidth and getHeight can report 0 before the canvas is shown. Poll until both are
        // non-zero, because layout such as progressStep divides the width.
        while (screenWidth == 0 || screenHeight == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            try {
                Thread.sleep(100L);
            } catch (Exception e1) {
            }
        }
        repaintNow();
        collectGarbage();
        calibrateTimer();
        // The loop ends once gameThread points to another thread or to null, as the exit menu item
        // sets it. The current frame still finishes.
        while (Thread.currentThread() == gameThread) {
            timerBase = System.currentTimeMillis();
            switch (gameState) {
            case 0:
                backgroundTile = loadImage("/lo.png", -1, 0, 0);
                backgroundTileW = backgroundTile.getWidth();
                backgroundTileH = backgroundTile.getHeight();
                // Three quarters of the width is split into 25 steps. A 128-pixel screen gives (128 -
                // 32) / 25 = 3.
                progressStep = (screenWidth - (screenWidth >> 2)) / 25;
                // Splash chain: 16, 13, 14, 1, 11. State 3 then loads the menu art and state 2 shows
                // the menu.
                gameState = 16;
                break;
            case 1:
                if (loadNextAsset()) {
                    gameState = 11;
                }
                break;
            case 2:
                slideStep(frameTime);
                if (!hasPendingSlide()) {
                    // the menu opens once the splash countdown ran out or a key was pressed
                    int leaveMenu = 1;
                    countdown -= frameTime;
                    if (countdown <= 0 || inputEvent != 0) {
                        leaveMenu = 0;
                    }
                    int lastSelectedIndex = -1;
                    // The menu runs while leaveMenu is 0; any handler that sets it to 1 and continues
                    // drops out. lastSelectedIndex re-highlights the entry the player came back from.
                    menuLoop: while (leaveMenu == 0) {
                        countdown = 0;
                        setPaused(true);
                        initTable(0);
                        // Continue is offered only while savedGame is true. It is set when a run is quit
                        // with key 10 and cleared after the last course is finished.
                        if (savedGame) {
                            addItem(2, getString(2), -1, lastSelectedIndex == 2);
                        }
                        addItem(3, getString(3), -1, lastSelectedIndex == 3);
                        addItem(4, getString(4), -1, lastSelectedIndex == 4);
                        addItem(5, getString(5), -1, lastSelectedIndex == 5);
                        addItem(6, getString(6), -1, lastSelectedIndex == 6);
                        addItem(7, getString(7), -1, lastSelectedIndex == 7);
                        // The exit entry is never preselected.
                        addItem(8, getString(8), -1, false);
                        setPaused(false);
                        TextRenderer.creditsState = -1;
                        switch (runMenu(-1)) {
                        case 2:
                            gameState = 5;
                            introTimer = 6000;
                            leaveMenu = 1;
                            continue;
                        case 3:
                            // With a run to resume, a new game asks first; any answer other than 0
                            // returns to the menu.
                            if (savedGame && showMenu(getString(15), null) != 0) {
                                continue;
                            }
                            gameState = 5;
                            levelIndex = 2;
                            cashCarried = 0;
                            cashBanked = 0;
                            day = 1;
                            nextRaceMode = 0;
                            raceCount = 0;
                            paletteIndex = 0;
                            introTimer = 6000;
                            sceneStage = 1;
                            resetGame();
                            leaveMenu = 1;
                            continue;
                        case 4:
                            {
                                // done ends this submenu by jumping back to menuLoop, where leaveMenu
                                // decides whether the main menu is shown again.
                                int done = 0;
                                while (true) {
                                    if (done != 0) {
                                        continue menuLoop;
                                    }
                                    setPaused(true);
                                    initTable(0);
                                    addItem(67, getString(67), -1, false);
                                    addItem(68, getString(68), -1, false);
                                    addItem(10, getString(10), -1, false);
                                    setPaused(false);
                                    switch (runMenu(-1)) {
                                    case 10:
                                        lastSelectedIndex = 4;
                                        done = 1;
                                        continue;
                                    case 67:
                                        gameState = 5;
                                        levelIndex = 1;
                                        nextRaceMode = 1;
                                        paletteIndex = 3;
                                        introTimer = 6000;
                                        sceneStage = 0;
                                        resetGame();
                                        done = 1;
                                        leaveMenu = 1;
                                        continue;
                                    case 68:
                                        gameState = 5;
                                        levelIndex = 2;
                                        nextRaceMode = 1;
                                        paletteIndex = 3;
                                        introTimer = 6000;
                                        sceneStage = 0;
                                        resetGame();
                                        done = 1;
                                        leaveMenu = 1;
                                        continue;
                                    default:
                                        continue;
                                    }
                                }
                            }
                        case 5:
                            // This submenu uses leaveMenu as its own exit flag. It must reset it to 0
                            // before continuing menuLoop, or the main menu loop would end as well.
                            while (true) {
                                if (leaveMenu != 0) {
                                    leaveMenu = 0;
                                    continue menuLoop;
                                }
                                setPaused(true);
                                initTable(0);
                                addOptionItem(18, getString(18), (short) -1, musicEnabled, 18, false);
                                addLabelItem(19, getString(19), (short) -1, 0, 100, volumeLevel, 19, false, false);
                                addItem(10, getString(10), -1, false);
                                setPaused(false);
                                switch (runMenu(-1)) {
                                // Preferences are saved only when leaving through Back.
                                case 10:
                                    setPaused(true);
                                    savePrefs();
                                    setPaused(false);
                                    lastSelectedIndex = 5;
                                    leaveMenu = 1;
                                    continue;
                                default:
                                    continue;
                                }
                            }
                        case 6:
                            drawMessage(28);
                            lastSelectedIndex = 6;
                            continue;
                        case 7:
                            TextRenderer.creditsState = 1;
                            TextRenderer.creditsPage = 0;
                            drawMessage(29);
                            lastSelectedIndex = 7;
                            continue;
                        case 8:
                            stopMusic();
                            // Clearing gameThread stops the outer loop after this frame.
                            gameThread = null;
                            midlet.exit();
                            leaveMenu = 1;
                            continue;
                        default:
                            continue;
                        }
                    }
                }
                // stopMusic runs only when the menu chose a new state. While the splash is still
                // fading, gameState stays 2.
                if (gameState != 2) {
                    stopMusic();
                }
                break;
            case 3:
                // State 3 frees images, loads the menu art and plays sound 2 before entering the menu.
                setPaused(true);
                releaseImages();
                splashImage = loadImage("/s.png", -1, 0, 0);
                playSound(2);
                setPaused(false);
                gameState = 2;
                break;
            case 5:
                // State 5 drops the menu art and starts loading the course, showing message 61 +
                // nextRandom(6).
                splashImage = null;
                System.gc();
                loadProgress = 0;
                setFontColor(0, -1);
                gameState = 6;
                showMessage(61 + nextRandom(6), false);
                messageTimer = 0;
                break;
            case 6:
                // loadStep is polled once per frame until it reports completion; the run then starts
                // in state 7.
                if (loadStep()) {
                    playSound(1);
                    gameState = 7;
                }
                break;
            case 7:
                {
                    playTime += frameTime;
                    // One animTick per 64 ms of play. The (animTick & 3) tests below fire on ticks 0
                    // and 2, so left and right effects alternate every 128 ms.
                    animTick = (int) (playTime >> 6);
                    switch (levelIndex) {
                    case 0:
                        // playerSpeed has 8 fraction bits, so playerSpeed >> 8 compares with maxSpeed.
                        // Above half the range, height grows with the range; below it, height grows with
                        // the distance covered this frame.
                        if (playerSpeed >> 8 > maxSpeed[levelIndex] >> 1) {
                            animCounter += maxSpeed[levelIndex] * frameTime >> 11;
                            break;
                        }
                        animCounter += frameDistance >> 4;
                        break;
                    case 1:
                        if (playerSpeed >> 8 > maxSpeed[levelIndex] >> 1) {
                            animCounter += maxSpeed[levelIndex] * frameTime >> 11;
                            break;
                        }
                        animCounter += frameDistance >> 4;
                        break;
                    case 2:
                        // For index 2, height follows play time only: 4 units per tick.
                        animCounter = animTick << 2;
                        break;
                    default:
                        break;
                    }
                    if (inputEvent == 10) {
                        // Key 10 quits to the menu outside bonus mode 1 and leaves savedGame true, so
                        // Continue is offered. In mode 1 it asks first, and 0 confirms.
                        if (raceMode != 1) {
                            savedGame = true;
                            gameState = 3;
                        } else if (showMenu(getString(53), null) == 0) {
                            if (savedGame) {
                                // Progress is reloaded only when a run can be continued. The load result
                                // decides whether Continue stays on offer.
                                savedGame = loadGame();
                                if (savedGame) {
                                    resetGame();
                                }
                            }
                            gameState = 3;
                        }
                        inputEvent = 0;
                    }
                    if (raceMode == 0 && sceneStage == 0 && inputEvent == 11) {
                        selectedSlot = 0;
                        buildScoreText(9, true);
                        inputEvent = 0;
                        keyState = 0;
                    }

                    updateScroll();
                    // Holding 4 pushes steering toward +1280 by frameDistance * 4 per frame, and holding 2
                    // pushes it toward -1280. When released it returns to 0 at half that rate, so
                    // steering stays within -1280..1280.
                    if (keyState == 4) {
                        if (steering < 1280) {
                            steering += frameDistance << 2;
                            if (steering > 1280) {
                                steering = 1280;
                            }
                        }
                    } else if (steering > 0) {
                        steering -= frameDistance << 1;
                        if (steering < 0) {
                            steering = 0;
                        }
                    }
                    if (keyState == 2) {
                        if (steering > -1280) {
                            steering -= frameDistance << 2;
                            if (steering < -1280) {
                                steering = -1280;
                            }
                        }
                    } else if (steering < 0) {
                        steering += frameDistance << 1;
                        if (steering > 0) {
                            steering = 0;
                        }
                    }

                    // While jumping within roadEdgeOffsets of the centre, steering is forced to full lock toward
                    // the side the player is already on.
                    if (jumping && playerX > roadCenterX && playerX < roadCenterX + roadEdgeOffsets[levelIndex]) {
                        steering = 1280;
                    } else if (jumping && playerX < roadCenterX && playerX > roadCenterX - roadEdgeOffsets[levelIndex]) {
                        steering = -1280;
                    }
                    // The lateral offset moves by steering times distance, then is clamped to maxPlayerOffsets
                    // either side of roadCenterX.
                    playerX += steering * frameDistance >> 6;
                    if (playerX < roadCenterX - maxPlayerOffsets[levelIndex]) {
                        playerX = roadCenterX - maxPlayerOffsets[levelIndex];
                    }
                    if (playerX > roadCenterX + maxPlayerOffsets[levelIndex]) {
                        playerX = roadCenterX + maxPlayerOffsets[levelIndex];
                    }
                    // The subtraction binds before the shift: (roadCenterX - playerX) >> 6.
                    curveFactor = roadCenterX - playerX >> 6;

                    // Effects appear above three quarters of the speed range with steering at 1152 or
                    // more, nine tenths of full lock.
                    if (playerSpeed >> 8 > (maxSpeed[levelIndex] >> 1) + (maxSpeed[levelIndex] >> 2) && (steering <= -1152 || steering >= 1152)) {
                        if (levelIndex == 2) {
                            if ((animTick & 3) == 2) {
                                // Index 2 places the effects 14 px from centre and 12 px above the bottom;
                                // the other indexes use 8 px and 9 px.
                                spawnEffect((screenWidth >> 1) - 16 + 2, screenHeight - 12);
                            }
                            if ((animTick & 3) == 0) {
                                spawnEffect((screenWidth >> 1) + 16 - 2, screenHeight - 12);
                            }
                        } else {
                            if ((animTick & 3) == 2) {
                                spawnEffect((screenWidth >> 1) - 8, screenHeight - 9);
                            }
                            if ((animTick & 3) == 0) {
                                spawnEffect((screenWidth >> 1) + 8, screenHeight - 9);
                            }
                        }
                    }

                    // && binds before ||. This accelerates on key 1, or on keys 4 and 2 below half
                    // speed, and never while jumping or carrying a slot.
                    if (!jumping && attachedCar < 0
                         && (keyState == 1
                         || playerSpeed >> 8 < maxSpeed[levelIndex] >> 1
                         && (keyState == 4 || keyState == 2))) {
                        if (levelIndex == 2) {
                            if ((animTick & 3) == 2) {
                                spawnEffect((screenWidth >> 1) - 16 + 2, screenHeight - 12);
                            }
                            if ((animTick & 3) == 0) {
                                spawnEffect((screenWidth >> 1) + 16 - 2, screenHeight - 12);
                            }
                        } else {
                            if ((animTick & 3) == 2) {
                                spawnEffect((screenWidth >> 1) - 8, screenHeight - 9);
                            }
                            if ((animTick & 3) == 0) {
                                spawnEffect((screenWidth >> 1) + 8, screenHeight - 9);
                            }
                        }
                        if (raceMode == 0 || raceCountdown == 0) {
                            // The gain is 24 * frameTime minus playerSpeed / 32, which levels out near playerSpeed =
                            // 768 * frameTime. At 50 ms that is 38400, a speed of 150, before the cap below.
                            // It is skipped while a bonus timer still runs.
                            playerSpeed += (1536 * frameTime >> 6) - (playerSpeed >> 5);
                        }
                    }

                    // uphill segments slow the bus down, downhill ones speed it up
                    if (!jumping && attachedCar < 0 && (raceMode == 0 || raceCountdown == 0)) {
                        // Types 3, 5 and 7 subtract, and types 4, 6 and 8 add, eight times the low four
                        // bits of the group id. Other types leave speed unchanged.
                        if (segmentTypes[0] != 3 && segmentTypes[0] != 5 && segmentTypes[0] != 7) {
                            if (segmentTypes[0] == 4 || segmentTypes[0] == 6 || segmentTypes[0] == 8) {
                                playerSpeed += (segmentCurves[0] & 0xf) << 3;
                            }
                        } else {
                            playerSpeed -= (segmentCurves[0] & 0xf) << 3;
                        }
                    }
                    // The cap is maxSpeed minus 8 per slotsPending, shifted back into the 8-bit
                    // fraction format. The shift binds after the subtraction.
                    if (playerSpeed >> 8 > maxSpeed[levelIndex] - (slotsPending << 3)) {
                        playerSpeed = maxSpeed[levelIndex] - (slotsPending << 3) << 8;
                    }
                    // Key 9 starts a jump, except in bonus runs and in sceneStage 1. Sound 6 plays only
                    // for index 2 above three quarters of the range.
                    if (raceMode == 0 && sceneStage != 1 && !jumping && keyState == 9) {
                        jumping = true;
                        if (levelIndex == 2 && playerSpeed >> 8 > maxSpeed[levelIndex] - (maxSpeed[levelIndex] >> 2)) {
                            playSound(6);
                        }
                    }

                    // Once playerDistance >> 13 reaches trackLength, the run brakes at the decelTable[2] rate
                    // whatever the index, with steering held at full lock. playerSpeed below 8 snaps to 0 so
                    // the stop check below can fire.
                    if ((raceMode != 0 || sceneStage == 1) && playerDistance >> 13 >= trackLength) {
                        if (playerSpeed != 0) {
                            if (levelIndex == 2) {
                                if ((animTick & 3) == 2) {
                                    spawnEffect((screenWidth >> 1) - 16 - 2, screenHeight - 12);
                                }
                                if ((animTick & 3) == 0) {
                                    spawnEffect((screenWidth >> 1) + 16 + 2, screenHeight - 12);
                                }
                            } else {
                                if ((animTick & 3) == 2) {
                                    spawnEffect((screenWidth >> 1) - 16 + 2, screenHeight - 9);
                                }
                                if ((animTick & 3) == 0) {
                                    spawnEffect((screenWidth >> 1) + 16 - 2, screenHeight - 9);
                                }
                            }
                            steering = 1280;
                            playerSpeed -= decelTable[2] * frameTime >> 4;
                            if (playerSpeed < 8) {
                                playerSpeed = 0;
                            }
                        }
                        if (playerSpeed == 0) {
                            if (sceneStage == 1) {
                                // The intro run ends in the cutscene that starts at stage 2.
                                sceneStage = 2;
                                gameState = 10;
                            } else if (raceMode == 2) {
                                int prize = 0;
                                int messageIndex;
                                // racePosition 1 wins racePrizes[raceCount - 1], 2 half of it, 3 a quarter;
                                // anything else shows message 60 with no prize. raceCount must be at least
                                // 1 here. A limit of 200 gives 200, 100 or 50.
                                if (racePosition == 1) {
                                    messageIndex = 57;
                                    prize = racePrizes[raceCount - 1];
                                } else if (racePosition == 2) {
                                    messageIndex = 58;
                                    prize = racePrizes[raceCount - 1] >> 1;
                                } else if (racePosition == 3) {
                                    messageIndex = 59;
                                    prize = racePrizes[raceCount - 1] >> 2;
                                } else {
                                    messageIndex = 60;
                                }
                                // write the prize into the message text after the delimiter
                                if (messageIndex != 60) {
                                    int pos;
                                    // The text must hold the delimiter with at least four characters after
                                    // it. pos stops on the delimiter.
                                    for (pos = 0; pos < texts[messageIndex].length && texts[messageIndex][pos] != delimiter; pos++) {
                                    }
                                    // A full stop is kept right after the number. A three-digit prize moves
                                    // a '.' from the third place to the fourth; a two-digit prize pulls it
                                    // back and blanks the fourth. 150 writes "150.", and 75 writes "75. ".
                                    if (texts[messageIndex][pos + 3] == '.') {
                                        texts[messageIndex][pos + 4] = '.';
                                    }
                                    if (prize >= 100) {
                                        // 48 is the code of '0'. A prize above 999 keeps only its last three
                                        // digits.
                                        texts[messageIndex][pos + 1] = (char) (48 + prize / 100 % 10);
                                        texts[messageIndex][pos + 2] = (char) (48 + prize / 10 % 10);
                                        texts[messageIndex][pos + 3] = (char) (48 + prize % 10);
                                    } else {
                                        texts[messageIndex][pos + 1] = (char) (48 + prize / 10 % 10);
                                        texts[messageIndex][pos + 2] = (char) (48 + prize % 10);
                                        if (texts[messageIndex][pos + 4] == '.') {
                                            texts[messageIndex][pos + 3] = '.';
                                            texts[messageIndex][pos + 4] = ' ';
                                        } else {
                                            texts[messageIndex][pos + 3] = ' ';
                                        }
                                    }
                                }
                                drawMessage(messageIndex);
                                if (messageIndex != 60) {
                                    // The prize reaches the result count through cashCarried.
                                    cashCarried = prize;
                                }
                                setPaused(true);
                                buildScoreText(8, true);
                                setPaused(false);
                            } else if (raceMode == 1) {
                                drawMessage(22);
                                if (savedGame) {
                                    savedGame = loadGame();
                                    if (savedGame) {
                                        resetGame();
                                    }
                                }
                                gameState = 3;
                            }
                        }
                    }

                    // Braking with key 3 removes decelTable * frameTime / 32 per frame.
                    if (!jumping && attachedCar < 0) {
                        if (keyState == 3) {
                            playerSpeed -= decelTable[levelIndex] * frameTime >> 5;
                        }
                    } else if (playerSpeed > 0) {
                        if (levelIndex == 2) {
                            if ((animTick & 3) == 2) {
                                spawnEffect((screenWidth >> 1) - 16 - 2, screenHeight - 12);
                            }
                            if ((animTick & 3) == 0) {
                                spawnEffect((screenWidth >> 1) + 16 + 2, screenHeight - 12);
                            }
                        } else {
                            if ((animTick & 3) == 2) {
                                spawnEffect((screenWidth >> 1) - 16 + 2, screenHeight - 9);
                            }
                            if ((animTick & 3) == 0) {
                                spawnEffect((screenWidth >> 1) + 16 - 2, screenHeight - 9);
                            }
                        }
                        playerSpeed -= decelTable[levelIndex] * frameTime >> 4;
                        if (playerSpeed < 0) {
                            playerSpeed = 0;
                        }
                    } else {
                        // At standstill the jump ends and a carried slot is delivered. Every matching
                        // slot pays slotValue into earnings and starts a 2000 ms state, then
                        // the carried entity is cleared. Kind 15 stays active.
                        jumping = false;
                        if (attachedCar >= 0) {
                            playSound(0);
                            showMessage(21, false);
                            for (int c = 0; c < slotCounts[levelIndex]; c++) {
                                if (slotIds[c] == carMissionId[attachedCar]) {
                                    earnings += slotValue[c];
                                    setSlotState(c, 2000);
                                }
                            }
                            carMissionId[attachedCar] = -1;
                            carNoRespawn[attachedCar] = 1;
                            carSpeed[attachedCar] = 0;
                            if (carType[attachedCar] != 15) {
                                carCruiseSpeed[attachedCar] = 0;
                            }
                            attachedCar = -1;
                        }
                    }

                    // Beyond roadEdgeOffsets from the centre and above a quarter of the range, a drag of
                    // decelTable * frameTime / 64 applies.
                    if ((playerX < roadCenterX - roadEdgeOffsets[levelIndex] || playerX > roadCenterX + roadEdgeOffsets[levelIndex])
                         && playerSpeed >> 8 > maxSpeed[levelIndex] >> 2) {
                        playerSpeed -= decelTable[levelIndex] * frameTime >> 6;
                    }
                    // This is the distance for this frame. playerSpeed 25600 (speed 100) at 50 ms gives
                    // 25600 * 50 >> 14 = 78.
                    frameDistance = playerSpeed * frameTime >> 14;

                    updateEntities(frameTime);
                    updateEffects(frameTime);
                    if (paletteIndex == 2 || paletteIndex == 1) {
                        updateParticles(frameTime);
                    }

                    // Collected coins drain into the score every other tick: 1 at a time, 2 above 15
                    // pending, 3 above 30.
                    if (earnings > 0 && (animTick & 1) == 0) {
                        int amount = 1;
                        if (earnings > 30) {
                            amount = 3;
                        } else if (earnings > 15) {
                            amount = 2;
                        }
                        earnings -= amount;
                        addScore(amount);
                    }

                    // Slot timers count toward 0 from either sign; reaching 0 frees the slot id.
                    for (int c = 0; c < slotCounts[levelIndex]; c++) {
                        if (slotState[c] < 0) {
                            slotState[c] += frameTime;
                            if (slotState[c] >= 0) {
                                slotState[c] = 0;
                                slotIds[c] = -1;
                            }
                        } else if (slotState[c] > 0) {
                            slotState[c] -= frameTime;
                            if (slotState[c] <= 0) {
                                slotState[c] = 0;
                                slotIds[c] = -1;
                            }
                        }
                    }
                    // While raceCountdown is above 0, the acceleration and slope effects above are
                    // suppressed.
                    if (raceMode != 0 && raceCountdown > 0) {
                        raceCountdown -= frameTime;
                        if (raceCountdown < 0) {
                            raceCountdown = 0;
                        }
                    }
                    if (messageTimer > 0) {
                        messageTimer -= frameTime;
                        if (messageTimer < 0) {
                            messageTimer = 0;
                        }
                    }

                    // timeOfDay has 8 fraction bits and advances frameTime / 8 per frame. Past 93, timeCounter
                    // advances instead while no slot is active and timeCounter is at most 24.
                    if (raceMode == 0 && sceneStage == 0) {
                        if (timeOfDay >> 8 > 93 && noSlotsActive() && timeCounter >> 8 <= 24) {
                            timeCounter += frameTime >> 3;
                        } else {
                            timeOfDay += frameTime >> 3;
                        }
                    }
                    int speedCap;
                    // Near the end, speed is capped at (24576 - timeOfDay - 256) / 2. With timeOfDay 24000
                    // the cap is 160, and it reaches 0 at 95 * 256. frameDistance is recomputed so the cap
                    // applies this frame.
                    if ((speedCap = 24576 - timeOfDay - 256 >> 1) <= playerSpeed >> 8) {
                        if (speedCap < 0) {
                            speedCap = 0;
                        }
                        playerSpeed = speedCap << 8;
                        frameDistance = playerSpeed * frameTime >> 14;
                    }
                    // 24576 is 96 << 8. timeOfDay is held there and the results text is built.
                    if (timeOfDay >> 8 >= 96) {
                        timeOfDay = 24576;
                        setPaused(true);
                        buildScoreText(8, true);
                        setPaused(false);
                    }
                    // Between ticks 70 and 199 hudSlide drains. From cursor position 90 on it fills
                    // to 848, with sound 5 when it starts from 0 or below.
                    if (animTick < 200 && animTick >= 70 && hudSlide > 0) {
                        hudSlide -= frameTime;
                    } else if (timeOfDay >> 8 >= 90 && hudSlide < 848) {
                        if (hudSlide <= 0) {
                            playSound(5);
                        }
                        hudSlide += frameTime;
                        if (hudSlide > 848) {
                            hudSlide = 848;
                        }
                    }
                    // introTimer climbs back toward 6000 ms and stops there, possibly up to one frame
                    // over.
                    if (introTimer < 6000) {
                        introTimer += frameTime;
                    }
                    break;
                }
            case 8:
                // Coins still pending from the run join the count first.
                if (earnings > 0) {
                    cashCarried += earnings;
                    earnings = 0;
                }
                playTime += frameTime;
                animTick = (int) (playTime >> 6);
                // Key 10 or 9 skips the count-up. The key is consumed, so a further press is needed to
                // go on.
                if (cashCarried > 0 && (inputEvent == 10 || inputEvent == 9)) {
                    cashBanked += cashCarried;
                    cashCarried = 0;
                    buildScoreText(8, false);
                    inputEvent = 0;
                    keyState = 0;
                } else if (cashCarried > 0 && (animTick & 1) == 0) {
                    // The step grows with the remainder: 30 above 80, 10 above 60, 5 above 45, 3 above
                    // 30, 2 above 15, else 1. It counts on every other tick.
                    int amount = 1;
                    if (cashCarried > 80) {
                        amount = 30;
                    } else if (cashCarried > 60) {
                        amount = 10;
                    } else if (cashCarried > 45) {
                        amount = 5;
                    } else if (cashCarried > 30) {
                        amount = 3;
                    } else if (cashCarried > 15) {
                        amount = 2;
                    }
                    cashCarried -= amount;
                    cashBanked += amount;
                    buildScoreText(8, false);
                }
                // Reaching levelGoals moves on, and day counts only when nextRaceMode is 0. A
                // day of 41 or more plays ending 40; otherwise the ending of the current index
                // plays. The threshold is deducted and the index advances up to 2; finishing index 2
                // clears savedGame and day. The key is consumed, so the block below cannot fire in
                // the same frame.
                if (cashCarried == 0 && cashBanked >= levelGoals[levelIndex]
                    && (inputEvent == 10 || inputEvent == 9)) {
                    if (nextRaceMode == 0) {
                        day++;
                    }
                    labelVisible = false;
                    gameState = 10;
                    if (day >= 41) {
                        sceneStage = 40;
                    } else if (levelIndex == 0) {
                        sceneStage = 10;
                    } else if (levelIndex == 1) {
                        sceneStage = 20;
                    } else {
                        sceneStage = 30;
                    }
                    cashBanked -= levelGoals[levelIndex];
                    if (levelIndex < 2) {
                        levelIndex++;
                    } else {
                        savedGame = false;
                        day = 0;
                    }
                    setPaused(true);
                    saveGame();
                    setPaused(false);
                    inputEvent = 0;
                    keyState = 0;
                }
                if (cashBanked < levelGoals[levelIndex] && cashCarried == 0
                    && (inputEvent == 10 || inputEvent == 9)) {
                    // Falling short restarts the course. Bonus runs use road mode 1, and nextRaceMode 2
                    // uses 3. Otherwise, when nextRandom(4) returns 0, paletteIndex 0 or 2 becomes 1, 1
                    // becomes 0 or 2, and 3 becomes 0; else the mode is kept.
                    int nextPalette = 0;
                    if (nextRaceMode == 0) {
                        day++;
                    }
                    inputEvent = 0;
                    if (raceMode != 0) {
                        nextPalette = 1;
                    } else if (nextRaceMode == 2) {
                        nextPalette = 3;
                    } else if (nextRandom(4) == 0) {
                        switch (paletteIndex) {
                        case 0:
                        case 2:
                            nextPalette = 1;
                            break;
                        case 1:
                            nextPalette = nextRandom(2) == 0 ? 0 : 2;
                            break;
                        default:
                            break;
                        }
                    } else {
                        nextPalette = paletteIndex;
                    }
                    setPaused(true);
                    // A new road mode or a visible label reloads everything through state 5. The same
                    // mode restarts in place in state 7 without reloading images.
                    if (labelVisible) {
                        paletteIndex = nextPalette;
                        setPaused(true);
                        saveGame();
                        setPaused(false);
                        releaseImages();
                        resetGame();
                        gameState = 5;
                    } else if (nextPalette != paletteIndex) {
                        paletteIndex = nextPalette;
                        setPaused(true);
                        saveGame();
                        setPaused(false);
                        releaseImages();
                        resetGame();
                        gameState = 5;
                    } else {
                        setPaused(true);
                        saveGame();
                        setPaused(false);
                        resetGame();
                        gameState = 7;
                        playSound(1);
                    }
                    setPaused(false);
                }
                break;
            case 9:
                // Keys 11 or 9 resume the run. Keys 3 and 1 page through the slot entries, and keys 2
                // and 4 switch panelPage between 0 and 1. Each consumed key clears both input fields.
                if (inputEvent == 11 || inputEvent == 9) {
                    gameState = 7;
                    inputEvent = 0;
                    keyState = 0;
                }
                if (selectedSlot < slotCounts[levelIndex] - 1 && inputEvent == 3) {
                    hintLayout = null;
                    selectedSlot++;
                    inputEvent = 0;
                    keyState = 0;
                }
                if (selectedSlot > 0 && inputEvent == 1) {
                    hintLayout = null;
                    selectedSlot--;
                    inputEvent = 0;
                    keyState = 0;
                }
                if (panelPage < 1 && inputEvent == 2) {
                    panelPage++;
                    inputEvent = 0;
                    keyState = 0;
                }
                if (panelPage > 0 && inputEvent == 4) {
                    panelPage--;
                    inputEvent = 0;
                    keyState = 0;
                }
                break;
            case 10:
                // Loading stages 2, 10, 20, 30 and 40 free images, the 1xx and 2xx stages load the
                // rest and reset the offsets, then playback runs. Offsets are in 1/16 pixel, so a 50
                // ms frame scrolls about 3 pixels. Key 11 skips to the closing stage: 9, 13, 23, 33 or
                // 43.
                switch (sceneStage) {
                case 2:
                    setPaused(true);
                    releaseImagesKeepEdges();
                    sprites[4][7] = loadImage("/ib.png", -1, 0, 0);
                    setPaused(false);
                    sceneStage = 102;
                    break;
                case 3:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 9;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 9 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        // If inputEvent equals skipEvent after the message, the rest of the ending is
                        // skipped.
                        skipEvent = 11;
                        drawMessage(70);
                        if (inputEvent == skipEvent) {
                            sceneStage = 9;
                        } else {
                            sceneStage = 4;
                        }
                        inputEvent = 0;
                        skipEvent = -999;
                    }
                    break;
                case 4:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 9;
                    }
                    endingOffsetY += frameTime;
                    if (sceneStage != 9 && endingOffsetY >> 4 > sprites[16][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(71);
                        if (inputEvent == skipEvent) {
                            sceneStage = 9;
                        } else {
                            sceneStage = 5;
                        }
                        inputEvent = 0;
                        skipEvent = -999;
                    }
                    break;
                case 5:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 9;
                    }
                    endingOffsetX -= frameTime;
                    if (sceneStage != 9 && endingOffsetX >> 4 < 0) {
                        skipEvent = 11;
                        drawMessage(72);
                        if (inputEvent == skipEvent) {
                            sceneStage = 9;
                        } else {
                            setPaused(true);
                            sprites[4][7] = null;
                            sprites[4][7] = loadImage("/ic.png", -1, 0, 0);
                            setPaused(false);
                            sceneStage = 6;
                        }
                        inputEvent = 0;
                        skipEvent = -999;
                    }
                    break;
                case 6:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 9;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 9 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(73);
                        if (inputEvent == skipEvent) {
                            sceneStage = 9;
                        } else {
                            sceneStage = 7;
                        }
                        inputEvent = 0;
                        skipEvent = -999;
                    }
                    break;
                case 7:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 9;
                    }
                    endingOffsetX -= frameTime;
                    if (sceneStage != 9 && endingOffsetX >> 4 < 0) {
                        setPaused(true);
                        sprites[4][7] = null;
                        sprites[4][7] = loadImage("/ibi.png", -1, 0, 0);
                        setPaused(false);
                        sceneStage = 8;
                    }
                    break;
                case 8:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 9;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 9 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(74);
                        sceneStage = 9;
                        inputEvent = 0;
                        skipEvent = -999;
                    }
                    break;
                case 9:
                    // This closes the intro ending: the game is saved, then play returns to a normal
                    // run at index 0.
                    gameState = 5;
                    introTimer = 0;
                    levelIndex = 0;
                    sceneStage = 0;
                    setPaused(true);
                    saveGame();
                    setPaused(false);
                    splashImage = null;
                    resetGame();
                    releaseImages();
                    break;
                case 10:
                    {
                        setPaused(true);
                        releaseImagesKeepEdges();
                        byte[] shape = readResource("/stara.d", -1);
                        byte[] palette = readResource("/stara.p", -1);
                        // Width and height come from the first two data bytes, read unsigned (0..255).
                        sprites[16][7] = createScaledImage(palette, shape, false, false, shape[0] & 0xff, shape[1] & 0xff);
                        setPaused(false);
                        sceneStage = 110;
                        break;
                    }
                case 11:
                    skipEvent = 11;
                    drawMessage(75);
                    if (inputEvent == skipEvent) {
                        sceneStage = 13;
                    } else {
                        sceneStage = 12;
                    }
                    inputEvent = 0;
                    skipEvent = -999;
                    break;
                case 12:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 13;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 13 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(76);
                        inputEvent = 0;
                        skipEvent = -999;
                        sceneStage = 13;
                    }
                    break;
                case 13:
                    gameState = 5;
                    sceneStage = 0;
                    splashImage = null;
                    resetGame();
                    releaseImages();
                    break;
                case 20:
                    {
                        setPaused(true);
                        releaseImagesKeepEdges();
                        readResource("/stara.d", -1);
                        readResource("/stara.p", -1);
                        setPaused(false);
                        sceneStage = 120;
                        break;
                    }
                case 21:
                    skipEvent = 11;
                    drawMessage(77);
                    if (inputEvent == skipEvent) {
                        sceneStage = 23;
                    } else {
                        sceneStage = 22;
                    }
                    inputEvent = 0;
                    skipEvent = -999;
                    break;
                case 22:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 23;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 23 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(78);
                        inputEvent = 0;
                        skipEvent = -999;
                        sceneStage = 23;
                    }
                    break;
                case 23:
                    gameState = 5;
                    sceneStage = 0;
                    splashImage = null;
                    resetGame();
                    releaseImages();
                    break;
                case 30:
                    {
                        setPaused(true);
                        releaseImagesKeepEdges();
                        byte[] shape = readResource("/stara.d", -1);
                        byte[] palette = readResource("/stara.p", -1);
                        sprites[16][7] = createScaledImage(palette, shape, false, false, shape[0] & 0xff, shape[1] & 0xff);
                        setPaused(false);
                        sceneStage = 130;
                        break;
                    }
                case 31:
                    skipEvent = 11;
                    drawMessage(79);
                    if (inputEvent == skipEvent) {
                        sceneStage = 33;
                    } else {
                        sceneStage = 32;
                    }
                    inputEvent = 0;
                    skipEvent = -999;
                    break;
                case 32:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 33;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 33 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(80);
                        inputEvent = 0;
                        skipEvent = -999;
                        sceneStage = 33;
                        splashImage = null;
                    }
                    break;
                case 33:
                    // After the last course, the closing art waits for key 10, 11 or 9, shows message
                    // 29 and returns to the menu through state 3.
                    setPaused(true);
                    splashImage = null;
                    splashImage = loadImage("/op.png", -1, 0, 0);
                    playSound(2);
                    setPaused(false);
                    inputEvent = 0;
                    sceneStage = 34;
                    break;
                case 34:
                    if (inputEvent != 10 && inputEvent != 11 && inputEvent != 9) {
                        break;
                    }
                    drawMessage(29);
                    sceneStage = 35;
                    break;
                case 35:
                    gameState = 3;
                    sceneStage = 0;
                    splashImage = null;
                    break;
                case 40:
                    {
                        setPaused(true);
                        releaseImagesKeepEdges();
                        byte[] shape = readResource("/stara.d", -1);
                        byte[] palette = readResource("/stara.p", -1);
                        sprites[16][7] = createScaledImage(palette, shape, false, false, shape[0] & 0xff, shape[1] & 0xff);
                        setPaused(false);
                        sceneStage = 140;
                        break;
                    }
                case 41:
                    if (inputEvent == 11) {
                        inputEvent = 0;
                        sceneStage = 43;
                    }
                    endingOffsetX += frameTime;
                    if (sceneStage != 43 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                        skipEvent = 11;
                        drawMessage(80);
                        sceneStage = 43;
                    }
                    break;
                case 43:
                    gameState = 3;
                    sceneStage = 0;
                    splashImage = null;
                    break;
                case 102:
                    setPaused(true);
                    splashImage = loadImage("/ip.png", -1, 0, 0);
                    setPaused(false);
                    endingOffsetX = 0;
                    endingOffsetY = 0;
                    sceneStage = 3;
                    break;
                case 110:
                    setPaused(true);
                    sprites[4][7] = loadImage("/ibi.png", -1, 0, 0);
                    setPaused(false);
                    sceneStage = 210;
                    break;
                case 120:
                    setPaused(true);
                    sprites[4][7] = loadImage("/ic.png", -1, 0, 0);
                    setPaused(false);
                    sceneStage = 220;
                    break;
                case 130:
                    setPaused(true);
                    sprites[4][7] = loadImage("/ib.png", -1, 0, 0);
                    setPaused(false);
                    sceneStage = 230;
                    break;
                case 140:
                    setPaused(true);
                    sprites[4][7] = loadImage("/ib.png", -1, 0, 0);
                    setPaused(false);
                    sceneStage = 240;
                    break;
                case 210:
                    setPaused(true);
                    splashImage = loadImage("/ip.png", -1, 0, 0);
                    setPaused(false);
                    endingOffsetX = 0;
                    endingOffsetY = 0;
                    sceneStage = 11;
                    playSound(8);
                    break;
                case 220:
                    setPaused(true);
                    splashImage = loadImage("/ip.png", -1, 0, 0);
                    setPaused(false);
                    endingOffsetX = 0;
                    endingOffsetY = 0;
                    sceneStage = 21;
                    playSound(8);
                    break;
                case 230:
                    setPaused(true);
                    splashImage = loadImage("/ip.png", -1, 0, 0);
                    setPaused(false);
                    endingOffsetX = 0;
                    endingOffsetY = 0;
                    sceneStage = 31;
                    playSound(8);
                    break;
                case 240:
                    setPaused(true);
                    splashImage = loadImage("/ip.png", -1, 0, 0);
                    setPaused(false);
                    endingOffsetX = 0;
                    endingOffsetY = 0;
                    sceneStage = 41;
                    break;
                default:
                    break;
                }
                break;
            case 11:
                if (!hasPendingSlide()) {
                    // An answer of 0 turns both music flags on; any other answer turns them off. The
                    // fade then leads to state 3.
                    if (showMenu(getString(14), null) == 0) {
                        musicEnabled = true;
                        musicEnabled2 = true;
                    } else {
                        musicEnabled = false;
                        musicEnabled2 = false;
                    }
                    startSlide(0);
                }
                slideStep(frameTime);
                if (getSlideTarget() == 0) {
                    setVolume(volumeLevel);
                    // This is the countdown state 2 spends before its menu opens.
                    countdown = 2250;
                    gameState = 3;
                    resetSlide();
                }
                break;
            case 13:
                countdown -= frameTime;
                // Each splash slide leaves after its countdown or on key 11, 10 or 9. The fade must
                // reach 0 before the next state starts.
                if (!hasPendingSlide() && (countdown <= 0 || inputEvent == 11 || inputEvent == 10 || inputEvent == 9)) {
                    inputEvent = 0;
                    startSlide(0);
                }
                slideStep(frameTime);
                if (getSlideTarget() == 0) {
                    gameState = 14;
                    splashImage = loadImage("/n.png", -1, 0, 0);
                    countdown = 1500;
                    resetSlide();
                }
                break;
            case 14:
                countdown -= frameTime;
                if (!hasPendingSlide() && (countdown <= 0 || inputEvent == 11 || inputEvent == 10 || inputEvent == 9)) {
                    inputEvent = 0;
                    startSlide(0);
                }
                slideStep(frameTime);
                if (getSlideTarget() == 0) {
                    countdown = 1500;
                    resetSlide();
                    gameState = 1;
                }
                break;
            case 16:
                countdown -= frameTime;
                if (!hasPendingSlide() && (countdown <= 0 || inputEvent == 11 || inputEvent == 10 || inputEvent == 9)) {
                    inputEvent = 0;
                    startSlide(0);
                }
                slideStep(frameTime);
                if (getSlideTarget() == 0) {
                    gameState = 13;
                    splashImage = loadImage("/t.png", -1, 0, 0);
                    countdown = 1500;
                    resetSlide();
                }
                break;
            default:
                break;
            }

            repaintNow();
            // sleep away the rest of the 50 ms frame, carrying over the oversleep
            long workEnd;
            int sleepTime;
            // The target frame is 50 ms, and sleepError carries the previous frame's sleep error. With 20
            // ms of work and sleepError 0, the wait is 30 ms; if that sleep took 34 ms, sleepError becomes -4 and
            // the same work next waits 26 ms. When the work alone filled the frame, the thread only
            // yields and the negative remainder is carried.
            if ((sleepTime = 50 - (int) ((workEnd = System.currentTimeMillis()) - timerBase) + sleepError) > 0) {
                waitFor(sleepTime);
            } else {
                Thread.yield();
            }
            long frameEnd;
            // frameTime is the whole frame, work plus sleep, measured from timerBase. Every timer and
            // movement step of the next frame scales with it.
            frameTime = (int) ((frameEnd = System.currentTimeMillis()) - timerBase);
            // Only the thread that still owns gameThread reacts to a stop request.
            if (stopRequested && Thread.currentThread() == gameThread) {
                showInterruption();
            }
            // sleepError is the planned sleep minus the measured sleep. It is taken from frameEnd, before
            // showInterruption, so time spent in showInterruption enters neither frameTime nor sleepError.
            sleepError = (int) (sleepTime - (frameEnd - workEnd));
            elapsedMillis += frameTime;
            elapsedTime += frameTime;
        }
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // A frame is drawn only once. The game loop has to clear frameDrawn before each new
        // picture, and repaints while it is set return without drawing. paintStarted lets the loop
        // see that painting has begun.
        if (frameDrawn) {
            return;
        }

        paintStarted = true;
        frameDrawn = true;

        // The draw helpers, such as drawScenery, read these statics, so they may only be called
        // from inside paint. Both are cleared again at the end.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        saveClip(g);

        // Overlay states draw over the state they interrupted
        int state = gameState;
        if (gameState == 4 || gameState == 12) {
            state = previousState;
        }

        switch (state) {
            case 1:
            case 6: {
                drawBackground();
                if (state == 6) {
                    drawLayout(screenWidth >> 1, 4, 0xff00ff, 9, getString(messageId), messageLines);
                }
                // The bar sits an eighth of the screen above the bottom, for example at 182 on a
                // 208 px screen.
                int barY = screenHeight - (screenHeight >> 3);
                if (texts != null) {
                    drawCharsLine(0, getString(0), 0, getString(0).length,
                            (screenWidth - 72) / 2 + 2, barY - 3 - getLineHeight(0));
                }

                // 25 segments of progressStep px are centred, and the newest one is white. With
                // progressStep 4 the bar is 100 px wide, inside a 103 by 6 outline starting 2 px
                // to its left.
                for (int i = 0; i < loadProgress; i++) {
                    if (i == loadProgress - 1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xddee55);
                    }
                    g.fillRect((screenWidth - 25 * progressStep >> 1) + i * progressStep, barY + 2, progressStep, 3);
                }
                g.setColor(0x000000);
                g.drawRect(screenWidth - 25 * progressStep - 4 >> 1, barY, 25 * progressStep + 3, 6);
                break;
            }

            case 2: {
                if (splashImage == null) {
                    drawBackground();
                    break;
                }
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }

            case 7:
            case 9: {
                drawScenery();
                renderHorizon();
                renderLayers();
                // Steering picks the sprite frame around a centre frame. Size 2 changes frame
                // every 512 units around frame 2, other sizes every 1024 units around frame 1. For
                // example, steering 1024 gives frame 0 for both, while steering -600 gives 3 for
                // size 2 but stays 1 otherwise.
                int frame;
                if (levelIndex == 2) {
                    if (steering >= 0) {
                        frame = 2 - (steering >> 9);
                    } else {
                        frame = 2 + (-steering >> 9);
                    }
                } else if (steering >= 0) {
                    frame = 1 - (steering >> 10);
                } else {
                    frame = 1 + (-steering >> 10);
                }
                // Frame 3 replaces the straight frame only for size 0 on the ground with keyState
                // 1. It shows only while bits 3-4 of animCounter are 1 or 2, which is half of
                // every 32-tick cycle.
                if (levelIndex == 0 && !jumping && attachedCar < 0 && keyState == 1
                        && frame == 1 && ((animCounter >> 3 & 3) == 1 || (animCounter >> 3 & 3) == 2)) {
                    playerSprite.draw(screenWidth >> 1, screenHeight - 4 - (playerHeights[levelIndex] >> 1), 3,
                            animCounter >> 3 & 1, true);
                } else {
                    playerSprite.draw(screenWidth >> 1, screenHeight - 4 - (playerHeights[levelIndex] >> 1), frame,
                            animCounter >> 3 & 1, true);
                }

                drawEffects();

                if (paletteIndex == 2 || paletteIndex == 1) {
                    drawParticles();
                }

                if (raceMode == 0) {
                    // hudSlide is in 1/16 px.
                    if (animTick < 200 && hudSlide > 0) {
                        hudSprite.draw(screenWidth - 62, screenHeight - (hudSlide >> 4), 0, 0, false);
                    } else if (timeOfDay >> 8 >= 90) {
                        hudSprite.draw(screenWidth - 62, screenHeight - (hudSlide >> 4), 0,
                                1 + (animTick >> 4 & 1), false);
                    }
                } else if (animTick < 200 && hudSlide > 0) {
                    hudSprite.draw(screenWidth - 72, screenHeight - (hudSlide >> 4) + 3, raceCountdown >> 10, 0, false);
                    hudSprite.draw(screenWidth - 54, screenHeight - (hudSlide >> 4) + 3, 4, 0, false);
                    hudSprite.draw(screenWidth - 36, screenHeight - (hudSlide >> 4) + 3, 5, 0, false);
                    hudSprite.draw(screenWidth - 18, screenHeight - (hudSlide >> 4) + 3, 6, 0, false);
                }

                // Hints blink, visible 6 ticks out of every 8. The arrow ends at the quarter mark
                // with key images beside it, and the right side mirrors this with a flipped arrow.
                if ((animTick & 7) < 6) {
                    if (bonusLeft || deliveryLeft) {
                        g.drawImage(arrowImage, screenWidth >> 2, screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
                        if (bonusLeft) {
                            g.drawImage(sprites[22][6], screenWidth >> 2, screenHeight >> 1,
                                    Graphics.LEFT | Graphics.VCENTER);
                        }
                        if (deliveryLeft && !bonusLeft) {
                            g.drawImage(sprites[23][6], screenWidth >> 2, screenHeight >> 1,
                                    Graphics.LEFT | Graphics.VCENTER);
                        } else if (deliveryLeft) {
                            g.drawImage(sprites[23][6], (screenWidth >> 2) + sprites[22][6].getWidth(), screenHeight >> 1,
                                    Graphics.LEFT | Graphics.VCENTER);
                        }
                    }
                    if (bonusRight || deliveryRight) {
                        directGraphics.drawImage(arrowImage, screenWidth - (screenWidth >> 2), screenHeight >> 1,
                                Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                        if (bonusRight) {
                            g.drawImage(sprites[22][6], screenWidth - (screenWidth >> 2), screenHeight >> 1,
                                    Graphics.RIGHT | Graphics.VCENTER);
                        }
                        if (deliveryRight && !bonusRight) {
                            g.drawImage(sprites[23][6], screenWidth - (screenWidth >> 2), screenHeight >> 1,
                                    Graphics.RIGHT | Graphics.VCENTER);
                        } else if (deliveryRight) {
                            g.drawImage(sprites[23][6], screenWidth - (screenWidth >> 2) - sprites[22][6].getWidth(),
                                    screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
                        }
                    }
                }

                drawStatusBar();

                if (messageTimer > 0) {
                    // A blinking message is hidden for one two-tick step out of four. The band is
                    // messageLines[7] + 5 px high and centred.
                    if (!messageBlink || (animTick >> 1 & 3) < 3) {
                        directGraphics.setARGBColor(0xcf0086aa);
                        g.fillRect(0, (screenHeight >> 1) - (messageLines[7] >> 1) - 3, screenWidth, messageLines[7] + 5);
                        directGraphics.setARGBColor(0xffffffff);
                        g.drawLine(0, (screenHeight >> 1) - (messageLines[7] >> 1) - 3, screenWidth,
                                (screenHeight >> 1) - (messageLines[7] >> 1) - 3);
                        g.drawLine(0, (screenHeight >> 1) + (messageLines[7] >> 1) + 2, screenWidth,
                                (screenHeight >> 1) + (messageLines[7] >> 1) + 2);
                        setFontColor(0, 0xfffddabe);
                        drawLayout(screenWidth >> 1, screenHeight >> 1, 0xff00ff, 41, getString(messageId),
                                messageLines);
                    }
                }

                if (hintTimer > 0 && (animTick >> 1 & 3) < 3) {
                    // Frame 0 shows only while hintTimer is exactly 1500.
                    noticeSprite.draw(screenWidth >> 1, screenHeight - 2 - 9, hintTimer == 1500 ? 0 : 1, 0, true);
                }

                // The captions slide up one pixel per 128 timer units until a full line height
                // shows, then hold. Over the last lineHeight << 7 units before 6000 they slide
                // back down. With a 12 px line they rise over 0-1536 and fall from 4464.
                if (introTimer < 6000) {
                    int y = introTimer >> 7;
                    int lineHeight = getLineHeight(0);
                    if (introTimer > 6000 - (lineHeight << 7)) {
                        y = 6000 - introTimer >> 7;
                    } else if (introTimer >> 7 > lineHeight) {
                        y = lineHeight;
                    }
                    drawCharsLine(0, getString(12), 0, getString(12).length,
                            screenWidth - 2 - measureCharsWidth(0, getString(11), 0, getString(11).length),
                            screenHeight - y);
                    drawCharsLine(0, getString(11), 0, getString(11).length, 2, screenHeight - y);
                }

                if (state == 9) {
                    drawPanel(panelPage, true);
                }
                break;
            }

            case 8: {
                drawBackground();
                drawPanel(0, false);
                drawCharsLine(0, getString(9), 0, getString(9).length, 2,
                        screenHeight - getLineHeight(0));
                break;
            }

            case 10: {
                drawBackground();
                int y = screenHeight >> 3;
                if (splashImage != null) {
                    int sy;
                    // The splash is centred vertically, then moved halfway up again. If that
                    // leaves less than 24 px below it, it rises another 24, but never above the
                    // top. With screenHeight 208 and a 100 px image this gives 54, then 27, leaving 81
                    // px free.
                    if ((sy = screenHeight - splashImage.getHeight() >> 1) > 0) {
                        sy >>= 1;
                    }
                    if (screenHeight - sy - splashImage.getHeight() < 24) {
                        sy -= 24;
                    }
                    if (sy < 0) {
                        sy = 0;
                    }
                    g.drawImage(splashImage, screenWidth >> 1, sy, Graphics.TOP | Graphics.HCENTER);
                    // Outro pictures are bottom-anchored on this y, so they stand just under the
                    // splash.
                    y = sy + (splashImage.getHeight() + 2);
                }
                switch (sceneStage) {
                    case 3:
                        g.drawImage(sprites[4][7], screenWidth - (endingOffsetX >> 4), y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (sprites[4][7] != null) {
                            g.drawImage(sprites[4][7], screenWidth - (endingOffsetX >> 4), y,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        g.drawImage(sprites[16][7], endingOffsetY >> 4, y, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 11:
                    case 21:
                    case 31:
                    case 41:
                        g.drawImage(sprites[16][7], 0, y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 12:
                    case 22:
                    case 32:
                    case 42:
                        g.drawImage(sprites[16][7], 0, y, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(sprites[4][7], screenWidth - (endingOffsetX >> 4), y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                // The text is left out under the confirm overlay and from outro stage 5 on.
                if (gameState != 12 && sceneStage < 5) {
                    drawCharsLine(0, getString(82), 0, getString(82).length,
                            screenWidth - 2 - measureCharsWidth(0, getString(82), 0, getString(82).length),
                            screenHeight - getLineHeight(0));
                }
                break;
            }

            case 11: {
                drawBackground();
                break;
            }

            case 13:
            case 14:
            case 16: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }

            case 15: {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-1);
                // This is a bold medium system font. setColor(-1) gives white because the top byte
                // is ignored.
                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(f);
                char[] text = getString(83);
                g.drawChars(text, 0, text.length, screenWidth - f.charsWidth(text, 0, text.length) >> 1,
                        screenHeight - f.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }

            default:
                break;
        }

        // Overlays are painted last, on top of the interrupted state's picture.
        if (gameState == 4) {
            drawMenuOverlay();
        }

        if (gameState == 12) {
            drawTextOverlay();
        }

        if (overlayVisible) {
            g.drawImage(overlayImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics = null;
        directGraphics = null;
    }

    public static final void initRoadBuffers() {
        segmentTypes = new int[3];
        segmentCurves = new int[3];
        // There is one entry per scan line plus extraRows. screenHeight and extraRows must be set
        // first, and this must run before resetScroll, which writes segmentTypes and rowDistance.
        rowDistance = new int[screenHeight + extraRows];
        rowCenterX = new int[screenHeight + extraRows];
        rowScale = new int[screenHeight + extraRows];
    }

    public static final void resetScroll() {
        // Positions here are in 1/256 px, so screenWidth << 7 is the screen centre; a 176 px screen
        // gives 88 << 8.
        roadCenterX = screenWidth << 7;
        playerX = roadCenterX + 256 * 70;
        // The camera starts 70 px right of the road centre, so the slope begins at (-70 << 8) >> 6
        // = -280.
        curveFactor = roadCenterX - playerX >> 6;
        playerDistance = 0;
        spawnCounter = 0;
        scrollY = screenHeight << 8;
        // This equals screenHeight - 78, so a 208 px screen rests the horizon at row 130.
        horizonBase = 130 - (208 - screenHeight);
        horizonRow = horizonBase;
        panoramaX = 0;
        horizonPos = horizonRow << 8;
        segmentTypes[1] = 0;
        segmentTypes[2] = 0;
        segmentCount = 0;
        for (int i = 0; i < screenHeight; i++) {
            rowDistance[i] = 0;
        }
        advanceTrack();
    }

    public static final void updateScroll() {
        // segmentTypes[1] values 3, 5 and 7 increase horizonPos, moving the horizon down the screen,
        // and 4, 6 and 8 decrease it. The step is the low four bits of segmentCurves[0] scaled by
        // frameDistance.
        if (segmentTypes[1] != 3 && segmentTypes[1] != 5 && segmentTypes[1] != 7) {
            if (segmentTypes[1] == 4 || segmentTypes[1] == 6 || segmentTypes[1] == 8) {
                horizonPos -= (segmentCurves[0] & 0xf) * 100 * frameDistance >> 8;
            }
        } else {
            horizonPos += (segmentCurves[0] & 0xf) * 100 * frameDistance >> 8;
        }
        // Values 1, 5 and 6 and values 2, 7 and 8 turn opposite ways. Per unit of segmentCurves[0]
        // >> 8, the camera moves 600 and the panorama 400, so the backdrop lags the road.
        // panoramaVelocity keeps its last value on straights.
        if (segmentTypes[0] != 1 && segmentTypes[0] != 5 && segmentTypes[0] != 6) {
            if (segmentTypes[0] == 2 || segmentTypes[0] == 7 || segmentTypes[0] == 8) {
                playerX += (segmentCurves[0] >> 8) * 600 * frameDistance >> 8;
                panoramaX -= (segmentCurves[0] >> 8) * 400 * frameDistance >> 8;
                panoramaVelocity = -((segmentCurves[0] >> 8) * 400 * frameDistance) >> 8;
            }
        } else {
            playerX -= (segmentCurves[0] >> 8) * 600 * frameDistance >> 8;
            panoramaX += (segmentCurves[0] >> 8) * 400 * frameDistance >> 8;
            panoramaVelocity = (segmentCurves[0] >> 8) * 400 * frameDistance >> 8;
        }
        // Without a vertical curve the horizon drifts back to its resting height
        if (segmentTypes[0] != 3 && segmentTypes[0] != 4 && segmentTypes[0] != 6 && segmentTypes[0] != 8
                && segmentTypes[0] != 5 && segmentTypes[0] != 7) {
            // Each step is clamped so the horizon lands exactly on horizonRow instead of
            // overshooting.
            if (horizonPos >> 8 > horizonRow) {
                horizonPos -= frameDistance << 1;
                if (horizonPos >> 8 < horizonRow) {
                    horizonPos = horizonRow << 8;
                }
            } else if (horizonPos >> 8 < horizonRow) {
                horizonPos += frameDistance << 1;
                if (horizonPos >> 8 > horizonRow) {
                    horizonPos = horizonRow << 8;
                }
            }
        }
        // Loops are used so that a step longer than a whole panorama still wraps into
        // 0..panoramaWidth << 8.
        while (panoramaX > panoramaWidth << 8) {
            panoramaX -= panoramaWidth << 8;
        }
        while (panoramaX < 0) {
            panoramaX += panoramaWidth << 8;
        }
        stallCounter += frameDistance << 8;
        if (stallCounter > 0) {
            stallCounter = 0;
        }
        // stallCounter gathers frameDistance << 8 every tick but is clamped at zero, so only negative
        // frameDistance drives it down. Below -20 << 13 (-163840) the car is stopped and the counter is
        // pinned at exactly -163840. That value still sits on the threshold, so one more tick of
        // negative frameDistance stops it again.
        if (stallCounter >> 13 < -20) {
            playerSpeed = 0;
            frameDistance = 0;
            stallCounter = -163840;
        } else {
            // Negative throttle cancels steering.
            if (playerSpeed < 0) {
                steering = 0;
            }
            playerDistance += frameDistance << 8;
            spawnCounter += frameDistance << 8;
            // In race modes the pending section takes over only once distance passes 320 << 13.
            if (raceMode != 0 && trackSection != trackLength && playerDistance >> 13 > 320) {
                trackSection = trackLength;
            }
        }
        scrollY += frameDistance << 3;
        // When the scroll reaches the screen bottom it restarts at the horizon, and item positions
        // are reset.
        if (scrollY >= screenHeight << 8) {
            scrollY = horizonRow << 8;
            advanceTrack();
        }
    }

    public static final void drawScenery() {
        Graphics g = graphics;
        // skylineY lies 32 px above the midpoint of the current and resting horizon. The sky
        // colour fills above skylineY - 104, and the horizon colour fills from there down to
        // groundY.
        int skylineY = ((horizonPos >> 8) + horizonBase >> 1) - 32;
        int groundY = (horizonPos >> 8) + 16;

        g.setColor(skyColors[paletteIndex]);
        g.fillRect(0, 0, screenWidth, skylineY - 104);
        g.setColor(horizonColors[paletteIndex]);
        g.fillRect(0, skylineY - 104, screenWidth, groundY - skylineY + 104);
        // Adding animTick makes the skyline drift even at rest. The mask wraps the x position,
        // and the copy one panoramaWidth to the left fills the gap. A third copy is needed only
        // when the screen is wider than the panorama.
        g.drawImage(skylineImage, (panoramaX >> 8) + animTick & panoramaMask, skylineY,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(skylineImage, ((panoramaX >> 8) + animTick & panoramaMask) - panoramaWidth, skylineY,
                Graphics.BOTTOM | Graphics.LEFT);
        if (screenWidth > panoramaWidth) {
            g.drawImage(skylineImage, ((panoramaX >> 8) + animTick & panoramaMask) + panoramaWidth, skylineY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(groundColors[paletteIndex]);
        g.fillRect(0, groundY, screenWidth, 200);
        // The ground layer is not masked; updateScroll keeps panoramaX within one panorama width.
        g.drawImage(groundImage, panoramaX >> 8, groundY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(groundImage, (panoramaX >> 8) - panoramaWidth, groundY, Graphics.BOTTOM | Graphics.LEFT);
        if (screenWidth > panoramaWidth) {
            g.drawImage(groundImage, (panoramaX >> 8) + panoramaWidth, groundY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // Draws the road scanlines from the bottom of the screen upwards and
    // stores the projection of every row for later sprite placement.
    public static final void renderHorizon() {
        // cameraX and the road half-widths are 8.8 fixed point and become pixels with >> 8. scale
        // starts at 35840, and the horizon is where it drops to 4096.
        Graphics gfx = graphics;
        int row = screenHeight - 1 + extraRows,
            stage = 0,
            scrollAcc = playerDistance,
            scale = 35840,
            cameraX = playerX,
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
            if (segmentTypes[stage] == 1 || segmentTypes[stage] == 5 || segmentTypes[stage] == 6)
                drift -= segmentCurves[stage] >> 8;
            if (segmentTypes[stage] == 2 || segmentTypes[stage] == 7 || segmentTypes[stage] == 8)
                drift += segmentCurves[stage] >> 8;
            if ((segmentTypes[stage] == 3 || segmentTypes[stage] == 5 || segmentTypes[stage] == 7) && slope > 179)
                slope -= segmentCurves[stage] & 15;
            if ((segmentTypes[stage] == 4 || segmentTypes[stage] == 6 || segmentTypes[stage] == 8) && slope < 768)
                slope += segmentCurves[stage] & 15;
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
                // and scroll as playerDistance advances.
                if (((scrollAcc >> 8) & 255) > 127) {
                    int halfRoadWidth = (scale * roadHalfWidths[levelIndex]) >> 8;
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
                    // While raceMode is set, rows whose distance >> 13 lies in
                    // trackSection..trackSection+8 get the lighter road colour.
                    if ((raceMode == 0) || ((scrollAcc >> 13) < trackSection || (scrollAcc >> 13) > (trackSection + 8))) {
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
                    // kerbEdges sets the outer edge of the border strip beside each road edge. A
                    // strip is drawn only on a side whose road edge is on screen.
                    int kerbX = (scale * kerbEdges[levelIndex]) >> 8;
                    if (((cameraX - halfRoadWidth) >> 8) >= 0)
                        gfx.drawLine((cameraX - kerbX) >> 8, row, (cameraX - halfRoadWidth) >> 8, row);
                    if (((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine((cameraX + kerbX) >> 8, row, (cameraX + halfRoadWidth) >> 8, row);
                    if (levelIndex == 2) {
                        int track = (scale << 3) >> 8;
                        gfx.drawLine((cameraX - track) >> 8, row, (cameraX + track) >> 8, row);
                    }
                } else {
                    int halfRoadWidth = (scale * roadHalfWidths[levelIndex]) >> 8;
                    setColorClamped(gfx,
                            ((98 * baseY + colorTable[paletteIndex][0] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((198 * baseY + colorTable[paletteIndex][1] * (256 - baseY)) >> 8) + (slope >> 4),
                            ((112 * baseY + colorTable[paletteIndex][2] * (256 - baseY)) >> 8) + (slope >> 4));
                    if (((cameraX - halfRoadWidth) >> 8) >= 0 || ((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine(0, row, screenWidth, row);
                    if ((raceMode == 0) || ((scrollAcc >> 13) < trackSection || (scrollAcc >> 13) > (trackSection + 8))) {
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
                    int kerbX = (scale * kerbEdges[levelIndex]) >> 8;
                    if (((cameraX - halfRoadWidth) >> 8) >= 0)
                        gfx.drawLine((cameraX - kerbX) >> 8, row, (cameraX - halfRoadWidth) >> 8, row);
                    if (((cameraX + halfRoadWidth) >> 8) < screenWidth)
                        gfx.drawLine((cameraX + kerbX) >> 8, row, (cameraX + halfRoadWidth) >> 8, row);
                    if (levelIndex == 1 || levelIndex == 2) {
                        int trackNear = (scale << 3) >> 8;
                        gfx.drawLine((cameraX - trackNear) >> 8, row, (cameraX + trackNear) >> 8, row);
                    }
                    // levelIndex 2 also gets two lines each side, between 145/256 and 161/256 of
                    // scale.
                    if (levelIndex == 2) {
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
            rowDistance[row] = scrollAcc;
            rowCenterX[row] = cameraX;
            rowScale[row] = scale;
            row--;
            // If row passes 0 first, horizonRow becomes -1, and neither the extra rows nor the end
            // marker are written.
            if (row < 0) {
                break;
            }
        }
        horizonRow = row;
        int i = 0;
        // Up to extraRows more rows above the horizon continue the same curve without drawing. Row
        // 0 is never written by this loop.
        while (i < extraRows && row > 0) {
            scale -= slope << 1;
            cameraX += drift + ((curveFactor * slope) >> 8);
            velocity += slope;
            scrollAcc += (velocity * velocity) >> 14;
            rowDistance[row] = scrollAcc;
            rowCenterX[row] = cameraX;
            rowScale[row] = scale;
            row--;
            i++;
        }
        // The marker is written only when row - 1 is a valid index.
        if (row >= 1) {
            // marks the end of the projected rows
            rowDistance[row - 1] = -1;
            rowCenterX[row - 1] = cameraX;
            rowScale[row - 1] = scale;
        }
    }

    /**
     * Slides a three-band window: band 1 moves to 0, band 2 moves to 1, and a new band 2 is chosen
     * by the rules for the new band 1. A new band never reverses a drift or slope direction that
     * band 1 has. Type 0 may follow or precede any type.
     */
    public static final void advanceTrack() {
        segmentTypes[0] = segmentTypes[1];
        segmentCurves[0] = segmentCurves[1];
        segmentTypes[1] = segmentTypes[2];
        segmentCurves[1] = segmentCurves[2];
        // Outside bonus mode, segmentCount parity alternates between the two nextRandom ranges for
        // depthStep.
        segmentCount++;
        int depthStep, extraStep, turnStep;
        if (raceMode != 0) {
            // depthStep is a whole step shifted into the high byte. renderHorizon reads it back
            // with >> 8.
            depthStep = (1 + nextRandom(6)) << 8;
        } else {
            if ((segmentCount & 1) == 0)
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
        switch (segmentTypes[1]) {
            default:
                return;

            case 0:
                // Choosing type 0 leaves segmentCurves[2] unchanged, which is harmless because
                // renderHorizon reads no param for type 0.
                switch (nextRandom(9)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 1;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 2;
                        segmentCurves[2] = depthStep;
                        break;

                    case 3:
                        segmentTypes[2] = 3;
                        segmentCurves[2] = extraStep;
                        break;

                    case 4:
                        segmentTypes[2] = 4;
                        segmentCurves[2] = extraStep;
                        break;

                    case 5:
                        segmentTypes[2] = 5;
                        segmentCurves[2] = turnStep;
                        break;

                    case 6:
                        segmentTypes[2] = 6;
                        segmentCurves[2] = turnStep;
                        break;

                    case 7:
                        segmentTypes[2] = 7;
                        segmentCurves[2] = turnStep;
                        break;

                    case 8:
                        segmentTypes[2] = 8;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 1:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 1;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 3;
                        segmentCurves[2] = extraStep;
                        break;

                    case 3:
                        segmentTypes[2] = 4;
                        segmentCurves[2] = extraStep;
                        break;

                    case 4:
                        segmentTypes[2] = 5;
                        segmentCurves[2] = turnStep;
                        break;

                    case 5:
                        segmentTypes[2] = 6;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 2:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 2;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 3;
                        segmentCurves[2] = extraStep;
                        break;

                    case 3:
                        segmentTypes[2] = 4;
                        segmentCurves[2] = extraStep;
                        break;

                    case 4:
                        segmentTypes[2] = 7;
                        segmentCurves[2] = turnStep;
                        break;

                    case 5:
                        segmentTypes[2] = 8;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 3:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 1;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 2;
                        segmentCurves[2] = depthStep;
                        break;

                    case 3:
                        segmentTypes[2] = 3;
                        segmentCurves[2] = extraStep;
                        break;

                    case 4:
                        segmentTypes[2] = 5;
                        segmentCurves[2] = turnStep;
                        break;

                    case 5:
                        segmentTypes[2] = 7;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 4:
                switch (nextRandom(6)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 1;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 2;
                        segmentCurves[2] = depthStep;
                        break;

                    case 3:
                        segmentTypes[2] = 4;
                        segmentCurves[2] = extraStep;
                        break;

                    case 4:
                        segmentTypes[2] = 6;
                        segmentCurves[2] = turnStep;
                        break;

                    case 5:
                        segmentTypes[2] = 8;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 5:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 1;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 3;
                        segmentCurves[2] = extraStep;
                        break;

                    case 3:
                        segmentTypes[2] = 5;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 6:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 1;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 4;
                        segmentCurves[2] = extraStep;
                        break;

                    case 3:
                        segmentTypes[2] = 6;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 7:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 2;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 3;
                        segmentCurves[2] = extraStep;
                        break;

                    case 3:
                        segmentTypes[2] = 7;
                        segmentCurves[2] = turnStep;
                        break;
                }
                break;

            case 8:
                switch (nextRandom(4)) {
                    default:
                        break;

                    case 0:
                        segmentTypes[2] = 0;
                        break;

                    case 1:
                        segmentTypes[2] = 2;
                        segmentCurves[2] = depthStep;
                        break;

                    case 2:
                        segmentTypes[2] = 4;
                        segmentCurves[2] = extraStep;
                        break;

                    case 3:
                        segmentTypes[2] = 8;
                        segmentCurves[2] = turnStep;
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
        carX = new int[8];
        carFrame = new int[8];
        carMissionId = new int[8];
        carPos = new int[8];
        carPrevPos = new int[8];
        carType = new int[8];
        carSpeed = new int[8];
        carCruiseSpeed = new int[8];
        carNoRespawn = new int[8];
        carActive = new boolean[8];
        pendingX = new int[4];
        pendingDistance = new int[4];
        pendingId = new int[4];
        pendingType = new int[4];
        pendingActive = new boolean[4];
        objectX = new int[32];
        objectDeliveryId = new int[32];
        objectDistance = new int[32];
        objectSprite = new int[32];
        objectBonus = new int[32];
        objectActive = new boolean[32];
    }

    /**
     * objectHead equal to objectTail means the ring is empty. nextId restarts at 1, so ids given
     * out are positive, while -1 in slotIds marks a free slot.
     */
    public static final void resetQueues() {
        objectHead = 0;
        objectTail = 0;
        objectCount = 0;
        for (int i = 0; i < 32; i++)
            objectActive[i] = false;
        for (int i = 0; i < 4; i++)
            pendingActive[i] = false;
        for (int i = 0; i < 8; i++)
            carActive[i] = false;
        bonusLeft = false;
        bonusRight = false;
        deliveryLeft = false;
        deliveryRight = false;
        nextId = 1;
    }

    // Appends an entry to the 32-slot ring buffer unless it is full.
    public static final void enqueueObject(int distance, int x, int sprite, int bonus, int deliveryId) {
        // + binds tighter than &, so this tests (objectTail + 1) & 31 against objectHead. One entry
        // stays unused to tell full from empty, so the ring holds at most 31 items. Calls made
        // while it is full are dropped without notice.
        if (objectHead != (objectTail + 1 & 31)) {
            objectActive[objectTail] = true;
            objectX[objectTail] = x;
            objectSprite[objectTail] = sprite;
            objectDistance[objectTail] = distance;
            objectBonus[objectTail] = bonus;
            objectDeliveryId[objectTail] = deliveryId;
            objectTail++;

            if (objectTail == 32) {
                objectTail = 0;
            }
            objectCount++;
        }
    }

    /**
     * The first argument is stored in 8.8 as both the current and the starting distance. This
     * returns false only when all 8 slots are active.
     */
    public static final boolean spawnCar(int distance, int lane, int type, int cruiseSpeed, int noRespawn, int missionId) {
        int slot = 0;

        // The scan stops at 7 without testing slot 7; the check below covers that last slot.
        for (slot = 0; carActive[slot] && slot < 7; slot++)
            ;

        if (!carActive[slot]) {
            carActive[slot] = true;
            carFrame[slot] = -1;

            // For types 12 to 14, a missionId other than -1 fixes carType at 12. In bonus mode, speed
            // starts at half of cruiseSpeed and aims for cruiseSpeed.
            if (type >= 12 && type < 15) {
                if (missionId != -1) {
                    carType[slot] = 12;
                } else {
                    carType[slot] = 12 + nextRandom(3);
                }
                if (raceMode == 0) {
                    carSpeed[slot] = carCruiseSpeed[slot] = trafficSpeeds[0] + nextRandom(15);
                } else {
                    carSpeed[slot] = cruiseSpeed >> 1;
                    carCruiseSpeed[slot] = cruiseSpeed;
                }

                carX[slot] = laneBounds[levelIndex][nextRandom(4)];
            } else if (type >= 4 && type < 8) {
                carType[slot] = 4 + nextRandom(4);

                // Outside bonus mode, when nextRandom(8) returns 0 the sprite instead gets 15 on
                // levelIndex 2, or 12 otherwise.
                if (raceMode == 0 && nextRandom(8) == 0)
                    carType[slot] = levelIndex == 2 ? 15 : 12;
                if (raceMode == 0) {
                    carSpeed[slot] = carCruiseSpeed[slot] = trafficSpeeds[levelIndex] + nextRandom(20);
                } else {
                    carSpeed[slot] = cruiseSpeed >> 1;
                    carCruiseSpeed[slot] = cruiseSpeed;
                }

                carX[slot] = laneBounds[levelIndex][nextRandom(2)];
            } else if (type >= 8 && type < 12) {
                carType[slot] = 8 + nextRandom(4);
                carSpeed[slot] = carCruiseSpeed[slot] = oncomingSpeeds[levelIndex] - nextRandom(15);
                carX[slot] = laneBounds[levelIndex][2 + nextRandom(2)];
            } else {
                // Any other type is used as given: carType becomes the type, speed comes from cruiseSpeed,
                // and carX from lane.
                carType[slot] = type;
                carSpeed[slot] = carCruiseSpeed[slot] = cruiseSpeed;
                carX[slot] = lane;
            }

            carPos[slot] = distance << 8;
            carPrevPos[slot] = distance << 8;
            carNoRespawn[slot] = noRespawn;
            carMissionId[slot] = missionId;
            return true;
        }

        return false;
    }

    /**
     * A slot counts as free when its id is -1 or its slotState entry is non-zero. This
     * returns false when no slot in slotCounts[levelIndex] qualifies.
     */
    public static final boolean spawnSlot(int lane, int sprite, int distance, int value, int kind) {
        int slot;
        for (slot = 0; slot < slotCounts[levelIndex] && slotIds[slot] != -1 && slotState[slot] == 0;
                slot++) {
        }

        if (slot == slotCounts[levelIndex])
            return false;
        else {
            // slotsPending counts the occupied live slots plus the one being added. It is
            // set before the coin path below can still return false.
            slotsPending = 1;
            for (int j = 0; j < slotCounts[levelIndex]; j++)
                if (slotIds[j] != -1 && slotState[j] == 0)
                    slotsPending++;

            switch (kind) {
                default:
                    int pendingSlot;
                    for (pendingSlot = 0; pendingActive[pendingSlot] && pendingSlot < 3; pendingSlot++)
                        ;
                    int i;
                    int maxEnd = 0;

                    // Sections 0 to 2 supply maxEnd, and a new section must start at least 240
                    // past it. For example, maxEnd 500 moves a distance of 600 to 740.
                    for (i = 0; i < 3; i++)
                        if (pendingActive[i] && maxEnd < pendingDistance[i])
                            maxEnd = pendingDistance[i];

                    if (maxEnd > distance - 240)
                        distance = maxEnd + 240;

                    // If every coin section is busy, this returns false and leaves the slot
                    // untouched.
                    if (!pendingActive[pendingSlot]) {
                        pendingActive[pendingSlot] = true;
                        slotIds[slot] = nextId;
                        slotValue[slot] = value;
                        slotState[slot] = 0;

                        if (kind == 1) {
                            slotIcon[slot] = 1;
                            slotText[slot] = 39;
                        } else {
                            slotIcon[slot] = 0;
                        }

                        pendingX[pendingSlot] = lane;
                        // pendingId keeps the same id as slotIds[slot], which links the section to its
                        // slot.
                        pendingId[pendingSlot] = nextId;

                        if (kind == 7) {
                            pendingType[pendingSlot] = 8 + nextRandom(4);
                            slotText[slot] = 45;
                        } else if (kind == 2) {
                            pendingType[pendingSlot] = 21;
                            slotText[slot] = 40;
                        } else if (kind == 6) {
                            pendingType[pendingSlot] = 21;
                            slotText[slot] = 44;
                        } else {
                            pendingType[pendingSlot] = sprite;
                        }

                        pendingDistance[pendingSlot] = distance;
                        nextId++;
                        return true;
                    }
                    return false;

                case 3:
                    // The switch body is one scope, so cases 4 and 5 reuse the type declared here.
                    // Each case assigns type before reading it.
                    int type;
                    slotText[slot] = 41;
                    type = 15;
                    slotIcon[slot] = 2;
                    // The result of spawnCar is not checked, so the slot is filled even if all
                    // 8 sprite slots were busy. Type 15 takes the general branch (carType 15, lane
                    // 1). Type 12 takes the grouped path, so its busy value is fixed at 12. Type 4
                    // takes the 4 to 7 branch.
                    spawnCar(distance, laneBounds[levelIndex][1], type, trafficSpeeds[levelIndex], 0, nextId);
                    slotIds[slot] = nextId;
                    slotValue[slot] = value;
                    slotState[slot] = 0;
                    nextId++;
                    return true;

                case 4:
                    slotText[slot] = 42;
                    type = 12;
                    slotIcon[slot] = 4;
                    spawnCar(distance, laneBounds[levelIndex][1], type, trafficSpeeds[levelIndex], 0, nextId);
                    slotIds[slot] = nextId;
                    slotValue[slot] = value;
                    slotState[slot] = 0;
                    nextId++;
                    return true;

                case 5:
                    slotText[slot] = 43;
                    type = 4;
                    slotIcon[slot] = 3;
                    spawnCar(distance, laneBounds[levelIndex][1], type, trafficSpeeds[levelIndex], 0, nextId);
                    slotIds[slot] = nextId;
                    slotValue[slot] = value;
                    slotState[slot] = 0;
                    nextId++;
                    return true;

            }
        }
    }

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
            if (raceMode == 0 && hintTimer < 1500 && playerSpeed >> 8 < maxSpeed[levelIndex] >> 2 && (objectDeliveryId[obj] != -1 || objectBonus[obj] != 0) && playerPos > objectDistance[obj] && (objectX[obj] >= 0 && playerX < roadCenterX - roadEdgeOffsets[levelIndex] || objectX[obj] < 0 && playerX > roadCenterX + roadEdgeOffsets[levelIndex])) {
                hintTimer = 1500;
            }
            // A stop needs the player steered past roadCenterX toward the object's side, below half of
            // maxSpeed, and within the 16 rows before the object.
            if (raceMode == 0 && (objectX[obj] >= 0 && playerX < roadCenterX - roadEdgeOffsets[levelIndex] || objectX[obj] < 0 && playerX > roadCenterX + roadEdgeOffsets[levelIndex]) && playerSpeed >> 8 < maxSpeed[levelIndex] >> 1 && playerPos <= objectDistance[obj] && playerPos > objectDistance[obj] - 16) {
                if (objectDeliveryId[obj] != -1) {
                    playerSpeed = 0;
                    frameDistance = 0;
                    hintTimer = 0;
                    playSound(0);
                    showMessage(21, false);
                    // Every slot with a matching id is paid and marked, so duplicate ids are each
                    // rewarded.
                    for (int slot = 0; slot < slotCounts[levelIndex]; ++slot) {
                        if (slotIds[slot] != objectDeliveryId[obj]) continue;
                        earnings += slotValue[slot];
                        setSlotState(slot, 2000);
                    }
                    // Clearing the id makes the delivery count once, and also stops the miss
                    // penalty when the object is passed.
                    objectDeliveryId[obj] = -1;
                } else if (objectBonus[obj] != 0) {
                    int pos;
                    playerSpeed = 0;
                    frameDistance = 0;
                    hintTimer = 0;
                    int amount;
                    int spacing;
                    // Example, difficulty 0, bonus 3 to 5, amount 8: spacing = 1 + 1 + 2 = 4, so
                    // the follow-up spawns 320 rows ahead.
                    if (objectBonus[obj] != 3 && objectBonus[obj] != 4 && objectBonus[obj] != 5) {
                        amount = 4 + levelIndex + nextRandom(6 + (levelIndex << 2));
                        spacing = 1 + amount;
                    } else {
                        amount = 6 + nextRandom(8);
                        spacing = 1 + (amount >> 3) + (2 - levelIndex);
                    }
                    int value;
                    // Example: amount 8 at difficulty 1 gives 16, lowered to rewardCaps[1] if that
                    // is smaller.
                    if ((value = amount * (levelIndex + 1)) > rewardCaps[levelIndex]) {
                        value = rewardCaps[levelIndex];
                    }
                    if (objectBonus[obj] != 9) {
                        // write the value into the placeholder of the bonus text
                        for (pos = 0; pos < texts[29 + objectBonus[obj]].length && texts[29 + objectBonus[obj]][pos] != delimiter; ++pos) {
                        }
                        // Digits go into the characters after the placeholder. 48 is '0', 46 '.',
                        // 32 a space.
                        if (pos < texts[29 + objectBonus[obj]].length - 2) {
                            // Right-aligned three digits, e.g. 75 gives " 75".
                            if (objectBonus[obj] == 8) {
                                value = racePrizes[raceCount];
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
                    if (showMenu(getString(29 + objectBonus[obj]), null) == 0) {
                        if (objectBonus[obj] == 8) {
                            nextRaceMode = 2;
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
                    for (int slot = 0; slot < slotCounts[levelIndex]; ++slot) {
                        if (slotIds[slot] != objectDeliveryId[obj]) continue;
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
        if (playerDistance >> 13 < trackLength && raceCountdown == 0) {
            racePosition = 1;
        }
        for (int k = 0; k < 8; ++k) {
            // After the race ends only types 8 to 11 keep moving. Rivals freeze where they are.
            if (!carActive[k] || raceMode != 0 && (carType[k] < 8 || carType[k] > 11) && raceCountdown != 0) continue;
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
            if (raceMode != 0 && (carType[k] < 8 || carType[k] > 11) && carRow > playerPos && playerDistance >> 13 < trackLength) {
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
            if (raceMode != 0 && (carType[k] < 8 || carType[k] > 11) && carRow >= trackLength) {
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
            if (relX + carWidth[levelIndex] > carX[k] && relX + (carWidth[levelIndex] >> 1) < carX[k] && playerPos + 6 > carRow && playerPos - 3 < carRow) {
                playerX += 0x100;
                carX[k] = carX[k] + 10;
                contact = true;
            }
            if (relX - carWidth[levelIndex] < carX[k] && relX - (carWidth[levelIndex] >> 1) > carX[k] && playerPos + 6 > carRow && playerPos - 3 < carRow) {
                playerX -= 256;
                carX[k] = carX[k] - 10;
                contact = true;
            }
            if (carMissionId[k] != -1 && !contact && playerPos + 6 > carRow && playerPos - 3 < carRow) {
                contact = true;
            }
            // Rear-end hit from behind: the car is put 8 rows ahead and both take the average
            // speed. playerSpeed is 8.8, carSpeed whole units.
            if (relX + carWidth[levelIndex] > carX[k] && relX - carWidth[levelIndex] < carX[k] && playerPos + 6 > carRow && playerPos - 24 < carRow && playerPos - 6 <= prevRow) {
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
            } else if (raceMode != 0 && relX + carWidth[levelIndex] > carX[k] && relX - carWidth[levelIndex] < carX[k] && carRow + 6 > playerPos && carRow - 24 < playerPos && prevRow + 6 <= playerPos) {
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
                if (carX[k] < laneBounds[levelIndex][0]) {
                    carX[k] = carX[k] + (timeElapsed >> 4);
                } else if (carX[k] > laneBounds[levelIndex][3]) {
                    carX[k] = carX[k] - (timeElapsed >> 4);
                }
            } else {
                // Traffic drifts to its own lane: oncoming cars (speed < 0) toward [2],
                // same-direction cars toward [1].
                if (carX[k] < laneBounds[levelIndex][0]) {
                    carX[k] = carX[k] + (timeElapsed >> 4);
                } else if (carSpeed[k] < 0 && carX[k] < laneBounds[levelIndex][2]) {
                    carX[k] = carX[k] + (timeElapsed >> 4);
                }
                if (carX[k] > laneBounds[levelIndex][3]) {
                    carX[k] = carX[k] - (timeElapsed >> 4);
                } else if (carSpeed[k] > 0 && carX[k] > laneBounds[levelIndex][1]) {
                    carX[k] = carX[k] - (timeElapsed >> 4);
                }
            }
            int other = 0;
            while (other < 8) {
                if (carActive[other] && k != other) {
                    int otherRow = carPos[other] >> 8;
                    // Overlapping cars separate: k goes 8 rows ahead of the other, with speeds set
                    // to the average −1 for k and +1 for the other.
                    if (carX[other] + carWidth[levelIndex] > carX[k] && carX[other] - carWidth[levelIndex] < carX[k] && otherRow + 6 > carRow && otherRow - 2 < carRow) {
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
                    spawnCar((playerDistance >> 13) + 640 + (nextRandom(5) << 4), 0, carType[k], 0, 0, -1);
                    continue;
                }
                if (carType[k] == 15) {
                    spawnCar((playerDistance >> 13) + 320 + (nextRandom(5) << 4), 0, 4, 0, 0, -1);
                    continue;
                }
                spawnCar((playerDistance >> 13) + 320 + (nextRandom(5) << 4), 0, carType[k], 0, 0, -1);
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
            for (int slot = 0; slot < slotCounts[levelIndex]; ++slot) {
                if (slotIds[slot] != carMissionId[k]) continue;
                setSlotState(slot, -2000);
            }
        }
        if (raceMode != 0) {
            // Single digit: '0' plus the position.
            texts[69][0] = (char) (48 + racePosition);
        }
        // Every 80 rows (80 << 13 = 655360) another batch is spawned 160 rows ahead.
        if (spawnCounter >> 13 >= 80 && stallCounter == 0) {
            spawnCounter -= 655360;
            spawnObjects((playerDistance - spawnCounter >> 13) + 160);
        }
    }

    /**
     * Fills five 16-row slots from distance to distance + 64. At most one pending or roadside stop
     * goes in per call, and sound plays once.
     */
    public static final void spawnObjects(int distance) {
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
                enqueueObject(distance + (slot << 4), pendingX[pick], pendingType[pick], 0, pendingId[pick]);
                pendingActive[pick] = false;
                if (soundPlayed == 0) {
                    playSound(7);
                }
                spawned = true;
                soundPlayed = 1;
                continue;
            }
            // Exact match needed, so the finish marker only appears when trackLength + 64 is on
            // the 16-row grid.
            if (raceMode == 0 && sceneStage != 0 && distance + (slot << 4) == trackLength + 64) {
                enqueueObject(distance + (slot << 4), -192, 16, 0, -1);
                continue;
            }
            // Roadside stops use only the last slot of every fourth batch, and only while a slot
            // is free and the time of day is under 90.
            if (!spawned && raceMode == 0 && sceneStage == 0 && slot == 4 && (distance / 80 & 3) == 3 && hasFreeSlot() && timeOfDay >> 8 < 90 && nextRandom(5) < 4) {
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
                        pick = levelIndex != 2 ? 4 : 3;
                        break;
                    }
                    case 3: {
                        pick = levelIndex != 2 ? 4 : 5;
                        break;
                    }
                    case 4: {
                        pick = levelIndex == 0 ? 4 : 2;
                        break;
                    }
                    case 5: {
                        pick = levelIndex == 0 ? 1 : 6;
                        break;
                    }
                    case 6: {
                        pick = levelIndex == 0 ? 1 : 7;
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
                if (nextRaceMode == 0 && cashBanked + cashCarried >= raceOfferCash[raceCount] && nextRandom(4) == 0) {
                    pick = 8;
                }
                // nextRandom(4) == 0 puts the stop on the right, otherwise it goes left.
                int dir = nextRandom(4) == 0 ? 1 : -1;
                enqueueObject(distance + (slot << 4), dir * roadsideOffsets[levelIndex], kind, pick, -1);
                // Bonus 6 adds a second sprite 128 further out: type 4 on the left, 8 on the
                // right.
                if (pick == 6) {
                    enqueueObject(distance + (slot << 4), dir * roadsideOffsets[levelIndex] + (dir < 0 ? -128 : 128), dir < 0 ? 4 : 8, 0, -1);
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
                enqueueObject(distance + (slot << 4), -1 * roadsideOffsets[levelIndex] - (kind == 0 ? 0 : 51 + nextRandom(51)), kind, 0, -1);
            }
            roll = nextRandom(4);
            int rightKind = (curveType == 1 || curveType == 6 || curveType == 5) && segmentCurves[2] >> 8 > 3 ? 1 : (roll == 0 ? 3 : (roll == 1 ? 2 : -1));
            if (rightKind == -1) continue;
            enqueueObject(distance + (slot << 4), 1 * roadsideOffsets[levelIndex] + (rightKind == 1 ? 0 : 51 + nextRandom(51)), rightKind, 0, -1);
        }
    }

    /**
     * Draws screen rows from above the horizon downward. Each row owns the distance band from dist
     * up to but not including prevDist, so nearer items are painted over farther ones.
     */
    public static final void renderLayers() {
        int row;
        int remaining = objectCount;
        int firstRow = horizonRow - extraRows + 1;
        // Row 0 is never used, since each row reads the row above it.
        if (firstRow <= 0) {
            firstRow = 1;
        }
        for (row = firstRow; row < screenHeight + extraRows; ++row) {
            int dist = rowDistance[row] >> 13;
            int prevDist = rowDistance[row - 1] >> 13;
            int frac = dist & 0xF;
            int prevFrac = prevDist & 0xF;
            // Rows at or above the horizon all draw at horizonRow + 1.
            int y = row <= horizonRow ? horizonRow + 1 : row;
            int limit = 0;
            // A wrap in the low 4 bits, or frac 0, means this row crossed a multiple of 16. Only
            // then can grid-placed objects fall in it.
            if (frac > prevFrac) {
                limit = 0x10;
            }
            if (frac <= limit && prevFrac > 0) {
                int scale = rowScale[row] >> 8;
                int centerX = rowCenterX[row] >> 8;
                for (int n = 0; n < remaining; ++n) {
                    int obj = objectHead + n & 0x1F;
                    if (!objectActive[obj] || dist > objectDistance[obj] || prevDist <= objectDistance[obj]) continue;
                    drawObject(obj, centerX + (scale * objectX[obj] >> 8), y, scale);
                    --remaining;
                }
            }
            for (int car = 0; car < 8; ++car) {
                int carRow = carPos[car] >> 8;
                if (!carActive[car] || dist > carRow || prevDist <= carRow) continue;
                // rowScale >> 16 matches the object path, which shifts (rowScale >> 8) * x right
                // by 8.
                drawCar(car, (rowCenterX[row] >> 8) + (rowScale[row] * carX[car] >> 16), y, rowScale[row] >> 8);
            }
        }
    }

    /**
     * Left-side objects are anchored BOTTOM|RIGHT and right-side ones BOTTOM|LEFT. Each
     * is skipped when it lies fully off screen.
     */
    public static final void drawObject(int index, int x, int y, int scale) {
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
                    // Sprite 1 is sprite 0 drawn mirrored.
                    directGraphics.drawImage(sprites[0][frame], x, y, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    graphics.drawImage(sprites[objectSprite[index]][frame], x, y, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (objectDeliveryId[index] != -1) {
                    // The marker sits on the sprite's top edge, scale/8 further out. Symbol 23
                    // marks a delivery and 22 a bonus.
                    drawMarker(x - (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 23, frame);
                } else if (objectBonus[index] != 0) {
                    drawMarker(x - (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 22, frame);
                }
            }
        } else if (x < screenWidth) {
            if (objectSprite[index] == 1) {
                directGraphics.drawImage(sprites[0][frame], x, y, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                graphics.drawImage(sprites[objectSprite[index]][frame], x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (objectDeliveryId[index] != -1) {
                drawMarker(x + (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 23, frame);
            } else if (objectBonus[index] != 0) {
                drawMarker(x + (scale >> 3), y - spriteHeights[objectSprite[index]][frame], 22, frame);
            }
        }
    }

    /**
     * Draws car {@code car} at the given position, choosing its
     * frame from the depth and remembering the frame used.
     */
    public static final void drawCar(int car, int x, int y, int scale) {
        int frame = frameForScale(scale, carFrame[car]);
        // Types 12-14 are drawn mirrored on alternate animation phases
        if ((animTick >> 2 & 1) == 0 && carType[car] >= 12 && carType[car] <= 14) {
            // The phase flips every 4 ticks of animTick.
            directGraphics.drawImage(sprites[carType[car]][frame], x, y, Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            graphics.drawImage(sprites[carType[car]][frame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The stored frame is the reference for the hysteresis on the next call for this object.
        carFrame[car] = frame;
        if (carMissionId[car] != -1) {
            // The attachment comes from image set 23 and stands on top of the object, at the
            // height of the frame just drawn.
            drawMarker(x, y - spriteHeights[carType[car]][frame], 23, frame);
        }
    }

    /**
     * Draws frame {@code frame} of image set {@code set} at the given position.
     */
    public static final void drawMarker(int x, int y, int set, int frame) {
        graphics.drawImage(sprites[set][frame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Picks the frame (0-8) for a depth value, with a small hysteresis against
     * the previously used frame.
     */
    public static final int frameForScale(int scale, int previousFrame) {
        // Maps depth to a frame in steps of 12.8. Depth 16 gives frame 1. Depth 144 gives 11,
        // which is clamped to 8. Depth 0 gives -1 (the shift rounds down), which is clamped to 0.
        int frame = ((scale - 16) * 10 >> 7) + 1;
        if (frame > 8) {
            frame = 8;
        }
        if (frame < 0) {
            frame = 0;
        }
        // A previous frame of -1 means none is recorded yet, so the plain result is used.
        if ((frame == previousFrame) || (previousFrame == -1)) {
            return frame;
        } else if (frame < previousFrame) {
            // A lower frame is judged at depth + 3 and a higher one at depth - 3, so a depth
            // wobbling on a boundary does not make the frame flicker.
            int nearFrame = ((scale + (3) - 16) * 10 >> 7) + 1;
            if (nearFrame > 8) {
                nearFrame = 8;
            }
            if (nearFrame < 0) {
                nearFrame = 0;
            }
            return nearFrame;
        } else {
            int farFrame = ((scale - (3) - 16) * 10 >> 7) + 1;
            if (farFrame > 8) {
                farFrame = 8;
            }
            if (farFrame < 0) {
                farFrame = 0;
            }
            return farFrame;
        }
    }

    /**
     * Loads all sound entries of the archive into the sounds table.
     */
    public static final void loadSounds() {
        // The archive stays open while every entry is read and is closed once at the end.
        openArchive("/sfx.bin");
        soundData = new byte[countEntries("/sfx.bin")][];
        for (int i = 0; i < soundData.length; i++) {
            soundData[i] = readResource("/sfx.bin", i);
        }
        closeArchive();
    }

    /**
     * Tiles the background image over the whole screen.
     */
    public static final void drawBackground() {
        Graphics g = graphics;
        for (int x = 0; x < screenWidth; x += backgroundTileW) {
            for (int y = 0; y < screenHeight; y += backgroundTileH) {
                // Tiles are anchored top-left. Tiles reaching past the right or bottom edge are
                // cut off by the screen.
                g.drawImage(backgroundTile, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Builds and lays out the score panel text, optionally with the level
     * details, and switches to the given menu state.
     */
    public static final void buildScoreText(int state, boolean withDetails) {
        StringBuffer sb;
        (sb = new StringBuffer()).append(getString(47));

        sb.append(' ');
        sb.append(delimiter);
        sb.append(cashBanked);
        sb.append('\\'); // line break

        sb.append(getString(48));
        sb.append(' ');
        sb.append(delimiter);
        sb.append(cashCarried);

        // Dropping the old array before building the new one lets it be reclaimed if the
        // allocation needs the memory.
        summaryText = null;
        summaryText = sb.toString().toCharArray();

        summaryLayout = wrapText(
                summaryText,
                (char) 0,
                screenWidth - 14,
                1000,
                0,
                2,
                true);

        if (withDetails) {
            sb = new StringBuffer();
            sb.append(getString(49));
            sb.append(' ');
            sb.append(day);
            sb.append('\\'); // line break
            sb.append(getString(46));
            sb.append(' ');
            sb.append(delimiter);
            sb.append(levelGoals[levelIndex]);
            sb.append(' ');
            // Level names are the strings from 50 onward, one per levelIndex.
            sb.append(getString(50 + levelIndex));

            detailText = null;
            detailText = sb.toString().toCharArray();

            detailLayout = wrapText(
                    detailText,
                    (char) 0,
                    screenWidth - 14,
                    1000,
                    0,
                    2,
                    true);
        }
        // Forces the slot hint to be laid out again for the new menu.
        hintLayout = null;
        gameState = state;
    }

    /**
     * Renders the panel: page 0 shows the score text, page 1 the slot list.
     */
    public static final void drawPanel(int page, boolean showArrows) {
        // One text line plus one pixel of spacing.
        int lineHeight = getLineHeight(0) + 1;

        // Calculate margins based on screen width
        int margin = screenWidth >> 5;
        // The margin is screenWidth / 32 but never below 5.
        if (margin < 5) {
            margin = 5;
        }
        // The first entry of a layout is used as its line count. detailLayout must already exist
        // from an earlier buildScoreText call with details, even when page 1 is drawn.
        int panelHeight = lineHeight * (summaryLayout[0] + detailLayout[0]);
        // The panel grows to fit the 19-pixel slot rows when they need more room than the text.
        if (((slotCounts[levelIndex] * 19 + (lineHeight * 2)) > panelHeight)) {
            panelHeight = (slotCounts[levelIndex] * 19 + (lineHeight));
        }
        // position the bar.
        int panelY = (screenHeight - ((lineHeight * (summaryLayout[0] + detailLayout[0])) + 6)) >> 1;
        Graphics g = graphics;
        directGraphics.setARGBColor(0xCF0086AA); // semi-transparent panel
        g.fillRect(0, panelY - 1, screenWidth, panelHeight + 7 + 5);
        directGraphics.setARGBColor(0xFFFFFFFF);
        g.drawLine(0, panelY - 2, screenWidth, panelY - 2);
        g.drawLine(0, panelY + panelHeight + 6 + 5, screenWidth, panelY + panelHeight + 6 + 5);
        if (showArrows) {
            // Each arrow is lit in three of every four 128-step periods of elapsedTime. The arrow of
            // the page being shown stays lit.
            if (page == 0 || ((elapsedTime >> 7 & 3L) < 3L)) {
                drawArrow(screenWidth - 14, panelY + panelHeight - 5, 0);
            }
            if (page == 1 || ((elapsedTime >> 7 & 3L) < 3L)) {
                drawArrow(screenWidth - 7, panelY + panelHeight - 5, 1);
            }
        }
        switch (page) {
            case 0:
                setFontColor(0, 0xFFFDDABE);
                drawLayout(margin + 2, panelY, 0xFF00FF, 0, summaryText, summaryLayout);
                drawLayout(margin + 2, panelY + (lineHeight * summaryLayout[0]), 0xFF00FF, 0, detailText,
                        detailLayout);
                return;
            case 1:
                panelY += 2;
                for (int i = 0; i < slotCounts[levelIndex]; i++) {
                    // highlight the selected row.
                    if (i == selectedSlot) {
                        g.setColor(0x00808C);
                        if (slotIds[i] > -1 && slotState[i] == 0) {
                            // The hint is laid out once and reused until hintLayout is set back to
                            // null, as buildScoreText does.
                            if (hintLayout == null) {
                                int textMaxW = screenWidth - (margin * 2) - 10;
                                hintLayout = wrapText(
                                        getString(slotText[i]),
                                        (char) 0,
                                        textMaxW,
                                        1000,
                                        0,
                                        2,
                                        true);
                            }

                            g.fillRect(margin, panelY, screenWidth - (margin * 2), 19 + (lineHeight * hintLayout[0]));
                        } else {
                            g.fillRect(margin, panelY, screenWidth - (margin * 2), 19);
                        }
                    }
                    // paint the slot frame and text.
                    g.drawImage(imgSlot, margin + 2, panelY, Graphics.LEFT | Graphics.TOP);
                    if (slotIds[i] > -1 && slotState[i] == 0) {
                        slotIcons.draw(margin + 2 + 2, panelY + 2, slotIcon[i], 0, false);
                        // The value is prefixed with the delimiter and centred vertically in the
                        // 19-pixel row.
                        drawTextLine(0, new StringBuffer()
                                        .append(delimiter)
                                        .append(slotValue[i])
                                        .toString(),
                                margin + 4 + 19, panelY + ((19 - lineHeight) >> 1));
                    } else {
                        drawCharsLine(0, getString(13), 0, getString(13).length, margin + 4 + 19,
                                panelY + ((19 - lineHeight) >> 1));
                    }
                    // paint the hint.
                    if (i == selectedSlot && slotIds[i] > -1 && slotState[i] == 0) {
                        drawLayout(margin + 2, panelY + 19, 0xFF00FF, 0,
                                getString(slotText[i]), hintLayout);
                        int hintH = lineHeight * hintLayout[0];
                        panelY += hintH;
                    }
                    panelY += 19;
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
        int speedometerY = screenHeight - 21 - 3;

        // --- Speedometer ---
        g.drawImage(imgSpeedometer, 3, speedometerY, Graphics.LEFT | Graphics.TOP);

        g.setColor(0xFFFFFF);
        int needleSpeed;
        switch (levelIndex) {
            case 0:
                // Scales the speed per level: 307/256 is about 1.2 and 192/256 is 0.75.
                needleSpeed = playerSpeed * 307 >> 8;
                break;
            case 2:
                needleSpeed = playerSpeed * 192 >> 8;
                break;
            default:
                needleSpeed = playerSpeed;
                break;
        }
        // Only the magnitude moves the needle. needleSpeed >> 8 is used as degrees offset by -55, so zero
        // points 55 degrees left of straight up. The sine and cosine results are treated as scaled
        // by 256, giving an 8-pixel needle pivoting at (13, speedometerY + 14).
        if (needleSpeed < 0) {
            needleSpeed = -needleSpeed;
        }
        // needle
        g.drawLine(
                13,
                speedometerY + 14,
                13 + (8 * sinDegrees((needleSpeed >> 8) + 180 - 235) >> 8),
                (speedometerY + 14) - (8 * cosDegrees((needleSpeed >> 8) + 180 - 235) >> 8));

        if (sceneStage == 0) {

            if (raceMode == 0) {
                for (int i = 0; i < slotCounts[levelIndex]; i++) {
                    int cx = 3 + (i * 19);
                    g.drawImage(imgSlot, cx, 3, Graphics.LEFT | Graphics.TOP);

                    // Only filled slots get an icon; negative or positive states blink
                    if (slotIds[i] > -1) {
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

            setFontColor(0, 0xFFFDDABE);
            if (raceMode == 0) {
                // Score starts right of the slots
                int startX = slotCounts[levelIndex] * 19 - 1 + 3;

                // Squeeze the prefix glyph when three digits would reach the timer
                if (cashCarried > 99 && startX + 40 > timeIconX) {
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
            if (raceMode == 0 && ((timeOfDay >> 8) < 90 || ((animTick >> 1) & 3) < 3)) {
                // The marker moves half a pixel per unit of timeOfDay >> 8. At 0 it sits 64 pixels
                // from the right edge, and at 100 it sits 14 from it.
                int timeX = screenWidth - 3 + ((timeOfDay >> 8) >> 1);
                g.drawImage(imgTime, screenWidth - 3, 3, Graphics.RIGHT | Graphics.TOP);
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
                // playerDistance >> 13 gives mini-map units, as carPos >> 8 does for objects, so both
                // scroll together.
                int scrollPx = playerDistance >> 13;
                for (int i = 0; i < objectCount; i++) {
                    // Coins live in a 32-entry ring: objectCount entries starting at objectHead,
                    // wrapping with & 31.
                    int idx = (objectHead + i) & 31;
                    if (objectActive[idx] && objectDeliveryId[idx] != -1) {
                        drawTrackMarker(objectDistance[idx] - scrollPx, objectX[idx] >> 7, 0xFF3D06);
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if (carActive[i] && carMissionId[i] != -1) {
                        drawTrackMarker((carPos[i] >> 8) - scrollPx, carX[i] >> 7, 0xFF3D06);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (pendingActive[i]) {
                        drawTrackMarker(pendingDistance[i] - scrollPx, pendingX[i] >> 7, 0xFF3D06);
                    }
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    // Types 8-11 are not shown on the race map
                    if (carActive[i] && (carType[i] < 8 || carType[i] > 11)) {
                        drawTrackMarker(((carPos[i] >> 8) * miniMapScale) >> 8, carX[i] >> 7, 0xFF3D06);
                    }
                }

                // Draw Player
                drawTrackMarker(((playerDistance >> 13) * miniMapScale) >> 8, 0, 0x3D99FF);
            }
        } else {
            drawCharsLine(0, getString(54), 0, getString(54).length, 3, 3);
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
        overlayVisible = p;
        repaintNow();
        if (!p) {
            elapsedTicks = timerBase = System.currentTimeMillis();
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
        cashCarried += s;
        int rest = cashCarried;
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
        messageBlink = blocking;
        messageLines = wrapText(
                getString(msgIdx),
                (char) 0,
                screenWidth - (5 * 2),
                screenHeight - (12 * 2 + 1),
                0,
                2,
                true);
        setPaused(false);
    }

    /**
     * Returns true if any slot is still empty or has a non-zero state.
     */
    public static final boolean hasFreeSlot() {
        int i;
        // The loop stops at the first slot that is empty or has a non-zero state. Reaching the end
        // means every slot is filled and settled.
        for (i = 0; (i < slotCounts[levelIndex] && ((!(slotIds[i] == -1)) && ((slotState[i] == 0)))); i++) {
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
            if (slotIds[i] != -1 && slotState[i] == 0) {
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
            effectAge[i] = 0;
        }
        playerSpeed = 0;
        frameDistance = 0;
        steering = 0;
        for (i = 0; i < slotCounts[levelIndex]; i++) {
            slotIds[i] = -1; // empty slot
            slotState[i] = 0;
        }

        slotsPending = 0;
        jumping = false;
        attachedCar = -1;
        specialSpawned = false;
        bonusTimer = 0;
        messageTimer = 0;
        hintTimer = 0;
        timeOfDay = 0;
        timeCounter = 0;
        playTime = 0L;
        animTick = 0;
        hudSlide = 848;
        // This matches the layout addScore produces for a score of 0.
        texts[27][1] = '0';
        texts[27][2] = ' ';
        texts[27][3] = ' ';

        if (sceneStage == 1) {
            raceMode = 0;
            trackLength = 960;
        } else if (nextRaceMode != 0) {
            raceMode = nextRaceMode;
            raceCountdown = 4095;

            if (nextRaceMode == 2) {
                raceCount++;
            }
            trackSection = 40;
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

            // The position text holds one character per number, so racePosition must stay below 10.
            racePosition = (levelIndex == 1) ? 6 : 8;
            // position text "N/N"
            texts[69][0] = (char) ('0' + racePosition);
            texts[69][2] = (char) ('0' + racePosition);
        } else {
            raceMode = 0;
        }
        // Cleared so that a requested race applies only to the next level.
        nextRaceMode = 0;

        resetScroll();
        resetQueues();
        spawnObjects(0);
        spawnObjects(80);
        spawnObjects(160);

        if (raceMode == 0) {
            switch (levelIndex) {
                case 0:
                    spawnCar(40, 0, 12, 0, 0, -1);
                    spawnCar(160, 0, 12, 0, 0, -1);
                    break;
                case 1:
                    spawnCar(40, 0, 4, 0, 0, -1);
                    spawnCar(160, 0, 4, 0, 0, -1);
                    spawnCar(80, 0, 8, 0, 0, -1);
                    break;
                case 2:
                    spawnCar(40, 0, 4, 0, 0, -1);
                    spawnCar(160, 0, 4, 0, 0, -1);
                    spawnCar(40, 0, 8, 0, 0, -1);
                    spawnCar(160, 0, 8, 0, 0, -1);
                    break;
                default:
                    break;
            }
        } else {
            switch (levelIndex) {
                case 1:
                    spawnCar(36, 0, 12, rivalSpeeds[levelIndex] + 27, 0, -1);
                    spawnCar(52, 0, 12, rivalSpeeds[levelIndex] + 29, 0, -1);
                    spawnCar(68, 0, 12, rivalSpeeds[levelIndex] + 33, 0, -1);
                    spawnCar(84, 0, 12, rivalSpeeds[levelIndex] + 37, 0, -1);
                    spawnCar(116, 0, 12, rivalSpeeds[levelIndex] + 39, 0, -1);
                    break;

                case 2:
                    spawnCar(36, 0, 4, rivalSpeeds[levelIndex] + 26, 0, -1);
                    spawnCar(52, 0, 4, rivalSpeeds[levelIndex] + 29, 0, -1);
                    spawnCar(68, 0, 4, rivalSpeeds[levelIndex] + 34, 0, -1);
                    spawnCar(84, 0, 4, rivalSpeeds[levelIndex] + 38, 0, -1);
                    spawnCar(100, 0, 4, rivalSpeeds[levelIndex] + 42, 0, -1);
                    spawnCar(116, 0, 4, rivalSpeeds[levelIndex] + 46, 0, -1);
                    spawnCar(132, 0, 4, rivalSpeeds[levelIndex] + 48, 0, -1);
                    spawnCar(10, 0, 8, 0, 0, -1);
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
        switch (loadProgress) {
            case 0:
                loadFonts();
                setFontColor(0, 0xFFFDDABE);
                break;
            case 1:
                loadString(openResourceAt("/t.t", -1));
                // marker character used before numbers in text
                delimiter = getString(1)[0];
                break;
            case 2:
                initRoadBuffers();
                allocateSpriteBuffers();
                break;

            case 3:
                effectSprite = new Sprite("/cmoudik.png", 16, 10);
                imgSpeedometer = loadImage("/sp.png", (-1), 0, 0);
                break;

            case 4:
                arrowImage = loadImage("/rucka_l.png", (-1), 0, 0);
                break;
            case 5:
                // --- Slot data ---
                slotIds = new int[3];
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
                while (miniMapWidth << 1 < screenWidth) {
                    miniMapShift--;
                    miniMapWidth <<= 1;
                }
                // On a 176-pixel screen the width goes 40, 80, 160 with shift 2, and the bar
                // starts at X = 8.
                miniMapX = (screenWidth - miniMapWidth) >> 1; // Center X
                miniMapY = 25; // Y Position
                break;
            case 8:
                imgTime = loadImage("/time.png", (-1), 0, 0);
                // The timer icon keeps a 3-pixel right margin. The HUD score squeezes its prefix
                // when three digits would reach this X.
                timeIconX = screenWidth - imgTime.getWidth() - 3;
                break;
            case 9:
                loadSounds();
                break;
            case 11:
                overlayImage = loadImage("/w.png", (-1), 0, 0);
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
                // A saved game is only resumed from day 1 on
                if (day <= 0) {
                    savedGame = false;
                }
                if (savedGame) {
                    // resetGame writes the slot arrays, which step 5 allocates.
                    resetGame();
                }
                break;
            case 14:
                noticeSprite = new Sprite("/back.png", 18, 18);
                break;
            default:
                break;
        }
        loadProgress++;
        // Steps 10 and 15-25 do nothing, so loading finishes on the 26th call. Later calls keep
        // returning true and only rerun the empty step 25.
        if (loadProgress > 25) {
            loadProgress = 25;
            return true; // Done!
        }
        return false; // Still loading...
    }

    // Performs one loading step per call; returns true once every step is done.
    public final boolean loadStep() {
        byte[] paletteBytes = null;
        byte[] shapeBytes = null;
        int shapeWidth = 0;
        int shapeHeight = 0;
        switch (loadProgress) {
            case 0:
                playerSprite = new Sprite(playerSheets[levelIndex], playerWidths[levelIndex], playerHeights[levelIndex]);
                if (raceMode == 0) {
                    hudSprite = new Sprite("/faces.png", 62, 53);
                } else {
                    hudSprite = new Sprite("/faces2.png", 18, 50);
                }

                if (raceMode == 0) {
                    digitFont = new Sprite("/c1.png", 10, 15);
                } else {
                    digitFont = new Sprite("/c2.png", 10, 15);
                }
                break;
            case 1:
                skylineImage = loadImage(new StringBuffer("/hu").append(paletteIndex + 1).append(".png").toString(), -1, 0, 0);
                groundImage = loadImage(new StringBuffer("/hd").append(paletteIndex + 1).append(".png").toString(), -1, 0, 0);

                if (panoramaWidth == 0) {
                    panoramaWidth = skylineImage.getWidth();
                    panoramaMask = panoramaWidth - 1;
                }
                break;
            default: {
                int needsLoad = 1;
                int spriteIndex;
                if ((spriteIndex = loadProgress - 1 - 1) >= 21 && spriteIndex < 21) needsLoad = 0;
                else if (levelIndex == 0 && ((spriteIndex >= 4 && spriteIndex < 8) || (spriteIndex >= 8 && spriteIndex < 12) || spriteIndex == 1
                                              + 14)) needsLoad = 0;
                else if (levelIndex == 1 && raceMode != 0 && ((spriteIndex >= 4
                         && spriteIndex < 8) || (spriteIndex >= 8 && spriteIndex < 12))) needsLoad = 0;
                else if (levelIndex == 1 && spriteIndex == 1 + 14) needsLoad = 0;
                else if (levelIndex == 2 && (spriteIndex >= 12 && spriteIndex < 15)) needsLoad = 0;

                // A row whose slot 0 already holds an image is skipped.
                if (sprites[spriteIndex][0] != null) needsLoad = 0;

                while (needsLoad != 0) {
                    int rowIndex;
                    // Rows 0, 4-6, 8-10 and 12-13 advance loadProgress and keep the loop going, so
                    // each group (0-1, 4-7, 8-11, 12-14) is built in a single call that ends on
                    // the group's last row.
                    if ((rowIndex = loadProgress - 1 - 1) == 0 || (rowIndex >= 4 && rowIndex < 7) || (rowIndex >= 8 && rowIndex < 11)
                            || (rowIndex >= 12 && rowIndex < 14)) {
                        needsLoad = 1;
                        ++loadProgress;
                    } else needsLoad = 0;

                    // Rows that reuse the previous shape keep the shape data already loaded.
                    if (rowIndex != 1 && (rowIndex <= 4 || rowIndex >= 8) && (rowIndex <= 8 || rowIndex >= 12) && (rowIndex <= 12 || rowIndex >= 15)) {
                        // While introTimer is nonzero, row 16 takes its shape and palette from
                        // the stara files.
                        if (rowIndex == 16 && introTimer != 0) shapeBytes = readResource("/stara.d", -1);
                        else shapeBytes = readResource(new StringBuffer(String.valueOf(fileNames[rowIndex])).append(".d").toString(), -1);
                        // The first two shape bytes are the unsigned width and height, each 0 to
                        // 255.
                        shapeWidth = shapeBytes[0] & 0xff;
                        shapeHeight = shapeBytes[1] & 0xff;
                    }

                    if ((rowIndex >= 8 && rowIndex < 8) || (rowIndex >= 12 && rowIndex < 12) || (rowIndex >= 15 && rowIndex < 15)) continue;

                    if (rowIndex != 1) {
                        if (rowIndex == 16 && introTimer != 0) {
                            paletteBytes = readResource("/stara.p", -1);
                        } else {
                            paletteBytes = readResource(new StringBuffer(String.valueOf(fileNames[rowIndex])).append(".p").toString(), -1);
                        }
                    }

                    byte[] tintedBytes = new byte[paletteBytes.length];
                    int offset = 0;
                    // level runs from -1 to 7, filling slots 0 to 8 of the row. Only empty slots
                    // are built, so images kept by a release are not rebuilt.
                    for (int level = -1; level < 7 + 1; ++level) {
                        if (sprites[rowIndex][level + 1] == null) {
                            // The first three palette bytes are copied unchanged. Every later byte
                            // is blended with the scene colour component chosen by (byteIndex - 3)
                            // % 3.
                            tintedBytes[0] = paletteBytes[0];
                            tintedBytes[1] = paletteBytes[1];
                            tintedBytes[2] = paletteBytes[2];
                            // Blend the palette toward the scene colour; lower levels are tinted more.
                            int shade = 256 - 128 * (7 - level) / 7;
                            // shade is 256 (no tint) at level 7, 128 at level 0 and 110 at level
                            // -1. The two weights always sum to 256, so the >> 8 yields their
                            // weighted average.
                            for (int byteIndex = 0 + 3; byteIndex < paletteBytes.length; ++byteIndex) {
                                tintedBytes[byteIndex] = (byte) ((paletteBytes[byteIndex] & 0xff) * shade + colorTable[paletteIndex][(byteIndex - 3) % 3] * (256 - shade) >> 8);
                            }
                            // Row 1 never creates an image, so its slots stay empty.
                            if (rowIndex != 1) {
                                // Slot n is scaled to width - (7 - n) * width / 8. For a 64-pixel
                                // shape, slot 0 is 8 wide, slot 7 is 64 and slot 8 is 72.
                                sprites[rowIndex][level + 1] = createScaledImage(tintedBytes, shapeBytes, false, false, shapeWidth - (7 - (level + 1)) * shapeWidth / 8,
                                                               shapeHeight - (7 - (level + 1)) * shapeHeight / 8);
                                spriteHeights[rowIndex][level + 1] = sprites[rowIndex][level + 1].getHeight();
                            }
                        }
                    }
                }
                break;
            }
        }

        ++loadProgress;
        // timerBase is restamped after every step, so the next elapsed-time measurement starts
        // after this step.
        timerBase = System.currentTimeMillis();
        // Once the counter passes 25 it is held at 25, so a later call reaches 26 again and
        // returns true.
        if (loadProgress > 25) {
            loadProgress = 25;
            return true;
        }
        return false;
    }

    public final void releaseImages() {
        for (int row = 0; row < 24; ++row) {
            for (int level = 0; level <= 8; ++level) {
                // Level 8 of rows 2, 3, 21, 22 and 23 survives the release. Every other slot is
                // cleared.
                if (level != 8 || (row != 22 && row != 23 && row != 3 && row != 21 && row != 2)) {
                    sprites[row][level] = null;
                }
            }
        }
        System.gc();
        skylineImage = null;
        groundImage = null;
        System.gc();
        digitFont = null;
        hudSprite = null;
        playerSprite = null;
        System.gc();
    }

    public final void releaseImagesKeepEdges() {
        for (int row = 0; row < 24; ++row) {
            for (int level = 0; level <= 8; ++level) {
                // This works like releaseImages, but level 7 of row 16 is also kept.
                if ((level == 7 && row == 16) || (level == 8 && (row == 22 || row == 23 || row == 3 || row == 21 || row == 2))) {
                    continue;
                }
                sprites[row][level] = null;
            }
        }
        System.gc();
        skylineImage = null;
        groundImage = null;
        System.gc();
        digitFont = null;
        hudSprite = null;
        playerSprite = null;
        System.gc();
    }

    /**
     * slideDirection: 1 moves slidePos up to 576, 2 moves it down to -64, and 0
     * means stopped. The last step can overshoot the bound by less than amount.
     */
    public static final void slideStep(int amount) {
        if (slideDirection == 2 && slidePos > -64) {
            slidePos -= amount;
            if (slidePos <= -64) slideDirection = 0;
        } else if (slideDirection == 1 && slidePos < 576) {
            slidePos += amount;
            if (slidePos >= 576) slideDirection = 0;
        }
    }

    public static final void startSlide(int target) {
        slideTarget = target;
        slidePos = -64;
        slideDirection = 1;
    }

    public static final void resetSlide() {
        slideDirection = 2;
        slidePos = 576;
        slideTarget = -1;
    }

    public static final boolean hasPendingSlide() {
        // A slide counts as pending while it is moving or while a target is still set.
        if (slideDirection == 0 && slideTarget == -1) return false;
        return true;
    }

    public static final int getSlideTarget() {
        // The target is returned only after the slide has stopped. resetSlide clears it to -1.
        if (slideDirection == 0 && slideTarget != -1) return slideTarget;
        return -1;
    }

    public static final void spawnEffect(int x, int y) {
        int idx;
        // Effect 3 is never tested for being free. When effects 0 to 2 are all busy, effect 3
        // is overwritten.
        for (idx = 0; effectAge[idx] > 0 && idx < 3; ++idx) {
        }
        effectX[idx] = x;
        // effectY is fixed point with 8 fractional bits.
        effectY[idx] = y << 8;
        effectAge[idx] = 1;
    }

    public static final void updateEffects(int step) {
        for (int effect = 0; effect < 3 + 1; ++effect) {
            if (effectAge[effect] > 0) {
                // Each update moves it down by 8/256 plus 4/256 per unit of frameDistance.
                effectY[effect] += (frameDistance << 2) + 8;
                effectAge[effect] += step;
                // An effect expires once its age reaches 385.
                if (effectAge[effect] >= 3 * 128 + 1) {
                    effectAge[effect] = 0;
                }
            }
        }
    }

    public static final void drawEffects() {
        for (int effect = 0; effect < 3 + 1; ++effect) {
            if (effectAge[effect] > 0) {
                // The frame is (384 - age) >> 7. Age 1 gives frame 2, 129 gives 1, and 257
                // gives 0.
                effectSprite.draw(effectX[effect], effectY[effect] >> 8, ((3 * 128 + 1) - 1 - effectAge[effect]) >> 7, 0, true);
            }
        }
    }

    public static final void updateParticles(int elapsed) {
        if (paletteIndex == 1) {
            // With palette 1 a particle spawns on 2 of every 8 ticks. Otherwise it spawns on 4 of
            // every 32.
            if ((animTick >> 1 & 3) == 0) {
                spawnParticle();
            }
        } else {
            if ((animTick >> 2 & 7) == 0) {
                spawnParticle();
            }
        }
        for (int particle = 0; particle < 11 * 4; ++particle) {
            if (!particleActive[particle]) continue;
            // Positions are fixed point with 8 fractional bits. panoramaVelocity is added to every
            // active particle and cleared after the loop, so each shift applies only once.
            particleX[particle] += panoramaVelocity + (elapsed >> 2) * particleSpeed[particle];
            // The horizontal position wraps across the screen width.
            if (particleX[particle] >> 8 < -5) {
                particleX[particle] += screenWidth << 8;
            } else if (particleX[particle] >> 8 > screenWidth) {
                particleX[particle] -= screenWidth << 8;
            }
            if (paletteIndex == 1) {
                particleY[particle] += (elapsed << 4) * particleSpeed[particle];
            } else {
                particleY[particle] += (elapsed << 1) * particleSpeed[particle];
            }
            // A particle is retired once it falls below the bottom of the screen.
            if (particleY[particle] >> 8 <= screenHeight) continue;
            particleActive[particle] = false;
        }
        panoramaVelocity = 0;
    }

    public static final void drawParticles() {
        if (paletteIndex == 1) {
            directGraphics.setARGBColor(-2137408513);
            for (int particle = 0; particle < 11 * 4; ++particle) {
                if (!particleActive[particle]) continue;
                graphics.drawLine(particleX[particle] >> 8, particleY[particle] >> 8, particleX[particle] >> 8, (particleY[particle] >> 8) + particleSpeed[particle] + 1);
            }
        } else {
            directGraphics.setARGBColor(-2130706433);
            for (int particle = 0; particle < 11 * 4; ++particle) {
                if (!particleActive[particle]) continue;
                graphics.fillRect(particleX[particle] >> 8, particleY[particle] >> 8, particleSpeed[particle], particleSpeed[particle]);
            }
        }
    }

    public static final void spawnParticle() {
        int slot;
        // When every slot is active, the last slot (43) is overwritten.
        for (slot = 0; particleActive[slot] && slot < 11 * 4 - 1; ++slot) {
        }
        particleX[slot] = nextRandom(screenWidth - 5) << 8;
        particleY[slot] = -5 << 8;
        particleSpeed[slot] = 2 + nextRandom(3);
        particleActive[slot] = true;
    }

    public static final void setColorClamped(Graphics graphics, int red, int green, int blue) {
        // MIDP setColor rejects components outside 0 to 255, so each one is clamped first.
        if (red > 255) red = 255;
        if (red < 0) red = 0;
        if (green > 255) green = 255;
        if (green < 0) green = 0;
        if (blue > 255) blue = 255;
        if (blue < 0) blue = 0;
        graphics.setColor(red, green, blue);
    }

    public static final void showInterruption() {
        // inputLocked stops a second call from entering while the screen shows.
        if (inputLocked) return;

        stopRequested = false;
        interruptionShowing = true;
        inputLocked = true;

        stopMusic();

        inputEvent = 0;
        int previousState = gameState;
        gameState = 15;

        // This blocks the calling thread, repainting every 200 ms until an input event arrives.
        while (inputEvent == 0) {
            repaintNow();
            waitFor(200);
        }

        if (previousState == 7 || previousState == 9) {
            setPaused(true);
            playSound(-3);
            setPaused(false);
        }

        // The event that ended the scene is cleared and timerBase is restamped, so the wait is not
        // counted as elapsed game time.
        inputEvent = 0;
        timerBase = System.currentTimeMillis();
        gameState = previousState;
        stopRequested = false;
        inputLocked = false;
        interruptionShowing = false;
    }

    /**
     * Asks for a new picture and waits for it: paint draws only while frameDrawn is false.
     */
    public static final void repaintNow() {
        frameDrawn = false;
        paintStarted = false;
        activeCanvas.repaint();
        activeCanvas.serviceRepaints();
    }

    public static final void waitFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Puts the game in state and returns the state it leaves; paint draws that one under the
     * overlay states 4 and 12.
     */
    public static final int enterState(int state) {
        int old = gameState;
        previousState = old;
        gameState = state;
        return old;
    }

    /**
     * Keeps the play clocks running while a menu or message holds the game loop.
     */
    public static final void updateTimer() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - timerBase);
        elapsedMillis += elapsed;
        elapsedTime += elapsed;
        timerBase = now;
    }

    /**
     * Runs the bonus 9 countdown while its question is open; it stops at 0.
     */
    public static final void runBonusTimer(int ms) {
        if (bonusTimer > 0) {
            bonusTimer -= ms;
            if (bonusTimer < 0) {
                bonusTimer = 0;
            }
        }
    }

    public static final void calibrateTimer() {
        timerBase = System.currentTimeMillis();
        sleepError = 0;
    }

    /**
     * runMenu calls it as it opens and closes; an opening menu shows its title from the first page
     * for the full reading time.
     */
    public static final void resetPageTimer(boolean opening) {
        if (opening && layoutInfo != null) {
            pageTimer = layoutInfo[13];
        }
    }

    /**
     * Key code to event: 1 up, 2 right, 3 down, 4 left, 9 select, 10 left soft key, 11 right soft
     * key, 12 any other key.
     */
    public static final int keyEvent(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                return 1;
            case -4:
            case KEY_NUM6:
                return 2;
            case -2:
            case KEY_NUM8:
                return 3;
            case -3:
            case KEY_NUM4:
                return 4;
            case -5:
            case KEY_NUM5:
                return 9;
            case -6:
                return 10;
            case -7:
                return 11;
            default:
                return 12;
        }
    }

    /**
     * The key is held until released, and its press waits in inputEvent until the game takes it.
     */
    public static final void mapKeyEvent(int keyCode) {
        keyState = inputEvent = keyEvent(keyCode);
    }

    public static final void clearKey(int keyCode) {
        if (keyEvent(keyCode) == keyState) {
            keyState = 0;
        }
    }

    /**
     * An archive holds a count N (2 bytes), N + 1 offsets of its records from the start of the
     * file (4 bytes each), then the records.
     */
    public static final void openArchive(String name) {
        closeArchive();
        try {
            archiveStream = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
            int count = archiveStream.readUnsignedShort();
            recordOffsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                recordOffsets[i] = archiveStream.readInt();
            }
            archiveName = name;
            archivePosition = 2 + 4 * (count + 1);
        } catch (Exception e) {
            closeArchive();
        }
    }

    public static final void closeArchive() {
        try {
            archiveStream.close();
        } catch (Exception e) {
        }
        archiveStream = null;
        archivePosition = -1;
        archiveName = null;
    }

    public static final int countEntries(String name) {
        if (!name.equals(archiveName)) {
            openArchive(name);
        }
        return recordOffsets.length - 1;
    }

    /**
     * Record index of an archive, or the whole file for index -1.
     */
    public static final byte[] readResource(String name, int index) {
        if (index >= 0) {
            return readRecord(name, index);
        }
        try {
            DataInputStream in = openResourceAt(name, -1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static final DataInputStream openResourceAt(String name, int index) {
        if (index >= 0) {
            return new DataInputStream(new ByteArrayInputStream(readRecord(name, index)));
        }
        return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }

    public static final Image loadImage(String name, int index, int unused1, int unused2) {
        try {
            if (index >= 0) {
                byte[] data = readRecord(name, index);
                return Image.createImage(data, 0, data.length);
            }
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only font 0 is used, and it draws with the system font, so no font data is loaded.
     */
    public static final void loadFonts() {
        allocateFonts(1);
    }

    /**
     * Standard MIDI files start with "MThd"; every other sound is a WAV file.
     */
    public static final String getSoundType(int soundIndex) {
        byte[] data = soundData[soundIndex];
        return data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
    }

    /**
     * The menu music (2) and the cutscene music (8) loop; effects play once.
     */
    public static final int getSoundLoopCount(int soundIndex) {
        return soundIndex == 2 || soundIndex == 8 ? -1 : 1;
    }

    /**
     * On/off item of a menu; 18 is music, which starts or stops the menu music.
     */
    public static final void handleToggle(int commandId, boolean on, boolean interactive) {
        if (commandId == 18) {
            musicEnabled = on;
            musicEnabled2 = on;
            if (on) {
                playSound(2);
            } else {
                stopMusic();
            }
        }
    }

    /**
     * Slider item of a menu; 19 is the volume.
     */
    public static final void handleAction(int commandId, int value, boolean interactive) {
        if (commandId == 19) {
            setVolume(value);
        }
    }

    /**
     * The run in progress: level, day, bank, races, the race booked next and the road mode.
     */
    public static final boolean loadGame() {
        boolean read = false;
        DataInputStream in = openRecordStream("save");
        try {
            levelIndex = in.readInt();
            day = in.readInt();
            cashBanked = in.readInt();
            raceCount = in.readInt();
            nextRaceMode = in.readInt();
            paletteIndex = in.readInt();
            read = true;
        } catch (Exception e) {
        }
        closeStore(recordStore);
        return read;
    }

    public static final void saveGame() {
        DataOutputStream out = openWriteStore("save", false);
        if (out == null) {
            return;
        }
        try {
            out.writeInt(levelIndex);
            out.writeInt(day);
            out.writeInt(cashBanked);
            out.writeInt(raceCount);
            out.writeInt(nextRaceMode);
            out.writeInt(paletteIndex);
        } catch (Exception e) {
        }
        closeWriteStore();
    }

    public static final boolean loadPrefs() {
        boolean read = false;
        DataInputStream in = openRecordStream("prefs");
        try {
            setVolume(in.readInt());
            musicEnabled = in.readBoolean();
            read = true;
        } catch (Exception e) {
        }
        closeStore(recordStore);
        return read;
    }

    public static final void savePrefs() {
        DataOutputStream out = openWriteStore("prefs", false);
        if (out == null) {
            return;
        }
        try {
            out.writeInt(volumeLevel);
            out.writeBoolean(musicEnabled);
        } catch (Exception e) {
        }
        closeWriteStore();
    }

    /**
     * Shows a string of the table in the message box at the bottom of the screen until it is read
     * or skipped.
     */
    public static final void drawMessage(int stringIndex) {
        showTextBox(getString(stringIndex), 0, 0, screenWidth, 0, screenHeight >> 1, screenWidth - 10, screenHeight / 3, 16, -1, true);
    }

    /**
     * Paints the open runMenu: a Yes/No question with its answers on the soft keys, or the item
     * list with the selection, on/off items and sliders.
     */
    public static final void drawMenuOverlay() {
        Graphics g = graphics;
        if (itemTexts == null || itemTypes == null) {
            return;
        }
        int lineHeight = getLineHeight(0) + 2;
        if (menuType == 3) {
            int middle = screenHeight - 25 >> 1;
            directGraphics.setARGBColor(0xCF0086AA);
            g.fillRect(0, middle - (layoutInfo[7] >> 1) - 4, screenWidth, layoutInfo[7] + 8);
            g.fillRect(0, screenHeight - 20, screenWidth, 20);
            drawLayout(screenWidth >> 1, middle, 0xFF00FF, 41, textBuffer, layoutInfo);
            g.setColor(0xFFFFFF);
            // The chosen answer blinks.
            TextRenderer.drawLabels(g, !blinkOn && selectedIndex == 0 ? null : new String(itemTexts[0]),
                    !blinkOn && selectedIndex == 1 ? null : new String(itemTexts[1]));
            return;
        }
        int top = screenHeight - itemCount * lineHeight >> 1;
        if (textBuffer != null) {
            drawLayout(screenWidth >> 1, 4, 0xFF00FF, 9, textBuffer, layoutInfo);
        }
        directGraphics.setARGBColor(0xCF0086AA);
        g.fillRect(4, top - 4, screenWidth - 8, itemCount * lineHeight + 8);
        g.setColor(0xFFFFFF);
        g.drawLine(4, top - 4, screenWidth - 5, top - 4);
        g.drawLine(4, top + itemCount * lineHeight + 3, screenWidth - 5, top + itemCount * lineHeight + 3);
        for (int i = 0; i < itemCount; i++) {
            int y = top + i * lineHeight;
            if (i == selectedIndex && blinkOn) {
                g.setColor(0x00808C);
                g.fillRect(6, y, screenWidth - 12, lineHeight);
            }
            drawCharsLine(0, itemTexts[i], 0, itemTexts[i].length, 12, y + 1);
            g.setColor(0xFFFFFF);
            if (itemTypes[i] == 1) {
                // on/off box
                g.drawRect(screenWidth - 22, y + 5, 10, 10);
                if (itemValues[i] == 1) {
                    g.fillRect(screenWidth - 20, y + 7, 7, 7);
                }
            } else if (itemTypes[i] >= 2) {
                int min = itemRanges[i] & 0xFFFF;
                int max = itemRanges[i] >>> 16;
                String value = itemValues[i] + (itemTypes[i] == 3 ? "%" : "");
                int barX = screenWidth >> 1;
                int barWidth = screenWidth - barX - 40;
                g.drawRect(barX, y + 7, barWidth, 6);
                g.fillRect(barX, y + 7, barWidth * (itemValues[i] - min) / Math.max(max - min, 1), 6);
                TextRenderer.drawOutlinedString(g, value, screenWidth - 10, y + 1, 0, 0xFFFDDABE, Graphics.TOP | Graphics.RIGHT);
                if (i == selectedIndex && itemCommands[i] != -2) {
                    g.setColor(0xFFFFFF);
                    drawArrow(barX - 8, y + 10, 0);
                    drawArrow(barX + barWidth + 3, y + 10, 1);
                }
            }
        }
    }

    /**
     * Paints the open showTextBox: its text box at menuX, centred on menuY, with a blinking mark,
     * or in credits mode the current page of the credits.
     */
    public static final void drawTextOverlay() {
        Graphics g = graphics;
        directGraphics.setARGBColor(0xCF0086AA);
        if (TextRenderer.creditsState == 1) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            int lineHeight = g.getFont().getHeight() + 2;
            int first = TextRenderer.creditsPage * TextRenderer.linesPerPage;
            int last = Math.min(TextRenderer.credits.length, first + TextRenderer.linesPerPage);
            int y = screenHeight - (last - first) * lineHeight >> 1;
            for (int i = first; i < last; i++) {
                TextRenderer.drawOutlinedString(g, TextRenderer.credits[i], screenWidth >> 1, y + (i - first) * lineHeight, 0, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if (textBuffer == null) {
            return;
        }
        int top = menuY - (menuHeight >> 1);
        g.fillRect(menuX, top, menuWidth, menuHeight);
        g.setColor(0xFFFFFF);
        g.drawLine(menuX, top, menuX + menuWidth - 1, top);
        drawLayout(menuX + (menuWidth >> 1), menuY, 0xFF00FF, 41, textBuffer, layoutInfo);
        if (blinkPhase == 1) {
            g.setColor(0xFFFFFF);
            drawArrow(menuX + menuWidth - 8, top + menuHeight - 6, 1);
        }
    }

    /**
     * A small triangle in the current colour, 6 px wide from x, centred on y: dir 0 points left,
     * 1 right.
     */
    public static final void drawArrow(int x, int y, int dir) {
        if (dir == 0) {
            graphics.fillTriangle(x, y, x + 5, y - 3, x + 5, y + 3);
        } else {
            graphics.fillTriangle(x + 5, y, x, y - 3, x, y + 3);
        }
    }
}
