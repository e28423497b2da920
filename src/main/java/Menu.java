import javax.microedition.lcdui.Graphics;

/**
 * The static menu widget. Each item is a list of text ids into GameCore.strings: one id is a plain
 * entry, more ids are an option that shows the id at its value and changes it with left/right.
 */
public final class Menu {

    public static boolean selected;

    public static int selectedIndex;

    public static boolean optionChanged;

    public static int[] optionValues;

    public static int itemCount;

    /**
     * Top of the first row and the height of all rows: the pause panel is drawn from them.
     */
    public static short firstRowY;

    public static short rowsHeight;

    private static short[][] items;

    private static int originX;

    private static int originY;

    private static int indent;

    private static int rowHeight;

    private static boolean centred;

    private static int outline;

    private static int anchor;

    private static int font;

    private static boolean wrap;

    /**
     * centre != 0 centres the rows on y, else y is the top of the first row. Row i is drawn at
     * x + i * indent. outline goes to Render.drawText/stringWidth unchanged. wrap != 0 lets up/down
     * run round the ends. start is the row selected first.
     */
    public static void setup( short[][] list, int x, int y, int indentStep, int height, int centre, int outlineColour, int anchorBits, int fontId, int wrapAround, int start ) {
        // begin sizes the arrays for 10 items; the list given here then replaces them, so any
        // length fits.
        begin( x, y, indentStep, height, centre != 0, outlineColour, anchorBits, fontId, wrapAround, start );
        items = list;
        itemCount = list.length;
        optionValues = new int[ itemCount ];
        // Must run again after itemCount is set, since begin placed the rows for 0 items.
        place();
    }

    /**
     * Starts an empty menu; addItem fills it (up to 10 items).
     */
    public static void begin( int x, int y, int indentStep, int height, boolean centre, int outlineColour, int anchorBits, int fontId, int wrapAround, int start ) {
        originX = x;
        originY = y;
        indent = indentStep;
        rowHeight = height;
        centred = centre;
        outline = outlineColour;
        anchor = anchorBits;
        font = fontId;
        wrap = wrapAround != 0;
        selectedIndex = start;
        selected = false;
        optionChanged = false;
        items = new short[ 10 ][];
        optionValues = new int[ 10 ];
        itemCount = 0;
        place();
    }

    public static int addItem( short[] item ) {
        // The arrays from begin hold 10 items, so an eleventh addItem throws
        // ArrayIndexOutOfBoundsException.
        items[ itemCount ] = item;
        optionValues[ itemCount ] = 0;
        itemCount++;
        place();
        return itemCount - 1;
    }

    public static void setOption( int item, int value ) {
        optionValues[ item ] = value;
    }

    private static void place() {
        rowsHeight = (short) ( itemCount * rowHeight );
        // Centred rows straddle originY; e.g. 4 rows of height 12 give rowsHeight 48 and firstRowY
        // originY - 24.
        firstRowY = (short) ( centred ? originY - rowsHeight / 2 : originY );
    }

    /**
     * Once an item is confirmed the menu ignores keys until the caller clears selected or builds
     * a new menu. Fire on an option steps its value instead of confirming it.
     */
    public static void update() {
        // Cleared each update, so it is true only for the update that stepped a value.
        optionChanged = false;
        if( selected || itemCount == 0 ) {
            return;
        }
        if( Controls.consumeKey( (byte) 0, true ) ) {
            // Past the top, wrap goes to the last row; without it the selection stays on row 0.
            if( --selectedIndex < 0 ) {
                selectedIndex = wrap ? itemCount - 1 : 0;
            }
        }
        if( Controls.consumeKey( (byte) 1, true ) ) {
            if( ++selectedIndex >= itemCount ) {
                selectedIndex = wrap ? 0 : itemCount - 1;
            }
        }
        int count = items[ selectedIndex ].length;
        // The non-short-circuit | consumes both fire keys, so the second press is not left for a
        // later update.
        boolean fire = Controls.consumeKey( (byte) 4, true ) | Controls.consumeKey( (byte) 5, true );
        if( count > 1 ) {
            int step = 0;
            if( Controls.consumeKey( (byte) 2, true ) ) {
                // Left adds count - 1, which modulo count is one step back; e.g. 3 values at 0 go
                // to 2.
                step = count - 1;
            }
            if( Controls.consumeKey( (byte) 3, true ) || fire ) {
                step++;
            }
            // Left and right (or fire) together give step == count and change nothing.
            if( step % count != 0 ) {
                optionValues[ selectedIndex ] = ( optionValues[ selectedIndex ] + step ) % count;
                optionChanged = true;
            }
        }
        else if( fire ) {
            selected = true;
        }
    }

    /**
     * The selected row is drawn in the second colour (flag 256) between arrow sprites 14 and 15.
     */
    public static void paint( Graphics g ) {
        for( int i = 0; i < itemCount; i++ ) {
            // The option value picks which of the item's ids is shown; plain entries stay at value
            // 0.
            String s = GameCore.strings[ items[ i ][ optionValues[ i ] ] ];
            if( s == null ) {
                s = "";
            }
            int x = originX + i * indent;
            int y = firstRowY + i * rowHeight;
            if( i != selectedIndex ) {
                Render.drawText( g, font, s, x, y, outline, anchor, -1 );
                continue;
            }
            Render.drawText( g, font, s, x, y, outline, anchor | 256, -1 );
            int width = Render.stringWidth( font, s, outline );
            // x is moved to the text's left edge so the arrows flank it: sprite 14 four pixels to
            // its left, 15 at its right end.
            if( ( anchor & Graphics.HCENTER ) != 0 ) {
                x -= width / 2;
            }
            else if( ( anchor & Graphics.RIGHT ) != 0 ) {
                x -= width;
            }
            if( ( anchor & Graphics.VCENTER ) == 0 ) {
                // Unless the text is centred on y, the arrows go half a line lower than y.
                y += Render.sizes[ font ] >> 1;
            }
            Render.drawSprite( 14, x - 4, y, 0, 0 );
            Render.drawSprite( 15, x + width, y, 0, 0 );
        }
    }
}
