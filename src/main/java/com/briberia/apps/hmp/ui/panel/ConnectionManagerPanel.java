/*
 * Provides a Swing panel for keeping a list of HMP connections stored through HMPUtility: a host
 * text field, a list of connections, Load, Save and Delete buttons, and a Close button. The list
 * is filled from HMPUtility.loadConnections when the panel is built, and every save or delete
 * writes the whole list back through saveConnections. Editing state lives in two shared fields:
 * conn, which the text field's document listener fills with the typed address, and original, the
 * entry being edited. Save hands conn to addConnection, which either changes original in place or
 * appends conn, then resets the editor through initModel. Load puts the selected entry into the
 * editor, and losing the selection resets it.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.model.HMPConnection;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * ConnectionManagerPanel provides a UI for the editing and selection of HMP connections.
 */
public class ConnectionManagerPanel extends JPanel
{
	private static final long		serialVersionUID	= -3568921841669087052L;

	private static final Logger			log				= Logger.getLogger(ConnectionManagerPanel.class);

	/**
	 * Both cell borders are a 1-pixel line around a 2-pixel empty inset, so selected and
	 * unselected cells take the same space and only the line color differs.
	 */
	private final static Border			__inner			= new EmptyBorder(2, 2, 2, 2);
	private final static Border			__outer1		= new LineBorder(Color.DARK_GRAY, 1);
	private final static Border			__outer2		= new LineBorder(Color.WHITE, 1);
	private final static Border			SELECTED_BORDER		= BorderFactory.createCompoundBorder(__outer1, __inner);
	private final static Border			UNSELECTED_BORDER	= BorderFactory.createCompoundBorder(__outer2, __inner);
	public final static Color			SELECTED_COLOR		= new Color(222, 222, 244);
	public final static Color			UNSELECTED_COLOR	= Color.WHITE;

	/**
	 * Used as minimum, preferred and maximum size of each button, which keeps BoxLayout from
	 * stretching or shrinking them.
	 */
	private final Dimension				BUTTON_SIZE		= new Dimension(120, 24);


	/**
	 * Dialog hosting this panel, given through setDialog; null until then.
	 */
	private JDialog						dialog				= null;
	private JList						connList;
	private ListCellRenderer			cellRenderer;
	private JTextField					textField;

	/**
	 * Edit buffer: the document listener writes the typed address into it, and Save passes it to
	 * addConnection; initModel replaces it.
	 */
	private HMPConnection				conn;
	/**
	 * The entry being edited, either the list element chosen with Load or a blank connection.
	 */
	private HMPConnection				original;
	JButton								loadButton;
	JButton								saveButton;
	JButton								deleteButton;

	/**
	 * Constructor takes no arguments.
	 */
	public ConnectionManagerPanel()
	{
		super();
		initComponent();
	}

