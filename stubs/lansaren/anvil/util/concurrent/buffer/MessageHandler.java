// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.Buffer;

@FunctionalInterface
public interface MessageHandler {

    /** offset and length are those of the record body. */
    void onMessage(int messageType, Buffer buffer, int offset, int length);
}
