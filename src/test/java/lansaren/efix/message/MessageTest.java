package lansaren.efix.message;

import lansaren.anvil.util.AsciiStringFlyweight;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.efix.gateway.Gateway;
import lansaren.efix.gateway.GatewayContext;
import lansaren.efix.gateway.message.ConnectionEventEncoder;
import lansaren.efix.gateway.message.DataMessageEncoder;
import lansaren.efix.gateway.message.MutableConnectionEvent;
import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;
import lansaren.efix.gateway.session.SessionEngine;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MessageTest {

    private static final long NOW = 1_700_000_000_123L;
    private static final String HEADER = "8=FIX.4.4|9=n|35=%s|49=GW|56=CLIENT|34=%d|52=20231114-22:13:20.123|";

    private final UnsafeBuffer record = UnsafeBuffer.allocateDirect(512);
    private final GatewayContext gatewayContext = new GatewayContext("GW");
    private SessionEngine engine;
    private Session session;

    @Test
    void sessionSendsValidFix44() {
        gatewayContext.setEpochClock(() -> NOW);
        Gateway gateway = new Gateway(gatewayContext);
        SessionContext context = new SessionContext(gateway);
        context.setSenderCompId("GW");
        context.setTargetCompId("CLIENT");
        session = new Session(context);
        engine = gateway.getSessionEngine();
        assertTrue(engine.addSession(session));

        // What the transport writes to the receive queue: a connection event, then one FIX message per record.
        MutableConnectionEvent connected = new MutableConnectionEvent();
        connected.setConnectionId(7);
        connected.setSessionId(session.getSessionId());
        connected.setConnectionStatus((byte) 0);
        ConnectionEventEncoder.INSTANCE.encode(connected, record, 0);
        gatewayContext.getReceiveQueue().write(2, record, 0, ConnectionEventEncoder.ROOT_BLOCK_SIZE);

        String id = "T".repeat(50); // Heartbeat body passes 100 bytes, the Logon's stays below
        List<String> sent = new ArrayList<>();
        sent.addAll(exchange("35=A|49=CLIENT|56=GW|34=1|98=0|108=30|"));
        sent.addAll(exchange("35=1|49=CLIENT|56=GW|34=2|112=" + id + "|"));

        assertEquals(List.of(
                String.format(HEADER, "A", 1) + "98=0|108=30|141=Y|",
                String.format(HEADER, "0", 2) + "112=" + id + "|"), sent);
    }

    @Test
    void rulesThatCanFailOnTheirOwn() {
        UnsafeBuffer buffer = new UnsafeBuffer();
        buffer.wrap("35=0\u000134=2\u0001".getBytes());
        Message message = new Message(8);
        message.parse(buffer, 0, buffer.capacity());
        AsciiStringFlyweight flyweight = new AsciiStringFlyweight();
        assertNull(message.getString(112, flyweight, null));
        assertThrows(IllegalArgumentException.class, () -> message.getString(112, flyweight));

        assertFalse(AdminMsgType.isAdmin("AE"));

        // MsgSeqNum 9 -> 10 widens the template; BodyLength stays fixed width
        HeaderTemplate template = new HeaderTemplate("FIX.4.4", "S", "T", 2);
        template.setMsgType("0");
        template.setMsgSeqNum(9);
        int size = template.size();
        template.incrementMsgSeqNum();
        template.copyTo(record, 0);
        assertEquals(size + 1, template.size());
        assertEquals("8=FIX.4.4|9=00|35=0|49=S|56=T|34=10|52=",
                record.getStringWithoutLengthAscii(0, template.size() - 22).replace('\u0001', '|'));
    }

    /** Feeds one inbound message (Session does not check its 9 and 10) and returns what the session sent, checked and normalized. */
    private List<String> exchange(String body) {
        byte[] fix = ("8=FIX.4.4|9=0|" + body + "10=000|").replace('|', '\u0001').getBytes();
        record.putLong(0, 7);
        record.putLong(8, session.getSessionId());
        record.putBytes(16, fix);
        gatewayContext.getReceiveQueue().write(3, record, 0, 16 + fix.length);
        engine.poll(10);

        List<String> sent = new ArrayList<>();
        gatewayContext.getSendQueue().read((type, buffer, offset, length) -> {
            if (type == 3) { // connectionId, sessionId, i32 length, then the message
                int header = DataMessageEncoder.ROOT_BLOCK_SIZE;
                sent.add(check(buffer.getStringWithoutLengthAscii(offset + header, length - header)));
            }
        }, 10);
        return sent;
    }

    private static String check(String fix) {
        int bodyStart = fix.indexOf('\u0001', fix.indexOf("\u00019=") + 1) + 1;
        int trailer = fix.length() - 7;
        assertEquals(trailer - bodyStart, Integer.parseInt(fix.substring(fix.indexOf("\u00019=") + 3, bodyStart - 1)));
        int sum = fix.substring(0, trailer).chars().sum();
        assertEquals(String.format("10=%03d\u0001", sum % 256), fix.substring(trailer));
        return fix.substring(0, trailer).replaceFirst("\u00019=\\d+\u0001", "\u00019=n\u0001").replace('\u0001', '|');
    }
}
