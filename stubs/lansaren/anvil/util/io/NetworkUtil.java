// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io;

import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** Resolves the host and returns its first IPv4 address, big-endian (a.b.c.d -> a is the top byte). */
    public static int ipv4(CharSequence host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host.toString())) {
                if (address instanceof Inet4Address) {
                    return ipv4(address);
                }
            }
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalArgumentException("No IPv4 address for " + host);
    }

    static int ipv4(InetAddress address) {
        byte[] b = address.getAddress();
        return b.length != 4 ? 0 : (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }
}
