/*
 * Shows one image as a fixed-size thumbnail with overlaid badges, and also acts as a table cell
 * renderer. setThumb is the hub: it keeps the unscaled source in thumb, scales a copy to fit
 * myWidth × myHeight, draws up to two text labels and an optional frame into that copy, and passes
 * it to imgReflected. paint then draws imgReflected, the AFD and audio badges, and the status icon
 * on top. The badge positions use imgratio, which setThumb computes. setText and setText2 re-run
 * setThumb on the stored original, but the font and colour setters don't, so they take effect only
 * when the next setThumb or setText call redraws the labels.
 */
package com.briberia.apps.hmp.ui.renderer;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.ReflectImage;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * JThumbPanel is a JPanel component that paints a thumbnail from an image.
 * The component also has special containers to display AFD values,
 * status icons, and a special container with reflection presence as
 * well.
 */
public class JThumbPanel extends JPanel implements TableCellRenderer {
    private static final long serialVersionUID = 320L;
    private static final Logger log = Logger.getLogger( JThumbPanel.class );
    /**
     * Set by setAFD as the loaded AFD image. It stays non-null only while a badge should show, and
     * paint checks it before drawing imgAfdStatus.
     */
    private ImageCache.SmartImage imgAfd = null;
    private String afd_string;
    /**
     * Set to the shared tone image by setHasAudio. Like imgAfd, it only decides whether
     * imgAudioStatus is painted.
     */
    private ImageCache.SmartImage imgAudio = null;
    /**
     * The unscaled source image, so text changes can be redrawn into a fresh scaled copy. It is
     * null only after setThumb(null), and then paint falls back to the plain panel.
     */
    private BufferedImage thumb = null;
    private ImageCache.SmartImage status = null;
    private ReflectImage imgReflected = null;
    /**
     * Width-to-height ratio of the last scaled copy, for example 250/140 ≈ 1.79 for a 1920×1080
     * source in a 250-wide box. drawText and paint divide myWidth by it to get the scaled image
     * height.
     */
    private double imgratio = 1.0d;
    private Font myFont = new Font("Arial", Font.PLAIN, 12);
    private String myText = null;
    private String myText2 = null;
    /**
     * SwingConstants positions read by getLocationPoint. Any value it doesn't list centres the
     * label.
     */
    private int myLocation = SwingConstants.NORTH_EAST;
    private int myLocation2 = SwingConstants.NORTH_EAST;
    private Color myColor = Color.gray;
    private Color myBgColor = null;
    private Color myBgBrdrColor = null;
    private int myWidth = 250;
    private int myHeight = 188;
    private boolean hasReflection = false;
    /**
     * A separate label returned to JTable, so rendering table cells never changes this panel's own
     * state.
     */
    private JLabel renderComponent = new JLabel();
    private ReflectImage imgAfdStatus = null;
    private ReflectImage imgAudioStatus = null;


    /**
     * This is a Thumbnail Drawing component.
     * @param intWidth the desired view width
     * @param intHeight the desired view height
     * @param hasReflect whether the thumbnail is painted with a reflection
     */
    public JThumbPanel(int intWidth, int intHeight, boolean hasReflect) {
        // The preferred size adds 20 px of width, and paint uses 10 of them as a left margin. The
        // no-preview image is loaded at once, so thumb is non-null from the start and paint takes
        // the thumbnail path.
        this.myWidth = intWidth;
        this.myHeight = intHeight;
        this.hasReflection = hasReflect;
        this.setLayout(null);
        imgReflected = new ReflectImage(hasReflection);
        imgAfdStatus = new ReflectImage(hasReflection);
        imgAudioStatus = new ReflectImage(hasReflection);
        this.setPreferredSize(new Dimension(myWidth + 20, myHeight));
        this.setMinimumSize(this.getPreferredSize());
        this.setSize(this.getPreferredSize());
        imgReflected.setSize(this.getPreferredSize());
        imgReflected.setMinimumSize(this.getPreferredSize());
        imgReflected.setPreferredSize(this.getPreferredSize());
        this.setOpaque(false);
        setThumb(ImageCache.toBufferedImage(ImageManager.nopreviewThumb.getImage()));
    }

