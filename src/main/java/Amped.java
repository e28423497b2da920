import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game and runs its loop on a thread; later calls
 * resume it.
 */
public final class Amped extends MIDlet {

    public static Amped midlet;

    public static GameCore game;

    public void startApp() {

        // Only the first start builds the game and starts its loop thread; a resume after pauseApp
        // just shows the display again.
        if( midlet == null ) {
            midlet = this;
            game = new GameCore();
            GameCore.initDisplay();
            new Thread( game ).start();
        }
        else {
            GameCore.initDisplay();
        }
    }

    public void pauseApp() {
        GameCore.pauseGame();
    }

    public void destroyApp( boolean unconditional ) {
        GameCore.exitRequested = true;
    }
}
