/*
 * Round-trips each message codec used on the gateway queues. A message is filled through its
 * mutable setters, encoded, and decoded back. check() then compares the decoded message, a copy
 * and the toString text against an expected JSON-like string. The expected type ids are asserted
 * as written: the authentication request shares 3 with the data message, and the response uses 1.
 * The data message also gets a payload too long for a signed 16-bit length, encoded into a buffer
 * of its own.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.codec.MonoDecoder;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.efix.gateway.message.authentication.AuthenticationRequestDecoder;
import lansaren.efix.gateway.message.authentication.AuthenticationRequestEncoder;
import lansaren.efix.gateway.message.authentication.AuthenticationResponseDecoder;
import lansaren.efix.gateway.message.authentication.AuthenticationResponseEncoder;
import lansaren.efix.gateway.message.authentication.MutableAuthenticationRequest;
import lansaren.efix.gateway.message.authentication.MutableAuthenticationResponse;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class QueueMessagesTest {

    @Test
    void everyCodecRoundTripsItsMessage() {
        // Ids are packed into longs, and toString prints them back as text, as in
        // "sessionId":"CLIENT".
        long client = AlphanumericCodec.encode("CLIENT");
        long gateway = AlphanumericCodec.encode("GATEWAY");

        MutableConnectionEvent event = new MutableConnectionEvent();
        event.setSessionId(client);
        event.setConnectionId(7);
        event.setConnectionStatus((byte) 1);
        event.setLocalIp(0x7F000001);
        event.setLocalPort(9000);
        // IPs are printed as int decimals: 0x7F000001 is 127·2^24+1 = 2130706433, and 0x0A010203
        // is 10·2^24+1·2^16+2·2^8+3 = 167838211.
        event.setRemoteIp(0x0A010203);
        event.setRemotePort(40000);
        check(2, ConnectionEventEncoder.INSTANCE, new ConnectionEventDecoder(), event,
                "{\"$type\":\"ConnectionEvent\", \"sessionId\":\"CLIENT\",\"connectionId\":7,\"connectionStatus\":1,"
                + "\"localIp\":2130706433,\"localPort\":9000,\"remoteIp\":167838211,\"remotePort\":40000}");

        MutableDataMessage data = new MutableDataMessage();
        data.setSessionId(client);
        data.setConnectionId(7);
        UnsafeBuffer bytes = new UnsafeBuffer();
        bytes.wrap("8=FIX".getBytes(StandardCharsets.US_ASCII));
        data.setData(bytes);
        check(3, DataMessageEncoder.INSTANCE, new DataMessageDecoder(), data,
                "{\"$type\":\"DataMessage\", \"sessionId\":\"CLIENT\",\"connectionId\":7,\"data\":\"OD1GSVg=\"}");
        // Only the last byte is written, so the round trip must carry the payload to its end for
        // the equality check to hold.
        UnsafeBuffer large = UnsafeBuffer.allocateDirect(40000); // over the int16 range
        large.putByte(39999, (byte) '1');
        data.setData(large);
        // Too big for the 256-byte buffer in check(), so it is encoded here at offset 0 with 100
        // bytes of room past the 40000-byte payload.
        UnsafeBuffer queue = UnsafeBuffer.allocateDirect(40100);
        // encode returns the end offset, which at offset 0 equals size().
        assertEquals(DataMessageEncoder.INSTANCE.size(data), DataMessageEncoder.INSTANCE.encode(data, queue, 0));
        assertEquals(data, new DataMessageDecoder().decode(queue, 0));

        MutableDisconnectRequest disconnect = new MutableDisconnectRequest();
        disconnect.setSessionId(client);
        disconnect.setConnectionId(7);
        check(4, DisconnectRequestEncoder.INSTANCE, new DisconnectRequestDecoder(), disconnect,
                "{\"$type\":\"DisconnectRequest\", \"sessionId\":\"CLIENT\",\"connectionId\":7}");

        MutableRegisterRequest register = new MutableRegisterRequest();
        register.setSessionId(client);
        register.setSenderCompId("GATEWAY");
        register.setTargetCompId("CLIENT");
        register.setLocalAddress("127.0.0.1");
        register.setLocalPort(9000);
        // A null remote address leaves the key out of the text entirely; there is no
        // "remoteAddress" in the expected string.
        register.setRemoteAddress(null);
        check(5, RegisterRequestEncoder.INSTANCE, new RegisterRequestDecoder(), register,
                "{\"$type\":\"RegisterRequest\", \"sessionId\":\"CLIENT\",\"senderCompId\":\"GATEWAY\","
                + "\"targetCompId\":\"CLIENT\",\"localAddress\":\"127.0.0.1\",\"localPort\":9000}");

        MutableUnregisterRequest unregister = new MutableUnregisterRequest();
        unregister.setSessionId(client);
        check(6, UnregisterRequestEncoder.INSTANCE, new UnregisterRequestDecoder(), unregister,
                "{\"$type\":\"UnregisterRequest\", \"sessionId\":\"CLIENT\"}");
        // Field-less requests still need their own type id and a toString of just the $type.
        check(7, DisableRequestEncoder.INSTANCE, new DisableRequestDecoder(), new MutableDisableRequest(),
                "{\"$type\":\"DisableRequest\"}");
        check(8, EnableRequestEncoder.INSTANCE, new EnableRequestDecoder(), new MutableEnableRequest(),
                "{\"$type\":\"EnableRequest\"}");

        MutableAuthenticationRequest authRequest = new MutableAuthenticationRequest();
        authRequest.setCorrelationId(11);
        authRequest.setGatewayId(gateway);
        authRequest.setSessionId(client);
        authRequest.setSenderId(client);
        authRequest.setTargetId(gateway);
        authRequest.setUsername("user");
        // The password round-trips but is printed as "*****" in both the original and the decoded
        // message.
        authRequest.setPassword("secret");
        authRequest.setLocalIp(0x7F000001);
        authRequest.setLocalPort(40000);
        authRequest.setRemoteIp(0x7F000001);
        authRequest.setRemotePort(9000);
        check(3, AuthenticationRequestEncoder.INSTANCE, new AuthenticationRequestDecoder(), authRequest,
                "{\"$type\":\"AuthenticationRequest\", \"senderId\":\"CLIENT\", \"targetId\":\"GATEWAY\","
                + "\"username\":\"user\",\"password\":\"*****\",\"localIp\":2130706433,\"localPort\":40000,"
                + "\"remoteIp\":2130706433,\"remotePort\":9000,\"correlationId\":11,"
                + " \"gatewayId\":\"GATEWAY\", \"sessionId\":\"CLIENT\"}");

        MutableAuthenticationResponse authResponse = new MutableAuthenticationResponse();
        authResponse.setCorrelationId(11);
        authResponse.setGatewayId(gateway);
        authResponse.setSessionId(client);
        authResponse.setOk(false);
        // Quotes in the text are escaped as \" in the JSON, which the Java literal writes as \\\".
        authResponse.setText("Bad \"password\"");
        check(1, AuthenticationResponseEncoder.INSTANCE, new AuthenticationResponseDecoder(), authResponse,
                "{\"$type\":\"AuthenticationResponse\",\"ok\":false,\"text\":\"Bad \\\"password\\\"\","
                + "\"correlationId\":11, \"gatewayId\":\"GATEWAY\", \"sessionId\":\"CLIENT\"}");
    }

    /**
     * The message is encoded at offset 8 so a wrong base offset in either codec would be caught.
     * encode must return that offset plus size(). The copy is compared with the decoded message,
     * not the original, so both ways of producing a message are checked against each other. Every
     * message passed here must fit in 248 bytes.
     */
    private static <M extends Copyable> void check(int type, MonoEncoder<M> encoder, MonoDecoder<? extends M> decoder,
                                                   M message, String json) {
        assertEquals(type, encoder.getMessageType(), json);
        UnsafeBuffer buffer = UnsafeBuffer.allocateDirect(256);
        assertEquals(8 + encoder.size(message), encoder.encode(message, buffer, 8), json);
        M decoded = decoder.decode(buffer, 8);
        assertEquals(message, decoded);
        assertEquals(decoded, message.copy());
        assertEquals(json, message.toString());
        assertEquals(json, decoded.toString());
    }
}
