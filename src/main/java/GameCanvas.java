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

public final class GameCanvas extends FullCanvas implements Runnable {
   public static int baseSpeed = 17;
   public static int anchorBaseline = 16;
   public static boolean paused = false;
   public static boolean soundEnabled = false;
   public static int screenWidth;
   public static int screenHeight;
   public static DirectGraphics directGraphics;
   public static int gameState;
   public static int gameSubState;
   public static int gameCounter;
   public static long timerBase;
   public static long elapsedTime;
   public static long elapsedMillis;
   public static volatile int frameCounter = 0;
   public static volatile int inputEvent = 0;
   public static int[] frameIndices;
   public static DataInputStream dataStream;
   public static int archiveSize = -1;
   public static String archiveName;
   public static char[] textBuffer;
   public static int[] layoutInfo;
   public static int counter;
   public static char[][] textLines;
   public static short[] itemKeys;
   public static byte[] itemTypes;
   public static short[] itemValues;
   public static int[] carSlots;
   public static int[] carLanes;
   public static int selectedIndex;
   public static int itemCount;
   public static int bestScore;
   public static int coinCounter;
   public static int mode;
   public static int columnCount;
   public static int menuWidth;
   public static int menuHeight;
   public static int menuX;
   public static int colCounter;
   public static int frameIndex;
   public static boolean blinkOn = true;
   public static Image backgroundImage;
   public static int exitState = -999;
   public static int menuIndex = 0;
   public static int repeatStep = 1;
   public static int cursorIndex;
   public static int phaseC;
   public static int phaseD;
   public static boolean inMenu;
   public static int blinkPhase;
   public static int blinkCountdown;
   public static long elapsedTicks;
   public static int dragOffsetX;
   public static int chunkStart;
   public static int bitDepth;
   public static int bitMask;
   public static int maxChunkSize = 32768;
   public static int[] bestScores;
   public static ByteArrayOutputStream recordBuffer;
   public static RecordStore recordStore;
   public static byte[][] musicData;
   public static boolean musicEnabled = false;
   public static boolean musicEnabled2 = false;
   public static int volumeLevel;
   public static Player player;
   public static VolumeControl volumeControl;
   public static int currentSound = -1;

   public static final byte[] readRecord(String aname, int record) {
      byte[] record2 = null;

      try {
         boolean needsClose = false;
         String previous = archiveName;
         if (dataStream == null || archiveSize == -1 || !aname.equals(previous)) {
            openArchive(aname);
            needsClose = true;
         }

         int startOffset = frameIndices[record];
         int endOffset = frameIndices[record + 1];
         // the stream can only move forward, so reopen it to go back
         if (startOffset < archiveSize) {
            archiveName = null;
            openArchive(aname);
         }

         dataStream.skip((long)(startOffset - archiveSize));
         record2 = new byte[endOffset - startOffset];
         int readOffset = 0;

         dataStream.readFully(record2);
         archiveSize = endOffset;
         if (needsClose) {
            closeArchive();
            if (previous != null) {
               openArchive(previous);
            }
         }
      } catch (Exception e) {
      }

      System.gc();
      return record2;
   }

   public static final void initTable(int menuType) {
      textLines = new char[15][];
      itemKeys = new short[15];
      itemTypes = new byte[15];
      itemValues = new short[15];
      carSlots = new int[15];
      carLanes = new int[15];
      selectedIndex = -1;
      columnCount = 1;
      itemCount = 0;
      mode = menuType;
      menuWidth = -1;
      menuHeight = -1;
      frameIndex = 0;
      inMenu = true;
   }

   public static final void setText(char[] text) {
      textBuffer = text;
      layoutInfo = wrapText(text, '\u0000', screenWidth - 10, screenHeight >> 1, 0, 2, true);
      counter = layoutInfo[13];
   }

   public static final void addItem(int key, char[] text, int carType, boolean isSelected) {
      itemKeys[itemCount] = (short)key;
      textLines[itemCount] = text;
      if (isSelected) {
         selectedIndex = itemCount;
      }

      ++itemCount;
   }

   public static final void addOptionItem(int key, char[] text, short unused, boolean isChecked, int commandId, boolean isSelected) {
      itemKeys[itemCount] = (short)key;
      textLines[itemCount] = text;
      itemTypes[itemCount] = 1;
      itemValues[itemCount] = (short)(isChecked ? 1 : 0);
      carLanes[itemCount] = commandId;
      if (isSelected) {
         selectedIndex = itemCount;
      }

      ++itemCount;
      inMenu = false;
   }

