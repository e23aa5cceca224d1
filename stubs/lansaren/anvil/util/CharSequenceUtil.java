// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

public final class CharSequenceUtil {

    private CharSequenceUtil() {
    }

    /** By content; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        for (int i = 0, n = a.length(); i < n; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** By content, as {@link String#hashCode()}; 0 for null. */
    public static int hashCode(CharSequence value) {
        int hash = 0;
        if (value != null) {
            for (int i = 0, n = value.length(); i < n; i++) {
                hash = 31 * hash + value.charAt(i);
            }
        }
        return hash;
    }
}
