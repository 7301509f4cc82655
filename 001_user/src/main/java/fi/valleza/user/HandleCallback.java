package fi.valleza.user;

/**
 * Callback registered on a handle; called on status change, streamed result and
 * intermediate result (see Handle.HandleCallbackType).
 */
public interface HandleCallback {
	void event(Handle handle);
}
