import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the game's sounds /N.wav through MMAPI. */
final class Sound {
    Player player;

    /** Stops what plays and plays /n.wav; a failure turns the sound off for good. */
    void play(int n) {
        // A soundFlag of 0 silences every play.
        if (GameBase.soundFlag == 0) return;
        stop();
        try {
            player = Manager.createPlayer(GameBase.openResource("/" + n + ".wav"), "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // Closes a player that was made but failed to start.
            stop();
            CGame.soundEnabled = false;
        }
    }

    void stop() {
        if (player != null) {
            // close releases the player; a stopped sound is never resumed.
            player.close();
            player = null;
        }
    }
}
