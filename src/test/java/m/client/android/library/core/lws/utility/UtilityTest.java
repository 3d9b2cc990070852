/*
 * Checks that Utility.convertStreamToString picks the text encoding from a byte order mark at the
 * start of the stream and leaves the mark out of the result.
 */
package m.client.android.library.core.lws.utility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void pageTextIsDecodedByItsByteOrderMark() {
        byte[] utf8 = "<p>안녕</p>".getBytes(StandardCharsets.UTF_8);
        // Three extra leading bytes for the UTF-8 mark; the UTF-16LE case below needs two.
        byte[] withBom = new byte[utf8.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, withBom, 3, utf8.length);
        // The result equals the plain text, so the mark bytes were consumed and not decoded as a
        // character.
        assertEquals("<p>안녕</p>", Utility.convertStreamToString(new ByteArrayInputStream(withBom)));

        byte[] utf16le = "<p>안녕</p>".getBytes(StandardCharsets.UTF_16LE);
        byte[] le = new byte[utf16le.length + 2];
        le[0] = (byte) 0xFF;
        le[1] = (byte) 0xFE;
        System.arraycopy(utf16le, 0, le, 2, utf16le.length);
        assertEquals("<p>안녕</p>", Utility.convertStreamToString(new ByteArrayInputStream(le)));

        // no mark: the first bytes are read again
        assertEquals("<p>x</p>", Utility.convertStreamToString(new ByteArrayInputStream("<p>x</p>".getBytes(StandardCharsets.UTF_8))));
    }
}
