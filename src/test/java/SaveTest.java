import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved progress: what the game writes to its record stores comes back after a restart. */
public class SaveTest {

    private Emulator game;

    /**
     * Set by raceToResultsAndRestart before the restart and checked against the restarted game's
     * clock.
     */
    private int playTime;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void settingsComeBackAndTheSplashGoesStraightToTheMainMenu() throws Exception {
        game = Emulator.start();
        game.state( 1 );
        game.open( 1, 3 );
        // Read under language 1 before the restart, so the later equality shows that the language
        // came back from the store.
        String play = game.text( 169 );
        // MicroEmulator's device cannot vibrate; the options show the vibration row on one that can.
        game.set( "Controls", "vibrateOption", true );
        game.open( 2, 9 );
        // After this change vibrateAllowed must read false, and after the restart the row's saved
        // value must read 1.
        game.tap( Emulator.RIGHT );
        assertFalse( (Boolean) game.get( "Controls", "vibrateAllowed" ) );
        // Back to the main menu, which writes AMP_S.
        game.tap( Emulator.SOFT2 );
        game.state( 3 );
        game = game.restart();
        game.state( 3 );
        assertEquals( 1, game.getInt( "GameScreen", "language" ) );
        assertEquals( play, game.text( 169 ) );
        // The restarted instance starts with the device's value again, so the row has to be
        // enabled before the options open.
        game.set( "Controls", "vibrateOption", true );
        game.open( 2, 9 );
        assertEquals( 1, ( (int[]) game.get( "Menu", "optionValues" ) )[0] );
    }

    @Test
    public void missingOrEmptyStoresAreDeletedAndTheGameStartsWithItsDefaults() throws Exception {
        game = Emulator.start();
        game.state( 1 );
        // The stores that the first start looked for are missing, and none is left behind.
        assertNull( RecordStore.listRecordStores() );
        // An empty AMP_S must be deleted on the next start just as a missing one is never created.
        RecordStore.openRecordStore( "AMP_S", true ).closeRecordStore();
        game = game.restart();
        game.state( 1 );
        assertNull( RecordStore.listRecordStores() );
    }

    /**
     * A career race on course 0: one spin (with 1000 points already scored), then the finish at 1600 and the
     * results, which write AMP_C and AMP_P; what a longer career earns is set before them. Then the game starts again.
     */
    private void raceToResultsAndRestart() throws Exception {
        game = Emulator.start();
        game.race( true, 0 );
        game.moveTo( 2 * 8192, 170 );
        // The run's score is set before the spin, so the best combo saved later is the spin's 100
        // and not this 1000.
        game.set( "RaceScene", "score", 1000 );
        game.hold( Emulator.FIRE, 1 );
        game.ticks( 1 );
        game.press( Emulator.LEFT );
        // Capped at 30 ticks, so a racer that never lands cannot hang the test.
        for( int i = 0; i < 30 && (Boolean) game.racer( "airborne" ); i++ ) {
            game.ticks( 1 );
        }
        game.release( Emulator.LEFT );
        // Twenty ticks end the combo, the same wait TrickTest uses before the score is banked.
        game.ticks( 20 );
        game.moveTo( 117 * 8192, 0 );
        game.state( 114 );
        // These are set only after state 114 and before DOWN leads to 115, so the results write
        // includes them.
        game.set( "RaceScene", "unlockedMountain", 1 );
        game.set( "RaceScene", "unlockedTricks", 2 );
        ( (boolean[][]) game.get( "RaceScene", "completedMissions" ) )[2][1] = true;
        ( (int[][]) game.get( "RaceScene", "bestScores" ) )[2][1] = 321;
        ( (byte[]) game.get( "RaceScene", "unlockedFlags" ) )[0] = 1;
        ( (int[][]) game.get( "RaceScene", "challengeBests" ) )[0][0] = 700;
        ( (int[]) game.get( "RaceScene", "upgradeLevels" ) )[0] = 2;
        ( (boolean[]) game.get( "GameScreen", "achievements" ) )[1] = true;
        game.set( "GameScreen", "skater", 1 );
        game.set( "GameScreen", "costume", 1 );
        // The 1600 here is the total that the map ticker shows after the restart.
        game.set( "RaceScene", "distanceRun", 1600 );
        game.press( Emulator.DOWN );
        game.state( 115 );
        game.release( Emulator.DOWN );
        // The play time written on entering the results, less at most a tick.
        playTime = game.getInt( "GameScreen", "playTimeTicks" ) - game.getInt( "GameCore", "stateTicks" );
        game = game.restart();
        game.state( 3 );
    }

