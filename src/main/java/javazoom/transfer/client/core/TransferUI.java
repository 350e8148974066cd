package javazoom.transfer.client.core;

import java.awt.Container;

import javazoom.transfer.client.util.Conf;

/**
 * This interface is meant to be used by classes implementing a User Interface
 * for a {@link TransferController}: implement it for actions on interactive
 * constituents (JFileChooser, JProgressBar, ...).
 * 
 * @see javazoom.transfer.client.core.TransferController
 */
public interface TransferUI {
	/**
	 * Initialize UI parameters constituents (progress bar, file chooser, ...).
	 * 
	 * @param c
	 *            the main container of UI component.
	 * @param conf
	 *            the configuration parameters.
	 * @param ctrl
	 *            TransferController controlling the UI.
	 * @return false if something goes wrong during init.
	 */
	boolean init(Container c, Conf conf, TransferController ctrl);

	/**
	 * Start UI.
	 */
	void start();

	/**
	 * Stop UI.
	 */
	void stop();
}
