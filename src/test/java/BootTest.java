import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void bootsThroughLanguageAndSoundToMainMenu() throws Exception
    {
        Phone phone = Phone.start();
        try
        {
            assertTrue( "language screen", phone.waitForMenu( 0, 10000 ) );
            phone.key( Phone.FIRE );
            assertTrue( "sound question", phone.waitForMenu( 1, 5000 ) );
            phone.key( Phone.FIRE );
            assertTrue( "main menu", phone.waitForMenu( 6, 10000 ) );
        }
        finally {
            phone.stop();
        }
    }
}
