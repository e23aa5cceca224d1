// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common.counters.def;

import lansaren.anvil.util.io.nioserver.common.counters.TransportCounterNaming;

public class DefaultTransportCounterNaming implements TransportCounterNaming {
    @Override
    public String createTransportCounter(String name) {
        // For example, "BytesReceived" becomes "Transport.BytesReceived".
        return "Transport." + name;
    }
}
