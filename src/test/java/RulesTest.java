/*
 * Checks the rules the play tests depend on: score formatting, top-five insertion, zombie turns,
 * landing and acid, jump landing, the closed exit and the number keys. Each test starts a paused
 * game through Phone.paused, so the game loop idles and every update or key press is driven step
 * by step from the test. Each test then ends the game's threads with stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on, on level 1 as its map lays it out. */
public class RulesTest
{
    @Test
    public void theScoreHasSixDigits() throws Exception
    {
        Phone phone = Phone.paused();
        // formatScore is called by name through reflection, and each result pads the value with
        // leading zeros to six characters: 750 becomes 000750, and a six-digit value comes back
        // unchanged.
        assertEquals("000000", phone.call("formatScore", 0));
        assertEquals("000750", phone.call("formatScore", 750));
        assertEquals("123456", phone.call("formatScore", 123456));
        phone.stop();
    }
    
    @Test
    public void aScoreEntersTheTopFiveBeforeTheFirstLowerOrEqualEntry() throws Exception
    {
        Phone phone = Phone.paused();
        // Each row holds the score, the expected highlighted place and the expected table after
        // inserting into 5000, 4000, 3000, 2000, 1000. For 3000, the first entry lower than or
        // equal to it is the 3000 at index 2, so the new score goes there, the rest shift down and
        // 1000 drops off. For 500 no entry qualifies, so the place is -1 and the table is left as
        // it was.
        int[][] cases = {
            //score, place, then the table
            {6000, 0, 6000, 5000, 4000, 3000, 2000},
            {3500, 2, 5000, 4000, 3500, 3000, 2000},
            {3000, 2, 5000, 4000, 3000, 3000, 2000},
            {500, -1, 5000, 4000, 3000, 2000, 1000}};
        for(int[] game : cases)
        {
            // The table and the highlight are reset before every case, since gameOver changes both
            // and the cases must not build on each other.
            phone.set("highScores", new int[] {5000, 4000, 3000, 2000, 1000});
            phone.set("highlightedScore", -1);
            phone.set("score", game[0]);
            phone.call("gameOver");
            assertEquals(game[1], phone.i("highlightedScore"));
            assertArrayEquals(new int[] {game[2], game[3], game[4], game[5], game[6]}, (int[]) phone.get("highScores"));
        }
        phone.stop();
    }
    
    @Test
    public void zombiesTurnAtGapsAndWalls() throws Exception
    {
        Phone phone = Phone.paused();
        int[] x = (int[]) phone.get("enemy_X");
        int[] dx = (int[]) phone.get("enemy_DX");
        
        //Zombie 0 walks right on row 10 to the gap at 7,11; zombie 2 left on row 2 to the wall at 6,2
        int[] turnedAt = {-1, -1, -1};
        for(int frame = 0; frame < 60; frame++)
        {
            // dx is the game's own array, fetched once and changed in place by each update, so a
            // copy taken before the update is what reveals a turn.
            int[] before = dx.clone();
            phone.update();
            for(int zombie = 0; zombie < 3; zombie++)
            {
                // Only the first change of direction is kept, as the zombie's x in level pixels at
                // that frame; zombie 1 is tracked but never checked.
                if(turnedAt[zombie] < 0 && dx[zombie] != before[zombie]) turnedAt[zombie] = x[zombie];
            }
        }
        // Zombie 0 turns at x 48, one tile left of the gap column 7 (x 56); zombie 2 turns at 56,
        // one tile right of the wall column 6 (x 48).
        assertEquals(6 * 8, turnedAt[0]);
        assertEquals(7 * 8, turnedAt[2]);
        phone.stop();
    }
    
