import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 9, 10 and 13: game over with the high scores, Again, and the win. */
public class EndTest
{
    /** Loses the last life to a zombie, then paints until the high score table shows. */
    private static Image gameOver(Phone phone) throws Exception
    {
        // One life left, so the single touch below ends the game.
        phone.set("lifeCount", 1);
        phone.touchZombie();
        assertEquals("GAME OVER", phone.get("bannerString"));
        // The game-over screen needs several paints before the table appears; 100 bounds the wait
        // if it never does.
        for(int frame = 0; frame < 100 && !phone.is("showScores"); frame++)
        {
            phone.paint();
        }
        assertTrue(phone.is("showScores"));
        return phone.paint();
    }
    
    @Test
    public void gameOverEntersTheScoreInTheTopFiveAndSavesIt() throws Exception
    {
        //The record stores live under the test's user.home
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles((dir, name) -> name.startsWith("suite-"));
        // listFiles gives null when the folder does not exist yet. Emptying the stores makes
        // start-up write the five defaults, which the table below assumes.
        for(int suite = 0; suites != null && suite < suites.length; suite++)
        {
            for(File store : suites[suite].listFiles())
            {
                store.delete();
            }
        }
        // With file storage the table outlives this MIDlet, so the next start can read it back.
        final Phone phone = Phone.paused("--rms", "file");
        phone.set("score", 3500);
        Image screen = gameOver(phone);
        
        // 3500 goes in before 3000, and 1000 drops off the end.
        assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, (int[]) phone.get("highScores"));
        // Place 2 is the new entry.
        assertEquals(2, phone.i("highlightedScore"));
        assertEquals(Arrays.asList("Again", "Quit"), phone.commands());
        
        //The new entry, the middle line of the table, is drawn in green
        int[] row = new int[176 * 10];
        // A strip 176 wide and 10 high from CENTER_Y down, on the 176 wide paint image.
        screen.getRGB(row, 0, 176, 0, phone.i("CENTER_Y"), 176, 10);
        boolean green = false;
        for(int pixel : row)
        {
            // Alpha is masked off, so only the colour counts.
            green |= (pixel & 0xFFFFFF) == 0x00FF00;
        }
        assertTrue(green);
        
        //The score thread saves the table, and the next start loads it
        final Thread saver = (Thread) phone.get("scoreThread");
        // The table counts as saved only once the thread has its own waiting flag set and is
        // parked in its wait.
        Phone.waitFor("the saved table", () -> (Boolean) Phone.get(saver, "waiting") && saver.getState() == Thread.State.WAITING);
        RecordStore store = RecordStore.openRecordStore("zombie", false);
        // Record ids start at 1, so record 3 holds place 2.
        assertEquals("3500", new String(store.getRecord(3)));
        store.closeRecordStore();
        phone.stop();
        
        Phone next = Phone.title("--rms", "file");
        assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, (int[]) next.get("highScores"));
        next.stop();
    }
    
    @Test
    public void againStartsANewGameAfterGameOver() throws Exception
    {
        Phone phone = Phone.paused();
        phone.set("score", 800);
        gameOver(phone);
        
        phone.command("againCommand");
        assertEquals(Arrays.asList("Pause", "Quit"), phone.commands());
        assertFalse(phone.is("gameOverFlag"));
        assertEquals(0, phone.i("levelIndex"));
        assertEquals(4, phone.i("lifeCount"));
        assertEquals("000000", phone.get("scoreString"));
        assertEquals("LEVEL 1", phone.get("bannerString"));
        phone.stop();
    }
    
    @Test
    public void leavingLevelFifteenWinsAndPlayGoesOnFromLevelOne() throws Exception
    {
        Phone phone = Phone.paused();
        phone.set("levelIndex", 14);
        phone.call("loadLevel");
        
        //Let the zombie on row 8 walk off the crystal at 9,8
        for(int frame = 0; frame < 60 && ((int[]) phone.get("enemy_X"))[1] > 48; frame++)
        {
            phone.update();
        }
        
        //Take the five crystals, with the map scrolled down as it is up there
        phone.set("mapOffsetY", phone.i("LEVEL_Y_MIN") + phone.i("HUD_HEIGHT"));
        int[][] tiles = {{1, 4}, {12, 6}, {9, 8}, {5, 5}, {13, 13}};
        for(int[] tile : tiles)
        {
            phone.put(tile[0], tile[1]);
            phone.update();
        }
        // Each crystal is worth 50 times the level number: 5 × 50 × 15 = 3750.
        assertEquals(5 * 50 * 15, phone.i("score"));
        
        //Up the ladder at the exit and out through the top
        phone.put(7, 4);
        phone.key("gameCanvas", "keyPressed", Canvas.UP, 0);
        for(int frame = 0; frame < 60 && !phone.is("gameWon"); frame++)
        {
            phone.update();
        }
        assertEquals("FREEDOM!!!", phone.get("bannerString"));
        // Leaving adds 200 × levelIndex, here 2800, for 6550 in all.
        assertEquals(5 * 50 * 15 + 200 * 14, phone.i("score"));
        
        //The win animation, then the follow-up message
        for(int frame = 0; frame <= 30; frame++)
        {
            phone.paint();
        }
        assertEquals("NOW TRY AGAIN!", phone.get("bannerString"));
        // The level index stays at 14 until the win ends.
        assertEquals(14, phone.i("levelIndex"));
        
        // Play goes on only once gameWon clears; 100 paints bound the wait.
        for(int frame = 0; frame < 100 && phone.is("gameWon"); frame++)
        {
            phone.paint();
        }
        assertEquals(0, phone.i("levelIndex"));
        assertEquals("LEVEL 1", phone.get("bannerString"));
        assertFalse(phone.is("playerDead"));
        phone.stop();
    }
}