    @Test
    public void careerComesBackOnTheMapsPanelAndControlsWithoutTheIntro() throws Exception {
        raceToResultsAndRestart();
        assertEquals( 321, ( (int[][]) game.get( "RaceScene", "bestScores" ) )[2][1] );
        assertEquals( 1, ( (byte[]) game.get( "RaceScene", "unlockedFlags" ) )[0] );
        // Career: no intro dialog; the map opens on the second mountain, with the total and the missions left.
        game.open( 0, 4 );
        game.open( 0, 5 );
        assertEquals( 4, game.getInt( "GameCore", "previousState" ) );
        assertEquals( 1, game.getInt( "GameScreen", "mountain" ) );
        assertEquals( game.text( 222 ) + " 1600", game.get( "GameScreen", "tickerText" ) );
        assertEquals( game.text( 215 ) + 3 + game.text( 216 ), game.text( 217 ) );
        game.mapTap( Emulator.FIRE );
        game.mapTap( Emulator.FIRE );
        assertEquals( 2, game.getInt( "GameScreen", "mapStage" ) );
        assertEquals( 1, game.call( "GameScreen", "countMissionsDone", 1, 0 ) );
        game.paint();
        // Three SOFT2 taps back out of the map stages before the main menu is reopened.
        for( int i = 0; i < 3; i++ ) {
            game.mapTap( Emulator.SOFT2 );
        }
        // Challenge: the first route's record.
        game.state( 3 );
        game.open( 0, 4 );
        game.open( 1, 6 );
        game.mapTap( Emulator.FIRE );
        // Shows the challengeBests[0][0] of 700 set before the save.
        assertEquals( game.text( 224 ) + 700, game.get( "GameScreen", "tickerText" ) );
        game.mapTap( Emulator.SOFT2 );
        game.mapTap( Emulator.SOFT2 );
        // Controls: completion 2 unlocks two more rows; the other three stay locked.
        game.state( 3 );
        game.open( 1, 8 );
        game.open( 1, 19 );
        String[] values = (String[]) game.get( "GameScreen", "listValues" );
        int locked = 0;
        // Counts the rows whose value is the locked text 105.
        for( int i = 0; i < game.getInt( "GameScreen", "listCount" ); i++ ) {
            locked += values[i].equals( game.text( 105 ) ) ? 1 : 0;
        }
        assertEquals( 3, locked );
    }

    @Test
    public void profileComesBackInTheStatsSettingsAndAchievements() throws Exception {
        raceToResultsAndRestart();
        // Counted on from the saved time since this start's first update.
        int ticks = game.getInt( "GameCore", "frameCounter" );
        // The check uses >= because the clock keeps running between the frame counter's read and
        // this one.
        assertTrue( game.getInt( "GameScreen", "playTimeTicks" ) >= playTime + ticks );
        assertEquals( 1, game.getInt( "GameScreen", "costume" ) );
        assertEquals( 1, game.getInt( "GameScreen", "skater" ) );
        game.open( 1, 8 );
        // Stats: the longest combo (one trick) and the best combo's points (the spin's 100, not the run's score).
        game.open( 0, 16 );
        String[] values = (String[]) game.get( "GameScreen", "listValues" );
        assertEquals( "1", values[3] );
        assertEquals( "100", values[4] );
        game.tap( Emulator.SOFT2 );
        game.state( 8 );
        game.open( 2, 17 );
        assertEquals( game.text( 231 ), values[0] );
        assertEquals( game.text( 229 ), values[1] );
        game.tap( Emulator.SOFT2 );
        game.state( 8 );
        // Three DOWN moves select the row that opens the achievements list.
        for( int i = 0; i < 3; i++ ) {
            game.tap( Emulator.DOWN );
        }
        game.open( 0, 18 );
        String[] labels = (String[]) game.get( "GameScreen", "listLabels" );
        assertEquals( game.text( 164 ), labels[0] );
        assertEquals( game.text( 192 ), labels[1] );
    }
}
