/*
 * Drives the main menu through the real key path with Game's helpers, after Game.toMainMenu(false)
 * has answered the sound question with the right soft key. The tests run in name order and share
 * one emulator and one set of GameCanvas statics, so each leaves a menu over state 2 open for the
 * next, and the exit test comes last because it ends the game loop. Checks read GameCanvas fields
 * directly and, for painting, sample pixels of the emulator's screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its jobs, played from the keys; sound was refused at the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once before all tests; afterwards Game.pressedMenu holds the arrays of the menu the
     * sound answer was pressed in, so the first awaitMenu in a test only ends on a freshly built
     * menu.
     */
    @BeforeClass
    public static void startToMainMenu() {
        Game.toMainMenu(false);
    }

    @Test
    public void a_soundQuestionAnsweredNoLeavesMusicOff() {
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(GameCanvas.musicEnabled2);
    }

    @Test
    public void b_keysBecomeEventsAndAHeldKeyStaysApartFromTheLastPress() {
        // Each pair is a key code and the event keyEvent must return: the four directions and
        // select come both from the negative game codes and from the digit keys '2', '6', '8', '4'
        // and '5' (50, 54, 56, 52, 53), while '*' and the code -10 both give 12.
        int[][] codes = {{-1, 1}, {-4, 2}, {-2, 3}, {-3, 4}, {-5, 9}, {-6, 10}, {-7, 11}, {50, 1}, {54, 2}, {56, 3}, {52, 4},
                {53, 9}, {'*', 12}, {-10, 12}};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i][0], codes[i][1], GameCanvas.keyEvent(codes[i][0]));
        }
        // The test writes keyState and inputEvent by hand while the game loop also reads them, so
        // both are saved here and put back in finally, leaving later tests no stray key.
        int held = GameCanvas.keyState;
        int event = GameCanvas.inputEvent;
        try {
            // Up then '*' are pressed with no release between them, so keyState ends on the event
            // of '*' while the earlier press of up is left behind.
            GameCanvas.mapKeyEvent(-1);
            GameCanvas.mapKeyEvent('*');
            GameCanvas.clearKey(-1); // releasing another key keeps the one held
            assertEquals(12, GameCanvas.keyState);
            GameCanvas.clearKey('*');
            assertEquals(0, GameCanvas.keyState);
            assertEquals(12, GameCanvas.inputEvent); // the press waits for the game
        } finally {
            GameCanvas.keyState = held;
            GameCanvas.inputEvent = event;
        }
    }

    @Test
    public void c_theMenuIsPaintedWithItsSelectionHighlighted() {
        // Rows are one line of font 0 plus 2 pixels, and the block of itemCount rows is centred
        // vertically; since - binds tighter than >>, top is (screenHeight - itemCount *
        // lineHeight) / 2, e.g. a 320-pixel screen with 6 rows of 20 gives (320 - 120) >> 1 = 100.
        int lineHeight = GameCanvas.getLineHeight(0) + 2;
        int top = GameCanvas.screenHeight - GameCanvas.itemCount * lineHeight >> 1;
        int selected = GameCanvas.selectedIndex;
        // The sample point is 8 pixels in and one below the top of the selected row; awaitPixel
        // polls because the game thread paints on its own schedule.
        Game.awaitPixel("the highlight on the selected item", 8, top + selected * lineHeight + 1, 0x00808C);
        Game.press(Game.DOWN);
        Game.awaitPixel("the highlight on the next item", 8, top + (selected + 1) * lineHeight + 1, 0x00808C);
        assertEquals(selected + 1, GameCanvas.selectedIndex);
        // The old row must have lost the highlight colour, so the selection is one bar that moves
        // rather than a second bar drawn beside the first.
        assertFalse(0x00808C == Game.pixel(Game.screen(), 8, top + selected * lineHeight + 1));
    }

    @Test
    public void d_optionsSwitchMusicMoveTheVolumeAndBackSavesThem() throws Exception {
        // Item key 5 opens the options menu, whose first item (key 18) is the music switch toggled
        // by the selects below.
        Game.choose(5);
        Game.awaitMenu(2);
        assertEquals(18, GameCanvas.itemKeys[0]);
        Game.pressTaken(Game.SELECT); // music on
        assertTrue(GameCanvas.musicEnabled);
        Game.pressTaken(Game.SELECT); // and off again
        assertFalse(GameCanvas.musicEnabled);
        // Switching music off also leaves no player behind.
        assertNull(GameCanvas.player);
        // The second options item is the volume slider, whose value is mirrored in itemValues[1].
        Game.pressTaken(Game.DOWN);
        // a held key repeats: steps of 10, up to the top
        Game.holdUntil(Game.RIGHT, "the top volume", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.volumeLevel == 100;
            }
        });
        assertEquals(100, GameCanvas.volumeLevel);
        Game.holdUntil(Game.LEFT, "a lower volume", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.volumeLevel < 100;
            }
        });
        // once let go, the slider drops the key on the menu's next pass and stops
        Game.awaitKeyTaken();
        // However many repeats the hold produced, the volume must land on a multiple of 10 below
        // the top.
        int volume = GameCanvas.volumeLevel;
        assertTrue("volume " + volume, volume < 100 && volume % 10 == 0);
        assertEquals(volume, GameCanvas.itemValues[1]);
        // Key 10 leaves the options; the volume is then the first int of the prefs record, and the
        // main menu is back with its six items.
        Game.choose(10);
        Game.awaitMenu(2);
        assertEquals(6, GameCanvas.itemCount);
        // openRecordStream leaves the opened store in GameCanvas.recordStore, which has to be
        // closed after the read.
        DataInputStream prefs = GameCanvas.openRecordStream("prefs");
        assertEquals(volume, prefs.readInt());
        GameCanvas.closeStore(GameCanvas.recordStore);
        // the next start reads them
        GameCanvas.setVolume(80);
        assertTrue(GameCanvas.loadPrefs());
        assertEquals(volume, GameCanvas.volumeLevel);
    }

    @Test
    public void e_helpPagesOnSelectAndClosesWithTheSoftKey() {
        // Key 6 is Help, a text box in state 12 whose buffer starts with the first help line.
        Game.choose(6);
        Game.awaitState(12);
        assertEquals("Up: drive", new String(GameCanvas.textBuffer, 0, 9));
        // layoutInfo[3] must grow after a select, which is how a page turn shows in the game's
        // state.
        int page = GameCanvas.layoutInfo[3];
        // The box is centred on menuY, so its top edge lies half its height above; the middle of
        // that edge turns white once painted.
        int top = GameCanvas.menuY - (GameCanvas.menuHeight >> 1);
        Game.awaitPixel("the help box's white border", GameCanvas.screenWidth >> 1, top, 0xFFFFFF);
        Game.pressTaken(Game.SELECT);
        assertTrue(GameCanvas.layoutInfo[3] > page);
        // The right soft key closes help from whatever page is shown, back to the main menu.
        Game.press(Game.RIGHT_SOFT);
        Game.awaitMenu(2);
    }

    @Test
    public void f_aboutPagesTheCreditsAndReturnsToTheMenu() {
        // Key 7 is About, run by TextRenderer's credits: creditsState is 1 while they are open and
        // -1 once closed, and creditsPage counts the pages turned.
        Game.choose(7);
        Game.awaitState(12);
        assertEquals(1, TextRenderer.creditsState);
        Game.pressTaken(Game.SELECT);
        assertEquals(1, TextRenderer.creditsPage);
        // A further select after page 1 closes the credits, so a plain press is followed by a wait
        // for the menu rather than for the key.
        Game.press(Game.SELECT);
        Game.awaitMenu(2);
        assertEquals(-1, TextRenderer.creditsState);
    }

    @Test
    public void g_exitEndsTheMidlet() {
        // Key 8 is Exit; the wait ends once the game loop has cleared gameThread, which is why
        // this test has the last name.
        Game.choose(8);
        Game.await("the loop to end", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameThread == null;
            }
        });
    }
}
