import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs AppHost the way the phone host does, through MicroEmulator's Headless runner (no window), and
 * gives tests the phone's keys, the game's state and the screen.
 */
public final class Phone
{
    /**
     * The negative codes the phone sends for its arrows, fire and soft keys; other keys are passed
     * as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The GameScreen being shown; every field read, write and call below goes through it by
     * reflection.
     */
    public final Object screen;

    /** How long a step waits for the state that the next key needs; a fast machine never waits it out. */
    public static final long TIMEOUT = 30000;

    private Phone( Object screen )
    {
        this.screen = screen;
    }

    /** The URLs that the game handed to platformRequest, in order. */
    public static final java.util.Vector requests = new java.util.Vector();

    static
    {
        // The emulator reports a platformRequest only as a user message, so URLs are picked out by
        // its prefix. The listener is added once per class load, so requests gathers across all
        // tests in the JVM.
        org.microemu.app.ui.Message.addListener( new org.microemu.app.ui.MessageListener()
        {
            public void showMessage( int level, String title, String text, Throwable throwable )
            {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if( text != null && text.startsWith( prefix ) ) {
                    requests.addElement( text.substring( prefix.length() ) );
                }
            }
        } );
    }

    /**
     * Starts AppHost with the given application properties ("Key: value" lines of a JAD) and
     * waits until its screen is shown. The record store is kept in files under user.home, which
     * the build points at target/home; a fresh start wipes it first.
     */
    public static Phone start( String properties, boolean fresh ) throws Exception
    {
        File home = new File( System.getProperty( "user.home" ), ".microemulator" );
        // Deletes only under a path containing "target", so a run outside the build never wipes a
        // real home's store.
        if( fresh && home.getPath().indexOf( "target" ) >= 0 ) {
            delete( home );
        }
        File jad = File.createTempFile( "golf", ".jad" );
        jad.deleteOnExit();
        PrintStream out = new PrintStream( new FileOutputStream( jad ) );
        out.println( "MIDlet-Name: Golf" );
        out.println( "MIDlet-Vendor: Golf" );
        out.println( "MIDlet-Version: 1.0" );
        out.println( "MIDlet-1: Golf, , AppHost" );
        // print, not println: the caller's text must end each line with "\n" itself.
        out.print( properties );
        out.close();
        // Cleared first, so the loop below cannot find the MIDlet of an earlier start.
        MIDletBridge.clear();
        // "--rms file" keeps records in files, so a later start that is not fresh sees what the
        // last game saved.
        Headless.main( new String[] { "--rms", "file", "AppHost", "--propertiesjad", jad.getAbsolutePath() } );
        for( long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end; )
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if( midlet != null && midlet.getClass().getName().equals( "AppHost" ) )
            {
                Object current = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess().getCurrent();
                // Waits for GameScreen to be current, since every access below needs it.
                if( current != null && current.getClass().getName().equals( "GameScreen" ) ) {
                    return new Phone( current );
                }
            }
            Thread.sleep( 50 );
        }
        throw new IllegalStateException( "AppHost did not show its screen" );
    }

    public static Phone start( String properties ) throws Exception
    {
        return start( properties, true );
    }

    public static Phone start() throws Exception
    {
        return start( "", true );
    }

    private static void delete( File f )
    {
        File[] list = f.listFiles();
        // listFiles gives null for a plain file, which ends the recursion there.
        for( int i = 0; list != null && i < list.length; i++ ) {
            delete( list[i] );
        }
        f.delete();
    }

    /** Answers the first start's language and sound questions and waits for the main menu. */
    public static Phone mainMenu( String properties, boolean sound ) throws Exception
    {
        Phone phone = start( properties );
        phone.waitForMenu( 0 );
        phone.key( FIRE );
        phone.waitForMenu( 1 );
        // SOFT_LEFT answers Yes to sound, SOFT_RIGHT No.
        phone.key( sound ? SOFT_LEFT : SOFT_RIGHT );
        phone.waitForMenu( 6 );
        return phone;
    }

    /** Moves the menu cursor down (it wraps) to the given item and selects it with FIRE. */
    public void choose( int item ) throws Exception
    {
        moveTo( item );
        key( FIRE );
    }

    /** Moves the menu cursor down (it wraps) to the given item. */
    public void moveTo( int item ) throws Exception
    {
        // The cursor is read from frameTick; 20 DOWN presses cover any menu that wraps, and an
        // item never reached fails below.
        for( int i = 0; i < 20 && getInt( "frameTick" ) != item; i++ ) {
            key( DOWN );
        }
        if( getInt( "frameTick" ) != item ) {
            throw new IllegalStateException( "no menu item " + item );
        }
    }

    /** From the main menu: tips on or off, then a new golfer, up to the inbox (screen 10). */
    public void newCareer( boolean tips ) throws Exception
    {
        // Bit 0x10 of dirtyFlags is the tips option; options item 3 toggles it only when it
        // differs from the wish.
        if( ( getInt( "dirtyFlags" ) & 0x10 ) != ( tips ? 0x10 : 0 ) )
        {
            choose( 6 );
            waitForMenu( 9 );
            choose( 3 );
            key( SOFT_RIGHT );
            waitForMenu( 6 );
        }
        choose( 1 );
        waitForMenu( 22 );
        key( SOFT_LEFT );
        waitForMenu( 21 );
        keys( new int[] { UP, SOFT_LEFT } );
        waitForMenu( 23 );
        key( SOFT_LEFT );
        waitForMenu( 10 );
    }

    /** From the inbox: opens the first notice and starts its event; waits for play. */
    public void startEvent() throws Exception
    {
        key( FIRE );
        waitForMenu( 14 );
        key( SOFT_LEFT );
        waitForState( 12 );
        tick();
    }

    /** Puts the ball at a spot of the hole (in the hole's units) and aims it at another. */
    public void placeBall( int x, int y, int aimX, int aimY ) throws Exception
    {
        // Positions are fixed point with 8 fraction bits: spot (16, 48) is stored as (4096,
        // 12288). The five writes run under the screen's monitor, so they cannot interleave with
        // code holding it.
        synchronized( screen )
        {
            set( "ballX", new Integer( x << 8 ) );
            set( "ballY", new Integer( y << 8 ) );
            set( "targetX", new Integer( x << 8 ) );
            set( "targetY", new Integer( y << 8 ) );
            set( "aimDirection", new Short( (short) angle( aimX - x, aimY - y ) ) );
        }
    }

    /** The game's own direction (1/16 degree) of a vector. */
    public int angle( int dx, int dy ) throws Exception
    {
        // Both parts are scaled by 256 like positions; the direction is the same, but the game's
        // function takes that scale.
        return ( (Integer) call( "atan2Degrees", new Class[] { int.class, int.class },
            new Object[] { new Integer( dx << 8 ), new Integer( dy << 8 ) } ) ).intValue();
    }

    /** The surface type of the hole at a spot (in the hole's units). */
    public int terrain( int x, int y ) throws Exception
    {
        return ( (Integer) call( "terrainAt", new Class[] { int.class, int.class },
            new Object[] { new Integer( x << 8 ), new Integer( y << 8 ) } ) ).intValue();
    }

    /** Shows another screen over the game, as an incoming call does, until resume. */
    public void interrupt() throws Exception
    {
        display().getDisplay().setCurrent( new javax.microedition.lcdui.Form( "Call" ) );
        // The game sets both 0x01 and 0x10 of pauseFlags when hidden; resume waits only for 0x01
        // to clear.
        waitFor( "pauseFlags", 0x11, 0x11 );
    }

    public void resume() throws Exception
    {
        display().getDisplay().setCurrent( (javax.microedition.lcdui.Displayable) screen );
        waitFor( "pauseFlags", 1, 0 );
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() ).getDisplayAccess();
    }

    /**
     * Presses and releases a key as the phone sends it, each once the game has run a tick on it. A
     * press that ends the MIDlet leaves no one to take the release.
     */
    public void key( int keyCode ) throws Exception
    {
        display().keyPressed( keyCode );
        tick();
        // A press that ended the MIDlet has cleared gameThread, so no release is sent.
        if( get( "gameThread" ) != null )
        {
            display().keyReleased( keyCode );
            tick();
        }
    }

    /**
     * Waits until the game has taken the keys pressed so far (a tick clears them) and then run one
     * whole tick, or its thread has ended.
     */
    public void tick() throws Exception
    {
        // pendingPresses 0 shows the game took the presses; a change of frameStart after that
        // shows a whole tick has run.
        waitFor( "pendingPresses", -1, 0 );
        Object start = get( "frameStart" );
        // frameStart is compared with equals, since it comes back boxed.
        for( long end = System.currentTimeMillis() + TIMEOUT; get( "frameStart" ).equals( start ); Thread.sleep( 20 ) )
        {
            if( get( "gameThread" ) == null ) {
                return;
            }
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException( "the game ran no tick" );
            }
        }
    }

    public void keys( int[] keyCodes ) throws Exception
    {
        for( int i = 0; i < keyCodes.length; i++ ) {
            key( keyCodes[i] );
        }
    }

    /** Presses a key without the pause of key(), for the swing meter's timing. */
    public void tap( int keyCode ) throws Exception
    {
        display().keyPressed( keyCode );
        // A 30 ms hold, much shorter than key()'s wait for ticks, so the meter is read close to
        // where the tap lands.
        Thread.sleep( 30 );
        display().keyReleased( keyCode );
    }

    /**
     * Swings: FIRE shows the meter, FIRE starts it, FIRE at the given power; a club other than
     * the putter gets its third FIRE at the centre of the accuracy window. Returns when the ball
     * has come to rest (play phase 0 again) or after 20 seconds.
     */
    public void swingRest( int power ) throws Exception
    {
        key( FIRE );
        key( FIRE );
        finishSwing( power );
    }

    /** The rest of swingRest, once the power meter runs. */
    public void finishSwing( int power ) throws Exception
    {
        // Sleeps 3 ms a time while the power meter (state 2) is below the target; if the state
        // changes first, the tap still follows.
        while( getInt( "gameState" ) == 2 && getInt( "meterPosition" ) < power ) {
            Thread.sleep( 3 );
        }
        tap( FIRE );
        waitWhile( "gameState", 2 );
        // Centre of the accuracy window: meterStart 10 gives (10 + 32) * 2 = 84; tapping at 81
        // allows for the delay of the tap.
        int centre = ( getInt( "meterStart" ) + 32 ) * 2;
        while( getInt( "gameState" ) == 3 && getInt( "meterPosition" ) < centre - 3 ) {
            Thread.sleep( 3 );
        }
        // A putt leaves state 3 without a third press, so the tap is sent only while state 3 is
        // still on.
        if( getInt( "gameState" ) == 3 ) {
            tap( FIRE );
        }
        // A 20 s limit that does not fail: the caller checks where the ball ended.
        long end = System.currentTimeMillis() + 20000;
        while( getInt( "gameState" ) != 0 && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
        }
    }

    /** Opens the cheat menu from play with its key sequence. */
    public void cheatMenu() throws Exception
    {
        keys( new int[] { '7', '8', '3', '8', '3' } );
        waitForMenu( 27 );
    }

    /** Scores the current hole par+bonus with the cheat menu and waits for the scorecard, or the result at an event's end. */
    public void scoreHole() throws Exception
    {
        cheatMenu();
        choose( 2 );
        waitWhile( "gameState", 0 );
    }

    /** Scores the current hole par+bonus with the cheat menu and leaves the scorecard for the next hole. */
    public void cheatHole() throws Exception
    {
        scoreHole();
        nextHole();
    }

    /** Leaves the scorecard for the next hole and waits for play. */
    public void nextHole() throws Exception
    {
        key( '#' );
        waitForState( 12 );
        tick();
    }

    /** Scores the round par+delta with the cheat menu; a negative delta wins the event. */
    public void cheatRound( int delta ) throws Exception
    {
        cheatMenu();
        moveTo( 3 );
        // Each LEFT lowers the round score by one from par: -3 takes three presses. A positive
        // delta gets no presses and fails the check below unless the score is already there.
        for( int i = 0; i < -delta; i++ ) {
            key( LEFT );
        }
        if( getInt( "deltaY" ) != delta ) {
            throw new IllegalStateException( "round score " + getInt( "deltaY" ) + ", not " + delta );
        }
        key( FIRE );
    }

    /** Goes through the result panel and the scorecard back to the inbox. */
    public void leaveRound() throws Exception
    {
        // At most 30 FIRE presses through the result panel to the scorecard (state 6), which '#'
        // then leaves.
        for( int i = 0; i < 30 && getInt( "gameState" ) != 6; i++ ) {
            key( FIRE );
        }
        key( '#' );
        waitForMenu( 10 );
    }

    /** The inbox page whose title holds the given text, or -1. */
    public int noticeIndex( String title ) throws Exception
    {
        String[][] pages = (String[][]) get( "levelScripts" );
        for( int i = 0; i < pages.length; i++ ) {
            // Matches any part of a page's first line.
            if( pages[i][0].indexOf( title ) >= 0 ) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the inbox cursor down to the notice whose title holds the given text. */
    public void toNotice( String title ) throws Exception
    {
        int notice = noticeIndex( title );
        if( notice < 0 ) {
            throw new IllegalStateException( "no notice " + title );
        }
        // Counts from the first notice, so the cursor must be there.
        for( int i = 0; i < notice; i++ ) {
            key( DOWN );
        }
    }

    /** Wrapped lines of the game's text joined again by spaces, so a check doesn't depend on the wrap. */
    public static String joined( String[] lines )
    {
        // lines must hold at least one line.
        StringBuffer text = new StringBuffer( lines[0] );
        for( int i = 1; i < lines.length; i++ ) {
            text.append( ' ' ).append( lines[i] );
        }
        return text.toString();
    }

    /** A field of GameScreen, static or not. */
    public Object get( String name ) throws Exception
    {
        // getDeclaredField finds only GameScreen's own fields; for a static one the instance is
        // ignored.
        Field f = screen.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( screen );
    }

    public int getInt( String name ) throws Exception
    {
        // Serves byte, short and int fields alike.
        return ( (Number) get( name ) ).intValue();
    }

    public void set( String name, Object value ) throws Exception
    {
        Field f = screen.getClass().getDeclaredField( name );
        f.setAccessible( true );
        // Reflection only widens, so a byte field needs a Byte, not an Integer.
        f.set( screen, value );
    }

    /** Calls a private method of GameScreen. */
    public Object call( String name, Class[] types, Object[] args ) throws Exception
    {
        Method m = screen.getClass().getDeclaredMethod( name, types );
        m.setAccessible( true );
        // An exception thrown by the method arrives wrapped in InvocationTargetException.
        return m.invoke( screen, args );
    }

    /** Waits until the game's state (flags) is the given one; fails after the timeout. */
    public void waitForState( int state ) throws Exception
    {
        // Mask -1 compares the whole value.
        waitFor( "flags", -1, state );
    }

    /** Waits until the given menu screen is up; fails after the timeout. */
    public void waitForMenu( int menu ) throws Exception
    {
        // Both must match: state 5 with the given menuId.
        for( long end = System.currentTimeMillis() + TIMEOUT; getInt( "flags" ) != 5 || getInt( "menuId" ) != menu; Thread.sleep( 20 ) )
        {
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException( "no menu " + menu + ": flags " + getInt( "flags" ) + ", menu " + getInt( "menuId" ) );
            }
        }
    }

    /** Waits until the bits of a field under the mask are the given value; fails after the timeout. */
    public void waitFor( String name, int mask, int value ) throws Exception
    {
        for( long end = System.currentTimeMillis() + TIMEOUT; ( getInt( name ) & mask ) != value; Thread.sleep( 20 ) )
        {
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException( name + " is " + getInt( name ) + ", not " + value );
            }
        }
    }

    /** Waits while a field is the given value; fails after the timeout. */
    public void waitWhile( String name, int value ) throws Exception
    {
        for( long end = System.currentTimeMillis() + TIMEOUT; getInt( name ) == value; Thread.sleep( 20 ) )
        {
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException( name + " is still " + value );
            }
        }
    }

    /** The screen as the game paints it now, as ARGB pixels. */
    public int[] pixels() throws Exception
    {
        // Fixed at 176 by 208, the size the game paints.
        Image img = Image.createImage( 176, 208 );
        call( "paint", new Class[] { javax.microedition.lcdui.Graphics.class }, new Object[] { img.getGraphics() } );
        int[] rgb = new int[176 * 208];
        img.getRGB( rgb, 0, 176, 0, 0, 176, 208 );
        return rgb;
    }

    public void stop() throws Exception
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if( midlet != null ) {
            // destroyApp(true) ends the game whatever its state; clear() then drops it so the next
            // start cannot find it.
            MIDletBridge.getMIDletAccess( midlet ).destroyApp( true );
        }
        MIDletBridge.clear();
    }
}
