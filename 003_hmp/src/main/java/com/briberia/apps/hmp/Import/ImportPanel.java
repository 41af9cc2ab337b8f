/*
 * A Swing panel that queues import tasks, lists them in a table and moves them through encoding
 * and then transfer to a card on two background threads. The import wizards produce QueueTask
 * objects, which addTask appends to a shared Vector and to the table model, and rowUpdater copies
 * each task's progress, ETA, status code and message changes into the matching table cell. The
 * encoder thread scans the queue about once a second and starts the first task with status 0,
 * unless the task before it is still running work that interferes. The transfer thread picks the
 * first task with status 8, copies its files to the card and registers the resulting essences,
 * clips and clip lists with the DataManager. Listeners hear about the start and end of each
 * transfer through PROP_TRANSFERING_FILES, and three renderers draw the status icon, progress bar
 * and time-left columns.
 */
package com.briberia.apps.hmp.Import;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.JFrameAnimated;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.model.TaskTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * Import panel and queue
 *
 */
public class ImportPanel extends JXPanel {
    static final long serialVersionUID = 1L;

    /**
     * Bound property fired as true just before a task's files are copied, and as false in the
     * finally block after every status 8 attempt; it goes through pcs, not the JComponent support.
     */
    public static final String PROP_TRANSFERING_FILES = "transferingFiles";

    private static final Logger log = Logger.getLogger(ImportPanel.class);

    /**
     * Queue shared by the Swing actions, which add and remove tasks, and the two scheduler
     * threads, which scan it by index; both scans take the first eligible task, so Vector order is
     * processing order.
     */
    private Vector<QueueTask> tasksVector = new Vector<QueueTask>();
    private JTable tableTasks = null;
    /**
     * Both scheduler threads start at the end of the constructor; addTask and removeTask lock
     * these Thread objects to call notify on them.
     */
    private Thread checkEncodeThread = null;
    private Thread checkTransferThread = null;


    private ImageIcon smallThrobber = null;
    private ImageIcon smallPlay = null;
    private ImageIcon smallDone = null;
    private ImageIcon smallPause = null;
    private ImageIcon smallRec = null;
    private JLabel msg;
    /**
     * Read once from the DataManager in the constructor; when it is null, the transfer thread
     * marks status 8 tasks done without copying anything.
     */
    private Card card = null;
    private DataManager dataMgr;
    private TaskTableModel tableModel;

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * When a queuetask property change, update the model to update the gui
     */
    PropertyChangeListener rowUpdater = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        	QueueTask task;
        	String propName;
        	
