package app.display;

import java.io.UnsupportedEncodingException;

/**
 * Text from bytes.
 */
public class ByteStrings {
    /**
     * Gives the UTF-8 text of the bytes.
     */
    public static String fromBytes(byte [] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding where UTF-8 is not supported.
            return new String(bytes);
        }
    }
}
