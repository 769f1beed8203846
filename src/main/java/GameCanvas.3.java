import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose run method drives the whole game as a state machine on gameState, one
 * pass per frame of about 50 ms. All game state lives in static fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public static int anchorTopCenter = 17;
   public static int anchorTop = 16;
   public static boolean repaintPending = false;
   public static boolean keyLocked = false;
   public static Canvas activeCanvas;
   public static int screenWidth;
   public static int screenHeight;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static int frameCounter;
   public static int mode;
   public static long timerBase;
   public static long elapsedMillis;
   public static long elapsedTime;
   public static int pendingKey;
   public static volatile int userInputDelay = 0;
   public static volatile int inputEvent = 0;
   public static volatile boolean painting = false;
   public static int[] palette;
   public static DataInputStream resourceStream;
   public static int openResourceId = -1;
   public static String resourceName;
   public static char[] charBuffer;
   public static int[] lineStarts;
   public static int[] lineWidths;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static int textLineCount;
   public static int textScroll;
   public static int textLineHeight;
   public static int textColor;
   /**
    * -999 is the idle value; 11 is stored only while a cutscene message is showing.
    */
   public static int exitState = -999;
   public static boolean musicEnabled = false;
   public static boolean musicEnabled2 = false;
   public static int volumeLevel;
   public static char[][] digitBuffers;
   public static GameMidlet gameHost;
   public static Display display;
   public static volatile Thread gameThread;
   public static volatile int gameState;
   public static boolean gameOver;
   public static volatile boolean stopRequested;
   public static final int[] ROAD_W;
   public static final int[] ROAD_W2;
   public static int roadTop;
   public static int cameraLimit;
   public static int cameraScale;
   public static int energy;
   public static int comboCount;
   public static int scrollX;
   public static int curveFactor;
   public static int[] enemyTypes;
   public static int[] enemyGroupIds;
   public static int bonusMode;
   public static int bonusRequest;
   public static int bestTime;
   public static int bonusCounter;
   public static int bonusPeriod;
   public static int bonusLimit;
   public static int[] enemyKinds;
   public static int[] enemyIds;
   public static int[] enemyFrames;
   public static int[] enemyActive;
   public static int[] enemyVelocities;
   public static Image[][] sprites;
   public static Image logoImage;
   public static int hudX;
   public static int hudY;
   public static int coinCount;
   public static int loadBarStep;
   public static long lastFrameTime;
   public static int animTick;
   public static Image hudImage;
   public static int arrowCount;
   public static final int[] enemyRange;
   public static final int[] decelTable;
   public static int lives;
   public static int selectedIndex2;
   public static int dialogIndex;
   public static boolean jumping;
   public static int activeSlot;
   public static final int[] slotCounts;
   public static int[] slotIds;
   public static int[] difficultyTimes;
   public static int[] difficultySpeeds;
   public static int activeCount2;
   public static int bonusTimer4;
   public static int bestScoreHigh;
   public static int coinsCollected;
   public static int gameMode;
   public static int cursorX;
   public static int cursorY;
   public static final int[] ammoLimits;
   public static final int[] bonusValues;
   public static int heightPos;
   public static int countdown;
   public static int flashTimer;
   public static int[] hintLayout;
   public static boolean labelVisible;
   public static int dangerTimer;
   public static int sceneStage;
   public static int endingOffsetX;
   public static int endingOffsetY;
   public static int roadMode;
   public static char delimiter;

   public final void run() {
      // The first frame has no measurement yet, so it assumes the nominal 50 ms.
      int tiPrev = 50;
      // Keep asking the display to show this canvas, every 100 ms, until it is current.
      while (display.getCurrent() != this) {
         display.setCurrent(this);
         try {
            Thread.sleep(100L);
         } catch (Exception e1) {
         }
      }
      // getWidth and getHeight can report 0 before the canvas is shown. Poll until both are
      // non-zero, because layout such as loadBarStep divides the width.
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
            logoImage = loadImage("/lo.png", -1, 0, 0);
            hudX = logoImage.getWidth();
            hudY = logoImage.getHeight();
            // Three quarters of the width is split into 25 steps. A 128-pixel screen gives (128 -
            // 32) / 25 = 3.
            loadBarStep = (screenWidth - (screenWidth >> 2)) / 25;
            // Splash chain: 16, 13, 14, 1, 11. State 3 then loads the menu art and state 2 shows
            // the menu.
            gameState = 16;
            break;
         case 1:
            if (splashFinished()) {
               gameState = 11;
            }
            break;
         case 2:
            SplashFadeOut(tiPrev);
            if (!hasPendingSlide()) {
               // the menu opens once the splash countdown ran out or a key was pressed
               int leaveMenu = 1;
               countdown -= tiPrev;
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
                  // Continue is offered only while gameOver is true. It is set when a run is quit
                  // with key 10 and cleared after the last course is finished.
                  if (gameOver) {
                     addItem(2, getStringChars(2), -1, lastSelectedIndex == 2);
                  }
                  addItem(3, getStringChars(3), -1, lastSelectedIndex == 3);
                  addItem(4, getStringChars(4), -1, lastSelectedIndex == 4);
                  addItem(5, getStringChars(5), -1, lastSelectedIndex == 5);
                  addItem(6, getStringChars(6), -1, lastSelectedIndex == 6);
                  addItem(7, getStringChars(7), -1, lastSelectedIndex == 7);
                  // The exit entry is never preselected.
                  addItem(8, getStringChars(8), -1, false);
                  setPaused(false);
                  TextRenderer.selectedIndex = -1;
                  switch (runMenu(-1)) {
                  case 2:
                     gameState = 5;
                     dangerTimer = 6000;
                     leaveMenu = 1;
                     continue;
                  case 3:
                     // With a run to resume, a new game asks first; any answer other than 0
                     // returns to the menu.
                     if (gameOver && showMenu((char[]) getStringChars(15), (char[]) null) != 0) {
                        continue;
                     }
                     gameState = 5;
                     dialogIndex = 2;
                     bonusTimer4 = 0;
                     bestScoreHigh = 0;
                     gameMode = 1;
                     bonusRequest = 0;
                     bestTime = 0;
                     roadMode = 0;
                     dangerTimer = 6000;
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
                           addItem(67, getStringChars(67), -1, false);
                           addItem(68, getStringChars(68), -1, false);
                           addItem(10, getStringChars(10), -1, false);
                           setPaused(false);
                           switch (runMenu(-1)) {
                           case 10:
                              lastSelectedIndex = 4;
                              done = 1;
                              continue;
                           case 67:
                              gameState = 5;
                              dialogIndex = 1;
                              bonusRequest = 1;
                              roadMode = 3;
                              dangerTimer = 6000;
                              sceneStage = 0;
                              resetGame();
                              done = 1;
                              leaveMenu = 1;
                              continue;
                           case 68:
                              gameState = 5;
                              dialogIndex = 2;
                              bonusRequest = 1;
                              roadMode = 3;
                              dangerTimer = 6000;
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
                        addOptionItem(18, getStringChars(18), (short) -1, musicEnabled, 18, false);
                        addLabelItem(19, getStringChars(19), (short) -1, 0, 100, volumeLevel, 19, false, false);
                        addItem(10, getStringChars(10), -1, false);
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
                     TextRenderer.selectedIndex = 1;
                     TextRenderer.offset = 0;
                     drawMessage(29);
                     lastSelectedIndex = 7;
                     continue;
                  case 8:
                     stopScene();
                     // Clearing gameThread stops the outer loop after this frame.
                     gameThread = null;
                     gameHost.exit();
                     leaveMenu = 1;
                     continue;
                  default:
                     continue;
                  }
               }
            }
            // stopScene runs only when the menu chose a new state. While the splash is still
            // fading, gameState stays 2.
            if (gameState != 2) {
               stopScene();
            }
            break;
         case 3:
            // State 3 frees images, loads the menu art and plays sound 2 before entering the menu.
            setPaused(true);
            releaseImages();
            hudImage = loadImage("/s.png", -1, 0, 0);
            playSound(2);
            setPaused(false);
            gameState = 2;
            break;
         case 5:
            // State 5 drops the menu art and starts loading the course, showing message 61 +
            // nextRandom(6).
            hudImage = null;
            System.gc();
            coinCount = 0;
            setSpriteColor(0, -1);
            gameState = 6;
            showMessage(61 + nextRandom(6), false);
            flashTimer = 0;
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
               lastFrameTime += (long) tiPrev;
               // One animTick per 64 ms of play. The (animTick & 3) tests below fire on ticks 0
               // and 2, so left and right effects alternate every 128 ms.
               animTick = (int) (lastFrameTime >> 6);
               switch (dialogIndex) {
               case 0:
                  // energy is speed with 8 fraction bits, so energy >> 8 compares with enemyRange.
                  // Above half the range, height grows with the range; below it, height grows with
                  // the distance covered this frame.
                  if (energy >> 8 > enemyRange[dialogIndex] >> 1) {
                     heightPos += enemyRange[dialogIndex] * tiPrev >> 11;
                     break;
                  }
                  heightPos += comboCount >> 4;
                  break;
               case 1:
                  if (energy >> 8 > enemyRange[dialogIndex] >> 1) {
                     heightPos += enemyRange[dialogIndex] * tiPrev >> 11;
                     break;
                  }
                  heightPos += comboCount >> 4;
                  break;
               case 2:
                  // For index 2, height follows play time only: 4 units per tick.
                  heightPos = animTick << 2;
                  break;
               default:
                  break;
               }
               if (inputEvent == 10) {
                  // Key 10 quits to the menu outside bonus mode 1 and leaves gameOver true, so
                  // Continue is offered. In mode 1 it asks first, and 0 confirms.
                  if (bonusMode != 1) {
                     gameOver = true;
                     gameState = 3;
                  } else if (showMenu((char[]) getStringChars(53), (char[]) null) == 0) {
                     if (gameOver) {
                        // Progress is reloaded only when a run can be continued. The load result
                        // decides whether Continue stays on offer.
                        gameOver = loadGame();
                        if (gameOver) {
                           resetGame();
                        }
                     }
                     gameState = 3;
                  }
                  inputEvent = 0;
               }
               if (bonusMode == 0 && sceneStage == 0 && inputEvent == 11) {
                  selectedIndex2 = 0;
                  buildScoreText(9, true);
                  inputEvent = 0;
                  userInputDelay = 0;
               }

               updateScroll();
               // Holding 4 pushes roadTop toward +1280 by comboCount * 4 per frame, and holding 2
               // pushes it toward -1280. When released it returns to 0 at half that rate, so
               // roadTop stays within -1280..1280.
               if (userInputDelay == 4) {
                  if (roadTop < 1280) {
                     roadTop += comboCount << 2;
                     if (roadTop > 1280) {
                        roadTop = 1280;
                     }
                  }
               } else if (roadTop > 0) {
                  roadTop -= comboCount << 1;
                  if (roadTop < 0) {
                     roadTop = 0;
                  }
               }
               if (userInputDelay == 2) {
                  if (roadTop > -1280) {
                     roadTop -= comboCount << 2;
                     if (roadTop < -1280) {
                        roadTop = -1280;
                     }
                  }
               } else if (roadTop < 0) {
                  roadTop += comboCount << 1;
                  if (roadTop > 0) {
                     roadTop = 0;
                  }
               }

               // While jumping within ROAD_W of the centre, steering is forced to full lock toward
               // the side the player is already on.
               if (jumping && cameraLimit > cameraScale && cameraLimit < cameraScale + ROAD_W[dialogIndex]) {
                  roadTop = 1280;
               } else if (jumping && cameraLimit < cameraScale && cameraLimit > cameraScale - ROAD_W[dialogIndex]) {
                  roadTop = -1280;
               }
               // The lateral offset moves by steering times distance, then is clamped to ROAD_W2
               // either side of cameraScale.
               cameraLimit += roadTop * comboCount >> 6;
               if (cameraLimit < cameraScale - ROAD_W2[dialogIndex]) {
                  cameraLimit = cameraScale - ROAD_W2[dialogIndex];
               }
               if (cameraLimit > cameraScale + ROAD_W2[dialogIndex]) {
                  cameraLimit = cameraScale + ROAD_W2[dialogIndex];
               }
               // The subtraction binds before the shift: (cameraScale - cameraLimit) >> 6.
               curveFactor = cameraScale - cameraLimit >> 6;

               // Effects appear above three quarters of the speed range with steering at 1152 or
               // more, nine tenths of full lock.
               if (energy >> 8 > (enemyRange[dialogIndex] >> 1) + (enemyRange[dialogIndex] >> 2) && (roadTop <= -1152 || roadTop >= 1152)) {
                  if (dialogIndex == 2) {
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
               if (!jumping && activeSlot < 0
                   && (userInputDelay == 1
                   || energy >> 8 < enemyRange[dialogIndex] >> 1
                   && (userInputDelay == 4 || userInputDelay == 2))) {
                  if (dialogIndex == 2) {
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
                  if (bonusMode == 0 || bonusLimit == 0) {
                     // The gain is 24 * tiPrev minus energy / 32, which levels out near energy =
                     // 768 * tiPrev. At 50 ms that is 38400, a speed of 150, before the cap below.
                     // It is skipped while a bonus timer still runs.
                     energy += (1536 * tiPrev >> 6) - (energy >> 5);
                  }
               }

               // uphill segments slow the bus down, downhill ones speed it up
               if (!jumping && activeSlot < 0 && (bonusMode == 0 || bonusLimit == 0)) {
                  // Types 3, 5 and 7 subtract, and types 4, 6 and 8 add, eight times the low four
                  // bits of the group id. Other types leave speed unchanged.
                  if (enemyTypes[0] != 3 && enemyTypes[0] != 5 && enemyTypes[0] != 7) {
                     if (enemyTypes[0] == 4 || enemyTypes[0] == 6 || enemyTypes[0] == 8) {
                        energy += (enemyGroupIds[0] & 0xf) << 3;
                     }
                  } else {
                     energy -= (enemyGroupIds[0] & 0xf) << 3;
                  }
               }
               // The cap is enemyRange minus 8 per activeCount2, shifted back into the 8-bit
               // fraction format. The shift binds after the subtraction.
               if (energy >> 8 > enemyRange[dialogIndex] - (activeCount2 << 3)) {
                  energy = enemyRange[dialogIndex] - (activeCount2 << 3) << 8;
               }
               // Key 9 starts a jump, except in bonus runs and in sceneStage 1. Sound 6 plays only
               // for index 2 above three quarters of the range.
               if (bonusMode == 0 && sceneStage != 1 && !jumping && userInputDelay == 9) {
                  jumping = true;
                  if (dialogIndex == 2 && energy >> 8 > enemyRange[dialogIndex] - (enemyRange[dialogIndex] >> 2)) {
                     playSound(6);
                  }
               }

               // Once scrollX >> 13 reaches bonusPeriod, the run brakes at the decelTable[2] rate
               // whatever the index, with steering held at full lock. Energy below 8 snaps to 0 so
               // the stop check below can fire.
               if ((bonusMode != 0 || sceneStage == 1) && scrollX >> 13 >= bonusPeriod) {
                  if (energy != 0) {
                     if (dialogIndex == 2) {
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
                     roadTop = 1280;
                     energy -= decelTable[2] * tiPrev >> 4;
                     if (energy < 8) {
                        energy = 0;
                     }
                  }
                  if (energy == 0) {
                     if (sceneStage == 1) {
                        // The intro run ends in the cutscene that starts at stage 2.
                        sceneStage = 2;
                        gameState = 10;
                     } else if (bonusMode == 2) {
                        int randint = 0;
                        int fs;
                        // bonusCounter 1 wins ammoLimits[bestTime - 1], 2 half of it, 3 a quarter;
                        // anything else shows message 60 with no prize. bestTime must be at least
                        // 1 here. A limit of 200 gives 200, 100 or 50.
                        if (bonusCounter == 1) {
                           fs = 57;
                           randint = ammoLimits[bestTime - 1];
                        } else if (bonusCounter == 2) {
                           fs = 58;
                           randint = ammoLimits[bestTime - 1] >> 1;
                        } else if (bonusCounter == 3) {
                           fs = 59;
                           randint = ammoLimits[bestTime - 1] >> 2;
                        } else {
                           fs = 60;
                        }
                        // write the prize into the message text after the delimiter
                        if (fs != 60) {
                           int s2;
                           // The text must hold the delimiter with at least four characters after
                           // it. s2 stops on the delimiter.
                           for (s2 = 0; s2 < digitBuffers[fs].length && digitBuffers[fs][s2] != delimiter; s2++) {
                           }
                           // A full stop is kept right after the number. A three-digit prize moves
                           // a '.' from the third place to the fourth; a two-digit prize pulls it
                           // back and blanks the fourth. 150 writes "150.", and 75 writes "75. ".
                           if (digitBuffers[fs][s2 + 3] == '.') {
                              digitBuffers[fs][s2 + 4] = '.';
                           }
                           if (randint >= 100) {
                              // 48 is the code of '0'. A prize above 999 keeps only its last three
                              // digits.
                              digitBuffers[fs][s2 + 1] = (char) (48 + randint / 100 % 10);
                              digitBuffers[fs][s2 + 2] = (char) (48 + randint / 10 % 10);
                              digitBuffers[fs][s2 + 3] = (char) (48 + randint % 10);
                           } else {
                              digitBuffers[fs][s2 + 1] = (char) (48 + randint / 10 % 10);
                              digitBuffers[fs][s2 + 2] = (char) (48 + randint % 10);
                              if (digitBuffers[fs][s2 + 4] == '.') {
                                 digitBuffers[fs][s2 + 3] = '.';
                                 digitBuffers[fs][s2 + 4] = ' ';
                              } else {
                                 digitBuffers[fs][s2 + 3] = ' ';
                              }
                           }
                        }
                        drawMessage(fs);
                        if (fs != 60) {
                           // The prize reaches the result count through bonusTimer4.
                           bonusTimer4 = randint;
                        }
                        setPaused(true);
                        buildScoreText(8, true);
                        setPaused(false);
                     } else if (bonusMode == 1) {
                        drawMessage(22);
                        if (gameOver) {
                           gameOver = loadGame();
                           if (gameOver) {
                              resetGame();
                           }
                        }
                        gameState = 3;
                     }
                  }
               }

               // Braking with key 3 removes decelTable * tiPrev / 32 per frame.
               if (!jumping && activeSlot < 0) {
                  if (userInputDelay == 3) {
                     energy -= decelTable[dialogIndex] * tiPrev >> 5;
                  }
               } else if (energy > 0) {
                  if (dialogIndex == 2) {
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
                  energy -= decelTable[dialogIndex] * tiPrev >> 4;
                  if (energy < 0) {
                     energy = 0;
                  }
               } else {
                  // At standstill the jump ends and a carried slot is delivered. Every matching
                  // slot pays difficultyTimes into coinsCollected and starts a 2000 ms state, then
                  // the carried entity is cleared. Kind 15 stays active.
                  jumping = false;
                  if (activeSlot >= 0) {
                     playSound(0);
                     showMessage(21, false);
                     for (int c = 0; c < slotCounts[dialogIndex]; c++) {
                        if (slotIds[c] == enemyIds[activeSlot]) {
                           coinsCollected += difficultyTimes[c];
                           setSlotState(c, 2000);
                        }
                     }
                     enemyIds[activeSlot] = -1;
                     enemyVelocities[activeSlot] = 1;
                     enemyFrames[activeSlot] = 0;
                     if (enemyKinds[activeSlot] != 15) {
                        enemyActive[activeSlot] = 0;
                     }
                     activeSlot = -1;
                  }
               }

               // Beyond ROAD_W from the centre and above a quarter of the range, a drag of
               // decelTable * tiPrev / 64 applies.
               if ((cameraLimit < cameraScale - ROAD_W[dialogIndex] || cameraLimit > cameraScale + ROAD_W[dialogIndex])
                   && energy >> 8 > enemyRange[dialogIndex] >> 2) {
                  energy -= decelTable[dialogIndex] * tiPrev >> 6;
               }
               // This is the distance for this frame. Energy 25600 (speed 100) at 50 ms gives
               // 25600 * 50 >> 14 = 78.
               comboCount = energy * tiPrev >> 14;

               updateEntities(tiPrev);
               updateEffects(tiPrev);
               if (roadMode == 2 || roadMode == 1) {
                  updateParticles(tiPrev);
               }

               // Collected coins drain into the score every other tick: 1 at a time, 2 above 15
               // pending, 3 above 30.
               if (coinsCollected > 0 && (animTick & 1) == 0) {
                  int amount = 1;
                  if (coinsCollected > 30) {
                     amount = 3;
                  } else if (coinsCollected > 15) {
                     amount = 2;
                  }
                  coinsCollected -= amount;
                  addScore(amount);
               }

               // Slot timers count toward 0 from either sign; reaching 0 frees the slot id.
               for (int c = 0; c < slotCounts[dialogIndex]; c++) {
                  if (difficultySpeeds[c] < 0) {
                     difficultySpeeds[c] += tiPrev;
                     if (difficultySpeeds[c] >= 0) {
                        difficultySpeeds[c] = 0;
                        slotIds[c] = -1;
                     }
                  } else if (difficultySpeeds[c] > 0) {
                     difficultySpeeds[c] -= tiPrev;
                     if (difficultySpeeds[c] <= 0) {
                        difficultySpeeds[c] = 0;
                        slotIds[c] = -1;
                     }
                  }
               }
               // While bonusLimit is above 0, the acceleration and slope effects above are
               // suppressed.
               if (bonusMode != 0 && bonusLimit > 0) {
                  bonusLimit -= tiPrev;
                  if (bonusLimit < 0) {
                     bonusLimit = 0;
                  }
               }
               if (flashTimer > 0) {
                  flashTimer -= tiPrev;
                  if (flashTimer < 0) {
                     flashTimer = 0;
                  }
               }

               // cursorX has 8 fraction bits and advances tiPrev / 8 per frame. Past 93, cursorY
               // advances instead while no slot is active and cursorY is at most 24.
               if (bonusMode == 0 && sceneStage == 0) {
                  if (cursorX >> 8 > 93 && !anySlotActive() && cursorY >> 8 <= 24) {
                     cursorY += tiPrev >> 3;
                  } else {
                     cursorX += tiPrev >> 3;
                  }
               }
               int spd;
               // Near the end, speed is capped at (24576 - cursorX - 256) / 2. With cursorX 24000
               // the cap is 160, and it reaches 0 at 95 * 256. comboCount is recomputed so the cap
               // applies this frame.
               if ((spd = 24576 - cursorX - 256 >> 1) <= energy >> 8) {
                  if (spd < 0) {
                     spd = 0;
                  }
                  energy = spd << 8;
                  comboCount = energy * tiPrev >> 14;
               }
               // 24576 is 96 << 8. cursorX is held there and the results text is built.
               if (cursorX >> 8 >= 96) {
                  cursorX = 24576;
                  setPaused(true);
                  buildScoreText(8, true);
                  setPaused(false);
               }
               // Between ticks 70 and 199 arrowCount drains. From cursor position 90 on it fills
               // to 848, with sound 5 when it starts from 0 or below.
               if (animTick < 200 && animTick >= 70 && arrowCount > 0) {
                  arrowCount -= tiPrev;
               } else if (cursorX >> 8 >= 90 && arrowCount < 848) {
                  if (arrowCount <= 0) {
                     playSound(5);
                  }
                  arrowCount += tiPrev;
                  if (arrowCount > 848) {
                     arrowCount = 848;
                  }
               }
               // dangerTimer climbs back toward 6000 ms and stops there, possibly up to one frame
               // over.
               if (dangerTimer < 6000) {
                  dangerTimer += tiPrev;
               }
               break;
            }
         case 8:
            // Coins still pending from the run join the count first.
            if (coinsCollected > 0) {
               bonusTimer4 += coinsCollected;
               coinsCollected = 0;
            }
            lastFrameTime += (long) tiPrev;
            animTick = (int) (lastFrameTime >> 6);
            // Key 10 or 9 skips the count-up. The key is consumed, so a further press is needed to
            // go on.
            if (bonusTimer4 > 0 && (inputEvent == 10 || inputEvent == 9)) {
               bestScoreHigh += bonusTimer4;
               bonusTimer4 = 0;
               buildScoreText(8, false);
               inputEvent = 0;
               userInputDelay = 0;
            } else if (bonusTimer4 > 0 && (animTick & 1) == 0) {
               // The step grows with the remainder: 30 above 80, 10 above 60, 5 above 45, 3 above
               // 30, 2 above 15, else 1. It counts on every other tick.
               int amount = 1;
               if (bonusTimer4 > 80) {
                  amount = 30;
               } else if (bonusTimer4 > 60) {
                  amount = 10;
               } else if (bonusTimer4 > 45) {
                  amount = 5;
               } else if (bonusTimer4 > 30) {
                  amount = 3;
               } else if (bonusTimer4 > 15) {
                  amount = 2;
               }
               bonusTimer4 -= amount;
               bestScoreHigh += amount;
               buildScoreText(8, false);
            }
            // Reaching bonusValues moves on, and gameMode counts only when bonusRequest is 0. A
            // gameMode of 41 or more plays ending 40; otherwise the ending of the current index
            // plays. The threshold is deducted and the index advances up to 2; finishing index 2
            // clears gameOver and gameMode. The key is consumed, so the block below cannot fire in
            // the same frame.
            if (bonusTimer4 == 0 && bestScoreHigh >= bonusValues[dialogIndex]
               && (inputEvent == 10 || inputEvent == 9)) {
               if (bonusRequest == 0) {
                  gameMode++;
               }
               labelVisible = false;
               gameState = 10;
               if (gameMode >= 41) {
                  sceneStage = 40;
               } else if (dialogIndex == 0) {
                  sceneStage = 10;
               } else if (dialogIndex == 1) {
                  sceneStage = 20;
               } else {
                  sceneStage = 30;
               }
               bestScoreHigh -= bonusValues[dialogIndex];
               if (dialogIndex < 2) {
                  dialogIndex++;
               } else {
                  gameOver = false;
                  gameMode = 0;
               }
               setPaused(true);
               saveGame();
               setPaused(false);
               inputEvent = 0;
               userInputDelay = 0;
            }
            if (bestScoreHigh < bonusValues[dialogIndex] && bonusTimer4 == 0
               && (inputEvent == 10 || inputEvent == 9)) {
               // Falling short restarts the course. Bonus runs use road mode 1, and bonusRequest 2
               // uses 3. Otherwise, when nextRandom(4) returns 0, roadMode 0 or 2 becomes 1, 1
               // becomes 0 or 2, and 3 becomes 0; else the mode is kept.
               int randint = 0;
               if (bonusRequest == 0) {
                  gameMode++;
               }
               inputEvent = 0;
               if (bonusMode != 0) {
                  randint = 1;
               } else if (bonusRequest == 2) {
                  randint = 3;
               } else if (nextRandom(4) == 0) {
                  switch (roadMode) {
                  case 0:
                  case 2:
                     randint = 1;
                     break;
                  case 1:
                     randint = nextRandom(2) == 0 ? 0 : 2;
                     break;
                  default:
                     break;
                  }
               } else {
                  randint = roadMode;
               }
               setPaused(true);
               // A new road mode or a visible label reloads everything through state 5. The same
               // mode restarts in place in state 7 without reloading images.
               if (labelVisible) {
                  roadMode = randint;
                  setPaused(true);
                  saveGame();
                  setPaused(false);
                  releaseImages();
                  resetGame();
                  gameState = 5;
               } else if (randint != roadMode) {
                  roadMode = randint;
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
            // and 4 switch lives between 0 and 1. Each consumed key clears both input fields.
            if (inputEvent == 11 || inputEvent == 9) {
               gameState = 7;
               inputEvent = 0;
               userInputDelay = 0;
            }
            if (selectedIndex2 < slotCounts[dialogIndex] - 1 && inputEvent == 3) {
               hintLayout = null;
               selectedIndex2++;
               inputEvent = 0;
               userInputDelay = 0;
            }
            if (selectedIndex2 > 0 && inputEvent == 1) {
               hintLayout = null;
               selectedIndex2--;
               inputEvent = 0;
               userInputDelay = 0;
            }
            if (lives < 1 && inputEvent == 2) {
               lives++;
               inputEvent = 0;
               userInputDelay = 0;
            }
            if (lives > 0 && inputEvent == 4) {
               lives--;
               inputEvent = 0;
               userInputDelay = 0;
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
               endingOffsetX += tiPrev;
               if (sceneStage != 9 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  // If inputEvent equals exitState after the message, the rest of the ending is
                  // skipped.
                  exitState = 11;
                  drawMessage(70);
                  if (inputEvent == exitState) {
                     sceneStage = 9;
                  } else {
                     sceneStage = 4;
                  }
                  inputEvent = 0;
                  exitState = -999;
               }
               break;
            case 4:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 9;
               }
               endingOffsetY += tiPrev;
               if (sceneStage != 9 && endingOffsetY >> 4 > sprites[16][7].getWidth()) {
                  exitState = 11;
                  drawMessage(71);
                  if (inputEvent == exitState) {
                     sceneStage = 9;
                  } else {
                     sceneStage = 5;
                  }
                  inputEvent = 0;
                  exitState = -999;
               }
               break;
            case 5:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 9;
               }
               endingOffsetX -= tiPrev;
               if (sceneStage != 9 && endingOffsetX >> 4 < 0) {
                  exitState = 11;
                  drawMessage(72);
                  if (inputEvent == exitState) {
                     sceneStage = 9;
                  } else {
                     setPaused(true);
                     sprites[4][7] = null;
                     sprites[4][7] = loadImage("/ic.png", -1, 0, 0);
                     setPaused(false);
                     sceneStage = 6;
                  }
                  inputEvent = 0;
                  exitState = -999;
               }
               break;
            case 6:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 9;
               }
               endingOffsetX += tiPrev;
               if (sceneStage != 9 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  exitState = 11;
                  drawMessage(73);
                  if (inputEvent == exitState) {
                     sceneStage = 9;
                  } else {
                     sceneStage = 7;
                  }
                  inputEvent = 0;
                  exitState = -999;
               }
               break;
            case 7:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 9;
               }
               endingOffsetX -= tiPrev;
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
               endingOffsetX += tiPrev;
               if (sceneStage != 9 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  exitState = 11;
                  drawMessage(74);
                  sceneStage = 9;
                  inputEvent = 0;
                  exitState = -999;
               }
               break;
            case 9:
               // This closes the intro ending: the game is saved, then play returns to a normal
               // run at index 0.
               gameState = 5;
               dangerTimer = 0;
               dialogIndex = 0;
               sceneStage = 0;
               setPaused(true);
               saveGame();
               setPaused(false);
               hudImage = null;
               resetGame();
               releaseImages();
               break;
            case 10:
               {
                  setPaused(true);
                  releaseImagesKeepEdges();
                  byte[] theData = readResource("/stara.d", -1);
                  byte[] thePal = readResource("/stara.p", -1);
                  // Width and height come from the first two data bytes, read unsigned (0..255).
                  sprites[16][7] = createScaledImage(thePal, theData, false, false, theData[0] & 0xff, theData[1] & 0xff);
                  setPaused(false);
                  sceneStage = 110;
                  break;
               }
            case 11:
               exitState = 11;
               drawMessage(75);
               if (inputEvent == exitState) {
                  sceneStage = 13;
               } else {
                  sceneStage = 12;
               }
               inputEvent = 0;
               exitState = -999;
               break;
            case 12:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 13;
               }
               endingOffsetX += tiPrev;
               if (sceneStage != 13 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  exitState = 11;
                  drawMessage(76);
                  inputEvent = 0;
                  exitState = -999;
                  sceneStage = 13;
               }
               break;
            case 13:
               gameState = 5;
               sceneStage = 0;
               hudImage = null;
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
               exitState = 11;
               drawMessage(77);
               if (inputEvent == exitState) {
                  sceneStage = 23;
               } else {
                  sceneStage = 22;
               }
               inputEvent = 0;
               exitState = -999;
               break;
            case 22:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 23;
               }
               endingOffsetX += tiPrev;
               if (sceneStage != 23 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  exitState = 11;
                  drawMessage(78);
                  inputEvent = 0;
                  exitState = -999;
                  sceneStage = 23;
               }
               break;
            case 23:
               gameState = 5;
               sceneStage = 0;
               hudImage = null;
               resetGame();
               releaseImages();
               break;
            case 30:
               {
                  setPaused(true);
                  releaseImagesKeepEdges();
                  byte[] theData = readResource("/stara.d", -1);
                  byte[] thePal = readResource("/stara.p", -1);
                  sprites[16][7] = createScaledImage(thePal, theData, false, false, theData[0] & 0xff, theData[1] & 0xff);
                  setPaused(false);
                  sceneStage = 130;
                  break;
               }
            case 31:
               exitState = 11;
               drawMessage(79);
               if (inputEvent == exitState) {
                  sceneStage = 33;
               } else {
                  sceneStage = 32;
               }
               inputEvent = 0;
               exitState = -999;
               break;
            case 32:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 33;
               }
               endingOffsetX += tiPrev;
               if (sceneStage != 33 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  exitState = 11;
                  drawMessage(80);
                  inputEvent = 0;
                  exitState = -999;
                  sceneStage = 33;
                  hudImage = null;
               }
               break;
            case 33:
               // After the last course, the closing art waits for key 10, 11 or 9, shows message
               // 29 and returns to the menu through state 3.
               setPaused(true);
               hudImage = null;
               hudImage = loadImage("/op.png", -1, 0, 0);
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
               hudImage = null;
               break;
            case 40:
               {
                  setPaused(true);
                  releaseImagesKeepEdges();
                  byte[] theData = readResource("/stara.d", -1);
                  byte[] thePal = readResource("/stara.p", -1);
                  sprites[16][7] = createScaledImage(thePal, theData, false, false, theData[0] & 0xff, theData[1] & 0xff);
                  setPaused(false);
                  sceneStage = 140;
                  break;
               }
            case 41:
               if (inputEvent == 11) {
                  inputEvent = 0;
                  sceneStage = 43;
               }
               endingOffsetX += tiPrev;
               if (sceneStage != 43 && endingOffsetX >> 4 > sprites[4][7].getWidth()) {
                  exitState = 11;
                  drawMessage(80);
                  sceneStage = 43;
               }
               break;
            case 43:
               gameState = 3;
               sceneStage = 0;
               hudImage = null;
               break;
            case 102:
               setPaused(true);
               hudImage = loadImage("/ip.png", -1, 0, 0);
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
               hudImage = loadImage("/ip.png", -1, 0, 0);
               setPaused(false);
               endingOffsetX = 0;
               endingOffsetY = 0;
               sceneStage = 11;
               playSound(8);
               break;
            case 220:
               setPaused(true);
               hudImage = loadImage("/ip.png", -1, 0, 0);
               setPaused(false);
               endingOffsetX = 0;
               endingOffsetY = 0;
               sceneStage = 21;
               playSound(8);
               break;
            case 230:
               setPaused(true);
               hudImage = loadImage("/ip.png", -1, 0, 0);
               setPaused(false);
               endingOffsetX = 0;
               endingOffsetY = 0;
               sceneStage = 31;
               playSound(8);
               break;
            case 240:
               setPaused(true);
               hudImage = loadImage("/ip.png", -1, 0, 0);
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
               if (showMenu((char[]) getStringChars(14), (char[]) null) == 0) {
                  musicEnabled = true;
                  musicEnabled2 = true;
               } else {
                  musicEnabled = false;
                  musicEnabled2 = false;
               }
               startFade(0);
            }
            SplashFadeOut(tiPrev);
            if (fadeLevel() == 0) {
               applyVolume(volumeLevel);
               // This is the countdown state 2 spends before its menu opens.
               countdown = 2250;
               gameState = 3;
               resetSlide();
            }
            break;
         case 13:
            countdown -= tiPrev;
            // Each splash slide leaves after its countdown or on key 11, 10 or 9. The fade must
            // reach 0 before the next state starts.
            if (!hasPendingSlide() && (countdown <= 0 || inputEvent == 11 || inputEvent == 10 || inputEvent == 9)) {
               inputEvent = 0;
               startFade(0);
            }
            SplashFadeOut(tiPrev);
            if (fadeLevel() == 0) {
               gameState = 14;
               hudImage = loadImage("/n.png", -1, 0, 0);
               countdown = 1500;
               resetSlide();
            }
            break;
         case 14:
            countdown -= tiPrev;
            if (!hasPendingSlide() && (countdown <= 0 || inputEvent == 11 || inputEvent == 10 || inputEvent == 9)) {
               inputEvent = 0;
               startFade(0);
            }
            SplashFadeOut(tiPrev);
            if (fadeLevel() == 0) {
               countdown = 1500;
               resetSlide();
               gameState = 1;
            }
            break;
         case 16:
            countdown -= tiPrev;
            if (!hasPendingSlide() && (countdown <= 0 || inputEvent == 11 || inputEvent == 10 || inputEvent == 9)) {
               inputEvent = 0;
               startFade(0);
            }
            SplashFadeOut(tiPrev);
            if (fadeLevel() == 0) {
               gameState = 13;
               hudImage = loadImage("/t.png", -1, 0, 0);
               countdown = 1500;
               resetSlide();
            }
            break;
         default:
            break;
         }

         repaintNow();
         // sleep away the rest of the 50 ms frame, carrying over the oversleep
         long timePassed;
         int timeRealSleep;
         // The target frame is 50 ms, and mode carries the previous frame's sleep error. With 20
         // ms of work and mode 0, the wait is 30 ms; if that sleep took 34 ms, mode becomes -4 and
         // the same work next waits 26 ms. When the work alone filled the frame, the thread only
         // yields and the negative remainder is carried.
         if ((timeRealSleep = 50 - (int) ((timePassed = System.currentTimeMillis()) - timerBase) + mode) > 0) {
            waitFor(timeRealSleep);
         } else {
            Thread.yield();
         }
         long frameEnd;
         // tiPrev is the whole frame, work plus sleep, measured from timerBase. Every timer and
         // movement step of the next frame scales with it.
         tiPrev = (int) ((frameEnd = System.currentTimeMillis()) - timerBase);
         // Only the thread that still owns gameThread reacts to a stop request.
         if (stopRequested && Thread.currentThread() == gameThread) {
            playScene();
         }
         // mode is the planned sleep minus the measured sleep. It is taken from frameEnd, before
         // playScene, so time spent in playScene enters neither tiPrev nor mode.
         mode = (int) (timeRealSleep - (frameEnd - timePassed));
         elapsedTime += (long) tiPrev;
         elapsedMillis += (long) tiPrev;
      }
   }
}
