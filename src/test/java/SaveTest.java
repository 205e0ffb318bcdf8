/*
 * Runs a script that loads before any save exists, stores 77 and 99 in record words 0 and 5,
 * saves, clears them, loads again and reads the words back, copying each result into a string. The
 * asserts expect 0 for the first load, 1 for the save and the second load, both values restored,
 * and no busy flag left set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    @Test
    public void loadWithNoSaveAnswersZeroAndASavedRecordLoadsBack() throws Exception {
        Game.start("....\n....\n....\n....\n....\n", Game.asm(
            0x3F, 124, "text.txt",                 // 0
            0x3F, 39, 0x15, 0,                     // 11: load (a new record store): r0 = ACC
            0x3F, 2, 77, 0, 0x3F, 2, 99, 5,        // 15: record words 0 and 5 = 77, 99
            0x3F, 38, 0x15, 1,                     // 23: save: r1 = ACC
            0x3F, 2, 0, 0, 0x3F, 2, 0, 5,          // 27: clear both words
            0x3F, 39, 0x15, 2,                     // 35: load: r2 = ACC
            0x3F, 3, 3, 0, 0x3F, 3, 4, 5,          // 39: r3, r4 = words 0 and 5
            0xBF, 2, 0x8E, 0, 2, 0, 0xBF, 2, 0x8E, 0, 3, 1, 0xBF, 2, 0x8E, 0, 4, 2,  // 47: strings 0..4
            0xBF, 2, 0x8E, 0, 5, 3, 0xBF, 2, 0x8E, 0, 6, 4,
            0x3F, 24));                            // 77
        assertTrue(Game.ended());
        assertEquals("no save yet", "0", GameBase.getString(0));
        assertEquals("saved", "1", GameBase.getString(1));
        assertEquals("loaded", "1", GameBase.getString(2));
        assertEquals("77", GameBase.getString(3));
        assertEquals("99", GameBase.getString(4));
        assertFalse(GameBase.busy);
    }
}
