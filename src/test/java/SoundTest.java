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
    static boolean playing(Player player) throws Exception {
        if (player == null) {
            return false;
        }
        Field field = player.getClass().getDeclaredField("clip");
        field.setAccessible(true);
        Clip clip = (Clip) field.get(player);
        return clip != null && clip.isRunning();
    }

    @Test
    public void a_theMenuMusicPlaysAndANewSoundStopsTheOneBefore() throws Exception {
        Player music = GameCanvas.player;
        assertTrue(playing(music));
        GameCanvas.playSound(0);
        assertFalse(playing(music));
        assertTrue(playing(GameCanvas.player));
    }

    @Test
    public void b_withMusicOffNothingPlays() throws Exception {
        Game.choose(5);
        Game.awaitMenu(2);
        Game.press(Game.SELECT);
        Game.sleep(200);
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(playing(GameCanvas.player));
        GameCanvas.playSound(0);
        assertFalse(playing(GameCanvas.player));
        Game.press(Game.SELECT); // music on again: the menu music starts
        Game.sleep(200);
        assertTrue(GameCanvas.musicEnabled);
        assertTrue(playing(GameCanvas.player));
        Game.choose(10);
        Game.awaitMenu(2);
    }

    @Test
    public void c_hidingTheCanvasStopsTheMusicAndWaitsForAKey() throws Exception {
        Game.choose(3);
        Game.awaitDriving(1);
        MainMidlet.game.hideNotify();
        assertFalse(playing(GameCanvas.player));
        Game.awaitState(15);
        Game.await("the black interruption screen", new Game.Condition() {
            public boolean holds() {
                return Game.pixel(Game.screen(), 0, 0) == 0;
            }
        });
        Game.press(Game.RIGHT);
        Game.awaitState(7);
        assertFalse(GameCanvas.stopRequested);
    }

    @Test
    public void d_startingTheMidletAgainAlsoInterrupts() {
        GameCanvas.midlet.startApp();
        Game.awaitState(15);
        Game.press(Game.SELECT);
        Game.awaitState(7);
    }
}
