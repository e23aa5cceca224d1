/*
 * Names gateway counters, adding a naming scheme for session-level counters.
 */
package lansaren.efix.gateway.monitor;

import lansaren.anvil.util.io.nioserver.common.counters.TransportCounterNaming;

public interface GatewayCounterNaming extends TransportCounterNaming {
    String createSessionCounter(String name);
}
