/*
 * Stand-in for the push server behind m.client.push.library (UPNS), which can't be had here: a small HTTP server on
 * loopback (JDK com.sun.net.httpserver), started by the launcher and the tests, that keeps everything in memory.
 * Its settings come from stubs/server/pushserver.properties (port and context as the app config's <push><server>,
 * and the MQTT broker, Debian's mosquitto, as <push><broker>).
 *
 * The client's calls (POST, form-encoded; every answer is JSON {"RESULT_CODE":"200"|error,"RESULT_MSG":...}):
 *   regService          APPID, DEVICEID, PNSID, PSID[, CUID, CNAME]   register the device (key APPID + DEVICEID)
 *   regServiceAndUser   same, CUID required                          register the device for a user
 *   unregService        APPID, DEVICEID                              remove the registration
 *   changePushService   APPID, DEVICEID, EDIT_PUSH_TYPE (UPNS|GCM)[, PSID]
 *   initBadgeNo         APPID, DEVICEID, BADGENO                     set the device's badge count
 *   receiveConfirm      APPID, DEVICEID, MESSAGEID                   receipt of a message sent to that device
 *   readConfirm         APPID, DEVICEID, MESSAGEID or SEQNO[, READTYPE]
 *   errorLog            APPID, DEVICEID, LOG
 * Sending: sendMessage(cuid, ...) (or POST send with CUID, MESSAGE[, EXT, TITLE]) publishes, for each UPNS
 * registration of that user, the JSON {MESSAGEID, SEQNO, [TITLE,] MESSAGE, EXT, BADGENO, ...} with QoS 1 to the
 * topic upns/<APPID>/<PSID>, to which the app's UPNSJobService is subscribed; the badge counts up per message.
 */
package pushserver;

