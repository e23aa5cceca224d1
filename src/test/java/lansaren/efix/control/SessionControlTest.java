/*
 * Drives the gateway's control channel end to end. Each request is written into the from-control
 * ring buffer, and one poll of the gateway handles it. The answer is then read from the to-control
 * ring buffer. Answers echo the request's ids and carry a status byte and error text. The gateway
 * has control enabled and a single session whose TargetCompID is CLIENT.
 */
package lansaren.efix.control;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.Gateway;
import lansaren.efix.gateway.GatewayContext;
import lansaren.efix.gateway.PolledGateway;
import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SessionControlTest {

    private static final ByteOrder ORDER = MonoEncoder.BYTE_ORDER;
    /**
     * Requests and snapshots address a session by this encoded long, not by its text name.
     */
    private static final long CLIENT = AlphanumericCodec.encode("CLIENT");

    private Gateway gateway;

    @BeforeEach
    void open() {
        GatewayContext context = new GatewayContext("GATEWAY");
        context.setEnableControl(true);
        context.setLocalAddress("127.0.0.1");
        gateway = new Gateway(context);
        gateway.open();

        SessionContext sessionContext = new SessionContext(gateway);
        sessionContext.setTargetCompId("CLIENT");
        sessionContext.setLocalPort(PolledGateway.freePort());
        gateway.addSession(new Session(sessionContext));
    }

    @AfterEach
    void close() {
        gateway.close();
    }

    @Test
    void requestsAreAnsweredWithTheirIds() {
        // Request type 2 disables the addressed session and type 1 enables it again; both answer
        // with status 0.
        assertEquals("ok", request(2, 11, 101, CLIENT));
        assertFalse(enabled(), "disabled by the request");

        assertEquals("ok", request(1, 12, 102, CLIENT));
        assertTrue(enabled(), "enabled by the request");

        assertEquals("ok", request(3, 13, 103, CLIENT));
        // An id that matches no session, and the reset request of type 4, come back as errors with
        // their text.
        assertEquals("Session is not found", request(2, 14, 104, AlphanumericCodec.encode("OTHER")));
        assertEquals("Resetting is not supported", request(4, 15, 105, 0));

        // Once the whole gateway is disabled, even a session request gets the gateway's own error.
        gateway.disable();
        assertEquals("Gateway is disabled", request(1, 16, 106, CLIENT));
    }

    @Test
    void unknownRequestTypeThrows() {
        write(9, 1, 1, CLIENT);
        // An unknown request type surfaces as an exception from the poll itself, not as an error
        // answer.
        assertThrows(IllegalArgumentException.class, () -> gateway.poll(16));
    }

    /** Writes a request, polls once and returns "ok" or the error text. */
    private String request(int type, long connectionId, long correlationId, long sessionId) {
        write(type, connectionId, correlationId, sessionId);
        gateway.poll(16);

        List<String> responses = new ArrayList<>();
        RingBuffer queue = gateway.getContext().getToControlQueue();
        // An answer holds the connection id at 0 and the correlation id at 8. A status byte at 16
        // is 0 on success, a short text length sits at 17 and the text starts at 19, so the length
        // is 19 plus the text.
        queue.read((messageType, buffer, offset, length) -> {
            assertEquals(5, messageType);
            assertEquals(connectionId, buffer.getLong(offset, ORDER));
            assertEquals(correlationId, buffer.getLong(offset + 8, ORDER));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < buffer.getShort(offset + 17, ORDER); i++) {
                text.append((char) buffer.getByte(offset + 19 + i));
            }
            assertEquals(19 + text.length(), length);
            responses.add(buffer.getByte(offset + 16) == 0 ? "ok" : text.toString());
        }, 10);
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    private void write(int type, long connectionId, long correlationId, long sessionId) {
        RingBuffer queue = gateway.getContext().getFromControlQueue();
        // Type 4 carries only the two ids in 16 bytes, and other types add the session id for 24.
        // The test writes the payload 8 bytes past the index that claim returns.
        int record = queue.claim(type, type == 4 ? 16 : 24);
        int offset = record + 8;
        queue.buffer().putLong(offset, connectionId, ORDER);
        queue.buffer().putLong(offset + 8, correlationId, ORDER);
        if (type != 4) {
            queue.buffer().putLong(offset + 16, sessionId, ORDER);
        }
        queue.commit(record);
    }

    private boolean enabled() {
        boolean[] enabled = new boolean[1];
        // The snapshot must find CLIENT, and only its on flag is kept.
        assertTrue(gateway.getContext().getGatewayControl().snapshot(CLIENT,
                (gatewayId, gatewayTag, sessionId, senderId, targetId, on, connected, senderSeqNum, targetSeqNum,
                 connectTime, disconnectTime, localIp, localPort, remoteIp, remotePort,
                 bytesSent, bytesReceived, messagesSent, messagesReceived) -> enabled[0] = on));
        return enabled[0];
    }

}
