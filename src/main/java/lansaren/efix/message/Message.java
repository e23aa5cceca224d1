package lansaren.efix.message;

import lansaren.anvil.util.AsciiStringFlyweight;
import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.buffer.Buffer;

/** Index of the fields of one parsed message; values stay in the buffer and are valid until the next parse. */
public class Message {

    private static final byte SOH = 1;

    private final int[] tags;
    private final int[] offsets;
    private final int[] lengths;
    private Buffer buffer;
    private int count;

    public Message(int lookupSize) {
        tags = new int[lookupSize];
        offsets = new int[lookupSize];
        lengths = new int[lookupSize];
    }

    /** Reads one whole message of tag=value<SOH> fields; throws when it is malformed or has more fields than the lookup size. */
    public void parse(Buffer buffer, int offset, int length) {
        this.buffer = buffer;
        this.count = 0;
        int end = offset + length;
        int index = offset;
        while (index < end) {
            if (count == tags.length) {
                throw new IllegalArgumentException("Message has more than " + tags.length + " fields");
            }
            int tag = 0;
            byte b;
            while ((b = byteAt(index++, end)) != '=') {
                if (b < '0' || b > '9') {
                    throw new IllegalArgumentException("Invalid tag at " + (index - 1));
                }
                tag = tag * 10 + b - '0';
            }
            int start = index;
            while (byteAt(index, end) != SOH) {
                index++;
            }
            tags[count] = tag;
            offsets[count] = start;
            lengths[count++] = index++ - start;
        }
    }

    /** Wraps target over the value of the first field with this tag, or returns dflt when absent. */
    public ByteSequence getString(int tag, AsciiStringFlyweight target, ByteSequence dflt) {
        int i = indexOf(tag);
        if (i < 0) {
            return dflt;
        }
        target.wrap(buffer, offsets[i], lengths[i]);
        return target;
    }

    public ByteSequence getString(int tag, AsciiStringFlyweight target) {
        ByteSequence value = getString(tag, target, null);
        if (value == null) {
            throw new IllegalArgumentException("Missing tag " + tag);
        }
        return value;
    }

    private int indexOf(int tag) {
        for (int i = 0; i < count; i++) {
            if (tags[i] == tag) {
                return i;
            }
        }
        return -1;
    }

    private byte byteAt(int index, int end) {
        if (index >= end) {
            throw new IllegalArgumentException("Message ends inside a field");
        }
        return buffer.getByte(index);
    }
}
