import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, with the soft keys of the
 * game's device descriptor, and reads the game's statics through the MIDlet's class loader.
 */
public final class Emulator {

    /** Key codes as the emulator's device sends them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -21, SOFT2 = -22, POUND = 35;

    private final ClassLoader loader;

    private static Emulator last;

    private Emulator( ClassLoader loader ) {
        this.loader = loader;
    }

    /** Starts the game with no saved records and waits until its loop is running. */
    public static Emulator start() throws Exception {
        // A game left running by an earlier test would, on ending, destroy the new one.
        if( last != null && last.get( "Amped", "game" ) != null ) {
            last.stop();
        }
        // A new temporary home per start gives empty record stores; restart keeps it, so records
        // carry over.
        Field home = Config.class.getDeclaredField( "meHome" );
        home.setAccessible( true );
        home.set( null, Files.createTempDirectory( "amped" ).toFile() );
        return launch();
    }

    /** Stops the game as the host does, then starts it again on the same record stores. */
    public Emulator restart() throws Exception {
        stop();
        return launch();
    }

    /** Destroys the MIDlet as the host does and waits until its loop has ended. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp( true );
        long end = System.currentTimeMillis() + 10000;
        while( get( "Amped", "game" ) != null && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
        }
    }

    private static Emulator launch() throws Exception {
        // The wait below ends only once a MIDlet other than the one running before is current.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        List<String> args = new ArrayList<String>( Arrays.asList( "--device", "org/microemu/device/default/amped.xml", "--rms", "file" ) );
        args.addAll( Arrays.asList( "Amped", "--propertiesjad", "target/Amped.jad" ) );
        Headless.main( args.toArray( new String[0] ) );
        long end = System.currentTimeMillis() + 10000;
        while( ( MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous ) && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
        }
        Emulator emulator = new Emulator( MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() );
        // frameCounter at 2 or more means the loop has run updates.
        emulator.waitFor( "GameCore", "frameCounter", 2 );
        return last = emulator;
    }

    private Field field( String cls, String name ) throws Exception {
        // Looked up in the MIDlet's loader, so the statics read and written are the running
        // game's.
        Field f = Class.forName( cls, true, loader ).getDeclaredField( name );
        f.setAccessible( true );
        return f;
    }

    public Object get( String cls, String name ) throws Exception {
        return field( cls, name ).get( null );
    }

    public int getInt( String cls, String name ) throws Exception {
        return ( (Number) get( cls, name ) ).intValue();
    }

    public void set( String cls, String name, Object value ) throws Exception {
        field( cls, name ).set( null, value );
    }

    /**
     * Calls a static method through a method handle: after some calls Method.invoke would define
     * an accessor class in the MIDlet's class loader, which cannot load it.
     */
    public Object call( String cls, String name, Object... args ) throws Exception {
        for( Method m : Class.forName( cls, true, loader ).getDeclaredMethods() ) {
            // Matched by name and argument count only; among overloads of the same count the first
            // one found is called.
            if( m.getName().equals( name ) && m.getParameterTypes().length == args.length ) {
                m.setAccessible( true );
                try {
                    // invokeWithArguments unboxes as needed, e.g. an Integer argument to an int
                    // parameter.
                    return MethodHandles.lookup().unreflect( m ).invokeWithArguments( args );
                }
                catch( Throwable t ) {
                    // Errors and other non-Exception throwables reach the caller wrapped in
                    // RuntimeException.
                    throw t instanceof Exception ? (Exception) t : new RuntimeException( t );
                }
            }
        }
        throw new NoSuchMethodException( cls + "." + name );
    }

    public String text( int index ) throws Exception {
        return ( (String[]) get( "GameCore", "strings" ) )[index];
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public void press( int keyCode ) {
        display().keyPressed( keyCode );
    }

    public void release( int keyCode ) {
        display().keyReleased( keyCode );
    }

    /** Moves down to a row of the current menu, confirms it and waits for the screen it opens. */
    public void open( int row, int state ) throws Exception {
        for( int i = 0; i < row; i++ ) {
            tap( DOWN );
        }
        tap( FIRE );
        state( state );
    }

    /** Presses a key, holds it until the game has run a few updates, and releases it. */
    public void tap( int keyCode ) throws Exception {
        press( keyCode );
        // Held for 3 updates so the game sees the press, then 2 more so it sees the release.
        ticks( 3 );
        release( keyCode );
        ticks( 2 );
    }

    /** Waits until the game loop has run n more updates. */
    public void ticks( int n ) throws Exception {
        int start = getInt( "GameCore", "frameCounter" );
        // The timeout grows with n: 5 seconds plus 100 ms per update.
        long end = System.currentTimeMillis() + 5000 + n * 100L;
        while( getInt( "GameCore", "frameCounter" ) < start + n && System.currentTimeMillis() < end ) {
            Thread.sleep( 5 );
        }
    }

    /** Waits until a static int field reaches a value, and says whether it did. */
    public boolean waitFor( String cls, String name, int value ) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while( System.currentTimeMillis() < end ) {
            // frameCounter only counts up, so reaching or passing the value counts; other fields
            // must equal it.
            if( getInt( cls, name ) == value || ( name.equals( "frameCounter" ) && getInt( cls, name ) >= value ) ) {
                return true;
            }
            Thread.sleep( 10 );
        }
        return false;
    }