   public static final void addLabelItem(int key, char[] text, short unused, int isBold, int trackIndex, int currentValue, int maxValue, boolean showPercent, boolean isSelected) {
      textLines[itemCount] = text;
      itemTypes[itemCount] = (byte)(showPercent ? 3 : 2);
      itemValues[itemCount] = (short)currentValue;
      // upper bound in the high half, lower bound in the low half
      carSlots[itemCount] = ((short)trackIndex << 16) + (short)isBold;
      carLanes[itemCount] = maxValue;
      if (isSelected) {
         selectedIndex = itemCount;
      }

      ++itemCount;
      inMenu = false;
   }

   public static final int runMenu(int activeIndex) {
      if (backgroundImage == null) {
         try {
            backgroundImage = null;
         } catch (Exception e) {
         }
      }

      int firstPos = -1;

      int exitCode;
      for(exitCode = itemCount - 1; exitCode >= 0; --exitCode) {
         if (itemKeys[exitCode] == activeIndex) {
            firstPos = exitCode;
         }
      }

      menuIndex = 0;
      repeatStep = 1;
      if (itemCount <= 0) {
         return -1;
      } else {
         bestScore = itemCount;
         if (selectedIndex < 0) {
            selectedIndex = 0;
         }

         cursorIndex = selectedIndex % bestScore;
         phaseC = selectedIndex / bestScore;
         coinCounter = 0;
         exitCode = 0;
         short resultKey = -1;
         elapsedTicks = System.currentTimeMillis();
         inputEvent = 0;
         frameCounter = 0;
         phaseD = swapPendingKey(4);
         scrollTo(true);

         while(exitCode == 0) {
            int oldSelection = selectedIndex;
            boolean moveCursor = true;
            switch(inputEvent) {
            case 1:
               if (mode != 3) {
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
                     if (pagesLeft * bestScore + cursorIndex >= itemCount) {
                        pagesLeft -= pagesLeft * bestScore + cursorIndex - itemCount + 1;
                     }

                     if (inputEvent == 4) {
                        --phaseC;
                        if (phaseC < 0) {
                           phaseC = pagesLeft;
                        }

                        selectedIndex = phaseC * bestScore + cursorIndex;
                     } else {
                        ++phaseC;
                        if (phaseC > pagesLeft) {
                           phaseC = 0;
                        }

                        selectedIndex = phaseC * bestScore + cursorIndex;
                     }
                  }
               } else if (carLanes[selectedIndex] != -2) {
                  if (frameCounter != inputEvent) {
                     inputEvent = 0;
                  }

                  moveCursor = false;
                  int curVal = itemValues[selectedIndex];
                  short maxVal = (short)(carSlots[selectedIndex] >>> 16);
                  short minVal = (short)(carSlots[selectedIndex] & '\uffff');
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
                  if (carLanes[selectedIndex] >= 0) {
                     handleAction(carLanes[selectedIndex], curVal, true);
                  }
               }
               break;
            case 3:
               if (mode != 3) {
                  ++selectedIndex;
                  if (selectedIndex >= itemCount) {
                     selectedIndex = 0;
                  }
               }
               break;
            case 9:
            case 10:
               if (mode == 3) {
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
                     if (carLanes[selectedIndex] >= 0) {
                        handleToggle(carLanes[selectedIndex], itemValues[selectedIndex] == 1, true);
                     }
                     break;
                  case 2:
                  case 3:
                     if (carLanes[selectedIndex] == -2) {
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
               if (firstPos >= 0) {
                  resultKey = itemKeys[firstPos];
                  selectedIndex = firstPos;
                  flashSelection();
                  exitCode = 1;
               }
            }

            cursorIndex = selectedIndex % bestScore;
            phaseC = selectedIndex / bestScore;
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
            consumeCredits(deltaTime);
            counter -= deltaTime;
            if (exitCode == 0 && textBuffer != null && counter <= 0) {
               layoutText(textBuffer, layoutInfo);
               counter = layoutInfo[13];
            }

            elapsedTicks = now;
            updateTimer();
         }

         scrollTo(false);
         swapPendingKey(phaseD);
         textLines = null;
         itemTypes = null;
         carSlots = null;
         carLanes = null;
         textBuffer = null;
         layoutInfo = null;
         if (inMenu) {
            clearItems();
         }

         long now = System.currentTimeMillis();
         int elapsed = (int)(now - timerBase);
         elapsedMillis += (long)elapsed;
         elapsedTime += (long)elapsed;
         timerBase = now;
         return resultKey;
      }
   }

   public static final void flashSelection() {
      for(int i = 3; i >= 0; --i) {
         blinkOn = !blinkOn;
         repaintNow();
         waitFor(40);
         consumeCredits(40);
      }

      blinkOn = true;
   }

   public static final void clearItems() {
      itemKeys = null;
      itemValues = null;
   }

   public static final int showMenu(char[] title, char[] options) {
      int currentSound = -1;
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
            addItem(0, itemText, -1, i == 0);
         }
      } else {
         initTable(3);
         textBuffer = title;
         layoutInfo = wrapText(title, '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
         addItem(0, getStringChars(baseSpeed), -1, true);
         addItem(1, getStringChars(anchorBaseline), -1, false);
         currentSound = 1;
      }

      return runMenu(currentSound);
   }

