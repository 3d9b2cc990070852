/*
 * Turns each outgoing DataHandler message into a MINA IoBuffer holding its bytes and passes it
 * down the filter chain.
 */
package m.client.android.library.core.networks.socket.codec;

import m.client.android.library.core.common.DataHandler;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class SocketRequestEncoder extends ProtocolEncoderAdapter  {

    @Override
    public void encode(IoSession session, Object message,
                       ProtocolEncoderOutput out) {

        DataHandler hand = (DataHandler) message;
        // Allocates a heap buffer of length() bytes without auto-expand, so array() must fit
        // within length() bytes. Flip then sets the limit to the bytes written and the position to
        // zero, so the whole message is sent.
        IoBuffer buf = IoBuffer.allocate(hand.length(), false);
        buf.put(hand.array());
        buf.flip();
        out.write(buf);
    }

    @Override
    public void dispose(IoSession session) {

    }
}
