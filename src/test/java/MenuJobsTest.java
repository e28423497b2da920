/*
 * Drives each main-menu job in the emulator and checks GameScreen, Menu, Controls, RaceScene and
 * GameCore fields after key taps. The helpers chain the common steps: mainMenu reaches state 3,
 * back taps the right soft key and waits for a state, after reads a GameScreen int after a tap,
 * pages fires through a dialog, and ended waits for the game to shut down. Two tests change shared
 * state in place, the strings array and the emulator's device, and put each back before moving on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The jobs that the menu screens (GameScreen, states below 100) offer, each from the main menu. */
public class MenuJobsTest {

    /** Main menu rows (the JAD sets URL-GetMoreGames, so "more games" is the last). */
    private static final int PLAY = 0, RECORDS = 1, OPTIONS = 2, EXTRAS = 3, HELP = 4, EXIT = 5, MORE = 6;

    /**
     * Starts the game, waits for state 1 and picks row 0 there to reach main menu state 3. Each
     * test except the canvas one begins here.
     */
    private static Emulator mainMenu() throws Exception {
        Emulator game = Emulator.start();
        game.state( 1 );
        game.open( 0, 3 );
        return game;
    }

    /**
     * Taps the right soft key and waits for the given state, so each caller names the screen it
     * expects to return to.
     */
    private static void back( Emulator game, int state ) throws Exception {
        game.tap( Emulator.SOFT2 );
        game.state( state );
    }

    /** Taps a key and returns a GameScreen int after it. */
    private static int after( Emulator game, int key, String name ) throws Exception {
        game.tap( key );
        return game.getInt( "GameScreen", name );
    }

    /** Pages a dialog through with fire: each fire shows the next page, the last one closes it. */
    private static void pages( Emulator game, int count ) throws Exception {
        // For count 6, five fires show dialogPage 1 to 5, and the sixth fire, after the loop,
        // closes the dialog.
        for( int page = 1; page < count; page++ ) {
            assertEquals( page, after( game, Emulator.FIRE, "dialogPage" ) );
            if( page == 1 ) {
                // Once open, its text (drawn 10 pixels up, left of the portrait) is the same without page 0's texts.
                for( int i = 0; i < 100 && ( (Boolean) game.get( "GameScreen", "dialogOpening" ) || game.getInt( "GameScreen", "portraitSlide" ) > 0 ); i++ ) {
                    game.paint();
                }
                int[] shown = game.paint();
                String[] strings = (String[]) game.get( "GameCore", "strings" );
                // strings is the game's own array, changed in place. Page 0's string ids are
                // blanked for one paint and this kept copy is written back afterwards, or later
                // dialogs would draw empty text.
                String[] kept = strings.clone();
                for( short text : ( (short[][][]) game.get( "GameScreen", "dialogTexts" ) )[ game.getInt( "GameScreen", "dialog" ) ][ 0 ] ) {
                    strings[ text ] = "";
                }
                int[] blank = game.paint();
                System.arraycopy( kept, 0, strings, 0, strings.length );
                // The compared box starts 10 pixels above dialogTextY, spans dialogTextWidth plus
                // 4 pixels from column 0 and is dialogTextHeight rows tall. Equal rows mean page
                // 0's lines no longer show once page 1 is up.
                int top = game.getInt( "GameScreen", "dialogTextY" ) - 10, width = 4 + game.getInt( "GameScreen", "dialogTextWidth" );
                for( int y = top; y < top + game.getInt( "GameScreen", "dialogTextHeight" ); y++ ) {
                    assertArrayEquals( Arrays.copyOfRange( shown, y * 128, y * 128 + width ), Arrays.copyOfRange( blank, y * 128, y * 128 + width ) );
                }
            }
        }
        game.tap( Emulator.FIRE );
    }

    private static void ended( Emulator game ) throws Exception {
        // Polls up to 500 times at 20 ms, about 10 seconds, for Amped.game to go null, then checks
        // that the MIDlet is no longer the emulator's current one.
        for( int i = 0; i < 500 && game.get( "Amped", "game" ) != null; i++ ) {
            Thread.sleep( 20 );
        }
        assertNull( game.get( "Amped", "game" ) );
        assertNotSame( game.get( "Amped", "midlet" ), MIDletBridge.getCurrentMIDlet() );
    }