    @Override
    public int getWidth() {
        // Reports a fixed size instead of the layout bounds. paint places the status icon and
        // setThumb sizes its repaint from this value.
        return myWidth + 20;
    }

    @Override
    public int getHeight() {
        // One and a half times the box height, for example 188 → 282.
        return (int)(myHeight * 1.5f);
    }

    @Override
    public void paint(Graphics g) {

        Graphics2D g2d = (Graphics2D)g;
        if (thumb != null) {
            int w = myWidth;
            int h = myHeight;

            // Boxes narrower than 16:9 use a 4:3 height. For 250×188, 1.33 < 1.78, so h = 62·3 =
            // 186. The status icon's vertical position is taken from this h.
            if (((float)w / (float)h) < (16f / 9f)) {
                h = ((w / 4) * 3);
            }

            // Matches the left half of the extra 20 px that getWidth reports, so the image is
            // centred horizontally.
            g2d.translate(10, 0); // create some empty space on the left.
            imgReflected.paintComponent(g2d);

            if (imgAfd != null) {
                // The transform is saved and restored around each badge, so one badge's
                // translation doesn't shift the next.
                AffineTransform at0 = g2d.getTransform();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                BufferedImage afdImage = imgAfdStatus.getImage();

                // w/imgratio is the scaled image height, so the badge's bottom-right corner is
                // placed 10 px right of and 20 px below the image's bottom-right corner.
                g2d.translate(((double)w - afdImage.getWidth() + 10), ((double)w / imgratio) - afdImage.getHeight() + 20);
                imgAfdStatus.paintComponent(g2d);
                g2d.setTransform(at0);
            }
            if (imgAudio != null) {
                AffineTransform at0 = g2d.getTransform();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                BufferedImage audioImage = imgAudioStatus.getImage();

                // Places the audio badge at the left edge, undoing the 10 px margin, at the same
                // height as the AFD badge.
                g2d.translate(-10d, ((double)w / imgratio) - audioImage.getHeight() + 20);
                imgAudioStatus.paintComponent(g2d);
                g2d.setTransform(at0);
            }

            if (myText != null) {
            }
            if (status != null) {
                int iw = status.getIconWidth();
                int ih = status.getIconHeight();
                // Puts the icon in the bottom-right corner, 12 px from the reported width and 2 px
                // above h (the product w·h divided by w gives back h).
                status.paintIcon(this, g2d, getWidth() - iw - 12, ((w * h) / w) - ih - 2, iw, ih);
            }
        } else {
            super.paint(g);
        }
    }

    public void setStatusImg(ImageCache.SmartImage img) {
        this.status = img;
        repaint();
    }

    /**
     * Sets the image source to the thumbnail component.
     * @param name resource path of the image
     */
    public void setThumb(String name) {
        // The name is resolved as a class-path resource relative to this class.
        setThumb(ImageCache.getImage(getClass().getResource(name)).getImage());
    }

    /**
     * Sets the image source to the thumbnail component.
     * @param icon
     */
    public void setThumb(ImageIcon icon) {
        Image img = icon.getImage();
        int newW = img.getWidth(null);
        int newH = img.getHeight(null);
        // The icon is copied into an ARGB buffer over a transparent colour, so transparent pixels
        // stay transparent in the thumbnail.
        BufferedImage bi = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        bi.getGraphics().drawImage(img, 0, 0, new Color(0, 0, 0, 0), null);
        setThumb(bi);
    }

