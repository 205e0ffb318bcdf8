/*
 * Full-screen canvas that records keys and paints the latest frame. Each press sets a game
 * action's latched flag and held switch, and each release clears only the switch; paint shows
 * black until initialized and screenBuffer are set, then has ScriptEngine swap buffers, copies the
 * buffer image and, while busy with progress, restoring or saving, overlays a progress bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: shows the frame buffer and takes the keys. */
final class GameState extends Canvas {
    static GameState instance;
    static FrameBuffer screenBuffer;
    static boolean initialized;
    static int frameCount;
    static long startTime, clockBase;
    static byte[] flags = new byte[128];
    static byte[] switches = new byte[128];

    GameState() {
        setFullScreenMode(true);
        instance = this;
    }

    static void updateScreen(boolean wait) {
        instance.repaint();
        if (wait) instance.serviceRepaints();
    }

    static void setFlag(byte f) {
        flags[f] = 1;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // flags stays 1 after release; only switches follows the key.
        flags[action] = 1;
        switches[action] = 1;
    }

    protected void keyReleased(int keyCode) {
        switches[getGameAction(keyCode)] = 0;
    }

    protected void paint(Graphics g) {
        if (!initialized || screenBuffer == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        ScriptEngine.swapBuffers(screenBuffer, isDoubleBuffered());
        g.drawImage(screenBuffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameBase.busy && (GameBase.progressEnabled || GameBase.restoring || GameBase.saving)) {
            int x = GameBase.focusX + GameBase.regionX, y = GameBase.focusY + GameBase.regionY;
            g.setColor(0);
            g.fillRect(x, y, GameBase.regionW, 6);
            g.setColor(0xFFFFFF);
            // Inner width scales with progressValue: regionW 100 at 50 gives 98 * 50 / 100 = 49
            // pixels.
            g.fillRect(x + 1, y + 1, (GameBase.regionW - 2) * GameBase.progressValue / 100, 4);
        }
    }
}
