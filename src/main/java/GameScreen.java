import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements java.lang.Runnable, PlayerListener, MessageListener
{
    private static long seed;
    private String recordPrefix = "BRRS";
    private byte[][] recordData = new byte[2][];
    private static byte[] resourceTable;  // 9 bytes per entry: pack index (-1 for a separate file), offset, size
    private static byte[] packTable;      // 9 bytes per entry: pack file number, offset, size
    private static byte[][] packData;
    private static byte[] stringTable;
    private int[][] actionTable;
    private static int[] intTable;
    private static Class imageFactory;
    private static int[] codeTable;
    private int[] colorRed2 = new int[256];
    private int[] palette = new int[256];
    private Image[][] frameImages = new Image[128][];
    private byte[][] byteCache = new byte[128][];
    private boolean[] frameAnimated = new boolean[128];
    private static short[] shortTable;
    private static Font[] fonts = new Font[2];
    private static int[] fontSizes = new int[2];
    private static int[] colorPair = new int[2];
    private static short[][] tileRows = new short[2][];
    private static int currentFont = -1;
    private static byte[][] byteTables;
    private static long lastSwitchTime;
    private static long lastTimestamp;
    private int volume = 100;
    private int[] colorTable = { 589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1 };
    private String[] mimeTypes = { "audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav" };
    private byte[][] soundData = new byte[3][];
    private int[] channelLevels = new int[3];
    private Player[] players = new Player[3];
    private int[] channelPans = new int[3];
    private int[] loopCounts = new int[3];
    public AppHost midlet;
    private static int flags;
    private static int keyFlags;
    private static int helpMode;
    private static int actionFlags;
    private static int pauseFlags = 1;
    private static String titleText;
    private static String rightLabel;
    private static Thread gameThread;
    private static long frameStart;
    private static long frameEnd;
    private static int progressPercent;
    private static int angleCounter;
    private static int heldKeys;
    private static int frameCount;
    private static int[] trigTable;
    private int[] boardCells;
    private int tippos;
    private int fonnum;
    private static byte[] byteBuffer;
    private static int cursorX;
    private static int activeSlot;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int dirtyFlags;
    private static int cursorState;
    private static char[] charBuffer;
    private static int lastKey = -1;
    private static int colIndex = -1;
    private static byte currentKey = -1;
    private static int fontId;
    private static int frameCounter2;
    private static int dayIndex;
    private static int animTicks;
    private static int elapsedMs;
    private static int gravity;
    private static int phase;
    private static int ammo;
    private static int coins;
    private static int[] colorTable2 = new int[76];
    private static int[] extraTableOne;
    private static int[] ambientOffsets;
    private static byte[] animData;
    private static byte[] spriteIndex;
    private static byte[] attackStats = new byte[2];
    private static byte[] bonusB = new byte[2];
    private static byte lastDirection2;
    private static int mapCols;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int mapMaxX;
    private static int mapMaxY;
    private static int zoomScale;
    private static short[][] envelopes;
    private static short[] borderPolygon;
    private static short[] ampSlots = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int drawOffsetX;
    private static int[] enemyX;
    private static byte[] bulletData;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bandColors;
    private static int[] lineOffsets;
    private static Image backgroundImage;
    private static Image bufferImage;
    private static int lastScreen = -1;
    private static Graphics screenGraphics;
    private static int bonus;
    private static int mapOriginY;
    private static int mapOriginX;
    private static int combo;
    private static int scoreBonus;
    private static int lifeBonus;
    private static int camSin;
    private static int baseHeight;
    private static int camX;
    private static int camY;
    private static int camAngle;
    private static int[] columnColors = new int[176];
    private static int[] columnTops = new int[176];
    private static byte[][] frameData;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static int boxX;
    private static int boxY;
    private static int[] animFrames;
    private static int[][] collisionMap;
    private static int[] gradientFrom;
    private static int[] colOffsets;
    private static int[] rowCounts;
    private static int[] directionTable = { 7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3 };
    private static int lastDirection = -1;
    private static int animIndex;
    private static int goalX;
    private static int goalY;
    private static int startX;
    private static int startY;
    private static int attackPower;
    private static int animPhase2;
    private static int angleA;
    private static int angleB;
    private static int gold;
    private static int dialRadius;
    private static int cellWidth;
    private static int chestCount;
    private static int frameCounter;
    private static int armorLevel;
    private static int energy;
    private static int baseVolume;
    private static int currentSector;
    private static int maxHealth;
    private static int scale = 256;
    private static int boostTicks = 0;
    private static int boostX;
    private static int boostY;
    private static int moveFlag;
    private static int animTick;
    private static int animPhase;
    private static int mode16;
    private static int enemyCount;
    private static int bossHealth;
    private static int bossPhase;
    private static int gainLevel;
    private static int explosionTimer;
    private static short lastValue;
    private static boolean animating;
    private static boolean soundEnabled;
    private static short[] blockIndices = new short[192];
    private static int iconIdA;
    private static int iconIdB;
    private static Image backgroundImage2;
    private static int lastTouchX = -1;
    private static int altSprite = -1;
    private static int audioIndex = -1;
    private static int rowOffset;
    private static int wordCount;
    private static int headerOffset;
    private static int actionCount;
    private static int mapWidth;
    private static int mapHeight2;
    private static int limitHeight;
    private static int limitWidth;
    private static String[] labels;
    private static int[] cells;
    private static byte[] flags2;
    private static Image hudImage;
    private static int[] cursorIndexTable = { 12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14 };
    private static Image[] dialImages = new Image[4];
    private static byte[] dataBlobA;
    private static byte[][] dataRows;
    private static byte byteStateC;
    private static byte levelIndex;
    private static byte byteStateE;
    private static byte direction;
    private static byte[] keyStates = new byte[8];
    private static boolean active;
    private static String[] helpText;
    private static int scrollOffset;
    private static int cursorY;
    private static int hudWidth;
    private static int blinkFlags;
    private static int currentId;
    private static byte choiceKind;
    private static int[] formationTable;
    private static int actionCode = -1;
    private static int[][] levelTable;
    private static int[][] levelTable2;
    private static int[][] hudCols;
    private static int hitTile;
    private static byte currentItem;
    private static boolean debugMode = false;
    private static short basePitch;
    private static byte chosenAction;
    private static byte difficulty;
    private static byte[] pitchBounds = new byte[2];
    private static byte bonusFlag;
    private static byte distanceLevel;
    private static int cursorCol;
    private static int cursorRow;
    private static byte cursorIndex2;
    private static short[] cellCounts = new short[18];
    private static byte[] colorKeys2 = new byte[4];
    private static byte slotCount = 0;
    private static byte slotIndex = 0;
    private static byte paletteIndex;
    private static byte savedIndex;
    private static boolean gameOverFlag;
    private static byte flagReached;
    private static int[] scoreCounters = new int[33];
    private static byte languageIndex;
    private static String[][] dialogLines = new String[16][];
    private static String[] dialogSpeakers;
    private static int[][] dialogPositions;
    private static int dialogTimer;
    private static byte[] dialogBytes;
    private static byte[] dialogTextBytes;
    private static int[] dialogIds;
    private static int[] colorKeys;
    private static int dialogX;
    private static int dialogY;
    private static int dialogColor;
    private static String[] hintLines;
    private static byte dialogState;
    private static int dialogIndex = -1;
    private static boolean dialogOpen;
    private static byte dialogFlag;
    private static String[][] levelScripts;
    private static String[] calendarRows;
    private static String dateText;
    private static int colorRed;
    private static int colorGreen;
    private static int colorBlue;
    private static int rippleChvl;
    private static int questReward;
    private static int monthStep;
    private static char[] charTable;
    private static int caretPos;
    private static int[] jTable;
    private static int bpIndex = -1;
    private static int currentQuest = -1;
    private static byte menuState;
    private static byte menuIndex;
    private static byte menuTop;
    private static byte menuFlag;
    private static int menuTimer;
    private static byte alertLevel;
    private static Image background;
    private static String[] footerLines;
    private static String[] headerLines;
    private static String fallbackText;
    private static String operatorUrl;
    private static int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public GameScreen()
    {
        super( false );
        setFullScreenMode( true );
    }

    public final void paint(Graphics g)
    {
        paintScreen(g);
    }

    private static int nextRandom( int v )
    {
        // This is a 48-bit linear congruential step. Bits 17 to 48 are then taken as the value.
        seed = seed * 0x5deece66dL + 11L & 0xffffffffffffL;

        int value = (int)( seed >>> 17 );

        // A zero bound returns 0 so the modulo below cannot throw. The result can be negative,
        // because value is signed and Java's % keeps the sign of the dividend.
        if( v == 0 ) {
            return 0;
        }

        return value % v;
    }

    private boolean saveRecord( int i )
    {
        boolean u = false;

        String name = new StringBuffer().append( recordPrefix ).append( i ).toString();

        // Nothing is written when the slot holds no data, and the method returns false.
        if( this.recordData[i] != null )
        {
            RecordStore store = null;

            try
            {
                store = RecordStore.openRecordStore( name, true );

                if( store != null )
                {
                    int iobj = -1;

                    // The existing record id is noted before the new record is added. The old
                    // record is deleted only after the add succeeds, so a failed write leaves the
                    // previous save in place.
                    if( store.getNumRecords() > 0 )
                    {
                        RecordEnumeration re = store.enumerateRecords( null, null, false );

                        if( re != null )
                        {
                            int recordId = re.nextRecordId();

                            re.destroy();

                            iobj = recordId;
                        }
                    }

                    store.addRecord( this.recordData[i], 0, this.recordData[i].length );

                    if( iobj != -1 ) {
                        store.deleteRecord( iobj );
                    }

                    u = true;
                }
            }
            catch( Exception exception ) {}

            try
            {
                if( store != null ) {
                    store.closeRecordStore();
                }

            } catch( Exception exception1 ) {}
        }

        return u;
    }

    private byte[] loadRecord( int i )
    {
        String name = new StringBuffer().append( recordPrefix ).append( i ).toString();

        byte data[] = null;

        try
        {
            RecordStore store = RecordStore.openRecordStore( name, false );

            if( store != null )
            {
                RecordEnumeration re = store.enumerateRecords( null, null, false );

                if( re != null )
                {
                    // Only the first record from the enumeration is returned. saveRecord keeps at
                    // most one record per store. The result is null if the store is missing or
                    // empty.
                    if( re.hasNextElement() ) {
                        data = re.nextRecord();
                    }
                }

                store.closeRecordStore();
            }
        }
        catch( Exception exception ){ }

        return data;
    }

    private static short readShort( byte[] b, int offset)
    {
        // The two bytes are read big-endian and the result is sign-extended by the short cast.
        return (short)( ( b[offset] & 0xff ) << 8 | b[offset + 1] & 0xff );
    }

    private static int readInt( byte[] d, int offset )
    {
        return ( d[offset] & 0xff ) << 24 | ( d[offset + 1] & 0xff ) << 16 | ( d[offset + 2] & 0xff ) << 8 | d[offset + 3] & 0xff;
    }

    /**
     * The value is written big-endian. The offset just past the four bytes is returned, so calls
     * can be chained.
     */
    private static int writeInt( byte b[], int offset, int value )
    {
        b[offset++] = (byte)( value >> 24 );
        b[offset++] = (byte)( value >> 16 );
        b[offset++] = (byte)( value >> 8 );
        b[offset++] = (byte) value;

        return offset;
    }

    private DataInputStream openResource(String s)
    {
        // The class is cached on first use and reused as the base for resource lookups. The
        // leading "/" makes the name absolute rather than relative to a package.
        if( imageFactory == null ) {
            imageFactory = getClass();
        }

        return new DataInputStream( imageFactory.getResourceAsStream( new StringBuffer().append( "/" ).append( s ).toString() ) );
    }

    private byte[] readResource( String name, int size )
    {
        byte[] out = null;

        DataInputStream in = openResource( name );

        try
        {
            // A size of -1 means the length is unknown, and the stream is read byte by byte until
            // the end. Any I/O failure yields null.
            if( size == -1 )
            {
                ByteArrayOutputStream byteArrayOutputStream;

                int b;

                for( byteArrayOutputStream = new ByteArrayOutputStream(); ( b = in.read() ) != -1; byteArrayOutputStream.write( b ) ) {}

                out = byteArrayOutputStream.toByteArray();

                byteArrayOutputStream.close();
            }
            else
            {
                out = new byte[size];

                in.readFully(out);
            }

            in.close();
        }
        catch( Exception ex ){}

        return out;
    }

    private void loadPack( int index )
    {
        // A pack that is already loaded is not read again. Each packTable entry is 9 bytes: a pack
        // file number, an offset and a size. A pack number of -1 leaves the slot null.
        if( packData[index] != null ) {
            return;
        }

        byte pack = packTable[index * 9];

        if( pack != -1 )
        {
            String name = new StringBuffer().append( "pk" ).append( pack ).toString();

            int offset = readInt( packTable, index * 9 + 1 );
            int size = readInt( packTable, index * 9 + 5 );

            DataInputStream in = openResource( name );

            try
            {
                in.skip( offset );

                int pos = 0;

                packData[index] = new byte[size];

                int read;

                // read may return fewer bytes than asked for, so the loop continues until size
                // bytes are in or the stream ends.
                for( ; ( read = in.read( packData[index], pos, size - pos ) ) > 0; pos += read ) {}

                in.close();
            }
            catch( IOException ex ) {}
        }

        System.gc();
    }

    private static void releasePack( int index )
    {
        if( packData[index] != null )
        {
            packData[index] = null;

            System.gc();
        }
    }

    private byte[] loadResource( int index )
    {
        byte[] out = null;

        byte pack = resourceTable[index * 9];

        int size = readInt( resourceTable, index * 9 + 5 );

        // A resource in a pack is copied out of packData. The pack must already be loaded with
        // loadPack, or the result is null. A pack index of -1 means the resource is a separate
        // file named "ur" followed by the index.
        if( pack != -1 )
        {
            int offset = readInt( resourceTable, index * 9 + 1 );

            if( packData[pack] != null )
            {
                out = new byte[size];

                System.arraycopy( packData[pack], offset, out, 0, size );
            }
        }
        else
        {
            out = readResource( new StringBuffer().append( "ur" ).append( index ).toString(), size );
        }

        return out;
    }

    private int[] readIntArray( int index )
    {
        int[] values = null;

        byte[] bytes = getTileData( index );

        if( bytes != null )
        {
            // Every 4 bytes become one big-endian int. Trailing bytes that do not make a full int
            // are dropped.
            values = new int[bytes.length >> 2];

            for( int k = 0; k < values.length; k++ ) {
                values[k] = readInt( bytes, k << 2 );
            }
        }

        return values;
    }

    // two-character string at the given slot of the string table
    private static String getStringCode( int index )
    {
        // Each slot is 2 bytes, so slot k starts at byte 2k and the bytes are decoded with the
        // platform default charset.
        return new String( stringTable, index << 1, 2 );
    }

    private static Image createPng(int width, int height, int fourBitMode, byte[] palette, byte[] data, boolean stored)
    {
        int blockStart, rpos, bpos, c;

        // The image is always written at 8 bits per pixel, so a row is width bytes long.
        // fourBitMode is not used here.
        int bpr = (width * 8 + 7) >> 3; // bytes per row

        int rawSize = stored ? data.length : (bpr + 1) * height; // +1 per row for filter byte

        int bytesPerDeflateBlock = 64000 / (bpr + 1) * (bpr + 1);

        // Each deflate block holds a whole number of rows, as many as fit in 64000 bytes, so a
        // stored block's 16-bit LEN never overflows. With bpr 100, 633 rows of 101 bytes give
        // 63933 bytes per block.
        int deflateBlockCount = (rawSize + bytesPerDeflateBlock - 1) / bytesPerDeflateBlock;

        int colorCount = palette.length >> 2;

        // The size 87 covers the fixed bytes. These are the 8-byte signature, IHDR as 25, three
        // 12-byte chunk frames for PLTE, tRNS and IDAT, the 2-byte zlib header, 4 bytes of
        // Adler-32 and IEND as 12. The data block headers, the 3 RGB bytes plus 1 alpha byte per
        // colour, and the rows are added on top. In stored mode the extra block and zlib bytes
        // stay reserved even though they are not written.
        byte[] png = new byte[87 + rawSize + (deflateBlockCount * 5) + (colorCount * 4)];

        int n = writeInt( png, 0, -1991225785 );       // 0x89504E47

        n = writeInt( png, n, 218765834 );             // 0x0D0A1A0A
        n = writeInt( png, n, 13 );                    // (chunk size)
        n = writeInt( png, n, 1229472850 );            // "IHDR"
        n = writeInt( png, n, width );
        n = writeInt( png, n, height );
        png[n++] = 8;
        n = writeInt( png, n, 50331648 );              // color type 3 (indexed), compression, filter, interlace 0
        n = writeInt( png, n, crc32( png, n, 17 ) );   // 17 = 4+13

        // Palette entries are 4 bytes each: alpha, red, green, blue
        n = writeInt( png, n, colorCount * 3 );
        n = writeInt( png, n, 1347179589 );            // "PLTE"

        for( int k = 0; k < colorCount; k++ )
        {
            png[n++] = palette[(k << 2) + 1];
            png[n++] = palette[(k << 2) + 2];
            png[n++] = palette[(k << 2) + 3];
        }

        n = writeInt( png, n, crc32( png, n, colorCount * 3 + 4 ) );

        n = writeInt( png, n, colorCount );
        n = writeInt( png, n, 1951551059 );            // "tRNS"

        for( int k = 0; k < colorCount; k++ )
        {
            png[n++] = palette[k << 2];
        }

        n = writeInt( png, n, crc32( png, n, colorCount + 4 ) );

        if( stored )
        {
            // data already holds a complete zlib stream
            n = writeInt( png, n, data.length );
            n = writeInt( png, n, 1229209940 );        // "IDAT"

            System.arraycopy( data, 0, png, n, data.length );

            n += data.length;

            // The CRC spans the IDAT type plus the copied zlib stream.
            n = writeInt( png, n, crc32( png, n, 4 + data.length ) );
        }
        else
        {
            // The IDAT length is the raw rows plus 2 bytes of zlib header, 5 bytes per stored
            // block header and 4 bytes of Adler-32. That is where the 6 comes from, with the 4
            // from the checksum and 2 from the header.
            n = writeInt( png, n, ( int )( rawSize + 6 + deflateBlockCount * 5 ) );

            n = writeInt( png, n, 1229209940 );        // "IDAT"

            int pos = n;

            // Zlib header (2 bytes):
            //   0x78  CM=8 (deflate), CINFO=7 (32K window)
            //   0xDA  FCHECK=26, no preset dictionary, FLEVEL=3 (slowest/best)
            png[pos++] = 120;  // CMF: CM=8, CINFO=7
            png[pos++] = -38;  // FLG: FCHECK + FLEVEL

            for( blockStart = 0; blockStart < rawSize; blockStart += bytesPerDeflateBlock )
            {
                c = rawSize - blockStart;

                if( c > bytesPerDeflateBlock ) { c = bytesPerDeflateBlock; }

                // Stored deflate block header (5 bytes):
                //   BFINAL + BTYPE=00 (stored)
                //   LEN (2 bytes LE), NLEN (1's complement of LEN, 2 bytes LE)
                png[pos++] = ( byte )( c + blockStart == rawSize ? 1 : 0 );

                png[pos++] = ( byte ) c;
                png[pos++] = ( byte )( c >> 8 );
                png[pos++] = ( byte )~c;
                png[pos++] = ( byte )( ~c >> 8 );

                // Rows whose start lies inside this block are copied whole. Since blocks are
                // row-aligned, the ranges from rpos to bpos cover every row exactly once.
                rpos = blockStart / ( bpr + 1 );
                bpos = ( blockStart + c ) / ( bpr + 1 );

                for( int row = rpos; row < bpos; row++ )
                {
                    // Raw row: filter byte (0 = None) then bpr bytes of pixel data
                    png[pos++] = 0;

                    System.arraycopy( data, row * bpr, png, pos, bpr );

                    pos += bpr;
                }
            }

            // Adler-32 of the uncompressed data, skipping the stored block headers
            blockStart = rawSize + 5 * ( ( rawSize - 1 ) / bytesPerDeflateBlock );

            c = 1;
            int adlerB = 0;
            int chunkSync = bytesPerDeflateBlock;
            // The Adler-32 scan starts at the first row's filter byte. It walks back from pos by
            // rawSize plus one 5-byte header for every block after the first. The zlib header and
            // the first block header sit before that point.
            int adlerStart = pos - blockStart;
            int adlerEnd = pos;

            int mod = 65521;

            while( adlerStart < adlerEnd )
            {
                c = ( c + ( png[adlerStart] & 0xff ) ) % mod;
                adlerB = ( adlerB + c ) % mod;

                adlerStart++;

                chunkSync--;

                // After a full block of data bytes, the next 5-byte block header is skipped so it
                // is not counted in the checksum. The counter resets only on exact block
                // boundaries, which matches how the writer split the rows.
                if( chunkSync == 0 ) { adlerStart += 5; chunkSync = bytesPerDeflateBlock; }
            }

            // The Adler-32 result is stored big-endian as B in the high half and A in the low
            // half, where A starts at 1 and B at 0.
            pos = writeInt( png, pos, adlerB << 16 | c );

            // 15 = 4 ("IDAT") + 2 (zlib header) + 5 (first block header) + 4 (Adler-32)
            n = writeInt( png, pos, crc32( png, pos, rawSize + 15 + 5 * ( ( rawSize - 1 ) / bytesPerDeflateBlock ) ) );
        }

        n = writeInt( png, n, 0 );             // length IEND
        n = writeInt( png, n, 1229278788 );    // "IEND"

        // IEND has no data, so its CRC is a constant and is not computed.
        n = writeInt( png, n, -1371381630 );   // CRC IEND

        return Image.createImage( png, 0, png.length );
    }

    private static int crc32( byte[] b, int y, int l )
    {
        int crc = -1;
        int i;

        if( codeTable == null )
        {
            codeTable = new int[256];

            for( i = 0; i < 256; i++ )
            {
                int c = i;

                for( int x = 0; x < 8; x++ )
                {
                    if( ( c & 1 ) == 1 ) {
                        c = 0xedb88320 ^ c >>> 1;
                    }
                    else {
                        c >>>= 1;
                    }
                }

                codeTable[i] = c;
            }
        }

        // The CRC covers the l bytes that end just before offset y. Callers pass the position
        // right after the chunk data, and the CRC covers the type and data, but not the length.
        i = y - l;

        while( i < y ) {

            // This is the table-driven reflected CRC-32 with the standard polynomial, as PNG
            // requires. The table is built once on first use and shared by all calls.
            crc = codeTable[( crc ^ b[i] ) & 0xff] ^ crc >>> 8; i++; }

        return ~crc;
    }

    private Image getImage( int id )
    {
        // A single frame is allocated just to take its image, and the slot is then released. The
        // returned Image stays usable on its own.
        int off = allocateImage( id, -1, 1, false );

        Image im = frameImages[off][0];

        releaseFrame( off );

        return im;
    }
}
