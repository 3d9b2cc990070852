/*
 * Checks the socket layer against the loopback SocketServer under Robolectric. It covers JSON to
 * packet and back for each field type, replies reassembled from split reads, and the error codes
 * of failed connects and of an unanswered request. It also checks what destroying a screen removes
 * from the packet and realtime registries. SocketPacketManager and SocketRealtimePacketManager are
 * singletons, so initApp empties both before each test, and stop() closes the network and any
 * server afterwards. Replies come back through LoopbackNetwork's queues, so the tests poll with
 * timeouts rather than read a return value.
 */
package m.client.android.library.core.networks.socket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.socket.SocketExample.LoopbackNetwork;
import m.client.android.library.core.view.MainActivity;
import socketserver.SocketServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The socket layer: packet conversion, the codec over loopback, connect/wait errors and the screen cleanup. */
@RunWith(RobolectricTestRunner.class)
public class SocketLayerTest {

    /**
     * Shared singleton: state left by earlier tests stays unless initApp clears it.
     */
    private final SocketPacketManager packets = SocketPacketManager.getInstance();
    /**
     * Each test gets a new LoopbackNetwork, since JUnit makes a new test instance for each test
     * method.
     */
    private final LoopbackNetwork network = new LoopbackNetwork();
    private SocketServer server;

    @Before
    public void initApp() {
        // processAppInit with a built Activity sets the application context that connect()'s
        // network check reads.
        CommonLibHandler.getInstance().processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        packets.clearAllPacketInfo();
        SocketRealtimePacketManager.getInstance().removeAllRealtimeDistributionInfo();
    }

