import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files (resmap, pk0..pk5 and the text table en) into the directory named by
 * the first argument. This is authored placeholder data in its plainest working form: blank images
 * of the sizes the code needs, a font sheet drawn from a standard font, the texts of src/data/en.txt,
 * the menu rows, the event tables and one simple hole. Layouts are those the game's loaders read.
 * Run by the build: java src/data/DataGen.java target/classes
 */
public class DataGen
{
    /**
     * Resource ids run 0..243, with the sounds at 241..243 the highest. Raise this if an id above
     * 243 is put.
     */
    static final int RESOURCES = 244;
    static final int PACKS = 6;
    static final int TEXTS = 362;

    /**
     * Both arrays are indexed by resource id and filled by put. writeFiles reads them in id order.
     */
    static byte[][] res = new byte[RESOURCES][];
    static int[] packOf = new int[RESOURCES];

    // menu item macros: each item is four words
    static int[] sk( int side, int text, int cmd ) { return new int[] { 4, text, side, cmd }; }
    static int[] title( int text ) { return new int[] { 0x1000004, text, 0, 0xFF }; }
    static int[] text( int text ) { return new int[] { 0x2000004, text, 0, 0 }; }
    static int[] opt( int text, int cmd ) { return opt( text, cmd, 0 ); }
    /**
     * opt already sets 0x100, so a flag is only distinct if it avoids that bit, the top byte
     * holding the kind and the low byte 4.
     */
    static int[] opt( int text, int cmd, int flags ) { return new int[] { 0x3000104 | flags, text, 0, cmd }; }
    static int[] lr( int dir, int cmd ) { return new int[] { 0x4000004, dir, cmd, 0 }; }
    static int[] panel( int flags, int text ) { return new int[] { 0x5000004 | flags, text, 0, 0 }; }
    static int[] page( int flags, int text ) { return new int[] { 0x6000004 | flags, text, 0, 0 }; }

    /**
     * A row is three header words (item count, a zero, the row kind) followed by four words per
     * item. Three items make 15 words.
     */
    static int[] row( int kind, int[][] items )
    {
        int[] r = new int[3 + items.length * 4];
        r[0] = items.length;
        r[2] = kind;
        for( int i = 0; i < items.length; i++ ) {
            // Exactly four words are copied. A shorter item array throws, and words past the
            // fourth are dropped.
            System.arraycopy( items[i], 0, r, 3 + i * 4, 4 );
        }
        return r;
    }

