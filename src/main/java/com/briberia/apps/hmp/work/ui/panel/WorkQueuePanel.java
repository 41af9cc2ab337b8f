package com.briberia.apps.hmp.work.ui.panel;

import com.enterprisedt.util.debug.Logger;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.ui.button.PopupButton;
import com.briberia.apps.hmp.work.model.Work;
import com.briberia.apps.hmp.work.model.WorkQueue;
import com.briberia.apps.hmp.work.ui.renderer.AudioEncodeRenderer;
import com.briberia.apps.hmp.work.ui.renderer.SimpleEncodeRenderer;
import com.briberia.apps.hmp.work.ui.renderer.SimplePublishRenderer;
import com.briberia.apps.hmp.work.ui.renderer.WorkRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXPanel;

/**
 * Swing view of a WorkQueue: a header with a fading message box, the task list, side buttons and a
 * footer status line. It redraws from the queue's property-change events.
 */
public class WorkQueuePanel extends JPanel 
{
	private static final long serialVersionUID = -876533393768764392L;
	private static final Logger log = Logger.getLogger(WorkQueuePanel.class);
	
	private static final Color SIDE_PANEL_COLOR   = new Color(222,222,222);
	private static final Color HEADER_PANEL_COLOR = new Color(200,200,200);
	
	private static final Color FOOTER_COLOR_STOPPED = new Color(255,175,175);
	private static final Color FOOTER_COLOR_RUNNING = new Color(200,255,200);
	
	private static final String FOOTER_TEXT_STOPPED = "<html><b>Queue stopped</b></html>";
	private static final String FOOTER_TEXT_RUNNING = "<html><b>Queue running</b></html>";
	
	private static final int HEADER_ICON_TEXT_GAP = 15;
	
	private JList workList;
	private JComponent listPanel;
	private JComponent sidePanel;
	private JLabel     footerStatusText;
	private WorkQueueListModel listModel;
	
	private JLabel    headerLabel;
	private String    headerText;
	private ImageIcon headerIcon;
	
	private WorkQueue workQueue;
	private WorkRenderer renderer;
	private PropertyChangeListener listener;

	private JButton upButton;
	private JButton dnButton;
	private JButton removeButton;
	private JButton workButton;
	private JButton startButton;
	private JButton pauseButton;
	private JButton stopButton;
	private JXPanel  msgBox = new JXPanel();
	private JLabel   messageBox = new JLabel("TEST");
	private JButton  messageStopButton = new JButton();
	private TimerTask tt = null;
	
	public final static Font DEFAULT_BOLD_FONT = new Font("Arial", Font.BOLD, 12);
	
	private List<WorkRenderer> rendererList = new ArrayList<WorkRenderer>();
	/**
	 * -1 means no renderer has been added yet. addPanelRenderer then makes the first one active.
	 */
	private int currentRenderer = -1;
	
	/**
	 * A look-up for {@link WorkQueuePanel}s to find work queue panels by name.
	 */
	private static Map<String, WorkQueuePanel> lookupMap;
	
	/**
	 * Create a new {@link WorkQueuePanel}.
	 */
	public WorkQueuePanel()
	{
		super();
		// The order in initPanel matters. workList and the buttons must exist before setModel,
		// which installs the list model, and the listener must exist before setModel registers it.
		initPanel();
	}
	
	/**
	 * This method assembles the GUI for this panel.
	 */
	protected void initPanel()
	{
		// headerLabel does not exist yet, so this only stores the text that getHeaderPanel then
		// reads.
		setName("Work Queue Panel");
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(2,2,2,2));
		
		add(getHeaderPanel(), BorderLayout.NORTH);
		add(getFooterPanel(), BorderLayout.SOUTH);
		
		listPanel = getWorkList();
		add(listPanel, BorderLayout.CENTER);
		
		sidePanel = getSidePanel();
		add(sidePanel, BorderLayout.EAST);
		
