// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

import java.util.Base64;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.gflog.AppendableEntry;

/** Each method writes one JSON value. */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static void appendAlphanumeric(long value, AppendableEntry entry) {
        entry.append('"').append(AlphanumericCodec.decode(value)).append('"');
    }

    public static void appendQuotedText(CharSequence value, AppendableEntry entry) {
        if (value == null) {
            entry.append("null");
            return;
        }

        entry.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                entry.append('\\').append(c);
            } else if (c < 0x20) {
                entry.append(String.format("\\u%04x", (int) c));
            } else {
                entry.append(c);
            }
        }
        entry.append('"');
    }

    /** The whole buffer, [0, capacity). */
    public static void appendBase64Data(Buffer data, AppendableEntry entry) {
        if (data == null) {
            entry.append("null");
            return;
        }

        byte[] bytes = new byte[data.capacity()];
        data.getBytes(0, bytes);
        entry.append('"').append(Base64.getEncoder().encodeToString(bytes)).append('"');
    }
}
