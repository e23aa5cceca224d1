/*
 * Extends the default transport naming by prefixing each session counter name with "Sess.", for
 * example "Sess.SendQueueBackPressure".
 */
package lansaren.efix.gateway.monitor.def;

import lansaren.anvil.util.io.nioserver.common.counters.def.DefaultTransportCounterNaming;
import lansaren.efix.gateway.monitor.GatewayCounterNaming;

public class DefaultGatewayCounterNaming extends DefaultTransportCounterNaming implements GatewayCounterNaming {
    @Override
    public String createSessionCounter(String name) {
        return "Sess." + name;
    }
}
