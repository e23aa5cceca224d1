/*
 * Drains authentication responses from a ring buffer and hands each decoded response to a Handler.
 * receive reads at most one record per call. onMessage decodes that record with one decoder
 * instance kept for the receiver's lifetime, then forwards the result to the handler.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.message.authentication.AuthenticationResponse;
import lansaren.efix.gateway.message.authentication.AuthenticationResponseDecoder;

public class AuthenticationReceiver {

    /**
     * One record per receive call keeps the authentication share of each engine poll small and
     * bounded.
     */
    private static final int POLL_LIMIT = 1;

    private final AuthenticationResponseDecoder authenticationResponseDecoder = new AuthenticationResponseDecoder();
    private final RingBuffer queue;
    /**
     * The method reference is stored once, so each read passes the same object instead of creating
     * one per call.
     */
    private final MessageHandler onMessage = this::onMessage;
    private final Handler handler;


    public AuthenticationReceiver(RingBuffer queue, Handler handler) {
        this.queue = queue;
        this.handler = handler;
    }

    public int receive() {
        // Returns whatever read reports. SessionEngine adds it to its per-poll work total.
        return queue.read(onMessage, POLL_LIMIT);
    }

    private void onMessage(int messageType, Buffer buffer, int offset, int length) {
        switch (messageType) {
            case AuthenticationResponse.MESSAGE_TYPE:
                AuthenticationResponse authenticationResponse = authenticationResponseDecoder.decode(buffer, offset);
                handler.onAuthenticationResponse(authenticationResponse);
                break;
            default:
                // This queue is expected to carry only authentication responses. Any other type is
                // rejected with an exception.
                throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }
    }

    public interface Handler {

        void onAuthenticationResponse(AuthenticationResponse response);

    }

}
