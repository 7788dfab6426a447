/*
 * Plays level 0 through the Phone harness, mostly with the player alone on a cleared map. It
 * checks walking while a key is held, the bomb fuse and blast, items and mounts, being trapped and
 * bought free, pushing blocks and kicking bombs, drops from broken blocks, and opponents and
 * monsters acting by themselves. Tiles are written straight into the static BombCanvas.mapTiles
 * after betweenPasses and read back through code(). The @After method ends the game loop after
 * every test, so each test must assign phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

    private Phone phone;

    /**
     * Runs after every test, including failed ones. Without it an old GameLoop thread would still
     * be alive for the next test's betweenPasses and stopped().
     */
    @After
    public void exit() {
        phone.exit();
    }

    /**
     * Reads a tile's code from bits 17 to 24 as extractBits defines them. These tests treat 25 to
     * 27 as a lit bomb, 28 to 33 as its blast and 34 and above as items.
     */
    private static int code(int col, int row) {
        return BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[row][col]);
    }

    @Test
    public void playerWalksWhileHeldAndStopsOnRelease() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 0);
        Npc p = phone.player();
        int startX = p.x;
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        Phone.waitFor("the player walks a tile", () -> p.tileX == 1);
        assertTrue(p.x > startX);
        phone.release(right);
        // Two passes let the step in progress finish after the release; three more must not move
        // the player at all.
        phone.passes(2);
        int stopX = p.x;
        phone.passes(3);
        assertEquals(stopX, p.x);
        assertEquals(0, p.tileY);
    }

    @Test
    public void bombGoesOffAfterItsFuseBreaksABlockAndComesBack() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 0);
        // Puts a block right of the start tile; the test later waits for its top bit 0x80000000 to
        // clear as the sign that it broke.
        BombCanvas.mapTiles[0][1] = 0xA0000200;
        Npc p = phone.player();
        phone.press(phone.key(Canvas.FIRE));
        int dropped = phone.canvas.passCount;
        // The bomb uses up the only one carried (ammo 0) and writes a bomb code from 25 to 27 on
        // the player's tile.
        assertEquals(0, p.ammo);
        assertTrue(code(0, 0) >= 25 && code(0, 0) <= 27);
        int down = phone.key(Canvas.DOWN);
        phone.hold(down);
        // Walks two tiles down before the fuse ends; state 0 at the end shows the player got clear
        // of the blast.
        Phone.waitFor("the player walks off", () -> p.tileY == 2);
        phone.release(down);
        Phone.waitFor("the block breaks", () -> (BombCanvas.mapTiles[0][1] & 0x80000000) == 0);
        // The message names a 30-pass fuse; 29 allows a pass of slack, because dropped is read
        // only after press returns.
        assertTrue("the fuse burns 30 passes", phone.canvas.passCount - dropped >= 29);
        // A broken block leaves either floor or a dropped item.
        assertTrue(code(1, 0) == 0 || code(1, 0) >= 34);
        Phone.waitFor("the bomb comes back", () -> p.ammo == 1);
        Phone.waitFor("the blast clears", () -> BombCanvas.effects.isEmpty() && code(0, 0) == 0);
        assertEquals("the player got away", 0, p.state);
    }

    @Test
    public void itemsChangeThePlayer() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 0);
        // Five items in a row right of the player. Crossing them must give maxAmmo and ammo 2,
        // shotRange 2, moveSpeed and savedSpeed 7, one more coin in gold and coinCount, and
        // canPush, and must leave every item tile at 0.
        int[] items = {34, 35, 36, 38, 42};
        for (int i = 0; i < items.length; i++) {
            BombCanvas.mapTiles[0][i + 1] = items[i] << 8;
        }
        Npc p = phone.player();
        int gold = p.gold;
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        Phone.waitFor("the player crosses the items", () -> p.tileX == items.length + 1);
        phone.release(right);
        assertEquals("one more bomb", 2, p.maxAmmo);
        assertEquals(2, p.ammo);
        assertEquals("longer blast", 2, p.shotRange);
        assertEquals("faster", 7, p.moveSpeed);
        assertEquals(7, p.savedSpeed);
        assertEquals("a coin", gold + 1, p.gold);
        assertEquals("kept in the records", gold + 1, BombCanvas.coinCount);
        assertTrue("kicks bombs", p.canPush);
        for (int i = 1; i <= items.length; i++) {
            assertEquals("picked up", 0, BombCanvas.mapTiles[0][i]);
        }
    }

    /** Puts a mount's item on the tile right of the player and walks onto it until the player rides in that state. */
    private void rideTheItemOnTheRight(int item, int state) {
        // Mounting is detected by the player's state, not its position: 1 for item 40 and 2 for
        // item 41 in the tests below.
        Npc p = phone.player();
        BombCanvas.mapTiles[p.tileY][p.tileX + 1] = item << 8;
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        Phone.waitFor("the player mounts", () -> p.state == state);
        phone.release(right);
    }

    @Test
    public void owlMountCarriesThePlayerUntilABlastThrowsItOff() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 0);
        Npc p = phone.player();
        // feet is the bottom of the player's box, y + boxY; mounting and the landing jump may move
        // y and boxY but must keep their sum.
        int feet = p.y + p.boxY;
        rideTheItemOnTheRight(40, 1);
        // Riding item 40 sets moveSpeed 8 and keeps the walking speed 6 in savedSpeed, which comes
        // back when the jump ends.
        assertEquals(8, p.moveSpeed);
        assertEquals(6, p.savedSpeed);
        assertEquals(feet, p.y + p.boxY);
        phone.passes(2);
        phone.betweenPasses();
        // Writes a blast code under the rider; it is cleared once state 5 begins, so the landing
        // player is not caught by it again.
        BombCanvas.mapTiles[p.tileY][p.tileX] = 28 << 8;
        Phone.waitFor("the blast throws the player off", () -> p.state == 5);
        BombCanvas.mapTiles[p.tileY][p.tileX] = 0;
        Phone.waitFor("the jump ends", () -> p.state == 0);
        assertEquals(6, p.moveSpeed);
        assertEquals(feet, p.y + p.boxY);
    }

    @Test
    public void ufoRiderIsThrownOffByItsOwnBombAndLandsWhereItFlew() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 2);
        Npc p = phone.player();
        int feet = p.y + p.boxY;
        rideTheItemOnTheRight(41, 2);
        // Item 41 gives moveSpeed 4; the rider's own bomb then throws it off.
        assertEquals(4, p.moveSpeed);
        phone.press(phone.key(Canvas.FIRE));
        assertEquals(0, p.ammo);
        Phone.waitFor("the blast throws the player off", () -> p.state == 5);
        Phone.waitFor("the jump ends", () -> p.state == 0);
        assertEquals(6, p.moveSpeed);
        assertEquals(feet, p.y + p.boxY);
        // After the landing jump the player must be on row 2, where it flew, and free to walk down
        // to row 3.
        assertEquals(2, p.tileY);
        int down = phone.key(Canvas.DOWN);
        phone.hold(down);
        Phone.waitFor("the player walks on", () -> p.tileY == 3);
        phone.release(down);
    }

    @Test
    public void blastTrapsThePlayerAndKeyOneBuysItFreeForACoin() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 0);
        Npc p = phone.player();
        // Two coins, so buying free with KEY_NUM1 leaves gold 1 and records coinCount 1.
        p.gold = 2;
        phone.press(phone.key(Canvas.FIRE));
        Phone.waitFor("the blast traps the player", () -> p.state == 3);
        phone.press(Canvas.KEY_NUM1);
        Phone.waitFor("the player is free", () -> p.state == 0);
        assertEquals(1, p.gold);
        assertEquals(1, BombCanvas.coinCount);
        // Eight more passes in state 0 show that the same blast does not trap the player again.
        phone.passes(8);
        assertEquals("the blast is gone before the cover ends", 0, p.state);
    }

    @Test
    public void pushedBlockEndsOneTileFurtherWithItsOldTileFree() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(0, 0);
        // A block at column 1 and a wall at column 3; the push must move the block only to column
        // 2 and leave column 1 at 0.
        BombCanvas.mapTiles[0][1] = 0xE0000300;
        BombCanvas.mapTiles[0][3] = 0x80000100;
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        Phone.waitFor("the block slides right", () -> BombCanvas.mapTiles[0][2] == 0xE0000300 && BombCanvas.mapTiles[0][1] == 0);
        // Holding RIGHT six more passes must not push the block into the wall.
        phone.passes(6);
        phone.release(right);
        assertEquals("a wall stops the next push", 0xE0000300, BombCanvas.mapTiles[0][2]);

        phone.clearMap(3, 3);
        BombCanvas.mapTiles[2][3] = 0xE0000300;
        int up = phone.key(Canvas.UP);
        phone.hold(up);
        Phone.waitFor("the block slides up", () -> BombCanvas.mapTiles[1][3] == 0xE0000300 && BombCanvas.mapTiles[2][3] == 0);
        phone.release(up);

        phone.clearMap(3, 3);
        BombCanvas.mapTiles[3][2] = 0xE0000300;
        // An item behind the block must stop a push to the left, and both tiles must stay as they
        // were.
        BombCanvas.mapTiles[3][1] = 35 << 8;
        int left = phone.key(Canvas.LEFT);
        phone.hold(left);
        phone.passes(8);
        phone.release(left);
        assertEquals("an item stops the push", 0xE0000300, BombCanvas.mapTiles[3][2]);
        assertEquals(35 << 8, BombCanvas.mapTiles[3][1]);
    }

    @Test
    public void brokenBlocksDropCoinsAndGemsOnlyWhileTheyLast() {
        phone = new Phone().toLevel(0, 0, true);
        phone.betweenPasses();
        // Limits drops to one coin and no gems; the 300 draws below check the tile codes, that
        // exactly one coin appears, and that between 51 and 249 items drop in all.
        BombCanvas.coinsLeft = 1;
        BombCanvas.gemsLeft = 0;
        int coins = 0;
        int items = 0;
        for (int i = 0; i < 300; i++) {
            BombCanvas.mapTiles[7][7] = 0xA0000202;
            phone.canvas.setRandomTile(7, 7);
            int v = BombCanvas.mapTiles[7][7];
            assertEquals("the floor stays", 2, v & 255);
            // The unsigned shift keeps any set top bit as a large positive value, which then fails
            // the range check.
            int item = v >>> 8;
            assertTrue(item == 0 || item >= 34 && item <= 42);
            assertFalse("no gem left", item == 39);
            coins += item == 38 ? 1 : 0;
            items += item != 0 ? 1 : 0;
        }
        assertEquals(1, coins);
        assertEquals(0, BombCanvas.coinsLeft);
        assertTrue(items > 50 && items < 250);
    }

    /** Puts a blast on every open tile away from the player's corner; returns the rows as they were. */
    private static int[][] blastAllButThePlayersCorner() {
        // Each row is cloned before it is changed, so callers can put the map back. Closed tiles
        // (top bit set) and rows 0 to 2 within columns 0 to 2 keep their old value.
        int[][] saved = new int[BombCanvas.mapRows][];
        for (int r = 0; r < BombCanvas.mapRows; r++) {
            saved[r] = BombCanvas.mapTiles[r].clone();
            for (int col = 0; col < BombCanvas.mapCols; col++) {
                if ((BombCanvas.mapTiles[r][col] & 0x80000000) == 0 && (r > 2 || col > 2)) {
                    BombCanvas.mapTiles[r][col] = 28 << 8;
                }
            }
        }
        return saved;
    }

    @Test
    public void monsterOnABlastIsTrapped() {
        phone = new Phone().toLevel(0, 0, false);
        BombCanvas c = phone.canvas;
        phone.betweenPasses();
        Npc monster = c.actors[c.actors.length - 1];
        // Keeps the player and the last actor, a monster, since monsters come after the opponents.
        c.actors = new Npc[]{c.actors[0], monster};
        Phone.waitFor("the monster is out", () -> monster.state == 0);
        phone.betweenPasses();
        blastAllButThePlayersCorner();
        Phone.waitFor("the monster is trapped", () -> monster.state == 3);
    }

    @Test
    public void trappedOpponentWithGoldFreesItselfBackInShape() {
        phone = new Phone().toLevel(0, 0, false);
        BombCanvas c = phone.canvas;
        Npc opponent = c.actors[1];
        Phone.waitFor("the opponent is out", () -> opponent.state == 0);
        phone.betweenPasses();
        opponent.gold = 1;
        // With one gold, the trapped opponent must pay it, then come back with frameHeight 36 and
        // boxY 17.
        int[][] saved = blastAllButThePlayersCorner();
        Phone.waitFor("the opponent is trapped", () -> opponent.state == 3);
        phone.betweenPasses();
        for (int r = 0; r < BombCanvas.mapRows; r++) {
            // Restoring the saved rows removes the blasts, so the opponent is not trapped again as
            // soon as it gets out.
            BombCanvas.mapTiles[r] = saved[r];
        }
        Phone.waitFor("the opponent pays its way out", () -> opponent.state != 3);
        assertEquals(0, opponent.gold);
        assertEquals(36, opponent.frameHeight);
        assertEquals(17, opponent.boxY);
    }

    @Test
    public void opponentWhoseBlockBreaksOnTheWayChoosesAnotherGoal() {
        phone = new Phone().toLevel(0, 0, false);
        BombCanvas c = phone.canvas;
        Npc opponent = c.actors[1];
        phone.clearMap(0, 0);
        c.actors = new Npc[]{c.actors[0], opponent};
        opponent.reset();
        // Row 6 is all closed and row 7 is closed up to column 9, with a breakable block at column
        // 10 and open floor from column 11.
        for (int col = 0; col < BombCanvas.mapCols; col++) {
            BombCanvas.mapTiles[6][col] = 0x80000100;
            BombCanvas.mapTiles[7][col] = col < 10 ? 0x80000100 : 0;
        }
        BombCanvas.mapTiles[7][10] = 0xA0000200;
        int[] lastX = {opponent.x};
        // lastX holds the previous sample, so the condition holds only while the opponent moves
        // left on tile 12.
        Phone.waitFor("the opponent heads for the block", () -> {
            boolean left = opponent.x < lastX[0];
            lastX[0] = opponent.x;
            return left && opponent.tileX == 12;
        });
        phone.betweenPasses();
        // Taking the block away while the opponent walks to it leaves its goal gone. It must then
        // choose another and walk back to tile 14, and the loop must keep running.
        BombCanvas.mapTiles[7][10] = 0;
        Phone.waitFor("the opponent reaches the tile", () -> opponent.tileX == 11);
        Phone.waitFor("the opponent walks back", () -> opponent.tileX == 14 || Phone.stopped());
        assertFalse("the game loop died", Phone.stopped());
    }

    @Test
    public void kickedBombSlidesUntilSomethingStopsIt() {
        phone = new Phone().toLevel(0, 0, true);
        phone.clearMap(2, 0);
        // A closed tile at column 6, so the bomb dropped at column 2 slides right to column 5.
        BombCanvas.mapTiles[0][6] = 0x80000100;
        Npc p = phone.player();
        phone.press(phone.key(Canvas.FIRE));
        int left = phone.key(Canvas.LEFT);
        phone.hold(left);
        Phone.waitFor("the player walks off the bomb", () -> p.tileX == 0);
        phone.release(left);
        // canPush is set directly, so no item is needed for the kick.
        p.canPush = true;
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        Phone.waitFor("the bomb slides to the wall", () -> code(5, 0) >= 25 && code(5, 0) <= 27);
        phone.release(right);
        assertEquals("the bomb left its tile", 0, code(2, 0));
        Phone.waitFor("the bomb goes off where it stopped", () -> code(5, 0) >= 28 && code(5, 0) <= 33);
    }

    @Test
    public void opponentsAndMonstersActByThemselves() {
        phone = new Phone().toLevel(0, 0, false);
        Npc opponent = phone.canvas.actors[1];
        Npc monster = phone.canvas.actors[2];
        // x * 1000 + y folds both coordinates into one number, so any move changes it as long as y
        // stays below 1000.
        int opponentAt = opponent.x * 1000 + opponent.y;
        int monsterAt = monster.x * 1000 + monster.y;
        Phone.waitFor("the opponent moves", () -> opponent.x * 1000 + opponent.y != opponentAt);
        Phone.waitFor("the monster moves", () -> monster.x * 1000 + monster.y != monsterAt);
    }
}
