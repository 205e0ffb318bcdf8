/*
 * Copies the shipped start script and text into the game directory and launches the midlet
 * headlessly through MicroEmulator. It then checks that some pixel on the middle row is lit, that
 * the top centre stays black and that FIRE ends the game.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void shippedStartScriptShowsTheFirstLineAndQuitsOnFire() throws Exception {
        byte[] shipped = Files.readAllBytes(new File("src/main/resources/allscripts1.bin").toPath());
        Game.write("allscripts1.bin", shipped);
        Game.write("text.txt", Files.readAllBytes(new File("src/main/resources/text.txt").toPath()));
        org.microemu.app.Headless.main(new String[] {"--quiet", "--usesystemclassloader", "CGame"});
        Game.frames(3);
        assertTrue(CGame.running);
        int w = GameBase.screenWidth, h = GameBase.screenHeight;
        boolean lit = false;
        for (int x = 0; x < w; x++) lit |= Game.pixel(x, h / 2) != 0;
        assertTrue("text drawn across the middle", lit);
        assertEquals(0, Game.pixel(w / 2, 2));
        Game.press(Canvas.FIRE);
        assertTrue(Game.ended());
    }
}