    /**
     * Sets the image source to the thumbnail component.
     * The original image is kept; a scaled copy with the text is shown.
     * @param img
     */
    public void setThumb(BufferedImage img) {
        thumb = img;
        if (img != null) {
            int newW = thumb.getWidth();
            int newH = thumb.getHeight();
            int my_width = 0;
            int my_height = 0;

            // Landscape sources are fitted to the box width, others to its height. For 1920×1080
            // in 250×188: height = 250·1080/1920 = 140, width 250. For 600×800: width =
            // 188·600/800 = 141, height 188. A square source takes the height branch.
            if (newW > newH) {
                my_height = (myWidth * newH) / (newW);
                my_width = (myWidth);
            } else {
                my_width = (myHeight * newW) / (newH);
                my_height = (myHeight);
            }

            this.setPreferredSize(new Dimension(myWidth + 10, myHeight));
            this.validate();
            BufferedImage resizedImage = new BufferedImage(my_width, my_height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = resizedImage.createGraphics();
            AffineTransform at = AffineTransform.getScaleInstance((double)my_width / img.getWidth(), (double)my_height / img.getHeight());
            g.drawImage(img, new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR), 0, 0);
            // Must be set before drawText, which computes the bottom margin from the new ratio
            // rather than the previous image's.
            imgratio = (double)my_width / my_height;
            g.setColor(Color.white);
            drawText(g);
            g.setColor(Color.darkGray);
            g.setStroke(new BasicStroke(2));
            // The dark 2 px frame is drawn only when the panel was built with reflection enabled.
            if (hasReflection) {
                g.drawRect(1, 1, resizedImage.getWidth() - 2, resizedImage.getHeight() - 2);
            }
            // Only the local variable is replaced, so thumb keeps the original for later setText
            // calls.
            img = resizedImage;
            imgratio = (double)img.getWidth() / img.getHeight();
        }

        imgReflected.setImage(img);
        // Repaints from the origin across the reported width and twice the reported height, that
        // is three times myHeight.
        this.repaint(0L, 0, 0, this.getWidth(), this.getHeight() * 2);
    }

    /**
     *
     * @param afd - AFD code; bit 2 selects 16:9, the higher bits the format
     */
    public void setAFD(int afd) {
        // Bit 0x04 picks 16:9 or 4:3, and the bits from 3 upward give the number. For afd = 12,
        // the code loads "16_9_1.gif" and afd_string becomes "16:9_1".
        if (afd > 0) {
            String aspect = (afd & 0x04) != 0 ? "16_9_" : "4_3_";
            aspect += (afd >> 3);
            aspect += ".gif";
            afd_string = (afd & 0x04) != 0 ? "16:9_" : "4:3_";
            afd_string += (afd >> 3);
            try {
                imgAfd = ImageCache.getImage(getClass().getResource("/com/briberia/apps/hmp/afd/images/" + aspect));
                BufferedImage afdImage = imgAfd.getImage();
                // The badge is drawn at half the resource's size.
                BufferedImage sizedAfd = new BufferedImage(afdImage.getWidth() / 2, afdImage.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = sizedAfd.createGraphics();
                AffineTransform at = AffineTransform.getScaleInstance(0.5d, 0.5d);
                g.drawImage(afdImage, new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR), 0, 0);
                imgAfdStatus.setImage(sizedAfd);
            } catch (Exception ex) {
                // On any failure, such as a missing resource, the badge is hidden. imgAfdStatus
                // keeps its previous image, but paint doesn't draw it while imgAfd is null.
                imgAfd = null;
            }

        } else {
            imgAfd = null;
        }
        this.repaint();
    }

    @Override
    public void setFont(Font f) {
        this.myFont = f;
    }

    public void setTextColor(Color c) {
        this.myColor = c;
    }

    public Color getTextColor() {
        return this.myColor;
    }

    public void setText(String s, int location) {
        this.myText = s;
        this.myLocation = location;
        // Re-renders the stored original so the new label is drawn into a fresh scaled copy rather
        // than on top of the old one.
        this.setThumb(thumb);
    }

