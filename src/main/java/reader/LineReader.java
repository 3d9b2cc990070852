package reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Splits a UTF-8 byte stream into lines at LF and drops a CR directly before the LF. Scanning raw
 * bytes for LF and CR works because UTF-8 never uses those byte values inside a multi-byte
 * character.
 */
class LineReader implements Closeable {

    private final InputStream stream;

    private final Charset charset;

    /**
     * Null once the reader is closed. Bytes from start up to end have been read but not yet
     * consumed.
     */
    private byte[] buffer;

    private int start;

    private int end;

    /**
     * Constructs a new {@code LineReader} with the default capacity and the specified charset.
     *
     * @param stream
     *            the {@code InputStream} from which to read bytes.
     * @param charset
     *            the charset used to decode bytes.
     */
    public LineReader(InputStream stream, Charset charset) {
        this(stream, 8192, charset);
    }

    /**
     * Constructs a new {@code LineReader} with the specified capacity and charset.
     *
     * @param stream
     *            the {@code InputStream} from which to read bytes.
     * @param capacity
     *            the capacity of the intermediate buffer used to read bytes.
     * @param charset
     *            the charset used to decode bytes.
     */
    public LineReader(InputStream stream, int capacity, Charset charset) {
        if (stream == null || charset == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only UTF-8 is accepted, so charset.name() below always names a supported encoding.
        if (!charset.equals(StandardCharsets.UTF_8)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = stream;
        this.charset = charset;
        buffer = new byte[capacity];
    }

    /**
     * Closes this reader and the underlying stream.
     *
     * @throws IOException if closing the stream fails
     */
    @Override
    public void close() throws IOException {
        // Locks on the stream, as readLine does, and a second close does nothing.
        synchronized (stream) {
            if (buffer != null) {
                buffer = null;
                stream.close();
            }
        }
    }

    public boolean isEof() {
        // end becomes -1 only just before a refill in the long-line loop, and it stays -1 when
        // that refill reaches end of stream.
        return this.end == -1;
    }

    /**
     * Reads the next line of text without its line terminator.
     *
     * @throws EOFException if the end of the stream has been reached
     */
    public String readLine() throws IOException {
        synchronized (stream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            int readOffset;
            if (start >= end) {
                fill();
            }

            // search for LF
            for (readOffset = start; readOffset != end; readOffset++) {
                if (buffer[readOffset] == '\n') {
                    // LF ends line, CRLF ends line.
                    int lastValidOffset;
                    // The readOffset != start check keeps the CR lookup inside the current line's
                    // bytes. Example: "ab\r\n" at offset 0 finds LF at 3, returns "ab" and moves
                    // start to 4.
                    if (readOffset != start && buffer[readOffset - 1] == '\r') {
                        lastValidOffset = readOffset - 1;
                    } else {
                        lastValidOffset = readOffset;
                    }

                    String result = new String(buffer, start, lastValidOffset - start, charset.name());
                    start = readOffset + 1;
                    return result;
                }
            }

            // use the special output stream that can remove "\r" in "\r\n"
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - start + 80) {
                // Drops one trailing CR. This covers a CRLF split across two fills, where the CR
                // ends one chunk and the LF starts the next.
                @Override
                public String toString() {
                    int length = count;
                    if (length > 0 && buf[length - 1] == '\r') {
                        length--;
                    }
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset this will never happen.
                    }
                }
            };
            // Each chunk without an LF is copied into out before the refill. Bytes after the last
            // LF are never returned, because end of stream throws EOFException.
            while (true) {
                out.write(buffer, start, end - start);
                // Mark unfilled
                end = -1;
                // Try fill
                fill();
                // search for LF
                for (readOffset = start; readOffset != end; readOffset++) {
                    if (buffer[readOffset] == '\n') {
                        // LF ends line, CRLF ends line.
                        if (readOffset != start) {
                            // An LF at the chunk's first byte adds nothing here, since any CR
                            // before it is already in out.
                            out.write(buffer, start, readOffset - start);
                        }
                        start = readOffset + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    private void fill() throws IOException {
        // Always refills from index 0 and discards unread bytes, so it is called only after they
        // are consumed or copied.
        int result = stream.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        start = 0;
        end = result;
    }
}
