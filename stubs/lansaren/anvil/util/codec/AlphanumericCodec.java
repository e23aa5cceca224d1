// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.codec;

/**
 * Ids of up to 10 characters from {@link #ALPHABET} as bijective base-70 numbers: injective,
 * reversible and never negative (70^10 * 70/69 < 2^63). The empty id is 0.
 */
public final class AlphanumericCodec {

    private static final String ALPHABET =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.:/@#+";
    private static final int BASE = ALPHABET.length();
    private static final int MAX_LENGTH = 10;

    private AlphanumericCodec() {
    }

    public static long encode(CharSequence value) {
        int length = value.length();
        if (length > MAX_LENGTH) {
            throw new IllegalArgumentException("Id is longer than " + MAX_LENGTH + " characters: " + value);
        }

        long result = 0;
        for (int i = 0; i < length; i++) {
            int digit = ALPHABET.indexOf(value.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Id has an unsupported character: " + value);
            }
            result = result * BASE + digit + 1;
        }
        return result;
    }

    public static String decode(long value) {
        char[] chars = new char[MAX_LENGTH + 1];
        int start = chars.length;
        while (value > 0) {
            value--;
            chars[--start] = ALPHABET.charAt((int) (value % BASE));
            value /= BASE;
        }
        return new String(chars, start, chars.length - start);
    }

    public static void verifyNotEmpty(CharSequence value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("Id is empty");
        }
    }
}
