/*
 * Turns each log record into one line made of the optional timestamp, level name, source class and
 * method, and thread id, each followed by a space. These are followed by a colon separator, the
 * formatted message, the exception in parentheses and the platform line separator. The no-argument
 * form turns on all parts except the thread id.
 */
package fi.valleza.user;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One-line log formatter. The four switches turn on the timestamp, the level,
 * the source (class and method) and the thread id; each record ends with a line separator.
 */
public class LogFormatter extends Formatter {
	private final boolean timestamp;
	private final boolean level;
	private final boolean source;
	private final boolean thread;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public LogFormatter() {
		this(true, true, true, false);
	}

	public LogFormatter(boolean timestamp, boolean level, boolean source, boolean thread) {
		this.timestamp = timestamp;
		this.level = level;
		this.source = source;
		this.thread = thread;
	}

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		if (timestamp) {
			// SimpleDateFormat holds mutable state, so calls from several logging threads must
			// take turns.
			synchronized (dateFormat) {
				sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ');
			}
		}
		if (level) {
			sb.append(record.getLevel().getName()).append(' ');
		}
		if (source && record.getSourceClassName() != null) {
			sb.append(record.getSourceClassName());
			if (record.getSourceMethodName() != null) {
				sb.append('.').append(record.getSourceMethodName());
			}
			sb.append(' ');
		}
		if (thread) {
			sb.append("[thread ").append(record.getThreadID()).append("] ");
		}
		// With only the level on, a record reads "INFO : text"; with every switch off, only the
		// message remains.
		if (sb.length() > 0) {
			sb.append(": ");
		}
		sb.append(formatMessage(record));
		if (record.getThrown() != null) {
			sb.append(" (").append(record.getThrown()).append(')');
		}
		sb.append(System.lineSeparator());
		return sb.toString();
	}
}
