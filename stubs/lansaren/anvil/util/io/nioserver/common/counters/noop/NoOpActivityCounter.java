// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common.counters.noop;

import lansaren.anvil.util.io.nioserver.common.counters.ActivityCounter;

public final class NoOpActivityCounter implements ActivityCounter {
    public static final NoOpActivityCounter INSTANCE = new NoOpActivityCounter();

    private NoOpActivityCounter() {
    }

    @Override
    public void beforeWork() {
    }

    @Override
    public void afterWork(int work) {
    }
}
