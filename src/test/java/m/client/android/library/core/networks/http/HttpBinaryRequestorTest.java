/*
 * Tests the library's HTTP senders against a JDK HttpServer on a loopback port chosen by the
 * system. NetworkEndpoints registers endpoints under /gtms/, backed by a temporary folder, and
 * single tests add their own contexts. The tests cover HttpBinaryRequestor's multipart post,
 * HttpRequestor's form posts and error status, and CommonLibFunctions.downloadXmlFile reading a
 * chunked reply.
 */
package m.client.android.library.core.networks.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import appserver.NetworkEndpoints;
import m.client.android.library.core.common.CommonLibFunctions;
import m.client.android.library.core.managers.HttpRequestor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpBinaryRequestorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private File serverData;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the second 0 takes the default backlog;
        // base is built from the chosen port once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serverData = temp.newFolder("server");
        NetworkEndpoints.register(server, "/gtms/", serverData);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/gtms/";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    @Test
    public void multipartPostCarriesValuesFilesAndAnEmptyFilePart() throws Exception {
        byte[] sign = new byte[20_000];
        for (int i = 0; i < sign.length; i++) {
            // Fills the 20,000 bytes with i × 31 cut to a byte, so the payload spans many byte
            // values and a changed or shifted byte fails the array comparison.
            sign[i] = (byte) (i * 31);
        }
        File file = temp.newFile("sign.png");
        Files.write(file.toPath(), sign);

        HttpBinaryRequestor requestor = new HttpBinaryRequestor(new URL(base + "upload"));
        requestor.addParameter("driver", "D-7");
        // The part name is sign, the file on disk is sign.png and the sent filename is 서명.png; the
        // server stores the file under uploads/ with that name, so the non-ASCII filename must
        // survive the multipart header.
        requestor.addFile("sign", file, "서명.png");
        // A null file and filename still produce a part, which the server lists with an empty
        // filename and size 0.
        requestor.addFile("photo", null, null);
        JSONObject body;
        try (InputStream in = requestor.sendMultipartPost()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("body");
        }
        // Disconnects only after the try block has closed the response stream.
        requestor.disconnect();

        assertEquals("D-7", body.getJSONObject("params").getString("driver"));
        JSONArray files = body.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("서명.png", files.getJSONObject(0).getString("filename"));
        // The sent content type is application/octet-stream even though the name ends in .png.
        assertEquals("application/octet-stream", files.getJSONObject(0).getString("content_type"));
        assertArrayEquals(sign, Files.readAllBytes(new File(serverData, "uploads/서명.png").toPath()));
        assertEquals("", files.getJSONObject(1).getString("filename"));
        assertEquals(0, files.getJSONObject(1).getInt("size"));

        HttpBinaryRequestor missing = new HttpBinaryRequestor(new URL(base + "upload"));
        missing.addFile("sign", new File(temp.getRoot(), "missing.png"), "missing.png");
        // A missing file makes sendMultipartPost throw IOException.
        assertThrows(IOException.class, missing::sendMultipartPost);
    }

    @Test
    public void httpRequestorPostsEveryParameterAndFailsOnAnErrorStatus() throws Exception {
        server.createContext("/form", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Answers 500 whenever the URL has a query string and 200 otherwise, echoing the
            // request body back.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        String form = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
        HttpRequestor requestor = new HttpRequestor(new URL(form));
        requestor.setContext(RuntimeEnvironment.getApplication());
        requestor.addParameter("driver", "D-7");
        requestor.addParameter("lot", "L-9");
        try (InputStream in = requestor.sendPost()) {
            // The two parameters arrive in the order they were added, as name=value pairs joined
            // by &.
            assertEquals("driver=D-7&lot=L-9", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // sendPost2 sends the same parameters again on the same requestor, with an explicit
        // charset.
        try (InputStream in = requestor.sendPost2("UTF-8")) {
            assertEquals("driver=D-7&lot=L-9", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        HttpRequestor failing = new HttpRequestor(new URL(form + "?fail"));
        failing.setContext(RuntimeEnvironment.getApplication());
        failing.addParameter("driver", "D-7");
        // Status 500 from the ?fail URL makes sendPost2 throw IOException.
        assertThrows(IOException.class, () -> failing.sendPost2("UTF-8"));
    }

    @Test
    public void xmlDownloadReadsAChunkedReplyWhole() throws Exception {
        byte[] xml = new byte[300_000];
        Arrays.fill(xml, (byte) 'x');
        server.createContext("/chunked.xml", exchange -> {
            // 300,000 bytes go out as 300 flushed writes of 1,000 bytes each.
            exchange.sendResponseHeaders(200, 0); // no length: chunked
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = 0; off < xml.length; off += 1000) {
                    out.write(xml, off, 1000);
                    out.flush();
                }
            }
        });

        // The whole reply must come back even though no length header gives its size.
        assertArrayEquals(xml, CommonLibFunctions.downloadXmlFile("http://127.0.0.1:" + server.getAddress().getPort() + "/chunked.xml"));
    }
}
