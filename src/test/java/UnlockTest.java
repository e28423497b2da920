import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hidden item: collecting it opens the mountain's second route and shows the notice. */
public class UnlockTest {

    @Test
    public void collectingTheItemSetsTheMountainsFlag() throws Exception {
        Emulator game = Emulator.start();
        game.race( true, 1 );
        // Course 1 (Nivalis, route 2) has its item at slice 104, x 78% of the width (179).
        game.moveTo( 100 * 8192, 179 );
        game.state( 120 );
        assertEquals( 1, ( (byte[]) game.get( "RaceScene", "unlockedFlags" ) )[0] );
        game.paint();
        game.open( 0, 102 );
    }
}
