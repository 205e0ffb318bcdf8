/*
 * Checks picture slots. One picture is named in the script, one takes its name from the text, and
 * one names a missing file. Each is drawn after a warp with an alignment. The pixel checks show
 * the 10 by 10 red picture hanging from its top-left corner, the 20 by 10 green one centred on its
 * bottom edge, and nothing for the missing slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PicturesTest {
    @Test
    public void picturesLoadedByNameAndByTextAreDrawnAlignedAndAMissingOneIsSkipped() throws Exception {
        Game.picture("p1.png", 10, 10, 0xFFFF0000);
        Game.picture("p2.png", 20, 10, 0xFF00FF00);
        Game.start("p2.png", Game.asm(
            0x3F, 124, "text.txt",                      // 0
            0x3F, 229, 0, 0, 0, 0, 0x3F, 30, 0,         // 11: black, no camera tracking
            0x3F, 15, 0x3F, 134, 3,                     // 20: VOA, 3 picture slots
            0x3F, 139, 0, 0x3F, 136, 0, "p1.png",       // 25: slot 0: p1.png
            0x3F, 139, 1, 0x3F, 136, 1, 2,              // 38: slot 1: the name in string 2
            0x3F, 139, 2, 0x3F, 136, 0, "none.png",     // 45: slot 2: missing
            0x22, 1, 0, 1, 0,                           // 60: WRP 1,1 (24, 24)
            0x3F, 139, 0, 0x3F, 138, 0, 0,              // 65: draw slot 0, top left
            0x22, 5, 0, 5, 0,                           // 72: WRP 5,5 (88, 88)
            0x3F, 139, 1, 0x3F, 138, 1, 2,              // 77: draw slot 1, centre bottom
            0x3F, 139, 2, 0x3F, 138, 0, 0,              // 84: draw slot 2: nothing
            0x11, 0x3F, 24));                           // 91
        assertTrue(Game.ended());
        // The missing file leaves its slot null rather than stopping the script.
        assertNull(ScriptEngine.sprites[2]);
        assertEquals(0xFF0000, Game.pixel(24, 24));
        // Drawn from its top left at (24, 24), the red square covers 24 to 33, so (34, 34) keeps
        // the black fill.
        assertEquals(0xFF0000, Game.pixel(33, 33));
        assertEquals(0, Game.pixel(34, 34));
        // Centred at the bottom of (88, 88), the 20 by 10 picture spans x 78 to 97 and y 78 to 87,
        // which leaves (77, 78) and (88, 88) black.
        assertEquals(0x00FF00, Game.pixel(78, 78));
        assertEquals(0x00FF00, Game.pixel(97, 87));
        assertEquals(0, Game.pixel(77, 78));
        assertEquals(0, Game.pixel(88, 88));
    }
}
