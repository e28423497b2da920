import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Manuals, rails (balance, the 2-1-3 combo, falling off) and landing on a block. */
public class RailTest {

    private Emulator game;

    /**
     * The racer's fields read here are all ints.
     */
    private int racer( String name ) throws Exception {
        return (Integer) game.racer( name );
    }

    private String message() throws Exception {
        return ( (String[]) game.get( "RaceScene", "messageLines" ) )[1];
    }

    /** Rides in the given state for up to n updates, keeping the balance with left and right. */
    private void balance( int state, int n ) throws Exception {
        for( int i = 0; i < n && racer( "state" ) == state; i++ ) {
            // Holds the key against the current tilt: left when the angular velocity is positive.
            game.hold( racer( "angularVelocity" ) > 0 ? Emulator.LEFT : Emulator.RIGHT, 1 );
        }
    }

    @Test
    public void manualRailComboFallAndBlock() throws Exception {
        game = Emulator.start();
        game.race( false, 0 );
        // Up starts a manual; with no balancing the racer falls.
        game.moveTo( 2 * 8192, 170 );
        game.hold( Emulator.UP, 1 );
        assertEquals( 10, racer( "state" ) );
        // Trick texts start at string 52: 21 for the manual, 22 for the grind, 23 for the board
        // slide.
        assertEquals( game.text( 52 + 21 ), message() );
        for( int i = 0; i < 60 && racer( "state" ) == 10; i++ ) {
            game.ticks( 1 );
        }
        // Without balancing, the manual ends in the fall state (5).
        assertEquals( 5, racer( "state" ) );

        // Course 0 has a rail at x -110 from slice 44 to 54: a jump beside it lands on it.
        game.set( "RaceScene", "unlockedTricks", 5 );
        // The racer starts 30 units right of the rail at x -110.
        game.moveTo( 45 * 8192, -80 );
        game.hold( Emulator.FIRE, 1 );
        for( int i = 0; i < 20 && racer( "state" ) != 7; i++ ) {
            game.ticks( 1 );
        }
        assertEquals( 7, racer( "state" ) );
        assertEquals( 0, racer( "attachedType" ) );
        assertEquals( game.text( 52 + 22 ), message() );
        int tilt = racer( "angularVelocity" );
        // Two updates against the tilt must bring the angular velocity toward zero.
        game.hold( tilt > 0 ? Emulator.LEFT : Emulator.RIGHT, 2 );
        assertTrue( tilt > 0 ? racer( "angularVelocity" ) < tilt : racer( "angularVelocity" ) > tilt );
        // Left, down, right: the board slide, then back to the grind.
        game.hold( Emulator.LEFT, 1 );
        game.hold( Emulator.DOWN, 1 );
        game.hold( Emulator.RIGHT, 1 );
        assertEquals( 8, racer( "state" ) );
        // "+ " marks a trick that follows another one in the combo.
        assertEquals( "+ " + game.text( 52 + 23 ), message() );
        // This keeps balancing for up to 30 updates, until the slide ends.
        balance( 8, 30 );
        assertEquals( 7, racer( "state" ) );
        assertEquals( "+ " + game.text( 52 + 22 ), message() );
        // Left alone, the racer loses the balance and falls off.
        for( int i = 0; i < 40 && racer( "state" ) == 7; i++ ) {
            game.ticks( 1 );
        }
        // Falling off leaves the racer in the air (1) and attached to nothing (-1).
        assertEquals( 1, racer( "state" ) );
        assertEquals( -1, racer( "attachedType" ) );

        // A block 100 wide at x -150 from slice 82 to 88, under the racer from slice 83 on.
        game.moveTo( 78 * 8192, -150 );
        // Distance counts from totalTrackLength, like currentPos, so this is slice 83 of the
        // course.
        int start = game.getInt( "RaceScene", "totalTrackLength" ) + 83 * 8192;
        // The racer stops 10000 units (about 1.2 slices) short, then jumps to land on the block.
        for( int i = 0; i < 60 && racer( "distance" ) < start - 10000; i++ ) {
            game.ticks( 1 );
        }
        game.hold( Emulator.FIRE, 1 );
        for( int i = 0; i < 20 && racer( "attachedType" ) != 1; i++ ) {
            game.ticks( 1 );
        }
        // Type 1 is the block, where type 0 was the rail; the racer is riding again (0).
        assertEquals( 1, racer( "attachedType" ) );
        assertEquals( 0, racer( "state" ) );
    }
}
