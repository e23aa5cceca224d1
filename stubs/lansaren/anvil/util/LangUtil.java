// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /** Throws the given throwable unchecked; the return type only lets callers write {@code throw}. */
    public static RuntimeException rethrowUnchecked(Throwable e) {
        org.agrona.LangUtil.rethrowUnchecked(e);
        return null;
    }
}
