package lansaren.efix.message.builder;

import lansaren.anvil.util.buffer.MutableBuffer;

/** Appends {@code tag=value<SOH>} fields to a buffer at the current size. */
public interface MessageBuilder {

    int capacity();

    MutableBuffer buffer();

    /** Sets the write position. */
    MessageBuilder size(int size);

    int size();

    MessageBuilder addInt(int tag, int value);

    /** Writes Y or N. */
    MessageBuilder addBoolean(int tag, boolean value);

    MessageBuilder addString(int tag, CharSequence value);
}
