/*
 * Lets a web page visitor pick one local file and upload it to an FTP server, using the host, user
 * name and password passed in as applet parameters. init reads the parameters and builds the Swing
 * interface on the event dispatch thread. Browse stores the chosen file in selectedFile and
 * enables Send. Send disables both buttons and hands selectedFile to upload on a separate "Upload"
 * thread. upload connects, logs in, sends the file in binary mode and feeds byte counts to the
 * progress bar; on success it may show POST_LABEL and open REDIRECT, and on failure it shows the
 * error in red and re-enables the buttons.
 */
package com.briberia.apps.hmp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/** A Java applet that uploads the specified file to a remote FTP Server. */
public class FTPUploadApplet extends JApplet
{
	private static final long serialVersionUID = 320L;

	/**
	 * These stay null until init reads them, and upload passes them straight to the FTP client.
	 */
	private String USERNAME = null;
	private String PASSWORD = null;
	private String ADDRESS = null;

	private JLabel label;
	private JButton browseButton;
	private JButton sendButton;
	private JProgressBar progress;

	/**
	 * Stays null when the REDIRECT parameter is missing or malformed, and a null value skips the
	 * redirect after a successful upload.
	 */
	private URL REDIRECT;

	/**
	 * Written by the Browse handler on the event dispatch thread and read by the upload thread
	 * when Send is pressed.
	 */
	protected File selectedFile;

