import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int baseSpeed = 17;

    public static int anchorBaseline = 16;

    public static boolean paused = false;

    public static Canvas activeCanvas;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int mode;

    public static long timerBase;
    public static int flags;

    public static volatile int frameCounter2 = 0;

    public static volatile int inputEvent = 0;
    public static DataInputStream dataStream;
    public static int archiveSize = -1;

    public static String archiveName;

    public static char[] textBuffer;
    public static int itemCount;
    public static int bestScore;
    public static int bonusCount;
    public static int coinCounter;
    public static int heroX;
    public static int columnCount;
    public static int checkX;
    public static int spareCounter;
    public static int menuHeight;
    public static int menuX;
    public static volatile int gameState;
    public static boolean inputLocked;
    public static volatile boolean stopRequested;
    public static boolean sceneRunning;
    public static int itemWidth;
    public static int itemMaxX;

    public static int comboCount;
    public static int bonusMode;
    public static final String[] fileNames;
    public static Image[][] sprites;
    public static int[][] imageHeights;
    public static int cameraMin;
    public static int cameraMax;
    public static int cameraTarget;
    public static int coinCount;

    public static int animTick;

    public static Image cloudImage;
    public static Image groundImage;
    public static Sprite arrowSprite;

    public static final String[] faceNames;
    public static final int[] faceWidths;
    public static final int[] faceHeights;

    public static Sprite cursorSprite;

    public static Sprite backgroundSprite;

    public static int dialogIndex;
    public static int dangerTimer;

    public static final int[][] colorTable;

    public static int paletteIndex;

    public static Sprite effectSprite;
    public static int[] channelTone;
    public static int[] channelTimer;
    public static int[] channelVolume;
    public static int[] channelPitch;
    public static int[] particleY;
    public static int[] particleSpeed;
    public static boolean[] particleActive;

    public static int sampleCount;

    // Performs one loading step per call; returns true once every step is done.
    public final boolean loadStep() {
        byte[] paletteBytes = (byte[])null;
        byte[] shapeBytes = (byte[])null;
        Object placeholder = null;
        int shapeWidth = 0;
        int shapeHeight = 0;
        int spare = 0;
        switch (coinCount) {
            case 0:
                backgroundSprite = new Sprite(faceNames[dialogIndex], faceWidths[dialogIndex], faceHeights[dialogIndex]);
                if (bonusMode == 0) {
                    arrowSprite = new Sprite("/faces.png", 62, 53);
                } else {
                    arrowSprite = new Sprite("/faces2.png", 18, 50);
                }

                if (bonusMode == 0) {
                    cursorSprite = new Sprite("/c1.png", 10, 15);
                } else {
                    cursorSprite = new Sprite("/c2.png", 10, 15);
                }
                break;
            case 1:
                cloudImage = loadImage(new StringBuffer("/hu").append(paletteIndex + 1).append(".png").toString(), -1, 0, 0);
                groundImage = loadImage(new StringBuffer("/hd").append(paletteIndex + 1).append(".png").toString(), -1, 0, 0);

                if (itemWidth == 0) {
                    itemWidth = cloudImage.getWidth();
                    itemMaxX = itemWidth - 1;
                }
                break;
            default: {
                int needsLoad = 1;
                int spriteIndex;
                if ((spriteIndex = coinCount - 1 - 1) >= 21 && spriteIndex < 21) needsLoad = 0;
                else if (dialogIndex == 0 && ((spriteIndex >= 4 && spriteIndex < 8) || (spriteIndex >= 8 && spriteIndex < 12) || spriteIndex == 1
                                              + 14)) needsLoad = 0;
                else if (dialogIndex == 1 && bonusMode != 0 && ((spriteIndex >= 4
                         && spriteIndex < 8) || (spriteIndex >= 8 && spriteIndex < 12))) needsLoad = 0;
                else if (dialogIndex == 1 && spriteIndex == 1 + 14) needsLoad = 0;
                else if (dialogIndex == 2 && (spriteIndex >= 12 && spriteIndex < 15)) needsLoad = 0;

                // A row whose slot 0 already holds an image is skipped.
                if (sprites[spriteIndex][0] != null) needsLoad = 0;

                while (needsLoad != 0) {
                    int rowIndex;
                    // Rows 0, 4-6, 8-10 and 12-13 advance coinCount and keep the loop going, so
                    // each group (0-1, 4-7, 8-11, 12-14) is built in a single call that ends on
                    // the group's last row.
                    if ((rowIndex = coinCount - 1 - 1) == 0 || (rowIndex >= 4 && rowIndex < 7) || (rowIndex >= 8 && rowIndex < 11)
                            || (rowIndex >= 12 && rowIndex < 14)) {
                        needsLoad = 1;
                        ++coinCount;
                    } else needsLoad = 0;

                    // Rows that reuse the previous shape keep the shape data already loaded.
                    if (rowIndex != 1 && (rowIndex <= 4 || rowIndex >= 8) && (rowIndex <= 8 || rowIndex >= 12) && (rowIndex <= 12 || rowIndex >= 15)) {
                        // While dangerTimer is nonzero, row 16 takes its shape and palette from
                        // the stara files.
                        if (rowIndex == 16 && dangerTimer != 0) shapeBytes = readResource("/stara.d", -1);
                        else shapeBytes = readResource(new StringBuffer(String.valueOf(fileNames[rowIndex])).append(".d").toString(), -1);
                        // The first two shape bytes are the unsigned width and height, each 0 to
                        // 255.
                        shapeWidth = shapeBytes[0] & 0xff;
                        shapeHeight = shapeBytes[1] & 0xff;
                    }

                    if ((rowIndex >= 8 && rowIndex < 8) || (rowIndex >= 12 && rowIndex < 12) || (rowIndex >= 15 && rowIndex < 15)) continue;

                    if (rowIndex != 1) {
                        if (rowIndex == 16 && dangerTimer != 0) {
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
                                imageHeights[rowIndex][level + 1] = sprites[rowIndex][level + 1].getHeight();
                            }
                        }
                    }
                }
                break;
            }
        }

        ++coinCount;
        // timerBase is restamped after every step, so the next elapsed-time measurement starts
        // after this step.
        timerBase = System.currentTimeMillis();
        // Once the counter passes 25 it is held at 25, so a later call reaches 26 again and
        // returns true.
        if (coinCount > 25) {
            coinCount = 25;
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
        cloudImage = null;
        groundImage = null;
        System.gc();
        cursorSprite = null;
        arrowSprite = null;
        backgroundSprite = null;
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
        cloudImage = null;
        groundImage = null;
        System.gc();
        cursorSprite = null;
        arrowSprite = null;
        backgroundSprite = null;
        System.gc();
    }

    /**
     * cameraMax is the slide direction: 1 moves cameraMin up to 576, 2 moves it down to -64, and 0
     * means stopped. The last step can overshoot the bound by less than amount.
     */
    public static final void slideStep(int amount) {
        if (cameraMax == 2 && cameraMin > -64) {
            cameraMin -= amount;
            if (cameraMin <= -64) cameraMax = 0;
        } else if (cameraMax == 1 && cameraMin < 576) {
            cameraMin += amount;
            if (cameraMin >= 576) cameraMax = 0;
        }
    }

    public static final void startSlide(int target) {
        cameraTarget = target;
        cameraMin = -64;
        cameraMax = 1;
    }

    public static final void resetSlide() {
        cameraMax = 2;
        cameraMin = 576;
        cameraTarget = -1;
    }

    public static final boolean hasPendingSlide() {
        // A slide counts as pending while it is moving or while a target is still set.
        if (cameraMax == 0 && cameraTarget == -1) return false;
        return true;
    }

    public static final int getSlideTarget() {
        // The target is returned only after the slide has stopped. resetSlide clears it to -1.
        if (cameraMax == 0 && cameraTarget != -1) return cameraTarget;
        return -1;
    }


    public static final void spawnEffect(int tone, int timer) {
        int idx;
        // Channel 3 is never tested for being free. When channels 0 to 2 are all busy, channel 3
        // is overwritten.
        for (idx = 0; channelVolume[idx] > 0 && idx < 3; ++idx) {
        }
        channelTone[idx] = tone;
        // Channel timers are fixed point with 8 fractional bits.
        channelTimer[idx] = timer << 8;
        channelVolume[idx] = 1;
    }

    public static final void updateEffects(int step) {
        for (int channel = 0; channel < 3 + 1; ++channel) {
            if (channelVolume[channel] > 0) {
                // Each update advances the timer by 8/256 plus 4/256 per combo.
                channelTimer[channel] += (comboCount << 2) + 8;
                channelVolume[channel] += step;
                // A channel expires once its volume reaches 385.
                if (channelVolume[channel] >= 3 * 128 + 1) {
                    channelVolume[channel] = 0;
                }
            }
        }
    }

    public static final void drawEffects() {
        for (int channel = 0; channel < 3 + 1; ++channel) {
            if (channelVolume[channel] > 0) {
                // The frame is (384 - volume) >> 7. Volume 1 gives frame 2, 129 gives 1, and 257
                // gives 0.
                effectSprite.draw(channelTone[channel], channelTimer[channel] >> 8, ((3 * 128 + 1) - 1 - channelVolume[channel]) >> 7, 0, true);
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
            // Positions are fixed point with 8 fractional bits. sampleCount is added to every
            // active particle and cleared after the loop, so each shift applies only once.
            channelPitch[particle] += sampleCount + (elapsed >> 2) * particleSpeed[particle];
            // The horizontal position wraps across the screen width.
            if (channelPitch[particle] >> 8 < -5) {
                channelPitch[particle] += screenWidth << 8;
            } else if (channelPitch[particle] >> 8 > screenWidth) {
                channelPitch[particle] -= screenWidth << 8;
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
        sampleCount = 0;
    }

    public static final void drawParticles() {
        if (paletteIndex == 1) {
            directGraphics.setARGBColor(-2137408513);
            for (int particle = 0; particle < 11 * 4; ++particle) {
                if (!particleActive[particle]) continue;
                graphics.drawLine(channelPitch[particle] >> 8, particleY[particle] >> 8, channelPitch[particle] >> 8, (particleY[particle] >> 8) + particleSpeed[particle] + 1);
            }
        } else {
            directGraphics.setARGBColor(-2130706433);
            for (int particle = 0; particle < 11 * 4; ++particle) {
                if (!particleActive[particle]) continue;
                graphics.fillRect(channelPitch[particle] >> 8, particleY[particle] >> 8, particleSpeed[particle], particleSpeed[particle]);
            }
        }
    }

    public static final void spawnParticle() {
        int slot;
        // When every slot is active, the last slot (43) is overwritten.
        for (slot = 0; particleActive[slot] && slot < 11 * 4 - 1; ++slot) {
        }
        channelPitch[slot] = nextRandom(screenWidth - 5) << 8;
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

    public static final void playScene() {
        // inputLocked stops a second call from entering while a scene is running.
        if (inputLocked) return;

        stopRequested = false;
        sceneRunning = true;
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
        sceneRunning = false;
    }
}
