package javazoom.transfer.client.core;

/**
 * Listener for filtering events (when using {@link TransferController}).
 * Implement this interface to be informed of filtering when using JTransfer components.
 * JTransfer components propagate notably actions execution events
 * to all registered filtering listeners.
 */
public interface FilterListener
{
	/**
	 * called when a filtering starts.
	 * @param object source object to filter.
	 * @param name filter name used.
	 * @param filtered filtered source object
	 */
	void filterStarted(Object object, String name, Object filtered);
	
	/**
	 * called every time a packet of data is filtered.
	 * @param size packet size
     */
    void dataFiltered(long size);

	/**
	 * called when filtering ends.
	 * @param name filter name used.
	 */
	void filterCompleted(Object object, String name);
    
	/**
	 * called when filtering failed
	 */
	void filterFailed(ClientException error);

}
