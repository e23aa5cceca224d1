// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

import lansaren.gflog.AppendableEntry;

/** Collects appended text, e.g. for toString(). */
public class AppendableEntryBuilder implements AppendableEntry {

    private final StringBuilder builder;

    public AppendableEntryBuilder(int initialCapacity) {
        builder = new StringBuilder(initialCapacity);
    }

    @Override
    public AppendableEntry append(CharSequence value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(char value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(int value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(long value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(boolean value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
