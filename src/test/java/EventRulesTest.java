import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the event formats and of what an event records, each on an event of a new career.
 * The opponents' scores are set by each test, so only the rule decides.
 */
public class EventRulesTest
{
    private Phone phone;

    private int[] event;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /** Starts an event of a new career: its table is type, holes, hole ids, then opponent rows. */
    private void play( int level ) throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.newCareer( false );
        phone.set( "levelIndex", new Byte( (byte) level ) );
        phone.startEvent();
        event = ( (int[][]) phone.get( "levelTable" ) )[level];
    }

    /** Sets an opponent row's score on a hole, relative to par. */
    private void opponent( int row, int hole, int score )
    {
        // For example, with 9 holes, row 0's score for hole 3 is at 2 + 9 + 3 = 14.
        event[2 + ( row + 1 ) * event[1] + hole] = score;
    }

    /** Gives the player the strokes of holes from the first given one on, then scores the next hole par. */
    private void scoreAfter( int first, int[] strokes ) throws Exception
    {
        short[] cells = (short[]) phone.get( "strokes" );
        for( int i = 0; i < strokes.length; i++ ) {
            cells[first + i] = (short) strokes[i];
        }
        // The hole after the given strokes is the one scoreHole scores at par.
        phone.set( "holeIndex", new Byte( (byte)( first + strokes.length ) ) );
        phone.scoreHole();
    }

    private String standing() throws Exception
    {
        return ( (String[]) phone.get( "labels" ) )[0];
    }

    @Test
    public void matchPlayCountsHolesWonAndEndsOnceTheLeadExceedsTheHolesLeft() throws Exception
    {
        // Event 2 is match play over holes 1..9.
        play( 2 );
        assertEquals( 2, event[0] );
        for( int h = 0; h < event[1]; h++ ) {
            opponent( 0, h, 0 );
        }
        // two birdies, then a par that halves the hole
        scoreAfter( 0, new int[] { 3, 3 } );
        assertEquals( "2 up", standing() );
        assertEquals( 0, phone.getInt( "boxPos" ) );
        phone.nextHole();
        // three more birdies: 5 up after 7 holes of 9
        scoreAfter( 3, new int[] { 3, 3, 3 } );
        // Five birdies against five pars make 5 up after 7 holes, with 2 of 9 left, so the lead
        // already exceeds the holes left.
        assertEquals( "You win! 5 up, 2 to play", standing() );
        assertEquals( 1, phone.getInt( "boxPos" ) );
    }

    @Test
    public void inPairsTheBetterScoreOfEachSideCounts() throws Exception
    {
        // Event 5 is pairs stroke play, so it has three opponent rows.
        play( 5 );
        assertEquals( 5, event[0] );
        // hole 1: the other side's best is 3; the partner's 4 stands for the player's 7
        opponent( 0, 0, 1 );
        opponent( 1, 0, -1 );
        opponent( 2, 0, 0 );
        // hole 2: the player's par beats the partner's double bogey
        opponent( 0, 1, 0 );
        opponent( 1, 1, 0 );
        opponent( 2, 1, 2 );
        scoreAfter( 0, new int[] { 7 } );
        int[] card = (int[]) phone.get( "scoreTable" );
        assertEquals( 3, card[22 * 5] );
        assertEquals( 4, card[22 * 6] );
        assertEquals( 4, card[22 * 5 + 1] );
        assertEquals( 4, card[22 * 6 + 1] );
    }

    @Test
    public void theBestNinesAndEighteenAreRecordedAfterTheirLastHole() throws Exception
    {
        play( 7 );
        assertEquals( 18, event[1] );
        for( int h = 0; h < event[1]; h++ ) {
            opponent( 0, h, 0 );
        }
        scoreAfter( 0, new int[] { 3, 4, 4, 4, 4, 4, 4, 4 } );
        int[] stats = (int[]) phone.get( "scoreCounters" );
        // 3 + 7 * 4 = 31, plus hole 9 at par 4 = 35.
        assertEquals( 35, stats[0] );
        assertEquals( 0, stats[1] + stats[2] );
        phone.nextHole();
        scoreAfter( 9, new int[] { 5, 5, 5, 5, 5, 5, 5, 5 } );
        assertEquals( 35, stats[0] );
        // 8 * 5 = 40, plus hole 18 at par 4 = 44, and 35 + 44 = 79.
        assertEquals( 44, stats[1] );
        assertEquals( 79, stats[2] );
    }

    @Test
    public void aWonEventsNoticesArriveFromTheirSender() throws Exception
    {
        play( 5 );
        for( int h = 0; h < event[1]; h++ ) {
            for( int r = 0; r < 3; r++ ) {
                opponent( r, h, 0 );
            }
        }
        phone.cheatRound( -3 );
        assertEquals( "Team wins!", standing() );
        assertEquals( "Your team won the event!", Phone.joined( (String[]) phone.get( "helpText" ) ) );
        phone.leaveRound();
        int notice = phone.noticeIndex( "New clubs" );
        assertTrue( notice >= 0 );
        assertEquals( "From: Sponsor", ( (String[][]) phone.get( "levelScripts" ) )[notice][1] );
    }
}
