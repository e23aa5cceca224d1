/*
 * Checks that an UnregisterRequest put on the send queue logs the client off and stops the
 * session's listener. A record of unknown type 99 is written ahead of it and must be skipped and
 * logged. Stdout is teed into a byte buffer for the whole test, so the log line can be asserted
 * after System.out is restored in the finally block. Afterwards the gateway is disabled and
 * enabled, and a second session registers on the freed port and completes a logon there.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.FixInitiator;
import lansaren.efix.gateway.PolledGateway;
import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionStatus;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class TransportRequestsTest {

    @Test
    void unregisterRequestClosesPortAndDropsConnectionAfterUnknownTypeIsSkippedAndFreesThePort() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream(); // the log is written to stdout
        PrintStream stdout = System.out;
        // Each byte goes both to the captured log and to the real stdout. The method is
        // synchronized so bytes written from different threads don't interleave mid-write.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                log.write(b);
                stdout.write(b);
            }
        }, true));
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            Session session = polled.addSession("CLIENT", sessionContext -> { });
            int port = session.getLocalPort();
            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                client.send("A", "98=0|108=30|");
                assertEquals("A", field(client.receive(), 35));

                MutableUnregisterRequest request = new MutableUnregisterRequest();
                request.setSessionId(session.getSessionId());
                RingBuffer sendQueue = polled.context.getSendQueue();
                polled.run(() -> { // the send queue has one producer: the poller thread
                    // An 8-byte record of a type the gateway does not handle, placed first so the
                    // UnregisterRequest behind it is only reached if it is skipped.
                    assertTrue(sendQueue.write(99, UnsafeBuffer.allocateDirect(8), 0, 8));
                    UnregisterRequestEncoder encoder = UnregisterRequestEncoder.INSTANCE;
                    // claim returns the offset of the record header; the body goes 8 bytes past
                    // it, and commit publishes the whole record.
                    int offset = sendQueue.claim(encoder.getMessageType(), encoder.size(request));
                    encoder.encode(request, sendQueue.buffer(), offset + 8);
                    sendQueue.commit(offset);
                });
                assertTrue(client.isClosedByGateway());
            }
            // One deadline covers both the status wait and the port check below.
            long deadline = System.currentTimeMillis() + 5000;
            while (polled.call(session::getSessionStatus) != SessionStatus.TRANSPORT_DISCONNECTED) {
                assertTrue(System.currentTimeMillis() < deadline, "disconnect not noticed");
            }
            // Connecting in a loop until the deadline must end in ConnectException; a connect that
            // succeeds is closed and tried again, so the listener has to be gone within the 5 s.
            assertThrows(ConnectException.class, () -> {
                while (System.currentTimeMillis() < deadline) {
                    new Socket("127.0.0.1", port).close();
                }
            });

            // The freed port is not bound again on enable, and a new session can register on it.
            polled.run(polled.gateway::disable);
            polled.run(polled.gateway::enable);
            // The port is set by hand to the one the first session gave up.
            polled.addSession("CLIENT2", sessionContext -> sessionContext.setLocalPort(port));
            try (FixInitiator client = new FixInitiator(port, "CLIENT2", "GATEWAY")) {
                client.send("A", "98=0|108=30|");
                assertEquals("A", field(client.receive(), 35));
            }
        } finally {
            System.setOut(stdout);
        }
        // Read from the tee's copy, after stdout is restored and the gateway has closed.
        assertTrue(log.toString().contains("Unknown messageTypeId: 99"));
    }
}
