/*
 * Mutable holder for a disable request. SessionControlReceiver fills and reuses one instance. Its
 * connection and correlation ids match the first two fields of a SessionControlSender response
 * body.
 */
package lansaren.efix.control.message;

import lansaren.anvil.util.annotation.Alphanumeric;

public class SessionDisableRequest {

    private long connectionId;
    private long correlationId;
    /**
     * Filled from body offset 16 by SessionControlReceiver.
     */
    @Alphanumeric
    private long sessionId;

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

    @Alphanumeric
    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(@Alphanumeric long sessionId) {
        this.sessionId = sessionId;
    }

}
