import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The finish: the last segment, braking to a stop, the results and where fire goes from them. */
public class FinishTest {

    /**
     * Rides from slice 117 of course 0 into its last segment (slice 120) with up held: the racer
     * brakes to a stop by itself, with down never pressed.
     */
    private void finish( Emulator game, String field, int points ) throws Exception {
        // Positions run 8192 per slice, so slice 117 is 958464.
        game.moveTo( 117 * 8192, 0 );
        game.press( Emulator.UP );
        game.state( 114 );
        // Set once the last segment is reached, so the results show this value.
        game.set( "RaceScene", field, points );
        // Mode 0 ends in results 115, any other mode in 116.
        game.state( game.getInt( "RaceScene", "gameMode" ) == 0 ? 115 : 116 );
        game.release( Emulator.UP );
        game.paint();
    }

    @Test
    public void resultsThenMapRetryOrNextMountain() throws Exception {
        Emulator game = Emulator.start();
        // Challenge: a new best score for the course.
        game.race( false, 0 );
        finish( game, "score", 700 );
        assertEquals( 0, game.getInt( "RaceScene", "previousBest" ) );
        assertEquals( 700, ( (int[][]) game.get( "RaceScene", "challengeBests" ) )[0][0] );
        // Fire on the first row goes back to the map; SOFT2 there returns to the main menu.
        game.open( 0, 6 );
        game.tap( Emulator.SOFT2 );
        game.state( 3 );

        // Career: short of the target, the retry menu; its retry rides the course again.
        game.race( true, 0 );
        finish( game, "distanceRun", 100 );
        assertEquals( 100, ( (int[]) game.get( "RaceScene", "bestDistances" ) )[0] );
        // 100 is short of the target, so fire opens the retry menu, 118.
        game.open( 0, 118 );
        game.paint();
        game.open( 0, 102 );
        assertEquals( 0, game.getInt( "RaceScene", "currentSegment" ) );
        // Past the target: back to the map's routes.
        finish( game, "distanceRun", 1600 );
        game.open( 0, 5 );
        assertEquals( 1, game.getInt( "GameScreen", "mapStage" ) );
        // Both routes past their targets and the item found: the next mountain's dialog.
        ( (int[]) game.get( "RaceScene", "bestDistances" ) )[1] = 2000;
        ( (byte[]) game.get( "RaceScene", "unlockedFlags" ) )[0] = 1;
        game.mapTap( Emulator.LEFT );
        for( int i = 0; i < 3; i++ ) {
            game.mapTap( Emulator.FIRE );
        }
        game.state( 117 );
        game.open( 0, 102 );
        // Fire on the results goes to state 21, which unlocks mountain 1.
        finish( game, "distanceRun", 0 );
        game.open( 0, 21 );
        assertEquals( 1, game.getInt( "RaceScene", "unlockedMountain" ) );
    }
}
