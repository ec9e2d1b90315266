/*
 * Drives AppHost through MicroEmulator with the Phone helper, one fresh game per test, pressing
 * keys and then reading fields or calling private methods of GameScreen by reflection to check how
 * the menus lead from one screen to the next. Each test keeps its Phone in the shared field so the
 * @After method can destroy the MIDlet even when an assertion fails. Phone.start wipes the record
 * store under target first, so every test begins as a first launch that asks for the language and
 * the sound setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menu jobs, each through AppHost as the phone starts it. */
public class MenuJobsTest
{
    /**
     * Set by each test; set back to null by a test that has already ended the MIDlet itself, as
     * j31 does.
     */
    private Phone phone;

    /**
     * Runs after every test, passed or failed, so a running emulator is never left behind for the
     * next Phone.start.
     */
    @After
    public void stop() throws Exception
    {
        if( phone != null ) {
            phone.stop();
        }
    }

    @Test
    public void j1BootLoadsTheDataAndShowsTheFirstSplash() throws Exception
    {
        phone = Phone.start();
        // State 2 comes before any key is pressed, so the menu table checked below must already be
        // loaded; languageIndex -1 means no language has been chosen yet.
        phone.waitForState( 2 );
        assertEquals( 29, ( (int[][]) phone.get( "menuTable" ) ).length );
        assertEquals( 0, phone.getInt( "fontId" ) );
        assertEquals( -1, phone.getInt( "languageIndex" ) );
    }

    @Test
    public void j2SplashesThenTitleThenMainMenu() throws Exception
    {
        phone = Phone.start();
        phone.waitForState( 2 );
        // splashStep goes from 0 on the first splash to 2 by the time the language menu (0) comes
        // up.
        assertEquals( 0, phone.getInt( "splashStep" ) );
        phone.waitForMenu( 0 );
        assertEquals( 2, phone.getInt( "splashStep" ) );
        // FIRE accepts the language, which leads to the sound question (menu 1); SOFT_RIGHT
        // answers it, and the game passes through state 4 to the main menu (6).
        phone.key( Phone.FIRE );
        phone.waitForMenu( 1 );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForState( 4 );
        phone.waitForMenu( 6 );
    }

    @Test
    public void j3ChoosingTheLanguageLoadsItsTexts() throws Exception
    {
        phone = Phone.start();
        phone.waitForMenu( 0 );
        phone.key( Phone.FIRE );
        phone.waitForMenu( 1 );
        // Once FIRE confirms the first language, languageIndex is 0 and text 20 is read from that
        // language's strings.
        assertEquals( 0, phone.getInt( "languageIndex" ) );
        assertEquals( "Enable sound?", phone.call( "readString", new Class[] { int.class }, new Object[] { new Integer( 20 ) } ) );
    }

    @Test
    public void j4AnsweringNoTurnsSoundOff() throws Exception
    {
        // mainMenu answers the sound question with SOFT_LEFT for true and SOFT_RIGHT for false,
        // and bit 0 of dirtyFlags follows the answer; each call starts a fresh game, so the first
        // one is stopped before the second starts.
        phone = Phone.mainMenu( "", false );
        assertEquals( 0, phone.getInt( "dirtyFlags" ) & 1 );
        phone.stop();
        phone = Phone.mainMenu( "", true );
        assertEquals( 1, phone.getInt( "dirtyFlags" ) & 1 );
    }

    @Test
    public void j5OperatorSplashShowsLogoAndMessageThenTheTitle() throws Exception
    {
        // Phone.start writes these lines into the JAD as given; the message holds a literal
        // backslash escape, which the assertion below expects to come out as a space.
        phone = Phone.start( "Operator-Mode: 3\nOperator-Logo: gmg.png\nOperator-Message: Hello from\\u0020the operator\n" );
        phone.waitForMenu( 0 );
        phone.key( Phone.FIRE );
        phone.waitForMenu( 1 );
        phone.key( Phone.SOFT_RIGHT );
        // With an operator mode set, menu 20 comes between the sound question and state 4, and
        // FIRE leaves it.
        phone.waitForMenu( 20 );
        assertNotNull( phone.get( "background" ) );
        assertEquals( "Hello from the operator", Phone.joined( (String[]) phone.get( "footerLines" ) ) );
        phone.key( Phone.FIRE );
        phone.waitForState( 4 );
        phone.waitForMenu( 6 );
    }

