// Stand-in for the outside gflog logging library (not part of efix): only the members efix calls.
package lansaren.gflog;

import java.time.Instant;
import java.util.Arrays;

import lansaren.anvil.util.codec.AlphanumericCodec;

/**
 * Fills the %s placeholders of a template in order; the line goes to System.out when the last one
 * is filled, or at once for a template without any.
 */
public final class LogEntry implements AppendableEntry {

    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    private final StringBuilder line = new StringBuilder(256);
    private String template;
    private int position;
    private boolean enabled;

    static int level(String name) {
        return Arrays.asList(LEVELS).indexOf(name.toUpperCase());
    }

    LogEntry start(boolean enabled, int level, String name, String template) {
        this.enabled = enabled;
        if (enabled) {
            this.template = template;
            position = 0;
            line.setLength(0);
            line.append(Instant.now()).append(' ').append(LEVELS[level]).append(' ').append(name).append(": ");
            next();
        }
        return this;
    }

    public LogEntry with(CharSequence value) {
        if (enabled) {
            line.append(value);
            next();
        }
        return this;
    }

    public LogEntry with(long value) {
        if (enabled) {
            line.append(value);
            next();
        }
        return this;
    }

    public LogEntry with(Throwable value) {
        return with((CharSequence) String.valueOf(value));
    }

    public LogEntry with(Loggable value) {
        if (enabled) {
            if (value == null) {
                line.append("null");
            } else {
                value.appendTo(this);
            }
            next();
        }
        return this;
    }

    public LogEntry with(Object value) {
        return with((CharSequence) String.valueOf(value));
    }

    public LogEntry withAlphanumeric(long value) {
        return enabled ? with((CharSequence) AlphanumericCodec.decode(value)) : this;
    }

    @Override
    public AppendableEntry append(CharSequence value) {
        line.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(char value) {
        line.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(int value) {
        line.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(long value) {
        line.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(boolean value) {
        line.append(value);
        return this;
    }

    private void next() {
        int placeholder = template.indexOf("%s", position);
        if (placeholder < 0) {
            line.append(template, position, template.length());
            enabled = false;
            System.out.println(line);
        } else {
            line.append(template, position, placeholder);
            position = placeholder + 2;
        }
    }
}
