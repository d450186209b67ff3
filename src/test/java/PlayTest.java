import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 4 to 8, 11 and 12, on level 1 as its map lays it out. */
public class PlayTest
{
    @Test
    public void playStartsLevelOneWithItsHud() throws Exception
    {
        Phone phone = Phone.title();
        phone.command("playCommand", "gameCanvas");
        
        assertEquals(Arrays.asList("Pause", "Quit"), phone.commands());
        phone.pause();
        assertEquals(0, phone.i("levelIndex"));
        assertEquals(4, phone.i("lifeCount"));
        assertEquals("000000", phone.get("scoreString"));
        assertEquals("LEVEL 1", phone.get("bannerString"));
        
        //The player stands in the floor opening at tile 7,14
        assertEquals(7 * 8 + phone.i("mapOffsetX"), phone.i("playerX"));
        assertEquals(14 * 8 + phone.i("mapOffsetY"), phone.i("playerY"));
        
        //The phone pauses the MIDlet, for a call say, and resumes it: the game stays
        MIDletBridge.getMIDletAccess(phone.game).pauseApp();
        MIDletBridge.getMIDletAccess(phone.game).startApp();
        // The same canvas and commands come back, not the title.
        assertSame(phone.get("gameCanvas"), phone.current());
        assertEquals(Arrays.asList("Pause", "Quit"), phone.commands());
        phone.stop();
    }
    
    @Test
    public void thePlayerClimbsWalksToAWallAndJumps() throws Exception
    {
        Phone phone = Phone.paused();
        // The floor's surface, where the player stands at row 13.
        int floor = 13 * 8 + phone.i("mapOffsetY");
        int startY = phone.i("playerY");
        
        //The ladder tile holds the player while it climbs
        phone.key("gameCanvas", "keyPressed", Canvas.UP, 0);
        // Climbing moves 2 px a frame, so 4 frames climb one 8 px tile.
        for(int frame = 1; frame <= 4; frame++)
        {
            phone.update();
            assertEquals(startY - 2 * frame, phone.i("playerY"));
            assertFalse(phone.is("falling"));
        }
        
        //Above the opening there is nothing below: it falls and lands on the floor
        phone.update();
        assertTrue(phone.is("falling"));
        phone.update();
        // Released so the next updates do not climb.
        phone.key("gameCanvas", "keyReleased", Canvas.UP, 0);
        assertFalse(phone.is("falling"));
        assertEquals(floor, phone.i("playerY"));
        
        //Walking right stops at the wall at tile 12,13: its right sensor stays out of it
        phone.hold(Canvas.RIGHT, 30);
        int stopped = phone.i("playerX");
        phone.hold(Canvas.RIGHT, 5);
        assertEquals(stopped, phone.i("playerX"));
        int wall = 12 * 8 + phone.i("mapOffsetX");
        // The right sensor sits 5 px right of playerX. It stays left of the wall but within one 2
        // px step of it: wall - 7 <= stopped < wall - 5.
        assertTrue(stopped + 5 < wall && stopped + 5 + 2 >= wall);
        
        //The jump follows the jump table and lands on the floor again
        int[] table = (int[]) phone.get("jumpTable");
        phone.key("gameCanvas", "keyPressed", Canvas.FIRE, 0);
        // Each update adds its table entry. The last entry is the landing, checked after the loop.
        for(int step = 0; step < table.length - 1; step++)
        {
            int y = phone.i("playerY");
            phone.update();
            assertEquals(y + table[step], phone.i("playerY"));
            assertTrue(phone.is("jumping"));
        }
        phone.update();
        assertFalse(phone.is("jumping"));
        assertEquals(floor, phone.i("playerY"));
        phone.stop();
    }
    
    @Test
    public void aPlatformMovesOverItsRangeTurnsAndCarriesThePlayer() throws Exception
    {
        Phone phone = Phone.paused();
        int[] x = (int[]) phone.get("platforms_X");
        int[] y = (int[]) phone.get("platforms_Y");
        
        //Stand on platform 0, which moves left
        phone.set("playerX", x[0] + phone.i("mapOffsetX"));
        // One 8 px tile above the platform's top.
        phone.set("playerY", y[0] - 8 + phone.i("mapOffsetY"));
        phone.update();
        // fixedPlatform holds the platform the player stands on.
        assertEquals(0, phone.i("fixedPlatform"));
        
        //The player keeps its place on the platform, in level pixels
        int startX = x[0];
        // Measured in level pixels, so scrolling does not change it.
        int onPlatform = phone.i("playerX") - phone.i("mapOffsetX") - x[0];
        for(int frame = 1; frame <= 10; frame++)
        {
            phone.update();
        }
        // The platform moves 1 px left per frame: 10 frames, 10 px.
        assertEquals(startX - 10, x[0]);
        assertEquals(onPlatform, phone.i("playerX") - phone.i("mapOffsetX") - x[0]);
        
        //It turns at each end of its range
        int[] change = (int[]) phone.get("platformChange_X");
        int range = ((int[][]) phone.get("levelPlatformRange"))[0][0];
        // At most range frames until it turns right.
        for(int frame = 0; frame < range && change[0] < 0; frame++)
        {
            phone.update();
        }
        assertEquals(1, change[0]);
        int turnX = x[0];
        for(int frame = 0; frame < range + 2; frame++)
        {
            phone.update();
        }
        assertEquals(-1, change[0]);
        // It moves 1 px right in every one of the range + 2 frames and is heading left again by
        // the end.
        assertEquals(turnX + range + 2, x[0]);
        phone.stop();
    }
    
