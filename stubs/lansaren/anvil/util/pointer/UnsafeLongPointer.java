// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.pointer;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.counter.Counter;

public class UnsafeLongPointer implements Counter {

    private final AtomicBuffer buffer;
    private final int offset;

    public UnsafeLongPointer(AtomicBuffer buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public long incrementOrdered() {
        return buffer.addLongOrdered(offset, 1);
    }

    @Override
    public void addOrdered(long increment) {
        buffer.addLongOrdered(offset, increment);
    }

    @Override
    public void setOrdered(long value) {
        buffer.putLongOrdered(offset, value);
    }

    @Override
    public void setWeak(long value) {
        buffer.putLong(offset, value);
    }

    @Override
    public long getVolatile() {
        return buffer.getLongVolatile(offset);
    }

    @Override
    public long getWeak() {
        return buffer.getLong(offset);
    }
}
