/*
 * Plays through the career and practice flows of AppHost under the emulator. Phone's helpers
 * create a golfer, start events, swing, place the ball and score holes with the cheat menu, and
 * the checks read GameScreen's fields by reflection. Ball positions are fixed-point: placeBall and
 * terrain shift hole units left by 8, so the tests shift ballX, ballY and holeX right by 8 to
 * compare in hole units. strokes holds one count per hole, indexed like holeIndex, and every test
 * starts a fresh game that @After stops.
 */
import static org.junit.Assert.assertEquals;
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

    /**
     * Reaches the inbox with a new golfer; newCareer first flips option 3 (bit 0x10 of dirtyFlags)
     * when it differs from tips, which the tutorial test needs on.
     */
    private Phone career( boolean tips ) throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.newCareer( tips );
        return phone;
    }

    private short[] strokes() throws Exception
    {
        return (short[]) phone.get( "strokes" );
    }

    @Test
    public void j7CreateAGolferWithGenderLookAndName() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 1 );
        phone.waitForMenu( 22 );
        phone.key( Phone.RIGHT );
        // RIGHT sets bit 0x100 of cursorState, and DOWN then RIGHT set its low byte to 1.
        assertEquals( 0x100, phone.getInt( "cursorState" ) & 0x100 );
        phone.keys( new int[] { Phone.DOWN, Phone.RIGHT } );
        assertEquals( 1, phone.getInt( "cursorState" ) & 0xFF );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForMenu( 21 );
        // These keys on the name screen (21) lead to the confirmation (23); the last assertion
        // expects them to spell AB, and cursorState turns negative once the inbox opens.
        phone.keys( new int[] { Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.SOFT_LEFT } );
        phone.waitForMenu( 23 );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForMenu( 10 );
        assertTrue( phone.getInt( "cursorState" ) < 0 );
        assertEquals( "AB", new String( (char[]) phone.get( "charBuffer" ) ).trim() );
    }

    @Test
    public void j8TheInboxListsTheEventNoticeAndOpensIt() throws Exception
    {
        career( false );
        String[][] pages = (String[][]) phone.get( "levelScripts" );
        // The first event's notice title starts with *; opening it (menu 14) leaves bit 0x80 of
        // cellFlags[0] clear, and SOFT_RIGHT goes back to the inbox.
        assertEquals( "* 1. Spring Cup", pages[0][0] );
        phone.key( Phone.FIRE );
        phone.waitForMenu( 14 );
        assertEquals( 0, ( (byte[]) phone.get( "cellFlags" ) )[0] & 0x80 );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 10 );
    }

    @Test
    public void j10AimTurnsClubsSkipOneThreeFiveAndShotTypesCycle() throws Exception
    {
        career( false ).startEvent();
        int aim = phone.getInt( "aimDirection" );
        // LEFT lowers aimDirection, and two '*' presses bring shotType to 2.
        phone.key( Phone.LEFT );
        assertTrue( phone.getInt( "aimDirection" ) < aim );
        phone.keys( new int[] { '*', '*' } );
        assertEquals( 2, phone.getInt( "shotType" ) );
        assertEquals( 0, phone.getInt( "chosenAction" ) );
        // DOWN steps the club by 2 (0, 2, 4, 6); from 6, four UP presses go 4, 2, 0 and then wrap
        // to 16.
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
        // The first FIRE shows the meter (gameState 1) and the second starts it (2); after 300 ms
        // meterPosition must have grown.
        phone.key( Phone.FIRE );
        assertEquals( 1, phone.getInt( "gameState" ) );
        phone.key( Phone.FIRE );
        assertEquals( 2, phone.getInt( "gameState" ) );
        int meter = phone.getInt( "meterPosition" );
        Thread.sleep( 300 );
        assertTrue( phone.getInt( "meterPosition" ) > meter );
        // finishSwing stops the meter at 200 or more, so shotPower ends at 190 or more. Once the
        // ball rests it has moved more than 60 hole units in x, and one stroke is counted.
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
        // SOFT_RIGHT in play opens the pause menu (25), item 3 resumes play, and SOFT_LEFT reopens
        // it; item 4, then item 1 of its confirmation, quits to the inbox with autoAdvanceFlag
        // cleared.
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
        phone.choose( 3 );
        phone.waitForState( 12 );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForMenu( 25 );
        phone.choose( 4 );
        phone.waitForMenu( 26 );
        phone.choose( 1 );
        phone.waitForMenu( 10 );
        assertEquals( 0, phone.getInt( "autoAdvanceFlag" ) );
    }

    @Test
    public void j17PracticeModesPutTheBallBackAfterEachShot() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 2 );
        phone.waitForMenu( 28 );
        phone.choose( 3 );
        phone.waitForState( 12 );
        // Practice item 3 starts with actionCode 2 on terrain 8; a swing there counts no stroke
        // and the ball stays on terrain 8.
        assertEquals( 2, phone.getInt( "actionCode" ) );
        assertEquals( 8, phone.terrain( phone.getInt( "ballX" ) >> 8, phone.getInt( "ballY" ) >> 8 ) );
        phone.swingRest( 60 );
        assertEquals( 0, strokes()[phone.getInt( "holeIndex" )] );
        assertEquals( 8, phone.terrain( phone.getInt( "ballX" ) >> 8, phone.getInt( "ballY" ) >> 8 ) );
        // the driving range starts every shot from the tee
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
        // Pause item 7 shows course info (12) and SOFT_RIGHT returns to the pause menu; item 4
        // then leads through menu 7 back to the main menu.
        phone.choose( 7 );
        phone.waitForMenu( 12 );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
        assertEquals( 12, phone.getInt( "levelIndex" ) );
        phone.choose( 4 );
        phone.waitForMenu( 7 );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForMenu( 6 );
        phone.choose( 2 );
        phone.waitForMenu( 28 );
        phone.choose( 1 );
        phone.waitForState( 12 );
        // Practice item 1 puts the ball back at the tee's x after a full swing.
        int teeX = phone.getInt( "ballX" );
        phone.swingRest( 200 );
        assertEquals( teeX, phone.getInt( "ballX" ) );
    }

    @Test
    public void j18TheTutorialJudgesTheTeeShotAndMovesTheBallToTheTrees() throws Exception
    {
        career( true ).startEvent();
        // With tips on, the first event opens with highlightActive set and help texts shown; FIRE
        // is pressed at most 30 times, until helpText is null.
        assertTrue( ( (Boolean) phone.get( "highlightActive" ) ).booleanValue() );
        for( int i = 0; i < 30 && phone.get( "helpText" ) != null; i++ ) {
            phone.key( Phone.FIRE );
        }
        assertEquals( 0x1000, phone.getInt( "tutorialFlags" ) );
        // The tee shot raises dialogStep by 10, and the tutorial moves the ball to (64, 18), which
        // is terrain 5.
        int step = phone.getInt( "dialogStep" );
        phone.swingRest( 200 );
        assertEquals( step + 10, phone.getInt( "dialogStep" ) );
        assertEquals( 64, phone.getInt( "ballX" ) >> 8 );
        assertEquals( 18, phone.getInt( "ballY" ) >> 8 );
        assertEquals( 5, phone.terrain( 64, 18 ) );
    }

    @Test
    public void j18TheTutorialReplayedFromPracticeGivesTheCareerBackOnMenu() throws Exception
    {
        career( false );
        // Setting levelIndex to 1 gives the career some progress. Replaying practice item 4 and
        // leaving through pause item 6 must return to the main menu with levelIndex still 1 and
        // gameOverFlag false.
        phone.set( "levelIndex", new Byte( (byte) 1 ) );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 6 );
        phone.choose( 2 );
        phone.waitForMenu( 28 );
        phone.choose( 4 );
        phone.waitForState( 12 );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
        phone.choose( 6 );
        phone.waitForMenu( 6 );
        assertEquals( 1, phone.getInt( "levelIndex" ) );
        assertEquals( Boolean.FALSE, phone.get( "gameOverFlag" ) );
    }

    @Test
    public void j30CheatMenuScoresTheHoleAndTheRound() throws Exception
    {
        career( false ).startEvent();
        phone.cheatMenu();
        // DOWN then RIGHT raise bonusValue to 1, so scoring the hole gives 5 strokes, one more
        // than the 4 that cheatHole leaves in j9, and gameState 6.
        phone.keys( new int[] { Phone.DOWN, Phone.RIGHT } );
        assertEquals( 1, phone.getInt( "bonusValue" ) );
        phone.choose( 2 );
        assertEquals( 5, strokes()[0] );
        assertEquals( 6, phone.getInt( "gameState" ) );
    }


    @Test
    public void j9ARoundIsSavedOnQuittingAndContinuedAtItsHole() throws Exception
    {
        career( false ).startEvent();
        // The round begins at hole 0 with the ball on the tee.
        assertEquals( 0, phone.getInt( "holeIndex" ) );
        assertEquals( phone.getInt( "teeX" ), phone.getInt( "ballX" ) );
        // cheatHole scores hole 0 and moves to hole 1. Quitting through pause item 4 and
        // confirmation item 1 keeps the round, and the Event in progress notice resumes it at hole
        // 1 with hole 0's 4 strokes.
        phone.cheatHole();
        assertEquals( 1, phone.getInt( "holeIndex" ) );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
        phone.choose( 4 );
        phone.waitForMenu( 26 );
        phone.choose( 1 );
        phone.waitForMenu( 10 );
        phone.toNotice( "Event in progress" );
        phone.startEvent();
        assertEquals( 1, phone.getInt( "holeIndex" ) );
        assertEquals( 4, strokes()[0] );
    }

    @Test
    public void j13OutOfBoundsCostsAStrokeAndReplaysFromThePreviousSpot() throws Exception
    {
        career( false ).startEvent();
        // From (16, 48), aimed straight at (16, 0), a full shot ends in gameState 10; FIRE replays
        // from the same spot with 2 strokes, the swing plus the penalty.
        phone.placeBall( 16, 48, 16, 0 );
        phone.key( Phone.FIRE );
        phone.key( Phone.FIRE );
        phone.finishSwing( 200 );
        assertEquals( 10, phone.getInt( "gameState" ) );
        phone.key( Phone.FIRE );
        phone.waitFor( "gameState", -1, 0 );
        assertEquals( 16, phone.getInt( "ballX" ) >> 8 );
        assertEquals( 48, phone.getInt( "ballY" ) >> 8 );
        assertEquals( 2, strokes()[0] );
    }

    @Test
    public void j13WaterOffersAReplayOrADropAtTheLastDrySpot() throws Exception
    {
        career( false ).startEvent();
        // hole 2 has the water: a wedge from the fairway's edge, straight at it
        phone.cheatHole();
        // On hole 1, DOWN cycles the clubs until chosenAction is 14, and a swing at power 100 ends
        // in gameState 8.
        phone.placeBall( 75, 62, 75, 80 );
        while( phone.getInt( "chosenAction" ) != 14 ) {
            phone.key( Phone.DOWN );
        }
        phone.swingRest( 100 );
        assertEquals( 8, phone.getInt( "gameState" ) );
        // SOFT_RIGHT takes the drop: x stays 75 and y moves past 62 onto a terrain other than 3,
        // with 2 strokes and scoreCounters[19] at 1.
        phone.key( Phone.SOFT_RIGHT );
        phone.waitFor( "gameState", -1, 0 );
        int x = phone.getInt( "ballX" ) >> 8, y = phone.getInt( "ballY" ) >> 8;
        assertEquals( 75, x );
        assertTrue( y > 62 && phone.terrain( x, y ) != 3 );
        assertEquals( 2, strokes()[1] );
        assertEquals( 1, ( (int[]) phone.get( "scoreCounters" ) )[19] );
    }

    @Test
    public void j14HolingOutCountsTheHoleAndShowsTheScorecard() throws Exception
    {
        career( false ).startEvent();
        int holeX = phone.getInt( "holeX" ) >> 8, holeY = phone.getInt( "holeY" ) >> 8;
        // Each pass puts the ball 3 units left of the hole, aimed at it, picks club 16 with UP and
        // putts 12 harder than the last, starting at 40; the loop stops when gameState leaves 0 or
        // after 8 putts.
        for( int putt = 0; putt < 8 && phone.getInt( "gameState" ) == 0; putt++ )
        {
            phone.placeBall( holeX - 3, holeY, holeX, holeY );
            while( phone.getInt( "chosenAction" ) != 16 ) {
                phone.key( Phone.UP );
            }
            phone.swingRest( 40 + putt * 12 );
        }
        // Holing out shows the scorecard (6) and counts 1 in scoreCounters[3].
        assertEquals( 6, phone.getInt( "gameState" ) );
        int[] stats = (int[]) phone.get( "scoreCounters" );
        assertEquals( 1, stats[3] );
        assertTrue( strokes()[0] >= 1 );
    }

    @Test
    public void j15WinningAnEventSavesATrophyAndUnlocksTheNext() throws Exception
    {
        career( false ).startEvent();
        // cheatRound(-3) presses LEFT three times, so the round scores three under par, a win, and
        // boxPos is then positive.
        phone.cheatRound( -3 );
        assertTrue( phone.getInt( "boxPos" ) > 0 );
        // leaveRound presses FIRE until gameState is 6 and then '#'. The win raises levelIndex to
        // 1, counts 1 in scoreCounters[15], stores a nonzero winDates[0] and adds the second
        // event's notice.
        phone.leaveRound();
        assertEquals( 1, phone.getInt( "levelIndex" ) );
        assertEquals( 1, ( (int[]) phone.get( "scoreCounters" ) )[15] );
        assertTrue( ( (int[]) phone.get( "winDates" ) )[0] != 0 );
        assertTrue( phone.noticeIndex( "2. Lakeside Open" ) >= 0 );
    }

    @Test
    public void j19AfterTheCareerAnyEventCanBeReplayed() throws Exception
    {
        career( false );
        // With levelIndex at 11 the career is finished after this win, so currentKey is 0. The
        // Replay events notice opens menu 15, where two DOWN presses choose the event that starts
        // at levelIndex 2.
        phone.set( "levelIndex", new Byte( (byte) 11 ) );
        phone.startEvent();
        phone.cheatRound( -3 );
        phone.leaveRound();
        assertEquals( 0, phone.getInt( "currentKey" ) );
        phone.toNotice( "Replay events" );
        phone.key( Phone.FIRE );
        phone.waitForMenu( 15 );
        phone.keys( new int[] { Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT } );
        phone.waitForMenu( 14 );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForState( 12 );
        assertEquals( 2, phone.getInt( "levelIndex" ) );
    }

    @Test
    public void j20CourseInfoRatesTheEventFromThePauseMenu() throws Exception
    {
        career( false ).startEvent();
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
        // Pause item 7 shows course info; dialogLines[1] is joined so the check does not depend on
        // where the lines wrap.
        phone.choose( 7 );
        phone.waitForMenu( 12 );
        String[][] lines = (String[][]) phone.get( "dialogLines" );
        assertEquals( "Difficulty: Very easy", Phone.joined( lines[1] ) );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 25 );
    }
}
