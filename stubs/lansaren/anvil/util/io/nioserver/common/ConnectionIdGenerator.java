// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common;

/** Ids 1, 2, 3, ... for one server; never Long.MIN_VALUE. */
public class ConnectionIdGenerator {
    private long lastId;

    public long getNewConnectionId() {
        return ++lastId;
    }
}
