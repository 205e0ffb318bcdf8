import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in-process in MicroEmulator's headless host, with scripts and data of a test's own. */
final class Game {
    static final File DIR = new File("target/test-classes");

    /** Script bytes: a number is a byte, a string its characters and a 0. */
    static byte[] asm(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            // Numbers keep their low 8 bits, so 231 becomes the byte 0xE7; a string is followed by
            // a 0.
            sb.append(p instanceof String ? p + "\0" : String.valueOf((char)(((Integer)p) & 0xFF)));
        }
        byte[] out = new byte[sb.length()];
        for (int i = 0; i < out.length; i++) out[i] = (byte)sb.charAt(i);
        return out;
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(DIR, name))) {
            out.write(data);
        }
    }

    /** Writes a picture, w x h, of the colours given for its columns left to right (0xAARRGGBB; BMP ignores alpha). */
    static void picture(String name, int w, int h, int... columns) throws IOException {
        // PNG keeps alpha; BMP is written as plain RGB.
        BufferedImage img = new BufferedImage(w, h, name.endsWith(".png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            // Colours are spread evenly over the columns: w 8 with two colours gives four columns
            // of each.
            for (int y = 0; y < h; y++) img.setRGB(x, y, columns[x * columns.length / w]);
        }
        ImageIO.write(img, name.substring(name.length() - 3), new File(DIR, name));
    }

    /** Writes /allscripts1.bin from the blocks and /text.txt, then starts the MIDlet and waits for its first frame. */
    static void start(String text, byte[]... blocks) throws Exception {
        // Layout: the block count at byte 0, byte 1 left as 0, then a 3-byte offset per block
        // counted from byte 2. Each block follows with a 3-byte header, a 2-byte length and a 0,
        // then its bytes. One 10-byte block gives 18 bytes with offset 3.
        int size = 2 + blocks.length * 3;
        for (byte[] b : blocks) size += b.length + 3;
        byte[] bin = new byte[size];
        bin[0] = (byte)blocks.length;
        int pos = 2 + blocks.length * 3;
        for (int i = 0; i < blocks.length; i++) {
            int offset = pos - 2;
            bin[2 + i * 3] = (byte)offset;
            bin[3 + i * 3] = (byte)(offset >> 8);
            bin[4 + i * 3] = (byte)(offset >> 16);
            bin[pos] = (byte)blocks[i].length;
            bin[pos + 1] = (byte)(blocks[i].length >> 8);
            System.arraycopy(blocks[i], 0, bin, pos + 3, blocks[i].length);
            pos += blocks[i].length + 3;
        }
        write("allscripts1.bin", bin);
        write("text.txt", text.getBytes("UTF-8"));
        // Fresh key arrays, so presses from an earlier test do not carry over.
        GameState.flags = new byte[128];
        GameState.switches = new byte[128];
        int frame = GameState.frameCount;
        // The tests read the MIDlet's static fields directly, so it must run on the same classes
        // as the test.
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "CGame"});
        waitFor(() -> GameState.frameCount > frame);
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition c) throws InterruptedException {
        // Gives up after 10 seconds and returns false.
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits until the game has ended its loop and the MIDlet is gone. */
    static boolean ended() throws InterruptedException {
        // Both must hold: the loop flag is cleared and the emulator's current MIDlet is no longer
        // this game.
        return waitFor(() -> !CGame.running && !(MIDletBridge.getCurrentMIDlet() instanceof CGame));
    }

    static void frames(int n) throws InterruptedException {
        int end = GameState.frameCount + n;
        waitFor(() -> GameState.frameCount >= end);
    }

    static void press(int gameAction) {
        GameState.instance.keyPressed(GameState.instance.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        GameState.instance.keyReleased(GameState.instance.getKeyCode(gameAction));
    }

    /** The pixel last painted, 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameState.screenBuffer.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }
}
