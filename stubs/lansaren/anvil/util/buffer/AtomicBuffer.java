// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.buffer;

public interface AtomicBuffer extends MutableBuffer, org.agrona.concurrent.AtomicBuffer {
}