            // Events whose source is not a QueueTask are ignored.
            if (evt.getSource() instanceof QueueTask) {
            	task = (QueueTask) evt.getSource();
            	propName = evt.getPropertyName();
            	
            	// Each property name maps to one column index of the task's model row: progress 3,
            	// ETA 4, status code 0, status message 2; any other name leaves the table as it
            	// is.
            	if (propName.equals("ProgressValue")){
            		tableModel.updateRow(task, 3);
            	} else if (propName.equals("EtaValue")){
					tableModel.updateRow(task, 4);
            	} else if(propName.equals("StatusCodeValue")) {
            		tableModel.updateRow(task, 0);
            	} else if(propName.equals("StatusMessage")) {
            		tableModel.updateRow(task, 2);
            	}
            	
        	}
        }
    };;


    /**
     * The task the encoder thread last started; this class never sets it back to null, so the
     * free-space message follows that task until another one starts.
     */
    private QueueTask currEncTask=null;
    /**
     * Runnable class for the check encode thread
     */
    Runnable checkRunEncoder = new Runnable() {

        // Runs forever on its own thread and holds this Runnable's monitor so that wait can be
        // called; each pass starts at most one task and then pauses twice, each time for up to a
        // second.
        @Override
        public synchronized void run() {
            QueueTask prevTask;
            QueueTask task;
            int status;
            
            int index = -1;
            
            while (true) {
                // Cycle through the tasks and start the first pending one, then go back to waiting
                for (index = 0; index < tasksVector.size(); index++) {
                    // removeTask on another thread can shrink the queue between the size check and
                    // get, so an out-of-range index ends the scan instead of ending the thread.
                    try {
                        task = ((QueueTask) tasksVector.get(index));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        break;
                    }
                    status = task.getStatus();
                    
                    // Only status 0 tasks are started, tasks at 5 or above are skipped, and any
                    // other status stops the scan at that task. For statuses [7, 3, 0], index 0 is
                    // skipped, the scan stops at index 1, and the task at index 2 waits for a
                    // later pass.
                    if (status == 0) {
                    	// If the previous task is still busy with interfering work, wait for it
                    	if (index > 0) {
                    		prevTask = tasksVector.get(index-1);
                    		// The interference check applies only while the previous task's status
                    		// is below 7 or exactly 8; a previous task at 7, for example, never
                    		// holds back the next one.
                    		if (prevTask.getStatus() < 7 || prevTask.getStatus() == 8) {
                    			if (prevTask.isWorkInterfering(task)) {
                    				break;
                    			}
                    		}
                    	}
                    	
                        task.setPriority(3);
                        
                        // start it, breakout back to waiting loop
                        try {
                        	// If start throws, the error is logged and the scan still ends at the
                        	// break below, so no other task starts in this pass.
                        	task.start();
                        	currEncTask = task;
                        } catch (Exception e) {
                        	log.error("Error starting QueueTask, continue to the next", e);
                        }
                    } else if (status >= 5) {
                    	// already encoded, look at the next one
                    	continue;
                    }
                    break;
                }
                
                // Wait for last encode task complete
                try {
                    // The one-second timeout keeps the loop polling even when no notify arrives.
                    wait(1000L);
                } catch (Exception e) {
                	log.error("checkRunEncoder.run - Waiting on last encode task complete.",e);
                }
                
                // Update message when not enough disk space
                if (currEncTask != null) {
                	// While the current task's status is below 5, a positive approximate size is
                	// shown as a free-space hint, and a size of zero or less leaves the old text
                	// in place. At 5 or above the message is cleared.
                	if (currEncTask.getStatus() < 5) {
	                	long sizeLeft = currEncTask.getEncodedEssenceApproxSize();
	
	                	if (sizeLeft > 0) {
		                	msg.setText("Please make sure there is " + U.formatDiskSize(sizeLeft) 
		                			+ " of free space on your disk "
		                			+ "for the encoding process");
	                	}
	                } else {
	                	// Done. Update the message
						msg.setText("");
	                }
					
                }
                
                // Wait for others
                try {
                    // A second pause of up to one second, so an idle pass takes about two seconds.
                    wait(1000L);
                } catch (Exception e) {
                }
            } // End infi loop
        } // End run
    }; // End checkRunEncoder

    /**
     * Runnable class for the transfer to card thread
     */
    Runnable checkRunTransfer = new Runnable() {

        // Runs forever, handling at most one status 8 task per pass before it pauses; most
        // failures set the task back to status 8 so that a later pass tries it again.
        @Override
        public synchronized void run() {
            QueueTask task = null;
            HMPObjectInterface hmpObj;
            ClipList clipList;

            int index = -1;

            while (true) {
                // Cycle through the tasks and find one that is encoded, then transfer it
                for (index = 0; index < tasksVector.size(); index++) {
                    try {
                        // Same out-of-range guard as the encoder scan; task is set to null so that
                        // no join follows.
                        task = ((QueueTask) tasksVector.get(index));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        task = null;
                        break;
                    }

                    // Only the first status 8 task in queue order is handled in a pass; any other
                    // status falls through to task = null and the next index.
                    if (task.getStatus() == 8) {
                    	// try to transfer files and then make changes to database

                        try {
                        	if (card != null) {
                                // Listeners learn that a transfer is in progress before the copy
                                // begins; the matching false is fired in the finally block.
                                pcs.firePropertyChange(PROP_TRANSFERING_FILES, false, true);
	                            task.transferFilesToCard();

	                            hmpObj = task.getEncodedEssence();

                                // When clip list creation is requested, a list and a clip are
                                // built around the encoded essence, but only if getEncodedUID is
                                // not -1L; otherwise nothing is registered with the DataManager
                                // for this task.
                                if (task.getCreateClipList()) {
                                    // Special addition for ClipList creation
                                    if (task.getEncodedUID() != -1L) {
                                    	// A list or clip made on an earlier attempt is kept on the
                                    	// task and reused, so a retry after a failed transfer
                                    	// keeps the same UIDs instead of taking new ones from the
                                    	// DataManager.
                                    	if (task.getCreatedClipList() == null) {
	                                        clipList = new ClipList();
	                                        clipList.setUID(dataMgr.getAvailableUID("cliplist"));
	                                        clipList.setName(task.getEncodedEssence().getDescription());
	                                        task.setCreatedClipList(clipList);
                                    	} else {
                                    		clipList = task.getCreatedClipList();
                                    	}

                                    	Clip clip;
                                    	if (task.getCreatedClip() == null) {
	                                        clip = new Clip(dataMgr.getAvailableUID("clip"));
	                                        task.setCreatedClip(clip);
                                    	} else {
                                    		clip = task.getCreatedClip();
                                    	}
                                        // For video, the essence is registered before the clip
                                        // points at its UID, and the clip and list are committed
                                        // only after the clip has joined the list.
                                        if (hmpObj instanceof VideoEssence) {
                                        	dataMgr.add((VideoEssence)task.getEncodedEssence());
                                            clip.setVideoBodyEssence(((VideoEssence)task.getEncodedEssence()).getUID(), false);
                                            clip.refreshThumbnail();

                                            dataMgr.add(clipList);
                                            dataMgr.add(clip);

                                            clipList.addClip(clip);

                                            // commit explicitly
                                            clip.commit();
                                            clipList.commit();
                                            
                                            log.info("Committed cliplist: " + clipList.getUID());
                                        } else if (hmpObj instanceof AudioEssence) {
                                        	// An audio essence is only registered; no clip or list
                                        	// is added to the DataManager for it, even though clip
                                        	// list creation was requested.
                                        	dataMgr.add((AudioEssence)task.getEncodedEssence());
                                        } else if (hmpObj instanceof ClipList) {
                                        	// A moved clip list brings its own clips and essences:
                                        	// audio and then video essences are registered first,
                                        	// then the list, then each clip is added to the list
                                        	// and registered; null vectors are skipped.
                                        	ClipList movedClipList = (ClipList) hmpObj;
                                        	Vector<Clip> movedClips = movedClipList.getZipClips();
                                        	Vector<AudioEssence> audioEssences = movedClipList.getZipAudioEssences();
                                        	Vector<VideoEssence> videoEssences = movedClipList.getZipVideoEssences();
                                        	
                                        	if (audioEssences != null) {
                                        		Iterator<AudioEssence> iter = audioEssences.iterator();
                                        		while(iter.hasNext()) {
                                        			dataMgr.add(iter.next());
                                        		}
                                        	}
                                        	
                                        	if (videoEssences != null) {
                                        		Iterator<VideoEssence> iter = videoEssences.iterator();
                                        		while(iter.hasNext()) {
                                        			dataMgr.add(iter.next());
                                        		}
                                        	}
                                        	
                                        	
                                        	dataMgr.add(movedClipList);
                                        	if (movedClips != null) {
                                        		Iterator<Clip> iter = movedClips.iterator();
                                        		Clip currClip;
                                        		while(iter.hasNext()) {
                                        			currClip = iter.next();
                                        			
                                        			movedClipList.addClip(currClip);
                                        			dataMgr.add(currClip);
                                        		}
                                        	}
                                        }
                                    }
                                } else {
                                    // Without clip list creation, the encoded object is registered
                                    // as it is, with the same per-type handling as above.
                                    if (hmpObj instanceof VideoEssence) {
                                    	dataMgr.add((VideoEssence) hmpObj);
                                    } else if (hmpObj instanceof AudioEssence) {
                                    	dataMgr.add((AudioEssence) hmpObj);
                                    } else if (hmpObj instanceof ClipList) {
                                    	// Same registration order as the clip list case above.
                                    	ClipList movedClipList = (ClipList) hmpObj;
                                    	Vector<Clip> movedClips = movedClipList.getZipClips();
                                    	Vector<AudioEssence> audioEssences = movedClipList.getZipAudioEssences();
                                    	Vector<VideoEssence> videoEssences = movedClipList.getZipVideoEssences();
                                    	
                                    	if (audioEssences != null) {
                                    		Iterator<AudioEssence> iter = audioEssences.iterator();
                                    		while(iter.hasNext()) {
                                    			dataMgr.add(iter.next());
                                    		}
                                    	}
                                    	
                                    	if (videoEssences != null) {
                                    		Iterator<VideoEssence> iter = videoEssences.iterator();
                                    		while(iter.hasNext()) {
                                    			dataMgr.add(iter.next());
                                    		}
                                    	}
                                    	
                                    	dataMgr.add(movedClipList);
                                    	if (movedClips != null) {
                                    		Iterator<Clip> iter = movedClips.iterator();
                                    		Clip currClip;
                                    		while(iter.hasNext()) {
                                    			currClip = iter.next();
                                    			
                                    			movedClipList.addClip(currClip);
                                    			dataMgr.add(currClip);
                                    		}
                                    	}
                                    }    
                                }
	                    } else { // no card, just complete immediately
	                            // With no card, the task goes straight to status 7 with the
	                            // message "Done." and no copy, so later scans no longer pick it as
	                            // a status 8 task.
	                            task.setStatus("Done.", 7);
	                    }
                    } catch(Exception e) {
                            if (e instanceof IOException) {
                                // An IOException whose message mentions record mode while the card
                                // mode is 1, or playback mode while it is 0, only updates the
                                // status message; the status code is not set here.
                                if (e.getMessage() != null && e.getMessage().contains("record mode") == true && card.getCardMode() == 1) {
                                	task.setStatusMessage("Transfer suspended. Card is recording.");
                                } else if(e.getMessage() != null && e.getMessage().contains("playback mode") == true && card.getCardMode() == 0) {
                                	task.setStatusMessage("Transfer suspended. Card in playback mode.");
                                } else {
                                	// Any other failure sets status 8 again with a retry message
                                	// and logs the exception.
                                	task.setStatus("Transfer failed. Trying again later.", 8);
                                	log.error("checkRunTransfer.run - ",e);
                                }
                            } else {
                                task.setStatus("Transfer failed. Trying again later.", 8);
                                log.error("checkRunTransfer.run - ",e);
                            }
                        }
                        finally {
                        	// Cleanup and the false notification run after every status 8 pass,
                        	// whether it succeeded, failed or had no card.
                        	task.cleanup();

                            pcs.firePropertyChange(PROP_TRANSFERING_FILES, true, false);
                        }

                        // next...
                        break;
                    } // End if encoded
                    // Reaching this line means the task was not status 8; clearing it keeps the
                    // join below from running when the scan finds nothing.
                    task = null;
                } // End for loop

                // After a transfer, the loop waits up to one second on the task's join before the
                // regular one-second pause.
                if (task != null) {
                    try {
                        task.join(1000L);
                    } catch (Exception e) {
                        System.out.println("Waiting on last transfer task complete. Exception " + e);
                    }
                }

                try {
                    wait(1000L);
                } catch (Exception e) {
                }
            } // End infi loop

        } // End run
    }; // End checkRunTransfer

    /**
     * Builds the table and the button bar first and starts both scheduler threads last, so msg,
     * tableModel and card are set before either thread reads them.
     */
    public ImportPanel() {
        // getResource resolves these image paths relative to HMPUtility's package.
        smallThrobber = new ImageIcon(HMPUtility.class.getResource("images/throbber_small.gif"));
        smallPlay = new ImageIcon(HMPUtility.class.getResource("images/smallPlay.png"));
        smallDone = new ImageIcon(HMPUtility.class.getResource("images/editSave.png"));
        smallPause = new ImageIcon(HMPUtility.class.getResource("images/smallPause.png"));
        smallRec = new ImageIcon(HMPUtility.class.getResource("images/rec_small.png"));

        // Both the DataManager singleton and its card are read only here; this class never
        // reassigns card.
        dataMgr = DataManager.getInstance();
        card = dataMgr.getCard();

        this.setPreferredSize(new Dimension(400,400));
        tableModel = new TaskTableModel();
        tableTasks = new JTable(tableModel);
        initTable(tableTasks);

        this.setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(tableTasks);
        scroll.setBackground(Color.WHITE);
        add(scroll, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Dark red bold label that the encoder thread uses for the free-space hint.
        msg = new JLabel("");
        msg.setForeground(new Color(153, 9, 0));
        msg.setFont(new Font("Arial", Font.BOLD, 12));
        bottomPanel.add(msg);
        bottomPanel.add(new JButton(importAction));
        bottomPanel.add(new JButton(new AbstractAction("Delete Task") {
            static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                int[] rowsSelected = tableTasks.getSelectedRows();

                QueueTask task;
                // Selected tasks are gathered first and removed afterwards, because each removal
                // deletes a model row and shifts the indices of the rows still selected.
                Vector tasksToRemove = new Vector();

                for (int i=0; i < rowsSelected.length; i++) {
                    // Throughout this class, column -1 asks the model for the row's QueueTask
                    // itself rather than a cell value.
                    task = (QueueTask)tableTasks.getModel().getValueAt(rowsSelected[i], -1);

                    tasksToRemove.add(task);
                }

                // Go through tasks to remove
                for (Iterator iter = tasksToRemove.iterator(); iter.hasNext(); ) {
                    task = (QueueTask)iter.next();

                    removeTask(task);
                }
            }
        }));
        bottomPanel.add(new JButton(new AbstractAction("Clear Done Tasks") {
            static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
            	// Same two-step pattern as Delete Task: indices are read while the model is
            	// unchanged, and then the tasks for which isTaskComplete is true are removed.
            	int rows = tableTasks.getModel().getRowCount();

                QueueTask task;
                Vector tasksToRemove = new Vector();

                for (int i=0; i < rows; i++) {
                    task = (QueueTask)tableTasks.getModel().getValueAt(i, -1);

                    if (task.isTaskComplete()) {
                    	tasksToRemove.add(task);
                    }
                }

                // Go through tasks to remove
                for (Iterator iter = tasksToRemove.iterator(); iter.hasNext(); ) {
                    task = (QueueTask)iter.next();

                    removeTask(task);
                }
            }
        }));

        // The button bar sits above the table.
        add(bottomPanel, BorderLayout.NORTH );

        checkEncodeThread = new Thread(checkRunEncoder, "ImportPanel Encoder Monitor");
        checkEncodeThread.start();

        checkTransferThread = new Thread(checkRunTransfer, "ImportPanel Transfer Monitor");
        checkTransferThread.start();

        this.validate();
    }

    /**
     * Appends to the end of the queue, so both scans reach the new task after every existing one;
     * it also subscribes rowUpdater and adds the table row.
     */
    public void addTask(QueueTask task) {
        tasksVector.add(task);
        task.addPropertyChangeListener(rowUpdater);

        tableModel.addRow(task);

        // wake up schedulers (encoder & transfer) threads
        synchronized (checkEncodeThread) {
            // notify may only be called while holding the monitor of the object it is called on,
            // which is why each call sits in a synchronized block on that Thread object.
            checkEncodeThread.notify();
        }
        synchronized (checkTransferThread) {
            checkTransferThread.notify();
        }
    }

    /**
     * Stops and cleans up the task, drops it from the queue and the model, and then notifies both
     * schedulers; removing a task also changes which task the encoder treats as the previous one
     * in its interference check.
     */
    public void removeTask(QueueTask task) {
    	task.stopTask();
		task.cleanup();
    	
        tasksVector.remove(task);

        tableModel.removeRow(task);

        // wake up schedulers (encoder & transfer) threads
        synchronized (checkEncodeThread) {
            checkEncodeThread.notify();
        }

        synchronized (checkTransferThread) {
            checkTransferThread.notify();
        }
    }

    /**
     * Set the style, width, and editors for the table.
     *
     * @param table
     */
    private void initTable(JTable table) {
        TableColumn column = null;

        // Selected row color
        table.setSelectionBackground(new Color(170, 170, 170));
        table.setBackground(Color.white);
        // Status Column
        column = table.getColumn(" ");
        column.setCellRenderer(new StatusRenderer());
        // Width, minimum and maximum are all 20, and resizing is off, so the status icon column
        // stays at that size.
        column.setWidth(20);
        column.setMinWidth(20);
        column.setMaxWidth(20);
        column.setResizable(false);

        // Title column
        column = table.getColumn("Task");
        column.setWidth(160);
        column.setMinWidth(160);
        column.setResizable(true);

        // Description
        column = table.getColumn("Status");
        column.setResizable(true);

        // Progress Bar
        column = table.getColumn("Progress");
        column.setCellRenderer(new ProgressBarRenderer());
        column.setWidth(80);
        column.setMinWidth(80);
        column.setResizable(true);

        // ETA
        column = table.getColumn("Time Left");
        column.setCellRenderer(new ETARenderer());
        column.setWidth(80);
        column.setResizable(true);
    }
    
    /**
     * Creates a temp file in the given directory and always returns zero.
     * 
     * @param dir
     * @return
     * @throws IOException
     */
    private static long getDiskSpace(File dir) throws IOException {
        // createTempFile throws IOException when the directory cannot be written to, and each call
        // creates a new file with a generated name.
        File.createTempFile("dummy", "none", dir);
        
        return 0L;
    }
    

    /**
     * Test harness: configures basic log4j output at INFO, times ten getDiskSpace calls on a fixed
     * drive path, and then shows the panel alone in a frame.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        System.setProperty("jj2000.j2k.entropy.encoder.StdEntropyCoder.nthreads", "0");
        
        long start = System.currentTimeMillis();
        int loops = 10;
        for (int i = 0; i < loops; i++) {
			try {
				// The first IOException is printed and ends the loop early.
				System.out.println("disk space " + getDiskSpace(new File("E:\\")));
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}	
        }
        long end = System.currentTimeMillis();
        System.out.println("getDiskSpace performance: " + loops + " times in " + (end-start) + "ms.");
        
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.info("Couldn't apply System look and feel. dang.");
        }

        ImportPanel b = new ImportPanel();
        JFrameAnimated frame = new JFrameAnimated("ImportPanel Test frame");
        frame.setDefaultCloseOperation(JFrameAnimated.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.add(b);
        frame.setVisible(true);
        // pack after setVisible resizes the visible frame to fit the panel's preferred 400x400
        // size.
        frame.pack();
    }


    /**
     * Shows a Long count of seconds as a short time string in a right-aligned label; values that
     * are not numbers are shown as plain text.
     */
    public class ETARenderer extends DefaultTableCellRenderer {
        static final long serialVersionUID = 1L;
        JLabel defaultLbl = new JLabel();
        JPanel pan = new JPanel(new BorderLayout());

        public ETARenderer() {
            pan.setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
            pan.add(defaultLbl,BorderLayout.EAST);
            defaultLbl.setBackground(Color.WHITE);
            pan.setOpaque(true);
        }

        /**
         * Hours and minutes come from the value cast to int, seconds from the long itself. For
         * 3725 this gives hrs 1, mins 2, sec 5, so "01h 02m05s"; 125 gives " 2m 05s" and 7 gives "
         * 7s". A leading field is space-padded and any field after it is zero-padded.
         */
        public String getSecondsInString(long seconds) {
            int hrs = 0, mins = 0, sec = 0;

            String txtTimeLeft = "";

            hrs = (int)seconds / 3600;
            mins = ((int)seconds % 3600) / 60;
            sec = (int)(seconds % 60);

            if (hrs > 0) {
                txtTimeLeft += String.format("%02dh ", hrs);
            }

            if (mins > 0) {
                if (txtTimeLeft.length() > 0) {
                    txtTimeLeft += String.format("%02dm", mins);
                } else {
                    txtTimeLeft += String.format("%2dm ", mins);
                }
            }
            if (txtTimeLeft.length() > 0) {
                txtTimeLeft += String.format("%02ds", sec);
            } else {
                txtTimeLeft += String.format("%2ds", sec);
            }

            return txtTimeLeft;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The value must not be null, since toString is called before any check.
            defaultLbl.setText(value.toString());
            JComponent returnComponent = defaultLbl;


            if (value instanceof Number) {
                // the task shown in this row
                QueueTask tags = (QueueTask)table.getModel().getValueAt(row, -1);
                if (tags != null) {
                    // The cast needs the Number to be a Long; any other Number subtype throws
                    // ClassCastException. The padded panel is returned only when the row has a
                    // task.
                    defaultLbl.setText(getSecondsInString(((Long)value).longValue()));
	                if (isSelected) {
	                    defaultLbl.setForeground(table.getSelectionForeground());
	                    pan.setBackground(table.getSelectionBackground());
	                } else {
	                    defaultLbl.setForeground(table.getForeground());
	                    pan.setBackground(table.getBackground());
	                }
	                returnComponent = pan;
                }
            } 

            return returnComponent;
        }
    }

    public class ProgressBarRenderer extends DefaultTableCellRenderer {
        static final long serialVersionUID = 1L;
        JPanel pan = new JPanel(new BorderLayout());
        JProgressBar pb = new JProgressBar();

        public ProgressBarRenderer() {
            pb.setStringPainted(true);
            pan.setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
            pan.add(pb,BorderLayout.CENTER);
            pan.setBackground(Color.WHITE);
            pan.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            Component returnComponent = null;
            // A value that is not a number gets a new plain label on every call; the shared panel
            // and bar are returned only for numbers whose row has a task.
            returnComponent = new JLabel(value.toString());

            if (value instanceof Number) {
                // the task shown in this row
                QueueTask tags = (QueueTask)table.getModel().getValueAt(row, -1);

                if (tags != null) {
                    // The bar shows the task's own progress percent, cut to an int, rather than
                    // the cell value, and keeps JProgressBar's default range of 0 to 100.
                    pb.setValue((int)tags.getProgressPercent());
                    returnComponent = pan;
                }
            }

            return returnComponent;
        }
    }

    public class StatusRenderer extends DefaultTableCellRenderer {
        static final long serialVersionUID = 1L;
        JLabel defaultLbl = new JLabel();

        public StatusRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            Component returnComponent = defaultLbl;
            
            
            if (isSelected) {
                defaultLbl.setBackground(table.getSelectionBackground());
            } else {
                defaultLbl.setBackground(table.getBackground());
            }
            defaultLbl.setText(value.toString());


            if (value instanceof Number) {
                defaultLbl.setText("");

                // cast to status code to Integer
                int statusCode = (Integer)value;

                // Codes map to icons: 0 play, 5 and 7 done, 6 throbber, 9 rec, and any other code
                // pause.
                if (statusCode == 0) {
                    defaultLbl.setIcon(smallPlay);
                } else if (statusCode == 5 || statusCode == 7) {
                    defaultLbl.setIcon(smallDone);
                } else if (statusCode == 6) {
                    defaultLbl.setIcon(smallThrobber);
                } else if (statusCode == 9) {
                    defaultLbl.setIcon(smallRec);
                } else {
                    defaultLbl.setIcon(smallPause);
                }

                // A JLabel paints its background only when opaque, so the selection colour set
                // above shows only from here on; the label is shared, so it stays opaque for later
                // calls.
                defaultLbl.setOpaque(true);
            }

            return returnComponent;
        }
    }
    
	private AbstractAction importAction = new AbstractAction("Import") {

		static final long serialVersionUID = 1L;

		// Shows a popup just below the pressed button with the three import actions; the event
		// source must be a JButton, or the cast fails.
		public void actionPerformed(ActionEvent e) {
            JPopupMenu menu = new JPopupMenu();
            
            menu.add(new JMenuItem(importVideoAction));
            menu.add(new JMenuItem(importAudioAction));
            menu.add(new JMenuItem(importClipListAction));

            JButton button = (JButton)e.getSource();
            menu.show(button, 0, button.getHeight());
		}
	};
    
    /**
     * Reset to false at the start of each import action, and true afterwards only when the wizard
     * returned no task.
     */
    public boolean importActionCancelled = false; 
    /**
     * Shared by all three import actions, so each wizard starts browsing from the file last picked
     * in any of them.
     */
    private File lastImportFile = null;

    public Action importVideoAction = new AbstractAction("Video") {
		static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
        	importActionCancelled = false;
        	
        	ImportVideoWizard wiz = new ImportVideoWizard(HMPUtility.getInstance());
        	wiz.setLocationRelativeTo(ImportPanel.this);
        	wiz.setModal(true);
        	wiz.pack();
        	
        	if (lastImportFile != null) {
        		wiz.setBrowseStartDirectory(lastImportFile);
        	}
        	
        	// The wizard is modal, so setVisible blocks until it closes and getTask is read only
        	// after the user has finished; a null task counts as a cancel.
        	wiz.setVisible(true);

        	QueueTask task = wiz.getTask();
        	
        	if (task != null) {
        		lastImportFile = wiz.getSelectedFile();
        		addTask(task);
        	} else {
        		importActionCancelled = true;
        	}
        }
    };

    public Action importAudioAction = new AbstractAction("Audio") {
		static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
        	importActionCancelled = false;
        	
        	// Same flow as the video import, using the audio wizard.
        	ImportAudioWizard wiz = new ImportAudioWizard(HMPUtility.getInstance());
        	wiz.setLocationRelativeTo(ImportPanel.this);
        	wiz.setModal(true);
        	wiz.pack();
        	if (lastImportFile != null) {
        		wiz.setBrowseStartDirectory(lastImportFile);
        	}
        	wiz.setVisible(true);

        	QueueTask task = wiz.getTask();
        	
        	if (task != null) {
        		lastImportFile = wiz.getSelectedFile();
        		addTask(task);
        	} else {
        		importActionCancelled = true;
        	}
        }
    };

    public Action importClipListAction = new AbstractAction("Clip List") {
		static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
        	importActionCancelled = false;
        	
        	// Same flow as the video import, using the clip list wizard.
        	ImportClipListWizard wiz = new ImportClipListWizard(HMPUtility.getInstance());
        	wiz.setLocationRelativeTo(ImportPanel.this);
        	wiz.setModal(true);
        	wiz.pack();
        	if (lastImportFile != null) {
        		wiz.setBrowseStartDirectory(lastImportFile);
        	}
        	wiz.setVisible(true);

        	QueueTask task = wiz.getTask();
        	
        	if (task != null) {
        		lastImportFile = wiz.getSelectedFile();
        		addTask(task);
        	} else {
        		importActionCancelled = true;
        	}
        }
    };


    /**
     * Listeners added through these overrides are kept in pcs, which in this class fires only
     * PROP_TRANSFERING_FILES, and it fires from the transfer thread, so they run there and not on
     * the Swing event thread.
     */
    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	pcs.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	pcs.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    	pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    	pcs.removePropertyChangeListener(listener);
    }
    
    long lastTableRefresh = 0L;
	
}
