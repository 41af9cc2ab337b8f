/*
 * Shows a table of import tasks and drives them through two background monitor threads. One thread
 * starts encoding; the other copies finished work to a card and registers the resulting assets
 * with the DataManager. Tasks enter through addTask, which appends them to a shared Vector,
 * subscribes rowUpdater so each task's property changes refresh its table cell, and adds a model
 * row; removeTask stops and cleans up a task and drops it from both. Each monitor loop copies the
 * Vector every cycle, acts on at most one task per pass chosen by its integer status code, then
 * waits about a second. The transfer thread fires PROP_TRANSFERING_FILES through the panel's own
 * PropertyChangeSupport around each transfer attempt.
 */
package com.briberia.apps.hmp.xImport;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.JFrameAnimated;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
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

public class ImportPanel extends JXPanel 
{
    static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ImportPanel.class);
    
    /**
     * Shared task list, written by addTask and removeTask and read by both monitor threads. Each
     * loop copies it at the start of a pass, so its index walk sees a fixed list while tasks come
     * and go.
     */
    private Vector<QueueTask> tasksVector = new Vector<QueueTask>();
    
    // ui
    private JTable tableTasks = null;
    /**
     * These threads run checkRunEncoder and checkRunTransfer and are started at the end of the
     * constructor. addTask and removeTask lock on them, so those methods need a fully constructed
     * panel.
     */
    private Thread checkEncodeThread = null;
    private Thread checkTransferThread = null;
    
    private ImageIcon smallThrobber = null;
    private ImageIcon smallPlay = null;
    private ImageIcon smallDone = null;
    private ImageIcon smallPause = null;
    private ImageIcon smallRec = null;
    private ImageIcon downArrow = null;
    JButton importBtn;
    /**
     * Warning label above the table. The encoder loop writes a free-space notice here and clears
     * it once the current encoding task reaches status 5 or more.
     */
    private JLabel msg;
    private DataManager dataMgr;
    private TaskTableModel tableModel;
    
    /**
     * Fired on pcs as false to true just before a card transfer, and as true to false in the
     * finally after it. The finally also fires when no connection was found and nothing was sent.
     */
    public static final String PROP_TRANSFERING_FILES = "transferingFiles"; 
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    /**
     * Listens to every added task and maps each property name to the model column index passed to
     * updateRow: ProgressValue to 3, EtaValue to 4, StatusCodeValue to 0 and StatusMessage to 2.
     * Other names, and events whose source is not a QueueTask, change nothing.
     */
    PropertyChangeListener rowUpdater = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            log.debug("EVENT 1: "+evt.getSource());
            if (evt.getSource() instanceof QueueTask) {
                log.debug("EVENT 2");
                QueueTask task = (QueueTask) evt.getSource();
                String propertyName = evt.getPropertyName();
                if (propertyName.equals("ProgressValue")) {
                    log.debug("EVENT 3");
                    tableModel.updateRow(task, 3);
                } else if (propertyName.equals("EtaValue")) {
                    log.debug("EVENT 4");
                    tableModel.updateRow(task, 4);
                } else if (propertyName.equals("StatusCodeValue")) {
                    log.debug("EVENT 5");
                    tableModel.updateRow(task, 0);
                } else if (propertyName.equals("StatusMessage")) {
                    log.debug("EVENT 6");
                    tableModel.updateRow(task, 2);
                }
                log.debug("EVENT 7");
            }
            
        }
    };
    
    
    /**
     * Last task the encoder loop started. It is kept across passes so later cycles can show its
     * disk-space estimate or clear the message.
     */
    private QueueTask currEncTask = null;
    
    /**
     * Each pass walks a copy of the list from the top. Tasks with status 5 or more are passed
     * over, the first task with status 0 is started, and any other status stops the walk so
     * nothing behind it starts. Example: statuses [7, 5, 0] start the third task, while [7, 2, 0]
     * start nothing because the second task halts the scan.
     */
    Runnable checkRunEncoder = new Runnable()
    {
        // run is synchronized on this Runnable so the wait calls below own its monitor. Each cycle
        // waits twice for up to a second, so a pass comes roughly every two seconds.
        public synchronized void run()
        {
            int runAtIndex = -1;
            QueueTask ql = null;
            while(true)
            {
                Vector<QueueTask> tasks = new Vector<QueueTask>(tasksVector);
                for (int i=0; i < tasks.size(); i++)
                {
                    ql = tasks.get(i);
                    int status = ql.getStatus();
                    if (status == 0)
                    {
                        runAtIndex = i;
                        // check if there's any conflicts with previous task
                        if (i > 0)
                        {
                            QueueTask prevTask = tasks.get(i - 1);
                            if ((prevTask.getStatus() < 7 
                                    || prevTask.getStatus() == 8) 
                                && prevTask.isWorkInterfering(ql)) {
                                runAtIndex = -1;
                                ql = null;
                                break;
                            }
                        }
                        
                        ql.setPriority(3);
                        
                        // work with first one on list...    
                        try
                        {
                            ql.start();
                            currEncTask = ql;
                        }
                        catch (Exception e)
                        {
                            log.error("Error starting QueueTask, continue to the next", e);
                        }
                        // Only one task is started per pass. If start threw, the error was logged,
                        // the pass still ends here, and currEncTask keeps its previous value.
                        break;
                    }
                    else if (status >= 5)
                    {
                        // done with encoding, look at the next one
                        ql = null;
                        runAtIndex = -1;
                        continue;
                    }
                    
                    // Any status from 1 to 4, or below 0, ends the walk with nothing started, so
                    // such a task blocks every task after it in the list.
                    runAtIndex = -1;
                    ql = null;
                    break;
                }

                try 
                {
                    this.wait(1000);
                }
                catch (Exception e) 
                {
                    log.error("checkRunEncoder.run - Waiting on last encode task complete.", e);
                }
                
                // The approximate encoded size is only asked for while the task is below status 5,
                // and a size of 0 or less leaves the current message as it is. From status 5
                // onward the message is cleared on every cycle.
                if (currEncTask != null) {
                    // check if task needs to estimate encoding disk space
                    if (currEncTask.getStatus() < 5) {
                        long encSize = currEncTask.getEncodedEssenceApproxSize();
                        if (encSize > 0) {
                            msg.setText("Please make sure there is "+U.formatDiskSize(encSize)+" of free space on your disk for the encoding process");
                        }                        
                    } else {
                        msg.setText("");
                    }
                }
                
                try
                {
                    this.wait(1000);
                }
                catch (Exception e){}
                    
            }
        }
    };
    
    /**
     * Each pass handles only the first task with status 8 in a copy of the list. With a connection
     * it copies the task's files to the card and registers the resulting assets; without one it
     * marks the task Completed at status 7. Most failures set status 8 again, so a later pass
     * retries the task.
     */
    Runnable checkRunTransfer = new Runnable()
    {
        public synchronized void run()
        {
            QueueTask ql = null;
            int runAtIndex = -1;
            while(true)
            {
                Vector<QueueTask> tasks = new Vector<QueueTask>(tasksVector);
                for (int i=0; i < tasks.size(); i++)
                {
                    ql = tasks.get(i);
                    // ql is reset to null for each skipped task, so after the loop it is non-null
                    // only when a task was handled in this pass. The join below relies on that.
                    if (ql.getStatus() == 8)
                        runAtIndex = i;
                    else 
                    {
                        runAtIndex = -1;
                        ql = null;
                        continue;
                    }
                    
                    // work with first one on list...    
                    try
                    {
                        if (ConnectionManager.getInstance().isConnected()) {
                            // The event goes out before the copy starts, so listeners see a
                            // transfer as running for its whole duration.
                            pcs.firePropertyChange(PROP_TRANSFERING_FILES, false, true);
                            
                            ql.transferFilesToCard();
                            
                            // add assets to Data Mgr
                            HMPObjectInterface object = ql.getEncodedEssence();
                            // Without createClipList, the encoded object is added as it is. A
                            // ClipList brings its audio and video essences in first, then the list
                            // itself, then each clip, which is also added to that list.
                            if (! ql.getCreateClipList()) 
                            {
                                // just fucking add this asset
                                if (object instanceof VideoEssence) {
                                    dataMgr.add((VideoEssence) object);
                                } else if (object instanceof AudioEssence) {
                                    dataMgr.add((AudioEssence) object);
                                } else if (object instanceof ClipList) {
                                    ClipList cl = (ClipList) object;
                                    Vector<Clip> clips = cl.getZipClips();
                                    Vector<AudioEssence> auds = cl.getZipAudioEssences();
                                    Vector<VideoEssence> vids = cl.getZipVideoEssences();
                                    if (auds != null) {
                                        for (AudioEssence aud:auds)
                                            dataMgr.add(aud);
                                    }
                                    if (vids != null) {
                                        for (VideoEssence vid:vids)
                                            dataMgr.add(vid);
                                    }
                                    dataMgr.add(cl);
                                    if (clips != null) {
                                        for (Clip c:clips)
                                        {
                                            cl.addClip(c);
                                            dataMgr.add(c);
                                        }  
                                    }
                                }
                            }
                            else if (ql.getEncodedUID() != -1)
                            {
                                // get/make clip list to stuff assets into
                                ClipList cl;
                                // This branch runs only when getEncodedUID is not -1. With
                                // createClipList set and a UID of -1, nothing is added to the
                                // DataManager.
                                Clip c;
                                // The created clip list and clip are stored on the task. A retried
                                // transfer of the same task reuses them and their UIDs instead of
                                // taking new ones from the DataManager.
                                if (ql.getCreatedClipList() == null)
                                {
                                    cl = new ClipList();
                                    cl.setUID(dataMgr.getAvailableUID(DataManager.CLIPLIST));
                                    cl.setName(ql.getEncodedEssence().getDescription());
                                    ql.setCreatedClipList(cl);
                                }
                                else cl = ql.getCreatedClipList();
                                
                                // get/make clip to stuff assets into
                                if (ql.getCreatedClip() == null)
                                {
                                    c = new Clip(dataMgr.getAvailableUID(DataManager.CLIP));
                                    ql.setCreatedClip(c);
                                }
                                else c = ql.getCreatedClip();
                                
                                // assign master tasks's essence to clip
                                if (object instanceof VideoEssence) {
                                    // For video, the essence is linked to the clip by its UID and
                                    // the clip's thumbnail is refreshed. Clip and list are then
                                    // both committed before being handed to the DataManager.
                                    dataMgr.add((VideoEssence) ql.getEncodedEssence());
                                    c.setVideoBodyEssence(((VideoEssence) ql.getEncodedEssence()).getUID(), false);
                                    c.refreshThumbnail();
                                    cl.addClip(c);
                                    c.commit();
                                    cl.commit();
                                    dataMgr.add(cl);
                                    dataMgr.add(c);
                                    
                                    log.info("Committed cliplist: "+cl.getUID());
                                } else if (object instanceof AudioEssence) {
                                    // For audio, only the essence is registered; the clip list and
                                    // clip obtained above stay stored on the task without being
                                    // filled or added.
                                    dataMgr.add((AudioEssence) ql.getEncodedEssence());
                                } else if (object instanceof ClipList) {
                                    // just insert the assets from cliplist into datamgr
                                    ClipList incomingCL = (ClipList) object;
                                    Vector<Clip> clips = incomingCL.getZipClips();
                                    Vector<AudioEssence> auds = incomingCL.getZipAudioEssences();
                                    Vector<VideoEssence> vids = incomingCL.getZipVideoEssences();
                                    if (auds != null) {
                                        for (AudioEssence aud:auds)
                                            dataMgr.add(aud);
                                    }
                                    if (vids != null) {
                                        for (VideoEssence vid:vids)
                                            dataMgr.add(vid);
                                    }
                                    dataMgr.add(incomingCL);
                                    if (clips != null) {
                                        for (Clip cc:clips)
                                        {
                                            incomingCL.addClip(cc);
                                            dataMgr.add(cc);
                                        }  
                                    }
                                }
                            }
                        } else {
                            // With no card connection the task is closed as Completed at status 7
                            // and nothing is transferred. The finally below still runs cleanup and
                            // fires the true-to-false event.
                            ql.setStatus("Completed", 7);
                        }
                    }
                    catch (Exception e)
                    {
                        // Some IOExceptions only update the status message: one mentioning record
                        // mode while the card reports mode 1, or playback mode while it reports
                        // mode 0. In those cases break leaves the task loop after the finally
                        // runs, and the status code is not set here.
                        if (e instanceof IOException) {
                            if (e.getMessage() != null && e.getMessage().contains("record mode") && getCard().getCardMode() == 1) {
                                ql.setStatusMessage("Transfer suspended. Card is recording.");
                                break;
                            } else if (e.getMessage() != null && e.getMessage().contains("playback mode") && getCard().getCardMode() == 0) {
                                ql.setStatusMessage("Transfer suspended. Card in playback mode.");
                                break;
                            }
                        }
                        
                        // Every other failure puts the task back at status 8 with a retry message,
                        // so a later pass picks it up again.
                        ql.setStatus("Transfer failed. Trying again later.", 8);
                        log.error("checkRunTransfer.run - ", e);
                    }
                    finally
                    {
                        // Runs on every outcome, including the suspended cases and the unconnected
                        // Completed case.
                        ql.cleanup();
                        pcs.firePropertyChange(PROP_TRANSFERING_FILES, true, false);
                    }
                    // At most one transfer per pass: the walk stops after the first status-8 task,
                    // whatever the outcome.
                    break;
                }
                
                try 
                {
                    // give the last transfer task a moment to finish
                    if (ql != null)
                        ql.join(1000);
                }
                catch (Exception e) 
                {
                    System.out.println("Waiting on last transfer task complete. Exception "+e);
                }
                
                try
                {
                    // Polls about once a second. The wait is on this Runnable's monitor, which is
                    // held because run is synchronized.
                    this.wait(1000);
                }
                catch (Exception e){}
                    
            }
        }
    };
    
    /**
     * Builds the UI first and starts both monitor threads last, so the table model and the msg
     * label they touch already exist.
     */
    public ImportPanel() 
    {
        // Icon paths are resolved relative to HMPUtility's package, not this class's package.
        smallThrobber = new ImageIcon(HMPUtility.class.getResource("images/throbber_small.gif"));
        smallPlay = new ImageIcon(HMPUtility.class.getResource("images/smallPlay.png"));
        smallDone = new ImageIcon(HMPUtility.class.getResource("images/editSave.png"));
        smallPause = new ImageIcon(HMPUtility.class.getResource("images/smallPause.png"));
        smallRec = new ImageIcon(HMPUtility.class.getResource("images/rec_small.png"));
        downArrow = new ImageIcon(HMPUtility.class.getResource("images/down_arrow.png"));

        dataMgr = DataManager.getInstance();
        
        setMinimumSize(new Dimension(800, 600));
        setPreferredSize(new Dimension(800,600));
        tableModel = new TaskTableModel();
        tableTasks = new JTable(tableModel);
        // initTable looks columns up by header text, so the model's headers must include " ",
        // "Task", "Status", "Progress" and "Time Left". JTable.getColumn throws
        // IllegalArgumentException for a missing one.
        initTable(tableTasks);
        setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(tableTasks);
        sp.setBackground(Color.WHITE);
        add(sp, BorderLayout.CENTER);
        
        
        JPanel btnPan = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        msg = new JLabel("");
        msg.setForeground(new Color(153, 9, 0));
        msg.setFont(new Font("Arial", Font.BOLD, 12));
        btnPan.add(msg);
        // importAction is an instance field whose initializer runs before the constructor body, so
        // it is already set here.
        importBtn = new JButton(importAction);
        importBtn.setIcon(downArrow);
        importBtn.setHorizontalTextPosition(AbstractButton.LEFT);
        btnPan.add(importBtn);        
        btnPan.add(new JButton(new AbstractAction("Delete Task")
        {
            static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent evt)
            {
                // Tasks for all selected rows are collected before any removal, so every index is
                // read against the same row order. Column -1 is how this class asks the model for
                // a row's QueueTask.
                int[] selRows = tableTasks.getSelectedRows();
                Vector<QueueTask> qlToDelete = new Vector<QueueTask>();
                for (int i=0; i<selRows.length; i++)
                { 
                    QueueTask ql = (QueueTask) tableTasks.getModel().getValueAt(selRows[i], -1);
                    qlToDelete.add(ql);
                }
                
                // remove qts
                for (QueueTask qts:qlToDelete) 
                {
                    removeTask(qts);
                }
            }
        }));
        btnPan.add(new JButton(new AbstractAction("Clear Done Tasks")
        {
            static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent evt)
            {
                // Same two-step approach: tasks reporting isTaskComplete are gathered first, then
                // removed one by one.
                int rows = tableTasks.getModel().getRowCount();
                
                Vector<QueueTask> qlToDelete = new Vector<QueueTask>();
                for (int i=0; i<rows; i++)
                { 
                    QueueTask ql = (QueueTask) tableTasks.getModel().getValueAt(i, -1);
                    if (ql.isTaskComplete())
                        qlToDelete.add(ql);
                }
                
                // remove qts
                for (QueueTask qts:qlToDelete) 
                {
                    removeTask(qts);
                }
            }
        }));
        
        add(btnPan, BorderLayout.NORTH);
        
        // start task monitoring thread
        checkEncodeThread = new Thread(checkRunEncoder, "ImportPanel Encoder Monitor");
        checkEncodeThread.start();
        checkTransferThread = new Thread(checkRunTransfer, "ImportPanel Transfer Monitor");
        checkTransferThread.start();
        validate();
    }

    /**
     * Focus requests on the panel are passed to the Import button.
     */
    public boolean requestFocusInWindow() {
        return importBtn.requestFocusInWindow();
    }
    
    
    /**
     * The task goes into the shared list first so the monitor loops can see it, then gets the row
     * listener and a table row. Finally, notify is called on each monitor Thread object.
     */
    public void addTask(QueueTask ql)
    {
        tasksVector.add(ql);
        ql.addPropertyChangeListener(rowUpdater);
        tableModel.addRow(ql);
        
        synchronized (checkEncodeThread) {
            checkEncodeThread.notify();
        }
        synchronized (checkTransferThread) {
            checkTransferThread.notify();
        }
    }
    
    /**
     * The task is stopped and cleaned up before it is dropped from the list and model. A monitor
     * loop that already copied the list may still hold it for the rest of that pass.
     */
    public void removeTask(QueueTask ql)
    {
        ql.stopTask();
        // run general clean up
        ql.cleanup();
        tasksVector.remove(ql);
        tableModel.removeRow(ql);
        ql = null;
        
        synchronized (checkEncodeThread) {
            checkEncodeThread.notify();
        }
        synchronized (checkTransferThread) {
            checkTransferThread.notify();
        }
    }
    
    private void initTable(JTable t)
    {
        DefaultTableCellRenderer dfcr = null;
        
        t.setSelectionBackground(new Color(170, 170, 170));
        t.setBackground(Color.WHITE);
        
        // set status column
        TableColumn statusCol = t.getColumn(" ");
        statusCol.setCellRenderer(new StatusRenderer());
        statusCol.setWidth(20);
        statusCol.setMinWidth(20);
        statusCol.setMaxWidth(20);
        statusCol.setResizable(false);
        
        // set queue name column
        TableColumn queueCol = t.getColumn("Task");
        queueCol.setWidth(160);
        queueCol.setMinWidth(160);
        queueCol.setResizable(true);
        
        // set task info column
        TableColumn statusInfoCol = t.getColumn("Status");
        statusInfoCol.setResizable(true);
        
        // set progress column
        TableColumn progressCol = t.getColumn("Progress");
        progressCol.setCellRenderer(new ProgressBarRenderer());
        progressCol.setWidth(80);
        progressCol.setMinWidth(80);
        progressCol.setResizable(true);
        
        // set ETA
        TableColumn etaCol = t.getColumn("Time Left");
        etaCol.setCellRenderer(new ETARenderer());
        etaCol.setWidth(80);
        etaCol.setResizable(true);
    }
    
    /**
     * One label is reused for every cell. Integer values choose an icon: 0 play, 5 or 7 done, 6
     * throbber, 9 record, anything else pause. The text is then cleared so only the icon shows.
     */
    public class StatusRenderer extends DefaultTableCellRenderer
    {
        static final long serialVersionUID = 1L;
        
        JLabel defaultLbl = new JLabel();

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
        {
            JLabel c = defaultLbl;
            if ( isSelected )
                c.setBackground(table.getSelectionBackground());
            else
                c.setBackground(table.getBackground());
            
            c.setText(value.toString());
            if (value instanceof Number)
            {
                c.setText("");
                // A Number value is expected to be an Integer, as this cast requires.
                int status = ((Integer)value).intValue();
                if (status == 0)
                    c.setIcon(smallPlay);
                else if (status == 5 || status == 7)
                    c.setIcon(smallDone);
                else if (status == 6)
                    c.setIcon(smallThrobber);
                else if (status == 9)
                    c.setIcon(smallRec);
                else 
                    c.setIcon(smallPause);
                c.setOpaque(true);
            }
            
            return c;
        }
    }
    
    public class ETARenderer extends DefaultTableCellRenderer
    {
        static final long serialVersionUID = 1L;
        
        JLabel defaultLbl = new JLabel();
        
        JPanel pan = new JPanel(new BorderLayout());
        
        public ETARenderer()
        {
            pan.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
            pan.add(defaultLbl, BorderLayout.EAST);
            defaultLbl.setBackground(Color.WHITE);
            pan.setOpaque(true);
        }
        
        /**
         * Hours and minutes are printed only when above zero. After a leading part, later parts
         * are zero-padded; otherwise they are space-padded. Examples: 3725 gives "01h 02m05s", 125
         * gives " 2m 05s", 3605 gives "01h 05s", and 7 gives " 7s".
         */
        public String getSecondsInString(long secs) {
            String eta = "";
            int hrs = (int) secs / 3600;
            int minutes = (int) secs % 3600 / 60;
            int seconds = (int) (secs % 60);

            if (hrs > 0) {
                eta += String.format("%02dh ", hrs);
            }
            
            if (minutes > 0) {
                if (eta.length() > 0) {
                    eta += String.format("%02dm", minutes); // assuming corresponding hrs text
                } else {
                    eta += String.format("%2dm ", minutes);
                }
            }
            
            if (eta.length() > 0) {
                eta += String.format("%02ds", seconds);
            } else {
                eta += String.format("%2ds", seconds);
            }
            
            return eta;
        }

        /**
         * Number values are Long seconds and get the formatted text in a right-aligned, padded
         * panel coloured for the selection state. A Number row with no task, and any non-number
         * value, gets the bare label showing value.toString().
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
        {
            defaultLbl.setText(value.toString());
            JComponent c = defaultLbl;
            
            if (value instanceof Number)
            {
                QueueTask ql = (QueueTask) table.getModel().getValueAt(row, -1);
                if (ql != null)
                {
                    defaultLbl.setText(getSecondsInString(((Long)value).longValue()));
    
                    if (isSelected)
                    {
                        defaultLbl.setForeground(table.getSelectionForeground());
                        pan.setBackground(table.getSelectionBackground());
                    }
                    else
                    {
                        defaultLbl.setForeground(table.getForeground());
                        pan.setBackground(table.getBackground());
                    }
                    c = pan;
                }
            }
            return c;
        }
    }
    
    
    public class ProgressBarRenderer extends DefaultTableCellRenderer
    {
        static final long serialVersionUID = 1L;
        
        JPanel pan = new JPanel(new BorderLayout());
        JProgressBar pb = new JProgressBar();
        
        public ProgressBarRenderer()
        {
            pb.setStringPainted(true);

            pan.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
            pan.add(pb, BorderLayout.CENTER);
            
            pan.setBackground(Color.WHITE);
            pan.setOpaque(true);
        }
        
        /**
         * The bar shows the row task's getProgressPercent, not the cell value; the value only
         * decides between the bar and a fresh label with its text. One bar and panel serve all
         * rows, as Swing paints renderer components one cell at a time.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
        {
            JLabel defaultLbl = new JLabel(value.toString());
            JComponent c = defaultLbl;
            
            if (value instanceof Number)
            {
                
                QueueTask ql = (QueueTask) table.getModel().getValueAt(row, -1);
                if (ql != null)
                {
                    pb.setValue((int) ql.getProgressPercent());
                    
                    c = pan;
                }
            }
            
            return c;
        }
    }
    
       
    /**
     * Builds a new popup on each click from the current values of the three public import actions
     * and shows it just under the button. Actions assigned to those fields later therefore still
     * take effect.
     */
    private AbstractAction importAction = new AbstractAction("Import")
    {
        static final long serialVersionUID = 1L;
         
        public void actionPerformed(ActionEvent evt)
        {
            JPopupMenu importMenu = new JPopupMenu();
            JMenuItem mItem = null; 
            importMenu.add(new JMenuItem(importVideoAction));
            importMenu.add(new JMenuItem(importAudioAction));
            importMenu.add(new JMenuItem(importClipListAction));
            JButton btn = (JButton)evt.getSource();
            importMenu.show(btn, 0, btn.getHeight());
        }
    };
    
    public boolean importActionCancelled = false;
    
    /**
     * This field and the two below are public and non-final, so an owner can put in its own
     * action. importAction reads the field each time its menu is built.
     */
    public Action importVideoAction = new AbstractAction("Video")
    {
        static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent evt)
        {
            // no default behaviour
        }
    };
    
    public Action importAudioAction = new AbstractAction("Audio")
    {
        static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent evt)
        {
            // no default behaviour
        }
    };

    public Action importClipListAction = new AbstractAction("Clip List")
    {
        static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent evt)
        {
            // no default behaviour
        }
    };
    
    /**
     * Stand-alone test that times ten getDiskSpace probes of one drive, stopping at the first
     * IOException, then shows the panel in a JFrameAnimated with the system look and feel when
     * available.
     */
    public static void main(String[] args) 
    {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        System.setProperty("jj2000.j2k.entropy.encoder.StdEntropyCoder.nthreads", "0");
        
        long start = System.currentTimeMillis();
        int x = 10;
        for (int i = 0; i<x; i++) {
            try {
                System.out.println("disk space "+getDiskSpace(new File("E:\\")));
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        
        long end = System.currentTimeMillis();
        System.out.println("getDiskSpace performance: "+x+" times in "+(end-start)+"ms.");
        
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e){
            log.info("Couldn't apply System look and feel. dang.");
        }
        ImportPanel ipanel = new ImportPanel();
        JFrameAnimated f = new JFrameAnimated("ImportPanel Test frame");
        f.setDefaultCloseOperation(JFrameAnimated.EXIT_ON_CLOSE);
        f.setLocationRelativeTo(null);
        f.add(ipanel);
        f.setVisible(true);
        f.pack();
        
    }
    
    long lastTableRefresh = 0;
    
    /**
     * All four listener methods here delegate to pcs, so listeners added through the panel receive
     * the PROP_TRANSFERING_FILES events fired by the transfer thread.
     */
    @Override
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }
    
    @Override
    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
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
    
    /**
     * The card is read fresh from ConnectionManager on each call. It is used only to check the
     * card mode when a transfer throws.
     */
    private Card getCard() {
        return ConnectionManager.getInstance().getCard();
    }
    
    /**
     * createTempFile throws IOException when a file cannot be created in that directory, which
     * ends main's timing loop.
     */
    private static long getDiskSpace(File file) throws IOException {
        // only probes that a temp file can be created there; always returns 0
        File dummy = File.createTempFile("dummy", "none", file);
        return 0;
    }
}