    @After
    public void stop() {
        // Runs even when connect never succeeded, as in the error test.
        network.disconnect();
        // Only some tests start a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Wraps a vo array as {"data":{"vo":...}}, the shape convertReceivedPacketToJson needs;
     * without the data object it returns null, as the end of the first test shows.
     */
    private static NetReqOptions replyLayout(String vo) {
        NetReqOptions options = new NetReqOptions();
        options.userData = "{\"data\":{\"vo\":" + vo + "}}";
        return options;
    }

    @Test
    public void jsonToPacketAndBackForEachFieldType() throws Exception {
        // Bytes by field: 4 + 8 + 4 + 2 + 1 = 19. The rows block, 2 + (3 + 4) * 2 = 16, brings it
        // to 35. The empty block's 2 and 'end''s 3 reach 40, and three 3-byte rows end at 49.
        DataHandler packet = packets.convertRequestJsonToPacket("{\"data\":{\"length\":49,\"dataArray\":["
                + "[0,\"ABCDEFGHIJ\",4],[0,\"가나\",8],[1,-2],[2,300],[3,\"Z\"],"
                + "[2,2],[0,\"r1\",3],[1,10],[0,\"r2\",3],[1,20],"  // counted block, 2 rows
                + "[2,0],[0,\"end\",3],"                             // counted block, no rows, then a field
                + "[0,\"a\",1],[2,5],[0,\"b\",1],[2,6],[0,\"c\",1],[2,7]]}}", "UTF-8");
        byte[] bytes = packet.array();
        assertEquals(49, bytes.length);
        // '가나' takes 6 UTF-8 bytes, so the 8-byte field gets 2 spaces; the reverse conversion
        // trims them, since 'padded' reads back as '가나' below.
        assertEquals("ABCD가나  ", new String(bytes, 0, 12, UTF_8)); // cut to 4, padded with spaces to 8
        // -2 is FF FF FF FE, and 300 is 1 * 256 + 44.
        assertArrayEquals(new byte[] {-1, -1, -1, -2, 1, 44, 'Z'}, Arrays.copyOfRange(bytes, 12, 19)); // big-endian

        // Layout codes as used here: [4,2,0] reads the row count in front of a block, [5,name,...]
        // opens the block as a JSON array and [6] closes it. 'rest' has no count and takes its
        // rows from the bytes that remain.
        JSONObject back = new JSONObject(packets.convertReceivedPacketToJson(packet, replyLayout("["
                + "[0,\"cut\",4],[0,\"padded\",8],[1,\"int\"],[2,\"short\"],[3,\"byte\"],"
                + "[4,2,0],[5,\"rows\",0],[0,\"name\",3],[1,\"qty\"],[6],"
                + "[4,2,0],[5,\"none\",0],[0,\"name\",3],[1,\"qty\"],[6],"
                + "[0,\"after\",3],"
                + "[5,\"rest\",40],[0,\"x\",1],[2,\"n\"],[6]]").userData, "UTF-8"));
        assertEquals("ABCD", back.getString("cut"));
        assertEquals("가나", back.getString("padded"));
        assertEquals(-2, back.getInt("int"));
        assertEquals(300, back.getInt("short"));
        // The byte field comes back as its number, 90 for 'Z'.
        assertEquals('Z', back.getInt("byte"));
        JSONArray rows = back.getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals("r2", rows.getJSONObject(1).getString("name"));
        assertEquals(20, rows.getJSONObject(1).getInt("qty"));
        assertEquals(0, back.getJSONArray("none").length());
        assertEquals("end", back.getString("after"));
        // Each rest row is a 1-byte string plus a 2-byte short, so the 9 bytes left give a/5, b/6
        // and c/7.
        JSONArray rest = back.getJSONArray("rest"); // rows counted from the bytes left: (49 - 40) / 3
        assertEquals(3, rest.length());
        assertEquals("c", rest.getJSONObject(2).getString("x"));
        assertEquals(7, rest.getJSONObject(2).getInt("n"));
        assertNull(packets.convertReceivedPacketToJson(packet, "{\"vo\":[]}", "UTF-8")); // a layout without its data object
    }

    @Test
    public void repliesSplitAcrossReadsAreDecodedWhole() throws Exception {
        // splitReplies makes the server deliver each reply in pieces, so reads must be joined into
        // one frame before getResponseData decodes it.
        server = new SocketServer().splitReplies(150).start();
        network.initNetowrkInfo("LOOPBACK", "127.0.0.1", server.port(), 3000, "UTF-8");
        // Reply layout: the echoed 10-byte body (6-byte name, int qty), then the length and byte
        // sum the server appends, 18 bytes in all.
        NetReqOptions options = replyLayout("[[0,\"name\",6],[1,\"qty\"],[1,\"length\"],[1,\"sum\"]]");
        for (String name : new String[] {"first", "second"}) { // the second on the same connection
            DataHandler body = packets.convertRequestJsonToPacket(
                    "{\"data\":{\"length\":10,\"dataArray\":[[0,\"" + name + "\",6],[1,7]]}}", "UTF-8");
            // & 0xff adds the bytes as unsigned values from 0 to 255, which is the sum the
            // assertion expects.
            int sum = 0;
            for (byte b : body.array()) {
                sum += b & 0xff;
            }
            // The second pass reuses the open connection, so a frame boundary misplaced on the
            // first reply would corrupt the second.
            network.requestData("ECHO", body, "N", this, options);
            String reply = network.replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply; errors " + network.errors, reply);
            JSONObject json = new JSONObject(reply);
            assertEquals(name, json.getString("name"));
            assertEquals(7, json.getInt("qty"));
            assertEquals(10, json.getInt("length"));
            assertEquals(sum, json.getInt("sum"));
        }
        // getResponseData removed each reply's packet info, so two requests leave 0.
        assertEquals(0, packets.getPacketInfoCount());
        assertTrue(network.errors.isEmpty());
    }

    @Test
    public void connectAndWaitErrorsReportTheCodesTheCodeDefines() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int closedPort;
        // Binding port 0 and closing again gives a port that no longer has a listener, so the
        // connect below finds nothing there.
        try (ServerSocket s = new ServerSocket(0, 1, loopback)) {
            closedPort = s.getLocalPort();
        }
        network.initNetowrkInfo("LOOPBACK", "127.0.0.1", closedPort, 3000, "UTF-8");
        assertFalse(network.connect());
        // poll() without a timeout returns null when the queue is empty, so the code must already
        // be queued when connect() returns false.
        assertEquals(Integer.valueOf(9996), network.errors.poll());

        // The .invalid domain is reserved and never resolves, so this fails at name lookup, with
        // the same 9996.
        network.initNetowrkInfo("LOOPBACK", "no-such-host.invalid", closedPort, 3000, "UTF-8");
        assertFalse(network.connect());
        assertEquals(Integer.valueOf(9996), network.errors.poll());

        // a server whose accept queue is full: the connect gets no session within the timeout
        List<Socket> queued = new ArrayList<>();
        try (ServerSocket full = new ServerSocket(0, 1, loopback)) {
            // Backlog is 1 and nothing ever accepts, so each connect that completes fills the
            // queue. The loop stops at the first 300 ms timeout (the size then stops matching i)
            // or after 10 tries.
            for (int i = 0; i < 10 && queued.size() == i; i++) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(loopback, full.getLocalPort()), 300);
                    queued.add(s);
                } catch (SocketTimeoutException queueFull) {
                    s.close();
                }
            }
            // With a 500 ms timeout against the full queue, connect gives up and reports 9996, as
            // for a refused port.
            network.initNetowrkInfo("LOOPBACK", "127.0.0.1", full.getLocalPort(), 500, "UTF-8");
            assertFalse(network.connect());
            assertFalse(network.isConnected());
            assertEquals(Integer.valueOf(9996), network.errors.poll());
        } finally {
            // The queued sockets are closed so they don't stay open after the test.
            for (Socket s : queued) {
                s.close();
            }
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network, connect() fails at its network check with the same 9996; the
        // saved info is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(network.connect());
        assertEquals(Integer.valueOf(9996), network.errors.poll());
        shadowOf(cm).setActiveNetworkInfo(active);

        // a server that never answers: after timeout/1000 s with the request pending, the wait error
        try (ServerSocket silent = new ServerSocket(0, 1, loopback)) {
            // The silent server's backlog takes the connection, so connect succeeds; with timeout
            // 4000 the wait error arrives after about 4 s, inside the 10 s poll.
            network.initNetowrkInfo("LOOPBACK", "127.0.0.1", silent.getLocalPort(), 4000, "UTF-8");
            network.requestData("ECHO", new DataHandler(new byte[] {1}), "N", this, replyLayout("[]"));
            assertTrue(network.isConnected());
            assertEquals(Integer.valueOf(9998), network.errors.poll(10, TimeUnit.SECONDS));
            // The wait error also closes the connection.
            assertFalse(network.isConnected());
        }
    }

    @Test
    public void destroyingAScreenRemovesItsSocketRegistrations() {
        // Callers are two MainActivity screens and a plain object. QUOTE is registered for both
        // screens, ALERT only for first, and each caller gets one packet entry.
        ActivityController<MainActivity> first = open();
        MainActivity second = open().get();
        Object service = new Object(); // a caller that is not a screen
        NetReqOptions tagged = new NetReqOptions();
        tagged.tagId = "quote-board";
        SocketRealtimePacketManager realtime = SocketRealtimePacketManager.getInstance();
        realtime.registerRealtimeDistributionInfo("QUOTE", new SocketRealtimeItemsInfo(tagged), second);
        realtime.registerRealtimeDistributionInfo("QUOTE", new SocketRealtimeItemsInfo(tagged), first.get());
        realtime.registerRealtimeDistributionInfo("ALERT", new SocketRealtimeItemsInfo(tagged), first.get());
        int firstPacket = packets.putPacketInfo("QUOTE", tagged, null, null, first.get());
        int secondPacket = packets.putPacketInfo("QUOTE", tagged, null, null, second);
        int servicePacket = packets.putPacketInfo("QUOTE", tagged, null, null, service);

        // Destroying first runs pause and stop as on a device. Its realtime entries and its packet
        // entry go; the other callers' entries stay.
        first.pause().stop().destroy();

        Map<String, Object> registry = realtime.getRealtimeDistribInfo();
        // ALERT had only first, so its key goes entirely, while QUOTE keeps second.
        assertEquals(Collections.singleton("QUOTE"), registry.keySet());
        assertEquals(Collections.singleton(second), ((Map<?, ?>) registry.get("QUOTE")).keySet());
        assertNull(packets.getPacketInfo(firstPacket));
        assertNotNull(packets.getPacketInfo(secondPacket));
        assertNotNull(packets.getPacketInfo(servicePacket));
    }

    private static ActivityController<MainActivity> open() {
        Parameters params = new Parameters();
        // MainActivity reads PARAMS for the page to load and its parameters; an empty PARAMETERS
        // string is still put.
        params.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/index.html");
        params.putParam("PARAMETERS", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