    @Test
    public void j6MainMenuOpensTheChosenScreenAndComesBack() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        // choose presses DOWN until the cursor (frameTick) reaches the item, then FIRE: item 5
        // opens menu 11, SOFT_RIGHT goes back, and item 2 opens menu 28.
        phone.choose( 5 );
        phone.waitForMenu( 11 );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 6 );
        phone.choose( 2 );
        phone.waitForMenu( 28 );
    }

    @Test
    public void j21StatisticsListTheCounters() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 5 );
        phone.waitForMenu( 11 );
        String[][] lines = (String[][]) phone.get( "levelScripts" );
        // On a fresh store the statistics list has 33 lines, with best scores shown as -- and
        // counters as 0.
        assertEquals( 33, lines.length );
        assertEquals( "Best front 9 : --", lines[0][0] );
        assertEquals( "Holes played : 0", lines[3][0] );
        phone.key( Phone.DOWN );
        assertEquals( 1, phone.getInt( "listIndex" ) );
    }

    @Test
    public void j22RecordsShowTodaysCalendarAndTrophiesTheirGrid() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 3 );
        phone.waitForMenu( 13 );
        // The expected month comes from the host clock, so the check holds on any day.
        java.util.Calendar today = java.util.Calendar.getInstance();
        String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
            "October", "November", "December" };
        assertEquals( months[today.get( java.util.Calendar.MONTH )], phone.get( "dateText" ) );
        String[] rows = (String[]) phone.get( "calendarRows" );
        assertTrue( rows[0].startsWith( "Su" ) );
        assertEquals( "No records yet.", ( (String[][]) phone.get( "levelScripts" ) )[0][0] );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 6 );
        // After SOFT_RIGHT returns to the main menu, item 4 opens menu 2.
        phone.choose( 4 );
        phone.waitForMenu( 2 );
    }

    @Test
    public void j23OptionsToggleSoundVibrationAndTipsAndResetNeedsProgress() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 6 );
        phone.waitForMenu( 9 );
        // Options 1, 2 and 3 flip bits 0x01, 0x02 and 0x10 of dirtyFlags. XOR with the starting
        // value keeps the check free of the defaults: a start of 0x01 gives 0x12.
        int before = phone.getInt( "dirtyFlags" );
        phone.choose( 1 );
        phone.choose( 2 );
        phone.choose( 3 );
        assertEquals( before ^ 0x13, phone.getInt( "dirtyFlags" ) );
        phone.choose( 7 );
        phone.waitForMenu( 17 );
    }

    @Test
    public void j24HelpPagesTurnAndAboutOpens() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.choose( 6 );
        phone.waitForMenu( 9 );
        phone.choose( 5 );
        phone.waitForMenu( 3 );
        // RIGHT moves monthStep from 0 to 1, the next help page; SOFT_RIGHT returns to the options
        // menu, where item 6 opens menu 5.
        assertEquals( 0, phone.getInt( "monthStep" ) );
        phone.key( Phone.RIGHT );
        assertEquals( 1, phone.getInt( "monthStep" ) );
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 9 );
        phone.choose( 6 );
        phone.waitForMenu( 5 );
    }

    @Test
    public void j31ExitEndsTheMidlet() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        // SOFT_RIGHT on the main menu opens the confirmation (menu 24) and SOFT_LEFT confirms;
        // key() sends no release once gameThread is null.
        phone.key( Phone.SOFT_RIGHT );
        phone.waitForMenu( 24 );
        phone.key( Phone.SOFT_LEFT );
        assertNull( phone.get( "gameThread" ) );
        // Cleared so @After does not stop a MIDlet that has already ended.
        phone = null;
    }
}
