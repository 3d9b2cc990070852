/*
 * Reassembles incoming socket bytes into frames of header, body and tail and emits each frame as
 * one DataHandler. Header and tail lengths come from the session attributes HLEN and TLEN. The
 * body length comes from the AsyncSocketNetwork stored under DELEGATE, which reads it from the
 * header, unless a BLEN attribute overrides it. Bytes gathered so far live in a per-session
 * buffer, while the read flags and lengths are fields of the decoder object, so a partly read
 * frame resumes at the first part not yet read.
 */
package m.client.android.library.core.networks.socket.codec;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.networks.socket.AsyncSocketNetwork;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class SocketResponseDecoder extends CumulativeProtocolDecoder {

	private static final String DELEGATE_KEY = "DELEGATE";
	private AsyncSocketNetwork delegate = null;

	private static final String DECODER_STATE_KEY = SocketResponseDecoder.class
			.getName() + ".STATE";

	private static final int BUFF_MAX_LENGTH = 10240;

	Integer headLen = 0;
	Integer bodyLen = 0;
	Integer tailLen = 0;
	
	private boolean readHead = false;
	private boolean readBody = false;
	private boolean readTail = false;
	
	private static class DecoderState {
		IoBuffer ioBuff = null;
	}

	public SocketResponseDecoder() {

	}

	/**
	 * Follows the CumulativeProtocolDecoder contract: returning false keeps unread input for the
	 * next call, and returning true after a frame is written lets MINA call again while input
	 * remains. Example: HLEN is 10, the header gives a body length of 100, there is no TLEN, and
	 * 60 bytes arrive. The header is copied and flagged, and 50 bytes are too few for the body, so
	 * false is returned. The next call, with the accumulated bytes, reads the body and emits 110
	 * bytes.
	 */
	@Override
	protected synchronized boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) {
		
		AsyncSocketNetwork delegateTemp = (AsyncSocketNetwork) session.getAttribute(DELEGATE_KEY);
		if (delegateTemp != null)  {
			delegate = delegateTemp;
		}
		
		DecoderState decoderState = (DecoderState) session.getAttribute(DECODER_STATE_KEY);

		if (decoderState == null) {
			decoderState = new DecoderState();
			session.setAttribute(DECODER_STATE_KEY, decoderState);
			// Auto-expand lets frames larger than the initial capacity still be collected.
			decoderState.ioBuff = IoBuffer.allocate(BUFF_MAX_LENGTH);
			decoderState.ioBuff.setAutoExpand(true);
		}
		
		byte[] readBytes = null;
		
		while (in.hasRemaining()) {
		
			if (!readHead) {
				Integer tempHlen = (Integer) session.getAttribute("HLEN");
				if (tempHlen != null) {
					headLen = tempHlen;
				} 
				
				// With no positive header length, the header step is skipped. When HLEN is set,
				// DELEGATE must already be on the session, because getBodyLen is called on
				// delegate.
				if (headLen != null && headLen > 0) {
					if (in.remaining() >= headLen) { // Ready Header Data
						readBytes = new byte[headLen];

						in.get(readBytes);
						
						decoderState.ioBuff.put(readBytes);
						
						bodyLen = delegate.getBodyLen(readBytes);
						
						readHead = true;								
					} else { // Not enough Header Data
						return false;
					}
				}
				
			} 
			
			if (!readBody) {
				// Read after the header step, so a BLEN attribute replaces the length the delegate
				// just derived from the header.
				Integer tempBlen = (Integer) session.getAttribute("BLEN");
				if (tempBlen != null) {
					bodyLen = tempBlen;
				}
				
				if (bodyLen != null && bodyLen > 0) {
					if (in.remaining() >= bodyLen) { // Ready Body
						readBytes = new byte[bodyLen];
						
						in.get(readBytes);		
						decoderState.ioBuff.put(readBytes);
						
						readBody = true;
					} else {
						return false;
					}
				}
			} 
			
			if (!readTail) {
				Integer tempTlen = (Integer) session.getAttribute("TLEN");
				if (tempTlen != null) {
					tailLen = tempTlen;
				}
				
				if (tailLen != null && tailLen > 0) {
					if (in.remaining() >= tailLen) { // Ready Tail
						readBytes = new byte[tailLen];
						
						in.get(readBytes);	
						decoderState.ioBuff.put(readBytes);
					} else {
						return false;
					}
				} 
				
				// 길이 정보(HLEN/BLEN/TLEN)가 아직 없어 읽은 것이 없으면 다음 수신까지 기다린다.
				if (decoderState.ioBuff.position() == 0) {
					return false;
				}
				// Flip makes the gathered header, body and tail readable from the start. They are
				// copied out, the buffer is cleared and the flags are reset, so the next frame
				// starts at the header step. readTail is never set, so the tail step always runs
				// and ends the frame.
				decoderState.ioBuff.flip();
				byte[] rawBuff = new byte[decoderState.ioBuff.limit()];
				decoderState.ioBuff.get(rawBuff);
				
				DataHandler hand = new DataHandler(rawBuff);
				
				hand.rewind();
				
				out.write(hand);
				
				decoderState.ioBuff.clear();

				readHead = false;
				readBody = false;
				readTail = false;
				
				System.out.println("---> Read completed!!!!!!!!!");
				
				return true;
			}

		}

		return false;
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
	}
}
