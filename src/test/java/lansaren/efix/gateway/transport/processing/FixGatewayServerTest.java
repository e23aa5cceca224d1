package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.NoOpCounter;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.anvil.util.pointer.UnsafeLongPointer;
import lansaren.efix.gateway.monitor.def.DefaultGatewayControl;
import lansaren.efix.gateway.monitor.def.DefaultGatewayCounterNaming;
import lansaren.efix.gateway.session.TransportSender;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FixGatewayServerTest {
    private static final ByteOrder ORDER = MonoEncoder.BYTE_ORDER;
    private static final long SESSION_ID = 42;

    private final Map<String, Counter> counters = new HashMap<>();
    private final SPSCRingBuffer receiveQueue = new SPSCRingBuffer(64 * 1024);
    private final SPSCRingBuffer sendQueue = new SPSCRingBuffer(64 * 1024);
    private final List<ByteBuffer> records = new ArrayList<>();
    private FixGatewayServer server;

    @Test
    void carriesMessagesBothWaysAndRefusesConnections() throws Exception {
        DefaultGatewayControl control = new DefaultGatewayControl(1, 0, new DefaultGatewayCounterNaming(),
                this::newCounter, true, false, null);
        server = new FixGatewayServer(new TransportContext(null, 65536, 65536, 4096, 0, 100, 1, false, false),
                "GW", receiveQueue, sendQueue, control, SystemEpochClock.INSTANCE, false);
        TransportSender sender = new TransportSender(sendQueue, NoOpCounter.INSTANCE);
        int port = freePort();
        int otherPort = freePort();
        server.registerSession(SESSION_ID, "CLIENT", port, "127.0.0.1", "127.0.0.1");
        server.registerSession(43, "OTHER", otherPort, null, "10.1.2.3");

        try (Socket client = new Socket("127.0.0.1", port)) {
            ByteBuffer event = next(2);
            long connectionId = event.getLong(0);
            assertEquals(SESSION_ID, event.getLong(8));
            assertEquals(port, event.getInt(20));
            assertEquals(0x7F000001, event.getInt(24));
            assertEquals(client.getLocalPort(), event.getInt(28));
            assertEquals(0, event.get(32));

            assertRefused(new Socket("127.0.0.1", port), 1);

            String m1 = fix("35=0|"), m2 = fix("35=1|112=T|"), m3 = fix("35=D|11=A|55=X|");
            OutputStream out = client.getOutputStream();
            out.write((m1 + m2).getBytes(StandardCharsets.US_ASCII));
            assertData(connectionId, m1);
            assertData(connectionId, m2);
            out.write(m3.substring(0, 20).getBytes(StandardCharsets.US_ASCII));
            long quietUntil = System.currentTimeMillis() + 100;
            while (System.currentTimeMillis() < quietUntil) {
                poll();
            }
            assertTrue(records.isEmpty());
            out.write(m3.substring(20).getBytes(StandardCharsets.US_ASCII));
            assertData(connectionId, m3);

            byte[] reply = fix("35=0|112=T|").getBytes(StandardCharsets.US_ASCII);
            UnsafeBuffer replyBuffer = new UnsafeBuffer();
            replyBuffer.wrap(reply);
            assertTrue(sender.sendDataMessage(SESSION_ID, connectionId, replyBuffer, 0, reply.length));
            server.doWork();
            client.setSoTimeout(5000);
            assertArrayEquals(reply, client.getInputStream().readNBytes(reply.length));

            client.close();
            ByteBuffer disconnect = next(2);
            assertEquals(connectionId, disconnect.getLong(0));
            assertEquals(1, disconnect.get(32));
            assertEquals(3, counter("MessagesReceived"));
            assertEquals(1, counter("MessagesSent"));
        }

        assertRefused(new Socket("127.0.0.1", otherPort), 2);
        assertTrue(sender.sendDisableRequest());
        server.doWork();
        assertRefused(new Socket("127.0.0.1", port), 3);
        assertEquals(1, counter("ConnectionsAccepted"));
        server.onClose();
    }

    private Counter newCounter(String name) {
        return counters.computeIfAbsent(name, n -> new UnsafeLongPointer(UnsafeBuffer.allocateDirect(8), 0));
    }

    private long counter(String name) {
        return counters.get("Transport." + name).getVolatile();
    }

    private void poll() {
        server.doWork();
        receiveQueue.read((type, buffer, offset, length) -> {
            ByteBuffer record = ByteBuffer.allocate(length + 4).order(ORDER).putInt(type);
            buffer.getBytes(offset, record, length);
            records.add(record.flip());
        }, 10);
    }

    /** The body of the next record, which must have the given type. */
    private ByteBuffer next(int type) {
        long deadline = System.currentTimeMillis() + 5000;
        while (records.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline, "no record");
            poll();
        }
        ByteBuffer record = records.remove(0);
        assertEquals(type, record.getInt());
        return record.slice().order(ORDER);
    }

    private void assertData(long connectionId, String message) {
        ByteBuffer body = next(3);
        assertEquals(connectionId, body.getLong(0));
        assertEquals(SESSION_ID, body.getLong(8));
        assertEquals(message, StandardCharsets.US_ASCII.decode(body.position(16)).toString());
    }

    private void assertRefused(Socket socket, int rejectedCount) throws Exception {
        try (socket) {
            long deadline = System.currentTimeMillis() + 5000;
            while (counter("ConnectionsRejected") < rejectedCount) {
                assertTrue(System.currentTimeMillis() < deadline, "not rejected");
                poll();
            }
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        } catch (SocketException reset) {
            // a reset is a refusal too
        }
        assertEquals(rejectedCount, counter("ConnectionsRejected"));
        assertTrue(records.isEmpty());
    }

    private static String fix(String body) {
        body = body.replace('|', '\u0001');
        String head = "8=FIX.4.4\u00019=" + body.length() + "\u0001";
        int sum = (head + body).chars().sum();
        return head + body + String.format("10=%03d\u0001", sum % 256);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
