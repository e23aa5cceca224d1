package lansaren.efix.message;

public final class AdminMsgType {

    private AdminMsgType() {}

    /** True for the session-level types 0-5 and A only; a longer value such as "AE" is not admin. */
    public static boolean isAdmin(CharSequence msgType) {
        if (msgType.length() != 1) {
            return false;
        }
        char c = msgType.charAt(0);
        return (c >= '0' && c <= '5') || c == 'A';
    }
}
