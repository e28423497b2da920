/*
 * Drives one career run and one challenge run from the main menu, through the map, to a race. In
 * career the map steps through mapStage 1 once a mountain is picked, then 2, the course panel,
 * then 3, the start prompt, before loading state 117 and race state 102. Challenge reaches stage 3
 * after two fires. Between the two runs, the pause menu's quit row leads back to main menu state
 * 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map: mountain, route and checkpoint, the career's course panel, the start prompt, loading. */
public class MapTest {

    @Test
    public void careerAndChallengeMapsStartTheChosenCourse() throws Exception {
        Emulator game = Emulator.start();
        game.state( 1 );
        game.open( 0, 3 );
        game.open( 0, 4 );
        game.tap( Emulator.FIRE );
        // Fire is tapped until GameCore reaches state 5, and the loop has no cap, so a screen that
        // never leads there hangs the test.
        while( game.getInt( "GameCore", "stateId" ) != 5 ) {
            game.tap( Emulator.FIRE );
        }
        game.state( 5 );
        // Two mountains open: left and right move among them.
        game.set( "RaceScene", "unlockedMountain", 1 );
        // With unlockedMountain 1 the mountains are 0 and 1, so the first right goes from 0 to 1
        // and the second wraps back to 0.
        game.mapTap( Emulator.RIGHT );
        assertEquals( 1, game.getInt( "GameScreen", "mountain" ) );
        game.mapTap( Emulator.RIGHT );
        assertEquals( 0, game.getInt( "GameScreen", "mountain" ) );
        game.mapTap( Emulator.FIRE );
        assertEquals( 1, game.getInt( "GameScreen", "mapStage" ) );
        // The ticker under the map: the career's total score, text between black margins.
        int[] pixels = game.paint();
        // The ticker band is the tickerHeight rows just above row 116 of the 128-pixel-wide frame.
        // Masking off the alpha byte leaves only the colour, so any non-black pixel counts as text
        // and must lie in columns 20 to 107.
        int top = 116 - game.getInt( "GameScreen", "tickerHeight" ), text = 0;
        for( int y = top; y < 116; y++ ) {
            for( int x = 0; x < 128; x++ ) {
                if( ( pixels[ y * 128 + x ] & 0xFFFFFF ) != 0 ) {
                    assertTrue( x >= 20 && x < 108 );
                    text++;
                }
            }
        }
        assertTrue( text > 0 );
        game.mapTap( Emulator.RIGHT );
        game.mapTap( Emulator.DOWN );
        // Right and then down leave both route and checkpoint at 1.
        assertEquals( 1, game.getInt( "GameScreen", "route" ) );
        assertEquals( 1, game.getInt( "GameScreen", "checkpoint" ) );
        // The course panel, then the start prompt.
        game.mapTap( Emulator.FIRE );
        assertEquals( 2, game.getInt( "GameScreen", "mapStage" ) );
        game.paint();
        game.mapTap( Emulator.FIRE );
        assertEquals( 3, game.getInt( "GameScreen", "mapStage" ) );
        game.mapTap( Emulator.FIRE );
        game.state( 117 );
        assertEquals( 1, game.getInt( "RaceScene", "currentLevel" ) );
        assertEquals( game.getInt( "Render", "totalCount" ), game.getInt( "Render", "loadedCount" ) );
        game.paint();
        game.mapTap( Emulator.FIRE );
        game.state( 102 );
        // Career runs in gameMode 0, and the challenge run below in gameMode 1.
        assertEquals( 0, game.getInt( "RaceScene", "gameMode" ) );
        assertTrue( game.getInt( "RaceScene", "segmentCount" ) > 1 );
        game.paint();

        // Quit to the main menu, then the challenge map: no course panel.
        game.tap( Emulator.SOFT2 );
        game.state( 106 );
        // Down is tapped until the selection equals quitButtonId, so the test does not depend on
        // the quit row's position.
        while( game.getInt( "Menu", "selectedIndex" ) != game.getInt( "RaceScene", "quitButtonId" ) ) {
            game.tap( Emulator.DOWN );
        }
        game.open( 0, 107 );
        game.tap( Emulator.LEFT );
        game.open( 0, 3 );
        game.open( 0, 4 );
        game.open( 1, 6 );
        game.mapTap( Emulator.FIRE );
        // In challenge, two fires reach mapStage 3 with no stage 2 between them.
        game.mapTap( Emulator.FIRE );
        assertEquals( 3, game.getInt( "GameScreen", "mapStage" ) );
        game.mapTap( Emulator.FIRE );
        game.state( 117 );
        game.open( 0, 102 );
        assertEquals( 1, game.getInt( "RaceScene", "gameMode" ) );
        assertEquals( 0, game.getInt( "RaceScene", "currentLevel" ) );
        game.paint();
    }
}
