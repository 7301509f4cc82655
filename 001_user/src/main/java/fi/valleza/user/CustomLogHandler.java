package fi.valleza.user;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log handler that remembers the text of the latest record at SEVERE or above.
 */
public class CustomLogHandler extends Handler {
	private String lastSevereMessage = null;

	public CustomLogHandler() {
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record) || record.getLevel().intValue() < Level.SEVERE.intValue()) {
			return;
		}
		String msg = getFormatter() != null ? getFormatter().formatMessage(record) : record.getMessage();
		lastSevereMessage = msg;
	}

	/**
	 * @return the latest severe message, null until there is one
	 */
	public synchronized String getLastSevereMessage() {
		return lastSevereMessage;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
