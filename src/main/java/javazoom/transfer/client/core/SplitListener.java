package javazoom.transfer.client.core;

/**
 * Listener for splitting events (when using {@link TransferController}).
 * Implement this interface to be informed of splitting events
 * when using JTransfer components.
 * JTransfer components propagate notably actions execution events
 * to all registered splitting listeners.
 */
public interface SplitListener
{
	/**
	 * called when a file splitting starts.
	 * @param name object's name (file path)
	 * @param size size of data to split
	 * @param chunksize expected chunk size
	 * @param numchunks expected number of chunks
	 * @param param parameter file path
	 */
	void splitTriggered(Object name, long size, long chunksize, long numchunks, String param);
	
	/**
	 * called when the split of a chunk starts.
	 * @param index chunk index.
	 * @param size size of the chunk.
	 */
	void splitStarted(int index, long size);

	/**
	 * called every time a packet of a chunk is written.
	 * @param size packet size
     */
    void dataSplit(long size);

	/**
	 * called when split of chunk ends.
	 * @param splitIndex index of split chunk
     */
    void splitCompleted(int splitIndex);
    
	/**
	 * called when splitting failed
	 */
	void splitFailed(int splitIndex, ClientException error);

}
