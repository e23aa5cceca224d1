// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common;

@FunctionalInterface
public interface ConnectionControl {
    void disconnect(long connectionId, DisconnectReason reason);
}
