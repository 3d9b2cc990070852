/*
 * Hands MINA one request encoder shared by every session and one response decoder per session. The
 * decoder is made on the first getDecoder call for a session and kept as a session attribute, so
 * later calls for that session get the same instance.
 */
package m.client.android.library.core.networks.socket.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 소켓 요청 인코더와 응답 디코더를 만든다. 디코더는 수신 상태를 필드에 가지므로 세션마다 하나씩 만든다.
 */
public class SocketCodecFactory implements ProtocolCodecFactory {

	/**
	 * Prefixed with the class name so the attribute key does not clash with other session
	 * attributes.
	 */
	private static final String DECODER_KEY = SocketCodecFactory.class.getName() + ".DECODER";

	private final boolean client;
	private final ProtocolEncoder encoder = new SocketRequestEncoder();

	public SocketCodecFactory(boolean client) {
		this.client = client;
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		// Reusing the stored decoder keeps its receive state between calls for this session.
		ProtocolDecoder decoder = (ProtocolDecoder) session.getAttribute(DECODER_KEY);
		if (decoder == null) {
			decoder = new SocketResponseDecoder();
			session.setAttribute(DECODER_KEY, decoder);
		}
		return decoder;
	}
}
