/*
 * Captures standard error while a script prints a debug line and then jumps to 32767 (bytes 255,
 * 127), far past its end. The game must end, and the printed output must name the index exception.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class QuitTest {
    @Test
    public void debugPrintsAndAScriptFaultEndsTheMidlet() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            Game.start("x\n", Game.asm(0x3F, 255, 2, "checkpoint", 0x11, 0x05, 255, 127));
            assertTrue(Game.ended());
        } finally {
            System.setErr(err);
        }
        String printed = out.toString();
        assertTrue(printed.contains("checkpoint"));
        assertTrue(printed.contains("ArrayIndexOutOfBoundsException"));
    }
}
