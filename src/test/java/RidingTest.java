import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Riding: speed, steering, braking, the track edges and the push of curves. */
public class RidingTest {

    private int racer( Emulator game, String name ) throws Exception {
        return (Integer) game.racer( name );
    }

    @Test
    public void accelerateSteerBrakeBounceAndCurves() throws Exception {
        Emulator game = Emulator.start();
        game.race( false, 0 );
        int speed = racer( game, "forwardSpeed" );
        // Forward speed grows over five updates with no key held.
        game.ticks( 5 );
        assertTrue( racer( game, "forwardSpeed" ) > speed );
        game.hold( Emulator.LEFT, 4 );
        assertTrue( racer( game, "lateralSpeed" ) < 0 );
        assertTrue( racer( game, "posX" ) < 0 );
        game.hold( Emulator.RIGHT, 8 );
        assertTrue( racer( game, "lateralSpeed" ) > 0 );
        speed = racer( game, "forwardSpeed" );
        // Unlike hold, press keeps the key down across the ticks that follow.
        game.press( Emulator.DOWN );
        game.ticks( 4 );
        assertTrue( (Boolean) game.racer( "braking" ) );
        assertTrue( racer( game, "forwardSpeed" ) < speed );
        game.release( Emulator.DOWN );

        // Steered into the right edge, the racer bounces back at half speed.
        game.press( Emulator.RIGHT );
        // This steers right for up to 60 updates, until posX reaches 200.
        for( int i = 0; i < 60 && racer( game, "posX" ) < 200; i++ ) {
            game.ticks( 1 );
        }
        game.release( Emulator.RIGHT );
        game.ticks( 8 );
        // The edge keeps the racer within 210, and the bounce turns its lateral speed negative.
        assertTrue( racer( game, "posX" ) <= 210 );
        assertTrue( racer( game, "lateralSpeed" ) < 0 );

        // A right bend (segment 1 of course 0) pushes the racer to the left.
        game.moveTo( 14 * 8192, 0 );
        // Slice 14 lies in segment 1, the right bend.
        assertEquals( 1, game.getInt( "RaceScene", "currentSegment" ) );
        game.ticks( 20 );
        // With no key held the lateral speed is 0, so the move to the left comes from the bend,
        // not from steering.
        assertEquals( 0, racer( game, "lateralSpeed" ) );
        assertTrue( racer( game, "posX" ) < 0 );
    }
}
