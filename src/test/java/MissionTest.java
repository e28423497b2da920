import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career missions: the marker's briefing, the timer and target, failure, completion and reward. */
public class MissionTest {

    @Test
    public void briefingTimerFailureCompletionAndReward() throws Exception {
        Emulator game = Emulator.start();
        game.race( true, 0 );
        // Course 0, mission 0 at slice 14: score 400 points in 12 seconds, for a new trick.
        game.moveTo( 12 * 8192, 0 );
        game.state( 103 );
        assertEquals( 0, game.getInt( "RaceScene", "briefingMission" ) );
        game.paint();
        game.open( 0, 102 );
        assertEquals( 0, game.getInt( "RaceScene", "activeMission" ) );
        assertEquals( 400, game.getInt( "RaceScene", "targetValue" ) );
        int timer = game.getInt( "RaceScene", "missionTimer" );
        // The timer counts down with the updates.
        game.ticks( 3 );
        assertTrue( game.getInt( "RaceScene", "missionTimer" ) < timer );
        game.paint();
        // Time up without the points (past the marker): mission failed; "no" rides on without it.
        int end = game.getInt( "RaceScene", "totalTrackLength" ) + 19 * 8192;
        for( int i = 0; i < 90 && game.getInt( "RaceScene", "currentPos" ) < end; i++ ) {
            game.ticks( 1 );
        }
        // With 2 left the timer runs out at once, so the failure screen (104) comes up.
        game.set( "RaceScene", "missionTimer", 2 );
        game.state( 104 );
        game.paint();
        // Right picks "no".
        game.tap( Emulator.RIGHT );
        game.open( 0, 102 );
        assertEquals( -1, game.getInt( "RaceScene", "activeMission" ) );

        // Mission 1 at slice 62: reach its finish (slice 88) in 11 seconds, for an upgrade.
        game.moveTo( 60 * 8192, 0 );
        game.state( 103 );
        game.open( 0, 102 );
        assertEquals( 3, game.getInt( "RaceScene", "missionType" ) );
        // Only the finish state (105) is waited for; the racer is not driven there.
        game.state( 105 );
        game.paint();
        game.open( 0, 112 );
        // The reward is an upgrade: the first upgrade level goes from 0 to 1.
        assertEquals( 1, ( (int[]) game.get( "RaceScene", "upgradeLevels" ) )[0] );
        game.paint();
        game.open( 0, 102 );
        assertTrue( ( (boolean[][]) game.get( "RaceScene", "completedMissions" ) )[0][1] );
        // At a finished mission's marker the hint shows; the left soft key opens its briefing.
        game.moveTo( 61 * 8192, 0 );
        // The hint shows within 30 updates, while the race state stays 102.
        for( int i = 0; i < 30 && !(Boolean) game.get( "RaceScene", "showHint" ); i++ ) {
            game.ticks( 1 );
        }
        assertEquals( 102, game.getInt( "GameCore", "stateId" ) );
        game.paint();
        game.tap( Emulator.SOFT1 );
        game.state( 103 );
        assertEquals( 1, game.getInt( "RaceScene", "briefingMission" ) );
    }
}
