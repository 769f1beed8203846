import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int difficultyLevel = 17;
    public static int paintMaxHeapKB = 16;
    public static boolean paused = false;

    // Canvas state
    public static Canvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;

    public static long gameTimeMs;
    public static long deltaTimeMs;
    public static long deltaTicks;

    public static int uiFlags;
    public static volatile int inputEvent = 0;
    public static volatile int inputState = 0;
    public static volatile boolean gameRunning = true;

    public static int gameMode;

    // PNG building state: write offset and bit reader position
    public static int pngOffset;
    public static int bitReadPos;
    public static int bitReadShift;

    // Audio
    public static int audioVolume;
    public static Player audioPlayer;
    public static VolumeControl volumeControl;

    // Text resources
    public static char[][] textChars;
    /**
     * gearRpmMax starts at three times gearRpmMin.
     */
    public static int gearRpmMax = 3 * GameCanvas.baseMetrics[1];
    public static int gearRpmMin = GameCanvas.baseMetrics[1];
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
    public static final int[] ramp;

    public static MainMidlet midlet;
    public static Display display;
    public static volatile Thread gameThread;
    public static volatile int gameLoopState;
    public static volatile boolean interrupted;
    public static Image splashImage;
    public static int speed;

    public static final void stopMusic() {
        // If stop or close throws, the fields keep the old player.
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                audioPlayer.close();
                volumeControl = null;
                audioPlayer = null;
            } catch (Exception e1) {
                /* ignore */
            }
        }
    }

    public static final void setVolume(int level) {
        // The level is stored even when no player is active.
        audioVolume = level;
        if (volumeControl != null) volumeControl.setLevel(level);
    }

    public static final void loadString(DataInputStream stream) {
        try {
            String[] lines = new String[0x54]; // 84
            textChars = new char[0x54][];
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
                textChars[idx] = lines[idx].toCharArray();
                System.out.println(new StringBuffer().append("len[").append(idx).append("]:").toString());
                for (int i = 0; i < textChars[idx].length; i++) {
                    System.out.print(new StringBuffer().append(" ").append(textChars[idx][i]).toString());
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
        return textChars[index];
    }

    public static final void allocateSprites(int count) {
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

    public static final void loadSprite(int index, Image img, byte[] imageData) {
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
            int bpc = fontCaseSensitive[index] ? 0 : 1;
            char[] chars = new char[count << bpc];
            fontGlyphOffsets[index] = new int[count];
            fontGlyphData[index] = new int[count][];
            for (int i = 0; i < count; i++) {
                chars[i << bpc] = dis.readChar();
                if (bpc > 0) {
                    // Twins below 0x80 are computed, while others are read from the stream.
                    if (chars[i << bpc] < 0x80) {
                        chars[(i << bpc) + 1] = Character.toUpperCase(chars[i << bpc]);
                    } else {
                        chars[(i << bpc) + 1] = dis.readChar();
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
        int bpc;
        if (length == 10) {
            bpc = 11;
        } else {
            bpc = length;
        }
        int maxLen = offset + bpc;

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
        TextRenderer.drawOutlinedString(g, sb.toString(), x, y, 0, savedColor, 20);
        System.out.println(new StringBuffer().append("stb.toString().leng=").append(sb.toString().length()).toString());
    }

    public static final void setSpriteColor(int fontIndex, int color) {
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

        boolean disable_caret = wrapChar == 0;
        // Every char is 18 wide and lines are capped at 10 chars. Width 100 with no wrap char
        // gives 100 / 18 = 5; a wrap char multiplies that by 4 before the cap.
        int maxCharsPerLine = Math.min(10, Math.max(width / measureCharWidth(fontIndex, 'i') * (disable_caret ? 1 : 4), 1));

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
            boolean extra_hyphen = false;

            if (len <= 0) break;
            for (int i = 0; i < len; i++) {
                if (explicitWrap != -1 || charTagPos != -1) break;
                if (lineLen <= width) {
                    wrapAt = i + 1;
                } else if (disable_caret && spacePos >= 0) {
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
                    } else if (!disable_caret && explicitWrap == -1 && ch == wrapChar) {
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
            if (disable_caret && wrapAt < len) {
                extra_hyphen = true;
                len = wrapAt - 3;
                advance = 0;
            }

            int tempWidth = measureCharsWidth(fontIndex, chars, start, len);
            if (tempWidth > maxWidth) maxWidth = tempWidth;

            // The length must stay below 32768 because bit 15 is the hyphen flag, and start is
            // read back with >>> 16.
            lines[lineCount] = (start << 16) + len + (extra_hyphen ? 32768 : 0);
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
        int startRow = height / fullLineHeight;
        result[0] = lineCount;
        result[14] = lineSpacing;
        result[1] = startRow;
        result[3] = -1;
        result[4] = 0;
        result[5] = maxWidth;
        result[6] = lineCount * fullLineHeight;
        if (lineCount > 0) {
            result[10] = startRow * fullLineHeight / lineCount;
            result[11] = startRow * fullLineHeight % lineCount;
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
        data[13] = gearRpmMax;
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
        // Each counted word adds gearRpmMin on top of the gearRpmMax base.
        data[13] += longWordCount * gearRpmMin;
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
        return (int) (l * (long) range >> 32);
    }

    public static final int sinDegrees(int angle) {
        // Only one wrap is applied, so the angle must lie within -360..719; cosDegrees narrows
        // that to -450..629.
        if (angle < 0) angle += 360;
        else if (angle >= 360) angle -= 360;
        // Only ramp[0..89] is read. The other quadrants mirror or negate it.
        if (angle < 90) return ramp[angle];
        if (angle < 180) return ramp[179 - angle];
        if (angle < 270) return -ramp[angle - 180];
        return -ramp[359 - angle];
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
            byte[] png = createPngBuffer(palette, 0, palette.length, width, height);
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
            finishPng(png, dataStart);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e1) {
            return null;
        }
    }

    // Thread lifecycle
    public GameCanvas(MIDlet m, Display d) {
        canvas = this;
        display = d;
        midlet = (MainMidlet) m;
        gameLoopState = 0;
        splashImage = loadImage("/splg.png", -1, 0, 0);
        speed = 1500;
        switchBoost();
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
        interrupted = true;
    }

    /**
     * Losing the screen interrupts the loop and releases the music player.
     */
    public final void hideNotify() {
        interrupted = true;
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
}
