// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common.counters;

public interface TransportCounterNaming {
    /** Full counter name for a transport counter with the given base name. */
    String createTransportCounter(String name);
}