    public void setText2(String s, int location) {
        this.myText2 = s;
        this.myLocation2 = location;
        this.setThumb(thumb);
    }

    public void setTextBackground(Color c) {
        this.myBgColor = c;
    }

    public void setTextBackgroundBorder(Color c) {
        this.myBgBrdrColor = c;
    }

    public Color getTextBackground() {
        return this.myBgColor;
    }

    public String getText() {
        return myText;
    }

    public String getText2() {
        return myText2;
    }

    /**
     * Draws onto the scaled image while setThumb is running, not onto the screen. Nothing is drawn
     * unless myText is set, so myText2 shows only alongside it.
     */
    public void drawText(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        if (myText != null) {
            AffineTransform at0 = g2.getTransform();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            FontMetrics fm = g2.getFontMetrics(myFont);
            Rectangle2D rect = fm.getStringBounds(myText, g2);

            int textHeight = (int)(rect.getHeight());
            int textWidth = (int)(rect.getWidth());
            int topMargin = 0;
            int leftMargin = 0;
            // The label area runs from 0 to myWidth across and from 0 to about the scaled image
            // height minus 3 down, for example (int)(250/1.79) − 3 ≈ 137.
            int bottomMargin = (int)(myWidth / imgratio) - 3;
            int rightMargin = myWidth;
            Point p = getLocationPoint(myLocation, bottomMargin, rightMargin, leftMargin, topMargin, textHeight, textWidth);
            int x_point = p.x;
            int y_point = p.y;

            int textHeight2 = 0;
            int textWidth2 = 0;
            int x_point2 = 0;
            int y_point2 = 0;

            Rectangle2D textRect2 = null;
            if (myText2 != null) {
                textRect2 = fm.getStringBounds(myText2, g2);
                textHeight2 = (int)(textRect2.getHeight());
                textWidth2 = (int)(textRect2.getWidth());
                Point p2 = getLocationPoint(myLocation2, bottomMargin, rightMargin, leftMargin, topMargin, textHeight2, textWidth2);
                x_point2 = p2.x;
                y_point2 = p2.y;
            }

            try {
                g2.setFont(myFont);
                if (myBgColor != null) {
                    g2.setColor(myBgColor);
                    // The background box spans from 3 px below the baseline to one text height
                    // above it, and starts 1 px left of where the text starts. The second label's
                    // box is 8 px taller and raised to match its text, which is drawn 8 px higher.
                    g2.fillRect(x_point - 6 - 3, y_point - textHeight + 3, (int)rect.getWidth() + 5, (int)rect.getHeight() + 3);
                    if (myText2 != null && textRect2 != null) {
                        g2.fillRect(x_point2 - 6 - 3, y_point2 - textHeight2 - 5 - 3, (int)textRect2.getWidth() + 5, (int)textRect2.getHeight() + 8);
                    }
                }
                if (myBgBrdrColor != null) {
                    g2.setColor(myBgBrdrColor);
                    g2.drawRoundRect(x_point - 6 - 3, y_point - textHeight + 3, (int)rect.getWidth() + 5,
                        (int)rect.getHeight() + 3, 5, 5);
                    if (myText2 != null && textRect2 != null) {
                        g2.drawRoundRect(x_point2 - 6 - 3, y_point2 - textHeight2 - 5 - 3, (int)textRect2.getWidth() + 5,
                            (int)textRect2.getHeight() + 8, 5, 5);
                    }
                }
                g2.setColor(myColor);
                // Both labels are shifted 8 px left of the computed point, which gives
                // right-aligned text a margin from the edge.
                g2.drawString(myText, x_point - 5 - 3, y_point);
                if (myText2 != null) {
                    g2.drawString(myText2, x_point2 - 5 - 3, y_point2 - 8);
                }
                g2.setTransform(at0);
            } catch (Exception ex0) {
            } // Do nothing..
        }
    }

