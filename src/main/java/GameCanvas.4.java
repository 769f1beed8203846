import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * 17 is Graphics.TOP | Graphics.HCENTER.
     */
    public static int textAnchor = 17;
    public static int tileSize = 16;
    public static boolean paused = false;
    public static int screenW;
    public static int screenH;
    public static Graphics currentGraphics;
    public static DirectGraphics directGraphics;
    public static long musicTime;
    public static int flags;
    public static volatile int keyState = 0;
    public static volatile boolean frameDrawn = true;
    public static volatile boolean paintStarted = false;
    public static boolean soundEnabled;
    public static int[] intBuffer;
    public static DataInputStream dataInput;
    public static int openResource = -1;
    public static String resourceName;
    public static int resourceOffset;
    public static short[] shortTable;
    public static byte[] byteTable;
    public static int statusValue;
    public static int statusLimit;
    public static int previousState;
    public static char[][] textTable;
    public static volatile int gameState;
    public Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static int horizonBase;
    public static int panoramaWidth;
    public static int panoramaMask;
    public static int extraRows;
    public static int steering;
    public static int cameraX;
    public static int roadCenterX;
    public static int throttle;
    public static int speed;
    public static int roadOffset;
    public static int scrollY;
    public static int distance;
    public static int totalDistance;
    public static int horizonTarget;
    public static int roadSlope;
    public static int panoramaX;
    public static int horizonPos;
    public static int[] curveState;
    public static int[] curveParams;
    public static int[] lineOffsets;
    public static int[] lineWidths;
    public static int[] lineScales;
    public static int trackSection;
    public static int raceMode;
    public static int nextTrackSection;
    public static int lapValue;
    public static Image[][] images;
    public static boolean leftKeyHint;
    public static boolean rightKeyHint;
    public static boolean leftAltHint;
    public static boolean rightAltHint;
    public static int loadProgress;
    public static int progressStep;
    public static int frameTick;
    public static Image skylineImage;
    public static Image groundImage;
    public static Image overlayImage;
    public static boolean overlayVisible;
    public static Image splashImage;
    public static Sprite noticeSprite;
    public static Image arrowImage;
    public static Sprite hudSprite;
    public static int hudSlide;
    public static final int[] playerHeights;
    public static int menuSelection;
    public static Sprite playerSprite;
    public static int playerSize;
    public static int stallCounter;
    public static boolean jumping;
    public static int jumpTimer;
    public static int damage;
    public static int animCounter;
    public static int messageTimer;
    public static boolean messageBlink;
    public static int messageId;
    public static int[] fontMetrics;
    public static int noticeTimer;
    public static int introTimer;
    public static int outroStage;
    public static int outroRightX;
    public static int outroLeftX;
    public static final int[] skyColors;
    public static final int[] horizonColors;
    public static final int[] groundColors;
    public static int colorScheme;
    public static int panoramaVelocity;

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
        currentGraphics = g;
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
                    drawLayout(screenW >> 1, 4, 0xff00ff, 9, getStringChars(messageId), fontMetrics);
                }
                // The bar sits an eighth of the screen above the bottom, for example at 182 on a
                // 208 px screen.
                int barY = screenH - (screenH >> 3);
                if (textTable != null) {
                    drawCharsLine(0, getStringChars(0), 0, getStringChars(0).length,
                            (screenW - 72) / 2 + 2, barY - 3 - getLineHeight(0));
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
                    g.fillRect((screenW - 25 * progressStep >> 1) + i * progressStep, barY + 2, progressStep, 3);
                }
                g.setColor(0x000000);
                g.drawRect(screenW - 25 * progressStep - 4 >> 1, barY, 25 * progressStep + 3, 6);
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
                drawRoad();
                drawRoadside();
                // Steering picks the sprite frame around a centre frame. Size 2 changes frame
                // every 512 units around frame 2, other sizes every 1024 units around frame 1. For
                // example, steering 1024 gives frame 0 for both, while steering -600 gives 3 for
                // size 2 but stays 1 otherwise.
                int frame;
                if (playerSize == 2) {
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
                if (playerSize == 0 && !jumping && jumpTimer < 0 && keyState == 1
                        && frame == 1 && ((animCounter >> 3 & 3) == 1 || (animCounter >> 3 & 3) == 2)) {
                    playerSprite.draw(screenW >> 1, screenH - 4 - (playerHeights[playerSize] >> 1), 3,
                            animCounter >> 3 & 1, true);
                } else {
                    playerSprite.draw(screenW >> 1, screenH - 4 - (playerHeights[playerSize] >> 1), frame,
                            animCounter >> 3 & 1, true);
                }

                drawObstacles();

                if (colorScheme == 2 || colorScheme == 1) {
                    drawAtmosphere();
                }

                if (raceMode == 0) {
                    // hudSlide is in 1/16 px.
                    if (frameTick < 200 && hudSlide > 0) {
                        hudSprite.draw(screenW - 62, screenH - (hudSlide >> 4), 0, 0, false);
                    } else if (damage >> 8 >= 90) {
                        hudSprite.draw(screenW - 62, screenH - (hudSlide >> 4), 0,
                                1 + (frameTick >> 4 & 1), false);
                    }
                } else if (frameTick < 200 && hudSlide > 0) {
                    hudSprite.draw(screenW - 72, screenH - (hudSlide >> 4) + 3, lapValue >> 10, 0, false);
                    hudSprite.draw(screenW - 54, screenH - (hudSlide >> 4) + 3, 4, 0, false);
                    hudSprite.draw(screenW - 36, screenH - (hudSlide >> 4) + 3, 5, 0, false);
                    hudSprite.draw(screenW - 18, screenH - (hudSlide >> 4) + 3, 6, 0, false);
                }

                // Hints blink, visible 6 ticks out of every 8. The arrow ends at the quarter mark
                // with key images beside it, and the right side mirrors this with a flipped arrow.
                if ((frameTick & 7) < 6) {
                    if (leftKeyHint || leftAltHint) {
                        g.drawImage(arrowImage, screenW >> 2, screenH >> 1, Graphics.RIGHT | Graphics.VCENTER);
                        if (leftKeyHint) {
                            g.drawImage(images[22][6], screenW >> 2, screenH >> 1,
                                    Graphics.LEFT | Graphics.VCENTER);
                        }
                        if (leftAltHint && !leftKeyHint) {
                            g.drawImage(images[23][6], screenW >> 2, screenH >> 1,
                                    Graphics.LEFT | Graphics.VCENTER);
                        } else if (leftAltHint) {
                            g.drawImage(images[23][6], (screenW >> 2) + images[22][6].getWidth(), screenH >> 1,
                                    Graphics.LEFT | Graphics.VCENTER);
                        }
                    }
                    if (rightKeyHint || rightAltHint) {
                        directGraphics.drawImage(arrowImage, screenW - (screenW >> 2), screenH >> 1,
                                Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                        if (rightKeyHint) {
                            g.drawImage(images[22][6], screenW - (screenW >> 2), screenH >> 1,
                                    Graphics.RIGHT | Graphics.VCENTER);
                        }
                        if (rightAltHint && !rightKeyHint) {
                            g.drawImage(images[23][6], screenW - (screenW >> 2), screenH >> 1,
                                    Graphics.RIGHT | Graphics.VCENTER);
                        } else if (rightAltHint) {
                            g.drawImage(images[23][6], screenW - (screenW >> 2) - images[22][6].getWidth(),
                                    screenH >> 1, Graphics.RIGHT | Graphics.VCENTER);
                        }
                    }
                }

                drawStatusBar();

                if (messageTimer > 0) {
                    // A blinking message is hidden for one two-tick step out of four. The band is
                    // fontMetrics[7] + 5 px high and centred.
                    if (!messageBlink || (frameTick >> 1 & 3) < 3) {
                        directGraphics.setARGBColor(0xcf0086aa);
                        g.fillRect(0, (screenH >> 1) - (fontMetrics[7] >> 1) - 3, screenW, fontMetrics[7] + 5);
                        directGraphics.setARGBColor(0xffffffff);
                        g.drawLine(0, (screenH >> 1) - (fontMetrics[7] >> 1) - 3, screenW,
                                (screenH >> 1) - (fontMetrics[7] >> 1) - 3);
                        g.drawLine(0, (screenH >> 1) + (fontMetrics[7] >> 1) + 2, screenW,
                                (screenH >> 1) + (fontMetrics[7] >> 1) + 2);
                        setSpriteColor(0, 0xfffddabe);
                        drawLayout(screenW >> 1, screenH >> 1, 0xff00ff, 41, getStringChars(messageId),
                                fontMetrics);
                    }
                }

                if (noticeTimer > 0 && (frameTick >> 1 & 3) < 3) {
                    // Frame 0 shows only while noticeTimer is exactly 1500.
                    noticeSprite.draw(screenW >> 1, screenH - 2 - 9, noticeTimer == 1500 ? 0 : 1, 0, true);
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
                    drawCharsLine(0, getStringChars(12), 0, getStringChars(12).length,
                            screenW - 2 - measureCharsWidth(0, getStringChars(11), 0, getStringChars(11).length),
                            screenH - y);
                    drawCharsLine(0, getStringChars(11), 0, getStringChars(11).length, 2, screenH - y);
                }

                if (state == 9) {
                    drawMenu(menuSelection, true);
                }
                break;
            }

            case 8: {
                drawBackground();
                drawMenu(0, false);
                drawCharsLine(0, getStringChars(9), 0, getStringChars(9).length, 2,
                        screenH - getLineHeight(0));
                break;
            }

            case 10: {
                drawBackground();
                int y = screenH >> 3;
                if (splashImage != null) {
                    int sy;
                    // The splash is centred vertically, then moved halfway up again. If that
                    // leaves less than 24 px below it, it rises another 24, but never above the
                    // top. With screenH 208 and a 100 px image this gives 54, then 27, leaving 81
                    // px free.
                    if ((sy = screenH - splashImage.getHeight() >> 1) > 0) {
                        sy >>= 1;
                    }
                    if (screenH - sy - splashImage.getHeight() < 24) {
                        sy -= 24;
                    }
                    if (sy < 0) {
                        sy = 0;
                    }
                    g.drawImage(splashImage, screenW >> 1, sy, Graphics.TOP | Graphics.HCENTER);
                    // Outro pictures are bottom-anchored on this y, so they stand just under the
                    // splash.
                    y = sy + (splashImage.getHeight() + 2);
                }
                switch (outroStage) {
                    case 3:
                        g.drawImage(images[4][7], screenW - (outroRightX >> 4), y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (images[4][7] != null) {
                            g.drawImage(images[4][7], screenW - (outroRightX >> 4), y,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        g.drawImage(images[16][7], outroLeftX >> 4, y, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 11:
                    case 21:
                    case 31:
                    case 41:
                        g.drawImage(images[16][7], 0, y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 12:
                    case 22:
                    case 32:
                    case 42:
                        g.drawImage(images[16][7], 0, y, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(images[4][7], screenW - (outroRightX >> 4), y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                // The text is left out under the confirm overlay and from outro stage 5 on.
                if (gameState != 12 && outroStage < 5) {
                    drawCharsLine(0, getStringChars(82), 0, getStringChars(82).length,
                            screenW - 2 - measureCharsWidth(0, getStringChars(82), 0, getStringChars(82).length),
                            screenH - getLineHeight(0));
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
                g.fillRect(0, 0, screenW, screenH);
                if (splashImage != null) {
                    g.drawImage(splashImage, screenW >> 1, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }

            case 15: {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(-1);
                // This is a bold medium system font. setColor(-1) gives white because the top byte
                // is ignored.
                Font f = Font.getFont(0, 1, 0);
                g.setFont(f);
                char[] text = getStringChars(83);
                g.drawChars(text, 0, text.length, screenW - f.charsWidth(text, 0, text.length) >> 1,
                        screenH - f.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }

            default:
                break;
        }

        // Overlays are painted last, on top of the interrupted state's picture.
        if (gameState == 4) {
            drawPauseOverlay();
        }

        if (gameState == 12) {
            drawConfirmOverlay();
        }

        if (overlayVisible) {
            g.drawImage(overlayImage, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        currentGraphics = null;
        directGraphics = null;
    }

    public static final void initRoadBuffers() {
        curveState = new int[3];
        curveParams = new int[3];
        // There is one entry per scan line plus extraRows. screenH and extraRows must be set
        // first, and this must run before resetScroll, which writes curveState and lineOffsets.
        lineOffsets = new int[screenH + extraRows];
        lineWidths = new int[screenH + extraRows];
        lineScales = new int[screenH + extraRows];
    }

    public static final void resetScroll() {
        // Positions here are in 1/256 px, so screenW << 7 is the screen centre; a 176 px screen
        // gives 88 << 8.
        roadCenterX = screenW << 7;
        cameraX = roadCenterX + 256 * 70;
        // The camera starts 70 px right of the road centre, so the slope begins at (-70 << 8) >> 6
        // = -280.
        roadSlope = roadCenterX - cameraX >> 6;
        distance = 0;
        totalDistance = 0;
        scrollY = screenH << 8;
        // This equals screenH - 78, so a 208 px screen rests the horizon at row 130.
        horizonBase = 130 - (208 - screenH);
        horizonTarget = horizonBase;
        panoramaX = 0;
        horizonPos = horizonTarget << 8;
        curveState[1] = 0;
        curveState[2] = 0;
        roadOffset = 0;
        for (int i = 0; i < screenH; i++) {
            lineOffsets[i] = 0;
        }
        resetItemPos();
    }

    public static final void updateScroll() {
        // curveState[1] values 3, 5 and 7 increase horizonPos, moving the horizon down the screen,
        // and 4, 6 and 8 decrease it. The step is the low four bits of curveParams[0] scaled by
        // speed.
        if (curveState[1] != 3 && curveState[1] != 5 && curveState[1] != 7) {
            if (curveState[1] == 4 || curveState[1] == 6 || curveState[1] == 8) {
                horizonPos -= (curveParams[0] & 0xf) * 100 * speed >> 8;
            }
        } else {
            horizonPos += (curveParams[0] & 0xf) * 100 * speed >> 8;
        }
        // Values 1, 5 and 6 and values 2, 7 and 8 turn opposite ways. Per unit of curveParams[0]
        // >> 8, the camera moves 600 and the panorama 400, so the backdrop lags the road.
        // panoramaVelocity keeps its last value on straights.
        if (curveState[0] != 1 && curveState[0] != 5 && curveState[0] != 6) {
            if (curveState[0] == 2 || curveState[0] == 7 || curveState[0] == 8) {
                cameraX += (curveParams[0] >> 8) * 600 * speed >> 8;
                panoramaX -= (curveParams[0] >> 8) * 400 * speed >> 8;
                panoramaVelocity = -((curveParams[0] >> 8) * 400 * speed) >> 8;
            }
        } else {
            cameraX -= (curveParams[0] >> 8) * 600 * speed >> 8;
            panoramaX += (curveParams[0] >> 8) * 400 * speed >> 8;
            panoramaVelocity = (curveParams[0] >> 8) * 400 * speed >> 8;
        }
        // Without a vertical curve the horizon drifts back to its resting height
        if (curveState[0] != 3 && curveState[0] != 4 && curveState[0] != 6 && curveState[0] != 8
                && curveState[0] != 5 && curveState[0] != 7) {
            // Each step is clamped so the horizon lands exactly on horizonTarget instead of
            // overshooting.
            if (horizonPos >> 8 > horizonTarget) {
                horizonPos -= speed << 1;
                if (horizonPos >> 8 < horizonTarget) {
                    horizonPos = horizonTarget << 8;
                }
            } else if (horizonPos >> 8 < horizonTarget) {
                horizonPos += speed << 1;
                if (horizonPos >> 8 > horizonTarget) {
                    horizonPos = horizonTarget << 8;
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
        stallCounter += speed << 8;
        if (stallCounter > 0) {
            stallCounter = 0;
        }
        // stallCounter gathers speed << 8 every tick but is clamped at zero, so only negative
        // speed drives it down. Below -20 << 13 (-163840) the car is stopped and the counter is
        // pinned at exactly -163840. That value still sits on the threshold, so one more tick of
        // negative speed stops it again.
        if (stallCounter >> 13 < -20) {
            throttle = 0;
            speed = 0;
            stallCounter = -163840;
        } else {
            // Negative throttle cancels steering.
            if (throttle < 0) {
                steering = 0;
            }
            distance += speed << 8;
            totalDistance += speed << 8;
            // In race modes the pending section takes over only once distance passes 320 << 13.
            if (raceMode != 0 && trackSection != nextTrackSection && distance >> 13 > 320) {
                trackSection = nextTrackSection;
            }
        }
        scrollY += speed << 3;
        // When the scroll reaches the screen bottom it restarts at the horizon, and item positions
        // are reset.
        if (scrollY >= screenH << 8) {
            scrollY = horizonTarget << 8;
            resetItemPos();
        }
    }

    public static final void drawScenery() {
        Graphics g = currentGraphics;
        // skylineY lies 32 px above the midpoint of the current and resting horizon. The sky
        // colour fills above skylineY - 104, and the horizon colour fills from there down to
        // groundY.
        int skylineY = ((horizonPos >> 8) + horizonBase >> 1) - 32;
        int groundY = (horizonPos >> 8) + 16;

        g.setColor(skyColors[colorScheme]);
        g.fillRect(0, 0, screenW, skylineY - 104);
        g.setColor(horizonColors[colorScheme]);
        g.fillRect(0, skylineY - 104, screenW, groundY - skylineY + 104);
        // Adding frameTick makes the skyline drift even at rest. The mask wraps the x position,
        // and the copy one panoramaWidth to the left fills the gap. A third copy is needed only
        // when the screen is wider than the panorama.
        g.drawImage(skylineImage, (panoramaX >> 8) + frameTick & panoramaMask, skylineY,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(skylineImage, ((panoramaX >> 8) + frameTick & panoramaMask) - panoramaWidth, skylineY,
                Graphics.BOTTOM | Graphics.LEFT);
        if (screenW > panoramaWidth) {
            g.drawImage(skylineImage, ((panoramaX >> 8) + frameTick & panoramaMask) + panoramaWidth, skylineY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(groundColors[colorScheme]);
        g.fillRect(0, groundY, screenW, 200);
        // The ground layer is not masked; updateScroll keeps panoramaX within one panorama width.
        g.drawImage(groundImage, panoramaX >> 8, groundY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(groundImage, (panoramaX >> 8) - panoramaWidth, groundY, Graphics.BOTTOM | Graphics.LEFT);
        if (screenW > panoramaWidth) {
            g.drawImage(groundImage, (panoramaX >> 8) + panoramaWidth, groundY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
