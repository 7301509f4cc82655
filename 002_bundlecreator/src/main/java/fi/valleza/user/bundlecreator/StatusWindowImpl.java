/*
 * Receives progress callbacks from the manager it is registered with and passes only the upload
 * events on to the BundleCreator GUI. All other callbacks are ignored. CreatorThread creates it
 * after the manager's init succeeds and registers it with the manager. Each forwarded call is
 * skipped when no BundleCreator was supplied.
 */
package fi.valleza.user.bundlecreator;

import fi.valleza.user.Handle;
import fi.valleza.user.StatusWindow;
import fi.valleza.user.VallezaManager;

import java.util.Hashtable;

/**
 * StatusWindow implementation for BundleCreator.
 *
 */
public class StatusWindowImpl implements StatusWindow
{
	/** BundleCreator instance. */
	private BundleCreator bc = null;
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param bc BundleCreator instance.
	 */
	public StatusWindowImpl(final BundleCreator bc)
	{
		// May be null; the upload callbacks then do nothing instead of dereferencing it.
		this.bc = bc;
	}


	/**
	 * {@inheritDoc}
	 */
	public void begin()
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void beginDownload(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void beginPost(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void beginUnzip(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void beginUpload(final Handle handle)
	{
		// Tells the GUI that an upload has started, and is skipped when no GUI was given.
		if (bc != null)
		{
			bc.beginUpload();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void end()
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void endDownload(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void endPost(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void endUnzip(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void endUpload(final Handle handle)
	{
		// Marks the end of the upload in the GUI, pairing with the beginUpload call.
		if (bc != null)
		{
			bc.endUpload();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void error(final Handle handle, final long jobid, final String time,
	                  final String msg, final int clientid)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void pollStatus(final int code, final String msg)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void projectAdded(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void projectRemoved(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void setConf(final Hashtable<String, String> swconf)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void setGM(final VallezaManager gm)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void update(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void updateDownload(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void updatePost(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUnzip(final Handle handle)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUpload(final Handle handle)
	{
		// Passes the handle's uploaded amount and total upload length so the GUI can show
		// progress, for example 512 uploaded of 2048 total.
		if (bc != null)
		{
			bc.updateUpload(handle.getUploaded(), handle.getUploadLength());
		}
	}
}
