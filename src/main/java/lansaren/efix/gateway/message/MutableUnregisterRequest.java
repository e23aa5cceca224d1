/*
 * Carries an unregister request, whose only field is the session id, with Long.MIN_VALUE meaning
 * not set. It follows the same pattern as MutableRegisterRequest: the setter fills it, reuse()
 * clears it for another message, and equals and hashCode compare any UnregisterRequest by session
 * id. appendTo renders the set fields as a JSON-style object, and toString reuses that output.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableUnregisterRequest implements UnregisterRequest, Reusable
{
   /**
    * A session id equal to Long.MIN_VALUE cannot be told apart from unset: hasSessionId returns
    * false and appendTo leaves it out.
    */
   @Required
   @Alphanumeric
   protected long sessionId = Long.MIN_VALUE;

   
   public MutableUnregisterRequest() {
   }
   
   public MutableUnregisterRequest(UnregisterRequest object) {
      this.sessionId = object.getSessionId();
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
   

   @Override
   public void reuse()
   {
      this.sessionId = Long.MIN_VALUE;
   }
   
   public void copyFrom(UnregisterRequest object)
   {
      this.sessionId = object.getSessionId();
   }
   
   
   @Override
   public boolean equals(Object object)
   {
      if (this == object) {
         return true;
      }

      if (!(object instanceof UnregisterRequest)) {
         return false;
      }
      
      UnregisterRequest that = (UnregisterRequest) object;
      
      if (this.sessionId != that.getSessionId()) {
         return false;
      }
      
      return true;
   }
   
   
   @Override
   public int hashCode()
   {
      int hash = 0;
      // With a single field, the hash is just Long.hashCode of the id, since the starting 0 times
      // 31 adds nothing.
      hash = 31 * hash + Long.hashCode(this.sessionId);
      return hash;
   }
   
   
   @Override
   public MutableUnregisterRequest copy() {
      return new MutableUnregisterRequest(this);
   }
   
   /**
    * An unset request renders as {"$type":"UnregisterRequest"} with no other keys.
    */
   @Override
   public void appendTo(final AppendableEntry entry)
   {
      entry.append("{\"$type\":\"UnregisterRequest\"");
      if (hasSessionId()) {
         entry.append(", \"sessionId\":");
         JsonUtil.appendAlphanumeric(getSessionId(), entry);
      }
      
      entry.append('}');
   }
   
   @Override
   public String toString()
   {
      final AppendableEntryBuilder entry = new AppendableEntryBuilder(64);
      appendTo(entry);
      return entry.toString();
   }
}
