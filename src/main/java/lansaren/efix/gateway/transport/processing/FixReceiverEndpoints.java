package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;

import java.util.ArrayList;

import org.agrona.collections.ArrayListUtil;

/**
 * The receiving side of all connections; transport thread only.
 */
public class FixReceiverEndpoints {
    private final ArrayList<FixReceiverEndpoint> endpoints = new ArrayList<>();

    public void add(FixReceiverEndpoint endpoint) {
        endpoints.add(endpoint);
    }

    public int count() {
        return endpoints.size();
    }

    /**
     * Closes every socket and forgets the endpoints.
     */
    public void close() {
        for (int i = 0; i < endpoints.size(); i++) {
            endpoints.get(i).close();
        }
        endpoints.clear();
    }

    public FixReceiverEndpoint removeConnection(long connectionId) {
        for (int i = 0; i < endpoints.size(); i++) {
            FixReceiverEndpoint endpoint = endpoints.get(i);
            if (endpoint.connectionId() == connectionId) {
                ArrayListUtil.fastUnorderedRemove(endpoints, i);
                return endpoint;
            }
        }
        return null;
    }

    public long findConnectionBySessionId(@Alphanumeric long sessionId) {
        for (int i = 0; i < endpoints.size(); i++) {
            FixReceiverEndpoint endpoint = endpoints.get(i);
            if (endpoint.sessionId() == sessionId) {
                return endpoint.connectionId();
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Backwards, because an endpoint that disconnects removes itself while polled: removal moves
     * the last endpoint, already polled, into its slot.
     */
    public int pollEndPoints(RingBuffer receiveQueue) {
        int work = 0;
        for (int i = endpoints.size() - 1; i >= 0; i--) {
            work += endpoints.get(i).poll(receiveQueue);
        }
        return work;
    }
}
