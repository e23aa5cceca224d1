/*
 * Checks how disabling, re-enabling and closing the gateway act on live FIX sessions, with
 * FixInitiator as the client. PolledGateway runs gateway calls on its polling thread and lets the
 * test move the clock by hand. Disable logs sessions out with a reason. It then either refuses
 * connections on a still-bound port or, when configured, unbinds the port. signalToClose logs out
 * every session and ends each one on its reply or at the logout timeout.
 */
package lansaren.efix.gateway;

import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionStatus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class GatewayEnableCloseTest {

    @Test
    void disableLogsOutAndRefusesConnectionsUntilEnabled() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            int port = polled.addSession("CLIENT", sc -> { }).getLocalPort();
            try (FixInitiator client = logon(port)) {
                // Disabling logs out the already logged-on session and names the reason in
                // Text(58).
                polled.run(polled.gateway::disable);
                String logout = client.receive();
                assertEquals("5", field(logout, 35), logout);
                assertEquals("Session has been disabled", field(logout, 58));
                // Answering the logout lets the gateway close the connection.
                client.send("5", "");
                assertTrue(client.isClosedByGateway());
            }

            // The port stays bound: the kernel accepts, the gateway closes at once.
            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                assertTrue(client.isClosedByGateway());
            }

            polled.run(polled.gateway::enable);
            logonOnceEnabled(port).close();
        }
    }

    @Test
    void disabledGatewayUnbindsPortsAndBindsThemOnEnable() throws Exception {
        // With this setting the listening port is released while disabled, so connections are
        // refused instead of accepted and closed.
        try (PolledGateway polled = new PolledGateway(context -> context.setUnbindPortsWhenDisabled(true))) {
            int port = polled.addSession("CLIENT", sc -> { }).getLocalPort();
            logon(port).close(); // the port is bound

            polled.run(polled.gateway::disable);
            // The port may still accept for a short while, until the transport handles the
            // disable, so connecting is retried for up to 5 seconds until it is refused.
            long deadline = System.currentTimeMillis() + 5000;
            boolean refused = false;
            while (!refused && System.currentTimeMillis() < deadline) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    Thread.sleep(10); // bound until the transport takes the disable request
                } catch (ConnectException e) {
                    refused = true;
                }
            }
            assertTrue(refused, "port closed while disabled");

            polled.run(polled.gateway::enable);
            logonOnceEnabled(port).close(); // FixInitiator retries until the port is bound again
        }
    }

    @Test
    void signalToCloseLogsOutEverySessionAndWaitsForReplyOrTimeout() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> context.setLogoutTimeout(1000))) {
            int port1 = polled.addSession("CLIENT", sc -> { }).getLocalPort();
            Session session2 = polled.addSession("CLIENT2", sc -> { });
            // The second client connects and logs on by hand, because logon always sends
            // SenderCompID CLIENT.
            try (FixInitiator client1 = logon(port1);
                 FixInitiator client2 = new FixInitiator(session2.getLocalPort(), "CLIENT2", "GATEWAY")) {
                client2.send("A", "98=0|108=30|");
                assertEquals("A", field(client2.receive(), 35));

                polled.run(polled.gateway::signalToClose);
                for (FixInitiator client : new FixInitiator[] {client1, client2}) {
                    String logout = client.receive();
                    assertEquals("5", field(logout, 35), logout);
                    assertEquals("Session is being closed", field(logout, 58));
                }

                client1.send("5", "");
                assertTrue(client1.isClosedByGateway());
                // The gateway is not ready to close while the second session still awaits its
                // logout reply.
                assertFalse(polled.call(polled.gateway::readyToClose));

                // At 999 of the 1000 ms timeout, the unanswered session is still waiting for its
                // logout reply.
                polled.advance(999);
                polled.run(() -> polled.gateway.poll(16));
                assertEquals(SessionStatus.SESSION_LOGOUT_REQUESTED, polled.call(session2::getSessionStatus));
                // The last millisecond reaches the timeout, so the gateway drops the second
                // connection even though it never answered.
                polled.advance(1);
                assertTrue(client2.isClosedByGateway(), "logout timeout");

                long deadline = System.currentTimeMillis() + 5000;
                // Once both sessions are finished, readyToClose turns true; it is checked for up
                // to 5 seconds.
                while (!polled.call(polled.gateway::readyToClose)) {
                    assertTrue(System.currentTimeMillis() < deadline, "ready to close");
                    Thread.sleep(1);
                }
            }
        }
    }

    /**
     * Logs on as CLIENT with EncryptMethod 0 and HeartBtInt 30, and asserts a Logon reply.
     */
    private static FixInitiator logon(int port) throws IOException {
        FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY");
        client.send("A", "98=0|108=30|");
        String reply = client.receive();
        assertEquals("A", field(reply, 35), reply);
        return client;
    }

    /** A connection made before the transport takes the enable request (or while an earlier one is open) is refused: retry. */
    private static FixInitiator logonOnceEnabled(int port) throws Exception {
        // Makes up to 101 connections, 10 ms apart, and treats a reset or a missing reply as a
        // refusal. If the last attempt still has no reply, the Logon assertion fails.
        for (int attempt = 0; ; attempt++) {
            FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY");
            String reply = null;
            try {
                client.send("A", "98=0|108=30|");
                reply = client.receive();
            } catch (IOException e) { // reset by the refusing gateway
            }
            if (reply != null || attempt == 100) {
                assertEquals("A", field(reply, 35), reply);
                return client;
            }
            client.close();
            Thread.sleep(10);
        }
    }
}
