// Stand-in for the outside gflog logging library (not part of efix): only the members efix calls.
package lansaren.gflog;

/** Thread-safe: each thread fills its own entry. */
public final class Log {

    private final String name;
    private final int level;
    private final ThreadLocal<LogEntry> entries = ThreadLocal.withInitial(LogEntry::new);

    Log(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public LogEntry trace(String template) {
        return entry(0, template);
    }

    public LogEntry debug(String template) {
        return entry(1, template);
    }

    public LogEntry info(String template) {
        return entry(2, template);
    }

    public LogEntry warn(String template) {
        return entry(3, template);
    }

    public LogEntry error(String template) {
        return entry(4, template);
    }

    private LogEntry entry(int entryLevel, String template) {
        return entries.get().start(entryLevel >= level, entryLevel, name, template);
    }
}