    /** Waits for the game to reach a state and to take keys there. */
    public void state( int state ) throws Exception {
        if( !waitFor( "GameCore", "stateId", state ) ) {
            throw new AssertionError( "state " + state + " not reached, at " + getInt( "GameCore", "stateId" ) );
        }
        ticks( 3 );
        // Menu screens take keys once their background is drawn.
        while( state < 100 && getInt( "GameScreen", "screenTicks" ) <= getInt( "GameScreen", "introSteps" ) ) {
            ticks( 1 );
        }
    }

    /** Holds a key down for n updates, then lets it go. */
    public void hold( int keyCode, int n ) throws Exception {
        press( keyCode );
        ticks( n );
        release( keyCode );
    }

    /**
     * true holds the game loop still (no update, no paint) so that a test can set up a situation
     * or paint as the loop's own thread would; false lets it run on.
     */
    public void still( boolean still ) throws Exception {
        set( "GameCore", "switching", still );
        set( "GameCore", "paused", still );
        if( still ) {
            // Gives an update or paint already under way time to end before the test touches
            // state.
            Thread.sleep( 100 );
        }
    }

    /** Paints the current state on an offscreen image and returns its pixels; a fault reaches the caller, not Controls.paint. */
    public int[] paint() throws Exception {
        still( true );
        try {
            // Painted at 128 by 136 pixels.
            Image image = Image.createImage( 128, 136 );
            Graphics g = image.getGraphics();
            // Render.paint first, so sprites go on this image rather than the last screen
            // graphics.
            call( "Render", "paint", g );
            // From state 100 on RaceScene paints, below it GameScreen.
            call( getInt( "GameCore", "stateId" ) < 100 ? "GameScreen" : "RaceScene", "paint", g );
            int[] pixels = new int[ 128 * 136 ];
            image.getRGB( pixels, 0, 128, 0, 0, 128, 136 );
            return pixels;
        }
        finally {
            // The loop runs on again even when painting throws.
            still( false );
        }
    }

    /** A field of the player's racer, RaceScene.racers[0]. */
    public Object racer( String name ) throws Exception {
        Object racer = ( (Object[]) get( "RaceScene", "racers" ) )[0];
        Field f = racer.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( racer );
    }

    public void setRacer( String name, Object value ) throws Exception {
        Object racer = ( (Object[]) get( "RaceScene", "racers" ) )[0];
        Field f = racer.getClass().getDeclaredField( name );
        f.setAccessible( true );
        f.set( racer, value );
    }

    /**
     * From the start or the main menu to a race on the first mountain: language, main menu, Play,
     * then the career (through its intro dialog) or the challenge map, the route, the start
     * prompt and loading.
     */
    public void race( boolean career, int route ) throws Exception {
        // The splash (0) goes through screen 99 to the language menu (1) or the main menu (3).
        while( getInt( "GameCore", "stateId" ) == 0 || getInt( "GameCore", "stateId" ) == 99 ) {
            ticks( 1 );
        }
        if( getInt( "GameCore", "stateId" ) == 1 ) {
            state( 1 );
            tap( FIRE );
        }
        state( 3 );
        tap( FIRE );
        state( 4 );
        if( !career ) {
            tap( DOWN );
        }
        tap( FIRE );
        // Fire again, up to 20 times, to page through the career intro dialog until the map is
        // shown.
        for( int i = 0; i < 20 && getInt( "GameCore", "stateId" ) != ( career ? 5 : 6 ); i++ ) {
            tap( FIRE );
        }
        state( career ? 5 : 6 );
        // A key the map missed is tapped again.
        for( int i = 0; i < 5 && getInt( "GameScreen", "mapStage" ) == 0; i++ ) {
            mapTap( FIRE );
        }
        for( int i = 0; i < 5 && getInt( "GameScreen", "route" ) != route; i++ ) {
            mapTap( RIGHT );
        }
        for( int i = 0; i < 8 && getInt( "GameCore", "stateId" ) != 117; i++ ) {
            mapTap( FIRE );
        }
        state( 117 );
        tap( FIRE );
        state( 102 );
    }

    /**
     * Taps a key on the map once its slide is over (the map ignores keys while it slides). Paint moves the title
     * and the panel and sets animating, and may lag the updates: a slide not yet painted is waited for too.
     */
    public void mapTap( int keyCode ) throws Exception {
        int stage;
        // stage is set in the title test and reused by the panel test, which runs only after it.
        for( int i = 0; i < 100 && ( (Boolean) get( "GameScreen", "animating" )
                || getInt( "GameScreen", "titleY" ) != ( (short[]) get( "GameScreen", "stageTitleY" ) )[stage = getInt( "GameScreen", "mapStage" )]
                || ( stage > 0 && getInt( "GameScreen", "panelX" ) != getInt( "GameScreen", "panelTargetX" ) ) ); i++ ) {
            ticks( 1 );
        }
        tap( keyCode );
    }

    /** Puts the racer at a track position (RaceScene.resetRace, as a retry does) and x across it. */
    public void moveTo( int position, int x ) throws Exception {
        still( true );
        try {
            // false is passed as a retry passes it.
            call( "RaceScene", "resetRace", position, false );
            setRacer( "posX", x );
            setRacer( "prevX", x );
        }
        finally {
            still( false );
        }
    }
}
