/*
 * Checks the rules of play on the first hole of a freshly started career, driving a Phone harness
 * by keys and reading the game's fields by name. Setup and teardown give each test its own running
 * phone. The putting tests place the ball three units left of the cup, press UP until chosenAction
 * reads 16, then swing, and holeAfter repeats this until gameState leaves 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules play rests on, each on the first hole of a new career's first event. */
public class PlayRulesTest
{
    /**
     * Replaced before every test and stopped after it, so no test sees another's game.
     */
    private Phone phone;

    @Before
    public void play() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.newCareer( false );
        phone.startEvent();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    private int holeX, holeY;

    /** Putts from 3 units left of the cup, each try after the given strokes, until one drops. */
    private void holeAfter( int strokes ) throws Exception
    {
        // Shifting right by 8 drops the low 8 bits, giving the whole units placeBall takes, so the
        // ball starts at holeX - 3 on the cup's row.
        holeX = phone.getInt( "holeX" ) >> 8;
        holeY = phone.getInt( "holeY" ) >> 8;
        // At most 10 tries, ending once gameState leaves 0; strokes[0] is rewritten before each
        // try so missed putts do not raise the count the scoring test checks.
        for( int putt = 0; putt < 10 && phone.getInt( "gameState" ) == 0; putt++ )
        {
            ( (short[]) phone.get( "strokes" ) )[0] = (short) strokes;
            phone.placeBall( holeX - 3, holeY, holeX, holeY );
            while( phone.getInt( "chosenAction" ) != 16 ) {
                phone.key( Phone.UP );
            }
            // Each try is 12 stronger than the last, 40 on the first and 148 on the tenth, so a
            // putt left short is followed by a firmer one.
            phone.swingRest( 40 + putt * 12 );
        }
    }

    @Test
    public void terrainIsTheLastPolygonHoldingThePointAndOutsideTheOutlineIsOut() throws Exception
    {
        assertEquals( 1, phone.terrain( 100, 50 ) );
        assertEquals( 5, phone.terrain( 64, 18 ) );
        assertEquals( 2, phone.terrain( 188, 40 ) );
        // the green lies over the fringe
        assertEquals( 8, phone.terrain( 189, 58 ) );
        assertEquals( 10, phone.terrain( 196, 47 ) );
        assertEquals( 0, phone.terrain( 100, 80 ) );
        assertEquals( -2, phone.terrain( 1, 1 ) );
    }

    @Test
    public void holingOneUnderParCountsABirdieAndTheLongestPutt() throws Exception
    {
        // With strokes set to 2 before the putt that drops, the counters below see a hole finished
        // in 3.
        holeAfter( 2 );
        assertEquals( 6, phone.getInt( "gameState" ) );
        int[] stats = (int[]) phone.get( "scoreCounters" );
        assertEquals( 3, ( (short[]) phone.get( "strokes" ) )[0] );
        assertEquals( 1, stats[5] );
        assertEquals( 0, stats[4] + stats[9] );
        assertEquals( 1, stats[3] );
        assertTrue( stats[13] > 0 );
    }

    @Test
    public void aFastPuttRunsOverTheCup() throws Exception
    {
        holeX = phone.getInt( "holeX" ) >> 8;
        holeY = phone.getInt( "holeY" ) >> 8;
        phone.placeBall( holeX - 3, holeY, holeX, holeY );
        while( phone.getInt( "chosenAction" ) != 16 ) {
            phone.key( Phone.UP );
        }
        // 280 is far above the 148 holeAfter reaches, so the ball rolls past the cup and play
        // returns to state 0 with one stroke counted.
        phone.swingRest( 280 );
        assertEquals( 0, phone.getInt( "gameState" ) );
        assertTrue( ( phone.getInt( "ballX" ) >> 8 ) > holeX );
        assertEquals( 1, ( (short[]) phone.get( "strokes" ) )[0] );
    }

    @Test
    public void theAccuracyPressIsIgnoredBeforeItsWindowAndTheSwingEndsAtItsEnd() throws Exception
    {
        phone.key( Phone.FIRE );
        phone.key( Phone.FIRE );
        while( phone.getInt( "meterPosition" ) < 150 ) {
            Thread.sleep( 3 );
        }
        phone.tap( Phone.FIRE );
        phone.waitWhile( "gameState", 2 );
        assertEquals( 3, phone.getInt( "gameState" ) );
        // A second tap while the state is 3 must leave it unchanged, and the swing then finishes
        // without any further key once state 3 ends.
        phone.tap( Phone.FIRE );
        assertEquals( 3, phone.getInt( "gameState" ) );
        phone.waitWhile( "gameState", 3 );
        assertTrue( phone.getInt( "gameState" ) >= 4 );
        // launched at the window's far edge, so with the club's full spin one way
        assertTrue( phone.getInt( "missOffset" ) > 0 );
    }
}
