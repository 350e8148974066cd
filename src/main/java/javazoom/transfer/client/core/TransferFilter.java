package javazoom.transfer.client.core;

/**
 * TransferFilter Interface used by {@link TransferController}.
 * Implement this interface in order to define a specific filter.
 * Several implementations of TransferFilter can be defined.
 * Can be used to process objects before uploading / after downloading.
 * Can be extended to add new implementation of TransferFilter in order to filter quickly data upload/download.
 * Can be used to filter source object before uploading it. 
 * Can be used to filter target object after downloading it. 
 * @see TransferController#setFilterImpl(String)
 * @see TransferController#getFilterImpl()
 */
public interface TransferFilter
{
	/**
     * @param ctrl TransferController instance, used to initialize TransferFilter
     * @throws ClientException
     */
	void init(TransferController ctrl) throws ClientException;
	
	/**
     * Filter an input object.
	 * @param object the object to filter.
	 * @return filtered object.
	 * @throws ClientException
	 */
	Object execute(Object object) throws ClientException;
	
	/**
	 * Clean filter.
	 */
	void clean();
}
