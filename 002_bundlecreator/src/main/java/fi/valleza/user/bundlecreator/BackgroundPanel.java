package fi.valleza.user.bundlecreator;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel painted with its background colour and an optional image, drawn at its actual size
 * and placed by the two alignments (0 left/top, 1 right/bottom). Its one caller passes style 2,
 * the actual size.
 */
public class BackgroundPanel extends JPanel
{
    private Image image;
    private final float alignmentX;
    private final float alignmentY;

    public BackgroundPanel(Image image, int style, float alignmentX, float alignmentY)
    {
        this.image = image;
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
        int x = (int) ((getWidth() - image.getWidth(null)) * alignmentX);
        int y = (int) ((getHeight() - image.getHeight(null)) * alignmentY);
        g.drawImage(image, x, y, null);
    }
}
