import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main class of the game.
 */
public class ZombieMansion_N extends MIDlet implements CommandListener, Runnable 
{ 
    //Convenience instance of Display
    private static Display display;
    
    //Custom in-game & title commands
    private Command exitCommand, playCommand, quitCommand, againCommand, pauseCommand;
    
    //The main game & title displays
    private GameCanvas gameCanvas;
    private TitleScreen titleScreen;
    
    //The high score saving thread
    private HighScoreThread scoreThread = new HighScoreThread(this);
  
    //The screen size and centre point, detected on startup
    private static int MAX_X, MAX_Y;
    private static int CENTER_X, CENTER_Y;
    
    //Base view dimensions (set on startup, not otherwise used)
    private static int BASE_X;
    private static int BASE_Y;
    
    //The screen point the player is kept at while the map scrolls
    private static int START_CX;
    private static int START_CY;
    
    //The map scroll limits and the centred map position
    private static int MAX_X_LEVEL, MAX_Y_LEVEL;
    private static int CENTER_X_LEVEL, CENTER_Y_LEVEL;
 
    //The size of the level view in pixels
    private static final int VIEW_SIZE = 120;
    
    //The height of the HUD panel
    private final static int HUD_HEIGHT = 12; 
    
    //The number of tiles in each row and column of a level
    private static final int VISIBLE_TILES = 15;
    
    //Half the size of a tile / sprite
    private final static int TILE_HALF = 4;
    
    //The pixel size of each tile and sprite in a level
    private final static int TILE_SIZE = 8; 
    
    //The number of tiles in a level
    private static final int LEVEL_SIZE = 225;
    
    //The level view offsets for the level background image.
    private static int LEVEL_X_MIN, LEVEL_Y_MIN;
    
    //The relative position of the map (level background image)
    private static int mapOffsetX, mapOffsetY;
    
    //The colour values used by the game
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static final int ORANGE = 0xFF9900;
    private static final int YELLOW = 0xFFFF00;
    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0x000000;
    
    //The sprite sheet loader
    private static SpriteLoader gameLoader;
    
    //The zombie walking frames (also shown on the title screen)
    private static Image[] runFrames = new Image[6];
    
    //The player frames
    private static Image[] playerFrames = new Image[6];
    
    //The player death frames
    private static Image[] deathImages = new Image[2];
    
    //The title image, shown at the top of the title screen
    private static Image titleLogo;
    
    //The level tiles, chosen by tile code in buildLevelBackImage()
    private static Image blockTile;
    private static Image wallTile;
    private static Image floorTile;
    private static Image ladderTile;
    private static Image spikeTile;
    private static Image acidTile;
    private static Image crystalTile;
    
    //The HUD icon
    private static Image hudIcon;
    private static Image brickTile;
    
    //The back image holding the tiles of the current level
    private static Image levelBackImage;
    
    //The sprite sheet
    private static Image sceneryImage;
    
    //A general-purpose variable for images. Stored here for reuse.
    private static Image tileImage;
    
    //The default fonts used for rendering the game
    private static final Font G_FONT = Font.getFont(Font.FACE_PROPORTIONAL,
                                                    Font.STYLE_PLAIN,
                                                    Font.SIZE_SMALL);
    
    private static final Font G_FONT_B = Font.getFont(Font.FACE_PROPORTIONAL,
                                                      Font.STYLE_BOLD,
                                                      Font.SIZE_LARGE);
    
    //The width of the loading bar on the title screen
    private static int LOAD_IMAGE_X;
    
    //Flag for displaying the loading bar on the title screen
    private static boolean ASSETS_LOADING;
    
    //The game loop thread and its run condition
    private boolean running;
    private volatile Thread gameThread;
    
    //Random number generator
    private Random random = new Random();
    
    //The number of levels
    private static final int TOTAL_LEVELS = 15;
    
    //The hard-coded level data
    private static String[] levelStrings;
    private static byte[][] levelData;
    private static byte[][] levelTiles;
    
    //The start tile of the player for each level
    private static int[] levelStart_X;
    private static int[] levelStart_Y;
    
    //The exit tile of each level, marked until all collectibles are taken
    private static int[] levelExitTile_X;
    private static int[] levelExitTile_Y;
    
    //The number of enemies in each level
    private static int[] levelEnemyCount;
    
    //The start tile and direction of each enemy in each level
    private static int[][] levelEnemyMin_X;
    private static int[][] levelEnemyMin_Y;
    private static int[][] levelEnemyDirection;
    
    //The number of platforms in each level
    private static int[] levelPlatformCount;
    
    //The start tile and travel distance of each platform in each level
    private static int[][] levelPlatformMin_X;
    private static int[][] levelPlatformMin_Y;
    private static int[][] levelPlatformRange;
    
    //The movement speed / direction for each platform in each level
    private static int[][] levelPlatformChange_X;
    private static int[][] levelPlatformChange_Y;
    
    //The number of collectible items in each level
    private static int[] levelCollectibleCount;
    
    //The tile of each collectible item in each level
    private static int[][] levelCollectibleMin_X;
    private static int[][] levelCollectibleMin_Y;
    
    //Set when all the items of a level are collected
    private static boolean[] levelCompleted;
    
    //The current pixel position, speed and frames of the enemies
    private static int[] enemy_X;
    private static int[] enemy_Y;
    private static int[] enemy_DX;
    private static int[] enemy_DY;
    private static int[] enemyImage;
    private static int[] enemy_State;
    private static int[] enemy_Anim;
    
    private static int numEnemies;
    
    //The enemy position before the current move
    private static int previous_X, previous_Y;
    
    //The player and map position before the current move
    private static int savedOffsetX, savedOffsetY;
    
    //The current pixel position of each platform
    private static int[] platforms_X;
    private static int[] platforms_Y;
    
    //The speed and direction on the x & y axis for each platform
    private static int[] platformChange_X;
    private static int[] platformChange_Y;
    
    //The distance travelled by each platform in its current direction
    private static int[] platformDistance;
    
    //The platform the player stands on, or -1
    private static int fixedPlatform;
    
    //The coordinates of the collectible items at a given level
    private static int[] collectible_X;
    private static int[] collectible_Y;
    
    //Flags for collected items at a given level
    private static boolean[] collected;
    
    //The number of collected items at a given level
    private static int totalCollected; 
    
    //The player sprite position on screen
    private static int playerX, playerY;
    
    //The player position before the current move
    private static int savedX, savedY;
    
    private static int px, py;
    
    //The jump table. Each value is applied to the player y position
    //until the end of the table is reached.
    private static int[] jumpTable = { -2, -2, -2, -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 2, 2};

    //The current player frame
    private static int frameIndex;
    
    //The current score and its six digit form for the HUD
    private static int score;
    private static String scoreString;
    
    //The current number of lives, used for the HUD
    private static int lifeCount;
    
    //The player state flags
    private static boolean playerDead;
    
    //The death / win animation frame
    private static int animFrame;
    
    //The death sequence counter (incremented in the paint method)
    private static int deathFrame;
    
    //The new high score entry, or -1
    private static int highlightedScore;
    
    private static boolean movingLeft, movingRight;
    private static boolean climbingUp, climbingDown;
    private static boolean jumping, falling;
    private static boolean posUp;
    
    //The step through the jump table
    private static int jumpStep;
    
    //The current level
    private static int levelIndex;
    
    //The high score record store
    private static RecordStore highScoreStore;
    
    //The high scores array. This is populated in startApp().
    private static int[] highScores = new int[5];
    
    //The banner and end of game flags
    private static boolean showBanner, showScores;
    private static boolean gameOverFlag, gameWon;
    
    //The banner timing, its width and text
    private static int tickCount;
    private static int stoppingTime;
    private static int BANNER_WIDTH;
    private static String bannerString;
    
    //The padding string (and padSize value) used for score formatting. 
    private static String padding;
    private static int padSize;
    
    //The animation frame time
    private static int FRAME_TIME = 60;
    
    //Scratch arrays for tile lookups and sensor coordinates
    private static int[] tileCoords = new int[2];
    private static int[] tileHits = new int[11];
    private static int[] tilePixels = new int[2];
    private static int[] sensorTemp_X = new int[3];
    private static int[] sensorTemp_Y = new int[4];
    
    //Pause flag
    private static boolean paused = false;
    
    //The pixel offset of the exit tile of the current level
    private static int EXIT_X_OFFSET, EXIT_Y_OFFSET;
    
    //Shared loop counter
    private static int loopIndex;
    
    //The last error message shown
    private static String lastError = "";
    
    /**
     * Creates a new game instance: the displays, the screen layout values,
     * the level data, the commands and the sprite sheet.
     */
    public ZombieMansion_N() 
    {        
        //Initialise the display object 
        display = Display.getDisplay(this);
        
        //Create the game & title screens
        this.gameCanvas = new GameCanvas(this);
        this.titleScreen = new TitleScreen(this);
        
        //Initialise the device screen variables.
        MAX_X = this.gameCanvas.getWidth();
        MAX_Y = this.gameCanvas.getHeight(); 
        
        //Calculate the centre points of the screen
        CENTER_X = MAX_X / 2;
        CENTER_Y = MAX_Y / 2;
        
        BASE_X = 60;
        BASE_Y = 60;
        
        //The player is kept at the centre of the view below the HUD
        START_CX = CENTER_X;
        // START_CY is the middle of the screen below the HUD. Example: a 160-pixel height gives
        // ((160 - 12) / 2) + 12 = 86.
        START_CY = ((MAX_Y - HUD_HEIGHT) / 2) + HUD_HEIGHT;
        
        //The space left around the level view
        MAX_X_LEVEL = MAX_X - VIEW_SIZE;
        // This is negative when the screen is smaller than the 120-pixel view, and it then serves
        // as the lowest map offset, where the map's far edge meets the screen edge. Example: a
        // 100-pixel width gives -20.
        MAX_Y_LEVEL = MAX_Y - VIEW_SIZE;
        
        //The map position centring the view on the screen
        CENTER_X_LEVEL = MAX_X_LEVEL / 2;
        CENTER_Y_LEVEL = MAX_Y_LEVEL / 2;
         
        //Calculate the view offsets
        LEVEL_X_MIN = CENTER_X_LEVEL < 0 ? 0 : CENTER_X_LEVEL;
        // Clamped to 0 on small screens, so the view then starts at the screen edge. Example: a
        // 176-pixel width gives (176 - 120) / 2 = 28.
        LEVEL_Y_MIN = CENTER_Y_LEVEL < 0 ? 0 : CENTER_Y_LEVEL;
        
        //Initialise the data for all levels.
        initLevelData();
        
        //Initialise the commands
        this.exitCommand = new Command("Exit", Command.EXIT, 1);
        this.playCommand = new Command("Play", Command.SCREEN, 1);
        this.quitCommand = new Command("Quit", Command.SCREEN, 1);
        this.againCommand = new Command("Again", Command.SCREEN, 1);
        this.pauseCommand = new Command("Pause", Command.SCREEN, 1);
        
        //Load the sprite sheet.
        try 
        {
            sceneryImage = Image.createImage("/scenery.png");
        }
        catch(IOException e) 
        {
            // showError() uses display, which is set at the top of this constructor.
            ZombieMansion_N.showError("no scenery");
        }
    }
    
    /**
     * The game loop: repaints and updates the game every FRAME_TIME
     * milliseconds unless paused.
     */
    public void run() 
    {
        // The loop ends only when running is cleared. While paused it neither sleeps nor repaints
        // and only yields, so the thread keeps cycling.
        while(this.running) 
        {   
            //Skip drawing & movement if paused
            if(!paused)
            {
                // Paint first, then update under the lock, so each drawn frame shows the state
                // left by the previous update.
                this.repaintGame();

                //Calculate the game state, apart from any paint, unless paused meanwhile
                synchronized(this.gameCanvas)
                {
                    // Checked again under the lock. pauseGame() sets paused while holding the same
                    // lock, so a pause that lands between the first check and here still stops
                    // this update.
                    if(!paused)
                    {
                        this.updateGame();
                    }
                }
                
                try 
                {
                    // FRAME_TIME paces movement and the paint-driven counters. At 60 ms, the
                    // 20-tick level banner lasts about 1.2 s when only this loop repaints.
                    Thread.sleep(FRAME_TIME);
                } 
                catch(InterruptedException e) 
                {
                    ZombieMansion_N.showError("interrupted");
                    // Clears the run condition, so the loop exits after this pass.
                    this.running = false;
                }
            }  
            
            // While paused this is the loop's only break for other threads.
            Thread.yield();
        } 
    }
    
    /**
     * Starts the score thread, loads the high scores, starts the sprite
     * loader and shows the title screen, on the first call only.
     */
    public void startApp() throws MIDletStateChangeException 
    {   
        //Resumed after pauseApp: all is running already
        if(this.scoreThread.isAlive())
        {
            // A MIDlet may receive startApp() again after pauseApp(). Starting the score thread a
            // second time would throw IllegalThreadStateException.
            return;
        }
        
        //Start the score thread
        this.scoreThread.start();
        
        //Fetch & store the high score records
        highScores = this.scoreThread.loadHighScores();
        
        //Cut the sprite sheet in the background
        gameLoader = new SpriteLoader(this);
        // The loader cuts the sheet loaded in the constructor and calls returnToTitle() when done,
        // which wakes the title animation. The high scores above are read on this calling thread,
        // not on the score thread.
        gameLoader.start();
        
        // The title shows the loading bar until the loader finishes.
        display.setCurrent(this.titleScreen);
        
        //Preset level index (reset when a game starts)
        levelIndex = 9;
    }
    
    public void pauseApp() { }
    
    public void destroyApp(boolean unconditional) { }
    
    /**
     * Requests a repaint of the game canvas.
     */
    private void repaintGame()
    {
        // Callers must not hold the gameCanvas lock. serviceRepaints() waits for paint(), which is
        // synchronized on the same canvas, so holding the lock here would block both threads.
        this.gameCanvas.repaint();
        
        //Let the paint finish before the next update: both use the shared state
        this.gameCanvas.serviceRepaints();
    }
    
    /**
     * Called once the sprites are loaded: sets up the title commands, drops
     * the sprite sheet and starts the title animation.
     */
    private void returnToTitle()
    {
        //Switch back to Title commands.
        this.addCommands(this.titleScreen, false);
        // The game canvas gets Pause and Quit now, so Play only has to switch displays.
        this.addGameCommands(this.gameCanvas, false);
        
        //Clear the unused image references.
        tileImage = null;
        // The sheet is released once cut, so the sprites can be cut only once per run.
        sceneryImage = null;
        
        //Trigger the title animation.
        gameLoader = null;
        // The title paint draws the walking zombie only once gameLoader is null.
        this.titleScreen.layoutTitle();
        System.gc();
    }
    
    /**
     * Sets the Canvas as the current game displayable then starts the game
     * loop.
     */
    private void startGame() 
    {
        //Pause the game.
        this.pauseGame();
        
        //Show the game layer.
        display.setCurrent(this.gameCanvas);
        // pauseGame() above keeps the loop from updating while the game is reset below.
        this.gameCanvas.repaint();
        
        //Initialise game, apart from the game loop and any paint
        synchronized(this.gameCanvas)
        {
            // Reset under the canvas lock so paint never sees the level arrays half rebuilt.
            // resetGame() also clears paused.
            this.resetGame();
        }
        
        //Start the game loop thread once.
        if(this.gameThread == null) 
        {
            // The thread is created once per run. Later games reuse it and only toggle paused.
            this.gameThread = new Thread(this);
            this.running = true;
            this.gameThread.start();
        }
        
        //Resume from pause.
        this.resumeGame();
    }
    
    /** 
     * Initialises the variables for each new game.
     */
    private void resetGame() 
    {
        //Reset the life count, score and current level back to 1
        lifeCount = 4;
        score = 0;
        scoreString = "000000";
        // -1 means no highlighted entry. gameOver() sets it only when the score enters the table.
        highlightedScore = -1;
        
        //Set the level back to 1
        levelIndex = 0;
        gameWon = false;
        
        //Unpause
        paused = false;
            
        //Initialise the level
        this.loadLevel();
        
        System.gc();
    }
   
