/*
 * Holder for a reset request; it has no session id because a reset body carries only the two ids
 * that SessionControlReceiver reads.
 */
package lansaren.efix.control.message;

public class SessionResetRequest {

    private long connectionId;
    private long correlationId;

    public long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    public long getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(long correlationId) {
        this.correlationId = correlationId;
    }

}
