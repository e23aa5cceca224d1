/*
 * Runs a PolledGateway whose sessions follow SCHEDULE, with a window of [1000, 2000) ms in each
 * 10,000 ms period, and drives it with a test clock that moveTo sets before polling the gateway
 * once. A FIX client that logs on before the window gets a Logout (35=5) with a rejection text and
 * is then disconnected. A client that logs on at the window start gets a Logon back, and moving
 * the clock to the window end makes the gateway send it a Logout. connect retries because the
 * session's port may not be bound yet.
 */
package lansaren.efix.schedule;

import lansaren.efix.gateway.FixInitiator;
import lansaren.efix.gateway.PolledGateway;
import lansaren.efix.gateway.session.Session;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class SessionScheduleTest {

    private static final long PERIOD = 10_000;

    /** Windows [k * PERIOD + 1000, k * PERIOD + 2000); the test clock starts at a multiple of PERIOD. */
    private static final SessionSchedule SCHEDULE = new SessionSchedule() {
        // Example: now 23,500 gives 20,000 + 1000 = 21,000 and an end of 22,000; floorDiv keeps
        // negative times in their own period.
        public long getStartTime(long now) {
            return Math.floorDiv(now, PERIOD) * PERIOD + 1000;
        }

        public long getEndTime(long now) {
            return getStartTime(now) + 1000;
        }
    };

    @Test
    void sessionsWorkOnlyInsideTheWindow() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> context.setSchedule(SCHEDULE))) {
            Session session = polled.addSession("CLIENT", context -> { });

            try (FixInitiator client = connect(session.getLocalPort())) { // before the window
                client.send("A", "98=0|108=30|");
                String reply = client.receive();
                assertEquals("5", field(reply, 35), reply);
                assertEquals("Session is not active. Come back after scheduled start time", field(reply, 58));
                assertNull(client.receive(), "disconnected");
            }

            moveTo(polled, 1000); // window start
            try (FixInitiator client = connect(session.getLocalPort())) {
                client.send("A", "98=0|108=30|");
                assertEquals("A", field(client.receive(), 35));

                moveTo(polled, 1999);
                moveTo(polled, 2000); // window end
                String logout = client.receive();
                assertEquals("5", field(logout, 35), logout);
                assertEquals("Session is not active, come back after scheduled start time", field(logout, 58));
            }
        }
    }

    /** Sets the clock to the given offset in the current period and polls once with it. */
    private static void moveTo(PolledGateway polled, long offset) {
        // Example: at 20,400 with offset 1000 the clock becomes 21,000; a smaller offset moves it
        // back within the same period.
        polled.time.set(Math.floorDiv(polled.time.get(), PERIOD) * PERIOD + offset);
        polled.run(() -> polled.gateway.poll(16));
    }

    /** The transport thread binds the session's port shortly after addSession. */
    private static FixInitiator connect(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new FixInitiator(port, "CLIENT", "GATEWAY");
            } catch (ConnectException e) {
                // Only ConnectException is retried, up to 500 times with 10 ms sleeps, after which
                // the last one is thrown.
                if (attempt == 500) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

}
