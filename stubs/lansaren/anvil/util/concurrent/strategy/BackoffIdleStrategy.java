// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent.strategy;

/** Agrona's backoff strategy (a final class), with its default spins, yields and parks. */
public class BackoffIdleStrategy implements IdleStrategy {

    private final org.agrona.concurrent.BackoffIdleStrategy delegate = new org.agrona.concurrent.BackoffIdleStrategy();

    @Override
    public void idle(int workCount) {
        delegate.idle(workCount);
    }

    @Override
    public void idle() {
        delegate.idle();
    }

    @Override
    public void reset() {
        delegate.reset();
    }
}
