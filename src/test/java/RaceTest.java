/*
 * Plays races from the main menu through Game's key helpers; the tests run in name order on one
 * shared game, each starting where the last stopped. The first four share the race opened from
 * item 67: its countdown, the driving after it, a declined quit and a forced finish back to the
 * menu; the last starts a second race from item 68 and quits it. race() opens the race menu with
 * key 4 and waits for driving in scene stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A race from the main menu: rivals, the start countdown, the position, quitting, the finish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void startToMainMenu() {
        Game.toMainMenu(false);
    }

    static void race(int item) {
        Game.choose(4);
        Game.awaitMenu(2);
        Game.choose(item);
        Game.awaitDriving(0);
        assertEquals(1, GameCanvas.raceMode);
        assertEquals(3, GameCanvas.paletteIndex);
    }

    @Test
    public void a_theRaceStartsWithRivalsAndACountdownThatHoldsTheCar() {
        race(67);
        assertEquals(1, GameCanvas.levelIndex);
        int rivals = 0;
        // Rivals are active cars of type 12 to 14; five of them plus the player make the 6/6 in
        // texts[69].
        for (int k = 0; k < 8; k++) {
            if (GameCanvas.carActive[k] && GameCanvas.carType[k] >= 12 && GameCanvas.carType[k] <= 14) {
                rivals++;
            }
        }
        assertEquals(5, rivals);
        assertEquals("6/6", new String(GameCanvas.texts[69]));
        assertTrue(GameCanvas.raceCountdown > 0);
        // Holding up while the countdown runs must leave the car standing.
        Game.hold(Game.UP, 500);
        assertEquals(0, GameCanvas.playerSpeed);
    }

    @Test
    public void b_afterTheCountdownTheCarRacesAndThePositionIsCounted() {
        Game.await("the start", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.raceCountdown == 0;
            }
        });
        Game.holdUntil(Game.UP, "the car to move", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.playerSpeed > 0;
            }
        });
        assertTrue(GameCanvas.playerSpeed > 0);
        // only the rivals ahead count
        int ahead = 1;
        // playerDistance carries its row shifted left by 13 and carPos by 8, so both sides compare
        // in rows.
        int row = GameCanvas.playerDistance >> 13;
        for (int k = 0; k < 8; k++) {
            if (GameCanvas.carActive[k] && GameCanvas.carType[k] >= 12 && GameCanvas.carPos[k] >> 8 > row) {
                ahead++;
            }
        }
        // The delta of 1 allows for the game recounting the position between the reads here and
        // its own.
        assertEquals(ahead, GameCanvas.racePosition, 1);
        // texts[69] starts with the position as a digit, so positions above 9 would not match this
        // check.
        assertEquals('0' + GameCanvas.racePosition, GameCanvas.texts[69][0]);
    }

    @Test
    public void c_theLeftSoftKeyAsksFirstAndNoGoesOn() {
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(7);
        assertEquals("Quit the race?", new String(GameCanvas.textBuffer));
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(7);
        assertEquals(1, GameCanvas.raceMode);
    }

    @Test
    public void d_theFinishShowsRaceOverThenTheMenu() {
        // Putting the car at the end of the track makes the game finish the race on its next
        // update.
        GameCanvas.playerDistance = GameCanvas.trackLength << 13;
        Game.awaitState(12);
        assertEquals("Race over.", new String(GameCanvas.textBuffer));
        Game.press(Game.SELECT);
        Game.awaitMenu(2);
    }

    @Test
    public void e_yesToTheQuestionLeavesTheRace() {
        // Item 68 starts a race on level 2; the quit question is then answered Yes with the left
        // soft key.
        race(68);
        assertEquals(2, GameCanvas.levelIndex);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(7);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
    }
}
