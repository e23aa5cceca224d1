// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.counter;

public final class NoOpCounterFactory implements CounterFactory {

    public static final NoOpCounterFactory INSTANCE = new NoOpCounterFactory();

    private NoOpCounterFactory() {
    }

    @Override
    public Counter newCounter(String name) {
        return NoOpCounter.INSTANCE;
    }
}
