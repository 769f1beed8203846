/*
 * Plays one run in name order from one shared start: New game loads level 2 and its intro run in
 * scene stage 1, whose end plays a cutscene and starts the first day on level 0 in stage 0. Later
 * tests drive that day through traffic, a forced rear-end hit and the painted HUD, then quit to
 * the menu and Continue. Tests read GameCanvas's statics and some write them, such as
 * playerDistance to jump to the end of the track, so each depends on the state the one before
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A day on the road: New game, driving, traffic, the HUD, quitting and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTest {

    @BeforeClass
    public static void startToMainMenu() {
        Game.toMainMenu(false);
    }

    @Test
    public void a_newGameLoadsTheLevelThenStartsTheIntroRun() {
        // Key 3 is New game; state 6 loads the level and shows one of messages 61 to 66 as a tip
        // meanwhile.
        Game.choose(3);
        Game.awaitState(6);
        Game.await("a loading tip", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.messageId >= 61 && GameCanvas.messageId <= 66;
            }
        });
        Game.awaitDriving(1);
        assertEquals(2, GameCanvas.levelIndex);
        assertNotNull(GameCanvas.playerSprite);
        // The sprite tables are filled by the load, and trackLength counts rows: 960 for level 2.
        assertNotNull(GameCanvas.sprites[16][8]);
        assertEquals(960, GameCanvas.trackLength);
    }

    @Test
    public void b_upAcceleratesUpToTheCapAndDownBrakes() {
        Game.holdUntil(Game.UP, "half the top speed", new Game.Condition() {
            public boolean holds() {
                // playerSpeed is kept shifted left by 8 against the maxSpeed table, so the hold
                // ends past half of level 2's cap.
                return GameCanvas.playerSpeed >> 8 > GameCanvas.maxSpeed[2] >> 1;
            }
        });
        final int speed = GameCanvas.playerSpeed;
        assertTrue(speed > 0);
        assertTrue(GameCanvas.playerDistance > 0);
        // Acceleration must not pass the level's cap.
        assertTrue(speed >> 8 <= GameCanvas.maxSpeed[2]);
        Game.holdUntil(Game.DOWN, "the brake", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.playerSpeed < speed;
            }
        });
        assertTrue(GameCanvas.playerSpeed < speed);
    }

    @Test
    public void c_leftSteersAndSelectDoesNotJumpInTheIntroRun() {
        // Left is held by hand rather than with hold() so steering can be read while the key is
        // still down.
        MainMidlet.game.keyPressed(Game.LEFT);
        Game.await("steering", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.steering > 0;
            }
        });
        int steering = GameCanvas.steering;
        MainMidlet.game.keyReleased(Game.LEFT);
        assertTrue(steering > 0);
        // The 200 ms pause gives the game loop time to act on select before jumping is read.
        Game.press(Game.SELECT);
        Game.sleep(200);
        assertFalse(GameCanvas.jumping);
    }

    @Test
    public void d_theIntroRunEndsInItsCutsceneThenTheFirstDay() {
        GameCanvas.playerDistance = GameCanvas.trackLength << 13;
        Game.skipCutscene();
        Game.awaitDriving(0);
        // The first day is level 0 in a normal run, raceMode 0.
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(0, GameCanvas.raceMode);
        // the run was saved for Continue
        assertEquals("level 0, day 1", Game.savedRun());
    }

    @Test
    public void e_trafficDrivesAndARearEndHitSharesTheSpeed() {
        int car = -1;
        // Keeps the last active, moving car whose row is less than 150 rows past the player's.
        for (int k = 0; k < 8; k++) {
            // traffic far ahead waits for the player
            if (GameCanvas.carActive[k] && GameCanvas.carSpeed[k] > 0 && GameCanvas.carPos[k] >> 8 < (GameCanvas.playerDistance >> 13) + 150) {
                car = k;
            }
        }
        assertTrue(car >= 0);
        final int k = car;
        final int position = GameCanvas.carPos[car];
        Game.await("the car to move on", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.carPos[k] > position;
            }
        });
        assertTrue(GameCanvas.carPos[car] > position);
        // drive fast into a stopped car right ahead in the player's lane
        Game.holdUntil(Game.UP, "half the top speed", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.playerSpeed >> 8 > GameCanvas.maxSpeed[0] >> 1;
            }
        });
        final int row = GameCanvas.playerDistance >> 13;
        // Places the car in the player's lane by deriving its x from playerX, then stops it two
        // rows ahead.
        GameCanvas.carX[car] = -((GameCanvas.playerX - (GameCanvas.screenWidth << 7)) * 461) >> 16;
        GameCanvas.carCruiseSpeed[car] = 0;
        GameCanvas.carSpeed[car] = 0;
        GameCanvas.carPos[car] = row + 2 << 8;
        // the hit moves the car on, then gives it its speed
        Game.await("the rear-end hit", new Game.Condition() {
            public boolean holds() {
                // The car stood at row + 2, so the hit must push it at least six rows on and set
                // it moving.
                return GameCanvas.carPos[k] >> 8 >= row + 8 && GameCanvas.carSpeed[k] > 0;
            }
        });
        assertTrue(GameCanvas.carPos[car] >> 8 >= row + 8);
        assertTrue(GameCanvas.carSpeed[car] > 0);
    }

    @Test
    public void f_theHudIsPainted() {
        // The time bar is sampled 10 pixels in from the right edge and 10 down; the wait polls
        // until the HUD is painted.
        int w = GameCanvas.screenWidth;
        // time bar (/time.png), top right
        Game.awaitPixel("the time bar", w - 10, 10, 0x50A0DC);
    }

    @Test
    public void g_leftSoftKeyQuitsAndContinueResumesTheRun() {
        // Leaving the run opens the main menu with Continue (key 2) first, since the day was
        // saved.
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        assertEquals(2, GameCanvas.itemKeys[0]);
        // New game asks first while a run can be continued; No keeps the menu
        Game.choose(3);
        Game.awaitMenu(2);
        // menuType 3 marks the yes/no question; the right soft key answers No.
        assertEquals(3, GameCanvas.menuType);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitMenu(2);
        // Continue resumes the saved day on level 0 in scene stage 0.
        Game.choose(2);
        Game.awaitDriving(0);
        assertEquals(0, GameCanvas.levelIndex);
    }
}
