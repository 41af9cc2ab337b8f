/*
 * Shows playback status in one GridBag column: a bold title with a small coloured circle, a
 * thumbnail, and an HTML description. setIndicatorColor recolours the circle and, when blinking is
 * requested, starts a thread that switches the circle between the on colour and indicatorColorOff
 * every 500 ms. That thread stops once blink is false or a later call replaces blinkThread.
 * setDescription(Clip) builds HTML from the clip's fields and hands it to setDescription(String).
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that displays information about what the HMP server is doing to the
 * card, like playback clip name/type, duration,etc
 */
public class CardStatusFeedback extends JPanel {

    private static final long serialVersionUID = 1L;
    private JThumbPanel thumb;
    private JLabel title, desc, statusIndicatorLabel;
    /**
     * Both colours start grey, so blinking shows no visible change until setOffColor sets a
     * different off colour.
     */
    private Color indicatorColor = Color.GRAY, indicatorColorOff = Color.GRAY;
    /**
     * Volatile so each blink thread sees when it has been replaced or cleared; a thread keeps
     * running only while it is the current blinkThread.
     */
    private volatile Thread blinkThread = null;
    /**
     * Volatile because the blink thread re-reads it on every loop pass.
     */
    private volatile boolean blink;

    /**
     * Creates a new instance of CardStatusFeedback with a specified title.
     *
     * @param statusmsg
     */
    public CardStatusFeedback(String statusmsg) {
        super();
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        setOpaque(true);
        JPanel titleWrap = new JPanel();
        // The circle is 12 in size and starts in the off colour.
        statusIndicatorLabel = new JLabel(new HMPUtility.ColoredCircleIcon(indicatorColorOff, 12));
        title = new JLabel(statusmsg, JLabel.LEADING);
        title.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 18));

        title.setVerticalTextPosition(JLabel.BOTTOM);
        title.setHorizontalTextPosition(JLabel.LEADING);

        titleWrap.add(title);
        titleWrap.add(statusIndicatorLabel);

        // One constraints object is reused for all three rows; they share gridx 1 and sit at gridy
        // 0, 1 and 2.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 1;
        gbc.gridy = 0;
        add(titleWrap, gbc);
        // Preferred and minimum size are both 250x188, so the layout does not shrink the
        // thumbnail.
        thumb = new JThumbPanel(250, 188, true);
        thumb.setPreferredSize(new Dimension(250, 188));
        thumb.setMinimumSize(thumb.getPreferredSize());
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 1;
        gbc.gridy = 1;
        add(thumb, gbc);
        desc = new JLabel();
        desc.setVerticalTextPosition(JLabel.TOP);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 1;
        gbc.gridy = 2;
        add(desc, gbc);
        setBorder(BorderFactory.createTitledBorder("Playback Status"));
    }

    /**
     * Sets the color of the little circle indicating the status of the
     * playback/record
     *
     * @param color
     * @param b whether the indicator blinks
     */
    public void setIndicatorColor(Color color, boolean b) {
        indicatorColor = color;
        blink = b;
        statusIndicatorLabel.setIcon(new HMPUtility.ColoredCircleIcon(indicatorColor, 12));
        // A repeated call while blinking starts a new thread; the previous one sees blinkThread
        // changed and exits at its next loop check, at most about 500 ms later.
        if (blink) {
            blinkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean flag = false;
                    // blink false stops every blink thread, and the identity check stops only the
                    // superseded ones.
                    while (blink && blinkThread == Thread.currentThread()) {
                        try {
                            // flag starts false, so the first pass shows the off colour, since the
                            // on colour was just set. The circle then alternates: off, on, off,
                            // and so on.
                            if (flag) {
                                flag = false;
                                statusIndicatorLabel.setIcon(new HMPUtility.ColoredCircleIcon(indicatorColor, 12));
                            } else {
                                flag = true;
                                statusIndicatorLabel.setIcon(new HMPUtility.ColoredCircleIcon(indicatorColorOff, 12));
                            }
                            // Each phase lasts 500 ms, so one full on and off cycle takes one
                            // second.
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
            blinkThread.start();
        } else {
            // Clearing the reference makes any running blink thread leave its loop; the circle
            // keeps the on colour set above.
            blinkThread = null;
        }
    }

    /**
     * Sets the color of the little circle when the indicator is off
     *
     * @param color
     */
    public void setOffColor(Color color) {
        // Only stored; a running blink thread reads this field at each off phase, and the next
        // setIndicatorColor call uses it.
        indicatorColorOff = color;
    }

    /**
     * Sets clip description to player status panel
     *
     * @param theClip
     */
    public void setDescription(Clip theClip) {
        // getGraphics returns null while the label is not displayable, hence the check before
        // setting the hint.
        if (((Graphics2D) title.getGraphics()) != null) {
            ((Graphics2D) title.getGraphics()).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // Make clip description
        if (theClip != null) {
            thumb.setThumb(theClip.getThumbnail().getImage());

            // For example, a clip with UID 7 named Intro yields "Clip name: [7] Intro" followed by
            // its format and duration lines.
            String s = "<html>"
                    + "<b>Clip name:</b>" + " [" + theClip.getUID() + "] " + theClip.getName() + "<br>"
                    + "<b>Format:</b> " + theClip.getFormatString() + "<br>"
                    + "<b>Duration:</b> " + theClip.getDuration() + "<br>";
            // The AFD line is added only when the clip's video body has a fill essence.
            if (theClip.getVideoBody().getFillEssence() != null) {
                s += "<b>AFD Inserted:</b> " + theClip.getVideoBody().getFillEssence().getAfdCode_String() + "<br>";
            }
            setDescription(s);
            repaint();
        }
    }

    /**
     * Sets playout status description
     *
     * @param str
     */
    public void setDescription(String str) {
        desc.setText(str);
        // The preferred size is reset to 240x75 on every call, whatever the length of the text.
        desc.setPreferredSize(new Dimension(240, 75));
    }

    /**
     * Sets the text of the title label
     *
     * @param str
     */
    public void setTitle(String str) {
        title.setText(str);
    }

    /**
     * Returns the text of the title label
     *
     * @return
     */
    public String getTitle() {
        return title.getText();
    }
}
