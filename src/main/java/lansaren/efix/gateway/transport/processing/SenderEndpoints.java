package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.Buffer;

import javax.annotation.Nullable;

import org.agrona.collections.Long2ObjectHashMap;

/**
 * The sending side of all connections, by connection id; transport thread only.
 */
public class SenderEndpoints {
    private final Long2ObjectHashMap<SenderEndpoint> endpoints = new Long2ObjectHashMap<>();

    public void add(SenderEndpoint endpoint) {
        endpoints.put(endpoint.connectionId(), endpoint);
    }

    public SenderEndpoint removeConnection(long connectionId) {
        return endpoints.remove(connectionId);
    }

    /**
     * Sockets are closed by FixReceiverEndpoints.close().
     */
    public void close() {
        endpoints.clear();
    }

    /**
     * Data for a connection that is gone, or null data, is dropped.
     */
    public void onFullMessage(long connectionId, @Alphanumeric long sessionId, @Nullable Buffer data) {
        SenderEndpoint endpoint = endpoints.get(connectionId);
        if (endpoint != null && data != null) {
            endpoint.send(data);
        }
    }
}
