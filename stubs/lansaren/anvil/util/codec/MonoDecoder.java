// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.Buffer;

/** Decodes one message type into one reused object. */
public abstract class MonoDecoder<T> {

    private final T object;

    /** The type id is not needed here: the queue hands it to the caller's handler. */
    protected MonoDecoder(int messageType, T object) {
        this.object = object;
    }

    public T decode(Buffer buffer, int offset) {
        decode(object, buffer, offset);
        return object;
    }

    public abstract T newObject();

    public abstract int decode(T object, Buffer buffer, int offset);

    public abstract int decode(T object, Buffer buffer, int offset, int journalVersion);
}
