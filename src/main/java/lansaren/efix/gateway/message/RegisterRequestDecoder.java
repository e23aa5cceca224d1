/*
 * Turns the bytes written by RegisterRequestEncoder back into a MutableRegisterRequest. It reads
 * the fixed block holding the session id, the port and four string lengths, then the string bytes
 * that follow it. Strings are not copied out: each is an AsciiStringFlyweight owned by the decoder
 * and wrapped over the buffer. So the decoded object's strings stay valid only while the buffer
 * holds the message and until this decoder decodes again. Both decode methods read the same layout
 * and walk the strings in the encoder's order.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AsciiStringFlyweight;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class RegisterRequestDecoder extends MonoDecoder<MutableRegisterRequest>
{
   /**
    * One flyweight per string field, held by the decoder and handed to every object it fills, so
    * objects decoded by the same instance share them.
    */
   protected final AsciiStringFlyweight localAddress = new AsciiStringFlyweight();
   protected final AsciiStringFlyweight remoteAddress = new AsciiStringFlyweight();
   protected final AsciiStringFlyweight senderCompId = new AsciiStringFlyweight();
   protected final AsciiStringFlyweight targetCompId = new AsciiStringFlyweight();

   
   public RegisterRequestDecoder() {
      this(new MutableRegisterRequest());
   }
   
   /**
    * The message type and the given object are passed to MonoDecoder; the no-argument constructor
    * supplies a fresh MutableRegisterRequest.
    */
   public RegisterRequestDecoder(MutableRegisterRequest object) {
      super(RegisterRequest.MESSAGE_TYPE, object);
   }
   
   @Override
   public MutableRegisterRequest newObject() {
      return new MutableRegisterRequest();
   }
   
   /**
    * Reads the fixed fields at the encoder's offsets and consumes the strings from offset + 20
    * onward in the order local address, remote address, sender, target. That order differs from
    * the interface's but matches the encoder. Returns the offset just past the last string byte;
    * for example, at offset 0 with lengths 9, 9, 4 and 5 it returns 47, the same value
    * RegisterRequestEncoder.size gives.
    */
   @Override
   public int decode(final MutableRegisterRequest object, final Buffer buffer, final int offset)
   {
      object.setSessionId(buffer.getLong(offset + RegisterRequestEncoder.SESSION_ID_OFFSET, RegisterRequestEncoder.BYTE_ORDER));
      object.setLocalPort(buffer.getInt(offset + RegisterRequestEncoder.LOCAL_PORT_OFFSET, RegisterRequestEncoder.BYTE_ORDER));
      
      // Starts at the end of the 20-byte root block; each present string advances it by its
      // length, while a null string adds nothing.
      int resultingOffset = offset + RegisterRequestEncoder.ROOT_BLOCK_SIZE;
      
      // a negative length means the string is null; the flyweights are reused between calls
      {
         AsciiStringFlyweight localAddress = null;
         final short localAddressSize = buffer.getShort(offset + RegisterRequestEncoder.LOCAL_ADDRESS_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (localAddressSize >= 0) {
            localAddress = this.localAddress;
            localAddress.wrap(buffer, resultingOffset, localAddressSize);
            resultingOffset += localAddressSize;
         }
         object.setLocalAddress(localAddress);
      }
      
      {
         AsciiStringFlyweight remoteAddress = null;
         final short remoteAddressSize = buffer.getShort(offset + RegisterRequestEncoder.REMOTE_ADDRESS_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (remoteAddressSize >= 0) {
            remoteAddress = this.remoteAddress;
            remoteAddress.wrap(buffer, resultingOffset, remoteAddressSize);
            resultingOffset += remoteAddressSize;
         }
         object.setRemoteAddress(remoteAddress);
      }
      
      {
         AsciiStringFlyweight senderCompId = null;
         final short senderCompIdSize = buffer.getShort(offset + RegisterRequestEncoder.SENDER_COMP_ID_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (senderCompIdSize >= 0) {
            senderCompId = this.senderCompId;
            senderCompId.wrap(buffer, resultingOffset, senderCompIdSize);
            resultingOffset += senderCompIdSize;
         }
         object.setSenderCompId(senderCompId);
      }
      
      {
         AsciiStringFlyweight targetCompId = null;
         final short targetCompIdSize = buffer.getShort(offset + RegisterRequestEncoder.TARGET_COMP_ID_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (targetCompIdSize >= 0) {
            targetCompId = this.targetCompId;
            targetCompId.wrap(buffer, resultingOffset, targetCompIdSize);
            resultingOffset += targetCompIdSize;
         }
         object.setTargetCompId(targetCompId);
      }
      
      return resultingOffset;
   }
   
   /**
    * Every journal version gets the same alignment, 8, as the encoder.
    */
   public int getAlignment(int journalVersion) {
      return RegisterRequestEncoder.ALIGNMENT;
   }
   
   /**
    * The journal version is not consulted: the offsets built below come out as 0, 8, 12, 14, 16,
    * 18 and a 20-byte block, equal to the encoder's constants, so this method reads exactly what
    * the other decode reads.
    */
   @Override
   public int decode(final MutableRegisterRequest object, final Buffer buffer, final int offset, final int journalVersion)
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
      
      // Session id and port are taken raw, so Long.MIN_VALUE or Integer.MIN_VALUE markers written
      // by the encoder come back as unset values.
      object.setSessionId(buffer.getLong(offset + SESSION_ID_OFFSET, RegisterRequestEncoder.BYTE_ORDER));
      object.setLocalPort(buffer.getInt(offset + LOCAL_PORT_OFFSET, RegisterRequestEncoder.BYTE_ORDER));
      
      int resultingOffset = offset + ROOT_BLOCK_SIZE;
      
      {
         AsciiStringFlyweight localAddress = null;
         final short localAddressSize = buffer.getShort(offset + LOCAL_ADDRESS_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (localAddressSize >= 0) {
            localAddress = this.localAddress;
            localAddress.wrap(buffer, resultingOffset, localAddressSize);
            resultingOffset += localAddressSize;
         }
         object.setLocalAddress(localAddress);
      }
      
      {
         AsciiStringFlyweight remoteAddress = null;
         final short remoteAddressSize = buffer.getShort(offset + REMOTE_ADDRESS_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (remoteAddressSize >= 0) {
            remoteAddress = this.remoteAddress;
            remoteAddress.wrap(buffer, resultingOffset, remoteAddressSize);
            resultingOffset += remoteAddressSize;
         }
         object.setRemoteAddress(remoteAddress);
      }
      
      {
         AsciiStringFlyweight senderCompId = null;
         final short senderCompIdSize = buffer.getShort(offset + SENDER_COMP_ID_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (senderCompIdSize >= 0) {
            senderCompId = this.senderCompId;
            senderCompId.wrap(buffer, resultingOffset, senderCompIdSize);
            resultingOffset += senderCompIdSize;
         }
         object.setSenderCompId(senderCompId);
      }
      
      {
         AsciiStringFlyweight targetCompId = null;
         final short targetCompIdSize = buffer.getShort(offset + TARGET_COMP_ID_LENGTH_OFFSET, RegisterRequestEncoder.BYTE_ORDER);
         if (targetCompIdSize >= 0) {
            targetCompId = this.targetCompId;
            targetCompId.wrap(buffer, resultingOffset, targetCompIdSize);
            resultingOffset += targetCompIdSize;
         }
         object.setTargetCompId(targetCompId);
      }
      
      return resultingOffset;
   }
}
