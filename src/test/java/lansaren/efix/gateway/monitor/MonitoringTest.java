/*
 * Checks the transport counters and the GatewayControl snapshot against one session's traffic. A
 * counter factory creates each named counter on first request and keeps it in a map. The test
 * reads that map with volatile gets while the gateway updates it. The client logs on and sends a
 * TestRequest, and the exact lengths of the messages sent and received give the expected byte
 * counts. A second connection on the busy port is refused. Disabling the session and then closing
 * the client shows the snapshot's enabled and connected flags change.
 */
package lansaren.efix.gateway.monitor;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.pointer.UnsafeLongPointer;
import lansaren.efix.gateway.FixInitiator;
import lansaren.efix.gateway.PolledGateway;
import lansaren.efix.gateway.session.Session;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class MonitoringTest {

    private static final int LOCALHOST = 0x7F000001;

    /**
     * Concurrent map, since the factory adds entries while counter() and await() read them from
     * the test thread.
     */
    private final Map<String, Counter> counters = new ConcurrentHashMap<>();

    @Test
    void countersAndSnapshotFollowTheSession() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> {
            context.setCounterFactory(name -> counters.computeIfAbsent(name,
                    n -> new UnsafeLongPointer(UnsafeBuffer.allocateDirect(8), 0)));
            context.setEnableControl(true);
        })) {
            GatewayControl control = polled.context.getGatewayControl();
            Session session = polled.addSession("CLIENT", sessionContext -> { });
            int port = session.getLocalPort();
            // No advance() is called in this test, so the time read now is the connectTime
            // expected in the snapshot.
            long connectTime = polled.time.get();

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                // Built with explicit MsgSeqNums 1 and 2 and sent raw, so their exact text is what
                // the gateway counts.
                String logon = FixInitiator.message("A", "CLIENT", "GATEWAY", 1, "98=0|108=30|");
                String testRequest = FixInitiator.message("1", "CLIENT", "GATEWAY", 2, "112=T1|");
                client.sendRaw(logon);
                String logonReply = client.receive();
                client.sendRaw(testRequest);
                String heartbeat = client.receive();
                assertEquals("T1", field(heartbeat, 112));
                // A string's length counts as its byte count here, because FIX messages are ASCII.
                long bytesIn = logon.length() + testRequest.length();
                long bytesOut = logonReply.length() + heartbeat.length();

                // While the first connection is live, the gateway closes a second one on the same
                // port, and read() sees end of stream (-1).
                try (Socket second = new Socket("127.0.0.1", port)) {
                    second.setSoTimeout(5000);
                    assertEquals(-1, second.getInputStream().read());
                }
                // Counters are updated on the gateway side, so the test waits. The two messages
                // sent are the Logon reply and the Heartbeat.
                await(() -> counter("Transport.ConnectionsRejected") == 1 && counter("Transport.MessagesSent") == 2);
                assertEquals(1, counter("Transport.ConnectionsAccepted"));
                assertEquals(1, counter("Transport.ConnectionsActive"));
                assertEquals(2, counter("Transport.MessagesReceived"));
                assertEquals(bytesIn, counter("Transport.BytesReceived"));
                assertEquals(bytesOut, counter("Transport.BytesSent"));

                Object[] snapshot = snapshot(control);
                // Each side has sent two messages, so both next sequence numbers are 3. The
                // disconnect time is Long.MIN_VALUE before any disconnect, and local is the
                // gateway port while remote is the client's.
                assertArrayEquals(new Object[] {polled.context.getGatewayId(), 0L, AlphanumericCodec.encode("CLIENT"),
                        "GATEWAY", "CLIENT", true, true, 3L, 3L, connectTime, Long.MIN_VALUE,
                        LOCALHOST, port, LOCALHOST, client.getLocalPort(), bytesOut, bytesIn, 2L, 2L}, snapshot);

                polled.run(session::disable);
                assertEquals("5", field(client.receive(), 35));
                // Index 5 is the enabled flag, already false once the Logout has arrived.
                assertFalse((Boolean) snapshot(control)[5]);
            }
            // Index 6 is the connected flag, cleared only after the client socket closes.
            await(() -> counter("Transport.ConnectionsActive") == 0 && !(Boolean) snapshot(control)[6]);
        }
    }

    private long counter(String name) {
        return counters.get(name).getVolatile();
    }

    /**
     * Collects one array per session reported by the callback and requires exactly one. Sender and
     * target ids are turned into Strings so assertArrayEquals can compare them by value.
     */
    private static Object[] snapshot(GatewayControl control) {
        List<Object[]> sessions = new ArrayList<>();
        control.snapshot((gatewayId, gatewayTag, sessionId, senderId, targetId, enabled, connected,
                          senderSeqNum, targetSeqNum, connectTime, disconnectTime,
                          localIp, localPort, remoteIp, remotePort,
                          bytesSent, bytesReceived, messagesSent, messagesReceived) ->
                sessions.add(new Object[] {gatewayId, gatewayTag, sessionId, senderId.toString(), targetId.toString(),
                        enabled, connected, senderSeqNum, targetSeqNum, connectTime, disconnectTime,
                        localIp, localPort, remoteIp, remotePort, bytesSent, bytesReceived, messagesSent, messagesReceived}));
        assertEquals(1, sessions.size());
        return sessions.get(0);
    }

    /**
     * Spins on the test thread for up to 5 s of wall time.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met");
            Thread.onSpinWait();
        }
    }
}
