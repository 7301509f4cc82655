package fi.valleza.user.bundlecreator;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;

/**
 * A class for sending logging to a text window.
 * The text on the window will not be cleared.
 *
 */
public class WindowHandler extends Handler
{
	/** Where the logging is printed. */
	JTextArea comp = null;

	/**
	 * Creates a new WindowHandler printing to a specific JTextArea.
	 *
	 * @param comp Where the log is to be printed.
	 */
	WindowHandler(final JTextArea comp)
	{
		this.comp = comp;
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void flush()
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void publish(final LogRecord rec)
	{
		// A Formatter must be set on this handler before publishing. Every record is shown
		// whatever the level, since isLoggable is not checked here.
		Formatter formatter = getFormatter();
		String msg = formatter.format(rec);
		comp.append(msg);
		// Moving the caret to the end keeps the newest record in view.
		comp.setCaretPosition(comp.getDocument().getLength());
	}

}
