/*
 * Holds a reusable, mutable connection event with seven primitive fields: session and connection
 * ids, a status byte, and local and remote IP and port as ints. Each field starts at its type's
 * MIN_VALUE, which the has-methods read as absent. reuse puts every field back to that marker.
 * appendTo writes only the present fields as a JSON-like log entry, and toString returns the same
 * text. Equality and hashing cover all seven fields, so an unset field compares equal to another
 * unset one.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableConnectionEvent implements ConnectionEvent, Reusable {

    /**
     * MIN_VALUE doubles as the absent marker for every field, so a real value of MIN_VALUE can't
     * be told apart from unset. For instance, setLocalPort(Integer.MIN_VALUE) makes hasLocalPort
     * false and drops the port from the log.
     */
    @Required @Alphanumeric
    protected long sessionId = Long.MIN_VALUE;
    @Required
    protected long connectionId = Long.MIN_VALUE;
    @Required
    protected byte connectionStatus = Byte.MIN_VALUE;
    @Required
    protected int localIp = Integer.MIN_VALUE;
    @Required
    protected int localPort = Integer.MIN_VALUE;
    @Required
    protected int remoteIp = Integer.MIN_VALUE;
    @Required
    protected int remotePort = Integer.MIN_VALUE;

    public MutableConnectionEvent() {
    }

    /**
     * Reads every field through the getters without checking the has-methods, so unset fields
     * carry over as their MIN_VALUE markers.
     */
    public MutableConnectionEvent(ConnectionEvent object) {
        this.sessionId = object.getSessionId();
        this.connectionId = object.getConnectionId();
        this.connectionStatus = object.getConnectionStatus();
        this.localIp = object.getLocalIp();
        this.localPort = object.getLocalPort();
        this.remoteIp = object.getRemoteIp();
        this.remotePort = object.getRemotePort();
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

    public final void setConnectionStatus(
        @Required
        byte connectionStatus
    ) {
        this.connectionStatus = connectionStatus;
    }

    @Override @Required
    public final byte getConnectionStatus() {
        return connectionStatus;
    }

    @Override
    public final boolean hasConnectionStatus() {
        // A status byte of -128 counts as absent.
        return connectionStatus != Byte.MIN_VALUE;
    }

    public final void setLocalIp(
        @Required
        int localIp
    ) {
        this.localIp = localIp;
    }

    @Override @Required
    public final int getLocalIp() {
        return localIp;
    }

    @Override
    public final boolean hasLocalIp() {
        return localIp != Integer.MIN_VALUE;
    }

    public final void setLocalPort(
        @Required
        int localPort
    ) {
        this.localPort = localPort;
    }

    @Override @Required
    public final int getLocalPort() {
        return localPort;
    }

    @Override
    public final boolean hasLocalPort() {
        return localPort != Integer.MIN_VALUE;
    }

    public final void setRemoteIp(
        @Required
        int remoteIp
    ) {
        this.remoteIp = remoteIp;
    }

    @Override @Required
    public final int getRemoteIp() {
        return remoteIp;
    }

    @Override
    public final boolean hasRemoteIp() {
        return remoteIp != Integer.MIN_VALUE;
    }

    public final void setRemotePort(
        @Required
        int remotePort
    ) {
        this.remotePort = remotePort;
    }

    @Override @Required
    public final int getRemotePort() {
        return remotePort;
    }

    @Override
    public final boolean hasRemotePort() {
        return remotePort != Integer.MIN_VALUE;
    }

    @Override
    public void reuse() {
        // Restores the freshly constructed state so a pooled instance carries nothing over from
        // its last use.
        sessionId = Long.MIN_VALUE;
        connectionId = Long.MIN_VALUE;
        connectionStatus = Byte.MIN_VALUE;
        localIp = Integer.MIN_VALUE;
        localPort = Integer.MIN_VALUE;
        remoteIp = Integer.MIN_VALUE;
        remotePort = Integer.MIN_VALUE;
    }

    /**
     * Overwrites all seven fields, markers included, so fields absent in the source become absent
     * here too.
     */
    public void copyFrom(ConnectionEvent object) {
        this.sessionId = object.getSessionId();
        this.connectionId = object.getConnectionId();
        this.connectionStatus = object.getConnectionStatus();
        this.localIp = object.getLocalIp();
        this.localPort = object.getLocalPort();
        this.remoteIp = object.getRemoteIp();
        this.remotePort = object.getRemotePort();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Accepts any ConnectionEvent, not only this class, and compares field by field through
        // the other side's getters.
        if (!(object instanceof ConnectionEvent)) {
            return false;
        }

        ConnectionEvent that = (ConnectionEvent) object;

        if (this.sessionId != that.getSessionId()) {
            return false;
        }
        if (this.connectionId != that.getConnectionId()) {
            return false;
        }
        if (this.connectionStatus != that.getConnectionStatus()) {
            return false;
        }
        if (this.localIp != that.getLocalIp()) {
            return false;
        }
        if (this.localPort != that.getLocalPort()) {
            return false;
        }
        if (this.remoteIp != that.getRemoteIp()) {
            return false;
        }
        if (this.remotePort != that.getRemotePort()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        // Folds the fields in declaration order with multiplier 31. With every field 0 except
        // connectionStatus 1, the hash is 31^4 = 923521. The status byte is sign-extended, so a
        // negative status adds a negative term.
        hash = 31 * hash + Long.hashCode(this.sessionId);
        hash = 31 * hash + Long.hashCode(this.connectionId);
        hash = 31 * hash + this.connectionStatus;
        hash = 31 * hash + this.localIp;
        hash = 31 * hash + this.localPort;
        hash = 31 * hash + this.remoteIp;
        hash = 31 * hash + this.remotePort;

        return hash;
    }

    @Override
    public MutableConnectionEvent copy() {
        // Goes through the copy constructor, so the copy holds the same seven values, markers
        // included.
        return new MutableConnectionEvent(this);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void appendTo(AppendableEntry entry) {
        // Each present field adds a name and a value. With only connectionId 5 set, the output is
        // {"$type":"ConnectionEvent","connectionId":5}.
        entry.append("{\"$type\":\"ConnectionEvent\"");

        if (hasSessionId()) {
            // This prefix has a space after the comma, unlike the others. The session id goes
            // through JsonUtil.appendAlphanumeric instead of being appended as a plain number.
            entry.append(", \"sessionId\":");
            JsonUtil.appendAlphanumeric(getSessionId(), entry);
        }

        if (hasConnectionId()) {
            entry.append(",\"connectionId\":");
            entry.append(getConnectionId());
        }

        if (hasConnectionStatus()) {
            entry.append(",\"connectionStatus\":");
            entry.append(getConnectionStatus());
        }

        if (hasLocalIp()) {
            entry.append(",\"localIp\":");
            entry.append(getLocalIp());
        }

        if (hasLocalPort()) {
            entry.append(",\"localPort\":");
            entry.append(getLocalPort());
        }

        if (hasRemoteIp()) {
            entry.append(",\"remoteIp\":");
            entry.append(getRemoteIp());
        }

        if (hasRemotePort()) {
            entry.append(",\"remotePort\":");
            entry.append(getRemotePort());
        }

        entry.append('}');
    }

    @Override
    public String toString() {
        // Builds the same text that appendTo writes for logging.
        AppendableEntryBuilder entry = new AppendableEntryBuilder(256);
        appendTo(entry);
        return entry.toString();
    }
}
