import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws gradient bars and blends colours; keeps the history of pages loaded.
 */
public final class GradientBarPainter {
    /** DomNode per page loaded: tagName is the title, attrValue the address. */
    public static Vector historyEntries = new Vector();

    /**
     * Fills the box with a top-to-bottom gradient from colors[0] to colors[1].
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
        if (w <= 0 || h <= 0) return;
        for (int i = 0; i < h; i++) {
            // The weight runs from 0 on the top line to 255 on the bottom one. mix gives its
            // second colour at weight 0, so the top is colors[0]. A box one line high gets
            // colors[0].
            g.setColor(mix(colors[1], colors[0], h > 1 ? i * 255 / (h - 1) : 0));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * The colour laid over the scope's colour, the scope's top byte giving the colour's weight.
     */
    public static int blendColors(int color, int scope) { return mix(color, scope, scope >>> 24); }

    // weight 255 gives a, weight 0 gives b
    private static int mix(int a, int b, int weight) {
        int r = ((a >> 16 & 0xff) * weight + (b >> 16 & 0xff) * (255 - weight)) / 255;
        int g = ((a >> 8 & 0xff) * weight + (b >> 8 & 0xff) * (255 - weight)) / 255;
        int bl = ((a & 0xff) * weight + (b & 0xff) * (255 - weight)) / 255;
        // The result has no alpha byte. Example: mix(0xff0000, 0x0000ff, 128) gives r 128, b 127,
        // so 0x80007f.
        return r << 16 | g << 8 | bl;
    }
}
