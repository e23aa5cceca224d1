/*
 * Encodes authentication responses into a RingBuffer. sendAuthenticationResponse fills the one
 * reused MutableAuthenticationResponse and hands it to send. send claims space for the encoded
 * size, encodes past the record start and then commits. Each call overwrites the fields left by
 * the previous one.
 */
package lansaren.efix.gateway.authentication;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.message.authentication.AuthenticationResponseEncoder;
import lansaren.efix.gateway.message.authentication.MutableAuthenticationResponse;

public class AuthenticationSender {

    private final MutableAuthenticationResponse authenticationResponse = new MutableAuthenticationResponse ();

    private final RingBuffer queue;

    public AuthenticationSender (RingBuffer queue) {
        this.queue = queue;
    }

    public boolean sendAuthenticationResponse (long correlationId, @Alphanumeric long gatewayId, @Alphanumeric long sessionId, boolean ok, CharSequence text) {
        authenticationResponse.setCorrelationId (correlationId);
        authenticationResponse.setGatewayId (gatewayId);
        authenticationResponse.setSessionId (sessionId);
        authenticationResponse.setOk (ok);
        authenticationResponse.setText (text);
        return send (AuthenticationResponseEncoder.INSTANCE, authenticationResponse);
    }

    private <M> boolean send (MonoEncoder<M> encoder, M message) {
        int messageType = encoder.getMessageType ();
        int messageLength = encoder.size (message);
        // A negative claim result is treated as failure: nothing is encoded or committed, and the
        // caller gets false.
        int recordOffset = queue.claim (messageType, messageLength);
        if (recordOffset < 0) {
            return false;
        }
        AtomicBuffer buffer = queue.buffer ();
        // The payload begins Short.BYTES * 4 = 8 bytes after the claimed record offset, and the
        // encoder writes nothing into those first 8 bytes.
        encoder.encode (message, buffer, recordOffset + Short.BYTES * 4);
        queue.commit (recordOffset);
        return true;
    }
}
