/*
 * Holds the settings and shared objects a gateway setup reads: its name, session identity and
 * parameters, timeouts, sequence limits, and the message buffer, builder and lookup. Fields start
 * with defaults and are changed through plain setters. conclude then fills in the counter factory
 * and the three message objects where they are still null, building the message builder over the
 * message buffer, so it must run after the setters and before those objects are used. copyTo
 * passes the whole configuration to another context by field assignment, so both contexts end up
 * referring to the same buffer, builder, lookup, clock and control objects.
 */
package lansaren.efix.gateway;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.efix.gateway.monitor.GatewayControl;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.FastMessageBuilder;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.BeginString;

public class BasicContext {

    protected String gatewayName = "GATEWAY";
    /**
     * Left null here; conclude replaces a null value with NoOpCounterFactory.INSTANCE, so code
     * reading it through the getter should do so after conclude.
     */
    protected CounterFactory counterFactory;
    /**
     * Unlike the fields handled by conclude, this one gets no fallback there, so setting it to
     * null leaves it null.
     */
    protected EpochClock epochClock = SystemEpochClock.INSTANCE;

    protected String localAddress = "localhost";

    protected CharSequence beginString = BeginString.FIX44;
    protected CharSequence senderCompId = "GATEWAY";
    protected CharSequence targetCompId = "CLIENT";
    /**
     * This value is in whole seconds, while the timeouts below are in milliseconds: 30 here and
     * 30000 below are both 30 seconds.
     */
    protected int heartbeatInterval = 30; // 30 seconds

    protected int heartbeatTimeout = 30000; // 30 seconds
    protected int testRequestTimeout = 45000; // 45 seconds
    protected int keepAliveTimeout = 60000; // 01 minute

    protected int authenticationTimeout = 5000; // 5 seconds
    protected int logonTimeout = 5000; // 5 seconds
    protected int logoutTimeout = 5000; // 5 seconds
    protected int sessionResetTimeout = 5000; // 5 seconds

    /**
     * Read only when conclude has to allocate the buffer itself; if a buffer is supplied through
     * setMessageBuffer, this size is ignored.
     */
    protected int messageBufferSize = 10000;
    /**
     * Likewise read only when conclude creates the Message held in messageLookup.
     */
    protected int messageLookupSize = 64;

    /**
     * One billion fits in an int with 1,147,483,647 to spare below Integer.MAX_VALUE.
     */
    protected int senderSeqNumLimit = 1000000000;
    protected int targetSeqNumLimit = 1000000000;
    protected boolean sessionReset = true;

    /**
     * These three are normally left null and built by conclude; the builder writes into whichever
     * buffer this field holds at that moment.
     */
    protected MutableBuffer messageBuffer;
    protected MessageBuilder messageBuilder;
    protected Message messageLookup;

    /**
     * Not defaulted here; GatewayContext.conclude creates a default when it is still null.
     */
    protected GatewayControl gatewayControl;

    public String getGatewayName () {
        return gatewayName;
    }

    public void setGatewayName (String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }

    public void setCounterFactory(CounterFactory counterFactory) {
        this.counterFactory = counterFactory;
    }

    public EpochClock getEpochClock() {
        return epochClock;
    }