   public static final void runLoop(char[] text, int containerX, int containerY, int width, int startX, int startY, int textWidth, int textHeight, int alignment, int delayMs, boolean allowScroll) {
      setPaused(true);
      textBuffer = text;
      layoutInfo = wrapText(text, '\u0000', textWidth, textHeight, 0, 2, allowScroll);
      menuX = startX;
      colCounter = startY;
      menuWidth = layoutInfo[5];
      menuHeight = layoutInfo[7];
      if (delayMs == -1) {
         delayMs = layoutInfo[13];
      }

      if ((alignment & 16) != 0) {
         menuWidth = screenWidth;
         colCounter = screenHeight - (menuHeight >> 1) - 1;
      }

      if ((alignment & 4) != 0) {
         menuX = screenWidth - menuWidth;
         menuHeight = screenHeight;
      }

      inputEvent = 0;
      phaseD = swapPendingKey(12);
      long firstTime = System.currentTimeMillis();
      long second = 0L;
      blinkCountdown = 0;
      blinkPhase = 0;
      int done = 0;

      setPaused(false);
      while (done == 0) {
         if (TextRenderer.selectedIndex == 1) {
            if (inputEvent == 11) {
               done = 1;
               TextRenderer.selectedIndex = -1;
            } else if (inputEvent == 9 || inputEvent == 10 || delayMs >= 0 && System.currentTimeMillis() - firstTime > (long)delayMs) {
               int totalPages = TextRenderer.credits.length / TextRenderer.fontSize + (TextRenderer.credits.length % TextRenderer.fontSize == 0 ? 0 : 1);
               TextRenderer.offset = Math.min(totalPages, TextRenderer.offset + 1);
               if (TextRenderer.offset == totalPages) {
                  done = 1;
                  TextRenderer.selectedIndex = -1;
               } else {
                  firstTime = System.currentTimeMillis();
               }
            }
         } else if (inputEvent == exitState) {
            done = 1;
         } else if (inputEvent == 9 || inputEvent == 10 || delayMs >= 0 && System.currentTimeMillis() - firstTime > (long)delayMs) {
            if (isLayoutComplete(layoutInfo)) {
               done = 1;
            } else {
               layoutText(textBuffer, layoutInfo);
               menuWidth = layoutInfo[5];
               menuHeight = layoutInfo[7];
               firstTime = System.currentTimeMillis();
               if (delayMs == -1) {
                  delayMs = layoutInfo[13];
               }

               if ((alignment & 16) != 0) {
                  menuWidth = screenWidth;
                  colCounter = screenHeight - (menuHeight >> 1);
               }

               if ((alignment & 4) != 0) {
                  menuX = screenWidth - menuWidth;
                  menuHeight = screenHeight;
               }
            }
         } else if (phaseD == 2 && inputEvent == 11) {
            done = 1;
         }

         if (inputEvent != exitState) {
            inputEvent = 0;
         }

         updateTimer();
         repaintNow();
         waitFor(50);
         second = System.currentTimeMillis();
         consumeCredits((int)(second - elapsedTicks));
         blinkCountdown -= 50;
         if (blinkCountdown <= 0) {
            ++blinkPhase;
            if (blinkPhase == 3) {
               blinkPhase = 1;
            }

            blinkCountdown = 500;
         }

         elapsedTicks = second;
      }

      blinkPhase = 0;
      swapPendingKey(phaseD);
      phaseD = -1;
      textBuffer = null;
      layoutInfo = null;
      second = System.currentTimeMillis();
      int elapsed = (int)(second - timerBase);
      elapsedMillis += (long)elapsed;
      elapsedTime += (long)elapsed;
      timerBase = second;
      if (inputEvent != exitState) {
         inputEvent = 0;
      }
   }