    @Test
    public void backLeavesEveryScreenForItsBackTarget() throws Exception {
        Emulator game = mainMenu();
        // states is indexed by main menu row, PLAY through MORE, and gives the state each row
        // opens. Back from each of them returns to 3.
        int[] states = { 4, 8, 9, 10, 11, 12, 13 };
        for( int row = PLAY; row <= MORE; row++ ) {
            game.open( row, states[row] );
            back( game, 3 );
        }
        game.open( RECORDS, 8 );
        for( int row = 0; row < 4; row++ ) {
            // Records rows 0 to 3 open states 16, 19, 17 and 18, and back returns to records,
            // state 8.
            game.open( row, new int[] { 16, 19, 17, 18 }[row] );
            back( game, 8 );
        }
        back( game, 3 );
        game.open( OPTIONS, 9 );
        game.open( 0, 15 );
        back( game, 9 );
        back( game, 3 );
        game.open( PLAY, 4 );
        // Back from state 20 goes straight to the main menu, not to play's state 4.
        game.open( 0, 20 );
        back( game, 3 );
    }

    @Test
    public void careerOpensThroughItsIntroOnceAndChallengeOpensItsMap() throws Exception {
        Emulator game = mainMenu();
        game.open( PLAY, 4 );
        // Play's row 1 sets challenge mode, gameMode 1, on the way to state 6.
        game.open( 1, 6 );
        assertEquals( 1, game.getInt( "RaceScene", "gameMode" ) );
        back( game, 3 );
        game.open( PLAY, 4 );
        // The first career start shows state 20's six-page dialog before the map, state 5; the
        // second start below goes to 5 directly.
        game.open( 0, 20 );
        pages( game, 6 );
        game.state( 5 );
        back( game, 3 );
        game.open( PLAY, 4 );
        game.open( 0, 5 );
    }

    @Test
    public void statsMenuListsStatsControlsSettingsAndAchievements() throws Exception {
        Emulator game = mainMenu();
        // Two missions a course (in place of the missions file) and a player's results: two
        // missions done, scores 100 and 50, completion 2, upgrades, the second achievement.
        game.set( "RaceScene", "missionData", new int[ 6 ][ 2 ][] );
        boolean[][] done = new boolean[ 6 ][ 2 ];
        done[ 0 ][ 1 ] = done[ 3 ][ 0 ] = true;
        game.set( "RaceScene", "completedMissions", done );
        game.set( "RaceScene", "bestDistances", new int[] { 100, 0, 0, 50, 0, 0 } );
        game.set( "RaceScene", "unlockedTricks", 2 );
        game.set( "RaceScene", "upgradeLevels", new int[] { 0, 1, 2, 0 } );
        ( (boolean[]) game.get( "GameScreen", "achievements" ) )[ 1 ] = true;
        game.set( "GameScreen", "longestCombo", 7 );
        game.set( "GameScreen", "bestComboScore", 3 );
        game.open( RECORDS, 8 );
        // 3725 seconds at 30 ticks a second is 1×3600 + 2×60 + 5, shown as 01:02:05.
        game.set( "GameScreen", "playTimeTicks", 3725 * 30 );
        game.open( 0, 16 );
        // 150 is the sum of bestDistances, 100 + 50, while 2, 7 and 3 are unlockedTricks,
        // longestCombo and bestComboScore.
        assertEquals( Arrays.asList( "01:02:05", "150", "2", "7", "3" ), list( game, "listValues", 5 ) );
        // Down scrolls until the last row is shown, up scrolls back.
        int last = 5 - game.getInt( "GameScreen", "listVisible" );
        for( int scroll = 1; scroll <= last + 1; scroll++ ) {
            assertEquals( Math.min( scroll, last ), after( game, Emulator.DOWN, "listScroll" ) );
        }
        assertEquals( last - 1, after( game, Emulator.UP, "listScroll" ) );
        back( game, 8 );
        // Controls: five rows always, then one more for each completion step, the last at 5.
        game.open( 1, 19 );
        // With completion 2, the first seven rows show other values and rows 7 to 9 all show
        // string 105.
        List<String> values = list( game, "listValues", 10 );
        assertFalse( values.subList( 0, 7 ).contains( game.text( 105 ) ) );
        assertEquals( Arrays.asList( game.text( 105 ), game.text( 105 ), game.text( 105 ) ), values.subList( 7, 10 ) );
        back( game, 8 );
        game.open( 2, 17 );
        assertEquals( Arrays.asList( game.text( 232 ), game.text( 233 ), game.text( 234 ), game.text( 235 ) ), list( game, "listLabels", 4 ) );
        // Each value string is 229 plus that upgrade level, so levels 0, 1, 2, 0 give strings 229,
        // 230, 231, 229.
        assertEquals( Arrays.asList( game.text( 229 ), game.text( 230 ), game.text( 231 ), game.text( 229 ) ), list( game, "listValues", 4 ) );
        back( game, 8 );
        game.open( 3, 18 );
        // Only the second achievement is set, so its row has label 192 and value 193, and the
        // others have label 164 and an empty value.
        assertEquals( Arrays.asList( game.text( 164 ), game.text( 192 ), game.text( 164 ) ), list( game, "listLabels", 3 ) );
        assertEquals( Arrays.asList( "", game.text( 193 ), "" ), list( game, "listValues", 3 ) );
    }

