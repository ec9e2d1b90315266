/*
 * Checks the rules under the menus by calling private GameScreen methods through Phone.call and
 * reading its fields: key mapping, cheat matching, placeholder substitution, record saving and the
 * calendar. All the tests share one game, started once at the main menu with sound off. Because
 * they share it, a test that depends on a field sets that field itself rather than trusting the
 * order the tests run in. Fields changed here, such as actionFlags, recordData and calendarRows,
 * stay changed for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu and system jobs rest on, on one running game at its main menu. */
public class MenuRulesTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.mainMenu( "", false );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        phone.stop();
    }

    private static Object call( String name, Class[] types, Object[] args ) throws Exception
    {
        return phone.call( name, types, args );
    }

    /**
     * keyToAction takes a raw key code and returns its action bits, which reflection hands back
     * boxed as an Integer.
     */
    private static int action( int keyCode ) throws Exception
    {
        return ( (Integer) call( "keyToAction", new Class[] { int.class }, new Object[] { new Integer( keyCode ) } ) ).intValue();
    }

    private static String text( int id ) throws Exception
    {
        return (String) call( "readString", new Class[] { int.class }, new Object[] { new Integer( id ) } );
    }

    @Test
    public void keyMapGivesEachPhoneKeyItsActionAndOthersNone() throws Exception
    {
        // FIRE maps to 0x100000 alone, while '5' gives 0x100020, the same bit plus 0x20; a key
        // with no mapping, such as 'x', gives -1.
        assertEquals( 0x100000, action( Phone.FIRE ) );
        assertEquals( 0x1000000, action( Phone.SOFT_LEFT ) );
        assertEquals( 0x100020, action( '5' ) );
        assertEquals( 0x800, action( '*' ) );
        assertEquals( -1, action( 'x' ) );
    }

    @Test
    public void cheatSequenceMatchesOnlyItsLastFiveKeys() throws Exception
    {
        // Cleared first because the shared game may already have bit 0 set from an earlier run of
        // the sequence.
        phone.set( "actionFlags", new Integer( 0 ) );
        phone.keys( new int[] { '7', '8', '3', '8', '4' } );
        assertEquals( 0, phone.getInt( "actionFlags" ) & 1 );
        // Only the last five keys count. 7,8,3,8,4 ends on a wrong key and sets nothing, while
        // 1,7,8,3,8,3 ends in 7,8,3,8,3 and sets bit 0 despite the leading 1.
        phone.keys( new int[] { '1', '7', '8', '3', '8', '3' } );
        assertEquals( 1, phone.getInt( "actionFlags" ) & 1 );
    }

    @Test
    public void placeholdersAreReplacedOnlyInTheirListedTexts() throws Exception
    {
        phone.set( "dialogTimer", new Integer( 195 ) );
        // Texts 74 and 43 come back with their placeholder filled in, while text 177 keeps %4% and
        // %18% as written, since it is not one of the texts that get replaced.
        assertEquals( "From: Caddie", text( 74 ) );
        assertEquals( "Month: " + phone.get( "dateText" ), text( 43 ) );
        assertEquals( "%4% up, %18% to play", text( 177 ) );
        // With the same placeholder 4 and value 12, text 337 gives 12 m but text 346 gives PW, so
        // the value goes only into a text that holds that placeholder.
        assertEquals( "12 m", call( "replacePlaceholder", new Class[] { int.class, String.class, String.class },
            new Object[] { new Integer( 4 ), text( 337 ), "12" } ) );
        assertEquals( "PW", call( "replacePlaceholder", new Class[] { int.class, String.class, String.class },
            new Object[] { new Integer( 4 ), text( 346 ), "12" } ) );
    }

    @Test
    public void savingAgainReplacesTheOneRecord() throws Exception
    {
        // The test relies on saveRecord(0) writing whatever recordData[0] holds at the time of the
        // call.
        byte[][] records = (byte[][]) phone.get( "recordData" );
        records[0] = new byte[] { 1, 2, 3 };
        call( "saveRecord", new Class[] { int.class }, new Object[] { new Integer( 0 ) } );
        records[0] = new byte[] { 4, 5 };
        call( "saveRecord", new Class[] { int.class }, new Object[] { new Integer( 0 ) } );
        assertArrayEquals( new byte[] { 4, 5 }, (byte[]) call( "loadRecord", new Class[] { int.class }, new Object[] { new Integer( 0 ) } ) );
        // Opening with false fails unless the store already exists; a single record after two
        // saves shows the second save replaced the first.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore( "BRRS0", false );
        assertEquals( 1, store.getNumRecords() );
        store.closeRecordStore();
    }

    @Test
    public void calendarStartsTheMonthOnItsWeekdayAndCountsLeapDays() throws Exception
    {
        Class[] types = { int.class, int.class, int.class };
        // February 2024 starts on a Thursday and has 29 days; the 29th is selected
        call( "buildCalendar", types, new Object[] { new Integer( 28 ), new Integer( 1 ), new Integer( 2024 ) } );
        String[] rows = (String[]) phone.get( "calendarRows" );
        assertEquals( "Su  Mo  Tu  We  Th  Fr  Sa  ", rows[0] );
        // February 2024 starts on a Thursday, so four dash cells come before day 1.
        assertEquals( "-   -   -   -   1   2   3 ", rows[1].substring( 0, 26 ) );
        assertEquals( 4, phone.getInt( "colWidth" ) );
        assertEquals( 4, phone.getInt( "questReward" ) );
        // February 2023 has 28 days, starting on a Wednesday
        call( "buildCalendar", types, new Object[] { new Integer( 0 ), new Integer( 1 ), new Integer( 2023 ) } );
        rows = (String[]) phone.get( "calendarRows" );
        assertEquals( 3, phone.getInt( "colWidth" ) );
        // Row 5 holds no 29 because February 2023 ends on the 28th.
        assertEquals( -1, rows[5].indexOf( "29" ) );
    }
}
