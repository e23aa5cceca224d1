// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

public final class UnsafeAccess {

    public static final sun.misc.Unsafe UNSAFE = org.agrona.UnsafeAccess.UNSAFE;

    private UnsafeAccess() {
    }
}
