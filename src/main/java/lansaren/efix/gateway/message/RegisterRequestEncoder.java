/*
 * Writes a RegisterRequest into a buffer as a 20-byte root block, followed by the string bytes
 * back to back. The block holds the session id, the port and four short string lengths. size
 * returns the end offset that encode reaches for the same object and starting offset, and encode
 * returns that same end offset. RegisterRequestDecoder reads with these layout constants and this
 * class's byte order, so the two classes must change together.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class RegisterRequestEncoder extends MonoEncoder<RegisterRequest>
{
   /**
    * Single shared instance; the constructor is private, so every caller goes through this field.
    */
   public static final RegisterRequestEncoder INSTANCE = new RegisterRequestEncoder();

   
   private RegisterRequestEncoder() {
      super(RegisterRequest.MESSAGE_TYPE);
   }
   
   /**
    * Returned by getAlignment for every journal version.
    */
   public static final int ALIGNMENT = 8;
   
   /**
    * Byte positions within the root block: an 8-byte long at 0, a 4-byte int at 8, then four
    * 2-byte lengths at 12, 14, 16 and 18, giving ROOT_BLOCK_SIZE 20.
    */
   public static final int SESSION_ID_OFFSET = 0;
   public static final int LOCAL_PORT_OFFSET = 8;
   public static final int LOCAL_ADDRESS_LENGTH_OFFSET = 12;
   public static final int REMOTE_ADDRESS_LENGTH_OFFSET = 14;
   public static final int SENDER_COMP_ID_LENGTH_OFFSET = 16;
   public static final int TARGET_COMP_ID_LENGTH_OFFSET = 18;
   public static final int ROOT_BLOCK_SIZE = 20;
   
   /**
    * Returns offset plus 20 plus the length of each non-null string, which is an end position
    * rather than a byte count unless offset is 0; for example, offset 100 with string lengths 9,
    * 9, 4 and 5 gives 147. Null strings add nothing, matching encode, which writes no bytes for
    * them.
    */
   @Override
   public int size(RegisterRequest object, final int offset)
   {
      int size = offset + ROOT_BLOCK_SIZE;
      
      CharSequence localAddress = object.getLocalAddress();
      if (localAddress != null) {
         size += localAddress.length();
      }
      
      CharSequence remoteAddress = object.getRemoteAddress();
      if (remoteAddress != null) {
         size += remoteAddress.length();
      }
      
      CharSequence senderCompId = object.getSenderCompId();
      if (senderCompId != null) {
         size += senderCompId.length();
      }
      
      CharSequence targetCompId = object.getTargetCompId();
      if (targetCompId != null) {
         size += targetCompId.length();
      }
      
      return size;
   }
   
   @Override
   public int encode(RegisterRequest object, final MutableBuffer buffer, final int offset)
   {
      // Session id and port are written even when unset, so the Long.MIN_VALUE and
      // Integer.MIN_VALUE markers reach the decoder unchanged.
      buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);
      buffer.putInt(offset + LOCAL_PORT_OFFSET, object.getLocalPort(), BYTE_ORDER);
      
      // strings follow the root block as single bytes per char; a null string is written as length -1
      int resultingOffset = offset + ROOT_BLOCK_SIZE;
      // Strings go out in the order local address, remote address, sender, target, and the decoder
      // walks them in that same order, so reordering one side alone misplaces every later string.
      // For example, a 9-char local address at offset 100 fills bytes 120 to 128, and the remote
      // address starts at 129.
      CharSequence localAddress = object.getLocalAddress();
      if (localAddress == null)
      {
         buffer.putShort(offset + LOCAL_ADDRESS_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         // The length goes into the root block rather than in front of the bytes, so the decoder
         // finds all four lengths before reading any string.
         final short size = (short) localAddress.length();
         buffer.putShort(offset + LOCAL_ADDRESS_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) localAddress.charAt(i));
            resultingOffset++;
         }
      }
      
      CharSequence remoteAddress = object.getRemoteAddress();
      if (remoteAddress == null)
      {
         buffer.putShort(offset + REMOTE_ADDRESS_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) remoteAddress.length();
         buffer.putShort(offset + REMOTE_ADDRESS_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) remoteAddress.charAt(i));
            resultingOffset++;
         }
      }
      
      CharSequence senderCompId = object.getSenderCompId();
      if (senderCompId == null)
      {
         buffer.putShort(offset + SENDER_COMP_ID_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) senderCompId.length();
         buffer.putShort(offset + SENDER_COMP_ID_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) senderCompId.charAt(i));
            resultingOffset++;
         }
      }
      
      CharSequence targetCompId = object.getTargetCompId();
      if (targetCompId == null)
      {
         buffer.putShort(offset + TARGET_COMP_ID_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) targetCompId.length();
         buffer.putShort(offset + TARGET_COMP_ID_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) targetCompId.charAt(i));
            resultingOffset++;
         }
      }
      
      return resultingOffset;
   }
   
   /**
    * Same alignment for every journal version, matching the decoder.
    */
   public int getAlignment(int journalVersion) {
      return ALIGNMENT;
   }
   
   /**
    * The journal version is ignored; the offsets computed below equal the class constants, so this
    * writes the same bytes as the other encode.
    */
   @Override
   public int encode(RegisterRequest object, MutableBuffer buffer, int offset, int journalVersion)
   {
      int fieldsOffset = 0;
      final int SESSION_ID_OFFSET = fieldsOffset;
      fieldsOffset += 8;
      final int LOCAL_PORT_OFFSET = fieldsOffset;
      fieldsOffset += 4;
      final int LOCAL_ADDRESS_LENGTH_OFFSET = fieldsOffset;
      fieldsOffset += 2;
      final int REMOTE_ADDRESS_LENGTH_OFFSET = fieldsOffset;
      fieldsOffset += 2;
      final int SENDER_COMP_ID_LENGTH_OFFSET = fieldsOffset;
      fieldsOffset += 2;
      final int TARGET_COMP_ID_LENGTH_OFFSET = fieldsOffset;
      fieldsOffset += 2;
      final int ROOT_BLOCK_SIZE = fieldsOffset;
      
      buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);
      buffer.putInt(offset + LOCAL_PORT_OFFSET, object.getLocalPort(), BYTE_ORDER);
      
      int resultingOffset = offset + ROOT_BLOCK_SIZE;
      CharSequence localAddress = object.getLocalAddress();
      if (localAddress == null)
      {
         buffer.putShort(offset + LOCAL_ADDRESS_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) localAddress.length();
         buffer.putShort(offset + LOCAL_ADDRESS_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) localAddress.charAt(i));
            resultingOffset++;
         }
      }
      
      CharSequence remoteAddress = object.getRemoteAddress();
      if (remoteAddress == null)
      {
         buffer.putShort(offset + REMOTE_ADDRESS_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) remoteAddress.length();
         buffer.putShort(offset + REMOTE_ADDRESS_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) remoteAddress.charAt(i));
            resultingOffset++;
         }
      }
      
      CharSequence senderCompId = object.getSenderCompId();
      if (senderCompId == null)
      {
         buffer.putShort(offset + SENDER_COMP_ID_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) senderCompId.length();
         buffer.putShort(offset + SENDER_COMP_ID_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) senderCompId.charAt(i));
            resultingOffset++;
         }
      }
      
      CharSequence targetCompId = object.getTargetCompId();
      if (targetCompId == null)
      {
         buffer.putShort(offset + TARGET_COMP_ID_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
      }
      else
      {
         final short size = (short) targetCompId.length();
         buffer.putShort(offset + TARGET_COMP_ID_LENGTH_OFFSET, size, BYTE_ORDER);
         for (int i = 0; i < size; i++) {
            buffer.putByte(resultingOffset, (byte) targetCompId.charAt(i));
            resultingOffset++;
         }
      }
      
      return resultingOffset;
   }
}