    /**
     * Checks listCount, then returns the first rows entries of the named GameScreen array as a
     * fixed-size list view.
     */
    private static List<String> list( Emulator game, String name, int rows ) throws Exception {
        assertEquals( rows, game.getInt( "GameScreen", "listCount" ) );
        return Arrays.asList( (String[]) game.get( "GameScreen", name ) ).subList( 0, rows );
    }

    @Test
    public void optionsSwitchVibrationAndLeavingSavesTheChoices() throws Exception {
        Emulator game = mainMenu();
        // The emulator's device cannot vibrate, so options has only the language row.
        assertFalse( (Boolean) game.get( "Controls", "vibrateOption" ) );
        game.open( OPTIONS, 9 );
        // With vibrateOption off, the menu has a single row.
        assertEquals( 1, game.getInt( "Menu", "itemCount" ) );
        game.open( 0, 15 );
        game.open( 1, 9 );
        back( game, 3 );
        // On a device that can vibrate the vibration row comes first; switching it on vibrates.
        game.set( "Controls", "vibrateOption", true );
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new Vector<Object>();
        // The proxy records the first argument of each vibrate call and returns the result of the
        // list's add. Every other Device method goes to the real device by reflection.
        DeviceFactory.setDevice( (Device) Proxy.newProxyInstance( Device.class.getClassLoader(), new Class[] { Device.class }, ( p, m, a ) -> {
            if( m.getName().equals( "vibrate" ) ) {
                return vibrations.add( a[ 0 ] );
            }
            return m.invoke( device, a );
        } ) );
        try {
            game.open( OPTIONS, 9 );
            assertEquals( 2, game.getInt( "Menu", "itemCount" ) );
            // Left turns vibration off, right turns it back on and left turns it off again. After
            // the three taps, exactly one vibration, 200, is recorded.
            game.tap( Emulator.LEFT );
            assertFalse( (Boolean) game.get( "Controls", "vibrateAllowed" ) );
            game.tap( Emulator.RIGHT );
            assertTrue( (Boolean) game.get( "Controls", "vibrateAllowed" ) );
            game.tap( Emulator.LEFT );
            assertEquals( Arrays.asList( (Object) 200 ), vibrations );
        }
        finally {
            // Restores the real device even when an assertion fails, so later tests do not meet
            // the proxy.
            DeviceFactory.setDevice( device );
        }
        back( game, 3 );
        // AMP_S holds the choices made: vibration off, French.
        game.set( "Controls", "vibrateAllowed", true );
        game.set( "GameScreen", "language", 0 );
        assertTrue( (Boolean) game.call( "SaveData", "loadState", 2 ) );
        assertFalse( (Boolean) game.get( "Controls", "vibrateAllowed" ) );
        assertEquals( 1, game.getInt( "GameScreen", "language" ) );
    }

    @Test
    public void extrasPageAndTheCheatSkipsMountainsInCareer() throws Exception {
        Emulator game = mainMenu();
        game.open( EXTRAS, 10 );
        // There are sixteen pages: fire turns to page 1, right goes forward and left goes back.
        assertEquals( 16, ( (short[][]) game.get( "GameScreen", "extrasPages" ) ).length );
        assertEquals( 1, after( game, Emulator.FIRE, "extrasPage" ) );
        assertEquals( 2, after( game, Emulator.RIGHT, "extrasPage" ) );
        assertEquals( 1, after( game, Emulator.LEFT, "extrasPage" ) );
        // Up, down, left, right three times over, 12 taps in all, turns the cheat on, which sets
        // unlockedTricks to 5.
        for( int i = 0; i < 12; i++ ) {
            game.tap( new int[] { Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT }[ i % 4 ] );
        }
        assertTrue( (Boolean) game.get( "GameScreen", "cheatActive" ) );
        assertEquals( 5, game.getInt( "RaceScene", "unlockedTricks" ) );
        back( game, 3 );
        game.open( PLAY, 4 );
        game.open( 0, 20 );
        pages( game, 6 );
        // In career, # unlocks the next mountain and tells of it; past the last, the ending.
        for( int mountain = 1; mountain <= 2; mountain++ ) {
            game.state( 5 );
            game.tap( Emulator.POUND );
            game.state( 21 );
            assertEquals( mountain, game.getInt( "RaceScene", "unlockedMountain" ) );
            pages( game, 4 );
        }
        game.state( 5 );
        game.tap( Emulator.POUND );
        game.state( 22 );
        assertEquals( 2, game.getInt( "RaceScene", "unlockedMountain" ) );
        pages( game, 6 );
        game.state( 3 );
    }

