/*
 * Holds the shared static state and the services the script interpreter calls: resource reading,
 * draw lists and rendering, the tiled background and camera, text slots, stopping sound and an
 * HTTP exchange. Draw calls append int-array commands to the active one of three lists,
 * presentBuffer and flushBuffer rotate the list indices, and render paints the shown list over a
 * background that refresh caches until clearBackground, a new clear colour or the redraw flag
 * discards it. Strings live in fixed-size slots of one char buffer loaded by loadText, read
 * through a per-string cache and overwritten in place by setString, wrapText and nextLine. An
 * exchange runs openRequest, then waitReady, then readResult and nextLine, and abort resets it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State and services shared with the script interpreter: start-up, resources,
 * draw lists and their rendering, the map and camera, text, sound and the online exchange.
 */
class GameBase {
    // --- Screen, view and camera ---
    static int screenWidth, screenHeight;
    /**
     * Tile size in pixels; loadTileSet sets both to the tile sheet's height.
     */
    static int defaultTileW = 16, defaultTileH = 16;
    static int cameraX, cameraY;
    static boolean noMap, dirty, viewActive, redraw;
    /**
     * curX and curY are in 1/128 pixel units; only trackMode 1 and 5 make updateView follow them,
     * 5 without a dead zone.
     */
    static int curX, curY, lastX, lastY, centerX, centerY, limitX, limitY, trackMode;
    static boolean scrollLock;

    // --- Progress display ---
    static boolean progressEnabled, restoring, saving, busy;
    static byte progressValue;
    static int regionX, regionY, regionW, focusX, focusY;

    // --- VM ---
    static boolean running;
    static int currentLevelId;
    static int nextObject, stackPos;
    static byte[] callStack;

    // --- Level, map and background ---
    static Level cachedLevel;
    /**
     * Tile numbers come from the map picture's pixels; the backdrop is drawn only while
     * backdropSize is above 0.
     */
    static ImageLoader mapImage, backdropImage;
    static int backdropSize;
    static int mapW, mapH;
    static byte[] tiles;
    static Image tileSheet, bgImage;
    /**
     * Clip window set by drawRect type 12 and copied into each later command.
     */
    static int clipX, clipY, clipW, clipH;
    static short colorR, colorG, colorB;
    /**
     * RGB565, widened to 0xRRGGBB by refresh.
     */
    static int clearColor;
    /**
     * bgColor is the clear colour the cached background was built with; a different clearColor
     * makes render rebuild it.
     */
    private static int firstTile, bgColor;

    // --- Text ---
    static char[] textBuffer;
    /**
     * n + 1 offsets into textBuffer: string i owns chars from stringOffsets[i] up to
     * stringOffsets[i + 1], read unsigned so up to 65535 chars.
     */
    static short[] stringOffsets;
    static byte[] stringDirty;
    static String[] strings;

    // --- Sound, save, online exchange ---
    static byte soundFlag = 1;
    static String saveSuffix = "1";
    static int requestX, requestY, lineLength;
    /**
     * Volatile because waitReady's request thread uses them alongside the game thread.
     */
    private static volatile HttpConnection connection;
    private static volatile Vector answer;
    private static volatile int status = -1;
    private static int answerPos;

    // --- Draw lists: numbered like ScriptEngine's activeBuffer, backBuffer, tempBuffer ---
    private static Vector[] drawLists;
    /**
     * Indices into drawLists: addCommand appends to activeList, render draws backList, and
     * flushBuffer swaps in tempList.
     */
    private static int activeList, backList, tempList;
    private static final int DRAW_TEXT = 0, DRAW_SHAPE = 1, DRAW_FRAME = 2, DRAW_PICTURE = 3;

    // --- Start-up and resources ---

    static void initGame() {
        // Reads the canvas size, so GameState must have been constructed first.
        screenWidth = GameState.instance.getWidth();
        screenHeight = GameState.instance.getHeight();
        callStack = new byte[96];
        drawLists = new Vector[] { new Vector(), new Vector(), new Vector() };
        activeList = 0; backList = 1; tempList = 2;
        GameState.clockBase = System.currentTimeMillis();
    }

