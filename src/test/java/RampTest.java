import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ramps throw the racer in the air; obstacles crash it. */
public class RampTest {

    @Test
    public void rampLaunchesAndObstacleCrashes() throws Exception {
        Emulator game = Emulator.start();
        game.race( false, 0 );
        // Course 0: a ramp mid-track at slice 8, higher than a jump from the snow (28) takes the
        // racer.
        for( int i = 0; i < 90 && !(Boolean) game.racer( "airborne" ); i++ ) {
            game.ticks( 1 );
        }
        assertEquals( 1, game.racer( "state" ) );
        int height = 0;
        for( int i = 0; i < 60 && (Boolean) game.racer( "airborne" ); i++ ) {
            height = Math.max( height, (Integer) game.racer( "groundY" ) - (Integer) game.racer( "altitude" ) );
            game.ticks( 1 );
        }
        assertTrue( height > 40 );
        // A rock at slice 11, x 30% of the width.
        game.moveTo( 9 * 8192, -128 );
        for( int i = 0; i < 60 && (Integer) game.racer( "state" ) == 0; i++ ) {
            game.ticks( 1 );
        }
        assertEquals( 5, game.racer( "state" ) );
        assertTrue( game.getInt( "RaceScene", "currentPos" ) - game.getInt( "RaceScene", "totalTrackLength" ) < 12 * 8192 );
    }
}
