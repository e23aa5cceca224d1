// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver;

import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.common.GatewayConnectionCheckResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.function.ObjIntConsumer;

import org.agrona.collections.Int2ObjectHashMap;
import org.agrona.collections.IntObjConsumer;

/** Non-blocking TCP listener: one listening socket per registered port, polled for new connections. */
public class TcpServer {
    private final TcpServerContext context;
    private final ObjIntConsumer<NioSocketChannel> onAccept;
    private final IntObjConsumer<String> onReject;
    private final ConnectionValidator validator;
    private final Int2ObjectHashMap<ServerSocketChannel> ports = new Int2ObjectHashMap<>();

    /**
     * @param onAccept gets each permitted connection and its local port
     * @param onReject gets the local port and remote address of each refused connection
     */
    public TcpServer(TcpServerContext context, ObjIntConsumer<NioSocketChannel> onAccept,
                     IntObjConsumer<String> onReject, ConnectionValidator validator) {
        this.context = context;
        this.onAccept = onAccept;
        this.onReject = onReject;
        this.validator = validator;
    }

    /** Binds the port on localAddress (null: all addresses); a port already bound here is kept. */
    public void registerSingleUserPort(int port, String localAddress) throws IOException {
        if (ports.containsKey(port)) {
            return;
        }
        ServerSocketChannel server = ServerSocketChannel.open();
        try {
            server.configureBlocking(false);
            server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            if (context.socketReceiveBufferSize() > 0) {
                server.setOption(StandardSocketOptions.SO_RCVBUF, context.socketReceiveBufferSize());
            }
            server.bind(localAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(localAddress, port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        ports.put(port, server);
    }

    public void removePort(int port) throws IOException {
        ServerSocketChannel server = ports.remove(port);
        if (server != null) {
            server.close();
        }
    }

    /** Accepts every waiting connection on every port; returns the number handled. */
    public int pollNewConnections() throws IOException {
        int count = 0;
        for (Int2ObjectHashMap<ServerSocketChannel>.EntryIterator it = ports.entrySet().iterator(); it.hasNext(); ) {
            it.next();
            int port = it.getIntKey();
            ServerSocketChannel server = it.getValue();
            SocketChannel channel;
            while ((channel = server.accept()) != null) {
                count++;
                accept(channel, port);
            }
        }
        return count;
    }

    private void accept(SocketChannel channel, int port) throws IOException {
        String remoteAddress = ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress();
        if (validator.check(remoteAddress, port) != GatewayConnectionCheckResult.CONNECTION_PERMITTED) {
            channel.close();
            onReject.accept(port, remoteAddress);
            return;
        }
        try {
            channel.configureBlocking(false);
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            if (context.socketReceiveBufferSize() > 0) {
                channel.setOption(StandardSocketOptions.SO_RCVBUF, context.socketReceiveBufferSize());
            }
            if (context.socketSendBufferSize() > 0) {
                channel.setOption(StandardSocketOptions.SO_SNDBUF, context.socketSendBufferSize());
            }
            onAccept.accept(new NioSocketChannel(channel, context.socketSendBufferSize()), port);
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }

    public void close() {
        for (ServerSocketChannel server : ports.values()) {
            try {
                server.close();
            } catch (IOException ignored) {
                // closing the others matters more
            }
        }
        ports.clear();
    }
}
