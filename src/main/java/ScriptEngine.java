/*
 * Runs a small bytecode virtual machine in which every pool slot is a script object with its own
 * position, locals and resume point, while the script bytes, registers, call stack and draw order
 * are static and shared. update() walks the order array once per frame. It skips objects outside
 * the camera margin and lets each of the rest run runScript() until it yields, which is a
 * coroutine-style step that resumes at the saved scriptPos next frame. After the walk it re-sorts
 * the order by priority plus Y when asked, then flips buffers. Opcodes draw text, rectangles and
 * sprites through isOnScreen(). Extended opcode 11 loads a new script block, level, map and
 * backdrop and rebuilds the pool. The record buffer is both script-addressable memory (LAA/LAH)
 * and the single save record written and read through RecordStore.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Script interpreter: runs bytecode for game objects, manages the object pool,
 * viewport culling, drawing and level loading.
 */
final class ScriptEngine extends GameBase {
    // --- Constants ---
    private static final int TEXT_WHOLE = 3;
    /**
     * TEXT_WHOLE and TEXT_PART are passed as the type argument of placeText and drawText. ANM uses
     * TEXT_WHOLE with a count of -32768, and extended op 31 uses TEXT_PART with a count read from
     * the script.
     */
    private static final int TEXT_PART = 4;
    /**
     * TYP picks RECT_OUTLINE when its type operand is 0 and RECT_FILLED for any other value.
     */
    private static final int RECT_FILLED = 6;
    private static final int RECT_OUTLINE = 7;
    /**
     * Script position given to the slot-0 object that initialize, resetObjects and level loading
     * create, so after a load the root starts at the first byte of the new block.
     */
    private static final int ROOT_OBJ = 0;
    /**
     * Capacity of objects, order and sortKeys. spawnObject stops growing once objectCount reaches
     * POOL_SIZE - 1, so at most 19 slots are ever handed out.
     */
    private static final int POOL_SIZE = 20;
    /**
     * Joined with GameBase.saveSuffix to form the record store name used by both saveGame and
     * loadSavedGame.
     */
    private static final String SAVE_FILE_PREFIX = "Elocom";

    // --- Statics ---
    public static Sprite[] sprites = null;
    /**
     * Slot chosen by extended op 139. It selects where op 136 loads an image and which sprite op
     * 138 draws.
     */
    private static int spriteIndex;

    /**
     * Holds the low six bits of the current instruction, and is later overwritten with extended
     * and sub-op bytes. It is re-read from the script at the top of every loop iteration.
     */
    private static short opcode;
    /**
     * Bit queue of operand kinds: each readByte, readShort and readInt call tests bit 0 (set means
     * the operand is a variable code) and then shifts right. Mode 1 is stored as -1, so the
     * arithmetic shift keeps every bit set for any number of operands. Mode 3 marks only the first
     * two operands as variables.
     */
    private static int argMode;
    /**
     * Global registers shared by every object. Variable codes below 60 index this array directly,
     * and codes 120..127 alias entries 2..9.
     */
    private static int[] registers = new int[10];
    /**
     * The currently loaded script block, shared by all objects. It also serves as data memory: MOV
     * I16[] and MOV I8[] read from it, and STORE I16[] writes into it, so those writes last until
     * the next loadScript.
     */
    private static byte[] script;
    /**
     * Number of pool slots handed out so far. spawnObject reuses a null slot below this bound
     * before growing it.
     */
    private static int objectCount;
    private static ScriptEngine[] objects;
    /**
     * Number of valid entries in order. update walks exactly this many, and spawnObject compacts
     * and appends them.
     */
    private static int activeCount;
    /**
     * Object ids in run and draw order. quickSort permutes this array in step with sortKeys, so
     * position i of both arrays always describes the same object.
     */
    private static short[] order;
    /**
     * Sort key per order position: priority + posY, or Integer.MAX_VALUE for empty entries so that
     * they sink to the end.
     */
    private static int[] sortKeys;
    /**
     * Zeroed at the start of each update. Any positive value at the end of the frame (set by CRE,
     * by a removal, or by SST) triggers a rebuild of sortKeys and a re-sort.
     */
    private static short sleepTimer;
    /**
     * Current position of update's walk through order. spawnObject decrements it when it removes
     * an entry in front of it, so the walk neither skips nor repeats an object.
     */
    private static int cursor;

    /**
     * currentLevel supplies the sprite frame geometry used by OBJCHG and is rendered by
     * swapBuffers. nextLevel is built from pendingLevelName during a level load and cleared again
     * at its end.
     */
    public static Level currentLevel, nextLevel;
    /**
     * Set true by a level load. The next VOA in track mode 1 or 5 uses it to snap the camera once
     * and then clears it.
     */
    private static boolean levelLoaded;

    /**
     * Replaced by extended op 124. Its hash, stored in savedIds[9], decides together with the
     * level hash whether a level load rebuilds currentLevel.
     */
    private static String textFileName = "text.txt";
    /**
     * Filled by opcodes and consumed by the next level load: mapName by op 51, backdropName by
     * extended 0, levelName by extended 16, pendingLevelName by rs sub-op 1 and tileSetName by op
     * 48.
     */
    private static String mapName, backdropName, levelName, pendingLevelName, tileSetName;

    // [0]=map hash, [1]=backdrop hash, [2]=level hash, [7]=level index, [9]=text file hash
    private static int[] savedIds;
    /**
     * Per-object unit sizes used by scaleX, scaleY, toTileX, WRP and the text-size ops. They start
     * at the default tile size, and LO1 can change them to fit a grid over the screen.
     */
    private short tileWidth, tileHeight;

    /**
     * Three distinct buffer indexes (0, 1 and 2 after initialize) that are only ever permuted.
     * update swaps active and back and then presents back. swapBuffers rotates temp and active and
     * then flushes temp.
     */
    private static int activeBuffer, backBuffer, tempBuffer;
    /**
     * Started when setProgress(0) runs with progress enabled, and told to stop at
     * setProgress(100).
     */
    private static WorkerThread workerThread;
    /**
     * Save payload and script scratch memory at once. LAA and LAH access 16-bit little-endian
     * entries at slot*2, so slots 0..511 fit. saveGame writes all 1024 bytes as one record, and
     * loadSavedGame reads record 1 back into it.
     */
    private static byte[] recordBuffer = new byte[1024];

    // --- Map/camera ---
    public static boolean cameraMoved;
    // --- Instance fields ---
    private boolean removed;
    /**
     * scriptPos is the next byte this object executes, and it survives between frames so each
     * object resumes where it yielded. returnPos is a single-level return address written by CALA
     * and read by RETA.
     */
    private int scriptPos, returnPos;
    /**
     * Result register for the compares, ADD, SUB, INC, DEC and several extended ops. JE, JNE and
     * CJMP test it.
     */
    private int accumulator;
    /**
     * With layoutMode 0 coordinates are world pixels culled against the camera; any other value
     * means screen-relative coordinates shifted by offsetX/offsetY. moveMode is the culling margin
     * in tiles used by update, where -1 turns culling off; LO1 forces it to -1 for non-zero
     * layouts.
     */
    private byte layoutMode, moveMode;
    /**
     * Address of the last taken jump, or the operand of the flag ops. callScript sends the callee
     * to this address, so ops that call read it before calling.
     */
    private int jumpTarget;
    /**
     * Frame drawn by OBJCHG. WRP sets it to -1, which exempts the object from update's culling
     * until a frame is set again.
     */
    private short spriteId;
    /**
     * Pixel position, kept in step with fixedX/fixedY by ADD XY and WRP. spawnObject sets posX to
     * -1, which also exempts a new object from culling until it is placed.
     */
    private short posX, posY;
    /**
     * Sort weight added to posY. CRE stores its priority operand shifted left 16, so it outweighs
     * Y: priority 2 at posY 50 gives key 131122.
     */
    private int priority;
    /**
     * Box covered by the last drawn item, in the same coordinate space as posX/posY. update's
     * culling and isOnScreen test it against the camera.
     */
    private short boundLeft, boundRight, boundTop, boundBottom;
    /**
     * Output of isOnScreen: the coordinates passed to the draw calls.
     */
    private short screenX, screenY;
    private int fixedX, fixedY;      // subpixel precision (<<7)
    /**
     * Tile column and row given to the last WRP.
     */
    private short startCol, startRow;
    /**
     * Own variables. Codes 60..119 address them as index code - 60, and codes 128 and above reach
     * the same array on the target object.
     */
    private int[] localVars = new int[20];
    /**
     * Target object slot. It is set by spawnObject to the new object and by TGT, and used by
     * variable codes 128 and above and by extended ops 27 and 36. -1 means no target.
     */
    private short currentIndex;
    /**
     * This object's own pool slot. callScript and RET use it to tell a self-call from a
     * cross-object call.
     */
    private short objectId;
    /**
     * Centering offsets added to positions when layoutMode is non-zero, computed by LO1.
     */
    private short offsetX, offsetY;

