/*
 * Drains authentication messages from a RingBuffer and hands each decoded AuthenticationRequest to
 * a Handler. receive passes the stored onMessage callback to queue.read, which calls it for each
 * record it reads, up to messagesLimit. onMessage switches on the record's type, decodes with the
 * one reused decoder and calls the handler. Any other message type throws IllegalArgumentException
 * from inside the read.
 */
package lansaren.efix.gateway.authentication;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.message.authentication.AuthenticationRequest;
import lansaren.efix.gateway.message.authentication.AuthenticationRequestDecoder;

public class AuthenticationReceiver {

    private final AuthenticationRequestDecoder authenticationRequestDecoder = new AuthenticationRequestDecoder ();

    /**
     * Bound once in a field, so every receive call passes the same callback object instead of
     * creating a new one per call.
     */
    private final MessageHandler onMessage = this::onMessage;

    private final RingBuffer queue;
    private final Handler handler;

    public AuthenticationReceiver (RingBuffer queue, Handler handler) {
        this.queue = queue;
        this.handler = handler;
    }

    public int receive (int messagesLimit) {
        return queue.read (onMessage, messagesLimit);
    }

    private void onMessage (int messageType, Buffer buffer, int offset, int length) {
        switch (messageType) {
            case AuthenticationRequest.MESSAGE_TYPE:
                AuthenticationRequest authenticationRequest = authenticationRequestDecoder.decode (buffer, offset);
                handler.onAuthenticationRequest (authenticationRequest);
                break;

            default:
                throw new IllegalArgumentException ("Unsupported message type: " + messageType);
        }
    }

    public interface Handler {
        void onAuthenticationRequest (AuthenticationRequest authenticationRequest);
    }
}