    /**
     * Sets up the current level: the tile map, the back image, the view
     * and the enemies, platforms and collectible items.
     */
    private void loadLevel() 
    {
        // Dropping the old image first lets it be collected before the new 120x120 image is
        // allocated. paint() draws no level while it is null.
        levelBackImage = null;
        loadLevelMap(levelIndex);
        
        //Centre the view on the starting point for this level
        setupLevelView(levelIndex);
        
        //Create the per-resource arrays for a given level
        enemy_X = new int[levelEnemyCount[levelIndex]];
        // Arrays are sized to this level's counts. A count of 0 gives empty arrays, and the loops
        // below then do nothing.
        enemy_Y = new int[levelEnemyCount[levelIndex]];
        enemy_DX = new int[levelEnemyCount[levelIndex]];
        enemy_DY = new int[levelEnemyCount[levelIndex]];
        enemyImage = new int[levelEnemyCount[levelIndex]];
        enemy_State = new int[levelEnemyCount[levelIndex]];
        enemy_Anim = new int[levelEnemyCount[levelIndex]];
        
        platforms_X = new int[levelPlatformCount[levelIndex]];
        platforms_Y = new int[levelPlatformCount[levelIndex]];
        platformChange_X = new int[levelPlatformCount[levelIndex]];
        platformChange_Y = new int[levelPlatformCount[levelIndex]];
        platformDistance = new int[levelPlatformCount[levelIndex]];
        
        collectible_X = new int[levelCollectibleCount[levelIndex]];
        collectible_Y = new int[levelCollectibleCount[levelIndex]];
        collected = new boolean[levelCollectibleCount[levelIndex]];
        
        //Reset the position of all enemies
        numEnemies = 0;
        // loopIndex is one shared static counter used by the update, paint, loading and high-score
        // loops. A loop on it must not call code that loops on it too. paint and update are kept
        // apart by the canvas lock.
        loopIndex = 0;
        while(loopIndex < levelEnemyCount[levelIndex])
        {
            //Reset the value
            enemy_Anim[loopIndex] = 0;
            
            //Position the enemy at its start tile
            tilePixels = toPixelCoords(levelEnemyMin_X[levelIndex][loopIndex], 
                                            levelEnemyMin_Y[levelIndex][loopIndex] );
            // Enemy, platform and item positions are kept in level pixels. Example: tile (5, 10)
            // becomes level pixel (40, 80).
            enemy_X[loopIndex] = tilePixels[0];
            enemy_Y[loopIndex] = tilePixels[1];
            
            //Set the enemy direction
            enemy_DX[loopIndex] = levelEnemyDirection[levelIndex][loopIndex];
            
            //Reset the enemy image index
            enemyImage[loopIndex] = enemy_State[loopIndex] = 0;
            
            loopIndex++;
        } 
        
        //Reset the position of all platforms in the new level
        loopIndex = 0;
        while(loopIndex < levelPlatformCount[levelIndex])
        {
            //Reset the progress of this platform
            platformDistance[loopIndex] = 0;
            
            //Position the platform at its start tile
            tilePixels = toPixelCoords(levelPlatformMin_X[levelIndex][loopIndex], 
                                       levelPlatformMin_Y[levelIndex][loopIndex] );
            platforms_X[loopIndex] = tilePixels[0];
            platforms_Y[loopIndex] = tilePixels[1];
            
            //Set the platform speed & direction
            platformChange_X[loopIndex] = levelPlatformChange_X[levelIndex][loopIndex];
            platformChange_Y[loopIndex] = levelPlatformChange_Y[levelIndex][loopIndex]; 
            
            loopIndex++;
        }
        
        //Set the fixed platform to none
        fixedPlatform = -1;
        
        //Reset the collectible items at the new level.
        loopIndex = 0;
        while(loopIndex < levelCollectibleCount[levelIndex])
        {
            //Set the coordinates
            tilePixels = toPixelCoords(levelCollectibleMin_X[levelIndex][loopIndex], 
                                       levelCollectibleMin_Y[levelIndex][loopIndex]);
            collectible_X[loopIndex] = tilePixels[0];
            collectible_Y[loopIndex] = tilePixels[1];
            
            //Set every collectible to "not collected"
            collected[loopIndex] = false;
            
            loopIndex++;
        }
        
        //Reset the level progress counter
        totalCollected = 0;
        
        // Built last because it reads levelTiles, which loadLevelMap() filled above.
        buildLevelBackImage(levelIndex);
        System.gc();
    }
    
    /**
     * Places the player at the level start tile and scrolls the map so
     * the player is centred where the view allows it, then resets the
     * player state and shows the level banner.
     */
    private void setupLevelView(int levelIndex)
    {
        //The player start position in level pixels
        tilePixels = toPixelCoords(levelStart_X[levelIndex], levelStart_Y[levelIndex]);
        // From here until the map offset is added below, playerX/Y hold level pixels. Afterwards
        // they are screen pixels, while enemies, platforms and items stay in level pixels and add
        // mapOffsetX/Y whenever they are compared or drawn.
        playerX = tilePixels[0];
        playerY = tilePixels[1];
        
        //Set the start position of the map
        mapOffsetX = CENTER_X_LEVEL;
        // Screens at least as large as the view keep this centred offset and show the whole
        // 120x120 level. The map scrolls only when the screen is no larger than the view.
        mapOffsetY = CENTER_Y_LEVEL;
        
        //On screens no wider than the view scroll the map towards the player,
        //within the scroll limits
        if(VIEW_SIZE >= MAX_X)
        {
            // This shifts the map by the player's distance from the screen centre, then clamps it.
            // LEVEL_X_MIN is the highest offset and MAX_X_LEVEL, negative here, the lowest.
            // Example: on a 100-pixel width the offset stays between -20 and 0, and at -20 the
            // map's right edge meets the screen edge.
            int adjustment = mapOffsetX + CENTER_X - playerX;
            
            if(adjustment > LEVEL_X_MIN)
            {
                mapOffsetX = LEVEL_X_MIN;
            }
            else
            {
                if(adjustment < MAX_X_LEVEL)
                {
                    mapOffsetX = MAX_X_LEVEL;
                }
                else
                {
                    mapOffsetX = adjustment;
                }
            }
        }
        
        if(VIEW_SIZE >= MAX_Y)
        {
            int adjustment = mapOffsetY + CENTER_Y - playerY;
            
            // The upper limit keeps the HUD band free, because at LEVEL_Y_MIN + HUD_HEIGHT the
            // first map row starts just below the HUD. Example: on a 96-pixel height the offset
            // runs from -24, where the map bottom sits at 96, up to 12.
            if(adjustment > LEVEL_Y_MIN + HUD_HEIGHT)
            {
                mapOffsetY = LEVEL_Y_MIN + HUD_HEIGHT;
            }
            else
            {
                if(adjustment < MAX_Y_LEVEL)
                {
                    mapOffsetY = MAX_Y_LEVEL;
                }
                else
                {
                    mapOffsetY = adjustment;
                }
            }
        }
        
        //Turn the player position into screen coordinates
        playerX += mapOffsetX;
        playerY += mapOffsetY;
        
        //Reset the player state variables
        movingLeft = movingRight = false;
        climbingUp = climbingDown = false;
        jumping = falling = playerDead = false;
        showScores = gameOverFlag = false;
        frameIndex = deathFrame = jumpStep = 0;
        
        //Show the banner
        showBanner = true;
        // tickCount is advanced by GameCanvas.paint(), and the banner hides after stoppingTime
        // ticks.
        tickCount = 0;
       
        //Prompt the player with the level number
        bannerString = "LEVEL " + (levelIndex + 1);
        // BANNER_WIDTH sizes the red box for this text. paint() places it at (MAX_X -
        // BANNER_WIDTH) / 2 - 2, e.g. 34 on a 128-pixel width.
        BANNER_WIDTH = 55; 
        stoppingTime = 20;
        
        System.gc();
    } 
    
    /**
     * Fetches a 2D byte array version of the tiles for a given level.
     */
    private void loadLevelMap(int level)
    {
        levelTiles = new byte[VISIBLE_TILES][VISIBLE_TILES];
        
        //Each row is 15 characters of the level string
        loopIndex = 0;
        while(loopIndex < VISIBLE_TILES)
        {
            for(int i = 0; i < VISIBLE_TILES; i++)
            {
                // Rows are stored one after another: row r, column c is character r * 15 + c, e.g.
                // row 2, column 3 is index 33. Each level string must supply at least 225
                // characters.
                levelTiles[loopIndex][i] = levelData[level][(loopIndex * VISIBLE_TILES) + i];
            }
            
            loopIndex++;
        }
            
        //Reset the level completed flag and set the exit offsets
        levelCompleted[level] = false;
        // checkLevelEdges() tests only the height, against EXIT_Y_OFFSET. paint() uses the exit
        // column to place the exit marker.
        EXIT_X_OFFSET = levelExitTile_X[level] * TILE_SIZE;
        EXIT_Y_OFFSET = levelExitTile_Y[level] * TILE_SIZE;
    } 
    
