package javazoom.transfer.client.core;

/**
 * Listener for compression events (when using {@link TransferController}).
 * Implement this interface to be informed of compression when using JTransfer components.
 * JTransfer components propagate notably actions execution events to all registered compression listeners.
 */
public interface CompressListener
{

	/**
	 * called when compression starts.
	 * @param source source object.
	 * @param size size of data to compress (-1 if not known)
	 */
	void compressStarted(Object source, long size);

	/**
	 * called every time a packet of data is compressed.
	 * @param size packet size
     */
    void dataCompressed(long size);

	/**
	 * called when compression ends.
	 * @param source target object.
	 * @param size size of data compressed.
     */
    void compressCompleted(Object source, long size);
    
	/**
	 * called when compression is cancelled.
	 */
	void compressCancelled();
	
	/**
	 * called when compression fails
	 */
	void compressFailed(ClientException error);

}
