/*
 * Checks the script's string operations against the default font. The script word-wraps string 0
 * into lines five tiles wide, counts the lines, concatenates, copies, sets a literal and measures
 * width and block size. It then draws "ab" once whole and once partly. Results are copied into
 * strings that the assertions compare with sizes the font computes directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextTest {
    /**
     * The lines after "ab" are filler that the script overwrites, as it overwrites the 40 spaces
     * of string 1 with the wrapped text.
     */
    static final String TEXT = "Hello world again and again and again\n" + String.format("%40s", "")
        + "\nab\n..........\n..........\nxyz\n....\n....\n....\n";

    @Test
    public void stringsAreLaidOutJoinedCopiedMeasuredAndDrawn() throws Exception {
        Game.start(TEXT, Game.asm(
            0x3F, 124, "text.txt",            // 0
            0x3F, 147, 0, 3, 2, 5,            // 11: string 1 = string 0 in lines of 5 tiles
            0x15, 0, 0xBF, 2, 0x8E, 0, 8, 0,  // 17: string 6 = the line count
            0x3F, 142, 0, 5, 7,               // 25: string 3 = "7"
            0x3F, 13, 5, 4,                   // 30: string 3 += string 2, "|"
            0x3F, 80, 6, 4,                   // 34: string 4 = string 2
            0x3F, 79, 7,                      // 38: string 5 = "|"
            0x3F, 83, 1, 4,                   // 41: r1 = width of string 2
            0x3F, 17, 3, 2, 3,                // 45: r2, r3 = size of string 1
            0xBF, 2, 0x8E, 0, 9, 1,           // 50: string 7 = r1
            0xBF, 2, 0x8E, 0, 10, 3,          // 56: string 8 = r3
            0x3F, 229, 0, 0, 0, 0, 0x3F, 15,  // 62: black, VOA
            0x20, 255, 255, 255,              // 70: white
            0x22, 1, 0, 1, 0, 0x1B, 4, 0, 0,  // 74: at (24, 24) "ab"
            0x22, 1, 0, 5, 0,                 // 83: at (24, 88)
            0x3F, 31, 4, 1, 0, 0,             // 88: "ab" up to its first character
            0x11, 0x3F, 24));                 // 94
        assertTrue(Game.ended());
        Font font = Font.getDefaultFont();
        String laid = GameBase.getString(1);
        String[] lines = laid.split("\\|");
        // Joining the lines again with spaces must give back the sentence, so the wrapping breaks
        // only at spaces and drops no words.
        assertEquals("Hello world again and again and again", laid.replace('|', ' '));
        assertEquals(String.valueOf(lines.length), GameBase.getString(6));
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            // Five tiles come to 80 pixels here, so no wrapped line may be wider than 80.
            assertTrue(font.stringWidth(lines[i]) <= 80);
            if (i + 1 < lines.length) {
                // Wrapping is greedy: adding a space and the next line's first word would push the
                // line past 80 pixels.
                assertTrue("greedy", font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > 80);
            }
        }
        assertEquals("7ab|", GameBase.getString(3));
        assertEquals("ab", GameBase.getString(4));
        assertEquals("|", GameBase.getString(5));
        assertEquals(String.valueOf(4 * font.stringWidth("ab")), GameBase.getString(7));
        // Sizes come back as four times the font's pixel measures; for example, two lines of a
        // 13-pixel font give 4 * 2 * 13 = 104.
        assertEquals(String.valueOf(4 * lines.length * font.getHeight()), GameBase.getString(8));

        int a = font.stringWidth("a"), ab = font.stringWidth("ab"), h = font.getHeight();
        // The second character is checked from one pixel past the width of "a", so both letters of
        // the full draw must light pixels.
        assertTrue(lit(24, 24 + a, 24, 24 + h) && lit(24 + a + 1, 24 + ab, 24, 24 + h));
        assertTrue(lit(24, 24 + a, 88, 88 + h));
        // The span from one pixel past "a" to two pixels past "ab" stays black, so only the first
        // letter was drawn.
        assertFalse("only the first character", lit(24 + a + 1, 24 + ab + 2, 88, 88 + h));
    }

    /**
     * True if any pixel in the half-open box from x0 to x1 and y0 to y1 is not black.
     */
    static boolean lit(int x0, int x1, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (Game.pixel(x, y) != 0) return true;
            }
        }
        return false;
    }
}
