/*
 * Runs as its own thread and makes one GET to the given URL with 10-second connect and read
 * timeouts. A 2xx body is decoded in the charset named by Content-Type. The handler then receives
 * a message with what 0 and the text as obj, or with null after a non-2xx status, an I/O error or
 * an empty stream read.
 */
package net;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.imaging.Logger2;
import m.client.android.library.core.utils.AppManifestManager;

/**
 * 푸시 메시지의 외부 URL(EXT)에서 본문 텍스트를 받아 온다.
 * GET 으로 받은 텍스트를 handler 로 보낸다 (what = 0, obj = 텍스트, 받지 못하면 null).
 */
public class ExternalUrlFetcher extends Thread {

    private static final String TAG = "ExternalUrlFetcher";
    private static final int TIMEOUT = 10 * 1000;

    private final Handler handler;
    private final String url;

    public ExternalUrlFetcher(Handler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void run() {
        String text = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("GET");

            int status = conn.getResponseCode();
            // Any 2xx status, such as 200 or 204, counts as success, while others are logged and
            // leave text null.
            if (status / 100 == 2) {
                byte[] bytes = AppManifestManager.getBytesFromInputstream(conn.getInputStream());
                if (bytes != null) {
                    text = new String(bytes, charset(conn.getContentType()));
                }
            } else {
                Logger2.error(TAG, "GET " + url + " : " + status);
            }
        } catch (IOException e) {
            Logger2.error(TAG, "GET " + url + " : " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Sent after the connection is closed; the message is handled on the handler's thread, not
        // this one.
        handler.sendMessage(handler.obtainMessage(0, text));
    }

    // Content-Type 의 charset, 없으면 UTF-8
    private static String charset(String contentType) {
        // For example, text/html; charset="EUC-KR" gives EUC-KR, and a header without a charset
        // parameter gives UTF-8.
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }
}
