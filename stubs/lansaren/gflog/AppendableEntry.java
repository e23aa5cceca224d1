// Stand-in for the outside gflog logging library (not part of efix): only the members efix calls.
package lansaren.gflog;

public interface AppendableEntry {

    AppendableEntry append(CharSequence value);

    AppendableEntry append(char value);

    AppendableEntry append(int value);

    AppendableEntry append(long value);

    AppendableEntry append(boolean value);
}