	@Override
	public void init()
	{
		try
		{
			ADDRESS = getParameter("HOST");
			USERNAME = getParameter("USERNAME");
			PASSWORD = getParameter("PASSWORD");

			// check for redirect property, if it's there use it later
			try
			{
				// A missing parameter makes this constructor throw, which the catch below reports
				// before leaving REDIRECT null.
				this.REDIRECT = new URL(getParameter("REDIRECT"));
			}
			catch (Exception exc)
			{
				System.err.println("REDIRECT parameter (" + getParameter("REDIRECT") + "): " + exc);
			}

			// invokeAndWait builds the components on the event dispatch thread and holds init
			// until they exist; any failure, wrapped or not, ends in the outer catch.
			EventQueue.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					createGUI();
				}
			});
		}
		catch (Exception e)
		{
			System.err.println("createGUI didn't successfully complete");
			e.printStackTrace();
		}
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
	}

	@Override
	public void destroy()
	{
	}

	private void createGUI()
	{
		try
		{
			// If the platform look and feel cannot be set, the trace is printed and the default
			// look and feel is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Create a label to put messages during an action event.
		label = (getParameter("PRE_LABEL") == null) ? new JLabel() : new JLabel(getParameter("PRE_LABEL"));
		browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				label.setForeground(Color.BLACK);
				// Turns the label back to black, clearing any red upload error, and shows the last
				// selected path, or else PRE_LABEL, or else nothing.
				label.setText((selectedFile != null) ? selectedFile.getPath() : (getParameter("PRE_LABEL") != null) ? getParameter("PRE_LABEL") : "");
				JFileChooser fc = new JFileChooser();
				fc.setMultiSelectionEnabled(false);
				fc.setAcceptAllFileFilterUsed(true);

				if (getParameter("FILE_EXTENSION") != null)
				{
					System.out.println("File extension specified: " + getParameter("FILE_EXTENSION"));
					fc.setFileFilter(new FileFilter()
					{
						@Override
						public boolean accept(File f)
						{
							// Directories always pass so the user can navigate. Files match by a
							// case-sensitive suffix: with ".mp4", "clip.mp4" shows and "clip.MP4"
							// does not.
							if (f.getName().endsWith(getParameter("FILE_EXTENSION")) || f.isDirectory())
							{
								return true;
							}
							return false;
						}

						@Override
						public String getDescription()
						{
							return (getParameter("FILE_DESCRIPTION") != null) ? getParameter("FILE_DESCRIPTION") : "Files with extension " + getParameter("FILE_EXTENSION");
						}
					});
				}
				else
				{
					System.out.println("No file extension specified");
				}

				// Cancelling the dialog keeps the previous selection and leaves Send as it was.
				if (fc.showOpenDialog(FTPUploadApplet.this) == JFileChooser.APPROVE_OPTION)
				{
					selectedFile = fc.getSelectedFile();
					sendButton.setEnabled(true);
					progress.setValue(0);
					label.setText(selectedFile.getPath());
					// The maximum is the file size in bytes, the same unit bytesTransferred
					// reports, so a 2048-byte file fills the bar at 2048.
					progress.setMaximum((int) selectedFile.length());
				}
			}
		});
		sendButton = new JButton("Send file");
		sendButton.setEnabled(false);
		sendButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Both buttons are disabled before the thread starts, so a second upload cannot
				// begin and selectedFile cannot change mid-transfer; only the failure path in
				// upload turns them back on.
				browseButton.setEnabled(false);
				sendButton.setEnabled(false);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						upload(selectedFile);
					}
				}, "Upload").start();
			}
		});
		progress = new JProgressBar();
		// The bar is fixed at 300 pixels wide and keeps the look and feel's default height.
		Dimension preferredProgressDimension = new Dimension(300, progress.getPreferredSize().height);
		progress.setMinimumSize(preferredProgressDimension);
		progress.setPreferredSize(preferredProgressDimension);

		Container contentPane = getContentPane();
		if (getParameter("BGCOLOR") != null)
			contentPane.setBackground(Color.decode(getParameter("BGCOLOR")));

		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// REMAINDER places each component on its own row, so the label, both buttons and the bar
		// stack vertically.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;

		// All components aside from the label are just a 'pref' width.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		contentPane.add(label, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		contentPane.add(browseButton, gbc);
		contentPane.add(sendButton, gbc);
		gbc.anchor = GridBagConstraints.WEST;
		contentPane.add(progress, gbc);

		contentPane.validate();
	}

	protected void upload(File selectedFile)
	{
		// A new client is made for each upload, so no connection state carries over from an
		// earlier attempt.
		FTPClient client = new FTPClient();
		client.setMessageListener(new FTPMessageListener()
		{
			@Override
			public void logCommand(String cmd)
			{
				// keep the password out of the console
				if (cmd != null && cmd.startsWith("PASS"))
					cmd = "PASS ********";
				System.out.println("FTP >> " + cmd);
			}

			@Override
			public void logReply(String reply)
			{
				System.out.println("FTP << " + reply);
			}
		});

		client.setProgressMonitor(new FTPProgressMonitor()
		{
			@Override
			public void bytesTransferred(final long bytes)
			{
				// The monitor is called on the upload thread, so each count is queued to the event
				// dispatch thread before it touches the bar.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						progress.setValue((int) bytes);
					}
				});
			}
		});

		try
		{
			client.setRemoteHost(ADDRESS);
			client.connect();
			client.login(USERNAME, PASSWORD);
			client.setType(FTPTransferType.BINARY);
			// The file is stored under its plain name, without its local path, in the server's
			// working directory after login.
			client.put(new FileInputStream(selectedFile), selectedFile.getName());
			if (getParameter("POST_LABEL") != null)
				label.setText(getParameter("POST_LABEL"));
			progress.setValue(0);
			if (REDIRECT != null)
			{
				// "_self" replaces the page that holds the applet.
				this.getAppletContext().showDocument(REDIRECT, "_self");
			}
		}
		catch (Exception e)
		{
			// The exception message becomes the label text, and both buttons are re-enabled so the
			// user can retry or pick another file.
			label.setForeground(Color.RED);
			label.setText(e.getMessage());
			browseButton.setEnabled(true);
			sendButton.setEnabled(true);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Runs after both success and failure; a failure to quit is only printed, so it
				// cannot hide the upload result.
				client.quit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