   public static final int padLength(int dataSize) {
      int padding = 0;
      int maxSize = dataSize - maxChunkSize;

      // every extra IDAT chunk adds length, type, CRC and a stored-block header
      for(int i = 0; maxSize >= 0; maxSize -= maxChunkSize) {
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

      int i = 37 + paletteLength + 8 + 4 + 11 + scanlineSize + padDelta + 8 + 4 + 8;
      int transIndex = findTransparentIndex(palette, paletteOffset, paletteLength);
      if (transIndex >= 0) {
         i += 13;
      }

      byte[] output = new byte[i];
      dragOffsetX = 0;
      // PNG signature
      dragOffsetX = writeInt(output, dragOffsetX, -1991225785);
      dragOffsetX = writeInt(output, dragOffsetX, 218765834);
      // IHDR: 8-bit indexed colour
      chunkStart = dragOffsetX = writeInt(output, dragOffsetX, 13);
      dragOffsetX = writeInt(output, dragOffsetX, 1229472850);
      dragOffsetX = writeInt(output, dragOffsetX, width);
      dragOffsetX = writeInt(output, dragOffsetX, height);
      dragOffsetX = writeInt(output, dragOffsetX, 134414336);
      output[dragOffsetX++] = 0;
      int crc = crc32(output, chunkStart, dragOffsetX - chunkStart);
      dragOffsetX = writeInt(output, dragOffsetX, crc);
      // PLTE
      chunkStart = dragOffsetX = writeInt(output, dragOffsetX, paletteLength);
      dragOffsetX = writeInt(output, dragOffsetX, 1347179589);
      System.arraycopy(palette, paletteOffset, output, dragOffsetX, paletteLength);
      dragOffsetX += paletteLength;
      crc = crc32(output, chunkStart, dragOffsetX - chunkStart);
      dragOffsetX = writeInt(output, dragOffsetX, crc);
      if (transIndex >= 0) {
         // tRNS: the magenta palette entry is transparent
         chunkStart = dragOffsetX = writeInt(output, dragOffsetX, 1);
         dragOffsetX = writeInt(output, dragOffsetX, 1951551059);
         output[dragOffsetX++] = (byte)transIndex;
         crc = crc32(output, chunkStart, dragOffsetX - chunkStart);
         dragOffsetX = writeInt(output, dragOffsetX, crc);
      }

      // IDAT chunks holding stored deflate blocks; the pixel data is filled in later
      int remaining = scanlineSize;
      int blockPos = dragOffsetX;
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
            dragOffsetX = pos;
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

      for(; startPos < dragOffsetX; startPos += 17) {
         chunkStart = startPos - (blockIndex++ == 0 ? 7 : 5) - 4;
         int deflateLen = (png[startPos - 4] & 255) + ((png[startPos - 3] & 255) << 8);
         adler = adler32Update(adler, png, startPos, deflateLen);
         startPos += deflateLen;
         writeInt(png, startPos, crc32(png, chunkStart, startPos - chunkStart));
      }

      dragOffsetX = writeInt(png, dragOffsetX, adler);
      int crc = crc32(png, chunkStart, dragOffsetX - chunkStart);
      dragOffsetX = writeInt(png, dragOffsetX, crc);
      // IEND
      dragOffsetX = writeInt(png, dragOffsetX, 0);
      chunkStart = dragOffsetX;
      dragOffsetX = writeInt(png, dragOffsetX, 1229278788);
      crc = crc32(png, chunkStart, dragOffsetX - chunkStart);
      dragOffsetX = writeInt(png, dragOffsetX, crc);
   }

   public static final byte writeBits(byte[] target, int nrBits) {
      int result = 0;

      for(int b = nrBits - 1; b >= 0; --b) {
         result += (target[bitDepth] >> bitMask & 1) << b;
         --bitMask;
         if (bitMask == -1) {
            bitMask = 7;
            ++bitDepth;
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
      bestScores = new int[256];

      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 0; k < 8; ++k) {
            if ((c & 1) != 0) {
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         bestScores[n] = c;
      }
   }

   public static final int crc32Update(int crc, byte[] data, int offset, int length) {
      int c = crc;
      if (bestScores == null) {
         initCrcTable();
      }

      for(int n = offset; n < offset + length; ++n) {
         c = bestScores[(c ^ data[n]) & 255] ^ c >>> 8;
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
            return i / 3;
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
      byte[] byte2 = recordBuffer.toByteArray();

      try {
         recordStore.addRecord(byte2, 0, byte2.length);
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
               if (soundIndex >= musicData.length) {
                  soundIndex = musicData.length - 1;
               }

               data = musicData[soundIndex];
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

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         }
      } catch (Exception e) {
      }
   }
}
