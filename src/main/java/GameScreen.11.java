import java.util.Calendar;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageListener;

/**
 * Implements the game and maintains all the resources used by it.
 */
public final class GameScreen extends GameCanvas
        implements Runnable, PlayerListener, MessageListener {

    // resource data
    private static byte[] resourceData;
    private static byte[] resourceOffsets;
    private static int[] packedSizes;

    private static Class resourceClass;

    // Config items
    private static int[] colTable;

    // local Font variables
    // There can be only two running fonts at any point of time.
    private static Font fonts[] = new Font[2];
    private static int colorPair[] = new int[2];
    private static short[][] metrics = new short[ 2 ][];

    private int colPtrs[] = new int[3];

    public AppHost midlet;

    private static int state;
    private static int transitionState = 1;
    private static int polygonIndex;
    private int stateIndex;
    private int subState;
    private static int quadIndex;
    private static int quadCount;
    private static int trackTypes;
    private static int trackIndex;

    // Index of the sound currently playing
    private static int colIndex = -1;
    private static byte pauseFlag = (byte) -1;

    private static int fontId;
    private static int elapsedTime;
    private static int subState2;
    private static int animPhase;

    private static int[] modTable = new int[76];
    private static int dropEnd;
    private static int dropStart;
    private static int easeVal;
    private static int easeEnd;

    private static boolean     playTunes;
    private static int         inputFlags;
    private static byte        languageIndex;
    private static String      dayName;
    private static int alignX;
    private static int grpX;
    private static int grpY;
    private static byte        operMode;
    private static Image       menuImg;
    private static String[]    quitLines;
    private static String[]    pauseLines;
    private static String      helpTitle;
    private static String      buyURL;

    /**
     * Returns the width of a char specified.
     * @param index The index for which to get the width of the char.
     * @param c The character for which to get the width.
     * @return The width of the character.
     */
    private int charWidth2(int index, char c) {
        // A null platform font means a bitmap font described by metrics; the high byte of
        // metrics[1] is a signed spacing added to each width, the low byte the width of a space.
        if (fonts[index] == null) {
            if (c == ' ')
                return (metrics[index][1] & 0xff) + (byte) (metrics[index][1] >> 8);
            else
                return getSize(colorPair[index], indexOfChar(index, c), 0, 6) +
                    (byte) (metrics[index][1] >> 8);
        } else {
            return fonts[index].charWidth(c);
        }
    }

    /**
     * Returns the height of a font specified.
     * @param index The index to get the height for.
     * @return The height of the font at the specified index.
     */
    private int getFontHeight(int index) {
        if (fonts[index] == null) {
            return getSize(colorPair[index], 0, 0, 5);
        } else {
            // Platform font heights are reduced by 2 to match the tighter bitmap line spacing.
            return fonts[index].getHeight()-2;
        }
    }

    /**
     * Initialize the current date and the name of the month.
     */
    private void initDate() {
        Calendar c = Calendar.getInstance();
        // DATE is 1-based, so it is shifted to start at 0; MONTH is already 0-based and selects
        // one of twelve consecutive strings from 54.
        alignX = c.get(Calendar.DATE) - 1;
        grpX = c.get(Calendar.MONTH);
        grpY = c.get(Calendar.YEAR);
        dayName = readString(54 + grpX);
    }

    /**
     * Load the configuration parameters of the operator
     */
    private void loadOperatorConfig() {
        // A missing or non-numeric mode leaves operMode at its previous value.
        try {
            operMode = (byte) Integer.parseInt(getAppPropertyValue("Operator-Mode"));
        } catch (Exception e) {}
        quitLines = readPropertyLines("Operator-Message");
        pauseLines = readPropertyLines("Operator-Prompt");
        helpTitle = decodeUnicodeEscapes(getAppPropertyValue("Operator-Menu"));
        buyURL = getAppPropertyValue("Operator-URL");
    }

    /**
     * Load the logo of the operator named in the application properties,
     * or the default logo.
     */
    private void loadOperatorLogo() {
        String name;
        if ((name = getAppPropertyValue("Operator-Logo")) != null) {
            // A relative logo name is made absolute so it resolves from the root of the resources;
            // an empty value would throw here.
            if (name.charAt(0) != '/') {
                name = "/" + name;
            }
        } else {
            name = "/gmg.png";
        }
        // A missing or unreadable image leaves menuImg unchanged.
        try {
            menuImg = Image.createImage(name);
        } catch (Exception e1) {
        }
    }

    /**
     * Reads the property value for the specified key, decodes it and splits it into lines.
     * @param propName The property name for which the value is required.
     * @return The lines of the value, or null if the property is missing.
     */
    private String[] readPropertyLines(String propName) {
        String text;
        if ((text = getAppPropertyValue(
            propName)) != null) {
            if ((text = decodeUnicodeEscapes(text)) != null) {
                return splitText(text, fontId, 128);
            }
        }
        return null;
    }

    /**
     * Read the application property for the specified key, falling back to the
     * language specific key and then to the "-gn" key.
     * @param key The key for the property.
     * @return The value for the property.
     */
    private String getAppPropertyValue(String key) {
        String value = null;
        try {
            // Lookup order is the plain key, then key-language code, then key-gn; an unset
            // languageIndex (negative) uses language 0.
            if ((value = ((MIDlet) midlet).getAppProperty(key)) == null) {
                String languageStr = languageCode(languageIndex < 0 ? 0 : (int) languageIndex);
                if ((value = ((MIDlet) midlet).getAppProperty(key +"-" +languageStr)) == null) {
                    value = ((MIDlet) midlet).getAppProperty(key + "-gn");
                }
            }
        } catch (Exception e) {}
        return value;
    }

    /**
     * Method that decodes the unicode text provided as per the unicode spec.
     * @param text The token that needs to be decoded for unicode characters.
     * @return The decoded text.
     */
    private static String decodeUnicodeEscapes(String text) {
        if (text == null) return null;
        int count=0, len, x1=0;
        char[] data = new char[len=text.length()];
        try {
            while (count < len) {
                char next = text.charAt(count);
                // UNICODE escape must be at least 6-chars long
                if (next == '\\' && count + 6 <= len &&
                    text.charAt(count + 1) == 'u') {
                    // Try to parse the next token as an integer
                    // representing the unicode number.
                    char newChar = (char) Integer.parseInt(
                        text.substring(count + 2, count + 6), 16);
                    data[x1++] = newChar;
                    // Jump over the unicode escape.
                    count+=6;
                } else {
                    data[x1++] = next;
                    ++count;
                }
            }
        }
        catch(Exception e) {
            // A malformed hex sequence makes the whole value null rather than a partial string.
            data = null;
        }
        // x1 counts decoded chars, which can be fewer than the input length since each escape
        // shrinks six chars to one.
        return data != null ? new String(data, 0, x1) : null;
    }

    /**
     * Loads the images used by the given state.
     * @param iconSize The state whose images are loaded.
     */
    private void setupFrameTable(int iconSize) {
        if (iconSize == 12) {
            modTable[71] = allocateImage(85, -1, 1, true);
            modTable[72] = allocateImage(87, -1, 1, true);
        } else if (iconSize == 9 ||
                   iconSize == -1 ||
                   iconSize == -1) {
            // Only state 9 loads the icon list; the other listed values return with nothing
            // loaded.
            if (iconSize != 9)
                return;

            int[] list = loadIntArray(84);
            for (int i = 0; i < list.length; i++) {
                // A -1 entry in the list marks a slot without an image and stays -1 in modTable.
                if (list[i] != -1)
                    modTable[i+44] = allocateImage(list[i], -1, 1, false);
                else
                    modTable[i+44] = -1;
            }
        }
    }

    /**
     * Starts the given sound, stopping the one played before.
     * @param index The index of the sound to play.
     */
    private void setCurrentItem(int index) {
        // -1 means no sound for this request and leaves the current one running.
        if (index == -1)
            return;
        // Restarts the same sound only when bit 0x10 of transitionState is set; otherwise a
        // repeated request leaves it playing.
        if (colIndex != index || (transitionState & 0x10) != 0) {
            stopSound( colIndex );
            playSound( index, 0, 0);
            colIndex = index;
        }
    }

    /**
     * Stops the sound currently playing.
     */
    private void clearCurrentItem() {
        // colIndex -1 marks that no sound is playing, so there is nothing to stop.
        if( colIndex == -1 ) return;
        stopSound( colIndex );
        colIndex = -1;
    }

    /**
     * Advances the timed parts of the current state.
     * @param t The elapsed time to process.
     */
    private synchronized void tick(long t) {
        // The screen in state 2 shows each step for 2000 time units; elapsedTime accumulates t and
        // is cleared only when the next step starts.
        if( state == 2 && ( elapsedTime = (int) ( elapsedTime + t ) ) >= 2000 ) {
            // Two steps are shown; after the second the screen resets to 0 when no language has
            // been chosen yet, else to 1.
            if( ++subState2 < 2) {
                setFlags( 268435458 );
                elapsedTime = 0;
            }
            else if( languageIndex == -1)
                resetScreen( 0, 256);
            else
                resetScreen( 1, 256);
        }
        if( state == 12 ) {
            // While tunes are enabled and either of the two top input bits is set, the animation
            // is frozen and keeps its values.
            boolean hide = ( playTunes && ( inputFlags & 0x30000000 ) != 0 );
            if( !hide ) {
                if( animPhase == 2 ) {
                    // Advances 32 units per 200 time units of t, so t = 100 adds 16; the +1 keeps
                    // a rounding term in the integer division.
                    int totalTime = dropStart + ( 32 * (int) t + 1 ) / 200;
                    // Clamps one past easeEnd + 32 so the drop stops at a fixed end point however
                    // large t is.
                    if( totalTime > easeEnd + 32 ) totalTime = easeEnd + 33;
                    dropStart = totalTime;
                    easeVal = totalTime;
                } else if( animPhase == 3 ) {
                    int initial = ( dropEnd << 8 ) / 180;

                    // Past easeEnd the speed is half the current value less 96, otherwise a slow
                    // rise of value/32 plus 32; the speed is then scaled by t/200 like phase 2.
                    int delta = easeVal > easeEnd ? ( easeVal >> 1 ) - 96 : ( easeVal >> 5 ) + 32 ;
                    int easeTime = dropStart + ( delta * (int) t + 1 ) / 200;
                    // Caps the eased value at twice (easeEnd + 32) plus dropEnd scaled by 256/180;
                    // for example easeEnd 0 and dropEnd 90 give a cap of 64 + 128 = 192.
                    if( easeTime > (( easeEnd + 32 ) << 1 ) + initial  ) easeTime = (( easeEnd + 32 ) << 1 ) + initial ;
                    dropStart = easeTime;
                }
            }
        }
    }
}