    /**
     * A row's index is its menu id, and writeFiles writes the rows in this order, so inserting a
     * row shifts every later id.
     */
    static int[][] menus()
    {
        return new int[][] {
            /* 0 language */ row( 2, new int[][] { title( 18 ), opt( 19, 0xD0000 ), sk( 0, 10, 0x30000 ) } ),
            /* 1 sound? */ row( 5, new int[][] { text( 20 ), sk( 1, 12, 0x60000 ), sk( 0, 13, 0x70000 ) } ),
            /* 2 trophies */ row( 2, new int[][] { title( 2 ), panel( 0x10000, 2 ), sk( 0, 10, 0x30000 ) } ),
            /* 3 help */ row( 2, new int[][] { title( 7 ), page( 0x2000, 7 ), sk( 0, 10, 0x30000 ) } ),
            /* 4 tutorial done */ row( 5, new int[][] { text( 52 ), sk( 1, 9, 0x10006 ) } ),
            /* 5 about */ row( 2, new int[][] { title( 8 ), page( 0x8000, 8 ), sk( 0, 10, 0x30000 ) } ),
            /* 6 main */ row( 2, new int[][] { title( 0 ), opt( 1, 0x150000 ), opt( 82, 0x1001C ), opt( 3, 0x1000D ), opt( 2, 0x10002 ),
                opt( 4, 0x1000B ), opt( 6, 0x10009 ), sk( 1, 9, 0x20000 ),
                sk( 0, 11, 0x10018 ) } ),
            /* 7 end challenge? */ row( 5, new int[][] { text( 67 ), sk( 1, 12, 0x10006 ), sk( 0, 13, 0xC000C ) } ),
            /* 8 end tutorial? */ row( 5, new int[][] { text( 66 ), sk( 1, 12, 0x2D0000 ), sk( 0, 13, 0xC000C ) } ),
            /* 9 settings */ row( 2, new int[][] { title( 6 ), opt( 21, 0x50000, 0x1000 ), opt( 22, 0x50001, 0x1000 ),
                opt( 24, 0x50004, 0x1000 ), opt( 18, 0x2B0000 ), opt( 7, 0x2B0003 ), opt( 8, 0x2B0005 ),
                opt( 25, 0x190000 ), sk( 0, 10, 0 ) } ),
            /* 10 inbox */ row( 2, new int[][] { title( 28 ), panel( 0x1000, 29 ), sk( 0, 5, 0x10006 ) } ),
            /* 11 statistics */ row( 2, new int[][] { title( 4 ), panel( 0x20000, 4 ), sk( 0, 10, 0x30000 ) } ),
            /* 12 course info */ row( 2, new int[][] { title( 72 ), panel( 0x800000, 73 ), panel( 0x8000, 75 ), sk( 0, 10, 0 ) } ),
            /* 13 records */ row( 2, new int[][] { title( 3 ), panel( 0x4000, 3 ), panel( 0x80000, 3 ), sk( 0, 10, 0x30000 ) } ),
            /* 14 notice */ row( 2, new int[][] { title( 30 ), panel( 0x2000, 30 ), sk( 0, 10, 0x1000A ), sk( 1, 9, -1 ) } ),
            /* 15 replay */ row( 2, new int[][] { title( 31 ), panel( 0x1000, 34 ), sk( 1, 9, 0x210000 ), sk( 0, 10, 0x1000A ) } ),
            /* 16 */ row( 5, new int[][] { text( 81 ), sk( 1, 12, 0x140000 ), sk( 0, 13, 0x30000 ) } ),
            /* 17 */ row( 5, new int[][] { text( 27 ), sk( 1, 9, 0x30000 ) } ),
            /* 18 */ row( 5, new int[][] { text( 26 ), sk( 1, 12, 0x80000 ), sk( 0, 13, 0x30000 ) } ),
            /* 19 operator menu */ row( 2, new int[][] { title( 76 ), text( -1001 ), opt( 77, 0x90000 ), sk( 0, 10, 0x30000 ) } ),
            /* 20 operator screen */ row( 0, new int[][] { text( -1002 ), text( 76 ), opt( 80, 0xA0000 ) } ),
            /* 21 name entry */ row( 2, new int[][] { title( 39 ), opt( 40, 0x120000, 0x800 ), sk( 1, 14, 0x120000 ), sk( 0, 10, 0x10016 ) } ),
            /* 22 golfer select */ row( 2, new int[][] { title( 36 ), opt( 37, 0xF0000, 0x200 ), opt( 38, 0x100000, 0x400 ),
                lr( 0, 0x20000 ), lr( 1, 0x20000 ), sk( 1, 9, 0x10015 ), sk( 0, 10, 0x10006 ) } ),
            /* 23 start career? */ row( 5, new int[][] { text( 41 ), sk( 1, 12, 0x130000 ), sk( 0, 13, 0x2E0000 ) } ),
            /* 24 exit? */ row( 5, new int[][] { text( 17 ), sk( 1, 12, 0x40000 ), sk( 0, 13, 0x30000 ) } ),
            /* 25 pause */ row( 0, new int[][] { text( 42 ), sk( 1, 15, 0x20000 ), sk( 0, 15, 0xC000C ), opt( 44, 0xC000C ),
                opt( 32, 0x1D0000 ), opt( 45, 0x160000 ), opt( 23, 0x10006 ), opt( 46, 0x2B000C ) } ),
            /* 26 quit round? */ row( 0, new int[][] { text( 49 ), opt( 50, 0x1C0000 ), opt( 51, 0xC000C ), sk( 0, 10, 0xC000C ) } ),
            /* 27 cheats */ row( 0, new int[][] { text( 68 ), opt( 44, 0xC000C ), opt( 69, 0x1E0000, 0x10000 ),
                opt( 71, 0x1F0000, 0x20000 ), sk( 0, 10, 0xC000C ) } ),
            /* 28 practice */ row( 2, new int[][] { title( 82 ), opt( 83, 0x170000 ), opt( 84, 0x170001 ), opt( 129, 0x170002 ),
                opt( 79, 0x220000 ), sk( 0, 10, 0x30000 ) } ),
        };
    }

    // key code, action
    static final int[] KEYS = {
        -1, 0x40000, -2, 0x80000, -3, 0x10000, -4, 0x20000, -5, 0x100000, -6, 0x1000000, -7, 0x2000000,
        48, 0x1, 49, 0x2, 50, 0x40004, 51, 0x8, 52, 0x10010, 53, 0x100020, 54, 0x20040, 55, 0x80,
        56, 0x80100, 57, 0x200, 42, 0x800, 35, 0x400,
    };

