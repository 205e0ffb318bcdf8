/*
 * Runs a script that queries a local HTTP stub with x 3 and y 4, stores answer lines, status and
 * line length into text strings, then aborts; a second case runs the same script with no server
 * listening.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ExchangeTest {
    static final byte[] EXCHANGE = Game.asm(
        0x3F, 124, "text.txt",               // 0
        0x3F, 196, 0, 3, 4,                  // 11: x = 3, y = 4
        0x3F, 196, 4, 2, 0,                  // 16: open a GET to the URL in string 0
        0x3F, 196, 6, 5,                     // 21: send, wait at most 5 s
        0x3F, 196, 3, 0,                     // 25: r0 = status
        0x3F, 196, 5, 20, 3,                 // 29: string 1 = next line
        0x3F, 196, 7, 1,                     // 34: r1 = its length
        0x3F, 196, 5, 20, 4, 0x3F, 196, 5, 20, 5,  // 38: strings 2, 3 = next lines
        0xBF, 2, 0x8E, 0, 6, 0,              // 48: string 4 = r0
        0xBF, 2, 0x8E, 0, 7, 1,              // 54: string 5 = r1
        0x3F, 196, 2,                        // 60: no more lines: abort
        0x3F, 196, 3, 2,                     // 63: r2 = status
        0xBF, 2, 0x8E, 0, 8, 2,              // 67: string 6 = r2
        0x3F, 24);                           // 73

    static String text(int port) {
        return "http://localhost:" + port + "/\n" + String.join("", java.util.Collections.nCopies(6, "....................\n"));
    }

    static int freePort() throws Exception {
        // Binding port 0 picks a free port, released on close so the server can take it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void answerLinesAndStatusComeFromTheServer() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder("java", "stubs/ExchangeServer.java", String.valueOf(port)).inheritIO().start();
        try {
            // Waits until the stub accepts connections before starting the game.
            assertTrue(Game.waitFor(() -> {
                try (Socket s = new Socket("localhost", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }));
            Game.start(text(port), EXCHANGE);
            assertTrue(Game.ended());
        } finally {
            server.destroy();
        }
        assertEquals("x=3", GameBase.getString(1));
        assertEquals("y=4", GameBase.getString(2));
        assertEquals("sum=7", GameBase.getString(3));
        assertEquals("200", GameBase.getString(4));
        // String 5 holds lineLength of the first line, "x=3".
        assertEquals("3", GameBase.getString(5));
        assertEquals("read to the end: aborted", "-1", GameBase.getString(6));
    }

    @Test
    public void withNoServerTheExchangeAbortsAndTheGameGoesOn() throws Exception {
        Game.start(text(freePort()), EXCHANGE);
        assertTrue(Game.ended());
        // With nothing listening no answer lines are read, so string 1 keeps its dots and string 4
        // shows status -1.
        assertEquals("-1", GameBase.getString(4));
        assertEquals("....................", GameBase.getString(1));
    }
}
