/*
 * Mutable, reusable disconnect request carrying a session id and a connection id, each
 * Long.MIN_VALUE while absent. The has-methods test that marker, and reuse restores it. appendTo
 * logs only the present ids in a JSON-like entry, and toString returns the same text. These are
 * the same two ids that DisconnectRequestEncoder writes.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableDisconnectRequest implements DisconnectRequest, Reusable {

    /**
     * A real id of Long.MIN_VALUE reads as absent: hasSessionId turns false and the id is left out
     * of the log entry.
     */
    @Required @Alphanumeric
    protected long sessionId = Long.MIN_VALUE;
    @Required
    protected long connectionId = Long.MIN_VALUE;

    public MutableDisconnectRequest() {
    }

    /**
     * Copies both ids through the getters, markers included.
     */
    public MutableDisconnectRequest(DisconnectRequest object) {
        this.sessionId = object.getSessionId();
        this.connectionId = object.getConnectionId();
    }

    public final void setSessionId(
        @Required @Alphanumeric
        long sessionId
    ) {
        this.sessionId = sessionId;
    }

    @Override @Required @Alphanumeric
    public final long getSessionId() {
        return sessionId;
    }

    @Override
    public final boolean hasSessionId() {
        return sessionId != Long.MIN_VALUE;
    }

    public final void setConnectionId(
        @Required
        long connectionId
    ) {
        this.connectionId = connectionId;
    }

    @Override @Required
    public final long getConnectionId() {
        return connectionId;
    }

    @Override
    public final boolean hasConnectionId() {
        return connectionId != Long.MIN_VALUE;
    }

    @Override
    public void reuse() {
        // Puts both ids back to the absent marker so a reused instance starts empty.
        sessionId = Long.MIN_VALUE;
        connectionId = Long.MIN_VALUE;
    }

    public void copyFrom(DisconnectRequest object) {
        this.sessionId = object.getSessionId();
        this.connectionId = object.getConnectionId();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof DisconnectRequest)) {
            return false;
        }

        // Any DisconnectRequest implementation is accepted, and both ids are compared through its
        // getters.
        DisconnectRequest that = (DisconnectRequest) object;

        if (this.sessionId != that.getSessionId()) {
            return false;
        }
        if (this.connectionId != that.getConnectionId()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        // Hashes the session id, then the connection id, with multiplier 31. Session 0 and
        // connection 7 hash to 7, while session 1 and connection 0 hash to 31.
        hash = 31 * hash + Long.hashCode(this.sessionId);
        hash = 31 * hash + Long.hashCode(this.connectionId);

        return hash;
    }

    @Override
    public MutableDisconnectRequest copy() {
        return new MutableDisconnectRequest(this);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void appendTo(AppendableEntry entry) {
        // With only connectionId 3 set, this writes
        // {"$type":"DisconnectRequest","connectionId":3}.
        entry.append("{\"$type\":\"DisconnectRequest\"");

        if (hasSessionId()) {
            entry.append(", \"sessionId\":");
            JsonUtil.appendAlphanumeric(getSessionId(), entry);
        }

        if (hasConnectionId()) {
            entry.append(",\"connectionId\":");
            entry.append(getConnectionId());
        }

        entry.append('}');
    }

    @Override
    public String toString() {
        // Builds the same text that appendTo writes for logging.
        AppendableEntryBuilder entry = new AppendableEntryBuilder(64);
        appendTo(entry);
        return entry.toString();
    }
}
