package m.client.android.library.core.networks.socket;

import java.net.InetSocketAddress;
import java.util.Map;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.socket.codec.SocketCodecFactory;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 비동기 Socket 요청을 처리하는 Abstract class. <br/>
 * {@link #isConnected} 를 체크하여 기존 접속을 재사용한다.
 */
public abstract class AsyncSocketNetwork extends IoHandlerAdapter {
	private static final String CLASS_TAG = "AsyncSocketNetwork";
	/**
	 * 접속 대상 서버 구분자
	 */
	protected String TARGET_SERVER;

	/**
	 * 접속 정보
	 */
	// 접속 대상 서버 IP
	protected String HOST;
	// 접속 대상 서버 포트번호
	protected int PORT;
	// 접속 타임아웃 정보
	protected int CONNECTION_TIMEOUT = 30 * 1000; // 밀리초단위
	// 송수신간 타임아웃 정보
	protected int READ_TIMEOUT = 15000;

	/*
	 * 송수신 데이터 정보
	 */
	// 문자열 인코딩 정보
	protected String ENCODING;
	// 기본 헤드길이
	private int headLen = 0;
	// 기본 바디길이(실패시 본문길이)
	private int bodyLen = 0;
	// 기본 테일길이
	private int tailLen = 0;

	/**
	 * 네트워크 세션 정보 
	 */
	ConnectFuture connectFuture = null;
	private IoSession session;
	private SocketConnector connector = null;

	/**
	 * 생성자
	 */
	public AsyncSocketNetwork() {
		connector = new NioSocketConnector();
		// 데이타 처리를 위한 ProtocolCodecFilter 설정
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SocketCodecFactory(true)));
		// Every session from this connector reports to this object, so the callbacks below serve
		// all of its connections.
		connector.setHandler(this);
	}

	/**
	 * 네트워크 디스커넥트
	 */
	public abstract void disconnect();

	/**
	 * 서버와 접속한다. 이미 접속된 상태라면, 기존 접속된 Socket Network 객체를 사용한다.
	 * 연결하려는 대상의 서버정보(IP, PORT)는 {@link #initNetowrkInfo} 를 통하여 입력된 값을 사용한다.
	 * 
	 * @return 성공여부
	 */
	public synchronized boolean connect() {
		// 0. 네트워크 사용가능여부 체크하여 불가능하면 에러처리 한다(Offline 처리).
		if (!CommonLibUtil.isAvailableNetwork()) {
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);
			return false;
		}
		// 1. 기존 네트워크 Session이 있는 경우, 접속유지가 계속하여 가능한지 체크한다.
		if (isConnected()) {
			// An open session is reused, so HOST and PORT are only read when a new connection is
			// made.
			PLog.i(CLASS_TAG, "// CTEST Socket Network already connected...");
		} else {
			// 2. Socket Network Connection 생성
			System.out.println("HOST: " + HOST);
			System.out.println("PORT: " + PORT);
			connectFuture = connector.connect(new InetSocketAddress(HOST, PORT));

			// 3. Network 연결 정보가 제대로 설정되지 않아 연결이 안되는 경우 에러처리 한다(Offline 처리). :
			//    정상적으로 ConnectFuture 연결 확인을 기다린다.
			connectFuture.awaitUninterruptibly(CONNECTION_TIMEOUT);
			try {
				// getSession rethrows a failed connect (RuntimeIoException, or UnresolvedAddressException
				// for an unknown host), which becomes the offline error after disconnect.
				session = connectFuture.getSession();
				// 제한시간 안에 접속되지 않으면 세션이 없다 : 접속을 취소하고 접속 실패로 처리한다.
				if (session == null) {
					connectFuture.cancel();
					throw new RuntimeIoException("connect timeout [" + CONNECTION_TIMEOUT + "ms]");
				}
			} catch (RuntimeException e) {
				disconnect();
				e.printStackTrace();
				handlingError(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);
				return false;
			}
			PLog.i(CLASS_TAG, "// CTEST Socket Network new connection success!!");
		}
		return true;
	}

	/**
	 * 세션에서 발생한 에러를 로그로 남긴다.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		PLog.i(CLASS_TAG, "// CTEST session exceptionCaught msg[" + cause.getLocalizedMessage() + "]");
	}

	/**
	 * 수신된 Body 길이를 가져온다.
	 * @return
	 */
	public int getRecvBodyLen() {
		int len = 0;
		// Returns 0 without a session, and the default length when none has been stored yet.
		if (session != null) {
			len = (Integer)session.getAttribute("BLEN", new Integer(bodyLen));
		}
		return len;
	}

	/**
	 * 수신된 Head 길이를 가져온다.
	 * @return
	 */
	public int getRecvHeadLen() {
		int len = 0;
		if (session != null) {
			len = (Integer)session.getAttribute("HLEN", new Integer(bodyLen));
		}
		return len;
	}

	/**
	 * 수신된 Tail 길이를 가져온다.
	 * @return
	 */
	public int getRecvTailLen() {
		int len = 0;
		if (session != null) {
			len = (Integer)session.getAttribute("TLEN", new Integer(tailLen));
		}
		return len;
	}

	/**
	 * 접속되어 있지 않은 경우 네트워크 인터페이스 정보를 초기화시킨다.
	 * 
	 * @param network_class_name
	 * @param host
	 * @param port
	 * @param connection_timeout
	 * @param encoding
	 */
	public void initNetowrkInfo(String network_class_name, String host, int port, int connection_timeout, String encoding) {
		// While a session is up, new server details are ignored. Call netDisconnect first to point
		// this object at another host or port.
		if (isConnected()) {
			return;
		}
		this.TARGET_SERVER = network_class_name;
		this.HOST = host;
		this.PORT = port;

		this.ENCODING = encoding;

		this.CONNECTION_TIMEOUT = connection_timeout;
		// MINA idle times are in seconds while connection_timeout is in milliseconds, so 30000
		// becomes a 30 second reader idle limit that sessionOpened applies.
		this.READ_TIMEOUT = connection_timeout / 1000;
	}

	/**
	 * 수신된 데이터를 처리한다.
	 */
	public abstract void getResponseData(DataHandler recvData);

	/**
	 * 수신데이터에서 Body부분에 해당하는 길이를 추출한다.
	 * 
	 * @param data
	 * @return
	 */
	public abstract int getBodyLen(byte[] data);

	/**
	 * 수신데이터에서 Body부분만을 추출한다.
	 * 
	 * @param data
	 * @return
	 */
	public abstract DataHandler getResponseBody(DataHandler data);

	/**
	 * 수신데이터에서 Header부분만을 추출한다.
	 * 
	 * @param data
	 * @return
	 */
	public abstract DataHandler getResponseHeader(DataHandler data);

	/**
	 * 연결 상태를 체크한다.
	 */
	public boolean isConnected() {
		if (session != null && session.isConnected()) {
			return true;
		} 
		return false;
	}

	/**
	 * 네트워크 콜백 함수이다.
	 * 수신된 데이터를 getResponseData 함수로 전달한다.
	 */
	@Override
	public synchronized void messageReceived(IoSession session, Object message) {
		// The codec filter added in the constructor delivers each message as a DataHandler.
		DataHandler result = (DataHandler)message;

		PLog.i(CLASS_TAG, "// SOCKET messageReceived LEN[" + result.length() + "], DATA[" + result + "]");
		// Resets the read position so getResponseData parses from the first byte.
		result.rewind();
		getResponseData(result);
	}

	@Override
	public void messageSent(IoSession session, Object message) {
		// Do nothing
	}

	/**
	 * 네트워크 연결을 해제한다.
	 */
	public void netDisconnect() {
		// 이 단계에서는 명시적으로 접속을 해제할 뿐, disconnect에 의한 disconnect과 별도 구분자는 필요없다.
		if (session != null) {
			// close(true) closes at once without flushing queued writes. Clearing the field then
			// makes isConnected false and makes sendRequest report an error.
			session.close(true);
			PLog.i(CLASS_TAG, "// CTEST Socket Network connection disconnect!!");
			session = null;
		}
	}

	/**
	 * 세션이 있으면 데이터를 송신하고, 없으면 에러처리한다.
	 * 
	 * @param sendData
	 */
	public synchronized void sendRequest(DataHandler sendData) {
		if (session != null) {
			// The request is logged in the platform default charset, whatever ENCODING is.
			PLog.i(CLASS_TAG, "// SOCKET REQUEST DATA[" + new String(sendData.array()) + "], Len[" + sendData.length() + "]");
			session.write(sendData);
		} else {
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK);
		}
	}

	/**
	 * 원하는 trCode, sendData로 서버요청한다.
	 * @param trCode
	 * @param sendData
	 */
	public abstract void requestData(String trCode, DataHandler sendData, String isOpenProgress, Object thisObject, NetReqOptions options);

	/**
	 * 에러처리 및 관련 기능 정의
	 * 
	 * @param errCode
	 * @param errMessage
	 */
	public abstract void handlingError(int errCode, String errMessage);

	/**
	 * 서버로 송신할 데이터를 만들어서 return 한다.
	 * @param headData
	 * @param bodyData
	 * @param options
	 * @return
	 */
	public abstract DataHandler setRequestData(DataHandler headData, DataHandler bodyData, NetReqOptions options);

	/**
	 * 서버로 송신할 헤더 데이터를 만들어서 return 한다.
	 * @param bodyData
	 * @return
	 */
	public abstract DataHandler setRequestHeader(String trCode, int bodySize, Map<String, Object> headInfo, DataHandler bodyData);

	/**
	 * Session Open시 처리해야할 필수 동작들을 여기서 처리한다.
	 */
	@Override
	public void sessionOpened(IoSession session) {
		// Applies the reader idle limit to each new session, so sessionIdle fires with READER_IDLE
		// when nothing arrives for READ_TIMEOUT seconds.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);
		// Lets code that holds only the session reach this handler through the DELEGATE attribute.
		session.setAttribute("DELEGATE", this);
	}

	/**
	 * 수신할 Head, Tail 길이를 세션에 적용한다.
	 * @param headLen
	 * @param tailLen
	 */
	public void setHeadTailLen(int headLen, int tailLen) {
		// Head and tail lengths live on the session, so this call does nothing before connect and
		// is lost when the session is replaced.
		if (session != null) {
			session.setAttribute("HLEN", new Integer(headLen));
			session.setAttribute("TLEN", new Integer(tailLen));
		}
	}

	/**
	 * 수신된 Body 길이를 적용한다.
	 * @param len
	 */
	public void setRecvBodyLen(int len) {
		if (session != null) {
			session.setAttribute("BLEN", new Integer(len));
		}
	}

	/**
	 * 수신된 Head 길이를 적용한다.
	 * @param len
	 */
	public void setRecvHeadLen(int len) {
		if (session != null) {
			session.setAttribute("HLEN", new Integer(len));
		}
	}

	/**
	 * 수신된 Tail 길이를 적용한다.
	 * @param len
	 */
	public void setRecvTailLen(int len) {
		if (session != null) {
			session.setAttribute("TLEN", new Integer(len));
		}
	}

	/**
	 * Session Close 시 처리해야할 동작들을 여기서 처리한다.
	 */
	@Override
	public void sessionClosed(IoSession session) {
		PLog.i(CLASS_TAG, "// CTEST sessionClosed Total " + session.getReadBytes()
								+ " byte(s)");
	}

	/**
	 * Session이 Idle상태시 처리해야할 필수 동작들을 여기서 처리한다.
	 * 응답 대기중인 패킷이 있는데 수신이 없으면 접속을 끊고 타임아웃 에러처리한다.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		PLog.i(CLASS_TAG, "// CTEST sessionIdle state[" + status + "], Request Packets Count[" + SocketPacketManager.getInstance().getPacketInfoCount() + "]");
		if (status == IdleStatus.READER_IDLE) {
			// An idle connection is dropped only while requests are still registered in
			// SocketPacketManager. That count is shared by every network using the singleton.
			if (SocketPacketManager.getInstance().getPacketInfoCount() > 0) {
				disconnect();
				handlingError(9998, LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT);
			}
		}
	}
}
