package javazoom.transfer.client.core;

import java.util.List;

/**
 * Listener for transferring events (when using {@link TransferController}).
 * Implement this interface to be informed of transferring actions when using JTransfer components.
 * Can be an upload or a download action, using a remote source.
 * JTransfer components propagate notably actions execution events to all registered tranfer listeners.
 */
public interface TransferListener
{
    /**
     * The transfer type passed to transferTriggered; only these two values are defined.
     */
    public final static int OTHER = 0;
    public final static int UPLOAD = 1;

	/**
	 * called when a transfer is triggered.
	 * @param sources source objects
	 * @param transfer_id transfer type (OTHER or UPLOAD)
	 */
	void transferTriggered(List sources, int transfer_id);

	/**
	 * called when uploading or downloading a data stream starts.
	 * @param sourceObject source object.
	 * @param size size of data to transfer (-1 if not known)
	 */
	void transferStarted(Object sourceObject, long size);


	 /**
     * called every time a packet of data is transferred.
     * @param size packet size
     */
    void dataRead(long size);


	 /**
     * called when uploading or downloading of data stream ends.
     * @param obj target object.
     * @param array data array.
     */
    void transferCompleted(Object obj, byte[] array);
	
	/**
	 * called when transfer is cancelled.
	 */
	void transferCancelled();

	/**
	 * Called when a transfer fails; Monitor uses this call to decide to restart once the
	 * controller reports completion.
	 */
	void transferFailed(ClientException error);

	/**
     * called when uploading or downloading ends.
     * @param list target object list.
     */
    void transferDone(List list);
    
}