    /**
     * Returns the baseline point for a string of the given size, since drawString places y at the
     * baseline. That is why the north cases add the text height. Example: a 60×15 string in a
     * 250×137 area gives x = 190, y = 15 for NORTH_EAST, and y = (137−15)/2 + 15 = 76 for EAST.
     */
    private Point getLocationPoint(int location, int bottomMargin, int rightMargin, int leftMargin, int topMargin, int height, int width) {
        int x = 0;
        int y = 0;
        switch (location) {
            case SwingConstants.NORTH: {
                x = (rightMargin - width) / 2;
                y = topMargin + height;
            }
            ;
            break;
            case SwingConstants.NORTH_EAST: {
                x = rightMargin - width;
                y = topMargin + height;
            }
            ;
            break;
            case SwingConstants.EAST: {
                x = rightMargin - width;
                y = topMargin + (bottomMargin - height) / 2 + height;
            }
            ;
            break;
            case SwingConstants.SOUTH_EAST: {
                x = rightMargin - width;
                y = bottomMargin;
            }
            ;
            break;
            case SwingConstants.SOUTH: {
                x = (rightMargin - width) / 2;
                y = bottomMargin;
            }
            ;
            break;
            case SwingConstants.SOUTH_WEST: {
                x = leftMargin;
                y = bottomMargin;
            }
            ;
            break;
            case SwingConstants.WEST: {
                x = leftMargin;
                y = topMargin + (bottomMargin - height) / 2 + height;
            }
            ;
            break;
            case SwingConstants.NORTH_WEST: {
                x = leftMargin;
                y = topMargin + height;
            }
            ;
            break;
            default: { // draw center
                x = (rightMargin - width) / 2;
                y = topMargin + (bottomMargin - height) / 2 + height;
            }
            ;
        }
        return new Point(x, y);
    }

    @Override
    public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean isSelected, boolean flag1, int row, int column) {
        Icon icon = null;

        // Values that implement IThumbnailRenderer supply their own small icon, and any other
        // non-null value is cast to Icon.
        if (obj != null) {
            if (obj instanceof IThumbnailRenderer) {
                icon = ((IThumbnailRenderer)obj).getSmallThumbnail();
            } else {
                icon = (Icon)obj;
            }
        } else {
            log.debug("getTableCellRendererComponent - noPreviewThumb is used");
            Image image = ImageManager.nopreviewThumb.getImage();
            // The placeholder is scaled to 100 px wide with its aspect ratio kept, for example
            // 640×480 → 100×75.
            icon = new ImageIcon(image.getScaledInstance(100, (image.getHeight(null) * 100) / image.getWidth(null), Image.SCALE_SMOOTH));
        }
        renderComponent.setHorizontalAlignment(SwingConstants.CENTER);
        renderComponent.setIcon(icon);
        renderComponent.setOpaque(true);
        return renderComponent;
    }

    public void setHasAudio(boolean hasAudio) {
        if (hasAudio) {
            imgAudio = ImageManager.toneStatusImage;
            BufferedImage audioImage = imgAudio.getImage();
            // The identity scale copies the tone image into a new ARGB buffer at the same size.
            BufferedImage resizedAudio = new BufferedImage(audioImage.getWidth(), audioImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = resizedAudio.createGraphics();
            AffineTransform at = AffineTransform.getScaleInstance(1.0d, 1.0d);
            g.drawImage(audioImage, new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR), 0, 0);
            imgAudioStatus.setImage(resizedAudio);
        } else {
            imgAudio = null;
        }
        this.repaint();
    }

    public void resetThumbnail() {
        // Restores the placeholder through the same scaling path as any other image, so labels and
        // the frame are applied again.
        setThumb(ImageCache.toBufferedImage(ImageManager.nopreviewThumb.getImage()));
    }

    /**
     * Implemented by table values that supply their own small icon to the cell renderer.
     */
    public interface IThumbnailRenderer {
        public javax.swing.Icon getSmallThumbnail();
    }
}
