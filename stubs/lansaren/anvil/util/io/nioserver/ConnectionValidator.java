// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver;

import lansaren.anvil.util.io.nioserver.common.GatewayConnectionCheckResult;

@FunctionalInterface
public interface ConnectionValidator {
    /** remoteAddress in text form (e.g. "127.0.0.1"); localPort is the listening port. */
    GatewayConnectionCheckResult check(String remoteAddress, int localPort);
}
