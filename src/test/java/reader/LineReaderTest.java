package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LineReaderTest {

    // LF and CRLF lines, an empty line, a UTF-8 line whose CRLF falls across refills at capacity 3, and an
    // unterminated tail that is never returned.
    private static final byte[] TEXT = "a\r\n\nb\n한글 σ\r\nlast\ntail".getBytes(StandardCharsets.UTF_8);

    @Test
    public void splitsCrLfAndLfLinesAtAnyCapacityAndEndsWithEof() throws Exception {
        for (int capacity : new int[] {8192, 3}) {
            LineReader reader = new LineReader(new ByteArrayInputStream(TEXT), capacity, StandardCharsets.UTF_8);
            for (String expected : new String[] {"a", "", "b", "한글 σ", "last"}) {
                assertEquals("capacity " + capacity, expected, reader.readLine());
            }
            try {
                reader.readLine();
                fail("the end of the stream must throw EOFException (capacity " + capacity + ")");
            } catch (EOFException expected) {
            }
            reader.close();
        }
    }
}
