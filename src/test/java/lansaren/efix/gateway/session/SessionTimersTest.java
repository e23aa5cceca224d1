/*
 * Checks session timers by moving the gateway's clock by hand and polling once per step.
 * Heartbeat, TestRequest and keep-alive are tested, along with logon and logout timeouts and the
 * sender sequence-number limit. That limit triggers a reset Logon with its own timeout, or a
 * Logout when resets are disabled. expect() reads one message and checks its MsgType and
 * TestReqID. logon() opens a connection and completes the Logon, leaving the client for the caller
 * to close.
 */
package lansaren.efix.gateway.session;

import lansaren.efix.gateway.FixInitiator;
import lansaren.efix.gateway.PolledGateway;
import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class SessionTimersTest {

    @Test
    void heartbeatTestRequestAndKeepAlive() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            Session session = polled.addSession("CLIENT", context -> {
                // Heartbeat after 1000 ms with nothing sent, TestRequest after 2000 ms with
                // nothing received, and disconnect after 5000 ms with nothing received.
                context.setHeartbeatTimeout(1000);
                context.setTestRequestTimeout(2000);
                context.setKeepAliveTimeout(5000);
            });
            try (FixInitiator client = logon(session, "CLIENT")) {
                tick(polled, 1000);
                expect(client, "0", null);
                tick(polled, 1000);
                // At 2000 ms nothing has come from the client since the Logon, so a TestRequest is
                // sent with TestReqID "Heartbeat timeout".
                expect(client, "1", "Heartbeat timeout");
                tick(polled, 1000);
                // At 3000 ms only a Heartbeat is sent while the first TestRequest is still open.
                expect(client, "0", null); // no second TestRequest while unanswered

                // Arrives at clock 3000: a Heartbeat answering the TestRequest, then a TestRequest
                // "S" that the gateway answers with Heartbeat "S".
                client.send("0", "112=Heartbeat timeout|");
                client.send("1", "112=S|");
                expect(client, "0", "S");
                tick(polled, 2000);
                // At 5000 ms, 2000 ms have passed since the client's last message, so a new
                // TestRequest is sent.
                expect(client, "1", "Heartbeat timeout");
                tick(polled, 2999);
                expect(client, "0", null);
                // The clock is now 8000, exactly 5000 ms after the client's last message at 3000,
                // so the connection is closed.
                tick(polled, 1); // keepAliveTimeout since the last message received
                assertNull(client.receive());
            }
        }
    }

    @Test
    void logonAndLogoutTimeoutsDisconnect() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            Session session = polled.addSession("CLIENT", context -> {
                context.setLogonTimeout(1000);
                context.setLogoutTimeout(1000);
            });
            try (FixInitiator client = new FixInitiator(session.getLocalPort(), "CLIENT", "GATEWAY")) {
                long end = System.nanoTime() + 5_000_000_000L;
                // Waits in real time until the gateway has seen the connection, so the logon timer
                // starts before the clock is moved.
                while (polled.call(session::getSessionStatus) != SessionStatus.TRANSPORT_CONNECTED) {
                    assertTrue(System.nanoTime() < end, "connection not seen");
                }
                tick(polled, 999);
                assertEquals(SessionStatus.TRANSPORT_CONNECTED, polled.call(session::getSessionStatus));
                // The clock reaches 1000 ms with no Logon, and the connection is dropped without a
                // message.
                tick(polled, 1);
                assertNull(client.receive());
            }
            try (FixInitiator client = logon(session, "CLIENT")) {
                // The gateway starts the Logout; the client never answers it, so the logout timer
                // runs out 1000 ms later.
                polled.run(() -> session.logout("Bye"));
                assertEquals("Bye", field(expect(client, "5", null), 58));
                tick(polled, 999);
                assertEquals(SessionStatus.SESSION_LOGOUT_REQUESTED, polled.call(session::getSessionStatus));
                tick(polled, 1);
                assertNull(client.receive());
            }
        }
    }

    @Test
    void sequenceResets() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            Session session = polled.addSession("CLIENT", context -> {
                // The limit counts the gateway's own MsgSeqNums; a reset Logon left unanswered for
                // 1000 ms ends in a Logout.
                context.setSenderSeqNumLimit(4);
                context.setSessionResetTimeout(1000);
            });
            try (FixInitiator client = logon(session, "CLIENT")) {
                client.send("1", "112=T1|");
                assertEquals("2", field(expect(client, "0", "T1"), 34));
                // A Logon from the counterpart with MsgSeqNum 1 resets both sides, so the
                // gateway's reply is numbered 1 again.
                client.setMsgSeqNum(1); // counterpart resets: both sequences start again
                client.send("A", "98=0|108=30|");
                assertEquals("1", field(expect(client, "A", null), 34));
                client.send("1", "112=T2|");
                assertEquals("2", field(expect(client, "0", "T2"), 34));
                client.send("1", "112=T3|");
                // The Heartbeats for T2 and T3 are numbered 2 and 3, which makes the gateway's
                // next MsgSeqNum 4, the limit.
                expect(client, "0", "T3"); // our next MsgSeqNum reaches the limit

                // The next poll sends a reset Logon numbered 1 with ResetSeqNumFlag(141) Y.
                tick(polled, 1);
                String logon = expect(client, "A", null);
                assertEquals("1", field(logon, 34));
                assertEquals("Y", field(logon, 141));
                client.setMsgSeqNum(1); // answered: no Logon back, no timeout
                client.send("A", "98=0|108=30|");
                client.send("1", "112=T4|");
                assertEquals("2", field(expect(client, "0", "T4"), 34));
                // The answer ended the reset wait, so a full 1000 ms pass without a Logout. The T5
                // Heartbeat is number 3, reaching the limit again.
                tick(polled, 1000);
                client.send("1", "112=T5|");
                expect(client, "0", "T5");

                tick(polled, 1);
                expect(client, "A", null); // unanswered this time
                // One millisecond short of the reset timeout, messages are still exchanged.
                tick(polled, 999);
                client.send("1", "112=T6|");
                expect(client, "0", "T6");
                tick(polled, 1);
                assertEquals("Session reset timeout", field(expect(client, "5", null), 58));
            }

            // A limit of 2 is reached by the Logon reply alone. With resets disabled, the next
            // poll ends the session with a Logout.
            Session noReset = polled.addSession("OTHER", context -> {
                context.setSenderSeqNumLimit(2);
                context.setSessionReset(false);
            });
            try (FixInitiator client = logon(noReset, "OTHER")) {
                tick(polled, 1);
                assertEquals("Session reset", field(expect(client, "5", null), 58));
            }
        }
    }

    private static FixInitiator logon(Session session, String senderCompId) throws Exception {
        FixInitiator client = new FixInitiator(session.getLocalPort(), senderCompId, "GATEWAY");
        client.send("A", "98=0|108=30|");
        expect(client, "A", null);
        return client;
    }

    /** Checks the next message's MsgType and, but for Logout, its TestReqID (null: absent). */
    private static String expect(FixInitiator client, String msgType, String testReqId) throws Exception {
        String message = client.receive();
        assertNotNull(message);
        assertEquals(msgType, field(message, 35), message);
        if (!msgType.equals("5")) {
            assertEquals(testReqId, field(message, 112), message);
        }
        return message;
    }

    /** Moves the clock and polls once at the new time, so the timers have run. */
    private static void tick(PolledGateway polled, long millis) {
        polled.advance(millis);
        // After the clock is moved, one poll lets the timers see the new time; each tick brings at
        // most the messages that poll produces.
        polled.run(() -> polled.gateway.poll(16));
    }
}
