import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppHost extends MIDlet
{
    /**
     * Static, so other classes can reach the Display the MIDlet last set.
     */
    public static Display display;
    private GameScreen screen;

    protected final void startApp()
    {
        // The screen is made once; a resume after pauseApp shows it again and restarts its thread.
        if( screen == null )
        {
            screen = new GameScreen();
            screen.midlet = this;
        }

        display = Display.getDisplay( this );
        display.setCurrent( screen );

        screen.start2();
    }

    protected final void pauseApp()
    {
        // stop2 is static, so it needs no screen and runs even before startApp has made one.
        GameScreen.stop2();
    }

    public final void destroyApp( boolean unconditional )
    {
        GameScreen.stop2();
    }
}