import appserver.NetworkEndpoints;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PushServer {

    public static final String SETTINGS = "stubs/server/pushserver.properties";

    /** One device registration (APPID + DEVICEID). */
    public static final class Registration {
        public final String appId;
        public final String deviceId;
        public String pnsid;
        public String psid;
        public String cuid;
        public String cname;
        public int badge;

        Registration(String appId, String deviceId) {
            this.appId = appId;
            this.deviceId = deviceId;
        }

        @Override
        public String toString() {
            return "{APPID=" + appId + ", DEVICEID=" + deviceId + ", PNSID=" + pnsid + ", PSID=" + psid
                    + ", CUID=" + cuid + ", CNAME=" + cname + ", BADGENO=" + badge + "}";
        }
    }

    /** One message published to one device. */
    public static final class SentMessage {
        public final String messageId;
        public final String seqNo;
        public final Registration to;
        public final String payload;
        public boolean received;
        public boolean read;

        SentMessage(String messageId, String seqNo, Registration to, String payload) {
            this.messageId = messageId;
            this.seqNo = seqNo;
            this.to = to;
            this.payload = payload;
        }
    }

    private final HttpServer server;
    private final String broker;
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final List<SentMessage> sent = new ArrayList<>();
    private final List<Map<String, String>> calls = new ArrayList<>();
    private final List<String> errorLogs = new ArrayList<>();
    private int seq;
    private MqttClient publisher;

    public PushServer(Properties settings) throws IOException {
        int port = Integer.parseInt(settings.getProperty("port"));
        String context = settings.getProperty("context");
        broker = settings.getProperty("broker");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String api : new String[] {"regService", "regServiceAndUser", "unregService", "changePushService",
                "initBadgeNo", "receiveConfirm", "readConfirm", "errorLog", "send"}) {
            server.createContext(context + api, exchange -> handle(api, exchange));
        }
    }

    public static Properties loadSettings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            p.load(in);
        }
        return p;
    }

    public PushServer start() {
        server.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
        if (publisher != null) {
            try {
                if (publisher.isConnected()) {
                    publisher.disconnect();
                }
                publisher.close();
            } catch (MqttException e) {
                // closing anyway
            }
            publisher = null;
        }
    }

    // ---- what tests read ----

    public synchronized List<Registration> registrations() {
        return new ArrayList<>(registrations.values());
    }

    /** The registrations of a user (CUID). */
    public synchronized List<Registration> registrationsOf(String cuid) {
        List<Registration> list = new ArrayList<>();
        for (Registration r : registrations.values()) {
            if (cuid.equals(r.cuid)) {
                list.add(r);
            }
        }
        return list;
    }

    public synchronized List<SentMessage> sentMessages() {
        return new ArrayList<>(sent);
    }

    /** Every call the client made, in order: the form fields plus "API". */
    public synchronized List<Map<String, String>> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized List<String> errorLogs() {
        return Collections.unmodifiableList(new ArrayList<>(errorLogs));
    }

    // ---- sending ----

    /** Sends MESSAGE and EXT to every UPNS device of the user; returns the messages published (one per device). */
    public List<SentMessage> sendMessage(String cuid, String message, String ext) throws MqttException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("MESSAGE", message);
        fields.put("EXT", ext == null ? "" : ext);
        return sendMessage(cuid, fields);
    }

    /**
     * Sends the given fields (MESSAGE, EXT, TITLE, TYPE, VAR ...) to every UPNS device of the user. Each device gets
     * its own MESSAGEID and its badge + 1 as BADGENO; all get the same SEQNO. Returns the messages published.
     */
    public synchronized List<SentMessage> sendMessage(String cuid, Map<String, String> fields) throws MqttException {
        List<SentMessage> out = new ArrayList<>();
        String seqNo = String.valueOf(++seq);
        for (Registration r : registrationsOf(cuid)) {
            if (!"UPNS".equalsIgnoreCase(r.pnsid)) {
                continue; // GCM goes through Google, which is not here
            }
            r.badge++;
            String messageId = "M" + seqNo + "-" + (out.size() + 1);
            Map<String, String> payload = new LinkedHashMap<>();
            payload.put("MESSAGEID", messageId);
            payload.put("SEQNO", seqNo);
            payload.putAll(fields);
            payload.put("BADGENO", String.valueOf(r.badge));
            String json = toJson(payload);
            MqttMessage m = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));
            m.setQos(1);
            publisher().publish("upns/" + r.appId + "/" + r.psid, m);
            SentMessage s = new SentMessage(messageId, seqNo, r, json);
            sent.add(s);
            out.add(s);
        }
        return out;
    }

    private MqttClient publisher() throws MqttException {
        if (publisher == null) {
            publisher = new MqttClient(broker, "pushserver-" + server.getAddress().getPort(), new MemoryPersistence());
        }
        if (!publisher.isConnected()) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setConnectionTimeout(10);
            publisher.connect(options);
        }
        return publisher;
    }

    // ---- HTTP ----

    private void handle(String api, HttpExchange exchange) throws IOException {
        String[] answer;
        try {
            Map<String, String> p = form(exchange);
            synchronized (this) {
                Map<String, String> call = new LinkedHashMap<>(p);
                call.put("API", api);
                calls.add(call);
                answer = answer(api, p);
            }
        } catch (Exception e) {
            answer = new String[] {"500", "서버 오류: " + e};
        }
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RESULT_CODE", answer[0]);
        reply.put("RESULT_MSG", answer[1]);
        if (answer.length > 2) {
            reply.put("ISREGISTER", answer[2]);
        }
        byte[] bytes = toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // { RESULT_CODE, RESULT_MSG }
    private String[] answer(String api, Map<String, String> p) throws MqttException {
        if (api.equals("send")) {
            String cuid = p.get("CUID");
            if (empty(cuid) || empty(p.get("MESSAGE"))) {
                return new String[] {"400", "CUID 와 MESSAGE 가 필요합니다."};
            }
            Map<String, String> fields = new LinkedHashMap<>(p);
            fields.remove("CUID");
            int n = sendMessage(cuid, fields).size();
            return n == 0 ? new String[] {"404", "UPNS 로 등록된 단말이 없습니다: " + cuid}
                    : new String[] {"200", n + "대에 보냈습니다."};
        }

        String appId = p.get("APPID");
        String deviceId = p.get("DEVICEID");
        if (empty(appId) || empty(deviceId)) {
            return new String[] {"400", "APPID 와 DEVICEID 가 필요합니다."};
        }
        String key = appId + "/" + deviceId;
        Registration r = registrations.get(key);

        switch (api) {
            case "regService":
            case "regServiceAndUser": {
                if (empty(p.get("PSID"))) {
                    return new String[] {"400", "PSID 가 필요합니다."};
                }
                if (api.equals("regServiceAndUser") && empty(p.get("CUID"))) {
                    return new String[] {"400", "사용자 아이디(CUID)가 없습니다."};
                }
                if (r == null) {
                    r = new Registration(appId, deviceId);
                    registrations.put(key, r);
                }
                r.pnsid = empty(p.get("PNSID")) ? "UPNS" : p.get("PNSID");
                r.psid = p.get("PSID");
                if (!empty(p.get("CUID"))) {
                    r.cuid = p.get("CUID");
                    r.cname = p.get("CNAME");
                } else if (r.cuid == null) {
                    r.cuid = "GUEST";
                }
                return new String[] {"200", "등록되었습니다."};
            }
            case "errorLog":
                errorLogs.add(p.get("LOG"));
                return new String[] {"200", "OK"};
            default:
                break;
        }

        if (r == null) {
            return new String[] {"404", "등록되지 않은 단말입니다."};
        }
        switch (api) {
            case "unregService":
                registrations.remove(key);
                return new String[] {"200", "해제되었습니다."};
            case "changePushService": {
                String type = p.get("EDIT_PUSH_TYPE");
                if (!"UPNS".equalsIgnoreCase(type) && !"GCM".equalsIgnoreCase(type)) {
                    return new String[] {"400", "푸시 타입은 UPNS 또는 GCM 입니다: " + type};
                }
                r.pnsid = type.toUpperCase();
                if (!empty(p.get("PSID"))) {
                    r.psid = p.get("PSID");
                }
                return new String[] {"200", "변경되었습니다."};
            }
            case "initBadgeNo":
                try {
                    r.badge = Integer.parseInt(p.get("BADGENO"));
                } catch (NumberFormatException e) {
                    return new String[] {"400", "배지 번호가 숫자가 아닙니다: " + p.get("BADGENO")};
                }
                return new String[] {"200", "배지 번호를 바꾸었습니다."};
            case "receiveConfirm":
            case "readConfirm": {
                SentMessage m = find(r, p.get("MESSAGEID"), api.equals("readConfirm") ? p.get("SEQNO") : null);
                if (m == null) {
                    return new String[] {"404", "이 단말에 보낸 메시지가 아닙니다."};
                }
                if (api.equals("receiveConfirm")) {
                    m.received = true;
                } else {
                    m.read = true;
                }
                return new String[] {"200", "확인되었습니다."};
            }
            default:
                return new String[] {"404", "알 수 없는 요청입니다."};
        }
    }

    private SentMessage find(Registration r, String messageId, String seqNo) {
        for (SentMessage m : sent) {
            if (m.to != r) {
                continue;
            }
            if (!empty(messageId) ? m.messageId.equals(messageId) : !empty(seqNo) && m.seqNo.equals(seqNo)) {
                return m;
            }
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        String body = buffer.toString(StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    static String toJson(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(NetworkEndpoints.quote(e.getKey()));
            sb.append(':');
            sb.append(NetworkEndpoints.quote(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
