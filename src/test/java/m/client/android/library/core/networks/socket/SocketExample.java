/*
 * Runs one request through the loopback SocketServer and prints the exchange. run() points a
 * LoopbackNetwork at the server's port, turns REQUEST into a 17-byte body and sends it under the
 * trCode ORDER01. LoopbackNetwork frames the body as a 16-byte head, the body and a 0x03 tail, and
 * registers the reply layout with SocketPacketManager under a packet id. When the reply frame
 * comes back, it finds the layout by that id and pushes the decoded JSON onto replies. The test
 * thread only waits on that queue, so the reply, or any error codes, reach it through the two
 * blocking queues.
 */
package m.client.android.library.core.networks.socket;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import socketserver.SocketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The socket example, as README says: mvn -q test -Dtest=SocketExample. It starts the loopback socket server
 * stand-in (stubs/server/socketserver), sends a packet built from JSON with convertRequestJsonToPacket through
 * LoopbackNetwork, a minimal AsyncSocketNetwork subclass (the caller's part), and prints the reply converted back
 * with convertReceivedPacketToJson.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketExample {

    /**
     * Field types by their first number: 0 is a string of the given width, 1 a four-byte int, 2 a
     * two-byte short and 3 a single byte. Here 10 + 4 + 2 + 1 gives the 17 in length.
     */
    static final String REQUEST = "{\"data\":{\"length\":17,\"dataArray\":"
            + "[[0,\"driver-7\",10],[1,42],[2,3],[3,\"Y\"]],\"headArray\":[],\"extraArray\":[]}}";
    /**
     * Layout for decoding the reply body: the request's four fields, then two ints. The
     * split-reply test shows the server answers with the request body plus its length and byte
     * sum, so here 17 + 8 = 25 body bytes.
     */
    static final String REPLY_LAYOUT = "{\"data\":{\"vo\":[[0,\"driver\",10],[1,\"count\"],[2,\"kind\"],[3,\"flag\"],"
            + "[1,\"requestLength\"],[1,\"requestByteSum\"]]}}";

    @Test
    public void run() throws Exception {
        // processAppInit sets this context in the app; the network check in connect() reads it
        CommonLibHandler.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        SocketServer server = new SocketServer().start();
        LoopbackNetwork network = new LoopbackNetwork();
        try {
            network.initNetowrkInfo("LOOPBACK", "127.0.0.1", server.port(), 3000, "UTF-8");
            NetReqOptions options = new NetReqOptions();
            options.userData = REPLY_LAYOUT;
            // The body is built before requestData, which only adds the head and tail around it,
            // so toHexString shows the 17 body bytes and not the framed packet.
            DataHandler body = SocketPacketManager.getInstance().convertRequestJsonToPacket(REQUEST, "UTF-8");
            say("request: " + REQUEST);
            say("body on the wire: " + body.toHexString());
            // requestData returns before the reply arrives; the reply is put on replies from the
            // network side, so the next line waits on that queue.
            network.requestData("ORDER01", body, "N", this, options);
            // poll returns null after 5 s without a reply; the errors queue then shows what
            // handlingError received instead.
            String reply = network.replies.poll(5, TimeUnit.SECONDS);
            say("reply: " + (reply != null ? reply : "none, errors " + network.errors));
        } finally {
            // Disconnect comes before stopping the server, and sits in finally so that a failed
            // exchange still closes the socket.
            network.disconnect();
            server.stop();
        }
    }

    private static void say(String line) {
        System.out.println("[socket] " + line);
    }

    /**
     * The caller's part for the frames of stubs/server/socketserver: head of 16 bytes (trCode in 8, packet id, body
     * length), body, tail 0x03. The reply's layout (vo) travels in the request's NetReqOptions.userData; replies go
     * to {@link #replies} as JSON, error codes to {@link #errors}.
     */
    public static class LoopbackNetwork extends AsyncSocketNetwork {
        /**
         * Frame sizes: 8 bytes of trCode + 4 bytes of packet id + 4 bytes of body length = 16; the
         * tail is the single 0x03 byte.
         */
        static final int HEAD_LEN = 16;
        static final int TAIL_LEN = 1;

        /**
         * Filled by getResponseData and handlingError; blocking queues let the test wait on them
         * with a timeout instead of reading a return value.
         */
        public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        public final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();

        @Override
        public void requestData(String trCode, DataHandler body, String isOpenProgress, Object caller, NetReqOptions options) {
            // connect() reports its own failure through handlingError (the error tests read 9996
            // right after a false return), so returning is enough here.
            if (!connect()) {
                return;
            }
            // The sizes are set before each send, so the received stream is cut into 16 head
            // bytes, getBodyLen body bytes and 1 tail byte.
            setHeadTailLen(HEAD_LEN, TAIL_LEN);
            Map<String, Object> headInfo = new HashMap<>();
            // The packet id links the reply back to options. It is stored before sending so that
            // getResponseData can find the reply layout however fast the reply comes.
            headInfo.put("packetId", SocketPacketManager.getInstance().putPacketInfo(trCode, options, null, null, caller));
            sendRequest(setRequestData(setRequestHeader(trCode, body.length(), headInfo, body), body, options));
        }

        @Override
        public DataHandler setRequestHeader(String trCode, int bodySize, Map<String, Object> headInfo, DataHandler body) {
            // Capacity is exactly 16 and the three puts fill it: the trCode in 8 bytes, the id at
            // offset 8 and the body size at offset 12, which getResponseData and getBodyLen read
            // back.
            DataHandler head = new DataHandler(HEAD_LEN);
            head.putString(trCode, 8, "US-ASCII");
            head.putInt((Integer) headInfo.get("packetId"));
            head.putInt(bodySize);
            return head;
        }

        @Override
        public DataHandler setRequestData(DataHandler head, DataHandler body, NetReqOptions options) {
            // For the example request this is 16 + 17 + 1 = 34 bytes.
            DataHandler packet = new DataHandler(head.length() + body.length() + TAIL_LEN);
            packet.putBytes(head.array());
            packet.putBytes(body.array());
            packet.putByte((byte) 0x03);
            // The puts moved the position to the end; rewind sets it back to 0 before the packet
            // is sent.
            packet.rewind();
            return packet;
        }

        @Override
        public int getBodyLen(byte[] head) {
            // Reads bytes 12 to 15, the body size written by setRequestHeader. ByteBuffer reads
            // big-endian by default, the same order putInt writes, as the conversion test's bytes
            // show.
            return ByteBuffer.wrap(head, 12, 4).getInt();
        }

        @Override
        public DataHandler getResponseHeader(DataHandler data) {
            return new DataHandler(data.getSubBytes(0, HEAD_LEN));
        }

        @Override
        public DataHandler getResponseBody(DataHandler data) {
            // Drops the head and the one tail byte: a 42-byte reply frame with a 25-byte body
            // gives getSubBytes(16, 42 - 16 - 1 = 25).
            return new DataHandler(data.getSubBytes(HEAD_LEN, data.length() - HEAD_LEN - TAIL_LEN));
        }

        @Override
        public void getResponseData(DataHandler recvData) {
            DataHandler head = getResponseHeader(recvData);
            head.rewind();
            // Skipping the 8 trCode bytes reaches the packet id.
            head.skip(8);
            int packetId = head.getInt();
            SocketPacketManager packets = SocketPacketManager.getInstance();
            NetReqOptions options = packets.getNetworkOptions(packetId);
            // Registrations are removed when the calling screen is destroyed, as SocketLayerTest
            // checks, so a late reply is dropped without reporting an error.
            if (options == null) {
                return; // the caller is gone
            }
            // The entry is removed before converting, so every answered request leaves the
            // registry; the split-reply test expects a count of 0 afterwards.
            packets.removePacketInfo(packetId);
            // The reply layout comes from options.userData, which the caller set; ENCODING is the
            // inherited field.
            replies.add(packets.convertReceivedPacketToJson(getResponseBody(recvData), options.userData, ENCODING));
        }

        @Override
        public void handlingError(int errCode, String errMessage) {
            errors.add(errCode);
        }

        @Override
        public void disconnect() {
            netDisconnect();
        }
    }
}
