/** Repaints the screen while the game thread loads, so the progress bar moves. */
final class WorkerThread extends Thread {
    volatile boolean stopRequested;

    public void run() {
        while (!stopRequested) {
            // false: no wait for paint, so the loading thread is not held up by the screen.
            GameState.updateScreen(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) { }
        }
    }
}
