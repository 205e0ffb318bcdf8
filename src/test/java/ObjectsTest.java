import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectsTest {
    /**
     * Four placeholder lines give string slots 0 to 3.
     */
    static final String SLOTS = "..........\n..........\n..........\n..........\n";

    @Test
    public void objectsRunInPriorityOrderAreRemovedAndCulled() throws Exception {
        Game.start(SLOTS, Game.asm(
            0x3F, 0x7C, "text.txt",          // 0: load text
            0x00, 0, 0, 0x00, 2, 0,          // 11: r0 = 0, r2 = 0
            0x31, 2, 75, 0, 0x31, 1, 83, 0,  // 17: CRE A (priority 2), CRE B (priority 1)
            0x35, 91, 0,                     // 25: spawn C
            0x3F, 36, 1, 0x2D, 1, 0x3F, 27,  // 28: r1 = C, TGT r1, remove it before it runs
            0x35, 95, 0,                     // 35: spawn D
            0x11, 0x11,                      // 38: yield two frames
            0xBF, 2, 0x8E, 0, 2, 0,          // 40: string 0 = r0
            0xBF, 2, 0x8E, 0, 3, 2,          // 46: string 1 = r2
            0x3F, 95, 4, 5,                  // 52: GSD r4, r5
            0xBF, 2, 0x8E, 0, 4, 4,          // 56: string 2 = r4
            0x3F, 120, 0, 0x15, 6,           // 62: GVT 0, r6 = ACC
            0xBF, 2, 0x8E, 0, 5, 6,          // 67: string 3 = r6
            0x3F, 24,                        // 73: quit
            0x11, 0x17, 0, 10, 0x0A, 0, 1, 0x32,  // 75 A: yield, r0 = r0 * 10 + 1, remove
            0x11, 0x17, 0, 10, 0x0A, 0, 2, 0x32,  // 83 B: yield, r0 = r0 * 10 + 2, remove
            0x0A, 0, 100, 0x32,              // 91 C: r0 += 100
            0x3F, 4, 0,                      // 95 D: MOT 0
            0x03, 3, 0, 0x10, 0x89, 1, 3, 0, // 98: move 4096 units right, off the screen
            0x0B, 2, 0x11, 0x05, 106, 0));   // 106: each frame r2++
        assertTrue(Game.ended());
        // B runs first: 0 * 10 + 2 = 2. Then A runs: 2 * 10 + 1 = 21. Had C run, it would have
        // added 100.
        assertEquals("B (priority 1) ran before A, C never ran", "21", GameBase.getString(0));
        // r2 counts D's frames. It stops at 1 once D leaves the screen.
        assertEquals("D ran once, then was culled", "1", GameBase.getString(1));
        assertEquals(String.valueOf(GameBase.screenWidth), GameBase.getString(2));
        int ms = Integer.parseInt(GameBase.getString(3));
        // Only a plausible range is checked, since the value depends on the clock.
        assertTrue(ms > 0 && ms < 10000);
    }

    @Test
    public void minutesSinceTheStartOfAYearCountItsLeapDays() throws Exception {
        Game.start(SLOTS, Game.asm(
            0x3F, 0x7C, "text.txt",          // 0: load text
            0x00, 7, 45, 0x17, 7, 45,        // 11: r7 = 45 * 45 = 2025
            0xBF, 1, 120, 1, 7, 0x15, 8,     // 17: GVT 1 of the year in r7, r8 = ACC
            0xBF, 2, 0x8E, 0, 2, 8,          // 24: string 0 = r8
            0x3F, 24));                      // 30: quit
        assertTrue(Game.ended());
        long minutes = (System.currentTimeMillis() - java.time.Instant.parse("2025-01-01T00:00:00Z").toEpochMilli()) / 60000;
        // 45 * 45 = 2025. The delta of 2 absorbs a minute boundary crossed between the script and
        // this line.
        assertEquals(minutes, Long.parseLong(GameBase.getString(0)), 2);
    }
}
