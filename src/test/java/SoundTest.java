/*
 * Checks sound through the emulator's real MMAPI players, starting with sound accepted so that the
 * menu music plays. playing() reads a private clip field from the player by reflection, because
 * the emulator plays through a javax.sound Clip held there. The tests run in name order on one
 * game: the music plays and a new sound replaces it, the options switch mutes and restarts it,
 * then a run is interrupted by hideNotify and by startApp, each time into state 15 until a key is
 * pressed.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound through MMAPI players (into ALSA's null device), and the interruption screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @BeforeClass
    public static void startToMainMenu() {
        Game.toMainMenu(true);
    }

    /** Whether the player's sound is heard: the emulator plays it through a javax.sound Clip. */
    static boolean playing(Player player) {
        // No player means nothing is heard.
        if (player == null) {
            return false;
        }
        try {
            // getDeclaredField searches the player's own class only; a player without that field
            // ends in an AssertionError.
            Field field = player.getClass().getDeclaredField("clip");
            field.setAccessible(true);
            Clip clip = (Clip) field.get(player);
            return clip != null && clip.isRunning();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The emulator's clip starts on a thread of its own. */
    static void awaitPlaying() {
        Game.await("the sound to be heard", new Game.Condition() {
            public boolean holds() {
                return playing(GameCanvas.player);
            }
        });
    }

    @Test
    public void a_theMenuMusicPlaysAndANewSoundStopsTheOneBefore() {
        Player music = GameCanvas.player;
        assertTrue(playing(music));
        // playSound stops the music before it returns, but the new clip starts later, hence the
        // wait.
        GameCanvas.playSound(0);
        assertFalse(playing(music));
        awaitPlaying();
        assertTrue(playing(GameCanvas.player));
    }

    @Test
    public void b_withMusicOffNothingPlays() {
        Game.choose(5);
        Game.awaitMenu(2);
        // Music is on here from the start, so this first select turns it off.
        Game.pressTaken(Game.SELECT);
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(playing(GameCanvas.player));
        GameCanvas.playSound(0);
        assertFalse(playing(GameCanvas.player));
        Game.pressTaken(Game.SELECT); // music on again: the menu music starts
        awaitPlaying();
        assertTrue(GameCanvas.musicEnabled);
        assertTrue(playing(GameCanvas.player));
        Game.choose(10);
        Game.awaitMenu(2);
    }

    @Test
    public void c_hidingTheCanvasStopsTheMusicAndWaitsForAKey() {
        // New game starts the intro run in scene stage 1 with its music.
        Game.choose(3);
        Game.awaitDriving(1);
        // hideNotify is the call the platform makes when the canvas is hidden; the music is
        // stopped by the time it returns.
        MainMidlet.game.hideNotify();
        assertFalse(playing(GameCanvas.player));
        Game.awaitState(15);
        Game.awaitPixel("the black interruption screen", 0, 0, 0);
        Game.press(Game.RIGHT);
        Game.awaitState(7);
        // The key that resumes driving also clears the stop request.
        assertFalse(GameCanvas.stopRequested);
    }

    @Test
    public void d_startingTheMidletAgainAlsoInterrupts() {
        // Calling startApp again while the game runs leads to the same interruption screen as
        // hiding it.
        GameCanvas.midlet.startApp();
        Game.awaitState(15);
        Game.press(Game.SELECT);
        Game.awaitState(7);
    }
}