    static InputStream openResource(String name) {
        return GameBase.class.getResourceAsStream(name);
    }

    /** Reads an unsigned 16-bit little-endian number. */
    static int readLength(InputStream in) throws IOException {
        // Low byte first: bytes 0x34 then 0x12 give 0x1234.
        int lo = in.read();
        return lo | (in.read() << 8);
    }

    static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        // read may return fewer bytes than asked; end of stream before len is filled throws.
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) throw new IOException();
            off += n;
            len -= n;
        }
    }

    // --- Draw lists ---

    /** Empties the list that the next frame will be drawn into. */
    static void clearLayer(int first, int last) {
        drawLists[backList].removeAllElements();
    }

    /** List i holds a finished frame: show it, draw on in the list shown until now. */
    static void presentBuffer(int i) {
        // The former shown list becomes the one drawn into, and list i becomes the one render
        // shows.
        activeList = backList;
        backList = i;
    }

    /** List i is now the temp list: draw on in the former temp list, emptied. */
    static void flushBuffer(int i) {
        activeList = tempList;
        tempList = i;
        drawLists[activeList].removeAllElements();
    }

    private static void addCommand(boolean fixed, int op, int a, int b, int c, int d, int e, int f) {
        // Command layout: 0 op, 1 fixed flag, 2 colour 0xRRGGBB, 3 to 6 the clip window at this
        // moment, 7 to 12 the arguments a to f; render reads these slots by index.
        int[] cmd = { op, fixed ? 1 : 0, (colorR << 16) | (colorG << 8) | colorB,
                      clipX, clipY, clipW, clipH, a, b, c, d, e, f };
        drawLists[activeList].addElement(cmd);
    }

    static void drawText(boolean fixed, int type, int x, int y, int hAlign, int vAlign, int text, int count) {
        // Only type 4 keeps count, which render uses to cut the text to its first count
        // characters; other types store -1 for the whole text.
        addCommand(fixed, DRAW_TEXT, x, y, hAlign, vAlign, text, type == 4 ? count : -1);
    }

    static void drawRect(boolean fixed, int type, int x, int y, int w, int h) {
        // Type 12 only sets the clip window; render fills type 6 and outlines every other type.
        if (type == 12) {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
        } else {
            addCommand(fixed, DRAW_SHAPE, type, x, y, w, h, 0);
        }
    }

    static void drawSpriteFrame(boolean fixed, int frame, int x, int y) {
        addCommand(fixed, DRAW_FRAME, frame, x, y, 0, 0, 0);
    }

    static void drawSpriteAt(boolean fixed, int index, int x, int y) {
        addCommand(fixed, DRAW_PICTURE, index, x, y, 0, 0, 0);
    }

    /** Draws the background, then the commands of the list shown. */
    static void render(FrameBuffer target, Level level) {
        Graphics g = target.graphics;
        if (bgImage == null || redraw || clearColor != bgColor) {
            refresh();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        Vector list = drawLists[backList];
        for (int i = 0; i < list.size(); i++) {
            int[] cmd = (int[])list.elementAt(i);
            // Fixed commands ignore the clip window, as do commands added while the window width
            // was 0 or less.
            if (cmd[1] == 0 && cmd[5] > 0) {
                g.setClip(cmd[3], cmd[4], cmd[5], cmd[6]);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.setColor(cmd[2]);
            switch (cmd[0]) {
            case DRAW_TEXT: {
                String text = getString(cmd[11]);
                if (cmd[12] >= 0 && cmd[12] < text.length()) {
                    text = text.substring(0, cmd[12]);
                }
                Vector lines = splitLines(text);
                Font font = Font.getDefaultFont();
                // vAlign 0 puts the first line at y, 1 centres the block on y and 2 ends it at y:
                // with 3 lines of 12 pixels and vAlign 1, drawing starts 18 pixels above y.
                int y = cmd[8] - ((cmd[10] * lines.size() * font.getHeight()) >> 1);
                // hAlign 1 centres each line on x, 2 right-aligns it, any other value left-aligns.
                int anchor = cmd[9] == 1 ? Graphics.HCENTER : cmd[9] == 2 ? Graphics.RIGHT : Graphics.LEFT;
                for (int l = 0; l < lines.size(); l++) {
                    g.drawString((String)lines.elementAt(l), cmd[7], y, anchor | Graphics.TOP);
                    y += font.getHeight();
                }
                break;
            }
            case DRAW_SHAPE:
                if (cmd[7] == 6) {
                    g.fillRect(cmd[8], cmd[9], cmd[10], cmd[11]);
                } else {
                    g.drawRect(cmd[8], cmd[9], cmd[10], cmd[11]);
                }
                break;
            case DRAW_FRAME: {
                // Six shorts per frame: source x, y, width, height, then the offset added to the
                // draw position.
                int n = cmd[7] * 6;
                if (level == null || n + 6 > level.frames.length) break;  // a level load replaced it
                short[] f = level.frames;
                g.drawRegion(level.image, f[n], f[n + 1], f[n + 2], f[n + 3], 0,
                             cmd[8] + f[n + 4], cmd[9] + f[n + 5], Graphics.TOP | Graphics.LEFT);
                break;
            }
            case DRAW_PICTURE: {
                Sprite[] sprites = ScriptEngine.sprites;
                if (sprites != null && sprites[cmd[7]] != null) {
                    g.drawImage(sprites[cmd[7]].image, cmd[8], cmd[9], Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            }
        }
    }

    // --- Background ---

    /** Drops the background cache: the camera moved. */
    static void clearBackground() {
        bgImage = null;
    }

    /** Builds the background: clear colour, backdrop, then the visible map tiles. */
    static void refresh() {
        Image image = Image.createImage(screenWidth, screenHeight);
        Graphics g = image.getGraphics();
        int c = clearColor;
        bgColor = c;
        redraw = false;
        // Widens each RGB565 field to 8 bits by repeating its top bits: red 31 gives 248 | 7 =
        // 255, so 0xFFFF becomes white 0xFFFFFF.
        int r = (c >> 11) & 31, gr = (c >> 5) & 63, b = c & 31;
        g.setColor(((r << 3 | r >> 2) << 16) | ((gr << 2 | gr >> 4) << 8) | (b << 3 | b >> 2));
        g.fillRect(0, 0, screenWidth, screenHeight);
        ImageLoader backdrop = backdropImage;
        if (backdropSize > 0) {
            g.drawRGB(backdrop.pixels, 0, backdrop.width, 0, 0, backdrop.width, backdrop.height, false);
        }
        byte[] map = tiles;
        Image sheet = tileSheet;
        if (map != null && sheet != null) {
            int tw = defaultTileW, th = defaultTileH, count = sheet.getWidth() / tw;
            for (int row = Math.max(cameraY / th, 0); row < mapH && row * th < cameraY + screenHeight; row++) {
                for (int col = Math.max(cameraX / tw, 0); col < mapW && col * tw < cameraX + screenWidth; col++) {
                    // Map bytes are read unsigned and shifted by firstTile: with firstTile 8 and
                    // 16-pixel tiles, byte 10 draws sheet tile 2 from x 32; numbers outside the
                    // sheet leave the clear colour and backdrop showing.
                    int n = (map[row * mapW + col] & 0xFF) - firstTile;
                    if (n >= 0 && n < count) {
                        g.drawRegion(sheet, n * tw, 0, tw, th, 0, col * tw - cameraX, row * th - cameraY,
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        bgImage = image;
    }

    // --- Maps ---

    /** Loads the tile pictures /NAME.png: square tiles side by side. */
    static boolean loadTileSet(String name, int first) {
        try {
            tileSheet = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return false;
        }
        defaultTileW = defaultTileH = tileSheet.getHeight();
        firstTile = first;
        return true;
    }

    /** The map's size in tiles and its tile numbers (the blue value of each pixel). */
    static void initTiles() {
        ImageLoader map = mapImage;
        // An absent or empty map leaves tiles null, so refresh draws no tiles; mapW and mapH keep
        // their old values.
        if (map == null || map.size() == 0) {
            tiles = null;
            return;
        }
        mapW = map.width;
        mapH = map.height;
        tiles = new byte[map.size()];
        for (int i = 0; i < tiles.length; i++) {
            // The byte cast keeps the low 8 bits of 0xRRGGBB, which is the blue component.
            tiles[i] = (byte)map.pixels[i];
        }
    }

    /** Moves the camera to keep (curX, curY) in the dead zone around the centre, inside the map. */
    static void updateView() {
        // Screen centre in the same 1/128 units as curX; the dead zone is an eighth of the screen
        // each way, none in mode 5.
        centerX = (screenWidth >> 1) << 7;
        centerY = (screenHeight >> 1) << 7;
        limitX = trackMode == 5 ? 0 : screenWidth >> 3;
        limitY = trackMode == 5 ? 0 : screenHeight >> 3;
        if ((trackMode != 1 && trackMode != 5) || scrollLock) return;
        int x = cameraX, y = cameraY;
        // dx is how far the camera must move to centre the point; only the part beyond the dead
        // zone is applied. Example: screen 176 wide, limit 22, curX 200 << 7, camera 0 on a wide
        // enough map: dx = 112, the camera moves to 90 and the point sits at 110, the zone's edge.
        int dx = ((curX - centerX) >> 7) - x, dy = ((curY - centerY) >> 7) - y;
        if (dx > limitX) x += dx - limitX;
        if (dx < -limitX) x += dx + limitX;
        if (dy > limitY) y += dy - limitY;
        if (dy < -limitY) y += dy + limitY;
        // Clamps to the map; the max comes last so a map narrower than the screen pins the camera
        // at 0.
        x = Math.max(0, Math.min(x, mapW * defaultTileW - screenWidth));
        y = Math.max(0, Math.min(y, mapH * defaultTileH - screenHeight));
        if (x != cameraX || y != cameraY) {
            cameraX = x;
            cameraY = y;
            ScriptEngine.cameraMoved = true;
        }
    }

    // --- Text ---

    /** The UTF-8 lines of a stream, \r dropped. */
    private static Vector readLines(InputStream in) throws IOException {
        // Splits on \n and drops \r, so CR LF files read the same; a final line without \n is kept
        // only when not empty.
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        int c;
        try {
            while ((c = reader.read()) >= 0) {
                if (c == '\n') {
                    lines.addElement(sb.toString());
                    sb.setLength(0);
                } else if (c != '\r') {
                    sb.append((char)c);
                }
            }
        } finally {
            reader.close();
        }
        if (sb.length() > 0) lines.addElement(sb.toString());
        return lines;
    }

    /** Loads /NAME: one string a line, each owning its line's slot in textBuffer. */
    static void loadText(String name) {
        Vector lines = new Vector();
        try {
            // A read error leaves no strings; each line's length becomes its slot's fixed
            // capacity.
            lines = readLines(openResource("/" + name));
        } catch (IOException e) { }
        int n = lines.size();
        StringBuffer sb = new StringBuffer();
        stringOffsets = new short[n + 1];
        for (int i = 0; i < n; i++) {
            sb.append((String)lines.elementAt(i));
            stringOffsets[i + 1] = (short)sb.length();
        }
        textBuffer = new char[sb.length()];
        sb.getChars(0, sb.length(), textBuffer, 0);
        strings = new String[n];
        stringDirty = new byte[n];
        for (int i = 0; i < n; i++) {
            stringDirty[i] = -1;
        }
    }

    /** The slot of string i up to its first 0. */
    static String getString(int i) {
        // Rebuilds only when loadText or setString marked the string dirty, scanning to the first
        // 0 or the slot's end.
        if (stringDirty[i] != 0) {
            int start = stringOffsets[i] & 0xFFFF, end = stringOffsets[i + 1] & 0xFFFF, p = start;
            while (p < end && textBuffer[p] != 0) p++;
            strings[i] = new String(textBuffer, start, p - start);
            stringDirty[i] = 0;
        }
        return strings[i];
    }

    /** Writes s into the slot of string i, cut to its length, 0 after it when shorter. */
    static void setString(int i, String s) {
        int start = stringOffsets[i] & 0xFFFF, end = stringOffsets[i + 1] & 0xFFFF;
        // Text longer than the slot is cut: a 20-char slot takes at most 20 chars, and "x=3"
        // writes 3 chars then a 0 that getString stops at.
        int n = Math.min(s.length(), end - start);
        s.getChars(0, n, textBuffer, start);
        if (start + n < end) textBuffer[start + n] = 0;
        stringDirty[i] = -1;
    }

    private static Vector splitLines(String text) {
        Vector lines = new Vector();
        int start = 0, bar;
        while ((bar = text.indexOf('|', start)) >= 0) {
            lines.addElement(text.substring(start, bar));
            start = bar + 1;
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    /** Width of text i as drawn: its widest line. */
    static int getTextWidth(int text) {
        Vector lines = splitLines(getString(text));
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, Font.getDefaultFont().stringWidth((String)lines.elementAt(i)));
        }
        return width;
    }

    static int getTextHeight(int text) {
        return splitLines(getString(text)).size() * Font.getDefaultFont().getHeight();
    }

    /** Lays text src out in lines no wider than width, joined by '|', into text dst unless flag; returns the line count. */
    static int wrapText(int flag, int dst, int src, int width) {
        Font font = Font.getDefaultFont();
        String text = getString(src);
        StringBuffer out = new StringBuffer();
        String line = "";
        int lines = 1, start = 0;
        while (start <= text.length()) {
            int space = text.indexOf(' ', start);
            if (space < 0) space = text.length();
            String word = text.substring(start, space);
            start = space + 1;
            if (word.length() == 0) continue;
            // Greedy wrap: a word moves to a new line only when the current line is not empty, so
            // a word wider than width still gets its own line. Example: "aa bb cc" with room for
            // "aa bb" gives "aa bb|cc" and 2.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                out.append(line).append('|');
                lines++;
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
        }
        out.append(line);
        // With flag other than 0 only the line count is returned; the stored result is also cut to
        // dst's slot.
        if (flag == 0) setString(dst, out.toString());
        return lines;
    }

    // --- Sound ---

    /** Stops the sound; n == 0 (quit) also closes the online exchange. */
    static void stopAll(int n) {
        if (CGame.sound != null) CGame.sound.stop();
        if (n == 0) abort();
    }

    // --- Online exchange ---

    /** Opens HTTP to the URL in text string text with ?x=..&y=..; kind 0 GET, else POST. */
    static boolean openRequest(int text, int kind) {
        abort();
        try {
            // A MIDP HttpConnection stays in setup state until the response is requested, so this
            // only prepares the request; any exception, such as a malformed URL, returns false.
            connection = (HttpConnection)Connector.open(getString(text).trim() + "?x=" + requestX + "&y=" + requestY);
            connection.setRequestMethod(kind == 0 ? HttpConnection.GET : HttpConnection.POST);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the request and waits at most seconds for the answer. */
    static boolean waitReady(int seconds) {
        final HttpConnection c = connection;
        if (c == null) return false;
        answer = null;
        answerPos = 0;
        Thread request = new Thread() {
            public void run() {
                try {
                    int code = c.getResponseCode();
                    Vector lines = readLines(c.openInputStream());
                    if (c == connection) {  // else a newer exchange owns the answer
                        status = code;
                        answer = lines;
                    }
                } catch (IOException e) { }
            }
        };
        request.start();
        // Polls every 20 ms until the thread finishes or the deadline passes; after a timeout the
        // thread keeps running and can still publish its answer if the connection is unchanged.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (request.isAlive() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) { }
        }
        return answer != null;
    }

    static int readResult() {
        return status;
    }

    static boolean hasMoreLines() {
        Vector lines = answer;
        return lines != null && answerPos < lines.size();
    }

    /** The next line of the answer, at most max characters, into string text; false at the end. */
    static boolean nextLine(int max, int text) {
        if (!hasMoreLines()) return false;
        String line = (String)answer.elementAt(answerPos++);
        // Cut to max first; setString may cut further to the slot, but lineLength keeps the
        // max-cut length.
        if (line.length() > max) line = line.substring(0, max);
        setString(text, line);
        lineLength = line.length();
        return true;
    }

    static void abort() {
        // Close errors are ignored; answer and answerPos are kept, so lines already received can
        // still be read.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) { }
            connection = null;
        }
        status = -1;
    }
}
