/*
 * Writes authentication requests into a ring buffer for another component to read.
 * sendAuthenticationRequest fills one reusable MutableAuthenticationRequest and passes it to the
 * generic send. send claims space, encodes after the record header and commits. A false result
 * means no space could be claimed and nothing was published. Because the request object is a
 * shared field, calls must not run concurrently on one sender.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.message.authentication.AuthenticationRequestEncoder;
import lansaren.efix.gateway.message.authentication.MutableAuthenticationRequest;

public class AuthenticationSender {

    /**
     * Reused for every request to avoid allocation. Each call overwrites all eleven fields before
     * encoding.
     */
    private final MutableAuthenticationRequest authenticationRequest = new MutableAuthenticationRequest();

    private final RingBuffer queue;

    public AuthenticationSender(RingBuffer queue) {
        this.queue = queue;
    }

    public boolean sendAuthenticationRequest(
            long correlationId,
            @Alphanumeric long gatewayId,
            @Alphanumeric long sessionId,
            @Alphanumeric long senderId,
            @Alphanumeric long targetId,
            CharSequence username,
            CharSequence password,
            int localIp,
            int localPort,
            int remoteIp,
            int remotePort
    ) {

        authenticationRequest.setCorrelationId(correlationId);
        authenticationRequest.setGatewayId(gatewayId);
        authenticationRequest.setSessionId(sessionId);
        authenticationRequest.setSenderId(senderId);
        authenticationRequest.setTargetId(targetId);
        authenticationRequest.setUsername(username);
        authenticationRequest.setPassword(password);
        authenticationRequest.setLocalIp(localIp);
        authenticationRequest.setLocalPort(localPort);
        authenticationRequest.setRemoteIp(remoteIp);
        authenticationRequest.setRemotePort(remotePort);

        // Mirrors send: true once committed, false when the claim failed.
        return send(AuthenticationRequestEncoder.INSTANCE, authenticationRequest);
    }

    private <M> boolean send(MonoEncoder<M> encoder, M message) {
        int messageType = encoder.getMessageType();
        int messageLength = encoder.size(message);
        // Reserves room for a record of this type and body length. A negative offset means the
        // space could not be reserved.
        int recordOffset = queue.claim(messageType, messageLength);
        if (recordOffset < 0) {
            // Nothing was reserved or written, so there is nothing to commit.
            return false;
        }

        AtomicBuffer buffer = queue.buffer();
        // message body follows the 8-byte record header
        encoder.encode(message, buffer, recordOffset + 8);
        // Committing only after encoding finishes keeps a reader from seeing a partly written
        // body.
        queue.commit(recordOffset);
        return true;
    }

}
