/*
 * Encodes requests and data messages bound for the transport straight into a ring buffer. Each
 * public send fills a message object owned by this sender. sendMessage then sizes it, claims
 * space, encodes it after the record header and commits. Those message objects are reused and
 * overwritten on each call, so a send must finish before the next one starts on the same sender. A
 * send returns false when no space could be claimed, and the caller decides whether to retry.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.efix.gateway.message.DataMessageEncoder;
import lansaren.efix.gateway.message.DisableRequestEncoder;
import lansaren.efix.gateway.message.DisconnectRequestEncoder;
import lansaren.efix.gateway.message.EnableRequestEncoder;
import lansaren.efix.gateway.message.MutableDataMessage;
import lansaren.efix.gateway.message.MutableDisableRequest;
import lansaren.efix.gateway.message.MutableDisconnectRequest;
import lansaren.efix.gateway.message.MutableEnableRequest;
import lansaren.efix.gateway.message.MutableRegisterRequest;
import lansaren.efix.gateway.message.RegisterRequestEncoder;

public class TransportSender {
    private final RingBuffer transportQueue;
    private final Counter failedOfferCounter;

    private final MutableBuffer dataBuffer = new UnsafeBuffer();
    private final MutableRegisterRequest registerRequest = new MutableRegisterRequest();
    private final MutableDisconnectRequest disconnectRequest = new MutableDisconnectRequest();
    private final MutableDisableRequest disableRequest = new MutableDisableRequest();
    private final MutableEnableRequest enableRequest = new MutableEnableRequest();
    private final MutableDataMessage dataMessage = new MutableDataMessage();

    public TransportSender(RingBuffer transportQueue, Counter failedOffersCounter) {
        // Bound once here; after this, sendDataMessage only rewraps dataBuffer over the caller's
        // bytes.
        this.dataMessage.setData(dataBuffer);

        this.transportQueue = transportQueue;
        this.failedOfferCounter = failedOffersCounter;
    }

    public boolean sendRegisterRequest(@Alphanumeric long sessionId,
                                       CharSequence senderCompId, CharSequence targetCompId,
                                       CharSequence localAddress, int localPort,
                                       CharSequence remoteAddress)
    {
        registerRequest.setSessionId(sessionId);
        registerRequest.setSenderCompId(senderCompId);
        registerRequest.setTargetCompId(targetCompId);
        registerRequest.setLocalAddress(localAddress);
        registerRequest.setLocalPort(localPort);
        registerRequest.setRemoteAddress(remoteAddress);

        // Every field of the shared request is overwritten here, so no value from an earlier call
        // carries over.
        return sendMessage(registerRequest, RegisterRequestEncoder.INSTANCE);
    }

    public boolean sendDisconnectRequest(@Alphanumeric long sessionId, long connectionId) {
        disconnectRequest.setSessionId(sessionId);
        disconnectRequest.setConnectionId(connectionId);

        return sendMessage(disconnectRequest, DisconnectRequestEncoder.INSTANCE);
    }

    public boolean sendDisableRequest() {
        // No field is set on this request here; the same object is encoded on every call.
        return sendMessage(disableRequest, DisableRequestEncoder.INSTANCE);
    }

    public boolean sendEnableRequest() {
        return sendMessage(enableRequest, EnableRequestEncoder.INSTANCE);
    }

    public boolean sendDataMessage(@Alphanumeric long sessionId, long connectionId,
                                   Buffer message, int offset, int length)
    {
        dataMessage.setSessionId(sessionId);
        dataMessage.setConnectionId(connectionId);
        // The caller's bytes are read only during encode inside this call, so the caller's buffer
        // needs to stay unchanged only until this method returns.
        dataBuffer.wrap(message, offset, length);

        return sendMessage(dataMessage, DataMessageEncoder.INSTANCE);
    }

    private <M> boolean sendMessage(M message, MonoEncoder<M> encoder) {
        int messageType = encoder.getMessageType();
        // The size is computed before claiming, so the claim reserves exactly the encoded body
        // length.
        int messageLength = encoder.size(message);

        int recordOffset = transportQueue.claim(messageType, messageLength);
        // A negative offset means the claim failed; the failure is counted and reported as false,
        // with nothing written and no retry.
        if (recordOffset < 0) {
            failedOfferCounter.incrementOrdered();
            return false;
        }

        // For example, a claim at offset 64 puts the body at 72.
        AtomicBuffer buffer = transportQueue.buffer();
        // message body follows the 8-byte record header
        encoder.encode(message, buffer, recordOffset + 8);

        // Commit comes after encode, so the record is released to the reader only once its body is
        // fully written.
        transportQueue.commit(recordOffset);
        return true;
    }
}
