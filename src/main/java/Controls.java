/*
 * Full-screen MIDP canvas that paints each frame, turns key events into a shared bitmask, and
 * holds small helpers for random numbers and vibration. paint draws the current game state through
 * GameCore.renderGame. While GameCore.blinkPhase is positive it draws a pause banner instead, and
 * that banner animates as blinkPhase grows by one per paint. keyPressed sets one bit of keyState
 * and passes that bit's position to GameCore.onKeyAction; keyReleased clears the bit again, and
 * consumeKey lets game code test and clear bits. hideNotify and showNotify forward to
 * GameCore.pauseGame and GameCore.resumeGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Controls extends Canvas {

    /**
     * Set by the constructor; GameCore uses it to make this canvas current and to drive repaint
     * and serviceRepaints each loop pass.
     */
    public static Controls instance = null;

    /**
     * Filled by GameCore.initDisplay from Display.numColors.
     */
    public static int screenColors;

    /**
     * SaveData persists this flag as byte 0 of the AMP_S record; vibrate fires only when both this
     * flag and vibrateOption are true.
     */
    public static boolean vibrateAllowed = true;

    public static boolean vibrateOption = true;

    /**
     * Maps the icon selectors below to sprite ids for Render.drawSprite; selector 0 means no icon,
     * so entry 0 is never drawn by paint.
     */
    public static final byte[] softKeyIconSprites = { 0, 10, 11, 12, 13 };

    /**
     * Index into softKeyIconSprites for the bottom-left icon; 0 hides it, and the same holds for
     * rightSoftKeyIcon.
     */
    public static byte leftSoftKeyIcon = 0;

    public static byte rightSoftKeyIcon = 0;

    public static Image shadeImage;

    public static int shadeHeight;

    /**
     * The fixed seed 0 makes the number sequence the same on every run.
     */
    public static Random random = new Random( 0L );

    /**
     * Returns 0 to |max| - 1, and 0 when max is 0 so nothing divides by zero. The remainder keeps
     * nextInt's sign, so Math.abs comes after the %: -17 % 5 is -2, giving 2.
     */
    public static int randomBelow( int max ) {

        if ( max == 0 ) {
            return 0;
        }

        return Math.abs( random.nextInt() % max );
    }

    /**
     * For a positive value Math.abs comes before the %, giving 0 to value - 1. For a negative
     * value the result keeps nextInt's sign and ranges from value + 1 to -value - 1. A value of 0
     * throws ArithmeticException.
     */
    public static int randomModulo( int value ) {

        if ( value < 0 ) {
            return random.nextInt() % -value;
        }

        return Math.abs( random.nextInt() ) % value;
    }

    /**
     * Registers itself as the shared instance, which GameCore.initDisplay later passes to
     * setCurrent.
     */
    public Controls() {
        instance = this;
        setFullScreenMode( true );

        try {
            // If the image fails to load, shadeImage stays null and shadeHeight stays 0.
            shadeImage = Image.createImage( "/Shade.png" );
            shadeHeight = shadeImage.getHeight();
        }
        catch ( Exception e ) {
        }
    }

    /**
     * Render.paint runs on every frame. Exceptions from the drawing are swallowed, and the black
     * strips at the end are still painted.
     */
    public final void paint( Graphics g ) {
        Render.paint( g );

        try {
            if( GameCore.blinkPhase > 0 ) {

                // On the first paused frame the game is drawn once and then blacked out over 128
                // by 136 pixels; later paused frames skip both steps.
                if( GameCore.blinkPhase == 1 ) {
                    GameCore.renderGame( g );
                    g.setColor( 0x000000 );
                    g.setClip( 0, 0, 128, 136 );
                    g.fillRect( 0, 0, 128, 136 );
                }

                g.setColor( 0x000000 );
                // The banner is Render.sizes[0] * 2 tall and starts Render.sizes[0] above y 58.
                // Red one-pixel lines sit at y 58 - size and y 58 + size.
                g.fillRect( 0, 58 - Render.sizes[0], 128, Render.sizes[0] * 2 );
                g.setColor( 0xEF0000 );
                g.fillRect( 0, 58 - Render.sizes[0], 128, 1 );
                g.fillRect( 0, 58 + Render.sizes[0], 128, 1 );

                // blinking pause icon
                if( ( GameCore.blinkPhase % 40 ) < 20 ) {
                    // blinkPhase starts at 1, so the icon shows for phases 1 to 19, hides for 20
                    // to 39, and shows again from 40.
                    g.setColor( 0xFFFFFF );
                    // A rounded square of side Render.sizes[0] centred on (64, 58), holding two
                    // bars that are each a quarter of that wide and half of it tall.
                    g.drawRoundRect( 64 - ( Render.sizes[0] >> 1 ), 58 - ( Render.sizes[0] >> 1 ), Render.sizes[0], Render.sizes[0], 4, 4 );
                    g.fillRect( ( 64 - ( Render.sizes[0] >> 2 ) ) - ( Render.sizes[0] >> 3 ) + 1, 58 - ( Render.sizes[0] >> 2 ), Render.sizes[0] >> 2, Render.sizes[0] >> 1 );
                    g.fillRect( 64 + ( Render.sizes[0] >> 3 ), 58 - ( Render.sizes[0] >> 2 ), Render.sizes[0] >> 2, Render.sizes[0] >> 1 );
                }

                // While paused, the right icon is always selector 2, whatever rightSoftKeyIcon
                // holds.
                Render.drawSprite( softKeyIconSprites[2], 127, 113, 0, 0 );
                // Counting here ties the blink timing to paint calls, which the run loop keeps
                // issuing while updates are stopped.
                ++GameCore.blinkPhase;
            }
            else {
                GameCore.renderGame( g );

                if( leftSoftKeyIcon != 0 ) {
                    Render.drawSprite( softKeyIconSprites[ leftSoftKeyIcon ], 1, 113, 0, 0 );
                }

                if( rightSoftKeyIcon != 0 ) {
                    Render.drawSprite( softKeyIconSprites[ rightSoftKeyIcon ], 127, 114, 0, 0 );
                }

            }
        }
        catch( Exception e ) {
        }
        // The clip is widened to 148 by 136 so these black strips cover rows from y 116 down and
        // columns from x 128 right, over anything drawn there this frame.
        g.setClip( 0, 0, 148, 136 );
        g.setColor( 0x000000 );
        g.fillRect( 0, 116, 133, 20 );
        g.fillRect( 128, 0, 20, 121 );
    }
    public static int keyState;

    /**
     * Called on pause, resume and each state change so a held key is not read as still down
     * afterwards.
     */
    public static void clearKeyState() {
        keyState = 0;
    }

    /**
     * Raw key codes are tested before game actions, so a key that matches both sets only the
     * raw-code bit. Each branch sets bit keyIndex, for example 16 is bit 4 for fire, so
     * onKeyAction gets the bit position; an unmatched key passes -1.
     */
    public final void keyPressed( int keyCode ) {
        int gameAction = 0;
        int keyIndex = -1;

        // Get the game action.
        try {
            // getGameAction can throw IllegalArgumentException for an unknown code; gameAction
            // then stays 0, which matches none of UP, DOWN, LEFT, RIGHT or FIRE.
            gameAction = this.getGameAction( keyCode );
        }
        catch( Exception e ) {
        }

        if( ( keyCode == 21 ) || ( keyCode == -21 ) ) {
            keyState |= 32;
            keyIndex = 5;
        }
        else if( ( keyCode == 22 ) || ( keyCode == -22 ) ) {
            keyState |= 64;
            keyIndex = 6;
        }
        else if( keyCode == KEY_POUND ) {
            keyState |= 128;
            keyIndex = 7;
        }
        else if( keyCode == KEY_STAR ) {
            keyState |= 256;
            keyIndex = 8;
        }
        else if( keyCode == -8 ) {
            keyState |= 65536;
            keyIndex = 16;
        }
        else if( ( gameAction == UP ) || ( keyCode == KEY_NUM2 ) ) {
            keyState |= 1;
            keyIndex = 0;
        }
        else if( ( gameAction == DOWN ) || ( keyCode == KEY_NUM8 ) ) {
            keyState |= 2;
            keyIndex = 1;
        }
        else if( ( gameAction == LEFT ) || ( keyCode == KEY_NUM4 ) ) {
            keyState |= 4;
            keyIndex = 2;
        }
        else if( ( gameAction == RIGHT ) || ( keyCode == KEY_NUM6 ) ) {
            keyState |= 8;
            keyIndex = 3;
        }
        else if( ( gameAction == FIRE ) || ( keyCode == KEY_NUM5 ) ) {
            keyState |= 16;
            
            keyIndex = 4;
        }
        else if( keyCode == KEY_NUM1 ) {
            keyState |= 512;
            keyIndex = 9;
        }
        else if( keyCode == KEY_NUM2 ) {
            keyState |= 1024;
            keyIndex = 10;
        }
        else if( keyCode == KEY_NUM3 ) {
            keyState |= 2048;
            keyIndex = 11;
        }
        else if( keyCode == KEY_NUM4 ) {
            keyState |= 4096;
            keyIndex = 12;
        }
        else if( keyCode == KEY_NUM7 ) {
            keyState |= 8192;
            keyIndex = 13;
        }
        else if( keyCode == KEY_NUM9 ) {
            keyState |= 16384;
            keyIndex = 14;
        }
        else if( keyCode == KEY_NUM0 ) {
            keyState |= 32768;
            keyIndex = 15;
        }

        GameCore.onKeyAction( keyIndex );
    }

    /**
     * Clears the bit that keyPressed set for the same code, testing in the same order; release
     * does not call onKeyAction.
     */
    public final void keyReleased( int keyCode ) {
        int gameAction = 0;

        try {
            gameAction = this.getGameAction( keyCode );
        }
        catch( Exception e ) {
        }

        if( ( keyCode == 21 ) || ( keyCode == -21 ) ) {
            keyState &= ~32;
            return;
        }
        else if( ( keyCode == 22 ) || ( keyCode == -22 ) ) {
            keyState &= ~64;
            return;
        }
        else if( keyCode == KEY_POUND ) {
            keyState &= ~128;
            return;
        }
        else if( keyCode == KEY_STAR ) {
            keyState &= ~256;
            return;
        }
        else if( ( gameAction == UP ) || ( keyCode == KEY_NUM2 ) ) {
            keyState &= ~1;
            return;
        }
        else if( ( gameAction == DOWN ) || ( keyCode == KEY_NUM8 ) ) {
            keyState &= ~2;
            return;
        }
        else if( ( gameAction == LEFT ) || ( keyCode == KEY_NUM4 ) ) {
            keyState &= ~4;
            return;
        }
        else if( ( gameAction == RIGHT ) || ( keyCode == KEY_NUM6 ) ) {
            keyState &= ~8;
            return;
        }
        else if( ( gameAction == FIRE ) || ( keyCode == KEY_NUM5 ) ) {
            keyState &= ~16;
            return;
        }
        else if( keyCode == KEY_NUM1 ) {
            keyState &= ~512;
            return;
        }
        else if( keyCode == KEY_NUM2 ) {
            keyState &= ~1024;
            return;
        }
        else if( keyCode == KEY_NUM3 ) {
            keyState &= ~2048;
            return;
        }
        else if( keyCode == KEY_NUM4 ) {
            keyState &= ~4096;
            return;
        }
        else if( keyCode == KEY_NUM7 ) {
            keyState &= ~8192;
            return;
        }
        else if( keyCode == KEY_NUM9 ) {
            keyState &= ~16384;
            return;
        }
        else if( keyCode == KEY_NUM0 ) {
            keyState &= ~32768;
        }
    }

    /**
     * Tests bit keyBit. When clear is true and the bit was set, the XOR clears it. Returns whether
     * the bit was set beforehand. For example, keyBit 4 tests 16, the fire bit.
     */
    public static boolean consumeKey( byte keyBit, boolean clear ) {
        boolean wasPressed = ( 1 << keyBit & keyState ) != 0;

        if( wasPressed && clear ) {
            keyState ^= 1 << keyBit;
        }

        return wasPressed;
    }

    /**
     * Runs when the canvas leaves the screen; the run loop applies pauseRequested on its next
     * pass.
     */
    public final void hideNotify() {
        GameCore.pauseGame();
    }

    /**
     * Only states 0, 27 and 30 resume at once; in other states the game stays paused until key bit
     * 6 is pressed.
     */
    public final void showNotify() {
        GameCore.resumeGame();
    }

    /**
     * Lasts 200 ms. Any exception is swallowed, for example when GameCore.display has not been set
     * yet.
     */
    public static void vibrate() {

        try {
            if ( vibrateOption ) {

                if ( vibrateAllowed ) {
                    GameCore.display.vibrate( 200 );
                }
            }
        }
        catch ( Exception e ) {
        }
    }
}
