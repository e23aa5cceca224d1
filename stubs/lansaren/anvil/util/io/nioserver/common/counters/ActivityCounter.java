// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common.counters;

/** Called once per work cycle, around the work. */
public interface ActivityCounter {
    void beforeWork();

    void afterWork(int work);
}
