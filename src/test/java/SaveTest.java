import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved progress: what the game writes to its record stores comes back after a restart. */
public class SaveTest {

    private Emulator game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void settingsComeBackAndTheSplashGoesStraightToTheMainMenu() throws Exception {
        game = Emulator.start();
        game.state( 1 );
        game.tap( Emulator.DOWN );
        game.tap( Emulator.FIRE );
        game.state( 3 );
        String play = game.text( 169 );
        // MicroEmulator's device cannot vibrate; the options show the vibration row on one that can.
        game.set( "Controls", "vibrateOption", true );
        game.tap( Emulator.DOWN );
        game.tap( Emulator.DOWN );
        game.tap( Emulator.FIRE );
        game.state( 9 );
        game.tap( Emulator.RIGHT );
        assertFalse( (Boolean) game.get( "Controls", "vibrateAllowed" ) );
        // Back to the main menu, which writes AMP_S.
        game.tap( Emulator.SOFT2 );
        game.state( 3 );
        game = game.restart();
        game.state( 3 );
        assertEquals( 1, game.getInt( "GameScreen", "language" ) );
        assertEquals( play, game.text( 169 ) );
        game.set( "Controls", "vibrateOption", true );
        game.tap( Emulator.DOWN );
        game.tap( Emulator.DOWN );
        game.tap( Emulator.FIRE );
        game.state( 9 );
        assertEquals( 1, ( (int[]) game.get( "Menu", "optionValues" ) )[0] );
    }

    @Test
    public void missingOrEmptyStoresAreDeletedAndTheGameStartsWithItsDefaults() throws Exception {
        game = Emulator.start();
        game.state( 1 );
        // The stores that the first start looked for are missing, and none is left behind.
        assertNull( RecordStore.listRecordStores() );
        RecordStore.openRecordStore( "AMP_S", true ).closeRecordStore();
        game = game.restart();
        game.state( 1 );
        assertNull( RecordStore.listRecordStores() );
    }
}
