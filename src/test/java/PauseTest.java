import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The pause menu: resume, the controls list, vibration, leaving a mission, quitting. */
public class PauseTest {

    private Emulator game;

    /** Pauses the race and picks a row of the pause menu, given by its RaceScene id field. */
    private void pick( String row ) throws Exception {
        // The pause menu is opened only if it is not already shown, so picks can follow one
        // another.
        if( game.getInt( "GameCore", "stateId" ) != 106 ) {
            game.tap( Emulator.SOFT2 );
            game.state( 106 );
        }
        // Rows are found by their RaceScene id, since the vibration row shifts the others.
        while( game.getInt( "Menu", "selectedIndex" ) != game.getInt( "RaceScene", row ) ) {
            game.tap( Emulator.DOWN );
        }
        game.tap( Emulator.FIRE );
    }

    @Test
    public void resumeControlsVibrationLeaveMissionQuit() throws Exception {
        game = Emulator.start();
        game.race( true, 0 );
        // A device that can vibrate (the headless one cannot) gets the vibration row.
        game.set( "Controls", "vibrateOption", true );
        game.tap( Emulator.SOFT2 );
        game.state( 106 );
        game.paint();
        pick( "resumeButtonId" );
        game.state( 102 );
        pick( "controlsButtonId" );
        game.state( 113 );
        game.paint();
        game.tap( Emulator.SOFT2 );
        game.state( 106 );
        while( game.getInt( "Menu", "selectedIndex" ) != game.getInt( "RaceScene", "vibrationButtonId" ) ) {
            game.tap( Emulator.DOWN );
        }
        // Right on the vibration row leaves vibration not allowed.
        game.tap( Emulator.RIGHT );
        assertFalse( (Boolean) game.get( "Controls", "vibrateAllowed" ) );
        game.tap( Emulator.SOFT2 );
        game.state( 102 );

        // During mission 0 (course 0, slice 14), past its marker: leave the mission.
        game.moveTo( 12 * 8192, 0 );
        game.state( 103 );
        game.open( 0, 102 );
        // Positions count from totalTrackLength: this rides to slice 19, past mission 0's marker.
        int end = game.getInt( "RaceScene", "totalTrackLength" ) + 19 * 8192;
        for( int i = 0; i < 90 && game.getInt( "RaceScene", "currentPos" ) < end; i++ ) {
            game.ticks( 1 );
        }
        // Leave mission is only picked while a mission is active.
        pick( "leaveMissionButtonId" );
        game.state( 111 );
        game.paint();
        // Left confirms leaving: back in the race with no active mission.
        game.tap( Emulator.LEFT );
        game.open( 0, 102 );
        assertEquals( -1, game.getInt( "RaceScene", "activeMission" ) );

        pick( "quitButtonId" );
        game.state( 107 );
        // Left confirms quitting, which goes to the main menu (3).
        game.tap( Emulator.LEFT );
        game.open( 0, 3 );
    }
}
