// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.agrona.DirectBuffer;

/**
 * A connected non-blocking socket. Outbound bytes the socket does not take at once stay in an outbound
 * buffer of fixed size until {@link #flush()} writes them.
 */
public class NioSocketChannel {
    private final SocketChannel channel;
    private final ByteBuffer outbound;
    private final InetSocketAddress local;
    private final InetSocketAddress remote;

    public NioSocketChannel(SocketChannel channel, int outboundBufferSize) throws IOException {
        this.channel = channel;
        this.outbound = ByteBuffer.allocate(outboundBufferSize);
        this.local = (InetSocketAddress) channel.getLocalAddress();
        this.remote = (InetSocketAddress) channel.getRemoteAddress();
    }

    public String getRemoteAddress() {
        return remote.getAddress().getHostAddress() + ":" + remote.getPort();
    }

    public int getLocalIp() {
        return NetworkUtil.ipv4(local.getAddress());
    }

    public int getLocalPort() {
        return local.getPort();
    }

    public int getRemoteIp() {
        return NetworkUtil.ipv4(remote.getAddress());
    }

    public int getRemotePort() {
        return remote.getPort();
    }

    /** Reads what is available into dst; -1 at end of stream. */
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    /**
     * Queues the bytes behind any earlier ones and writes as much as the socket takes.
     * Returns false, writing nothing, when they don't fit the outbound buffer.
     */
    public boolean write(DirectBuffer src, int offset, int length) throws IOException {
        if (length > outbound.remaining()) {
            flush();
            if (length > outbound.remaining()) {
                return false;
            }
        }
        src.getBytes(offset, outbound, length);
        flush();
        return true;
    }

    /** Writes queued outbound bytes; returns the number written. */
    public int flush() throws IOException {
        if (outbound.position() == 0) {
            return 0;
        }
        outbound.flip();
        int written = channel.write(outbound);
        outbound.compact();
        return written;
    }

    public void close() {
        try {
            channel.close();
        } catch (IOException ignored) {
            // nothing left to do with a socket that fails to close
        }
    }
}
