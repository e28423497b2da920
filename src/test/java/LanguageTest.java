import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The strings file: each language's texts, the language choice, and the version string. */
public class LanguageTest {

    @Test
    public void optionsLanguageLoadsTheOtherLanguagesTextsAndVersion() throws Exception {
        Emulator game = Emulator.start();
        game.state( 1 );
        game.open( 0, 3 );
        // The same string id is read again after the switch, so this keeps the first language's
        // text.
        String first = game.text( 169 );
        assertFalse( first.isEmpty() );
        // Main menu: Options is the third row; its last row opens the language screen.
        game.open( 2, 9 );
        game.tap( Emulator.UP );
        game.open( 0, 15 );
        game.open( 1, 9 );
        assertEquals( 1, game.getInt( "GameScreen", "language" ) );
        assertFalse( game.text( 169 ).isEmpty() );
        // The same id now gives a different text, so the second language's strings were loaded.
        assertFalse( first.equals( game.text( 169 ) ) );
        // String 34 is "v" and the JAD's MIDlet-Version.
        String version = null;
        for( String line : Files.readAllLines( Paths.get( "target/Amped.jad" ) ) ) {
            if( line.startsWith( "MIDlet-Version:" ) ) {
                // "MIDlet-Version:" is 15 characters long, so the rest is the value; trim drops
                // the space after the colon.
                version = line.substring( 15 ).trim();
            }
        }
        assertEquals( "v" + version, game.text( 34 ) );
    }
}
