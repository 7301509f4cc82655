package fi.valleza.user;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Log handler that remembers the text of the latest record that its level lets through
 * (SupportImpl sets it to SEVERE).
 */
public class CustomLogHandler extends Handler {
	private String lastSevereMessage = null;

	public CustomLogHandler() {
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (isLoggable(record)) {
			lastSevereMessage = record.getMessage();
		}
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
