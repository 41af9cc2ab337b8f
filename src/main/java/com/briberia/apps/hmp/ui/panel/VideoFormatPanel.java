/*
 * Lets the user pick a bit rate and a field rate in two combo boxes, and turns a media file's
 * frame size plus those choices into a VideoFormat. Changing the field rate rebuilds the bit-rate
 * list, so the two boxes stay in step. getVideoFormat(File) reads a size from the file: the middle
 * frame of a JPEG 2000 movie, the raster of an AVI, or an image loaded through ImageCache. It
 * hands that size to getVideoFormat(int, int), which maps known sizes to format indices. The
 * videoFormat field, set once during construction, is the fallback whenever the size is unknown or
 * reading fails.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.work.validation.VideoValidator;
import com.briberia.apps.hmp.xImport.MorganAviFile;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Class relies responsible for present a UI to configuration VideoFormat used
 * with validator and filer
 */
public class VideoFormatPanel extends JPanel {

    static final long serialVersionUID = 7693671548361683171L;

    private static final Logger log = Logger.getLogger(VideoFormatPanel.class);

    /**
     * Assigned only at the end of initUIComponent, and returned whenever no size matches or the
     * file cannot be read.
     */
    private VideoFormat videoFormat;

    /**
     * Selected items are compared with equals against the padded constants below, so item text and
     * constants must stay identical.
     */
    private JComboBox<String> bitRate;
    private JComboBox<String> fieldRate;

    /**
     * The leading spaces are part of the values and must match the combo items exactly.
     */
    private static String FIELD_RATE_50 = " 50 Hz", FIELD_RATE_60 = " 60 Hz";

    /**
     * BITRATE_60 is offered only with 50 Hz and BITRATE_70 only with 60 Hz; 100 Mbps is the second
     * item in both lists.
     */
    private static String BITRATE_60 = "  60 Mbps", BITRATE_70 = "  70 Mbps", BITRATE_100 = " 100 Mbps";

    /**
     * Creates VideoFormatPanel
     */
    public VideoFormatPanel() {
        super();
        initUIComponent();
    }

