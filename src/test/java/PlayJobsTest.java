import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The play jobs, each through AppHost as the phone starts it. */
public class PlayJobsTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        if( phone != null ) {
            phone.stop();
        }
    }

    private Phone career( boolean tips ) throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.newCareer( tips );
        return phone;
    }

    private short[] strokes() throws Exception
    {
        return (short[]) phone.get( "cellCounts" );
    }

    private void cheatMenu() throws Exception
    {
        phone.keys( new int[] { '7', '8', '3', '8', '3' } );
        assertTrue( phone.waitForMenu( 27, 3000 ) );
    }

    @Test
    public void j7CreateAGolferWithGenderLookAndName() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 1 );
        assertTrue( phone.waitForMenu( 22, 3000 ) );
        phone.key( Phone.RIGHT );
        assertEquals( 0x100, phone.getInt( "cursorState" ) & 0x100 );
        phone.keys( new int[] { Phone.DOWN, Phone.RIGHT } );
        assertEquals( 1, phone.getInt( "cursorState" ) & 0xFF );
        phone.key( Phone.SOFT_LEFT );
        assertTrue( phone.waitForMenu( 21, 3000 ) );
        phone.keys( new int[] { Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.SOFT_LEFT } );
        assertTrue( phone.waitForMenu( 23, 3000 ) );
        phone.key( Phone.SOFT_LEFT );
        assertTrue( phone.waitForMenu( 10, 5000 ) );
        assertTrue( phone.getInt( "cursorState" ) < 0 );
        assertEquals( "AB", new String( (char[]) phone.get( "charBuffer" ) ).trim() );
    }

    @Test
    public void j8TheInboxListsTheEventNoticeAndOpensIt() throws Exception
    {
        career( false );
        String[][] pages = (String[][]) phone.get( "levelScripts" );
        assertEquals( "* 1. Spring Cup", pages[0][0] );
        phone.key( Phone.FIRE );
        assertTrue( phone.waitForMenu( 14, 3000 ) );
        assertEquals( 0, ( (byte[]) phone.get( "cellFlags" ) )[0] & 0x80 );
        phone.key( Phone.SOFT_RIGHT );
        assertTrue( phone.waitForMenu( 10, 3000 ) );
    }

    @Test
    public void j10AimTurnsClubsSkipOneThreeFiveAndShotTypesCycle() throws Exception
    {
        career( false ).startEvent();
        int aim = phone.getInt( "aimDirection" );
        phone.key( Phone.LEFT );
        assertTrue( phone.getInt( "aimDirection" ) < aim );
        phone.keys( new int[] { '*', '*' } );
        assertEquals( 2, phone.getInt( "shotType" ) );
        assertEquals( 0, phone.getInt( "chosenAction" ) );
        phone.keys( new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN } );
        assertEquals( 6, phone.getInt( "chosenAction" ) );
        phone.keys( new int[] { Phone.UP, Phone.UP, Phone.UP, Phone.UP } );
        assertEquals( 16, phone.getInt( "chosenAction" ) );
    }

    @Test
    public void j11j12TheSwingMeterSetsPowerAndTheBallFliesAndRests() throws Exception
    {
        career( false ).startEvent();
        int startX = phone.getInt( "ballX" );
        phone.key( Phone.FIRE );
        assertEquals( 1, phone.getInt( "gameState" ) );
        phone.key( Phone.FIRE );
        assertEquals( 2, phone.getInt( "gameState" ) );
        int meter = phone.getInt( "meterPosition" );
        Thread.sleep( 300 );
        assertTrue( phone.getInt( "meterPosition" ) > meter );
        phone.finishSwing( 200 );
        assertTrue( phone.getInt( "shotPower" ) >= 190 );
        assertEquals( 0, phone.getInt( "gameState" ) );
        assertTrue( ( phone.getInt( "ballX" ) - startX ) >> 8 > 60 );
        assertEquals( 1, strokes()[0] );
    }

    @Test
    public void j16PauseMenuResumesAndEndsTheRound() throws Exception
    {
        career( false ).startEvent();
        phone.key( Phone.SOFT_RIGHT );
        assertTrue( phone.waitForMenu( 25, 3000 ) );
        phone.choose( 3 );
        assertTrue( phone.waitForState( 12, 3000 ) );
        phone.key( Phone.SOFT_LEFT );
        assertTrue( phone.waitForMenu( 25, 3000 ) );
        phone.choose( 4 );
        assertTrue( phone.waitForMenu( 26, 3000 ) );
        phone.choose( 1 );
        assertTrue( phone.waitForMenu( 10, 3000 ) );
        assertEquals( 0, phone.getInt( "autoAdvanceFlag" ) );
    }

    @Test
    public void j17PracticeModesPutTheBallBackAfterEachShot() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 2 );
        assertTrue( phone.waitForMenu( 28, 3000 ) );
        phone.choose( 3 );
        assertTrue( phone.waitForState( 12, 10000 ) );
        assertEquals( 2, phone.getInt( "actionCode" ) );
        assertEquals( 8, phone.terrain( phone.getInt( "ballX" ) >> 8, phone.getInt( "ballY" ) >> 8 ) );
        phone.swingRest( 60 );
        assertEquals( 0, strokes()[phone.getInt( "cursorIndex2" )] );
        assertEquals( 8, phone.terrain( phone.getInt( "ballX" ) >> 8, phone.getInt( "ballY" ) >> 8 ) );
        // the driving range starts every shot from the tee
        phone.key( Phone.SOFT_RIGHT );
        phone.choose( 4 );
        assertTrue( phone.waitForMenu( 7, 3000 ) );
        phone.key( Phone.SOFT_LEFT );
        assertTrue( phone.waitForMenu( 6, 3000 ) );
        phone.choose( 2 );
        phone.choose( 1 );
        assertTrue( phone.waitForState( 12, 10000 ) );
        int teeX = phone.getInt( "ballX" );
        phone.swingRest( 200 );
        assertEquals( teeX, phone.getInt( "ballX" ) );
    }

    @Test
    public void j18TheTutorialJudgesTheTeeShotAndMovesTheBallToTheTrees() throws Exception
    {
        career( true ).startEvent();
        assertTrue( ( (Boolean) phone.get( "highlightActive" ) ).booleanValue() );
        for( int i = 0; i < 30 && phone.get( "helpText" ) != null; i++ ) {
            phone.key( Phone.FIRE );
        }
        assertEquals( 0x1000, phone.getInt( "tutorialFlags" ) );
        int step = phone.getInt( "dialogStep" );
        phone.swingRest( 200 );
        assertEquals( step + 10, phone.getInt( "dialogStep" ) );
        assertEquals( 64, phone.getInt( "ballX" ) >> 8 );
        assertEquals( 18, phone.getInt( "ballY" ) >> 8 );
        assertEquals( 5, phone.terrain( 64, 18 ) );
    }

    @Test
    public void j30CheatMenuScoresTheHoleAndTheRound() throws Exception
    {
        career( false ).startEvent();
        cheatMenu();
        phone.keys( new int[] { Phone.DOWN, Phone.RIGHT } );
        assertEquals( 1, phone.getInt( "bonusValue" ) );
        phone.choose( 2 );
        assertEquals( 5, strokes()[0] );
        assertEquals( 6, phone.getInt( "gameState" ) );
    }
}
