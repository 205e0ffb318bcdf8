/*
 * Checks key input by running a small script through the test harness. A press sets a flag that a
 * script branch consumes once. A held key keeps a switch true on each frame. A flag set by the
 * script runs its handler once. The script copies its three counters into strings 0 to 2 on every
 * loop, and the assertions read those strings back after FIRE is pressed, held and released.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
    @Test
    public void keysSetFlagsAndSwitchesThatScriptsConsume() throws Exception {
        Game.start("....\n....\n....\n", Game.asm(
            0x3F, 124, "text.txt",                // 0
            0x00, 0, 0, 0x00, 1, 0, 0x00, 2, 0,   // 11: r0 = r1 = r2 = 0
            0x3F, 35, 10,                         // 20: set flag 10
            0x13, 8, 63, 0,                       // 23: FIRE flag: jump to 63
            0x3F, 82, 8, 68, 0,                   // 27: FIRE held: call 68
            0x3F, 54, 10, 71, 0,                  // 32: flag 10: call 71
            0xBF, 2, 0x8E, 0, 2, 0,               // 37: string 0 = r0
            0xBF, 2, 0x8E, 0, 3, 1,               // 43: string 1 = r1
            0xBF, 2, 0x8E, 0, 4, 2,               // 49: string 2 = r2
            0x13, 2, 74, 0,                       // 55: LEFT flag: quit
            0x11, 0x05, 23, 0,                    // 59: yield, loop
            0x0B, 0, 0x05, 27, 0,                 // 63: r0++
            0x0B, 1, 0x0F,                        // 68: r1++, return
            0x0B, 2, 0x0F,                        // 71: r2++, return
            0x3F, 24));                           // 74: quit
        Game.press(Canvas.FIRE);
        Game.frames(4);
        Game.release(Canvas.FIRE);
        Game.frames(2);
        // The held count is read after the release and two more frames, so the later equality
        // shows that the three following frames add nothing.
        String held = GameBase.getString(1);
        Game.frames(3);
        assertEquals("the press is consumed once", "1", GameBase.getString(0));
        // Four frames ran with FIRE down, but the test asks only for at least three held calls,
        // not an exact count.
        assertTrue(Integer.parseInt(held) >= 3);
        assertEquals("nothing while released", held, GameBase.getString(1));
        assertEquals("set flag runs its handler once", "1", GameBase.getString(2));
        // The LEFT flag sends the loop to the quit at 74.
        Game.press(Canvas.LEFT);
        assertTrue(Game.ended());
    }
}
