// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent;

/** Work run on one thread by a {@link WorkerRunner}. */
public abstract class AbstractWorker {

    public void onOpen() {
    }

    public void onClose() {
    }

    /** Returns the amount of work done; 0 lets the idle strategy back off. */
    public abstract int doWork();
}
