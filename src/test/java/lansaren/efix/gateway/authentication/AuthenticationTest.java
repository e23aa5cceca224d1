/*
 * Checks the logon path through an external authenticator. A Logon on a session with
 * authentication enabled becomes an AuthenticationRequest on the gateway's to-authentication
 * queue. The test answers it through an AuthenticationSender on the from-authentication queue. The
 * same session takes three connections in turn: one accepted, one left unanswered until the 1000
 * ms timeout, and one refused while a late answer for the timed-out request is also sent. The
 * receiver's handler copies each request into a shared deque, and next() drains that deque,
 * polling the receiver until a request arrives.
 */
package lansaren.efix.gateway.authentication;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.efix.gateway.FixInitiator;
import lansaren.efix.gateway.PolledGateway;
import lansaren.efix.gateway.message.authentication.AuthenticationRequest;
import lansaren.efix.gateway.session.Session;

import java.util.ArrayDeque;

import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class AuthenticationTest {

    private static final int LOCALHOST = 0x7F000001;

    /**
     * Filled by the receiver's handler with a copy of each request and drained oldest first by
     * next().
     */
    private final ArrayDeque<AuthenticationRequest> requests = new ArrayDeque<>();

    @Test
    void logonWaitsForTheAuthenticatorsAnswerOrItsTimeout() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> {
            context.setEnableAuthentication(true);
            // The second connection relies on this value, since advance(1000) lands exactly on the
            // timeout.
            context.setAuthenticationTimeout(1000);
        })) {
            Session session = polled.addSession("CLIENT", sc -> { });
            int port = session.getLocalPort();
            // The handler only runs inside receiver.receive(), which next() calls, so requests
            // pile up here until the test asks for them.
            AuthenticationReceiver receiver = new AuthenticationReceiver(polled.context.getToAuthenticationQueue(),
                    request -> requests.add(request.copy()));
            AuthenticationSender sender = new AuthenticationSender(polled.context.getFromAuthenticationQueue());

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                // Username(553) and Password(554) are carried into the request; the gateway sends
                // no Logon reply until it gets an answer.
                client.send("A", "98=0|108=30|553=user|554=secret|");
                AuthenticationRequest request = next(receiver);
                assertEquals(AlphanumericCodec.encode("GATEWAY"), request.getGatewayId());
                assertEquals(session.getSessionId(), request.getSessionId());
                // Ids are given from the gateway's side: the client's TargetCompID GATEWAY is the
                // senderId and its SenderCompID CLIENT is the targetId.
                assertEquals(AlphanumericCodec.encode("GATEWAY"), request.getSenderId());
                assertEquals(AlphanumericCodec.encode("CLIENT"), request.getTargetId());
                assertEquals("user", request.getUsername().toString());
                assertEquals("secret", request.getPassword().toString());
                assertEquals(LOCALHOST, request.getLocalIp());
                // Local is the gateway's listening port; remote is the client socket's own
                // ephemeral port.
                assertEquals(port, request.getLocalPort());
                assertEquals(LOCALHOST, request.getRemoteIp());
                assertEquals(client.getLocalPort(), request.getRemotePort());

                // The answer is matched by the correlation, gateway and session ids taken from the
                // request; an accepted logon needs no text.
                assertTrue(sender.sendAuthenticationResponse(request.getCorrelationId(), request.getGatewayId(),
                        request.getSessionId(), true, null));
                String logon = client.receive();
                assertEquals("A", field(logon, 35), logon);
                assertEquals("1", field(logon, 34));
                assertEquals("Y", field(logon, 141));
                client.send("5", "");
                assertEquals("5", field(client.receive(), 35));
                assertTrue(client.isClosedByGateway());
            }

            long unanswered;
            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                client.send("A", "98=0|108=30|");
                // Kept so the third connection can send an answer for this request after its
                // timeout.
                unanswered = next(receiver).getCorrelationId();
                // The clock moves a full 1000 ms with no answer given, so the gateway gives up
                // with a Logout.
                polled.advance(1000);
                String logout = client.receive();
                assertEquals("5", field(logout, 35), logout);
                assertEquals("Authentication timeout", field(logout, 58));
                assertTrue(client.isClosedByGateway());
            }

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                client.send("A", "98=0|108=30|");
                AuthenticationRequest request = next(receiver);
                // Each request gets a fresh correlation id, so the late answer can't be mistaken
                // for this one.
                assertNotEquals(unanswered, request.getCorrelationId());
                // The late OK for the timed-out request is ignored: the refusal is what comes back.
                assertTrue(sender.sendAuthenticationResponse(unanswered, request.getGatewayId(),
                        request.getSessionId(), true, null));
                assertTrue(sender.sendAuthenticationResponse(request.getCorrelationId(), request.getGatewayId(),
                        request.getSessionId(), false, "Unknown user"));
                String logout = client.receive();
                assertEquals("5", field(logout, 35), logout);
                assertEquals("Unknown user", field(logout, 58));
                assertTrue(client.isClosedByGateway());
            }
        }
    }

    /**
     * Fails after 5 s of wall time; each pass reads at most one message from the queue.
     */
    private AuthenticationRequest next(AuthenticationReceiver receiver) {
        long deadline = System.currentTimeMillis() + 5000;
        while (requests.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline, "authentication request");
            receiver.receive(1);
        }
        return requests.poll();
    }
}
