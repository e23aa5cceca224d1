/*
 * Runs a real gateway against a socket initiator through a full session and checks the gateway's
 * lifecycle. The first test logs on and gets a Heartbeat for a TestRequest. A MsgSeqNum gap then
 * draws a Logout and a disconnect. A fresh logon and a normal logout succeed on the same port, and
 * a logon aimed at the wrong TargetCompID is dropped. The second test uses a Gateway directly to
 * check its status, its transport thread and the rules of addSession.
 */
package lansaren.efix.gateway;

import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;
import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GatewayEndToEndTest {

    @Test
    void initiatorLogsOnExchangesMessagesAndLogsOut() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            Session session = polled.addSession("CLIENT", sessionContext -> { });
            int port = session.getLocalPort();

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                client.send("A", "98=0|108=30|");
                String logon = client.receive();
                assertTrue(FixInitiator.isValid(logon), logon);
                assertEquals("A", field(logon, 35));
                assertEquals("GATEWAY", field(logon, 49));
                assertEquals("CLIENT", field(logon, 56));
                assertEquals("1", field(logon, 34));
                assertEquals("0", field(logon, 98));
                assertEquals("30", field(logon, 108));
                // The Logon reply echoes EncryptMethod 0 and HeartBtInt 30, carries
                // ResetSeqNumFlag Y and starts the gateway's numbering at 1.
                assertEquals("Y", field(logon, 141));

                client.send("1", "112=T1|");
                String heartbeat = client.receive();
                assertEquals("0", field(heartbeat, 35));
                assertEquals("T1", field(heartbeat, 112));
                // The Heartbeat carries the TestReqID T1, and as the gateway's second message it
                // has MsgSeqNum 2.
                assertEquals("2", field(heartbeat, 34));

                // The client has sent 1 and 2, so the gateway expects 3; jumping to 7 draws a
                // Logout naming both numbers and then a disconnect.
                client.setMsgSeqNum(7);
                client.send("0", "");
                String logout = client.receive();
                assertEquals("5", field(logout, 35));
                assertEquals("MsgSeqNum doesn't match. Expected 3, but received 7", field(logout, 58));
                assertTrue(client.isClosedByGateway());
            }

            // A new initiator starts again at MsgSeqNum 1 on the same port, and its Logon is
            // accepted.
            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                client.send("A", "98=0|108=30|");
                assertEquals("A", field(client.receive(), 35));
                client.send("5", "");
                assertEquals("5", field(client.receive(), 35));
                assertTrue(client.isClosedByGateway());
            }

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "WRONG")) {
                client.send("A", "98=0|108=30|");
                // A message for another TargetCompID gets no reply; the connection is closed and
                // receive returns null.
                assertNull(client.receive());
            }
        }
    }

    @Test
    void lifecycleAndDuplicateSession() throws Exception {
        Gateway gateway = new Gateway(new GatewayContext("GATEWAY"));
        assertEquals(GatewayStatus.CREATED, gateway.getGatewayStatus());
        // Before open, addSession throws IllegalStateException, so the state check comes before
        // any use of the argument.
        assertThrows(IllegalStateException.class, () -> gateway.addSession(null));

        gateway.open();
        assertEquals(GatewayStatus.RUNNING, gateway.getGatewayStatus());
        assertTrue(threadRunning("gateway-transport"));
        SessionContext sessionContext = new SessionContext(gateway);
        sessionContext.setLocalPort(PolledGateway.freePort());
        gateway.addSession(new Session(sessionContext));
        // A second Session built from the same context is refused.
        assertThrows(IllegalArgumentException.class, () -> gateway.addSession(new Session(sessionContext)));

        gateway.close();
        assertEquals(GatewayStatus.CLOSED, gateway.getGatewayStatus());
        assertTrue(!threadRunning("gateway-transport"));
        assertThrows(IllegalStateException.class, () -> gateway.addSession(null));
    }

    /**
     * Looks for a live thread by name among all threads of the JVM.
     */
    private static boolean threadRunning(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }
}
