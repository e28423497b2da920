/*
 * Runs the game loop on its own thread and sends update, paint and key input to GameScreen for
 * states below 100 and to RaceScene for the rest. requestState only records nextState; the switch
 * happens at the start of the next updateGame. switching stays raised during the switch, so
 * renderGame draws nothing meanwhile. Pause and resume are flags set by canvas callbacks and
 * applied by the loop once per pass. Each pass turns elapsed time into tickDelta, from 1 to 4
 * ticks, which updateGame adds to the play and state timers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCore implements Runnable {

    /**
     * Below 100 belongs to GameScreen, 100 and up to RaceScene. States 0, 27 and 30 show no pause
     * banner and resume at once.
     */
    public static int stateId;

    public static int nextState;

    public static int previousState;

    public static int stateTicks;

    public static int updateCount;

    public static boolean stateChanged;

    /**
     * Starts true and is raised during each changeState; renderGame draws nothing while it is set.
     */
    public static boolean switching = true;

    public static int frameCounter;

    /**
     * Ticks since the previous pass, held between 1 and 4 by run.
     */
    public static int tickDelta;

    public static long frameTime;

    public static long lastFrameTime;

    public static int frameRate = 30;

    /**
     * Whole milliseconds per tick; 1000 / 30 gives 33.
     */
    public static int frameDelayMs = 1000 / frameRate;

    public static Display display;

    public static boolean autoPause = false;

    public static boolean paused;

    /**
     * 0 hides the pause banner; 1 marks its first frame, and Controls.paint counts up from there.
     */
    public static int blinkPhase;

    public static boolean pauseRequested;

    public static boolean resumeRequested;

    public static boolean displayInitialized;

    public static boolean exitRequested = false;

    /**
     * 390 slots filled by SaveData; each string set owns the range that starts at its
     * stringOffsets entry.
     */
    public static String[] strings = new String[ SaveData.totalStrings ];

    public static String[] resourcePaths = {
        "/lng"
    };

    public static boolean moreGamesEnabled = false;

    public static String moreGamesUrl;

    public static String scoresUrl;

    /**
     * Creating Controls here sets Controls.instance, which initDisplay needs for setCurrent.
     * moreGamesEnabled turns on only when the property exists and is not "false".
     */
    public GameCore() {
        System.gc();
        paused = false;
        pauseRequested = false;
        frameCounter = 0;
        displayInitialized = false;
        System.gc();

        // Load URL from application property
        moreGamesUrl = Amped.midlet.getAppProperty( "URL-GetMoreGames" );
        if( ( moreGamesUrl != null ) && !moreGamesUrl.equals( "false" ) ) {
            moreGamesEnabled = true;
        }

        scoresUrl = Amped.midlet.getAppProperty( "URL-Scores" );
        if( ( scoresUrl != null ) ) {
            scoresUrl.equals( "true" );
        }

        new Controls();
    }

    /**
     * The first call binds the display and shows the canvas; later calls act only as a resume.
     */
    public static void initDisplay() {
        System.gc();

        if( !displayInitialized ) {
            displayInitialized = true;
            display = Display.getDisplay( Amped.midlet );
            Controls.screenColors = display.numColors();
            System.getProperty( "microedition.platform" );
            display.setCurrent( Controls.instance );
            System.gc();
        }
        else {
            resumeGame();
        }
    }

    /**
     * Errors from destroyApp and notifyDestroyed are swallowed.
     */
    private static void exitApp() {

        try {
            Amped.midlet.destroyApp( true );
            Amped.midlet.notifyDestroyed();
            Amped.game = null;
        }
        catch( Exception e ) {
        }

    }

    /**
     * A rate of 0 throws ArithmeticException after frameRate has already been stored, leaving
     * frameDelayMs unchanged.
     */
    public static void setFrameRate( int newRate ) {
        frameRate = newRate;
        frameDelayMs = 1000 / frameRate;
    }

    /**
     * exitRequested is set whether or not platformRequest succeeds, so the loop ends after its
     * current pass and the app exits.
     */
    public static void openUrl( String url ) {

        try {
            Amped.midlet.platformRequest( url );
        }
        catch( Exception e ) {
        }
        exitRequested = true;
    }

    /**
     * Runs until exitRequested is set. State 0 is requested first and is entered by the first
     * updateGame.
     */
    public final void run() {
        System.gc();
        initGame();
        requestState( 0 );

        while( !exitRequested ) {

            // If the game has been paused.
            if( pauseRequested ) {
                paused = true;
                pauseRequested = false;
                blinkPhase = 1;
                
                // No pause overlay in these states.
                if( ( stateId == 0 ) || ( stateId == 27 ) || ( stateId == 30 ) ) {
                    blinkPhase = 0;
                }
            }

            // If the game has been resumed.
            if( resumeRequested ) {
                // Resume is applied after pause, so a pause and a resume that arrive in the same
                // pass leave the game running.
                paused = false;
                resumeRequested = false;
                blinkPhase = 0;
            }

            // While paused, updates and frameCounter stop, but repainting goes on so the pause
            // banner keeps blinking.
            if( !paused ) {

                // Update.
                try {
                    updateGame();
                }
                catch( Exception ex ) {
                    ex.printStackTrace();
                }

                ++frameCounter;
            }

            // Render.
            Controls.instance.repaint();
            Controls.instance.serviceRepaints();

            // Auto-pause on long frames.
            frameTime = System.currentTimeMillis();

            // A pass longer than 1500 ms with autoPause on resets lastFrameTime and pauses the
            // game; resumeGame undoes that only in states 0, 27 and 30. After the reset the delta
            // below comes out 0 and becomes 1.
            if( ( frameTime - lastFrameTime > 1500 ) && autoPause ) {
                lastFrameTime = frameTime;
                tickDelta = 1;
                pauseGame();
                resumeGame();
            }

            // Compute the amount of elapsed game ticks.
            tickDelta = (int) ( ( frameTime - lastFrameTime ) / frameDelayMs );

            // At 33 ms per tick, 100 ms elapsed gives 3 ticks and 200 ms gives 6, which is cut to
            // 4, so one slow pass advances the timers by at most 4 ticks.
            if( tickDelta > 4 ) {
                tickDelta = 4;
            }

            // Give some time for device to do its stuff, then.
            if( tickDelta <= 0 ) {
                // A pass shorter than one tick still counts as 1, and the loop yields until
                // frameDelayMs has passed since lastFrameTime; a 20 ms pass waits about 13 ms
                // more.
                tickDelta = 1;              

                while( System.currentTimeMillis() - lastFrameTime < frameDelayMs ) {
                    Thread.yield();
                }
            }

            try {
                Thread.sleep( 5 );
            }
            catch( InterruptedException e ) {
            }

            // frameTime was read before the wait and the sleep, so that time is counted in the
            // next pass's delta.
            lastFrameTime = frameTime;
        }

        // Exit the application.
        exitApp();
        Amped.game = null;
    }

    /**
     * Starts the timing from now and sets skater, costume and unlock defaults, which
     * SaveData.loadState can later overwrite.
     */
    private static void initGame() {
        Render.init();
        tickDelta = 1;
        lastFrameTime = System.currentTimeMillis();
        setFrameRate( 30 );
        GameScreen.skater = 2;
        GameScreen.costume = 0;
        RaceScene.unlockedTricks = 0;
        RaceScene.unlockedMountain = 0;
    }

    /**
     * Only raises a request; the loop sets paused on its next pass.
     */
    public static void pauseGame() {
        pauseRequested = true;
        Controls.clearKeyState();
    }

    public static void resumeGame() {
        Controls.clearKeyState();
        
        if ( ( stateId == 0 ) || ( stateId == 27 ) || ( stateId == 30 ) ) {
            resumeRequested = true;
        }
    }

    /**
     * If several calls come before the next update, only the last state is kept.
     */
    public static void requestState( int state ) {
        nextState = state;
        stateChanged = true;
    }

    /**
     * Exceptions from entering the new state are swallowed; switching is still lowered and keys
     * are still cleared afterwards.
     */
    private static void changeState( int newState ) {

        try {
            System.gc();
            switching = true;
            previousState = stateId;
            nextState = newState;
            stateId = newState;
            // Both counters restart so the new state counts from its own entry.
            updateCount = 0;
            stateTicks = 0;
            stateChanged = false;
            System.gc();

            if( stateId < 100 ) {
                GameScreen.enterScreen( newState );
            }
            else {
                RaceScene.enterState();
            }
        }
        catch( Exception e ) {
        }

        System.currentTimeMillis();
        switching = false;
        Controls.clearKeyState();
    }

    /**
     * Resetting lastFrameTime after a state change keeps loading time out of the next tickDelta.
     */
    private static void updateGame() {
        // State change.
        if( stateChanged || ( stateId != nextState ) ) {
            // Load the new state.
            changeState( nextState );
            // Reset timers.
            lastFrameTime = System.currentTimeMillis();
        }

        // Update the current state.
        try {
            if( stateId < 100 ) {
                GameScreen.update();
            }
            else {
                RaceScene.updateState();
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        // Consumed ticks.
        GameScreen.playTimeTicks += tickDelta;
        // stateTicks grows by tickDelta, from 1 to 4 per update, while updateCount grows by
        // exactly 1, so the two drift apart after slow passes.
        stateTicks += tickDelta;
        updateCount++;
    }

    /**
     * Called from Controls.paint; draws nothing while drawing is suspended or a state change is
     * under way.
     */
    public static void renderGame( Graphics g ) {
        
        if ( SaveData.suspendDrawing) {
            return;
        }
       
        if ( switching ) {
            return;
        }
            
         // Paint current state.
        if ( stateId < 100 ) {
            GameScreen.paint( g );
        }
        else {
            RaceScene.paint( g );
        }
    }

    /**
     * key is the bit position from Controls.keyPressed, or -1 for an unmapped key. States 0 and 99
     * ignore input; GameScreen reads keyState itself, while RaceScene is given the key.
     */
    public static void onKeyAction( int key ) {

        if ( paused ) {

            // While paused, only key bit 6 resumes the game.
            if ( !resumeRequested ) {
                // clear is false, so bit 6 stays set after resuming until the key is released or
                // the state is cleared.
                if ( Controls.consumeKey( (byte) 6, false ) ) {
                    resumeRequested = true;
                }
            }
        }
        else if ( ( stateId == 0 ) || ( stateId == 99 ) ) { }
        else if ( stateId < 100 ) {
            GameScreen.handleInput();
        }
        else {
            RaceScene.handleKey( key );
        }

    }
}