    @Test
    public void helpPagesForwardAndBack() throws Exception {
        Emulator game = mainMenu();
        game.open( HELP, 11 );
        assertEquals( 14, ( (short[][]) game.get( "GameScreen", "helpPages" ) ).length );
        assertEquals( 1, after( game, Emulator.FIRE, "helpPage" ) );
        assertEquals( 0, after( game, Emulator.LEFT, "helpPage" ) );
        for( int page = 1; page < 14; page++ ) {
            assertEquals( page, after( game, Emulator.RIGHT, "helpPage" ) );
        }
        // Right stops at the last page, 13, where the left soft key icon is 0.
        assertEquals( 13, after( game, Emulator.RIGHT, "helpPage" ) );
        assertEquals( 0, game.getInt( "Controls", "leftSoftKeyIcon" ) );
    }

    @Test
    public void exitNoReturnsAndYesEndsTheGame() throws Exception {
        Emulator game = mainMenu();
        game.open( EXIT, 12 );
        game.open( 0, 3 );
        game.open( EXIT, 12 );
        // Right then fire picks the answer that ends the game, while row 0 above returned to the
        // main menu.
        game.tap( Emulator.RIGHT );
        game.tap( Emulator.FIRE );
        ended( game );
    }

    @Test
    public void moreGamesNoReturnsAndYesOpensTheUrlAndEndsTheGame() throws Exception {
        final List<String> messages = new Vector<String>();
        // Collects the text of every emulator message, where the URL request is expected to show
        // up. The sleep below leaves time for it after the game ends.
        Message.addListener( ( level, title, text, error ) -> messages.add( text ) );
        Emulator game = mainMenu();
        game.open( MORE, 13 );
        game.open( 0, 3 );
        game.open( MORE, 13 );
        game.tap( Emulator.LEFT );
        game.tap( Emulator.FIRE );
        ended( game );
        Thread.sleep( 200 );
        assertTrue( messages.toString(), messages.toString().contains( (String) game.get( "GameCore", "moreGamesUrl" ) ) );
    }

    /** Waits until GameCore.paused has a value, and says whether it did. */
    private static boolean paused( Emulator game, boolean value ) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 seconds.
        for( int i = 0; i < 250 && !game.get( "GameCore", "paused" ).equals( value ); i++ ) {
            Thread.sleep( 20 );
        }
        return game.get( "GameCore", "paused" ).equals( value );
    }

    @Test
    public void hidingTheCanvasPausesUnderTheOverlayAndBackResumes() throws Exception {
        Emulator game = Emulator.start();
        Display display = (Display) game.get( "GameCore", "display" );
        Displayable canvas = (Displayable) game.get( "Controls", "instance" );
        // On the splash the game pauses with no overlay, and showing it again resumes it.
        display.setCurrent( new Form( "" ) );
        assertTrue( paused( game, true ) );
        // While the Form hides the canvas at this point, blinkPhase stays 0.
        assertEquals( 0, game.getInt( "GameCore", "blinkPhase" ) );
        display.setCurrent( canvas );
        assertTrue( paused( game, false ) );
        game.state( 1 );
        game.open( 0, 3 );
        // Elsewhere the canvas paints the overlay, shown again it stays paused until back.
        display.setCurrent( new Form( "" ) );
        display.setCurrent( canvas );
        // After 300 ms the game is still paused and blinkPhase has passed 2, and the right soft
        // key then resumes on state 3.
        assertTrue( paused( game, true ) );
        Thread.sleep( 300 );
        assertTrue( paused( game, true ) );
        assertTrue( game.getInt( "GameCore", "blinkPhase" ) > 2 );
        game.tap( Emulator.SOFT2 );
        assertTrue( paused( game, false ) );
        assertEquals( 3, game.getInt( "GameCore", "stateId" ) );
    }
}