    /**
     * Column 0 label cell: left-aligned, not stretched, with 9 px of extra width.
     */
    private GridBagConstraints getLabelConstraints(int row) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.ipadx = 9;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0D;
        gridBagConstraints.weighty = 0.0D;
        return gridBagConstraints;
    }

    /**
     * Column 1 field cell: fills its row horizontally and takes all spare width (weightx 1).
     */
    private GridBagConstraints getFieldConstraints(int row) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.weighty = 0.0D;
        return gridBagConstraints;
    }

    /**
     * Like getLabelConstraints but anchored top-left, so the Note label lines up with the first
     * line of a wrapped message.
     */
    private GridBagConstraints getMessageLabelConstraints(int row) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.ipadx = 9;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0D;
        gridBagConstraints.weighty = 0.0D;
        return gridBagConstraints;
    }

    /**
     * With weighty 1 this row absorbs spare vertical space, keeping the rows above packed at the
     * top.
     */
    private GridBagConstraints getMessageFieldConstraints(int row) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.weighty = 1.0D;
        return gridBagConstraints;
    }

    /**
     * Init UI component with combo added
     */
    protected void initUIComponent() {
        log.debug("Constructing a new VideoFormatPanel");

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(9, 9, 9, 22));

        // The same 200x150 size is used as both preferred and maximum size.
        final Dimension dimension = new Dimension(200, 150);
        setPreferredSize(dimension);
        setMaximumSize(dimension);

        final Dimension dimension1 = new Dimension(80, 24);

        bitRate = new JComboBox<>();
        bitRate.setPreferredSize(dimension1);
        bitRate.addItem(BITRATE_70);
        bitRate.addItem(BITRATE_100);

        fieldRate = new JComboBox<>();
        fieldRate.setPreferredSize(dimension1);
        fieldRate.addItem(FIELD_RATE_50);
        fieldRate.addItem(FIELD_RATE_60);
        // The listener is attached after the items are added, so adding them triggers no rebuild;
        // later selections rebuild bitRate.
        fieldRate.addActionListener(getFieldRateActionListener());

        add(new JLabel("Bit Rate:"), getLabelConstraints(0));
        add(bitRate, getFieldConstraints(0));

        add(new JLabel("Field Rate:"), getLabelConstraints(1));
        add(fieldRate, getFieldConstraints(1));

        // Empty labels form a spacer row between the combos and the note.
        add(new JLabel("   "), getLabelConstraints(2));
        add(new JLabel("   "), getFieldConstraints(2));

        add(new JLabel("Note:"), getMessageLabelConstraints(3));
        add(new JLabel("<html>The field-rate apply to all selected HD media and not to SD media.</html>"), getMessageFieldConstraints(3));

        // Selects 100 Mbps; selecting 60 Hz next runs the field-rate listener, which rebuilds
        // bitRate as 70/100 and selects 100 Mbps again.
        bitRate.setSelectedIndex(1);
        fieldRate.setSelectedIndex(1);
        videoFormat = VideoFormat.getVideoFormat(-1);
    }

    private ActionListener getFieldRateActionListener() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Index 0 is 50 Hz, following the order in which initUIComponent adds the items.
                if (((JComboBox<?>) e.getSource()).getSelectedIndex() == 0) {
                    // 50 Hz
                    bitRate.removeAllItems();
                    bitRate.addItem(BITRATE_60);
                    bitRate.addItem(BITRATE_100);
                } else {
                    // 60 Hz
                    bitRate.removeAllItems();
                    bitRate.addItem(BITRATE_70);
                    bitRate.addItem(BITRATE_100);
                }
                // Always reselects the second item, 100 Mbps, so an earlier bit-rate choice is
                // reset whenever the field rate changes.
                bitRate.setSelectedIndex(1);
            }
        };
    }

    /**
     * Get VideoFormat with size from frame
     *
     * @param file to get frame and size
     * @return the VideoFormat find with validation
     */
    public VideoFormat getVideoFormat(File file) {

        // Starts from the stored fallback; the branches below may replace it.
        VideoFormat videoFormat = getVideoFormat();
        BufferedImage bufferedImage = null;
        try {

            if (VideoValidator.isJPEG2000(file)) {
                final MovieFrameExtractor movieFrameExtractor = new MovieFrameExtractor(file);
                final int frameCount = movieFrameExtractor.getFrameCount();
                // Picks the frame just past the midpoint: with 100 frames, 100/2 = 50 plus 1
                // requests frame 51.
                bufferedImage = movieFrameExtractor.getFrame(frameCount / 2 + 1);
            } else if (VideoValidator.isAVI(file)) {
                final MorganAviFile morganAviFile = new MorganAviFile(file.getAbsolutePath());
                // The AVI size comes from its raster fields, so bufferedImage stays null and the
                // check below is skipped.
                videoFormat = getVideoFormat(morganAviFile.getRasterWidth(), morganAviFile.getRasterHeight());
            } else {
                // The force flag is set only around this one getImage call and is cleared right
                // after it.
                ImageCache.setForceCacheUpdate(true);
                bufferedImage = ImageCache.getImage(file.toURI().toURL()).getImage();
                ImageCache.setForceCacheUpdate(false);
            }

            if (bufferedImage != null) {
                videoFormat = getVideoFormat(bufferedImage.getWidth(), bufferedImage.getHeight());
            }
        } catch (final Exception e) {
            // Any failure while probing is logged, and the format held at that point is returned.
            log.error("Error: ", e);
        }

        return videoFormat;
    }

    /**
     * Get VideoFormat with size from frame
     *
     * @param width to get format
     * @param height to get format
     * @return VideoFormat for size
     */
    public VideoFormat getVideoFormat(int width, int height) {
        // Heights or widths that match no case fall through and return this fallback.
        VideoFormat videoFormat = this.videoFormat;

        // Height picks the case and width must match exactly: 720x486 and 720x576 are SD, 1280x720
        // and 1920x1080 are HD; only the HD cases read the field rate.
        switch (height) {
            case 486:
                if (width == 720) {
                    // NTSC
                    videoFormat = VideoFormat.getVideoFormat(0);
                    // SD formats get a rate written onto the returned object: 100 when 100 Mbps is
                    // selected, otherwise 70.
                    if (bitRate.getSelectedItem().equals(BITRATE_100)) {
                        videoFormat.setRate(100);
                    } else {
                        videoFormat.setRate(70);
                    }

                }
                break;
            case 576:
                if (width == 720) {
                    // PAL
                    videoFormat = VideoFormat.getVideoFormat(1);
                    if (bitRate.getSelectedItem().equals(BITRATE_100)) {
                        videoFormat.setRate(100);
                    } else {
                        // Any selection other than 100 Mbps gives 60 here, including 70 Mbps.
                        videoFormat.setRate(60);
                    }
                }
                break;
            case 720:
                if (width == 1280) {
                    // HD 720
                    if (fieldRate.getSelectedItem().equals(FIELD_RATE_50)) {
                        // 50
                        if (bitRate.getSelectedItem().equals(BITRATE_100)) {
                            videoFormat = VideoFormat.getVideoFormat(5);
                        } else {
                            videoFormat = VideoFormat.getVideoFormat(9);
                        }
                    } else {
                        // 60
                        if (bitRate.getSelectedItem().equals(BITRATE_100)) {
                            videoFormat = VideoFormat.getVideoFormat(4);
                        } else {
                            videoFormat = VideoFormat.getVideoFormat(8);
                        }
                    }
                }
                break;
            case 1080:
                if (width == 1920) {
                    // HD 1080
                    if (fieldRate.getSelectedItem().equals(FIELD_RATE_50)) {
                        // 50
                        if (bitRate.getSelectedItem().equals(BITRATE_100)) {
                            videoFormat = VideoFormat.getVideoFormat(3);
                        } else {
                            videoFormat = VideoFormat.getVideoFormat(7);
                        }
                    } else {
                        // 60
                        if (bitRate.getSelectedItem().equals(BITRATE_100)) {
                            videoFormat = VideoFormat.getVideoFormat(2);
                        } else {
                            videoFormat = VideoFormat.getVideoFormat(6);
                        }
                    }
                }
                break;
            default:
                break;
        }

        return videoFormat;
    }

    /**
     * Returns the current video format
     *
     * @return the current VideoFormat
     */
    public VideoFormat getVideoFormat() {
        // Returns the fallback set at construction; it does not reflect the current combo
        // selections.
        log.debug("Getting video format: " + videoFormat);
        return videoFormat;
    }

}
