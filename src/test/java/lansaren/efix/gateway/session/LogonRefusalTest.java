/*
 * Drives each way a Logon is refused on a session configured with username "user" and password
 * "pass". Each attempt uses a fresh connection. A disabled session, a wrong username and a missing
 * password each get a Logout with a set text and then a disconnect. A wrong BeginString is dropped
 * with no Logout. A correct Logon at the end brings the session to SESSION_CONNECTED.
 */
package lansaren.efix.gateway.session;

import lansaren.efix.gateway.FixInitiator;
import lansaren.efix.gateway.PolledGateway;
import org.junit.jupiter.api.Test;

import static lansaren.efix.gateway.FixInitiator.field;
import static org.junit.jupiter.api.Assertions.*;

class LogonRefusalTest {

    @Test
    void logonIsRefusedForCredentialsDisabledSessionAndBeginString() throws Exception {
        try (PolledGateway polled = new PolledGateway(context -> { })) {
            Session session = polled.addSession("CLIENT", context -> {
                context.setUsername("user");
                context.setPassword("pass");
            });
            int port = session.getLocalPort();

            polled.run(session::disable);
            // The credentials are right, so the disabled state is the only cause of this refusal.
            assertLogout(port, "553=user|554=pass|", "Session is disabled");
            polled.run(session::enable);

            assertLogout(port, "553=bad|554=pass|", "Username(553) doesn't match or is missing");
            assertLogout(port, "553=user|", "Password(554) doesn't match or is missing");

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                String logon = FixInitiator.message("A", "CLIENT", "GATEWAY", 1, "98=0|108=30|553=user|554=pass|");
                // Changing "4.4" to "4.2" lowers one character by 2 ('4'=52 to '2'=50), so the
                // checksum drops by 2, wrapped into 0..255 by the mask; a checksum of 1 becomes
                // 255. The length is unchanged, so BodyLength(9) stays valid.
                int sum = Integer.parseInt(field(logon, 10)) - 2 & 0xFF; // '4' -> '2' in FIX.4.4
                // Everything before the old CheckSum(10) field is kept, and a new trailer is
                // appended with the sum padded to three digits.
                client.sendRaw(logon.substring(0, logon.lastIndexOf("10=")).replace("FIX.4.4", "FIX.4.2")
                        + String.format("10=%03d|", sum));
                assertNull(client.receive(), "disconnected without Logout");
            }

            try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
                client.send("A", "98=0|108=30|553=user|554=pass|");
                assertEquals("A", field(client.receive(), 35));
                assertEquals(SessionStatus.SESSION_CONNECTED, polled.call(session::getSessionStatus));
            }
        }
    }

    /**
     * Sends a Logon with the given credentials and expects a Logout whose Text(58) matches
     * exactly, then a closed connection.
     */
    private static void assertLogout(int port, String credentials, String text) throws Exception {
        try (FixInitiator client = new FixInitiator(port, "CLIENT", "GATEWAY")) {
            client.send("A", "98=0|108=30|" + credentials);
            String logout = client.receive();
            assertEquals("5", field(logout, 35), logout);
            assertEquals(text, field(logout, 58));
            assertNull(client.receive(), "disconnected");
        }
    }
}
