/*
 * A Swing panel that shows upload progress from configuration-driven parts: a per-file bar, an
 * optional overall area (a second bar or an elapsed-time label) and optional cancel and select
 * buttons. Transfer, split, compress and filter callbacks all update the same per-file counters
 * and the same bar. Overall progress depends on the per-file weights and expected byte counts that
 * transferTriggered builds before any transferStarted call. As files start and finish, the oindex,
 * osum and fsizeindex cursors advance through those arrays. The cancel button calls the controller
 * given to setController, and the select button opens the file browser.
 */
package javazoom.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.CompressListener;
import javazoom.transfer.client.core.FilterListener;
import javazoom.transfer.client.core.SplitListener;
import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProgressPanel extends JPanel implements TransferListener, SplitListener, CompressListener, FilterListener,
		ActionListener
{
	private static final Log log = LogFactory.getLog(ProgressPanel.class);
	public static String CR = "\n";
	private JProgressBar fileProgressBar = null;
	private JProgressBar overallProgressBar = null;
	/**
	 * Set from the "resetprogressbar" property; when true, cancel and failure put both bars back
	 * to zero.
	 */
	private boolean resetProgressBar = false;
	private JLabel overallInfo = null;
	/**
	 * The value "fileratio" gives every file an equal share of the overall bar; any other value,
	 * or none, weights files by size.
	 */
	private String overallOption = null;
	private JButton cancelButton = null;
	private JButton selectButton = null;
	private TransferController controller = null;

	/**
	 * Name of the file being sent, taken from a File cookie; it is cleared by transferCompleted,
	 * so labels that need it are skipped between files.
	 */
	private String fcurrentname = null;
	/**
	 * Bytes counted for the current transfer or split piece, against flength, which
	 * transferStarted or splitStarted sets.
	 */
	private long fcurrent = 0;
	private long flength = 0;
	/**
	 * Compression uses its own counters so that it does not disturb the transfer counters above.
	 */
	private long fcurrentzip = 0;
	private long flengthzip = 0;
	/**
	 * Index into weights of the file the overall bar is filling; it is -1 until the first file's
	 * last or only piece starts.
	 */
	private int oindex = 0;
	/**
	 * Percent of the overall bar earned by files that are already past, before the current file's
	 * share is added.
	 */
	private float osum = 0;
	/**
	 * Time in milliseconds of the latest transferStarted, used by the elapsed-time label.
	 */
	private long tstart = 0;
	/**
	 * Each file's share of the overall 100 percent.
	 */
	private float[] weights = null;
	/**
	 * Bytes still expected per file, reduced at each transferStarted; fsizeindex points at the
	 * file being counted.
	 */
	private long[] fsizes = null;
	private int fsizeindex = 0;

	private Conf conf = null;
	private FileBrowser fbrowser = null;
	/**
	 * Foreground after configuration, restored whenever the "completing" color may have replaced
	 * it.
	 */
	private Color fileProgressBarColor = null;

	/**
	 * Both stay -1 until transferTriggered; amount is the file count, and remaining drops by one
	 * for each file that starts.
	 */
	private long remaining = -1;
	private long amount = -1;

	public ProgressPanel(Conf conf)
	{
		super(new BorderLayout());
		this.conf = conf;
		fbrowser = new FileBrowser(this.conf);
		fbrowser.setParent(this);
		fileProgressBar = new JProgressBar(0, 100);
		fileProgressBar.setValue(0);
		fileProgressBar.setStringPainted(true);
		overallOption = this.conf.getResource("progress.info.option");
		// "progress.info" chooses the overall area: "overallprogressbar", "timeelapsed", or
		// nothing for any other value.
		if (this.conf.getResource("progress.info") != null)
		{
			if (this.conf.getResource("progress.info").equalsIgnoreCase("overallprogressbar"))
			{
				overallProgressBar = new JProgressBar(0, 100);
				overallProgressBar.setValue(0);
				overallProgressBar.setStringPainted(true);
			}
			else if (this.conf.getResource("progress.info").equalsIgnoreCase("timeelapsed"))
			{
				String info = this.conf.getResource("progress.info.label");
				if (info != null)
				{
					// The label starts at zero hours, minutes and seconds; without a label
					// resource no overallInfo is made, so the time mode shows nothing.
					MessageFormat mf = new MessageFormat(info);
					info = mf.format(new Object[]
					{
							"0", "0", "0"
					});
					overallInfo = new JLabel(info);
				}
			}
		}
		if (this.conf.getProperty("resetprogressbar") != null)
		{
			if (this.conf.getProperty("resetprogressbar").equalsIgnoreCase("true"))
			{
				resetProgressBar = true;
			}
		}
		// The property value is tried first, and the resource value is used when that yields no
		// color; the same applies to the cancel button below.
		Color fg = this.conf.getColor(this.conf.getProperty("progress.bar.color.foreground"));
		if (fg == null)
		{
			fg = this.conf.getColor(this.conf.getResource("progress.bar.color.foreground"));
		}
		Color bg = this.conf.getColor(this.conf.getProperty("progress.bar.color.background"));
		if (bg == null)
		{
			bg = this.conf.getColor(this.conf.getResource("progress.bar.color.background"));
		}
		if (fg != null)
		{
			fileProgressBar.setForeground(fg);
			if (overallProgressBar != null) overallProgressBar.setForeground(fg);
		}
		if (bg != null)
		{
			fileProgressBar.setBackground(bg);
			if (overallProgressBar != null) overallProgressBar.setBackground(bg);
		}
		// Captured after colors are applied, so a restore brings back the configured color rather
		// than the default one.
		fileProgressBarColor = fileProgressBar.getForeground();
		add(fileProgressBar, BorderLayout.NORTH);
		if (overallProgressBar != null) add(overallProgressBar, BorderLayout.CENTER);
		else if (overallInfo != null) add(overallInfo, BorderLayout.CENTER);
		// The cancel button starts disabled and is enabled only while a file transfer is running.
		if (this.conf.getResource("progress.button.cancel") != null)
		{
			cancelButton = new JButton(this.conf.getResource("progress.button.cancel"));
			cancelButton.setEnabled(false);
			cancelButton.setMargin(new Insets(5, 5, 5, 5));
			cancelButton.addActionListener(this);
			Color cfg = this.conf.getColor(this.conf.getProperty("progress.button.cancel.color.foreground"));
			if (cfg == null)
			{
				cfg = this.conf.getColor(this.conf.getResource("progress.button.cancel.color.foreground"));
			}
			Color cbg = this.conf.getColor(this.conf.getProperty("progress.button.cancel.color.background"));
			if (cbg == null)
			{
				cbg = this.conf.getColor(this.conf.getResource("progress.button.cancel.color.background"));
			}
			if (cfg != null)
			{
				cancelButton.setForeground(cfg);
			}
			if (cbg != null)
			{
				cancelButton.setBackground(cbg);
			}
		}
		if (this.conf.getResource("progress.button.select") != null)
		{
			selectButton = new JButton(this.conf.getResource("progress.button.select"));
			selectButton.setEnabled(true);
			selectButton.setMargin(new Insets(5, 5, 5, 5));
			selectButton.addActionListener(this);
			// Unlike the cancel button, the select button's colors come only from resources.
			Color cfg = this.conf.getColor(this.conf.getResource("progress.button.select.color.foreground"));
			Color cbg = this.conf.getColor(this.conf.getResource("progress.button.select.color.background"));
			if (cfg != null)
			{
				selectButton.setForeground(cfg);
			}
			if (cbg != null)
			{
				selectButton.setBackground(cbg);
			}
		}
		// With both buttons, they sit side by side in a 1x2 grid with select on the left.
		if ((cancelButton != null) && (selectButton != null))
		{
			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(1, 2));
			panel.add(selectButton);
			panel.add(cancelButton);
			add(panel, BorderLayout.SOUTH);
		}
		else if (cancelButton != null)
		{
			add(cancelButton, BorderLayout.SOUTH);
		}
		else if (selectButton != null)
		{
			add(selectButton, BorderLayout.SOUTH);
		}
	}

	public JProgressBar getFileProgressBar()
	{
		return fileProgressBar;
	}

	public JProgressBar getOverallProgressBar()
	{
		return overallProgressBar;
	}

	// ** TransferListener implementation **************************************//
	public void transferTriggered(List files, int type)
	{
		// A null list leaves all earlier state in place.
		if (files != null)
		{
			amount = files.size();
			remaining = amount;
			if (overallProgressBar != null)
			{
				int count = files.size();
				fcurrentname = null;
				oindex = 0;
				osum = 0;
				weights = new float[count];
				// Overall info computation
				if ((overallOption != null) && (overallOption.equalsIgnoreCase("fileratio")))
				{
					float s = 0;
					for (int i = 0; i < weights.length; i++)
					{
						if (i == weights.length - 1) weights[i] = 100 - s;
						else
						{
							weights[i] = (float) 100 / weights.length;
							s = s + weights[i];
						}
					}
				}
				else
				// Default = filesizeratio
				{
					// The first pass stores raw lengths, counting only File entries, so non-File
					// entries leave zero weights at the end of the array.
					float s = 0;
					Object ofiles;
					Iterator iterator;
					for (iterator = files.iterator(); iterator.hasNext();)
					{
						ofiles = iterator.next();
						if (ofiles instanceof File)
						{
							weights[oindex] = ((File) ofiles).length();
							s = s + weights[oindex];
							oindex++;
						}
					}
					// The raw lengths are scaled to percent, and the last slot takes the
					// remainder; sizes 100 and 300 give s=400, then 25 and 75. When all sizes are
					// zero, every weight stays zero.
					if (s > 0)
					{
						float so = 0;
						for (int i = 0; i < weights.length; i++)
						{
							if (i == weights.length - 1) weights[i] = 100 - so;
							else
							{
								weights[i] = weights[i] * 100 / s;
								so = so + weights[i];
							}
						}
					}
				}
				// Starting at -1 means the first advance in transferStarted adds nothing to osum
				// and lands on index 0.
				oindex = -1;
				// The same file lengths are kept as byte budgets, so several pieces of one file
				// can be recognised as belonging to it.
				fsizes = new long[count];
				fsizeindex = 0;
				Object ofiles;
				Iterator iterator;
				for (iterator = files.iterator(); iterator.hasNext();)
				{
					ofiles = iterator.next();
					if (ofiles instanceof File)
					{
						fsizes[fsizeindex++] = ((File) ofiles).length();
					}
				}
				fsizeindex = 0;
			}
		}
	}

	public void transferDone(List files)
	{
		// Put back the configured foreground in case the "completing" color was set.
		if (fileProgressBarColor != null)
		{
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		// Info
		String info = conf.getResource("progress.bar.upload.done.label");
		if (info != null)
		{
			// files must be non-null here; {0} is the number of files handled.
			Object[] args = new Object[]
			{ new Integer(files.size()) };
			MessageFormat mf = new MessageFormat(info);
			info = mf.format(args, new StringBuffer(), null).toString();
			fileProgressBar.setString(info);
		}
		if (selectButton != null)
		{
			selectButton.setEnabled(true);
		}
	}

	public void transferStarted(Object cookie, long length)
	{
		fcurrent = 0;
		flength = length;
		// Only File cookies set the name and use up one of the remaining files; remaining never
		// goes below zero.
		if ((cookie != null) && (cookie instanceof File))
		{
			fcurrentname = ((File) cookie).getName();
			if ((amount > 0) && (remaining > 0))
			{
				remaining--;
			}
		}
		if (fileProgressBarColor != null)
		{
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		fileProgressBar.setValue(0);
		// Clearing the string brings back the bar's default percent text when no upload label is
		// configured.
		fileProgressBar.setString(null);
		// Info
		String info = conf.getResource("progress.bar.upload.label");
		if (info != null)
		{
			Object[] args = new Object[]
			{ new Integer(fileProgressBar.getValue()), fcurrentname, new Long(remaining), new Long(amount) };
			MessageFormat mf = new MessageFormat(info);
			info = mf.format(args, new StringBuffer(), null).toString();
			fileProgressBar.setString(info);
		}
		// Overall info
		if (overallProgressBar != null)
		{
			// Progress that will done by data() trigger.
			if (fsizes[fsizeindex] - length > 0) fsizes[fsizeindex] = fsizes[fsizeindex] - length;
			else
			{
				// Second event to increase progress bar.
				fsizeindex++;
				if (oindex >= 0)
				{
					osum = osum + weights[oindex];
				}
				overallProgressBar.setValue((int) osum);
				oindex++;
			}
			String oinfo = conf.getResource("progress.info.label");
			if (oinfo != null)
			{
				Object[] args = new Object[]
				{ new Integer(overallProgressBar.getValue()), new Integer(oindex + 1), new Integer(weights.length),
						fcurrentname };
				MessageFormat mf = new MessageFormat(oinfo);
				oinfo = mf.format(args, new StringBuffer(), null).toString();
				overallProgressBar.setString(oinfo);
			}
		}
		else if (overallInfo != null)
		{
			// The timer restarts at each start, so the label measures only the current transfer.
			tstart = System.currentTimeMillis();
		}
		// While a transfer runs, cancel is enabled and select is disabled; completion, cancel or
		// failure reverses this.
		if (cancelButton != null)
		{
			cancelButton.setEnabled(true);
		}
		if (selectButton != null)
		{
			selectButton.setEnabled(false);
		}
	}

	public void dataRead(long read)
	{
		// A negative count adds nothing but still refreshes the bar; for example, 250 of 1000
		// bytes gives 25.
		if (read >= 0)
		{
			fcurrent += read;
		}
		int percent = (int) Math.round((fcurrent * 100.0) / flength);
		fileProgressBar.setValue(percent);
		// Info
		String info = conf.getResource("progress.bar.upload.label");
		// The label is only shown once a File cookie has given a name.
		if ((info != null) && (fcurrentname != null))
		{
			Object[] args = new Object[]
			{ new Integer(percent), fcurrentname, new Long(remaining), new Long(amount) };
			MessageFormat mf = new MessageFormat(info);
			info = mf.format(args, new StringBuffer(), null).toString();
			fileProgressBar.setString(info);
		}
		// Completing
		String temp = conf.getResource("progress.bar.upload.completing.label");
		// At 100 percent the "completing" text, and its color if one is set, replace the normal
		// label.
		if ((temp != null) && (percent == 100))
		{
			fileProgressBar.setString(temp);
			temp = conf.getResource("progress.bar.upload.completing.color");
			if (temp != null)
			{
				fileProgressBar.setForeground(conf.getColor(temp));
			}
		}
		// Overall info
		if ((overallProgressBar != null) && (conf.getProperty("chunksize") == null))
		{
			// Increase progress bar.
			float share = percent * weights[oindex] / 100;
			overallProgressBar.setValue((int) (osum + share));
			String oinfo = conf.getResource("progress.info.label");
			if (oinfo != null)
			{
				Object[] args = new Object[]
				{ new Integer(overallProgressBar.getValue()), new Integer(oindex + 1), new Integer(weights.length),
						fcurrentname };
				MessageFormat mf = new MessageFormat(oinfo);
				oinfo = mf.format(args, new StringBuffer(), null).toString();
				overallProgressBar.setString(oinfo);
			}
		}
		else if (overallInfo != null)
		{
			long tstop = System.currentTimeMillis();
			long telapsed = (tstop - tstart) / 1000;
			String oinfo = conf.getResource("progress.info.label");
			if (oinfo != null)
			{
				MessageFormat mf = new MessageFormat(oinfo);
				// The elapsed seconds are split for the label; 3725 seconds gives 1 h, 2 min, 5 s.
				long hhelapsed = telapsed / 3600;
				long mmelapsed = (telapsed - (hhelapsed * 3600)) / 60;
				long sselapsed = telapsed - (hhelapsed * 3600) - (mmelapsed * 60);
				oinfo = mf.format(new Object[]
				{ new Long(hhelapsed), new Long(mmelapsed), new Long(sselapsed) }, new StringBuffer(), null).toString();
				overallInfo.setText(oinfo);
			}
		}
	}

	public void transferCompleted(Object cookie, byte[] response)
	{
		if (fileProgressBarColor != null)
		{
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		// Overall info
		if ((overallProgressBar != null) && (oindex >= 0))
		{
			// The current file's full share is shown here, but osum itself only grows at the next
			// advance in transferStarted.
			overallProgressBar.setValue((int) (osum + weights[oindex]));
			String oinfo = conf.getResource("progress.info.label");
			if (oinfo != null)
			{
				Object[] args = new Object[]
				{ new Integer(overallProgressBar.getValue()), new Integer(oindex + 1), new Integer(weights.length),
						fcurrentname };
				MessageFormat mf = new MessageFormat(oinfo);
				oinfo = mf.format(args, new StringBuffer(), null).toString();
				overallProgressBar.setString(oinfo);
			}
		}
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
		// Clearing the name stops dataRead from writing the upload label until the next File
		// cookie arrives.
		fcurrentname = null;
	}

	public void transferCancelled()
	{
		if (fileProgressBarColor != null)
		{
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		// Cancel re-enables select, so a new selection can be made.
		String info = conf.getResource("progress.bar.upload.cancelled.label");
		if (info != null)
		{
			fileProgressBar.setString(info);
		}
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
		if (selectButton != null)
		{
			selectButton.setEnabled(true);
		}
		if (resetProgressBar)
		{
			if (fileProgressBar != null)
			{
				fileProgressBar.setValue(0);
			}
			if (overallProgressBar != null)
			{
				overallProgressBar.setValue(0);
			}
		}
	}

	public void transferFailed(ClientException origin)
	{
		if (fileProgressBarColor != null)
		{
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		String info = conf.getResource("progress.bar.upload.failed.label");
		if (info != null)
		{
			// origin must be non-null here; {0} is its message.
			Object[] args = new Object[]
			{ origin.getMessage() };
			MessageFormat mf = new MessageFormat(info);
			info = mf.format(args, new StringBuffer(), null).toString();
			fileProgressBar.setString(info);
		}
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
		if (selectButton != null)
		{
			selectButton.setEnabled(true);
		}
		if (resetProgressBar)
		{
			if (fileProgressBar != null)
			{
				fileProgressBar.setValue(0);
			}
			if (overallProgressBar != null)
			{
				overallProgressBar.setValue(0);
			}
		}
	}

	// ** SplitListener implementation **************************************//
	public void splitTriggered(Object cookie, long size, long chunksize, long numchunks, String filename)
	{
	}

	/**
	 * A split piece reuses the transfer counters, so the file bar shows split progress, and cancel
	 * stays off meanwhile.
	 */
	public void splitStarted(int chunknumber, long length)
	{
		fcurrent = 0;
		flength = length;
		fileProgressBar.setValue(0);
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
	}

	public void dataSplit(long read)
	{
		if (read >= 0)
		{
			fcurrent += read;
		}
		int percent = (int) Math.round((fcurrent * 100.0) / flength);
		fileProgressBar.setValue(percent);
	}

	public void splitCompleted(int chunknumber)
	{
		// Cancel stays off after a split; the next transferStarted enables it again.
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
	}

	public void splitFailed(int chunknumber, ClientException origin)
	{
	}

	// ** CompressListener implementation **************************************//
	public void compressStarted(Object cookie, long length)
	{
		// The compression counters are reset on their own, but the shared file bar goes back to
		// zero.
		fcurrentzip = 0;
		flengthzip = length;
		fileProgressBar.setValue(0);
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
	}

	public void dataCompressed(long read)
	{
		if (read >= 0)
		{
			fcurrentzip += read;
		}
		int percent = (int) Math.round((fcurrentzip * 100.0) / flengthzip);
		fileProgressBar.setValue(percent);
	}

	public void compressCompleted(Object cookie, long length)
	{
		if (cancelButton != null)
		{
			cancelButton.setEnabled(false);
		}
		// The current file's budget becomes its compressed length, so piece starts are matched
		// against the bytes actually sent; for example, a 1000-byte file compressed to 300
		// advances on a single 300-byte start.
		if ((fsizes != null) && (fsizeindex >= 0))
		{
			fsizes[fsizeindex] = length;
		}
	}

	public void compressFailed(ClientException origin)
	{
	}

	public void compressCancelled()
	{
	}

	// ** FilterListener implementation **************************************//
	public void filterStarted(Object cookie, String id, Object filterstream)
	{
	}

	public void dataFiltered(long read)
	{
	}

	// Updates the expected size of the current file once filtering is done.
	public void filterCompleted(Object cookie, String id)
	{
		// The filtered file's length on disk is taken from the cookie, and only File cookies
		// count.
		if ((fsizes != null) && (fsizeindex >= 0) && (cookie != null) && (cookie instanceof File))
		{
			fsizes[fsizeindex] = ((File) cookie).length();
		}
	}

	public void filterFailed(ClientException origin)
	{
	}

	// **ActionListener implementation**************************************//
	public void actionPerformed(ActionEvent event)
	{
		// Buttons are told apart by their action command, which by default is the button text. If
		// both resources have the same text, the cancel branch wins, and cancel does nothing until
		// setController has been called.
		if (event.getActionCommand().equals(conf.getResource("progress.button.cancel")))
		{
			if (controller != null)
			{
				controller.cancel();
			}
		}
		else if (event.getActionCommand().equals(conf.getResource("progress.button.select")))
		{
			fbrowser.browse(true);
		}
	}

	public void setController(TransferController controller)
	{
		// The same controller is also given to the file browser.
		this.controller = controller;
		fbrowser.setController(controller);
	}
}
