package fi.valleza.user.bundlecreator;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel painted with its background colour and an optional image. Style 2 draws the image
 * at its actual size, placed by the two alignments (0 left/top, 1 right/bottom); any other
 * style scales it to the panel.
 */
public class BackgroundPanel extends JPanel
{
    /** Draw the image at its actual size. */
    public static final int ACTUAL = 2;

    private Image image;
    private final int style;
    private final float alignmentX;
    private final float alignmentY;

    public BackgroundPanel(Image image, int style, float alignmentX, float alignmentY)
    {
        this.image = image;
        this.style = style;
        this.alignmentX = alignmentX;
        this.alignmentY = alignmentY;
    }

    /** Sets the image and repaints; null removes it. */
    public void setImage(Image image)
    {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        if (style == ACTUAL) {
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            int x = (int) ((getWidth() - w) * alignmentX);
            int y = (int) ((getHeight() - h) * alignmentY);
            g.drawImage(image, x, y, null);
        } else {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