    /**
     * args[0] is the output directory and must be given. args[1] optionally names the text source
     * instead of src/data/en.txt.
     */
    public static void main( String[] args ) throws IOException
    {
        File out = new File( args[0] );
        out.mkdirs();
        String textFile = args.length > 1 ? args[1] : "src/data/en.txt";

        // Every id starts as an empty resource in pack 4, so resmap lists all 244 ids and an unset
        // id is a zero-length entry.
        for( int i = 0; i < RESOURCES; i++ ) {
            packOf[i] = 4;
            res[i] = new byte[0];
        }

        // splash screens
        for( int i = 0; i <= 2; i++ ) {
            put( i, 2, png( 64, 32, 0xFF2E7D32 ) );
        }
        fontResources();
        // This two-colour palette is the one the font sheet's 1-bit encoding refers to as palette
        // 5.
        put( 5, 4, ints( new int[] { 0x00000000, 0xFFFFFFFF } ) );
        for( int i = 6; i <= 9; i++ ) {
            put( i, 4, png( 12, 12, 0xFFE0E0E0 ) );
        }
        put( 10, 4, png( 8, 22, 0xFF1B3D1B ) );
        put( 12, 4, png( 100, 20, 0xFF2E7D32 ) );
        // Each entry is {id, width, height}. The same size is put again at id + 6 in a second
        // colour, giving ids 14..24 in steps of 2.
        int[][] banners = { { 14, 25, 19 }, { 16, 8, 19 }, { 18, 31, 19 } };
        for( int i = 0; i < 3; i++ ) {
            put( banners[i][0], 4, png( banners[i][1], banners[i][2], 0xFF3C5A3C ) );
            put( banners[i][0] + 6, 4, png( banners[i][1], banners[i][2], 0xFF6B8E23 ) );
        }
        put( 26, 4, png( 28, 10, 0xFF6B8E23 ) );
        put( 28, 4, png( 8, 10, 0xFF6B8E23 ) );
        put( 30, 4, png( 26, 17, 0xFF3C5A3C ) );
        put( 32, 4, png( 12, 17, 0xFF3C5A3C ) );
        for( int i = 34; i <= 42; i += 2 ) {
            put( i, 4, png( 8, 8, 0xFFE0E0E0 ) );
        }
        // 3x3 frame boxes: frame k is the 8x8 cell (k%3, k/3)
        for( int i = 44; i <= 46; i += 2 ) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream( b );
            // The header is type 0x80, then 24x24. frameTable adds 9 frames whose 8x8 cells tile
            // the 24x24 image exactly.
            d.writeByte( 0x80 );
            d.writeShort( 24 );
            d.writeShort( 24 );
            frameTable( d, 3, 3, 8, 8 );
            d.write( png( 24, 24, 0xFF1B3D1B ) );
            put( i, 4, b.toByteArray() );
        }
        for( int i = 48; i <= 54; i += 2 ) {
            put( i, 4, png( 4, 5, 0xFFE0E0E0 ) );
        }
        put( 56, 4, png( 7, 5, 0xFFE0E0E0 ) );
        put( 58, 4, png( 8, 8, 0xFFFFD700 ) );
        put( 60, 4, png( 48, 64, 0xFF8D6E63 ) );
        put( 62, 4, png( 48, 64, 0xFF8D6E63 ) );
        // golfer palettes: transparent, skin, shirt, dark
        for( int i = 0; i < 12; i++ ) {
            // The shirt steps by 0x101010 per palette. For i = 2 it is 0x5070C0, and for i = 11 it
            // is 0xE10150, still below the alpha byte, so the OR keeps every palette opaque.
            put( 64 + i, 4, ints( new int[] { 0, 0xFFE0B090, 0xFF000000 | ( 0x3050A0 + i * 0x101010 ), 0xFF202020 } ) );
        }
        // Two bytes per char, high byte first. The first char is a space.
        put( 76, 4, shorts( " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" ) );
        put( 77, 4, png( 8, 8, 0xFFE0E0E0 ) );
        put( 79, 4, png( 8, 8, 0xFFFFD700 ) );
        put( 81, 4, png( 8, 8, 0xFFE0E0E0 ) );
        put( 83, 4, png( 20, 20, 0xFFFFD700 ) );
        put( 84, 4, ints( new int[] { 83 } ) );
        put( 85, 4, png( 12, 12, 0xFF606060 ) );
        put( 87, 4, png( 12, 12, 0xFFFFD700 ) );
        noticeTables();

        // play HUD, tables and golfer sheets (pack 1)
        put( 110, 1, png( 3, 3, 0xFFFF0000 ) );
        put( 112, 1, png( 3, 3, 0xFFFF00FF ) );
        put( 114, 1, png( 8, 8, 0xFFFF0000 ) );
        put( 116, 1, ints( new int[] { 0xFFFFFF, 0xFFFF00, 0xFF8080, 0x80FFFF, 0xFFC0FF, 0xC0C0C0, 0xC0C000, 0xC06060, 0x60C0C0, 0xC090C0 } ) );
        put( 117, 1, png( 80, 40, 0xFF303030 ) );
        for( int i = 118; i <= 120; i++ ) {
            put( i, 1, png( 16, 16, 0xFFFFD700 ) );
        }
        put( 121, 1, new byte[] { 4, 4, 30, 4, 56, 4 } );
        put( 122, 1, png( 26, 26, 0xFF303030 ) );
        put( 123, 1, png( 40, 30, 0xFF303030 ) );
        put( 125, 1, png( 40, 30, 0xFF505050 ) );
        for( int i = 127; i <= 133; i += 2 ) {
            put( i, 1, png( 10, 6, 0xFFE0E0E0 ) );
        }
        // Alpha 0, so every pixel is fully transparent.
        put( 135, 1, png( 8, 8, 0x00000000 ) );
        // Both sizes divide into 16x24 frames: 80/5 by 72/3 and 64/4 by 48/2.
        put( 136, 1, sheet( 80, 72, 5, 3 ) );
        put( 140, 1, sheet( 80, 72, 5, 3 ) );
        put( 138, 1, sheet( 64, 48, 4, 2 ) );
        put( 142, 1, sheet( 64, 48, 4, 2 ) );
        courseTables();

        // sounds (pack 3): menu music, lost jingle, won jingle
        for( int i = 241; i <= 243; i++ ) {
            // The notes are 60, 64 and 68 for ids 241, 242 and 243.
            put( i, 3, midi( 60 + ( i - 241 ) * 4 ) );
        }