    @Test
    public void touchingAZombieCostsALifeAndRestartsTheLevelView() throws Exception
    {
        Phone phone = Phone.paused();
        int[] x = (int[]) phone.get("enemy_X");
        int startX = phone.i("playerX");
        int startY = phone.i("playerY");
        
        //The zombies walk
        int zombieX = x[0];
        phone.update();
        // Zombies move 1 px per update.
        assertEquals(zombieX + 1, x[0]);
        
        phone.touchZombie();
        assertTrue(phone.is("playerDead"));
        // The game starts with four lives, so three are left.
        assertEquals(3, phone.i("lifeCount"));
        
        //The death animation plays, then the level view restarts with its banner
        phone.set("showBanner", false);
        // The death animation advances on paints; 60 bounds it.
        for(int frame = 0; frame < 60 && phone.is("playerDead"); frame++)
        {
            phone.paint();
        }
        assertFalse(phone.is("playerDead"));
        // More than 20 frames of it played.
        assertTrue(phone.i("animFrame") > 20);
        assertTrue(phone.is("showBanner"));
        // Back on the level's start tile.
        assertEquals(startX, phone.i("playerX"));
        assertEquals(startY, phone.i("playerY"));
        phone.stop();
    }
    
    @Test
    public void crystalsScoreAndOpenTheExitToTheNextLevel() throws Exception
    {
        Phone phone = Phone.paused();
        
        //Up out of the floor opening, right to the crystal at tile 10,13
        phone.hold(Canvas.UP, 6);
        phone.hold(Canvas.RIGHT, 12);
        assertArrayEquals(new boolean[] {true, false, false, false}, (boolean[]) phone.get("collected"));
        // A crystal is worth 50 on level 1.
        assertEquals("000050", phone.get("scoreString"));
        
        //The other three, where the level puts them, with the map scrolled down as it is up there
        phone.set("mapOffsetY", phone.i("LEVEL_Y_MIN") + phone.i("HUD_HEIGHT"));
        int[][] cx = (int[][]) phone.get("levelCollectibleMin_X");
        int[][] cy = (int[][]) phone.get("levelCollectibleMin_Y");
        boolean[] completed = (boolean[]) phone.get("levelCompleted");
        for(int item = 1; item < 4; item++)
        {
            // The exit opens only with the fourth crystal.
            assertFalse(completed[0]);
            phone.put(cx[0][item], cy[0][item]);
            phone.update();
        }
        assertTrue(completed[0]);
        // 4 × 50.
        assertEquals(200, phone.i("score"));
        
        //Up the ladder at the exit, above the zombie's walk, and out through the top
        phone.put(7, 1);
        phone.key("gameCanvas", "keyPressed", Canvas.UP, 0);
        for(int frame = 0; frame < 60 && phone.i("levelIndex") == 0; frame++)
        {
            phone.update();
        }
        assertEquals(1, phone.i("levelIndex"));
        assertEquals("LEVEL 2", phone.get("bannerString"));
        // Leaving level 1 adds 200 × levelIndex, which is 0, so only the crystals' 200 carry over.
        assertEquals("000200", phone.get("scoreString"));
        // Level 2 starts with its exit closed.
        assertFalse(((boolean[]) phone.get("levelCompleted"))[1]);
        phone.stop();
    }
    
    @Test
    public void pauseStopsTheGameAndResumesIt() throws Exception
    {
        final Phone phone = Phone.title();
        phone.command("playCommand", "gameCanvas");
        
        //pause() waits until the loop idles
        phone.pause();
        assertTrue(phone.is("paused"));
        
        final int zombieX = ((int[]) phone.get("enemy_X"))[0];
        // The same command resumes the game.
        phone.command("pauseCommand");
        assertFalse(phone.is("paused"));
        Phone.waitFor("the zombies to walk again", () -> ((int[]) phone.get("enemy_X"))[0] != zombieX);
        
        //A paint beside the running loop, as the pause handler's, leaves the loop's state alone
        phone.set("FRAME_TIME", 1);
        Thread loop = (Thread) phone.get("gameThread");
        Image screen = Image.createImage(176, 176);
        // These paints run straight on the test thread, not in turn, so they overlap the loop's
        // updates.
        for(int paint = 0; paint < 20000 && loop.isAlive(); paint++)
        {
            Phone.call(phone.get("gameCanvas"), "paint", screen.getGraphics());
        }
        assertTrue(loop.isAlive());
        // The loop recorded no error.
        assertEquals("", phone.get("lastError"));
        phone.stop();
    }
    
    @Test
    public void quitGoesBackToTheTitleScreen() throws Exception
    {
        final Phone phone = Phone.title();
        phone.command("playCommand", "gameCanvas");
        phone.command("quitCommand", "titleScreen");
        
        assertEquals(Arrays.asList("Play", "Exit"), phone.commands());
        // The level background is dropped while the title shows.
        assertNull(phone.get("levelBackImage"));
        // The title animation is not left waiting.
        assertFalse((Boolean) Phone.get(phone.get("titleScreen"), "waiting"));
        
        //The game loop stops behind the title screen, and Play resumes it
        assertTrue(phone.is("paused"));
        phone.command("playCommand", "gameCanvas");
        assertFalse(phone.is("paused"));
        phone.stop();
    }
}
