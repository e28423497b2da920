import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: splash, language screen, main menu. */
public class StartTest {

    @Test
    public void splashThenLanguageThenMainMenu() throws Exception {
        Emulator game = Emulator.start();
        // Read straight after start, before the splash has finished.
        assertEquals( 0, game.getInt( "GameCore", "stateId" ) );
        game.state( 1 );
        // The splash ran through its three images, and one interval past them, before it left.
        assertEquals( 4, game.getInt( "GameScreen", "splashIndex" ) );
        // DOWN moves the selection from the first language to the second, which opening sets as
        // language 1.
        game.tap( Emulator.DOWN );
        assertEquals( 1, game.getInt( "Menu", "selectedIndex" ) );
        game.open( 0, 3 );
        assertTrue( game.getInt( "GameScreen", "language" ) == 1 );
    }
}