    // --- Initialization ---

    public static boolean initialize() {
        objects = new ScriptEngine[1];
        objects[0] = new ScriptEngine(ROOT_OBJ, (short) 0);
        loadScript(0);
        cameraX = 0;
        cameraY = 0;

        resetObjects();
        // Setting every entry to -1 means the first level load compares each computed hash against
        // -1, so that load treats everything as new.
        savedIds = new int[10];
        for (int i = 0; i < 10; i++) {
            savedIds[i] = -1;
        }

        GameBase.initGame();
        // Distinct starting indexes. Every later swap only permutes these three values.
        activeBuffer = 0; backBuffer = 1; tempBuffer = 2;
        GameState.initialized = true;
        ensureBuffer();
        return true;
    }

    /** Loads the script block with the given index from /allscripts1.bin. */
    private static boolean loadScript(int index) {
        InputStream stream = GameBase.openResource("/allscripts1.bin");
        try {
            int temp;
            byte b, b2, b3;
            stream.read();
            stream.read();
            stream.skip(index * 3);
            b = (byte)stream.read();
            b2 = (byte)stream.read();
            b3 = (byte)stream.read();
            temp = (b & 0xFF) | ((b2 & 0xFF) << 8);
            temp |= ((b3 & 0xFF) << 16);
            stream.skip(temp - 2 - 1 - index * 3);
            setProgress(10);
            temp = GameBase.readLength(stream);
            stream.skip(1);
            script = new byte[temp];
            GameBase.readFully(stream, script, 0, temp);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Resets object pool to initial state. */
    private static void resetObjects() {
        sortKeys = new int[POOL_SIZE];
        order = new short[POOL_SIZE];
        activeCount = 1;
        objectCount = 1;
        objects = new ScriptEngine[POOL_SIZE];
        objects[0] = new ScriptEngine(ROOT_OBJ, (short) 0);
        order[0] = 0;
    }

    // --- Progress ---

    public static void setProgress(int value) {
        if (progressEnabled || restoring) {
            progressValue = (byte)value;
            if (value == 0) {
                workerThread = new WorkerThread();
                workerThread.setPriority(10);
                workerThread.start();
            } else if (value == 100) {
                if (workerThread != null) {
                    workerThread.stopRequested = true;
                    workerThread = null;
                }
                restoring = progressEnabled = saving = false;
            }
            try {
                long time;
                time = System.currentTimeMillis() + 30;
                while (System.currentTimeMillis() <= time) {
                    Thread.yield();
                    Thread.sleep(15);
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Creates the shared screen buffer only when none exists and fills it with color 0. Calling it
     * again is harmless.
     */
    private static void ensureBuffer() {
        if (GameState.screenBuffer == null) {
            GameState.screenBuffer = new FrameBuffer(screenWidth, screenHeight);
            GameState.screenBuffer.color = 0;
            GameState.screenBuffer.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * index is a starting script address, not a pool slot, and objId is the slot. Tile sizes start
     * at the defaults, and currentIndex -1 means there is no target yet.
     */
    private ScriptEngine(int index, short objId) {
        scriptPos = index;
        tileWidth = (short)defaultTileW;
        tileHeight = (short)defaultTileH;
        currentIndex = -1;
        objectId = objId;
    }

    /** Sorts the draw order by priority+Y. */
    private static void quickSort(int left, int right) {
        short temp;
        int pivotKey, storeVal;
        int i, j;
        i = left;
        j = right;
        pivotKey = sortKeys[(left + right) / 2];
        while (i <= j) {
            while (sortKeys[i] < pivotKey) i++;
            while (sortKeys[j] > pivotKey) j--;
            if (i <= j) {
                if (sortKeys[i] != sortKeys[j]) {
                    temp = order[i];
                    order[i] = order[j];
                    order[j] = temp;
                    storeVal = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = storeVal;
                }
                i++;
                j--;
            }
        }
        if (left < j) quickSort(left, j);
        if (i < right) quickSort(i, right);
    }

    // --- VM engine ---

    public static void update() {
        // Starting from zero means a re-sort happens only if something in this frame asks for one.
        sleepTimer = 0;
        cameraMoved = false;
        int swap;
        GameState.frameCount++;
        cursor = 0;
        // activeCount and cursor can change while the loop runs, because spawnObject compacts and
        // appends entries and adjusts cursor to match.
        while (cursor < activeCount) {
            short id;
            id = order[cursor];
            // -9999 entries are skipped. While the inherited running flag is set, only the entry
            // equal to currentLevelId runs.
            if (id != -9999 && (!running || id == currentLevelId)) {
                // Returning here leaves the buffers unswapped for this frame.
                if (!CGame.running) return;
                if (objects[id] != null) {
                    // The slot becomes null so spawnObject can reuse it and drop its order entry.
                    // Until then the stale entry stays and is skipped here.
                    if (objects[id].removed) {
                        objects[id] = null;
                    } else {
                        byte mode;
                        // Skip objects outside the viewport plus a margin of moveMode tiles
                        mode = objects[id].moveMode;
                        // Objects with culling off (moveMode -1), not yet placed (posX -1) or
                        // without a frame (spriteId -1) always run.
                        if (mode != -1 && objects[id].posX != -1 && objects[id].spriteId != -1) {
                            int margin1 = 0;
                            int margin2 = 0;
                            // The margin scales with moveMode. For example, moveMode 2 with 16x16
                            // tiles widens the test rectangle by 32 pixels on every side.
                            if (objects[id].moveMode > 0) {
                                margin2 = mode * defaultTileW;
                                margin1 = mode * defaultTileH;
                            }
                            if (objects[id].boundRight < cameraX - margin2 ||
                                objects[id].boundLeft > cameraX + screenWidth + margin2 ||
                                objects[id].boundTop > cameraY + screenHeight + margin1 ||
                                objects[id].boundBottom < cameraY - margin1) {
                                cursor++;
                                continue;
                            }
                        }
                        // runScript can hand control to another object by setting nextObject
                        // through callScript or RET. The loop keeps running whichever object is
                        // named until nextObject returns to -1.
                        nextObject = id;
                        do {
                            boolean isRemoved;
                            isRemoved = objects[nextObject].runScript();
                            if (!CGame.running) return;
                            if (isRemoved) {
                                // The slot of the order entry being processed is cleared, and the
                                // large sleepTimer forces the end-of-frame re-sort.
                                objects[id] = null;
                                sleepTimer = 100;
                            }
                        } while (nextObject != -1);
                        // Each top-level entry starts with an empty shared call stack.
                        stackPos = 0;
                    }
                }
            }
            cursor++;
        }
        // Rebuilds one key per order position and sorts. Negative ids, empty slots and objects
        // with objectId -1 get Integer.MAX_VALUE so they end up after all live objects.
        if (sleepTimer > 0) {
            for (int pass = 0; pass < activeCount; pass++) {
                int zValue = Integer.MAX_VALUE;
                short objIdx;
                objIdx = order[pass];
                if (objIdx >= 0 && objects[objIdx] != null && objects[objIdx].objectId != -1) {
                    zValue = objects[objIdx].priority + objects[objIdx].posY;
                }
                sortKeys[pass] = zValue;
            }
            quickSort(0, activeCount - 1);
        }
        // Only when a map is loaded and VOA snapped the camera this frame.
        if (!noMap && cameraMoved) {
            levelLoaded = false;
            GameBase.clearBackground();
        }
        // The previous active buffer becomes the back buffer. Layers 0..31 are cleared before it
        // is presented.
        swap = activeBuffer;
        activeBuffer = backBuffer;
        backBuffer = swap;
        GameBase.clearLayer(0, 31);
        GameBase.presentBuffer(backBuffer);
    }

    // --- Bytecode operand readers ---

    /** Reads null-terminated string and advances scriptPos past null. */
    private String readString() {
        StringBuffer sb;
        sb = new StringBuffer();
        while (script[scriptPos] != 0) {
            sb.append((char)script[scriptPos++]);
        }
        scriptPos++;
        return sb.toString();
    }

    /** Reads single byte operand. The low bit of argMode marks a variable reference. */
    private int readByte() {
        int value;
        value = script[scriptPos++];
        if ((argMode & 1) != 0) value = getVar(value);
        argMode >>= 1;
        return value;
    }

    /** Reads 16-bit operand. The low bit of argMode marks a variable reference. */
    private int readShort() {
        int value;
        byte b, b2;
        b = script[scriptPos];
        b2 = script[scriptPos + 1];
        value = (b2 << 8) | (b & 0xFF);
        scriptPos += 2;
        if ((argMode & 1) != 0) value = getVar(value);
        argMode >>= 1;
        return value;
    }

    /** Reads 32-bit little-endian operand. */
    private int readInt() {
        int value;
        byte b, b2, b3, b4;
        b = script[scriptPos];
        b2 = script[scriptPos + 1];
        b3 = script[scriptPos + 2];
        b4 = script[scriptPos + 3];
        value = (b4 << 8) | (b3 & 0xFF);
        value = (value << 8) | (b2 & 0xFF);
        value = (value << 8) | (b & 0xFF);
        scriptPos += 4;
        if ((argMode & 1) != 0) value = getVar(value);
        argMode >>= 1;
        return value;
    }

    /** Reads a variable: global registers, own locals, or the target object's locals. */
    private int getVar(int code) {
        code &= 0xFF;
        if (code < 60) {
            return registers[code];
        } else if (code < 120) {
            return localVars[code - 60];
        } else if (code < 128) {
            return registers[code - 120 + 2];
        } else {
            try {
                return objects[currentIndex].localVars[code - 128];
            } catch (Exception e) { }
        }
        return 0;
    }

    /**
     * Uses the same code map as getVar. A write that throws on the target path is dropped
     * silently.
     */
    private void setVar(int code, int value) {
        code &= 0xFF;
        if (code < 60) {
            registers[code] = value;
        } else if (code < 120) {
            localVars[code - 60] = value;
        } else if (code < 128) {
            registers[code - 120 + 2] = value;
        } else {
            try {
                objects[currentIndex].localVars[code - 128] = value;
            } catch (Exception e) { }
        }
    }

    // --- Coordinate conversion ---

    private int scaleX(int units) {
        return (units * tileWidth) << 1;
    }

    private int scaleY(int units) {
        return (units * tileHeight) << 1;
    }

    /** Converts a scaled position to tile units. */
    private int toTileX(int pixelX) {
        return (pixelX >> 1) / tileWidth;
    }

    /** Viewport culling: converts world to screen coords and tests bounds. */
    private boolean isOnScreen() {
        if (!viewActive) { return false; }
        if (layoutMode == 0) {
            screenX = (short)(posX - cameraX);
            screenY = (short)(posY - cameraY);
            if (boundLeft > cameraX + screenWidth) return false;
            if (boundTop > cameraY + screenHeight) return false;
            if (boundLeft < cameraX && boundRight < cameraX) return false;
            if (boundTop < cameraY && boundBottom < cameraY) return false;
        } else {
            screenX = (short)(posX + offsetX);
            screenY = (short)(posY + offsetY);
        }
        return true;
    }

    // --- Drawing ---

    private void placeText(int type, int horzAlign, int vertAlign, int text, int count) {
        // The box starts as a point at the object's position. The alignment values then widen it:
        // 1 centers on the position and 2 puts the far edge there. Types other than the two text
        // types keep the point.
        boundLeft = boundRight = posX;
        boundTop = boundBottom = posY;
        if (type == TEXT_PART || type == TEXT_WHOLE) {
            int width, height;
            width = GameBase.getTextWidth(text);
            switch (horzAlign) {
            case 0:
                boundRight += width;
            case 1:
                boundLeft -= width >> 1;
                boundRight += width >> 1;
                break;
            case 2:
                boundLeft -= width;
            }
            height = GameBase.getTextHeight(text);
            switch (vertAlign) {
            case 0:
                boundBottom += height;
                boundTop -= height >> 1;
                boundBottom += height >> 1;
                break;
            case 1:
                boundTop -= height >> 1;
                boundBottom += height >> 1;
                break;
            case 2:
                boundTop -= height;
            }
        }
        // Nothing is drawn when culled. dirty marks that this frame drew something.
        if (!isOnScreen()) return;
        GameBase.drawText(layoutMode != 0, type, screenX,
                          screenY, horzAlign, vertAlign, text, count);
        dirty = true;
    }

    /**
     * Type 12 with zero width and height resets the clip rectangle to zeros instead of drawing.
     * Otherwise the box is aligned around the position. For example, width 20 with horzAlign 1 at
     * posX 100 gives boundLeft 90 and boundRight 110.
     */
    private void placeRect(short type, short width, short height, short horzAlign, short vertAlign) {
        if (type == 12 && width == 0 && height == 0) {
            GameBase.clipX = 0;
            GameBase.clipY = 0;
            GameBase.clipW = 0;
            GameBase.clipH = 0;
            return;
        }
        short savedX, savedY;
        savedX = posX;
        savedY = posY;
        boundLeft = boundRight = posX;
        boundTop = boundBottom = posY;
        if (horzAlign == 1) {
            boundLeft -= width >> 1;
        } else if (horzAlign == 2) {
            boundLeft -= width;
        }
        boundRight = (short)(boundLeft + width);
        if (vertAlign == 1) {
            boundTop -= height >> 1;
        } else if (vertAlign == 2) {
            boundTop -= height;
        }
        boundBottom = (short)(boundTop + height);
        // Temporarily swap to top-left for culling
        posX = boundLeft;
        posY = boundTop;
        boolean visible = isOnScreen();
        posX = savedX;
        posY = savedY;
        if (!visible) return;
        GameBase.drawRect(layoutMode != 0, type, screenX, screenY, width, height);
        dirty = true;
    }

    /**
     * Rotates temp and active, flushes the buffer that was active, then renders currentLevel into
     * the target.
     */
    public static void swapBuffers(FrameBuffer targetBuffer, boolean isBuffered) {
        int prevTemp;
        prevTemp = tempBuffer;
        tempBuffer = activeBuffer;
        activeBuffer = prevTemp;
        GameBase.flushBuffer(tempBuffer);
        GameBase.render(targetBuffer, currentLevel);
    }

    // --- Game save/load ---

    private static boolean loadSavedGame() {
        busy = true;
        RecordStore store = null;
        setProgress(0);
        // Emits progress 5, 10 and 15.
        for (int i = 5; i <= 15; i += 5) {
            setProgress(i);
        }
        String recordName = SAVE_FILE_PREFIX + GameBase.saveSuffix;
        try {
            store = RecordStore.openRecordStore(recordName, false);
            int count = store.getNumRecords();
            if (count == 0) {
                try { store.closeRecordStore(); } catch (Exception e) { }
                busy = false;
                return false;
            }
        } catch (Exception e) {
            busy = false;
            return false;
        }
        try {
            // RecordStore.getRecord throws if the record is larger than the 1024-byte buffer,
            // which ends up on the false path.
            store.getRecord(1, recordBuffer, 0);
            setProgress(80);
        } catch (Exception e) {
            busy = false;
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            busy = false;
            return false;
        }
        setProgress(85);
        for (int i = 90; i <= 95; i += 5) {
            setProgress(i);
        }
        busy = restoring = progressEnabled = false;
        return true;
    }

    /**
     * Deletes the store (a missing store is ignored), recreates it and writes all 1024 bytes of
     * recordBuffer. After a successful delete the count is 0, so addRecord creates record 1;
     * setRecord is reached only if the delete failed. The store is closed whatever happened, and
     * the method returns whether the write succeeded.
     */
    private static boolean saveGame() {
        busy = true;
        RecordStore store = null;
        boolean success;
        setProgress(0);
        for (int i = 5; i <= 15; i += 5) {
            setProgress(i);
        }
        String recordName = SAVE_FILE_PREFIX + GameBase.saveSuffix;
        try {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) { }
            store = RecordStore.openRecordStore(recordName, true);
            int count = store.getNumRecords();
            if (count > 0) {
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);
            } else {
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            success = true;
            setProgress(80);
        } catch (Exception e) {
            success = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) { }
        }
        setProgress(85);
        for (int pct = 90; pct <= 95; pct += 5) {
            setProgress(pct);
        }
        busy = restoring = progressEnabled = false;
        return success;
    }

    // --- Object management ---

    private boolean callScript(int index) {
        callStack[stackPos++] = (byte)objectId;
        int tempPos = objects[index].scriptPos;
        callStack[stackPos++] = (byte)(tempPos >> 8);
        callStack[stackPos++] = (byte)tempPos;
        objects[index].scriptPos = jumpTarget;
        if (index == objectId) return false;
        nextObject = index;
        return true;
    }

    /**
     * Takes a null slot below objectCount (the last one found, since the scan does not stop) or
     * grows the pool. When neither is possible it returns with currentIndex still -1. The new
     * object starts at scriptIdx, unplaced (posX -1), with the given priority, and becomes this
     * object's target.
     */
    private void spawnObject(int scriptIdx, int initPriority) {
        currentIndex = -1;
        for (int poolIdx = 0; poolIdx < objectCount; poolIdx++) {
            if (objects[poolIdx] == null) {
                currentIndex = (short)poolIdx;
            }
        }
        if (currentIndex == -1) {
            if (objectCount >= POOL_SIZE - 1) return;
            currentIndex = (short)objectCount;
            order[currentIndex] = currentIndex;
            objectCount++;
        }
        objects[currentIndex] = new ScriptEngine(scriptIdx, currentIndex);
        objects[currentIndex].posX = -1;
        objects[currentIndex].priority = initPriority;
        short target = currentIndex;
        // Deduplicate: purge any prior entry with same/destroyed index
        for (int scanPos = 0; scanPos < activeCount; scanPos++) {
            short slotIdx;
            slotIdx = order[scanPos];
            if (slotIdx == target || (slotIdx >= 0 && objects[slotIdx] == null)) {
                int shift = activeCount - scanPos - 1;
                System.arraycopy(order, scanPos + 1, order, scanPos, shift);
                activeCount--;
                order[activeCount] = 0;
                if (cursor > scanPos) cursor--;
                scanPos--;
            }
        }
        // The new object goes at the end of the order. If that is after update's cursor, it runs
        // later in the same frame.
        order[activeCount] = target;
        activeCount++;
    }

    // --- VM interpreter ---

    /** Executes bytecode until yield or halt. Returns true when object removed. */
    private boolean runScript() {
        int comboA, comboB, comboD;
        int curIdx;

        try {
            nextObject = -1;
            do {
                opcode = script[scriptPos++];
                argMode = (opcode & 0xC0) >> 6;  // bitmask selects immediate vs register
                opcode &= 0x3F;
                // Mode 1 marks every operand as a variable. Mode 2 reads an explicit mask with bit
                // 0 for the first operand: mask 0x05 makes the first and third operands variables.
                // Ops that read raw bytes instead of using the readers treat any non-zero argMode
                // as the variable form.
                if (argMode == 1) {
                    argMode = -1;
                } else if (argMode == 2) {
                    argMode = script[scriptPos++] & 0xFF;
                }
                switch (opcode) {
                // The destination is always a variable code. The immediate source is a signed
                // byte, -128..127.
                case 0: {  // MOV
                    int reg = script[scriptPos++];
                    int val = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    setVar(reg, val);
                    break;
                }
                // The offset byte is relative to its own position: an offset byte at 200 holding 5
                // jumps to 205. When the jump is not taken, the offset byte is skipped.
                case 1: {  // JE
                    comboA = script[scriptPos++];
                    if (argMode != 0) comboA = getVar(comboA);
                    byte jmpB = script[scriptPos];
                    if (accumulator == comboA) {
                        scriptPos += jmpB;
                        jumpTarget = scriptPos;
                    } else {
                        scriptPos++;
                    }
                    break;
                }
                case 2: {  // JNE
                    comboA = script[scriptPos++];
                    if (argMode != 0) comboA = getVar(comboA);
                    byte jmpB = script[scriptPos];
                    if (accumulator != comboA) {
                        scriptPos += jmpB;
                        jumpTarget = scriptPos;
                    } else {
                        scriptPos++;
                    }
                    break;
                }
                // The destination code byte comes first, then a 16-bit value that honours the
                // first argMode bit.
                case 3:  // MOV16
                    setVar(script[scriptPos++], readShort());
                    break;
                // The offset is unsigned, counted from the offset byte, and any non-zero mode
                // makes it a backward jump. For example, value 10 with mode 1 moves back 10 bytes.
                case 4: {  // JMP
                    comboA = script[scriptPos] & 0xFF;
                    if (argMode != 0) comboA = -comboA;
                    scriptPos += comboA;
                    jumpTarget = scriptPos;
                    break;
                }
                case 5: {  // JMPA
                    comboA = readShort() & 0xFFFF;
                    jumpTarget = comboA;
                    scriptPos = jumpTarget;
                    break;
                }
                // The first operand is always read as a variable.
                case 6: {  // CMP_EQ
                    comboA = getVar(script[scriptPos++]);
                    comboB = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    accumulator = (comboA == comboB) ? 1 : 0;
                    break;
                }
                case 8:  // MOV ACC
                    accumulator = script[scriptPos++];
                    if (argMode != 0) accumulator = getVar(accumulator);
                    break;
                // Deltas are scaled to fixed point, so sub-pixel moves accumulate in
                // fixedX/fixedY. The box is shifted by the same whole-pixel change so it follows
                // the object without recomputing frame geometry: dx is old minus new, hence the
                // subtraction.
                case 9: {  // ADD XY
                    int addX, addY;
                    addX = readByte();
                    addY = readByte();
                    if (addX != 0) fixedX += scaleX(addX);
                    if (addY != 0) fixedY += scaleY(addY);
                    short prevX = posX;
                    posX = (short)(fixedX >> 7);
                    int dx = prevX - posX;
                    prevX = posY;
                    posY = (short)(fixedY >> 7);
                    int dy = prevX - posY;
                    boundLeft = (short)(boundLeft - dx);
                    boundRight = (short)(boundRight - dx);
                    boundTop = (short)(boundTop - dy);
                    boundBottom = (short)(boundBottom - dy);
                    break;
                }
                // ADD, INC, SUB and DEC also leave their result in the accumulator so a following
                // JE or JNE can test it. MUL, DIV, SHL and REM do not touch the accumulator.
                case 10: {  // ADD
                    comboA = script[scriptPos++];
                    comboB = getVar(comboA);
                    int operand = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    comboB += operand;
                    accumulator = comboB;
                    setVar(comboA, accumulator);
                    break;
                }
                case 11: {  // INC
                    comboA = script[scriptPos++];
                    comboB = getVar(comboA);
                    ++comboB;
                    accumulator = comboB;
                    setVar(comboA, accumulator);
                    break;
                }
                case 12: {  // SUB
                    comboA = script[scriptPos++];
                    comboB = getVar(comboA);
                    int operand = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    comboB -= operand;
                    accumulator = comboB;
                    setVar(comboA, accumulator);
                    break;
                }
                // Single-level return to the position recorded by the last CALA. There is no
                // stack, so nested CALAs overwrite it.
                case 13:  // RETA
                    scriptPos = returnPos;
                    break;
                case 14: {  // CMP_LT
                    comboA = getVar(script[scriptPos++]);
                    comboB = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    accumulator = (comboA < comboB) ? 1 : 0;
                    break;
                }
                // Pops the three bytes pushed by callScript and restores this object's position
                // from them. If the saved caller is another object, control passes to it through
                // nextObject and this object yields.
                case 15: {  // RET
                    int restoredPos, callerIdx;
                    stackPos--;
                    restoredPos = callStack[stackPos--] & 0xFF;
                    restoredPos |= (callStack[stackPos--] & 0xFF) << 8;
                    callerIdx = callStack[stackPos] & 0xFF;
                    objects[objectId].scriptPos = restoredPos & 0xFFFF;
                    boolean shouldYield;
                    if (callerIdx == objectId) {
                        shouldYield = false;
                    } else {
                        shouldYield = true;
                        nextObject = callerIdx;
                    }
                    if (shouldYield) return false;
                    break;
                }
                case 16: {  // CMP_GT
                    comboA = getVar(script[scriptPos++]);
                    comboB = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    accumulator = (comboA > comboB) ? 1 : 0;
                    break;
                }
                // Yields for this frame. scriptPos is already past the opcode, so next frame
                // resumes at the following instruction.
                case 17:  // EXIT
                    return false;
                // A negative index jumps when that flag is clear and leaves it alone. A
                // non-negative index jumps when the flag is set and then clears it, so each raised
                // flag is consumed once.
                case 19: {  // JMP FLAG
                    int flagIdx = readByte();
                    jumpTarget = readShort() & 0xFFFF;
                    if (flagIdx < 0) {
                        if (GameState.flags[-flagIdx] == 0) {
                            scriptPos = jumpTarget;
                        }
                    } else {
                        if (GameState.flags[flagIdx] != 0) {
                            scriptPos = jumpTarget;
                            GameState.flags[flagIdx] = 0;
                        }
                    }
                    break;
                }
                case 20: {  // DEC
                    comboA = script[scriptPos++];
                    comboB = getVar(comboA);
                    --comboB;
                    accumulator = comboB;
                    setVar(comboA, accumulator);
                    break;
                }
                case 21:  // MOVA
                    setVar(script[scriptPos++], accumulator);
                    break;
                // Stores the position just after this opcode for RETA.
                case 22:  // CALA
                    returnPos = scriptPos;
                    break;
                case 23: {  // MUL
                    comboA = script[scriptPos++];
                    comboB = getVar(comboA);
                    int operand = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    comboB *= operand;
                    setVar(comboA, comboB);
                    break;
                }
                // A zero divisor leaves the variable unchanged. Java integer division truncates
                // toward zero.
                case 24: {  // DIV
                    comboA = script[scriptPos++];
                    comboB = script[scriptPos++];
                    if (argMode != 0) comboB = getVar(comboB);
                    if (comboB != 0) {
                        comboD = getVar(comboA);
                        comboD /= comboB;
                        setVar(comboA, comboD);
                    }
                    break;
                }
                // Chooses the frame and recomputes the box from the level's frame offset and size.
                // For example, posX 100 with frame X offset -8 and width 16 gives a box from 92 to
                // 108. The frame is drawn only if visible.
                case 25:  // OBJCHG
                    comboA = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    spriteId = (short)comboA;
                    boundLeft = (short)(posX + currentLevel.getFrameX(spriteId));
                    boundTop = (short)(posY + currentLevel.getFrameY(spriteId));
                    boundRight = (short)(boundLeft + currentLevel.getFrameWidth(spriteId));
                    boundBottom = (short)(boundTop + currentLevel.getFrameHeight(spriteId));
                    if (isOnScreen()) {
                        GameBase.drawSpriteFrame(layoutMode != 0, spriteId, screenX, screenY);
                        dirty = true;
                    }
                    break;
                // Operands are the text index, then horizontal and vertical alignment. As in every
                // text op here, script string indexes are biased by 2 and lowered before use.
                case 27: {  // ANM
                    int text = readByte();
                    placeText(TEXT_WHOLE, readByte(), readByte(), text - 2, -32768);
                    break;
                }
                // Reads a little-endian 16-bit entry at base + index*2 of the script with a signed
                // high byte. For example, base 0x0400 and index 3 read the bytes at 0x0406 and
                // 0x0407.
                case 28: {  // MOV I16[]
                    int regDst = script[scriptPos++];
                    int arrBase = readShort() & 0xFFFF;
                    int arrIdx = readByte();
                    arrIdx <<= 1;
                    setVar(regDst, (script[arrBase + arrIdx] & 0xFF) + (script[arrBase + arrIdx + 1] << 8));
                    break;
                }
                // Byte element at base + index, sign-extended.
                case 29: {  // MOV I8[]
                    int regDst = script[scriptPos++];
                    int mem8Ptr = readShort() & 0xFFFF;
                    int mem8Idx = readByte();
                    setVar(regDst, script[mem8Ptr + mem8Idx]);
                    break;
                }
                case 30: {  // SHL
                    comboA = script[scriptPos++];
                    comboB = getVar(comboA);
                    int operand = argMode != 0 ? getVar(script[scriptPos++]) : script[scriptPos++];
                    comboB <<= operand;
                    setVar(comboA, comboB);
                    break;
                }
                // Each component is masked to 0..255, so a variable value outside that range
                // wraps.
                case 32: {  // RGB
                    int red, green, blue;
                    red = readByte();
                    GameBase.colorR = (short)(red & 0xFF);
                    green = readByte();
                    GameBase.colorG = (short)(green & 0xFF);
                    blue = readByte();
                    GameBase.colorB = (short)(blue & 0xFF);
                    break;
                }
                // Sizes are given in 1/64-tile units and converted to pixels. A positive size that
                // rounds to 0 is raised to 1, and the rectangle is skipped if either side is not
                // positive. For example, with tileWidth 16, 8 units give 256 >> 7 = 2 pixels, and
                // 2 units give 64 >> 7 = 0, which is raised to 1.
                case 33: {  // TYP
                    int objType, ofsX, ofsY, sX, sY, alignH, alignV;
                    int rectType;
                    objType = readShort();
                    ofsX = readShort();
                    sX = scaleX(ofsX) >> 7;
                    if (sX == 0 && ofsX > 0) sX = 1;
                    ofsY = readShort();
                    sY = scaleY(ofsY) >> 7;
                    if (sY == 0 && ofsY > 0) sY = 1;
                    alignH = readShort();
                    alignV = readShort();
                    if (objType == 0) {
                        rectType = RECT_OUTLINE;
                    } else {
                        rectType = RECT_FILLED;
                    }
                    if (sY > 0 && sX > 0) {
                        placeRect((short)rectType, (short)sX, (short)sY, (short)alignH, (short)alignV);
                    }
                    break;
                }
                // Places the object at the center of the given tile: column 3 with tileWidth 16
                // gives posX 56 and fixedX 56 << 7. Clearing spriteId exempts the object from
                // culling until the next OBJCHG.
                case 34:  // WRP
                    startCol = (short)readShort();
                    startRow = (short)readShort();
                    spriteId = -1;
                    posX = (short)(startCol * tileWidth + (tileWidth >> 1));
                    fixedX = posX << 7;
                    posY = (short)(startRow * tileHeight + (tileHeight >> 1));
                    fixedY = posY << 7;
                    break;
                // Operands are a value, a low bound and a high bound, followed by a table of
                // 16-bit offsets relative to the position after the high bound. Entry 0 is the
                // default and entry k+1 belongs to case low+k. For example, low 1, high 3, value
                // 2: skip 4 bytes and read the third entry.
                case 37: {  // SWCH
                    int opValue, caseStart, caseEnd;
                    int basePos;
                    opValue = readByte();
                    caseStart = readShort();
                    caseEnd = readShort();
                    basePos = scriptPos;
                    if (opValue < caseStart || opValue > caseEnd) {
                        scriptPos = basePos + readShort();
                    } else {
                        scriptPos += ((opValue - caseStart) << 1) + 2;
                        scriptPos = basePos + readShort();
                        jumpTarget = scriptPos;
                    }
                    break;
                }
                // Operands are value, base and index. The value is written little-endian into the
                // script itself, so every object sharing this block sees the change until the
                // block is reloaded.
                case 39: {  // STORE I16[]
                    comboB = readByte();
                    comboA = readShort() & 0xFFFF;
                    comboD = readByte();
                    comboD <<= 1;
                    script[comboA + comboD] = (byte)comboB;
                    script[comboA + comboD + 1] = (byte)(comboB >> 8);
                    break;
                }
                // The 32-bit value is read raw, without argMode, and the address of its last byte
                // is added. For example, value 10 stored in bytes 300..303 yields 313, which makes
                // the result a script address.
                case 42: {  // ADA
                    int reg = script[scriptPos++];
                    int target;
                    target = script[scriptPos++] & 0xFF;
                    target |= (script[scriptPos++] & 0xFF) << 8;
                    target |= (script[scriptPos++] & 0xFF) << 16;
                    target |= (script[scriptPos++] & 0xFF) << 24;
                    setVar(reg, target + (scriptPos - 1));
                    break;
                }
                case 45:  // TGT
                    currentIndex = (short)getVar(script[scriptPos++]);
                    break;
                case 48:  // LC
                    tileSetName = readString();
                    break;
                // Priority first, then the script address of the new object. The priority is
                // shifted into the high half of the sort key, and the large sleepTimer forces this
                // frame's re-sort.
                case 49:  // CRE
                    curIdx = readByte();
                    spawnObject(readShort() & 0xFFFF, curIdx << 16);
                    sleepTimer = 1000;
                    break;
                // Returning true makes update null the slot of the entry being run.
                case 50:
                    return true;
                case 51:
                    mapName = readString();
                    redraw = true;
                    break;
                case 52:  // DSP
                    GameState.updateScreen(false);
                    break;
                // Spawns with priority 0. Unlike CRE it does not touch sleepTimer, so the order is
                // re-sorted only if something else asks.
                case 53:
                    spawnObject(readShort() & 0xFFFF, 0);
                    break;
                // The next byte, read as 0..255, selects the extended operation.
                case 63:  // extended
                    opcode = (short)(script[scriptPos++] & 0xFF);
                    switch (opcode) {
                    case 0:  // LO2
                        backdropName = readString();
                        redraw = true;
                        break;
                    // Non-zero layouts disable culling. Modes 1, 2 and 3 fit an 8, 16 or 15 cell
                    // grid over the screen and center the remainder: mode 3 on 176x208 gives 11x13
                    // tiles with offsets 5 and 6. Modes 4 to 6 keep the default tile size, center
                    // one tile horizontally and use the vertical offset that each case computes.
                    case 1: {  // LO1
                        comboA = readByte();
                        layoutMode = (byte)comboA;
                        if (layoutMode != 0) moveMode = -1;
                        switch (layoutMode) {
                        case 0:
                            tileWidth = (short)defaultTileW;
                            tileHeight = (short)defaultTileH;
                            offsetX = 0;
                            offsetY = 0;
                            break;
                        case 1:
                            tileWidth = (short)(screenWidth >> 3);
                            tileHeight = (short)(screenHeight >> 3);
                            offsetX = (short)((screenWidth - (tileWidth << 3)) >> 1);
                            offsetY = (short)((screenHeight - (tileHeight << 3)) >> 1);
                            break;
                        case 2:
                            tileWidth = (short)(screenWidth >> 4);
                            tileHeight = (short)(screenHeight >> 4);
                            offsetX = (short)((screenWidth - (tileWidth << 4)) >> 1);
                            offsetY = (short)((screenHeight - (tileHeight << 4)) >> 1);
                            break;
                        case 3:
                            tileWidth = (short)(screenWidth / 15);
                            tileHeight = (short)(screenHeight / 15);
                            offsetX = (short)((screenWidth - tileWidth * 15) >> 1);
                            offsetY = (short)((screenHeight - tileHeight * 15) >> 1);
                            break;
                        case 4:
                            tileWidth = (short)defaultTileW;
                            tileHeight = (short)defaultTileH;
                            offsetX = (short)((screenWidth - defaultTileW) >> 1);
                            offsetY = (short)((-defaultTileH) >> 1);
                            break;
                        case 5:
                            tileWidth = (short)defaultTileW;
                            tileHeight = (short)defaultTileH;
                            offsetX = (short)((screenWidth - defaultTileW) >> 1);
                            offsetY = (short)((screenHeight - defaultTileH) >> 1);
                            break;
                        case 6:
                            tileWidth = (short)defaultTileW;
                            tileHeight = (short)defaultTileH;
                            offsetX = (short)((screenWidth - defaultTileW) >> 1);
                            offsetY = (short)((screenHeight - (defaultTileH >> 1)));
                            break;
                        }
                        break;
                    }
                    // Value first, then slot. Low and high bytes go to recordBuffer at slot*2 and
                    // slot*2+1, so slot 3 writes bytes 6 and 7. An immediate value is limited to
                    // -128..127.
                    case 2: {  // LAA
                        int laaArg = readByte();
                        int laaReg = readByte();
                        laaReg <<= 1;
                        recordBuffer[laaReg++] = (byte)laaArg;
                        recordBuffer[laaReg] = (byte)(laaArg >> 8);
                        break;
                    }
                    // Reads back what LAA stored. The high byte is signed, so the result is
                    // -32768..32767.
                    case 3: {  // LAH
                        comboA = script[scriptPos++];
                        comboD = readByte();
                        comboD <<= 1;
                        setVar(comboA, (recordBuffer[comboD] & 0xFF) + (recordBuffer[comboD + 1] << 8));
                        break;
                    }
                    case 4:  // MOT
                        moveMode = (byte)readByte();
                        break;
                    // Level load. It builds nextLevel if one is pending, loads script block
                    // levelIndex, rebuilds currentLevel only when the level or text-file hash
                    // changed, reloads the map and backdrop images when their hashes changed, sets
                    // up tiles, resets the pool and view, and yields. The new root starts at
                    // position ROOT_OBJ when update next runs it.
                    case 11: {
                        int levelIndex;
                        levelIndex = readByte();
                        noMap = false;
                        busy = true;
                        // The three progress flags are saved and restored around the Level
                        // constructor so its effect on them does not carry into this load.
                        if (pendingLevelName != null) {
                            nextLevel = null;
                            boolean b1, b2, b3;
                            b1 = restoring;
                            b2 = progressEnabled;
                            b3 = saving;
                            nextLevel = new Level(pendingLevelName, true);
                            restoring = b1;
                            progressEnabled = b2;
                            saving = b3;
                            pendingLevelName = null;
                        }
                        setProgress(0);
                        setProgress(5);
                        // A failed block load yields immediately and leaves the rest of the load
                        // undone.
                        if (!loadScript(levelIndex)) { return false; }
                        savedIds[7] = levelIndex;
                        setProgress(20);
                        objectCount = 0;
                        objects = new ScriptEngine[1];
                        objects[0] = new ScriptEngine(ROOT_OBJ, (short)0);
                        order = null;
                        tiles = null;
                        if (levelName != null) {
                            // Names are compared by hashCode only, against the values cached in
                            // savedIds.
                            comboA = levelName.hashCode();
                            comboD = textFileName.hashCode();
                            if (comboA != savedIds[2] || comboD != savedIds[9]) {
                                currentLevel = null;
                                // The second argument is true when only the text file changed and
                                // the level name hash still matches.
                                currentLevel = new Level(levelName, comboA == savedIds[2]);
                                setProgress(40);
                                if (strings != null && strings.length > 0) {
                                    GameBase.loadText(textFileName);
                                }
                                savedIds[2] = comboA;
                                savedIds[9] = comboD;
                            } else {
                                currentLevel.reset();
                            }
                        }
                        setProgress(80);
                        levelLoaded = true;
                        cachedLevel = null;
                        savedIds[5] = -1;
                        savedIds[6] = -1;
                        setProgress(85);
                        String actualTileName;
                        actualTileName = null;
                        int mapId, imgId;
                        mapId = imgId = -1;
                        boolean mapChanged = false;
                        // A null tile set name or "*" falls back to the map name.
                        if (tileSetName != null && !tileSetName.equals("*")) {
                            actualTileName = tileSetName;
                        } else {
                            actualTileName = mapName;
                        }
                        if (mapName == null || mapName.equals("*")) {
                            noMap = true;
                        } else {
                            mapId = mapName.hashCode();
                            noMap = false;
                        }
                        if (backdropName != null) {
                            imgId = backdropName.hashCode();
                        }
                        // savedIds[8] is only ever set to -1 in this code, so in practice this
                        // reloads when the map hash differs from the cached one.
                        if (mapId != savedIds[0] || -1 != savedIds[8]) {
                            mapImage = null;
                            if (!noMap) {
                                mapImage = ImageLoader.load("/" + mapName + ".bmp");
                            }
                            savedIds[0] = mapId;
                            savedIds[8] = -1;
                            mapChanged = true;
                        }
                        setProgress(90);
                        if (!noMap) {
                            if (GameBase.loadTileSet(actualTileName, 0)) {
                                GameBase.initTiles();
                            }
                        } else {  // No map: fall back to default tile and view sizes
                            defaultTileW = 16;
                            defaultTileH = 16;
                            GameBase.mapW = 100;
                            GameBase.mapH = 100;
                            GameBase.initTiles();
                        }
                        // A null backdrop name or "*" means no backdrop. Otherwise the backdrop is
                        // reloaded when its hash changed or the map was just reloaded.
                        if (backdropName == null || backdropName.equals("*")) {
                            backdropSize = 0;
                        } else if (imgId != savedIds[1] || mapChanged) {
                            GameBase.backdropImage = ImageLoader.load("/" + backdropName + ".bmp");
                            backdropSize = GameBase.backdropImage.size();
                        }
                        savedIds[1] = imgId;
                        if (mapImage != null && mapImage.size() == 0) {
                            mapImage = null;
                        }
                        setProgress(95);
                        if (!noMap) {
                            GameBase.refresh();
                        } else {
                            GameBase.tileSheet = null;
                            GameBase.bgImage = null;
                            GameBase.tiles = null;
                        }
                        setProgress(97);
                        resetObjects();
                        // The root object is never culled. viewActive stays off, which hides every
                        // draw, until a script runs VOA.
                        objects[0].moveMode = -1;
                        viewActive = false;
                        dirty = false;
                        ensureBuffer();
                        GameBase.clearColor = 65535;
                        setProgress(100);
                        nextLevel = null;
                        // mapName is cleared so the next level must name its map again. Without
                        // that it would count as having no map.
                        mapName = null;
                        busy = false;
                        restoring = false;
                        GameState.startTime = System.currentTimeMillis() + 200L;
                        GameState.updateScreen(false);
                        return false;
                    }  // end case 11
                    // Appends the source string to the destination string and adds a "|" separator
                    // unless the source is exactly "|". For example, destination "A" and source
                    // "B" give "AB|".
                    case 13: {  // SSC
                        int strIdx, srcIdx;
                        comboA = readByte();
                        strIdx = comboA - 2;
                        comboB = readByte();
                        srcIdx = comboB - 2;
                        StringBuffer merged = new StringBuffer(GameBase.getString(strIdx));
                        String srcStr = GameBase.getString(srcIdx);
                        if (!srcStr.equals("|")) {
                            srcStr += "|";
                        }
                        merged.append(srcStr);
                        GameBase.setString(strIdx, merged.toString());
                        break;
                    }
                    case 14:  // SOF
                        GameBase.soundFlag = (byte)(argMode != 0 ?
                            getVar(script[scriptPos++]) : script[scriptPos++]);
                        break;
                    // Converts the position to fixed point and updates the view. In track modes 1
                    // and 5, a move beyond limitX or limitY (in the same << 7 units) requests a
                    // redraw. The first VOA after a level load snaps the camera so that the object
                    // sits at the center offset. Visibility is then enabled.
                    case 15:  // VOA
                        curX = posX << 7;
                        curY = posY << 7;
                        GameBase.updateView();
                        if (trackMode == 1 || trackMode == 5) {
                            if (Math.abs(lastX - curX) > limitX << 7 ||
                                Math.abs(lastY - curY) > limitY << 7 || redraw) {
                                redraw = true;
                            }
                            if (levelLoaded) {
                                cameraX = (curX - centerX) >> 7;
                                cameraY = (curY - centerY) >> 7;
                                cameraMoved = true;
                                levelLoaded = false;
                            }
                            lastX = curX;
                            lastY = curY;
                        }
                        viewActive = true;
                        break;
                    case 16:
                        levelName = readString();
                        break;
                    // Stores the text size in 1/64-tile units into two variables whose codes are
                    // raw bytes. For example, height 16 with tileHeight 16 gives (2048 >> 1) / 16
                    // = 64.
                    case 17: {
                        int itemIdx = readByte() - 2;
                        byte outW = script[scriptPos++];
                        byte outH = script[scriptPos++];
                        setVar(outW, toTileX(GameBase.getTextWidth(itemIdx) << 7));
                        setVar(outH, ((GameBase.getTextHeight(itemIdx) << 7) >> 1) / tileHeight);
                        break;
                    }
                    // Jumps to an absolute address when the accumulator differs from the operand.
                    case 19: {  // CJMP
                        int cm = readByte();
                        int target = readShort() & 0xFFFF;
                        if (accumulator != cm) {
                            scriptPos = target;
                            jumpTarget = scriptPos;
                        }
                        break;
                    }
                    case 21: {  // LA32
                        int reg = script[scriptPos++];
                        int value = readInt();
                        setVar(reg, value);
                        break;
                    }
                    // Stops everything and ends the game loop. Returning true also makes update
                    // null this slot.
                    case 24:
                        stopAll(0);
                        CGame.running = false;
                        return true;
                    // Only marks the target. update discards it the next time it reaches the
                    // target's order entry.
                    case 27:
                        if (currentIndex >= 0 && currentIndex < objectCount && objects[currentIndex] != null) {
                            objects[currentIndex].removed = true;
                        }
                        break;
                    case 30:
                        // scrl()
                        trackMode = script[scriptPos++];
                        break;
                    // Operands are text index, count, horizontal and vertical alignment, in that
                    // order.
                    case 31: {
                        int text = readByte() - 2;
                        comboA = readByte();
                        placeText(TEXT_PART, readByte(), readByte(), text, comboA);
                        break;
                    }
                    case 35:
                        GameState.setFlag((byte)readByte());
                        break;
                    case 36:
                        // Lets a script keep the id of the object it just spawned or targeted.
                        setVar(script[scriptPos++], currentIndex);
                        break;
                    case 38:
                        // The accumulator becomes 1 on success and 0 on failure; op 39 reports
                        // loading the same way.
                        accumulator = saveGame() ? 1 : 0;
                        break;
                    case 39:
                        accumulator = loadSavedGame() ? 1 : 0;
                        break;
                    case 43:
                        // Operands are read and ignored
                        readByte();
                        readShort();
                        break;
                    case 50:  // aact()
                        scriptPos++;
                        break;
                    // Works like JMP FLAG, except that the match calls a subroutine at jumpTarget
                    // through a self-call, so a later RET resumes right after this instruction. A
                    // non-negative index consumes the flag.
                    case 54: {  // flag handler
                        comboA = readByte();
                        jumpTarget = readShort() & 0xFFFF;
                        if (comboA >= 0) {
                            if (GameState.flags[comboA] != 0) {
                                callScript(objectId);
                                GameState.flags[comboA] = 0;
                            }
                        } else {
                            if (GameState.flags[-comboA] == 0) {
                                callScript(objectId);
                            }
                        }
                        break;
                    }
                    // Adds an unsigned byte. Any positive total asks update to re-sort at the end
                    // of the frame.
                    case 73:  // SST
                        sleepTimer += script[scriptPos++] & 0xFF;
                        break;
                    // Turns the string slot into "|": the separator is written at the slot's start
                    // and a terminator follows if the slot has room. The next slot's offset marks
                    // the end of this one. The slot is then flagged in stringDirty.
                    case 79: {  // SSA
                        int strIdx2 = readByte() - 2;
                        comboD = GameBase.stringOffsets[strIdx2] & 0xFFFF;
                        GameBase.textBuffer[comboD] = '|';
                        ++comboD;
                        if (comboD < (GameBase.stringOffsets[strIdx2 + 1] & 0xFFFF)) {
                            GameBase.textBuffer[comboD] = 0;
                        }
                        GameBase.stringDirty[strIdx2] = -1;
                        break;
                    }
                    // Copies the source slot's text into the destination slot's storage. Copying
                    // stops at the source's end or at a 0 byte, and the destination is terminated
                    // when there is room before its own end.
                    case 80: {  // SCA
                        int dstIdx, srcIdx2;
                        int dstEnd;
                        dstIdx = readByte() - 2;
                        srcIdx2 = readByte() - 2;
                        dstEnd = GameBase.stringOffsets[srcIdx2 + 1] & 0xFFFF;
                        comboD = GameBase.stringOffsets[dstIdx] & 0xFFFF;
                        comboB = GameBase.stringOffsets[srcIdx2] & 0xFFFF;
                        while (comboB < dstEnd && GameBase.textBuffer[comboB] != 0) {
                            GameBase.textBuffer[comboD++] = GameBase.textBuffer[comboB++];
                        }
                        if (comboD < (GameBase.stringOffsets[dstIdx + 1] & 0xFFFF)) {
                            GameBase.textBuffer[comboD] = 0;
                        }
                        GameBase.stringDirty[dstIdx] = -1;
                        break;
                    }
                    // Calls the subroutine when the switch equals 1 for a positive index, or
                    // equals 0 for a negative index (whose sign is dropped).
                    case 82: {  // JNF
                        int cm = readByte();
                        jumpTarget = readShort() & 0xFFFF;
                        boolean notFlag = true;
                        if (cm < 0) {
                            notFlag = false;
                            cm = -cm;
                        }
                        if (GameState.switches[cm] == (notFlag ? 1 : 0)) {
                            callScript(objectId);
                        }
                        break;
                    }
                    case 83:
                        // GTW()
                        setVar(script[scriptPos++], toTileX(GameBase.getTextWidth(readByte() - 2) << 7));
                        break;
                    case 95:  // GSD
                        comboA = script[scriptPos++];
                        comboB = script[scriptPos++];
                        setVar(comboA, screenWidth);
                        setVar(comboB, screenHeight);
                        break;
                    case 96:  // operand is read and ignored
                        comboA = readByte();
                        break;
                    // Java's % takes the sign of the dividend. A zero divisor leaves the variable
                    // unchanged.
                    case 97:  // REM
                        comboA = script[scriptPos++];
                        comboD = readByte();
                        if (comboD != 0) {
                            comboB = getVar(comboA);
                            comboB %= comboD;
                            setVar(comboA, comboB);
                        }
                        break;
                    case 100:  // MAF
                        // Only consumes one byte. opcode is re-read from the script at the start
                        // of the next iteration.
                        opcode = (short)(script[scriptPos++] & 0xFF);
                        break;
                    case 120:  // GVT
                        comboA = script[scriptPos++] & 0xFF;
                        switch (comboA) {
                        case 0:
                            // ACC := milliseconds since the clock base
                            long elapsedMs = System.currentTimeMillis() - GameState.clockBase;
                            accumulator = (((int)elapsedMs) & 0x7FFFFFFF);
                            break;
                        case 1:
                            // Read a year; ACC := minutes elapsed since the start of that year
                            int year;
                            year = readByte();
                            if (year < 1970) {
                                accumulator = 0;
                                break;
                            }
                            int yearsSince1970 = year - 1970;
                            long leapYears = (yearsSince1970 + 1) / 4 - (yearsSince1970 + 69) / 100 +
                                            (yearsSince1970 + 369) / 400;  // leap count
                            long secondsSinceEpoch = System.currentTimeMillis() / 1000L;
                            long secondsInPastYears = leapYears * 86400L * 366L +
                                                       (yearsSince1970 - leapYears) * 86400L * 365L;
                            accumulator = (int)((secondsSinceEpoch - secondsInPastYears) / 60L);
                        }
                        break;
                    case 124:
                        textFileName = readString();
                        GameBase.loadText(textFileName);
                        break;
                    // Allocates an empty sprite table of the given size. Slots are filled by op
                    // 136 and chosen by op 139.
                    case 134: {  // SCR
                        int sprCount = readByte();
                        sprites = new Sprite[sprCount];
                        break;
                    }
                    case 135:
                        sprites = null;
                        break;
                    // Source 0 reads an inline path and source 1 takes it from a string slot; both
                    // are prefixed with "/". Any other source byte continues the loop with the
                    // next instruction without loading. The image lands in the slot chosen by op
                    // 139.
                    case 136: {  // LDI
                        int dstSprite = spriteIndex;
                        String imgPath = "";
                        opcode = (short)(script[scriptPos++] & 0xFF);
                        switch (opcode) {
                        case 0:
                            imgPath = "/" + readString();
                            break;
                        case 1:
                            break;
                        default:
                            continue;
                        }
                        if (opcode == 1) {
                            int strIdx = readByte() - 2;
                            imgPath = "/" + GameBase.getString(strIdx);
                        }
                        sprites[dstSprite] = null;
                        sprites[dstSprite] = Sprite.load(imgPath);
                        break;
                    }
                    case 137:  // ldat()
                        scriptPos++;
                        break;
                    // Draws the current sprite slot aligned around the position; for example,
                    // width 32 with alignment 1 at posX 100 starts at 84. The position is shifted
                    // only while isOnScreen runs and then restored. Nothing happens for an empty
                    // slot.
                    case 138: {
                        int sprIdx = spriteIndex;
                        int lHorz = readByte();
                        int lVert = readByte();
                        if (sprites[sprIdx] != null) {
                            short tempX, tempY;
                            tempX = posX;
                            tempY = posY;
                            int rectW = sprites[sprIdx].width;
                            int rectH = sprites[sprIdx].height;
                            if (lHorz == 1) {
                                posX -= rectW >> 1;
                            } else if (lHorz == 2) {
                                posX -= rectW;
                            }
                            if (lVert == 1) {
                                posY -= rectH >> 1;
                            } else if (lVert == 2) {
                                posY -= rectH;
                            }
                            boundLeft = posX;
                            boundTop = posY;
                            boundRight = (short)(boundLeft + rectW);
                            boundBottom = (short)(boundTop + rectH);
                            boolean screenHit = isOnScreen();
                            posX = tempX;
                            posY = tempY;
                            if (screenHit) {
                                GameBase.drawSpriteAt(layoutMode != 0, sprIdx, screenX, screenY);
                                dirty = true;
                            }
                        }
                        break;
                    }
                    case 139:  // Smem()
                        spriteIndex = readByte();
                        break;
                    // Sub-op 0 writes the decimal text of a number into a string slot; other
                    // sub-ops do nothing.
                    case 142: {
                        int strIdx = script[scriptPos++] & 0xFF;
                        switch (strIdx) {
                        case 0:
                            strIdx = readByte() - 2;
                            int num = readByte();
                            GameBase.setString(strIdx, Integer.toString(num));
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                    case 146:
                        GameBase.stringDirty[readShort() - 2] = -1;
                        break;
                    // The width operand is in tiles and is multiplied by tileWidth to get pixels.
                    // The value wrapText returns lands in the accumulator.
                    case 147: {
                        int flag = readByte();
                        int dst = readByte() - 2;
                        int src = readByte() - 2;
                        int width = readByte() * tileWidth;
                        accumulator = GameBase.wrapText(flag, dst, src, width);
                        break;
                    }
                    case 165:
                        accumulator = 0;
                        break;
                    // Sub-op 0 sets restoring so the next progress sequence is shown. Sub-op 1
                    // enables progress, records the level that the next load builds as nextLevel,
                    // and stores the region values, the scroll lock and a focus point: the
                    // object's screen position if visible, otherwise the screen center.
                    case 187:  // rs()
                        comboA = script[scriptPos++] & 0xFF;
                        switch (comboA) {
                        case 0:
                            restoring = true;
                            break;
                        case 1:
                            progressEnabled = true;
                            pendingLevelName = readString();
                            regionX = readByte();
                            regionY = readByte();
                            regionW = readByte();
                            GameBase.scrollLock = readByte() != 0;
                            if (isOnScreen()) {
                                focusX = screenX;
                                focusY = screenY;
                            } else {
                                focusX = screenWidth >> 1;
                                focusY = screenHeight >> 1;
                            }
                            break;
                        }
                        break;
                    case 189:  // osnd()
                        scriptPos++;
                        break;
                    case 195:  // mver
                        scriptPos++;
                        break;
                    // Sub-ops drive the inherited request helpers; 1 only consumes three operands.
                    // Whenever a helper reports failure, abort is called and the object yields.
                    // Java evaluates arguments left to right, so the two operands of sub-ops 4 and
                    // 5 are read in encoded order. Sub-op 6 yields even when waitReady succeeds.
                    case 196: {
                        int subOp = script[scriptPos++] & 0xFF;
                        switch (subOp) {
                        case 0:
                            requestX = readByte();
                            requestY = readByte();
                            break;
                        case 1:
                            readByte();
                            readByte();
                            readByte();
                            break;
                        case 2:
                            if (!hasMoreLines()) {
                                abort();
                                return false;
                            }
                            break;
                        case 3:
                            setVar(script[scriptPos++], readResult());
                            break;
                        case 4:
                            if (!openRequest(readByte() - 2, readByte())) {
                                abort();
                                return false;
                            }
                            break;
                        case 5:
                            if (!nextLine(readByte(), readByte() - 2)) {
                                abort();
                                return false;
                            } break;
                        case 6:
                            stopAll(3);
                            if (!waitReady(readByte())) {
                                abort();
                                return false;
                            }
                            return false;
                        case 7:
                            setVar(script[scriptPos++], lineLength);
                            break;
                        }
                        break;
                    }
                    case 198: {
                        int subOp = script[scriptPos++] & 0xFF;
                        switch (subOp) {
                        case 0:  // play sound
                            int sound = readByte();
                            // The sound object is created on first use, and only when sound is
                            // enabled.
                            if (CGame.soundEnabled) {
                                if (CGame.sound == null) CGame.initSound();
                                CGame.sound.play(sound);
                            }
                            break;
                        }
                        break;
                    }
                    case 229:  // clear color
                        GameBase.clearColor = readInt();
                        break;
                    // Sets the clip rectangle through placeRect type 12, with sizes in 1/64-tile
                    // units. Zero width and height reset the clip to zeros. Arguments are
                    // evaluated left to right, so the four operands are consumed in order.
                    case 231:  // ADR()
                        placeRect((short)12, (short)(scaleX(readShort()) >> 7),
                                   (short)(scaleY(readShort()) >> 7),
                                   (short)readShort(), (short)readShort());
                        break;
                    case 235:
                        accumulator = 0;
                        break;
                    case 240:  // vblk()
                        scriptPos++;
                        break;
                    // Sub-op 2 prints an inline string to standard error; other sub-ops only
                    // consume their selector.
                    case 255: {  // DBG
                        int subOp = script[scriptPos++] & 0xFF;
                        switch (subOp) {
                        case 2:
                            String dbg = readString();
                            System.err.println(dbg);
                            break;
                        }
                        break;
                    }
                    }
                    break;
                }
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }
}