    public void setEpochClock(EpochClock epochClock) {
        this.epochClock = epochClock;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public CharSequence getBeginString() {
        return beginString;
    }

    public void setBeginString(CharSequence beginString) {
        this.beginString = beginString;
    }

    public CharSequence getSenderCompId() {
        return senderCompId;
    }

    public void setSenderCompId(CharSequence senderCompId) {
        this.senderCompId = senderCompId;
    }

    public CharSequence getTargetCompId() {
        return targetCompId;
    }

    public void setTargetCompId(CharSequence targetCompId) {
        this.targetCompId = targetCompId;
    }


    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public int getTestRequestTimeout() {
        return testRequestTimeout;
    }

    public void setTestRequestTimeout(int testRequestTimeout) {
        this.testRequestTimeout = testRequestTimeout;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public int getAuthenticationTimeout() {
        return authenticationTimeout;
    }

    public void setAuthenticationTimeout(int authenticationTimeout) {
        this.authenticationTimeout = authenticationTimeout;
    }

    public int getLogonTimeout() {
        return logonTimeout;
    }

    public void setLogonTimeout(int logonTimeout) {
        this.logonTimeout = logonTimeout;
    }

    public int getLogoutTimeout() {
        return logoutTimeout;
    }

    public void setLogoutTimeout(int logoutTimeout) {
        this.logoutTimeout = logoutTimeout;
    }

    public int getSessionResetTimeout() {
        return sessionResetTimeout;
    }

    public void setSessionResetTimeout(int sessionResetTimeout) {
        this.sessionResetTimeout = sessionResetTimeout;
    }

    public int getSenderSeqNumLimit() {
        return senderSeqNumLimit;
    }

    public void setSenderSeqNumLimit(int senderSeqNumLimit) {
        this.senderSeqNumLimit = senderSeqNumLimit;
    }

    public int getTargetSeqNumLimit() {
        return targetSeqNumLimit;
    }

    public void setTargetSeqNumLimit(int targetSeqNumLimit) {
        this.targetSeqNumLimit = targetSeqNumLimit;
    }

    public boolean isSessionReset() {
        return sessionReset;
    }

    public void setSessionReset(boolean sessionReset) {
        this.sessionReset = sessionReset;
    }

    public int getMessageBufferSize() {
        return messageBufferSize;
    }

    /**
     * Changing the size after conclude has allocated the buffer has no effect on that buffer.
     */
    public void setMessageBufferSize(int messageBufferSize) {
        this.messageBufferSize = messageBufferSize;
    }

    public int getMessageLookupSize() {
        return messageLookupSize;
    }

    public void setMessageLookupSize(int messageLookupSize) {
        this.messageLookupSize = messageLookupSize;
    }


    public MutableBuffer getMessageBuffer() {
        return messageBuffer;
    }

    public void setMessageBuffer(MutableBuffer messageBuffer) {
        this.messageBuffer = messageBuffer;
    }

    public MessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    public void setMessageBuilder(MessageBuilder messageBuilder) {
        this.messageBuilder = messageBuilder;
    }

    public Message getMessageLookup() {
        return messageLookup;
    }

    public void setMessageLookup(Message messageLookup) {
        this.messageLookup = messageLookup;
    }

    public GatewayControl getGatewayControl() {
        return gatewayControl;
    }

    public void setGatewayControl(GatewayControl gatewayControl) {
        this.gatewayControl = gatewayControl;
    }

    /**
     * Fills each missing object with a default and leaves values already set untouched, so a
     * second call changes nothing. With the defaults, the buffer gets messageBufferSize 10000 at
     * an alignment of 128, and the lookup is a Message built with 64.
     */
    public void conclude () {
        if (counterFactory == null)
            counterFactory = NoOpCounterFactory.INSTANCE;

        if (messageBuffer == null)
            messageBuffer = UnsafeBuffer.allocateDirectAligned(
                    messageBufferSize, 128);

        // Runs after the buffer step, so the builder always wraps the buffer this context ends up
        // holding, whether it was supplied or just allocated.
        if (messageBuilder == null)
            messageBuilder = new FastMessageBuilder(messageBuffer);

        if (messageLookup == null)
            messageLookup = new Message(messageLookupSize);
    }

    /**
     * Copies field by field into that. Object fields are shared by reference rather than
     * duplicated, so two contexts linked this way write into the same messageBuffer and use the
     * same builder and lookup. Calling it before conclude copies the nulls, leaving that to build
     * its own defaults later. Only the fields declared in this class are copied; a subclass's own
     * fields stay as they were.
     */
    public void copyTo(BasicContext that) {
        that.gatewayName = this.gatewayName;
        that.counterFactory = this.counterFactory;
        that.epochClock = this.epochClock;

        that.localAddress = this.localAddress;

        that.beginString = this.beginString;
        that.senderCompId = this.senderCompId;
        that.targetCompId = this.targetCompId;
        that.heartbeatInterval = this.heartbeatInterval;

        that.heartbeatTimeout = this.heartbeatTimeout;
        that.testRequestTimeout = this.testRequestTimeout;
        that.keepAliveTimeout = this.keepAliveTimeout;

        that.authenticationTimeout = this.authenticationTimeout;
        that.logonTimeout = this.logonTimeout;
        that.logoutTimeout = this.logoutTimeout;
        that.sessionResetTimeout = this.sessionResetTimeout;

        that.senderSeqNumLimit = this.senderSeqNumLimit;
        that.targetSeqNumLimit = this.targetSeqNumLimit;
        that.sessionReset = this.sessionReset;

        that.messageBufferSize = this.messageBufferSize;
        that.messageLookupSize = this.messageLookupSize;

        that.messageBuffer = this.messageBuffer;
        that.messageBuilder = this.messageBuilder;
        that.messageLookup = this.messageLookup;

        that.gatewayControl = this.gatewayControl;
    }
}
