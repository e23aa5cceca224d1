// Stand-in for the outside collections library (not part of efix): only the members efix calls.
package lansaren.util.collections.generated;

public class LongArrayList extends org.agrona.collections.LongArrayList {

    /** Without boxing. */
    public void add(long value) {
        addLong(value);
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