        // the operator's default logo (Operator-Mode 3 without Operator-Logo)
        write( new File( out, "gmg.png" ), png( 96, 48, 0xFF1565C0 ) );
        // This must run after every put, since writeFiles reads res and packOf as they stand.
        writeFiles( out );
        writeTexts( new File( out, "en" ), textFile );
    }

    static void put( int id, int pack, byte[] data )
    {
        res[id] = data;
        packOf[id] = pack;
    }

    /**
     * Every glyph's advance, the space's too, with no spacing added: the font is monospaced, so one
     * advance serves all, and wrapping doesn't depend on the build machine's fonts. The calendar
     * fits its box with digits of 5 px or less.
     */
    static final int GLYPH_WIDTH = 5;

    /** Image 4: the font sheet, drawn from a standard font; resource 3: its character table. */
    static void fontResources() throws IOException
    {
        // 16 x 6 cells of 6x10 px give a 96x60 sheet: 96 cells for 94 glyphs.
        int cols = 16, rows = 6, cw = 6, ch = 10;
        int w = cols * cw, h = rows * ch;
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        g.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 8 ) );
        g.setColor( Color.WHITE );
        // The table holds the glyph count, the shared advance, then the 94 chars.
        short[] table = new short[2 + 94];
        table[0] = 94;
        table[1] = GLYPH_WIDTH;
        for( int i = 0; i < cols * rows; i++ )
        {
            // Cells 0..93 hold '!' (33) to '~' (126). Cells 94 and 95 stay blank.
            char c = (char)( 33 + i );
            int x = ( i % cols ) * cw, y = ( i / cols ) * ch;
            if( i < 94 )
            {
                table[2 + i] = (short) c;
                g.setClip( x, y, cw, ch );
                // The baseline sits 8 px into the 10 px cell. The clip keeps a glyph from spilling
                // into its neighbour's cell.
                g.drawString( String.valueOf( c ), x, y + 8 );
            }
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( b );
        d.writeByte( 0x83 );
        d.writeShort( w );
        d.writeShort( h );
        d.writeShort( cols );
        d.writeShort( rows );
        // All 96 cells get a frame, each only GLYPH_WIDTH (5) wide, so a cell's sixth column never
        // shows.
        for( int i = 0; i < cols * rows; i++ )
        {
            d.writeShort( ( i % cols ) * cw );
            d.writeShort( ( i / cols ) * ch );
            d.writeShort( GLYPH_WIDTH );
            d.writeShort( ch );
        }
        // enc 1: packed, 1 bit per pixel (2-colour palette 5), low bits first
        d.writeByte( 1 );
        // 96 * 60 = 5760 pixels, giving 720 bytes. The + 7 rounds up a partial last byte.
        byte[] bits = new byte[( w * h + 7 ) / 8];
        for( int p = 0; p < w * h; p++ )
        {
            // Any pixel over half alpha is set. Antialiasing is off, so drawn pixels are mostly
            // fully opaque.
            if( ( img.getRGB( p % w, p / w ) >>> 24 ) > 0x80 ) {
                // Pixel p goes to byte p / 8, bit p % 8. For p = 10 that is byte 1, bit 2.
                bits[p >> 3] |= 1 << ( p & 7 );
            }
        }
        d.write( bits );
        put( 4, 4, b.toByteArray() );

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        DataOutputStream dt = new DataOutputStream( t );
        for( int i = 0; i < table.length; i++ ) {
            dt.writeShort( table[i] );
        }
        // 96 big-endian shorts, so 192 bytes.
        put( 3, 4, t.toByteArray() );
    }

    /** A blank 2-bpp palette sheet (type 0x83) cut into cols x rows frames. */
    static byte[] sheet( int w, int h, int cols, int rows ) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( b );
        d.writeByte( 0x83 );
        d.writeShort( w );
        d.writeShort( h );
        // Frame sizes use integer division, so w and h should divide by cols and rows or the edge
        // pixels fall outside every frame.
        frameTable( d, cols, rows, w / cols, h / rows );
        d.writeByte( 1 );
        // every pixel is colour 2 (the shirt) of the golfer's 4-colour palette
        byte[] px = new byte[w * h * 2 / 8];
        java.util.Arrays.fill( px, (byte) 0xAA );
        d.write( px );
        return b.toByteArray();
    }

    static void frameTable( DataOutputStream d, int cols, int rows, int fw, int fh ) throws IOException
    {
        d.writeShort( cols );
        d.writeShort( rows );
        // Frames run row by row. With cols 3 and 8x8 cells, frame 4 sits at (8, 8).
        for( int k = 0; k < cols * rows; k++ )
        {
            d.writeShort( ( k % cols ) * fw );
            d.writeShort( ( k / cols ) * fh );
            d.writeShort( fw );
            d.writeShort( fh );
        }
    }

    static void noticeTables()
    {
        // 89: sender per notice id; 90: command of each notice; 91: 4 bytes per level
        byte[] senders = new byte[24];
        // The 15 senders fill ids 0..14. Ids 15..18 and 23 keep sender 0.
        System.arraycopy( NOTICE_SENDERS, 0, senders, 0, NOTICE_SENDERS.length );
        senders[19] = senders[20] = senders[21] = -1;
        senders[22] = 1;
        put( 89, 4, senders );
        int[] cmds = new int[24];
        // Notices without a command keep -1.
        java.util.Arrays.fill( cmds, -1 );
        cmds[15] = cmds[16] = 0x170000;
        cmds[19] = cmds[20] = 0x140000;
        cmds[21] = 0x200000;
        put( 90, 4, ints( cmds ) );
        // 13 entries of 4 bytes: the 12 events, then the challenge, matching the 13 rows of
        // RATINGS. Bytes 2 and 3 default to -1.
        byte[] levels = new byte[52];
        for( int l = 0; l < 13; l++ )
        {
            levels[4 * l + 2] = -1;
            levels[4 * l + 3] = -1;
        }
        // each win adds the next of notices 0..14, and events 0, 3 and 6 a second one
        for( int l = 0, n = 0; l < 12; l++ )
        {
            levels[4 * l + 2] = (byte) n++;
            if( l % 3 == 0 && l < 9 ) {
                levels[4 * l + 3] = (byte) n++;
            }
        }
        // byte 1 of event l-1: course info of event l shows that its rating went up (1 difficulty, 5 weather)
        for( int l = 1; l < 12; l++ )
        {
            // For example, event 3 raises difficulty from 0 to 1, so event 2's byte 1 becomes 1.
            // Event 2 only raises weather, so event 1's becomes 5. Difficulty wins when both
            // change.
            if( RATINGS[l][0] != RATINGS[l - 1][0] ) {
                levels[4 * ( l - 1 ) + 1] = 1;
            } else if( RATINGS[l][1] != RATINGS[l - 1][1] ) {
                levels[4 * ( l - 1 ) + 1] = 5;
            }
        }
        put( 91, 4, levels );
        // 92+k: the text ids in which %k% is replaced
        int[][] positions = new int[18][];
        for( int k = 0; k < 18; k++ ) {
            positions[k] = new int[0];
        }
        positions[1] = new int[] { 237 };
        positions[3] = new int[] { 74 };
        positions[5] = new int[] { 78 };
        positions[6] = new int[] { 75 };
        positions[7] = new int[] { 73 };
        positions[15] = new int[] { 43 };
        positions[16] = new int[] { 237, 238, 240, 242 };
        positions[17] = new int[] { 238 };
        for( int k = 0; k < 18; k++ ) {
            put( 92 + k, 4, ints( positions[k] ) );
        }
    }

    static void courseTables()
    {
        put( 144, 1, ints( TUTORIAL ) );
        // surface params per terrain type: friction, lie low, lie high, bounce divisor, unused
        put( 145, 1, bytes( new int[] {
            0xC8, 0x46, 0x55, 3, 0,  0xEB, 0x5F, 0x64, 2, 0,  0x78, 0x28, 0x3C, 6, 0,  0, 0, 0, 1, 0,
            0xF5, 0x50, 0x5A, 1, 0,  0xB4, 0x32, 0x46, 3, 0,  0xF0, 0x64, 0x64, 2, 0,  0xEB, 0x64, 0x64, 2, 0,
            0xF8, 0x64, 0x64, 2, 0,  0xA0, 0x28, 0x3C, 4, 0,  0xE6, 0x5A, 0x64, 2, 0,  0xEB, 0x5F, 0x64, 2, 0 } ) );
        // All 18 holes are par 4.
        byte[] pars = new byte[18];
        java.util.Arrays.fill( pars, (byte) 4 );
        put( 148, 1, pars );
        // events: [type, holes, hole ids..., opponent rows of scores relative to par]
        int[] opponents = new int[0];
        for( int l = 0; l < 12; l++ )
        {
            int type = EVENTS[l][0], first = EVENTS[l][1], holes = EVENTS[l][2];
            // Pairs events (types 4 and 5) carry two opponents and a partner. Every other type
            // carries one opponent.
            int rows = type == 4 || type == 5 ? 3 : 1;
            // The table holds type and hole count, the hole ids, and one score row per opponent.
            // For example, event 5 has 9 holes and 3 rows: 2 + 9 * 4 = 38 ints.
            int[] event = new int[2 + holes * ( rows + 1 )];
            event[0] = type;
            event[1] = holes;
            for( int h = 0; h < holes; h++ )
            {
                event[2 + h] = first + h;
                for( int r = 0; r < rows; r++ ) {
                    // Row r's score for hole h sits at 2 + (r + 1) * holes + h. The scores cycle
                    // through OPPONENT_SCORES, offset by hole, row and event.
                    event[2 + ( r + 1 ) * holes + h] = OPPONENT_SCORES[( h + 3 * r + l ) % OPPONENT_SCORES.length];
                }
            }
            put( 149 + l, 1, ints( event ) );
            // the opponents' names (text 159+id); in a pairs event the last one is the partner
            int[] ids = new int[opponents.length + rows];
            System.arraycopy( opponents, 0, ids, 0, opponents.length );
            for( int r = 0; r < rows; r++ ) {
                // For example, event 4's rows name opponents 0, 1 and 2.
                ids[opponents.length + r] = ( l + r ) % 4;
            }
            opponents = ids;
        }
        // the challenge and practice row: loadLevel picks any of the 18 holes, whose par it reads here
        int[] challenge = new int[2 + 18 * 2];
        challenge[1] = 18;
        for( int h = 0; h < 18; h++ ) {
            challenge[2 + h] = h + 1;
        }
        put( 161, 1, ints( challenge ) );
        // The 13 rating rows go at ids 162..174, 10 ints each, with only the first two set.
        for( int l = 0; l < 13; l++ ) {
            put( 162 + l, 1, ints( new int[] { RATINGS[l][0], RATINGS[l][1], 0, 0, 0, 0, 0, 0, 0, 0 } ) );
        }
        int[] terrain = { 0x3A7D2A, 0x5DAA3C, 0xE6D8A0, 0x2989FF, 0xB0B0B0, 0x1E5A1E, 0x202020, 0x6CBF4A,
            0x6FD25A, 0x2F4F2F, 0x66C852, 0x000000, 0x62B040, 0x56A036 };
        for( int i = 175; i <= 178; i++ ) {
            put( i, 1, ints( terrain ) );
        }
        int[] sky = new int[176];
        java.util.Arrays.fill( sky, 0x87CEEB );
        put( 179, 1, ints( sky ) );
        int[] trees = new int[12];
        for( int i = 0; i < 12; i += 4 )
        {
            trees[i] = 0x402010;
            trees[i + 1] = 0x805030;
            trees[i + 2] = 0x103010;
            trees[i + 3] = 0x40A040;
        }
        put( 180, 1, ints( trees ) );
        for( int i = 181; i <= 183; i++ ) {
            put( i, 1, bytes( new int[] { 0x00, 0x78, 0x8C, 0x10, 0x64, 0x03, 0x40, 0x28, 0x80, 0x80 } ) );
        }
        // the challenge's one opponent comes last
        int[] names = new int[opponents.length + 1];
        // The new last entry keeps its default 0, so the challenge's opponent is name 0.
        System.arraycopy( opponents, 0, names, 0, opponents.length );
        put( 184, 1, ints( names ) );
        int[] outlines = new int[18];
        int[] levels = new int[36];
        for( int l = 0; l < 18; l++ )
        {
            // Holes 0..8 go into pack 0 and holes 9..17 into pack 5.
            int pack = l < 9 ? 0 : 5;
            // Outlines take ids 185..202. Hole and height pairs take 204..239, so 203 and 240 sit
            // free for the two index tables.
            outlines[l] = 185 + l;
            put( 185 + l, pack, OUTLINE );
            levels[2 * l] = 204 + 2 * l;
            levels[2 * l + 1] = 205 + 2 * l;
            put( 204 + 2 * l, pack, l == 0 ? TUTORIAL_HOLE : HOLE );
            // A 28 x 14 grid of heights, preceded by its two dimensions.
            byte[] heights = new byte[2 + 28 * 14];
            heights[0] = 28;
            heights[1] = 14;
            // the plain hole rises gently along y, 2 a cell, so a putt breaks; the tutorial's is flat
            for( int c = 0; l > 0 && c < 28 * 14; c++ ) {
                // c / 28 is the row, 0..13, so heights run from -13 to 13. The l > 0 test leaves
                // hole 0 all zeros.
                heights[2 + c] = (byte)( 2 * ( c / 28 ) - 13 );
            }
            put( 205 + 2 * l, pack, heights );
        }
        put( 203, 1, ints( outlines ) );
        put( 240, 1, ints( levels ) );
    }

    // A par-4 hole (bounds 0,0-208,96): fairway, bunker, water, trees, green, a path, bushes, tee point, hole point
    static final byte[] HOLE = hole( new int[][] {
        { 1, 8, 32, 192, 32, 192, 64, 8, 64 }, { 2, 120, 66, 136, 66, 136, 76, 120, 76 },
        { 3, 60, 70, 90, 70, 90, 86, 60, 86 }, { 5, 16, 4, 200, 4, 200, 16, 16, 16 },
        { 8, 162, 36, 190, 36, 190, 60, 162, 60 }, { 4, 100, 66, 112, 66, 112, 76, 100, 76 },
        { 9, 140, 19, 154, 19, 154, 29, 140, 29 }, { 7, 16, 48 }, { 6, 176, 48 } } );

    /**
     * The career's 12 events: type (0, 1, 3 stroke play, 2 match play, 4 pairs match play, 5 pairs
     * stroke play), first hole id, holes. Nine holes record the best front nine after the 9th hole
     * of events 2, 4, 5, 7, 9 and 11; 18 holes the best back nine and 18 after the 18th of events 3,
     * 4, 6, 7 and 11.
     */
    static final int[][] EVENTS = { { 0, 1, 3 }, { 0, 10, 3 }, { 2, 1, 9 }, { 0, 1, 18 }, { 4, 1, 18 }, { 5, 10, 9 },
        { 3, 1, 18 }, { 2, 1, 18 }, { 1, 4, 3 }, { 0, 10, 9 }, { 0, 7, 3 }, { 5, 1, 18 } };

    // the opponents' scores relative to par, taken in turn
    static final int[] OPPONENT_SCORES = { 0, 1, 0, -1, 1, 0, 2, 0, 1 };

    // per event and the challenge: difficulty (text 91+v), weather (text 85+v)
    static final int[][] RATINGS = { { 0, 0 }, { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 1 }, { 1, 2 }, { 2, 2 }, { 2, 2 },
        { 2, 3 }, { 3, 3 }, { 3, 3 }, { 4, 3 }, { 2, 1 } };

    // the sender (text 193+v) of the notices 0..14 that wins bring
    static final byte[] NOTICE_SENDERS = { 0, 3, 1, 1, 1, 4, 5, 3, 1, 4, 5, 1, 5, 1, 0 };

    // The tutorial's hole, laid out around the ball positions its steps put the ball on: trees at
    // 64,18, bunker at 188,40, fairway at 169,51, fringe at 196,47 and green at 189,58.
    static final byte[] TUTORIAL_HOLE = hole( new int[][] {
        rect( 1, 8, 20, 172, 64 ), rect( 5, 50, 8, 74, 21 ), rect( 10, 178, 44, 200, 64 ),
        rect( 2, 182, 33, 196, 42 ), rect( 8, 180, 47, 193, 62 ), { 7, 16, 49 }, { 6, 186, 54 } } );

    /** A rectangle with a vertex in the middle of each side too, so the smoothed edge stays straight. */
    static int[] rect( int type, int x0, int y0, int x1, int y1 )
    {
        // For example, rect(1, 8, 20, 172, 64) gives midpoints 90 and 42. Vertices run clockwise
        // from the top-left.
        int xm = ( x0 + x1 ) / 2, ym = ( y0 + y1 ) / 2;
        return new int[] { type, x0, y0, xm, y0, x1, y0, x1, ym, x1, y1, xm, y1, x0, y1, x0, ym };
    }

    // The course's outline: outside it the ball is out of bounds.
    static final byte[] OUTLINE = polygon( new int[] { -1, 2, 2, 206, 2, 206, 94, 2, 94 } );

    /**
     * A tutorial step: its text fades in and waits for FIRE (key 0 skips the tutorial), fades out
     * and lets the player take the shot that the check flag judges. A success skips 5 steps to the
     * next lesson; a failure shows the second text and goes back 4 steps to the shot.
     */
    static int[] lesson( int text, int retry, int check )
    {
        // 16 ints, so a success's 5-step skip and a failure's 4-step return depend on this exact
        // layout.
        return new int[] { text, 2, -1, 0x180000, -1, 4, -1, check, retry, 2, -1, 0x180000, -1, 4, -1, 0x40000000 };
    }

    /**
     * 4 + 6 * 16 + 4 = 104 ints.
     */
    static final int[] TUTORIAL = concat( new int[][] { { 300, 2, -1, 0x180000 },
        lesson( 301, 302, 0x1000 ), lesson( 303, 304, 0x4000 ), lesson( 305, 306, 0x2000 ),
        lesson( 307, 308, 0x8000 ), lesson( 309, 310, 0x10000 ), lesson( 311, 312, 0x20000 ),
        { 313, 2, -1, 0x80000 } } );

    static int[] concat( int[][] parts )
    {
        // The first pass sums the lengths so the second can copy into one array of the exact size.
        int n = 0;
        for( int i = 0; i < parts.length; i++ ) {
            n += parts[i].length;
        }
        int[] all = new int[n];
        n = 0;
        for( int i = 0; i < parts.length; i++ )
        {
            System.arraycopy( parts[i], 0, all, n, parts[i].length );
            n += parts[i].length;
        }
        return all;
    }

    /** A polygon file: u16LE bounds, then each polygon, then the polygon count. */
    static byte[] hole( int[][] polys )
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Every hole, the tutorial's too, shares the 0,0-208,96 bounds.
        int[] bounds = { 0, 0, 208, 96 };
        for( int i = 0; i < 4; i++ )
        {
            b.write( bounds[i] );
            b.write( bounds[i] >> 8 );
        }
        for( int i = 0; i < polys.length; i++ )
        {
            byte[] p = polygon( polys[i] );
            b.write( p, 0, p.length );
        }
        // The count is a single byte written after the polygons, so at most 255 polygons fit.
        b.write( polys.length );
        return b.toByteArray();
    }

    /** u8 vertex count, u8 type (left out for type -1, an outline), then each vertex as 0x88, u16LE x, u16LE y. */
    static byte[] polygon( int[] p )
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // For example, 9 ints (a type and 4 points) give 4 vertices. A single point, like the tee,
        // gives 1.
        b.write( ( p.length - 1 ) / 2 );
        // OUTLINE's type -1 writes no type byte, so its first vertex follows the count directly.
        if( p[0] >= 0 ) {
            b.write( p[0] );
        }
        for( int i = 1; i < p.length; i += 2 )
        {
            // 0x88 separates vertices, so it never precedes the first.
            if( i > 1 ) {
                b.write( 0x88 );
            }
            // write keeps the low 8 bits, so coordinates above 65535 lose their high bits.
            b.write( p[i] );
            b.write( p[i] >> 8 );
            b.write( p[i + 1] );
            b.write( p[i + 1] >> 8 );
        }
        return b.toByteArray();
    }

    static byte[] midi( int note )
    {
        // This is a format 0 file with one track at 96 ticks a quarter. The track length 0x0F
        // counts the 15 event bytes after it and must change with them.
        return bytes( new int[] { 0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 0x0F, 0x00, 0xC0, 0x00, 0x00, 0x90, note, 0x40, 0x60, 0x80, note, 0x40,
            0x00, 0xFF, 0x2F, 0x00 } );
    }

    static byte[] png( int w, int h, int argb ) throws IOException
    {
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        for( int y = 0; y < h; y++ ) {
            for( int x = 0; x < w; x++ ) {
                img.setRGB( x, y, argb );
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write( img, "png", b );
        return b.toByteArray();
    }

    static byte[] ints( int[] v )
    {
        byte[] b = new byte[v.length * 4];
        for( int i = 0; i < v.length; i++ )
        {
            // Big-endian: 0x00FF0000 gives 00 FF 00 00.
            b[4 * i] = (byte)( v[i] >> 24 );
            b[4 * i + 1] = (byte)( v[i] >> 16 );
            b[4 * i + 2] = (byte)( v[i] >> 8 );
            b[4 * i + 3] = (byte) v[i];
        }
        return b;
    }

    static byte[] bytes( int[] v )
    {
        byte[] b = new byte[v.length];
        for( int i = 0; i < v.length; i++ ) {
            // Only the low 8 bits are kept, so 0xC8 and -56 give the same byte.
            b[i] = (byte) v[i];
        }
        return b;
    }

    static byte[] shorts( String s )
    {
        byte[] b = new byte[s.length() * 2];
        for( int i = 0; i < s.length(); i++ )
        {
            // Each UTF-16 code unit is written high byte first.
            b[2 * i] = (byte)( s.charAt( i ) >> 8 );
            b[2 * i + 1] = (byte) s.charAt( i );
        }
        return b;
    }

    /** The packs pk0..pk5 and resmap, which indexes them. */
    static void writeFiles( File out ) throws IOException
    {
        ByteArrayOutputStream[] packs = new ByteArrayOutputStream[PACKS];
        int[] offset = new int[RESOURCES];
        for( int p = 0; p < PACKS; p++ ) {
            packs[p] = new ByteArrayOutputStream();
        }
        for( int i = 0; i < RESOURCES; i++ )
        {
            // The offset is the pack's size before this resource is appended. Resources follow one
            // another in id order, zero-length ones taking no bytes.
            offset[i] = packs[packOf[i]].size();
            packs[packOf[i]].write( res[i] );
        }

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( b );
        // The layout is a zero byte, the pack count, the resource count, 10 ASCII bytes, the pack
        // entries, the resource entries, the keys, then the menu rows.
        d.writeByte( 0 );
        d.writeByte( PACKS );
        d.writeInt( RESOURCES );
        // writeBytes keeps only each char's low byte, giving 10 bytes.
        d.writeBytes( "enenenenen" );
        for( int p = 0; p < PACKS; p++ )
        {
            d.writeByte( p );
            d.writeInt( 0 );
            d.writeInt( packs[p].size() );
            write( new File( out, "pk" + p ), packs[p].toByteArray() );
        }
        for( int i = 0; i < RESOURCES; i++ )
        {
            d.writeByte( packOf[i] );
            d.writeInt( offset[i] );
            d.writeInt( res[i].length );
        }
        // 19 pairs. The count is one byte, so at most 255 keys.
        d.writeByte( KEYS.length / 2 );
        for( int k = 0; k < KEYS.length; k += 2 )
        {
            // A negative key code is stored as 16-bit two's complement, so -1 becomes 0xFFFF.
            d.writeShort( KEYS[k] );
            d.writeInt( KEYS[k + 1] );
        }
        int[][] rows = menus();
        // 29 rows. Each is written with its int count first, so rows may differ in length.
        d.writeByte( rows.length );
        for( int r = 0; r < rows.length; r++ )
        {
            d.writeInt( rows[r].length );
            for( int k = 0; k < rows[r].length; k++ ) {
                d.writeInt( rows[r][k] );
            }
        }
        write( new File( out, "resmap" ), b.toByteArray() );
    }

    /**
     * The text table: u16 count, then per text a flags byte 1 (one Latin-1 byte per char), u16
     * length and the chars. Lines of the source are "id text"; "\n" is a line break; ids not
     * listed are "-".
     */
    static void writeTexts( File out, String source ) throws IOException
    {
        String[] texts = new String[TEXTS];
        BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( source ), "UTF-8" ) );
        String line;
        while( ( line = in.readLine() ) != null )
        {
            int sp = line.indexOf( ' ' );
            // Empty lines, lines starting with '#' and lines without a space are skipped.
            if( line.length() == 0 || line.charAt( 0 ) == '#' || sp < 0 ) {
                continue;
            }
            // The id must be a number in 0..361, or parseInt or the array index throws. A repeated
            // id keeps its last line.
            texts[Integer.parseInt( line.substring( 0, sp ) )] = line.substring( sp + 1 ).replace( "\\n", "\n" );
        }
        in.close();

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( b );
        d.writeShort( TEXTS );
        for( int i = 0; i < TEXTS; i++ )
        {
            // Ids the source leaves out become "-".
            String s = texts[i] == null ? "-" : texts[i];
            d.writeByte( 1 );
            // Under ISO-8859-1 every char is one byte, with chars outside Latin-1 becoming '?', so
            // this count equals the bytes written.
            d.writeShort( s.length() );
            d.write( s.getBytes( "ISO-8859-1" ) );
        }
        write( out, b.toByteArray() );
    }

    static void write( File f, byte[] data ) throws IOException
    {
        FileOutputStream o = new FileOutputStream( f );
        o.write( data );
        o.close();
    }
}