		//We always start with a queue model, just in case the GUI is rendered first.
		listener = getListener();
		// The side panel was built while workQueue was still null, so Start begins enabled and
		// Pause/Stop disabled.
		setModel(new WorkQueue());
	}
	
	/**
	 * Sets the work queue model for this panel.
	 * 
	 * @param workQueue The work queue model
	 */
	public void setModel(WorkQueue workQueue)
	{
		log.debug("Received a work queue model: " + workQueue);
		
		// The previous queue is cleaned up before the new one is attached.
		if (this.workQueue != null)
		{
			this.workQueue.cleanup();
			this.workQueue = null;
		}
		
		this.workQueue = workQueue;
		this.workQueue.addPropertyChangeListener(listener);
		this.listModel = new WorkQueueListModel(workQueue);
		
		this.workList.setModel(listModel);
	}
	
	/**
	 * Returns the current work queue model.
	 * 
	 * @return The work queue model.
	 */
	public WorkQueue getModel()
	{
		return workQueue;
	}
	
	/**
	 * Get the current JList renderer.
	 * 
	 * @return The work renderer.
	 */
	public WorkRenderer getPanelRenderer()
	{
		return renderer;
	}
	
	/**
	 * Sets the current JList renderer.
	 * @param renderer The work renderer.
	 */
	public void setPanelRenderer(WorkRenderer renderer)
	{
		this.renderer = renderer;
		this.workList.setCellRenderer(this.renderer);
	}
	
	/**
	 * Add a renderer that will allow the user to switch between them.
	 * The first one added becomes the current renderer. 
	 * @param renderer The work renderer.
	 */
	public void addPanelRenderer(WorkRenderer renderer)
	{
		rendererList.add(renderer);
		if (currentRenderer == -1)
		{
			currentRenderer = 0;
			setPanelRenderer(renderer);
		}
	}
	
	/**
	 * Remove a renderer from the list.
	 * @param renderer The work renderer.
	 */
	public void removePanelRenderer(WorkRenderer renderer)
	{
		// The active renderer and currentRenderer stay as they are, even when the removed renderer
		// is the active one.
		rendererList.remove(renderer);
	}
	
	/**
	 * Gets the name of this panel.
	 * 
	 * @return The name of this panel.
	 */
	public String getName() 
	{
		return headerText;
	}
	
	/**
	 * Sets the name for this panel.
	 * 
	 * @param headerText Thje name for this panel.
	 */
	public void setName(String headerText) 
	{
		this.headerText = headerText;
		if (headerLabel != null)
			headerLabel.setText(headerText);
	}

	/**
	 * Set the header icon for the panel.
	 * 
	 * @param headerIcon The icon to use.
	 */
	public void setIcon(ImageIcon headerIcon)
	{
		this.headerIcon = headerIcon;
		// A null icon leaves any previous icon on the label.
		if (headerIcon != null)
		{
			headerLabel.setIcon(this.headerIcon);
			headerLabel.setIconTextGap(HEADER_ICON_TEXT_GAP);
		}
	}
	
	/**
	 * Set the header icon for the panel.
	 * 
	 * @param iconPath The path to the icon.
	 */
	public void setIcon(String iconPath)
	{
		setIcon(loadIcon(iconPath));
	}
	
	/**
	 * Gets the header icon.
	 * @return The header icon.
	 */
	public ImageIcon getIcon() 
	{
		return headerIcon;
	}

	/**
	 * Create the header panel for this object.
	 * 
	 * @return The header GUI.
	 */
	private JComponent getHeaderPanel()
	{
		headerLabel = new JLabel(getName());
		Font font = headerLabel.getFont();
		headerLabel.setOpaque(false);
		headerLabel.setFont(new Font(font.getFamily(), Font.BOLD, 18));
		
		if (getIcon() != null)
		{
			headerLabel.setIcon(getIcon());
			headerLabel.setIconTextGap(HEADER_ICON_TEXT_GAP);
		}
		JPanel panel = new JPanel();
		panel.setOpaque(true);
		panel.setBackground(HEADER_PANEL_COLOR);
		panel.setLayout(new BorderLayout());
		panel.add(headerLabel, BorderLayout.CENTER);
		initMessageBox();
		panel.add(msgBox, BorderLayout.EAST);
		EmptyBorder  emptyBorder = new EmptyBorder(3,5,3,5);
		panel.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1), emptyBorder));
		
		return panel;
	}
	
	/**
	 * Sets a status message in the footer.
	 * @param message A message.
	 */
	public void setStatusMessage(String message)
	{
		// This replaces the "Queue running/stopped" text until the next QueueStarted or
		// QueueStopped event resets it.
		if (footerStatusText != null)
			footerStatusText.setText(message);
	}
	
	/**
	 * Create a footer panel for this object.
	 * 
	 * @return The footer GUI.
	 */
	private JComponent getFooterPanel()
	{
		// The footer starts in the stopped look. Queue events switch the colour and text.
		footerStatusText = new JLabel(FOOTER_TEXT_STOPPED);
		footerStatusText.setOpaque(true);;
		footerStatusText.setBackground(FOOTER_COLOR_STOPPED);
		EmptyBorder  emptyBorder = new EmptyBorder(3,3,3,3);
		LineBorder   lineBorder  = new LineBorder(Color.GRAY, 1);
		footerStatusText.setBorder(BorderFactory.createCompoundBorder(lineBorder, emptyBorder));
		
		return footerStatusText;
	}
	
	/**
	 * Creates a {@link JList} to hold work items.
	 * 
	 * @return The list GUI.
	 */
	private JComponent getWorkList()
	{
		workList = new JList();
		workList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		workList.setLayoutOrientation(JList.VERTICAL);
		workList.addListSelectionListener(getListSelectionListener());
		JScrollPane scrollPane = new JScrollPane(workList);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		return scrollPane;
	}
	
	/**
	 * Sets the work button text.
	 * @param str The text to set.
	 */
	public void setWorkButtonText(String str)
	{
		if (workButton != null)
			workButton.setText(str);
	}
	
	/**
	 * Sets the work button icon.
	 * @param icon The icon to set.
	 */
	public void setWorkButtonIcon(ImageIcon icon)
	{
		if (workButton != null)
			workButton.setIcon(icon);
	}
	
	/**
	 * Adds an action listener to the work button.
	 * @param listener The action listener to add.
	 */
	public void setWorkButtonListener(ActionListener listener)
	{
		if (workButton != null)
			workButton.addActionListener(listener);
	}
	
	/**
	 * Creates a new panel with a button to add and remove {@link Work} items
	 * from the {@link WorkQueue}
	 * 
	 * @return The add/remove work panel GUI.
	 */
	@SuppressWarnings("serial")
	private JComponent getAddRemovePanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		// One column with any number of rows and a 2 px vertical gap.
		panel.setLayout(new GridLayout(0,1, 0, 2));
		
		workButton = getButton("New Task", "images/x-add.png", true);
		removeButton = getButton("Remove Task", "images/x-remove.png");
		
		workButton.setEnabled(true);
		panel.add(workButton);
		
		removeButton.setEnabled(false);
		removeButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent response) 
			{
				int index = workList.getSelectedIndex();
				// Removal is refused while the queue runs. Afterwards the same index is
				// reselected, now the next item, or the previous one when the last item was
				// removed. For example, with 3 items, removing index 2 selects 1.
				if (workQueue.isRunning())
				{
					removeButton.setEnabled(false);
				}
				else
				{
					if (index >= 0)
					{
						workQueue.removeWork(index);
						if (workQueue.getSize() > 0)
						{
							if (index < workQueue.getSize())
								workList.setSelectedIndex(index);
							else
								workList.setSelectedIndex(index - 1);
						}
					}
				}
			}
		});
		
		panel.add(removeButton);
		
		return panel;
	}
	
	/**
	 * Creates a new panel with buttons to start and stop the work queue
	 * when clicked upon by the user. The pause button is created but not shown.
	 * 
	 * @return The start/pause/stop panel GUI.
	 */
	@SuppressWarnings("serial")
	private JComponent getStartPauseStopPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new GridLayout(0,1, 0, 2));
		
		startButton = getButton("Start Tasks", "images/x-start.png");
		pauseButton = getButton("Pause Tasks", "images/x-pause.png");
		stopButton  = getButton("Stop Tasks",  "images/x-stop.png");
		
		boolean running = workQueue != null ? workQueue.isRunning() : false;
		
		startButton.setEnabled(!running);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent response)
			{
				workQueue.doRun();
			}
		});
		// The pause button is never added to the panel, and it calls doStop just like Stop.
		panel.add(startButton);
		
		pauseButton.setEnabled(running);
		pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent response)
			{
				workQueue.doStop();
			}
		});
		
		stopButton.setEnabled(running);
		stopButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent response) 
			{
				workQueue.doStop();
			}
		});
		panel.add(stopButton);
		
		return panel;
	}
	
	/**
	 * Create the side panel for this object. The side panel includes buttons
	 * to start, pause, and stop the encode queue.
	 * 
	 * @return The GUI component.
	 */
	private JComponent getSidePanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(true);
		panel.setBackground(SIDE_PANEL_COLOR);
		panel.setSize(new Dimension(300,200));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		EmptyBorder emptyBorder = new EmptyBorder(9,9,9,9);
		panel.setBorder(BorderFactory.createCompoundBorder(new LineBorder(new Color(111,111,111), 1), emptyBorder));

		panel.add(getAddRemovePanel());
		panel.add(Box.createVerticalGlue());
		panel.add(getStartPauseStopPanel());
		panel.add(Box.createVerticalGlue());
		panel.add(getButtonPriorityPanel());
		
		return panel;
	}
	
	/**
	 * Creates a new panel with buttons so that the user can manage the priority
	 * of work items in the queue.
	 * 
	 * @return A component of the GUI.
	 */
	@SuppressWarnings("serial")
	private JComponent getButtonPriorityPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new GridLayout(0,1, 0, 2));
		
		upButton = getButton("Move Task Up",   "images/x-up.png", true);
		dnButton = getButton("Move Task Down", "images/x-dn.png", true);
		
		
		upButton.setEnabled(false);
		upButton.setToolTipText("<html>Press and hold the <b>CTRL</b> key while clicking in order to move to the top.</html>");
		upButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent response) 
			{
				Object object = null;;
				int index = 0;
				index = workList.getSelectedIndex();
				if (index >= 0)
	        		object = workQueue.getWork(index);
				
				if (object != null)
				{
					boolean ctrlPressed = false;
					// With CTRL held, the task moves to the top instead of one step.
					if ((response.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) 
		            {
						log.debug("CTRL was pressed!");
						ctrlPressed = true;
		            }
					
					try
					{
						workQueue.incrementPriority((Work) object, ctrlPressed);
		  			
						// The selection follows the moved task: index 0 when moved to the top,
						// otherwise one row up.
						index = ctrlPressed ? 0 : index - 1;
	  			
						workList.setSelectedIndex(index);
	  			workList.ensureIndexIsVisible(index);
					}
					catch (Exception e)
					{
						log.error("Error: ", e);
					}
				}
			}
		});
		
		dnButton.setEnabled(false);
		dnButton.setToolTipText("<html>Press and hold the <b>CTRL</b> key while clicking in order to move to the bottom.</html>");
		dnButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent response) 
			{
				Object object = null;;
				int index = 0;
				index = workList.getSelectedIndex();
				if (index >= 0)
	        		object = workQueue.getWork(index);
				
				if (object != null)
				{
					
					boolean ctrlPressed = false;
					if ((response.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) 
		            {
						log.debug("CTRL was pressed!");
						ctrlPressed = true;
		            }
		            
					try
          			{
						workQueue.decrementPriority((Work) object, ctrlPressed);
	  			
          				// The selection follows the task: the last index when moved to the bottom,
          				// otherwise one row down.
          				index = ctrlPressed ? workQueue.getSize() - 1 : index + 1;
          				workList.setSelectedIndex(index);
          				workList.ensureIndexIsVisible(index);
          			}
          			catch (Exception e)
          			{
          				log.error("Error: ", e);
          			}
				}
			}
		});
		
		panel.add(upButton);
		panel.add(dnButton);
		
		return panel;
	}
	
	/**
	 * Listener to detect when work items in the {@link WorkQueuePanel} are selected.
	 * 
	 * @return The listener.
	 */
	private ListSelectionListener getListSelectionListener()
	{
		return new ListSelectionListener() 
		{
			public void valueChanged(ListSelectionEvent e) 
			{
				int index = -1;
				
				// Intermediate events during a drag or multi-step change are ignored; only the
				// final selection is handled.
				if (e.getValueIsAdjusting()) 
				{
					return;
				}
    
				index = workList.getSelectedIndex();
				if (index < 0) 
				{
					log.debug("No items are selected!");
					upButton.setEnabled(false);
					dnButton.setEnabled(false);
					removeButton.setEnabled(false);
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("Work " + index + " is selected!");
					
					// Tasks can be removed only while the queue is stopped.
					removeButton.setEnabled(workQueue.isStopped());
					
					int size = workQueue.getSize();

					// Up is disabled at the top, for a single item, or while running. Down follows
					// the same rule at the bottom.
					if ((index == 0) || (size == 1) || workQueue.isRunning())
					{
						upButton.setEnabled(false);
					}
					else
						upButton.setEnabled(true);
					
		    		if ((index == (size - 1)) || (size == 1) || workQueue.isRunning())
					{
						dnButton.setEnabled(false);
					}
					else
						dnButton.setEnabled(true);
			    }
			}
		};
	}
	
	/**
	 * Validates that the start button is enabled if we're online and
	 * our work queue has been paused or has stopped.
	 */
	public void validateStartButton()
	{
		boolean running = workQueue != null ? workQueue.isRunning() : false;
		// Start also requires the application to be online.
		startButton.setEnabled(!running && HMPUtility.isOnline());
	}

	/**
	 * Determines if the queue is running.
	 * 
	 * @return True if the work queue should be running.
	 */
	public boolean isQueueRunning()
	{
		return workQueue != null ? workQueue.isRunning() : false;
	}
	
	/**
	 * This listener gets events from the {@link WorkQueue} and processes them.
	 * The events update the GUI.
	 * 
	 * @return The property change listener.
	 */
	private PropertyChangeListener getListener()
	{
		return new PropertyChangeListener()
		{
			private final Logger log = Logger.getLogger(WorkQueuePanel.class);
			
			public void propertyChange(PropertyChangeEvent event)
			{
				if (event == null)
					return; //nothing to do!
				
				String name  = event.getPropertyName();
				Object value = event.getNewValue();
				Object oldValue = event.getOldValue();
				
				if (name.equals("QueueStarted"))
				{
					log.debug("Event: Queue started!");
					footerStatusText.setText(FOOTER_TEXT_RUNNING);
					footerStatusText.setBackground(FOOTER_COLOR_RUNNING);
					
					startButton.setEnabled(false);
					pauseButton.setEnabled(true);
					stopButton.setEnabled(true);
					removeButton.setEnabled(false);
					upButton.setEnabled(false);
					dnButton.setEnabled(false);
				}
				else if (name.equals("QueueStopped"))
				{
					log.debug("Event: Queue stopped!");
					footerStatusText.setText(FOOTER_TEXT_STOPPED);
					footerStatusText.setBackground(FOOTER_COLOR_STOPPED);
					
					startButton.setEnabled(true);
					pauseButton.setEnabled(false);
					stopButton.setEnabled(false);
					// These are enabled regardless of the current selection. The selection
					// listener narrows them on the next selection change.
					removeButton.setEnabled(true);
					upButton.setEnabled(true);
					dnButton.setEnabled(true);
					
				}
				else if (name.equals("QueueWaiting"))
				{
					log.debug("Event: Queue waiting (idle)!");
				}
				else if (name.equals("QueueWorking"))
				{
					log.debug("Event: Queue working!");
				}
				else if (name.equals("QueueStatus"))
				{
					log.debug("Event: Queue status: " + value);
					setStatusMessage((String) value);
				}
				else if (name.equals("WorkPriority"))
				{
					log.debug("Event: Queue priority!");
					// Reports the fixed range 0..999 as changed rather than the queue's actual
					// size.
					listModel.notifyWorkHasChanged(0, 999);
				}
				
				// This second chain is tested separately from the queue events above. The event
				// names do not overlap, so at most one branch runs.
				if (name.equals("WorkAdded"))
				{
					log.debug("Event: Work added!");
					// Assumes new work is appended at the end of the queue.
					int last = workQueue.getSize() - 1;
					listModel.notifyWorkWasAdded(last, last);
				}
				else if (name.equals("WorkRemoved"))
				{
					log.debug("Event: Work removed!");
					// Removal is also reported as the fixed range 0..999 instead of the removed
					// index.
					listModel.notifyWorkWasRemoved(0, 999);
				}
				else if (name.equals("WorkStarting"))
				{
					log.debug("Event: Work starting!");
				}
				else if (name.equals("WorkStopped"))
				{
					log.debug("Event: Work stopped!");
				}
				else if (name.equals("WorkDestroyed"))
				{
					log.debug("Event: Work destroyed!");
				}
				else if (name.equals("WorkStatus"))
				{
					log.debug("Event: Work status!");
				}
				else if (name.equals("WorkUpdated"))
				{
					log.debug("Event: Work updated!");
					// The updated work arrives as the event's old value, and its row is found from
					// it.
					int index = workQueue.getWorkIndex((Work) oldValue);
					log.debug("Work: " + oldValue + ", index = " + index);
					listModel.notifyWorkHasChanged(index, index);
				}
			}
		};
	}
	
	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @param path The icon path for the button.
	 * @return The {@link JButton}
	 */
	public static JButton getButton(String name, String path)
	{
		// Icons are left-aligned by default.
		return getButton(name, path, true, null);
	}
	
	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @param path The icon path for the button.
	 * @param leftAlign Whether the icon is left aligned.
	 * @return The {@link JButton}
	 */
	public static JButton getButton(String name, String path, boolean leftAlign)
	{
		return getButton(name, path, leftAlign, null);
	}

	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @param path The icon path for the button.
	 * @param leftAlign Whether the icon is left aligned.
	 * @param listener An action listener.
	 * @return The {@link JButton}
	 */
	public static JButton getButton(String name, String path, boolean leftAlign, ActionListener listener)
	{
		ImageIcon icon = null;
		JButton button = new JButton(name);
		button.setIconTextGap(HEADER_ICON_TEXT_GAP);
		// Minimum, maximum and preferred sizes are equal, so box layouts cannot stretch the
		// buttons.
		Dimension dim = new Dimension(150,23);
		button.setMinimumSize(dim);
		button.setMaximumSize(dim);
		button.setPreferredSize(dim);
		
		if (path != null)
		{
			icon = loadIcon(path);
		}
		
		if (icon != null)
		{
			button.setIcon(icon);
			if (leftAlign)
			{
				button.setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
		
		if (listener != null)
			button.addActionListener(listener);
		
		return button;
	}
	
	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @return The {@link JButton}
	 */
	public static JButton getPopupButton(String name)
	{
		return getPopupButton(name, null, true, null);
	}
	
	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @param path The icon path for the button.
	 * @return The {@link JButton}
	 */
	public static JButton getPopupButton(String name, String path)
	{
		return getPopupButton(name, path, true, null);
	}
	
	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @param path The icon path for the button.
	 * @param leftAlign Whether the icon is left aligned.
	 * @return The {@link JButton}
	 */
	public static JButton getPopupButton(String name, String path, boolean leftAlign)
	{
		return getPopupButton(name, path, leftAlign, null);
	}

	/**
	 * Create and return a {@link JButton} for the GUI.
	 * 
	 * @param name The button name.
	 * @param path The icon path for the button.
	 * @param leftAlign Whether the icon is left aligned.
	 * @param listener An action listener.
	 * @return The {@link JButton}
	 */
	public static JButton getPopupButton(String name, String path, boolean leftAlign, ActionListener listener)
	{
		ImageIcon icon = null;
		// Unlike getButton, popup buttons get no fixed size.
		JButton button = new PopupButton(name);
		button.setIconTextGap(HEADER_ICON_TEXT_GAP);
		
		if (path != null)
		{
			icon = loadIcon(path);
		}
		
		if (icon != null)
		{
			button.setIcon(icon);
			if (leftAlign)
			{
				button.setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
		
		if (listener != null)
			button.addActionListener(listener);
		
		return button;
	}
	
	/**
	 * Attempts to load an image icon.
	 * 
	 * @param path The icon path
	 * @return The icon object or <b>null</b> if not found.
	 */
	public static ImageIcon loadIcon(final String path)
	{
		ImageIcon icon = null;
		URL url = null;
		
		if (path != null)
		{
			// Class.getResource resolves a path without a leading "/" relative to HMPUtility's
			// package.
			url = HMPUtility.class.getResource(path);
		}
		
		if (log.isDebugEnabled())
			log.debug("URL = " + url);

		if (url != null) 
		{
			icon = new ImageIcon(url);
		}
		
		return icon;
	}
	
	/**
	 * Produces a work queue panel with no icon.
	 * 
	 * @param name The panel name.
	 * @return The work queue panel.
	 */
	public static WorkQueuePanel getWorkQueuePanel(String name)
	{
		return getWorkQueuePanel(name, null);
	}
	
	/**
	 * Produces a work queue panel with two encoding renderers.
	 * 
	 * @param name The panel name.
	 * @return The work queue panel.
	 */
	public static WorkQueuePanel getEncodeWorkQueuePanel(String name, String path)
	{
		WorkQueuePanel panel = getWorkQueuePanel(name, path);
		
		// The first renderer added becomes the active one.
		panel.addPanelRenderer(new SimpleEncodeRenderer());
		panel.addPanelRenderer(new AudioEncodeRenderer());
		
		return panel;
	}
	
	/**
	 * Produces a work queue panel with a simple publishing renderer.
	 * 
	 * @param name The panel name.
	 * @return The work queue panel.
	 */
	public static WorkQueuePanel getPublishWorkQueuePanel(String name, String path)
	{
		WorkQueuePanel panel = getWorkQueuePanel(name, path);
		panel.addPanelRenderer(new SimplePublishRenderer());
		return panel;
	}
	
	/**
	 * Produces a work queue panel with an optional icon.
	 * 
	 * @param name The panel name.
	 * @param path The path to the icon.
	 * @return The work queue panel.
	 */
	public static WorkQueuePanel getWorkQueuePanel(String name, String path)
	{
		WorkQueuePanel panel = new WorkQueuePanel();
		panel.setName(name);
		
		if (path != null)
			panel.setIcon(path);

		return panel;
	}
	
	/**
	 * Adds a work item to the {@link WorkQueuePanel}
	 * 
	 * @param work The work to add.
	 */
	public void addWork(Work work)
	{
		if (log.isDebugEnabled())
			log.debug("Adding work: " + work);
		workQueue.addWork(work);
	}
	
	/**
	 * Adds an array of work items to the {@link WorkQueuePanel}
	 * 
	 * @param works An array of work items to add.
	 */
	public void addWork(Work[] works)
	{
		for (int i = 0; i < works.length; i++)
		{
			addWork(works[i]);
		}
	}
	
	/**
	 * Stores a work queue panel id in the look-up.
	 * 
	 * @param panelId The panel id.
	 * @param panel The panel.
	 */
	public synchronized static void setWorkQueuePanelLookup(String panelId, WorkQueuePanel panel)
	{
		if (lookupMap == null)
			lookupMap = new HashMap<String, WorkQueuePanel>();
	
		lookupMap.put(panelId, panel);
	}
	
	/**
	 * Looks up a panel by its id.
	 * 
	 * @param panelId The id of the panel to find.
	 */
	public static synchronized WorkQueuePanel lookupWorkQueuePanel(String panelId)
	{
		return lookupMap != null ? lookupMap.get(panelId) : null;
	}
	
	/**
	 * Looks up a work queue panel and adds work to that panel.
	 * 
	 * @param panelId The panel id.
	 * @param work The work to add.
	 */
	public static synchronized void addWork(String panelId, Work work)
	{
		WorkQueuePanel panel = null;
		
		if (log.isDebugEnabled())
			log.debug("Adding work: " + work + " to '" + panelId + "'");
		
		// A null id, a null work or an unregistered id adds nothing and reports nothing.
		if (panelId != null && work != null)
			panel = lookupWorkQueuePanel(panelId);
		
		if (panel != null)
			panel.addWork(work);
	}
	
	public WorkQueue getWorkQueue()
	{
		return this.workQueue;
	}

	/**
	 * A simple JList model that represents the work queue.
	 */
	private class WorkQueueListModel extends AbstractListModel 
	{
		private static final long serialVersionUID = 3180414898947161525L;
		private WorkQueue queue;
		
		public WorkQueueListModel(WorkQueue queue)
		{
			this.queue = queue;
		}
		
		public void notifyWorkHasChanged(int start, int end)
		{
			log.debug("Notifying that work has changed!");
			this.fireContentsChanged(this, start, end);
		}
		
		public void notifyWorkWasAdded(int start, int end)
		{
			log.debug("Notifying that work was added!");
			this.fireIntervalAdded(this, start, end);
		}
		
		public void notifyWorkWasRemoved(int start, int end)
		{
			log.debug("Notifying that work was removed!");
			this.fireIntervalRemoved(this, start, end);
		}
		
		public int getSize() 
		{ 
			// A null queue shows as an empty list.
			return queue != null ? queue.getSize() : 0; 
		}
		
		public Object getElementAt(int index) 
		{
			return queue != null ? queue.getWork(index) : null;
		}
	}
	
	/**
	 * Creates the msg box.
	 */
	private void initMessageBox()
	{
		messageBox.setOpaque(false);
		messageBox.setHorizontalTextPosition(SwingConstants.CENTER);
		msgBox.setOpaque(true);
		msgBox.setLayout(new BorderLayout());
		msgBox.setVisible(false);
		msgBox.add(messageBox, BorderLayout.CENTER);
		messageStopButton.setAction(new AbstractAction() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Asks the connected card to stop, then fades the message box out.
				ConnectionManager.getInstance().getCard().commandStopAndWait(0);
				msgBox.disolveOut();
			}
		});
		messageStopButton.setVisible(false);
		messageStopButton.setIcon(WorkQueuePanel.loadIcon("images/stop_small.png"));
		messageStopButton.setText("");
		msgBox.add(messageStopButton, BorderLayout.EAST);
		msgBox.validate();
		// A gold background with alpha 117 of 255, so it is partly transparent over the header.
		setMessageColors(Color.black, new Color(255,215,0,117));
		setMessageFont(DEFAULT_BOLD_FONT);
	}

	/**
	 * Sets the colors of the message box.
	 * @param textColor The text color
	 * @param backgroundColor The background color
	 */
	public void setMessageColors(Color textColor, Color backgroundColor)
	{
		messageBox.setForeground(textColor);
		msgBox.setBackground(backgroundColor);
	}
	
	/**
	 * Sets the font of the message box.
	 */
	private void setMessageFont(Font font)
	{
		messageBox.setFont(font);
	}
	
	/**
	 * Sets a message that appears in the header.
	 * 
	 * @param text The text of the message.
	 * @param duration If positive, how long in ms to display the message.
	 * If zero or negative, there is no timer.
	 * @param showStopButton Should we show the stop button?
	 */
	public void setMessage(String text, long duration, boolean showStopButton)
	{
		messageBox.setText(text);
		messageStopButton.setVisible(showStopButton);
		msgBox.validate();
		msgBox.setVisible(true);
		msgBox.disolveIn();
		msgBox.doLayout();
		
		// A positive duration replaces any pending fade. The fade-out then runs on the new Timer's
		// own thread, not the Swing event thread.
		if (duration > 0)
		{
			if (tt != null)
			{
				tt.cancel();
			}
			
			tt = new TimerTask()
			{
				public void run()
				{
					msgBox.disolveOut();
				}
			};
			Timer timer = new Timer();
			timer.schedule(tt, duration);
		}
		else if (tt != null)
		{
			tt.cancel();
		}
	}
}
