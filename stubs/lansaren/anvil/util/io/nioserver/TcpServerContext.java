// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver;

public class TcpServerContext {
    private final int socketReceiveBufferSize;
    private final int socketSendBufferSize;

    public TcpServerContext(int socketReceiveBufferSize, int socketSendBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
        this.socketSendBufferSize = socketSendBufferSize;
    }

    public int socketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    /** Also the size of each connection's outbound buffer. */
    public int socketSendBufferSize() {
        return socketSendBufferSize;
    }
}
