/*
 * Checks level loading against generated images and a little-endian frame table. Most tests start
 * the game with LOAD as block 0, which names the level, map, tiles and backdrop. The block-1
 * script then places the object, and FIRE selects the step under test while LEFT quits. The tests
 * read back pixels, camera position or engine fields. The last test forces the progress flags and
 * paints offscreen to check the bar.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    /** Block 0: names the level, map, tile set and backdrop, then loads block 1. */
    static final byte[] LOAD = Game.asm(0x3F, 16, "lv", 0x33, "map", 0x30, "tiles", 0x3F, 0, "back", 0x3F, 11, 1);

    @BeforeClass
    public static void data() throws Exception {
        int[] map = new int[40];
        map[2] = 1;
        map[3] = 2;
        Game.picture("map.bmp", 40, 40, map);  // 40 x 40 tiles: column 2 tile 1, column 3 tile 2, else tile 0
        Game.picture("tiles.png", 24, 8, 0, 0xFFFF0000, 0xFF00FF00);  // 8-pixel tiles: clear, red, green
        Game.picture("back.bmp", 20, 20, 0x0000FF);
        Game.picture("lv.png", 16, 8, 0, 0xFFFFFF00);
        // Each field is a little-endian 16-bit value: count 1, then x 8, y 0, width 8, height 8,
        // and offsets -4, -4 stored as bytes -4, -1 (0xFFFC).
        Game.write("lv.dat", new byte[] {1, 0, 8, 0, 0, 0, 8, 0, 8, 0, -4, -1, -4, -1});  // frame 0: (8, 0) 8 x 8, offset -4, -4
    }

    @Test
    public void levelLoadShowsMapBackdropAndFramesAndReloadResetsIt() throws Exception {
        Game.start("x\n", LOAD, Game.asm(
            0x3F, 30, 0, 0x22, 5, 0, 5, 0,    // 0: no camera tracking, WRP 5,5 (44, 44)
            0x3F, 15, 0x19, 0,                // 8: VOA, level frame 0
            0x13, 8, 24, 0, 0x13, 2, 27, 0,   // 12: FIRE: reload, LEFT: quit
            0x11, 0x05, 8, 0,                 // 20
            0x3F, 11, 1, 0x3F, 24));          // 24
        Game.frames(3);
        assertEquals(40, GameBase.mapW);
        assertEquals(8, GameBase.defaultTileW);
        // At 8 pixels a tile, column 2 covers x 16 to 23 and column 3 covers x 24 to 31, so x 16
        // is red and x 31 is green.
        assertEquals(0xFF0000, Game.pixel(16, 30));
        assertEquals(0x00FF00, Game.pixel(31, 30));
        assertEquals("backdrop behind clear tiles", 0x0000FF, Game.pixel(5, 5));
        // The backdrop is only 20 pixels tall, so at y 25 only the clear colour is left behind the
        // clear tile.
        assertEquals("clear colour", 0xFFFFFF, Game.pixel(5, 25));
        // Frame 0 with offset -4, -4 puts the 8-pixel yellow square at 40 to 47 around the object
        // at (44, 44), so 47 is its last lit pixel and 48 falls outside.
        assertEquals(0xFFFF00, Game.pixel(40, 40));
        assertEquals(0xFFFF00, Game.pixel(47, 47));
        assertEquals(0xFFFFFF, Game.pixel(48, 48));
        // FIRE sends the script to offset 24, which repeats the load of block 1, so the level is
        // taken first and compared by identity afterwards.
        Level level = ScriptEngine.currentLevel;
        Game.press(Canvas.FIRE);
        Game.frames(3);
        assertSame("same level and text: reset, not rebuilt", level, ScriptEngine.currentLevel);
        Game.press(Canvas.LEFT);
        assertTrue(Game.ended());
    }

    @Test
    public void cameraFollowsTheObjectWithADeadZoneInsideTheMap() throws Exception {
        Game.start("x\n", LOAD, Game.asm(
            0x3F, 30, 1, 0x22, 37, 0, 37, 0,  // 0: track, WRP 37,37 (300, 300)
            0x3F, 15, 0x19, 0,                // 8: VOA, level frame 0
            0x13, 8, 24, 0, 0x13, 2, 32, 0,   // 12: FIRE: move, LEFT: quit
            0x11, 0x05, 8, 0,                 // 20
            0x22, 11, 0, 13, 0, 0x05, 8, 0,   // 24: WRP 11,13 (92, 108)
            0x3F, 24));                       // 32
        int w = GameBase.screenWidth, h = GameBase.screenHeight;
        Game.frames(3);
        // At (300, 300) the object would pull the camera past the map's 320-pixel edge (40 tiles
        // of 8), so the camera is clamped to 320 minus the screen size.
        assertEquals("stops at the map's edge", 320 - w, GameBase.cameraX);
        assertEquals(320 - h, GameBase.cameraY);
        Game.press(Canvas.FIRE);
        Game.frames(3);
        // After the warp to (92, 108) the object sits half a screen less an eighth from the
        // camera; with a 240-pixel width that is 120 - 30 = 90.
        assertEquals("at the dead zone's edge", w / 2 - w / 8, 92 - GameBase.cameraX);
        assertEquals(h / 2 - h / 8, 108 - GameBase.cameraY);
        Game.press(Canvas.LEFT);
        assertTrue(Game.ended());
    }

    @Test
    public void missingMapOrTileSetGivesALevelWithNoMap() throws Exception {
        // Block 0 names a map file that was never written, and FIRE later loads a map with a tile
        // set named none; both must leave tiles null.
        Game.start("x\n", Game.asm(0x3F, 16, "lv", 0x33, "nomap", 0x30, "tiles", 0x3F, 11, 1), Game.asm(
            0x3F, 15, 0x13, 8, 10, 0, 0x11, 0x05, 0, 0,     // 0: VOA; FIRE: to 10
            0x33, "map", 0x30, "none", 0x3F, 11, 1));       // 10: map with no tile set
        Game.frames(3);
        assertNull(GameBase.tiles);
        Game.press(Canvas.FIRE);
        Game.frames(3);
        assertNull(GameBase.tiles);
        // This script has no quit, so the test clears running itself to end the game.
        assertTrue(CGame.running);
        CGame.running = false;
        assertTrue(Game.ended());
    }

    @Test
    public void progressBarShowsWhileTheWorkerRepaintsALoad() throws Exception {
        // The bar checks below sample from focusX + 2 and focusY + 3 over 60 pixels, matching the
        // 2, 3 and 60 given here.
        Game.start("x\n", Game.asm(0x3F, 187, 1, "lv", 2, 3, 60, 0, 0x3F, 11, 1),
                   Game.asm(0x11, 0x13, 2, 8, 0, 0x05, 0, 0, 0x3F, 24));
        // waitFor polls the condition, which catches the moment when the load is busy and a
        // WorkerThread is alive at the same time.
        assertTrue("worker runs while loading", Game.waitFor(() -> GameBase.busy && worker()));
        Game.waitFor(() -> !GameBase.busy);
        Game.frames(2);
        assertFalse(worker());
        assertFalse(GameBase.progressEnabled);
        Game.press(Canvas.LEFT);
        assertTrue(Game.ended());

        // With the game ended, the flags are forced on and the state is painted into an offscreen
        // image, so the bar can be checked without timing a real load.
        GameBase.busy = GameBase.progressEnabled = true;
        GameBase.progressValue = 50;
        Image screen = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        GameState.instance.paint(screen.getGraphics());
        GameBase.busy = GameBase.progressEnabled = false;
        int x = GameBase.focusX + 2, y = GameBase.focusY + 3;
        int[] row = new int[60];
        screen.getRGB(row, 0, 60, x, y + 2, 60, 1);
        // With value 50, pixels 2 and 29 of the row are white and pixel 31 is black, so the fill
        // ends between them.
        assertEquals(0xFFFFFF, row[2] & 0xFFFFFF);
        assertEquals(0xFFFFFF, row[29] & 0xFFFFFF);
        assertEquals(0, row[31] & 0xFFFFFF);
    }

    /**
     * getAllStackTraces lists every live thread, so this is true while any WorkerThread exists.
     */
    static boolean worker() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof WorkerThread) return true;
        }
        return false;
    }
}
