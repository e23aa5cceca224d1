package lansaren.efix.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: a FIX initiator over a plain socket on 127.0.0.1. Messages are written and read
 * with '|' in place of SOH.
 */
public class FixInitiator implements AutoCloseable {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final String senderCompId;
    private final String targetCompId;
    private int msgSeqNum = 1;

    public FixInitiator(int port, String senderCompId, String targetCompId) throws IOException {
        this.socket = connect(port);
        this.socket.setSoTimeout(5000);
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.senderCompId = senderCompId;
        this.targetCompId = targetCompId;
    }

    /** Connects, retrying while the port is not bound yet: the transport binds it after addSession returns. */
    public static Socket connect(int port) throws IOException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.onSpinWait();
            }
        }
    }

    /** Builds a whole message with BodyLength and CheckSum from the header fields and a body like "112=T1|". */
    public static String message(String msgType, String senderCompId, String targetCompId, int msgSeqNum, String body) {
        String rest = "35=" + msgType + "|49=" + senderCompId + "|56=" + targetCompId + "|34=" + msgSeqNum
                + "|52=20261218-10:00:00.000|" + body;
        String head = "8=FIX.4.4|9=" + rest.length() + "|" + rest;
        int sum = 0;
        for (byte b : head.replace('|', '\u0001').getBytes(StandardCharsets.US_ASCII)) {
            sum += b;
        }
        return head + String.format("10=%03d|", sum & 0xFF);
    }

    /** Sends a message with the next MsgSeqNum. */
    public void send(String msgType, String body) throws IOException {
        sendRaw(message(msgType, senderCompId, targetCompId, msgSeqNum++, body));
    }

    public void sendRaw(String message) throws IOException {
        out.write(message.replace('|', '\u0001').getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** The initiator's own port, which the gateway sees as the remote port. */
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void setMsgSeqNum(int msgSeqNum) {
        this.msgSeqNum = msgSeqNum;
    }

    /** Reads one whole message, framed by BodyLength; null when the gateway closed the connection. */
    public String receive() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int soh = 0;
        while (soh < 2) { // 8=...| and 9=...|
            int b = in.read();
            if (b < 0) {
                return null;
            }
            message.write(b);
            if (b == 1) {
                soh++;
            }
        }
        String head = message.toString(StandardCharsets.US_ASCII);
        int bodyLength = Integer.parseInt(head.substring(head.indexOf("\u00019=") + 3, head.length() - 1));
        byte[] rest = in.readNBytes(bodyLength + 7);
        message.write(rest);
        return message.toString(StandardCharsets.US_ASCII).replace('\u0001', '|');
    }

    /** True when the gateway closed the connection without sending anything more. */
    public boolean isClosedByGateway() throws IOException {
        try {
            return in.read() < 0;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** True when BodyLength(9) and CheckSum(10) match the message's bytes. */
    public static boolean isValid(String message) {
        int bodyStart = message.indexOf('|', message.indexOf("|9=") + 1) + 1;
        int trailerStart = message.lastIndexOf("10=");
        int sum = 0;
        for (byte b : message.substring(0, trailerStart).replace('|', '\u0001').getBytes(StandardCharsets.US_ASCII)) {
            sum += b;
        }
        return Integer.parseInt(field(message, 9)) == trailerStart - bodyStart
                && Integer.parseInt(field(message, 10)) == (sum & 0xFF);
    }

    public static String field(String message, int tag) {
        String key = "|" + tag + "=";
        int start = ("|" + message).indexOf(key);
        if (start < 0) {
            return null;
        }
        int valueStart = start + key.length() - 1;
        return message.substring(valueStart, message.indexOf('|', valueStart));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