    /**
     * Draws the tiles of the current level into a new back image. Tile '0'
     * is empty.
     */
    private void buildLevelBackImage(int level)
    {
        try
        {
            // 15 tiles of 8 pixels fill exactly the 120-pixel view.
            Image backImage = Image.createImage(VIEW_SIZE, VIEW_SIZE);
            
            Graphics levelRenderer = backImage.getGraphics();
            
            //Clear the background
            levelRenderer.setColor(BLACK);
            levelRenderer.fillRect(0, 0, VIEW_SIZE, VIEW_SIZE);
            
            //Draw each non-empty tile
            loopIndex = 0;
            while(loopIndex < VISIBLE_TILES)
            {
                for(int tx = 0; tx < VISIBLE_TILES; tx++)
                {
                    // Tile codes are the digit characters of the level string, so they are
                    // compared with char literals. '0' leaves the black background.
                    if(levelTiles[loopIndex][tx] != '0')
                    {
                        switch(levelTiles[loopIndex][tx])
                        {
                            case '1':
                                tileImage = ladderTile;
                                break;
                                    
                            case '2':
                                tileImage = floorTile;
                                break;
                                    
                            case '3':
                                tileImage = blockTile;
                                break;
                                    
                            case '4':
                                tileImage = wallTile;
                                break;
                                    
                            case '5':
                                tileImage = spikeTile;
                                break;
                                    
                            case '6':
                                tileImage = acidTile;
                                break;
                                
                            case '7':
                                tileImage = crystalTile;
                                break;
                                
                            case '8':
                                tileImage = brickTile;
                                break;
                                
                            default:
                                // Codes with no image are skipped below rather than drawn.
                                tileImage = null;
                                break;  
                        }
                            
                        synchronized(levelRenderer)
                        {
                            if(tileImage != null)
                            {
                                levelRenderer.drawImage(tileImage, (tx * TILE_SIZE), loopIndex * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                
                loopIndex++;
            } 

            //Clean up loose references and publish the finished image
            tileImage = null;
            // The image is set only when complete. If creation fails, levelBackImage stays null
            // and paint() draws no level.
            levelBackImage = backImage;
            
            System.gc();
        }
        catch(Exception e)
        {
            ZombieMansion_N.showError(new StringBuffer("Failed to create back image\n").append(e).toString());
        }   
    }
    
    /**
     * Moves the enemies, the platforms and the player, then runs the
     * collision checks.
     */
    private void updateGame() 
    {   
        //////////////////////////////////////////////////////////////////////////
        // 1) Move Enemies
        //////////////////////////////////////////////////////////////////////////
        loopIndex = 0;
        while(loopIndex < levelEnemyCount[levelIndex])
        {
            //Back-up original values
            previous_X = enemy_X[loopIndex];
            previous_Y = enemy_Y[loopIndex];
            
            //Update the X & Y position of the enemy
            enemy_X[loopIndex] += enemy_DX[loopIndex];
            enemy_Y[loopIndex] += enemy_DY[loopIndex];
            
            //Moving left
            if(enemy_DX[loopIndex] < 0) 
            {
                //Sensor 1 = top, left. Sensor 2 = below, left.
                tileHits[0] = tileFetch(enemy_X[loopIndex] + mapOffsetX, enemy_Y[loopIndex] + mapOffsetY );
                // tileFetch() takes screen pixels, hence the map offset. The second sensor is one
                // tile below the leading edge, i.e. the ground the enemy is about to step on.
                tileHits[1] = tileFetch(enemy_X[loopIndex] + mapOffsetX, enemy_Y[loopIndex] + mapOffsetY + TILE_SIZE);
                
                //Turn at walls, gaps and deadly tiles
                if((tileHits[0] > '1' && tileHits[0] != '7') || 
                   tileHits[1] == '0' || 
                   tileHits[1] == '5' || tileHits[1] == '6') 
                {
                    //Reset to starting values and reverse direction
                    enemy_X[loopIndex] = previous_X;
                    enemy_Y[loopIndex] = previous_Y;
                    
                    enemy_DX[loopIndex] = enemy_DX[loopIndex] * -1;
                    // Left-walk frames are 3 to 5 and right-walk frames 0 to 2. This value is
                    // advanced once more by the cycle just below.
                    enemy_Anim[loopIndex] = 0;
                }
                
                //Cycle the left walking frames
                enemy_Anim[loopIndex] = (enemy_Anim[loopIndex] + 1) >= 6 ? 3 : enemy_Anim[loopIndex] + 1;
            }
            else
            { 
                //Sensor 1 = top, right. Sensor 2 = below, right.
                tileHits[0] = tileFetch((enemy_X[loopIndex] + TILE_SIZE) + mapOffsetX - 1, enemy_Y[loopIndex] + mapOffsetY);
                // An enemy turns when the tile ahead at body height is above '1' and not '7', or
                // when the ground ahead is '0', '5' or '6'. A sensor outside the map returns -1,
                // which matches none of these.
                tileHits[1] = tileFetch((enemy_X[loopIndex] + TILE_SIZE) + mapOffsetX - 1, enemy_Y[loopIndex] + mapOffsetY + TILE_SIZE);
                
                if((tileHits[0] > '1' && tileHits[0] != '7') || 
                   tileHits[1] == '0' || 
                   tileHits[1] == '5' || tileHits[1] == '6') 
                {
                    //Reset to starting values and reverse direction
                    enemy_X[loopIndex] = previous_X;
                    enemy_Y[loopIndex] = previous_Y;
                    
                    enemy_DX[loopIndex] = enemy_DX[loopIndex] * -1;
                    // The cycle below advances this once: 3 + 1 reaches the limit of 3, giving
                    // frame 0.
                    enemy_Anim[loopIndex] = 3;
                }
                
                //Cycle the right walking frames
                enemy_Anim[loopIndex] = (enemy_Anim[loopIndex] + 1) >= 3 ? 0 : enemy_Anim[loopIndex] + 1;
            }
            
            //Move onto the next enemy
            loopIndex++;
        }
        
        //////////////////////////////////////////////////////////////////////////
        // 2) Move Platforms, carrying the player along on the platform it
        //    stands on.
        //////////////////////////////////////////////////////////////////////////
        loopIndex = 0;
        // Platforms move before the player. A carried player is shifted first and then makes its
        // own input move from there.
        while(loopIndex < levelPlatformCount[levelIndex])
        {
            //Update the X & Y position of the platform
            platforms_X[loopIndex] += platformChange_X[loopIndex];
            platforms_Y[loopIndex] += platformChange_Y[loopIndex];
            
            //Move the player if it's on the current platform
            if(fixedPlatform == loopIndex) 
            {   
                //Shift the player on the x axis, with the platform
                if(platformChange_X[fixedPlatform] < 0) 
                {
                    // While carried, the map scrolls instead of the sprite when the player's
                    // centre is at or past START_CX in the direction of travel and the map still
                    // has room. Otherwise the sprite moves by the platform speed.
                    if((playerX + (TILE_SIZE / 2)) + platformChange_X[fixedPlatform] <= START_CX && mapOffsetX <= LEVEL_X_MIN) 
                    {
                        mapOffsetX -= platformChange_X[fixedPlatform];
                    } 
                    else 
                    {
                        playerX += platformChange_X[fixedPlatform];
                    }
                } 
                else 
                {
                    if(platformChange_X[fixedPlatform] > 0) 
                    {
                        if((playerX + (TILE_SIZE / 2)) + platformChange_X[fixedPlatform] > START_CX && mapOffsetX > MAX_X_LEVEL) 
                        {
                            mapOffsetX -= platformChange_X[fixedPlatform];
                        } 
                        else 
                        {
                            playerX += platformChange_X[fixedPlatform];
                        }
                    }
                }
                
                //Shift the player on the y axis, with the platform
                if(platformChange_Y[fixedPlatform] < 0) 
                {
                    // Vertical carrying follows the same rule with START_CY. The upper offset
                    // limit LEVEL_Y_MIN + HUD_HEIGHT keeps the first map row below the HUD.
                    if((playerY + (TILE_SIZE / 2)) + platformChange_Y[fixedPlatform] <= START_CY && mapOffsetY <= LEVEL_Y_MIN + HUD_HEIGHT) 
                    {
                        mapOffsetY -= platformChange_Y[fixedPlatform];
                    } 
                    else 
                    {
                        playerY += platformChange_Y[fixedPlatform];
                    }
                } 
                else 
                {
                    if(platformChange_Y[fixedPlatform] > 0) 
                    {
                        // MAX_Y_LEVEL - LEVEL_Y_MIN is the lowest offset the map may scroll to.
                        if((playerY + (TILE_SIZE / 2)) + platformChange_Y[fixedPlatform] > START_CY && mapOffsetY > MAX_Y_LEVEL + (-1 * LEVEL_Y_MIN)) 
                        {
                            mapOffsetY -= platformChange_Y[fixedPlatform];
                        } 
                        else 
                        {
                            playerY += platformChange_Y[fixedPlatform];
                        }
                    }
                }
            }
                
            //Count the distance travelled and turn at the end of the range
            if(platformDistance[loopIndex] <= levelPlatformRange[levelIndex][loopIndex]) 
            {
                // A leg lasts range + 2 frames: the count climbs to range + 1, and the next frame
                // still moves before turning. Example: at speed 1 a range of 24 gives 26 pixels
                // each way.
                platformDistance[loopIndex]++;
            } 
            else 
            {
                platformChange_X[loopIndex] = platformChange_X[loopIndex] * -1;
                platformChange_Y[loopIndex] = platformChange_Y[loopIndex] * -1;
                platformDistance[loopIndex] = 0;
            }
            
            //Move onto the next platform
            loopIndex++;
        }
        
        //////////////////////////////////////////////////////////////////////////
        // 3) Move Player - the map scrolls instead while the player is at
        //    the centre point and the map can still scroll.
        //////////////////////////////////////////////////////////////////////////
        if(!playerDead)
        {
            //Back up the original values
            savedX = playerX;
            // Saved after the platform step, so undoing a blocked move keeps this frame's platform
            // carry.
            savedY = playerY;
            savedOffsetX = mapOffsetX;    
            savedOffsetY = mapOffsetY;
            
            // A fall moves 4 pixels a frame and does not use the jump table.
            if(falling)
            {   
                //Drop the player
                if((playerY + (TILE_SIZE / 2)) + 4 > START_CY && mapOffsetY > (-1 * LEVEL_Y_MIN) + MAX_Y_LEVEL) 
                {
                    mapOffsetY -= 4;
                } 
                else 
                {
                    playerY += 4;
                }
            }
            else
            {   
                if(jumping) 
                {
                    //A jump leaves any platform
                    fixedPlatform = -1;
                    
                    //Follow the jump table
                    if((playerY + (TILE_SIZE / 2)) + jumpTable[jumpStep] <= START_CY && mapOffsetY < LEVEL_Y_MIN + (HUD_HEIGHT)) 
                    {
                        // Rising above START_CY with room scrolls the map down, and falling below
                        // START_CY with room scrolls it up. Otherwise the sprite moves.
                        mapOffsetY -= jumpTable[jumpStep];
                    } 
                    else
                    {
                        if((playerY + (TILE_SIZE / 2)) + jumpTable[jumpStep] > START_CY && mapOffsetY > (-1 * LEVEL_Y_MIN) + MAX_Y_LEVEL) 
                        {
                            mapOffsetY -= jumpTable[jumpStep];
                        } 
                        else 
                        {
                            playerY += jumpTable[jumpStep];
                        }
                    }
                    
                    //Move through the jump table
                    if(jumpStep < (jumpTable.length - 1)) 
                    {
                        // jumpTable rises 12 pixels over steps 0 to 6, pauses at step 7 and falls
                        // 12 over steps 8 to 14, so a jump ends at its start height. Steps above 7
                        // are the descent, which the landing and platform checks test for.
                        jumpStep++;
                    } 
                    else
                    {
                        //End of the jump without landing - keep falling
                        clearJump();
                        // After the last step the player keeps falling at 4 pixels a frame until
                        // it lands.
                        falling = true;
                    }
                }
            }
            
            //Use the game controls to move the Player.
            if(movingLeft)
            {
                // Player frames are 0 and 1 for walking right, 2 and 3 for walking left, and 4 and
                // 5 for climbing.
                frameIndex = (frameIndex + 1) >= 4 ? 2 : frameIndex + 1;
                // Walking moves 2 pixels a frame. The map scrolls instead while the player's
                // centre is at START_CX and the map has room.
                if(((playerX + (TILE_SIZE / 2)) - 2 < START_CX && mapOffsetX < LEVEL_X_MIN)) 
                {
                    mapOffsetX += 2;
                } 
                else 
                {
                    playerX -= 2;
                }
            }
            else if(movingRight)
            {   
                frameIndex = (frameIndex + 1) >= 2 ? 0 : frameIndex + 1;
                if(((playerX + (TILE_SIZE / 2)) + 2 > START_CX && mapOffsetX > MAX_X_LEVEL)) 
                {
                    mapOffsetX -= 2;
                }
                else
                {
                    playerX += 2;
                }
            }
            else if(climbingUp && !jumping)
            {   
                // Climbing does not test for a ladder here. Off a ladder, checkFalling() starts a
                // fall when only '0' or '7' lies below, while a ladder tile below holds the
                // player.
                frameIndex = (frameIndex + 1) >= 6 ? 4 : frameIndex + 1;
                if(((playerY + (TILE_SIZE / 2)) - 2 < START_CY && mapOffsetY < LEVEL_Y_MIN + HUD_HEIGHT)) 
                {
                    mapOffsetY += 2;
                }
                else
                {
                    playerY -= 2;
                }
            }
            else if(climbingDown)
            {
                frameIndex = (frameIndex + 1) >= 6 ? 4 : frameIndex + 1;
                if(((playerY + (TILE_SIZE / 2)) + 2 > START_CY && mapOffsetY > (-1 * LEVEL_Y_MIN) + MAX_Y_LEVEL)) 
                {
                    mapOffsetY -= 2;
                }
                else
                {
                    playerY += 2;
                }
            }
            
            //Calculate the sensors to use when moving the player
            computeSensorCells();
            
            //Skip the remaining checks if the view edges moved the player or the
            //level ended
            if(!checkLevelEdges())
            {
                //Map tile collisions
                handleCollisions();
                
                //Enemies, collectible items and platforms
                checkObjects();
                
                //Start falling when nothing is below the player
                checkFalling();
            }
        }
    }
    
    /**
     * Sets the player sensor coordinates and fetches the tiles under them.
     */ 
    private void computeSensorCells() 
    {   
        //The sensor x coordinates: left, middle, right
        sensorTemp_X[0] = (playerX + 2);
        // The x sensors cover columns 2 to 5 of the 8-pixel sprite, so the player's collision box
        // is narrower than its image. Example: playerX 40 gives sensors at 42, 44 and 45.
        sensorTemp_X[1] = (playerX + (TILE_SIZE / 2));
        sensorTemp_X[2] = ((playerX + TILE_SIZE) - 3);
        
        //The sensor y coordinates: top, middle, bottom, below the feet
        sensorTemp_Y[0] = playerY;
        // The y sensors are rows 0, 3 and 7 of the sprite, plus row 8, the first pixel below the
        // feet.
        sensorTemp_Y[1] = (playerY + ((TILE_SIZE / 2) - 1));
        sensorTemp_Y[2] = ((playerY + TILE_SIZE) - 1);
        sensorTemp_Y[3] = (playerY + TILE_SIZE);
        
        //The tiles at the top and bottom corners
        tileHits[0] = tileFetch(sensorTemp_X[0], sensorTemp_Y[0]);
        // Order matters to handleCollisions(): 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right, then 4 and 5 below the left and right feet.
        tileHits[1] = tileFetch(sensorTemp_X[2], sensorTemp_Y[0]);
        tileHits[2] = tileFetch(sensorTemp_X[0], sensorTemp_Y[2]);
        tileHits[3] = tileFetch(sensorTemp_X[2], sensorTemp_Y[2]);
         
        //The tiles below the feet
        tileHits[4] = tileFetch(sensorTemp_X[0], sensorTemp_Y[3]);
        tileHits[5] = tileFetch(sensorTemp_X[2], sensorTemp_Y[3]);
    }
    
    /**
     * Keeps the player inside the view, stops it at the top of an unfinished
     * level and moves on to the next level through the top of a finished one.
     * Returns true when the remaining collision checks should be skipped.
     */
    private boolean checkLevelEdges()
    {
        // Works in screen pixels against LEVEL_X_MIN, the view's left edge, so the player stays
        // off the outer tile column on each side. Example with LEVEL_X_MIN 28: a left sensor below
        // 36 sets playerX to 36, and a right sensor past 140 sets it to 140.
        if(sensorTemp_X[0] < TILE_SIZE + LEVEL_X_MIN) 
        {
            playerX = TILE_SIZE + LEVEL_X_MIN;
        }
        else
        { 
            if(sensorTemp_X[2] > (VIEW_SIZE - TILE_SIZE) + LEVEL_X_MIN)
            {
                playerX = (VIEW_SIZE - TILE_SIZE) + LEVEL_X_MIN;
            }
            else
            {
                //Stop the player below the exit while items remain
                if(sensorTemp_Y[0] < LEVEL_Y_MIN + HUD_HEIGHT + TILE_HALF + EXIT_Y_OFFSET && 
                   !levelCompleted[levelIndex] && !jumping)
                {
                    // Until every item is taken the player cannot rise into the exit row. The map
                    // is pinned to its top limit and the player's top held TILE_HALF below the
                    // exit row. Example with LEVEL_Y_MIN 0 and exit row 0: the top is held at y
                    // 16. This is not applied during a jump.
                    mapOffsetY = LEVEL_Y_MIN + HUD_HEIGHT;
                    playerY = LEVEL_Y_MIN + HUD_HEIGHT + TILE_HALF + EXIT_Y_OFFSET;
                    
                    return true;
                }
                else 
                { 
                    //Check if the Player has left through the top of a finished level
                    if(sensorTemp_Y[2] < EXIT_Y_OFFSET + LEVEL_Y_MIN + HUD_HEIGHT && 
                       levelCompleted[levelIndex] && !jumping)
                    {
                        // The level ends once the player's bottom sensor rises above the top edge
                        // of the exit row, with the map at its top limit. Only height is tested,
                        // at any column.
                        nextLevel();
                        
                        // True skips this frame's tile and object checks, since nextLevel() has
                        // already replaced the level data.
                        return true;
                    }
                    else
                    {
                        //Check if Player has dropped below the view
                        if(sensorTemp_Y[0] > mapOffsetY + VIEW_SIZE - TILE_SIZE) 
                        {
                            // Only the vertical position is restored.
                            playerY = savedY;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Checks the player against the map tiles for the current state
     * (falling, jumping or walking) and kills the player on deadly tiles.
     */
    private void handleCollisions()
    {   
        // Falling and jumping let the player pass up or down through floor '2' and ladders '1'.
        // Walking is blocked by '2' to '6'. Tiles '7' and '8' never block the player.
        if(falling) 
        {
            for(loopIndex = 0; loopIndex < 4; loopIndex++)
            {
                // A body corner in '3' to '6' blocks a fall sideways. Only x and mapOffsetX are
                // restored, so this frame's vertical drop stands and the fall continues down the
                // wall.
                if(tileHits[loopIndex] > '2' && tileHits[loopIndex] < '7') 
                {
                    //Blocked sideways while falling - undo only the x move
                    playerX = savedX;
                    mapOffsetX = savedOffsetX;
                    
                    // Sensors are recomputed so the landing and deadly-tile tests below use the
                    // restored position.
                    computeSensorCells();
                    
                    break;
                }
                else
                {   
                    // Touching a ladder while holding up ends the fall, and climbing continues
                    // from there on the next frames.
                    if(tileHits[loopIndex] == '1' && climbingUp) 
                    {
                        //Grab the ladder
                        clearJump();
                    }
                }
            }
            
            //Land on a solid tile
            if((tileHits[4] > '0' && tileHits[4] < '7') || 
               (tileHits[5] > '0' && tileHits[5] < '7')) 
            {
                // Landing accepts ladders '1' as well as '2' to '6' below the feet. Landing on '5'
                // or '6' still kills through the check at the end of this method.
                landOn(sensorTemp_Y[0]);
            }
        }
        else if(jumping) 
        {
            for(loopIndex = 0; loopIndex < 4; loopIndex++)
            {
                if(tileHits[loopIndex] > '2' && tileHits[loopIndex] < '7') 
                {
                    //Undo the move
                    resetPlayer();
                    
                    computeSensorCells();
                    
                    break;
                }
                else
                { 
                    if(tileHits[loopIndex] == '1' && climbingUp) 
                    {
                        //Grab the ladder
                        clearJump();
                    }
                }
            }
            
            //Land only on the way down and when aligned with the tile grid
            if(jumpStep > 7 &&
               ((tileHits[4] > '0' && tileHits[4] < '7') || 
                (tileHits[5] > '0' && tileHits[5] < '7')) && 
               (((sensorTemp_Y[3]) - (mapOffsetY)) % (TILE_SIZE) == 0))
            {
                // Landing during a jump needs the descent (step above 7) and the feet exactly on a
                // tile boundary. The jump table rises and falls 12 pixels in 1- and 2-pixel steps,
                // so a jump from a grid-aligned row meets the boundary it left.
                landOn(sensorTemp_Y[0]);
            }
        }
        else 
        {
            for(loopIndex = 0; loopIndex < 4; loopIndex++)
            {
                // While walking, a body corner in '2' to '6' undoes the whole move. resetPlayer()
                // also clears the walk flags, so a held direction key must be pressed again to
                // keep walking.
                if(tileHits[loopIndex] > '1' && tileHits[loopIndex] < '7') 
                {
                    //Undo the move
                    resetPlayer();
                    
                    computeSensorCells();
                    
                    break;
                }
            }
        }
        
        //Tiles '5' and '6' are deadly
        if(!playerDead && !jumping)
        {
            // Deadly tiles are tested only at the lower corners and below the feet, never at the
            // head, and not at all during a jump.
            if(
                (tileHits[2] == '5' || tileHits[2] == '6') ||
                (tileHits[3] == '5' || tileHits[3] == '6') ||
                (tileHits[4] == '5' || tileHits[4] == '6') ||
                (tileHits[5] == '5' || tileHits[5] == '6')
              ) 
            {
                killPlayer(); 
            }
        }
    } 
    
    /**
     * Checks the player against the enemies, the collectible items and the
     * platforms.
     */
    private void checkObjects()
    {
        //Check if the Player has hit any enemies
        for(loopIndex = 0; loopIndex < levelEnemyCount[levelIndex]; loopIndex++)
        {
            // Hits use the player's centre point (x sensor 1, y sensor 1) inside the 8x8 box of
            // the enemy or item, in screen pixels. Example: an enemy at level x 40 with mapOffsetX
            // 4 covers screen x 44 to 51.
            if((sensorTemp_X[1]) >= enemy_X[loopIndex] + mapOffsetX && 
               (sensorTemp_X[1]) <= enemy_X[loopIndex] + (TILE_SIZE - 1) + mapOffsetX &&
               (sensorTemp_Y[1]) >= enemy_Y[loopIndex] + mapOffsetY && 
               (sensorTemp_Y[1]) <= enemy_Y[loopIndex] + (TILE_SIZE - 1) + mapOffsetY) 
            {
                killPlayer();
                // One hit per frame is enough, since killPlayer() ignores further calls while
                // playerDead is set.
                break;     
            }
        }
            
        //Check if Player has hit a collectible item
        for(loopIndex = 0; loopIndex < levelCollectibleCount[levelIndex]; loopIndex++)
        {
            // collected[] keeps a taken item from being counted or scored twice.
            if(!collected[loopIndex] && 
               (sensorTemp_X[1]) >= collectible_X[loopIndex] + mapOffsetX && 
               (sensorTemp_X[1]) <= collectible_X[loopIndex] + (TILE_SIZE - 1) + mapOffsetX && 
               (sensorTemp_Y[1]) >= collectible_Y[loopIndex] + mapOffsetY && 
               (sensorTemp_Y[1]) <= collectible_Y[loopIndex] + (TILE_SIZE - 1) + mapOffsetY)
            {
                collected[loopIndex] = true;
                totalCollected++;
                
                //Check if Player has collected all the items
                if(totalCollected == levelCollectibleCount[levelIndex])
                { 
                    // Unlocks the exit, after which checkLevelEdges() lets the player leave
                    // through the top.
                    levelCompleted[levelIndex] = true;
                }
                
                //Update the score
                score += (50 * (levelIndex + 1));
                // Each item scores 50 times the level number, e.g. 150 on level 3.
                scoreString = formatScore(score);
                // At most one item is taken per frame.
                break; 
            }
        }
        
        //Check if the Player stands on a platform (not while rising in a jump)
        if(!jumping || jumpStep > 7) 
        {
            // Platforms are ignored while rising (steps 0 to 7), so a jump can pass up through
            // them.
            for(loopIndex = 0; loopIndex < levelPlatformCount[levelIndex]; loopIndex++)
            {
                // A foot sensor (x 0 or x 2) must lie over the platform's 8 pixels, and the row
                // below the feet must be within the platform's top 5 rows (0 to TILE_HALF).
                if(sensorTemp_X[0] >= platforms_X[loopIndex] + mapOffsetX && 
                   sensorTemp_X[0] <= platforms_X[loopIndex]   + (TILE_SIZE - 1)  + mapOffsetX || 
                   sensorTemp_X[2] >= platforms_X[loopIndex] + mapOffsetX &&
                   sensorTemp_X[2] <= platforms_X[loopIndex]   + (TILE_SIZE - 1)  + mapOffsetX)
                {
                    if(sensorTemp_Y[3] >= platforms_Y[loopIndex] + mapOffsetY && 
                       sensorTemp_Y[3] <= platforms_Y[loopIndex] + (TILE_HALF) + mapOffsetY)
                    {
                        // Snaps the feet onto the platform top, converted to screen pixels.
                        playerY = (platforms_Y[loopIndex] - TILE_SIZE) + mapOffsetY;

                        //Track the current index 
                        fixedPlatform = loopIndex;

                        //clear character state flags
                        clearJump();
                        // Returns on the first match, so fixedPlatform keeps that index. Misses on
                        // earlier platforms only cleared it beforehand.
                        return;
                    }
                    else
                    {
                        fixedPlatform = -1;
                    }
                }
                else
                {
                    fixedPlatform = -1;
                }
            }
        }   
        else
        {
            fixedPlatform = -1;
        }
    }

    /**
     * Starts a fall when the player is idle, off any platform and has only
     * empty or '7' tiles below.
     */
    private void checkFalling()
    {
        // fixedPlatform here is the value checkObjects() set this frame, which is why that call
        // comes first. A sensor off the map returns -1, which does not start a fall.
        if(!jumping && !falling && fixedPlatform == -1 && 
           (tileHits[4] == '0' || tileHits[4] == '7') && 
           (tileHits[5] == '0' || tileHits[5] == '7') )
        {
            falling = true;
        }
    }
    
    /**
     * Snaps the player onto the tile row at the given y position and ends
     * the jump / fall.
     */
    private void landOn(int landY) 
    {
        // landY is the player's top pixel, so the player snaps to the top of the tile row its top
        // is in. Example: a top at level y 61 gives row 7 and playerY 56 + mapOffsetY.
        int[] tile = toTileCoords(0, landY);
        
        //Undo the vertical scroll of this frame if the map moved
        mapOffsetY = ((mapOffsetY != savedOffsetY) ? mapOffsetY + (savedY - playerY) : mapOffsetY );
                    
        playerY = (tile[1] * TILE_SIZE) + mapOffsetY;
        
        //Clear the character state flags    
        clearJump();
    }
    
    /** 
     * Restores the player and map position and stops horizontal movement.
     */
    private void resetPlayer()
    {
        playerX = savedX;
        playerY = savedY;
        mapOffsetX = savedOffsetX;
        mapOffsetY = savedOffsetY;
        movingRight = movingLeft = false; 
    }
    
    /**
     * Clears the jump and fall state.
     */
    private void clearJump()
    {
        falling = jumping = false;
        jumpStep = 0;
    }
    
    /**
     * Converts screen pixel coordinates to map tile coordinates, returning
     * the result as a new int[] in the format: [x] [y].
     */
    private int[] toTileCoords(int px, int py)
    {
        int[] point = new int[2];
        
        // Integer division truncates towards zero, so points up to 7 pixels left of or above the
        // map still give tile 0.
        point[0] = (px - mapOffsetX) / TILE_SIZE;
        point[1] = (py - mapOffsetY) / TILE_SIZE;
        
        return point;
    }
    
    /**
     * Converts tile coordinates to level pixel coordinates, returning the
     * result as a new int[] in the format: [x] [y].
     */
    private int[] toPixelCoords(int tx, int ty)
    {
        int[] point = new int[2];
        
        point[0] = tx * TILE_SIZE;
        point[1] = ty * TILE_SIZE;
        
        return point;
    }
    
    /**
     * Returns the tile code at the given screen pixel, or -1 outside the map.
     */
    private int tileFetch(int tx, int ty)
    {
        tileCoords[0] = (tx - mapOffsetX) / TILE_SIZE;
        tileCoords[1] = (ty - mapOffsetY) / TILE_SIZE;
        
        // Same truncation as toTileCoords(). The result is the byte of a digit character such as
        // '2'. -1 is below '0', so it never equals a tile code.
        if(tileCoords[0] >= 0 && tileCoords[0] < VISIBLE_TILES && 
           tileCoords[1] >= 0 && tileCoords[1] < VISIBLE_TILES)
        {
            // levelTiles is indexed [row][column], i.e. [y][x].
            return levelTiles[tileCoords[1]][tileCoords[0]];
        }
        
        return -1;
    }
    
    /**
     * Returns a String version of the input score with leading zeroes.
     */
    private String formatScore(int score)
    {
        // Pads to six digits, e.g. 350 gives "000350". A score with more than six digits gets no
        // padding and is returned whole.
        padSize = 6 - (new StringBuffer().append(score).toString().length());
        
        padding = "";
        for(int i = 0; i < padSize; i++)
        {
            padding = new StringBuffer().append(padding).append("0").toString();
        }

        return new StringBuffer().append(padding).append(score).toString();
    }
    
    /**
     * Starts the death animation, takes a life and ends the game on the
     * last one.
     */
    private void killPlayer() 
    {
        // Keeps several hits during one death from costing more than one life.
        if(!playerDead) 
        {
            playerDead = true;
            deathFrame = 0;
            animFrame = 0;
            lifeCount--; 

            // Lives start at 4 in resetGame(), so the fourth death ends the game. The death
            // animation still plays, but paint() does not restart the level once gameOverFlag is
            // set.
            if(lifeCount == 0) 
            {
               gameOver();
            }
        }
    }
    
    /**
     * Ends the current level, increments score then level and loads the next
     * level, or shows the win message after the last one.
     */
    private void nextLevel() 
    {
        //Reset the Player state
        playerY = savedY;
        // The rest of the player state is reset by loadLevel() through setupLevelView().
        jumping = movingRight = movingLeft = climbingDown = climbingUp = false;
            
        //Update the score
        score += (200 * (levelIndex));
        // The bonus is 200 times the index before it advances: nothing for the first level, 200
        // for the second, 2800 for the last.
        scoreString = formatScore(score);
        
        levelIndex++;
        
        if(levelIndex == TOTAL_LEVELS)
        {
            //Display the user wins message
            levelIndex = TOTAL_LEVELS - 1;
            // levelIndex is put back to the last level first, so paint() keeps indexing the
            // per-level arrays within range during the win banner.
            showWin();
        }
        else
        {
            levelBackImage = null;
            System.gc();

            loadLevel();    
        }  
    }
    
    /**
     * Player wins message.
     */
    private void showWin()
    {
        gameWon = true;

        //Stop the player and display the popup message
        playerDead = true;
        // playerDead stops updateGame() from moving the player, and paint() sees gameWon and plays
        // the win animation instead of the death one.
        animFrame = 0;
        bannerString = "FREEDOM!!!";
        BANNER_WIDTH = 80; 
        // These are ticks counted in paint(). The win animation takes 30 of them, after which the
        // text changes and the limit becomes 60.
        stoppingTime = 50;
        showBanner = true;
        
        System.gc();
    }
 
    /**
     * Shows the game over banner, inserts the score into the high score
     * table and has the score thread save it.
     */
    private void gameOver()
    {   
        int i;
        
        gameOverFlag = true;
        bannerString = "GAME OVER";
        BANNER_WIDTH = 68;
        
        //Insert the score before the first lower or equal entry
        for(loopIndex = 0; loopIndex < highScores.length; loopIndex++)
        {
            // The score goes before the first entry it equals or beats, and the last entry drops
            // off. Example: 3000 into 5000, 4000, 3000, 2000, 1000 gives 5000, 4000, 3000, 3000,
            // 2000 with the new entry at index 2. A score below all five changes nothing.
            if(score >= highScores[loopIndex]) 
            {
                //Move the lower scores down
                for(i = 4; i > loopIndex; i--) 
                {
                   // The table holds five entries, hence index 4 as the last.
                   highScores[i] = highScores[i - 1];
                }

                highScores[loopIndex] = score;
                highlightedScore = loopIndex;
                break; 
            }
        }
        
        //Let the score thread save the table
        this.scoreThread.setWaiting(false);
        
        //Show the final screen 
        showBanner = true;
        tickCount = 0;
        // Replaces the commands of the displayable currently shown, which is the game canvas here,
        // with Again and Quit.
        addRetryCommands(this.gameCanvas, true);
    }
    
    /**
     * Adds the title commands (play and exit) to the target.
     */
    private void addCommands(Displayable target, boolean clear)
    {    
        // removeAllCommands() clears the displayable currently shown, not necessarily target.
        // Callers set the display first when the two differ.
        if(clear) removeAllCommands();
        
        target.addCommand(this.playCommand);
        target.addCommand(this.exitCommand);
        
        target.setCommandListener(this);
    }
    
    /**
     * Adds the in-game commands (pause and quit) to the target.
     */
    private void addGameCommands(Displayable target, boolean clear)
    {    
        if(clear) removeAllCommands();
        
        target.addCommand(this.pauseCommand);
        target.addCommand(quitCommand);
        
        target.setCommandListener(this);
    }
    
    /**
     * Adds the retry commands (again and quit) to the target.
     */
    private void addRetryCommands(Displayable target, boolean clear)
    {    
        if(clear) removeAllCommands();
        
        target.addCommand(againCommand);
        target.addCommand(quitCommand);
        
        target.setCommandListener(this);
    }
    
    /**
     * Removes all the commands from the current displayable.
     */
    private void removeAllCommands()
    {
        // Removing a command that is not present is ignored, so all five are removed without
        // checking.
        Displayable d = display.getCurrent();
        
        d.removeCommand(this.pauseCommand);
        d.removeCommand(quitCommand);
        d.removeCommand(againCommand);
        d.removeCommand(playCommand);
        d.removeCommand(exitCommand);
    }
    
    /**
     * Command handler for the title and game screens.
     */
    public void commandAction(Command c, Displayable d)
    {    
        if(c == this.playCommand) 
        {
            //Stop the title animation and start the game
            this.titleScreen.pauseAnimation();
            // Removes Play and Exit from the title screen, which is still current. The game canvas
            // already holds Pause and Quit.
            this.removeAllCommands();
            this.startGame();
        }   
        else if(c == quitCommand)
        {
            //Stop the game loop: Play resumes it
            this.pauseGame();
            // Quit stops updates but keeps the game thread, and the next Play resets the game and
            // resumes that thread. With no back image, paint() draws no level meanwhile.
            levelBackImage = null;
            
            this.removeAllCommands();
            // Clears the canvas, which is still current, and puts Pause and Quit back for the next
            // game.
            this.addGameCommands(this.gameCanvas, true);
            
            //Add the title screen commands
            this.addCommands(this.titleScreen, false);
            
            //Display the title screen and trigger a new layout
            display.setCurrent(this.titleScreen);
            // Resets the title layout and wakes its animation thread, which Play had set waiting.
            this.titleScreen.layoutTitle();
            
            System.gc();
        }
        else if(c == this.pauseCommand)
        {
            //Toggle the pause
            if(!paused)
            {
                // pauseGame() takes the canvas lock, so it waits for any update in progress.
                this.pauseGame();
                System.gc();
            }
            else
            {
                System.gc();
                this.resumeGame();
            }
        }
        else if(c == this.againCommand) 
        {
            //Start a new game
            display.setCurrent(this.gameCanvas);
            // Again arrives on the game-over screen, so the canvas swaps Again and Quit for Pause
            // and Quit before the restart.
            this.addGameCommands(this.gameCanvas, true);
            System.gc();
            this.startGame();
        }
        else if(c == this.exitCommand)
        {
            // Wakes the title thread if it is waiting, so it can see the stop flag and end.
            this.titleScreen.stopAnimation();
            this.destroyApp(false);
            this.notifyDestroyed();
        }
    } 
    
    /**
     * Sets up the level data for all levels.
     */
    private void initLevelData()
    {
        levelStrings = new String[TOTAL_LEVELS];
        levelData = new byte[TOTAL_LEVELS][LEVEL_SIZE];
        levelStart_X = new int[TOTAL_LEVELS];
        levelStart_Y = new int[TOTAL_LEVELS];
        levelExitTile_X = new int[TOTAL_LEVELS];
        levelExitTile_Y = new int[TOTAL_LEVELS];
        levelEnemyCount = new int[TOTAL_LEVELS];    
        // Each level holds at most 8 enemies, platforms and items, and counts above 8 overrun
        // these arrays.
        levelEnemyMin_X = new int[TOTAL_LEVELS][8];
        levelEnemyMin_Y = new int[TOTAL_LEVELS][8];
        levelEnemyDirection = new int[TOTAL_LEVELS][8];
        levelPlatformCount = new int[TOTAL_LEVELS];
        levelPlatformMin_X = new int[TOTAL_LEVELS][8];
        levelPlatformMin_Y = new int[TOTAL_LEVELS][8];
        levelPlatformRange = new int[TOTAL_LEVELS][8];
        levelPlatformChange_X = new int[TOTAL_LEVELS][8];
        levelPlatformChange_Y = new int[TOTAL_LEVELS][8];
        levelCollectibleCount = new int[TOTAL_LEVELS];   
        levelCollectibleMin_X = new int[TOTAL_LEVELS][8];
        levelCollectibleMin_Y = new int[TOTAL_LEVELS][8];
        levelCompleted = new boolean[TOTAL_LEVELS];

        //The level maps, 15 rows of 15 tiles each
        levelStrings[0] = "422222412222224400700410000004412200410000004410000433334204410700470004004412200322123004410000000100004410000000100004440000133333404400000100000404400000100000404412222200000404410000000000404410000000070464422222212222224";
        levelStrings[1] = "421222222222224401000000000704401000000000214421220030030014401000000000014401000070000014421220030060014401000000000004401000144440004471000144440004421340144400004401040140070004401035330335534401000000000074422222212222224";
        levelStrings[2] = "422222241222224470000041000004436631041000004400001041000074400701022035534412201000000004410001000000004410001000000004410002222022214410000000000014417000000000014433001340004314400001040004014400001046664714421222222222224";
        levelStrings[3] = "414222222222224414700000000704414222100200204414000100000004414000100000004414100200300314414100000000014414700000000014414336045555134414000040000104414000040700104414000040222214413600640000014410000040000014422222221222224";
        levelStrings[4] = "422222222214224400000000014074403333355333024400007000000004400002222100004400000000222004400430000000004400400000210004407400000010004402413000033134400010000000104400010000000104400014000041224414444666641074412222222222224";
        levelStrings[5] = "422222212222224400000010000004400070010000004406633222355104400000000000104400000700000104400000300300204400000000000004400000000000074404004212220034474663010000004404000010000004404000033316604400000000010074422222222212224";
        levelStrings[6] = "412222222222224410000000000074433333100000034400000000000004400000000660074400200000000024470002000000004420000060013004400000000010004400200000010004470000000020074420003414300034400000414000004466666414666664422222212222224";
        levelStrings[7] = "422222222212224470000000010004430022000020004406600000000214400000000000014400007000700014412222222220024410000000000004410000000000004430000000210004400000000010074400004133340024400044100040004400444100745554412222222222224";
        levelStrings[8] = "412222222222224410000700000004400000222200004400000000000004400000000000074403337200000034400000000000004400000000066604400000000000004400000000000004407000000700004403000000400004400000000400004455555555400004422222222212224";
        levelStrings[9] = "444444444444214470000000440014400000000000004440000000333404400433300000404400470001331404400400001007404400331033333404400001000000404400033333133304400000000100004470001444444404440001400000404400001000070464412222222222224";
        levelStrings[10] = "421222222222224401000000070004402000000020004420000000000704400200000000204407000000200004400000000000004431000000031004401000000001004470000000000004444555555544414444000000044414470000000000014400040004000014444444444444214";
        levelStrings[11] = "413333334433334410000004007004444417000000004422222002200014400000000000014400700000000014412262002020034410000000000004410000000000074444222002020014440000000000014400000000040044441440000440044441447004440044421222222222224";
        levelStrings[12] = "422222414222224400000414000004470007414700004400002414200204400000414000004400000010000004420222444220004400000000000004400000070000004470200244400004420020047000004400002040000004400020040000004400000046666664414444444444444";
        levelStrings[13] = "412222222222224410000000000074410000000000034414044400033004414700000000004414414400000004410010000000074433332000000034400000000000004400000000000004400004000000044413333333344444410000000044444410070000044444422222414222224";
        levelStrings[14] = "888888888888888888888888888888484848414848484433333414333334470000410000004400007433004214400002400004714400000001604014460000001704014400002222200014400000000000014400000000000014400040000003334414445555400074412222222222224";
        
        //Convert the level strings into byte arrays 
        for(int i = 0; i < levelStrings.length; i++)
        {
            // getBytes() turns each digit character into its byte, which the tile code compares
            // with char literals.
            levelData[i] = levelStrings[i].getBytes(); 
        }
        
        //Clean up the String references
        levelStrings = null;
        System.gc();
        
        //Level 0
        levelEnemyCount[0] = 3;
        levelEnemyMin_X[0][0] = 5;  levelEnemyMin_Y[0][0] = 10; //x = across, y = down
        levelEnemyMin_X[0][1] = 10; levelEnemyMin_Y[0][1] = 7;
        levelEnemyMin_X[0][2] = 10; levelEnemyMin_Y[0][2] = 2;
        levelEnemyDirection[0][0] = 1;
        levelEnemyDirection[0][1] = 1;
        levelEnemyDirection[0][2] = -1;
        levelPlatformCount[0] = 2;
        levelPlatformMin_X[0][0] = 5;  levelPlatformMin_Y[0][0] = 8;
        levelPlatformMin_X[0][1] = 13; levelPlatformMin_Y[0][1] = 3;
        // Platform ranges count frames, which is one pixel each at speed 1.
        levelPlatformRange[0][0] = 24;
        levelPlatformRange[0][1] = 40;
        levelPlatformChange_X[0][0] = -1; levelPlatformChange_Y[0][0] = 0;
        levelPlatformChange_X[0][1] = 0;  levelPlatformChange_Y[0][1] = 1;
        levelCollectibleCount[0] = 4;
        levelCollectibleMin_X[0][0] = 10; levelCollectibleMin_Y[0][0] = 13;
        levelCollectibleMin_X[0][1] = 7;  levelCollectibleMin_Y[0][1] = 4;
        levelCollectibleMin_X[0][2] = 3;  levelCollectibleMin_Y[0][2] = 4;
        levelCollectibleMin_X[0][3] = 3;  levelCollectibleMin_Y[0][3] = 1;
        levelStart_X[0] = 7;
        levelStart_Y[0] = 14;
        levelExitTile_X[0] = 7;
        levelExitTile_Y[0] = 0;
        
        //Level 1
        levelEnemyCount[1] = 3;
        levelEnemyMin_X[1][0] = 9; levelEnemyMin_Y[1][0] = 13;
        levelEnemyMin_X[1][1] = 6; levelEnemyMin_Y[1][1] = 7;
        levelEnemyMin_X[1][2] = 3; levelEnemyMin_Y[1][2] = 2;
        levelEnemyDirection[1][0] = 1;
        levelEnemyDirection[1][1] = 1;
        levelEnemyDirection[1][2] = 1;
        levelPlatformCount[1] = 2;
        levelPlatformMin_X[1][0] = 11; levelPlatformMin_Y[1][0] = 8;
        levelPlatformMin_X[1][1] = 5;  levelPlatformMin_Y[1][1] = 8;
        levelPlatformRange[1][0] = 16;
        levelPlatformRange[1][1] = 40;
        levelPlatformChange_X[1][0] = 1; levelPlatformChange_Y[1][0] = 0;
        levelPlatformChange_X[1][1] = 0; levelPlatformChange_Y[1][1] = -1;
        levelCollectibleCount[1] = 5;
        levelCollectibleMin_X[1][0] = 13; levelCollectibleMin_Y[1][0] = 13;
        levelCollectibleMin_X[1][1] = 10; levelCollectibleMin_Y[1][1] = 11;
        levelCollectibleMin_X[1][2] = 1;  levelCollectibleMin_Y[1][2] = 9;
        levelCollectibleMin_X[1][3] = 7;  levelCollectibleMin_Y[1][3] = 5;
        levelCollectibleMin_X[1][4] = 12; levelCollectibleMin_Y[1][4] = 1;
        levelStart_X[1] = 7;
        levelStart_Y[1] = 14;
        levelExitTile_X[1] = 2;
        levelExitTile_Y[1] = 0;
        
        //Level 2
        levelEnemyCount[2] = 4;
        levelEnemyMin_X[2][0] = 6;  levelEnemyMin_Y[2][0] = 13;
        levelEnemyMin_X[2][1] = 7;  levelEnemyMin_Y[2][1] = 7;
        levelEnemyMin_X[2][2] = 13; levelEnemyMin_Y[2][2] = 7;
        levelEnemyMin_X[2][3] = 2;  levelEnemyMin_Y[2][3] = 4;
        levelEnemyDirection[2][0] = 1;
        levelEnemyDirection[2][1] = 1;
        levelEnemyDirection[2][2] = 1;
        levelEnemyDirection[2][3] = 1;
        levelPlatformCount[2] = 1;
        levelPlatformMin_X[2][0] = 9; levelPlatformMin_Y[2][0] = 11;
        levelPlatformRange[2][0] = 56;
        levelPlatformChange_X[2][0] = 0; levelPlatformChange_Y[2][0] = -1;
        levelCollectibleCount[2] = 5;
        levelCollectibleMin_X[2][0] = 12; levelCollectibleMin_Y[2][0] = 13;
        levelCollectibleMin_X[2][1] = 2;  levelCollectibleMin_Y[2][1] = 10;
        levelCollectibleMin_X[2][2] = 3;  levelCollectibleMin_Y[2][2] = 4;
        levelCollectibleMin_X[2][3] = 13; levelCollectibleMin_Y[2][3] = 3;
        levelCollectibleMin_X[2][4] = 1;  levelCollectibleMin_Y[2][4] = 1;
        levelStart_X[2] = 2;
        levelStart_Y[2] = 14;
        levelExitTile_X[2] = 8;
        levelExitTile_Y[2] = 0;
         
        //Level 3
        levelEnemyCount[3] = 3;
        levelEnemyMin_X[3][0] = 10; levelEnemyMin_Y[3][0] = 10;
        levelEnemyMin_X[3][1] = 6;  levelEnemyMin_Y[3][1] = 1;
        levelEnemyMin_X[3][2] = 4;  levelEnemyMin_Y[3][2] = 13;
        levelEnemyDirection[3][0] = 1;
        levelEnemyDirection[3][1] = 1;
        levelEnemyDirection[3][2] = 1;
        levelPlatformCount[3] = 1;
        levelPlatformMin_X[3][0] = 3; levelPlatformMin_Y[3][0] = 11;
        levelPlatformRange[3][0] = 24;
        levelPlatformChange_X[3][0] = 1; levelPlatformChange_Y[3][0] = 0;
        levelCollectibleCount[3] = 4;
        levelCollectibleMin_X[3][0] = 9;  levelCollectibleMin_Y[3][0] = 10;
        levelCollectibleMin_X[3][1] = 3;  levelCollectibleMin_Y[3][1] = 7;
        levelCollectibleMin_X[3][2] = 12; levelCollectibleMin_Y[3][2] = 1;
        levelCollectibleMin_X[3][3] = 3;  levelCollectibleMin_Y[3][3] = 1;
        levelStart_X[3] = 8;
        levelStart_Y[3] = 14;
        levelExitTile_X[3] = 1;
        levelExitTile_Y[3] = 0;
        
        //Level 4
        levelEnemyCount[4] = 3;
        levelEnemyMin_X[4][0] = 11; levelEnemyMin_Y[4][0] = 8;
        levelEnemyMin_X[4][1] = 3;  levelEnemyMin_Y[4][1] = 1;
        levelEnemyMin_X[4][2] = 3;  levelEnemyMin_Y[4][2] = 12;
        levelEnemyDirection[4][0] = 1;
        levelEnemyDirection[4][1] = 1;
        levelEnemyDirection[4][2] = 1;
        levelPlatformCount[4] = 3;
        levelPlatformMin_X[4][0] = 6;  levelPlatformMin_Y[4][0] = 9;
        levelPlatformMin_X[4][1] = 12; levelPlatformMin_Y[4][1] = 7;
        levelPlatformMin_X[4][2] = 1;  levelPlatformMin_Y[4][2] = 2;
        levelPlatformRange[4][0] = 24;
        levelPlatformRange[4][1] = 40;
        levelPlatformRange[4][2] = 56;
        levelPlatformChange_X[4][0] = 1; levelPlatformChange_Y[4][0] = 0;
        levelPlatformChange_X[4][1] = 0; levelPlatformChange_Y[4][1] = -1;
        levelPlatformChange_X[4][2] = 0; levelPlatformChange_Y[4][2] = 1;
        levelCollectibleCount[4] = 4;
        levelCollectibleMin_X[4][0] = 13; levelCollectibleMin_Y[4][0] = 13;
        levelCollectibleMin_X[4][1] = 2;  levelCollectibleMin_Y[4][1] = 8;
        levelCollectibleMin_X[4][2] = 5;  levelCollectibleMin_Y[4][2] = 3;
        levelCollectibleMin_X[4][3] = 13; levelCollectibleMin_Y[4][3] = 1;
        levelStart_X[4] = 1;
        levelStart_Y[4] = 14;
        levelExitTile_X[4] = 10;
        levelExitTile_Y[4] = 0;
        
        //Level 5
        levelEnemyCount[5] = 3;
        levelEnemyMin_X[5][0] = 4; levelEnemyMin_Y[5][0] = 13;
        levelEnemyMin_X[5][1] = 7; levelEnemyMin_Y[5][1] = 8;
        levelEnemyMin_X[5][2] = 4; levelEnemyMin_Y[5][2] = 2;
        levelEnemyDirection[5][0] = 1;
        levelEnemyDirection[5][1] = -1;
        levelEnemyDirection[5][2] = -1;
        levelPlatformCount[5] = 2;
        levelPlatformMin_X[5][0] = 1; levelPlatformMin_Y[5][0] = 9;
        levelPlatformMin_X[5][1] = 5; levelPlatformMin_Y[5][1] = 6;
        levelPlatformRange[5][0] = 48;
        levelPlatformRange[5][1] = 24;
        levelPlatformChange_X[5][0] = 0;  levelPlatformChange_Y[5][0] = -1;
        levelPlatformChange_X[5][1] = -1; levelPlatformChange_Y[5][1] = 0;
        levelCollectibleCount[5] = 5;
        levelCollectibleMin_X[5][0] = 13; levelCollectibleMin_Y[5][0] = 13;
        levelCollectibleMin_X[5][1] = 1;  levelCollectibleMin_Y[5][1] = 10;
        levelCollectibleMin_X[5][2] = 13; levelCollectibleMin_Y[5][2] = 8;
        levelCollectibleMin_X[5][3] = 6;  levelCollectibleMin_Y[5][3] = 5;
        levelCollectibleMin_X[5][4] = 4;  levelCollectibleMin_Y[5][4] = 2;
        levelStart_X[5] = 10;
        levelStart_Y[5] = 14;
        levelExitTile_X[5] = 7;
        levelExitTile_Y[5] = 0;
        
        //Level 6
        levelEnemyCount[6] = 2;
        levelEnemyMin_X[6][0] = 7; levelEnemyMin_Y[6][0] = 10;
        levelEnemyMin_X[6][1] = 6; levelEnemyMin_Y[6][1] = 1;
        levelEnemyDirection[6][0] = -1;
        levelEnemyDirection[6][1] = 1;
        levelPlatformCount[6] = 3;
        levelPlatformMin_X[6][0] = 4;  levelPlatformMin_Y[6][0] = 11;
        levelPlatformMin_X[6][1] = 12; levelPlatformMin_Y[6][1] = 2;
        levelPlatformMin_X[6][2] = 8;  levelPlatformMin_Y[6][2] = 2;
        levelPlatformRange[6][0] = 48;
        levelPlatformRange[6][1] = 72;
        levelPlatformRange[6][2] = 24;
        levelPlatformChange_X[6][0] = 0; levelPlatformChange_Y[6][0] = -1;
        levelPlatformChange_X[6][1] = 0; levelPlatformChange_Y[6][1] = 1;
        levelPlatformChange_X[6][2] = 1; levelPlatformChange_Y[6][2] = 0;
        levelCollectibleCount[6] = 5;
        levelCollectibleMin_X[6][0] = 13; levelCollectibleMin_Y[6][0] = 10;
        levelCollectibleMin_X[6][1] = 1;  levelCollectibleMin_Y[6][1] = 10;
        levelCollectibleMin_X[6][2] = 1;  levelCollectibleMin_Y[6][2] = 6;
        levelCollectibleMin_X[6][3] = 13; levelCollectibleMin_Y[6][3] = 4;
        levelCollectibleMin_X[6][4] = 13; levelCollectibleMin_Y[6][4] = 1;
        levelStart_X[6] = 7;
        levelStart_Y[6] = 14;
        levelExitTile_X[6] = 1;
        levelExitTile_Y[6] = 0;
        
        //Level 7
        levelEnemyCount[7] = 3;
        levelEnemyMin_X[7][0] = 5; levelEnemyMin_Y[7][0] = 10;
        levelEnemyMin_X[7][1] = 3; levelEnemyMin_Y[7][1] = 5;
        levelEnemyMin_X[7][2] = 8; levelEnemyMin_Y[7][2] = 5;
        levelEnemyDirection[7][0] = 1;
        levelEnemyDirection[7][1] = -1;
        levelEnemyDirection[7][2] = 1;
        levelPlatformCount[7] = 2;
        levelPlatformMin_X[7][0] = 8; levelPlatformMin_Y[7][0] = 9;
        levelPlatformMin_X[7][1] = 6; levelPlatformMin_Y[7][1] = 2;
        levelPlatformRange[7][0] = 40;
        levelPlatformRange[7][1] = 24;
        levelPlatformChange_X[7][0] = -1; levelPlatformChange_Y[7][0] = 0;
        levelPlatformChange_X[7][1] = 1;  levelPlatformChange_Y[7][1] = 0;
        levelCollectibleCount[7] = 5;
        levelCollectibleMin_X[7][0] = 9;  levelCollectibleMin_Y[7][0] = 13;
        levelCollectibleMin_X[7][1] = 13; levelCollectibleMin_Y[7][1] = 10;
        levelCollectibleMin_X[7][2] = 9;  levelCollectibleMin_Y[7][2] = 5;
        levelCollectibleMin_X[7][3] = 5;  levelCollectibleMin_Y[7][3] = 5;
        levelCollectibleMin_X[7][4] = 1;  levelCollectibleMin_Y[7][4] = 1;
        levelStart_X[7] = 1;
        levelStart_Y[7] = 14;
        levelExitTile_X[7] = 10;
        levelExitTile_Y[7] = 0;

        //Level 8
        levelEnemyCount[8] = 1;
        levelEnemyMin_X[8][0] = 9; levelEnemyMin_Y[8][0] = 1;
        levelEnemyDirection[8][0] = -1;
        levelPlatformCount[8] = 7;
        levelPlatformMin_X[8][0] = 13; levelPlatformMin_Y[8][0] = 13;
        levelPlatformMin_X[8][1] = 7;  levelPlatformMin_Y[8][1] = 5;
        levelPlatformMin_X[8][2] = 4;  levelPlatformMin_Y[8][2] = 11;
        levelPlatformMin_X[8][3] = 1;  levelPlatformMin_Y[8][3] = 11;
        levelPlatformMin_X[8][4] = 9;  levelPlatformMin_Y[8][4] = 5;
        levelPlatformMin_X[8][5] = 12; levelPlatformMin_Y[8][5] = 5;
        levelPlatformMin_X[8][6] = 1;  levelPlatformMin_Y[8][6] = 2;
        levelPlatformRange[8][0] = 48;
        levelPlatformRange[8][1] = 48;
        levelPlatformRange[8][2] = 8;
        levelPlatformRange[8][3] = 48;
        levelPlatformRange[8][4] = 8;
        levelPlatformRange[8][5] = 24;
        levelPlatformRange[8][6] = 32;
        levelPlatformChange_X[8][0] = 0;  levelPlatformChange_Y[8][0] = -1;
        levelPlatformChange_X[8][1] = 0;  levelPlatformChange_Y[8][1] = 1;
        levelPlatformChange_X[8][2] = -1; levelPlatformChange_Y[8][2] = 0;
        levelPlatformChange_X[8][3] = 0;  levelPlatformChange_Y[8][3] = -1;
        levelPlatformChange_X[8][4] = 1;  levelPlatformChange_Y[8][4] = 0;
        levelPlatformChange_X[8][5] = 0;  levelPlatformChange_Y[8][5] = -1;
        levelPlatformChange_X[8][6] = 1;  levelPlatformChange_Y[8][6] = 0;
        levelCollectibleCount[8] = 5;
        levelCollectibleMin_X[8][0] = 9;  levelCollectibleMin_Y[8][0] = 10;
        levelCollectibleMin_X[8][1] = 2;  levelCollectibleMin_Y[8][1] = 10;
        levelCollectibleMin_X[8][2] = 5;  levelCollectibleMin_Y[8][2] = 5;
        levelCollectibleMin_X[8][3] = 13; levelCollectibleMin_Y[8][3] = 4;
        levelCollectibleMin_X[8][4] = 6;  levelCollectibleMin_Y[8][4] = 1;
        levelStart_X[8] = 10;
        levelStart_Y[8] = 14;
        levelExitTile_X[8] = 1;
        levelExitTile_Y[8] = 0;
        
        //Level 9
        levelEnemyCount[9] = 4;
        levelEnemyMin_X[9][0] = 8;  levelEnemyMin_Y[9][0] = 13;
        levelEnemyMin_X[9][1] = 10; levelEnemyMin_Y[9][1] = 10;
        levelEnemyMin_X[9][2] = 7;  levelEnemyMin_Y[9][2] = 6;
        levelEnemyMin_X[9][3] = 3;  levelEnemyMin_Y[9][3] = 3;
        levelEnemyDirection[9][0] = 1;
        levelEnemyDirection[9][1] = 1;
        levelEnemyDirection[9][2] = -1;
        levelEnemyDirection[9][3] = 1;  
        levelPlatformCount[9] = 2;
        levelPlatformMin_X[9][0] = 2; levelPlatformMin_Y[9][0] = 3;
        levelPlatformMin_X[9][1] = 2; levelPlatformMin_Y[9][1] = 7;
        levelPlatformRange[9][0] = 48;
        levelPlatformRange[9][1] = 24;
        levelPlatformChange_X[9][0] = 1; levelPlatformChange_Y[9][0] = 0;
        levelPlatformChange_X[9][1] = 0; levelPlatformChange_Y[9][1] = -1;
        levelCollectibleCount[9] = 5;
        levelCollectibleMin_X[9][0] = 10; levelCollectibleMin_Y[9][0] = 13;
        levelCollectibleMin_X[9][1] = 1;  levelCollectibleMin_Y[9][1] = 11;
        levelCollectibleMin_X[9][2] = 11; levelCollectibleMin_Y[9][2] = 6;
        levelCollectibleMin_X[9][3] = 4;  levelCollectibleMin_Y[9][3] = 5;
        levelCollectibleMin_X[9][4] = 1;  levelCollectibleMin_Y[9][4] = 1;
        levelStart_X[9] = 1;
        levelStart_Y[9] = 14;
        levelExitTile_X[9] = 13;
        levelExitTile_Y[9] = 0;
    
        //Level 10
        levelEnemyCount[10] = 2;
        levelEnemyMin_X[10][0] = 6;  levelEnemyMin_Y[10][0] = 13;
        levelEnemyMin_X[10][1] = 13; levelEnemyMin_Y[10][1] = 9;   
        levelEnemyDirection[10][0] = 1;
        levelEnemyDirection[10][1] = -1;
        levelPlatformCount[10] = 3;
        levelPlatformMin_X[10][0] = 4; levelPlatformMin_Y[10][0] = 9;
        levelPlatformMin_X[10][1] = 8; levelPlatformMin_Y[10][1] = 2;
        levelPlatformMin_X[10][2] = 7; levelPlatformMin_Y[10][2] = 5;
        levelPlatformRange[10][0] = 56;
        levelPlatformRange[10][1] = 56;
        levelPlatformRange[10][2] = 16;
        levelPlatformChange_X[10][0] = 0;  levelPlatformChange_Y[10][0] = -1;
        levelPlatformChange_X[10][1] = 0;  levelPlatformChange_Y[10][1] = 1;
        levelPlatformChange_X[10][2] = -1; levelPlatformChange_Y[10][2] = 0;
        levelCollectibleCount[10] = 5;
        levelCollectibleMin_X[10][0] = 1;  levelCollectibleMin_Y[10][0] = 12;
        levelCollectibleMin_X[10][1] = 1;  levelCollectibleMin_Y[10][1] = 9;
        levelCollectibleMin_X[10][2] = 2;  levelCollectibleMin_Y[10][2] = 5;
        levelCollectibleMin_X[10][3] = 12; levelCollectibleMin_Y[10][3] = 3;
        levelCollectibleMin_X[10][4] = 10; levelCollectibleMin_Y[10][4] = 1;
        levelStart_X[10] = 13;
        levelStart_Y[10] = 14;
        levelExitTile_X[10] = 2;
        levelExitTile_Y[10] = 0;
        
        //Level 11
        levelEnemyCount[11] = 3;
        levelEnemyMin_X[11][0] = 7;  levelEnemyMin_Y[11][0] = 13;
        levelEnemyMin_X[11][1] = 11; levelEnemyMin_Y[11][1] = 13;  
        levelEnemyMin_X[11][2] = 3;  levelEnemyMin_Y[11][2] = 8; 
        levelEnemyDirection[11][0] = -1;
        levelEnemyDirection[11][1] = 1;
        levelEnemyDirection[11][2] = -1;
        levelPlatformCount[11] = 3;
        levelPlatformMin_X[11][0] = 6;  levelPlatformMin_Y[11][0] = 6;
        levelPlatformMin_X[11][1] = 12; levelPlatformMin_Y[11][1] = 3;
        levelPlatformMin_X[11][2] = 6;  levelPlatformMin_Y[11][2] = 3;
        levelPlatformRange[11][0] = 8;
        levelPlatformRange[11][1] = 8;
        levelPlatformRange[11][2] = 8;
        levelPlatformChange_X[11][0] = 1;  levelPlatformChange_Y[11][0] = 0;
        levelPlatformChange_X[11][1] = -1; levelPlatformChange_Y[11][1] = 0;
        levelPlatformChange_X[11][2] = 1;  levelPlatformChange_Y[11][2] = 0;
        levelCollectibleCount[11] = 5;
        levelCollectibleMin_X[11][0] = 5;  levelCollectibleMin_Y[11][0] = 13;
        levelCollectibleMin_X[11][1] = 13; levelCollectibleMin_Y[11][1] = 8;
        levelCollectibleMin_X[11][2] = 3;  levelCollectibleMin_Y[11][2] = 5;
        levelCollectibleMin_X[11][3] = 5;  levelCollectibleMin_Y[11][3] = 2;
        levelCollectibleMin_X[11][4] = 11; levelCollectibleMin_Y[11][4] = 1;
        levelStart_X[11] = 2;
        levelStart_Y[11] = 14;
        levelExitTile_X[11] = 1;
        levelExitTile_Y[11] = 0;
        
        //Level 12
        levelEnemyCount[12] = 3;
        levelEnemyMin_X[12][0] = 2;  levelEnemyMin_Y[12][0] = 13;
        levelEnemyMin_X[12][1] = 10; levelEnemyMin_Y[12][1] = 5;  
        levelEnemyMin_X[12][2] = 3;  levelEnemyMin_Y[12][2] = 5; 
        levelEnemyDirection[12][0] = -1;
        levelEnemyDirection[12][1] = -1;
        levelEnemyDirection[12][2] = 1;
        levelPlatformCount[12] = 3;
        levelPlatformMin_X[12][0] = 2;  levelPlatformMin_Y[12][0] = 2;
        levelPlatformMin_X[12][1] = 13; levelPlatformMin_Y[12][1] = 3;
        levelPlatformMin_X[12][2] = 8;  levelPlatformMin_Y[12][2] = 11;
        levelPlatformRange[12][0] = 88;
        levelPlatformRange[12][1] = 72;
        levelPlatformRange[12][2] = 32;
        levelPlatformChange_X[12][0] = 0; levelPlatformChange_Y[12][0] = 1;
        levelPlatformChange_X[12][1] = 0; levelPlatformChange_Y[12][1] = 1;
        levelPlatformChange_X[12][2] = 1; levelPlatformChange_Y[12][2] = 0;
        levelCollectibleCount[12] = 6;
        levelCollectibleMin_X[12][0] = 8; levelCollectibleMin_Y[12][0] = 10;
        levelCollectibleMin_X[12][1] = 1; levelCollectibleMin_Y[12][1] = 9;
        levelCollectibleMin_X[12][2] = 7; levelCollectibleMin_Y[12][2] = 8;
        levelCollectibleMin_X[12][3] = 9; levelCollectibleMin_Y[12][3] = 2;
        levelCollectibleMin_X[12][4] = 5; levelCollectibleMin_Y[12][4] = 2;
        levelCollectibleMin_X[12][5] = 1; levelCollectibleMin_Y[12][5] = 2;
        levelStart_X[12] = 1;
        levelStart_Y[12] = 14;
        levelExitTile_X[12] = 7;
        levelExitTile_Y[12] = 0;

        //Level 13
        levelEnemyCount[13] = 5;
        levelEnemyMin_X[13][0] = 6;  levelEnemyMin_Y[13][0] = 10;
        levelEnemyMin_X[13][1] = 8;  levelEnemyMin_Y[13][1] = 10;  
        levelEnemyMin_X[13][2] = 10; levelEnemyMin_Y[13][2] = 10; 
        levelEnemyMin_X[13][3] = 12; levelEnemyMin_Y[13][3] = 10; 
        levelEnemyMin_X[13][4] = 5;  levelEnemyMin_Y[13][4] = 4; 
        levelEnemyDirection[13][0] = 1;
        levelEnemyDirection[13][1] = -1;
        levelEnemyDirection[13][2] = 1;
        levelEnemyDirection[13][3] = -1;
        levelEnemyDirection[13][4] = -1;
        levelPlatformCount[13] = 3;
        levelPlatformMin_X[13][0] = 6;  levelPlatformMin_Y[13][0] = 7;
        levelPlatformMin_X[13][1] = 7;  levelPlatformMin_Y[13][1] = 3;
        levelPlatformMin_X[13][2] = 12; levelPlatformMin_Y[13][2] = 3;
        levelPlatformRange[13][0] = 24;
        levelPlatformRange[13][1] = 16;
        levelPlatformRange[13][2] = 40;
        levelPlatformChange_X[13][0] = 0; levelPlatformChange_Y[13][0] = 1;
        levelPlatformChange_X[13][1] = 1; levelPlatformChange_Y[13][1] = 0;
        levelPlatformChange_X[13][2] = 0; levelPlatformChange_Y[13][2] = 1;
        levelCollectibleCount[13] = 4;
        levelCollectibleMin_X[13][0] = 4;  levelCollectibleMin_Y[13][0] = 13;
        levelCollectibleMin_X[13][1] = 13; levelCollectibleMin_Y[13][1] = 6;
        levelCollectibleMin_X[13][2] = 3;  levelCollectibleMin_Y[13][2] = 4;
        levelCollectibleMin_X[13][3] = 13; levelCollectibleMin_Y[13][3] = 1;
        levelStart_X[13] = 7;
        levelStart_Y[13] = 14;
        levelExitTile_X[13] = 1;
        levelExitTile_Y[13] = 0;

        //Level 14
        levelEnemyCount[14] = 2;
        levelEnemyMin_X[14][0] = 11; levelEnemyMin_Y[14][0] = 11;
        levelEnemyMin_X[14][1] = 9;  levelEnemyMin_Y[14][1] = 8;
        levelEnemyDirection[14][0] = 1;
        levelEnemyDirection[14][1] = -1;
        levelPlatformCount[14] = 3;
        levelPlatformMin_X[14][0] = 5; levelPlatformMin_Y[14][0] = 12;
        levelPlatformMin_X[14][1] = 3; levelPlatformMin_Y[14][1] = 6;
        levelPlatformMin_X[14][2] = 9; levelPlatformMin_Y[14][2] = 5;
        levelPlatformRange[14][0] = 24;
        levelPlatformRange[14][1] = 48;
        levelPlatformRange[14][2] = 8;
        levelPlatformChange_X[14][0] = 1; levelPlatformChange_Y[14][0] = 0;
        levelPlatformChange_X[14][1] = 0; levelPlatformChange_Y[14][1] = 1;
        levelPlatformChange_X[14][2] = 1; levelPlatformChange_Y[14][2] = 0;
        levelCollectibleCount[14] = 5;
        levelCollectibleMin_X[14][0] = 13; levelCollectibleMin_Y[14][0] = 13;
        levelCollectibleMin_X[14][1] = 9;  levelCollectibleMin_Y[14][1] = 8;
        levelCollectibleMin_X[14][2] = 12; levelCollectibleMin_Y[14][2] = 6;
        levelCollectibleMin_X[14][3] = 5;  levelCollectibleMin_Y[14][3] = 5;
        levelCollectibleMin_X[14][4] = 1;  levelCollectibleMin_Y[14][4] = 4;
        levelStart_X[14] = 1;
        levelStart_Y[14] = 14;
        levelExitTile_X[14] = 7;
        // The only exit below row 0. With exit row 2, checkLevelEdges() holds the player 16 pixels
        // lower than on the other levels.
        levelExitTile_Y[14] = 2;
     }
    
    /**
     * Prints the tiles of the current level as a 15x15 grid.
     */
    public void dumpLevelMap()
    {
        for(loopIndex = 0; loopIndex < VISIBLE_TILES; loopIndex++)
        {
            for(int i = 0; i < VISIBLE_TILES; i++) 
            {
                System.out.print((char)(levelTiles[loopIndex][i]));
            }

            System.out.print("\n");
        }
    }
    
    /**
     * Prints the message and shows it in an error Alert.
     */
    public static void showError(String message)
    {
        System.out.println(message);
        // Setting an Alert as current shows it and then returns to the screen that was current.
        display.setCurrent(new Alert("ZM Error", message, null, AlertType.ERROR));
        lastError = message;
    }
    
   /**
    * Does nothing.
    */
   public static void noop(int val) { }
   
   /**
    * Shows the free / total memory in an error Alert.
    */
   public void showMemory()
   {
       Runtime rt = Runtime.getRuntime();
       showError(new StringBuffer().append(rt.freeMemory()).append(" / ").append(rt.totalMemory()).toString());
       rt = null;
   }

   /**
    * Pause the game.
    */
   public void pauseGame()
   {
       // Repaint before taking the lock, because serviceRepaints() waits for paint(), which needs
       // the same lock.
       this.repaintGame();
           
       //Stop movement and rendering in run(), once the current update ends
       synchronized(this.gameCanvas)
       {
           // Set under the canvas lock, so this waits for any update in progress to finish. The
           // loop's second check then sees the flag before the next update.
           paused = true;
       }
   }
   
   /**
    * Resume the game.
    */
   public void resumeGame()
   {
       paused = false;
   }
   
    /**
     * The title screen: the walking zombie animation and the scrollable
     * instructions box.
     */
    static class TitleScreen extends Canvas implements Runnable
    {
        
        //Graphics objects for drawing
        private Image titleImage;
        private Graphics titleGraphics;
        
        //The animation thread
        public Thread animThread;
        
        //Animation status / shutdown flag 
        private boolean active;
        
        //The number of instruction lines
        private final int lineCapacity = 15;

        //The instruction lines
        String[] menuLines;
        boolean showInstructions;
              
        //Animation wait flag and the arrow visibility flags
        boolean waiting, upVisible, downVisible;
        
        //The first visible instruction line and the box layout
        int menuSelection = 0;
        int menuWidth, menuHeight, menuX, promptY;
        
        //The walking animation position, limits, direction and frame
        int scrollX, scrollLeft, scrollRight, scrollDirection, scrollFrame;
        
        //The number of visible instruction lines
        int visibleLines = 0;
        
        //The arrow vertices
        int[] arrowX = new int[3];
        int[] arrowY = new int[4];
        
        //The parent game instance
        private final ZombieMansion_N game;
        
        /**
         * Creates the back buffer and the instruction text and starts the
         * (waiting) animation thread.
         */
        public TitleScreen(ZombieMansion_N game)
        {
            //Back-reference
            this.game = game;
            
            menuLines = new String[lineCapacity];
            
            visibleLines = 0;
            
            arrowX = new int[3];
            arrowY = new int[4];
            
            //The back buffer
            this.titleImage = Image.createImage(this.getWidth(), this.getHeight());
            // The back buffer is screen sized. Every paint redraws it whole and copies it in one
            // call.
            this.titleGraphics = this.titleImage.getGraphics();
            
            this.titleGraphics.setFont(G_FONT);
                   
            //Create the animation thread, waiting until layoutTitle() is called
            waiting = true;
            // The thread starts at once but parks on animThread's monitor until layoutTitle()
            // wakes it.
            this.animThread = new Thread(this);
            
            active = true;
            
            showInstructions = false;
            
            //The instruction text
            menuLines[0] = "Escape the zombie-";
            menuLines[1] = "infested mansion by";
            menuLines[2] = "collecting all the";
            menuLines[3] = "crystals on each";
            menuLines[4] = "level and passing";
            menuLines[5] = "through the trapdoor";
            menuLines[6] = "to the level above.";
            menuLines[7] = "Avoid wandering";
            menuLines[8] = "zombies, spikes,";
            menuLines[9] = "and acid pools.";
            menuLines[10] = "JUMP - 1/5/3";
            menuLines[11] = "UP - Up/2";
            menuLines[12] = "DOWN - Down/8";
            menuLines[13] = "LEFT - Left/4";
            menuLines[14] = "RIGHT - Right/6";
            
            menuSelection = 0;
            scrollFrame = 0;
            scrollDirection = 1;
            promptY = 0;
            upVisible = false;
            downVisible = true;
            
            this.animThread.start();
        }

        /**
         * Moves the walking zombie back and forth and repaints.
         */
        public void run()
        {        
            while(active)
            {                
                //Wait until layoutTitle() or stopAnimation() notifies
                if(waiting) 
                {
                    try 
                    {
                        // The thread waits on its own Thread object, the same monitor that
                        // layoutTitle() and stopAnimation() notify.
                        synchronized(this.animThread) 
                        {
                            animThread.wait();
                        }
                    } 
                    catch (Exception e) 
                    {
                        ZombieMansion_N.showError(new StringBuffer().append("titlescreen thread failed\n").append(e).toString());  
                    }
                }

                //Pause execution
                try 
                {
                    Thread.sleep(FRAME_TIME);
                } 
                catch(InterruptedException e) 
                {
                    ZombieMansion_N.showError(new StringBuffer().append("titlescreen interrupt\n").append(e).toString());
                }
               
                // The zombie walks right on frames 0 to 2 and left on frames 3 to 5, turning once
                // past scrollRight or scrollLeft.
                if(scrollDirection > 0) 
                {
                    if(this.scrollX > scrollRight) 
                    {
                        scrollDirection *= -1;
                        scrollFrame = 0;
                    }
                    
                    scrollFrame = (scrollFrame + 1) >= 3 ? 0 : scrollFrame + 1;
                }
                else
                {
                    if(this.scrollX < scrollLeft) 
                    {
                        scrollDirection *= -1;
                        scrollFrame = 3;
                    }
                    
                    scrollFrame = (scrollFrame + 1) >= 6 ? 3 : scrollFrame + 1;
                }
                
                //Move the character image
                scrollX += scrollDirection;
                
                //Update the display
                this.repaint();

                Thread.yield();
            }
        }
        
        /**
         * Calculates the title layout for the screen size and wakes the
         * animation thread.
         */
        public void layoutTitle()
        {   
            //Reset animation / rendering variables
            this.menuSelection = 0;
            this.scrollFrame = 0;
            this.scrollDirection = 1;
            this.promptY = 0;
        
            this.upVisible = false;
            this.downVisible = true;
            this.showInstructions = false;
            
            //The limits of the walking animation
            this.scrollLeft = (ZombieMansion_N.MAX_X - 70) / 2;
            this.scrollRight = ZombieMansion_N.MAX_X - ((ZombieMansion_N.MAX_X - 70) / 2);
            
            scrollX = scrollLeft;
           
            //The position of the instructions prompt
            promptY = ZombieMansion_N.LEVEL_Y_MIN + (ZombieMansion_N.MAX_Y - ZombieMansion_N.LEVEL_Y_MIN) / 2;
            // The prompt sits halfway between the view top and the screen bottom, at 55 or lower.
            // It moves up to MAX_Y - 24 when its second line would come within 14 pixels of the
            // bottom. Example: MAX_Y 70 and LEVEL_Y_MIN 0 give 35, raised to 55, then set to 46.
            promptY = this.promptY < 55  ? 55               : this.promptY;
            
            //Keep the prompt above the web address
            promptY = (promptY + 10) > ((ZombieMansion_N.MAX_Y - 14)) ? (ZombieMansion_N.MAX_Y - 24) : promptY;
            
            //The instructions box
            menuWidth = VIEW_SIZE - 12;
            // The box starts 38 pixels below the view top and ends 16 pixels above the screen
            // bottom. Example: MAX_Y 160 and LEVEL_Y_MIN 20 give a height of 86.
            menuHeight = ZombieMansion_N.MAX_Y - 40 - ZombieMansion_N.LEVEL_Y_MIN - 14; 
            // This equals (MAX_X - 108) / 2, which centres the 108-pixel box: 10 on a 128-pixel
            // width.
            menuX = ((ZombieMansion_N.MAX_X - (VIEW_SIZE - 24)) / 2) - 6; 
            visibleLines = 3;
            
            //Centre the text lines in the box
            this.textOffsetY = (menuHeight - (visibleLines * 11)) / 2; 
            
            //The arrow vertices: bottom (down) arrow then top (up) arrow
            arrowX[0] = menuX + (menuWidth / 2) - 4;
            arrowX[1] = menuX + (menuWidth / 2);
            arrowX[2] = menuX + (menuWidth / 2) + 4;
            // The down arrow points down, 2 to 6 pixels above the box bottom. The up arrow points
            // up, 2 to 6 pixels below the box top.
            arrowY[0] = (ZombieMansion_N.LEVEL_Y_MIN + 38 + menuHeight) - 6;
            arrowY[1] = (ZombieMansion_N.LEVEL_Y_MIN + 38 + menuHeight) - 2;
            arrowY[2] = (ZombieMansion_N.LEVEL_Y_MIN + 38) + 6;
            arrowY[3] = (ZombieMansion_N.LEVEL_Y_MIN + 38) + 2;
            
            //Wake the animation thread
            waiting = false;
            
            try
            {
                // notify() must be called while holding the object's monitor, hence the
                // synchronized block.
                synchronized(this.animThread)
                {
                    animThread.notify();
                }
            }
            catch(IllegalMonitorStateException ie)
            {
                ZombieMansion_N.showError("Application error 1");
            }
        }
        
        /**
         * Makes the animation thread wait on its next loop.
         */
        public void pauseAnimation()
        {
            // Takes effect only at the top of the next loop, after which the thread parks until
            // layoutTitle().
            waiting = true;
        }
        
        /**
         * Ends the animation thread, waking it if it waits.
         */
        public void stopAnimation()
        {
            // The thread ends after finishing its current pass.
            active = false;
            
            // Only a waiting thread needs waking, since a running one sees active on its next
            // loop.
            if(waiting) 
            {
                waiting = false;
                
                try
                {
                    synchronized(this.animThread)
                    {
                        animThread.notify();
                    }
                }
                catch(IllegalMonitorStateException e)
                {
                    ZombieMansion_N.showError("Application error 2");
                }
            }
        }
        
        /**
         * Draws the title image, the loading bar or prompt, and either the
         * instructions box or the walking zombie.
         */
        public void paint(Graphics g)
        {
            try 
            {
                //Clean the canvas 
                titleGraphics.setColor(BLACK);
                titleGraphics.fillRect(0, 0, MAX_X, MAX_Y);
                
                //Draw the title image
                if(titleLogo != null) 
                {
                    titleGraphics.drawImage(titleLogo, CENTER_X, ZombieMansion_N.LEVEL_Y_MIN + 2, Graphics.HCENTER | Graphics.TOP);
                }
                
                if(ASSETS_LOADING)
                {
                    //Draw the loading bar
                    titleGraphics.setColor(YELLOW);
                    // LOAD_IMAGE_X is grown by SpriteLoader as it cuts frames.
                    titleGraphics.fillRect(2, MAX_Y - 6, ZombieMansion_N.LOAD_IMAGE_X, 4);
                    
                    titleGraphics.drawString("loading", CENTER_X, MAX_Y - 24, Graphics.TOP | Graphics.HCENTER); 
                }
                else
                {
                    //Display the instructions prompt 
                    if(promptY != 0)
                    {
                        titleGraphics.setColor(ORANGE);
                        titleGraphics.drawString("Press # to", CENTER_X, promptY - 10, Graphics.TOP | Graphics.HCENTER);
                        titleGraphics.drawString("view instructions", CENTER_X, promptY, Graphics.TOP | Graphics.HCENTER);
                    
                        //Display the website address
                        titleGraphics.setColor(YELLOW);
                        titleGraphics.drawString("www.gamestudio.example", CENTER_X, ZombieMansion_N.MAX_Y - 14, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                //Show / hide instructions screen
                if(showInstructions) 
                {
                    //Draw the box
                    titleGraphics.setColor(ORANGE);
                    titleGraphics.fillRoundRect(menuX, ZombieMansion_N.LEVEL_Y_MIN + 38, menuWidth, menuHeight, 8, 8);
                    titleGraphics.setColor(RED);
                    titleGraphics.drawRoundRect(menuX, ZombieMansion_N.LEVEL_Y_MIN + 38, menuWidth, menuHeight, 8, 8);

                    //The scroll arrows
                    if(downVisible) 
                    {
                        titleGraphics.drawLine(arrowX[0], arrowY[0], arrowX[2], arrowY[0]);
                        titleGraphics.drawLine(arrowX[2], arrowY[0], arrowX[1], arrowY[1]);
                        titleGraphics.drawLine(arrowX[1], arrowY[1], arrowX[0], arrowY[0]);
                    }
                    
                    if(upVisible) 
                    {
                        titleGraphics.drawLine(arrowX[0], arrowY[2], arrowX[2], arrowY[2]);
                        titleGraphics.drawLine(arrowX[2], arrowY[2], arrowX[1], arrowY[3]);
                        titleGraphics.drawLine(arrowX[1], arrowY[3], arrowX[0], arrowY[2]);
                    }
                    
                    //Write the visible instruction lines
                    titleGraphics.setColor(WHITE);
                    titleGraphics.setFont(G_FONT);
                    
                    for(int line = menuSelection; line < menuSelection + visibleLines; line++) 
                    {
                        // Lines are 11 pixels apart, matching the spacing used for textOffsetY.
                        titleGraphics.drawString(menuLines[line], CENTER_X, ZombieMansion_N.LEVEL_Y_MIN + 38  + this.textOffsetY + (11 * (line - menuSelection)), Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else
                {
                    //Draw the walking zombie once the sprites are loaded
                    if(ZombieMansion_N.gameLoader == null) 
                    {
                        // runFrames stay null until the loader has assigned them.
                        if(runFrames[scrollFrame] != null)
                        {
                            titleGraphics.drawImage(runFrames[scrollFrame], scrollX, ZombieMansion_N.LEVEL_Y_MIN + 35, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                
                //Draw the canvas image
                g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } 
            catch(Exception e) 
            {
                ZombieMansion_N.showError(new StringBuffer().append("title error\n").append(e).toString());
            }
        }
        
        /**
         * '#' toggles the instructions; up / down scroll them.
         */
        public void keyPressed(int keyCode)
        {
           int code = this.getGameAction(keyCode);
           
           // '#' is matched by key code and the others by game action, so both arrow keys and
           // their mapped keys scroll.
           if(keyCode == Canvas.KEY_POUND) 
           {
               //Show or hide the instructions
               showInstructions = !showInstructions;
               menuSelection = 0;
               this.repaint();
           }
           
           //Go up 1 line
           if(code == Canvas.UP && showInstructions) 
           {
               if(menuSelection < 1) 
               {
                   menuSelection = 0;
                   upVisible = false;
                   downVisible = true;
               }
               else
               {
                   menuSelection--;
                   downVisible = true;
                   upVisible = true;
               }
               
               this.repaint();
           }
           
           //Go down 1 line
           if(code == Canvas.DOWN && showInstructions) 
           {
               if(menuSelection > (lineCapacity - visibleLines - 1)) 
               {
                   upVisible = true;
                   downVisible = false;
               }
               else
               {
                   menuSelection++;
                   downVisible = true;
                   upVisible = true;
               }
               
               this.repaint();
           }
        }

        //The offset of the first text line in the box
        private int textOffsetY;  
    }
    
    /** 
     * The in-game canvas.
     */
    static class GameCanvas extends Canvas
    {
        
        //Graphics objects for drawing
        private Image canvasImage;
        private Graphics canvasGraphics;
        
        //Direct Graphics object for the sprites
        private DirectGraphics directGraphics;
        
        //The parent game instance
        private final ZombieMansion_N game;
        
        /**
         * Creates the back buffer.
         */
        public GameCanvas(ZombieMansion_N game)
        {
            //Back-reference
            this.game = game;
            
            this.canvasImage = Image.createImage(this.getWidth(), this.getHeight());
            this.canvasGraphics = this.canvasImage.getGraphics();
            this.canvasGraphics.setFont(G_FONT);
        }

        /**
         * Draws the level, the exit marker, collected items, enemies,
         * platforms, the player or its death / win animation, the HUD, the
         * high scores and the banner. Never runs beside the game's update.
         */
        public synchronized void paint(Graphics g)
        {
            // paint() is synchronized on this canvas. The game loop, resetGame() and pauseGame()
            // take the same lock. paint also advances the banner and death counters and may call
            // setupLevelView() or loadLevel(), so it must never overlap an update.
            try 
            {
                // Wraps the back buffer's Graphics and is fetched again on every paint.
                this.directGraphics = DirectUtils.getDirectGraphics(this.canvasGraphics);             
                
                //Clean the canvas
                canvasGraphics.setColor(BLACK);
                canvasGraphics.fillRect(0, 0, MAX_X, MAX_Y);
                
                 //Restrict drawing to the level view
                 canvasGraphics.setClip(LEVEL_X_MIN, LEVEL_Y_MIN, VIEW_SIZE, VIEW_SIZE);
                    
                 // Drawing is clipped to the 120x120 view, so a scrolled map and sprites never
                 // spill outside it. With no back image only black is drawn.
                 if(levelBackImage != null) 
                 {                       
                     //Draw the level at the current map offset
                     canvasGraphics.drawImage(levelBackImage, mapOffsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);

                     //Mark the exit until all items are collected
                     if(!levelCompleted[levelIndex])
                     {
                         canvasGraphics.setColor(YELLOW);
                         canvasGraphics.fillRect((levelExitTile_X[levelIndex] * TILE_SIZE) + mapOffsetX, (levelExitTile_Y[levelIndex] * TILE_SIZE) + mapOffsetY, TILE_SIZE, 3);
                     }
                     
                     //Blank out the collected items
                     for(loopIndex = 0; loopIndex < levelCollectibleCount[levelIndex]; loopIndex++)
                     {
                         // The back image is built once per level, so taken items are hidden by
                         // painting their tile black.
                         if(collected[loopIndex])
                         {
                            canvasGraphics.setColor(BLACK);
                            canvasGraphics.fillRect(collectible_X[loopIndex] + mapOffsetX, collectible_Y[loopIndex] + mapOffsetY, TILE_SIZE, TILE_SIZE);
                         }
                     }
                     
                     //Draw the enemies
                     for(loopIndex = 0; loopIndex < levelEnemyCount[levelIndex]; loopIndex++)
                     {
                         // enemy_Anim picks the walk frame: 0 to 2 right, 3 to 5 left.
                         directGraphics.drawImage(runFrames[enemy_Anim[loopIndex]], enemy_X[loopIndex] + mapOffsetX, enemy_Y[loopIndex] + mapOffsetY, Graphics.TOP | Graphics.LEFT, 0);
                     }
                    
                     //Draw the platforms
                     for(loopIndex = 0; loopIndex < levelPlatformCount[levelIndex]; loopIndex++)
                     {
                         canvasGraphics.setColor(ORANGE);
                         canvasGraphics.drawRect(platforms_X[loopIndex] + mapOffsetX, platforms_Y[loopIndex] + mapOffsetY, TILE_SIZE, 2);
                     }
                    
                     //Draw the Player, or its death animation
                     if(!playerDead) 
                     {
                         // playerX/Y are already screen pixels, so no map offset is added.
                         directGraphics.drawImage(playerFrames[frameIndex], playerX, playerY, Graphics.TOP | Graphics.LEFT, 0); 
                     }
                     else
                     {
                         if(!gameWon) 
                         {
                             //The body and the rising ghost
                             if(animFrame < 30)
                             {
                                 // The ghost rises 2 pixels per paint for 30 paints, ending 58
                                 // pixels up.
                                 directGraphics.drawImage(deathImages[0], playerX, playerY, Graphics.TOP | Graphics.LEFT, 0);
                                 directGraphics.drawImage(deathImages[1], playerX, playerY - (animFrame * 2), Graphics.TOP | Graphics.LEFT, 0);
                                 animFrame++;
                             }

                             //Restart the level view after the death delay unless the game is over
                             if(!gameOverFlag)
                             {
                                 // 50 paints after a death the player restarts at the level start.
                                 // Items, enemies and platforms stay as they were, and only the
                                 // player state is reset.
                                 if(deathFrame < 50) 
                                 {
                                     deathFrame++;
                                 }
                                 else
                                 {
                                     System.gc();
                                     
                                     playerDead = false;
                                     deathFrame = 0;
                                     
                                     //Setup the current level view
                                     game.setupLevelView(levelIndex);
                                 }
                             }
                         }
                     }
                     
                     //Draw the HUD background
                     canvasGraphics.setColor(BLACK);
                     // The HUD covers the top 12 rows of the view, which is why the map's top
                     // scroll limit adds HUD_HEIGHT.
                     canvasGraphics.fillRect(LEVEL_X_MIN, LEVEL_Y_MIN, VIEW_SIZE, HUD_HEIGHT);
                
                     //Draw the icon and lives left
                     canvasGraphics.setColor(WHITE);
                     canvasGraphics.drawImage(hudIcon, LEVEL_X_MIN, LEVEL_Y_MIN + 2, Graphics.TOP | Graphics.LEFT);
                     // The life count sits just right of the 8-pixel icon.
                     canvasGraphics.drawString(new StringBuffer().append(lifeCount).toString(), LEVEL_X_MIN + 12, LEVEL_Y_MIN + 2, Graphics.TOP | Graphics.LEFT);
                
                     //Draw the current level
                     canvasGraphics.drawString(new StringBuffer().append("Lvl ").append((levelIndex + 1)).toString(), CENTER_X, LEVEL_Y_MIN + 2, Graphics.TOP | Graphics.RIGHT);
                        
                     //Draw the current score
                     canvasGraphics.drawString(scoreString, MAX_X - LEVEL_X_MIN, LEVEL_Y_MIN + 2, Graphics.TOP | Graphics.RIGHT);
                        
                     //Display the high scores after game over
                     if(showScores)
                     {
                         for (loopIndex = 0; loopIndex < 5; loopIndex++)
                         {
                             //The new high score entry in green
                             if(loopIndex == highlightedScore)
                             {
                                 canvasGraphics.setColor(GREEN);
                             }
                             else
                             {
                                 canvasGraphics.setColor(WHITE);
                             }
                             
                             // Five rows 10 pixels apart, from 20 above to 20 below CENTER_Y.
                             canvasGraphics.drawString(new StringBuffer().append(loopIndex + 1).append(" .... ").append(game.formatScore(highScores[loopIndex])).toString(), CENTER_X, CENTER_Y + (10 * (loopIndex - 2)), Graphics.TOP | Graphics.HCENTER);
                         }
                     }
                        
                     //Show / hide the game banner
                     if(showBanner)
                     {
                         //The banner box
                         canvasGraphics.setColor(RED);
                         canvasGraphics.fillRoundRect((MAX_X - BANNER_WIDTH) / 2 - 2, CENTER_Y - 8, BANNER_WIDTH, 13, 2, 2);
                         canvasGraphics.setColor(GREEN);
                         canvasGraphics.drawRoundRect((MAX_X - BANNER_WIDTH) / 2 - 2, CENTER_Y - 8, BANNER_WIDTH, 13, 2, 2);

                         //The text with a black shadow
                         canvasGraphics.setColor(BLACK);
                         // The shadow is drawn 1 pixel down and right of the white text.
                         canvasGraphics.drawString(bannerString, CENTER_X, CENTER_Y - 4, Graphics.TOP | Graphics.HCENTER);
                         canvasGraphics.setColor(WHITE);
                         canvasGraphics.drawString(bannerString, CENTER_X - 1, CENTER_Y - 5, Graphics.TOP | Graphics.HCENTER);
                             
                        // tickCount counts paints, not game frames.
                        tickCount++;

                        if(gameWon) 
                        {
                            //The win animation, then the follow-up message
                            if(animFrame < 30) 
                            {
                                // The win animation alternates frames 4 and 5 on each paint.
                                if(animFrame % 2 == 0) 
                                {
                                    directGraphics.drawImage(playerFrames[4], playerX, playerY, Graphics.TOP | Graphics.LEFT, 0);
                                }
                                else
                                {
                                    directGraphics.drawImage(playerFrames[5], playerX, playerY, Graphics.TOP | Graphics.LEFT, 0);
                                }
                                
                                animFrame++;
                            }
                            else
                            {
                                bannerString = "NOW TRY AGAIN!";
                                stoppingTime = 60;
                                BANNER_WIDTH = 90;
                            }
                        }
                        
                        // Once the banner ends after a game over, the high score table takes its
                        // place.
                        if(tickCount > stoppingTime)
                        {
                            //Hide the banner
                            showBanner = false;
                            tickCount = 0;
           
                            if(gameOverFlag)
                            {
                                showScores = true;
                            }
                            
                            //After a win restart from the first level
                            if(gameWon) 
                            {
                                // After a win the game restarts at level 1 with score and lives
                                // kept, since loadLevel() resets only the level and player state.
                                playerDead = false;
                                gameWon = false;
                                deathFrame = 0;
                                levelIndex = 0;
                                game.loadLevel();
                            }
                        } 
                     }
                 }
                
                 //Draw the canvas image to the display
                 g.drawImage(this.canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } 
            catch(Exception e) 
            {
                ZombieMansion_N.showError(new StringBuffer().append("paint error\n").append(e).toString());
            }
        }
        
        /** 
         * Starts jumping, climbing or walking.
         */
        public void keyPressed(int keyCode)
        {
            int code = this.getGameAction(keyCode);
            
            // Jumping has no release handler. A jump ends by landing, by grabbing a ladder, or by
            // running out the table into a fall.
            if(code == Canvas.FIRE || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3)
            {
                jumping = true;
            }
            else if(code == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            {
                climbingUp = true;
            }
            else if(code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                climbingDown = true;
            }
            else if(code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            {
                movingLeft = true;
            }
            else if(code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            {
                movingRight = true;
            }
        }
        
        /** 
         * Stops climbing or walking on release.
         */
        public void keyReleased(int keyCode)
        {
            int code = this.getGameAction(keyCode);
            
            if(code == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM5)
            {
                climbingUp = false;
            }
            else if(code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                climbingDown = false;
            }
            else if(code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            {
                movingLeft = false;
            }
            else if(code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            {
                movingRight = false;
            }
        }
    }
    
    /**
     * Cuts the sprite sheet into the title image, the level tiles, the HUD
     * icon and the player and zombie frames, then returns to the title.
     */
    static class SpriteLoader extends Thread
    {
        private Graphics spriteGraphics;
        
        private final int frameCount = 24;
        private int[][] frameRects;
        private Image[] frameImages;
        
        //The parent game instance
        private final ZombieMansion_N game;
        
        public SpriteLoader(ZombieMansion_N game)
        {
            //Set the back-reference
            this.game = game;
            
            frameRects = new int[frameCount][4];
            frameImages = new Image[frameCount];
            
            //x (0) & y (1) point, width (2) & height (3)
            
            //Title image
            frameRects[0][0] = 0; frameRects[0][1] = 0; frameRects[0][2] = 90; frameRects[0][3] = 32;
            
            //Level tiles and HUD icon
            frameRects[1][0] = 0; frameRects[1][1] = 32; frameRects[1][2] = 8; frameRects[1][3] = 8;
            // The other 23 frames are 8x8 cells in three rows, at y 32, 40 and 48 of the sheet.
            frameRects[2][0] = 8; frameRects[2][1] = 32; frameRects[2][2] = 8; frameRects[2][3] = 8;
            frameRects[3][0] = 16; frameRects[3][1] = 32; frameRects[3][2] = 8; frameRects[3][3] = 8;
            frameRects[4][0] = 24; frameRects[4][1] = 32; frameRects[4][2] = 8; frameRects[4][3] = 8;
            frameRects[5][0] = 32; frameRects[5][1] = 32; frameRects[5][2] = 8; frameRects[5][3] = 8;
            frameRects[6][0] = 40; frameRects[6][1] = 32; frameRects[6][2] = 8; frameRects[6][3] = 8;
            frameRects[7][0] = 48; frameRects[7][1] = 32; frameRects[7][2] = 8; frameRects[7][3] = 8;
            frameRects[8][0] = 56; frameRects[8][1] = 32; frameRects[8][2] = 8; frameRects[8][3] = 8;
            frameRects[9][0] = 64; frameRects[9][1] = 32; frameRects[9][2] = 8; frameRects[9][3] = 8;
            
            //Player and death frames
            frameRects[10][0] = 72; frameRects[10][1] = 32; frameRects[10][2] = 8; frameRects[10][3] = 8;
            frameRects[11][0] = 0; frameRects[11][1] = 40; frameRects[11][2] = 8; frameRects[11][3] = 8;
            frameRects[12][0] = 8; frameRects[12][1] = 40; frameRects[12][2] = 8; frameRects[12][3] = 8;
            frameRects[13][0] = 16; frameRects[13][1] = 40; frameRects[13][2] = 8; frameRects[13][3] = 8;
            frameRects[14][0] = 24; frameRects[14][1] = 40; frameRects[14][2] = 8; frameRects[14][3] = 8;
            frameRects[15][0] = 32; frameRects[15][1] = 40; frameRects[15][2] = 8; frameRects[15][3] = 8;
            frameRects[16][0] = 40; frameRects[16][1] = 40; frameRects[16][2] = 8; frameRects[16][3] = 8;
            frameRects[17][0] = 48; frameRects[17][1] = 40; frameRects[17][2] = 8; frameRects[17][3] = 8;
            
            //Zombie walking frames
            frameRects[18][0] = 0; frameRects[18][1] = 48; frameRects[18][2] = 8; frameRects[18][3] = 8;
            frameRects[19][0] = 8; frameRects[19][1] = 48; frameRects[19][2] = 8; frameRects[19][3] = 8;
            frameRects[20][0] = 16; frameRects[20][1] = 48; frameRects[20][2] = 8; frameRects[20][3] = 8;
            frameRects[21][0] = 24; frameRects[21][1] = 48; frameRects[21][2] = 8; frameRects[21][3] = 8;
            frameRects[22][0] = 32; frameRects[22][1] = 48; frameRects[22][2] = 8; frameRects[22][3] = 8;
            frameRects[23][0] = 40; frameRects[23][1] = 48; frameRects[23][2] = 8; frameRects[23][3] = 8;
        }

        /**
         * Copies each frame out of the sprite sheet into its own image.
         */
        public synchronized void run() 
        {
            //The title screen shows the loading bar meanwhile
            ASSETS_LOADING = true;
            
            int srcX, srcY, width, height;
            
            try 
            {
                // This loop uses the shared loopIndex. It runs at startup, before any game loop
                // exists: Play is only offered once returnToTitle() runs at the end of this
                // method.
                for(loopIndex = 0; loopIndex < frameCount; loopIndex++)
                {
                    //Set the current copy coordinate and dimensions
                    srcX = frameRects[loopIndex][0];
                    srcY = frameRects[loopIndex][1];
                    width = frameRects[loopIndex][2];
                    height = frameRects[loopIndex][3];
                    
                    //Create the transparent target frame
                    frameImages[loopIndex] = DirectUtils.createImage(width, height, 0x00000000);
                    
                    // The frame starts fully transparent (ARGB 0), so transparent sheet pixels
                    // stay see-through. Drawing the whole sheet at (-srcX, -srcY) onto a
                    // frame-sized image leaves only this frame, because the image bounds crop the
                    // rest.
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(frameImages[loopIndex].getGraphics());
                    
                    //Draw the sheet shifted so the frame lands at 0,0
                    directGraphics.drawImage(sceneryImage, 0 - srcX, 0 - srcY, Graphics.LEFT | Graphics.TOP, 0);
                    
                    //Grow the loading bar by this frame's share
                    LOAD_IMAGE_X = ((loopIndex + 1) * (MAX_X - 4)) / frameCount;
                    // The bar grows by (MAX_X - 4) / 24 per frame and starts at x 2. Example: on a
                    // 128-pixel width it reaches 124 after the last frame.
                    game.titleScreen.repaint();
                }
                
                //Title image, level tiles and HUD icon
                titleLogo     = frameImages[0];
                // Sheet order fixes which image each tile code gets in buildLevelBackImage().
                wallTile      = frameImages[1];
                ladderTile    = frameImages[2];
                blockTile     = frameImages[3];
                floorTile     = frameImages[4];
                acidTile      = frameImages[5];
                spikeTile     = frameImages[6];
                crystalTile   = frameImages[7];
                hudIcon       = frameImages[8];
                brickTile     = frameImages[9];
                
                //Character frames
                deathImages[0]  = frameImages[10];
                playerFrames[0] = frameImages[11];
                playerFrames[1] = frameImages[12];
                playerFrames[2] = frameImages[13];
                playerFrames[3] = frameImages[14];
                playerFrames[4] = frameImages[15];
                playerFrames[5] = frameImages[16];
                deathImages[1]  = frameImages[17];
                runFrames[0]    = frameImages[18];
                runFrames[1]    = frameImages[19];
                runFrames[2]    = frameImages[20];
                runFrames[3]    = frameImages[21];
                runFrames[4]    = frameImages[22];
                runFrames[5]    = frameImages[23];
            } 
            catch(Exception e) 
            {
                ZombieMansion_N.showError(new StringBuffer().append("Failed to load images\n").append(e).toString());
            } 
            finally 
            {
               //Clean up all loose references
               frameRects = null;
               frameImages = null;
               tileImage = null;
               this.spriteGraphics = null;
             
               ASSETS_LOADING = false;
             
               // Runs on this loader thread even if cutting failed, so the title still appears.
               // Any images not yet assigned stay null.
               game.returnToTitle();
            }
        }
    }
    
    /** 
     * Loads the high scores and saves them whenever woken.
     */
    static class HighScoreThread extends Thread
    {
       
        //The run condition
        private boolean running;
        
        //While set the thread waits before saving
        private boolean waiting;
        
        //The parent game instance
        private final ZombieMansion_N game;
        
        public HighScoreThread(ZombieMansion_N game)
        {
            //Set the back-reference
            this.game = game;
            
            // Starts out waiting, so the first save happens only after gameOver() calls
            // setWaiting(false).
            waiting = true;
            running = true;
        }
        
        /**
         * Waits until woken, then saves the high scores.
         */
        public synchronized void run()
        {
            while(running)
            {
                if(waiting) 
                {
                    try 
                    {
                        // run() holds this object's monitor, and wait() releases it so
                        // setWaiting() can enter and notify.
                        this.wait();
                    } 
                    catch (InterruptedException ie)
                    {
                        ZombieMansion_N.showError(new StringBuffer().append("timer interrupted\n").append(ie).toString());
                    }
                }

                //Write the high scores
                this.saveHighScores();
                
                // Saves once per wake-up, then waits again. running is never cleared, so the
                // thread lasts for the whole run.
                waiting = true;
            }
        }
        
        /**
         * Reads the five high scores from the record store, storing the
         * defaults when it is empty.
         */
        private int[] loadHighScores()
        {
            //The default scores
            int[] scores = new int[5];
            scores[0] = 5000;
            scores[1] = 4000;
            scores[2] = 3000;
            scores[3] = 2000;
            scores[4] = 1000;
            
            byte[][] records = new byte[5][6];
            
            try 
            {
                // true creates the store if it does not exist. Record IDs start at 1, so scores 0
                // to 4 are records 1 to 5.
                highScoreStore = RecordStore.openRecordStore("zombie", true);

                // An empty store gets the defaults, written as records 1 to 5 in order.
                if(highScoreStore.getNumRecords() == 0) 
                {
                    //Store the default values 
                    for(loopIndex = 0; loopIndex < 5; loopIndex++)
                    {
                        // Each score is stored as its decimal digits, e.g. 5000 as the four bytes
                        // of "5000".
                        records[loopIndex] = Integer.toString(scores[loopIndex]).getBytes();
                        highScoreStore.addRecord(records[loopIndex], 0, records[loopIndex].length);
                    }
                    
                    highScoreStore.closeRecordStore();
                    return scores;
                }
                
                //Read each score as its decimal digits
                for(loopIndex = 0; loopIndex < 5; loopIndex++)
                {
                    records[loopIndex] = highScoreStore.getRecord(loopIndex + 1);

                    String s = "";
                    for(int j = 0; j < records[loopIndex].length; j++)
                    {
                        s = new StringBuffer().append(s).append((char)records[loopIndex][j]).toString();
                    }
                   
                    // The table keeps record order, which gameOver() maintains from highest to
                    // lowest.
                    scores[loopIndex] = Integer.parseInt(s);
                }
                
                highScoreStore.closeRecordStore();
                return scores;
            }
            catch(RecordStoreException r) 
            {
               ZombieMansion_N.showError(new StringBuffer().append("problem with initialising highscore data\n").append(r).toString());
            }  
            
            // On a record store error the defaults are returned.
            return scores;
        }

        /**
         * Overwrites the stored high scores with the current table.
         */
        private void saveHighScores()
        {   
            byte[][] records = new byte[5][6];

            try 
            {
                highScoreStore = RecordStore.openRecordStore("zombie", true);
            
                //A local counter: this thread runs beside the game loop
                for(int loopIndex = 0; loopIndex < 5; loopIndex++)
                {
                    records[loopIndex] = Integer.toString(highScores[loopIndex]).getBytes();
                    // setRecord() overwrites records 1 to 5, which loadHighScores() creates on the
                    // first run.
                    highScoreStore.setRecord(loopIndex+1, records[loopIndex], 0, records[loopIndex].length);       
                }
                
                highScoreStore.closeRecordStore();
            }
            catch(RecordStoreException r) 
            { 
               ZombieMansion_N.showError(new StringBuffer().append("problem with setting highscore data\n").append(r).toString());
            }
        }

        /**
         * Sets the wait flag and wakes the thread, so clearing it saves
         * the high scores.
         */
        public synchronized void setWaiting(boolean flag)
        {
            this.waiting = flag;
            // Wakes the thread from wait() in run(). Both methods are synchronized on this thread
            // object.
            this.notify();
        }
    }
}
