/*
 * Checks the title side of the game: what start-up loads and saves, the instruction pages on the
 * title canvas, the Exit command and the error report raised from a catch block. Each test starts
 * a fresh MIDlet with Phone.title, which waits until loading has finished and the title screen
 * shows its two commands. Every test except the Exit one ends with stop, so that no thread
 * outlives the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 3, 14 and 15: start-up, the title screen, instructions, Exit and the error report. */
public class TitleTest
{
    @Test
    public void startUpCutsTheSpritesLoadsDefaultScoresAndShowsTheTitle() throws Exception
    {
        Phone phone = Phone.title();
        
        assertEquals(Arrays.asList("Play", "Exit"), phone.commands());
        // levelData holds one byte array per level, fifteen in all.
        assertEquals(15, ((byte[][]) phone.get("levelData")).length);
        
        //The empty record store got the five defaults
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, (int[]) phone.get("highScores"));
        RecordStore store = RecordStore.openRecordStore("zombie", false);
        // The store holds one record per score. Record ids start at 1, so record 5 is the lowest
        // default, stored as decimal text.
        assertEquals(5, store.getNumRecords());
        assertEquals("1000", new String(store.getRecord(5)));
        store.closeRecordStore();
        
        //All 24 frames are cut and the loading bar ended at its full span
        for(String frames : new String[] {"runFrames", "playerFrames", "deathImages"})
        {
            // Casting to Object[] reads each frame array whatever its element type, and every slot
            // must be filled.
            for(Object frame : (Object[]) phone.get(frames))
            {
                assertNotNull(frames, frame);
            }
        }
        for(String tile : new String[] {"titleLogo", "wallTile", "ladderTile", "blockTile", "floorTile",
                                        "acidTile", "spikeTile", "crystalTile", "hudIcon", "brickTile"})
        {
            assertNotNull(tile, phone.get(tile));
        }
        assertFalse(phone.is("ASSETS_LOADING"));
        // Full span means LOAD_IMAGE_X has reached MAX_X - 4.
        assertEquals(phone.i("MAX_X") - 4, phone.i("LOAD_IMAGE_X"));
        
        //The zombie walks to the right, then turns back
        final Object title = phone.get("titleScreen");
        // waitFor polls every 5 ms and fails after 30 seconds if the zombie never turns.
        Phone.waitFor("the zombie to turn", () -> (Integer) Phone.get(title, "scrollDirection") < 0);
        phone.stop();
    }
    
    @Test
    public void instructionsShowScrollAndHide() throws Exception
    {
        Phone phone = Phone.title();
        Object title = phone.get("titleScreen");
        
        phone.key("titleScreen", "keyPressed", 0, Canvas.KEY_POUND);
        assertTrue((Boolean) Phone.get(title, "showInstructions"));
        assertEquals(0, Phone.get(title, "menuSelection"));
        
        //Down to the last three of the 15 lines: only the upper arrow stays
        for(int press = 0; press < 15; press++)
        {
            phone.key("titleScreen", "keyPressed", Canvas.DOWN, 0);
        }
        // Fifteen presses stop at 12, since three lines show at once and the top line goes no
        // further than 15 - 3; the extra presses are ignored.
        assertEquals(12, Phone.get(title, "menuSelection"));
        assertTrue((Boolean) Phone.get(title, "upVisible"));
        assertFalse((Boolean) Phone.get(title, "downVisible"));
        
        phone.key("titleScreen", "keyPressed", Canvas.UP, 0);
        // One press up from 12 gives 11, where lines lie both above and below, so both arrows
        // show.
        assertEquals(11, Phone.get(title, "menuSelection"));
        assertTrue((Boolean) Phone.get(title, "upVisible") && (Boolean) Phone.get(title, "downVisible"));
        
        //Back up to the first line: only the lower arrow stays
        for(int press = 0; press < 15; press++)
        {
            phone.key("titleScreen", "keyPressed", Canvas.UP, 0);
        }
        // Fifteen presses up from 11 stop at 0 rather than going negative.
        assertEquals(0, Phone.get(title, "menuSelection"));
        assertFalse((Boolean) Phone.get(title, "upVisible"));
        assertTrue((Boolean) Phone.get(title, "downVisible"));
        
        phone.key("titleScreen", "keyPressed", 0, Canvas.KEY_POUND);
        assertFalse((Boolean) Phone.get(title, "showInstructions"));
        phone.stop();
    }
    
    @Test
    public void exitStopsTheTitleAnimationAndEndsTheMIDlet() throws Exception
    {
        final Phone phone = Phone.title();
        final Thread animation = (Thread) Phone.get(phone.get("titleScreen"), "animThread");
        
        // The command runs on the event thread through serially, as it would from the phone's soft
        // key.
        phone.command("exitCommand");
        
        Phone.waitFor("the title animation to end", () -> !animation.isAlive());
        // Once the MIDlet has ended, the bridge no longer reports this game as the current MIDlet.
        assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
    }
    
    @Test
    public void anErrorInACatchBlockIsPrintedAndShownInAnAlert() throws Exception
    {
        final Phone phone = Phone.title();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured with autoflush and restored in finally, so a timeout in waitFor still
        // hands later tests their console back.
        System.setOut(new PrintStream(printed, true));
        try
        {
            //The title animation's sleep is interrupted: its catch block reports it
            ((Thread) Phone.get(phone.get("titleScreen"), "animThread")).interrupt();
            Phone.waitFor("the alert", () -> phone.current() instanceof Alert);
        }
        finally
        {
            System.setOut(out);
        }
        Alert alert = (Alert) phone.current();
        // The alert title, the alert text and the printed output all carry the catch block's
        // report.
        assertEquals("ZM Error", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("titlescreen interrupt"));
        assertTrue(printed.toString(), printed.toString().contains("titlescreen interrupt"));
        phone.stop();
    }
}
