package lansaren.efix.message;

import lansaren.anvil.util.AsciiStringFlyweight;

/** MsgType(35) and MsgSeqNum(34) of a parsed message. */
public class Header {

    private final AsciiStringFlyweight msgType = new AsciiStringFlyweight();
    private final AsciiStringFlyweight msgSeqNumText = new AsciiStringFlyweight();
    private int msgSeqNum;

    /** Throws when either field is absent or MsgSeqNum is not a number. */
    public void parse(Message message) {
        message.getString(35, msgType);
        CharSequence text = message.getString(34, msgSeqNumText);
        msgSeqNum = Integer.parseInt(text, 0, text.length(), 10);
    }

    public CharSequence msgType() {
        return msgType;
    }

    public int msgSeqNum() {
        return msgSeqNum;
    }
}
