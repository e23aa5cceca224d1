// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.counter;

public final class NoOpCounter implements Counter {

    public static final NoOpCounter INSTANCE = new NoOpCounter();

    private NoOpCounter() {
    }

    @Override
    public long incrementOrdered() {
        return 0;
    }

    @Override
    public void addOrdered(long increment) {
    }

    @Override
    public void setOrdered(long value) {
    }

    @Override
    public void setWeak(long value) {
    }

    @Override
    public long getVolatile() {
        return 0;
    }

    @Override
    public long getWeak() {
        return 0;
    }
}
