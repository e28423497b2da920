import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites, text and shapes. Sprite frames come from the text table /frames and the images
 * /gfx/<set>.png. Text uses the device fonts: font 0 for titles and menus, font 1 for body text.
 */
public final class Render {

    private static final Font[] fonts = { Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ),
            Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) };

    /**
     * Line height of each font.
     */
    public static final int[] sizes = { fonts[0].getHeight(), fonts[1].getHeight() };

    /**
     * Baseline of each font, the tight line step the callers use between rows of text.
     */
    public static final int[] baselines = { fonts[0].getBaselinePosition(), fonts[1].getBaselinePosition() };

    /**
     * Per sprite id: [0] set, [1], [2] position in the set's image, [3], [4] width and height,
     * [5], [6] the same size, [7], [8] the hotspot, measured from the frame's top-left corner.
     */
    public static short[][] frameInfo;

    /**
     * images[set][variant] is the set's image in its variant-th palette, null while not loaded.
     */
    public static Object[][] images;

    /**
     * When sectionFlags[set] is set, loading the set also loads the next one (a racer's later
     * animation sections).
     */
    public static byte[] sectionFlags;

    public static int loadedCount;

    public static int totalCount;

    public static boolean redraw;

    public static Graphics backBuffer;

    private static byte[] paletteCounts;

    private static byte[][] variants;

    private static boolean[] listed;

    private static boolean[] changed;

    static {
        try {
            InputStream in = Render.class.getResourceAsStream( "/frames" );
            int[] v = new int[9];
            int n = 0, num = 0, sign = 0, c = 0;
            boolean comment = false;

            // Reads /frames byte by byte: digits build a number, '-' negates the next one, '#'
            // skips to the line end, and a newline or the end closes a row of up to 9 numbers.
            while( c >= 0 ) {
                c = in.read();

                if( comment && c != '\n' && c >= 0 ) {
                    continue;
                }
                // Only '#' starts a comment; the newline that ends it is not '#', so the flag
                // drops there.
                comment = c == '#';

                if( c >= '0' && c <= '9' ) {
                    num = num * 10 + c - '0';
                    sign |= 1;
                    continue;
                }

                // Any non-digit ends the number in progress; sign bit 1 means digits were read,
                // bit 2 a minus.
                if( sign != 0 ) {
                    v[n++] = ( sign & 2 ) != 0 ? -num : num;
                    num = 0;
                    sign = 0;
                }

                if( c == '-' ) {
                    sign = 2;
                }
                else if( ( c == '\n' || c < 0 ) && n > 0 ) {
                    // The first 2-number row is the header; every later 2-number row is a set's
                    // palette count.
                    if( n == 2 && frameInfo == null ) {
                        // Header: frame count and set count.
                        frameInfo = new short[ v[0] ][];
                        images = new Object[ v[1] ][];
                        sectionFlags = new byte[ v[1] ];
                        paletteCounts = new byte[ v[1] ];
                        variants = new byte[ v[1] ][];
                        listed = new boolean[ v[1] ];
                        changed = new boolean[ v[1] ];
                    }
                    else if( n == 2 ) {
                        paletteCounts[ v[0] ] = (byte) v[1];
                    }
                    else {
                        // "id set x y w h hx hy" or "first last set x y w h hx hy".
                        int o = n - 7;

                        for( int id = v[0]; id <= v[o - 1]; id++ ) {
                            // Width and height are stored twice, as [3], [4] and again as [5],
                            // [6].
                            frameInfo[id] = new short[]{ (short) v[o], (short) v[o + 1], (short) v[o + 2], (short) v[o + 3], (short) v[o + 4],
                                    (short) v[o + 3], (short) v[o + 4], (short) v[o + 5], (short) v[o + 6] };
                        }
                    }
                    n = 0;
                }
            }
            in.close();
        }
        catch( Exception e ) {
        }
    }

    /**
     * A new game starts with no sprite set loaded.
     */
    public static void init() {
        clearSetList();
        loadListedSets();
    }

    public static void paint( Graphics g ) {
        backBuffer = g;
    }

    // Loading.

    public static void loadSprites( short[] sets ) {
        clearSetList();

        for( int i = 0; i < sets.length; i++ ) {
            loadSet( sets[i] );
        }
    }

    public static void loadSet( int set ) {
        listed[set] = true;

        // Follows the chain of flagged sets; e.g. flags on sets 4 and 5 list sets 4, 5 and 6.
        while( sectionFlags[set] != 0 ) {
            listed[++set] = true;
        }
    }

    /**
     * images[set][i] will use palette variants[i]; an empty array restores the set's own palettes
     * (0 up to its palette count in /frames).
     */
    public static void setPalettes( int set, byte[] variants ) {
        Render.variants[set] = variants;
        changed[set] = true;
    }

    public static void clearSetList() {
        for( int i = 0; i < listed.length; i++ ) {
            listed[i] = false;
        }
    }

    /**
     * Loads every listed set that is not loaded yet (or whose palettes changed) and drops the
     * others. Loading is done before this returns, so loadedCount ends equal to totalCount.
     */
    public static void loadListedSets() {
        totalCount = 0;
        loadedCount = 0;

        for( int s = 0; s < listed.length; s++ ) {
            if( listed[s] ) {
                ++totalCount;
            }
        }

        for( int s = 0; s < listed.length; s++ ) {
            if( !listed[s] ) {
                // Unlisted sets are dropped, so only the last list's images stay in memory.
                images[s] = null;
                continue;
            }

            // A changed palette list forces a reload even when the set is loaded.
            if( images[s] == null || changed[s] ) {
                images[s] = null;
                changed[s] = false;

                try {
                    Image base = Image.createImage( "/gfx/" + s + ".png" );
                    byte[] v = variants[s];
                    // Variants given win; else the palette count from /frames, at least 1, e.g. a
                    // count of 0 still gives one image.
                    int count = v != null && v.length > 0 ? v.length : Math.max( 1, paletteCounts[s] );
                    Object[] set = new Object[ count ];

                    for( int i = 0; i < count; i++ ) {
                        set[i] = recolor( base, v != null && v.length > 0 ? v[i] : i );
                    }
                    images[s] = set;
                }
                catch( Exception e ) {
                }
            }
            // Counted even when its image failed to load, so loadedCount always ends at
            // totalCount.
            ++loadedCount;
        }
    }

    /**
     * Palette 0 is the image's own colours. The placeholder art carries no palettes, so other
     * palettes are made by xor-ing every colour with a mask of the palette number.
     */
    private static Image recolor( Image base, int palette ) {
        if( palette == 0 ) {
            return base;
        }

        int w = base.getWidth();
        int h = base.getHeight();
        int[] argb = new int[ w * h ];
        base.getRGB( argb, 0, w, 0, 0, w, h );

        for( int i = 0; i < argb.length; i++ ) {
            // The mask has no alpha byte, so transparency is kept; palette 1 xors 0x539A27,
            // palette 2 0xA7344E.
            argb[i] ^= palette * 0x539A27 & 0xFFFFFF;
        }

        // true keeps the alpha of the pixels read, so transparent areas stay transparent.
        return Image.createRGBImage( argb, w, h, true );
    }

    // Sprites.

    /**
     * Draws sprite id on the Graphics given to paint with its hotspot (frameInfo[id][7], [8]) at
     * x, y; e.g. soft-key icons hang from a bottom corner, racers stand on their feet, digits hang
     * from their top-left. transform is a Sprite.TRANS_* value (2 mirrors); the hotspot is
     * mirrored with the frame. Nothing is drawn while the sprite's set is not loaded.
     */
    public static void drawSprite( int id, int x, int y, int variant, int transform ) {
        short[] f = frameInfo[id];
        // variant must be below the count loaded for the set; it indexes the set's images
        // directly.
        Object[] set = images[ f[0] ];

        if( set != null ) {
            // Mirrored frames measure the hotspot from the other side; e.g. width 16, hotspot x 4
            // and bit 2 set draw the frame 12 pixels left of x. Anchor 20 is TOP | LEFT.
            backBuffer.drawRegion( (Image) set[variant], f[1], f[2], f[3], f[4], transform,
                    x - ( ( transform & 2 ) != 0 ? f[3] - f[7] : f[7] ), y - ( ( transform & 1 ) != 0 ? f[4] - f[8] : f[8] ), 20 );
        }
    }

    /**
     * drawSprite limited to the screen rows clipTop to clipBottom.
     */
    public static void drawSpriteClipped( int id, int x, int y, int variant, int transform, int clipTop, int clipBottom ) {
        Graphics g = backBuffer;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so the band never widens it; the old clip is
        // put back after.
        g.clipRect( cx, clipTop, cw, clipBottom - clipTop );
        drawSprite( id, x, y, variant, transform );
        g.setClip( cx, cy, cw, ch );
    }

    // Text. outline is the colour of a one-pixel outline around the text, -1 for none.

    public static int stringWidth( int font, String s, int outline ) {
        // An outline adds one pixel each side, 2 in all.
        return fonts[font].stringWidth( s == null ? "" : s ) + ( outline == -1 ? 0 : 2 );
    }

    /**
     * anchor holds Graphics anchor bits (VCENTER allowed); flag 256 draws in the second colour and
     * 512 in the third. reveal -1 draws the whole text, otherwise only its first reveal characters,
     * placed where the whole text would be. The graphics keep their colour.
     */
    public static void drawText( Graphics g, int font, String s, int x, int y, int outline, int anchor, int reveal ) {
        Font f = fonts[font];

        if( s == null ) {
            s = "";
        }

        if( ( anchor & Graphics.HCENTER ) != 0 ) {
            x -= f.stringWidth( s ) >> 1;
        }
        else if( ( anchor & Graphics.RIGHT ) != 0 ) {
            x -= f.stringWidth( s );
        }

        if( ( anchor & Graphics.VCENTER ) != 0 ) {
            y -= f.getHeight() >> 1;
        }
        else if( ( anchor & Graphics.BOTTOM ) != 0 ) {
            y -= f.getHeight();
        }
        else if( ( anchor & Graphics.BASELINE ) != 0 ) {
            y -= f.getBaselinePosition();
        }

        // The position above uses the whole text, so a growing reveal does not move what is shown.
        if( reveal >= 0 && reveal < s.length() ) {
            s = s.substring( 0, reveal );
        }
        g.setFont( f );
        int color = g.getColor();

        if( outline != -1 ) {
            g.setColor( outline );
            // Four copies one pixel off in each direction make the outline under the text.
            g.drawString( s, x - 1, y, 20 );
            g.drawString( s, x + 1, y, 20 );
            g.drawString( s, x, y - 1, 20 );
            g.drawString( s, x, y + 1, 20 );
        }
        // Flag 256 wins when 256 and 512 are both set.
        g.setColor( ( anchor & 256 ) != 0 ? 0xFFCC00 : ( anchor & 512 ) != 0 ? 0x66CCFF : 0xFFFFFF );
        g.drawString( s, x, y, 20 );
        g.setColor( color );
    }

    /**
     * Each text id starts a new line; the text then wraps at spaces (or a '\n') to width.
     * lineCounts[i] gets the line count of text i. Returns the total line count.
     */
    public static byte layoutText( short[] textIds, byte[] lineCounts, int width, int font, int outline ) {
        int total = 0;

        for( int i = 0; i < textIds.length; i++ ) {
            // Stored in a byte, so a text of more than 127 lines wraps round in lineCounts and the
            // total.
            lineCounts[i] = (byte) wrap( null, textIds[i], 0, 0, width, font, outline, 0, 0 );
            total += lineCounts[i];
        }

        return (byte) total;
    }

    /**
     * Draws texts laid out by layoutText, one line every lineHeight pixels. Horizontal anchor bits
     * and the colour flags apply to each line; y is the first line's row, and VCENTER centres each
     * line on its row (the callers compute y as the block's top). The last argument is not used
     * (every caller passes false).
     */
    public static void drawWrapped( Graphics g, short[] textIds, byte[] lineCounts, int x, int y, int width, int font, int outline, int lineHeight,
            int anchor, boolean unused ) {
        for( int i = 0; i < textIds.length; i++ ) {
            // BOTTOM and BASELINE are dropped so each line is placed from its row's top; y then
            // moves past this text's lines.
            y += wrap( g, textIds[i], x, y, width, font, outline, lineHeight, anchor & ~( Graphics.BOTTOM | Graphics.BASELINE ) )
                    * lineHeight;
        }
    }

    /**
     * Splits text textId into lines no wider than width, drawing them when g is not null.
     * Returns the line count.
     */
    private static int wrap( Graphics g, int textId, int x, int y, int width, int font, int outline, int lineHeight, int anchor ) {
        String s = GameCore.strings[textId] == null ? "" : GameCore.strings[textId];
        int n = s.length();
        int p = 0;
        int lines = 0;

        // A do-while, so an empty text still counts as one (empty) line.
        do {
            int end = n;
            int space = -1;

            for( int i = p; i < n; i++ ) {
                char c = s.charAt( i );

                if( c == '\n' ) {
                    end = i;
                    break;
                }

                if( c == ' ' ) {
                    space = i;
                }
                else if( fonts[font].substringWidth( s, p, i + 1 - p ) + ( outline == -1 ? 0 : 2 ) > width ) {
                    // Break at the last space, or inside a word too long for a line.
                    end = space > p ? space : Math.max( i, p + 1 );
                    break;
                }
            }

            if( g != null ) {
                drawText( g, font, s.substring( p, end ), x, y + lines * lineHeight, outline, anchor, -1 );
            }
            ++lines;
            // The space or newline at the break is skipped, so the next line does not begin with
            // it.
            p = end < n && ( s.charAt( end ) == ' ' || s.charAt( end ) == '\n' ) ? end + 1 : end;
        }
        while( p < n );

        return lines;
    }

    // Shapes.

    public static void fillTriangle( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 ) {
        g.fillTriangle( x1, y1, x2, y2, x3, y3 );
    }

    /**
     * Mixes two RGB colours; weight 0 gives from, 256 gives to.
     */
    public static int blendColor( int from, int to, int weight ) {
        int rgb = 0;

        for( int shift = 0; shift < 24; shift += 8 ) {
            int a = from >> shift & 255;
            // Each channel moves (to - from) * weight / 256 from from; e.g. 0 to 255 at weight 128
            // gives 127. The top byte of the result is always 0.
            rgb |= a + ( ( ( to >> shift & 255 ) - a ) * weight >> 8 ) << shift;
        }

        return rgb;
    }

    /**
     * Darkens the rectangle by drawing half-transparent black over it.
     */
    public static void shadeRect( Graphics g, int x, int y, int w, int h ) {
        // A fresh w * h array on every call.
        int[] argb = new int[ w * h ];

        for( int i = 0; i < argb.length; i++ ) {
            // Alpha 0x80 is half opacity over black.
            argb[i] = 0x80000000;
        }
        g.drawRGB( argb, 0, w, x, y, w, h, true );
    }

    /**
     * The frame around the map: a two-pixel border just inside the rectangle.
     */
    public static void drawFrame( Graphics g, int x, int y, int w, int h ) {
        g.setColor( 0x6688AA );
        // drawRect covers width + 1 pixels, so w - 1 keeps the border inside w; the inner one is 2
        // smaller.
        g.drawRect( x, y, w - 1, h - 1 );
        g.drawRect( x + 1, y + 1, w - 3, h - 3 );
    }
}
