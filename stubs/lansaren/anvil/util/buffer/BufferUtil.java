// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.buffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    public static boolean equals(Buffer a, Buffer b) {
        return a == b || (a != null && b != null && a.equals(b));
    }

    public static int hashCode(Buffer buffer) {
        return buffer == null ? 0 : buffer.hashCode();
    }
}