	protected void initComponent()
	{
		setLayout(new BorderLayout());

		add(getBannerPanel(), BorderLayout.NORTH);
		add(getConnectionList(), BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.EAST);
		add(getButtonBar(), BorderLayout.SOUTH);

		// initModel must run after the parts are built, since it writes to textField and
		// saveButton, and it also replaces the conn field that loadConnections reassigns while
		// filling the list.
		initModel();
		// Nothing is selected at start, so Load and Delete begin disabled.
		loadButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	protected void initModel()
	{
		initModel(null);
	}

	protected void initModel(HMPConnection selected)
	{
		if (selected == null)
		{
			conn = new HMPConnection();
			// original is assigned before the text is reset because setText notifies the document
			// listener, which compares against original's address.
			this.original = new HMPConnection();
			textField.setText("");
		}
		else
		{
			conn = new HMPConnection(selected);
			// original is the list element itself, so a later save that takes the equals branch in
			// addConnection changes that element in place.
			this.original = selected;
			textField.setText(selected.getAddress());
		}
		// Runs after setText so that whatever the document listener enabled while the text was
		// replaced is overridden and Save starts disabled.
		saveButton.setEnabled(false);
	}

	protected JComponent getBannerPanel()
	{
		JLabel label = new JLabel("HMP Connection Manager");
		label.setIcon(WorkQueuePanel.loadIcon("images/x-conn.png"));
		label.setIconTextGap(10);
		label.setFont(new Font("verdana", Font.BOLD, 18));
		label.setBorder(new EmptyBorder(11, 11, 11, 11));
		label.setOpaque(true);
		label.setBackground(Color.LIGHT_GRAY);
		label.setForeground(Color.BLACK);
		return label;
	}

	protected JComponent getConnectionList()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(9, 9, 9, 9));
		panel.add(getConfigPanel(), BorderLayout.NORTH);
		panel.add(getListPanel(), BorderLayout.CENTER);
		return panel;
	}

	protected JComponent getListPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		connList = new JList();
		connList.setEnabled(true);
		connList.setCellRenderer(getConnectionRenderer());
		connList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		connList.setLayoutOrientation(JList.VERTICAL);
		connList.addListSelectionListener(getListSelectionListener());
		// The model is a DefaultListModel, which the load, delete and save code casts to when
		// reading or changing the list.
		connList.setModel(loadConnections());
		JScrollPane jsp = new JScrollPane(connList);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		panel.add(jsp, BorderLayout.CENTER);
		return panel;
	}

	protected ListModel loadConnections()
	{
		HMPConnection[] conns = null;
		DefaultListModel model = new DefaultListModel();
		conns = HMPUtility.getInstance().loadConnections();
		// A null result from HMPUtility leaves the model empty.
		if (conns != null)
		{
			for (int i = 0; i < conns.length; i++)
			{
				// Each element is a fresh connection carrying only the name and address; it is
				// assigned to the conn field, which initComponent later replaces through
				// initModel.
				conn = new HMPConnection();
				conn.setName(conns[i].getName());
				conn.setAddress(conns[i].getAddress());
				model.addElement(conn);
			}
		}
		return model;
	}

	protected void saveConnections()
	{
		HMPConnection[] conns = null;
		int index = 0;
		log.debug("Saving connections...");
		DefaultListModel model = (DefaultListModel) connList.getModel();
		int size = model.getSize();
		// With an empty list conns stays null, and null is what gets passed to HMPUtility.
		if (size > 0)
		{
			conns = new HMPConnection[size];
			for (int i = 0; i < size; i++)
			{
				conns[i] = (HMPConnection) model.get(i);
			}
		}
		HMPUtility.getInstance().saveConnections(conns);
	}

	private ListSelectionListener getListSelectionListener()
	{
		return new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Events fired while the selection is still adjusting are ignored; only the
				// settled selection is handled.
				if (e.getValueIsAdjusting() == false)
				{
					int index = connList.getSelectedIndex();
					if (index < 0)
					{
						// With no selection the editor is reset to blank, clearing the text field.
						initModel();
						loadButton.setEnabled(false);
						deleteButton.setEnabled(false);
					}
					else
					{
						loadButton.setEnabled(true);
						deleteButton.setEnabled(true);
					}
				}
			}
		};
	}

	/**
	 * Return the listener used to load a connection from the configured connections.
	 * 
	 * @return
	 */
	public ActionListener getLoadActionListener()
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				int index = connList.getSelectedIndex();
				HMPConnection conn = null;
				if (index >= 0)
				{
					// The list element itself goes to initModel, which makes it original and shows
					// its address in the text field.
					conn = (HMPConnection) ((DefaultListModel) connList.getModel()).get(index);
					initModel(conn);

				}
			}
		};
	}

	/**
	 * Return the listener used to delete a connection from the configured connections.
	 * 
	 * @return
	 */
	public ActionListener getDeleteActionListener()
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				int index = connList.getSelectedIndex();
				DefaultListModel model = (DefaultListModel) connList.getModel();
				// Delete is enabled only while a row is selected, so index points at a row here
				// when reached through the button.
				model.remove(index);
				// After removal the next row moves into index; when the removed row was last, the
				// row before it is chosen. Example: with three rows, deleting index 2 leaves two,
				// so index 1 is selected; deleting the only row gives -1.
				if (model.getSize() > index)
				{
					connList.setSelectedIndex(index);
				}
				else
				{
					connList.setSelectedIndex(index - 1);
				}
				// The list is persisted after every delete.
				saveConnections();
			}
		};
	}

	/**
	 * Return the listener used to save the current connection to the list of configured connections.
	 * 
	 * @return
	 */
	public ActionListener getSaveActionListener()
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// conn is the field holding the edited address, not a list element.
				addConnection(conn);
			}
		};
	}

	protected void addConnection(HMPConnection conn)
	{
		// Whether this branch runs depends on HMPConnection.equals; when it does, the list element
		// loaded with Load is changed in place and the list repainted, so no row is added.
		if (conn.equals(original))
		{
			original.setAddress(conn.getAddress());
			original.setName(conn.getAddress()); // the panel edits only the address, which is also the name shown
			connList.repaint();
		}
		else
		{
			// Otherwise conn is appended at the end and selected, which enables Load and Delete
			// through the selection listener.
			DefaultListModel model = (DefaultListModel) connList.getModel();
			int index = model.getSize();
			model.add(index, conn);
			connList.setSelectedIndex(index);
		}
		saveConnections();
		// The editor is reset after saving, so the next edit starts from a blank connection with
		// Save disabled.
		initModel();
	}

	/**
	 * Return the cell renderer being used for HMP connecitons.
	 * If no cell renderer has been explicity provided, the default cell renderer will be returned.
	 * 
	 * @return
	 */
	public ListCellRenderer getConnectionRenderer()
	{
		// When cellRenderer is null a new default renderer is built on each call.
		return cellRenderer != null ? cellRenderer : getDefaultConnRenderer();
	}

	private ListCellRenderer getDefaultConnRenderer() 
	{
		return new ListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				// A new panel and labels are built for every cell painted: the name in bold one
				// point larger with an icon, then the address in gray italics after a dash.
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
				panel.setBorder(new EmptyBorder(5, 3, 5, 3));
				JLabel label1 = new JLabel();
				JLabel label2 = new JLabel();
				HMPConnection conn = null;
				Object obj = null;
				Font font = null;
				conn = (HMPConnection) value;
				font = label1.getFont();
				label1.setText(conn.getName());
				label1.setIcon(WorkQueuePanel.loadIcon("images/x-task.png"));
				label1.setFont(new Font(font.getName(), Font.BOLD, font.getSize() + 1));
				font = label2.getFont();
				label2.setText(" - " + conn.getAddress());
				label2.setForeground(Color.GRAY);
				label2.setFont(new Font(font.getName(), Font.ITALIC, font.getSize()));
				panel.setOpaque(true);
				// Selection picks the background and the border's line color; the empty border set
				// above is replaced in both cases.
				if (isSelected)
				{
					panel.setBackground(SELECTED_COLOR);
					panel.setBorder(SELECTED_BORDER);
				}
				else
				{
					panel.setBackground(UNSELECTED_COLOR);
					panel.setBorder(UNSELECTED_BORDER);
				}
				panel.add(label1);
				panel.add(label2);
				return panel;
			}
		};
	}

	protected JComponent getConfigPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		textField = new JTextField(20);
		// The listener is attached before initModel first calls setText, so every text change,
		// including the resets done by initModel, reaches update.
		textField.getDocument().addDocumentListener(getDocumentListener());
		panel.add(new JLabel("Host Name (or IP Address):"));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(textField);
		panel.setBorder(new EmptyBorder(9, 0, 9, 0));
		return panel;
	}

	protected DocumentListener getDocumentListener()
	{
		return new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent arg0)
			{
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0)
			{
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0)
			{
				update();
			}

			private void update()
			{
				// The null check skips text events that arrive while conn is unset.
				if (conn != null)
				{
					conn.setAddress(textField.getText());
					String s1 = conn.getAddress();
					String s2 = original.getAddress();
					// Save is enabled only when the typed address differs from original's.
					// Example: after loading an entry with address hostA, typing hostB enables it
					// and typing back to hostA disables it again.
					saveButton.setEnabled(s1 != null && ! s1.equals(s2));
				}
			}
		};
	}

	protected JComponent getButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(9, 9, 9, 9));
		loadButton = new JButton("Load");
		saveButton = new JButton("Save");
		deleteButton = new JButton("Delete");
		loadButton.setMaximumSize(BUTTON_SIZE);
		loadButton.setMinimumSize(BUTTON_SIZE);
		loadButton.setPreferredSize(BUTTON_SIZE);
		loadButton.addActionListener(getLoadActionListener());
		saveButton.setMaximumSize(BUTTON_SIZE);
		saveButton.setMinimumSize(BUTTON_SIZE);
		saveButton.setPreferredSize(BUTTON_SIZE);
		saveButton.addActionListener(getSaveActionListener());
		deleteButton.setMaximumSize(BUTTON_SIZE);
		deleteButton.setMinimumSize(BUTTON_SIZE);
		deleteButton.setPreferredSize(BUTTON_SIZE);
		deleteButton.addActionListener(getDeleteActionListener());
		// Glue above and below centers the button column vertically.
		panel.add(Box.createVerticalGlue());
		panel.add(loadButton);
		panel.add(Box.createVerticalStrut(5));
		panel.add(saveButton);
		panel.add(Box.createVerticalStrut(5));
		panel.add(deleteButton);
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	public void setDialog(JDialog dialog)
	{
		this.dialog = dialog;
	}

	protected JComponent getButtonBar()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(new EmptyBorder(9, 9, 9, 9));
		JButton button = new JButton("Close");
		button.setMaximumSize(BUTTON_SIZE);
		button.setMinimumSize(BUTTON_SIZE);
		button.setPreferredSize(BUTTON_SIZE);
		button.addActionListener(getLoadActionListener());
		button.setIcon(WorkQueuePanel.loadIcon("images/x-cancel.png"));
		button.addActionListener(getCloseActionListener());
		panel.add(Box.createHorizontalGlue());
		panel.add(button);
		return panel;
	}

	public ActionListener getCloseActionListener()
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// When no dialog has been set, this listener does nothing.
				if (dialog != null)
				{
					dialog.dispose();
				}
			}
		};
	}


}
