// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.counter;

public interface Counter {

    /** Returns the previous value. */
    long incrementOrdered();

    void addOrdered(long increment);

    void setOrdered(long value);

    void setWeak(long value);

    long getVolatile();

    long getWeak();
}
