package javazoom.transfer.client.core;

/**
 * Listener for protocol events (when using {@link TransferController}).
 * Implement this interface to be informed of protocol events when using JTransfer components.
 * JTransfer components propagate notably actions execution events to all registered protocol listeners.
 */
public interface ProtocolListener
{
	/**
	 * called when a request is sent to server
	 */
	void requestSent(Object object);
	
	/**
	 * called when a response is received from server
	 */
	void responseReceived(Object object);
	
}
