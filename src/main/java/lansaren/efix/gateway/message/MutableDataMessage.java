/*
 * Holds a reusable data message: a session id, a connection id and a Buffer payload. The ids use
 * Long.MIN_VALUE and the payload uses null as the absent marker. The has-methods test these
 * markers, and appendTo uses them to skip fields. Copying depends on the path: the copy
 * constructor runs the payload through UnsafeBuffer.heapCopyOf, while copyFrom and setData keep
 * the caller's Buffer reference.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.gflog.AppendableEntry;

public class MutableDataMessage implements DataMessage, Reusable {

    @Required @Alphanumeric
    protected long sessionId = Long.MIN_VALUE;
    @Required
    protected long connectionId = Long.MIN_VALUE;
    /**
     * Null means there is no payload; the no-argument constructor and reuse both leave it null.
     */
    @Required
    protected Buffer data = null;

    public MutableDataMessage() {
    }

    public MutableDataMessage(DataMessage object) {
        this.sessionId = object.getSessionId();
        this.connectionId = object.getConnectionId();
        // A missing payload stays null instead of being passed to heapCopyOf.
        this.data = object.hasData() ? UnsafeBuffer.heapCopyOf(object.getData()) : null;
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

    public final void setData(
        @Required
        Buffer data
    ) {
        // Stores the reference itself, so later writes to that buffer show up in this message, in
        // its log output and in its hash.
        this.data = data;
    }

    @Override @Required
    public final Buffer getData() {
        return data;
    }

    @Override
    public final boolean hasData() {
        return data != null;
    }

    @Override
    public void reuse() {
        sessionId = Long.MIN_VALUE;
        connectionId = Long.MIN_VALUE;
        // Dropping the reference leaves the previous payload untouched for whoever else holds it.
        data = null;
    }

    public void copyFrom(DataMessage object) {
        this.sessionId = object.getSessionId();
        this.connectionId = object.getConnectionId();
        // Assigns the source's Buffer reference, so both messages share one payload afterwards.
        // copy() takes the copy constructor's heapCopyOf path instead.
        this.data = object.getData();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof DataMessage)) {
            return false;
        }

        DataMessage that = (DataMessage) object;

        if (this.sessionId != that.getSessionId()) {
            return false;
        }
        if (this.connectionId != that.getConnectionId()) {
            return false;
        }
        // Either buffer may be null here when a payload is absent.
        if (!BufferUtil.equals(this.data, that.getData())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        hash = 31 * hash + Long.hashCode(this.sessionId);
        hash = 31 * hash + Long.hashCode(this.connectionId);
        // Mirrors equals: both ids in order with multiplier 31, then the payload's BufferUtil
        // hash.
        hash = 31 * hash + BufferUtil.hashCode(this.data);

        return hash;
    }

    @Override
    public MutableDataMessage copy() {
        return new MutableDataMessage(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"DataMessage\"");

        if (hasSessionId()) {
            entry.append(", \"sessionId\":");
            JsonUtil.appendAlphanumeric(getSessionId(), entry);
        }

        if (hasConnectionId()) {
            entry.append(",\"connectionId\":");
            entry.append(getConnectionId());
        }

        if (hasData()) {
            entry.append(",\"data\":");
            // The payload is logged through JsonUtil.appendBase64Data rather than written as raw
            // bytes.
            JsonUtil.appendBase64Data(getData(), entry);
        }

        entry.append('}');
    }

    @Override
    public String toString() {
        // Builds the same text that appendTo writes for logging.
        AppendableEntryBuilder entry = new AppendableEntryBuilder(128);
        appendTo(entry);
        return entry.toString();
    }
}
