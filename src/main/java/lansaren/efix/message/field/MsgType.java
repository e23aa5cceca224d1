/*
 * MsgType(35) codes as text for Heartbeat, TestRequest, Reject, Logout, Logon and
 * BusinessMessageReject; the class only holds constants.
 */
package lansaren.efix.message.field;

public final class MsgType {

    public static final String HEARTBEAT = "0";
    public static final String TEST_REQUEST = "1";
    public static final String REJECT = "3";
    public static final String LOGOUT = "5";
    public static final String LOGON = "A";
    public static final String BUSINESS_MESSAGE_REJECT = "j";

    private MsgType() {}
}
