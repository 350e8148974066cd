/*
 * Declares the contract for a transfer controller. It exposes configuration getters and setters
 * (credentials, size and file-count limits, extension lists, zip and split settings, server URL,
 * raw Conf), registration for five kinds of listeners, and the lifecycle calls init, execute,
 * begin and cancel. Progress is an int status taken from the three status constants. Monitor polls
 * getStatus and, when a run has completed with a failure, calls begin again without calling init.
 */
package javazoom.transfer.client.core;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javazoom.transfer.client.util.Conf;

/**
 * TransferController interface to control transfer between local file system
 * and remote server (FTP, HTTP, ...).
 * 
 * @see javazoom.transfer.client.core.TransferListener
 */
public interface TransferController {
	String getUsername();

	String getPassword();

	void setPassword(String s);

	String getHidden();

	void setMaxSize(long size);

	long getMaxSize();

	void setChunkSize(long s);

	long getChunkSize();

	String getZipIgnoreList();

	void setZipFolder(String s);

	void setSource(List sources);

	void cancel();

	/**
	 * Monitor calls this to restart a completed controller after a failure, so implementations
	 * must allow a second begin on an already initialized instance.
	 */
	void begin();

	void addSplitListener(SplitListener slistener);

	void addCompressListener(CompressListener clistener);

	void addProtocolListener(ProtocolListener plistener);

	void addFilterListener(FilterListener flistener);

	void removeSplitListener(SplitListener slistener);

	void removeCompressListener(CompressListener clistener);

	void removeProtocolListener(ProtocolListener plistener);

	void removeFilterListener(FilterListener flistener);

	List getSource();

	void setTarget(List targets);

	List getTarget();

	Object getExt();

	String getZipFolder();

	void setExt(Object ext);
	
	void setParameters(HashMap parameters);
	
	HashMap getParameters(String resource);

	void setUsername(String username);

	void setHidden(String hidden);

	String getWhiteList();

	void setWhiteList(String whitelist);

	String getBlackList();

	void setBlackList(String blacklist);
	
	void setZipIgnoreList(String zipIgnoreList);

	long getMinSize();

	void setMinSize(long minSize);

	long getMaxFiles();

	void setMaxFiles(long max);

	String getPolicy();

	void setPolicy(String policy);

	String getTemplate();

	void setTemplate(String s);

	String getOverwrite();

	void setOverwrite(String overwrite);

	String getResume();

	void setResume(String resume);

	String getAuthentication();

	void setAuthentication(String authentication);

	String getZipOnFly();

	void setZipOnFly(String zipOnFly);

	long getMaxDepth();

	void setMaxDepth(long maxDepth);

	String getEncoding();

	void setEncoding(String encoding);

	String getParamFile();

	void setParamFile(String paramFile);

	String getTmpDir();

	void setTmpDir(String tmpDir);

	long getTimeOut();

	void setTimeOut(long timeOut);

	String getFilterImpl();

	void setFilterImpl(String filterImpl);

	TransferFilter getFilter();
	
	void setFilter(TransferFilter filter);

	void setServerUrl(URL serverUrl);

	URL getServerUrl();

	Conf getRawConf();

	void setRawConf(Conf rawConf);

	boolean isThreaded();

	void setThreaded(boolean threaded);

	/**
	 * Monitor compares this with COMPLETED_STATUS. It restarts only when the status is completed,
	 * the transfer failed and it was not cancelled.
	 */
	int getStatus();

	void setStatus(int status);

	/**
	 * Max number of authentication attemps. Default value = 3.
	 */
	int MAX_AUTH_ATTEMPTS = 3;
	/**
	 * Status values for getStatus and setStatus. Monitor checks only COMPLETED_STATUS, so a
	 * controller stuck in WAITING or RUNNING is never restarted.
	 */
	int WAITING_STATUS = 0;
	int RUNNING_STATUS = 1;
	int COMPLETED_STATUS = 2;


	/**
	 * Initialize controller.
	 * @throws ClientException
	 */
	void init() throws ClientException;

	/**
	 * Generic execute method.
	 * @return Object
	 * @throws ClientException
	 */
	Object execute() throws ClientException;

	/**
	 * Add a TransferListener.
	 * @param tlistener listener to add.
	 * @see TransferListener
	 */
	void addTransferListener(TransferListener tlistener);


	/**
	 * Remove a TransferListener.
	 * @param tlistener TransferListener to remove.
	 * @see TransferListener
	 */
	void removeTransferListener(TransferListener tlistener);


	/**
	 * TriggeredInputStream casts every element of the list it receives to TransferListener. A list
	 * that holds anything else would make its reads throw ClassCastException.
	 */
	List getTransferListeners();

	List getSplitListeners();

	List getCompressListeners();

	List getFilterListeners();

	List getProtocolListeners();

}
