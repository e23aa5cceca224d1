// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.codec;

import java.nio.ByteOrder;

import lansaren.anvil.util.buffer.MutableBuffer;

/** Encodes one message type. The size and encode methods taking an offset return end offsets. */
public abstract class MonoEncoder<T> {

    /** The order Buffer.getLong(int) uses. */
    public static final ByteOrder BYTE_ORDER = ByteOrder.nativeOrder();

    private final int messageType;

    protected MonoEncoder(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }

    /** The encoded length in bytes. */
    public int size(T object) {
        return size(object, 0);
    }

    public abstract int size(T object, int offset);

    public abstract int encode(T object, MutableBuffer buffer, int offset);

    public abstract int encode(T object, MutableBuffer buffer, int offset, int journalVersion);
}
