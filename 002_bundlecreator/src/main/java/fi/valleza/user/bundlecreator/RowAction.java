package fi.valleza.user.bundlecreator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * Action which can be added as ActionListener to a JButton.
 *
 */
public class RowAction extends AbstractAction
{
	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** Where to deliver the ActionEvents. */
	private ActionListener al;

	/** Command from button. */
	private String cmd;

	/**
	 * Creates a new action delivering the given command.
	 *
	 * @param al Where to deliver the ActionEvents.
	 * @param cmd Command from button.
	 */
	public RowAction(final ActionListener al, final String cmd)
	{
		this.al = al;
		this.cmd = cmd;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(final ActionEvent event)
	{
		// Source and id are kept, but the command is replaced by cmd, so one listener can tell the
		// buttons apart by command.
		ActionEvent ae = new ActionEvent(event.getSource(), event.getID(), cmd);
		al.actionPerformed(ae);
	}
}
