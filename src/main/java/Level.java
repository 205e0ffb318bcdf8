import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** A level's frame table (/NAME.dat) and picture (/NAME.png). */
final class Level {
    String name;
    short[] frames;  // per frame: picture x, picture y, width, height, offset x, offset y
    Image image;

    Level(String name, boolean reuse) throws IOException {
        this.name = name;
        Level cached = GameBase.cachedLevel;
        // The cached table and image are shared only when reuse is asked for and the names match.
        if (reuse && cached != null && name.equals(cached.name)) {
            frames = cached.frames;
            image = cached.image;
        } else {
            reset();
            image = Image.createImage("/" + name + ".png");
        }
        // Every new level becomes the cache, whether it was reused or not.
        GameBase.cachedLevel = this;
    }

    /** Reads the frame table again. */
    void reset() throws IOException {
        InputStream in = GameBase.openResource("/" + name + ".dat");
        // The .dat layout is a 16-bit frame count, then six 16-bit little-endian values per frame.
        int count = GameBase.readLength(in);
        frames = new short[count * 6];
        for (int i = 0; i < frames.length; i++) {
            // The cast makes 0x8000 and above negative, for example 0xFFFF becomes -1, so offsets
            // can be negative.
            frames[i] = (short)GameBase.readLength(in);
        }
        in.close();
    }

    int getFrameX(int i) {
        return frames[i * 6 + 4];
    }

    int getFrameY(int i) {
        return frames[i * 6 + 5];
    }

    int getFrameWidth(int i) {
        return frames[i * 6 + 2];
    }

    int getFrameHeight(int i) {
        return frames[i * 6 + 3];
    }
}
