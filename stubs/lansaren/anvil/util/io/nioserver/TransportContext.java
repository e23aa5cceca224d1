// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver;

public class TransportContext extends TcpServerContext {
    private final int receiverBufferSize;
    private final int inboundThrottleLimit;
    private final int outboundMessagesPerCycle;
    private final int newConnectionCheckRatio;
    private final boolean delayDisconnectEvents;

    /** The first argument and socketCheckBufferSize are not used by this stand-in. */
    public TransportContext(Object ignored, int socketReceiveBufferSize, int socketSendBufferSize,
                            int receiverBufferSize, int inboundThrottleLimit, int outboundMessagesPerCycle,
                            int newConnectionCheckRatio, boolean delayDisconnectEvents, boolean socketCheckBufferSize) {
        super(socketReceiveBufferSize, socketSendBufferSize);
        this.receiverBufferSize = receiverBufferSize;
        this.inboundThrottleLimit = inboundThrottleLimit;
        this.outboundMessagesPerCycle = outboundMessagesPerCycle;
        this.newConnectionCheckRatio = newConnectionCheckRatio;
        this.delayDisconnectEvents = delayDisconnectEvents;
    }

    public int receiverBufferSize() {
        return receiverBufferSize;
    }

    public int inboundThrottleLimit() {
        return inboundThrottleLimit;
    }

    public int getOutboundMessagesPerCycle() {
        return outboundMessagesPerCycle;
    }

    public boolean isDelayDisconnectEvents() {
        return delayDisconnectEvents;
    }

    public int getNewConnectionCheckRatio() {
        return newConnectionCheckRatio;
    }
}
