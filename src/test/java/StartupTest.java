import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: splash slides, loading, the sound question, the main menu. */
public class StartupTest {

    @BeforeClass
    public static void startToMainMenu() {
        Game.toMainMenu(true);
    }

    @Test
    public void reachesTheMainMenuWithStringsSoundsAndDefaultPreferences() throws Exception {
        assertEquals(84, GameCanvas.texts.length);
        assertEquals("Yes", new String(GameCanvas.getString(GameCanvas.yesStringIndex)));
        assertEquals('$', GameCanvas.delimiter);
        assertEquals(9, GameCanvas.soundData.length);
        for (int i = 0; i < 9; i++) {
            assertEquals("sound " + i, "audio/x-wav", GameCanvas.getSoundType(i));
        }
        // no saved run: New game, Race, Options, Help, About, Exit
        assertEquals(6, GameCanvas.itemCount);
        assertEquals(3, GameCanvas.itemKeys[0]);
        assertTrue(GameCanvas.musicEnabled);
        DataInputStream prefs = GameCanvas.openRecordStream("prefs");
        assertEquals(80, prefs.readInt());
        GameCanvas.closeStore(GameCanvas.recordStore);
    }

    @Test
    public void everyObjectRowHasItsNineScaledImages() {
        // the level loader's files, as the first level of a run reads them
        GameCanvas.levelIndex = 2;
        GameCanvas.loadProgress = 0;
        while (!MainMidlet.game.loadStep()) {
        }
        for (int row = 0; row < 24; row++) {
            if (row == 1 || row >= 12 && row <= 14) {
                continue; // row 1 is row 0 mirrored; level 2 has no rows 12-14
            }
            for (int slot = 0; slot < 9; slot++) {
                assertNotNull("row " + row + " slot " + slot, GameCanvas.sprites[row][slot]);
            }
        }
        assertFalse(GameCanvas.sprites[16][7].getWidth() == 0);
    }
}
