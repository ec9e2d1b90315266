/*
 * Tests the game's system jobs through a Phone harness, each test building its own phone because
 * the descriptor text and sound switch it starts with differ. Tests push keys, wait for menu
 * numbers or game states, and read internal fields by name. The teardown stops the phone only when
 * a test got as far as creating one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The system jobs: record store, interruption, sound, vibration and backlight, operator link. */
public class SystemJobsTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        if( phone != null ) {
            phone.stop();
        }
    }

    @Test
    public void j25TheGolferIsSavedAndBackAfterARestart() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.key( Phone.FIRE );
        phone.waitForMenu( 22 );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForMenu( 21 );
        phone.keys( new int[] { Phone.UP, Phone.UP, Phone.SOFT_LEFT } );
        phone.waitForMenu( 23 );
        phone.key( Phone.SOFT_LEFT );
        phone.waitForMenu( 10 );
        // The name is copied out before the phone stops, so it can be compared with what the
        // restarted game shows.
        String name = new String( (char[]) phone.get( "charBuffer" ) );
        assertEquals( 'B', name.charAt( 0 ) );
        phone.stop();

        // Phone.start rather than mainMenu, so the test sees the first menu the restarted game
        // reaches.
        phone = Phone.start( "", false );
        // a saved language skips its question
        phone.waitForMenu( 1 );
        assertEquals( name, new String( (char[]) phone.get( "charBuffer" ) ) );
    }

    @Test
    public void j26AnInterruptionPausesUntilAKey() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        phone.interrupt();
        // An interruption sets both bits of the 0x11 mask; resuming clears 0x01 but leaves 0x10
        // set until a key arrives.
        assertEquals( 0x11, phone.getInt( "pauseFlags" ) & 0x11 );
        phone.resume();
        assertEquals( 0x10, phone.getInt( "pauseFlags" ) & 0x11 );
        int[] screen = phone.pixels();
        // With rows of 176 pixels, index 176 * 10 + 10 is column 10 of row 10, which must read
        // opaque black.
        assertEquals( 0xFF000000, screen[176 * 10 + 10] );
        phone.key( Phone.DOWN );
        assertEquals( 0, phone.getInt( "pauseFlags" ) & 0x10 );
        phone.waitForMenu( 6 );
    }

    @Test
    public void j27MusicPlaysWithSoundOnAndStopsWhenItIsTurnedOff() throws Exception
    {
        phone = Phone.mainMenu( "", true );
        assertEquals( 1, phone.getInt( "dirtyFlags" ) & 1 );
        Player music = null;
        // Polls every 30 ms, for up to Phone.TIMEOUT, until the first player exists and has
        // started.
        for( long end = System.currentTimeMillis() + Phone.TIMEOUT; ( music == null || music.getState() != Player.STARTED ) && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 30 );
            music = ( (Player[]) phone.get( "players" ) )[0];
        }
        assertEquals( 241, ( (int[]) phone.get( "channelLevels" ) )[0] );
        assertEquals( Player.STARTED, music.getState() );
        phone.choose( 6 );
        phone.waitForMenu( 9 );
        // Choosing 1 on menu 9 must clear bit 0 of dirtyFlags and take the music out of the
        // started state.
        phone.choose( 1 );
        assertEquals( 0, phone.getInt( "dirtyFlags" ) & 1 );
        assertFalse( music.getState() == Player.STARTED );
    }

    @Test
    public void j28TheBacklightIsKeptOnAndAHoledPuttVibrates() throws Exception
    {
        phone = Phone.mainMenu( "", false );
        assertTrue( ( (Long) phone.get( "frameTime" ) ).longValue() > 0 );
        assertEquals( 2, phone.getInt( "dirtyFlags" ) & 2 );
        // Practice, putting green: every putt starts again near the hole
        phone.choose( 2 );
        phone.waitForMenu( 28 );
        phone.choose( 3 );
        phone.waitForState( 12 );
        boolean vibrated = false;
        // Up to 12 putts, each released at a meter position 10 further than the last (60, 70, and
        // so on to 170), or sooner if the state leaves 2.
        for( int putt = 0; putt < 12 && !vibrated; putt++ )
        {
            phone.key( Phone.FIRE );
            phone.key( Phone.FIRE );
            while( phone.getInt( "gameState" ) == 2 && phone.getInt( "meterPosition" ) < 60 + putt * 10 ) {
                Thread.sleep( 3 );
            }
            phone.tap( Phone.FIRE );
            // Checks lastSwitchTime every 10 ms until it turns nonzero, the putt ends back in
            // state 0, or the timeout passes.
            for( long end = System.currentTimeMillis() + Phone.TIMEOUT; !vibrated && phone.getInt( "gameState" ) != 0
                && System.currentTimeMillis() < end; )
            {
                vibrated |= ( (Long) phone.get( "lastSwitchTime" ) ).longValue() != 0;
                Thread.sleep( 10 );
            }
        }
        assertTrue( vibrated );
    }

    @Test
    public void j29TheOperatorLinkRequestsItsUrl() throws Exception
    {
        // The link points at the local machine; Phone.requests records each URL asked for, and the
        // last one must be this.
        String url = "http://127.0.0.1:8089/buy";
        // Each descriptor attribute is a Key: value line ending in a newline.
        phone = Phone.mainMenu( "Operator-Mode: 2\nOperator-Menu: Buy more\nOperator-Prompt: Get the full game?\n"
            + "Operator-URL: " + url + "\n", false );
        phone.choose( 6 );
        phone.waitForMenu( 19 );
        assertEquals( "Get the full game?", ( (String[]) phone.get( "headerLines" ) )[0] );
        phone.key( Phone.FIRE );
        // MicroEmulator answers that the MIDlet need not exit, which the game takes as not opened
        phone.waitForMenu( 20 );
        assertEquals( url, Phone.requests.lastElement() );
    }
}
