/*
 * Drives BombCanvas through the end of a level with the Phone harness. A won level and a lost one
 * both open the dialog with phase 5, and phaseTick tells them apart: 0 for a win, 1 for a loss.
 * Key -6 then opens the next level or the same one again, while -7 resumes from a pause and then
 * leaves the dialog for the selection. Test-thread writes to canvas fields follow betweenPasses,
 * so each lands whole in one game-loop pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelEndTest {

    /**
     * Puts every opponent (actors 1 to opponentCount, since actor 0 is the player) into state 4
     * from frame 0. It waits for the loop to sleep first, so no pass sees some opponents changed
     * and others not.
     */
    private static void beatOpponents(Phone phone) {
        phone.betweenPasses();
        for (int i = 1; i <= phone.canvas.opponentCount; i++) {
            phone.canvas.actors[i].state = 4;
            phone.canvas.actors[i].frame = 0;
        }
    }

    @Test
    public void wonLevelOpensStageClearAndGoesOnToTheNextLevel() {
        Phone phone = new Phone().toLevel(1, 0, false);
        BombCanvas c = phone.canvas;
        phone.betweenPasses();
        // Gives the first opponent item 35, so the test can check that beating it leaves that item
        // lying on the map.
        c.actors[1].pickedItems[0] = 35;
        beatOpponents(phone);
        Phone.waitFor("the opponent is out", () -> c.pendingCount == 0);
        // Counts the tiles whose code, as extractBits(17, 24, …) reads it, is 35; exactly one must
        // be left, the one the opponent dropped.
        int left = 0;
        for (int r = 0; r < BombCanvas.mapRows; r++) {
            for (int col = 0; col < BombCanvas.mapCols; col++) {
                left += BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[r][col]) == 35 ? 1 : 0;
            }
        }
        assertEquals("the opponent's item is left on the map", 1, left);
        Phone.waitFor("the stage clear dialog", () -> c.phase == 5);
        // phaseTick 0 marks the won dialog; the lost-level test expects 1 for the same phase 5.
        assertEquals(0, c.phaseTick);
        assertTrue(c.ratingShown);
        // The remaining time is counted into the score on a win, so the score can be no lower than
        // timeLeft.
        assertTrue("the time left counts", c.score >= c.timeLeft);
        phone.press(-6);
        // Leaving the dialog after a win loads levelIndex 1 and keeps the chosen character type 1
        // on actor 0.
        Phone.waitFor("the next level opens", () -> c.screenState == 3 && c.drawMode == 0 && c.phase == 1);
        assertEquals(1, c.levelIndex);
        assertEquals(1, c.actors[0].type);
        phone.exit();
    }

    @Test
    public void lostLevelOpensStageFailedAndRestartsIt() {
        // Level 4 with the player alone, so no opponent can end it; setting timeLeft to 1 between
        // passes lets the clock run out on its next tick.
        Phone phone = new Phone().toLevel(0, 4, true);
        BombCanvas c = phone.canvas;
        phone.betweenPasses();
        c.timeLeft = 1;
        Phone.waitFor("the stage failed dialog", () -> c.phase == 5);
        assertEquals(1, c.phaseTick);
        phone.press(-6);
        Phone.waitFor("the level opens again", () -> c.screenState == 3 && c.drawMode == 0 && c.phase == 1);
        assertEquals(4, c.levelIndex);
        // The restart resets the clock to 180 and rebuilds the actors from the map, so the array
        // again holds the player, every opponent and every monster, undoing the alone cut.
        assertEquals(180, c.timeLeft);
        assertEquals(c.opponentCount + c.monsterCount + 1, c.actors.length);
        // In play, -7 toggles paused: the first press sets it, the second clears it.
        phone.press(-7);
        assertTrue("the right soft key pauses play", c.paused);
        phone.press(-7);
        assertFalse(c.paused);
        phone.exit();
    }

    @Test
    public void pauseAndResumeInTheDialogKeepTheScore() {
        Phone phone = new Phone().toLevel(0, 0, false);
        BombCanvas c = phone.canvas;
        beatOpponents(phone);
        Phone.waitFor("the stage clear dialog", () -> c.phase == 5);
        int score = c.score;
        phone.betweenPasses();
        // hideNotify is the call the platform makes when the canvas is hidden; here it pauses, and
        // -7 must resume without leaving phase 5 or touching the score.
        c.hideNotify();
        assertTrue(c.paused);
        phone.press(-7);
        assertFalse(c.paused);
        assertEquals(5, c.phase);
        assertEquals(score, c.score);
        phone.press(-7);
        Phone.waitFor("back at the selection", () -> c.screenState == 2 && c.drawMode == 0);
        phone.exit();
    }

    @Test
    public void coinsAreKeptBetweenRuns() {
        Phone phone = new Phone().toLevel(0, 0, true);
        // Clears the map and places a coin tile (code 38 shifted left by 8) right of the player.
        phone.clearMap(0, 0);
        BombCanvas.mapTiles[0][1] = 38 << 8;
        int coins = phone.player().gold + 1;
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        Phone.waitFor("the coin is picked up", () -> phone.player().gold == coins);
        phone.release(right);
        phone.exit();
        // Zeroing the static count before a fresh Phone shows that the value comes back from the
        // record store, which the emulator keeps in files, not from memory.
        BombCanvas.coinCount = 0;
        Phone again = new Phone();
        assertEquals(coins, BombCanvas.coinCount);
        again.exit();
    }
}