    @Test
    public void aSolidTileHoldsAFallingPlayerAndAcidKillsIt() throws Exception
    {
        Phone phone = Phone.paused();
        
        //Dropped at 3,11: lands on the floor at row 13
        phone.put(3, 11);
        for(int frame = 0; frame < 10; frame++)
        {
            // Ten updates are enough to cover the two-row drop from row 11 to the floor.
            phone.update();
        }
        assertFalse(phone.is("falling"));
        assertFalse(phone.is("playerDead"));
        assertEquals(13 * 8 + phone.i("mapOffsetY"), phone.i("playerY"));
        
        //Dropped down the shaft at 13,10: dies in the acid at 13,13
        phone.put(13, 10);
        for(int frame = 0; frame < 10 && !phone.is("playerDead"); frame++)
        {
            phone.update();
        }
        // The loop stops as soon as playerDead is set, so only one life is lost: the starting four
        // become three.
        assertTrue(phone.is("playerDead"));
        assertEquals(3, phone.i("lifeCount"));
        phone.stop();
    }
    
    @Test
    public void aJumpLandsOnlyOnTheWayDown() throws Exception
    {
        Phone phone = Phone.paused();
        
        //On the ladder at 1,5 the player holds, and jumps from there
        phone.put(1, 5);
        phone.update();
        // levelY subtracts mapOffsetY, so heights stay comparable even if the map scrolls during
        // the jump.
        int startY = phone.levelY();
        assertFalse(phone.is("falling"));
        
        //Rising past ladder tiles on the grid, it does not land
        phone.key("gameCanvas", "keyPressed", Canvas.FIRE, 0);
        for(int step = 1; step <= 7; step++)
        {
            phone.update();
            assertTrue(phone.is("jumping"));
        }
        // After seven rising steps the player is 12 pixels up, having passed the ladder tile 8
        // pixels above without being held by it.
        assertEquals(startY - 12, phone.levelY());
        
        //On the way down it lands on the first ladder tile on the grid
        for(int step = 8; step <= 15 && phone.is("jumping"); step++)
        {
            phone.update();
        }
        assertFalse(phone.is("jumping"));
        // It ends 8 pixels, one tile, above where it jumped from, not back at its starting height.
        assertEquals(startY - 8, phone.levelY());
        phone.stop();
    }
    
    @Test
    public void theExitStaysClosedWhileCrystalsRemain() throws Exception
    {
        Phone phone = Phone.paused();
        // put adds this offset, so tile 7,1 becomes playerY = offset + 8.
        phone.set("mapOffsetY", phone.i("LEVEL_Y_MIN") + phone.i("HUD_HEIGHT"));
        phone.put(7, 1);
        phone.hold(Canvas.UP, 30);
        
        assertEquals(0, phone.i("levelIndex"));
        assertFalse(((boolean[]) phone.get("levelCompleted"))[0]);
        // Thirty frames of UP leave the player at offset + 4, just 4 pixels above where it was
        // put: the exit does not let it through.
        assertEquals(phone.i("LEVEL_Y_MIN") + phone.i("HUD_HEIGHT") + 4, phone.i("playerY"));
        phone.stop();
    }
    
    @Test
    public void numberKeysMoveLikeTheArrows() throws Exception
    {
        Phone phone = Phone.paused();
        int[] keys = {52, 54, 50, 56};
        String[] moves = {"movingLeft", "movingRight", "climbingUp", "climbingDown"};
        for(int key = 0; key < keys.length; key++)
        {
            // Action 0 makes key pass the raw code; 52, 54, 50 and 56 are the MIDP key codes of
            // the 4, 6, 2 and 8 number keys.
            phone.key("gameCanvas", "keyPressed", 0, keys[key]);
            assertTrue(moves[key], phone.is(moves[key]));
            phone.key("gameCanvas", "keyReleased", 0, keys[key]);
            assertFalse(moves[key], phone.is(moves[key]));
        }
        for(int key : new int[] {49, 51})
        {
            // jumping is cleared first, so that each of the 1 and 3 keys, codes 49 and 51, must
            // set it on its own.
            phone.set("jumping", false);
            phone.key("gameCanvas", "keyPressed", 0, key);
            assertTrue(phone.is("jumping"));
        }
        phone.stop();
    }
}
