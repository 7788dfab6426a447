/*
 * Checks that choosing character type 2 and level 3 builds the actors from that level's text map
 * in BombCanvas.levelData. In that map 'P' is where the player starts, each 'E' or 'B' adds an
 * opponent and each digit '4' to '7' adds a monster.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelStartTest {

    @Test
    public void chosenCharacterAndLevelOpenWithTheMapsActors() {
        Phone phone = new Phone().toLevel(2, 3, false);
        BombCanvas c = phone.canvas;
        assertEquals(3, c.levelIndex);
        String[] rows = BombCanvas.levelData[3];
        int opponents = 0;
        int monsters = 0;
        // The string index is the row and the character index the column, which is how the 'P'
        // cell maps onto actor 0's tileY and tileX.
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                char s = rows[row].charAt(col);
                if (s == 'P') {
                    assertEquals(col, c.actors[0].tileX);
                    assertEquals(row, c.actors[0].tileY);
                } else if (s == 'E' || s == 'B') {
                    opponents++;
                } else if (s >= '4' && s <= '7') {
                    monsters++;
                }
            }
        }
        assertEquals(2, c.actors[0].type);
        assertEquals(opponents, c.opponentCount);
        // Every opponent starts pending, so pendingCount equals opponentCount at the start.
        assertEquals(opponents, c.pendingCount);
        assertEquals(monsters, c.monsterCount);
        // Actors are ordered player first, then opponents, then monsters, which gives the indexes
        // of the type checks below.
        assertEquals(1 + opponents + monsters, c.actors.length);
        assertEquals("first opponent", 3, c.actors[1].type);
        assertEquals("second opponent", 0, c.actors[2].type);
        assertEquals("monster of scene 2", 6, c.actors[3].type);
        // Only the upper 24 bits of tile (1, 1) are compared; the low byte is masked off.
        assertEquals(0x80000100, BombCanvas.mapTiles[1][1] & 0xFFFFFF00);
        phone.exit();
    }
}
