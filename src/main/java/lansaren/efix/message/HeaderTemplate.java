package lansaren.efix.message;

import lansaren.anvil.util.Formatting;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.MutableBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The standard header {@code 8|9|35|49|56|34|52|} kept as bytes. BodyLength and SendingTime have a fixed
 * width; size() changes only with the length of MsgType or the digit count of MsgSeqNum, which the
 * session sets before it starts a message.
 */
public class HeaderTemplate {

    private static final long DAY_MS = 86_400_000L;

    private final int bodyLengthOffset;
    private final int bodyLengthLength;
    private final int bodyStart;
    private final int msgTypeOffset;

    private byte[] bytes;
    private int size;
    private int msgTypeLength;
    private int msgSeqNumOffset;
    private int msgSeqNumLength = 1;
    private int msgSeqNum = 1;
    private int sendingTimeOffset;

    public HeaderTemplate(CharSequence beginString, CharSequence senderCompId, CharSequence targetCompId, int maxBodyLengthLength) {
        StringBuilder text = new StringBuilder("8=").append(beginString).append("\u00019=");
        bodyLengthOffset = text.length();
        bodyLengthLength = maxBodyLengthLength;
        text.append("0".repeat(maxBodyLengthLength)).append('\u0001');
        bodyStart = text.length();
        text.append("35=");
        msgTypeOffset = text.length();
        text.append("\u000149=").append(senderCompId).append("\u000156=").append(targetCompId).append("\u000134=");
        msgSeqNumOffset = text.length();
        text.append("1\u000152=");
        sendingTimeOffset = text.length();
        text.append("00000000-00:00:00.000\u0001");
        bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
        size = bytes.length;
    }

    public void setMsgType(CharSequence msgType) {
        int length = msgType.length();
        if (length != msgTypeLength) {
            resize(msgTypeOffset, msgTypeLength, length);
            msgTypeLength = length;
        }
        for (int i = 0; i < length; i++) {
            bytes[msgTypeOffset + i] = (byte) msgType.charAt(i);
        }
    }

    public void setMsgSeqNum(int msgSeqNum) {
        this.msgSeqNum = msgSeqNum;
        int length = Formatting.lengthOfUInt(msgSeqNum);
        if (length != msgSeqNumLength) {
            resize(msgSeqNumOffset, msgSeqNumLength, length);
            msgSeqNumLength = length;
        }
        putDigits(msgSeqNumOffset, length, msgSeqNum);
    }

    public void incrementMsgSeqNum() {
        setMsgSeqNum(msgSeqNum + 1);
    }

    public void setBodyLength(int bodyLength) {
        putDigits(bodyLengthOffset, bodyLengthLength, bodyLength);
    }

    /** Writes UTC yyyyMMdd-HH:mm:ss.SSS. */
    public void setSendingTime(@Timestamp long time) {
        long days = Math.floorDiv(time, DAY_MS);
        int msOfDay = (int) Math.floorMod(time, DAY_MS);
        // Civil date from days since 1970-01-01 (H. Hinnant's civil_from_days).
        long z = days + 719468;
        long era = Math.floorDiv(z, 146097);
        int doe = (int) (z - era * 146097);
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        int mp = (5 * doy + 2) / 153;
        int month = mp < 10 ? mp + 3 : mp - 9;
        long year = era * 400 + yoe + (month <= 2 ? 1 : 0);

        int offset = sendingTimeOffset;
        putDigits(offset, 4, year);
        putDigits(offset + 4, 2, month);
        putDigits(offset + 6, 2, doy - (153 * mp + 2) / 5 + 1);
        putDigits(offset + 9, 2, msOfDay / 3_600_000);
        putDigits(offset + 12, 2, msOfDay / 60_000 % 60);
        putDigits(offset + 15, 2, msOfDay / 1000 % 60);
        putDigits(offset + 18, 3, msOfDay % 1000);
    }

    public void copyTo(MutableBuffer buffer, int offset) {
        buffer.putBytes(offset, bytes, 0, size);
    }

    public int size() {
        return size;
    }

    /** Offset right after BodyLength(9). */
    public int bodyStart() {
        return bodyStart;
    }

    /** Byte sum of the template as copyTo writes it. */
    public int sum() {
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }

    private void resize(int offset, int oldLength, int newLength) {
        int delta = newLength - oldLength;
        if (size + delta > bytes.length) {
            bytes = Arrays.copyOf(bytes, size + delta);
        }
        System.arraycopy(bytes, offset + oldLength, bytes, offset + newLength, size - offset - oldLength);
        size += delta;
        if (msgSeqNumOffset > offset) {
            msgSeqNumOffset += delta;
        }
        sendingTimeOffset += delta;
    }

    private void putDigits(int offset, int length, long value) {
        for (int i = offset + length - 1; i >= offset; i--) {
            bytes[i] = (byte) ('0' + value % 10);
            value /= 10;
        }
    }
}
