/*
 * An off-screen image paired with its Graphics; fillRect paints with the color field, so callers
 * set it before each fill.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An off-screen picture with its Graphics. */
final class FrameBuffer {
    Image image;
    Graphics graphics;
    int color;  // 0xRRGGBB

    FrameBuffer(int w, int h) {
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
    }

    void fillRect(int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }
}
