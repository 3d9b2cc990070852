/*
 * Runs a loopback-only HTTP server once per process and exposes its address. startServer creates
 * the single instance: the constructor builds an HttpService whose processor adds standard
 * response headers and sends every URI to HomePageHandler, then binds a socket to a free port on
 * 127.0.0.1. The chosen port goes into a static field that getLocalServerDomain reads. A daemon
 * listener thread accepts connections and gives each one its own daemon Worker, which serves
 * requests until the connection closes or fails.
 */
package m.client.android.library.core.lws.webserver;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import m.client.android.library.core.utils.PLog;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * 로컬 웹 서버 (127.0.0.1).
 * WebView 가 읽는 res/ 페이지를 HomePageHandler 로 제공한다.
 * 앱 당 한 번만 시작되며, 포트는 시작할 때 비어 있는 포트를 사용한다.
 */
public class WebServer {
	private static final String CLASS_TAG = "WebServer";

	private static final String LOCAL_HOST = "127.0.0.1";

	private static WebServer instance = null;

	private static volatile int port = 0;

	private final ServerSocket serverSocket;
	private final HttpService httpService;

	private WebServer(Context context) throws IOException {
		HttpProcessor httpProcessor = HttpProcessorBuilder.create()
				.add(new ResponseDate())
				.add(new ResponseServer("MorpheusLocalServer/1.1"))
				.add(new ResponseContent())
				.add(new ResponseConnControl())
				.build();

		// 모든 요청을 HomePageHandler 에서 처리
		UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
		// The "*" pattern sends every request path to the one handler.
		registry.register("*", new HomePageHandler(context));

		httpService = new HttpService(httpProcessor, registry);

		// 외부에서 접근할 수 없도록 loopback 에만 bind (port 0 : 빈 포트)
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName(LOCAL_HOST));
	}

	/**
	 * 로컬 웹 서버를 시작한다. 이미 시작되어 있으면 기존 서버를 그대로 사용한다.
	 *
	 * @param context Context
	 */
	public static synchronized void startServer(Context context) {
		// Only the first successful call creates the server; later calls return here, even when
		// they pass a different context.
		if (instance != null) {
			return;
		}

		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

		try {
			instance = new WebServer(appContext);
			// The port is read after the bind, so the port the OS picked is known before listening
			// starts and before it is logged.
			port = instance.serverSocket.getLocalPort();
			instance.startListening();
			PLog.i(CLASS_TAG, "Local web server started [" + getLocalServerDomain() + "]");
		} catch (IOException e) {
			PLog.e(CLASS_TAG, "Local web server start failed", e);
			// Cleared so that a later call can try again.
			instance = null;
		}
	}

	/**
	 * 로컬 웹 서버 주소 ("http://127.0.0.1:port", 마지막 "/" 없음)
	 */
	public static String getLocalServerDomain() {
		return "http://" + LOCAL_HOST + ":" + port;
	}

	// 접속 대기 쓰레드
	private void startListening() {
		Thread listener = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs until the socket is closed; a failed accept is only logged and the loop
				// waits for the next connection.
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						// Each connection gets an 8 KB buffer (8 * 1024 bytes).
						DefaultBHttpServerConnection conn = new DefaultBHttpServerConnection(8 * 1024);
						conn.bind(socket);

						// 연결마다 작업 쓰레드 하나
						Thread worker = new Thread(new Worker(conn), "WebServer-Worker");
						// Daemon threads do not keep the process alive.
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						PLog.e(CLASS_TAG, "accept error : " + e.getMessage());
					}
				}
			}
		}, "WebServer-Listener");
		listener.setDaemon(true);
		listener.start();
	}

	// 하나의 연결에서 들어오는 요청들을 처리
	private class Worker implements Runnable {
		private final DefaultBHttpServerConnection conn;

		Worker(DefaultBHttpServerConnection conn) {
			this.conn = conn;
		}

		@Override
		public void run() {
			HttpContext context = new BasicHttpContext(null);
			try {
				// Serves several requests on one kept-alive connection until it closes or the
				// thread is interrupted.
				while (!Thread.interrupted() && conn.isOpen()) {
					httpService.handleRequest(conn, context);
				}
			} catch (ConnectionClosedException e) {
				// 클라이언트가 연결을 닫음
			} catch (IOException e) {
				PLog.d(CLASS_TAG, "I/O error : " + e.getMessage());
			} catch (HttpException e) {
				PLog.e(CLASS_TAG, "HTTP protocol error : " + e.getMessage());
			} finally {
				try {
					// Runs on every exit path, so the connection is closed whatever ended the
					// loop.
					conn.shutdown();
				} catch (IOException ignore) {
				}
			}
		}
	}
}
