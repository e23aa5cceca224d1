// Stand-in for the outside gflog logging library (not part of efix): only the members efix calls.
package lansaren.gflog;

public final class LogFactory {

    /** Lowest level written: TRACE, DEBUG, INFO (default), WARN or ERROR. */
    private static final int LEVEL = LogEntry.level(System.getProperty("gflog.level", "INFO"));

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName(), LEVEL);
    }
}
