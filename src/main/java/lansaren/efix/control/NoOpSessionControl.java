/*
 * Implements SessionControl with every method empty, so callers can report counters and state
 * without checking for null. FixReceiverEndpoint and SenderEndpoint substitute INSTANCE when given
 * a null control.
 */
package lansaren.efix.control;

public class NoOpSessionControl implements SessionControl {

    /**
     * Holds no state, so this single shared instance serves every connection.
     */
    public static final NoOpSessionControl INSTANCE = new NoOpSessionControl();

    @Override
    public void addBytesReceived(long diff) {
    }

    @Override
    public void addBytesSent(long diff) {
    }

    @Override
    public void addMessagesReceived(long diff) {
    }

    @Override
    public void addMessagesSent(long diff) {
    }

    @Override
    public void updateTargetSequence(long targetSequence) {
    }

    @Override
    public void updateSenderSequence(long senderSequence) {
    }

    @Override
    public void updateEnabled(boolean enabled) {
    }

    @Override
    public void updateConnected(long connectTimeInMs, int localIp, int localPort, int remoteIp, int remotePort) {
    }

    @Override
    public void updateDisconnected(long disconnectTimeInMs) {
    }

}
