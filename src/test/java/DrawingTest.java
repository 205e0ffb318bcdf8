/*
 * Runs one script that draws filled and outlined rectangles in several colours, a clip window and
 * a screen-fixed centred shape, then checks the painted pixels after the game quits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DrawingTest {
    @Test
    public void shapesColoursClipWindowAndFixedLayoutAreDrawn() throws Exception {
        Game.start("x\n", Game.asm(
            0x3F, 229, 0, 0, 0, 0,                      // 0: clear colour black
            0x3F, 15,                                   // 6: VOA
            0x20, 255, 0, 0, 0x22, 1, 0, 1, 0,          // 8: red, WRP 1,1 (24, 24)
            0x21, 1, 0, 160, 0, 160, 0, 0, 0, 0, 0,     // 17: filled 40 x 40
            0x20, 0, 255, 0, 0x22, 5, 0, 1, 0,          // 28: green, WRP 5,1 (88, 24)
            0x21, 0, 0, 160, 0, 160, 0, 0, 0, 0, 0,     // 37: outline 40 x 40
            0x22, 1, 0, 5, 0,                           // 48: WRP 1,5 (24, 88)
            0x3F, 231, 80, 0, 80, 0, 0, 0, 0, 0,        // 53: ADR window 20 x 20
            0x20, 0, 0, 255,                            // 63: blue
            0x21, 1, 0, 160, 0, 160, 0, 0, 0, 0, 0,     // 67: filled 40 x 40, clipped to the window
            0x3F, 1, 5, 0x20, 255, 255, 0,              // 78: centred layout, yellow
            0x22, 0, 0, 0, 0,                           // 85: WRP 0,0: the screen's centre
            0x21, 1, 0, 160, 0, 160, 0, 1, 0, 1, 0,     // 90: filled 40 x 40, centred, screen-fixed
            0x3F, 231, 0, 0, 0, 0, 0, 0, 0, 0,          // 101: ADR off
            0x11, 0x3F, 24));                           // 111: yield, quit
        assertTrue(Game.ended());
        assertEquals(0xFF0000, Game.pixel(24, 24));
        // The 40 by 40 red square spans 24 to 63, so 64, 64 lies outside it.
        assertEquals(0xFF0000, Game.pixel(63, 63));
        assertEquals(0, Game.pixel(64, 64));
        assertEquals(0x00FF00, Game.pixel(88, 24));
        assertEquals(0x00FF00, Game.pixel(128, 64));
        assertEquals("outline only", 0, Game.pixel(100, 40));
        // The asserts place the window at x 24 to 43 and y 88 to 107, so the blue square shows
        // only there.
        assertEquals(0x0000FF, Game.pixel(43, 107));
        assertEquals("clipped by the window", 0, Game.pixel(44, 100));
        assertEquals("clipped by the window", 0, Game.pixel(30, 108));
        int cx = GameBase.screenWidth / 2, cy = GameBase.screenHeight / 2;
        // Screen-fixed commands skip the clip window in GameBase.render even while it is set, so
        // the yellow square, from cx - 20 to cx + 19, is drawn in full.
        assertEquals("fixed layout is not clipped", 0xFFFF00, Game.pixel(cx, cy));
        assertEquals(0xFFFF00, Game.pixel(cx - 20, cy - 20));
    }
}
