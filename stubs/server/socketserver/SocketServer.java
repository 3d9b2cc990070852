/*
 * Stand-in for the TCP server that an app's AsyncSocketNetwork subclass talks to (host, port and frame layout are
 * the caller's part; no such server can be had here): plain JDK, on loopback, on a free port, started by
 * SocketExample and the socket tests. Frame, both ways (the layout SocketExample's network uses):
 *
 *   head 16 bytes   trCode (8 bytes ASCII, right-padded with spaces), packet id (int), body length (int)
 *   body            <body length> bytes
 *   tail 1 byte     0x03
 *
 * (ints 4-byte big-endian). Each request frame is answered with a frame carrying the same trCode and packet id,
 * whose body is the request body followed by two ints: the request body's length and the sum of its bytes
 * (unsigned). With splitReplies(ms) each reply goes out in three writes with that pause between them (the first
 * cuts the head, the second the body), as a slow network delivers it.
 */
package socketserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketServer {

    public static final int HEAD_LEN = 16;
    public static final byte TAIL = 0x03;

    private final ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private volatile int splitPauseMs = -1;

    public SocketServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public SocketServer splitReplies(int pauseMs) {
        splitPauseMs = pauseMs;
        return this;
    }

    public SocketServer start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    open.add(s);
                    Thread t = new Thread(() -> serve(s), "socketserver-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "socketserver-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() {
        try {
            server.close();
            for (Socket s : open) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[HEAD_LEN];
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head, 12, 4).getInt()];
                in.readFully(body);
                if (in.readByte() != TAIL) {
                    return; // not a frame: drop the connection
                }
                int sum = 0;
                for (byte b : body) {
                    sum += b & 0xff;
                }
                ByteBuffer reply = ByteBuffer.allocate(HEAD_LEN + body.length + 8 + 1);
                reply.put(head, 0, 12).putInt(body.length + 8).put(body).putInt(body.length).putInt(sum).put(TAIL);
                write(out, reply.array());
            }
        } catch (IOException | InterruptedException closed) {
            open.remove(s);
        }
    }

    private void write(OutputStream out, byte[] frame) throws IOException, InterruptedException {
        if (splitPauseMs < 0) {
            out.write(frame);
            out.flush();
            return;
        }
        int[] cuts = {HEAD_LEN / 2, HEAD_LEN + (frame.length - HEAD_LEN) / 2, frame.length};
        int from = 0;
        for (int cut : cuts) {
            if (from > 0) {
                Thread.sleep(splitPauseMs);
            }
            out.write(frame, from, cut - from);
            out.flush();
            from = cut;
        }
    }
}
