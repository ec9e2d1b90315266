import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class GameScreen extends GameCanvas implements java.lang.Runnable, PlayerListener, MessageListener
{
    private static long seed;
    private String recordPrefix = "BRRS";
    private byte[][] recordData = new byte[2][];
    private static byte[] resourceTable;  // 9 bytes per entry: pack index (-1 for a separate file), offset, size
    private static byte[] packTable;      // 9 bytes per entry: pack file number, offset, size
    private static byte[][] packData;
    private static byte[] paletteData;
    private int[][] menuTable;
    private static int[] keyMap;
    private static Class resourceClass;
    private static int[] crcTable;
    private int[] frameResourceIds = new int[256];
    private int[] frameSizes = new int[256];
    private Image[][] frameImages = new Image[128][];
    private byte[][] byteCache = new byte[128][];
    private boolean[] frameAnimated = new boolean[128];
    private static short[] transformMap;
    private static Font[] fonts = new Font[2];
    private static int[] fontColors = new int[2];
    private static int[] fontSprites = new int[2];
    private static short[][] fontMetrics = new short[2][];
    private static int currentFont = -1;
    private static byte[][] textTable;
    private static long frameTime;
    private static long lastSwitchTime;
    private int volume = 100;
    private int[] formatSignatures = { 589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1 };
    private String[] mimeTypes = { "audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav" };
    private byte[][] soundData = new byte[3][];
    private int[] channelLevels = new int[3];
    private Player[] players = new Player[3];
    private int[] channelPans = new int[3];
    private int[] slotPriorities = new int[3];
    public AppHost midlet;
    private static int flags;
    private static int keysPressed;
    private static int keysHeld;
    private static int actionFlags;
    private static int pauseFlags = 1;
    private static String leftLabel;
    private static String rightLabel;
    private static Thread gameThread;
    private static long frameStart;
    private static long frameEnd;
    private static int pausedTicks;
    private static int pendingPresses;
    private static int heldKeys;
    private static int keySequence;
    private static int[] keyCombos;
    private int[] menuItems;
    private int menuId;
    private int frameTick;
    private static byte[] cellFlags;
    private static int infoShakeX;
    private static int infoShakeY;
    private static int windShakeX;
    private static int windShakeY;
    private static int dirtyFlags;
    private static int cursorState;
    private static char[] charBuffer;
    private static int lastSound = -1;
    private static int currentMusic = -1;
    private static byte currentKey = -1;
    private static int fontId;
    private static int stateTicks;
    private static int stateTime;
    private static int animTicks;
    private static int elapsedTime;
    private static int splashStep;
    private static int gameState;
    private static int rightIndicator;
    private static int leftIndicator;
    private static int[] spriteIds = new int[76];
    private static int[] levelResourceIds;
    private static int[] ambientOffsets;
    private static byte[] holePars;
    private static byte[] sectorParams;
    private static byte[] extraStats = new byte[2];
    private static byte[] bonusStats = new byte[2];
    private static byte markerCount;
    private static int mapWidth;
    private static int gridHeight;
    private static int minX;
    private static int minY;
    private static int mapMaxX;
    private static int mapMaxY;
    private static int zoomScale;
    private static short[][] polygons;
    private static short[] borderPolygon;
    private static short[] aimPoints = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int lineHeight;
    private static int[] projected;
    private static byte[] terrainTypes;
    private static int[] edgeCrossings;
    private static int[] relativeCoords;
    private static int[] columnTops;
    private static int[] bandColors;
    private static Image backgroundImage;
    private static Image bufferImage;
    private static int cameraMode = -1;
    private static Graphics viewGraphics;
    private static int cameraAngle;
    private static int cameraHeight;
    private static int viewX;
    private static int viewY;
    private static int viewCos;
    private static int viewSin;
    private static int flagCell;
    private static int baseHeight;
    private static int cameraX;
    private static int cameraY;
    private static int camAngle;
    private static int[] columnColors = new int[176];
    private static int[] spanStarts = new int[176];
    private static byte[][] treeShapes;
    private static int[] mapSprites;
    private static int[] ballColors;
    private static int dialX;
    private static int dialY;
    private static int[] markerSprites;
    private static int[][] terrainPalettes;
    private static int[] colorSteps;
    private static int[] baseColors;
    private static int[] treeColors;
    private static int[] typeShading = { 7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3 };
    private static int nextChallenge = -1;
    private static int animIndex;
    private static int holeX;
    private static int holeY;
    private static int teeX;
    private static int teeY;
    private static int ballHeight;
    private static int meterRange;
    private static int meterPosition;
    private static int shotPower;
    private static int spin;
    private static int meterStart;
    private static int spinScale;
    private static int mapDim;
    private static int animFrame;
    private static int velocityX;
    private static int velocityY;
    private static int velocityZ;
    private static int landingSurface;
    private static int currentSurface;
    private static int gravity = 256;
    private static int spinBounces = 0;
    private static int spinX;
    private static int spinY;
    private static int flightTick;
    private static int ballX;
    private static int ballY;
    private static int activeClub;
    private static int safeX;
    private static int safeY;
    private static int restHeading;
    private static int powerLevel;
    private static int missOffset;
    private static short viewDirection;
    private static boolean hasTouchedDown;
    private static boolean retryFromSafe;
    private static short[] rainDrops = new short[192];
    private static int infoBoxSprite;
    private static int infoIconSprite;
    private static Image windImage;
    private static int playerSprite = -1;
    private static int playerAltSprite = -1;
    private static int playerIdleSprite = -1;
    private static int scrollX;
    private static int scrollY;
    private static int boxPos;
    private static int contentWidth;
    private static int tableHeight;
    private static int viewHeight;
    private static int viewWidth;
    private static int blinkTime;
    private static String[] labels;
    private static int[] scoreTable;
    private static byte[] resultRows;
    private static Image hudImage;
    private static int[] puttFrames = { 12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14 };
    private static Image[] dialImages = new Image[4];
    private static byte[] dialOffsets;
    private static byte[][] dataRows;
    private static byte byteStateC;
    private static byte levelIndex;
    private static byte byteStateE;
    private static byte direction;
    private static byte[] themeStats = new byte[8];
    private static boolean highlightActive;
    private static String[] helpText;
    private static int scrollOffset;
    private static int fadeStep;
    private static int dialogStep;
    private static int tutorialFlags;
    private static int dialogTextId;
    private static byte choiceKind;
    private static int[] dialogScript;
    private static int actionCode = -1;
    private static int[][] levelTable;
    private static int[][] levelTable2;
    private static int[][] opponentIds;
    private static int rollSound;
    private static byte listIndex;
    private static boolean puttMode = false;
    private static short aimDirection;
    private static byte chosenAction;
    private static byte shotType;
    private static byte[] wind = new byte[2];
    private static byte weatherCounter;
    private static byte distanceLevel;
    private static int targetX;
    private static int targetY;
    private static byte holeIndex;
    private static short[] strokes = new short[18];
    private static byte[] playerStats = new byte[4];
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
    private static int[] winDates;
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
    private static int dateDay;
    private static int dateMonth;
    private static int dateYear;
    private static int colWidth;
    private static int questReward;
    private static int monthStep;
    private static char[] charTable;
    private static int caretPos;
    private static int[] optionSprites;
    private static int splashSprite = -1;
    private static int splashSound = -1;
    private static byte autoAdvanceFlag;
    private static byte menuKeyArmed;
    private static byte bonusValue;
    private static byte deltaY;
    private static int frameSeq;
    private static byte alertLevel;
    private static Image background;
    private static String[] footerLines;
    private static String[] headerLines;
    private static String helpTitle;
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

        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore( name, false );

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

                    re.destroy();
                }
            }
        }
        catch( Exception exception ){ }

        try
        {
            if( store != null ) {
                store.closeRecordStore();
            }

        } catch( Exception exception1 ) {}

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
        if( resourceClass == null ) {
            resourceClass = getClass();
        }

        return new DataInputStream( resourceClass.getResourceAsStream( new StringBuffer().append( "/" ).append( s ).toString() ) );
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
                // skip may move fewer bytes than asked, so it is called until the offset is
                // reached or the stream ends.
                for( long left = offset, skipped; left > 0 && ( skipped = in.skip( left ) ) > 0; left -= skipped ) {}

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
        return new String( paletteData, index << 1, 2 );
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

        if( crcTable == null )
        {
            crcTable = new int[256];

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

                crcTable[i] = c;
            }
        }

        // The CRC covers the l bytes that end just before offset y. Callers pass the position
        // right after the chunk data, and the CRC covers the type and data, but not the length.
        i = y - l;

        while( i < y ) {

            // This is the table-driven reflected CRC-32 with the standard polynomial, as PNG
            // requires. The table is built once on first use and shared by all calls.
            crc = crcTable[( crc ^ b[i] ) & 0xff] ^ crc >>> 8; i++; }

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
    
    private int allocateImage(int id, int altId, int unused, boolean animated)
    {
        int slot = -1;
        if (altId == -1) {
            altId = id + 1;
        }
        for (int k = 0; k < 128; ++k) {
            // Each cache slot k keeps its two resource ids at frameResourceIds[2k] and frameResourceIds[2k+1]; a
            // live slot with the same id pair is reused instead of being decoded again.
            if (frameImages[k] != null && frameResourceIds[k << 1] == id && frameResourceIds[(k << 1) + 1] == altId) {
                return k;
            }
        }
        for (int k = 0; k < 128; ++k) {
            if (frameImages[k] == null) {
                frameResourceIds[(slot = k) << 1] = id;
                frameResourceIds[(slot << 1) + 1] = altId;
                frameAnimated[k] = animated;
                int n3 = 128;
                // Setting k to 128 ends the search at the first free slot. If every slot is taken,
                // slot stays -1 and the indexing below throws.
                k = n3;
            }
        }
        byte[] data;
        if ((data = this.getTileData(id)) != null) {
            byte type;
            int pos;
            // The first four bytes are compared with the PNG signature. Raw PNG data has no type
            // byte, so type becomes 0 and the whole buffer is passed to Image.createImage.
            if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                type = 0;
                pos = 0;
            }
            else {
                type = data[0];
                pos = 1;
            }
            // A nonzero type means a 4-byte width/height header comes before the pixels. For PNG
            // data the size is taken later from the decoded image.
            if (type != 0) {
                frameSizes[slot << 1] = readShort(data, pos);
                frameSizes[(slot << 1) + 1] = readShort(data, pos + 2);
                pos += 4;
            }
            // Bit 0x80 marks a frame table: a 4-byte columns/rows header, then one 8-byte record
            // per grid cell. With w=2, h=3 that is 4 + 6*8 = 52 bytes.
            if ((type & 0x80) != 0x0) {
                short w = readShort(data, pos);
                short h = readShort(data, pos + 2);
                this.byteCache[slot] = new byte[4 + (w * h << 3)];
                System.arraycopy(data, pos, this.byteCache[slot], 0, byteCache[slot].length);
                pos += this.byteCache[slot].length;
            }
            // The low two type bits pick the pixel format: 0 is embedded PNG, 1 is 8-bit indexed
            // pixels, and anything else is RLE or packed indices with a palette from altId.
            if ((type & 0x3) == 0x0) {
                frameImages[slot] = new Image[1];
                try {
                    frameImages[slot][0] = Image.createImage(data, pos, data.length - pos);
                    frameSizes[slot << 1] = frameImages[slot][0].getWidth();
                    frameSizes[(slot << 1) + 1] = frameImages[slot][0].getHeight();
                }
                catch (Exception ex) {}
            }
            else {
                // altId holds the palette at 4 bytes per colour, so its length >> 2 is the number
                // of colours.
                byte[] altData = this.getTileData(altId);
                if ((type & 0x3) == 0x1) {
                    frameImages[slot] = new Image[1];
                    byte[] plain = new byte[data.length - pos];
                    System.arraycopy(data, pos, plain, 0, plain.length);
                    frameImages[slot][0] = createPng(frameSizes[slot << 1], frameSizes[(slot << 1) + 1], 8, altData, plain, true);
                }
                else {
                    int w = frameSizes[slot << 1];
                    int h = frameSizes[(slot << 1) + 1];
                    final int colorCount;
                    // Bit depth is the smallest of 1, 2, 4 or 8 that can index colorCount entries.
                    // For example, 5 colours gives 4 bits.
                    final int bitsPerPixel = (colorCount = altData.length >> 2) <= 2 ? 1 : ((colorCount <= 4) ? 2 : ((colorCount <= 16) ? 4 : 8));
                    final int pixelCount = w * h;
                    final int encoding = data[pos++];
                    final byte[] decoded = new byte[pixelCount];
                    if (encoding == 0) {
                        // run-length encoded pixels
                        int outPos = 0;
                        // If a run overshoots pixelCount, decoded overflows. The data is expected
                        // to end exactly on the pixel count.
                        while (outPos < pixelCount) {
                            byte value;
                            int runLength;
                            if (bitsPerPixel == 8) {
                                value = data[pos++];
                                runLength = (data[pos++] & 0xFF) + 1;
                            }
                            else {
                                // Below 8 bits each run is one byte. The top bitsPerPixel bits are
                                // the index and the low bits are length-1. At 2 bpp, 0xC5 gives
                                // index 3 and a run of 6.
                                value = (byte)((data[pos] & 0xFF) >> 8 - bitsPerPixel);
                                runLength = (data[pos++] & (1 << 8 - bitsPerPixel) - 1) + 1;
                            }
                            for (int i = 0; i < runLength; ++i) {
                                decoded[outPos++] = value;
                            }
                        }
                    }
                    else {
                        // packed pixels
                        final int mask = (1 << bitsPerPixel) - 1;
                        for (int p = 0; p < pixelCount; ++p) {
                            // Pixels are packed starting at the low bits of each byte. At 4 bpp,
                            // pixel 3 is the high nibble of byte 1.
                            decoded[p] = (byte)(data[pos + (p * bitsPerPixel >> 3)] >> (p * bitsPerPixel & 0x7) & mask);
                        }
                    }
                    byte[] pixels = decoded;
                    int imgW = frameSizes[slot << 1];
                    int imgH = frameSizes[(slot << 1) + 1];
                    boolean multi = animated;
                    int stride = imgH;
                    int rowStride = imgW;
                    byte[] altPixels = altData;
                    byte[] decodedPixels = pixels;
                    int target = slot;
                    // Animated slots are cut into one image per grid cell using each frame's size
                    // and offset records. Cells with zero width are left null and are never drawn.
                    if (multi) {
                        int frames = getFrameAttribute(target, 0, 0, 2) * getFrameAttribute(target, 0, 0, 3);
                        frameImages[target] = new Image[frames];
                        for (int f = 0; f < frames; ++f) {
                            int fw = getFrameAttribute(target, f, 0, 6);
                            int fh = getFrameAttribute(target, f, 0, 7);
                            if (fw != 0) {
                                int ox = getFrameAttribute(target, f, 0, 8);
                                int oy = getFrameAttribute(target, f, 0, 9);
                                byte[] crop = new byte[fw * fh];
                                for (int row = 0; row < fh; ++row) {
                                    System.arraycopy(decodedPixels, (oy + row) * rowStride + ox, crop, row * fw, fw);
                                }
                                frameImages[target][f] = createPng(fw, fh, 8, altPixels, crop, false);
                            }
                        }
                    }
                    else {
                        frameImages[target] = new Image[1];
                        frameImages[target][0] = createPng(rowStride, stride, 8, altPixels, decodedPixels, false);
                    }
                }
            }
        }
        return slot;
    }
    
    private void drawAnchoredFrame(final Graphics graphics, final int slot, final int unused, final int transform, int x, int y, final int anchor) {
        final int cellWidth = this.getFrameAttribute(slot, 0, transform, 4);
        final int cellHeight = this.getFrameAttribute(slot, 0, transform, 5);
        // The anchor bits match Graphics: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER and 32 is BOTTOM.
        // After this shift the drawing uses TOP|LEFT (20).
        if ((anchor & 0x1) != 0x0) {
            x -= cellWidth >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= cellWidth;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= cellHeight >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= cellHeight;
        }
        if (this.byteCache[slot] != null) {
            // The frame offset, reduced modulo the cell size, adds back the trimmed border so
            // cropped frames stay aligned within their cell.
            x += this.getFrameAttribute(slot, 0, transform, 8) % cellWidth;
            y += this.getFrameAttribute(slot, 0, transform, 9) % cellHeight;
        }
        this.drawRegionFrame(graphics, slot, 0, transform, x, y);
    }
    
    private void drawFrameAt(final Graphics graphics, final int slot, final int frame, int x, int y, final int anchor) {
        short columns = 1;
        short rows = 1;
        if (this.byteCache[slot] != null) {
            columns = readShort(this.byteCache[slot], 0);
            rows = readShort(this.byteCache[slot], 2);
        }
        // Without a frame table the whole image counts as one 1x1 cell. columns and rows must be
        // nonzero or this division fails.
        final int cellWidth = this.frameSizes[slot << 1] / columns;
        final int cellHeight = this.frameSizes[(slot << 1) + 1] / rows;
        if ((anchor & 0x1) != 0x0) {
            x -= cellWidth >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= cellWidth;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= cellHeight >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= cellHeight;
        }
        if (this.byteCache[slot] != null) {
            // Frame record layout: x at +4, y at +6, width at +8, height at +10, each offset by 8
            // per frame.
            x += readShort(this.byteCache[slot], 4 + (frame << 3)) % cellWidth;
            y += readShort(this.byteCache[slot], 6 + (frame << 3)) % cellHeight;
        }
        this.drawRegionFrame(graphics, slot, frame, 0, x, y);
    }
    
    private void releaseFrame(final int slot) {
        this.frameImages[slot] = null;
        this.byteCache[slot] = null;
    }
    
    // attribute: 0/1 image size, 2/3 grid columns/rows, 4/5 cell size,
    // 6/7 frame size, 8/9 frame offset for the given transform
    private int getFrameAttribute(final int slot, final int frame, final int transform, final int attribute) {
        switch (attribute) {
            case 0:
            case 1: {
                // Adding transform to attribute swaps width and height for odd transforms, which
                // covers the 90-degree rotations.
                return this.frameSizes[(slot << 1) + (attribute + transform & 0x1)];
            }
            case 2:
            case 3: {
                if (this.byteCache[slot] != null) {
                    return readShort(this.byteCache[slot], (attribute & 0x1) << 1);
                }
                return 1;
            }
            default: {
                short columns = 1;
                short rows = 1;
                if (this.byteCache[slot] != null) {
                    columns = readShort(this.byteCache[slot], 0);
                    rows = readShort(this.byteCache[slot], 2);
                }
                switch (attribute) {
                    case 4:
                    case 5: {
                        if ((attribute + transform & 0x1) == 0x0) {
                            return this.frameSizes[slot << 1] / columns;
                        }
                        return this.frameSizes[(slot << 1) + 1] / rows;
                    }
                    case 6:
                    case 7: {
                        if (this.byteCache[slot] != null) {
                            return readShort(this.byteCache[slot], 8 + (frame << 3) + ((attribute + transform & 0x1) << 1));
                        }
                        return this.frameSizes[(slot << 1) + (attribute + transform & 0x1)];
                    }
                    case 8:
                    case 9: {
                        if (this.byteCache[slot] != null) {
                            // side picks which image edge the offset is measured from after
                            // rotating or mirroring. Transforms above 3 are mirrored, so the x
                            // side flips by two.
                            int side = transform + 1 - (attribute & 0x1) & 0x3;
                            if (attribute == 8 && transform > 3) {
                                side = (side + 2 & 0x3);
                            }
                            if (side == 0) {
                                return readShort(this.byteCache[slot], 6 + (frame << 3));
                            }
                            if (side == 1) {
                                return readShort(this.byteCache[slot], 4 + (frame << 3));
                            }
                            if (side == 2) {
                                // For the far edges the offset is the image extent minus the
                                // frame's near offset and size. For example, height 64, y 10 and h
                                // 20 give 34.
                                return this.frameSizes[(slot << 1) + 1] - readShort(this.byteCache[slot], 6 + (frame << 3)) - readShort(this.byteCache[slot], 10 + (frame << 3));
                            }
                            return this.frameSizes[slot << 1] - readShort(this.byteCache[slot], 4 + (frame << 3)) - readShort(this.byteCache[slot], 8 + (frame << 3));
                        }
                        return 0;
                    }
                    default: {
                        return -1;
                    }
                }
            }
        }
    }
    
    private void drawRegionFrame(final Graphics graphics, final int slot, final int frame, final int transform, final int x, final int y) {
        final int reserved = 0;
        if (transformMap == null) {
            // Maps this class's transform numbers 0..7 to Sprite TRANS_* constants for drawRegion.
            // It is built lazily on first use.
            transformMap = new short[] { 0, 5, 3, 6, 2, 4, 1, 7 };
        }
        final short mappedTransform = transformMap[transform];
        if (!this.frameAnimated[slot]) {
            // Non-animated slots hold one sheet image, and each frame is cut from it at draw time.
            // Animated slots store each frame already cut out.
            graphics.drawRegion(this.frameImages[slot][0], this.getFrameAttribute(slot, frame, 0, 8), this.getFrameAttribute(slot, frame, 0, 9), this.getFrameAttribute(slot, frame, 0, 6), this.getFrameAttribute(slot, frame, 0, 7), mappedTransform, x, y, 20);
        }
        else {
            graphics.drawRegion(this.frameImages[slot][frame], 0, 0, this.getFrameAttribute(slot, frame, 0, 6), this.getFrameAttribute(slot, frame, 0, 7), mappedTransform, x, y, 20);
        }
    }
    
    private void loadTextTable(final int index) {
        byte[] data = null;
        textTable = null;
        if ((data = this.readResource(getStringCode(index), -1)) != null) {
            textTable = new byte[readShort(data, 0)][];
            int pos = 2;
            for (int entry = 0; entry < textTable.length; ++entry) {
                final byte entryFlags = data[pos];
                if (entryFlags != 0) {
                    // Entry flag bit 4 adds a 2-byte extra count after the item count. The low two
                    // bits give the size of each item in bytes.
                    final short extraCount = ((entryFlags & 0x4) != 0x0) ? readShort(data, pos + 3) : 0;
                    final int itemSize = entryFlags & 0x3;
                    final short itemCount = readShort(data, pos + 1);
                    // Extra entries take 2 bytes each when itemCount exceeds 255 so that they can
                    // index every item, and 1 byte otherwise. The extra count field itself adds 2
                    // bytes.
                    final int size = 3 + itemCount * itemSize + ((extraCount != 0) ? (2 + extraCount * ((itemCount > 255) ? 2 : 1)) : 0);
                    textTable[entry] = new byte[size];
                    System.arraycopy(data, pos, textTable[entry], 0, size);
                    pos += size;
                }
                else {
                    // A zero flag byte marks an empty entry that takes one byte, and its blob
                    // stays null.
                    ++pos;
                }
            }
        }
    }
    
    private static byte[] encodeString(final String s) {
        final int length = s.length();
        // Encodes in the same layout readString parses: flag 2 (two-byte chars), a big-endian
        // 16-bit length, then UTF-16 code units.
        final byte[] array = new byte[3 + (length << 1)];
        array[0] = 2;
        array[1] = (byte)(length >> 8);
        array[2] = (byte)length;
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            array[3 + (i << 1)] = (byte)(char1 >> 8);
            array[4 + (i << 1)] = (byte)char1;
        }
        return array;
    }
    
    private String readString(final int index) {
        byte[] data = null;
        if ((data = this.decodeText(index)) != null) {
            byte[] buffer;
            short length = readShort(buffer = data, 1);
            // Flag bit 4 means two extra header bytes come before the characters. Low bits equal
            // to 1 mean one byte per char, and otherwise two.
            final int start = ((buffer[0] & 0x4) != 0x0) ? 5 : 3;
            final char[] value = new char[length];
            if ((buffer[0] & 0x3) == 0x1) {
                for (int i = 0; i < length; ++i) {
                    value[i] = (char)(buffer[start + i] & 0xFF);
                }
            }
            else {
                for (int i = 0; i < length; ++i) {
                    value[i] = (char)readShort(buffer, start + (i << 1));
                }
            }
            return new String(value);
        }
        return null;
    }
    
    private String[] splitText(final String s, final int width, final int font) {
        return this.wrapText(encodeString(s), width, font);
    }
    
    private static String replaceSeparator(String text) {
        String replaced;
        // Replaces every U+00AC character with a space, one occurrence per pass, until none are
        // left.
        for (; text.indexOf(172) != -1; text = replaced) {
            String replacement = " ";
            String separator = "\u00ac";
            String current = text;
            int index;
            if ((index = text.indexOf(separator)) == -1) {
                replaced = current;
            }
            else {
                String result = current.substring(0, index) + replacement;
                if (index != current.length() - separator.length()) {
                    result = result + current.substring(index + separator.length());
                }
                replaced = result;
            }
        }
        return text;
    }
    
    private static int indexOfChar(final int font, final char c) {
        if (fontMetrics[font] != null) {
            final short count = fontMetrics[font][0];
            for (int i = 0; i < count; ++i) {
                // The character table is read with its count at index 0 and character codes from
                // index 2 onward. The result is the glyph position, or -1 if the font has no table
                // or no such glyph.
                if (fontMetrics[font][i + 2] == c) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    private int measureText(final int font, final String s) {
        int width = 0;
        final int length = s.length();
        for (int i = 0; i < length; ++i) {
            width += charWidth(font, s.charAt(i));
        }
        return width;
    }
    
    private static void setFontSlot(final Graphics graphics, final int font) {
        if (fonts[font] != null) {
            graphics.setFont(fonts[font]);
        }
        // The slot is recorded even when no system Font is loaded, so bitmap-font drawing still
        // knows which font is current.
        currentFont = font;
    }
    
    private void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int color) {
        this.drawText(graphics, s, null, 0, s.length(), x, y, anchor, color);
    }
    
    private void drawLines(final Graphics graphics, final String[] array, int x, int y, int anchor, final int lineHeight) {
        final int length = array.length;
        if ((anchor & 0x2) != 0x0) {
            // Vertical anchoring applies to the whole block of lines. Each line is then drawn with
            // TOP and its horizontal bits kept.
            y -= lineHeight * length >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * length;
        }
        anchor = ((anchor & 0xD) | 0x10);
        for (int i = 0; i < length; ++i) {
            drawText(graphics, array[i], x, y + lineHeight * i, anchor, -1);
        }
    }
    
    private int findSoundSlot(int id) {
        if (id < 0) {
            return -1;
        }
        for (int i = 0; i < 3; ++i) {
            // channelLevels holds the sound id loaded on each channel. A channel counts as busy if
            // it has either data or a player.
            if ((this.soundData[i] != null || this.players[i] != null) && this.channelLevels[i] == id) {
                return i;
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (this.soundData[j] == null && this.players[j] == null) {
                // A failed load leaves the channel empty, so later free channels are still tried.
                // The result is -1 when none succeed.
                this.soundData[j] = this.getTileData(id);
                if (this.soundData[j] != null) {
                    this.channelLevels[j] = id;
                    id = j;
                    return id;
                }
            }
        }
        return -1;
    }
    
    private void releaseSounds() {
        for (int i = 0; i < 3; ++i) {
            this.stopChannel(i);
        }
    }
    
    private void deallocatePlayer(final int channel) {
        if (this.players[channel] != null) {
            this.players[channel].deallocate();
        }
    }
    
    public final void playerUpdate(final Player player, final String s, final Object o) {
        for (int i = 0; i < 3; ++i) {
            if (this.players[i] == player && (s.equals("endOfMedia") || s.equals("stopped") || s.equals("deviceUnavailable") || s.equals("closed"))) {
                // channelPans is used as a remaining-loop counter. A value of -1 makes endOfMedia
                // never stop playback, but stop or close events still count down.
                if (!s.equals("endOfMedia") || this.channelPans[i] != -1) {
                    --this.channelPans[i];
                    if (this.channelPans[i] <= 0) {
                        this.deallocatePlayer(i);
                        return;
                    }
                }
            }
        }
    }
    
    private static boolean isTerminalStatus(final int status) {
        return status == 300 || status == 400;
    }
    
    private void setFlags(int newFlags) {
        // Bit 0x10000000 starts a worker thread. Setting it again while it is already set is
        // ignored, so a second thread is not started.
        if ((flags & 268435456) != 0x0 && (newFlags & 268435456) != 0x0) {
            return;
        }
        flags = newFlags;
        keySequence = 0;
        actionFlags = 0;
        if ((flags & 268435456) != 0x0) {
            Thread thread;
            (thread = new Thread(this)).setPriority(5);
            thread.start();
        }
    }
    
    public final void start2() {
        // Only one game thread runs. stop2 clears the reference, and run is expected to exit when
        // gameThread no longer matches.
        if (gameThread == null) {
            (gameThread = new Thread(this)).setPriority(1);
            gameThread.start();
            frameEnd = (frameStart = System.currentTimeMillis());
        }
    }
    
    public static void stop2() {
        gameThread = null;
    }
    
    public final void hideNotify() {
        // Bit 0 of pauseFlags marks hidden. Setting 0x11 also raises bit 0x10, which showNotify
        // leaves in place, and stops sound and vibration once per hide.
        if (flags != 0 && (pauseFlags & 0x1) == 0x0) {
            pauseFlags |= 0x11;
            this.releaseSounds();
            this.vibrate(0);
        }
    }
    
    public final void showNotify() {
        pauseFlags &= 0xFFFFFFFE;
        // Held keys and pendingPresses are reset because key releases sent while hidden are lost.
        heldKeys = 0;
        pendingPresses = 0;
    }
    
    private void destroy() {
        gameThread = null;
        // destroyApp runs before notifyDestroyed so the MIDlet cleans up before the platform is
        // told it has ended.
        this.midlet.destroyApp(true);
        ((MIDlet) this.midlet).notifyDestroyed();
    }

    public final void run() {
        // A thread that is not gameThread only services a pending job; the frame loop below is
        // reserved for gameThread.
        if (Thread.currentThread() != gameThread) {
            // Bit 28 marks a job as pending; the remaining bits select which job to run.
            if ((flags & 0x10000000) != 0) {
                // Masking off bit 28 leaves the job number, so a flags value of 0x10000006 runs
                // case 6.
                switch (flags & 0xefffffff) {
                    case 1: {
                        this.menuId = -1;
                        loadState();
                        // Layout of resmap: byte 1 is the layer count, bytes 2 to 5 the node
                        // count, bytes 6 to 15 the palette block, then 9-byte layer and node
                        // records, then the pair table and the action tables.
                        byte[] resMap = readResource("resmap", -1);
                        // The mask reads the count as unsigned, giving 0 to 255 instead of a
                        // negative number for bytes of 0x80 and above.
                        int layerCount = resMap[1] & 0xff;
                        int nodeCount = readInt(resMap, 2);
                        paletteData = new byte[10];
                        System.arraycopy(resMap, 6, paletteData, 0, 10);
                        packTable = new byte[layerCount * 9];
                        System.arraycopy(resMap, 16, packTable, 0, layerCount * 9);
                        // Layer records begin at offset 16, so with 3 layers the node records
                        // start at 16 + 27 = 43.
                        int pos = 16 + layerCount * 9;
                        resourceTable = new byte[nodeCount * 9];
                        System.arraycopy(resMap, pos, resourceTable, 0, nodeCount * 9);
                        pos += nodeCount * 9;
                        int pairCount;
                        // Each pair is 6 bytes: a signed 16-bit key followed by a 4-byte int,
                        // stored as two neighbouring entries of keyMap. A count of 0 leaves
                        // keyMap as it was.
                        if ((pairCount = resMap[pos++] & 0xff) != 0) {
                            keyMap = new int[pairCount << 1];
                            for (int n = 0; n < pairCount; n++, pos += 6) {
                                // The cast to short sign-extends the key, so the bytes 0xFF 0xFE
                                // are stored as -2, not 65534.
                                keyMap[n << 1] = (short) ((resMap[pos] & 0xff) << 8 | resMap[pos + 1] & 0xff);
                                keyMap[(n << 1) + 1] = readInt(resMap, pos + 2);
                            }
                        }
                        int tableCount;
                        // Each action table is a 4-byte length followed by that many 4-byte ints.
                        // A length of 0 leaves that row null rather than an empty array.
                        if ((tableCount = resMap[pos++] & 0xff) != 0) {
                            menuTable = new int[tableCount][];
                            for (int t = 0; t < tableCount; t++) {
                                int length = readInt(resMap, pos);
                                pos += 4;
                                if (length != 0) {
                                    menuTable[t] = new int[length];
                                    for (int n = 0; n < length; n++, pos += 4) {
                                        menuTable[t][n] = readInt(resMap, pos);
                                    }
                                }
                            }
                        }
                        packData = new byte[layerCount][];
                        stateTime = 0;
                        // Every loadPack is matched by a releasePack once the loads from that
                        // pack are finished; the allocations in between depend on the pack being
                        // open.
                        loadPack(4);
                        int imageA = allocateImage(4, -1, 1, true);
                        int slot = -1;
                        // reuse a slot already holding this image, else take a free one
                        for (int n = 0; n < 2; n++) {
                            // A slot counts as taken when fontMetrics is non-null. Reuse needs that
                            // and a matching image id in fontSprites.
                            if (fontMetrics[n] != null && fontSprites[n] == imageA) {
                                slot = n;
                                break;
                            }
                        }
                        if (slot == -1) {
                            for (int n = 0; n < 2; n++) {
                                // A slot is free only when both its font and its tile rows are
                                // null.
                                if (fonts[n] == null && fontMetrics[n] == null) {
                                    short[] tiles = null;
                                    byte[] tileBytes;
                                    if ((tileBytes = getTileData(3)) != null) {
                                        // The tile data is read as big-endian shorts, two bytes
                                        // each, so 10 bytes give 5 tiles. Any trailing odd byte is
                                        // dropped.
                                        tiles = new short[tileBytes.length >> 1];
                                        for (int m = 0; m < tiles.length; m++) {
                                            tiles[m] = readShort(tileBytes, m << 1);
                                        }
                                    }
                                    fontMetrics[n] = tiles;
                                    fontSprites[n] = imageA;
                                    slot = n;
                                    break;
                                }
                            }
                            // When no slot is free the frame just allocated is released again, and
                            // fontId ends up as -1.
                            if (slot == -1) {
                                releaseFrame(imageA);
                            }
                        }
                        fontId = slot;
                        dataRows = new byte[12][];
                        // Entries 0 to 5 hold units 64 to 69 and entries 6 to 11 hold units 70 to
                        // 75, matching the two 6-unit groups used by the cursorState bit 8
                        // selection later.
                        for (int n = 0; n < 6; n++) {
                            dataRows[n] = loadResource(n + 64);
                            dataRows[n + 6] = loadResource(n + 70);
                        }

                        // Indices that receive no image below keep -1, which marks them as empty.
                        for (int n = 0; n < spriteIds.length; n++) {
                            spriteIds[n] = -1;
                        }

                        spriteIds[1] = allocateImage(6, -1, 1, false);
                        spriteIds[2] = allocateImage(7, -1, 1, false);
                        spriteIds[3] = allocateImage(8, -1, 1, false);
                        spriteIds[4] = allocateImage(9, -1, 1, false);
                        spriteIds[5] = allocateImage(10, -1, 1, false);
                        spriteIds[9] = allocateImage(12, -1, 1, false);
                        spriteIds[10] = allocateImage(14, -1, 1, false);
                        spriteIds[11] = allocateImage(16, -1, 1, false);
                        spriteIds[12] = allocateImage(18, -1, 1, false);
                        spriteIds[13] = allocateImage(20, -1, 1, false);
                        spriteIds[14] = allocateImage(22, -1, 1, false);
                        spriteIds[15] = allocateImage(24, -1, 1, false);
                        spriteIds[16] = allocateImage(26, -1, 1, false);
                        spriteIds[17] = allocateImage(28, -1, 1, false);
                        spriteIds[18] = allocateImage(30, -1, 1, false);
                        spriteIds[19] = allocateImage(32, -1, 1, false);
                        spriteIds[20] = allocateImage(34, -1, 1, false);
                        spriteIds[21] = allocateImage(36, -1, 1, false);
                        spriteIds[22] = allocateImage(38, -1, 1, false);
                        spriteIds[24] = allocateImage(40, -1, 1, false);
                        spriteIds[25] = allocateImage(42, -1, 1, false);
                        spriteIds[27] = allocateImage(46, -1, 1, false);
                        spriteIds[26] = allocateImage(44, -1, 1, false);
                        spriteIds[28] = allocateImage(48, -1, 9, false);
                        spriteIds[29] = allocateImage(50, -1, 9, false);
                        spriteIds[30] = allocateImage(52, -1, 9, false);
                        spriteIds[31] = allocateImage(54, -1, 9, false);
                        spriteIds[32] = allocateImage(56, -1, 201, false);
                        spriteIds[33] = allocateImage(58, -1, 1, false);
                        spriteIds[37] = allocateImage(79, -1, 1, false);
                        spriteIds[38] = allocateImage(81, -1, 1, false);
                        spriteIds[39] = allocateImage(77, -1, 1, true);
                        // When languageIndex is -1, sprite set 0 is loaded and the operator config
                        // is skipped.
                        if (languageIndex == -1) {
                            loadTextTable(0);
                        } else {
                            loadTextTable(languageIndex);
                            loadOperatorConfig();
                        }
                        releasePack(4);
                        loadPack(1);
                        dialogScript = readIntArray(144);
                        holePars = getTileData(148);
                        sectorParams = getTileData(145);
                        terrainPalettes = new int[4][];
                        bandColors = readIntArray(179);
                        terrainPalettes[0] = readIntArray(178);
                        terrainPalettes[1] = readIntArray(177);
                        terrainPalettes[2] = readIntArray(176);
                        terrainPalettes[3] = readIntArray(175);
                        treeColors = readIntArray(180);
                        treeShapes = new byte[3][];
                        treeShapes[0] = getTileData(181);
                        treeShapes[1] = getTileData(182);
                        treeShapes[2] = getTileData(183);
                        // The level tables are loaded only once and survive later runs of this
                        // job.
                        if (levelTable == null) {
                            levelTable = new int[13][];
                            for (int n = 0; n < 13; n++) {
                                levelTable[n] = readIntArray(149 + n);
                            }
                        }
                        if (levelTable2 == null) {
                            levelTable2 = new int[13][];
                            for (int n = 0; n < 13; n++) {
                                levelTable2[n] = readIntArray(162 + n);
                            }
                        }
                        // Resource 184 holds the columns of all 13 levels back to back, and offset
                        // walks through it level by level.
                        int[] combinedColumns = readIntArray(184);
                        opponentIds = new int[13][];
                        for (int offset = 0, level = 0; level < opponentIds.length; level++) {
                            // Each level table is 2 header ints followed by rows of
                            // (levelTable[level][1] + 1) ints. For example, a length of 26 with a
                            // header value of 3 gives (26 - 2) / 4 = 6 columns.
                            int columns = (levelTable[level].length - 2) / (levelTable[level][1] + 1);
                            opponentIds[level] = new int[columns];
                            for (int n = 0; n < columns; n++) {
                                opponentIds[level][n] = combinedColumns[offset + n];
                            }
                            offset += columns;
                        }
                        mapSprites = new int[6];
                        // Only entry 5 is filled here and entry 4 is filled per round in job 6.
                        // The other entries stay -1.
                        for (int n = 0; n < 6; n++) {
                            mapSprites[n] = -1;
                        }
                        mapSprites[5] = allocateImage(114, -1, 1, true);
                        ballColors = readIntArray(116);
                        dialImages[0] = getImage(117);
                        dialImages[1] = getImage(118);
                        dialImages[2] = getImage(119);
                        dialImages[3] = getImage(120);
                        dialOffsets = getTileData(121);
                        hudImage = getImage(135);
                        if (markerSprites == null) {
                            markerSprites = new int[5];
                        }
                        markerSprites[1] = allocateImage(127, -1, 1, true);
                        markerSprites[2] = allocateImage(129, -1, 1, true);
                        markerSprites[3] = allocateImage(131, -1, 1, true);
                        markerSprites[4] = allocateImage(133, -1, 1, true);
                        windImage = getImage(122);
                        infoBoxSprite = allocateImage(123, -1, 1, true);
                        infoIconSprite = allocateImage(125, -1, 1, true);
                        levelResourceIds = readIntArray(240);
                        ambientOffsets = readIntArray(203);
                        releasePack(1);
                        loadTheme();
                        loadPack(2);
                        splashSprite = allocateImage(0, -1, 1, true);
                        releasePack(2);
                        // The next job is queued before the date is initialised, so initDate runs
                        // while job 2 is already marked pending.
                        setFlags(2);
                        stateTime = 0;
                        stateTicks = 0;
                        initDate();
                        break;
                    }

                    case 2: {
                        loadPack(2);
                        int oldSplashSprite = splashSprite;
                        // The new frame is allocated before the old one is released, so splashSprite
                        // never refers to a freed frame, even if the allocation fails.
                        splashSprite = allocateImage(splashStep, -1, 1, true);
                        releaseFrame(oldSplashSprite);
                        releasePack(2);
                        break;
                    }

                    case 3:
                        loadOperatorLogo();
                        resetScreen(20, 256);
                        break;

                    case 4: {
                        loadPack(4);
                        dialogBytes = getTileData(89);
                        dialogIds = readIntArray(90);
                        dialogTextBytes = getTileData(91);
                        dialogPositions = new int[18][];
                        for (int n = 0; n < 18; n++) {
                            dialogPositions[n] = readIntArray(92 + n);
                        }
                        setupFrameTable(9);
                        setupFrameTable(-1);
                        setupFrameTable(12);
                        releasePack(4);
                        loadPack(3);
                        // The order of these calls fixes the slot numbers, so the -1 entries act
                        // as placeholders that keep the later sounds at fixed positions.
                        findSoundSlot(-1);
                        findSoundSlot(241);
                        findSoundSlot(-1);
                        findSoundSlot(242);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(243);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        findSoundSlot(-1);
                        releasePack(3);
                        loadPack(2);
                        // The same allocate-then-release swap as in job 2, here using image 2.
                        int oldSplashSprite = splashSprite;
                        splashSprite = allocateImage(2, -1, 1, true);
                        releaseFrame(oldSplashSprite);
                        releasePack(2);
                        break;
                    }

                    case 5: {
                        if (menuId == 22 || menuId == 21) {
                            loadPack(4);
                            // When bit 31 of cursorState is clear, all 12 unit images are built.
                            // Otherwise only the one chosen by bit 8 (the group) and the low byte
                            // (the unit index) is built.
                            if ((cursorState & 0x80000000) == 0) {
                                optionSprites = new int[24];
                                for (int n = 0; n < 6; n++) {
                                    optionSprites[n << 1] = allocateImage(60, n + 64, 1, true);
                                    optionSprites[(n << 1) + 1] = allocateImage(62, n + 70, 1, true);
                                }
                                playerIdleSprite = optionSprites[0];
                            } else {
                                // For example, with bit 8 set and a low byte of 2, image 62 is
                                // built for unit 64 + 6 + 2 = 72.
                                playerIdleSprite = allocateImage((cursorState >> 8 & 1) == 0 ? 60 : 62, 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                            }
                            byte[] charBytes = getTileData(76);
                            charTable = new char[charBytes.length >> 1];
                            for (int n = 0; n < charTable.length; n++) {
                                // Characters are stored as big-endian 16-bit code units.
                                charTable[n] = (char) ((charBytes[n << 1] & 0xff) * 256 + (charBytes[(n << 1) + 1] & 0xff));
                            }
                        }
                        // This releasePack also runs when mode is neither 21 nor 22, in which case
                        // no matching loadPack ran.
                        releasePack(4);
                        break;
                    }

                    case 6: {
                        int keptCount = 0;
                        if (cellFlags != null) {
                            for (int n = 0; n < cellFlags.length; n++) {
                                // Only entries with bit 7 set are kept, and their order is
                                // preserved. When none are kept the array becomes null, and when
                                // all are kept it is left untouched.
                                if ((cellFlags[n] & 0x80) != 0) {
                                    keptCount++;
                                }
                            }
                            if (keptCount == 0) {
                                cellFlags = null;
                            } else if (keptCount != cellFlags.length) {
                                byte[] kept = new byte[keptCount];
                                for (int n = 0, out = 0; n < cellFlags.length; n++) {
                                    if ((cellFlags[n] & 0x80) != 0) {
                                        kept[out++] = cellFlags[n];
                                    }
                                }
                                cellFlags = kept;
                            }
                        }
                        freeLevel();
                        loadPack(1);
                        // The round state is reset on the first entry, on a pending action, or
                        // after game over. When autoAdvanceFlag is already set and neither of the
                        // other two holds, the level state carries over.
                        if ((autoAdvanceFlag == 0) || (actionCode != -1) || gameOverFlag) {
                            if (actionCode != -1) {
                                byteStateC = 1;
                            } else {
                                // Byte 0 of the level table sets the starting value of byteStateC.
                                // A pending action always starts it at 1.
                                byteStateC = (byte) levelTable[levelIndex][0];
                            }
                            holeIndex = 0;
                            for (int n = 0; n < 18; n++) {
                                strokes[n] = 0;
                            }
                            resetDialog();
                            if (((levelIndex == 0) && (((dirtyFlags & 0x10) != 0) || gameOverFlag))) {
                                startDialog();
                            }
                            if (actionCode == -1 && !gameOverFlag) {
                                // After a normal start the flag is set so that re-entering this
                                // job skips the reset.
                                autoAdvanceFlag = 1;
                            }
                        }
                        // The two sprites are resolved only once, while playerSprite still holds its
                        // initial value of -1.
                        if (playerSprite == -1) {
                            playerAltSprite = resolveItem(playerAltSprite, 138 + (((cursorState >> 8 & 1) == 0) ? 0 : 4), 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                            playerSprite = resolveItem(playerSprite, 136 + (((cursorState >> 8 & 1) == 0) ? 0 : 4), 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                        }
                        mapSprites[4] = resolveItem(mapSprites[4], (110 + (((cursorState >> 8 & 1) == 0) ? 0 : 2)), 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, false);
                        releasePack(1);
                        loadLevel(true);
                        initBuffers();
                        loadPack(4);
                        playerIdleSprite = allocateImage((cursorState >> 8 & 1) == 0 ? 60 : 62, 64 + (((cursorState >> 8 & 1) == 0) ? 0 : 6) + (cursorState & 0xff), 1, true);
                        releasePack(4);
                        // Queues job 9, which builds the minimap from the level just loaded.
                        setFlags(9);
                        break;
                    }

                    case 9: {
                        // zoomScale is 8.8 fixed point, so a span of 200 at a scale of 128 gives
                        // 100 cells.
                        int gridWidth = ((mapMaxX - minX) * zoomScale) >> 8;
                        int gridHeight = ((mapMaxY - minY) * zoomScale) >> 8;
                        int originX = minX << 4;
                        int originY = minY << 4;
                        // 4017 cells make a 103 x 39 grid, and every cell starts at 0, the value
                        // used for open ground.
                        for (int n = 0; n < 4017; n++) {
                            terrainTypes[n] = 0;
                        }
                        // scan-fill every map polygon into the 103-wide grid, row by row
                        for (int poly = 0; poly < polygons.length; poly++) {
                            // Polygon coordinates are in units 16 times finer than the camera
                            // (originX is cameraX << 4), so the shift by 12 is 8 for the
                            // fixed-point scale plus 4 for that factor.
                            int left = ((polygons[poly][1] - originX) * zoomScale) >> 12;
                            int top = ((polygons[poly][2] - originY) * zoomScale) >> 12;
                            int right = (((polygons[poly][3] - originX) * zoomScale) >> 12);
                            int bottom = (((polygons[poly][4] - originY) * zoomScale) >> 12);
                            // Type 6 marks a single point: only its top-left cell is set, and no
                            // clipping is applied.
                            if (polygons[poly][0] == 6) {
                                terrainTypes[top * 103 + left] = (byte) polygons[poly][0];
                            } else if ((left < 103) && (top < 39) && (right >= 0) && (bottom >= 0)) {
                                if (left < 0) {
                                    left = 0;
                                }
                                if (top < 0) {
                                    top = 0;
                                }
                                if (right >= 103) {
                                    right = 102;
                                }
                                if (bottom >= 39) {
                                    bottom = 38;
                                }
                                int pointEnd = polygons[poly].length - 2;
                                for (int k = 3; k < pointEnd; k += 2) {
                                    // Vertices are stored relative to the polygon's corner at
                                    // twice the cell resolution, offset by -1 in x and +1 in y.
                                    // This keeps them off the cell centres so an edge never passes
                                    // exactly through a sample point.
                                    relativeCoords[k - 1] = ((((polygons[poly][k + 2] - originX) * zoomScale) >> 12) - left << 1) - 1;
                                    relativeCoords[k] = ((((polygons[poly][k + 3] - originY) * zoomScale) >> 12) - top << 1) + 1;
                                }
                                for (int row = top; row <= bottom; row++) {
                                    int nearest = 999;
                                    int crossings = 0;
                                    // Each row lowers every vertex y by 2 (one cell), so a sign
                                    // change between neighbouring vertices marks an edge crossing
                                    // the current scanline.
                                    relativeCoords[3] -= 2;
                                    for (int k = 5; k < pointEnd; k += 2) {
                                        relativeCoords[k] -= 2;
                                        int crossX;
                                        // The x crossing is interpolated linearly along the edge,
                                        // and only crossings to the right of the polygon's left
                                        // edge are recorded.
                                        if ((relativeCoords[k - 2] * relativeCoords[k]) < 0 && ((relativeCoords[k - 3] > 0) || (relativeCoords[k - 1] > 0)) && (crossX = relativeCoords[k - 3] - ((relativeCoords[k - 1] - relativeCoords[k - 3]) * relativeCoords[k - 2]) / (relativeCoords[k] - relativeCoords[k - 2])) > 0) {
                                            edgeCrossings[crossings++] = crossX;
                                            if (crossX < nearest) {
                                                nearest = crossX;
                                            }
                                        }
                                    }
                                    if (crossings != 0) {
                                        int crossCount = crossings;
                                        for (int col = left; col <= right; col++) {
                                            int spanStart = nearest;
                                            int spanCol = col;
                                            // An odd crossing count means the column starts inside
                                            // the shape, so cells are filled up to the nearest
                                            // crossing.
                                            if ((crossings & 1) == 1) {
                                                while ((nearest >= 0) && (col <= right)) {
                                                    terrainTypes[row * 103 + col++] = (byte) polygons[poly][0];
                                                    nearest -= 2;
                                                }
                                            }
                                            // Jumps the column past the gap to the next crossing.
                                            // The half-resolution distance is rounded up to whole
                                            // cells.
                                            col += ((nearest + 1) >> 1);
                                            if (crossings == 1) {
                                                col = right;
                                            } else {
                                                nearest = 999;
                                                for (int n = 0; n < crossCount; n++) {
                                                    int distance;
                                                    if ((distance = edgeCrossings[n] - ((col + 1 - left) << 1)) > 0 && distance < nearest) {
                                                        nearest = distance;
                                                    } else if ((distance <= 0) && (distance >= spanStart + ((spanCol - col - 1) << 1))) {
                                                        crossings--;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // mark everything outside the border polygon as -2
                        int borderEnd = borderPolygon.length - 2;
                        // The border uses the same half-cell scan as above, but relative to the
                        // grid origin rather than a polygon corner.
                        for (int k = 3; k < borderEnd; k += 2) {
                            relativeCoords[k - 1] = (((borderPolygon[k + 2] - originX) * zoomScale) >> 12 << 1) - 1;
                            relativeCoords[k] = (((borderPolygon[k + 3] - originY) * zoomScale) >> 12 << 1) + 1;
                        }
                        for (int row = 0; row < gridHeight; row++) {
                            int nearest = 999;
                            int crossings = 0;
                            relativeCoords[3] -= 2;
                            for (int k = 5; k < borderEnd; k += 2) {
                                relativeCoords[k] -= 2;
                                int crossX;
                                if ((relativeCoords[k - 2] * relativeCoords[k]) < 0 && ((relativeCoords[k - 3] > 0) || (relativeCoords[k - 1] > 0)) && (crossX = relativeCoords[k - 3] - ((relativeCoords[k - 1] - relativeCoords[k - 3]) * relativeCoords[k - 2]) / (relativeCoords[k] - relativeCoords[k - 2])) > 0) {
                                    edgeCrossings[crossings++] = crossX;
                                    if (crossX < nearest) {
                                        nearest = crossX;
                                    }
                                }
                            }
                            int crossCount = crossings;
                            for (int col = 0; col < gridWidth; col++) {
                                int spanStart = nearest;
                                int spanCol = col;
                                // Here an even count means the column is outside the border, so
                                // those cells are set to -2.
                                if ((crossings & 1) == 0) {
                                    while ((nearest >= 0) && (col < gridWidth)) {
                                        terrainTypes[row * 103 + col++] = -2;
                                        nearest -= 2;
                                    }
                                }
                                col += ((nearest + 1) >> 1);
                                nearest = 999;
                                for (int n = 0; n < crossCount; n++) {
                                    int distance;
                                    if ((distance = edgeCrossings[n] - ((col + 1) << 1)) > 0 && distance < nearest) {
                                        nearest = distance;
                                    } else if ((distance <= 0) && (distance >= spanStart + ((spanCol - col - 1) << 1))) {
                                        crossings--;
                                    }
                                }
                            }
                        }
                        int colorList[] = new int[256];
                        // Halving each channel darkens the band colour for palette index 1. The
                        // 0xfefefe mask clears the low bits so that no channel's bit spills into
                        // the one below.
                        colorList[1] = (bandColors[animIndex] & 0xfefefe) >> 1;
                        int colorCount = 2;
                        bufferImage = null;
                        // Adds a 1-pixel margin on every side so the outline can be drawn outside
                        // the map cells.
                        byte[] pixels = new byte[(gridWidth + 2) * (gridHeight + 2)];
                        int cell = 0;
                        for (int row = 0; row < gridHeight; row++) {
                            int baseColor = 5609813;
                            for (int col = 0; col < gridWidth; col++) {
                                int color = 0;
                                int fill = -1;
                                switch (terrainTypes[cell]) {
                                    case 0:
                                        fill = 2254387;
                                        // The cell up-left is 104 cells back in the 103-wide grid.
                                        // Checking row and col first keeps that index from going
                                        // negative.
                                        if ((row > 0) && (col > 0) && (terrainTypes[cell - 104] == 5)) {
                                            fill = 1592100;
                                        }
                                        break;

                                    case 1:
                                        fill = baseColor;
                                        break;

                                    case 2:
                                        fill = 16777198;
                                        if ((row == 0) || (col == 0) || (terrainTypes[cell - 104] != 2)) {
                                            fill = 14277067;
                                        }
                                        break;

                                    case 3: {
                                        int waterColor;
                                        // One cell in eight gets a random shade. The << binds
                                        // looser than +, so each channel is shifted after its
                                        // offset is added.
                                        if (nextRandom(8) == 6) {
                                            int shade = nextRandom(256);
                                            waterColor = 41 + (shade * 87 >> 8) << 16 | 137 + (shade * 55 >> 8) << 8 | 0xff;
                                        } else {
                                            waterColor = 2722303;
                                        }
                                        if ((row > 0) && (col > 0) && (terrainTypes[cell - 104] != 3)) {
                                            // Clearing the low 2 bits of each channel before
                                            // multiplying by 3 stops one channel from carrying
                                            // into the next, giving 75% brightness.
                                            waterColor = ((waterColor & 0xfcfcfc) * 3) >> 2;
                                        }
                                        color = waterColor;
                                        fill = -1;
                                        break;
                                    }

                                    case 4:
                                        if (nextRandom(4) == 3) {
                                            fill = 8947848 + 1118481 * ((nextRandom(256) >> 3) & 3);
                                        } else {
                                            fill = 13421772;
                                        }
                                        break;

                                    case 5:
                                        color = 1127185;
                                        break;

                                    case 6:
                                        fill = 0;
                                        break;

                                    case 8:
                                        fill = 5622869;
                                        break;

                                    case 9:
                                        color = 3359795;
                                        break;

                                    case 10:
                                        fill = 5605427;
                                        break;

                                    default:
                                        break;
                                }
                                if (fill != -1) {
                                    color = fill;
                                }
                                if (terrainTypes[cell] != -2) {
                                    // Cuts each channel to 4 bits and then repeats them, so 0xA0
                                    // becomes 0xAA, which reduces the number of distinct palette
                                    // entries.
                                    int rgb = ((color & 0xf0f0f0) >> 4) * 17;
                                    int index;
                                    for (index = 0; index < colorCount; index++) {
                                        if (rgb == colorList[index]) {
                                            pixels[(row + 1) * (gridWidth + 2) + col + 1] = (byte) index;
                                            // Setting the index to 512 ends the search and makes
                                            // it fail the index == colorCount test. Once 256
                                            // colours are in use, new colours keep pixel value 0.
                                            index = 512;
                                        }
                                    }
                                    if ((index == colorCount) && (colorCount < 256)) {
                                        pixels[(row + 1) * (gridWidth + 2) + col + 1] = (byte) colorCount;
                                        colorList[colorCount++] = rgb;
                                    }
                                    // palette index 1 draws the outline around the map area
                                    if ((col == 0) || (terrainTypes[cell - 1] == -2)) {
                                        pixels[(row + 1) * (gridWidth + 2) + col] = 1;
                                    }
                                    if ((col == gridWidth - 1) || (terrainTypes[cell + 1] == -2)) {
                                        pixels[(row + 1) * (gridWidth + 2) + col + 2] = 1;
                                    }
                                    if ((row == 0) || (terrainTypes[cell - 103] == -2)) {
                                        pixels[row * (gridWidth + 2) + col + 1] = 1;
                                    }
                                    if ((row == gridHeight - 1) || (terrainTypes[cell + 103] == -2)) {
                                        pixels[(row + 2) * (gridWidth + 2) + col + 1] = 1;
                                    }
                                }
                                cell++;
                            }
                            if ((row & 3) == 0) {
                                pausedTicks = 10 + (row * 90) / (gridHeight - 1);
                            }
                            // Skips the unused tail of the 103-wide row, so cell stays aligned to
                            // the next grid row.
                            cell += 103 - gridWidth;
                        }
                        byte[] paletteBytes = new byte[1024];
                        for (int n = 0; n < colorCount; n++) {
                            if (n != 0) {
                                // Each palette entry is 4 bytes, alpha then R, G and B. Entry 0
                                // keeps alpha 0 so it is transparent, and every other entry is
                                // opaque.
                                paletteBytes[n << 2] = -1;
                            }
                            for (int channel = 0; channel < 3; channel++) {
                                // The shifts are 16, 8 and 0, taking red, green and blue in that
                                // order.
                                paletteBytes[(n << 2) + channel + 1] = (byte) (colorList[n] >> 16 - (channel << 3));
                            }
                        }
                        bufferImage = createPng(gridWidth + 2, gridHeight + 2, 8, paletteBytes, pixels, false);
                        camAngle = viewDirection;
                        cameraX = ballX;
                        cameraY = ballY;
                        cameraMode = 0;
                        setFlags(10);
                        break;
                    }

                    case 10: {
                        // Rendering continues until renderView sets cameraMode negative. Job 9
                        // set it to 0 before queueing this job.
                        while (cameraMode >= 0) {
                            renderView();
                        }
                        cameraHeight = baseHeight;
                        viewX = cameraX;
                        viewY = cameraY;
                        cameraAngle = camAngle;
                        for (int n = 0; n < 64; n++) {
                            // Every second field of the 64 three-short records is reset to -64.
                            rainDrops[n * 3 + 1] = -64;
                        }
                        byteStateE = 0;
                        setFlags(12);
                        processState(30);
                        setLabelsFromIds(15, 15);
                        break;
                    }

                    case 11:
                        holeIndex++;
                        if (boxPos == 0) {
                            freeLevel();
                            loadLevel(true);
                            initBuffers();
                            setLabelsFromIds(15, 15);
                        } else {
                            autoAdvanceFlag = 0;
                            if (boxPos > 0) {
                                if (!gameOverFlag) {
                                    // Stores the year in the high 16 bits, the month in bits 8 to
                                    // 15 and the day in the low byte.
                                    winDates[levelIndex] = ((dateYear & 0xffff) << 16) | ((dateMonth & 255) << 8) | dateDay & 255;
                                }
                                scoreCounters[15]++;
                                if (currentKey == -1) {
                                    if (!gameOverFlag) {
                                        addNotice(dialogTextBytes[(levelIndex << 2) + 2], false, -1);
                                        addNotice(dialogTextBytes[(levelIndex << 2) + 3], false, -1);
                                    }
                                }
                                // levelIndex tops out at 11. Moving past it sets currentKey to 0,
                                // which stops the notices above from being shown again.
                                if (levelIndex + 1 > 11) {
                                    currentKey = 0;
                                    levelIndex = 11;
                                } else {
                                    levelIndex++;
                                }
                                // After game over, the level and index saved earlier are restored
                                // instead of advancing.
                                if (gameOverFlag) {
                                    levelIndex = paletteIndex;
                                    holeIndex = savedIndex;
                                    saveState();
                                    gameOverFlag = false;
                                    resetScreen(4, 256);
                                } else {
                                    saveState();
                                    handleEvent(10, 256);
                                }
                            } else {
                                scoreCounters[16]++;
                                if (gameOverFlag) {
                                    levelIndex = paletteIndex;
                                    holeIndex = savedIndex;
                                    saveState();
                                    gameOverFlag = false;
                                    resetScreen(4, 256);
                                } else {
                                    saveState();
                                    handleEvent(10, 256);
                                }
                            }
                        }
                        break;

                    case 13:
                        saveState();
                        resetScreen(10, 256);
                        break;

                    case 14:
                        strokes[holeIndex] = 0;
                        saveState();
                        handleEvent(10, 256);
                        break;

                    case 15:
                        resetState();
                        saveState();
                        resetScreen(6, 256);
                        break;

                    default:
                        break;
                }
                // The pending bit is cleared only after the job finishes. A job that called
                // setFlags inside the switch keeps its own job number but loses bit 28.
                flags &= 0xefffffff;
            }
            return;
        }
        do {
            // When the screen is hidden, hideNotify is called on every pass. showNotify is called
            // once it is shown again while bit 0 of pauseFlags is still set.
            if (!isShown()) {
                hideNotify();
            } else if ((pauseFlags & 1) == 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - frameEnd; // millis elapsed since last game tick
                int ticks = 0;
                // The backlight is re-triggered every 5 seconds with a 10-second duration, so it
                // stays on while the game runs.
                if (now > frameTime + 5000L) {
                    AppHost.display.flashBacklight(10000);
                    frameTime = now;
                }
                while (elapsed > 0L) {
                    // step is the time left until the next fixed 100 ms boundary, measured from
                    // the last processed time.
                    long step = frameStart + FIXED_TICK_MS - frameEnd;
                    if (elapsed >= step) {
                        // after too many catch-up ticks, drop the backlog
                        if (++ticks > 2) {
                            frameStart = now;
                            elapsed = 0L;
                            continue;
                        }
                        // Key presses gathered since the last tick are handed over and then
                        // cleared, so each press reaches exactly one fixed tick.
                        keysPressed = pendingPresses;
                        keysHeld = heldKeys | pendingPresses;
                        pendingPresses = 0;
                        tick(step);
                        tick();
                        frameStart += FIXED_TICK_MS;
                        frameEnd += step;
                        elapsed -= step;
                    } else {
                        // A partial step moves only the time-based update; the fixed tick() waits
                        // for a full step.
                        tick(elapsed);
                        elapsed = 0L;
                    }
                }

                frameEnd = now;
                // Once the stored switch time has passed, the vibration is stopped.
                if (lastSwitchTime != 0L && lastSwitchTime < now) {
                    vibrate(0);
                }
                // Repainting is skipped while flags is 0.
                if (flags != 0) {
                    repaint();
                    serviceRepaints();
                }
            } else if (isShown()) {
                showNotify();
            }
            // A pass takes at least 20 ms: tick(long) drops the remainder of its integer steps,
            // so a pass of 1 or 2 ms would never move the swing meter.
            try {
                Thread.sleep(20);
            } catch (Exception ignored) {
            }

        } while (gameThread != null);
    }

    /**
     * Length of one fixed game tick, in milliseconds.
     */
    private static final long FIXED_TICK_MS = 100L;

    private static int keyToAction(int key) {
        if (keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                // keyMap holds (key, action) pairs; the first matching key wins, and -1 means
                // unmapped.
                if (key == keyMap[i]) return keyMap[i + 1];
            }
        }
        return -1;
    }

    private void updateKeyState(int action, boolean pressed) {
        if (action == -1) return;

        // This action pauses on press and is never added to the held or recent key state.
        if (action == 8192) {
            if (pressed) hideNotify();
            return;
        }

        if (pressed) {
            // Soft-key actions are ignored while their label is unset, so they are neither held
            // nor recorded.
            if (action == 33554432 && leftLabel == null) return;
            if (action == 16777216 && rightLabel == null) return;

            pendingPresses |= action;
            heldKeys |= action;

            if ((action & 0xffff) != 0) {
                int b = 0;
                // Finds the index of the lowest set bit; only the low 16 bits qualify, so b fits
                // in one 4-bit code.
                while ((action & 1) == 0) {
                    action >>= 1;
                    b++;
                }

                // recent keys are kept as a sequence of 4-bit codes
                keySequence = keySequence << 4 | b;

                if (keyCombos == null) {
                    // pairs of (mask, key sequence); masks are derived from the sequence length
                    keyCombos = new int[]{
                            0x0, 492419,
                            0x0, 4617271,
                            0x0, 1587575,
                            0x0, 469383,
                            0x0, 603015,
                            0x0, -1,
                            0x0, -1,
                            0x0, -1,
                            0x0, -1,
                            0x0, -1
                    };

                    for (int i = 0; i < keyCombos.length; i += 2) {
                        int swap;
                        // Entries of -1 keep mask 0 and never match, since keySequence & 0 is 0,
                        // not -1.
                        if ((swap = keyCombos[i + 1]) != -1) {
                            int j = 0;
                            while (swap != 0) {
                                // Shifts one 4-bit code off per pass; the mask clears
                                // sign-extended bits so a negative sequence still terminates.
                                // 492419 needs 5 passes, giving j = 5.
                                swap = (swap >> 4) & 268435455;
                                j++;
                            }

                            // Mask covers 4*j bits, e.g. j = 5 gives (1 << 20) - 1 = 0xFFFFF, so
                            // only the last j keys in keySequence are compared against the
                            // sequence.
                            keyCombos[i] = (1 << (j << 2)) - 1;
                        }
                    }
                }
                for (int i = 0; i < keyCombos.length; i += 2) {
                    if ((keySequence & keyCombos[i]) == keyCombos[i + 1]) {
                        // Bit k of actionFlags is set when sequence pair k matches; flags
                        // accumulate and are never cleared here.
                        actionFlags |= 1 << (i >> 1);
                    }
                }
            }
        } else {
            // Release only clears heldKeys; pendingPresses keeps the bit until cleared elsewhere.
            heldKeys &= ~action;
        }
    }

    public final void keyReleased(int keyCode) {
        updateKeyState(keyToAction(keyCode), false);
    }

    private boolean openPlatformRequest(String string) {
        try {
            return ((MIDlet) this.midlet).platformRequest(string);
        } catch (Exception e) {
            return false;
        }
    }

    private static String validateString(String string, boolean checkEnds) {
        if (string != null) string.length();
        return string;
    }

    public final void notifyIncomingMessage(MessageConnection messageConnection) {
        if (null != messageConnection) pauseFlags |= 32;
    }

    private void setActiveGroup(int index, int exclude, boolean v) {
        this.menuItems = this.menuTable[index];
        // Before switching groups, the group being entered records the previous mode in the high
        // half and its selection in the low half.
        if (this.menuId != index) this.menuItems[1] = (this.menuId << 16 | this.frameTick);
        this.menuId = index;
        this.frameTick = -1;

        // Each item's first word carries its own length in the low 8 bits, so j walks item to
        // item; words 0 to 2 are a header with the item count at 0.
        for (int i = 0, j = 3; j < this.menuItems.length; j += this.menuItems[j] & 255, i++) {
            if ((this.menuItems[j] & -16777216) == 0) {
                if (this.menuItems[j + 2] != 0) {
                }
            } else if ((this.menuItems[j] & exclude) != 0 && this.frameTick == -1) {
                // The first item with high-byte flags that intersect exclude becomes the
                // selection; if none does, selection falls back to 0.
                this.frameTick = i;
            }
        }

        if (this.frameTick == -1) this.frameTick = 0;
    }

    private int indexOfItem(int index, int go) {
        for (int i = 3; i < this.menuTable[index].length; i += this.menuTable[index][i] & 255) {
            // Returns the offset of the go-th item, or -1 when the group has fewer items.
            if (go-- == 0) return i;
        }

        return -1;
    }

    private int itemOffset(int offset) {
        return this.indexOfItem(this.menuId, offset);
    }

    private void moveSelection(int skip, int findMask, boolean place) {
        int page = this.frameTick;
        int n = this.menuItems[0];
        int dir = skip > 0 ? 1 : -1;

        int offset;
        do {
            // Adding n before the modulo keeps the index non-negative when stepping backward from
            // 0.
            page = (page + dir + n) % n;
            offset = this.itemOffset(page);
            // Items without bit 256 are skipped and do not use up a step of skip.
            if ((this.menuItems[offset] & 256) == 0) continue;
            if ((skip -= dir) == 0) {
                this.frameTick = page;
                return;
            }
        } while (page != this.frameTick);
    }

    private int findFlagged(boolean findType) {
        int i = 3;
        for (; i < this.menuItems.length; i += this.menuItems[i] & 255) {
            if ((this.menuItems[i] & -16777216) == 0)
                if (this.menuItems[i + 2] == (findType ? 1 : 0)) return i;
        }

        return -1;
    }

    private void appendItems(int insertBefore, int ignored, int[] items) {
        int[] src = this.menuTable[6];
        // The item's own length goes into the low byte of its first word, so a caller must leave
        // that byte clear.
        items[0] |= items.length;
        this.menuTable[6] = new int[src.length + items.length];
        System.arraycopy(src, 0, this.menuTable[6], 0, 3);
        // The header count rises first so the loop copies every old item plus the new one.
        this.menuTable[6][0]++;
        int isrc = 3;
        int idst = 3;

        for (int i = 0; i < this.menuTable[6][0]; i++) {
            // The new item is always placed at position 6 regardless of insertBefore; src must
            // hold at least six items.
            if (i == 6) {
                for (int j = 0; j < items.length; j++) {
                    this.menuTable[6][idst++] = items[j];
                }
            } else {
                int n = src[isrc] & 255;

                for (int j = 0; j < n; j++) {
                    this.menuTable[6][idst++] = src[isrc++];
                }
            }
        }
    }

    private static void clipToScreen(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, 176, 204);
    }

    private int getItemWidth(int item) {
        return item == -1 ? 0 : getFrameAttribute(item, 0, 0, 4);
    }

    private int getItemHeight(int item) {
        return item == -1 ? 0 : getFrameAttribute(item, 0, 0, 5);
    }

    private void setLabelsFromIds(int left, int right) {
        this.applyLabels(left >= 0 ? readString(left) : null, right >= 0 ? readString(right) : null);
    }

    private void applyLabels(String left, String right) {
        leftIndicator = this.labelToCode(left);
        rightIndicator = this.labelToCode(right);
        left = validateString(left, true);
        right = validateString(right, false);
        if ((left != leftLabel && (left == null || !left.equals(leftLabel))) ||
                (right != rightLabel && (right == null || !right.equals(rightLabel)))) {
            leftLabel = left;
            rightLabel = right;
        }
    }

    private int labelToCode(String label) {
        if (label == null)
            return -1;
        // The codes used for soft keys depend on which fixed string the label matches; an
        // unmatched label or null gives -1.
        if (label.equals(this.readString(10)) || label.equals(this.readString(11)))
            return 3;
        if (label.equals(this.readString(14)) || label.equals(this.readString(12)) || label.equals(this.readString(9)))
            return 1;
        if (label.equals(this.readString(13)))
            return 2;
        if (label.equals(this.readString(5)))
            return 4;
        return label.equals(this.readString(15)) ? -2 : -1;
    }

    private static void initBuffers() {
        if (terrainTypes == null) terrainTypes = new byte[38720];
        if (columnTops == null) columnTops = new int[176];
        if (backgroundImage == null) backgroundImage = Image.createImage(176, 204);
        if (relativeCoords == null) relativeCoords = new int[2048];
        if (edgeCrossings == null) edgeCrossings = new int[128];
    }

    private int resolveItem(int oldItem, int a, int b, int c, boolean flag) {
        if (oldItem != -1) releaseFrame(oldItem);
        return allocateImage(a, b, 1, flag);
    }

    private byte[] getTileData(int tile) {
        // Tiles 64 to 69 and 70 to 75 come from cached rows 0 to 5 and 6 to 11 when cached; all
        // other tiles load directly.
        if (dataRows != null && tile >= 64 && tile <= 69) return dataRows[tile - 64];
        else {
            return dataRows != null && tile >= 70 && tile <= 75 ? dataRows[tile - 70 + 6] : loadResource(tile);
        }
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h, int item) {
        int base = spriteIds[item];
        int iw = this.getItemWidth(base);
        int ih = this.getItemHeight(base);

        int yy = y;
        int top = 0;

        if (item == 26)
            g.setColor(-16777116);
        else g.setColor(-12871457);

        // Fills the interior, inset by one tile on each side; w and h should be at least two
        // tiles.
        g.fillRect(x + iw, yy + ih, w - (iw << 1), h - (ih << 1));

        // three rows of tiles: top edge, middle rows, bottom edge
        while (top < 3) {
            int xx = x;
            drawFrameAt(g, base, top * 3, xx, yy, 20);

            // Middle tiles are drawn only on the top and bottom rows; middle rows show only their
            // left and right edge tiles.
            for (xx += iw; xx < x + w - iw && (yy == y || yy == y + h - ih); xx += iw) {
                drawFrameAt(g, base, top * 3 + 1, xx, yy, 20);
            }

            drawFrameAt(g, base, top * 3 + 2, x + w - iw, yy, 20);
            yy += ih;
            // Row 0 is drawn once, row 1 repeats down the side until it reaches the bottom tile,
            // and row 2 is snapped to the bottom edge.
            if (top == 0 || yy >= y + h - ih) ++top;
            if (top == 2) yy = y + h - ih;
        }

    }

    private void drawOptionList(Graphics g, int x, int y, int w, int h, String[] labels) {
        this.drawFrame(g, x - 5, 102 - lineHeight, 154, h + lineHeight + 5, 26);
        this.drawFrame(g, x, 102, 144, h, 27);
        if (stateTime > 10000 && (stateTicks & 7) < 3) {
            drawFrameAt(g, spriteIds[33], 0, x + 144 + 5, 102 - lineHeight, 24);
        }

        int item;
        int anim;
        if (choiceKind != -1) {
            // choiceKind packs an item in the high nibble and an animation frame in the low
            // nibble; item 0 always uses frame 0.
            item = choiceKind >> 4 & 15;
            anim = choiceKind & 15;
            if (item == 0) anim = 0;
            if (spriteIds[item + 39] != -1) {
                drawFrameAt(g, spriteIds[item + 39], anim, x + 3, 102, 36);
            }
        }

        item = h - 16;
        anim = getFontHeight(fontId);
        int yy = 0;
        if (labels != null) {
            int total = labels.length * anim;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }

            // scrollOffset is in 1/256 pixel units and is clamped between 0 and (visible height -
            // content height) * 256, so text cannot scroll past either end.
            if (scrollOffset < item - total << 8) {
                scrollOffset = item - total << 8;
            }

            yy = scrollOffset >> 8;
            if (total > item)
                this.drawScrollBar(g, x + 144 - 8 - 6, 110, item, -yy, total, false);
            else yy = item - total >> 1;

            g.setClip(x + 8, 110, 130, item);
            yy += 110;

            for (int i = 0; i < labels.length; ++i) {
                // Only rows that overlap the clip area, with one line of margin, are drawn.
                if (yy >= 110 - anim && yy < h + 110 - 8 + anim) {
                    this.drawText(g, labels[i], x + 8, yy, 20, -1);
                }

                yy += anim;
            }

            g.setClip(0, 0, 176, 204);
        }
    }

    private static short[] smoothCurve(short[] v) {
        int n = v.length - 2, limit;

        // The first 7 values are copied as a header and the remainder are treated as (x, y) points
        // forming a closed loop.
        if ((limit = n) > 7) {
            int length = 0;
            // Output holds the header plus 8 shorts, four new points, per input point step. For
            // example, limit 9 gives 7 + (4 >> 1 << 3) = 23.
            length += 7 + (limit - 5 >> 1 << 3);
            short[] r = new short[length];

            for (int i = 0; i < 7; i++) {
                r[i] = v[i];
            }

            for (int appendIndex = 7; appendIndex <= limit; appendIndex += 2) {
                int n0 = appendIndex - 2;
                int n1 = appendIndex;
                // Indices wrap around the point list so the neighbours of the first and last
                // points come from the other end of the loop.
                int n2 = 7 + (appendIndex + limit - 16) % (limit - 5);
                int n3 = 7 + (appendIndex - 5) % (limit - 5);
                short x0 = v[n0];
                short x1 = v[n1];
                short x2 = v[n2];
                short x3 = v[n3];
                short y0 = v[n0 + 1];
                short y1 = v[n1 + 1];
                short y2 = v[n2 + 1];
                short y3 = v[n3 + 1];
                int d2 = isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
                int d3 = isqrt((x0 - x3) * (x0 - x3) + (y0 - y3) * (y0 - y3));
                int d1 = isqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
                int ax;
                int ay;
                if (d2 != 0) {
                    int span = isqrt((x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0));
                    if (span >= d1) {
                        span = d1;
                    }

                    // The tangent length is capped at the chord length d1; f1 is an 8.8 ratio and
                    // the >> 9 takes half of it.
                    int f1 = (span << 8) / d2;
                    ax = x0 + ((x1 - x2) * f1 >> 9);
                    ay = y0 + ((y1 - y2) * f1 >> 9);
                } else {
                    ax = x0;
                    ay = y0;
                }

                int bz;
                int bw;
                if (d3 != 0) {
                    bz = isqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
                    if (bz >= d1) {
                        bz = d1;
                    }

                    int f2 = (bz << 8) / d3;
                    bz = x1 + ((x0 - x3) * f2 >> 9);
                    bw = y1 + ((y0 - y3) * f2 >> 9);
                } else {
                    bz = x1;
                    bw = y1;
                }

                // These are cubic Bezier coefficients in power form, evaluated with Horner's rule
                // at t = 1/4 through 4/4 using >> 2 per step.
                int cx = 3 * (ax - x0);
                int dx = 3 * (bz - ax) - cx;
                int ex = x1 - x0 - cx - dx;
                int cy = 3 * (ay - y0);
                int dy = 3 * (bw - ay) - cy;
                int ey = y1 - y0 - cy - dy;

                for (int t = 1; t < 5; ++t) {
                    // Writes four interpolated points per segment, the last one landing at x1, y1.
                    r[(appendIndex - 7 >> 1 << 3) + (t << 1) + 5] = (short) (x0 + (t * (cx + (t * (dx + (t * ex >> 2)) >> 2)) >> 2));
                    r[(appendIndex - 7 >> 1 << 3) + (t << 1) + 6] = (short) (y0 + (t * (cy + (t * (dy + (t * ey >> 2)) >> 2)) >> 2));
                }
            }

            v = r;
        }

        return v;
    }

/**
 * Loads one level's polygons, height grid, shading, markers and outline, then places the player
 * and rolls wind, weather and light for this load.
 */
private void loadLevel(boolean reload) {
    int levelId;
    if (actionCode != -1) {
        seed = System.currentTimeMillis();
        // A resume picks a random level and keeps it in holeIndex.
        holeIndex = (byte) (levelId = nextRandom(18));
    } else {
        levelId = levelTable[levelIndex][2 + holeIndex] - 1;
    }
    loadPack(levelId < 9 ? 0 : 5);
    // Each level has two resource ids, polygons at 2*id and the height grid at 2*id+1.
    byte[] data = loadResource(levelResourceIds[levelId << 1]);
    int pos = 0;
    int length = data.length;
    // The final byte of the level data holds the polygon count. Marker pairs run from the end of
    // the polygons up to that byte.
    polygons = new short[data[length - 1]][];
    borderPolygon = null;
    int maxPolygonLength = 0;
    markerCount = 0;
    // header: map bounds as little-endian 16-bit values
    pos++;
    int lowByte = data[0] & 0xff;
    pos++;
    minX = lowByte + ((data[1] & 0xff) << 8);
    pos++;
    lowByte = data[2] & 0xff;
    pos++;
    minY = lowByte + ((data[3] & 0xff) << 8);
    pos++;
    lowByte = data[4] & 0xff;
    pos++;
    mapMaxX = lowByte + ((data[5] & 0xff) << 8);
    pos++;
    lowByte = data[6] & 0xff;
    pos++;
    mapMaxY = lowByte + ((data[7] & 0xff) << 8);
    for (int p = 0; p < polygons.length; p++) {
        // Polygon layout: slot 0 type, 1..4 bounding box, 5..6 first point, then point pairs, and
        // the last pair repeats the first point to close the shape. A count byte of n gives 7 + 2n
        // shorts.
        polygons[p] = new short[7 + ((data[pos++] & 0xff) << 1)];
        if (polygons[p].length > maxPolygonLength) {
            maxPolygonLength = polygons[p].length;
        }
        polygons[p][0] = (short) (data[pos++] & 0xff);
        for (int j = 5; j < 7; j++) {
            // Coordinates are stored shifted left by 4, a 4-bit fixed-point fraction.
            polygons[p][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
        }
        // 136 marks an absolute point; any other byte packs two 4-bit deltas
        for (int j = 7; j < polygons[p].length - 2; j += 2) {
            int code;
            if ((code = data[pos++] & 0xff) == 136) {
                polygons[p][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
                polygons[p][j + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
            } else {
                // Each nibble is a delta biased by 8, so 0x88 would mean no move. The range is
                // -8..7 units, for example 0x9A gives +1 and +2, times 16 after the shift. That is
                // why 136 (0x88) is free to mark an absolute point.
                polygons[p][j] = (short) (polygons[p][j - 2] + ((code >> 4) - 8 << 4));
                polygons[p][j + 1] = (short) (polygons[p][j - 1] + ((code & 0xf) - 8 << 4));
            }
        }
        polygons[p][polygons[p].length - 2] = polygons[p][5];
        polygons[p][polygons[p].length - 1] = polygons[p][6];
        if (polygons[p][0] == 7) {
            // Shifted by 4 again, so start and target carry 8 fractional bits in total.
            teeX = polygons[p][5] << 4;
            teeY = polygons[p][6] << 4;
        } else if (polygons[p][0] == 6) {
            holeX = polygons[p][5] << 4;
            holeY = polygons[p][6] << 4;
        }
    }
    byte[] gridData;
    mapWidth = (gridData = loadResource(levelResourceIds[(levelId << 1) + 1]))[0];
    gridHeight = gridData[1];
    heightMap = new byte[mapWidth * gridHeight];
    shadeMap = new byte[mapWidth * gridHeight];
    System.arraycopy(gridData, 2, heightMap, 0, heightMap.length);
    int heightSum = 0;
    for (int k = 0; k < heightMap.length; k++) {
        heightSum += heightMap[k];
    }
    // Moves the grid's average height to 96. Line 151 then caps every neighbour at 96, so only the
    // lower side of the relief is shaded.
    int heightBias = 96 - heightSum / heightMap.length;
    int[] lightWeights = new int[9];
    for (int k = 0; k < 9; k++) {
        lightWeights[k] = cosDegrees(atan2Degrees(k / 3 - 1, 1 - k % 3) >> 4);
    }
    // shade each inner cell from its 3x3 neighbourhood, border cells stay neutral
    int cell = 0;
    for (int row = 0; row < gridHeight; row++) {
        int col = 0;
        while (col < mapWidth) {
            if (row != 0 && col != 0 && row != gridHeight - 1 && col != mapWidth - 1) {
                int light = -heightMap[cell];
                for (int k = 0; k < 9; k++) {
                    int height;
                    if ((height = heightMap[cell + (k % 3 - 1) + (k / 3 - 1) * mapWidth] + heightBias) > 96) {
                        height = 96;
                    }
                    light += lightWeights[k] * height;
                }
                // Gives 32 for neutral, then clamps to 0..64.
                shadeMap[cell] = (byte) (32 + (light >> 12));
                if (shadeMap[cell] < 0) {
                    shadeMap[cell] = 0;
                } else if (shadeMap[cell] > 64) {
                    shadeMap[cell] = 64;
                }
                // Bends the curve toward light: 64 - (64-s)^2/64, so 32 becomes 48 and 0 stays 0.
                shadeMap[cell] = (byte) (64 - ((64 - shadeMap[cell]) * (64 - shadeMap[cell]) >> 6));
            } else {
                shadeMap[cell] = 32;
            }
            col++;
            cell++;
        }
    }
    // Gives 8 ints per point of the longest polygon plus 7 header slots. It is sized from lengths
    // taken before smoothCurve.
    projected = new int[(maxPolygonLength - 7 >> 1 << 3) + 7];
    while (pos != length - 1) {
        // The markers array holds only 2 pairs, so the data may carry at most two.
        aimPoints[markerCount << 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        aimPoints[(markerCount << 1) + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        markerCount++;
    }
    // compute each polygon's bounding box into slots 1..4
    for (int p = 0; p < polygons.length; p++) {
        polygons[p] = smoothCurve(polygons[p]);
        int end = polygons[p].length - 2;
        // The box starts at the first point. The else-if is enough because one coordinate can't be
        // both below the minimum and above the maximum.
        polygons[p][1] = polygons[p][3] = polygons[p][5];
        polygons[p][2] = polygons[p][4] = polygons[p][6];
        for (int j = 7; j < end; j += 2) {
            if (polygons[p][j] < polygons[p][1]) {
                polygons[p][1] = polygons[p][j];
            } else if (polygons[p][j] > polygons[p][3]) {
                polygons[p][3] = polygons[p][j];
            }
            if (polygons[p][j + 1] < polygons[p][2]) {
                polygons[p][2] = polygons[p][j + 1];
            } else if (polygons[p][j + 1] > polygons[p][4]) {
                polygons[p][4] = polygons[p][j + 1];
            }
        }
    }
    // Fits the map into a 103:39 area: 26368 = 103*256 and 9984 = 39*256, so zoomScale has 8
    // fractional bits. A 1030-wide map gives 25.
    if ((mapMaxX - minX) * 39 > (mapMaxY - minY) * 103) {
        zoomScale = 26368 / (mapMaxX - minX);
    } else {
        zoomScale = 9984 / (mapMaxY - minY);
    }
    byte[] outlineData = loadResource(ambientOffsets[levelId]);
    int outPos = 0;
    outPos++;
    borderPolygon = new short[7 + ((outlineData[0] & 0xff) << 1)];
    for (int j = 5; j < 7; j++) {
        borderPolygon[j] = (short) ((outlineData[outPos++] & 0xff) + ((outlineData[outPos++] & 0xff) << 8) << 4);
    }
    for (int j = 7; j < borderPolygon.length - 2; j += 2) {
        int code;
        if ((code = outlineData[outPos++] & 0xff) == 136) {
            borderPolygon[j] = (short) ((outlineData[outPos++] & 0xff) + ((outlineData[outPos++] & 0xff) << 8) << 4);
            borderPolygon[j + 1] = (short) ((outlineData[outPos++] & 0xff) + ((outlineData[outPos++] & 0xff) << 8) << 4);
        } else {
            borderPolygon[j] = (short) (borderPolygon[j - 2] + ((code >> 4) - 8 << 4));
            borderPolygon[j + 1] = (short) (borderPolygon[j - 1] + ((code & 0xf) - 8 << 4));
        }
    }
    borderPolygon[borderPolygon.length - 2] = borderPolygon[5];
    borderPolygon[borderPolygon.length - 1] = borderPolygon[6];
    borderPolygon = smoothCurve(borderPolygon);
    if (actionCode == 1) {
        pickSpawnPoint();
    } else if (actionCode == 2) {
        pickSpawnPointNear();
    } else {
        targetX = teeX;
        targetY = teeY;
        distanceLevel = 100;
        flagReached = 0;
        ballX = targetX;
        ballY = targetY;
        restHeading = distanceLevel;
    }
    // Both terrains start equal, so the first frame sees no terrain change.
    aimDirection = viewDirection = aimAngle(ballX, ballY);
    camAngle = viewDirection;
    chooseClub();
    wind[0] = (byte) (nextRandom(16) + 1);
    wind[1] = (byte) nextRandom(90);
    if (weatherCounter > 0) {
        weatherCounter--;
    } else if (weatherCounter < 0) {
        weatherCounter++;
    }
    // Bits 0 and 5 of 33 skip the roll when levelIndex is 0 or 5. The counter counts down one step
    // per load, so a roll only happens when it reaches zero.
    if (weatherCounter == 0 && (33 >> levelIndex & 1) == 0) {
        int chance = 1536;
        Calendar calendar;
        if ((calendar = Calendar.getInstance()) != null) {
            // Calendar field 2 is MONTH, 0-based, so the chance varies across the year.
            chance = 1536 + cosDegrees(calendar.get(2) * 30 - 60);
        }
        // A positive result is a spell of weather-affected loads, a negative one a clear spell of
        // 1..8 loads. With chance 1536 a spell lasts 2 or 3 loads, since 1536*3>>11 = 2.
        weatherCounter = (byte) (nextRandom(5000) < chance ? nextRandom(2) + (chance * 3 >> 11) : -(nextRandom(8) + 1));
    }
    if (weatherCounter > 0 && wind[0] < 12) {
        wind[0] += nextRandom(4);
    }
    if (levelIndex == 0) {
        wind[0] = 1;
        wind[1] = 90;
    }
    Calendar now;
    int hour;
    // Field 11 is HOUR_OF_DAY. From 6 to 17 the mode is 0, or 1 during a weather spell. Any other
    // hour gives 2.
    animIndex = (hour = (now = Calendar.getInstance()).get(11)) < 18 && hour >= 6 ? weatherCounter <= 0 ? 0 : 1 : 2;
    landingSurface = terrainAt(targetX, targetY);
    releasePack(levelId < 9 ? 0 : 5);
}

/**
 * Drops every per-level array so the memory can be reclaimed before the next load.
 */
private static void freeLevel() {
    if (polygons != null) {
        for (int p = 0; p < polygons.length; p++) {
            if (polygons[p] != null) {
                polygons[p] = null;
            }
        }
        polygons = null;
        projected = null;
    }
    heightMap = null;
    shadeMap = null;
    borderPolygon = null;
}

  // Builds the landscape view one step per call: setup, one step per map object, then one per screen row.
  private void renderView()
  {
    int step;
    if((step = cameraMode) == 0) {
      System.gc();
      animFrame = 0;
      viewCos = cosDegrees(camAngle >> 4);
      viewSin = -sinDegrees(camAngle >> 4);
      baseHeight = heightAt(cameraX, cameraY);
      seed = cameraX * 7 + cameraY * 12299;
      int cell = 38720;
      // 38720 cells is 220 rows times 176 columns, one terrain type per screen cell. Every cell is
      // reset to type 0 before the objects are filled in.
      while(cell-- != 0) {
        terrainTypes[cell] = 0;
      }
      flagCell = -1;
      colorSteps = new int[14];
      baseColors = new int[14];
      System.arraycopy(terrainPalettes[weatherCounter > 0 ? 0 : 1], 0, colorSteps, 0, 14);
      System.arraycopy(terrainPalettes[weatherCounter > 0 ? 2 : 3], 0, baseColors, 0, 14);
      // per-channel difference to the base colour, in sixteenths
      for(int n = 0; n < colorSteps.length; n++) {
        // Each channel's difference is shifted down within its own field, so a later multiply by 0
        // to 16 adds at most the full difference. For example, a red difference of 0x300000
        // becomes 3 << 16.
        colorSteps[n] = ((colorSteps[n] & 0xff0000) - (baseColors[n] & 0xff0000) >> 20 << 16)
            + ((colorSteps[n] & 0xff00) - (baseColors[n] & 0xff00) >> 12 << 8)
            + ((colorSteps[n] & 0xff) - (baseColors[n] & 0xff) >> 4);
      }
    } else {
      step--;
      if(step < polygons.length) {
        int objectIndex = step;
        projected[0] = polygons[objectIndex][0];
        int length = polygons[objectIndex].length;
        for(int k = 5; k < length; k += 2) {
          int dx = (polygons[objectIndex][k] << 4) - cameraX;
          int dy = (polygons[objectIndex][k + 1] << 4) - cameraY;
          int side = -dx * viewSin + dy * viewCos >> 8;
          int depth;
          // Points behind or too close to the camera get depth 64, which keeps the divisions below
          // positive and nonzero.
          if((depth = (dx * viewCos + dy * viewSin >> 8) + 5120) <= 0) {
            depth = 64;
          }
          projected[k] = 103 + (side >> 16) + side * 170 / depth;
          projected[k + 1] = 89128960 / depth;
        }
        int minX;
        int maxX = minX = projected[5];
        int minY;
        int maxY = minY = projected[6];
        // The final coordinate pair is left out of the bounds scan and the fill loops.
        length -= 2;
        // Pair 5/6 already seeded the minimum and maximum, so the scan starts at 7.
        for(int k = 7; k < length; k += 2) {
          if(projected[k] < minX) {
            minX = projected[k];
          } else if(projected[k] > maxX) {
            maxX = projected[k];
          }
          if(projected[k + 1] < minY) {
            minY = projected[k + 1];
          } else if(projected[k + 1] > maxY) {
            maxY = projected[k + 1];
          }
        }
        // Type 6 only records one cell here. It is written at the start of drawing, after all
        // objects are filled, so a later polygon cannot overwrite it.
        if(projected[0] == 6) {
          if(minX >= 0 && minX < 176 && minY < 28160) {
            flagCell = (isqrt(minY * 110) >> 3) * 176 + minX;
          }
        } else if(minX < 176 && minY < 28160 && maxX >= 0 && projected[0] != 7) {
          int jitter = 0;
          byte type;
          // Types 5, 1, 9, 4 and 10 get edges shifted randomly by up to 3 cells, type 2 by up to
          // 2, and all others keep straight edges.
          if((type = (byte)projected[0]) != 5 && type != 1 && type != 9 && type != 4 && type != 10) {
            if(type == 2) {
              jitter = 2;
            }
          } else {
            jitter = 3;
          }
          if(minX < 0) {
            minX = 0;
          }
          if(maxY >= 28160) {
            maxY = 28159;
          }
          for(int k = 3; k < length; k += 2) {
            relativeCoords[k - 1] = projected[k + 2] - minX;
            relativeCoords[k] = projected[k + 3] - minY;
          }
          // Screen row from projected y is sqrt(y * 110) >> 3. For example, y = 1100 gives
          // sqrt(121000), about 347, which is row 43. The maxY clamp above keeps lastRow within
          // the 220 rows.
          int firstRow = isqrt(minY * 110) >> 3;
          int lastRow = isqrt(maxY * 110) >> 3;
          // scanline fill of the polygon into the terrain grid
          for(int row = firstRow; row <= lastRow; row++) {
            // Subtracting (row - 1) * 128 / 110 on every row accumulates to about row * row * 64 /
            // 110. That is the same row threshold rowDepth uses, so the zero crossings tested
            // below are the edges at this row.
            int rowShift = row == firstRow ? 0 : (row - 1 << 7) / 110;
            int lastSlope = 0;
            int crossingCount = 0;
            relativeCoords[3] -= rowShift;
            for(int k = 5; k < length; k += 2) {
              relativeCoords[k] -= rowShift;
              // An edge counts only where it crosses zero. Horizontal edges are skipped so deltaY
              // is never zero in the division.
              if((relativeCoords[k - 2] <= 0 && relativeCoords[k] >= 0 || relativeCoords[k] <= 0 && relativeCoords[k - 2] >= 0)
                  && relativeCoords[k - 2] != relativeCoords[k]) {
                int deltaX = relativeCoords[k - 1] - relativeCoords[k - 3];
                int startY = relativeCoords[k - 2];
                int deltaY = relativeCoords[k] - relativeCoords[k - 2];
                // Both loops halve values above 1024 in size so the product deltaX * startY stays
                // within int range. Each stops once deltaY reaches ±1, which keeps the divisor
                // nonzero.
                for(; (deltaX > 1024 || deltaX < -1024) && deltaY != -1 && deltaY != 1; deltaX >>= 1, deltaY >>= 1) {}
                for(; (startY > 1024 || startY < -1024) && deltaY != -1 && deltaY != 1; startY >>= 1, deltaY >>= 1) {}
                // A crossing is kept only when the edge direction flips from the last kept one, or
                // when it is the first. This stops a vertex shared by two edges from being counted
                // twice.
                if(crossingCount == 0 || deltaY < 0 && lastSlope > 0 || lastSlope < 0 && deltaY > 0) {
                  lastSlope = deltaY;
                  edgeCrossings[crossingCount++] = relativeCoords[k - 3] - deltaX * startY / deltaY;
                }
              }
            }
            if(crossingCount != 0) {
              int previous = -99999;
              // Crossings are taken in ascending order as left/right pairs, and each pair is one
              // filled span.
              for(int pair = 0; pair < crossingCount; pair += 2) {
                int left = 99999;
                for(int n = 0; n < crossingCount; n++) {
                  if(edgeCrossings[n] >= previous && edgeCrossings[n] < left) {
                    left = edgeCrossings[n];
                    edgeCrossings[n]--;
                  }
                }
                int right = 99999;
                for(int n = 0; n < crossingCount; n++) {
                  if(edgeCrossings[n] >= left && edgeCrossings[n] < right) {
                    right = edgeCrossings[n];
                    edgeCrossings[n]--;
                  }
                }
                previous = right;
                // The random widening needs to be bounded by jitter. It is clipped to the 176
                // columns before writing.
                int spanStart = left + (minX - nextRandom(jitter));
                int spanEnd;
                if((spanEnd = right + (minX + nextRandom(jitter))) >= 0 && spanStart < 176) {
                  if(spanStart < 0) {
                    spanStart = 0;
                  }
                  if(spanEnd >= 176) {
                    spanEnd = 175;
                  }
                  int cell = row * 176 + spanStart;
                  int count = spanEnd + 1 - spanStart;
                  while(count-- != 0) {
                    terrainTypes[cell] = type;
                    cell++;
                  }
                }
              }
            }
          }
        }
      } else {
        int line;
        if((line = step - polygons.length) == 0) {
          if(flagCell != -1) {
            terrainTypes[flagCell] = 6;
          }
          Graphics graphics = backgroundImage.getGraphics();
          viewGraphics = graphics;
          graphics.setColor(bandColors[animIndex]);
          graphics.fillRect(0, 0, 176, 102);
          for(int column = 0; column < 176; column++) {
            columnTops[column] = 0;
            spanStarts[column] = 999;
          }
          viewGraphics.translate(0, 102);
        } else if(--line < 220) {
          int row = line;
          // This is the inverse of the row formula used during the fill: row r is at projected
          // depth r * r * 64 / 110.
          int rowDepth = (row * row << 6) / 110;
          // Row 0 would divide by zero, so it uses the full constant instead.
          int depth = rowDepth == 0 ? 5570560 : 5570560 / rowDepth;
          int sideOffset = -(depth * 103 << 6) / ((depth * 1 >> 10) + 10880);
          int worldX = (depth - 320) * viewCos - sideOffset * viewSin + (cameraX << 8);
          int worldY = (depth - 320) * viewSin + sideOffset * viewCos + (cameraY << 8);
          int baseY = rowDepth >> 8;
          int stepX = sideOffset * viewSin / 103;
          int stepY = -sideOffset * viewCos / 103;
          int scale = 87040 / depth;
          int size = scale * 174 >> 8;
          int fade = baseY * 257 / 110;
          int brightness = 256 - ((256 - fade) * (256 - fade) >> 8);
          // Map coordinates are 8.8 fixed point. Clamping to one cell short of the edge keeps
          // mapIndex + mapWidth + 1 inside the height and light maps.
          int maxMapX = (mapWidth << 8) - 257;
          int maxMapY = (gridHeight << 8) - 257;
          int column = 0;
          while(column < 176) {
            int mapX;
            if((mapX = worldX >> 11) < 0) {
              mapX = 0;
            } else if(mapX > maxMapX) {
              mapX = maxMapX;
            }
            int mapY;
            if((mapY = worldY >> 11) < 0) {
              mapY = 0;
            } else if(mapY > maxMapY) {
              mapY = maxMapY;
            }
            int mapIndex = (mapY >> 8) * mapWidth + (mapX >> 8);
            // Interpolates along x on the upper and lower map rows. The result is mixed along y
            // below.
            int topHeight = (heightMap[mapIndex] << 4) + ((heightMap[mapIndex + 1] - heightMap[mapIndex]) * (mapX & 0xff) >> 4);
            int bottomHeight = (heightMap[mapIndex + mapWidth] << 4)
                + ((heightMap[mapIndex + mapWidth + 1] - heightMap[mapIndex + mapWidth]) * (mapX & 0xff) >> 4);
            int height;
            if((height = (((bottomHeight - topHeight) * (mapY & 0xff) >> 4)
                + (topHeight << 4) - (baseHeight << 8)) * scale >> 15) < baseY - 101) {
              height = baseY - 101;
            }
            int cellType = terrainTypes[row * 176 + column];
            int shadeBias = typeShading[cellType];
            // A cell is coloured only on row 0 or when its screen y is below the top already
            // reached in that column.
            if(row == 0 || baseY - height > columnTops[column]) {
              int topLight = shadeMap[mapIndex] + ((shadeMap[mapIndex + 1] - shadeMap[mapIndex]) * (mapX & 0xff) >> 8);
              int light = topLight + ((shadeMap[mapIndex + mapWidth] + ((shadeMap[mapIndex + mapWidth + 1] - shadeMap[mapIndex + mapWidth]) * (mapX & 0xff) >> 8)
                  - topLight) * (mapY & 0xff) >> 8) + 7;
              if(cellType == 1) {
                // Type 1 alternates between palette entries 12 and 13 in stripes along world y.
                cellType = 12 + (worldY >> 16 & 1);
              } else if(cellType == 8 && ((worldY >> 16 & 1) == 0 && (worldX >> 16 & 1) == 0
                  || (worldY >> 16 & 1) == 1 && (worldX >> 16 & 1) == 1)) {
                cellType = 10;
              }
              // brightness runs from 0 to 256, and with up to 15 of noise, >> 4 gives a step of 0
              // to 16 times the per-channel difference.
              int color = baseColors[cellType] + colorSteps[cellType] * (brightness + nextRandom(16) >> 4);
              if(cellType == 3) {
                // Type 3 is lightened randomly toward white and ignores the light map.
                color += ((16777215 - color & ~0xf0f0f) >> 4) * (nextRandom(16) >> 2);
                light = 64;
              }
              int shadedColor;
              if(cellType != 8 && cellType != 10) {
                // Masking to 0xf0f0f0 and shifting down keeps each channel below 16, so
                // multiplying by the light factor cannot carry into the next channel.
                shadedColor = ((color & 0xf0f0f0) >> 4) * (8 + (light - (shadeBias - nextRandom(shadeBias + 1)) >> 3));
              } else {
                shadedColor = color;
              }
              // extend the current vertical run or draw it and start a new one
              if(shadedColor == columnColors[column] && columnTops[column] + 1 - spanStarts[column] <= 12) {
                if(columnTops[column] + 1 < spanStarts[column]) {
                  spanStarts[column] = baseY - height;
                }
              } else {
                if(spanStarts[column] < columnTops[column] + 1) {
                  viewGraphics.setColor(columnColors[column]);
                  viewGraphics.drawLine(column, spanStarts[column], column, baseY - height);
                }
                columnColors[column] = shadedColor;
                spanStarts[column] = baseY - height;
              }
            }
            if(cellType == 6) {
              // flag pole
              viewGraphics.setColor(columnColors[column]);
              viewGraphics.drawLine(column, spanStarts[column], column, baseY - height);
              spanStarts[column] = 999;
              int poleHeight = size * 75 >> 8;
              int poleBottom;
              if((poleBottom = baseY - height) > columnTops[column]) {
                // When the base is hidden below the column top, the pole starts halfway between
                // the two.
                poleBottom = poleBottom + columnTops[column] >> 1;
              }
              if(poleHeight < 8) {
                poleHeight = 8;
              }
              int poleWidth;
              if((poleWidth = poleHeight / 20) == 0) {
                poleWidth = 1;
              }
              for(int n = 0; n < poleWidth; n++) {
                // Each pole line gets its own grey level, from the leftmost line to the rightmost,
                // for a rounded look.
                viewGraphics.setColor(1052688 * (((poleWidth - 1 - n << 1) + 1 << 1) / poleWidth + 12));
                viewGraphics.drawLine(column - (poleWidth >> 1) + n, poleBottom, column - (poleWidth >> 1) + n, poleBottom - poleHeight);
              }
              if(poleWidth > 1) {
                viewGraphics.setColor(6710886);
                viewGraphics.drawLine(column - (poleWidth >> 1) - 1, poleBottom, column - (poleWidth >> 1) + poleWidth, poleBottom);
              }
              int flagSize = (poleHeight + 2) / 5;
              viewGraphics.setColor(-65536);
              // The pennant grows to about 2.5 pixels per line for its first half, then shrinks
              // back.
              for(int n = 0; n < flagSize; n++) {
                if(n <= flagSize >> 1) {
                  viewGraphics.drawLine(column, poleBottom - poleHeight + n, column + (n * 5 >> 1) + 1, poleBottom - poleHeight + n);
                } else {
                  viewGraphics.drawLine(column, poleBottom - poleHeight + n, column + ((flagSize - 1 - n) * 5 >> 1) + 1,
                      poleBottom - poleHeight + n);
                }
              }
            } else if((cellType == 5 || cellType == 9) && baseY < 68) {
              // occasional tree
              int drawTree = 0;
              // A tree appears with probability 1 / (size * size / 16 + 12), so nearer rows get
              // fewer trees per cell. Trees are only tried where baseY < 68.
              if(nextRandom((size * size << 14 >> 18) + 12) < 1) {
                drawTree = 1;
              }
              if(drawTree != 0) {
                int treeScale = (size * 128 >> 3) * (240 + nextRandom(32)) >> 8;
                int treeKind;
                if(cellType == 5) {
                  treeKind = nextRandom(255) >> 7;
                } else {
                  treeKind = 2;
                }
                int trunkDark = treeColors[treeKind << 2] & 0xf0f0f0;
                int trunkLight = treeColors[(treeKind << 2) + 1] & 0xf0f0f0;
                int leafDark = treeColors[(treeKind << 2) + 2] & 0xf0f0f0;
                int leafLight = treeColors[(treeKind << 2) + 3] & 0xf0f0f0;
                for(int part = 0; part < treeShapes[treeKind].length; part += 5) {
                  byte partKind = treeShapes[treeKind][part];
                  int partX = treeShapes[treeKind][part + 1] & 0xff;
                  int partY = treeShapes[treeKind][part + 2] & 0xff;
                  int partWidth = treeShapes[treeKind][part + 3] & 0xff;
                  int partHeight = treeShapes[treeKind][part + 4] & 0xff;
                  // Each shape record is 5 bytes: kind, x, y, width and height. Kinds below 3 are
                  // trunk rectangles, and the rest are foliage made of circles.
                  if(partKind < 3) {
                    viewGraphics.setColor(((trunkDark + ((trunkLight >> 4) - (trunkDark >> 4)) * (partKind * 112 + nextRandom(32) >> 4)
                        & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                    viewGraphics.fillRect(column + ((partX - 128) * treeScale >> 12),
                        baseY - height - ((240 - partY) * treeScale >> 12), partWidth * treeScale >> 12, partHeight * treeScale >> 12);
                  } else {
                    int partSize = partWidth + partHeight >> 1;
                    int rings;
                    // Small foliage is drawn as a single circle. Larger foliage is drawn as rings
                    // * 2 - 1 circles spread around its centre.
                    if((rings = treeScale * partSize * partSize >> 20) < 8) {
                      rings = 1;
                    }
                    int blobSize = (partSize * treeScale >> 12) / isqrt(rings) + 1 + size / 80;
                    int spread = partSize * (rings - 1) / (rings << 1);
                    int blobCount = (rings - 1 << 1) + 1;
                    int centerX = partX + (partSize >> 1);
                    int centerY = partY + (partSize >> 1);
                    for(int n = 0; n < blobCount; n++) {
                      int randomAngle = nextRandom(256);
                      int offset = spread * (blobCount - 1 - n) / blobCount;
                      int triangle;
                      if((triangle = randomAngle << 1) > 256) {
                        triangle = 512 - triangle;
                      }
                      int shade = (triangle - 128) * (offset + 1) / (spread + 1) + 128;
                      int angle = (randomAngle * 360 >> 8) + 135;
                      int offsetX = offset * sinDegrees(angle) >> 10;
                      int offsetY = offset * cosDegrees(angle) >> 10;
                      viewGraphics.setColor(((leafDark + ((leafLight >> 4) - (leafDark >> 4)) * (shade + offsetX + centerX >> 5)
                          & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                      viewGraphics.fillArc(column + ((centerX + offsetX - 128) * treeScale >> 12) - (blobSize >> 1),
                          baseY - height - ((240 - (centerY + offsetY)) * treeScale >> 12) - (blobSize >> 1), blobSize,
                          blobSize, 0, 360);
                    }
                  }
                }
              }
            }
            columnTops[column] = baseY - height;
            column++;
            worldX += stepX;
            worldY += stepY;
          }
        } else {
          finishView();
        }
      }
    }
    // pausedTicks is refreshed about 20 times over the polygons.length + 223 steps.
    if(cameraMode >= 0) {
      cameraMode++;
      int totalSteps = polygons.length + 223;
      if(cameraMode % (totalSteps / 20) == 0) {
        pausedTicks = cameraMode * 100 / totalSteps;
      }
    }
  }

  /**
   * Draws every pending run, then fills from each column's top down to the last image row with one
   * fixed colour.
   */
  private static void finishView()
  {
    for(int column = 0; column < 176; column++) {
      viewGraphics.setColor(columnColors[column]);
      viewGraphics.drawLine(column, spanStarts[column], column, columnTops[column]);
      if(columnTops[column] < 101) {
        viewGraphics.setColor(3182608);
        viewGraphics.drawLine(column, columnTops[column] + 1, column, 101);
      }
    }
    viewGraphics.translate(0, -102);
    cameraMode = -2;
  }

  // Bilinear interpolation of the height map
  private static int heightAt(int x, int y)
  {
    int mapX;
    if((mapX = x >> 3) < 0) {
      mapX = 0;
    } else if(mapX > (mapWidth << 8) - 257) {
      mapX = (mapWidth << 8) - 257;
    }
    int mapY;
    if((mapY = y >> 3) < 0) {
      mapY = 0;
    } else if(mapY > (gridHeight << 8) - 257) {
      mapY = (gridHeight << 8) - 257;
    }
    int mapIndex = (mapY >> 8) * mapWidth + (mapX >> 8);
    int topHeight = (heightMap[mapIndex] << 4) + ((heightMap[mapIndex + 1] - heightMap[mapIndex]) * (mapX & 0xff) >> 4);
    int bottomHeight = (heightMap[mapIndex + mapWidth] << 4)
        + ((heightMap[mapIndex + mapWidth + 1] - heightMap[mapIndex + mapWidth]) * (mapX & 0xff) >> 4);
    return ((bottomHeight - topHeight) * (mapY & 0xff) >> 4) + (topHeight << 4) >> 8;
  }

  /**
   * Aims at the hole unless an aim point lies more than 12800 units nearer the hole than the given
   * position. Among those, it aims at the one farthest from the hole.
   */
  private static short aimAngle(int x, int y)
  {
    int aimX = holeX;
    int aimY = holeY;
    int best = 0;
    int holeDistance = approxDistance(aimX - x, aimY - y);
    for(int n = 0; n < markerCount; n++) {
      int pointDistance;
      if((pointDistance = approxDistance((aimPoints[n << 1] << 8) - holeX, (aimPoints[(n << 1) + 1] << 8) - holeY)) < holeDistance - 12800
          && pointDistance > best) {
        aimX = aimPoints[n << 1] << 8;
        aimY = aimPoints[(n << 1) + 1] << 8;
        best = pointDistance;
      }
    }
    return (short)atan2Degrees(aimX - x, aimY - y);
  }

  /**
   * Picks the club whose range times the golfer's skill percent best matches the distance to the
   * hole. Falling short costs the full gap, overshooting costs half of it, and clubs 1, 3 and 5
   * are never picked.
   */
  private void chooseClub()
  {
    int holeDistance = approxDistance(holeX - targetX, holeY - targetY) >> 8;
    landingSurface = terrainAt(ballX, ballY);
    shotType = 0;
    ballHeight = heightAt(ballX, ballY) << 1;
    byte bestClub = 0;
    if(landingSurface != 8) {
      int bestScore = -1000000;
      for(int candidate = 0; candidate < 17; candidate++) {
        if(candidate != 1 && candidate != 3 && candidate != 5) {
          // clubRange reads this field, so it is set for each candidate and assigned the chosen
          // club at the end.
          chosenAction = (byte)candidate;
          int percent = calcEfficiency(restHeading);
          int reach;
          int score;
          if((reach = simulateDecay() * percent / 100) > holeDistance) {
            score = holeDistance - reach >> 1;
          } else {
            score = reach - holeDistance;
          }
          int rating = score - (100 - percent >> 1);
          // Clubs up to 3 are penalised everywhere except the start position.
          if((targetX != teeX || targetY != teeY) && candidate <= 3) {
            rating -= 128;
          }
          if(candidate == 16) {
            rating -= 24;
          }
          if(rating > bestScore) {
            bestClub = (byte)candidate;
            bestScore = rating;
          }
        }
      }
    } else {
      // Lie type 8 always uses club 16.
      bestClub = 16;
    }
    // Putt mode is on only for club 16 within 6 distance units of the hole when weatherCounter is
    // positive, or within 8 otherwise.
    if(bestClub == 16 && holeDistance < (weatherCounter > 0 ? 6 : 8)) {
      puttMode = true;
    } else {
      puttMode = false;
    }
    chosenAction = (byte)bestClub;
  }

	private void initLayout() {
		byte act;
		if ((act = chosenAction) <= 4) {
			// For act 0..4 spinScale runs 22..30 and meterRange runs 23..35.
			spinScale = 20 + (act + 1 << 1);
			meterRange = 20 + (act + 1) * 3;
		} else if (act <= 13) {
			spinScale = 30 + (act - 4 << 1);
			meterRange = 40 + (act + 1 - 5) * 3;
		} else if (act == 14) {
			spinScale = 50;
			meterRange = 75;
		} else if (act == 15) {
			spinScale = 55;
			meterRange = 85;
		} else {
			spinScale = 30;
			meterRange = 40;
		}

		// bonus when starting from the start position
		if (targetX == teeX && targetY == teeY) {
			// Moves spinScale about 10% of the way toward 60, for example 30 becomes 60 -
			// (30*230>>8) = 60 - 26 = 34.
			spinScale = 60 - ((60 - spinScale) * 230 >> 8);
		}

		spinScale = (spinScale >> 1) * (100 + calcEfficiency(distanceLevel)) / 100;
		// playerStats and extraStats move meterRange toward or away from 90; each unit of
		// playerStats[1] narrows the gap by 10/256.
		meterRange = 90 - (90 - meterRange) * (256 - playerStats[1] * 10 + (playerStats[0] << 1) - extraStats[1] * 6) / 256;
		if (targetX == teeX && targetY == teeY) {
			meterRange = 90 - ((90 - meterRange) * 240 >> 8);
		}
		// snap to one of three levels
		if ((meterRange = meterRange * 66 / 100) < 36) {
			meterRange = 25;
		} else if (meterRange < 57) {
			meterRange = 47;
		} else {
			meterRange = 68;
		}
		meterStart = 256;
		shotPower = -1;
		meterPosition = 0;
		spin = 0;
		dialX = 88;
		dialY = 140;
	}

	private void processState(int state) {
		switch (state) {
			case 0:
				animFrame = 0;
				break;
			case 1:
				initLayout();
				break;
			case 3:
				if (chosenAction == 16) {
					if (landingSurface == 8) {
						scoreCounters[27]++;
					}
					// Action 16 skips the random angle jitter and goes straight to launch; sector
					// 8 counts toward scoreCounters[27].
					processState(4);
					return;
				}
				// nextRandom(7) is taken to give 0..6, so the jitter is -3..+3.
				meterPosition += nextRandom(7) - 3; // +-3
				break;
			case 4: {
				// Scales spin relative to spinScale in 1/64 units, then squares it while keeping
				// the sign, so the response is quadratic.
				if ((spin = (spin << 6) / spinScale) < 0) {
					spin = -(spin * spin) >> 6;
				} else {
					spin = spin * spin >> 6;
				}
				if (meterPosition < 256) {
					// Results from angles under 256 are halved.
					spin >>= 1;
				}
				spin = spin * (70 * (256 + (playerStats[1] << 1) + playerStats[2] * 7 + (bonusStats[1] << 1)) >> 8) / 100;

				byteStateE = 0;
				flightTick = 0;
				ballX = targetX;
				ballY = targetY;
				ballHeight = heightAt(ballX, ballY) << 1;
				activeClub = chosenAction;
				restHeading = distanceLevel;
				missOffset = spin;
				powerLevel = meterPosition;
				safeX = ballX;
				safeY = ballY;
				hasTouchedDown = false;
				computeVelocity(true);
				break;
			}
			case 6: {
				// best totals for the first nine, the last nine and all eighteen
				if (holeIndex == 8 && (levelIndex == 2 || levelIndex == 4 || levelIndex == 5 || levelIndex == 7
						|| levelIndex == 9 || levelIndex == 11)) {
					int s = 0;
					for (int x = 0; x < 9; x++) {
						s += strokes[x];
					}
					// A stored total of 0 means no record yet, so the first total always wins;
					// lower is better.
					if (scoreCounters[0] == 0 || s < scoreCounters[0]) {
						scoreCounters[0] = s;
					}
				}
				if (holeIndex == 17 && (levelIndex == 3 || levelIndex == 4 || levelIndex == 6 || levelIndex == 7
						|| levelIndex == 11)) {
					int s = 0;
					for (int x = 9; x < 18; x++) {
						s += strokes[x];
					}
					if (scoreCounters[1] == 0 || s < scoreCounters[1]) {
						scoreCounters[1] = s;
					}
				}
				if (holeIndex == 17 && (levelIndex == 4 || levelIndex == 7 || levelIndex == 11)) {
					int s = 0;
					for (int x = 0; x < 18; x++) {
						s += strokes[x];
					}
					if (scoreCounters[2] == 0 || s < scoreCounters[2]) {
						scoreCounters[2] = s;
					}
				}
				if (flagReached != 0) {
					scoreCounters[17]++;
				}
				int boxes = levelTable[levelIndex][1];
				// Each level row holds type and box count, then one row of box indices plus one
				// row per action slot, each boxes long.
				int actSlots = (levelTable[levelIndex].length - 2) / (boxes + 1);
				animTicks = 0;

				labels = new String[actSlots + 15];
				labels[1] = charBufferText();
				labels[2] = readString(165);
				labels[3] = readString(164);
				labels[4] = readString(166);
				labels[5] = readString(167);
				labels[6] = readString(186);
				labels[7] = readString(188);
				labels[8] = readString(189);
				labels[9] = readString(180);
				labels[10] = readString(181);
				labels[11] = readString(183);
				labels[12] = readString(182);
				labels[13] = readString(168);
				labels[14] = readString(169);
				for (int x = 0; x < actSlots; x++) {
					labels[x + 15] = readString(159 + opponentIds[levelIndex][x]);
				}
				// widest row label
				int pw = max(measureText(fontId, labels[1]), measureText(fontId, labels[7]));
				for (int x = 15; x < actSlots + 15; x++) {
					pw = max(pw, measureText(fontId, labels[x]));
				}
				// 7 rows of 22 ints: 18 cells, two half subtotals (18, 19), a total (20) and a
				// difference from par (21).
				scoreTable = new int[154];
				resultRows = new byte[] { (byte) (actSlots + 2 | 0x80), (byte) (actSlots + 3 | 0x80) };
				if (actSlots > 1) {
					resultRows = new byte[] { 1, 2, (byte) (actSlots + 2 | 0x80), 3, 4, (byte) (actSlots + 3 | 0x80) };
				}
				int nw = measureText(fontId, "00") + 4;
				int pw2 = measureText(fontId, labels[3]) + 4;
				int mw = measureText(fontId, "+/-") + 2;
				int offset = 0;
				// Three action slots need two extra lines.
				tableHeight = (actSlots + 2 + (actSlots == 3 ? 2 : 0)) * lineHeight;
				contentWidth = (boxes < 9 ? 1 : boxes == 9 ? 2 : 3) * pw2 + boxes * nw + mw;
				viewHeight = 151 - (15 + lineHeight * 5 + 4);
				viewWidth = 159 - (pw + 15 + 2 + 4);
				if (tableHeight <= viewHeight) {
					viewWidth = 159 - (pw + 10 + 2) + 1;
				}

				// columns including the subtotal columns
				int nsteps = boxes < 9 ? boxes + 1 : boxes == 9 ? 11 : 21;
				int cursorTotal = 0;
				int matchMode = levelTable[levelIndex][0] != 2 && levelTable[levelIndex][0] != 4 ? 0 : 1;
				int pairMode = levelTable[levelIndex][0] != 4 && levelTable[levelIndex][0] != 5 ? 0 : 1;
				scrollY = 0;
				scrollX = 0;
				int pos = 0;
				int col = 0;
				for (int x = 0; x < nsteps; x++) {
					// These indices are the subtotal columns; they take width but consume no cell,
					// so col lags behind x.
					if (boxes < 9 && x == nsteps - 1 || x == 9 || x == 10 && boxes == 9 || x == 19 || x == 20) {
						pos += pw2 + mw;
					} else {
						int cellBeg = levelTable[levelIndex][col + 2];
						byte par = holePars[cellBeg - 1];
						putCellValue(0, col, par);
						if (col <= holeIndex) {
							for (int row = 0; row < actSlots; row++) {
								putCellValue(row + 1, col, levelTable[levelIndex][2 + (row + 1) * boxes + col] + par);
							}
						}
						if (col == holeIndex) {
							cursorTotal = scoreTable[20];
							offset = pos;
						}
						putCellValue(actSlots + 1, col, strokes[col]);
						// In pair mode the better (lower) of two rows counts as the side's score.
						int first = pairMode != 0 ? min(scoreTable[col + 22], scoreTable[col + 44]) : scoreTable[col + 22];
						int second = pairMode != 0 ? min(scoreTable[col + 66], scoreTable[col + 88]) : scoreTable[col + 44];
						putCellValue(actSlots + 2, col, first);
						putCellValue(actSlots + 3, col, second);
						pos += nw;
						col++;
					}
				}
				if (contentWidth > viewWidth) {
					// Scroll values are in 1/256 pixel units; this centers the current cell and
					// then clamps it into the scrollable range.
					if ((scrollX = offset - (viewWidth >> 1) << 8) < 0) {
						scrollX = 0;
					}
					if (scrollX > contentWidth - viewWidth << 8) {
						scrollX = contentWidth - viewWidth << 8;
					}
				}
				if (tableHeight > viewHeight) {
					if ((scrollY = viewHeight << 8) < 0) {
						scrollY = 0;
					}
					if (scrollY > tableHeight - viewHeight << 8) {
						scrollY = tableHeight - viewHeight << 8;
					}
				}

				int lostbox = 0;
				int wonbox = 0;
				int decided = 0;
				if (matchMode != 0) {
					for (int x = 0; x < boxes; x++) {
						// Match mode counts boxes won or lost one by one instead of summing
						// scores; wonbox and lostbox are always negatives of each other.
						if (scoreTable[22 * (actSlots + 2) + x] < scoreTable[22 * (actSlots + 3) + x]) {
							wonbox++;
							lostbox--;
						} else if (scoreTable[22 * (actSlots + 2) + x] > scoreTable[22 * (actSlots + 3) + x]) {
							wonbox--;
							lostbox++;
						}
					}
					// decided when the lead exceeds the boxes left
					if (max(wonbox, lostbox) - min(wonbox, lostbox) >> 1 > boxes - (holeIndex + 1)) {
						decided = 1;
					}
				} else {
					for (int x = 0; x < boxes; x++) {
						wonbox += scoreTable[22 * (actSlots + 2) + x];
						lostbox += scoreTable[22 * (actSlots + 3) + x];
					}
				}
				// Mid-round with nothing decided, this only shows the running standing and leaves
				// boxPos at 0, so no result dialog appears.
				if (holeIndex + 1 < levelTable[levelIndex][1] && decided == 0) {
					if (matchMode != 0) {
						if (lostbox < 0) {
							labels[0] = -lostbox + " " + readString(185);
						} else if (lostbox > 0) {
							labels[0] = lostbox + " " + readString(184);
						} else {
							labels[0] = readString(187);
						}
					} else {
						int dif;
						if ((dif = scoreTable[22 * (actSlots + 1) + 20] - cursorTotal) < 0) {
							labels[0] = -dif + " " + readString(176);
						} else if (dif > 0) {
							labels[0] = dif + " " + readString(175);
						} else {
							labels[0] = readString(174);
						}
					}
					boxPos = 0;
				} else {
					switch (levelTable[levelIndex][0]) {
						case 0:
						case 1:
						case 3:
						case 5:
							if (lostbox < wonbox) {
								labels[0] = readString(pairMode != 0 ? 172 : 170);
								boxPos = 1;
								break;
							}
							if (lostbox > wonbox) {
								labels[0] = readString(pairMode != 0 ? 173 : 171);
								boxPos = -1;
								break;
							}
							labels[0] = readString(pairMode != 0 ? 179 : 178);
							boxPos = -2;
							break;
						case 2:
						case 4:
							if (lostbox > wonbox) {
								labels[0] = readString(pairMode != 0 ? 172 : 170);
								boxPos = 1;
							} else if (lostbox < wonbox) {
								labels[0] = readString(pairMode != 0 ? 173 : 171);
								boxPos = -1;
							} else {
								labels[0] = readString(pairMode != 0 ? 179 : 178);
								boxPos = -2;
							}
							if (decided != 0) {
								if (lostbox < 0) {
									labels[0] = labels[0] + " " + replacePlaceholder(4, readString(177), String.valueOf(-lostbox));
								} else if (lostbox > 0) {
									labels[0] = labels[0] + " " + replacePlaceholder(4, readString(177), String.valueOf(lostbox));
								}
								labels[0] = replacePlaceholder(18, labels[0], String.valueOf(boxes - (holeIndex + 1)));
							}
							break;
						default:
							break;
					}
				}
				blinkTime = 1;
				if (boxPos != 0) {
					int pairGame = levelTable[levelIndex][0] != 4 && levelTable[levelIndex][0] != 5 ? 0 : 1;
					int textId = 284;
					choiceKind = 1;
					if (pairGame != 0) {
						if (levelIndex == 11) {
							textId = 286;
						} else {
							textId = 285;
						}
					}
					if (boxPos == -1) {
						textId = 287;
						choiceKind = 2;
					} else if (boxPos == -2) {
						textId = 287;
						choiceKind = 2;
					}
					helpText = wrapText(decodeText(textId), fontId, 118);
					fadeStep = -16;
					// Only the local parameter changes here; because there is a break, phase
					// becomes 24 below and state 9 from setLabelsFromIds is skipped.
					state = 24;
					break;
				}
				setLabelsFromIds(-1, 9);
				break;
			}
			case 7:
				processState(5);
				// State 7 runs state 5 handling, then records phase as 5.
				state = 5;
				break;
			case 8:
				scoreCounters[19]++;
				strokes[holeIndex]++;
				fadeStep = -16;
				choiceKind = 2;
				helpText = wrapText(decodeText(283), fontId, 118);
				setLabelsFromIds(13, 12);
				break;
			case 10:
				fadeStep = -16;
				choiceKind = 3;
				helpText = wrapText(decodeText(282), fontId, 118);
				strokes[holeIndex]++;
				ballX = targetX;
				ballY = targetY;
				restHeading = distanceLevel;
				aimDirection = viewDirection = aimAngle(ballX, ballY);
				camAngle = viewDirection;
				cameraX = ballX;
				cameraY = ballY;
				break;
			case 12:
				if (rollSound != -1) {
					releaseSounds();
					currentMusic = -1;
					lastSound = -1;
					playSound(rollSound, 0, 1);
					rollSound = -1;
				}
				break;
			case 30:
				processState(0);
				state = 0;
				break;
			default:
				break;
		}
		// Every transition resets the per-phase frame counters.
		gameState = state;
		stateTicks = 0;
		stateTime = 0;
	}

	private static void putCellValue(int row, int col, int val) {
		scoreTable[row * 22 + col] = val;
		// Column 20 of each 22-wide row accumulates the row total; every putCellValue call adds to
		// it, so scoreTable must be freshly zeroed before a table is built.
		scoreTable[row * 22 + 20] += val;
		if (col <= holeIndex) {
			// Column 21 holds the running difference from par, counted only up to the current cell
			// (holeIndex).
			scoreTable[row * 22 + 21] += val - holePars[levelTable[levelIndex][col + 2] - 1];
		}
		// cumulative counters for tiles 0-8 and 9-17
		if (levelTable[levelIndex][col + 2] - 1 < 9) {
			scoreTable[row * 22 + 18] += val;
			return;
		}
		scoreTable[row * 22 + 19] += val;
	}

	private void postEvent(int event) {
		// The high flag bit marks the value as an event rather than a pause reason.
		setFlags(event | 0x10000000);
	}

	private static void resetDialog() {
		tutorialFlags = 0;
		// Starting at -2 lets advanceDialog(1) land on the first pair at index 0.
		dialogStep = -2;
		// -2 never matches a script text id, so the next advanceDialog always rewraps the text; a
		// text id of -1 keeps the previous text.
		dialogTextId = -2;
		choiceKind = 0;
		helpText = null;
		highlightActive = false;
	}

	private void startDialog() {
		resetDialog();
		advanceDialog(1);
		highlightActive = true;
	}

	private void advanceDialog(int step) {
		// the script holds pairs of (text id, flags)
		if ((dialogStep += step << 1) >= dialogScript.length) {
			resetDialog();
			processState(6);
			return;
		}
		tutorialFlags = dialogScript[dialogStep + 1];
		int textId = dialogScript[dialogStep];
		if (dialogTextId != textId) {
			dialogTextId = textId;
			if (textId != -1) {
				helpText = (String[]) splitText(expandKeyNames(dialogTextId), fontId, 118);
				stateTime = 0;
				scrollOffset = 0;
				if ((tutorialFlags & 2) != 0) {
					fadeStep = -16;
				}
			}
		}
	}

	// replaces key placeholders with the names of the keys
	private String expandKeyNames(int id) {
		String text = readString(id);
		String[] keys = { "%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%" };
		// This loops until no '%' is left, so text containing a '%' that matches none of the keys
		// never ends.
		while (text.indexOf("%") != -1) {
			for (int k = 0; k < keys.length; k++) {
				int at;
				if ((at = text.indexOf(keys[k])) != -1) {
					int len = keys[k].length();
					// String ids 355 to 361 hold key names in the same order as the keys array.
					String s = text.substring(0, at) + readString(k + 355);
					if (at != text.length() - len) {
						s = s + text.substring(at + len);
					}
					text = s;
				}
			}
		}
		return text;
	}

	private String[] wrapText(byte[] data, int font, int maxWidth) {
		if (data == null) {
			return null;
		}
		String[] lines = null;
		short length = readShort(data, 1);
		short breakCount;
		// Header layout: byte 0 holds the flags (bits 0-1 give the char size, bit 2 says a break
		// table follows), bytes 1-2 give the length, and bytes 3-4 give an optional break count,
		// so the text starts at offset 3 or 5.
		int textStart = (breakCount = (data[0] & 4) != 0 ? readShort(data, 3) : (short) 0) != 0 ? 5 : 3;
		int charSize = data[0] & 3;
		char[] chars = new char[length + 1];
		int[] widths = new int[length + 1];
		if (charSize == 1) {
			for (int k = 0; k < length; k++) {
				chars[k] = (char) (data[textStart + k] & 0xff);
			}
		} else {
			for (int k = 0; k < length; k++) {
				chars[k] = (char) readShort(data, textStart + (k << 1));
			}
		}
		// A trailing newline sentinel makes the loop below flush the last word and line without a
		// special case.
		chars[length] = '\n';
		int totalWidth = 0;
		for (int k = 0; k < length; k++) {
			widths[k] = charWidth(font, chars[k]);
			totalWidth += widths[k];
		}
		// fits on one line
		if (totalWidth <= maxWidth) {
			int hasNewline = 0;
			for (int k = 0; k < length; k++) {
				if (chars[k] == '\n') {
					hasNewline = 1;
				}
			}
			if (hasNewline == 0) {
				lines = new String[1];
				lines[0] = replaceSeparator(new String(chars, 0, length));
				return lines;
			}
		}
		// positions where a word may be hyphenated
		int[] breaks = null;
		if (breakCount != 0) {
			breaks = new int[breakCount];
			// Break positions are stored as bytes when every index fits in one byte, otherwise as
			// shorts.
			if (length < 256) {
				for (int k = 0; k < breakCount; k++) {
					breaks[k] = data[textStart + length * charSize + k] & 0xff;
				}
			} else {
				for (int k = 0; k < breakCount; k++) {
					breaks[k] = readShort(data, textStart + length * charSize + (k << 1));
				}
			}
		}
		int spaceWidth = charWidth(font, ' ');
		int hyphenWidth = charWidth(font, '-');
		// first pass counts the lines, second pass fills them
		for (int pass = 0; pass < 2; pass++) {
			int lineCount = 0;
			int lineStart = 0;
			int wordWidth = 0;
			int wordChars = 0;
			int lineWidth = 0;
			int breakIndex = 0;
			for (int k = 0; k <= length; k++) {
				char ch = chars[k];
				// Positions listed in breaks act like spaces for wrapping, but they add a hyphen
				// when the line is cut there.
				int atBreak = breakIndex < breakCount && k == breaks[breakIndex] ? 1 : 0;
				if (ch != ' ' && ch != '\n' && atBreak == 0) {
					// The not-sign is a non-breaking space; it is measured as a space but kept
					// inside the word.
					if (ch == '\u00ac') {
						wordWidth += spaceWidth;
					} else {
						wordWidth += widths[k];
					}
					if (atBreak == 0) {
						wordChars++;
					}
				} else {
					// When the word would overflow, the text up to the word is emitted as a line,
					// without its trailing space; an overlong first word still stays on its own
					// line.
					if (lineWidth + wordWidth + (atBreak != 0 ? hyphenWidth : 0) > maxWidth) {
						int wordStart = k - wordChars;
						if (lineWidth != 0) {
							if (pass == 1) {
								lines[lineCount] = new String(chars, lineStart,
										wordStart - lineStart - (chars[wordStart - 1] == ' ' ? 1 : 0));
								if (breakCount != 0 && breakIndex != 0 && breaks[breakIndex - 1] == wordStart) {
									lines[lineCount] = lines[lineCount] + "-";
								}
							}
							lineCount++;
						}
						lineStart = wordStart;
						lineWidth = 0;
					}
					if (ch == ' ') {
						lineWidth += spaceWidth;
					}
					lineWidth += wordWidth;
					if (atBreak != 0) {
						// At a hyphen point the character at k starts the next word, so it is
						// carried over rather than dropped.
						wordChars = 1;
						wordWidth = widths[k];
					} else {
						wordChars = 0;
						wordWidth = 0;
					}
					if (ch == '\n') {
						if (pass == 1) {
							lines[lineCount] = new String(chars, lineStart, k - lineStart);
						}
						lineCount++;
						lineStart = k + 1;
						lineWidth = 0;
					}
				}
				if (atBreak != 0) {
					breakIndex++;
				}
			}
			if (pass == 0) {
				// The first pass only counts lines; this allocation sizes the array that the
				// second pass fills.
				lines = new String[lineCount];
			}
		}
		for (int k = 0; k < lines.length; k++) {
			lines[k] = replaceSeparator(lines[k]);
		}
		return lines;
	}

    private void applyTurn(int angleUnits, long timeSteps) {
        // Turn speed scales with the current font's height and the angle, and falls as timeSteps
        // grows; timeSteps must be nonzero or the division throws.
        int speed = (int) ((angleUnits * getFontHeight(fontId) << 8 << 1) / timeSteps);

        // Bit 0x40000 takes priority over 0x80000, so holding both only ever increases scrollOffset.
        if ((keysHeld & 0x40000) != 0)
            scrollOffset += speed;
        else if ((keysHeld & 0x80000) != 0)
            scrollOffset -= speed;

    }

    private void paintScene(Graphics g) {
        setFontSlot(g, fontId);

        boolean inputFKey = (gameState == 6);
        boolean menuKey = inputFKey || (flags == 5) || (flags == 8);

        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (gameState == 0 || gameState == 1) {
            if (!menuKey) {
                int renderDist = (simulateDecay() << 1) / 5;

                for (int ii = 0; ii < 8; ii++) {
                    int renderDist2 = renderDist;
                    if (ii > 0) {
                        renderDist2 = 0;

                        if (renderDist > 8)
                            renderDist2 = (renderDist >> 3) * (ii - 1) + (stateTicks % (renderDist >> 3));
                    }

                    int testX1 = (renderDist2 * sinDegrees((aimDirection - cameraAngle) >> 4));
                    // The fixed 5*1024 added to depth keeps it positive for a point ahead of,
                    // beside or just behind the camera; a point farther behind gets depth 64, as
                    // the ball does, so the divisions that follow stay positive and nonzero.
                    int depth = (renderDist2 * cosDegrees((aimDirection - cameraAngle) >> 4)) + (5 * 1024);
                    if (depth <= 0)
                        depth = 64;
                    int sx1 = (testX1 >> 16) + testX1 * 170 / depth + 103;
                    int sy1 = 102 + (170 * 2048 / depth);

                    int startXo = viewX + ((renderDist2 * sinDegrees(aimDirection >> 4)) >> 2);
                    int startYo = viewY - ((renderDist2 * cosDegrees(aimDirection >> 4)) >> 2);

                    int startZ = heightAt(startXo, startYo);
                    // Perspective scale: 1392640 / depth; with renderDist2 = 0 depth is 5120,
                    // giving 272.
                    int maxLength = 1392640 / depth;
                    int baseY = sy1 - ((startZ - cameraHeight) * maxLength >> 7);
                    if (ii == 0) {
                        // Only the first sample draws the two-tone marker column, whose height
                        // grows with the perspective scale; later samples are single red dots.
                        int column = (maxLength * 30 >> 8) + 4;

                        g.setColor(/* 153, 153, 0 */0x009999 << 8);
                        g.drawLine(sx1, baseY, sx1, baseY - column);

                        g.setColor(/* 204, 204, 0 */0x00CCCC << 8);
                        g.drawLine(sx1 + 1, baseY, sx1 + 1, baseY - column);

                    } else {
                        g.setColor(0xFF0000);
                        g.drawLine(sx1, baseY, sx1, baseY - 1);
                    }
                }
            }
        }

        if (weatherCounter > 0 && !menuKey) {
            int tanDX = wind[0] * sinDegrees((wind[1] << 2) - (cameraAngle >> 4)) >> 10;
            int tanDY = -(wind[0] * cosDegrees((wind[1] << 2) - (cameraAngle >> 4))) >> 10;

            g.setColor(0xB9F2F5);
            clipToScreen(g, 0, 0, 176, 204);

            for (int ii = 0; ii < 192; ii += 3) {
                // Each drop uses three shorts, x, height and depth, so the loop steps by 3 over 64
                // drops. A drop that reaches zero height or depth is respawned instead of moved.
                if (rainDrops[ii + 1] > 0 && rainDrops[ii + 2] > 0) {
                    rainDrops[ii] += tanDX >> 1;
                    rainDrops[ii + 1] -= 16 + (wind[0] >> 2);
                    rainDrops[ii + 2] += tanDY >> 1;

                } else {
                    rainDrops[ii] = ((short) (nextRandom(384) - 192));
                    // A drop whose height is exactly -64 respawns at a random height below 256;
                    // any other spent drop restarts near the top, 240 to 255.
                    rainDrops[ii + 1] = ((short) ((rainDrops[ii + 1] == -64) ? nextRandom(256) : (240 + nextRandom(16))));
                    rainDrops[ii + 2] = ((short) (1 + nextRandom(1 + nextRandom(512))));
                }

                // A freshly respawned drop can still have a nonpositive field, so the check
                // repeats before drawing.
                if (!(rainDrops[ii + 1] > 0) || !(rainDrops[ii + 2] > 0))
                    continue;

                // Depth sets the drop's scale: depth 1 gives 65536/264 + 16 = 264, and larger
                // depths shrink toward 16.
                int dropScale = 65536 / (256 + (rainDrops[ii + 2] << 3)) + 16;

                int sx1 = 88 + (rainDrops[ii] * dropScale * 176 >> 12);
                int sy1 = 102 + (dropScale * (170 - 17) >> 8) - ((rainDrops[ii + 1] * dropScale * 204) >> 14);

                g.drawLine(sx1, sy1, sx1 + (tanDX * dropScale * 176 >> 14), sy1 + (dropScale * 204 >> 11));

                // Drops blown off the side of the screen in the wind's direction get height 0, so
                // they respawn on the next frame.
                if ((sx1 < 0 && tanDX < 0) || (sx1 > 176 && tanDX > 0))
                    rainDrops[ii + 1] = 0;

            }
            clipToScreen(g, 0, 0, 176, 204);
        }

        if (!menuKey) {
            // While highlightActive is set, each of these mask bits makes its element blink: it is
            // hidden on frames where (stateTicks & 7) is 4 to 7.
            if (!highlightActive || !((tutorialFlags & (1 << 21)) != 0) || (stateTicks & 7) <= 3) {
                // Map extents are scaled by zoomScale/256, while world positions below are scaled
                // by zoomScale/65536, so both land in the same minimap pixels.
                final int v = (mapMaxX - minX) * zoomScale >> 8;
                final int maxX = (mapMaxY - minY) * zoomScale >> 8;
                final int dx = (minX * zoomScale) >> 8;
                final int dy = (minY * zoomScale) >> 8;

                final int mapLeft = 12 + (176 - v) >> 1;

                g.drawImage(bufferImage, mapLeft, 2 + (39 - maxX >> 1), Graphics.TOP | Graphics.LEFT);

                final int x1 = (holeX * zoomScale >> 16) - dx + 3 + (mapLeft - 2);
                final int y1 = (holeY * zoomScale >> 16) - dy + 2 + (39 - maxX >> 1);

                drawFrameAt(g, mapSprites[5], 0, x1 - 4, y1 - 8, 20);

                if (highlightActive && (tutorialFlags & (1 << 22)) != 0 && (stateTicks & 7) > 3)
                    drawFrameAt(g, spriteIds[37], 0, x1, y1, 3);

                final int x2 = (ballX * zoomScale >> 16) - dx + 2 + (mapLeft - 2);
                int y2 = (ballY * zoomScale >> 16) - dy + 2 + (39 - maxX >> 1);

                if (gameState == 0 || gameState == 1) {
                    final int w = ((simulateDecay() * zoomScale >> 7) / 5);

                    final int x4 = w * sinDegrees(aimDirection >> 4) >> 10;
                    final int y4 = -(w * cosDegrees(aimDirection >> 4) >> 10);
                    g.setColor(0xFF0000);
                    g.drawLine(x2, y2, x2 + x4, y2 + y4);

                    g.setColor(0xFFFF00);
                    g.drawLine(x2 + x4, y2 + y4, x2 + x4, y2 + y4);

                    g.drawArc(x2 + x4 - 3, y2 + y4 - 3, 6, 6, 0, 360);

                    if (highlightActive && (tutorialFlags & (1 << 27)) != 0 && (stateTicks & 7) > 3)
                        drawFrameAt(g, spriteIds[37], 0, x2 + x4, y2 + y4, 3);
                }

                final int groundZ = heightAt(ballX, ballY);
                // The ball and its shadow are hidden before play (-2), when it lies at rest on the
                // ground in state 3, and once it sits on the hole.
                if ((landingSurface != -2) && !((landingSurface == 3) && (ballHeight >> 1) == groundZ) && !((ballX == holeX) && (ballY == holeY))) {
                    g.setColor(0x444444);
                    g.drawLine(x2 - 1, y2 - 1, x2, y2 - 1);
                    g.drawLine(x2 - 2, y2, x2 + 1, y2);
                    g.drawLine(x2 - 1, y2 + 1, x2, y2 + 1);

                    // lift the ball above its shadow by its height over the ground
                    final int landed = (ballHeight - (groundZ << 1)) * zoomScale >> 14;
                    y2 -= landed;
                    // During a replay (currentKey set), the ball color comes from paletteIndex
                    // rather than levelIndex.
                    final byte idx = (currentKey != -1) ? 12 : levelIndex;
                    // ballColors is indexed by a player's color in levelTable2[..][0]. The 3D ball
                    // below also reads entry +5 as its highlight, so the table needs at least five
                    // more entries past any player color.
                    final int ballColor = ballColors[levelTable2[(idx == 12) ? paletteIndex : idx][0]];

                    g.setColor(0x888888);
                    g.drawLine(x2 - 1, y2 - 1, x2, y2 - 1);
                    g.drawLine(x2 - 2, y2, x2 - 2, y2 + 1);
                    g.drawLine(x2 + 1, y2, x2 + 1, y2 + 1);
                    g.drawLine(x2 - 1, y2 + 2, x2, y2 + 2);
                    g.setColor(ballColor);
                    g.drawLine(x2 - 1, y2, x2, y2);
                    g.drawLine(x2 - 1, y2 + 1, x2, y2 + 1);
                }

                if (gameState == 0 || gameState == 1)
                    if (targetX <= holeX)
                        drawFrameAt(g, mapSprites[4], 0, x2 - 1, y2, 10);
                    else
                        drawFrameAt(g, mapSprites[4], 0, x2 + 1, y2, 6);

                clipToScreen(g, 0, 0, 176, 204);
            }
        }

        clipToScreen(g, 2, 44, 176, 204);

        if (!((ballX == holeX) && (ballY == holeY)) && !(gameState == 8) && !((landingSurface == 3) && ((gameState == 11) || (gameState == 12)))) {
            int wd = ballX - viewX;
            int hd = ballY - viewY;
            int ballSize;
            // The ball's on-screen size falls with distance from the camera; when it rounds to
            // zero the ball is not drawn.
            if ((ballSize = 15000 / (isqrt((wd * wd) + (hd * hd)) + (5 * 1024))) > 0) {
                int angleX1, angleZ1;
                int sina = sinDegrees(cameraAngle >> 4);
                int cosa = -cosDegrees(cameraAngle >> 4);
                angleX1 = ((wd * sina + hd * cosa) >> 8) + (5 * 1024);
                angleZ1 = ((-wd * cosa + hd * sina) >> 8);

                // A ball behind the camera gets a small positive depth, which prevents a division
                // by zero or a negative depth in the projection.
                if (angleX1 <= 0)
                    angleX1 = 64;

                int sx1 = 103 + (angleZ1 >> 16) + (angleZ1 * 170 / angleX1);
                int sy1 = 102 + (170 * 2048 / angleX1);

                int heightScale = 1392640 / angleX1;

                int zop = heightAt(ballX, ballY);
                int diff = (ballHeight >> 1) - zop;
                // Shot type 4 uses a different height scale when lifting the ball over the ground.
                if (shotType == 4)
                    diff = (ballHeight << 1) - (zop << 2);

                g.setColor(0);
                g.fillRect(sx1 - (ballSize >> 1), sy1 - (((zop - cameraHeight) * heightScale) >> 7), ballSize, ballSize - 1);

                final int idx = (currentKey != -1) ? 12 : levelIndex;
                final int colY = levelTable2[(idx == 12) ? paletteIndex : idx][0];
                g.setColor(ballColors[colY]);
                g.fillRect(sx1 - (ballSize >> 1), (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7) - 1), ballSize, ballSize);

                g.setColor(ballColors[colY + 5]);
                // The highlight pixels depend on size: size 2 draws two pixels, and larger sizes
                // mark all four corners. The (ballSize+1)&1 term pulls the right edge in by one for
                // even sizes.
                if (ballSize == 2) {
                    g.drawRect(sx1, (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7) - 1), 0, 0);
                    g.drawRect(sx1 - 1, (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7)), 0, 0);
                } else if (ballSize > 2) {
                    g.drawRect(sx1 - (ballSize >> 1), (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7) - 1), 0, 0);
                    g.drawRect(sx1 + (ballSize >> 1) - ((ballSize + 1) & 1),
                            (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7) - 1), 0, 0);
                    g.drawRect(sx1 - (ballSize >> 1), (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7) - 2 + ballSize), 0, 0);
                    g.drawRect(sx1 + (ballSize >> 1) - ((ballSize + 1) & 1),
                            (sy1 - (((zop + diff - cameraHeight) * heightScale) >> 7) - 2 + ballSize), 0, 0);
                }
            }
        }

        if (!inputFKey) {
            int xC = 103;
            int yC = 170;
            int sprite = playerSprite;
            int frame;

            // In these states the golfer holds a fixed pose, frame 3 of the alternate sprite.
            if ((gameState != 5 && gameState != 11 && gameState != 12 && gameState != 7) && gameState != 23 && gameState != 24 && gameState != 8) {
                // Club 16 uses its own putting frames for the first eleven swing frames. Otherwise
                // frame 0 means idle, 10 to 13 hold the top of the swing, and 14 onward moves to
                // the alternate sprite.
                if ((animFrame < 11) && (chosenAction == 16))
                    frame = puttFrames[animFrame];
                else {
                    frame = animFrame - 1;
                    if (frame == -1) {
                        frame = 0;
                        sprite = playerIdleSprite;
                    } else if (frame >= 10) {
                        if (frame < 14) {
                            frame = 9;
                            if (chosenAction == 16)
                                frame = 14;
                        } else {
                            frame = frame - 14;
                            sprite = playerAltSprite;
                            if (chosenAction == 16)
                                frame += 4;
                        }
                    }
                }
            } else {
                sprite = playerAltSprite;
                animFrame = 3;
                frame = 3;
            }

            // The putter pose is anchored 12 pixels further right and one pixel higher than the
            // other clubs.
            if (chosenAction == 16) {
                xC -= 34;
                yC += 6;
            } else {
                xC -= 46;
                yC += 7;
            }

            drawFrameAt(g, sprite, frame, xC, yC, Graphics.BOTTOM | Graphics.LEFT);
        }

        clipToScreen(g, 0, 0, 176, 204);

        if (!highlightActive || !((tutorialFlags & (1 << 23)) != 0) || (stateTicks & 7) <= 3) {
            if (!menuKey) {
                // Halving each frame makes any shake offset decay toward zero.
                infoShakeX >>= 1;
                infoShakeY >>= 1;
                final String distance = formatScore(approxDistance(holeX - ballX, holeY - ballY), landingSurface);

                final int iconFrames = getFrameAttribute(infoIconSprite, 0, 0, 2);
                final int iconWidth = getFrameAttribute(infoIconSprite, 0, 0, 4);
                final int boxHeight = getFrameAttribute(infoBoxSprite, 0, 0, 5);

                drawFrameAt(g, infoBoxSprite, 0, infoShakeX + 10, infoShakeY + 8, 20);
                drawFrameAt(g, infoIconSprite, (stateTime / 200) % iconFrames, infoShakeX + 10, infoShakeY + 8, 20);

                // levelTable rows keep per-hole values starting at index 2, one-based, so slot is
                // zero-based and also indexes holePars.
                final int slot = levelTable[levelIndex][2 + holeIndex] - 1;
                drawText(g, String.valueOf(slot + 1), infoShakeX + 10 + (iconWidth >> 1),
                        infoShakeY + 8 + (getItemHeight(infoIconSprite) >> 1) + 1, 3, -1);

                final boolean arrowMode = (gameState == 4) || (gameState == 1) || (gameState == 2) || (gameState == 3);
                if (arrowMode)
                    drawText(g, distance, infoShakeX + 10 + (iconWidth >> 1), infoShakeY + 8 + boxHeight + 1, Graphics.TOP | Graphics.HCENTER, -1);
                else if (!(ballX == holeX && ballY == holeY)) {

                    String rem = "";

                    // The stroke count is shown only outside a challenge, where actionCode is
                    // negative.
                    if (actionCode < 0)
                        rem = String.valueOf(strokes[holeIndex] + 1);

                    drawText(g, rem + "(" + holePars[slot] + ") " + distance, infoShakeX + 10 + (iconWidth >> 1),
                            infoShakeY + 8 + boxHeight + 1, Graphics.TOP | Graphics.HCENTER, -1);
                }
            }
        }

        if (!menuKey && (gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3)) {
            for (int ii = 0; ii < 176; ii += 8)
                drawFrameAt(g, spriteIds[5], 0, ii, 182, 20);

            if (landingSurface != 8 && wind[0] != 0
                    && (!highlightActive || !((tutorialFlags & (1 << 24)) != 0) || (stateTicks & 7) <= 3)) {
                windShakeX >>= 1;
                windShakeY >>= 1;
                // Shown wind is wind[0]*10/16 + 3; for example, wind 16 displays as 13.
                final String digits = String.valueOf((wind[0] * 10 >> 4) + 3);
                final String s1 = replacePlaceholder(4, readString(342), digits);

                measureText(fontId, "00");
                drawText(g, s1, 157 + windShakeX, 32 + windShakeY, 17, -1);

                // Wind direction is stored in four-degree units; subtracting the camera angle
                // makes the arrow relative to the view.
                final int degAngle = (wind[1] << 2) - (cameraAngle >> 4);

                final int grad = 11;

                // The arrow's three corners sit at the wind angle and 150 degrees to either side,
                // with sine and cosine scaled by 1024.
                final int[] x =
                    {
                    sinDegrees(degAngle), -cosDegrees(degAngle), sinDegrees(degAngle - 150),
                    -cosDegrees(degAngle - 150), sinDegrees(degAngle + 150), -cosDegrees(degAngle + 150)
                };
                final int[] x1 = new int[6];
                for (int ii = 0; ii < 3; ii++) {
                    // The corners sit on a circle of radius 11 around the dial at 157,19.
                    x1[ii << 1] = 157 + (x[ii << 1] * grad >> 10) + windShakeX;
                    x1[(ii << 1) + 1] = 19 + (x[(ii << 1) + 1] * grad >> 10) + windShakeY;
                }

                g.drawImage(windImage, 144 + windShakeX, 8 + windShakeY, Graphics.TOP | Graphics.LEFT);
                for (int ii = 0; ii < 4; ii++) {
                    g.setColor(-15050354);
                    g.drawLine(x1[0], (x1[1] + 1) + ii, x1[4], (x1[5] + 1) + ii);
                    g.drawLine(x1[0], (x1[1] + 1) + ii, x1[2], (x1[3] + 1) + ii);
                    g.setColor(-14911290);
                    g.drawLine(x1[2], (x1[3] + 1) + ii, x1[4], (x1[5] + 1) + ii);
                }

                // Color bands along the arrow move with stateTicks, faster in stronger wind
                // because of the shift by wind[0]/4.
                for (int ii = 0; ii <= 32; ii++) {
                    g.setColor(3975935 + (132352 * (absInt(((ii + (stateTicks << (wind[0] >> 2))) % 32) - 17) & ~3)));
                    g.drawLine(x1[0] + ((x1[2] - x1[0]) * ii >> 5), x1[1] + ((x1[3] - x1[1]) * ii >> 5), x1[0] + ((x1[4] - x1[0]) * ii >> 5), x1[1] + ((x1[5] - x1[1]) * ii >> 5));
                    g.drawLine(x1[0] + ((x1[2] - x1[0]) * ii >> 5), x1[1] + ((x1[3] - x1[1]) * ii >> 5) + 1, x1[0] + ((x1[4] - x1[0]) * ii >> 5), x1[1] + ((x1[5] - x1[1]) * ii >> 5) + 1);
                }
            }

            if (!menuKey) {
                final byte club = chosenAction;
                String clubName;
                // Clubs 0 to 4 and 5 to 13 are numbered within their own groups from 1, clubs 14
                // and 15 have fixed names, and every higher club uses text 348.
                if (club <= 4)
                    clubName = replacePlaceholder(4, readString(344), String.valueOf(chosenAction + 1));
                else if (club <= 13)
                    clubName = replacePlaceholder(4, readString(345), String.valueOf(chosenAction + 1 - 5));
                else if (club == 14)
                    clubName = readString(346);
                else if (club == 15)
                    clubName = readString(347);
                else
                    clubName = readString(348);

                String clubText = clubName;
                String shotTag = null;

                if (shotType == 2)
                    shotTag = "Bu";
                else if (shotType == 1)
                    shotTag = "Pu";
                else if (shotType == 4)
                    shotTag = "C";
                else if (shotType == 3)
                    shotTag = "B";

                if (shotTag != null)
                    clubText += (" (" + shotTag + ")");

                int clubRange = simulateDecay();
                String rangeText;

                // With club 16 and ball state 8, the shown value is tripled and uses another text;
                // puttMode quarters it first.
                if (club == 16 && landingSurface == 8) {
                    if (puttMode)
                        clubRange = clubRange >> 2;
                    rangeText = replacePlaceholder(4, readString(338), String.valueOf(clubRange * 3));
                } else
                    rangeText = replacePlaceholder(4, readString(337), String.valueOf(clubRange));

                if (!highlightActive || !((tutorialFlags & (1 << 26)) != 0) || (stateTicks & 7) <= 3)
                    drawText(g, clubText + " " + rangeText, 4, 190, Graphics.VCENTER | Graphics.LEFT, -1);
                measureText(fontId, rangeText);
                if (!highlightActive || !((tutorialFlags & (1 << 25)) != 0) || (stateTicks & 7) <= 3) {
                    int efficiency = calcEfficiency(distanceLevel);

                    // The power percentage is capped at 100 for display.
                    drawText(g, (efficiency > 100 ? 100 : efficiency) + "%", 172, 190, Graphics.VCENTER | Graphics.RIGHT, -1);
                }
            }

            if (gameState == 1 || gameState == 2 || gameState == 3)
                drawDial(g, dialX, dialY);
        }

        if (!menuKey) {
            // The message panel slides in from the right as fadeStep falls to zero, since each
            // unit moves it 230/16 pixels.
            if (helpText != null)
                drawOptionList(g, 16 + (230 * fadeStep >> 4), 102, 144, lineHeight * 5 + 16, helpText);
        }

        if (inputFKey)
            drawStatsScreen(g);

        // Stats and replay screens draw the header instead of the side indicators.
        if (!inputFKey && gameState != 8) {
            if (rightIndicator == -2)
                paintIndicator(g, true);
            if (leftIndicator == -2)
                paintIndicator(g, false);

        } else
            drawHeader(g);

    }

    private static void paintIndicator(Graphics g, boolean highScore) {
        int fy = 202;

        g.setColor(0x000842);
        int col = (highScore ? 5 : 170);
        for (int ii = 0; ii < 4; ii++) {
            // This draws a small upward triangle, four rows wide, at the left or right edge.
            g.drawLine(col - ii, fy - ii, col - ii + (ii << 1), fy - ii);
        }
    }

    private static void paintTiledBackground(Graphics g) {
        int tileWidth = hudImage.getWidth();

        // The HUD image is tiled using its width as the step in both directions, so it is assumed
        // to be square.
        for (int ii = 0; ii < 176; ii += tileWidth)
            for (int jj = 0; jj < 204; jj += tileWidth)
                g.drawImage(hudImage, ii, jj, Graphics.TOP | Graphics.LEFT);

    }

    private static int textPanOffset(int width, int textWidth) {
        int result = 0;
        if (textWidth > width) {
            int overflow = (textWidth - width + 1);
            int x = animTicks;

            // The offset follows a timeline: 0 until 3000, ramps to 1000 by 4000, holds until
            // 13000, ramps back down by 14000, then animTicks resets. The result is scaled by
            // textWidth-width+1 over 1000; for example, width 2, textWidth 4 and animTicks 3500
            // give 3*500/1000 = 1.
            if (animTicks < 3000)
                x = 0;

            else if (animTicks < 4000)
                x -= 3000;

            else if (animTicks < 13000)
                x = 1000;

            else if (animTicks < 14000)
                x = absInt(animTicks - 14000);

            else {
                x = 0;
                animTicks = 0;
            }
            result = overflow * x / 1000;
        }
        if (result < 0)
            result = 0;
        return result;

    }

    private void drawStatsScreen(Graphics g) {
        if (labels == null) {
            return;
        }

        g.setClip(0, 0, 176, 204);

        // Paint the user enabled background.
        paintTiledBackground(g);

        boolean matchMode = levelTable[levelIndex][0] == 2 || levelTable[levelIndex][0] == 4;
        boolean pairMode = levelTable[levelIndex][0] == 4 || levelTable[levelIndex][0] == 5;
        // Bit test on the constant 3: the skill row is shown only when levelIndex is 2 or more.
        boolean showSkill = (3 >> levelIndex & 1) == 0;
        int holeCount = levelTable[levelIndex][1];
        // The level row holds two header values followed by (holeCount + 1) item entries per
        // sub-option, so this gives the number of sub-options.
        int playerCount = (levelTable[levelIndex].length - 2) / (holeCount + 1);
        // Up to 8 items get one extra summary column; exactly 9 get two summaries (slots 9 and
        // 10); more items get summaries at 9, 19 and 20, for 21 columns in all.
        int columnCount = holeCount < 9 ? holeCount + 1 : holeCount == 9 ? 11 : 21;
        int numberWidth = measureText(fontId, "00") + 4;
        int rank = measureText(fontId, labels[3]) + 4;
        int signWidth = measureText(fontId, "+/-") + 2;

        drawFrame(g, 3, 10 - lineHeight, 169, 161 + lineHeight + 5, 26);
        drawFrame(g, 8, 20, 159, 151, 27);
        drawText(g, readString(163), 88, 20 - lineHeight, Graphics.TOP | Graphics.HCENTER, -1);
        int w = measureText(fontId, labels[0]);
        int i = 88;
        if (w > 157) {
            // For an over-wide title, shifts the centre by half the overflow minus a scroll
            // amount, so the text pans inside the clipped box set next.
            i = 88 + ((w - 157 >> 1) - textPanOffset(157, w));
            // Clip the title if too long
            g.setClip(9, 25, 157, lineHeight);
        }
        drawText(g, labels[0], i, 25, Graphics.TOP | Graphics.HCENTER, -1);
        if (w > 157) {
            // Restore full screen clip.
            g.setClip(0, 0, 176, 204);
        }

        int y = 25 + lineHeight;
        drawText(g, labels[matchMode ? 12 : 11], 87, y, Graphics.TOP | Graphics.HCENTER, -1);
        y += lineHeight;

        // Legend with the up/down markers, centred in the frame.
        int f = 13 + (159 - (rank + 22 + measureText(fontId, labels[9]) + measureText(fontId, labels[10])) >> 1);
        drawFrameAt(g, markerSprites[1], 0, f, y + (lineHeight >> 1) + 1, 18);
        f += 11;
        drawText(g, labels[10], f, y, Graphics.TOP | Graphics.LEFT, -1);
        f += measureText(fontId, labels[10]) + rank;
        drawFrameAt(g, markerSprites[2], 0, f, y + (lineHeight >> 1) + 1, 18);
        f += 11;
        drawText(g, labels[9], f, y, Graphics.TOP | Graphics.LEFT, -1);
        y += lineHeight;

        // Width of the row caption column.
        int h = max(measureText(fontId, labels[1]), measureText(fontId, labels[7]));
        for (int j = 15; j < playerCount + 15; j++) {
            h = max(h, measureText(fontId, labels[j]));
        }
        int headerY = y;

        // Print a selection bar for the header row.
        g.setColor(-14966273);
        g.fillRect(11, y, viewWidth + h + 4, lineHeight);
        drawText(g, labels[5], 13, y, Graphics.TOP | Graphics.LEFT, -1);

        // Row captions, scrolled vertically.
        g.setClip(13, y + lineHeight + 2, h, viewHeight);
        // scrollY and scrollX are scroll positions in 8.8 fixed point; the integer part is
        // the pixel offset, e.g. 0x0A80 scrolls by 10 pixels.
        int captionY = y + (lineHeight + 2 - (scrollY >> 8));
        drawText(g, labels[13], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
        captionY += lineHeight;
        if (playerCount > 1) {
            for (int j = 0; j < 2; j++) {
                drawFrameAt(g, markerSprites[3], 0, 13, captionY, Graphics.TOP | Graphics.LEFT);
                drawText(g, labels[j + 15], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
                captionY += lineHeight;
            }
            drawFrameAt(g, markerSprites[3], 0, 13, captionY, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[7], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
            captionY += lineHeight;
            drawFrameAt(g, markerSprites[4], 0, 13, captionY, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[17], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
            captionY += lineHeight;
            drawFrameAt(g, markerSprites[4], 0, 13, captionY, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[1], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
            captionY += lineHeight;
            drawFrameAt(g, markerSprites[4], 0, 13, captionY, Graphics.TOP | Graphics.LEFT);
            drawText(g, labels[8], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
        } else {
            if (showSkill) {
                drawText(g, labels[15], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
                captionY += lineHeight;
            }
            drawText(g, labels[1], 13, captionY, Graphics.TOP | Graphics.LEFT, -1);
        }

        g.setClip(0, 0, 176, 204);

        // Separator between captions and values.
        g.setColor(-14966273);
        g.drawLine(h + 13 + 1, headerY + lineHeight + 2, h + 13 + 1, headerY + lineHeight + 2 + viewHeight);
        g.drawLine(h + 13 + 2, headerY + lineHeight + 4, h + 13 + 2, headerY + lineHeight + 4 + viewHeight);

        int clipW = h + 13 + 2;
        int clipY = headerY + lineHeight + 2;
        // Columns start right of the caption column and separator and move left by the horizontal
        // scroll.
        int columnX = 13 + (h + 2 - (scrollX >> 8));
        int column = 0;
        int countToDisplay = 0;
        int redIter = 0;

        // Column widths differ: item columns advance by numberWidth, summary columns by rank.
        for (int j = 0; j < columnCount; j++) {
            int k = headerY;
            boolean levelOpt = false;
            String text = "";
            if (holeCount < 9) {
                if (j == columnCount - 1) {
                    levelOpt = true;
                    text = labels[4];
                }
            } else if (j == 9) {
                levelOpt = true;
                text = levelTable[levelIndex][2] == 1 ? labels[3] : labels[2];
            } else if (j == 10 && holeCount == 9) {
                levelOpt = true;
                text = labels[4];
            } else if (j == 19) {
                levelOpt = true;
                text = labels[2];
            } else if (j == 20) {
                levelOpt = true;
                text = labels[4];
            }

            // Clip the column to the value area.
            g.setClip(clipW + 1, 0, viewWidth - 1, 204);
            if (levelOpt) {
                // Summary column.
                drawText(g, text, columnX + (rank >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                int k2 = column;
                // Identity comparison is enough because text is always assigned one of the labels
                // entries directly.
                if (text == labels[3]) {
                    // Summary totals live in scoreTable slots 18 to 20; per-row values are at 22 *
                    // row + slot, so each row has 22 slots.
                    k2 = 18;
                } else if (text == labels[2]) {
                    k2 = 19;
                } else if (text == labels[4]) {
                    drawText(g, "+/-", columnX + rank + (signWidth >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                    k2 = 20;
                }

                k += lineHeight + 2 - (scrollY >> 8);
                g.setClip(clipW + 1, clipY, viewWidth - 1, viewHeight);
                drawText(g, String.valueOf(scoreTable[k2]),
                        columnX + (rank >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                k += lineHeight;
                for (int row = 0; row < resultRows.length; row++) {
                    if (showSkill || row == resultRows.length - 1) {
                        if (pairMode) {
                            drawFrameAt(g, markerSprites[row < 3 ? 3 : 4], 0, columnX + (rank >> 1), k,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        drawText(g, String.valueOf(scoreTable[22 * (resultRows[row] & 0x7f) + k2]),
                                columnX + (rank >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                        if (k2 == 20) {
                            // Signed difference next to the total.
                            String score = String.valueOf(scoreTable[22 * (resultRows[row] & 0x7f) + k2 + 1]);
                            // Zero shows a label instead of a number, and positive values get an
                            // explicit plus sign.
                            if (scoreTable[22 * (resultRows[row] & 0x7f) + k2 + 1] == 0) {
                                score = labels[14];
                            } else if (scoreTable[22 * (resultRows[row] & 0x7f) + k2 + 1] > 0) {
                                score = new StringBuffer().append("+").append(score).toString();
                            }
                            drawText(g, score, columnX + rank + (signWidth >> 1), k,
                                    Graphics.TOP | Graphics.HCENTER, -1);
                        }
                        k += lineHeight;
                    }
                }
                columnX += rank;
            } else {
                // Item column.
                int itemId = levelTable[levelIndex][column + 2];
                drawText(g, String.valueOf(itemId),
                        columnX + (numberWidth >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                if (column == holeIndex) {
                    drawFrameAt(g, spriteIds[37], 0, columnX + (numberWidth >> 1), k + (lineHeight >> 1) + 1, 3);
                }
                k += lineHeight + 2 - (scrollY >> 8);
                g.setClip(clipW + 1, clipY, viewWidth - 1, viewHeight);
                // holePars is indexed from 0 while item ids start at 1.
                drawText(g, String.valueOf(holePars[itemId - 1]),
                        columnX + (numberWidth >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                k += lineHeight;
                // Compares the two comparison rows just past the sub-option rows; the two counters
                // move in opposite directions, giving each side's running lead.
                if (scoreTable[22 * (playerCount + 2) + column] < scoreTable[22 * (playerCount + 3) + column]) {
                    countToDisplay++;
                    redIter--;
                } else if (scoreTable[22 * (playerCount + 2) + column] > scoreTable[22 * (playerCount + 3) + column]) {
                    countToDisplay--;
                    redIter++;
                }
                // Rows are filled only up to the column at holeIndex; later columns show the
                // header value alone.
                if (column <= holeIndex) {
                    for (int row = 0; row < resultRows.length; row++) {
                        if (showSkill || row == resultRows.length - 1) {
                            if (!matchMode || (resultRows[row] & 0x80) == 0) {
                                // Up/down marker against the reference row.
                                if (scoreTable[22 * (resultRows[row] & 0x7f) + column] < scoreTable[column]) {
                                    drawFrameAt(g, markerSprites[2], 0, columnX + (numberWidth - 10 >> 1),
                                            k + (lineHeight - 6 >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                                } else if (scoreTable[22 * (resultRows[row] & 0x7f) + column] > scoreTable[column]) {
                                    drawFrameAt(g, markerSprites[1], 0, columnX + (numberWidth - 10 >> 1),
                                            k + (lineHeight - 6 >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (matchMode && (resultRows[row] & 0x80) != 0 && blinkTime > 0) {
                                // The first comparison row uses countToDisplay and the other uses
                                // redIter.
                                int lead = (resultRows[row] & 0x7f) == playerCount + 2 ? countToDisplay : redIter;
                                if (lead == 0) {
                                    drawText(g, labels[6], columnX + (numberWidth >> 1), k,
                                            Graphics.TOP | Graphics.HCENTER, -1);
                                } else if (absInt(lead) > 9) {
                                    // Values too long for the box keep only a sign.
                                    drawText(g, lead > 0 ? "++" : "  ", columnX + (numberWidth >> 1), k,
                                            Graphics.TOP | Graphics.HCENTER, -1);
                                } else {
                                    // Negative leads are shown as blanks; only the leading side
                                    // shows a number.
                                    drawText(g, lead > 0 ? new StringBuffer().append("+").append(lead).toString() : "  ",
                                            columnX + (numberWidth >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                                }
                            } else {
                                drawText(g, String.valueOf(scoreTable[22 * (resultRows[row] & 0x7f) + column]),
                                        columnX + (numberWidth >> 1), k, Graphics.TOP | Graphics.HCENTER, -1);
                            }
                            k += lineHeight;
                        }
                    }
                }
                columnX += numberWidth;
                column++;
            }
        }

        g.setClip(0, 0, 176, 204);

        // Paint the scrollbars when the content overflows.
        if (tableHeight > viewHeight) {
            // The vertical bar sits just right of the value area, the horizontal one just below
            // it.
            drawScrollBar(g, h + 13 + viewWidth + 5 + 1, clipY, viewHeight, scrollY >> 8, tableHeight, false);
        }
        if (contentWidth > viewWidth) {
            drawScrollBar(g, h + 13 + 2, clipY + viewHeight + 5, viewWidth, scrollX >> 8, contentWidth, true);
        }
    }

    /**
     * Draws a 4-pixel-wide bar of length l at (x, y), either horizontal or vertical, with end
     * boxes, a slot and a slider sized to the visible share of levelElementHp.
     */
    private void drawScrollBar(Graphics g, int x, int y, int l, int offset, int levelElementHp, boolean horizontal) {
        int blkL = l - 4;
        // Slider length is proportional to the visible share of the content, with a floor of 10 so
        // both 5-pixel end caps fit; e.g. l=100, total 400 gives 96*100/400 = 24.
        int blkW = blkL * l / levelElementHp;
        if (blkW < 10) {
            blkW = 10;
        }
        // Maps the scroll offset onto the free travel of the slider; callers only draw a bar when
        // content exceeds the view, so levelElementHp - l is positive here. E.g. offset 150 of 300
        // with 72 pixels free gives 36.
        int pos = offset * (blkL - blkW) / (levelElementHp - l);
        if (horizontal) {
            drawAnchoredFrame(g, spriteIds[28], 0, 3, x, y, 20);
            drawAnchoredFrame(g, spriteIds[29], 0, 3, x + l, y, 24);
            g.setColor(100);
            g.fillRect(x + 2, y, l - 4, 4);
            y++;
            int sliderX = x + (pos + 2);
            drawAnchoredFrame(g, spriteIds[30], 0, 3, sliderX, y, 20);
            drawAnchoredFrame(g, spriteIds[31], 0, 3, sliderX + blkW, y, 24);
            sliderX += 5;
            // The two end caps take 5 pixels each, leaving blkW - 10 for the filled middle.
            blkW -= 10;
            g.setColor(2714525);
            g.fillRect(sliderX, y, blkW, 2);
            g.setColor(3905758);
            g.drawLine(sliderX, y + 2 - 2, sliderX + blkW, y + 2 - 2);
            g.setColor(6270180);
            g.drawLine(sliderX, y + 2 - 1, sliderX + blkW, y + 2 - 1);
            return;
        }

        // Draw top and bottom box.
        drawAnchoredFrame(g, spriteIds[28], 0, 0, x, y, 20);
        drawAnchoredFrame(g, spriteIds[29], 0, 0, x, y + l, 36);

        // Draw the scrollbar slot.
        g.setColor(100);
        g.fillRect(x, y + 2, 4, l - 4);

        // Paint the slider with frames on its ends.
        x++;
        int sliderY = y + (pos + 2);
        drawFrameAt(g, spriteIds[30], 0, x, sliderY, 20);
        drawFrameAt(g, spriteIds[31], 0, x, sliderY + blkW, 36);
        sliderY += 5;
        blkW -= 10;
        g.setColor(6270180);
        g.fillRect(x, sliderY, 2, blkW);
        g.setColor(3905758);
        g.drawLine(x + 2 - 2, sliderY, x + 2 - 2, sliderY + blkW);
        g.setColor(2714525);
        g.drawLine(x + 2 - 1, sliderY, x + 2 - 1, sliderY + blkW);
    }

    private String formatScore(int i, int exitStatus) {
        // The value is fixed point with 8 fractional bits; at least 1.0 (256), and unless
        // exitStatus is 8, the whole part is shown with one format, otherwise i*3/256 with
        // another, e.g. 128 gives 1.
        return i >= 256 && exitStatus != 8 ? replacePlaceholder(4, readString(337), String.valueOf(i >> 8))
                : replacePlaceholder(4, readString(338), String.valueOf(i * 3 >> 8));
    }

    private void drawDial(Graphics g, int x, int y) {
        // Dial sweep span in degrees, scaled from meterStart in 8.8 fixed point; e.g. meterStart
        // 256 gives 180.
        mapDim = 180 * meterStart >> 8;
        int height = dialImages[0].getHeight();

        // Paint the dial background.
        g.drawImage(dialImages[0], x - 40, y - (height >> 1), Graphics.TOP | Graphics.LEFT);

        // Paint the key matching the last pressed key.
        int dialKey = meterRange == 25 ? 1 : meterRange == 47 ? 2 : 3;
        if (chosenAction != 16 && gameState == 3) {
            g.drawImage(dialImages[dialKey], x - 40 + dialOffsets[dialKey - 1 << 1],
                    y - (height >> 1) + dialOffsets[(dialKey - 1 << 1) + 1], Graphics.TOP | Graphics.LEFT);
        }

        int left = x - 43;
        int top = y - ((height >> 1) + 3);
        int ang = meterPosition;
        int ang2 = shotPower;
        // Angles past the peak (meterStart + 32) fold back, so the needle rises and then falls;
        // e.g. peak 100 and angle 130 gives 70.
        if (ang > meterStart + 32) {
            ang = (meterStart + 32 << 1) - ang;
        }
        // Scales the folded angle to degrees on the dial; the peak maps to mapDim + 24.
        int needle = ang * (mapDim + 24) / (meterStart + 32);
        if (ang2 > meterStart + 32) {
            ang2 = (meterStart + 32 << 1) - ang2;
        }
        int marker = ang2 * (mapDim + 24) / (meterStart + 32);

        // Needles as groups of {color, angle, x offset 1, x offset 2, inset}.
        int[] needles = {15876884, marker, 0, 1, 12};
        for (int pairingIter = 0; pairingIter < needles.length / 5; pairingIter++) {
            int angle = needles[pairingIter * 5 + 1];
            g.setColor(needles[pairingIter * 5]);
            // Needle length shrinks linearly from 80 at 0 degrees to 32 at 180, using the shorter
            // way round.
            int len = 80 - (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) * 48 / 180;
            int sin = sinDegrees(angle);
            int cos = cosDegrees(angle);
            // sin and cos are taken as 8-bit fixed point here, so the product with an 8-bit radius
            // factor is shifted by 18: 16 for the two fractions and 2 more to turn the width into
            // a radius of 38.
            int x1 = 38 - (sin * (256 - needles[pairingIter * 5 + 4]) * 38 >> 18) + 1;
            int y1 = (height >> 1) + (cos * (256 - needles[pairingIter * 5 + 4]) * ((height >> 1) - 2) >> 18) + 1;
            int x2 = 38 - (sin * (256 - len + needles[pairingIter * 5 + 4]) * 38 >> 18) + 1;
            int y2 = (height >> 1) + (cos * (256 - len + needles[pairingIter * 5 + 4]) * ((height >> 1) - 2) >> 18) + 1;
            // Drawn twice, one pixel apart, to make a 2-pixel-wide line.
            g.drawLine(left + x1 + needles[pairingIter * 5 + 2], top + y1, left + x2 + needles[pairingIter * 5 + 2], top + y2);
            g.drawLine(left + x1 + needles[pairingIter * 5 + 3], top + y1, left + x2 + needles[pairingIter * 5 + 3], top + y2);
        }

        // Blinking hint markers at the dial's end points.
        if (highlightActive && (tutorialFlags & 0x10000100) != 0 && (stateTicks & 7) > 3) {
            int sin = sinDegrees(mapDim);
            int cos = cosDegrees(mapDim);
            drawFrameAt(g, spriteIds[37], 0, left + (38 - ((sin << 8) * 38 >> 18) + 1) + 2,
                    top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 3);
        }
        if (highlightActive && (tutorialFlags & 0x20000200) != 0 && (stateTicks & 7) > 3) {
            int sin = sinDegrees(0);
            int cos = cosDegrees(0);
            drawFrameAt(g, spriteIds[37], 0, left + (38 - ((sin << 8) * 38 >> 18) + 1) + 2,
                    top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 33);
        }

        // Fill the sweep up to the current needle angle.
        g.setColor(15876884);
        int inc = needle < 0 ? -1 : 1;
        // Steps one degree at a time toward the needle in either sign; uses != so a negative
        // needle also ends.
        for (int a = 0; a != needle; a += inc) {
            int len = 80 - (a < 0 ? -a : a > 180 ? 360 - a : a) * 48 / 180;
            int sin = sinDegrees(a);
            int cos = cosDegrees(a);
            int x1 = 38 - (sin * 244 * 38 >> 18) + 1;
            int y1 = (height >> 1) + (cos * 244 * ((height >> 1) - 2) >> 18) + 1;
            int x2 = 38 - (sin * (256 - len + 12) * 38 >> 18) + 1;
            int y2 = (height >> 1) + (cos * (256 - len + 12) * ((height >> 1) - 2) >> 18) + 1;
            g.drawLine(left + x1, top + y1, left + x2, top + y2);
            g.drawLine(left + x1 + 1, top + y1, left + x2 + 1, top + y2);
        }
    }

    /**
     * Runs a bounce simulation on the static velocityY and velocityZ until the horizontal speed
     * falls to 16.0 (4096) or below while on the ground, and returns the distance covered, rounded
     * to 5. It changes velocityY and velocityZ as it runs.
     */
    private int simulateDecay() {
        int height = 0;
        int distance = 0;
        // Sector 8 reads its surface factors from the 8th 5-byte record of sectorParams; every
        // other sector uses the 1st.
        int sector = landingSurface == 8 ? 8 : 1;
        computeVelocity(false);
        while (velocityY > 4096 || height > 0) {
            distance += velocityY >> 8;
            // Gravity of 5.0 per step in 8.8 fixed point.
            velocityZ -= 1280;
            if ((height += velocityZ >> 8) < 0) {
                // Bounce: damp both speeds by the surface's factors.
                int retention = sectorParams[sector * 5] & 0xff;
                // The terrain penalty lowers bounce retention by 16/256, but never below 16.
                if (weatherCounter > 0 && retention > 16) {
                    retention -= 16;
                }
                height = 0;
                velocityY = velocityY * retention >> 8;
                // Reverses and divides the vertical speed by the surface's divisor, dropping the
                // fractional bits.
                velocityZ = -(velocityZ >> 8) / sectorParams[sector * 5 + 3] << 8;
                continue;
            }
            // Rolling friction: keeps 250/256 of the speed each step while airborne.
            velocityY = velocityY * 250 >> 8;
        }
        // Round to a multiple of 5.
        return ((distance >> 8) + 2) / 5 * 5;
    }

    /**
     * Returns a percentage from the player's level and bonuses, blended with percent. Mode 4
     * always gives 100.
     */
    private static int calcEfficiency(int percent) {
        byte level = chosenAction;
        int result;
        if (level <= 4) {
            result = 10 + (level + 1);
        } else if (level <= 13) {
            result = 25 + (level + 1 - 5) * 3;
        } else if (level == 14) {
            result = 60;
        } else if (level == 15) {
            result = 70;
        } else {
            result = 5;
        }
        if (shotType != 0) {
            // Any non-zero mode halves the distance to 100; e.g. 40 becomes 70.
            result = 100 - (100 - result >> 1);
        }
        // Attribute and upgrade bonuses scale the result in 8.8 fixed point; e.g. attributes[2] =
        // 2 alone gives 268/256.
        int adjusted = result * (256 + playerStats[2] * 6 + (playerStats[3] << 1) + extraStats[1] * 3) >> 8;
        if (shotType == 4) {
            return 100;
        }
        // Mixes percent squared with the adjusted value squared, weighted by percent; e.g. percent
        // 50, adjusted 60 gives (2500 + 1800) / 100 = 43.
        return (percent * percent + (100 - percent) * (adjusted * adjusted) / 100) / 100;
    }

    // terrainAt: Returns the sector id at the given point, -2 outside the level and 0 where no sector contains it.
    private int terrainAt(int a, int b) {
        int px;
        int py;
        int z;
        px = a;
        py = b;
        
        // Coordinates carry 4 fractional bits, so px >> 4 is a whole unit; the map bounds are
        // compared after << 4, so they count in blocks of 16 units.
        if ( (px >> 4) < (minX << 4) || (py >> 4) < (minY << 4) || (px >> 4) >= (mapMaxX << 4) || (py >> 4) >= (mapMaxY << 4) ) {
            z = 1;
        } else {
            // Is it within the boundary of the level?
            if ( borderPolygon != null ) {
                z = 0; // not in
                int last, cur;
                int n = borderPolygon.length-2;
                
                // Edge vertices start at index 5 as (x, y) pairs. Each vertex's y is mapped to
                // 2*(vy - py) - 1, which is always odd and never zero, so a vertex never lies
                // exactly on the scan line and no crossing is counted twice.
                cur = (borderPolygon[6] - (py>>4)) << 1; cur--;
                for(int i=5; i < n; i += 2) {
                    last = cur;
                    cur = (borderPolygon[i+3] - (py>>4)) << 1; cur--;
                    // A negative product means this edge crosses the horizontal line through the
                    // point. Each crossing to the point's right side flips z, the even-odd rule.
                    if ( (last * cur) < 0 ) {
                        if ( last > 0 ) {
                            // This is the sign of the cross product for a downward edge; it is
                            // positive when the crossing lies to the right of the point. It is
                            // done in integers, with the same doubling and -1 offset, so no
                            // division is needed.
                            if ( (((borderPolygon[i] - (px>>4)) << 1) - 1)*(last - cur) - last*((borderPolygon[i] - borderPolygon[i + 2]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                        } else {
                            if ( (((borderPolygon[i + 2] - (px>>4)) << 1) - 1)*(cur - last) - cur*((borderPolygon[i + 2] - borderPolygon[i]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                        }
                    }
                }
                // outside when not within the boundary
                z = (z == 0 ? 1 : 0);
            } else {
                z = 0;
            }
        }
        
        if ( z != 0 ) {
            z = -2;
        } else {
            b = py >> 4;
            a = px >> 4;

            // Envelopes are tested from last to first, so a later envelope wins where envelopes
            // overlap.
            for(int k=(polygons.length-1); k >= 0; k--) {
                
                z = 0;
                // The bounding box in entries 1..4 is a cheap pre-test. An envelope whose entries
                // 1 and 2 are equal skips the box and always gets the full polygon test.
                if ( (a >= polygons[k][1] && b >= polygons[k][2] && a <= polygons[k][3] && b <= polygons[k][4]) || polygons[k][1] == polygons[k][2] ) {
                    // Polygon-Point-Collision-Test
                    int last, cur;
                    int n = polygons[k].length - 2;
                    
                    cur = (polygons[k][6] - b) << 1; cur--;
                    for(int i=5; i < n; i += 2) {
                        last = cur;
                        cur = (polygons[k][i+3] - b) << 1; cur--;
                        if ( (last * cur) < 0 ) {
                            if ( last > 0 ) {
                                if ( (((polygons[k][i] - a) << 1) - 1)*(last - cur) - last*((polygons[k][i] - polygons[k][i + 2]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                            } else {
                                if ( (((polygons[k][i + 2] - a) << 1) - 1)*(cur - last) - cur*((polygons[k][i + 2] - polygons[k][i]) << 1) > 0 ) z = (z == 0 ? 1 : 0);
                            }
                        }
                    }
                    
                    if ( z != 0 ) {
                        // it is within this envelope
                        z = polygons[k][0];
                        // Setting k to -1 ends the loop after the first envelope that contains the
                        // point.
                        k = -1;
                    }
                }
            }
        }

        return z;
    }
    // computeVelocity: Computes the launch velocity from the stats, the chosen action and, if a is set, the power, aim and surface.
    private void computeVelocity(boolean a) {
        int tmp;

        // Base strength, for example with stats 10, 5 and 2: 1300 + 120 + 50 + 16 = 1486.
        tmp = 1300 + (playerStats[0]*12 + extraStats[1]*10 + (bonusStats[0] << 3));

        if ( a ) {
            if ( powerLevel <= 256 && chosenAction != 0x10 ) {
                // Power uses a 256 = full scale. Below full power the loss is quadratic, for
                // example 128 gives 256 - 64 = 192, which is 75% of the strength, not 50%. Above
                // 256, or for action 0x10, the strength scales linearly.
                tmp = (tmp * (256 - (((256 - powerLevel)*(256 - powerLevel)) >> 8))) >> 8;
            } else {
                tmp = (tmp * powerLevel) >> 8;
            }

            if ( puttMode ) tmp >>= 2;

        } else {
            if ( chosenAction != 0x10 ) {
                if ( shotType == 1 ) {
                    tmp = (tmp * 244) >> 8;
                } else if ( shotType == 2 ) {
                    tmp = (tmp * 228) >> 8;
                } else if ( shotType == 4 ) {
                    tmp >>= 1;
                }
            }
        }

        // weaker on a poor surface
        if ( a ) {
            int efficiency = calcEfficiency(restHeading);
            // The surface penalty is also quadratic. Efficiency 80 keeps 100 - 4 = 96 percent.
            tmp = (tmp * (100 - (((100 - efficiency)*(100 - efficiency)) / 100))) / 100;
        }

        if ( weatherCounter > 0 && chosenAction != 0x10 ) {
            tmp = (tmp * 254) >> 8;
        }

        // speed and elevation angle of the chosen action
        int speed, y;
        if ( chosenAction <= 4 ) {
            int loft = 11 + (chosenAction * 3);
            // Angle values are in degrees, and sin and cos return 1024-based fixed point. The
            // shift by 18 removes that scale together with 256 more.
            speed = (tmp * 350 * cosDegrees((loft << 1) - 5)) >> 18;
            y = 15 + ((loft - 15) >> 1);
        } else if ( chosenAction != 0x10 ) {
            // Actions 5 to 13 get loft 4n - 5. Higher actions get 6n - 32; both formulas agree at
            // 13, giving 47 and 46.
            int loft = (chosenAction <= 0x0D ? ((chosenAction << 2) - 5) : (chosenAction * 6 - 32));
            speed = (tmp * 280 * cosDegrees(loft + 5)) >> 18;
            y = 25 + ((loft - 25) >> 1);
        } else {
            y = 0;
            speed = (tmp * 200) >> 8;
        }

        if ( chosenAction != 0x10 ) {
            if ( shotType == 1 ) {
                y >>= 1;
            } else if ( shotType == 2 ) {
                // This moves the elevation 1/8 of the way toward 50.
                y = 50 - (((50 - y) * 7) >> 3);
            }
        }

        if ( shotType == 4 && a ) {
            y = 5;
            speed = (speed * 320) >> 8;
        }

        if ( shotType == 3 && a ) y = (y * 288) >> 8;

        // horizontal direction
        int x = (a ? aimDirection >> 4 : 180);

        if ( a ) {
            int efficiency = calcEfficiency(restHeading);
            boolean b = false;

            if ( highlightActive && ((tutorialFlags & 0x2000) != 0) && shotType != 2 ) {
                b = true;
                efficiency = 0;
            }

            // Skipped at 100, so a perfect surface never misses. Overpower above 256 linearly
            // reduces the chance to hit, down to 0 at 512.
            if ( efficiency != 100 ) {
                if ( powerLevel > 256 ) {
                    efficiency = (efficiency * (512 - powerLevel)) >> 8;
                }

                int roll;
                // A higher playerStats[3] lowers the roll, which makes a hit more likely. Any roll
                // at or above efficiency counts as a miss.
                if ( (roll = nextRandom(101) - (playerStats[3] << 1)) >= efficiency ) {
                    // missed: lose speed and deviate from the aim
                    if ( b ) {
                        speed = speed * 40 / 100;
                        y = y * 40 / 100;
                        x += 16;
                        missOffset += 8;
                    } else {
                        // The worse the roll, the more speed and elevation are lost. The divisors
                        // are 120 - efficiency and 150 - efficiency, which stay positive because
                        // efficiency is at most 100 here.
                        speed = speed * (120 - roll) / (120 - efficiency);
                        y = y * (150 - roll) / (150 - efficiency);
                        // The sideways spread narrows with playerStats[2] and widens with
                        // playerStats[3]. The deviation is uniform in [-spread, spread].
                        int spread = 16 - (((playerStats[2] << 1) - playerStats[3]) >> 1);
                        tmp = nextRandom((spread << 1) + 1) - spread;
                        x += tmp;
                        missOffset += tmp >> 1;
                    }
                }
            }
        }

        if ( shotType == 3 && a ) spinBounces = 4;

        // Velocities come out in 1/256 units per tick. Angle x is the heading, where 0 points
        // toward negative y, and y is the elevation.
        velocityX = (((speed * sinDegrees(x)) >> 2) * cosDegrees(y)) >> 10;
        velocityY = (((speed * -cosDegrees(x)) >> 2) * cosDegrees(y)) >> 10;
        velocityZ = ((speed * sinDegrees(y)) >> 2) / 3;

        if ( spinBounces != 0 ) {
            tmp = (y - 31) * 29 + 654;
            spinX = (((tmp * sinDegrees(x)) >> 2) * cosDegrees(y)) >> 14;
            spinY = (((tmp * -cosDegrees(x)) >> 2) * cosDegrees(y)) >> 14;
        }

        if ( a ) {
            // Aimed shots are scaled by 2/5. velocityZ also gets the height difference over one
            // step, so that sloped ground is accounted for.
            velocityX = (velocityX << 1) / 5;
            velocityY = (velocityY << 1) / 5;
            velocityZ = (velocityZ /= 5) + ((heightAt(targetX + (velocityX >> 8), targetY + (velocityY >> 8)) - heightAt(targetX, targetY)) << 8);
        }
    }
    // pickSpawnPoint: Picks a random point around the goal that lies in the level and not in sector 8, 9, 5 or 3,
    // and stores its surface level
    private void pickSpawnPoint() {
      int tmp, x, ii = 0;

      tmp = nextRandom(360);
      do {
        // After 10 failed radii the direction is re-rolled, so one blocked direction cannot stall
        // the search. The loop still never ends if no valid point exists.
        if ( ++ii >= 10 ) {
          tmp = nextRandom(360);
          ii = 0;
        }

        x = (nextRandom(160) + 20);
        // The radius is (20..179) * 2 / 5, which gives 8..71 before the >> 2 fixed-point scale.
        x = ((x << 1) / 5);
        targetX = holeX + ((cosDegrees(tmp)*x) >> 2);
        targetY = holeY + ((sinDegrees(tmp)*x) >> 2);

        landingSurface = terrainAt(targetX, targetY);

      } while ( landingSurface == 8 || landingSurface == -2 || landingSurface == 9 || landingSurface == 5 || landingSurface == 3 );

      // This is derived from the current velocity, so it depends on the state left by the previous
      // shot.
      distanceLevel = (byte) computeSurfaceVolume(velocityZ >> 8);

      ballX = targetX;
      ballY = targetY;
      restHeading = distanceLevel;
    }
    // pickSpawnPointNear: Picks a random point close to the goal that lies in sector 8
    private void pickSpawnPointNear() {
      int tmp, x, ii = 0;

      tmp = nextRandom(360);
      do {
        if ( ++ii >= 10 ) {
          tmp = nextRandom(360);
          ii = 0;
        }

        x = nextRandom(20) + 2;
        targetX = holeX + ((cosDegrees(tmp)*x) >> 4);
        targetY = holeY + ((sinDegrees(tmp)*x) >> 4);

      } while ( terrainAt(targetX, targetY) != 8 );

      distanceLevel = 100;

      ballX = targetX;
      ballY = targetY;
      restHeading = distanceLevel;
    }
    // computeSurfaceVolume: Interpolates the current sector's surface value between its two table entries
    private static int computeSurfaceVolume(int a) {
        int x;

        // This is a pseudo-random-looking fraction 0..256 taken from the velocity, reduced by
        // twice a. Java's % can give a negative result, which the clamp below fixes.
        x = (velocityX + velocityY) % 257;
        x -= (a << 1);

        if ( x < 0 ) {
            x = 0;
        } else if ( x > 256 ) {
            x = 256;
        }
        // Each sector has 5 bytes. Bytes 1 and 2 are the low and high ends, and x/256 blends
        // between them.
        x = sectorParams[(landingSurface*5) + 1] + (((sectorParams[(landingSurface*5) + 2] - sectorParams[(landingSurface*5) + 1]) * x) >> 8);

        if ( weatherCounter > 0 && x != 100 ) {
            x = (x * 224) >> 8;
        }

        return x;
    }
    // approxDistance: Computes the distance between the two vectors
    private static int approxDistance(int a, int b) {
        // Small inputs are squared directly. Larger ones are divided by 8 first, so the int square
        // does not overflow. Both branches return about 2.5 times the length.
        if ( a < 2048 && a > -2048 && b < 2048 && b > -2048 ) {
            return (5*isqrt(a*a + b*b)) >> 1; //5/2sqrt(a^2+b^2)
        } else {
            return (5*isqrt((a >> 3)*(a >> 3) + (b >> 3)*(b >> 3))) << 2; //5*sqrt((a/8)^2+(b/8)^2)
        }
    }

// High-Level Telephony Tools // 
    // vibrate: Vibrate phone
    private void vibrate(int a) {
        if ( (dirtyFlags & 0x02) != 0 ) {
            if ( a > 0 ) {
                AppHost.display.vibrate(a);
                lastSwitchTime = System.currentTimeMillis() + a;
            } else {
                // A zero or negative length still goes to vibrate, so a running vibration is
                // stopped.
                AppHost.display.vibrate(a);
                lastSwitchTime = 0L;
            }
        }
    }
    // playSound: Loads the sound, if necessary, and plays it
    private void playSound(int sound, int option, int loops) {
        // Repeating the last sound is ignored until stopSound resets lastSound.
        if ( (dirtyFlags & 0x01) > 0 && lastSound != sound ) {
            final int LIMIT = 1;

            if ( sound >= 0 ) {
                // look for an active channel to free
                int tmp, x, ii;
                tmp = LIMIT;
                x = -1;
                ii = 0;
                for(int i=0; i < 3; i++) {
                    // This counts the players that are busy according to isTerminalStatus and
                    // picks the lowest-priority one. That slot can then be silenced to keep within
                    // LIMIT channels.
                    if ( players[i] != null && isTerminalStatus(players[i].getState()) ) {
                        ii++;
                        if ( tmp > slotPriorities[i] ) {
                            x = i;
                            tmp = slotPriorities[i];
                        }
                    }
                }

                int slot;
                if ( (slot = findSoundSlot(sound)) != -1 ) {

                    // not already loaded, try to allocate
                    if ( soundData[slot] != null && players[slot] == null ) {
                        int format = -1;
                        int header = ((soundData[slot][0] & 0xFF) << 24) | ((soundData[slot][1] & 0xFF) << 16) | ((soundData[slot][2] & 0xFF) << 8) | (soundData[slot][3] & 0xFF);
                        for(int i=0; i < formatSignatures.length; i += 2) {
                            // The first 4 bytes, read as big-endian, are masked and compared with
                            // each signature. A later match overrides an earlier one, and an
                            // unknown header skips playback.
                            if ( (header & formatSignatures[i + 1]) == formatSignatures[i] ) {
                                format = i >> 1;
                            }
                        }
                        if ( format != -1 ) {
                            ByteArrayInputStream bytesReader = new ByteArrayInputStream(soundData[slot]);
                            try {
                                players[slot] = Manager.createPlayer(bytesReader, mimeTypes[format]);
                                players[slot].addPlayerListener(this);

                                if ( !isTerminalStatus(players[slot].getState()) ) {
                                    int lowest = Integer.MAX_VALUE;
                                    int victim = -1;
                                    int count = 0;
                                    for(int i=0; i < 3; i++) {
                                        if ( players[i] != null && isTerminalStatus(players[i].getState()) ) {
                                            count++;
                                            if ( lowest > slotPriorities[i] ) {
                                                victim = i;
                                                lowest = slotPriorities[i];
                                            }
                                        }
                                    }
                                    boolean canPrefetch = true;
                                    // When prefetching would exceed LIMIT, the lowest-priority
                                    // busy player is freed. If none can be freed, the new player
                                    // is dropped instead.
                                    if ( count >= LIMIT ) {
                                        if ( victim != -1 ) {
                                            deallocatePlayer(victim);
                                        } else {
                                            canPrefetch = false;
                                        }
                                    }

                                    if ( canPrefetch ) {
                                        players[slot].prefetch();
                                    } else {
                                        deallocatePlayer(slot);
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }

                    boolean canPlay = true;
                    if ( ii >= LIMIT ) {
                        if ( x != -1 ) {
                            stopChannel(x);
                        } else {
                            canPlay = false;
                        }
                    }

                    if ( canPlay ) {
                        // A loops value of 0 means endless playback, which a player takes as -1.
                        channelPans[slot] = (loops == 0 ? -1 : loops);
                        try {
                            if ( players[slot].getState() == Player.STARTED ) {
                                players[slot].stop();
                            }
                            players[slot].setLoopCount(channelPans[slot]);

                            // set volume
                            try {
                                ((VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception e) {}

                            // seek to beginning of track
                            try {
                                players[slot].setMediaTime(0L);
                            } catch (Exception e) {}

                            // start playing
                            players[slot].start();
                        } catch (Exception e) {}
                    }
                }
            }

            lastSound = sound;
        }
    }
    // stopSound: Silences every channel that holds the given sound
    private void stopSound(int a) {
    for(int i=0; i < 3; i++) {
        if ( players[i] != null && channelLevels[i] == a ) {
            stopChannel(i);
        }
    }
    currentMusic = -1;
        lastSound = -1;
    }

// Low-Level Tools // 
    // replacePlaceholder: Replaces the first placeholder "%index%" in text
    // index: number of the placeholder
    // text: string holding the placeholder
    // value: string to put in its place
    private static String replacePlaceholder(int index, String text, String value) {
        if ( text.indexOf("%") == -1 ) return text;

        // This assumes the placeholder exists once a % is present. Otherwise p is -1, and
        // substring throws.
        int len = (index < 10 ? 3 : 4), p = text.indexOf("%"+index+"%");

        String result = text.substring(0, p) + value;
        // When the placeholder ends the text, nothing follows it, so nothing is appended.
        if ( p != (text.length()-len) ) result += text.substring(p + len);

        return result;
    }

    // pointerPressed: Touch interaction starts
    public final void pointerPressed(int x, int y) {
    }
    // pointerReleased: Touchs end
    public final void pointerReleased(int x, int y) {
    }
    // pointerDragged: Touch translate
    public final void pointerDragged(int x, int y) {
    }

    // isqrt: Integer square root (Newton's method); returns a non-positive argument unchanged
    private static int isqrt(int x) {
        int y = x;
        int i;

        if ( x > 0 ) {
          do {
              i = y;

              // Newton iteration stops when the estimate stops decreasing, giving floor(sqrt(x)).
              y = (y + (x/i)) >> 1;
            } while ( y < i && y > 0 );
        }

        return y;
    }
    // atan2Degrees: Approximate angle of the vector (y, x)
    private static int atan2Degrees(int y, int x) {
    int absX, absY, nzoffset, tan;

        if ( y == 0 && x == 0 ) {
            return 0;
        } else {
            // The vector is normalised into the ±2048..4096 range so that the fixed-point tangent
            // keeps precision and does not overflow. The input (0, 0) was handled above, since it
            // would loop forever here.
            while ( y < 2048 && x < 2048 && y > -2048 && x > -2048 ) {
                y <<= 1; x <<= 1;
            }
            while ( y > 4096 || x > 4096 || y < -4096 || x < -4096 ) {
                y >>= 1; x >>= 1;
            }

            absY = (y > 0 ? y : -y);
            absX = (x > 0 ? x : -x);
            // The result is in units of 1/16 degree, so 2880 is 180 degrees and 1440 is 90. The
            // polynomial approximates arctan of the normalised sine.
            nzoffset = (absX > absY ? 0 : -1440);
            tan = ((absX > absY ? y : x) << 10) / isqrt(y*y + x*x);
            if ( absX > absY ) {
                if ( x > 0 ) {
                    nzoffset += 2880;
                } else {
                    tan = -tan;
                }
            } else {
                if ( y > 0 ) {
                    nzoffset += 2880;
                } else {
                    tan = -tan;
                }
            }

            return nzoffset + (absX > absY ? -1 : 1)
                    * ((tan * (1024 + (tan * tan * (171 + (tan * tan * (77 + tan * tan * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
        }
    }
    // sinDegrees: Sin -180..180 -> -1024..1024
    private static int sinDegrees(int x) {
        int i;
        i = 0;
        
        while ( x > 180 ) x -= 360;
        while ( x < -180 ) x += 360;

        // The angle is folded into ±45 degrees, where the Taylor series is accurate.
        if ( x > 135 ) {
            return sinDegrees(180 - x);
        } else if ( x > 45 ) {
            return cosDegrees(x - 90);
        } else if ( x < -135 ) {
            return -sinDegrees(x + 180);
        } else if ( x < -45 ) {
            return -cosDegrees(x + 90);

        } else {
            // 143/8 is about 17.87, which is 1024 * pi / 180. The result is 1024-scaled radians.
            x = (x*143) >> 3;     // degrees to radians * 1024
          i = ((((x*x) >> 11)*x) / 3) >> 10;
          // This is x - x³/6 + x⁵/120 in fixed point.
          return x - i + ((((i*x) >> 12)*x) / 5 >> 10);
        }
    }
    // cosDegrees: Cos -180..180 -> -1024..1024
    private static int cosDegrees(int x) {
        int i;
        i = 0;
        
        while ( x > 180 ) x -= 360;
        while ( x < -180 ) x += 360;

        if ( x > 135 ) {
            return -cosDegrees(180 - x);
        } else if ( x > 45 ) {
            return sinDegrees(90 - x);
        } else if ( x < -135 ) {
            return -cosDegrees(x + 180);
        } else if ( x < -45 ) {
            return sinDegrees(x + 90);

        } else {
            x = ((x*143) >> 3);     // degrees to radians * 1024
          i = ((x*x) >> 11);
            return 1024 - i + (((((i*x)/3) >> 10)*x) >> 12);     // 1 - x^2/2 + x^4/24
        }
    }

    private static int absInt(int a) {
        return (a < 0 ? -a : a);
    }

    private static int min(int a, int b) {
        return (a < b ? a : b);
    }

    private static int max(int a, int b) {
        return (a > b ? a : b);
    }

    // drawText: Draws amount characters from stringOffset of stringA (or of arrayA when stringA is null),
    // with the sprite font when no system font is set; fixedWidth is a fixed advance or -1 for the glyph widths
    private void drawText(Graphics g, String stringA, char[] arrayA, int stringOffset, int amount, int x, int y, int alignment, int fixedWidth) {
        // Text rows outside -51..255 are skipped without drawing.
        if ( y < -51 || y > 255 ) return;

        if ( (alignment & (0x02 | 0x20)) != 0 ) {
            int height = getFontHeight(currentFont);
            if ( (alignment & 0x02) != 0 ) {
                y -= (height >> 1);
            } else if ( (alignment & 0x20) != 0 ) {
                y -= height;
            }
            // Vertical centre and bottom alignment have already been applied to y, so only the top
            // flag remains for the drawing calls.
            alignment = ((alignment & ~(0x02 | 0x20)) | 0x10);
        }

        if ( fonts[currentFont] == null ) {
            int spaceWidth = (fixedWidth == -1 ? charWidth(currentFont, ' ') : fixedWidth);
            int sprite = fontSprites[currentFont];
            int frameWidth = getFrameAttribute(sprite, 0, 0, 4);

            if ( (alignment & (0x01 | 0x08)) != 0 ) {
                int width;
                if ( fixedWidth == -1 ) {
                    width = 0;
                    for(int i= 0; i < amount; i++) {
                        width += charWidth(currentFont, (stringA != null ? stringA.charAt(stringOffset + i) : arrayA[stringOffset + i]));
                    }
                } else {
                    width = amount * fixedWidth;
                }

                if ( (alignment & 0x01) != 0 ) {
                    x -= (width >> 1);
                } else if ( (alignment & 0x08) != 0 ) {
                    x -= width;
                }
            }

            for(int i= 0; i < amount; i++) {
                char ch = (stringA != null ? stringA.charAt(stringOffset + i) : arrayA[stringOffset + i]);
                if ( ch == ' ' ) {
                    x += spaceWidth;
                } else {
                    int frame = indexOfChar(currentFont, ch);
                    // Characters with no glyph are skipped and do not advance x.
                    if ( frame != -1 ) {
                        // The glyph's x offset, taken modulo the frame width, is subtracted so
                        // that each glyph lines up at the cursor.
                        drawFrameAt(g, sprite, frame, x - (getFrameAttribute(sprite, frame, 0, 8) % frameWidth), y, (0x04 | 0x10));

                        if ( fixedWidth == -1 ) {
                            x += charWidth(currentFont, ch);
                        } else {
                            x += fixedWidth;
                        }
                    }
                }
            }

            return;
        }

        g.setColor(fontColors[currentFont]);
        // System fonts are drawn one pixel higher than sprite fonts.
        y--;

        if ( fixedWidth != -1 ) {
            if ( (alignment & (0x01 | 0x08)) != 0 ) {
                int width = amount * fixedWidth;
                if ( (alignment & 0x01) != 0 ) {
                    x -= (width >> 1);
                } else if ( (alignment & 0x08) != 0 ) {
                    x -= width;
                }
            }
            for(int i=0; i < amount; i++) {
                g.drawChar((stringA != null ? stringA.charAt(stringOffset + i) : arrayA[stringOffset + i]), x, y, (0x04 | 0x10));
                x += fixedWidth;
            }
            return;
        }

        if ( stringA != null ) {
            g.drawSubstring(stringA, stringOffset, amount, x, y, alignment);
            return;
        }

        g.drawChars(arrayA, stringOffset, amount, x, y, alignment);
    }

    /**
     * Returns the width of a char specified.
     * @param index The index for which to get the width of the char.
     * @param c The character for which to get the width.
     * @return The width of the character.
     */
    private int charWidth(int index, char c) {
        // A null platform font means a bitmap font described by metrics; the high byte of
        // metrics[1] is a signed spacing added to each width, the low byte the width of a space.
        if (fonts[index] == null) {
            if (c == ' ')
                return (fontMetrics[index][1] & 0xff) + (byte) (fontMetrics[index][1] >> 8);
            else
                return getFrameAttribute(fontSprites[index], indexOfChar(index, c), 0, 6) +
                    (byte) (fontMetrics[index][1] >> 8);
        } else {
            return fonts[index].charWidth(c);
        }
    }

    /**
     * Returns the height of a font specified.
     * @param index The index to get the height for.
     * @return The height of the font at the specified index.
     */
    private int getFontHeight(int index) {
        if (fonts[index] == null) {
            return getFrameAttribute(fontSprites[index], 0, 0, 5);
        } else {
            // Platform font heights are reduced by 2 to match the tighter bitmap line spacing.
            return fonts[index].getHeight()-2;
        }
    }

    /**
     * Initialize the current date and the name of the month.
     */
    private void initDate() {
        Calendar c = Calendar.getInstance();
        // DATE is 1-based, so it is shifted to start at 0; MONTH is already 0-based and selects
        // one of twelve consecutive strings from 54.
        dateDay = c.get(Calendar.DATE) - 1;
        dateMonth = c.get(Calendar.MONTH);
        dateYear = c.get(Calendar.YEAR);
        dateText = readString(54 + dateMonth);
    }

    /**
     * Load the configuration parameters of the operator
     */
    private void loadOperatorConfig() {
        // A missing or non-numeric mode leaves alertLevel at its previous value.
        try {
            alertLevel = (byte) Integer.parseInt(getAppPropertyValue("Operator-Mode"));
        } catch (Exception e) {}
        footerLines = readPropertyLines("Operator-Message");
        headerLines = readPropertyLines("Operator-Prompt");
        helpTitle = decodeUnicodeEscapes(getAppPropertyValue("Operator-Menu"));
        operatorUrl = getAppPropertyValue("Operator-URL");
    }

    /**
     * Load the logo of the operator named in the application properties,
     * or the default logo.
     */
    private void loadOperatorLogo() {
        String name;
        if ((name = getAppPropertyValue("Operator-Logo")) != null) {
            // A relative logo name is made absolute so it resolves from the root of the resources;
            // an empty value would throw here.
            if (name.charAt(0) != '/') {
                name = "/" + name;
            }
        } else {
            name = "/gmg.png";
        }
        // A missing or unreadable image leaves background unchanged.
        try {
            background = Image.createImage(name);
        } catch (Exception e1) {
        }
    }

    /**
     * Reads the property value for the specified key, decodes it and splits it into lines.
     * @param propName The property name for which the value is required.
     * @return The lines of the value, or null if the property is missing.
     */
    private String[] readPropertyLines(String propName) {
        String text;
        if ((text = getAppPropertyValue(
            propName)) != null) {
            if ((text = decodeUnicodeEscapes(text)) != null) {
                return splitText(text, fontId, 128);
            }
        }
        return null;
    }

    /**
     * Read the application property for the specified key, falling back to the
     * language specific key and then to the "-gn" key.
     * @param key The key for the property.
     * @return The value for the property.
     */
    private String getAppPropertyValue(String key) {
        String value = null;
        try {
            // Lookup order is the plain key, then key-language code, then key-gn; an unset
            // languageIndex (negative) uses language 0.
            if ((value = ((MIDlet) midlet).getAppProperty(key)) == null) {
                String languageStr = getStringCode(languageIndex < 0 ? 0 : languageIndex);
                if ((value = ((MIDlet) midlet).getAppProperty(key +"-" +languageStr)) == null) {
                    value = ((MIDlet) midlet).getAppProperty(key + "-gn");
                }
            }
        } catch (Exception e) {}
        return value;
    }

    /**
     * Method that decodes the unicode text provided as per the unicode spec.
     * @param text The token that needs to be decoded for unicode characters.
     * @return The decoded text.
     */
    private static String decodeUnicodeEscapes(String text) {
        if (text == null) return null;
        int count=0, len, x1=0;
        char[] data = new char[len=text.length()];
        try {
            while (count < len) {
                char next = text.charAt(count);
                // UNICODE escape must be at least 6-chars long
                if (next == '\\' && count + 6 <= len &&
                    text.charAt(count + 1) == 'u') {
                    // Try to parse the next token as an integer
                    // representing the unicode number.
                    char newChar = (char) Integer.parseInt(
                        text.substring(count + 2, count + 6), 16);
                    data[x1++] = newChar;
                    // Jump over the unicode escape.
                    count+=6;
                } else {
                    data[x1++] = next;
                    ++count;
                }
            }
        }
        catch(Exception e) {
            // A malformed hex sequence makes the whole value null rather than a partial string.
            data = null;
        }
        // x1 counts decoded chars, which can be fewer than the input length since each escape
        // shrinks six chars to one.
        return data != null ? new String(data, 0, x1) : null;
    }

    /**
     * Loads the images used by the given state.
     * @param iconSize The state whose images are loaded.
     */
    private void setupFrameTable(int iconSize) {
        if (iconSize == 12) {
            spriteIds[71] = allocateImage(85, -1, 1, true);
            spriteIds[72] = allocateImage(87, -1, 1, true);
        } else if (iconSize == 9 ||
                   iconSize == -1 ||
                   iconSize == -1) {
            // Only state 9 loads the icon list; the other listed values return with nothing
            // loaded.
            if (iconSize != 9)
                return;

            int[] list = readIntArray(84);
            for (int i = 0; i < list.length; i++) {
                // A -1 entry in the list marks a slot without an image and stays -1 in spriteIds.
                if (list[i] != -1)
                    spriteIds[i+44] = allocateImage(list[i], -1, 1, false);
                else
                    spriteIds[i+44] = -1;
            }
        }
    }

    /**
     * Starts the given sound, stopping the one played before.
     * @param index The index of the sound to play.
     */
    private void playMusic(int index) {
        // -1 means no sound for this request and leaves the current one running.
        if (index == -1)
            return;
        // Restarts the same sound only when bit 0x10 of pauseFlags is set; otherwise a
        // repeated request leaves it playing.
        if (currentMusic != index || (pauseFlags & 0x10) != 0) {
            stopSound( currentMusic );
            playSound( index, 0, 0);
            currentMusic = index;
        }
    }

    /**
     * Stops the sound currently playing.
     */
    private void stopMusic() {
        // currentMusic -1 marks that no sound is playing, so there is nothing to stop.
        if( currentMusic == -1 ) return;
        stopSound( currentMusic );
        currentMusic = -1;
    }

    /**
     * Advances the timed parts of the current state.
     * @param t The elapsed time to process.
     */
    private synchronized void tick(long t) {
        // The screen in state 2 shows each step for 2000 time units; elapsedTime accumulates t and
        // is cleared only when the next step starts.
        if( flags == 2 && ( elapsedTime = (int) ( elapsedTime + t ) ) >= 2000 ) {
            // Two steps are shown; after the second the screen resets to 0 when no language has
            // been chosen yet, else to 1.
            if( ++splashStep < 2) {
                setFlags( 268435458 );
                elapsedTime = 0;
            }
            else if( languageIndex == -1)
                resetScreen( 0, 256);
            else
                resetScreen( 1, 256);
        }
        if( flags == 12 ) {
            // While tunes are enabled and either of the two top input bits is set, the animation
            // is frozen and keeps its values.
            boolean hide = ( highlightActive && ( tutorialFlags & 0x30000000 ) != 0 );
            if( !hide ) {
                if( gameState == 2 ) {
                    // Advances 32 units per 200 time units of t, so t = 100 adds 16; the +1 keeps
                    // a rounding term in the integer division.
                    int totalTime = meterPosition + ( 32 * (int) t + 1 ) / 200;
                    // Clamps one past meterStart + 32 so the drop stops at a fixed end point however
                    // large t is.
                    if( totalTime > meterStart + 32 ) totalTime = meterStart + 33;
                    meterPosition = totalTime;
                    shotPower = totalTime;
                } else if( gameState == 3 ) {
                    int initial = ( meterRange << 8 ) / 180;

                    // Past meterStart the speed is half the current value less 96, otherwise a slow
                    // rise of value/32 plus 32; the speed is then scaled by t/200 like phase 2.
                    int delta = shotPower > meterStart ? ( shotPower >> 1 ) - 96 : ( shotPower >> 5 ) + 32 ;
                    int easeTime = meterPosition + ( delta * (int) t + 1 ) / 200;
                    // Caps the eased value at twice (meterStart + 32) plus meterRange scaled by 256/180;
                    // for example meterStart 0 and meterRange 90 give a cap of 64 + 128 = 192.
                    if( easeTime > (( meterStart + 32 ) << 1 ) + initial  ) easeTime = (( meterStart + 32 ) << 1 ) + initial ;
                    meterPosition = easeTime;
                }
            }
        }
    }

	/**
	 * One game step, called once per frame; the time counters advance by a fixed 100 ms per call
	 * regardless of real elapsed time. Synchronized so input flags and state read here are not
	 * changed mid-step by other callbacks on this object.
	 */
	private synchronized void tick() {
		// Bit 28 of gameState marks the paused state; while set only pausedTicks cycles through
		// 0..19 and no other state advances.
		if ((flags & 0x10000000) != 0) {
			pausedTicks = (pausedTicks + 1) % 20;
			return;
		}
		// Overlay bit 0x10 shows a blocking message; nothing else runs until any key is pressed,
		// after which the remembered music is restarted.
		if ((pauseFlags & 0x10) != 0) {
			if (dialogSpeakers == null) {
				// Text is wrapped lazily on the first tick the overlay is seen and dropped when
				// the overlay is dismissed, so the next overlay rewraps it.
				dialogSpeakers = wrapText(decodeText(35), fontId, 176);
			}
			if (keysPressed != 0) {
				dialogSpeakers = null;
				if (currentMusic != -1) {
					playMusic(currentMusic);
				}
				pauseFlags &= ~0x10;
			}
			return;
		}
		// These counters advance only when neither paused nor showing the overlay, so pause time
		// is not counted toward timeouts.
		animTicks += 100;
		stateTime += 100;
		stateTicks++;
		switch (flags) {
			case 0:
				// State 0 moves straight to state 1 with the pause bit (0x10000000) set.
				setFlags(268435457);
				return;
			case 3:
				return;
			case 4:
				// The splash stays for 20 ticks (2000 ms at 100 ms per tick) before its sound is
				// stopped and the menu opens.
				if (stateTime >= 2000) {
					stopSound(splashSound);
					resetScreen(6, 256);
					return;
				}
				break;
			case 5:
				{
					// Menu 12 runs an intro animation in the low byte of dialogColor, advancing by 2
					// per tick; past 64 it resets to 1, which stops the animation, and input is
					// ignored until then.
					if (menuId == 12 && (dialogColor & 0xff) > 1) {
						if (((dialogColor += 2) & 0xff) > 64) {
							dialogColor = dialogColor & ~0xff | 1;
							hintLines = null;
						}
						break;
					}
					// Key bit 0x100000 activates the flagged item; with no flagged item command
					// 131072 is sent instead.
					if ((keysPressed & 0x100000) != 0) {
						int index;
						if ((index = findFlagged(true)) != -1) {
							handleCommand(menuItems[index + 3]);
						} else {
							handleCommand(131072);
						}
					} else if ((keysPressed & 0x1000000) != 0) {
						int index;
						if ((index = findFlagged(true)) != -1) {
							handleCommand(menuItems[index + 3]);
						}
					} else if ((keysPressed & 0x2000000) != 0) {
						int index;
						if ((index = findFlagged(false)) != -1) {
							handleCommand(menuItems[index + 3]);
						}
					} else if ((keysPressed & 0x40000) != 0) {
						if (menuId == 21) {
							rotateLetter(0, 1);
						} else if (menuId != 10 && menuId != 11 && menuId != 15) {
							moveSelection(-1, 256, true);
						} else if (--listIndex < 0) {
							listIndex = 0;
						}
						// Resetting both timers restarts the 500 ms delay before held-key
						// auto-repeat begins.
						stateTime = 0;
						animTicks = 0;
					} else if ((keysPressed & 0x80000) != 0) {
						if (menuId == 21) {
							rotateLetter(0, -1);
						} else if (menuId == 10) {
							// Each list has its own last index: cellFlags length minus one for
							// menu 10, 32 for menu 11 (33 entries, matching statistics) and 11 for
							// menu 15.
							if (cellFlags != null && ++listIndex >= cellFlags.length) {
								listIndex = (byte) (cellFlags.length - 1);
							}
						} else if (menuId == 11) {
							if (++listIndex >= 33) {
								listIndex = 32;
							}
						} else if (menuId == 15) {
							if (++listIndex >= 12) {
								listIndex = 11;
							}
						} else {
							moveSelection(1, 256, true);
						}
						stateTime = 0;
						animTicks = 0;
					} else if ((keysPressed & 0x10000) != 0) {
						dialogState = -1;
						if (menuId == 21) {
							rotateLetter(-1, 0);
						} else if (menuId == 27) {
							// In menu 27, left and right change bonusValue only while the cursor
							// is on row 2, and deltaY only on row 3.
							bonusValue -= frameTick == 2 ? 1 : 0;
							deltaY -= frameTick == 3 ? 1 : 0;
						} else if (menuId == 3) {
							handleCommand(1769472);
						} else if (menuId == 5) {
							handleCommand(2752512);
						} else {
							int offset;
							if ((offset = findScriptOffset(false)) != -1) {
								int command = menuItems[offset + 2];
								// A command from a script offset is run unless its class byte is
								// 0x02 (131072); that class runs only in menu 22 or when the item
								// under the cursor has class 0x05 (327680).
								if (menuId == 22 || (command & 0xff0000) != 131072
										|| (menuItems[itemOffset(frameTick) + 3] & 0xff0000) == 327680) {
									handleCommand(command);
								}
							}
						}
					} else if ((keysPressed & 0x20000) != 0) {
						dialogState = 1;
						if (menuId == 21) {
							rotateLetter(1, 0);
						} else if (menuId == 27) {
							bonusValue += frameTick == 2 ? 1 : 0;
							deltaY += frameTick == 3 ? 1 : 0;
						} else if (menuId == 3) {
							handleCommand(1703936);
						} else if (menuId == 5) {
							handleCommand(2686976);
						} else {
							int offset;
							if ((offset = findScriptOffset(true)) != -1) {
								int command = menuItems[offset + 2];
								if (menuId == 22 || (command & 0xff0000) != 131072
										|| (menuItems[itemOffset(frameTick) + 3] & 0xff0000) == 327680) {
									handleCommand(command);
								}
							}
						}
					}
					// A command that started a job ends the tick here: the job's thread is already
					// rebuilding levelScripts for the next screen.
					if ((flags & 0x10000000) != 0) {
						break;
					}
					if (menuId == 21) {
						// In menu 21 a held up or down key repeats the letter change every tick
						// once 500 ms have passed; the check on keysPressed skips the tick on
						// which the key press itself already rotated.
						if (stateTime > 500) {
							if ((keysHeld & 0x40000) != 0 && (keysPressed & 0x40000) == 0) {
								rotateLetter(0, 1);
								break;
							}
							if ((keysHeld & 0x80000) != 0 && (keysPressed & 0x80000) == 0) {
								rotateLetter(0, -1);
								break;
							}
							stateTime = 0;
							break;
						}
					} else if (menuId != 10 && menuId != 11 && menuId != 15) {
						if (menuId != 14 && menuId != 3 && menuId != 5 && menuId != 26 && menuId != 23 && menuId != -1
								&& menuId != 17 && menuId != 16) {
							// Both sides of this test are the same, and this branch is reached
							// only when menuId is not -1, so the else branch below never runs.
							if (menuId != -1 && menuId != -1) {
								if (menuId == 13) {
									int count = 0;
									// The number of non-zero entries in records sets the upper
									// limit for listIndex; this assumes non-empty records come
									// first in the array.
									if (winDates != null) {
										for (int r = 0; r < winDates.length; r++) {
											if (winDates[r] != 0) {
												count++;
											}
										}
									}
									if (count > 0) {
										if ((keysPressed & 0x80000) != 0) {
											if (++listIndex >= count) {
												listIndex = (byte) (count - 1);
											}
										} else if ((keysPressed & 0x40000) != 0 && --listIndex < 0) {
											listIndex = 0;
										}
										if ((keysPressed & 0xc0000) != 0) {
											// packed record: value in the high 16 bits, kind and extra in the low bytes
											int value = winDates[listIndex] >> 16 & 0xffff;
											int kind = winDates[listIndex] >> 8 & 0xff;
											int extra = winDates[listIndex] & 0xff;
											// A record with value 0 is replaced by the default
											// record, so an empty slot still shows something.
											if (value == 0) {
												value = dateYear;
												kind = dateMonth;
												extra = dateDay;
											}
											// Record kinds map onto string ids starting at 54.
											dateText = readString(kind + 54);
											buildCalendar(extra, kind, value);
										}
									}
								}
							} else if (levelScripts != null) {
								listIndex = 0;
								applyTurn(levelScripts[0].length - 2, 100L);
								break;
							}
						} else if (levelScripts != null) {
							// listIndex is shared between menus, so it may exceed this menu's page
							// count and is reset to 0 before indexing.
							if (listIndex >= levelScripts.length) {
								listIndex = 0;
							}
							int lineCount = 0;
							applyTurn(levelScripts[listIndex].length - 2, 100L);
							break;
						}
					} else if (stateTime > 500) {
						// After 500 ms a held up or down key moves the list by one each tick until
						// released.
						if ((keysHeld & 0x40000) != 0) {
							if (--listIndex < 0) {
								listIndex = 0;
							}
							animTicks = 0;
							break;
						}
						if ((keysHeld & 0x80000) != 0) {
							if (menuId == 10) {
								if (cellFlags != null && ++listIndex >= cellFlags.length) {
									listIndex = (byte) (cellFlags.length - 1);
								}
							} else if (++listIndex >= 33) {
								listIndex = 32;
							}
							animTicks = 0;
							break;
						}
						stateTime = 0;
						break;
					}
					return;
				}
			case 7:
				setLabelsFromIds(15, 15);
				setFlags(12);
				return;
			case 9:
				// States 9 and 11 both lead to state 9 with the pause bit set; state 10 leads to
				// 10.
				setFlags(268435465);
				return;
			case 10:
				setFlags(268435466);
				return;
			case 11:
				setFlags(268435465);
				break;
			case 12:
				{
					long frameMs = 100L;
					// In tutorial mode with flag bits 0x100 or 0x200 set, the meter is swung
					// automatically instead of by key.
					int autoSwing = highlightActive && (tutorialFlags & 0x300) != 0 ? 1 : 0;
					phaseUpdate: {
						if (gameState == 2) {
							if (autoSwing != 0) {
								if (meterPosition >= meterStart && (tutorialFlags & 0x100) != 0) {
									shotPower = meterPosition;
									// The meter is mirrored around its peak meterStart + 32; e.g.
									// with meterStart 100, a power of 140 places the return at
									// 2*132 - 140 = 124.
									meterPosition = (meterStart + 32 << 1) - meterPosition;
									advanceDialog(1);
								}
							} else if ((keysPressed & 0x100000) != 0 || meterPosition > meterStart + 32) {
								processState(3);
								shotPower = meterPosition;
								// Club 16 skips the mirrored return, so its accuracy phase starts
								// from the current meter position.
								if (chosenAction != 16) {
									meterPosition = (meterStart + 32 << 1) - meterPosition;
								}
								break phaseUpdate;
							}
						} else if (gameState == 3 && autoSwing != 0 && meterPosition >= meterStart + 32 << 1) {
							advanceDialog(1);
							gameState = 1;
							meterPosition = (meterStart + 32 << 1) - 2;
						}
						if (highlightActive && gameState == 1) {
							if ((tutorialFlags & 0x40) != 0) {
								// The pointer halves its distance to the target each tick and
								// snaps to it within 5 pixels, which then advances the tutorial
								// step.
								dialX = dialX + 120 >> 1;
								dialY = dialY + 67 >> 1;
								if (absInt(dialX - 120) < 5 && absInt(dialY - 67) < 5) {
									dialX = 120;
									dialY = 67;
									advanceDialog(1);
								}
								break phaseUpdate;
							}
							if ((tutorialFlags & 0x800) != 0) {
								dialX = dialX + 88 >> 1;
								dialY = dialY + 140 >> 1;
								if (absInt(dialX - 88) < 5 && absInt(dialY - 140) < 5) {
									initLayout();
									advanceDialog(1);
								}
								break phaseUpdate;
							}
						}
						if ((tutorialFlags & 2) != 0) {
							// Tutorial fades count fadeStep up by 2 toward 0 (fade in) or toward
							// 16 (fade out) before moving to the next step.
							if ((fadeStep += 2) == 0) {
								advanceDialog(1);
							}
						} else if ((tutorialFlags & 4) != 0) {
							if ((fadeStep += 2) == 16) {
								if ((tutorialFlags & 0x100000) != 0) {
									resetDialog();
								} else {
									dialogTextId = -1;
									helpText = null;
									choiceKind = (byte) nextRandom(5);
									advanceDialog(1);
								}
							}
						} else if ((tutorialFlags & 0x40000000) != 0) {
							advanceDialog(-4);
						} else if ((tutorialFlags & 0x80000) != 0) {
							if ((tutorialFlags & 0x100000) != 0 && (keysPressed & 1) != 0) {
								tutorialFlags |= 4;
							} else if ((keysPressed & 0x100000) != 0) {
								advanceDialog(1);
							}
						} else if ((tutorialFlags & 0x80) != 0) {
							if ((keysPressed & 0x100000) != 0) {
								processState(2);
								advanceDialog(1);
							}
						} else if ((tutorialFlags & 0x10000000) != 0) {
							if ((keysPressed & 0x100000) != 0) {
								processState(3);
								advanceDialog(1);
							}
						} else if ((tutorialFlags & 0x20000000) != 0 && (keysPressed & 0x100000) != 0) {
							advanceDialog(1);
						}
						// Phases 7, 24 and 30 wait for a fade to reach 16, phases 8 and 10 follow;
						// fadeStep changes only while it is non-zero, so a key press sets it to 2
						// to start the fade.
						if (gameState != 10 && gameState != 8) {
							if (gameState == 7 || gameState == 24 || gameState == 30) {
								if (fadeStep < 0) {
									fadeStep += 2;
								} else if (fadeStep > 0) {
									fadeStep += 2;
								}
								if (fadeStep == 16) {
									helpText = null;
									if (gameState == 7) {
										if (nextChallenge == -1) {
											processState(5);
										} else {
											processState(7);
										}
									} else if (gameState == 30) {
										processState(0);
									} else {
										setLabelsFromIds(-1, 9);
										animTicks = 0;
										gameState = 6;
										releaseSounds();
										currentMusic = -1;
										lastSound = -1;
										rollSound = -1;
										playSound(boxPos > 0 ? 243 : 242, 0, 1);
									}
								} else if ((keysPressed & 0x100000) != 0 && fadeStep < 2) {
									fadeStep = 2;
								}
							}
						} else {
							if (fadeStep < 0) {
								fadeStep += 2;
							} else if (fadeStep > 0) {
								fadeStep += 2;
							}
							if (gameState == 10) {
								if (fadeStep == 16) {
									helpText = null;
									if (cameraMode != -2) {
										finishView();
									}
									cameraMode = 0;
									renderView();
									chooseClub();
									postEvent(10);
								} else if (fadeStep == 0 && (keysPressed & 0x100020) != 0) {
									fadeStep = 2;
								}
							} else if (gameState == 8) {
								// Phase 8 holds the ball at the last shot position while its
								// prompt is shown; bit 0x2000000 chooses the last safe position
								// instead.
								ballX = targetX;
								ballY = targetY;
								if (fadeStep == 16) {
									helpText = null;
									if (retryFromSafe) {
										ballX = safeX;
										ballY = safeY;
									} else {
										ballX = targetX;
										ballY = targetY;
									}
									targetX = ballX;
									targetY = ballY;
									distanceLevel = (byte) restHeading;
									// The new aim and camera follow the direction from the ball's
									// rest point returned by aimAngle.
									aimDirection = viewDirection = aimAngle(ballX, ballY);
									camAngle = viewDirection;
									cameraX = ballX;
									cameraY = ballY;
									if (cameraMode != -2) {
										finishView();
									}
									cameraMode = 0;
									renderView();
									chooseClub();
									postEvent(10);
								} else if ((keysPressed & 0x3100000) != 0) {
									fadeStep = 2;
									if ((keysPressed & 0x2000000) != 0) {
										retryFromSafe = true;
									} else {
										retryFromSafe = false;
									}
								}
							}
						}
						if (helpText != null) {
							applyTurn(helpText.length, frameMs);
						} else {
							switch (gameState) {
								case 0:
									if ((keysPressed & 0x100000) != 0) {
										processState(1);
										break;
									}
									// Aim is limited to within 368 units of the hole direction;
									// outside that range the camera snaps back to the aim
									// direction.
									if (aimDirection >= cameraAngle - 368 && aimDirection <= cameraAngle + 368 || cameraMode != -2) {
										if ((keysHeld & 0x10000) != 0) {
											aimDirection -= 16;
										} else if ((keysHeld & 0x20000) != 0) {
											aimDirection += 16;
										}
										// On surface 8 club and shot type are fixed.
										if (landingSurface != 8) {
											int step;
											if ((step = ((keysPressed & 0x80000) != 0 ? 1 : 0) - ((keysPressed & 0x40000) != 0 ? 1 : 0))
													!= 0) {
												// clubs 1, 3 and 5 are skipped
												while ((chosenAction = (byte) ((chosenAction + 17 + step) % 17)) == 1 || chosenAction == 3
														|| chosenAction == 5) {}
											}
											// Club 16 has no shot types; other clubs cycle
											// shotType 0..4.
											if (chosenAction != 16 && (keysPressed & 0x800) != 0 && ++shotType >= 5) {
												shotType = 0;
											}
										}
										// The wind direction drifts by -1, 0 or +1 each tick,
										// because nextRandom(384) >> 7 gives 0..2.
										wind[1] += (nextRandom(384) >> 7) - 1;
										break;
									}
									cameraMode = 0;
									camAngle = viewDirection = aimDirection;
									postEvent(10);
									break;
								case 1:
									if ((keysPressed & 0x100000) != 0 && dialX == 88 && dialY == 140) {
										processState(2);
										break;
									}
									// Any key apart from bits 0x1000000 and 0x2000000 leaves the
									// pointer phase back to aiming.
									if ((keysPressed & 0xfcffffff) != 0) {
										processState(0);
									}
									break;
								case 3:
									{
										int released = 0;
										// The accuracy window is meterRange * 256 / 180; e.g. a
										// range of 90 gives ±128 around the mirrored peak.
										int tolerance = (meterRange << 8) / 180;
										if (meterPosition > (meterStart + 32 << 1) - tolerance
												&& ((keysPressed & 0x100000) != 0 || meterPosition >= (meterStart + 32 << 1) + tolerance)) {
											// Spin is the meter offset from the peak scaled so
											// that the window edge maps to spinScale; e.g. an
											// offset of 64 with tolerance 128 and spinScale 10
											// gives spin 5.
											spin = ((spin = meterPosition - (meterStart + 32 << 1)) << 8) * spinScale / tolerance >> 8;
											meterPosition = shotPower;
											if (chosenAction != 16) {
												if (shotType == 1) {
													// Shot types 1, 2 and 4 cut the power to 200/256,
													// 170/256 and 1/2; type 3 keeps full power but is
													// still counted.
													meterPosition = shotPower * 200 >> 8;
													scoreCounters[24]++;
												} else if (shotType == 2) {
													meterPosition = shotPower * 170 >> 8;
													scoreCounters[25]++;
												} else if (shotType == 4) {
													meterPosition = shotPower >> 1;
													scoreCounters[23]++;
												} else if (shotType == 3) {
													scoreCounters[26]++;
												}
											}
											if (spin > 0) {
												scoreCounters[22]++;
											} else if (spin < 0) {
												scoreCounters[21]++;
											} else {
												scoreCounters[20]++;
											}
											processState(4);
										}
										break;
									}
								case 4:
									if (animFrame < 18) {
										animFrame = stateTicks % 19;
									}
									// The ball starts moving after 5 ticks, or after 7 ticks for
									// shot type 4.
									if (stateTicks > (shotType == 4 ? 4 : 6)) {
										int launchVelocityZ = velocityZ;
										int moving = 1;
										// Most shots integrate two physics substeps per tick; club
										// 16 and shot type 4 only one, which halves their speed on
										// screen.
										int steps = activeClub != 16 && shotType != 4 ? 2 : 1;
										while (steps-- != 0 && moving != 0) {
											ballX += velocityX >> 8;
											ballY += velocityY >> 8;
											// Velocities and ballHeight are 8.8 fixed point, and
											// ballHeight is twice the terrain height scale, hence
											// the >> 1 and << 1 when compared with heightAt.
											velocityZ -= 256 * gravity >> 8;
											ballHeight += velocityZ >> 8;
											// terrainAt returns -2 off the course; that stops the
											// ball right away.
											if ((currentSurface = terrainAt(ballX, ballY)) != -2) {
												int ground = heightAt(ballX, ballY);
												int dx = holeX - ballX >> 4;
												int dy = holeY - ballY >> 4;
												// The distance to the hole is squared in units of
												// 16: under 6 counts as on the cup, under 5 in the
												// air pulls the ball in.
												int holeDistance = dx * dx + dy * dy;
												if (ballHeight >> 1 <= ground) {
													int oldVelocityX = velocityX;
													int oldVelocityY = velocityY;
													ballHeight = ground << 1;
													if (!hasTouchedDown) {
														hasTouchedDown = true;
														if (velocityZ >> 8 < -5 && currentSurface == 4) {
															scoreCounters[31]++;
														}
													}
													// Each touchdown while spinBounces is non-zero
													// removes a decreasing share of the spin vector and
													// halves the vertical speed.
													if (spinBounces != 0) {
														moving = 1;
														velocityX -= spinX * (4 - spinBounces) / 4;
														velocityY -= spinY * (4 - spinBounces) / 4;
														velocityZ >>= 1;
														spinBounces--;
													}
													if (holeDistance < 6) {
														// A ball slower than 128 units per tick on the cup
														// drops in; a faster one is pulled back toward the
														// centre and bounced upward.
														if ((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8) < 16384) {
															moving = 0;
															ballX = holeX;
															ballY = holeY;
															short holeStrokes;
															if ((holeStrokes = strokes[holeIndex]) != 0 && holeStrokes != holePars[holeIndex] - 4
																	&& holeStrokes != holePars[holeIndex] - 3 && holeStrokes != holePars[holeIndex] - 2) {
																int bogey = holePars[holeIndex] - 1;
															}
															rollSound = -1;
														} else {
															velocityX = (velocityX >> 1) + (holeX - ballX << 7);
															velocityY = (velocityY >> 1) + (holeY - ballY << 7);
															velocityZ += (velocityX + velocityY & 1) + 1 << 8;
														}
													} else if (currentSurface == 3) {
														moving = 0;
														rollSound = -1;
													} else {
														// Surface parameters are 5 bytes per surface: byte 0
														// is rolling friction out of 256, byte 3 divides the
														// bounce.
														int friction = sectorParams[currentSurface * 5] & 0xff;
														if (weatherCounter > 0 && friction > 16) {
															friction -= 16;
														}
														velocityX = velocityX * friction >> 8;
														velocityY = velocityY * friction >> 8;
														int rise;
														velocityZ = (rise = heightAt(ballX + (velocityX >> 8), ballY + (velocityY >> 8)) - heightAt(ballX, ballY))
																+ (rise - (velocityZ >> 8)) / sectorParams[currentSurface * 5 + 3] << 8;
														// The slope is sampled 128 units either side; it
														// pushes twice as hard on surface 8.
														velocityX -= (heightAt(ballX + 128, ballY) - heightAt(ballX - 128, ballY)) * 3
																<< (currentSurface == 8 ? 7 : 6);
														velocityY -= (heightAt(ballX, ballY + 128) - heightAt(ballX, ballY - 128)) * 3
																<< (currentSurface == 8 ? 7 : 6);
													}
													int changeX = oldVelocityX - velocityX;
													int changeY = oldVelocityY - velocityY;
													// The ball rests once it is slow (speed below 64 in
													// 6-bit units) and barely changed speed during this
													// contact.
													if ((velocityX >> 6) * (velocityX >> 6) + (velocityY >> 6) * (velocityY >> 6) < 4096
															&& (changeX >> 6) * (changeX >> 6) + (changeY >> 6) * (changeY >> 6) < 16) {
														moving = 0;
													}
												} else {
													velocityX = velocityX * 250 >> 8;
													velocityY = velocityY * 250 >> 8;
													// Wind strength grows with height and falls as
													// extraStats[1] rises.
													int windForce = wind[0] * (((ballHeight >> 6) + 128) * (512 - (extraStats[1] << 5)) >> 7);
													velocityX += sinDegrees(wind[1] << 2) * windForce >> 14;
													velocityY -= cosDegrees(wind[1] << 2) * windForce >> 14;
													if (spin != 0) {
														// Spin curves the flight by rotating the velocity a
														// little each substep, in proportion to missOffset.
														int curvedX = velocityX - (3 * missOffset * velocityY >> 13);
														int curvedY = velocityY + (3 * missOffset * velocityX >> 13);
														velocityX = curvedX;
														velocityY = curvedY;
													}
													int altitude = (ballHeight >> 1) - ground;
													if (holeDistance < 5 && altitude < 75) {
														velocityX -= holeX - ballX << 8;
														velocityY -= holeY - ballY << 8;
														velocityZ -= (velocityX + velocityY & 7) << 8;
													} else if (currentSurface == 5 && altitude < 128) {
														int forceHit = 0;
														if (highlightActive && (tutorialFlags & 0x4000) != 0 && shotType != 1) {
															forceHit = 1;
														}
														// Surface 5 below height 128 usually slows and
														// jitters the ball; when the velocity sum leaves 16
														// modulo 40, or in forced tutorial mode, it is
														// deflected instead and counted.
														if (forceHit == 0 && (velocityX + velocityY) % 40 != 16) {
															if (altitude > 32) {
																velocityX = (velocityX * 240 >> 8) + (velocityX % 9 - 4 << 8);
																velocityY = (velocityY * 240 >> 8) + (velocityY % 9 - 4 << 8);
																velocityZ -= (velocityX + velocityY & 1) << 8;
															}
														} else {
															int speed = isqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8))
																	>> 1;
															int angle = (velocityX + velocityY) % 360;
															velocityX = speed * cosDegrees(angle) >> 2;
															velocityY = speed * sinDegrees(angle) >> 2;
															velocityZ -= 8 + (velocityX + velocityY & 0xf) << 8;
															scoreCounters[29]++;
														}
													} else if (currentSurface == 9 && altitude < 32) {
														velocityX = (velocityX * 240 >> 8) + (velocityX % 33 - 16 << 8);
														velocityY = (velocityY * 240 >> 8) + (velocityY % 33 - 16 << 8);
														velocityZ -= (velocityX + velocityY & 3) << 8;
													}
												}
												// The last position not on surface 3 is kept as the
												// fallback for a retry.
												if (currentSurface != 3) {
													safeX = ballX;
													safeY = ballY;
												}
												continue;
											}
											rollSound = -1;
											moving = 0;
										}
										// The rest heading is derived from the launch vertical
										// speed, not the final one.
										if (moving == 0 && currentSurface != -2 && currentSurface != 3) {
											restHeading = computeSurfaceVolume(launchVelocityZ >> 8);
										}
										landingSurface = currentSurface;
										// Remaining spin bounces keep the ball moving even when it
										// seemed to stop.
										if (spinBounces != 0 && currentSurface != 3 && currentSurface != -2) {
											moving = 1;
										}
										int stopped;
										if ((stopped = moving == 0 ? 1 : 0) != 0) {
											if (ballX == holeX && ballY == holeY) {
												vibrate(200);
											}
											if (ballX == holeX && ballY == holeY) {
												processState(11);
												animFrame = 0;
												break;
											}
											animFrame = 0;
											processState(12);
										}
									}
									break;
								case 5:
									{
										// The stroke is counted first; the tutorial and forced
										// outcomes below take it back with strokes[holeIndex]--
										// when the shot is retried.
										strokes[holeIndex]++;
										scoreCounters[28]++;
										// Off the course (-2) or on surface 3 the shot goes to a
										// penalty phase, unless an outcome is forced.
										if (landingSurface == -2 && actionCode < 0 && !highlightActive) {
											processState(10);
											break;
										}
										if (landingSurface == 3 && actionCode < 0) {
											processState(8);
											break;
										}
										int shotDistance;
										if ((shotDistance = approxDistance(targetX - ballX, targetY - ballY)) > scoreCounters[12]) {
											scoreCounters[12] = shotDistance;
										}
										int nextClub = -1;
										if (highlightActive) {
											// Each tutorial step replaces the ball at fixed
											// positions: advance by 5 on success, or advance by 1
											// and restore the start of the step on failure.
											if ((tutorialFlags & 0x1000) != 0) {
												if (landingSurface == 1) {
													advanceDialog(5);
													ballX = 16406;
													ballY = 4636;
													nextClub = 8;
													landingSurface = 5;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												} else {
													advanceDialog(1);
													animFrame = 0;
													strokes[holeIndex]--;
													ballX = teeX;
													ballY = teeY;
													restHeading = 100;
												}
											} else if ((tutorialFlags & 0x4000) != 0) {
												if (landingSurface == 1) {
													advanceDialog(5);
													ballX = 48187;
													ballY = 10293;
													landingSurface = 8;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												} else {
													advanceDialog(1);
													strokes[holeIndex]--;
													ballX = 16406;
													ballY = 4636;
													nextClub = 8;
													landingSurface = 5;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x2000) != 0) {
												if (landingSurface == 8 && shotType == 2) {
													advanceDialog(5);
													ballX = 43313;
													ballY = 13191;
													nextClub = 14;
													landingSurface = 1;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												} else {
													advanceDialog(1);
													strokes[holeIndex]--;
													ballX = 48187;
													ballY = 10293;
													landingSurface = 8;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x8000) != 0) {
												if (landingSurface == 8 && shotType == 3) {
													advanceDialog(5);
													ballX = 50428;
													ballY = 12261;
													nextClub = 11;
													landingSurface = 11;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												} else {
													advanceDialog(1);
													strokes[holeIndex]--;
													ballX = 43313;
													ballY = 13191;
													nextClub = 14;
													landingSurface = 1;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x10000) != 0) {
												if (landingSurface == 8 && shotType == 4) {
													advanceDialog(5);
													ballX = 48393;
													ballY = 14899;
													landingSurface = 8;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												} else {
													advanceDialog(1);
													strokes[holeIndex]--;
													ballX = 50428;
													ballY = 12261;
													nextClub = 11;
													landingSurface = 11;
													restHeading = computeSurfaceVolume(velocityZ >> 8);
												}
											} else if ((tutorialFlags & 0x20000) != 0) {
												if (ballX == holeX && ballY == holeY) {
													advanceDialog(5);
													break;
												}
												advanceDialog(1);
												strokes[holeIndex]--;
												ballX = 48393;
												ballY = 14899;
												landingSurface = 8;
												restHeading = computeSurfaceVolume(velocityZ >> 8);
											}
										} else if (actionCode >= 0) {
											if (actionCode == 0) {
												strokes[holeIndex]--;
												ballX = teeX;
												ballY = teeY;
												restHeading = 100;
											}
											if (actionCode == 1) {
												strokes[holeIndex]--;
												pickSpawnPoint();
											}
											if (actionCode == 2) {
												strokes[holeIndex]--;
												pickSpawnPointNear();
											}
										}
										// The par comes from the course's hole list, whose entries
										// start at index 2 and are 1-based.
										byte par = holePars[levelTable[levelIndex][holeIndex + 2] - 1];
										short holeStrokes = strokes[holeIndex];
										if (ballX == holeX && ballY == holeY) {
											scoreCounters[3]++;
											if (holeStrokes == 1) {
												scoreCounters[14]++;
											}
											int underPar;
											// Par minus strokes sorts the finish into statistics:
											// indices 4..8 for par up to four or more under, 9..11
											// for one, two and more than two over.
											if ((underPar = par - holeStrokes) >= 0) {
												switch (underPar) {
													case 0:
														scoreCounters[4]++;
														break;
													case 1:
														scoreCounters[5]++;
														break;
													case 2:
														scoreCounters[6]++;
														break;
													case 3:
														scoreCounters[7]++;
														break;
													default:
														scoreCounters[8]++;
														break;
												}
											} else {
												switch (underPar) {
													case -2:
														scoreCounters[10]++;
														break;
													case -1:
														scoreCounters[9]++;
														break;
													default:
														scoreCounters[11]++;
														break;
												}
											}
											if (chosenAction == 16 && shotDistance > scoreCounters[13]) {
												scoreCounters[13] = shotDistance;
											}
											processState(6);
											break;
										}
										// The bonus flag is set when surface 8 is reached two or
										// more strokes under par.
										if (landingSurface == 8 && holeStrokes <= par - 2) {
											flagReached = 1;
										}
										if (landingSurface == 2) {
											scoreCounters[18]++;
										}
										targetX = ballX;
										targetY = ballY;
										distanceLevel = (byte) restHeading;
										aimDirection = viewDirection = aimAngle(ballX, ballY);
										camAngle = viewDirection;
										cameraX = ballX;
										cameraY = ballY;
										if (cameraMode != -2) {
											finishView();
										}
										cameraMode = 0;
										renderView();
										chooseClub();
										// The forced tutorial club is applied after chooseClub,
										// so it overrides that choice.
										if (nextClub != -1) {
											chosenAction = (byte) nextClub;
										}
										postEvent(10);
										break;
									}
								case 6:
								case 29:
									{
										// Scroll positions are 8.8 fixed point; each tick moves
										// half a step, and they are clamped to the content size.
										int scrollStep = measureText(fontId, "00") + 4;
										if (contentWidth > viewWidth) {
											if ((keysHeld & 0x10000) != 0 && scrollX > 0) {
												scrollX -= scrollStep << 7;
											} else if ((keysHeld & 0x20000) != 0) {
												scrollX += scrollStep << 7;
											}
											if (scrollX < 0) {
												scrollX = 0;
											}
											if (scrollX > contentWidth - viewWidth << 8) {
												scrollX = contentWidth - viewWidth << 8;
											}
										}
										if (tableHeight > viewHeight) {
											if ((keysHeld & 0x40000) != 0 && scrollY > 0) {
												scrollY -= lineHeight << 7;
											} else if ((keysHeld & 0x80000) != 0) {
												scrollY += lineHeight << 7;
											}
											if (scrollY < 0) {
												scrollY = 0;
											}
											if (scrollY > tableHeight - viewHeight << 8) {
												scrollY = tableHeight - viewHeight << 8;
											}
										}
										// blinkTime cycles from -5000 to 5000 ms.
										if ((blinkTime = (int) (blinkTime + frameMs)) > 5000) {
											blinkTime = -5000;
										}
										if ((keysPressed & 0x1100400) != 0) {
											labels = null;
											postEvent(11);
										}
										break;
									}
								case 11:
									if (stateTicks > 4) {
										processState(12);
									}
									break;
								case 12:
									if (animFrame < 3) {
										animFrame = stateTicks % 4;
									}
									if (stateTicks > 20) {
										processState(highlightActive ? 5 : 7);
									}
									break;
								default:
									break;
							}
						}
					}
					// Menu keys open the pause menu except in phases 6 and 8.
					if ((keysPressed & 0x3000000) != 0 && gameState != 6 && gameState != 8) {
						resetScreen(25, 256);
					}
					// After the first time, key 0x400 opens menu 27 directly while aiming.
					if (gameState == 0 && ((actionFlags & 1) != 0 || menuKeyArmed == 1 && (keysPressed & 0x400) != 0)) {
						if (actionCode < 0) {
							resetScreen(27, 256);
						}
						actionFlags = 0;
						menuKeyArmed = 1;
						return;
					}
					break;
				}
			default:
				break;
		}
	}

  private synchronized void paintScreen(Graphics paramGraphics)
  {
    // Clips to the full 176x204 screen ('Ì' is char code 204), so clip state left by the previous
    // frame cannot hide any part of this one.
    paramGraphics.setClip(0, 0, 176, 'Ì');

    // A set 0x10000000 bit or a zero screen id means nothing is ready to show, so only the loading
    // bar is drawn and the method returns early.
    if (((flags & 0x10000000) != 0) || (flags == 0))
    {
      // Animated loading bar while no screen is shown
      Graphics g = paramGraphics;

      // Cycles 0..13 and scales by 4, so the bar head moves 0, 4, ... 52 px; for example frameSeq
      // 20 gives 20 % 14 = 6, then 6 << 2 = 24.
      int k = frameSeq++ % 14 << 2;

      g.setColor(-16777216);
      g.fillRect(66, 188, 44, 5);

      // The clip is one pixel inside the 44 px trough, so the trailing squares that start left of
      // it or run past its right edge are cut off instead of drawn over the border.
      g.setClip(67, 188, 42, 5);
      int[] arr = {
        -16777116, -13814910, -10918240, -7956035, -5059365, -2097159
      };
      // Six squares step 4 px back from the head, from the first colour to the last, giving a
      // fading tail behind it.
      for (int i = 0; i < 6; i++) {
        g.setColor(arr[i]);
        g.fillRect(k + 66 - i * 4, 189, 3, 3);
      }

      g.setColor(-16774846);
      // The clip is widened again before the outline is drawn, otherwise the border around the bar
      // would be clipped away.
      g.setClip(65, 187, 46, 7);
      g.drawRect(65, 187, 45, 6);
      return;
    }

    // The font has to be selected before the pause check, because the pause text below is measured
    // and drawn with it.
    setFontSlot(paramGraphics, fontId);
    // While pause bit 0x10 is set, a black screen with the speaker lines replaces every other
    // screen, whatever the value of flags.
    if ((pauseFlags & 0x10) != 0)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 176, 'Ì');

      int j = getFontHeight(fontId);
      for (int i = 0; (dialogSpeakers != null) && (i < dialogSpeakers.length); i++)
        drawText(paramGraphics, dialogSpeakers[i], 88, (204 - dialogSpeakers.length * j >> 1) + i * j, 3, -1);
      return;
    }

    // The screen id picks the layout; an id with no case here draws nothing beyond the font setup
    // above.
    switch (flags)
    {
    case 2:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 204);

      drawAnchoredFrame(paramGraphics, splashSprite, 0, 0, 88, 102, 3);

      break;
    case 4:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 204);

      drawAnchoredFrame(paramGraphics, splashSprite, 0, 0, 88, 102, 3);

      break;
    case 5:
        Graphics gfx = paramGraphics;
        int y = 0;
        lineHeight = getFontHeight(fontId);
        // Modes 4, 25 and 27 draw the plain rows with the highlight style.
        boolean highlight = (menuId == 4) || (menuId == 25) || (menuId == 27);
        // Modes 25, 26 and 27 draw the menu over the game scene and tiled background and start
        // rows at y = 12; every other mode uses a flat colour fill instead.
        if ((menuId == 25) || (menuId == 27) || (menuId == 26)) {
            paintScene(gfx);
            paintTiledBackground(gfx);
            y = 12;
        }
        else {
            Graphics gfxCopy = gfx;

            gfx.setColor(8169964);
            gfxCopy.fillRect(0, 0, 176, 204);
            // The title sprite is drawn only when the layout kind in menuItems[2] is not 2 and
            // sprite slot 9 is set; rows then start below it with 3 px of padding above and below.
            if ((menuItems != null)
                    && (menuItems[2] != 2) && (spriteIds[9] != 0)) {
                drawFrameAt(gfx, spriteIds[9], 0, 88, 3, 17);
                y = 0 + 3 + getItemHeight(spriteIds[9]) + 3;
            }
        }

        if (menuItems != null) {
            int hasTop = 0, hasBottom = 0;
            // menuItems holds records from index 3 on; the low byte of each header is the record
            // length, so a header whose low byte is 0 would never advance the loop. The top byte
            // is the record type.
            for (int scan = 3; scan < menuItems.length; scan += (menuItems[scan] & 0xff)) {
                // This first pass only looks for type 0x04000000 records, so that the up and down
                // arrows drawn with a later slot row already know both directions.
                if ((menuItems[scan] & 0xFF000000) != 67108864) continue;
                if (menuItems[(scan + 1)] == 1) hasTop = 1;
                else hasBottom = 1;
            }
            int rowIndex = 0;
            // Second pass: draws each record in order, moving y down by the height each record
            // reports.
            for (int off = 3; off < menuItems.length; off += (menuItems[off] & 0xff)) {
                int rowHeight = 0;
                // The frame for layout kinds 4 and 5 is drawn once, before the first record, so
                // that later rows sit on top of it.
                if (rowIndex == 0) {
                    if (menuItems[2] == 4) {
                        drawFrame(gfx, 12, 56, 152, 118, 26);
                    } else if (menuItems[2] == 5) {
                        // A kind 5 box is four text lines plus 16 px of padding and is centred
                        // vertically; for example lineHeight 12 gives boxH 64 at y = 70.
                        int boxH = lineHeight * 4 + 16;
                        drawFrame(gfx, 12, 204 - boxH >> 1, 152,
                                boxH, 26);
                    }
                }
                int slotId;
                int slotCol;
                int total;
                int spaceWidth;
                switch (menuItems[off] & 0xFF000000) {
                case 33554432:
                    // In mode 20, entry -1002 shows the background image if it is loaded, or else
                    // falls back to its text lines, which are drawn only when present.
                    if ((menuId == 20) && (menuItems[(off + 1)] == -1002)) {
                        if (background != null) {
                            gfx.drawImage(background, 176 - background.getWidth() >> 1,
                                    y, 20);
                            rowHeight = background.getHeight();
                            break;
                        }
                        if (dialogLines[menuItems[(off + 2)]] != null) {
                            rowHeight = dialogLines[menuItems[(off + 2)]].length * lineHeight + 1;
                            drawLines(gfx, dialogLines[menuItems[(off + 2)]], 88, y, 17, lineHeight);
                        }
                        break;
                    }
                    // Outside that case the dialog lines are read without a null check, so the
                    // text slot must be filled. The +1 leaves a 1 px gap after the block.
                    rowHeight = dialogLines[menuItems[(off + 2)]].length * lineHeight + 1;
                    if (menuItems[2] == 5) {
                        int boxH = lineHeight * 4 + 16;

                        // Inside a kind 5 box the text is centred in the box and the running y is
                        // replaced, not added to.
                        y = (204 - boxH >> 1) + (boxH - rowHeight >> 1);
                    }

                    drawLines(gfx, dialogLines[menuItems[(off + 2)]], 88, y, 17, lineHeight);

                    break;
                case 83886080:
                    // Bits 0x1000, 0x2000, 0x20000, 0x80000, 0x100000, 0x4000 and 0x808000/0x10000
                    // are tested in this order, so when several are set the first one wins.
                    if ((menuItems[off] & 0x1000) != 0) {
                        y += 47;

                        drawText(gfx, dialogLines[menuItems[(off + 2)]][0], 16, y, 20, -1);

                        int y2 = y + 16;
                        int h2 = (lineHeight << 2) + 16;
                        drawItemList(gfx, 16, y2, 144, h2, -1, true);

                        y = y2 + h2 + (8 + lineHeight);
                    } else if ((menuItems[off] & 0x2000) != 0) {
                        y += 47;

                        drawText(gfx, levelScripts[listIndex][1], 16, y, 20, -1);

                        int y2 = y + 16;
                        int h2 = (lineHeight << 2) + 16;
                        drawItemList(gfx, 16, y2, 144, h2, -1, false);

                        y = y2 + h2 + (8 + lineHeight);
                    } else if ((menuItems[off] & 0x20000) != 0) {
                        y += 51;

                        int h2 = lineHeight * 5 + 16;
                        drawItemList(gfx, 16, y, 144, h2, -1, true);
                        } else {
                        if ((menuItems[off] & 0x80000) != 0)
                        {
                            int h2 = 2 * lineHeight + 16;
                            // Anchored near the bottom: the list is 2 lines plus 16 px tall and
                            // ends 5 px above y = 178, whatever the current y is.
                            drawItemList(gfx, 16, 178 - (h2 + 5), 144, h2, -1, true);

                            y += h2; } else {
                            if ((menuItems[off] & 0x100000) != 0)
                            {
                                y += 63;

                                int h2 = (lineHeight << 2) + 16;
                                drawItemList(gfx, 16, y, 144, h2, -1, true);

                                y = y + h2 + (8 + lineHeight);
                            } else if ((menuItems[off] & 0x4000) != 0) {
                                int rowH = lineHeight << 2;
                                int col = 0;

                                drawText(gfx, readString(43), 16, 33, 20, -1);
                                int off2 = charWidth(fontId, '0');

                                gfx.setColor(-15309823);
                                // Marks the selected calendar cell: the column comes from
                                // colWidth, the row from questReward, and the row width is centred
                                // inside the 144 px box.
                                gfx.fillRect(16 + colWidth * (off2 << 2) - 1 + (144 - off2 * (calendarRows[0].length() - 1) >> 1), y + questReward * lineHeight + 8 + (lineHeight << 1) + 1 - 10, 13, 10);

                                drawCalendar(gfx, 16, y, 144);
                                y += rowH; } else {
                                if ((menuItems[off] & 0x808000) != 0) {
                                    // Bit 0x800000 selects the first column of levelTable2; 0x8000
                                    // without it selects the second. While a key is held, level
                                    // row 12 is used.
                                    int side = (menuItems[off] & 0x800000) != 0 ? 1 : 0;
                                    byte levelNo = currentKey != -1 ? 12 : levelIndex;
                                    int boxY = y;
                                    int extra = 0;
                                    int offsetX = 0;
                                    int maxLevel = levelTable2[levelNo][(side != 0 ? 0 : 1)];
                                    String[] lines = dialogLines[menuItems[(off + 2)]];

                                    // Slide-in / slide-out animation of the hint box
                                    if (dialogColor != 0) {
                                        // Bits 16..23 of dialogColor hold the rule and the low
                                        // byte holds the animation phase. Rules 1..4 apply to one
                                        // side and rules 5..8 to the other.
                                        int rule = dialogColor >> 16 & 0xFF;

                                        if ((((side != 0) && (rule >= 1) && (rule <= 4)) || ((side == 0) && (rule >= 5) && (rule <= 8)))
                                                && ((dialogColor & 0xFF) > 1)) {
                                            // Phase 2..15 keeps the box still with hint text and
                                            // one star fewer. Phase 16..31 slides it right by
                                            // (phase - 16) * 11 px. Phase 32..47 slides it back
                                            // from the right and shows the normal text. Past 48,
                                            // the star drops only while bit 1 is clear, which
                                            // makes it blink.
                                            if (((dialogColor & 0xFF) & 0xFFFFFFFF) < 16) {
                                                maxLevel -= 1;
                                                lines = hintLines;
                                            } else if (((dialogColor & 0xFF) & 0xFFFFFFFF) < 32) {
                                                // 176 >> 4 means each phase step moves the box 11
                                                // px; for example phase 24 gives 8 * 176 >> 4 = 88.
                                                offsetX = (((dialogColor & 0xFF) & 0xFFFFFFFF) - 16) * 176 >> 4;
                                                maxLevel -= 1;
                                                lines = hintLines;
                                            } else if (((dialogColor & 0xFF) & 0xFFFFFFFF) < 48) {
                                                offsetX = (48 - ((dialogColor & 0xFF) & 0xFFFFFFFF)) * 176 >> 4;
                                                maxLevel -= 1;
                                            } else if ((((dialogColor & 0xFF) & 0xFFFFFFFF) > 48) &&
                                                    (((dialogColor >> 1 & 0x1) & 0xFFFFFFFF) == 0)) {
                                                maxLevel -= 1;
                                            }
                                        }
                                    }
                                    drawFrame(gfx, offsetX + 16, boxY, 144, 62, 27);

                                    int length = lines.length;
                                    // Text and the star row, (length + 1) lines in all, are
                                    // centred in the 62 px box.
                                    int textTop = boxY + (62 - (length + 1) * lineHeight >> 1);
                                    drawLines(gfx, lines, offsetX + 16 + 4, textTop, 20, lineHeight);

                                    int starsY = textTop + length * lineHeight;
                                    int starX = offsetX + 16 + 4;
                                    for (int star = 0; star < 5; star++) {
                                        // Stars up to and including maxLevel use sprite 72 and the
                                        // rest use 71, so maxLevel -1 draws all five empty.
                                        drawFrameAt(gfx, spriteIds[(star <= maxLevel ? 72 : 71)], 0, starX + star * 14, starsY, 20);
                                    }

                                    rowHeight = 64;
                                }
                                else if ((menuItems[off] & 0x10000) != 0) {
                                    gfx.setColor(0);
                                    gfx.fillRect(14, y, 148, 47);
                                    gfx.fillRect(14, y + 47 + 8, 148, 47);

                                    int cellX = 14;
                                    y += 47;

                                    // The grid holds at most 12 cells, in two rows of six; after
                                    // cell 5 it wraps to the second row 55 px lower, which is the
                                    // 47 px row plus the 8 px gap.
                                    for (int cell = 0; cell < (currentKey == -1 ? levelIndex : 12); cell++) {
                                        drawFrameAt(gfx, spriteIds[44], 0, cellX, y, 36);

                                        int itemWidth = getItemWidth(spriteIds[44]);
                                        // The spacing spreads six items evenly over 148 px.
                                        cellX += itemWidth + (148 - itemWidth * 6) / 5;

                                        if (cell == 5) {
                                            cellX = 14;

                                            y += 55;
                                        }
                                    }
                                }
                            }
                        } }
                    break;
                case 16777216:
                    // The low byte of word 3 is the slot id and the next byte is the column; slot
                    // id 255 means no slot row is drawn.
                    slotId = menuItems[(off + 3)] & 0xFF;
                    slotCol = menuItems[(off + 3)] >> 8 & 0xFF;

                    if (slotId != 255) {
                        y = 12;

                        rowHeight = drawSlotRow(gfx, null, slotCol, 12, y, slotId, 5);

                        if (hasTop != 0) {
                            // absInt(stateTicks % 6 - 3) swings 3, 2, 1, 0, 1, 2, so the arrows
                            // bob by up to 3 px.
                            drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 0 + (175 - absInt(stateTicks % 6 - 3)), 19, 10);
                        }

                        if (hasBottom != 0) {
                            drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 0 + (163 + absInt(stateTicks % 6 - 3)), 19, 10);
                        }

                    }

                    if (menuItems[2] == 2)
                    {
                        drawFrame(gfx, 8, 29, 160, 149, 26);
                        y = 33;
                        if ((menuId == 14) && ((dialogIndex == 1310720) || (dialogIndex == 2097152))) {
                            drawText(gfx, readString(247 + levelIndex), 16, y, 20, -1);
                        } else if (menuId != 13) {
                            drawText(gfx, dialogLines[menuItems[(off + 2)]][0], 16, y, 20, -1);
                        }
                        rowHeight = lineHeight + 1;
                    }

                    break;
                case 50331648:
                    int flagMask = menuItems[off] & 0xFFFF00;
                    int textY = y + 7;

                    // The low 16 bits of word 3 pick a bit of dirtyFlags; this works only for
                    // indices 0..31, since int shifts wrap at 32.
                    int flag = (dirtyFlags & 1 << (menuItems[(off + 3)] & 0xFFFF)) != 0 ? 1 : 0;
                    String stateText = flag == 1 ? readString(12) : readString(13);
                    String itemName = dialogLines[menuItems[(off + 2)]][0];
                    int sub;
                    // Mask 0xB000 marks an on/off toggle; the slot value is inverted, so the set
                    // state uses variant 0.
                    if ((flagMask & 0xB000) != 0) {
                        int v = 1 - flag;
                        drawSlotRow(gfx, stateText, -1, 89, y, v, 2);

                        rowHeight = 19;

                        drawBanner(gfx, 12, y, 75, rowIndex == frameTick, false);

                        drawText(gfx, itemName, 49, textY, 3, -1);

                        if (rowIndex == frameTick) {
                            drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 81 - absInt(stateTicks % 6 - 3), y + 7, 10);
                            drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 18 + absInt(stateTicks % 6 - 3), y + 7, 6);
                        }

                    }
                    else
                    {
                        int index;
                        if ((flagMask & 0x200) != 0) {
                            sub = cursorState >> 8 & 0x1;
                            drawSlotRow(gfx, readString(sub + 47), -1, 89, y, sub, 2);

                            rowHeight = 19;

                            drawBanner(gfx, 12, y, 79, rowIndex == frameTick, false);

                            drawText(gfx, itemName, 51, textY, 3, -1);

                            if (rowIndex == frameTick) {
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 85 - absInt(stateTicks % 6 - 3), y + 7, 10);
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 18 + absInt(stateTicks % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x400) != 0) {
                            index = cursorState & 0xFF;
                            // The value is shown 1-based, while the slot variant cycles through
                            // three.
                            drawSlotRow(gfx, String.valueOf(index + 1), -1, 89, y, index % 3, 3);

                            rowHeight = 19;

                            drawBanner(gfx, 12, y, 79, rowIndex == frameTick, false);

                            drawText(gfx, itemName, 51, textY, 3, -1);

                            if (rowIndex == frameTick) {
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 85 - absInt(stateTicks % 6 - 3), y + 7, 10);
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 18 + absInt(stateTicks % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x10000) != 0) {
                            drawSlotRow(gfx, new StringBuffer().append(bonusValue > 0 ? "+" : "").append(bonusValue).toString(), -1, 89, y, 0, 1);

                            rowHeight = 19;

                            drawBanner(gfx, 12, y, 75, rowIndex == frameTick, false);

                            drawText(gfx, itemName, 49, textY, 3, -1);

                            if (rowIndex == frameTick) {
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 81 - absInt(stateTicks % 6 - 3), y + 7, 10);
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 18 + absInt(stateTicks % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x20000) != 0) {
                            drawSlotRow(gfx, new StringBuffer().append(deltaY > 0 ? "+" : "").append(deltaY).toString(), -1, 89, y, 0, 1);

                            rowHeight = 19;

                            drawBanner(gfx, 12, y, 75, rowIndex == frameTick, false);

                            drawText(gfx, itemName, 49, textY, 3, -1);

                            if (rowIndex == frameTick) {
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 81 - absInt(stateTicks % 6 - 3), y + 7, 10);
                                drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 18 + absInt(stateTicks % 6 - 3), y + 7, 6);
                            }

                        }
                        else if ((flagMask & 0x800) != 0) {
                            y += 6;
                            textY += 6;

                            // Centres the text line in the 15 px entry field, which sits 6 px
                            // lower than other rows.
                            int baseY = y + (15 - lineHeight >> 1);

                            int charX = 129;

                            drawSlotRow(gfx, null, -1, 89, y, 0, 0);

                            rowHeight = 19;

                            drawBanner(gfx, 12, y, 75, rowIndex == frameTick, false);

                            drawText(gfx, itemName, 49, textY, 3, -1);

                            total = 0;
                            spaceWidth = charWidth(fontId, ' ');
                            // First pass measures the entry, second pass draws it centred
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) charX -= (total >> 1);
                                // The entry field is fixed at 10 characters; charBuffer must hold
                                // at least 10 and uses ' ' for an empty slot.
                                for (int kk = 0; kk < 10; kk++) {
                                    int charW = charWidth(fontId, charBuffer[kk]);

                                    if (pass == 0) {
                                        total += charW;
                                    }
                                    else {
                                        if (kk != caretPos) gfx.setColor(8169964); else gfx.setColor(-1);
                                        if (charBuffer[kk] != ' ') {
                                            drawText(gfx, null, charBuffer, kk, 1, charX, baseY, 20, -1);
                                        } else if (((kk == caretPos) && ((stateTicks & 0x3) < 2)) || (kk != caretPos)) {
                                            gfx.drawLine(charX + 1, baseY + lineHeight, charX + spaceWidth - 2, baseY + lineHeight);
                                        }if (((kk == caretPos) && ((stateTicks & 0x3) < 2)))
                                        {
                                            gfx.drawLine(charX, baseY + lineHeight, charX + charW - 2, baseY + lineHeight);
                                        }if (kk == caretPos) {
                                            drawAnchoredFrame(gfx, spriteIds[32], 0, 0, charX + (charW + 1 >> 1) - 1, baseY - 3, 33);

                                            drawAnchoredFrame(gfx, spriteIds[32], 0, 6, charX + (charW + 1 >> 1) - 1, y + 19 - 1, 17);
                                        }

                                        // The arrows show whether the caret can move further left
                                        // or right; the right arrow appears only after the first
                                        // character is filled.
                                        if ((kk == 0) && (caretPos > 0)) {
                                            drawAnchoredFrame(gfx, spriteIds[32], 0, 3, charX - 3, baseY + (lineHeight >> 1), 10);
                                        }
                                        if ((kk == 9) && (caretPos < 9) && (charBuffer[0] != ' ')) {
                                            drawAnchoredFrame(gfx, spriteIds[32], 0, 7, charX + charW + 2, baseY + (lineHeight >> 1), 6);
                                        }
                                        charX += charW;
                                    }
                                }
                            }
                        } else {
                            drawBanner(gfx, 12, y, 152, rowIndex == frameTick, highlight);

                            rowHeight = 19;
                            drawText(gfx, dialogLines[menuItems[(off + 2)]][0], 88, y + 7, 3, -1);
                        }
                    }
                    break;
                case 100663296:
                    // Reaches past the frame box by one line for each script entry after the first
                    // two.
                    int boxWidth = 16 + (levelScripts[0].length - 2) * lineHeight;
                    int height;
                    if ((menuItems[off] & 0x4000) != 0) {
                        // With bit 0x4000, the height is capped by the space left below y and the
                        // list is centred in it, then raised by 10 px.
                        height = min(boxWidth, 204 - (y + 25) - lineHeight - ((menuItems[off] & 0x4000) != 0 ? 40 : 0));
                        y += 204 - (y + 25) - height >> 1;

                        y += -10;
                    } else {
                        height = lineHeight * 7 + 16;
                        // Otherwise the 7-line list sits 5 px above y = 174.
                        y = 174 - height - 5;
                    }

                    int pad = 0;
                    drawItemList(gfx, 16, y, 144, height, -1, false);

                    // Bit 0x10000 takes the title from the text slot in menuItems[5] instead of
                    // the current item's script.
                    if ((menuItems[off] & 0x10000) != 0)
                        drawText(gfx, dialogLines[menuItems[5]][0], 24, y - lineHeight - 1, 20, -1);
                    else {
                        drawText(gfx, levelScripts[listIndex][1], 24, y - lineHeight - 1, 20, -1);
                    }

                    if ((menuItems[off] & 0xA000) != 0) {
                        drawAnchoredFrame(gfx, spriteIds[32], 0, 3, 142 + absInt(stateTicks % 6 - 3), y - 3, 36);

                        drawAnchoredFrame(gfx, spriteIds[32], 0, 7, 160 - absInt(stateTicks % 6 - 3), y - 3, 40);
                    }

                    rowHeight = height + 4;
                    if ((menuItems[off] & 0x4000) != 0) {
                    }break;
                }

                y += rowHeight;
                rowIndex++;
            }

            if ((menuId == 22) || (menuId == 21)) {
                int panelH = 204 - (66 + getItemHeight(spriteIds[1]));
                // Two sprites per option: the low byte of cursorState picks the option and bit 8
                // picks which of its pair is shown.
                int itemId = optionSprites[((cursorState & 0xFF) << 1) + (cursorState >> 8 & 0x1)];
                int itemH = getItemHeight(itemId);

                int barY = 63 + (panelH >> 1) + (itemH >> 1) - 22 + 5;
                drawFrame(gfx, 11, 63 + (panelH >> 1) - (itemH >> 1), 154, itemH + 20, 26);

                drawFrame(gfx, 31, 63 + (panelH >> 1) - (itemH >> 1) + 10, 114, itemH, 27);

                // The clip is reset because the frames drawn above may have narrowed it.
                gfx.setClip(0, 0, 176, 204);
                gfx.setColor(-12817047);
                gfx.fillRect(36, barY, 104, 20);

                gfx.drawLine(37, barY + 22 - 2, 138, barY + 22 - 2);
                gfx.drawLine(38, barY + 22 - 1, 137, barY + 22 - 1);

                drawFrameAt(gfx, itemId, 0, 88, 63 + (panelH >> 1), 3);
            }
        }

        drawHeader(paramGraphics);

        break;
    case 6:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 204);

      // Returns without drawing the header, unlike the other screens.
      return;
    case 12:
      paintScene(paramGraphics);
      break;
    }
  }

    private void drawHeader(Graphics graphics) {
        for (int pos = 0; pos < 176; pos += 8) {
            drawFrameAt(graphics, spriteIds[5], 0, pos, 182, 20);
        }
        // leftIndicator and rightIndicator are used as frame indices into spriteIds. A negative
        // value hides that header label.
        if (leftLabel != null && leftIndicator >= 0) {
            drawFrameAt(graphics, spriteIds[leftIndicator], 0, 165, 201, 40);
        }
        if (rightLabel != null && rightIndicator >= 0) {
            drawFrameAt(graphics, spriteIds[rightIndicator], 0, 11, 201, 36);
        }
    }

    private void drawBanner(Graphics graphics, int left, int y, int width, boolean highlight, boolean fromRight) {
        int frameBase = 10 + (highlight ? 3 : 0);
        int pos = left;
        if (fromRight) {
            // Stretches the banner so its right end cap lands past the 176 px screen edge.
            width = 176 - left + 31 + 1;
        }
        drawFrameAt(graphics, spriteIds[frameBase], 0, pos, y, 20);
        pos += 25;
        for (; pos < left + width - 31; pos += 8) {
            drawFrameAt(graphics, spriteIds[frameBase + 1], 0, pos, y, 20);
        }
        // The right cap is drawn only while the fill has not already reached the screen edge.
        if (pos < 176) {
            drawFrameAt(graphics, spriteIds[frameBase + 2], 0, left + width - 31, y, 20);
        }
    }

    private void buildCalendar(int selected, int month, int year) {
        int adjYear = year;
        int monthNum = month + 1;
        int one = 1;
        int startDay;
        // A month outside 1..12 yields startDay -1. Every column of the first row is then filled,
        // so day 1 lands in column 0.
        if (monthNum >= 1 && monthNum <= 12) {
            // weekday of the first day of the month, counting January and February as months of the previous year
            int firstCol;
            if (monthNum == 1) {
                firstCol = 11;
                adjYear--;
            } else if (monthNum == 2) {
                firstCol = 12;
                adjYear--;
            } else {
                firstCol = monthNum - 2;
            }
            int century = adjYear / 100;
            int yearOfCentury = adjYear % 100;
            int weekday;
            // Zeller-style weekday of the first day. 2662 * (m << 10) - 205 >> 20 is a fixed-point
            // form of (13 * (m + 1)) / 5 - 1 taken over the shifted month. For example m = 1
            // (March) gives (2725888 - 205) >> 20 = 2. The day term is always 1, and a negative
            // remainder is lifted into 0..6.
            startDay = (weekday = (one + (2662 * (firstCol << 10) - 205 >> 20) - (century << 1)
                    + yearOfCentury + (yearOfCentury >> 2) + (century >> 2)) % 7) < 0 ? weekday + 7 : weekday;
        } else {
            startDay = -1;
        }
        int startCol = startDay;
        (calendarRows = new String[7])[0] = readString(53);
        int leapYear = year;
        int monthForDays = month + 1;
        // Gregorian leap rule, so 2000 is a leap year and 1900 is not. Only February takes the
        // extra day.
        int leap = (leapYear % 4 == 0 && (leapYear % 100 != 0 || leapYear % 400 == 0)) ? 1 : 0;
        // Days in the month, for example 29 for February in a leap year and 30 for April. A month
        // out of range gives -1, which leaves every row after the first as dashes.
        int lastDay = (monthForDays >= 1 && monthForDays <= 12)
                ? ((leap != 0 && monthForDays == 2) ? 29 : daysInMonth[monthForDays - 1]) : -1;
        int dayCounter = 0;
        // Six rows of seven cells cover any month. The worst case is 31 days starting in column 6,
        // which needs 1 + 4 * 7 + 2 cells, and the sixth row takes the last two.
        for (int row = 0; row < 6; row++) {
            // Each cell writes four chars. The row buffer is sized from the header string plus
            // one, so the header must be long enough to hold 28 chars or the writes overflow the
            // array.
            char[] cs = new char[calendarRows[0].length() + 1];
            int pos = 0;
            for (int col = 0; col < 7; col++) {
                if (row == 0) {
                    if (col >= startCol) {
                        // Records where the selected zero-based day falls. colWidth gets its
                        // column and questReward its row.
                        if (dayCounter == selected) {
                            colWidth = col;
                            questReward = row;
                        }
                        pos += writeTwoDigits(cs, pos, dayCounter + 1);
                        dayCounter++;
                    } else {
                        cs[pos++] = '-';
                        cs[pos++] = ' ';
                        cs[pos++] = ' ';
                        cs[pos++] = ' ';
                    }
                } else if (dayCounter >= lastDay) {
                    cs[pos++] = '-';
                    cs[pos++] = '-';
                    cs[pos++] = ' ';
                    cs[pos++] = ' ';
                } else {
                    if (dayCounter == selected) {
                        colWidth = col;
                        questReward = row;
                    }
                    pos += writeTwoDigits(cs, pos, dayCounter + 1);
                    dayCounter++;
                }
            }
            calendarRows[row + 1] = new String(cs);
        }
    }

    /**
     * Writes one calendar cell of exactly four chars, a left-aligned number padded with spaces.
     * For example 7 becomes "7   " and 23 becomes "23  ". It always returns 4 so callers can
     * advance pos by that amount. Values of 100 or more would produce a wrong first digit.
     */
    private static int writeTwoDigits(char[] cs, int pos, int value) {
        if (value < 10) {
            cs[pos++] = (char) (value + 48);
            cs[pos++] = ' ';
            cs[pos++] = ' ';
            cs[pos] = ' ';
        } else {
            cs[pos++] = (char) (48 + value / 10);
            cs[pos++] = (char) (48 + value % 10);
            cs[pos++] = ' ';
            cs[pos] = ' ';
        }
        return 4;
    }

    private void drawCalendar(Graphics graphics, int x, int y, int extra) {
        int rowY = y + 8;
        int digitWidth;
        // Width of the header minus one char, measured with the digit '0'. The rows are then
        // centred in the 144 px panel.
        int offsetX = (digitWidth = charWidth(fontId, '0')) * (calendarRows[0].length() - 1);
        for (int row = 0; row < calendarRows.length; row++) {
            drawText(graphics, calendarRows[row], x + (144 - offsetX >> 1), rowY, 20, digitWidth);
            rowY += lineHeight;
            // A separator line follows the header row only, and it takes one extra pixel of
            // height.
            if (row == 0) {
                graphics.setColor(-8607252);
                graphics.drawLine(x + 6 + 4, rowY, x + 144 - 16, rowY);
                rowY++;
            }
        }
    }

    private void drawItemList(Graphics graphics, int x, int y, int spare1, int height, int spare2, boolean showAll) {
        // The height is raised to at least 38 so the 16 px of frame padding always leaves some
        // inner area.
        if (height < 38) {
            height = 38;
        }
        drawFrame(graphics, x, y, 144, height, 27);
        int innerH = height - 16;
        int pad = 0;
        if (levelScripts == null || levelScripts.length == 0) {
            graphics.setClip(0, 0, 176, 204);
            return;
        }
        // In full mode one line is counted per script. Otherwise one line is counted per entry of
        // the current script, skipping its first two entries, which matches the loop starting at
        // index 2.
        int listLen = (showAll ? levelScripts.length : levelScripts[listIndex].length - 2) * lineHeight;
        if (showAll) {
            // scrollOffset is kept in 8.8 fixed point, so the shift by 8 converts it to pixels.
            // The selected row is kept near the vertical middle once it passes half the inner
            // height.
            if (listIndex * lineHeight > (innerH >> 1)) {
                scrollOffset = (-(listIndex - (innerH / lineHeight >> 1)) * lineHeight) << 8;
            } else {
                scrollOffset = 0;
            }
        }
        // The offset is clamped to the range [innerH - listLen, 0] so the list never scrolls past
        // either end. If the list fits, the lower bound is positive, the offset ends up positive,
        // and scrollPx is then forced to 0.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        if (scrollOffset < (innerH - listLen) << 8) {
            scrollOffset = (innerH - listLen) << 8;
        }
        int scrollPx = scrollOffset >> 8;
        if (listLen > innerH) {
            drawScrollBar(graphics, x + 144 - 8 - 6, y + 8, innerH, -scrollPx, listLen, false);
        } else {
            scrollPx = 0;
        }
        int rowY = y + 8 + scrollPx;
        for (int index = showAll ? 0 : 2; index < (showAll ? levelScripts.length : levelScripts[listIndex].length); index++) {
            // Only rows within one line of the visible band are drawn. Rows further out are
            // skipped but still advance rowY.
            if (rowY >= y + 8 - lineHeight && rowY < y + 8 + height - 8 + lineHeight) {
                String label = showAll ? levelScripts[index][0] : levelScripts[listIndex][index];
                int panOffset = 0;
                int textWidth = measureText(fontId, label);
                graphics.setClip(x, y + 8, showAll ? 122 : 128, innerH + 2);
                // The highlight bar and the shifted text are applied only to the selected entry in
                // full mode.
                if (!showAll || index != listIndex || levelScripts == null || levelScripts.length <= 0) {
                } else {
                    graphics.setClip(x, y + 8, 128, innerH + 2);
                    for (int px = x; px < x + 128 - 28; px += 8) {
                        drawFrameAt(graphics, spriteIds[17], 0, px, rowY, 20);
                    }
                    drawFrameAt(graphics, spriteIds[16], 0, x + 128 - 28, rowY, 20);
                    // The clip is narrowed to the row, so a label wider than the box can be offset
                    // left by panOffset without drawing into the rows beside it.
                    panOffset = textPanOffset(showAll ? 122 : 128, textWidth + 8);
                    graphics.setClip(x, rowY, showAll ? 122 : 128, lineHeight);
                }
                drawText(graphics, label, x + 8 - panOffset, rowY, 20, -1);
            }
            rowY += lineHeight;
        }
        // The full-screen clip is restored on both exit paths so later drawing is not cut off.
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Only the selected slot gets a wide 64 px tab. Every other slot is a 12 px stub. The trailing
     * bar is then drawn out to the 176 px screen edge. The return value is the fixed row height of
     * 17.
     */
    private int drawSlotRow(Graphics graphics, String label, int icon, int x, int y, int selected, int count) {
        for (int index = 0; index < count; index++) {
            if (index == selected) {
                int right = x + 64;
                drawFrameAt(graphics, spriteIds[10], 0, x, y, 20);
                x += 25;
                for (; x < right - 32; x += 8) {
                    drawFrameAt(graphics, spriteIds[11], 0, x, y, 20);
                }
                drawFrameAt(graphics, spriteIds[18], 0, right - 32, y, 20);
                if (icon != -1) {
                    drawFrameAt(graphics, spriteIds[icon], 0, right - 32, y + 15, 33);
                }
                if (label != null) {
                    drawText(graphics, label, right - 32, y + 7, 3, -1);
                }
                x = right - 6;
            } else {
                drawFrameAt(graphics, spriteIds[19], 0, x, y, 20);
                x += 12;
            }
        }
        drawFrameAt(graphics, spriteIds[10], 0, x, y, 20);
        x += 25;
        for (; x < 176; x += 8) {
            drawFrameAt(graphics, spriteIds[11], 0, x, y, 20);
        }
        return 17;
    }

    private void handleCommand(int command) {
        // The high 16 bits select the action and the low 16 bits carry its argument, for example a
        // screen id or a bit number. resetScreen receives only the low half.
        switch (command & 0xFF0000) {
            // Falls through into the screen-change cases after an optional clear, so argument 6
            // both clears the item and switches to screen 6.
            case 0x10000: {
                if ((command & 0xFFFF) == 6) {
                    stopMusic();
                }
            }
            // fall through
            case 0xB0000:
            case 0x2B0000: {
                // Level 12 is the temporary level entered by 0x170000, and gameOverFlag marks the
                // tutorial replayed by 0x220000. Leaving either restores the saved level and
                // cursor. Course info (0x2B0000) opens over them and keeps them.
                if ((levelIndex == 12 || gameOverFlag) && (command & 0xFF0000) != 0x2B0000) {
                    gameOverFlag = false;
                    levelIndex = paletteIndex;
                    holeIndex = savedIndex;
                }
                dialogOpen = ((command & 0xFF0000) == 2818048);
                if (menuId == 4) {
                    saveState();
                }
                resetScreen(command & 0xFFFF, 256);
                if ((command & 0xFF0000) == 720896) {
                    // The top four bits of the command carry a frame tick value. The 0x00FF0000
                    // bits are masked off before the shift. An arithmetic shift makes a set top
                    // bit give a negative tick.
                    frameTick = (command & ~0xFFFFFF) >> 28;
                    break;
                }
                break;
            }
            case 0x20000: {
                if (menuId == 10) {
                    if (cellFlags != null) {
                        // Clears the top bit of the cell flag byte and keeps the 7-bit kind. Kind
                        // 22 picks screen 15 instead of 14.
                        cellFlags[listIndex] = (byte) (cellFlags[listIndex] & 0xFFFFFF7F);
                        if ((cellFlags[listIndex] & 127) == 22) {
                            resetScreen(15, 256);
                            break;
                        } else {
                            resetScreen(14, 256);
                            break;
                        }
                    }
                    break;
                } else {
                    // The default command is read from the item record for the current frame tick,
                    // at offset 3, and is dispatched recursively.
                    int defCmd = menuItems[itemOffset(frameTick) + 3];
                    handleCommand(defCmd);
                    break;
                }
            }
            case 0x30000: {
                restoreCursor();
                break;
            }
            case 0x40000: {
                saveState();
                destroy();
                break;
            }
            case 0x50000: {
                // XOR toggles the bit named by the argument. Bit 0 also clears the current item.
                dirtyFlags ^= (1 << (command & 0xFFFF));
                if ((command & 0xFFFF) == 0) {
                    stopMusic();
                    break;
                }
                break;
            }
            case 0x60000: {
                dirtyFlags |= (1 << (command & 0xFFFF));
                stateTime = 0;
                stateTicks = 0;
                applyLabels(null, null);
                setFlags((alertLevel == 3 ? 3 : 4) | 0x10000000);
                break;
            }
            case 0x70000: {
                dirtyFlags &= ~(1 << (command & 0xFFFF));
                stateTime = 0;
                stateTicks = 0;
                applyLabels(null, null);
                setFlags((alertLevel == 3 ? 3 : 4) | 0x10000000);
                break;
            }
            case 0x80000: {
                setFlags(268435471);
                break;
            }
            case 0x90000: {
                boolean ok = false;
                if (operatorUrl != null) {
                    ok = openPlatformRequest(operatorUrl);
                }
                if (ok) {
                    if (alertLevel == 1) {
                        destroy();
                        break;
                    } else {
                        resetScreen(6, 256);
                    }
                } else {
                    // If the URL cannot be opened, the entry at offset 3 of item 2 in table 20 is
                    // rewritten to command 0x10006 before the flag change.
                    menuTable[20][indexOfItem(20, 2) + 3] = 65542;
                    setFlags(268435459);
                    break;
                }
                break;
            }
            case 0xA0000: {
                stateTime = 0;
                setFlags(268435460);
                background = null;
                break;
            }
            case 0xC0000: {
                setFlags((command & 0xFFFF) | 0x10000000);
                break;
            }
            case 0xD0000: {
                loadTextTable(command & 0xFFFF);
                if (languageIndex == -1) {
                    resetScreen(1, 256);
                } else {
                    restoreCursor();
                }
                languageIndex = (byte) (command & 0xFFFF);
                initDate();
                loadOperatorConfig();
                break;
            }
            case 0xF0000: {
                // toggles bit 8 of cursorState, keeping the low byte
                cursorState = (cursorState & 0xFFFF00FF) + (((cursorState & 0xFF00) + ((dialogState < 0 ? 255 : 1) << 8)) % 512);
                // optionSprites holds two entries per slot. Index (slot * 2 + bit8) picks one, so six
                // slots need 12 entries.
                playerIdleSprite = optionSprites[((cursorState & 0xFF) << 1) + ((cursorState >> 8) & 1)];
                break;
            }
            case 0x100000: {
                int slot;
                // Wraps the slot within 0..5. Stepping below 0 gives 5 and stepping past 5 gives 0
                // through % 6.
                if ((slot = (cursorState & 0xFF) + dialogState) < 0) {
                    slot = 5;
                }
                cursorState = (cursorState & 0xFFFFFF00) + (slot % 6);
                playerIdleSprite = optionSprites[((cursorState & 0xFF) << 1) + ((cursorState >> 8) & 1)];
                break;
            }
            case 0x120000: {
                if (charBuffer[0] != ' ') {
                    // Bit 31 marks that a name has been entered. 0x150000 tests it and 0x2E0000
                    // clears it.
                    cursorState |= 0x80000000;
                    resetScreen(23, 256);
                    break;
                }
                break;
            }
            case 0x130000: {
                for (int idx = 0; idx < 6; idx++) {
                    // Releases both frames of all six slots before the table is dropped.
                    releaseFrame(optionSprites[idx << 1]);
                    releaseFrame(optionSprites[(idx << 1) + 1]);
                }
                optionSprites = null;
                setFlags(268435469);
                break;
            }
            case 0x140000: {
                autoAdvanceFlag = 0;
                // fall through
            }
            case 0x200000: {
                scrollOffset = 0;
                actionCode = -1;
                stopMusic();
                // Kinds 19 through 22 in the first two cells lose their top-bit mark on reset.
                if (cellFlags != null && cellFlags.length >= 1 && ((cellFlags[0] & 127) == 19 || (cellFlags[0] & 127) == 20 || (cellFlags[0] & 127) == 21 || (cellFlags[0] & 127) == 22)) {
                    cellFlags[0] = (byte) (cellFlags[0] & 0xFFFFFF7F);
                }
                if (cellFlags != null && cellFlags.length >= 2 && ((cellFlags[1] & 127) == 19 || (cellFlags[1] & 127) == 20 || (cellFlags[1] & 127) == 21 || (cellFlags[1] & 127) == 22)) {
                    cellFlags[1] = (byte) (cellFlags[1] & 0xFFFFFF7F);
                }
                loadTheme();
                copyThemeKeys();
                setFlags(268435462);
                break;
            }
            case 0x150000: {
                if ((cursorState & 0x80000000) == 0) {
                    resetScreen(22, 256);
                    break;
                } else {
                    resetScreen(10, 256);
                    break;
                }
            }
            case 0x160000: {
                scrollOffset = 0;
                if (actionCode == -1) {
                    autoAdvanceFlag = 1;
                }
                helpText = null;
                if (levelIndex == 0) {
                    startDialog();
                }
                if (actionCode == -1) {
                    strokes[holeIndex] = 0;
                }
                setFlags(268435462);
                break;
            }
            case 0x170000: {
                paletteIndex = levelIndex;
                savedIndex = holeIndex;
                levelIndex = 12;
                holeIndex = 0;
                actionCode = command & 0xFFFF;
                stopMusic();
                loadTheme();
                copyThemeKeys();
                setFlags(268435462);
                break;
            }
            case 0x190000: {
                if (levelIndex > 0) {
                    resetScreen(18, 256);
                    break;
                } else {
                    resetScreen(17, 256);
                    break;
                }
            }
            case 0x1A0000: {
                scrollOffset = 0;
                // Steps through 0..8 skipping 7, wrapping at both ends. The same applies to
                // 0x1B0000.
                if (++monthStep == 7) {
                    ++monthStep;
                }
                if (monthStep >= 9) {
                    monthStep = 0;
                }
                layoutItems();
                break;
            }
            case 0x1B0000: {
                scrollOffset = 0;
                if (--monthStep == 7) {
                    --monthStep;
                }
                if (monthStep < 0) {
                    monthStep = 8;
                }
                layoutItems();
                break;
            }
            case 0x1C0000: {
                if (holeIndex == 0) {
                    autoAdvanceFlag = 0;
                    resetScreen(10, 256);
                    break;
                } else {
                    setFlags(268435470);
                    break;
                }
            }
            case 0x1D0000: {
                if (actionCode >= 0) {
                    resetScreen(7, 256);
                    break;
                } else if (gameOverFlag) {
                    resetScreen(8, 256);
                    break;
                } else {
                    resetScreen(26, 256);
                    break;
                }
            }
            case 0x1E0000: {
                // Scripts store item ids as 1-based, so subtract one before indexing holePars.
                byte cost = holePars[levelTable[levelIndex][holeIndex + 2] - 1];
                strokes[holeIndex] = (short) (cost + bonusValue);
                setLabelsFromIds(15, 15);
                processState(6);
                setFlags(12);
                break;
            }
            case 0x1F0000: {
                // spreads the total evenly, the remainder goes to the last entry
                int count = levelTable[levelIndex][1];
                int sum = 0;
                for (int k = 0; k < count; k++) {
                    sum += holePars[levelTable[levelIndex][k + 2] - 1];
                }
                // Integer division, with the remainder added to the last slot so the total is
                // kept. For example a sum of 10 with deltaY 1 across 3 slots gives 3, 3, 5. A
                // count of 0 would throw on division.
                int avg = (sum + deltaY) / count;
                int assigned = 0;
                for (int j = 0; j < count; j++) {
                    strokes[j] = (short) avg;
                    assigned += avg;
                }
                strokes[count - 1] += sum + deltaY - assigned;
                holeIndex = (byte) (count - 1);
                setLabelsFromIds(15, 15);
                processState(6);
                setFlags(12);
                break;
            }
            case 0x210000: {
                levelIndex = currentKey = listIndex;
                resetScreen(14, 256);
                break;
            }
            case 0x220000: {
                if (levelIndex > 0) {
                    paletteIndex = levelIndex;
                    savedIndex = holeIndex;
                    gameOverFlag = true;
                    levelIndex = 0;
                    holeIndex = 0;
                    actionCode = -1;
                    stopMusic();
                    copyThemeKeys();
                    setFlags(268435462);
                    break;
                } else {
                    resetScreen(16, 256);
                    break;
                }
            }
            case 0x280000: {
                break;
            }
            case 0x290000: {
                scrollOffset = 0;
                if (++monthStep >= 2) {
                    monthStep = 0;
                }
                layoutItems();
                break;
            }
            case 0x2A0000: {
                scrollOffset = 0;
                if (--monthStep < 0) {
                    monthStep = 1;
                }
                layoutItems();
                break;
            }
            case 0x2C0000: {
                break;
            }
            case 0x2D0000: {
                gameOverFlag = false;
                levelIndex = paletteIndex;
                holeIndex = savedIndex;
                resetDialog();
                // Re-dispatches 0x400B0006, which is the 0xB0000 case with argument 6. The top
                // bits set the frame tick to 4.
                handleCommand(1074462726);
                break;
            }
            case 0x2E0000: {
                cursorState &= 0x7FFFFFFF;
                resetScreen(21, 256);
                break;
            }
            default: {
            }
        }
    }

    /**
     * caretStep moves the caret, and only a step of 0 changes the char under it. rotation moves
     * through charTable, wrapping at both ends.
     */
    private void rotateLetter(int caretStep, int rotation) {
        char current = charBuffer[caretPos];
        int idx = 0;
        int found;
        while (true) {
            if (idx >= charTable.length) {
                found = -1;
                break;
            }
            if (charTable[idx] == current) {
                found = idx;
                break;
            }
            idx++;
        }
        int currentIndex = found;
        int filled;
        // filled counts the chars before the first space, which is the length of the entered text.
        for (filled = 0; filled < charBuffer.length && charBuffer[filled] != ' '; filled++) {
        }
        if ((caretPos += caretStep) < 0) {
            caretPos = 0;
        }
        // The caret cannot move past the end of the text or onto the last buffer slot. Position 0
        // is always allowed.
        if (caretPos > 0 && (filled == 0 || caretPos > filled || caretPos == charBuffer.length)) {
            caretPos -= caretStep;
        }
        int next;
        if ((next = currentIndex + rotation) < 0) {
            next = charTable.length - 1;
        }
        if (next >= charTable.length) {
            next = 0;
        }
        // Index 0 of charTable is skipped except at the last filled char, so the text cannot be
        // broken in the middle. A second wrap then follows.
        if (next == 0 && filled > 0 && caretPos != filled - 1) {
            next += rotation;
        }
        if (next < 0) {
            next = charTable.length - 1;
        }
        if (next >= charTable.length) {
            next = 0;
        }
        if (caretStep == 0) {
            charBuffer[caretPos] = charTable[next];
        }
        // The right-hand label is shown only once the first char is not a space.
        if (charBuffer[0] == ' ') {
            applyLabels(leftLabel, null);
            return;
        }
        applyLabels(leftLabel, readString(14));
    }

    private int findScriptOffset(boolean flag) {
        // records are variable-length; the low byte of each header holds its length
        for (int i = 3; i < menuItems.length; i += (menuItems[i] & 255)) {
            // Matches record type 4, held in the top byte, whose next word equals the flag as 1 or
            // 0. Returns -1 if there is none.
            if ((menuItems[i] & ~0xFFFFFF) == 67108864 && menuItems[i + 1] == (flag ? 1 : 0)) {
                return i;
            }
        }
        return -1;
    }
    public static final int RES_DLGTABLE = 70;
    public static final int RES_INFO = 74;
    public static final int RES_ALERT_FIRST = 85;
    public static final int RES_STATUS_FIRST = 91;
    public static final int MODE_TUTORIAL = 3;
    public static final int TUTORIAL_VALUE = 193;
    public static final int MODE_GAME_OVER = 15;

    /**
     * Returns the text resource res as an encoded byte record with every "%n%" placeholder listed
     * for it in dialogPositions filled in. The special id -1000 yields helpTitle directly and
     * bypasses the tables.
     */
    private byte[] decodeText(int res) {
        int start = 0;
        int type = 0;
        if (res == -1000) {
            return encodeString(helpTitle);
        }
        byte[] data = textTable[res];
        // Level-dependent lookups use row 12 while a current key is set, otherwise the level
        // index.
        byte cond = currentKey != -1 ? (byte) 12 : levelIndex;
        // keep substituting placeholders until no further table row refers to this text
        while (type != -1) {
            type = -1;
            String replacement = null;
            if (dialogPositions != null) {
                l:
                for (; start < 18; start++) {
                    for (int j = 0; j < dialogPositions[start].length; j++) {
                        if (dialogPositions[start][j] == res) {
                            // Post-increment records the matching row as the type and moves the
                            // scan past it for the next pass.
                            type = start++;
                            break l;
                        }
                    }
                }
            }
            if (type != -1) {
                String findMessage = "%" + type + "%";
                // Types without a case leave replacement null, so the text is kept unchanged for
                // that row.
                switch (type) {
                    case 0:
                        replacement = charBufferText();
                        break;
                    case 1:
                        replacement = "" + (levelIndex + 1);
                        break;
                    case 2: {
                        int remain = 0;
                        if (cellFlags != null) {
                            for (int i = 0; i < cellFlags.length; i++) {
                                if ((cellFlags[i] & 0x80) == 0x80) {
                                    remain++;
                                }
                            }
                        }
                        replacement = "" + remain;
                        break;
                    }
                    case 3:
                        replacement = readString(dialogTimer);
                        break;
                    case 5:
                        replacement = "" + (dialogX + 1);
                        break;
                    case 6:
                        replacement = readString(RES_ALERT_FIRST + levelTable2[cond][1]);
                        break;
                    case 7:
                        replacement = readString(RES_STATUS_FIRST + levelTable2[cond][0]);
                        break;
                    case 8:
                        replacement = "" + levelTable[levelIndex][2 + holeIndex];
                        break;
                    case 15:
                        replacement = dateText;
                        break;
                    case 16:
                        replacement = readString(247 + levelIndex);
                        break;
                    case 17: {
                        String jumpMessage = readString(270 + levelIndex);
                        // Values 2 and 4 in column 0 pick the first of the two strings at 191/192;
                        // any other value picks 192.
                        int matchMode = levelTable[levelIndex][0] != 2 && levelTable[levelIndex][0] != 4 ? 0 : 1;
                        replacement = readString(190) + readString(191 + (matchMode != 0 ? 0 : 1)) + "\n\n" + jumpMessage;
                        break;
                    }
                    default:
                        break;
                }
                if (findMessage != null && replacement != null) {
                    byte[] formatted = encodeString(replacement);

                    // unpack the original text: header, characters and mark positions
                    short srcLen = readShort(data, 1);
                    short srcMarks = (data[0] & 4) != 0 ? readShort(data, 3) : (short) 0;
                    int srcPos = srcMarks != 0 ? 5 : 3;
                    int srcWidth = data[0] & 3;
                    char[] srcChars = new char[srcLen];
                    if (srcWidth == 1) {
                        for (int k = 0; k < srcLen; k++) {
                            srcChars[k] = (char) (data[srcPos + k] & 0xff);
                        }
                    } else {
                        for (int k = 0; k < srcLen; k++) {
                            srcChars[k] = (char) readShort(data, srcPos + (k << 1));
                        }
                    }
                    int[] srcMarkPos = null;
                    if (srcMarks != 0) {
                        srcMarkPos = new int[srcMarks];
                        // Mark positions take one byte each while the text is shorter than 256
                        // characters, and two bytes otherwise.
                        if (srcLen < 256) {
                            for (int k = 0; k < srcMarks; k++) {
                                srcMarkPos[k] = data[srcPos + srcWidth * srcLen + k] & 0xff;
                            }
                        } else {
                            for (int k = 0; k < srcMarks; k++) {
                                srcMarkPos[k] = readShort(data, srcPos + srcWidth * srcLen + (k << 1));
                            }
                        }
                    }

                    // unpack the replacement text the same way
                    short repLen = readShort(formatted, 1);
                    short repMarks = (formatted[0] & 4) != 0 ? readShort(formatted, 3) : (short) 0;
                    int repPos = repMarks != 0 ? 5 : 3;
                    int repWidth = formatted[0] & 3;
                    char[] repChars = new char[repLen];
                    if (repWidth == 1) {
                        for (int k = 0; k < repLen; k++) {
                            repChars[k] = (char) (formatted[repPos + k] & 0xff);
                        }
                    } else {
                        for (int k = 0; k < repLen; k++) {
                            repChars[k] = (char) readShort(formatted, repPos + (k << 1));
                        }
                    }
                    int[] repMarkPos = null;
                    if (repMarks != 0) {
                        repMarkPos = new int[repMarks];
                        if (repLen < 256) {
                            for (int k = 0; k < repMarks; k++) {
                                repMarkPos[k] = formatted[repPos + repWidth * repLen + k] & 0xff;
                            }
                        } else {
                            for (int k = 0; k < repMarks; k++) {
                                repMarkPos[k] = readShort(formatted, repPos + repWidth * repLen + (k << 1));
                            }
                        }
                    }

                    // find the last occurrence of the placeholder
                    char[] pattern = findMessage.toCharArray();
                    int length = pattern.length;
                    int index = -1;
                    // Keeps scanning after a hit so that index ends on the last match. If the
                    // placeholder is longer than the text, the loop never runs and the text stays
                    // unchanged.
                    for (int k = 0; k < srcLen - length + 1; k++) {
                        int n;
                        for (n = 0; n < length && srcChars[k + n] == pattern[n]; n++) {}
                        if (n == length) {
                            index = k;
                        }
                    }

                    byte[] result;
                    if (index != -1) {
                        // Example: a 20-character text with a 3-character "%1%" replaced by "12"
                        // gives 20 - 3 + 2 = 19 characters.
                        int newLen = srcLen - length + repLen;
                        int newMarks = srcMarks + repMarks;
                        // The output is always written with two-byte characters (width 2), so its
                        // size is 3 header bytes, plus 2 for the mark count, plus 2 per character,
                        // plus 1 or 2 per mark.
                        byte[] nd = new byte[3 + (newMarks == 0 ? 0 : 2) + (newLen << 1)
                                + (newMarks << (newLen < 256 ? 0 : 1))];
                        nd[0] = (byte) (2 | (newMarks == 0 ? 0 : 4));
                        nd[1] = (byte) (newLen >> 8);
                        nd[2] = (byte) newLen;
                        int ptr = 3;
                        if (newMarks != 0) {
                            nd[ptr++] = (byte) (newMarks >> 8);
                            nd[ptr++] = (byte) newMarks;
                        }
                        // head
                        for (int k = 0; k < index; k++) {
                            char c = srcChars[k];
                            nd[ptr++] = (byte) (c >> 8);
                            nd[ptr++] = (byte) c;
                        }
                        for (int k = 0; k < repLen; k++) {
                            char c = repChars[k];
                            nd[ptr++] = (byte) (c >> 8);
                            nd[ptr++] = (byte) c;
                        }
                        for (int k = index + length; k < srcLen; k++) {
                            char c = srcChars[k];
                            nd[ptr++] = (byte) (c >> 8);
                            nd[ptr++] = (byte) c;
                        }
                        // merge the mark tables, shifting the marks that follow the inserted text
                        if (newMarks != 0) {
                            boolean inserted = false;
                            // Runs one step past the last source mark so the replacement marks are
                            // still written when all source marks come before the placeholder.
                            for (int k = 0; k <= srcMarks; k++) {
                                // The replacement marks go in at the first source mark at or after
                                // the placeholder, offset by its start. This keeps the merged list
                                // in ascending order.
                                if (!inserted && (k == srcMarks || index <= srcMarkPos[k])) {
                                    for (int q = 0; q < repMarks; q++) {
                                        int pos = repMarkPos[q] + index;
                                        if (newLen < 256) {
                                            nd[ptr++] = (byte) pos;
                                        } else {
                                            nd[ptr++] = (byte) (pos >> 8);
                                            nd[ptr++] = (byte) pos;
                                        }
                                    }
                                    inserted = true;
                                }
                                if (k != srcMarks) {
                                    int pos = srcMarkPos[k];
                                    if (inserted) {
                                        // Source marks after the insertion shift by the change in
                                        // length. Example: replacing 3 characters with 2 shifts
                                        // them back by 1.
                                        pos += repLen - length;
                                    }
                                    if (newLen < 256) {
                                        nd[ptr++] = (byte) pos;
                                    } else {
                                        nd[ptr++] = (byte) (pos >> 8);
                                        nd[ptr++] = (byte) pos;
                                    }
                                }
                            }
                        }
                        result = nd;
                    } else {
                        result = data;
                    }
                    data = result;
                }
            }
        }
        return data;
    }

    private int countItems() {
        int cnt = 0;
        // Each entry's low byte holds its own length, so the walk steps from entry to entry
        // starting after the three-word header. A zero length would never end this loop.
        for (int i = 3; i < menuItems.length; i += menuItems[i] & 0xff) {
            cnt++;
        }
        return cnt;
    }

    private boolean hasNotice(int group, int value) {
        // group is not read; only row 6 of menuTable is searched, for an entry whose fourth word
        // equals value.
        for (int i = 3; i < menuTable[6].length; i += menuTable[6][i] & 0xff) {
            if (menuTable[6][i + 3] == value) {
                return true;
            }
        }
        return false;
    }

    private void resetScreen(int ev, int arg) {
        handleEvent(ev, arg);
        scrollOffset = 0;
    }

    private void restoreCursor() {
        // menuItems[1] packs the event number in its high 16 bits and the cursor position in its
        // low 16 bits.
        int ev = menuItems[1] >> 16, arg = menuItems[1] & 0xFFFF;
        int jbc = menuTable[ev][1];

        // The screen is rebuilt first because that rewrites the board, and only then are the saved
        // cursor and header word put back.
        resetScreen(ev, 0);
        frameTick = arg;
        menuItems[1] = jbc;
    }

    private void handleEvent(int ev, int arg) {
        int i, j, val;

        if (ev == -1) {
            releasePack(4);
        }
        if (ev == 10) {
            Calendar calendar = Calendar.getInstance();
            int nHour = calendar.get(Calendar.HOUR_OF_DAY);
            if (nHour >= 0 && nHour <= 4) {
                // Notices tied to flag bits 1-4 are added once per session through dialogFlag; the
                // ones given -1 can repeat but are still skipped if already present.
                addNotice(15, false, 1);
            }
            if (nHour >= 5 && nHour <= 7) {
                addNotice(16, false, 2);
            }
            // Calendar.MONTH counts from zero, so 8 is September and 9 is October.
            if (calendar.get(Calendar.YEAR) == 2008 && calendar.get(Calendar.MONTH) == 8
                    && calendar.get(Calendar.DATE) == 16) {
                addNotice(17, false, 3);
            }
            if (calendar.get(Calendar.MONTH) == 9 && calendar.get(Calendar.DATE) == 17) {
                addNotice(18, false, 4);
            }
            if (playerSprite != -1) {
                releaseFrame(playerSprite);
                playerSprite = -1;
            }
            if (autoAdvanceFlag == 1) {
                if (currentKey == -1) {
                    addNotice(21, false, -1);
                    addNotice(20, false, -1);
                } else {
                    addNotice(22, false, -1);
                    addNotice(20, false, -1);
                }
            } else if (currentKey == -1) {
                addNotice(19, false, -1);
            } else {
                addNotice(22, false, -1);
            }
            listIndex = 0;
            if (cellFlags == null) {
                levelScripts = null;
            } else {
                // One page per notice: the title, marked with "* " while the notice is still
                // unread (bit 7), then a fixed subtitle, then the wrapped body.
                levelScripts = new String[cellFlags.length][];
                for (i = 0; i < cellFlags.length; i++) {
                    int id = cellFlags[i] & 0x7f;
                    dialogTimer =
                            TUTORIAL_VALUE + (id < dialogBytes.length ? dialogBytes[id] : (byte) 4);
                    if (dialogTimer == TUTORIAL_VALUE - 1) {
                        dialogTimer = TUTORIAL_VALUE + dialogTextBytes[levelIndex << 2];
                    }
                    String str = readString(RES_INFO);
                    // Each notice owns two consecutive strings from 199: the title at 199+2*id and
                    // the body just after it.
                    String middle = readString(199 + (id << 1));
                    String[] text = wrapText(decodeText(199 + (id << 1) + 1), fontId, 118);
                    levelScripts[i] = new String[text.length + 2];
                    levelScripts[i][0] =
                            (cellFlags[i] & 0x80) != 0 ? "* " + middle : middle;
                    levelScripts[i][1] = str;
                    for (j = 2; j < levelScripts[i].length; j++) {
                        levelScripts[i][j] = text[j - 2];
                    }
                }
            }
        }
        if (ev == 14) {
            if (menuId == MODE_GAME_OVER) {
                dialogIndex = 20 << 16;
            } else {
                dialogIndex = dialogIds[cellFlags[listIndex] & 0x7f];
            }
        }
        if (ev == 15) {
            loadLevelScripts();
        }
        if (ev == 6) {
            monthStep = 0;
            if ((alertLevel == 1 || alertLevel == 2) && !hasNotice(6, 65555)) {
                appendItems(6, 6, new int[]{0x3000000 | 0x100, -1000, -1, 65555});
            }
            background = null;
        }
        setActiveGroup(ev, arg, false);

        byte cond = currentKey != -1 ? (byte) 12 : levelIndex;
        dialogColor = 0;
        if (ev == 12) {
            // A level hint is shown only once per level: bit cond-1 of dialogY records that it was
            // shown. The value from dialogTextBytes picks the colour and, at 1-4, the status text
            // instead of the alert text.
            if (cond > 0 && (val = dialogTextBytes[((cond - 1) << 2) + 1]) != 0 && ((dialogY >> (cond - 1)) & 1) == 0) {
                dialogY |= 1 << (cond - 1);
                dialogColor = (val << 16) | 2;
                if (val >= 1 && val <= 4) {
                    hintLines = splitText(readString(RES_STATUS_FIRST + levelTable2[cond - 1][0]),
                            fontId, 80);
                } else {
                    hintLines = splitText(readString(RES_ALERT_FIRST + levelTable2[cond - 1][1]),
                            fontId, 80);
                }
            }
        }

        int flag = 0;
        if (ev == 22) {
            flag = 268435456;
        }
        if (ev == 25) {
            if (actionCode >= 0) {
                // These events rewrite the labels of the fourth and second-to-last entries, so the
                // board must hold enough entries for itemOffset to find them.
                menuItems[itemOffset(4) + 1] = 33;
                menuItems[itemOffset(countItems() - 2) + 1] = 5;
            } else if (gameOverFlag) {
                menuItems[itemOffset(4) + 1] = 32;
                menuItems[itemOffset(countItems() - 2) + 1] = 5;
            } else {
                menuItems[itemOffset(4) + 1] = 32;
                menuItems[itemOffset(countItems() - 2) + 1] = 23;
            }
        } else if (ev == 26 && holeIndex == 0) {
            menuItems[itemOffset(1) + 1] = 135;
        }

        layoutItems();
        // Animation counters restart on every screen change so the new layout starts at its first
        // frame.
        stateTime = stateTicks = animTicks = 0;

        if (ev == 13) {
            listIndex = 0;
            // A winDates entry packs three fields as 16/8/8 bits. A zero top field falls back to
            // the stored colour triple.
            i = winDates[listIndex] >> 16 & 0xffff;
            j = winDates[listIndex] >> 8 & 0xff;
            val = winDates[listIndex] & 0xff;
            if (i == 0) {
                i = dateYear;
                j = dateMonth;
                val = dateDay;
            }

            dateText = readString(j + 54);
            buildCalendar(val, j, i);
        }
        if (ev == 11) {
            buildStatsPage();
        }
        if (ev == 13) {
            buildListPage();
        }

        setFlags(5 | flag);
        pauseFlags &= ~0x10;

        if (ev != 1 && ev != 8 && ev != 0 && ev != 25 && ev != 27 && ev != 26 && ev != 7) {
            switch (menuItems[2]) {
                case 2:
                    playMusic(241);
                    break;
                default:
                    playMusic(-1);
                    break;
            }
        }
        int lblLeft = -1, lblRight = -1;
        // Only entries whose top byte is zero are soft-key labels. Column 2 picks the side (0 is
        // left), and the last one found for each side wins.
        for (int id = 3; id < menuItems.length; id += menuItems[id] & 0xff) {
            if ((menuItems[id] & ~0xffffff) != 0) {
                continue;
            }
            if (menuItems[id + 2] == 0) {
                lblLeft = menuItems[id + 1];
            } else {
                lblRight = menuItems[id + 1];
            }
        }
        applyLabels(lblLeft != -1 ? readString(lblLeft) : null, lblRight != -1 ? readString(lblRight) : null);

        if (ev == 0 && menuItems[1] >> 16 == -1) {
            setLabelsFromIds(-1, 9);
        }

        if (menuId == 21 && charBuffer[0] == ' ') {
            applyLabels(leftLabel, null);
        }

        if (ev == 14) {
            // Screen 14 stores the chosen dialog into its flagged entry so that the right-hand key
            // can act on it; -1 hides that key.
            menuTable[ev][findFlagged(true) + 3] = dialogIndex;
            setLabelsFromIds(10, dialogIndex != -1 ? 9 : -1);
        }
        if (ev == 9 || ev == 12) {
            menuItems[findFlagged(false) + 3] = dialogOpen ? 196608 : 65542;
            setLabelsFromIds(dialogOpen ? 10 : 5, -1);
        }
    }

    private void layoutItems() {
        int btnCounter = 0;
        for (int id = 3; id < menuItems.length; id += menuItems[id] & 0xff) {
            // The top byte is the entry type. The first four types are text items that get
            // consecutive line slots in dialogLines, and 0x06000000 fills a whole text page.
            switch (menuItems[id] & ~0xffffff) {
                case 16777216:
                case 33554432:
                case 50331648:
                case 83886080:
                    menuItems[id + 2] = btnCounter;
                    if (menuItems[id + 1] == -1001) {
                        dialogLines[btnCounter++] = headerLines;
                    } else if (menuItems[id + 1] == -1002) {
                        dialogLines[btnCounter++] = footerLines;
                    } else {
                        int width = 128;
                        // Entries with any of these flag bits wrap to 80 pixels instead of the
                        // full 128.
                        if ((menuItems[id] & 0x808000) != 0) {
                            width = 80;
                        }

                        dialogLines[btnCounter++] = wrapText(decodeText(menuItems[id + 1]), fontId, width);
                    }
                    break;
                case 100663296:
                    if ((menuItems[id] & 0x2000) != 0) {
                        setTextPage(146 + monthStep, 137 + monthStep);
                    } else if ((menuItems[id] & 0x8000) != 0) {
                        setTextPage(157 + monthStep, 155 + monthStep);
                    } else {
                        setTextPage(menuItems[id + 1], -1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadTheme() {
        // Themes are read from row 11 while a current key is set, otherwise from the level row.
        // Columns from 2 onward fill themeStats, which has room for 8.
        byte key = currentKey != -1 ? 11 : levelIndex;
        int i;
        for (i = 2; i < levelTable2[key].length; i++) {
            themeStats[i - 2] = (byte) levelTable2[key][i];
        }
    }

    private static void copyThemeKeys() {
        playerStats[0] = themeStats[0];
        playerStats[1] = themeStats[1];
        playerStats[2] = themeStats[2];
        playerStats[3] = themeStats[3];
        extraStats[0] = themeStats[4];
        extraStats[1] = themeStats[5];
        bonusStats[0] = themeStats[6];
        bonusStats[1] = themeStats[7];
    }

    /**
     * Adds a notice id at the front of cellFlags with bit 7 set to mark it unread. Ids already
     * listed, and ids whose flag bit is already set, are ignored; -1 is ignored too.
     */
    private static void addNotice(int id, boolean e, int flag) {
        if (id == -1) {
            return;
        }
        boolean p = false;
        if (cellFlags != null) {
            for (int i = 0; i < cellFlags.length; i++) {
                if ((cellFlags[i] & 0x7f) == id) {
                    p = true;
                }
            }
        }
        if (!p && flag >= 0) {
            // notices bound to a flag bit are added only once
            if ((dialogFlag & (1 << flag)) != 0) {
                p = true;
            }
            // The flag bit is set even when the notice was already listed, so a later call with
            // the same flag cannot add it again.
            dialogFlag |= 1 << flag;
        }
        if (p) {
            return;
        }

        int s = cellFlags != null ? cellFlags.length : 0;
        byte[] n = new byte[s + 1];
        if (s != 0) {
            System.arraycopy(cellFlags, 0, n, 1, s);
        }
        cellFlags = n;
        n[0] = (byte) (id | 0x80);
    }

    private void setTextPage(int left, int right) {
        String[] lines;
        if (left == -1001) {
            lines = headerLines;
        } else if (left == -1002) {
            lines = footerLines;
        } else {
            String text;
            if (menuId == MODE_TUTORIAL) {
                text = expandKeyNames(left);
            } else {
                text = readString(left);
            }
            lines = splitText(text, fontId, 118);
        }
        // Builds a single page in the same shape as the notice pages: an empty title, an optional
        // subtitle, then the wrapped lines.
        levelScripts = new String[1][lines.length + 2];
        levelScripts[0][0] = "";
        levelScripts[0][1] = right != -1 ? readString(right) : "";
        for (int i = 2; i < levelScripts[0].length; i++) {
            levelScripts[0][i] = lines[i - 2];
        }
    }

    private void buildStatsPage() {
        listIndex = 0;
        levelScripts = new String[33][];
        for (int i = 0; i < 33; i++) {
            String label = readString(i + 96);
            String value = "" + scoreCounters[i];
            // Rows 12 and 13 are formatted values and the first three rows are ranks; each shows
            // "--" when still zero.
            if (i == 12) {
                if (scoreCounters[i] == 0) {
                    value = "--";
                } else {
                    value = "" + formatScore(scoreCounters[i], 1);
                }
            } else if (i == 13) {
                if (scoreCounters[i] == 0) {
                    value = "--";
                } else {
                    value = "" + formatScore(scoreCounters[i], 8);
                }
            } else if (i < 3 && scoreCounters[i] == 0) {
                value = "--";
            }
            levelScripts[i] = new String[1];
            levelScripts[i][0] = label + " : " + value;
        }
    }

    private void buildListPage() {
        int count = 0;
        listIndex = 0;
        if (winDates != null) {
            for (int i = 0; i < winDates.length; i++) {
                if (winDates[i] != 0) {
                    count++;
                }
            }
        }
        // With no entries, a single placeholder line from RES_DLGTABLE is shown so the list is
        // never empty.
        if (count == 0) {
            levelScripts = new String[1][1];
            levelScripts[0][0] = readString(RES_DLGTABLE);
            return;
        }
        levelScripts = new String[count][1];
        dialogX = 0;
        while (dialogX < count) {
            levelScripts[dialogX][0] = readString(78);
            dialogX++;
        }
    }

    /** 加载各关卡的脚本/文字 */
    private void loadLevelScripts() {
        levelScripts = new String[12][];
        // The loop reuses levelIndex as its counter, so the current level is saved and restored
        // around it.
        byte savedLevel = levelIndex;
        levelIndex = 0;

        while (levelIndex < 12) {
            // Byte 19 of dialogBytes, or 4 when the array is shorter, sets the timer; 192 means
            // that byte was -1, and then the per-level byte at levelIndex*4 is used instead.
            dialogTimer = 193 + (19 < dialogBytes.length ? dialogBytes[19] : (byte) 4);
            if (dialogTimer == 192) {
                dialogTimer = 193 + dialogTextBytes[levelIndex << 2];
            }

            String secondLine = readString(74);
            String firstLine = readString(237);
            String[] lines = wrapText(decodeText(238), fontId, 118);
            // Each entry holds the line read with 237 first, the line read with 74 second, then
            // the wrapped lines of the text read with 238.
            levelScripts[levelIndex] = new String[lines.length + 2];
            levelScripts[levelIndex][0] = firstLine;
            levelScripts[levelIndex][1] = secondLine;
            for (int k = 2; k < levelScripts[levelIndex].length; ++k) {
                levelScripts[levelIndex][k] = lines[k - 2];
            }

            ++levelIndex;
        }

        levelIndex = savedLevel;
    }

    /** 返回输入缓冲区中第一个空格之前的文字 */
    private static String charBufferText() {
        int length = 0;
        String text;
        while (length < charBuffer.length && charBuffer[length] != ' ') { ++length; }
        // A leading space, or an empty buffer, gives an empty string.
        text = length == 0 ? "" : new String(charBuffer, 0, length);
        return text;
    }

    /**
     * Record layout: language byte, dirtyFlags int, 33 score ints, cursorState int,
     * length-prefixed chars, level byte, dialogY int, 13 colour ints, dialogFlag byte, counted
     * cellFlags bytes, four state bytes, then 18 big-endian shorts.
     */
    private void saveState() {
        try {
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(languageIndex);
            writeIntTo(stream, dirtyFlags);
            for (int i = 0; i < 33; i++) {
                writeIntTo(stream, scoreCounters[i]);
            }
            writeIntTo(stream, cursorState);
            writeChars(stream, charBuffer);
            stream.write(levelIndex);
            writeIntTo(stream, dialogY);
            for (int i = 0; i < 13; i++) {
                // When winDates is null, 13 zero ints are still written so the fixed layout that
                // follows stays aligned.
                if (winDates == null) {
                    writeIntTo(stream, 0);
                } else {
                    writeIntTo(stream, winDates[i]);
                }
            }
            stream.write(dialogFlag);
            // The count is written as one byte, so only its low 8 bits survive; on load a count
            // whose byte reads as zero or negative leaves cellFlags as it was.
            stream.write(cellFlags == null ? 0 : cellFlags.length);
            if (cellFlags != null) {
                for (int i = 0; i < cellFlags.length; i++) {
                    stream.write(cellFlags[i]);
                }
            }
            stream.write(currentKey);
            stream.write(autoAdvanceFlag);
            stream.write(byteStateC);
            stream.write(holeIndex);
            for (int i = 0; i < 18; i++) {
                stream.write((strokes[i] >> 8) & 0xFF);
                stream.write(strokes[i] & 0xFF);
            }
            stream.close();
            byte[] bytes = stream.toByteArray();
            int i = 0;
            byte[] record = bytes;
            recordData[1] = record;
            saveRecord(1);
        } catch (Exception e) {
        }
    }

    /**
     * loadState must read fields in exactly the order and widths saveState writes them; any change
     * to one needs the same change to the other.
     */
    private void loadState() {
        int i = 0;
        byte[] data = loadRecord(1);
        boolean loaded = false;
        int pos = 0;
        // A missing or short record throws, leaves loaded false, and falls through to a fresh
        // default state, though fields read before the failure keep their new values.
        if (data != null) {
            try {
                languageIndex = data[pos++];
                dirtyFlags = readInt(data, pos);
                pos += 4;
                for (int k = 0; k < 33; k++) {
                    scoreCounters[k] = readInt(data, pos);
                    pos += 4;
                }
                cursorState = readInt(data, pos);
                pos += 4;
                int charPos = pos;
                byte[] source = data;
                int length = readInt(data, charPos);
                charPos += 4;
                char[] chars = new char[length];
                for (int k = 0; k < length; k++) {
                    chars[k] = (char) (((source[charPos++] & 0xFF) << 8) | (source[charPos++] & 0xFF));
                }
                charBuffer = chars;
                // 跳过长度字段和字符数据
                pos += (charBuffer.length << 1) + 4;
                levelIndex = data[pos++];
                dialogY = readInt(data, pos);
                pos += 4;
                if (winDates == null) {
                    winDates = new int[13];
                }
                for (int k = 0; k < 13; k++) {
                    winDates[k] = readInt(data, pos);
                    pos += 4;
                }
                dialogFlag = data[pos++];
                byte count;
                if ((count = data[pos++]) > 0) {
                    cellFlags = new byte[count];
                    for (int k = 0; k < count; k++) {
                        cellFlags[k] = data[pos++];
                    }
                }
                currentKey = data[pos++];
                autoAdvanceFlag = data[pos++];
                byteStateC = data[pos++];
                holeIndex = data[pos++];
                for (int k = 0; k < 18; k++) {
                    strokes[k] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                }
                loaded = true;
                // Bit 4 is cleared after every successful load.
                dirtyFlags &= ~4;
            } catch (Exception e) {
            }
        }
        if (loaded) {
            return;
        }
        // Defaults when nothing could be loaded: language -1, then dirtyFlags ends as 18 (bits 16
        // and 2).
        languageIndex = -1;
        dirtyFlags = 0;
        resetState();
        // resetState increments slot 32, so it is zeroed afterwards to start the fresh default
        // state at 0.
        scoreCounters[32] = 0;
        dirtyFlags = 16;
        dirtyFlags = 16 | 2;
    }

    private static void resetState() {
        int oldDirtyFlags = dirtyFlags;
        // Bit 28 of flags is ignored here; only when the rest equals 15 are bits 1, 2, 4 and
        // 16 of the old dirtyFlags kept.
        if ((flags & 0xefffffff) == 15) {
            dirtyFlags |= oldDirtyFlags & 23;
        }
        cursorState = 0;
        // Ten spaces mark an empty buffer; charBufferText stops at the first space.
        charBuffer = new char[10];
        for (int i = 0; i < 10; i++) {
            charBuffer[i] = ' ';
        }
        winDates = new int[13];
        cellFlags = null;
        // Only slots 0 to 31 are cleared; slot 32 is a counter that grows by one on every reset.
        for (int i = 0; i < 32; i++) {
            scoreCounters[i] = 0;
        }
        scoreCounters[32]++;
        autoAdvanceFlag = 0;
        byteStateC = 0;
        levelIndex = 0;
        dialogY = 0;
        currentKey = -1;
        for (int i = 0; i < strokes.length; i++) {
            strokes[i] = 0;
        }
        holeIndex = 0;
        caretPos = 0;
        menuKeyArmed = 0;
        listIndex = 0;
        dialogFlag = 0;
    }

    private static void writeIntTo(OutputStream stream, int value) throws IOException {
        // Big-endian; the unsigned shift keeps the top byte in 0..255, e.g. 0x12345678 writes 12
        // 34 56 78.
        stream.write(value >>> 24);
        stream.write((value >> 16) & 0xFF);
        stream.write((value >> 8) & 0xFF);
        stream.write(value & 0xFF);
    }

    private static void writeChars(OutputStream stream, char[] chars) throws IOException {
        writeIntTo(stream, chars.length);
        for (int i = 0; i < chars.length; i++) {
            stream.write((chars[i] >> 8) & 0xFF);
            stream.write(chars[i] & 0xFF);
        }
    }

    public final void keyPressed(int keyCode) {
        int key = keyCode;
        updateKeyState(keyToAction(key), true);
        if ((pauseFlags & 16) != 0) {
            // Bit 30 of pendingPresses is set on any key press while bit 16 of flags is set.
            pendingPresses |= 0x40000000;
        }
    }

    private void stopChannel(int channel) {
        int index = channel;
        if (players[index] != null) {
            try {
                // The pan is reset before stop(), so it is zero even if stop() throws.
                channelPans[index] = 0;
                players[index].stop();
            } catch (Exception e) {
            }
        }
    }
}
