/*
 * Builds the applet's page: a stack of info labels at the top, then licence status lines from the
 * verifier, then a transfer controller created from the "controller" setting or the HTTP upload
 * default and loaded with the settings from Conf, and finally the UI in the centre over that
 * controller. If the controller cannot be created, init stops before the UI exists, so ui stays
 * null and start and stop do nothing. Any failure while configuring the controller is logged and
 * shown as a label, but the UI is still built over the partly configured controller. start and
 * stop only forward to the UI.
 */
package javazoom.transfer.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferFactory;
import javazoom.transfer.client.core.TransferUI;
import javazoom.transfer.client.mdesign.MDesignUI;
import javazoom.transfer.client.util.Conf;
import javazoom.transfer.client.util.RegistrationVerifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The applet: reads its parameters, checks the licence, configures the transfer controller and
 * starts the UI over it.
 */
public class UploadApplet extends JApplet
{
	private static final Log log = LogFactory.getLog(UploadApplet.class);

	/**
	 * Fully qualified class name handed to TransferFactory when no "controller" setting is given.
	 */
	private static final String DEFAULTCONTROLLER = "javazoom.transfer.client.http.HTTPUploadTransfer";

	/**
	 * Stays null when init returns early, which is why start and stop check it.
	 */
	private TransferUI ui = null;

	/** The applet's controller (package access, for the tests). */
	TransferController controller = null;

	private JPanel info = null;

	public void init()
	{
		Conf conf = new Conf(this);
		// Zero rows and one column let the grid grow by one row for each showInfo call, so
		// messages stack top to bottom.
		info = new JPanel(new GridLayout(0, 1));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(info, BorderLayout.NORTH);
		// Licence status and error, as the verifier returns them.
		RegistrationVerifier verifier = new RegistrationVerifier();
		// The verifier gets the page and code base URLs before it loads the files named by the
		// regfile parameter, which is null when that parameter is absent.
		verifier.setBaseUrl(getDocumentBase());
		verifier.setContextUrl(getCodeBase());
		verifier.loadRegFiles(getParameter("regfile"));
		// A status is shown only when it is non-empty, and the error is shown only alongside a
		// status.
		if ((verifier.getStatus() != null) && (verifier.getStatus().length() > 0))
		{
			showInfo(verifier.getStatus());
			if (verifier.getError() != null)
			{
				showInfo(verifier.getError());
			}
		}
		// Conf looks in its run-time properties first and then in the applet parameter of the same
		// name.
		String fqn = conf.getProperty("controller");
		if (fqn == null)
		{
			fqn = DEFAULTCONTROLLER;
		}
		controller = TransferFactory.getInstance().getTransferController(fqn);
		// A null result means the factory produced no controller, so init returns here without
		// building any UI.
		if (controller == null)
		{
			showInfo("Error : Cannot load controller " + fqn);
			return;
		}
		try
		{
			controller.setRawConf(conf);
			String url = conf.getProperty("url");
			if (url != null)
			{
				// The target keeps the url exactly as given, ftps scheme included.
				List targets = new ArrayList();
				targets.add(url);
				controller.setTarget(targets);
				// Java has no handler for ftps://, the controller reads the scheme from the target.
				if (url.toLowerCase().startsWith("ftps://"))
				{
					url = "ftp://" + url.substring(7);
				}
				// A malformed url throws here, and the catch below then skips every remaining
				// setting and controller.init.
				controller.setServerUrl(new URL(url));
			}
			// getLong returns -1 for a missing or unparsable value, so each unset limit reaches
			// the controller as -1.
			controller.setMaxSize(conf.getLong(conf.getProperty("maxsize")));
			controller.setMinSize(conf.getLong(conf.getProperty("minsize")));
			controller.setMaxFiles(conf.getLong(conf.getProperty("maxfiles")));
			controller.setMaxDepth(conf.getLong(conf.getProperty("maxdepth")));
			controller.setChunkSize(conf.getLong(conf.getProperty("chunksize")));
			controller.setTimeOut(conf.getLong(conf.getProperty("timeout")));
			// Each string option is passed on only when present, so the controller keeps its own
			// default otherwise.
			if (conf.getProperty("whitelist") != null)
				controller.setWhiteList(conf.getProperty("whitelist"));
			if (conf.getProperty("blacklist") != null)
				controller.setBlackList(conf.getProperty("blacklist"));
			if (conf.getProperty("zipignorelist") != null)
				controller.setZipIgnoreList(conf.getProperty("zipignorelist"));
			if (conf.getProperty("zipfolder") != null)
				controller.setZipFolder(conf.getProperty("zipfolder"));
			if (conf.getProperty("policy") != null)
				controller.setPolicy(conf.getProperty("policy"));
			if (conf.getProperty("overwrite") != null)
				controller.setOverwrite(conf.getProperty("overwrite"));
			if (conf.getProperty("authentication") != null)
				controller.setAuthentication(conf.getProperty("authentication"));
			if (conf.getProperty("tmpdir") != null)
				controller.setTmpDir(conf.getProperty("tmpdir"));
			if (conf.getProperty("filterimpl") != null)
				controller.setFilterImpl(conf.getProperty("filterimpl"));
			if (conf.getProperty("encoding") != null)
				controller.setEncoding(conf.getProperty("encoding"));
			if (conf.getProperty("paramfile") != null)
				controller.setParamFile(conf.getProperty("paramfile"));
			if (conf.getProperty("hiddenfile") != null)
				controller.setHidden(conf.getProperty("hiddenfile"));
			// Transfer parameters: param1, param2, ... as name=value, up to the first missing one.
			HashMap parameters = new HashMap();
			String param = null;
			// The loop stops at the first missing index, so param4 is never read when param3 is
			// absent. Each value is split at its first '=': "note=a=b" gives note → "a=b", and a
			// value with no '=' maps to "".
			for (int i = 1; (param = conf.getProperty("param" + i)) != null; i++)
			{
				int eq = param.indexOf('=');
				if (eq < 0)
					parameters.put(param, "");
				else
					parameters.put(param.substring(0, eq), param.substring(eq + 1));
			}
			controller.setParameters(parameters);
			// init is called only after every setter above has run.
			controller.init();
		} catch (Exception e)
		{
			// The error is both logged and shown as a label, and execution falls through to build
			// the UI anyway.
			log.error("Cannot initialize controller", e);
			showInfo("Error : " + e.getMessage());
		}
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		ui = new MDesignUI();
		ui.init(panel, conf, controller);
	}

	public void start()
	{
		// ui is null when init returned early because no controller could be created.
		if (ui != null)
			ui.start();
	}

	public void stop()
	{
		if (ui != null)
			ui.stop();
	}

	/**
	 * Shows a line above the UI.
	 */
	private void showInfo(String s)
	{
		// Appends a label to the info grid; every call made in init happens before the UI panel is
		// added.
		info.add(new JLabel(s));
	}
}
