/*
 * Writes a short WAVE file as sound 1. A script then plays it once with sound switched off and
 * once with sound switched on, waiting for FIRE between the steps. The test accepts either a
 * started player or, where no audio device works, soundEnabled cleared with the game still
 * running. Quitting must clear the player.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundPlaysOnlyWhenOnAndAFailureLeavesTheGameRunningSilent() throws Exception {
        byte[] samples = new byte[1600];
        // Eight samples at +40 then eight at -40 make a 500 Hz square wave at 8000 samples a
        // second, lasting 1600 / 8000 = 0.2 seconds.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte)(i % 16 < 8 ? 40 : -40);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 8, 1, true, false),
                          samples.length), AudioFileFormat.Type.WAVE, new File(Game.DIR, "1.wav"));
        CGame.soundEnabled = true;
        Game.start("x\n", Game.asm(
            0x3F, 14, 0, 0x3F, 198, 0, 1,   // 0: sound off, play 1
            0x11, 0x13, 8, 15, 0, 0x05, 7, 0, // 7: wait for FIRE
            0x3F, 14, 1, 0x3F, 198, 0, 1,   // 15: sound on, play 1
            0x11, 0x13, 8, 30, 0, 0x05, 22, 0, // 22: wait for FIRE
            0x3F, 24));                       // 30: quit
        Game.frames(2);
        assertNull("sound off: nothing started", CGame.sound.player);
        assertTrue(CGame.soundEnabled);
        Game.press(Canvas.FIRE);
        Game.frames(3);
        Player player = CGame.sound.player;
        assertTrue("plays, or no audio device turned the sound off",
                   player != null ? player.getState() == Player.STARTED : !CGame.soundEnabled);
        assertTrue(CGame.running);
        Game.press(Canvas.FIRE);
        assertTrue(Game.ended());
        assertNull("quit stops the sound", CGame.sound.player);
    }
}
