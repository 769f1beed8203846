/*
 * Plays the tasks of a day: offers at stops and the slots they fill, deliveries and failures, cash
 * demands, a booked prize race, the end of a day and the endings of levels. Setup starts a New
 * game and jumps the intro run to its end, reaching the first day on level 0. The tests run in
 * name order and each needs the state the earlier ones left: the delivery uses the slot taken
 * first, the cash demand the money it paid, and the prize race is the one booked by the race
 * offer. Helpers place objects by writing GameCanvas fields and calling its queue and spawn
 * methods, then wait for the game loop to react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stops, offers and slots, the slot panel, the end of a day, a prize race and the endings. Each
 * test puts the object that leads to its stage beside the player, as spawnObjects does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {

    @BeforeClass
    public static void startTheFirstDay() {
        Game.toMainMenu(false);
        Game.choose(3);
        Game.awaitDriving(1);
        // Jumping to the end of the intro run plays its cutscene and opens the first day.
        GameCanvas.playerDistance = GameCanvas.trackLength << 13;
        Game.skipCutscene();
        Game.awaitDriving(0);
    }

    static int row() {
        // Distance is kept shifted left by 13, so this is the player's row.
        return GameCanvas.playerDistance >> 13;
    }

    /**
     * Stops at the left kerb beside a stop with the offer, and waits for its question. The player
     * first leaves the queued roadside behind: the ring of objects holds 31 at most.
     */
    static String offer(int bonus) {
        // Moving 260 rows on leaves the queued roadside behind; the wait lets the loop make room
        // in the ring before a new object is queued.
        GameCanvas.playerDistance += 260 << 13;
        Game.await("room in the ring", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.objectCount < 31;
            }
        });
        GameCanvas.playerSpeed = 0;
        // Stops the car by the road's edge so the stop queued next is beside it.
        GameCanvas.playerX = GameCanvas.roadCenterX + GameCanvas.roadEdgeOffsets[GameCanvas.levelIndex] + 256;
        // Queues the stop four rows ahead at the roadside; bonus picks the offer: 1 a rider, 9 a
        // cash demand and 8 a race, as the tests use them.
        GameCanvas.enqueueObject(row() + 4, -GameCanvas.roadsideOffsets[GameCanvas.levelIndex], 16, bonus, -1);
        Game.awaitMenu(7);
        // menuType 3 is the yes/no question, whose text is in textBuffer.
        assertEquals(3, GameCanvas.menuType);
        return new String(GameCanvas.textBuffer);
    }

    /** Brings the stop of a pending task to the given row, as the spawner does. */
    static void spawnPendingAt(int at) {
        // Moves every active pending task's stop to the given row, then spawns from that row so
        // the stop appears there.
        for (int p = 0; p < 4; p++) {
            if (GameCanvas.pendingActive[p]) {
                GameCanvas.pendingDistance[p] = at;
            }
        }
        GameCanvas.spawnObjects(at);
    }

    /** Yes to the offer, and waits for the game to take its slot after the question. */
    static void takeSlot() {
        // nextId grows when a slot is filled, which tells the Yes apart from a plain return to
        // driving.
        final int id = GameCanvas.nextId;
        Game.press(Game.LEFT_SOFT);
        Game.await("the slot taken", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 7 && GameCanvas.nextId > id;
            }
        });
    }

    /** Select skips the count-up, and a second one leaves the results. */
    static void leaveResults() {
        Game.await("the end of the results", new Game.Condition() {
            public boolean holds() {
                // Select is pressed only while the results are up, so no stray press reaches the
                // next state; the pause lets the count-up react.
                if (GameCanvas.gameState == 8) {
                    Game.press(Game.SELECT);
                    Game.sleep(200);
                }
                return GameCanvas.gameState != 8;
            }
        });
    }

    static void awaitMessage(final int id) {
        Game.await("message " + id, new Game.Condition() {
            public boolean holds() {
                // The timer must run too, so an id left over in messageId from an earlier message
                // does not end the wait.
                return GameCanvas.messageId == id && GameCanvas.messageTimer > 0;
            }
        });
    }

    @Test
    public void a_anOfferWithItsAmountFillsASlotOnYes() {
        String question = offer(1);
        // The amount has one or two digits, followed by one or two spaces after the full stop.
        assertTrue(question, question.matches("A rider pays \\$[0-9]{1,2}\\.  ?Take him\\?"));
        takeSlot();
        assertTrue(GameCanvas.slotIds[0] >= 0);
        // Slot 0 shows text 39, and the pending task carries the slot's id so the stop can be
        // matched to it.
        assertEquals(39, GameCanvas.slotText[0]);
        assertEquals(1, GameCanvas.slotsPending);
        assertTrue(GameCanvas.pendingActive[0]);
        assertEquals(GameCanvas.slotIds[0], GameCanvas.pendingId[0]);
    }

    @Test
    public void b_stoppingAtTheDestinationPaysIntoTheCash() {
        int value = GameCanvas.slotValue[0];
        GameCanvas.playerSpeed = 0;
        // The stop appears four rows ahead of the standing car.
        spawnPendingAt(row() + 4);
        // Message 21 comes on arrival; the slot is then marked done and its value drains through
        // earnings into cashCarried.
        awaitMessage(21);
        Game.await("the slot marked done", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.slotState[0] > 0;
            }
        });
        Game.await("the payment to drain into the cash", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.earnings == 0 && GameCanvas.slotIds[0] == -1;
            }
        });
        assertEquals(value, GameCanvas.cashCarried);
        assertEquals(0, GameCanvas.slotsPending);
    }

    @Test
    public void c_passingTheStopFailsTheSlot() {
        offer(1);
        takeSlot();
        // A stop 20 rows behind has been passed, which fails the slot with message 23 blinking.
        spawnPendingAt(row() - 20);
        awaitMessage(23);
        assertTrue(GameCanvas.messageBlink);
        Game.await("the slot marked failed", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.slotState[0] < 0;
            }
        });
    }

    @Test
    public void d_theCashDemandCostsTheCashOnlyIfAnsweredLateOrYes() {
        int cash = GameCanvas.cashCarried;
        assertTrue(cash > 0);
        offer(9);
        // Answering No at once turns the demand away: message 56, cash untouched.
        Game.press(Game.RIGHT_SOFT);
        awaitMessage(56);
        assertEquals(cash, GameCanvas.cashCarried);
        offer(9);
        // Over three seconds before No makes the answer late: the cash is taken with message 55,
        // and the HUD's cash text shows 0 padded to three characters.
        Game.sleep(3300);
        Game.press(Game.RIGHT_SOFT);
        awaitMessage(55);
        assertEquals(0, GameCanvas.cashCarried);
        assertEquals("  0", new String(GameCanvas.texts[27], 1, 3));
    }

    @Test
    public void e_theRaceOfferBooksAPrizeRace() {
        String question = offer(8);
        // The question names the prize of the next race, indexed by raceCount.
        assertTrue(question, question.startsWith("Race for $" + GameCanvas.racePrizes[GameCanvas.raceCount]));
        Game.press(Game.LEFT_SOFT);
        Game.await("the prize race booked", new Game.Condition() {
            public boolean holds() {
                // nextRaceMode 2 marks a prize race booked for the next day.
                return GameCanvas.gameState == 7 && GameCanvas.nextRaceMode == 2;
            }
        });
    }

    @Test
    public void g_tooLittleCashRestartsTheDayAsTheBookedPrizeRace() {
        // Setting timeOfDay to 96 << 8 ends the day and opens the results in state 8.
        GameCanvas.timeOfDay = 96 << 8;
        Game.awaitState(8);
        leaveResults();
        // Without enough cash, the next day replays level 0 as the booked prize race and raceCount
        // moves on to 1.
        Game.await("the next day", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 7 && GameCanvas.raceMode == 2;
            }
        });
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.raceCount);
        assertEquals(3, GameCanvas.paletteIndex);
        // The save still holds level 0, day 1.
        assertEquals("level 0, day 1", Game.savedRun());
    }

    @Test
    public void h_thePrizeRaceEndsWithThePrizeOfThePlaceThenTheCount() {
        Game.await("the start countdown", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.raceCountdown == 0;
            }
        });
        Game.await("the first count of the position", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.racePosition == 1;
            }
        });
        // After the first count of the position, the car is moved to the end of the track to
        // finish.
        GameCanvas.playerDistance = GameCanvas.trackLength << 13;
        Game.awaitState(12);
        // no rivals on level 0: first place, the whole prize
        assertEquals("First! You win $" + GameCanvas.racePrizes[0] + ".", new String(GameCanvas.textBuffer));
        Game.press(Game.SELECT);
        Game.awaitState(8);
        // Right after the results open, the prize is split between carried and banked cash; the
        // count then moves all of it into the bank.
        assertEquals(GameCanvas.racePrizes[0], GameCanvas.cashCarried + GameCanvas.cashBanked);
        Game.await("the count", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.cashCarried == 0;
            }
        });
        assertEquals(GameCanvas.racePrizes[0], GameCanvas.cashBanked);
    }

    @Test
    public void i_enoughCashPlaysTheEndingThenTheNextLevelWithItsSlotPanel() {
        // Topping the bank up to level 0's goal makes these results lead to the level's ending
        // cutscene.
        GameCanvas.cashBanked += GameCanvas.levelGoals[0] - GameCanvas.racePrizes[0];
        leaveResults();
        Game.skipCutscene();
        Game.awaitDriving(0);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(2, GameCanvas.day);
        assertEquals(0, GameCanvas.raceMode);
        // the slot panel: two pages, and on level 1 two slots to move through
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(9);
        assertEquals(0, GameCanvas.panelPage);
        Game.pressTaken(Game.RIGHT);
        assertEquals(1, GameCanvas.panelPage);
        Game.pressTaken(Game.DOWN);
        assertEquals(1, GameCanvas.selectedSlot);
        Game.pressTaken(Game.UP);
        // Up goes back to slot 0 and left to page 0.
        Game.pressTaken(Game.LEFT);
        assertEquals(0, GameCanvas.selectedSlot);
        assertEquals(0, GameCanvas.panelPage);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(7);
    }

    @Test
    public void j_afterTheLastLevelTheFinalArtAndAboutLeadToTheMenu() {
        // Sets up the last level with its goal met and the day over, with music on so that the
        // final art has music to compare.
        GameCanvas.levelIndex = 2;
        GameCanvas.cashBanked = GameCanvas.levelGoals[2];
        GameCanvas.timeOfDay = 96 << 8;
        GameCanvas.musicEnabled = true;
        Game.awaitState(8);
        leaveResults();
        Game.skipCutscene();
        Game.await("the final art", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.sceneStage == 34;
            }
        });
        // The player under the final art, checked below to be the same one playing under the menu.
        Player music = GameCanvas.player;
        // Select on the final art opens the About text, whose next select leads to the main menu.
        Game.press(Game.SELECT);
        Game.awaitState(12);
        assertTrue(new String(GameCanvas.textBuffer).startsWith("A road game"));
        Game.press(Game.SELECT);
        Game.awaitMenu(2);
        // the final art's music is the menu's, and it plays on
        assertSame(music, GameCanvas.player);
        assertTrue(SoundTest.playing(music));
        // After the final ending no saved game is left, so the menu begins again with New game,
        // key 3.
        assertFalse(GameCanvas.savedGame);
        assertEquals(3, GameCanvas.itemKeys[0]);
    }
}
