/*
 * Holds one register request's six fields as plain mutable state, with Long.MIN_VALUE,
 * Integer.MIN_VALUE and null marking a field as not set; the has-methods test these markers and
 * appendTo uses them to skip fields. RegisterRequestDecoder fills an instance through the setters.
 * reuse() returns it to the all-unset state so one instance can serve many messages. copy() and
 * copyFrom() move content between instances. equals and hashCode compare by content, so a decoded
 * request and a built one match when their fields match.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableRegisterRequest implements RegisterRequest, Reusable
{
   /**
    * Long.MIN_VALUE is the unset marker, so a real session id of that value reads as absent to
    * hasSessionId and is dropped from appendTo output.
    */
   @Required
   @Alphanumeric
   protected long sessionId = Long.MIN_VALUE;
   @Required
   protected CharSequence senderCompId = null;
   @Required
   protected CharSequence targetCompId = null;
   @Required
   protected CharSequence localAddress = null;
   /**
    * Integer.MIN_VALUE marks the port as unset, following the same rule as the session id.
    */
   @Required
   protected int localPort = Integer.MIN_VALUE;
   @Required
   protected CharSequence remoteAddress = null;

   
   public MutableRegisterRequest() {
   }
   
   /**
    * Reads each field through the source's getters and passes the four strings through
    * AsciiString.of, whereas copyFrom stores the references returned by the getters as they are.
    */
   public MutableRegisterRequest(RegisterRequest object) {
      this.sessionId = object.getSessionId();
      this.senderCompId = AsciiString.of(object.getSenderCompId());
      this.targetCompId = AsciiString.of(object.getTargetCompId());
      this.localAddress = AsciiString.of(object.getLocalAddress());
      this.localPort = object.getLocalPort();
      this.remoteAddress = AsciiString.of(object.getRemoteAddress());
   }
   
   
   public final void setSessionId(@Required @Alphanumeric long sessionId) {
      this.sessionId = sessionId;
   }
   
   @Required
   @Alphanumeric
   @Override
   public final long getSessionId() {
      return this.sessionId;
   }
   
   @Override
   public final boolean hasSessionId() {
      return this.sessionId != Long.MIN_VALUE;
   }
   
   
   public final void setSenderCompId(@Required CharSequence senderCompId) {
      this.senderCompId = senderCompId;
   }
   
   @Required
   @Override
   public final CharSequence getSenderCompId() {
      return this.senderCompId;
   }
   
   @Override
   public final boolean hasSenderCompId() {
      return this.senderCompId != null;
   }
   
   
   public final void setTargetCompId(@Required CharSequence targetCompId) {
      this.targetCompId = targetCompId;
   }
   
   @Required
   @Override
   public final CharSequence getTargetCompId() {
      return this.targetCompId;
   }
   
   @Override
   public final boolean hasTargetCompId() {
      return this.targetCompId != null;
   }
   
   
   public final void setLocalAddress(@Required CharSequence localAddress) {
      this.localAddress = localAddress;
   }
   
   @Required
   @Override
   public final CharSequence getLocalAddress() {
      return this.localAddress;
   }
   
   @Override
   public final boolean hasLocalAddress() {
      return this.localAddress != null;
   }
   
   
   public final void setLocalPort(@Required int localPort) {
      this.localPort = localPort;
   }
   
   @Required
   @Override
   public final int getLocalPort() {
      return this.localPort;
   }
   
   @Override
   public final boolean hasLocalPort() {
      return this.localPort != Integer.MIN_VALUE;
   }
   
   
   public final void setRemoteAddress(@Required CharSequence remoteAddress) {
      this.remoteAddress = remoteAddress;
   }
   
   @Required
   @Override
   public final CharSequence getRemoteAddress() {
      return this.remoteAddress;
   }
   
   @Override
   public final boolean hasRemoteAddress() {
      return this.remoteAddress != null;
   }
   

   /**
    * Puts every field back to its unset marker, the same state as a new instance, so a pooled
    * object carries nothing from its last use.
    */
   @Override
   public void reuse()
   {
      this.sessionId = Long.MIN_VALUE;
      this.senderCompId = null;
      this.targetCompId = null;
      this.localAddress = null;
      this.localPort = Integer.MIN_VALUE;
      this.remoteAddress = null;
   }
   
   /**
    * Stores the source's CharSequence references directly; if the source was filled by
    * RegisterRequestDecoder, those are the decoder's flyweights, which its next decode call
    * rewraps, so this object's strings change along with them.
    */
   public void copyFrom(RegisterRequest object)
   {
      this.sessionId = object.getSessionId();
      this.senderCompId = object.getSenderCompId();
      this.targetCompId = object.getTargetCompId();
      this.localAddress = object.getLocalAddress();
      this.localPort = object.getLocalPort();
      this.remoteAddress = object.getRemoteAddress();
   }
   
   
   /**
    * Accepts any RegisterRequest, not only this class, and compares field by field through the
    * other side's getters, with strings going through CharSequenceUtil.equals rather than
    * Object.equals since the fields may hold flyweights or other CharSequence types.
    */
   @Override
   public boolean equals(Object object)
   {
      if (this == object) {
         return true;
      }

      if (!(object instanceof RegisterRequest)) {
         return false;
      }
      
      RegisterRequest that = (RegisterRequest) object;
      
      if (this.sessionId != that.getSessionId()) {
         return false;
      }
      if (!CharSequenceUtil.equals(this.senderCompId, that.getSenderCompId())) {
         return false;
      }
      if (!CharSequenceUtil.equals(this.targetCompId, that.getTargetCompId())) {
         return false;
      }
      if (!CharSequenceUtil.equals(this.localAddress, that.getLocalAddress())) {
         return false;
      }
      if (this.localPort != that.getLocalPort()) {
         return false;
      }
      if (!CharSequenceUtil.equals(this.remoteAddress, that.getRemoteAddress())) {
         return false;
      }
      
      return true;
   }
   
   
   /**
    * Combines the six fields in the order equals checks them, using the usual 31-multiplier
    * scheme, with localPort added as its plain int value.
    */
   @Override
   public int hashCode()
   {
      int hash = 0;
      hash = 31 * hash + Long.hashCode(this.sessionId);
      hash = 31 * hash + CharSequenceUtil.hashCode(this.senderCompId);
      hash = 31 * hash + CharSequenceUtil.hashCode(this.targetCompId);
      hash = 31 * hash + CharSequenceUtil.hashCode(this.localAddress);
      hash = 31 * hash + this.localPort;
      hash = 31 * hash + CharSequenceUtil.hashCode(this.remoteAddress);
      return hash;
   }
   
   
   /**
    * Builds a new instance through the converting constructor, so the strings pass through
    * AsciiString.of, unlike copyFrom.
    */
   @Override
   public MutableRegisterRequest copy() {
      return new MutableRegisterRequest(this);
   }
   
   /**
    * Writes a JSON-style object that always starts with the "$type" key, then adds only the fields
    * whose has-method is true, in declaration order; for example, with only localPort 9000 set the
    * text is {"$type":"RegisterRequest","localPort":9000}. Strings are quoted by
    * JsonUtil.appendQuotedText and the port is appended as a number.
    */
   @Override
   public void appendTo(final AppendableEntry entry)
   {
      entry.append("{\"$type\":\"RegisterRequest\"");
      if (hasSessionId()) {
         entry.append(", \"sessionId\":");
         JsonUtil.appendAlphanumeric(getSessionId(), entry);
      }
      
      if (hasSenderCompId()) {
         entry.append(",\"senderCompId\":");
         JsonUtil.appendQuotedText(getSenderCompId(), entry);
      }
      
      if (hasTargetCompId()) {
         entry.append(",\"targetCompId\":");
         JsonUtil.appendQuotedText(getTargetCompId(), entry);
      }
      
      if (hasLocalAddress()) {
         entry.append(",\"localAddress\":");
         JsonUtil.appendQuotedText(getLocalAddress(), entry);
      }
      
      if (hasLocalPort()) {
         entry.append(",\"localPort\":");
         entry.append(getLocalPort());
      }
      
      if (hasRemoteAddress()) {
         entry.append(",\"remoteAddress\":");
         JsonUtil.appendQuotedText(getRemoteAddress(), entry);
      }
      
      entry.append('}');
   }
   
   /**
    * Renders through appendTo into a fresh builder sized at 128, so toString and log output show
    * the same text.
    */
   @Override
   public String toString()
   {
      final AppendableEntryBuilder entry = new AppendableEntryBuilder(128);
      appendTo(entry);
      return entry.toString();
   }
}
