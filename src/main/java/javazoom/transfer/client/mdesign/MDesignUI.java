/*
 * init keeps the controller and builds three panels from Conf, then gives each panel the
 * controller and registers it as a listener. The menu bar hears transfer events only, the info
 * panel hears transfer, split, compress, filter and protocol events, and the progress panel hears
 * all of those except protocol events. The panels are then laid out in a BorderLayout, and init
 * always returns true. start does nothing, and stop cancels only a running transfer.
 */
package javazoom.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Container;

import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferUI;
import javazoom.transfer.client.util.Conf;

/**
 * The UI: menu bar on top, output area in the middle, progress panel below, each listening to the
 * controller.
 */
public class MDesignUI implements TransferUI
{
	private TransferController controller = null;

	private MenuBar menuBar = null;

	private InfoPanel infoPanel = null;

	private ProgressPanel progressPanel = null;

	public boolean init(Container c, Conf conf, TransferController ctrl)
	{
		controller = ctrl;
		menuBar = new MenuBar(conf);
		infoPanel = new InfoPanel(conf);
		progressPanel = new ProgressPanel(conf);
		menuBar.setController(ctrl);
		infoPanel.setController(ctrl);
		progressPanel.setController(ctrl);
		ctrl.addTransferListener(menuBar);
		ctrl.addTransferListener(infoPanel);
		ctrl.addSplitListener(infoPanel);
		ctrl.addCompressListener(infoPanel);
		ctrl.addFilterListener(infoPanel);
		ctrl.addProtocolListener(infoPanel);
		ctrl.addTransferListener(progressPanel);
		ctrl.addSplitListener(progressPanel);
		ctrl.addCompressListener(progressPanel);
		ctrl.addFilterListener(progressPanel);
		c.setLayout(new BorderLayout());
		c.add(menuBar, BorderLayout.NORTH);
		c.add(infoPanel, BorderLayout.CENTER);
		c.add(progressPanel, BorderLayout.SOUTH);
		return true;
	}

	public void start()
	{
	}

	/**
	 * Cancels a running transfer.
	 */
	public void stop()
	{
		// Calling stop while the transfer is waiting or completed has no effect, and the
		// controller is null if init was never called.
		if ((controller != null) && (controller.getStatus() == TransferController.RUNNING_STATUS))
		{
			controller.cancel();
		}
	}
}
