package jalritia.gtms.mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

/**
 * The host's MQTT broker for runs and tests: Debian's mosquitto (installed, not running), started on loopback at the
 * port of the push settings' broker, its log kept so that a test can see what the broker saw (subscribe, disconnect).
 */
public final class Mosquitto implements AutoCloseable {

    private final Process process;
    private final File conf;
    private final List<String> log = new ArrayList<>();

    private Mosquitto(Process process, File conf) {
        this.process = process;
        this.conf = conf;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (log) {
                        log.add(line);
                    }
                }
            } catch (IOException e) {
                // the broker ended
            }
        }, "mosquitto-log");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts mosquitto at the broker address of stubs/server/pushserver.properties and waits until it accepts. */
    public static Mosquitto start() throws Exception {
        URI broker = URI.create(PushServer.loadSettings().getProperty("broker"));
        if (accepts(broker)) {
            throw new IllegalStateException("something already listens at " + broker);
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        Files.writeString(conf.toPath(), "listener " + broker.getPort() + " " + broker.getHost() + "\n"
                + "allow_anonymous true\nlog_dest stderr\nlog_type all\n");
        Process process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true).start();
        Mosquitto mosquitto = new Mosquitto(process, conf);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            if (accepts(broker)) {
                return mosquitto;
            }
            Thread.sleep(50);
        }
        mosquitto.close();
        throw new IllegalStateException("mosquitto did not start: " + mosquitto.log());
    }

    private static boolean accepts(URI broker) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(broker.getHost(), broker.getPort()), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether a line of the broker's log contains the text. */
    public boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    public String log() {
        synchronized (log) {
            return String.join("\n", log);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
        conf.delete();
    }
}
