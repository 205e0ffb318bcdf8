import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the canvas and runs the game loop on its own thread. */
public class CGame extends MIDlet implements Runnable {
    /**
     * Sets how long the loop waits between frame starts; 66 ms gives about 15 frames a second.
     */
    private static final int FRAME_MS = 66;  // about 15 frames a second

    static volatile boolean running;
    static boolean soundEnabled = true;
    static Sound sound;
    private boolean started;

    protected void startApp() {
        // The platform calls startApp again after pauseApp; without this flag a second canvas and
        // a second loop thread would start.
        if (started) return;
        started = true;
        Display.getDisplay(this).setCurrent(new GameState());
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        ScriptEngine.initialize();
        while (running) {
            // Sleeps in 5 ms steps until startTime, so a frame starts at most about 5 ms late.
            while (System.currentTimeMillis() < GameState.startTime) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) { }
            }
            GameState.startTime = System.currentTimeMillis() + FRAME_MS;  // a level load may set it later
            ScriptEngine.update();
            GameState.updateScreen(true);
        }
        // This is reached only after running is cleared, for example by destroyApp.
        notifyDestroyed();
    }

    static void initSound() {
        sound = new Sound();
    }
}
