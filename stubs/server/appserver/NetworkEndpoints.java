/*
 * Stand-in for the app server's (GW_SVR's) framework endpoints, which can't be had here: the JSON requests that
 * HttpDefaultNetworkManager/AsyncHttpNetwork post, the file download that HttpDownloadManager fetches and the
 * multipart upload that HttpBinaryTransManager/HttpRequestor send. Plain JDK (com.sun.net.httpserver); AppServer
 * calls register(server, context, dataDir).
 *
 *   POST <context><trCode>      framework request {"head":{...,"screen_id":"n"},"body":...}. A trCode under "api/"
 *                               answers {"head":{"result_code":"200","result_msg":"OK","screen_id":<echo>,
 *                               "callback_function":""},"body":<the request's body, {} when it had none>} and echoes
 *                               the user_com_code request header as a response header. Any other trCode answers
 *                               result_code "404" (HTTP status 200), which the app reports as an error.
 *   GET|POST <context>files/<p> the file dataDir/<p> with Content-Length and Content-Disposition (attachment;
 *                               filename="..."; non-ASCII names as filename*=UTF-8''...); HTTP 404 with a text body
 *                               when there is no such file.
 *   POST <context>upload        multipart/form-data: each file part is stored as dataDir/uploads/<base name of its
 *                               filename>; answers {"head":{"result_code":"200","result_msg":"OK"},"body":{"params":
 *                               {name:value...},"files":[{"name","filename","stored","size","content_type"}...]}}.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkEndpoints {

    private final String context;
    private final File dataDir;

    private NetworkEndpoints(String context, File dataDir) {
        this.context = context;
        this.dataDir = dataDir;
    }

    /**
     * Adds the framework request, download and upload contexts under {@code context} (e.g. "/gtms/", ending in "/").
     * Longer contexts registered on the same server (e.g. context + "api/common/HashList") keep precedence.
     */
    public static void register(HttpServer server, String context, File dataDir) {
        NetworkEndpoints endpoints = new NetworkEndpoints(context, dataDir);
        dataDir.mkdirs();
        server.createContext(context, endpoints::frameworkRequest);
        server.createContext(context + "files/", endpoints::download);
        server.createContext(context + "upload", endpoints::upload);
    }

    // ---- framework request -------------------------------------------------------------------------------------

    private void frameworkRequest(HttpExchange exchange) throws IOException {
        String trCode = exchange.getRequestURI().getPath().substring(context.length());
        String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);

        Map<String, String> fields = topLevelFields(request);
        String body = fields.get("body");
        String screenId = null;
        if (fields.get("head") != null) {
            screenId = topLevelFields(fields.get("head")).get("screen_id");
        }

        StringBuilder head = new StringBuilder("{");
        if (trCode.startsWith("api/")) {
            head.append("\"result_code\":\"200\",\"result_msg\":\"OK\"");
        } else {
            head.append("\"result_code\":\"404\",\"result_msg\":").append(quote("unknown trCode: " + trCode));
            body = "{}";
        }
        if (screenId != null) {
            head.append(",\"screen_id\":").append(screenId);
        }
        head.append(",\"callback_function\":\"\"}");

        String userComCode = exchange.getRequestHeaders().getFirst("user_com_code");
        if (userComCode != null) {
            exchange.getResponseHeaders().set("user_com_code", userComCode);
        }
        AppServer.send(exchange, 200, "{\"head\":" + head + ",\"body\":" + (body == null ? "{}" : body) + "}");
    }

    // ---- download ----------------------------------------------------------------------------------------------

    private void download(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        String relative = exchange.getRequestURI().getPath().substring((context + "files/").length());
        File file = new File(dataDir, relative);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
            byte[] text = ("file not found: " + relative).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(404, text.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(text);
            }
            return;
        }

        String name = file.getName();
        String disposition = StandardCharsets.US_ASCII.newEncoder().canEncode(name)
                ? "attachment; filename=\"" + name + "\""
                : "attachment; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Disposition", disposition);
        exchange.sendResponseHeaders(200, file.length()); // sets Content-Length
        try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(file)) {
            in.transferTo(out);
        }
    }

    // ---- upload ------------------------------------------------------------------------------------------------

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] data = readAll(exchange.getRequestBody());
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            AppServer.send(exchange, 400, "{\"head\":{\"result_code\":\"400\",\"result_msg\":\"not multipart\"}}");
            return;
        }
        byte[] delimiter = ("--" + contentType.substring(b + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        File uploads = new File(dataDir, "uploads");
        uploads.mkdirs();

        StringBuilder params = new StringBuilder();
        StringBuilder files = new StringBuilder();
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter

            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename == null) {
                String value = new String(data, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8);
                params.append(params.length() > 0 ? "," : "").append(quote(name)).append(':').append(quote(value));
            } else {
                String base = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                File stored = new File(uploads, base.isEmpty() ? "unnamed" : base);
                try (OutputStream out = new FileOutputStream(stored)) {
                    out.write(data, contentStart, contentEnd - contentStart);
                }
                String partType = "";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        partType = line.substring("content-type:".length()).trim();
                    }
                }
                files.append(files.length() > 0 ? "," : "").append('{')
                        .append("\"name\":").append(quote(name))
                        .append(",\"filename\":").append(quote(filename))
                        .append(",\"stored\":").append(quote("uploads/" + stored.getName()))
                        .append(",\"size\":").append(contentEnd - contentStart)
                        .append(",\"content_type\":").append(quote(partType))
                        .append('}');
            }
            pos = next;
        }
        AppServer.send(exchange, 200, "{\"head\":{\"result_code\":\"200\",\"result_msg\":\"OK\"},\"body\":{\"params\":{"
                + params + "},\"files\":[" + files + "]}}");
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The quoted value of {@code key="..."} in a part's Content-Disposition header, or null. */
    private static String headerParam(String headers, String key) {
        String marker = "; " + key + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) {
            return null;
        }
        int start = i + marker.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    /**
     * The raw JSON text of each member of a JSON object (values are not decoded), e.g. {"head":{..},"body":[..]}
     * gives head → "{..}" and body → "[..]". Anything that is not an object gives an empty map.
     */
    static Map<String, String> topLevelFields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        int i = skipSpace(json, 0);
        if (i >= json.length() || json.charAt(i) != '{') {
            return fields;
        }
        i = skipSpace(json, i + 1);
        while (i < json.length() && json.charAt(i) == '"') {
            int keyEnd = endOfValue(json, i);
            String key = json.substring(i + 1, keyEnd - 1);
            i = skipSpace(json, keyEnd);
            if (i >= json.length() || json.charAt(i) != ':') {
                break;
            }
            int valueStart = skipSpace(json, i + 1);
            int valueEnd = endOfValue(json, valueStart);
            fields.put(key, json.substring(valueStart, valueEnd));
            i = skipSpace(json, valueEnd);
            if (i < json.length() && json.charAt(i) == ',') {
                i = skipSpace(json, i + 1);
            }
        }
        return fields;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The index just after the JSON value starting at {@code i}. */
    private static int endOfValue(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (int k = i; k < s.length(); k++) {
            char c = s.charAt(k);
            if (inString) {
                if (c == '\\') {
                    k++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return k + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return k; // end of an unquoted value just before the enclosing close
                }
                depth--;
                if (depth == 0) {
                    return k + 1;
                }
            } else if (depth == 0 && c == ',') {
                return k;
            }
        }
        return s.length();
    }

    /** A JSON string literal of s (null as ""). */
    public static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
