// Stand-in for the outside gflog logging library (not part of efix): only the members efix calls.
package lansaren.gflog;

public interface Loggable {

    void appendTo(AppendableEntry entry);
}
