import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jumps and tricks: crouch and jump, spins, flips and grabs, their messages, points and multiplier. */
public class TrickTest {

    private Emulator game;

    private int racer( String name ) throws Exception {
        return (Integer) game.racer( name );
    }

    private String message() throws Exception {
        return ( (String[]) game.get( "RaceScene", "messageLines" ) )[1];
    }

    /** Crouches with fire and jumps on its release, then does air(). */
    private void jump( int key, int grabTicks ) throws Exception {
        game.moveTo( 2 * 8192, 170 );
        game.hold( Emulator.FIRE, 1 );
        // One tick of fire has the racer in state 11 before it takes off.
        assertEquals( 11, racer( "state" ) );
        game.ticks( 1 );
        air( key, grabTicks );
    }

    /** In the air, holds a key (and fire for a grab) until the racer is down. */
    private void air( int key, int grabTicks ) throws Exception {
        assertTrue( (Boolean) game.racer( "airborne" ) );
        game.press( key );
        if( grabTicks > 0 ) {
            game.hold( Emulator.FIRE, grabTicks );
        }
        // Stops on landing, on a crash (state 5) or after 30 ticks, whichever comes first.
        for( int i = 0; i < 30 && (Boolean) game.racer( "airborne" ) && racer( "state" ) != 5; i++ ) {
            game.ticks( 1 );
        }
        game.release( key );
    }

    @Test
    public void spinsFlipsAndGrabs() throws Exception {
        game = Emulator.start();
        game.race( false, 0 );
        // A spin (left: messages 10-14) landed, a manual, a jump from it and another spin: one combo,
        // whose multiplier grows with each trick.
        jump( Emulator.LEFT, 0 );
        assertEquals( 0, racer( "state" ) );
        // Trick messages are text 52 plus the trick number.
        assertEquals( game.text( 52 + 10 ), message() );
        assertEquals( 100, game.getInt( "RaceScene", "pointsGained" ) );
        game.hold( Emulator.UP, 1 );
        assertEquals( 10, racer( "state" ) );
        game.hold( Emulator.FIRE, 1 );
        air( Emulator.LEFT, 0 );
        assertEquals( "+ " + game.text( 52 + 10 ), message() );
        assertEquals( 15, game.getInt( "RaceScene", "multiplier" ) );
        int points = game.getInt( "RaceScene", "pointsGained" );
        game.ticks( 20 );
        // A multiplier of 15 means 1.5 times, so 200 points bank as 300 once the 20 ticks have
        // ended the combo.
        assertEquals( points * 15 / 10, game.getInt( "RaceScene", "score" ) );
        // A flip needs more air than a jump from the snow gives: landing early crashes.
        jump( Emulator.UP, 0 );
        assertEquals( 5, racer( "state" ) );
        // Fire in the air grabs: the default grab (4), then with completion 1 the grab of right (0).
        jump( Emulator.RIGHT, 2 );
        assertEquals( game.text( 52 + 4 ), message() );
        // With completion 1, the grab on right changes from the default 4 to trick 0.
        game.set( "RaceScene", "unlockedTricks", 1 );
        jump( Emulator.RIGHT, 2 );
        assertEquals( game.text( 52 ), message() );
        assertEquals( 0, racer( "state" ) );
    }
}
