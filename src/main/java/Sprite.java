import java.io.IOException;

import javax.microedition.lcdui.Image;

/** A picture loaded by a script. */
final class Sprite {
    Image image;
    int width, height;

    /** Loads a PNG picture; null when absent. */
    static Sprite load(String path) {
        Sprite sprite = new Sprite();
        try {
            // A missing or undecodable picture throws IOException, which gives null; render skips
            // null sprites.
            sprite.image = Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
        sprite.width = sprite.image.getWidth();
        sprite.height = sprite.image.getHeight();
        return sprite;
    }
}
