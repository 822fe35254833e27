/*
 * Runs a tile-based role-playing game on a full-screen canvas by drawing every screen into an
 * off-screen image, then calling refresh(), which repaints and sleeps one frame; paint hands the
 * real Graphics to entry 0 of the input script. The constructor starts a thread whose run() opens
 * six resource packs, loads the scripts and interface images, runs the startup script and then
 * hands control to the midlet's game loop. Key callbacks run input-script entries, and handlePress
 * and handleRelease turn the pressed key into static direction and soft-key flags. The blocking
 * loops for mode select, map walking, fights, dialogs, menus and inventory each draw, refresh, and
 * poll and clear those flags once a frame. Map layers, ten actor slots and the 256-entry gameVars
 * array are static state shared with the scripts, and saveGame and loadGame copy them to and from
 * a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start one worker thread on this object; every
 * blocking loop below runs on that thread, while paint and the key callbacks are delivered
 * separately by the platform.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * When true, drawMap(0) fills each trigger cell (attribute bit 0x10) with blue and prints its
     * low-nibble script number on it.
     */
    private static boolean debugTriggers = false;
    private BJGame midlet;
    private volatile Thread thread;
    /**
     * Starts false, so waitMillis, and with it every refresh-driven loop, blocks until resume()
     * sets it; pause() clears it again.
     */
    private boolean running;
    private static Random rnd;

    /**
     * Milliseconds each loop sleeps per frame through refresh; at 50 the main loop's 15-frame
     * timer fires about every 750 ms.
     */
    private static int frameDelay = 50;
    /**
     * Only ALIGN_LEFT and ALIGN_RIGHT are tested by the soft-key label and key-check methods;
     * alignMode picks which physical soft key acts as select and which as back.
     */
    private static int ALIGN_LEFT = 0;
    private static int ALIGN_RIGHT = 1;
    private static int ALIGN_CENTER = 2;
    private static int alignMode = ALIGN_LEFT;

    /**
     * The buffer image and lineBuffer are sized from these in the constructor, so changing them
     * later does not resize either.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    /**
     * 11 columns × 16 px = 176 and 13 rows × 16 px = 208, so the view is exactly one screen of
     * 16-pixel cells; centerColumn and centerRow are the middle cell used for scrolling.
     */
    public static int widthCellCount = 11;
    public static int heightCellCount = 13;
    public static int centerColumn = 5;
    public static int centerRow = 6;
    public static int selectedColor = 0;
    public static int iron = 16777215;
    /**
     * Direction, fire and soft-key flags are set when a key is pressed and cleared by whichever
     * loop consumes them; they are static, so a flag left set carries into the next loop unless
     * resetInput runs.
     */
    public static boolean up = false;
    public static boolean down = false;
    public static boolean left = false;
    public static boolean right = false;
    public static boolean fire = false;
    public static boolean leftSoftPressed = false;
    public static boolean menuPressed = false;
    public StringBuffer stringBuffer = new StringBuffer("");
    /**
     * Receives the first 19 bytes of pack 0 in initResources; decrypt copies a prefix of them back
     * over a buffer.
     */
    private static byte[] keyBytes = new byte[19];
    /**
     * Per item: [0] the display name and [1] the description shown by drawItemDesc; filled through
     * setItemText.
     */
    public String[][] itemNames = new String[36][2];
    /**
     * Per item: [0] is the HP gain for consumables and the attack bonus for equipment, [1] the
     * stamina gain or defense bonus, and [2] the kind: 0 consumable, 1 equipment, any other value
     * has no effect in useItemMenu.
     */
    public static int[][] itemStats = new int[36][3];
    /**
     * Per level 0–19: [0] maximum HP, [1] maximum stamina, [2] attack, [3] defense, [4] experience
     * needed to leave that level.
     */
    public static int[][] levelStats = new int[20][5];
    /**
     * Per enemy: [0] base HP, [1] attack, [2] defense, [3] image index in pack 2, [4] set to 1
     * when escape always succeeds.
     */
    public static int[][] enemyStats = new int[32][5];
    public static String[] messages = new String[10];
    /**
     * Variables shared with the scripts. Uses here: 0 the inventory result, 6 and 7 the status
     * icon and its number, 8 the talk target's movement type, 9 the stage, 20 + item the item
     * counts, 100 the XOR key, and 200–207 the VAR_ player stats.
     */
    public static int[] gameVars = new int[256];
    /**
     * Stage number from 1; loadStage reads pack 4 at index (stage − 1) × 3.
     */
    public static byte stage = 0;
    /**
     * A 12-bit RGB colour for fades in the 4444 pixel format: 0 is black and 4095, all twelve bits
     * set, is white.
     */
    private short fadeColor = 0;
    /**
     * Set to 1 only for the length of fadeIn and fadeOut; drawPixelRows draws nothing while it is
     * 0.
     */
    private byte fadeActive = 0;
    private DirectGraphics directGraphics;
    private Image bufferImage;
    private Graphics bufferGraphics;
    public Graphics screenGraphics = null;

    /**
     * pressedKey is the raw key code from keyPressed, keyCode its game action; keyState is 1 from
     * a press until the press is released or consumed, and keyPhase tracks that press from 1 (new)
     * to 2 (handled) or 3 (released before handling).
     */
    public int pressedKey;
    public int keyCode;
    private int keyState = -1;
    private int keyPhase = 0;
    private int extraState = 0;

    /**
     * The byte that decrypt XORs with; loadStageImage sets it from gameVars[100].
     */
    private static byte xorKey = 0;

    /**
     * Packs 0–5 as used here: 0 the boot script and key bytes, 1 actor sprites, portraits and
     * backgrounds, 2 battle images, 3 interface images and the startup and input scripts, 4 stage
     * maps and scripts, 5 talk scripts.
     */
    public static ResourcePack[] resources = new ResourcePack[6];
    public static ScriptEngine mainScript;
    public static ScriptEngine startupScript;
    public static ScriptEngine inputScript;
    public static ScriptEngine eventScript;
    private static Image tempImage;
    private static Image backgroundImage = null;
    private static Image portraitImage = null;
    private static Image stageImage;
    private static Image commandIcons;
    private static Image tilesetImage;
    private static Image[] spriteImages;
    private static Image auxImage = null;
    private static Image auxOverlay = null;
    private static Image statusIcons;
    private static Image topBarImage = null;
    private static Image bottomBarImage = null;
    private static Image enemyImage;
    private static Image heroImage;
    private static Image panelTopImage = null;
    private static Image panelBottomImage = null;
    private static Image frameImage = null;
    private static Image modeSelectImage = null;
    /**
     * Top y of the dialog panel; dialogs, menus and item descriptions lay out their text relative
     * to it.
     */
    private static int textY = 128;
    private static int dialogX = 2;
    private static int dialogSpacing = 32;
    private boolean playerMoved = false;
    private int mapTick = 0;
    private boolean mapLoaded = false;
    /**
     * Top-left map cell of the 11 × 13 view; loadStage and scrollView keep it within the map.
     */
    public static byte viewX = 0;
    public static byte viewY = 0;
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Indexed [row][col], so map width and height must not exceed 24. A ground or overlay byte
     * keeps the tileset column in bits 0–2 and row in bits 3–6; an attribute byte marks a blocked
     * cell with 0x80, an overlay with 0x60 (0x40 under actors, 0x60 over them) and a trigger with
     * 0x10 plus its script entry in the low nibble.
     */
    public static byte[][] groundLayer = new byte[24][24];
    public static byte[][] overlayLayer = new byte[24][24];
    public static byte[][] attributeLayer = new byte[24][24];
    /**
     * Highest active actor slot seen by the last drawMonsters call; findMonsterAt and
     * updateMonsters use it as their loop bound, so an actor activated since the last draw is
     * skipped until the next frame.
     */
    private static int lastActor = 0;
    /**
     * Scratch arrays for drawMonsters' row sort: slot numbers and their rows, with -1 for inactive
     * slots.
     */
    private static byte[] drawOrder = new byte[10];
    private static byte[] drawOrderY = new byte[10];
    /**
     * Ten actor slots, slot 0 being the player. actorDir is 1 down, 2 left, 3 right, 4 up;
     * actorEvent is -1 for none, 1–99 for a talk script, and above 100 for a trigger that runs
     * stage-script entry event − 100; actorMoveType 1 patrols sideways and 2 up and down.
     */
    private static byte[] actorActive = new byte[10];
    private static byte[] actorX = new byte[10];
    private static byte[] actorY = new byte[10];
    private static byte[] actorWidth = new byte[10];
    private static byte[] actorHeight = new byte[10];
    private static byte[] actorDir = new byte[10];
    private static byte[] actorFrames = new byte[10];
    private static byte[] actorFrame = new byte[10];
    private static byte[] actorTick = new byte[10];
    private static byte[] actorEvent = new byte[10];
    private static byte[] actorSprite = new byte[10];
    private static byte[] actorMoveType = new byte[10];
    private static byte statusByte = 1;
    /**
     * The current fight's row in enemyStats and its remaining HP; runFight sets both before any
     * strike reads them.
     */
    private static int enemyIndex = -1;
    private static int enemyHp = 0;
    private static byte[] spareFlags = new byte[2];
    /**
     * gameVars indices for the player's stats; saveGame stores them along with every other
     * variable.
     */
    private static int VAR_COUNTER = 200;
    private static int VAR_MONEY = 201;
    private static int VAR_HP = 202;
    private static int VAR_STAMINA = 203;
    private static int VAR_LEVEL = 204;
    private static int VAR_EXP = 205;
    private static int VAR_WEAPON = 206;
    private static int VAR_ARMOR = 207;
    public int cursorX = 0;
    public int cursorY = 0;
    public int selectedIndex = -1;
    public String currentText = null;
    public String[] textLines = null;
    public int textCount = 0;
    public String pendingText = null;
    /**
     * One screen-wide row of 4444 ARGB pixels that drawPixelRows repeats down the screen.
     */
    private static short[] lineBuffer = null;
    public static int statusCode = 0;
    public static String[] extraTexts = new String[10];
    /**
     * Item ids as Integer, each held once; how many of each the player has lives in gameVars[20 +
     * id].
     */
    public Vector inventory = new Vector();
    /**
     * Four script-built list menus, addressed by slot 0–3 through addMenuItem, clearMenu and
     * showMenu.
     */
    public Menu[] menus = new Menu[4];
    public int inventoryCursor = 0;
    public int inventoryOffset = 0;

    public GameCanvas(BJGame midlet) {
        this.thread = null;
        this.midlet = midlet;
        // Seeded from the clock so randomInt gives different rolls each run.
        rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());
        this.bufferImage = Image.createImage(screenWidth, screenHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.bufferGraphics.setFont(Font.getFont(0, 0, 8));
        lineBuffer = new short[screenWidth];
        this.fadeActive = 0;
        // Buffers, scripts, packs and menus are all built before the thread starts at the end, so
        // run() never sees a half-built canvas.
        mainScript = new ScriptEngine(2, 3072);
        startupScript = new ScriptEngine(2, 300);
        inputScript = new ScriptEngine(2, 64);
        eventScript = new ScriptEngine(0, 5120);
        for (int i = 0; i < resources.length; i++) {
            resources[i] = new ResourcePack(i);
        }

        for (int i = 0; i < 4; i++) {
            this.menus[i] = new Menu(this);
        }

        this.running = false;
        // Published before the thread starts, so code reaching the canvas through BJGame.canvas
        // finds it during loading.
        BJGame.canvas = this;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * A scrolling list showing four rows at a time; items holds the visible labels and values the
     * parallel texts drawn under the list for the highlighted row, so both vectors must stay the
     * same length.
     */
    private static class Menu {
        public Vector items;
        public Vector values;
        public int cursor;
        public int offset;
        public String title;
        private final GameCanvas owner;

        Menu(GameCanvas owner) {
            this.owner = owner;
            this.items = new Vector();
            this.values = new Vector();
            this.cursor = 0;
            this.offset = 0;
            this.title = null;
            reset();
        }

        public void reset() {
            this.cursor = 0;
            this.offset = 0;
            this.title = null;
            this.items.removeAllElements();
            this.values.removeAllElements();
        }

        /**
         * Blocks until the player selects or cancels, then writes the chosen absolute index into
         * gameVars[slot], or 255 on cancel, and returns 1 or 0. cursor is the highlighted row 0–3
         * inside the window and offset the first item shown, so the choice is cursor + offset.
         */
        public int show(int slot, String text) {
            int result = 1;
            int upAnim = 0;
            int downAnim = 0;
            int hasUp = 0;
            int hasDown = 0;
            if (this.offset > 0) hasUp = 1;
            // Scroll arrows appear only when items lie above or below the four visible rows.
            if (this.offset + 4 < this.items.size()) hasDown = 1;

            int done = 0;
            while (done == 0) {
                // The list box and the dialog panel are drawn each frame over whatever the buffer
                // already holds, then the prompt text goes in the panel.
                this.owner.drawListBox(getTextY() - 1);
                this.owner.drawPanels(getTextY());

                bufferGraphicsOf(owner).setColor(102, 51, 0);
                bufferGraphicsOf(owner).drawString(text, getDialogX() + 4, getTextY() + 2, 20);

                for (int i = 0; i < 4 && i + this.offset < this.items.size(); i++) {
                    String line = (String) this.items.elementAt(i + this.offset);
                    if (i == this.cursor) {
                        this.owner.drawSmallArrow(40, 32 + 18 * i, 3);
                        this.owner.drawTextColor(line, 48, 30 + 18 * i, 16711680, 16777215);
                    } else {
                        bufferGraphicsOf(owner).setColor(0);
                        bufferGraphicsOf(owner).drawString(line, 48, 30 + 18 * i, 20);
                    }
                }

                this.owner.drawMenuValue(slot, this.cursor + this.offset);
                this.owner.drawMessageLeft("选择", 16711680);
                this.owner.drawMessageRight("返回", 16711680);

                // With both arrows, the down arrow sits at y 84 and the up arrow 10 px above it;
                // upAnim and downAnim nudge them by 4 px after a move and relax by 2 px a frame.
                if (this.items.size() > 4) {
                    int arrowY = 52;
                    if (hasDown == 1) {
                        this.owner.drawSmallArrow(138, 32 + arrowY + downAnim, 1);
                        arrowY -= 10;
                    }
                    if (hasUp == 1) {
                        this.owner.drawSmallArrow(138, 32 + arrowY + upAnim, 0);
                    }
                }

                this.owner.refresh(getFrameDelay());

                if (upAnim < 0) upAnim += 2;
                if (downAnim > 0) downAnim -= 2;

                // Cancel is tested before select and both before movement, so only one action is
                // taken per frame; cancelling also rewinds the window to the top for the next
                // show.
                if (this.owner.checkStartLeft()) {
                    result = 0;
                    done = 1;
                    this.cursor = 0;
                    this.offset = 0;
                } else if (this.owner.checkSelectLeft(true)) {
                    done = 1;
                } else if (GameCanvas.up) {
                    GameCanvas.up = false;
                    upAnim = -4;
                    this.cursor--;
                    // Moving up from row 0 scrolls the window instead, stopping at offset 0.
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        this.offset = this.offset > 0 ? this.offset - 1 : this.offset;
                    }
                } else if (GameCanvas.down) {
                    GameCanvas.down = false;
                    downAnim = 4;
                    // Down from row 3 keeps the cursor there and scrolls one item when more
                    // remain. Example: six items, cursor 3, offset 0 gives cursor 3, offset 1,
                    // showing items 1–4 with item 4 highlighted; with two items, cursor 0 moves to
                    // 1 and is held there as the last row.
                    this.cursor++;
                    if (this.cursor >= 4) {
                        this.cursor = 3;
                        if (this.offset + 4 < this.items.size()) {
                            this.offset++;
                        }
                    } else if (this.cursor >= this.items.size() - 1) {
                        this.cursor = this.items.size() - 1;
                    }
                }

                // Recomputed after each move so the next frame's arrows match the new offset.
                hasUp = 0;
                hasDown = 0;
                if (this.offset > 0) hasUp = 1;
                if (this.offset + 4 < this.items.size()) hasDown = 1;
            }

            if (result == 0) {
                gameVars[slot] = 255;
            } else {
                gameVars[slot] = this.cursor + this.offset;
            }
            return result;
        }
    }

    public final void run() {
        // Loading must finish before the game loop starts, so both run in order on this thread.
        initResources();
        runGame();
    }

    protected void paint(Graphics g) {
        // Stored before input entry 0 runs so that blitBuffer and drawPixelRows draw onto the
        // Graphics passed in for this paint.
        this.screenGraphics = g;
        inputScript.execute(0);
    }

    public void keyPressed(int key) {
        // Stored before entry 1 runs so that handlePress and updateGameAction, which read
        // pressedKey, see this key.
        this.pressedKey = key;
        inputScript.execute(1);
    }

    public void keyReleased(int key) {
        inputScript.execute(2);
    }

    /**
     * Both clear the key flags so a key held across the pause does not act once the game
     * continues.
     */
    public synchronized void pause() {
        resetInput();
        this.running = false;
    }

    public synchronized void resume() {
        resetInput();
        this.running = true;
    }

    public void updateGameAction() {
        this.keyCode = getGameAction(this.pressedKey);
    }

    /** Assembles a little-endian int from four bytes. */
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
    }

    /**
     * The shift pair clears the sign bit, so the remainder lies in 0 … bound − 1; the byte cast
     * keeps that value only for bounds up to 128, and a bound of 0 throws ArithmeticException.
     */
    public static byte randomInt(int bound) {
        return (byte) ((rnd.nextInt() << 1 >>> 1) % bound);
    }

    public void resetInput() {
        // keyState 0 stops the held-key movement in runMainLoop and runHelpMenu, which both
        // require keyState == 1.
        this.keyState = 0;
        right = false;
        left = false;
        down = false;
        up = false;
        fire = false;
        menuPressed = false;
        leftSoftPressed = false;
    }

    /**
     * Called by a loop when it acts on a held direction. A press still in phase 1 moves to phase 2
     * and stays live, so holding the key repeats once a frame; a press already released (phase 3)
     * ends here, so even a short tap is acted on exactly once.
     */
    public void markKeyHandled() {
        if (this.keyPhase == 1) {
            this.keyPhase = 2;
        } else if (this.keyPhase == 3) {
            this.keyState = 0;
        }
    }

    public void applyGameAction() {
        // Game-action codes of the MIDP Canvas class: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Any
        // other action sets no flag and leaves keyPhase as it was.
        switch (this.keyCode) {
            case 1:
                up = true;
                this.keyPhase = 1;
                break;
            case 2:
                left = true;
                this.keyPhase = 1;
                break;
            case 5:
                right = true;
                this.keyPhase = 1;
                break;
            case 6:
                down = true;
                this.keyPhase = 1;
                break;
            case 8:
                fire = true;
                this.keyPhase = 1;
                break;
            default:
                break;
        }
    }

    public void blitBuffer() {
        // Anchor 20 is TOP | LEFT, so the buffer is copied to the screen's top-left corner.
        this.screenGraphics.drawImage(this.bufferImage, 0, 0, 20);
    }

    /** Fills the line buffer with a 4444 ARGB pixel of the given colour and alpha. */
    public void fillLineBuffer(int color, int alpha) {
        for (int i = 0; i < screenWidth; i++) {
            // Alpha goes in the top nibble and the colour in the low 12 bits. Example: colour 0
            // with alpha 15 gives 0xF000, opaque black; alpha 0 makes the row fully transparent.
            // Alpha must stay within 0–15, which fadeIn and fadeOut enforce.
            lineBuffer[i] = (short) ((alpha << 12) + (color & 0xfff));
        }
    }

    public void drawPixelRows(int x, int y, int width, int height) {
        if (this.fadeActive == 0) {
            return;
        }
        // Draws straight onto the paint Graphics rather than the buffer, so the fade covers the
        // frame just copied to the screen; width must not exceed lineBuffer's screenWidth entries.
        this.directGraphics = DirectUtils.getDirectGraphics(this.screenGraphics);
        for (int row = 0; row < height; row++) {
            this.directGraphics.drawPixels(lineBuffer, true, 0, width, x, row + y, width, 1, 0, 4444);
        }
    }

    public void drawTextColor(String str, int x, int y, int color, int outlineColor) {
        this.bufferGraphics.setColor(color);
        this.bufferGraphics.drawString(str, x, y, 20);
    }

    public byte[] loadResource(String name) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(name);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            // Reads one byte at a time until end of stream; an IOException makes the whole call
            // return null.
            while ((read = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            resourceAsStream.close();
            byteArrayOutputStream.close();
            return byteArray;
        } catch (IOException e) {
            return null;
        }
    }

    public void refresh(int ms) {
        // serviceRepaints waits until paint has finished, so the frame is shown before the sleep,
        // and waitMillis also holds the loop while the game is paused.
        repaint();
        serviceRepaints();
        waitMillis(ms);
    }

    public void redraw() {
        blitBuffer();
    }

    public void handleRelease() {
        // Release after the press was handled ends it now; release before it was handled marks
        // phase 3 so markKeyHandled ends it after one action.
        if (this.keyPhase == 2) {
            this.keyState = 0;
        } else if (this.keyPhase == 1) {
            this.keyPhase = 3;
        }
    }

    public void handlePress() {
        // Every flag is cleared first so only the newest key counts; the soft keys are matched on
        // raw codes -6 (leftSoftPressed) and -7 (menuPressed) before any game-action mapping.
        this.keyState = 1;
        right = false;
        left = false;
        down = false;
        up = false;
        fire = false;
        menuPressed = false;
        leftSoftPressed = false;
        if (this.pressedKey == -6) {
            leftSoftPressed = true;
            this.keyPhase = 1;
            return;
        }
        if (this.pressedKey == -7) {
            menuPressed = true;
            this.keyPhase = 1;
            return;
        }
        updateGameAction();
        applyGameAction();
    }

    /**
     * Shows str in the dialog panel two ten-character lines per page and waits for fire, the left
     * soft key or down before each next page; a positive portrait index slides that portrait in
     * first (animateImage mode 0).
     */
    public void showDialog(int portrait, String str) {
        if (portrait > 0) {
            animateImage(portrait, 0, 0, 0);
        }
        int length = str.toCharArray().length;
        // breaks[k] is where line k starts; unused slots hold the length, so reading one past the
        // last line gives the end of the text. Fifteen slots allow at most 14 lines, and text of
        // 140 characters or more, like empty text, draws no page.
        int[] breaks = {0, length, length, length, length, length, length, length, length, length, length, length,
                length, length, length};
        int lineLength = 10;
        if (length != 0 && length < lineLength * (breaks.length - 1)) {
            int count = 1;
            // Example: 25 characters give breaks 0, 10, 20, 25 and count 3, so page one shows 0–10
            // and 10–20 and page two shows 20–25 alone, because breaks[3] is not below the length.
            for (int i = 0; i < length; i++) {
                if (i >= lineLength * count) {
                    breaks[count++] = i;
                }
            }
            // Two lines of text per page
            for (int line = 0; line < count; line += 2) {
                resetInput();
                int boxHeight = 58;
                int arrowAnim = 0;
                int done = 0;
                while (done == 0) {
                    drawPanels(textY);
                    this.bufferGraphics.setColor(0);
                    // Lines sit at y 154 and 172 (208 − 58 + 4, plus 18), with the bouncing arrow
                    // below them at y 190–192.
                    this.bufferGraphics.drawSubstring(str, breaks[line], breaks[line + 1] - breaks[line], 8, screenHeight - boxHeight + 4, 20);
                    if (breaks[line + 1] < length) {
                        this.bufferGraphics.drawSubstring(str, breaks[line + 1], breaks[line + 2] - breaks[line + 1], 8, screenHeight - boxHeight + 4 + 18, 20);
                    }
                    drawSmallArrow(80, screenHeight - boxHeight + 40 + arrowAnim, 1);
                    arrowAnim += 2;
                    if (arrowAnim >= 4) {
                        arrowAnim = 0;
                    }
                    refresh(frameDelay);
                    // Until a continue key arrives the page is simply redrawn; the accepted flags
                    // are cleared so the same press does not also skip the next page.
                    if (!fire && !leftSoftPressed && !down) {
                        continue;
                    }
                    down = false;
                    leftSoftPressed = false;
                    fire = false;
                    done = 1;
                }
            }
            // Slides the portrait back out and drops it (animateImage mode 1).
            if (portrait > 0) {
                animateImage(portrait, 0, 0, 1);
            }
            resetInput();
        }
    }

    /**
     * The same paging as showDialog without a portrait, with the text 34 px from the left and the
     * panel 2 px lower (lines at y 156 and 174).
     */
    public void showDialogAlt(int slot, String str) {
        int length = str.toCharArray().length;
        int[] breaks = {0, length, length, length, length, length, length, length, length, length, length, length,
                length, length, length};
        int lineLength = 10;
        if (length != 0 && length < lineLength * (breaks.length - 1)) {
            int count = 1;
            for (int i = 0; i < length; i++) {
                if (i >= lineLength * count) {
                    breaks[count++] = i;
                }
            }
            for (int line = 0; line < count; line += 2) {
                resetInput();
                int boxHeight = 56;
                int arrowAnim = 0;
                int done = 0;
                while (done == 0) {
                    drawPanels(textY);
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.drawSubstring(str, breaks[line], breaks[line + 1] - breaks[line], 34, screenHeight - boxHeight + 4, 20);
                    if (breaks[line + 1] < length) {
                        this.bufferGraphics.drawSubstring(str, breaks[line + 1], breaks[line + 2] - breaks[line + 1], 34, screenHeight - boxHeight + 4 + 18, 20);
                    }
                    drawSmallArrow(86, screenHeight - boxHeight + 40 + arrowAnim, 1);
                    arrowAnim += 2;
                    if (arrowAnim >= 4) {
                        arrowAnim = 0;
                    }
                    refresh(frameDelay);
                    if (!fire && !leftSoftPressed && !down) {
                        continue;
                    }
                    down = false;
                    leftSoftPressed = false;
                    fire = false;
                    done = 1;
                }
            }
            resetInput();
        }
    }

    public void fillScreen(int color) {
        // Only colour 0 gives black; every other value fills white.
        if (color == 0) {
            this.bufferGraphics.setColor(0);
        } else {
            this.bufferGraphics.setColor(16777215);
        }
        this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void clearScreen() {
        drawPixelRows(0, 0, screenWidth, screenHeight);
    }

    public void drawImageAt(int index, int x, int y) {
        // Side effect: the next fade uses white.
        this.fadeColor = 4095;
        tempImage = resources[3].loadImage(index);
        this.bufferGraphics.drawImage(tempImage, x, y, 20);
        tempImage = null;
        // The image is dropped right after drawing so its memory can be reclaimed at once.
        System.gc();
    }

    /**
     * Solid six-row triangle in the given colour: 0 points up, 1 down, 2 left, 3 right.
     */
    public void drawArrow(int x, int y, int dir, int color) {
        this.bufferGraphics.setColor(color);
        if (dir == 0) {
            // Each row is drawn from starts[row] to starts[row] + lengths[row], which is lengths +
            // 1 pixels wide, so the up arrow's rows are 2, 2, 4, 6, 6 and 8 px wide, centred in 8
            // px.
            int[] starts = {3, 3, 2, 1, 1, 0};
            int[] lengths = {1, 1, 3, 5, 5, 7};
            for (int row = 5; row >= 0; row--) {
                this.bufferGraphics.drawLine(x + starts[row], y + row, x + starts[row] + lengths[row], y + row);
            }
            return;
        }
        if (dir == 1) {
            int[] starts = {0, 1, 1, 2, 3, 3};
            int[] lengths = {7, 5, 5, 3, 1, 1};
            for (int row = 5; row >= 0; row--) {
                this.bufferGraphics.drawLine(x + starts[row], y + row, x + starts[row] + lengths[row], y + row);
            }
            return;
        }
        // Left and right reuse the same tables turned on their side, one vertical line per column.
        if (dir == 2) {
            int[] starts = {3, 3, 2, 1, 1, 0};
            int[] lengths = {1, 1, 3, 5, 5, 7};
            for (int col = 0; col < 6; col++) {
                this.bufferGraphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + lengths[col]);
            }
            return;
        }
        if (dir == 3) {
            int[] starts = {0, 1, 1, 2, 3, 3};
            int[] lengths = {7, 5, 5, 3, 1, 1};
            for (int col = 0; col < 6; col++) {
                this.bufferGraphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + lengths[col]);
            }
        }
    }

    /**
     * Small 9 px triangle at (x, y): mode 0 points up, 1 down, 2 left, 3 right. Menus use 3 as
     * the cursor and 0 and 1 as scroll arrows.
     */
    public void drawSmallArrow(int x, int y, int dir) {
        if (dir == 0) {
            // A flat body in one colour, then light edges and a dark edge give the arrow a
            // bevelled look.
            this.bufferGraphics.setColor(255, 51, 0);
            int[] starts = {4, 3, 2, 1, 0};
            int[] lengths = {0, 2, 4, 6, 8};
            for (int row = 0; row < 5; row++) {
                this.bufferGraphics.drawLine(x + starts[row], y + row, x + starts[row] + lengths[row], y + row);
            }
            this.bufferGraphics.setColor(255, 153, 153);
            this.bufferGraphics.drawLine(x, y + 4, x + 4, y);
            this.bufferGraphics.setColor(255, 204, 255);
            this.bufferGraphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            this.bufferGraphics.setColor(153, 0, 0);
            this.bufferGraphics.drawLine(x + 5, y + 1, x + 9, y + 4);
            return;
        }
        if (dir == 1) {
            this.bufferGraphics.setColor(255, 51, 0);
            int[] starts = {0, 1, 2, 3, 4};
            int[] lengths = {8, 6, 4, 2, 0};
            for (int row = 0; row < 5; row++) {
                this.bufferGraphics.drawLine(x + starts[row], y + row, x + starts[row] + lengths[row], y + row);
            }
            this.bufferGraphics.setColor(255, 153, 153);
            this.bufferGraphics.drawLine(x, y, x + 4, y + 4);
            this.bufferGraphics.setColor(255, 204, 255);
            this.bufferGraphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            this.bufferGraphics.setColor(153, 0, 0);
            this.bufferGraphics.drawLine(x + 8, y, x + 5, y + 3);
            return;
        }
        if (dir == 2) {
            this.bufferGraphics.setColor(255, 51, 0);
            int[] starts = {4, 3, 2, 1, 0};
            int[] lengths = {0, 2, 4, 6, 8};
            for (int col = 0; col < 5; col++) {
                this.bufferGraphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + lengths[col]);
            }
            this.bufferGraphics.setColor(255, 153, 153);
            this.bufferGraphics.drawLine(x, y + 4, x + 4, y);
            this.bufferGraphics.setColor(255, 204, 255);
            this.bufferGraphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            this.bufferGraphics.setColor(153, 0, 0);
            this.bufferGraphics.drawLine(x + 1, y + 5, x + 4, y + 8);
            return;
        }
        if (dir == 3) {
            this.bufferGraphics.setColor(255, 51, 0);
            int[] starts = {0, 1, 2, 3, 4};
            int[] lengths = {8, 6, 4, 2, 0};
            for (int col = 0; col < 5; col++) {
                this.bufferGraphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + lengths[col]);
            }
            this.bufferGraphics.setColor(255, 153, 153);
            this.bufferGraphics.drawLine(x, y, x + 4, y + 4);
            this.bufferGraphics.setColor(255, 204, 255);
            this.bufferGraphics.drawLine(x + 1, y + 2, x + 3, y + 4);
            this.bufferGraphics.setColor(153, 0, 0);
            this.bufferGraphics.drawLine(x, y + 8, x + 3, y + 5);
        }
    }

    /**
     * Repaints the whole mode screen from the picture runModeSelect keeps in tempImage, so it must
     * only run while that image is loaded. The two arrows move apart by anim, and the option label
     * is row selected of the 48 × 12 cells in modeSelectImage.
     */
    public void drawModeSelect(int leftX, int leftY, int rightX, int rightY, int anim, int selected) {
        this.bufferGraphics.setColor(105, 225, 30);
        this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        this.bufferGraphics.drawImage(tempImage, 0, 0, 20);
        drawArrow(leftX - anim, leftY, 2, 15376670);
        drawArrow(rightX + anim, rightY, 3, 15376670);
        drawFrame(modeSelectImage, 66, 188, 48, 12, 0, selected);
    }

    /**
     * Lets the player cycle four options, wrapping at both ends; option 2 opens help and returns
     * here, options 0, 1 and 3 are stored in gameVars[slot] and end the loop.
     */
    public void runModeSelect(int slot) {
        resetInput();
        tempImage = resources[3].loadImage(4);
        int anim = 0;
        int selected = 0;
        int leftX = 52;
        int leftY = 191;
        int rightX = 122;
        int rightY = 191;
        // fadeIn ramps the black overlay from clear to opaque, the screen is drawn under it, and
        // fadeOut ramps it back to clear: alpha 0, 4, 8, 12, 15 then 15, 11, 7, 3, 0, five frames
        // each.
        this.fadeColor = 0;
        fadeIn(0);
        drawModeSelect(leftX, leftY, rightX, rightY, anim, selected);
        fadeOut(0);
        int done = 0;
        while (done == 0) {
            drawModeSelect(leftX, leftY, rightX, rightY, anim, selected);
            refresh(frameDelay);
            anim += 2;
            if (anim >= 4) {
                anim = 0;
            }
            if (left || up) {
                up = false;
                left = false;
                if (--selected < 0) {
                    selected = 3;
                }
            } else if (right || down) {
                down = false;
                right = false;
                if (++selected >= 4) {
                    selected = 0;
                }
            } else if (fire || leftSoftPressed) {
                leftSoftPressed = false;
                fire = false;
                if (selected == 2) {
                    runHelpMenu();
                } else if (selected == 0 || selected == 1 || selected == 3) {
                    gameVars[slot] = selected;
                    done = 1;
                }
            }
        }
        // The closing fade goes to black, or to white when option 3 was picked.
        this.fadeColor = 0;
        if (selected == 3) {
            this.fadeColor = 4095;
        }
        fadeIn(0);
        if (gameVars[101] <= -1) {
            gameVars[slot] = selected;
        }
        tempImage = null;
        System.gc();
    }

    /**
     * Shows nine lines of MenuData.helpLines from index top, so the array needs at least nine
     * lines; the right soft key leaves.
     */
    public void runHelpMenu() {
        int offsetX = 4;
        int offsetY = 0;
        int top = 0;
        int done = 0;
        while (done == 0) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            this.bufferGraphics.setColor(14680064);
            this.bufferGraphics.drawString("游戏帮助", 60 + offsetX, 2 + offsetY, 20);
            this.bufferGraphics.drawString("返回", screenWidth, screenHeight, 40);
            for (int i = 0; i < 9; i++) {
                this.bufferGraphics.setColor(12632256);
                this.bufferGraphics.drawString(MenuData.helpLines[i + top], 4 + offsetX, i * 18 + 18 + offsetY + 4, 20);
            }
            // Each arrow turns red (0xFF0000) while there is more text that way and stays grey
            // (0xC0C0C0) otherwise.
            int upColor = 12632256;
            if (top > 0) {
                upColor = 16711680;
            }
            drawArrow(71 + offsetX, screenHeight - 12 + offsetY, 0, upColor);
            int downColor = 12632256;
            if (top < MenuData.helpLines.length - 9) {
                downColor = 16711680;
            }
            drawArrow(88 + offsetX, screenHeight - 12 + offsetY, 1, downColor);
            refresh(frameDelay);
            if (menuPressed) {
                menuPressed = false;
                done = 1;
            }
            // Gated on keyState through markKeyHandled, so holding up or down scrolls one line
            // each frame; top stays within 0 … length − 9.
            if (up && this.keyState == 1) {
                markKeyHandled();
                if (top > 0) {
                    top--;
                }
            } else if (down && this.keyState == 1) {
                markKeyHandled();
                if (top < MenuData.helpLines.length - 9) {
                    top++;
                }
            }
        }
    }

    public void resetPlayer() {
        // Loads a fresh tileset and an empty 32-slot sprite table, so every actor sprite has to be
        // loaded again after this.
        loadMapImages();
        // All ten slots, the player's included, become inactive with no event and no sprite.
        for (int i = 0; i < 10; i++) {
            actorActive[i] = 0;
            actorEvent[i] = -1;
            actorSprite[i] = -1;
            actorTick[i] = 0;
            actorFrame[i] = 0;
        }
        lastActor = 0;
        statusByte = 1;
        enemyIndex = -1;
        this.inventory.removeAllElements();
    }

    public void loadStartStats() {
        // A new game starts with 3000 money at level 0, and HP and stamina at level 0's maxima.
        gameVars[VAR_COUNTER] = 0;
        gameVars[VAR_MONEY] = 3000;
        gameVars[VAR_LEVEL] = 0;
        gameVars[VAR_EXP] = 0;
        int level = gameVars[VAR_LEVEL];
        gameVars[VAR_HP] = levelStats[level][0];
        gameVars[VAR_STAMINA] = levelStats[level][1];
    }

    public void startGame() {
        // Every variable is zeroed before the start stats are written, so nothing from an earlier
        // game survives.
        for (int i = 0; i < 256; i++) {
            gameVars[i] = 0;
        }
        loadStartStats();
        // Starts entry 1 of the boot script; while the engine returns 5 it is stepped again, and
        // the loop ends on any other code.
        for (int result = startBootScript(1); result == 5; result = mainScript.step()) {}
    }

    public int moveMonster(int actor, int dir) {
        // The facing and walk frame change even when the step is blocked, so the actor turns
        // towards a wall it cannot enter. Returns 0 when blocked and 1 after moving one cell.
        actorDir[actor] = (byte) dir;
        actorTick[actor] = 0;
        actorFrame[actor]++;
        if (actorFrame[actor] >= actorFrames[0]) {
            actorFrame[actor] = 0;
        }
        if (!canMove(actor, dir)) {
            return 0;
        }
        // The view scrolls once the actor gets within the border of the screen edge
        if (dir == 4) {
            // centerRow (6) and centerColumn (5) are the middle row and column of the 13 × 11 cell
            // view. The view follows the actor, keeping it on screen cell (5, 6), until viewX or
            // viewY reaches 0 or the map size minus the view size; after that the actor moves on
            // screen instead. Example: mapWidth 20 and viewX 9 = 20 − 11, so a step right from
            // screen column 5 puts the actor on column 6.
            if (actorY[actor] - viewY > centerRow) {
                actorY[actor]--;
            } else {
                if (viewY > 0) {
                    viewY--;
                }
                actorY[actor]--;
            }
        } else if (dir == 1) {
            if (actorY[actor] - viewY < centerRow) {
                actorY[actor]++;
            } else {
                if (viewY < mapHeight - heightCellCount) {
                    viewY++;
                }
                actorY[actor]++;
            }
        } else if (dir == 2) {
            if (actorX[actor] - viewX > centerColumn) {
                actorX[actor]--;
            } else {
                if (viewX > 0) {
                    viewX--;
                }
                actorX[actor]--;
            }
        } else if (dir == 3) {
            if (actorX[actor] - viewX < centerColumn) {
                actorX[actor]++;
            } else {
                if (viewX < mapWidth - widthCellCount) {
                    viewX++;
                }
                actorX[actor]++;
            }
        }
        return 1;
    }

    public int findMonsterAt() {
        // Looks at the cell in front of the player, chosen from actorDir[0], among active slots 1
        // … lastActor; returns the first match or -1.
        byte dir = actorDir[0];
        byte playerX = actorX[0];
        byte playerY = actorY[0];
        int dx = 0;
        int dy = 0;
        if (dir == 4) {
            dy = -1;
        } else if (dir == 1) {
            dy = 1;
        } else if (dir == 2) {
            dx = -1;
        } else if (dir == 3) {
            dx = 1;
        }
        for (int i = 1; i <= lastActor; i++) {
            if (actorActive[i] != 0) {
                byte x = actorX[i];
                byte y = actorY[i];
                if (x == playerX + dx && y == playerY + dy) {
                    return i;
                }
                // An actor 32 px wide also fills the cell to its right: width / 16 − 1 = 1 extra
                // cell, so an actor at x 4 is found at x 4 or x 5.
                int extraCells = actorWidth[i] / 16 - 1;
                if (extraCells > 0 && x + extraCells == playerX + dx && y == playerY + dy) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean canMove(int actor, int dir) {
        byte x = actorX[actor];
        byte y = actorY[actor];
        int dx = 0;
        int dy = 0;
        if (dir == 4) {
            // Moving off any map edge is refused before the layers are read, which also keeps the
            // array indices in range.
            if (y <= 0) {
                return false;
            }
            dy = -1;
        } else if (dir == 1) {
            if (y >= mapHeight - 1) {
                return false;
            }
            dy = 1;
        } else if (dir == 2) {
            if (x <= 0) {
                return false;
            }
            dx = -1;
        } else if (dir == 3) {
            if (x >= mapWidth - 1) {
                return false;
            }
            dx = 1;
        }
        // Bit 0x80 marks a blocked cell
        if ((attributeLayer[y + dy][x + dx] & 0x80) != 0) {
            return false;
        }
        // A wide actor also needs the cell beside its destination to be free.
        int extraCells = actorWidth[actor] / 16 - 1;
        if (extraCells > 0 && (attributeLayer[y + dy][x + extraCells + dx] & 0x80) != 0) {
            return false;
        }
        // Only actors with an event below 100 block, which includes those with no event (-1) and
        // talk targets; trigger actors (100 and up) can be walked onto, which is how runMainLoop
        // fires them.
        for (int i = 0; i < 10; i++) {
            if (i != actor && actorActive[i] != 0 && actorEvent[i] < 100) {
                byte otherX = actorX[i];
                byte otherY = actorY[i];
                if (otherX == x + dx && otherY == y + dy) {
                    return false;
                }
                int otherExtra = actorWidth[i] / 16 - 1;
                if (otherExtra > 0 && otherX + otherExtra == x + dx && otherY == y + dy) {
                    return false;
                }
                if (extraCells > 0 && otherX == x + extraCells + dx && otherY == y + dy) {
                    return false;
                }
            }
        }
        return true;
    }

    public void drawMonsters() {
        // Every active slot is recorded, and lastActor ends as the highest active slot.
        for (byte b1 = 0; b1 < 10; b1++) {
            drawOrder[b1] = -1;
            if (actorActive[b1] == 1) {
                drawOrder[b1] = b1;
                drawOrderY[b1] = actorY[b1];
                lastActor = b1;
            }
        }
        // Sort by row so that lower actors are drawn on top
        for (byte b1 = 0; b1 < lastActor; b1++) {
            // A bubble sort over slots 0 … lastActor by row; the ascending order draws actors
            // nearer the bottom of the screen last, so they cover those above.
            for (byte b2 = 0; b2 < lastActor - b1; b2++) {
                if (drawOrderY[b2] >= drawOrderY[b2 + 1]) {
                    byte index = drawOrder[b2];
                    byte rowY = drawOrderY[b2];
                    drawOrder[b2] = drawOrder[b2 + 1];
                    drawOrderY[b2] = drawOrderY[b2 + 1];
                    drawOrder[b2 + 1] = index;
                    drawOrderY[b2 + 1] = rowY;
                }
            }
        }
        for (byte b1 = 0; b1 <= lastActor; b1++) {
            byte actor = drawOrder[b1];
            if (actor != -1) {
                int col = actorX[actor] - viewX;
                int row = actorY[actor] - viewY;
                // Column -1 is allowed so a sprite entering from the left still draws its visible
                // part, and row 13, one below the view, so a tall sprite standing there can reach
                // up into it.
                if (col >= -1 && col < widthCellCount && row >= 0 && row < heightCellCount + 1) {
                    byte sprite = actorSprite[actor];
                    if (sprite >= 0) {
                        int px = col << 4;
                        int py = row << 4;
                        byte width = actorWidth[actor];
                        byte height = actorHeight[actor];
                        // Tall sprites are lifted by height − 16 so their feet stay on their cell;
                        // a 24-px sprite is drawn 8 px higher.
                        int lift = height - 16;
                        if (spriteImages[sprite] != null) {
                            // The player and two-frame actors pick column frame + (dir − 1) × 2,
                            // e.g. facing right (3) on frame 1 gives column 5; other actors use
                            // column dir − 1 when 32 px or wider, else column 0.
                            if (actor != 0 && actorFrames[actor] != 2) {
                                if (width >= 32) {
                                    drawFrame(spriteImages[sprite], px, py - lift, width, height, actorDir[actor] - 1, 0);
                                } else {
                                    drawFrame(spriteImages[sprite], px, py - lift, width, height, 0, 0);
                                }
                            } else {
                                drawFrame(spriteImages[sprite], px, py - lift, width, height, actorFrame[actor] + (actorDir[actor] - 1) * 2, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies one 16 × 16 tileset cell: (col, row) is the screen cell, (tileCol, tileRow) the
     * tileset column and row. The clip is reset to the full screen afterwards.
     */
    public void drawTile(int col, int row, int tileCol, int tileRow) {
        // Cells and tiles are 16 px, so shifting left by 4 turns both into pixels.
        int x = col << 4;
        int y = row << 4;
        int tileX = tileCol << 4;
        int tileY = tileRow << 4;
        this.bufferGraphics.setClip(x, y, 16, 16);
        // The whole tileset is drawn shifted so the wanted tile lands in the 16 × 16 clip.
        this.bufferGraphics.drawImage(tilesetImage, x - tileX, y - tileY, 20);
        this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawMapTile(int col, int row, int mapCol, int mapRow) {
        byte tile = overlayLayer[mapRow][mapCol];
        // The low three bits give the tileset column and bits 3–6 the row: tile 27 (0x1B) gives
        // column 3, row 3.
        drawTile(col, row, tile & 7, (tile & 0x78) >> 3);
    }

    public void drawMap(int layer) {
        // Layer 0 draws the ground and the overlay tiles marked to sit below actors; any other
        // layer draws only the overlay tiles marked to sit above them. drawScene calls layer 0,
        // then the actors, then layer 1.
        if (layer == 0) {
            int row = viewY;
            int screenRow = 0;
            while (row < viewY + heightCellCount) {
                int col = viewX;
                int screenCol = 0;
                while (col < viewX + widthCellCount) {
                    byte tile = groundLayer[row][col];
                    drawTile(screenCol, screenRow, tile & 7, (tile & 0x78) >> 3);
                    // Attribute bits 0x60 equal to 0x40 put the overlay under the actors; 0x60
                    // puts it over them.
                    if ((attributeLayer[row][col] & 0x60) == 64) {
                        drawMapTile(screenCol, screenRow, col, row);
                    }
                    if (debugTriggers) {
                        byte attr = attributeLayer[row][col];
                        if ((attr & 0x10) != 0) {
                            this.bufferGraphics.setColor(255);
                            this.bufferGraphics.fillRect(screenCol << 4, screenRow << 4, 16, 16);
                            this.bufferGraphics.setColor(16777215);
                            this.bufferGraphics.drawString(Integer.toString(attr & 0xf), screenCol << 4, screenRow << 4, 20);
                        }
                    }
                    col++;
                    screenCol++;
                }
                row++;
                screenRow++;
            }
            return;
        }
        int row = viewY;
        int screenRow = 0;
        while (row < viewY + heightCellCount) {
            int col = viewX;
            int screenCol = 0;
            while (col < viewX + widthCellCount) {
                if ((attributeLayer[row][col] & 0x60) == 96) {
                    drawMapTile(screenCol, screenRow, col, row);
                }
                col++;
                screenCol++;
            }
            row++;
            screenRow++;
        }
    }

    public void drawScene() {
        // A loaded background, such as one set by animateImage mode 4, replaces the whole map
        // view.
        if (backgroundImage != null) {
            this.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            drawMap(0);
            drawMonsters();
            drawMap(1);
        }
    }

    public void updateMonsters() {
        // Only active trigger actors (event 100 and up) patrol, and each moves one cell every
        // third call; movement type 1 patrols sideways and 2 up and down, turning round when
        // canMove refuses.
        for (int i = 1; i <= lastActor; i++) {
            if (actorActive[i] != 0 && actorEvent[i] >= 100) {
                switch (actorMoveType[i]) {
                    case 1:
                        actorTick[i]++;
                        if (actorTick[i] >= 3) {
                            actorTick[i] = 0;
                            // A sideways patroller only moves once its direction is 2 or 3;
                            // setMonsterState leaves it facing down (1), so it stays put until
                            // setMonsterDir turns it.
                            byte dir = actorDir[i];
                            if (dir == 2) {
                                if (canMove(i, 2)) {
                                    actorX[i]--;
                                    if (actorX[i] <= 0) {
                                        actorX[i] = 0;
                                    }
                                    break;
                                }
                                actorDir[i] = 3;
                                break;
                            }
                            if (dir == 3) {
                                if (canMove(i, 3)) {
                                    actorX[i]++;
                                    if (actorX[i] >= mapWidth - 1) {
                                        // Reaching the right edge puts a wide actor back so its
                                        // whole width stays on the map.
                                        actorX[i] = (byte) (mapWidth - actorWidth[i] / 16);
                                    }
                                    break;
                                }
                                actorDir[i] = 2;
                            }
                        }
                        break;
                    case 2:
                        actorTick[i]++;
                        if (actorTick[i] >= 3) {
                            actorTick[i] = 0;
                            byte dir = actorDir[i];
                            if (dir == 4) {
                                if (canMove(i, 4)) {
                                    actorY[i]--;
                                    if (actorY[i] <= 0) {
                                        actorY[i] = 0;
                                    }
                                    break;
                                }
                                actorDir[i] = 1;
                                break;
                            }
                            if (dir == 1) {
                                if (canMove(i, 1)) {
                                    actorY[i]++;
                                    if (actorY[i] >= mapHeight - 1) {
                                        actorY[i] = (byte) (mapHeight - 1);
                                    }
                                    break;
                                }
                                actorDir[i] = 4;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void drawBattleScreen(int selected) {
        // The background sits under a 24-px top bar, with a 44-px command bar at the bottom; enemy
        // HP is shown left and player HP right, beside status icon 1.
        this.bufferGraphics.drawImage(backgroundImage, 0, 24, 20);
        this.bufferGraphics.drawImage(topBarImage, 0, 0, 20);
        this.bufferGraphics.drawImage(bottomBarImage, 0, screenHeight - 44, 20);
        this.bufferGraphics.setColor(16777215);
        drawFrame(statusIcons, 20, 4, 12, 12, 1, 0);
        this.bufferGraphics.drawString(Integer.toString(enemyHp), 36, 3, 20);
        drawFrame(statusIcons, 120, 4, 12, 12, 1, 0);
        this.bufferGraphics.drawString(Integer.toString(gameVars[VAR_HP]), 136, 3, 20);
        // Command slots at x 30, 78 and 126 show icon columns 3, 2 and 1; the selected one is
        // drawn again from row 1 of its column, and -1 highlights none.
        int[] frames = {3, 2, 1};
        for (int i = 0; i < 3; i++) {
            int x = 30 + i * 48;
            drawFrame(commandIcons, x, screenHeight - 30, 20, 20, frames[i], 0);
            if (i == selected) {
                drawFrame(commandIcons, x, screenHeight - 30, 20, 20, frames[i], 1);
            }
        }
    }

    /**
     * Left and right cycle the three commands with wrap-around, and fire or the right soft key
     * confirms; choice 1 opens the item screen, which returns 0 and keeps the menu open.
     */
    public int runCommandMenu() {
        resetInput();
        int selected = 0;
        int done = 0;
        while (done == 0) {
            drawBattleScreen(selected);
            drawFrame(enemyImage, 0, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
            refresh(frameDelay);
            if (left) {
                left = false;
                if (--selected < 0) {
                    selected = 2;
                }
                continue;
            }
            if (right) {
                right = false;
                if (++selected >= 3) {
                    selected = 0;
                }
                continue;
            }
            if (!fire && !menuPressed) {
                continue;
            }
            menuPressed = false;
            fire = false;
            if (selected == 1) {
                done = runItemScreen();
                continue;
            }
            done = 1;
        }
        return selected;
    }

    public int runCommand(int command) {
        int result = 0;
        switch (command) {
            case 0:
                result = runPlayerStrike();
                break;
            case 2:
                result = tryEscape();
                break;
            default:
                break;
        }
        // Unless the enemy was beaten (8) or the escape worked (6), the enemy strikes back and its
        // result, 0 or 7, becomes the turn's result.
        if (result != 8 && result != 6) {
            return runEnemyStrike();
        }
        return result;
    }

    /**
     * Animates and applies one player attack: the hero rushes left, both sprites shake, the enemy
     * is knocked back under the rising damage number, then HP is cut. Returns 8 if the enemy has
     * no HP left, else 0.
     */
    public int runPlayerStrike() {
        int result = 0;
        int speed = 16;
        int heroOffset = 0;
        int done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, 0, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32 - heroOffset, screenHeight - 84, 32, 40, 1, 0);
            refresh(frameDelay);
            heroOffset += speed;
            // heroOffset goes 0, 16, … 128 and the loop stops past 116 (176 − 60), after eight
            // frames.
            if (heroOffset > screenWidth - 60) {
                done = 1;
            }
        }
        int shake = 0;
        done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, 0 - shake % 2, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32 - heroOffset, screenHeight - 84, 32, 40, shake % 2, 0);
            refresh(frameDelay);
            if (++shake >= 4) {
                done = 1;
            }
        }
        int level = gameVars[VAR_LEVEL];
        // Each attack costs 3 stamina, never going below 0.
        gameVars[VAR_STAMINA] -= 3;
        if (gameVars[VAR_STAMINA] <= 0) {
            gameVars[VAR_STAMINA] = 0;
        }
        int weapon = gameVars[VAR_WEAPON];
        int weaponBonus = 0;
        if (weapon > 0) {
            weaponBonus = itemStats[weapon][0];
        }
        // Damage is attack (level plus weapon bonus) minus enemy defense, at least 1. Example: 12
        // + 5 − 10 = 7, shown as "-7".
        int attack = levelStats[level][2] + weaponBonus;
        int damage = attack - enemyStats[enemyIndex][2];
        if (damage <= 0) {
            damage = 1;
        }
        StringBuffer stringBuffer = new StringBuffer("-");
        stringBuffer.append(damage);
        int textRise = 2;
        int slide = 8;
        // The number starts at y 116 (208 − 44 − 48) and rises 2 px a frame while the enemy slides
        // back 8 px a frame until past −24, four frames.
        int textPos = screenHeight - 44 - 48;
        int enemyOffset = 0;
        done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, enemyOffset, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
            if (textPos >= 16) {
                drawTextColor(stringBuffer.toString(), 12, textPos, 16711680, 16777215);
            }
            refresh(frameDelay);
            enemyOffset -= slide;
            if (enemyOffset < -24) {
                done = 1;
            }
            textPos -= textRise;
        }
        // HP is only reduced after the knock-back, so the number is shown before the enemy can
        // vanish.
        enemyHp -= damage;
        if (enemyHp <= 0) {
            enemyHp = 0;
        }
        int returnStep = 8;
        int enemyX = -24;
        done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            if (enemyHp > 0) {
                drawFrame(enemyImage, enemyX, screenHeight - 84, 32, 40, 0, 0);
            }
            drawFrame(heroImage, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
            refresh(frameDelay);
            enemyX += returnStep;
            if (enemyX > 0) {
                done = 1;
            }
            // A beaten enemy is not drawn and the return slide stops after one frame.
            if (enemyHp == 0) {
                done = 1;
            }
        }
        if (enemyHp <= 0) {
            enemyHp = 0;
            result = 8;
        }
        return result;
    }

    public int runItemScreen() {
        this.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
        useItemMenu();
        return 0;
    }

    public int tryEscape() {
        // Enemies with the flag set in [4] always let the player go; otherwise a coin flip
        // decides, and a failed escape costs the turn to the enemy's strike.
        if (enemyStats[enemyIndex][4] == 1) {
            return 6;
        }
        if (randomInt(2) == 0) {
            return 6;
        }
        showDialog(0, "逃跑失败");
        return 0;
    }

    /**
     * Mirrors runPlayerStrike with the enemy rushing right and the hero knocked back. Returns 7
     * when the player's HP reaches 0, else 0.
     */
    public int runEnemyStrike() {
        int result = 0;
        int speed = 16;
        int enemyOffset = 0;
        int done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, enemyOffset, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
            refresh(frameDelay);
            enemyOffset += speed;
            if (enemyOffset > screenWidth - 60) {
                done = 1;
            }
        }
        int shake = 0;
        done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, enemyOffset, screenHeight - 84, 32, 40, shake % 2, 0);
            drawFrame(heroImage, screenWidth - 32 + shake % 2, screenHeight - 84, 32, 40, 1, 0);
            refresh(frameDelay);
            if (++shake >= 4) {
                done = 1;
            }
        }
        int level = gameVars[VAR_LEVEL];
        gameVars[VAR_STAMINA] -= 3;
        if (gameVars[VAR_STAMINA] <= 0) {
            gameVars[VAR_STAMINA] = 0;
        }
        int armor = gameVars[VAR_ARMOR];
        int armorBonus = 0;
        if (armor > 0) {
            armorBonus = itemStats[armor][1];
        }
        // Damage is enemy attack minus (level defense plus armour bonus), at least 1. Example: 15
        // − (8 + 3) = 4.
        int damage = enemyStats[enemyIndex][1] - (levelStats[level][3] + armorBonus);
        if (damage <= 0) {
            damage = 1;
        }
        StringBuffer stringBuffer = new StringBuffer("-");
        stringBuffer.append(damage);
        int textRise = 2;
        int slide = 8;
        int textPos = screenHeight - 44 - 48;
        int heroOffset = 0;
        done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, 0, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32 - heroOffset, screenHeight - 84, 32, 40, 1, 0);
            if (textPos >= 16) {
                drawTextColor(stringBuffer.toString(), screenWidth - 48 + 20, textPos, 16711680, 16777215);
            }
            refresh(frameDelay);
            heroOffset -= slide;
            if (heroOffset < -24) {
                done = 1;
            }
            textPos -= textRise;
        }
        int returnStep = 8;
        int heroX = -24;
        done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            drawFrame(enemyImage, 0, screenHeight - 84, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - 32 - heroX, screenHeight - 84, 32, 40, 1, 0);
            refresh(frameDelay);
            heroX += returnStep;
            if (heroX > 0) {
                done = 1;
            }
        }
        // Player HP drops only after both animations, so the damage number is always shown first.
        gameVars[VAR_HP] -= damage;
        if (gameVars[VAR_HP] <= 0) {
            gameVars[VAR_HP] = 0;
            result = 7;
        }
        return result;
    }

    /**
     * Runs a whole fight against enemy row enemy and stores the outcome in gameVars[slot]: 6
     * escaped, 7 lost, 8 won. Without the command icons no fight runs and 6 is stored at once.
     */
    public void runFight(int enemy, int slot) {
        if (commandIcons == null) {
            gameVars[slot] = 6;
            return;
        }
        enemyIndex = enemy;
        backgroundImage = null;
        backgroundImage = loadImageFrom(3, 10);
        enemyImage = loadImageFrom(2, enemyStats[enemyIndex][3]);
        heroImage = loadImageFrom(2, 0);
        // Enemy HP is its base plus a 0–9 roll times (level + 1). Example: base 40, level 2, roll
        // 7 gives 40 + 7 × 3 = 61.
        enemyHp = enemyStats[enemy][0] + randomInt(10) * (gameVars[VAR_LEVEL] + 1);
        int slide = 0;
        int done = 0;
        while (done == 0) {
            drawBattleScreen(-1);
            // Both fighters slide in 16 px a frame from off-screen edges; slide goes 0 … 64, five
            // frames.
            drawFrame(enemyImage, slide - 32, screenHeight - 44 - 40, 32, 40, 0, 0);
            drawFrame(heroImage, screenWidth - slide, screenHeight - 44 - 40, 32, 40, 1, 0);
            refresh(frameDelay);
            slide += 16;
            if (slide > 48) {
                done = 1;
            }
        }
        int outcome = 0;
        int finished = 0;
        while (true) {
            if (finished != 0) {
                gameVars[slot] = outcome;
                // The battle images are dropped before the reward dialogs run.
                enemyImage = null;
                heroImage = null;
                backgroundImage = null;
                if (gameVars[slot] == 8) {
                    int level = gameVars[VAR_LEVEL];
                    // No experience is awarded at level 19, the last row of levelStats.
                    if (level < 19) {
                        // Experience gained is a fifth of the enemy's base HP and is capped at the
                        // last level's threshold.
                        int gained = enemyStats[enemy][0] / 5;
                        gameVars[VAR_EXP] += gained;
                        if (gameVars[VAR_EXP] >= levelStats[19][4]) {
                            gameVars[VAR_EXP] = levelStats[19][4];
                        }
                        StringBuffer stringBuffer = new StringBuffer("经验值增加");
                        stringBuffer.append(gained);
                        showDialog(0, stringBuffer.toString());
                        // Reaching the current threshold sets experience to it and raises one
                        // level, refilling HP and stamina to the new maxima. Example: level 3 with
                        // threshold 200, 190 experience and an enemy of base 60 gives 190 + 12 =
                        // 202, so experience becomes 200 and the player reaches level 4. At most
                        // one level is gained per fight.
                        if (gameVars[VAR_EXP] >= levelStats[level][4]) {
                            gameVars[VAR_EXP] = levelStats[level][4];
                            level++;
                            gameVars[VAR_HP] = levelStats[level][0];
                            gameVars[VAR_STAMINA] = levelStats[level][1];
                            gameVars[VAR_LEVEL]++;
                            showDialog(0, "主角升级");
                        }
                    }
                }
                return;
            }
            // runCommandMenu returns only 0 (strike) or 2 (escape); choice 1 is handled inside it.
            switch (runCommand(runCommandMenu())) {
                case 6:
                    outcome = 6;
                    finished = 1;
                    break;
                case 7:
                    outcome = 7;
                    finished = 1;
                    break;
                case 8:
                    outcome = 8;
                    finished = 1;
                    break;
                default:
                    break;
            }
        }
    }

    public void idle(int i) {
    }

    /**
     * Loads talk script event − 1 from pack 5 and runs its entry 2; the returned code goes back to
     * runMainLoop, which treats it like any other script result.
     */
    public int runTalk(int actor, int event) {
        loadEventScript(event);
        resetInput();
        return eventScript.execute(2);
    }

    /**
     * Repeats the inventory picker until it is cancelled, applying each chosen item: consumables
     * are used up, equipment is put on, and anything else only shows a message.
     */
    public void useItemMenu() {
        int done = 0;
        while (done == 0) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            runInventory(0, "使用物品", 0);
            int item = gameVars[0];
            // 255 is runInventory's cancel value, written also when the inventory is empty.
            if (gameVars[0] == 255) {
                break;
            }
            if (itemStats[item][2] == 0) {
                // One unit is taken first; the gain messages are shown before the stats change.
                addItem(item, 0);
                if (itemStats[item][0] > 0) {
                    showDialogAlt(0, new StringBuffer().append("生命增加：").append(itemStats[item][0]).toString());
                }
                if (itemStats[item][1] > 0) {
                    showDialogAlt(0, new StringBuffer().append("体力增加：").append(itemStats[item][1]).toString());
                }
                int level = gameVars[VAR_LEVEL];
                gameVars[VAR_HP] += itemStats[item][0];
                gameVars[VAR_STAMINA] += itemStats[item][1];
                // HP and stamina are capped at the current level's maxima, so healing never goes
                // above full.
                if (gameVars[VAR_HP] >= levelStats[level][0]) {
                    gameVars[VAR_HP] = levelStats[level][0];
                }
                if (gameVars[VAR_STAMINA] >= levelStats[level][1]) {
                    gameVars[VAR_STAMINA] = levelStats[level][1];
                }
                continue;
            }
            if (itemStats[item][2] == 1) {
                int equip = gameVars[0];
                int attackBonus = itemStats[equip][0];
                int defenseBonus = itemStats[equip][1];
                // Equipment with an attack bonus becomes the weapon, otherwise one with a defense
                // bonus becomes the armour; it stays in the inventory either way.
                if (attackBonus > 0) {
                    gameVars[VAR_WEAPON] = equip;
                } else if (defenseBonus > 0) {
                    gameVars[VAR_ARMOR] = equip;
                }
                showDialog(0, new StringBuffer().append("你装备了：").append(this.itemNames[equip][0]).toString());
                continue;
            }
            showDialogAlt(0, "没有任何效果！");
        }
    }

    /**
     * Draws the status page once and refreshes, returning 0: labels from MenuData.statusLabels 18
     * px apart from y 6 and values in red from y 23, at x 58.
     */
    public int drawStatusPanel() {
        fillRectWhite(0, 0, screenWidth, screenHeight);
        drawMessageLeft("物品", 0);
        drawMessageRight("返回", 0);
        int y = 6;
        this.bufferGraphics.drawString(MenuData.statusLabels[0], 8, y, 20);
        y += 18;
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.drawString(MenuData.statusLabels[1], 8, y, 20);
        y += 18;
        this.bufferGraphics.drawString(MenuData.statusLabels[8], 8, y, 20);
        y += 18;
        this.bufferGraphics.drawString(MenuData.statusLabels[2], 8, y, 20);
        y += 18;
        this.bufferGraphics.drawString(MenuData.statusLabels[3], 8, y, 20);
        y += 18;
        this.bufferGraphics.drawString(MenuData.statusLabels[4], 8, y, 20);
        y += 18;
        this.bufferGraphics.drawString(MenuData.statusLabels[5], 8, y, 20);
        y += 18;
        this.bufferGraphics.drawString(MenuData.statusLabels[6], 8, y, 20);
        y += 18;
        int level = gameVars[VAR_LEVEL];
        // The last label and the experience still needed are shown only up to level 18, so nothing
        // is shown once the top level is reached.
        if (level <= 18) {
            this.bufferGraphics.drawString(MenuData.statusLabels[7], 8, y, 20);
        }
        int valueY = 23;
        this.bufferGraphics.setColor(255, 0, 0);
        this.bufferGraphics.drawString(Integer.toString(gameVars[VAR_HP]), 58, valueY, 20);
        valueY += 18;
        // Levels are stored from 0 but shown from 1.
        this.bufferGraphics.drawString(Integer.toString(gameVars[VAR_LEVEL] + 1), 58, valueY, 20);
        valueY += 18;
        int baseAttack = levelStats[level][2];
        int baseDefense = levelStats[level][3];
        int weapon = gameVars[VAR_WEAPON];
        int armor = gameVars[VAR_ARMOR];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weapon > 0) {
            weaponBonus = itemStats[weapon][0];
        }
        if (armor > 0) {
            armorBonus = itemStats[armor][1];
        }
        // Attack and defense are shown with equipment bonuses, the same sums the strikes use.
        int attack = baseAttack + weaponBonus;
        int defense = baseDefense + armorBonus;
        this.bufferGraphics.drawString(Integer.toString(attack), 58, valueY, 20);
        valueY += 18;
        this.bufferGraphics.drawString(Integer.toString(defense), 58, valueY, 20);
        valueY += 18;
        this.bufferGraphics.drawString(Integer.toString(gameVars[VAR_MONEY]), 58, valueY, 20);
        valueY += 18;
        if (weapon > 0) {
            this.bufferGraphics.drawString(this.itemNames[weapon][0], 58, valueY, 20);
        } else {
            this.bufferGraphics.drawString("无", 58, valueY, 20);
        }
        valueY += 18;
        if (armor > 0) {
            this.bufferGraphics.drawString(this.itemNames[armor][0], 58, valueY, 20);
        } else {
            this.bufferGraphics.drawString("无", 58, valueY, 20);
        }
        valueY += 18;
        if (level <= 18) {
            int nextLevelExp = levelStats[level][4];
            // The remaining experience is the current threshold minus experience so far.
            this.bufferGraphics.drawString(Integer.toString(nextLevelExp - gameVars[VAR_EXP]), 120, valueY, 20);
        }
        refresh(frameDelay);
        return 0;
    }

    /**
     * Page 0 is the status panel. It polls the key flags once a frame without redrawing until the
     * right soft key leaves or the left soft key opens the item screen.
     */
    public void runMenuLoop() {
        int page = 0;
        int done = 0;
        while (done == 0) {
            if (page == 0) {
                drawStatusPanel();
                int waiting = 0;
                while (waiting == 0) {
                    if (checkStartLeft()) {
                        waiting = 1;
                        done = 1;
                    }
                    if (checkActionLeft()) {
                        waiting = 1;
                        page = 1;
                    }
                    waitMillis(frameDelay);
                }
                continue;
            }
            // Page 1 is the item screen; afterwards page 0 redraws the status panel.
            useItemMenu();
            page = 0;
        }
    }

    /**
     * Finds an active trigger actor (event above 100) whose own cell is (x, y); slot 0 is skipped
     * and a wide actor's extra cell is not checked. Returns -1 if none.
     */
    public int findMonsterIndex(int x, int y) {
        for (int i = 1; i < 10; i++) {
            if (actorActive[i] != 0 && actorEvent[i] > 100) {
                byte actorCol = actorX[i];
                byte actorRow = actorY[i];
                if (actorCol == x && actorRow == y) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int randomRoll() {
        // Runs entry 1 of the stage script and returns its result code.
        return mainScript.execute(1);
    }

    /**
     * Runs the map until a script returns 1, the player loses (7) or the settings menu is quit.
     * Each frame draws the scene and soft-key labels, lets patrollers move, and then handles at
     * most one input.
     */
    public void runMainLoop() {
        commandIcons = resources[3].loadImage(9);
        int ticks = 0;
        int event = 0;
        int done = 0;
        while (done == 0) {
            this.playerMoved = false;
            // 5 means a script is still running, so it is kept to be stepped further at the end of
            // the frame instead of being reset.
            if (event != 5) {
                event = 0;
            }
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            drawScene();
            this.bufferGraphics.setColor(16776960);
            this.bufferGraphics.drawString("状态", 1, screenHeight - 1, 36);
            this.bufferGraphics.drawString("菜单", screenWidth - 1, screenHeight - 1, 40);
            // The counter icon and its number appear only while gameVars[6] is 1 and gameVars[7]
            // is positive.
            if (gameVars[6] == 1 && gameVars[7] > 0) {
                drawFrame(statusIcons, 0, 0, 12, 12, 2, 0);
                drawTextColor(Integer.toString(gameVars[7]), 14, 2, 16711680, 16777215);
            }
            refresh(frameDelay);
            updateMonsters();
            // While gameVars[6] is 1, stage entry 1 runs every 15 frames, about 750 ms at 50 ms a
            // frame; a non-zero result clears the key flags so the script's effect is not followed
            // by a stale move.
            if (gameVars[6] == 1 && ++ticks >= 15) {
                ticks = 0;
                for (event = randomRoll(); event == 5; event = mainScript.step()) {}
                if (event != 0) {
                    resetInput();
                }
            }
            // Input is taken in order: right soft key for settings, left soft key for status,
            // directions, then fire. A settings result of 1 ends the loop.
            if (menuPressed) {
                menuPressed = false;
                if (runSettingsMenu() == 1) {
                    done = 1;
                }
            } else if (leftSoftPressed) {
                leftSoftPressed = false;
                runMenuLoop();
            } else if (up && this.keyState == 1) {
                markKeyHandled();
                if (actorDir[0] != 4) {
                    actorDir[0] = 4;
                } else {
                    this.playerMoved = true;
                    moveMonster(0, 4);
                }
            } else if (down && this.keyState == 1) {
                markKeyHandled();
                if (actorDir[0] != 1) {
                    actorDir[0] = 1;
                } else {
                    this.playerMoved = true;
                    moveMonster(0, 1);
                }
            } else if (left && this.keyState == 1) {
                markKeyHandled();
                if (actorDir[0] != 2) {
                    actorDir[0] = 2;
                } else {
                    this.playerMoved = true;
                    moveMonster(0, 2);
                }
            } else if (right && this.keyState == 1) {
                markKeyHandled();
                if (actorDir[0] != 3) {
                    actorDir[0] = 3;
                } else {
                    this.playerMoved = true;
                    moveMonster(0, 3);
                }
            } else if (fire) {
                fire = false;
                int target = findMonsterAt();
                if (target > 0) {
                    byte targetEvent = actorEvent[target];
                    // Events 1–99 are talk targets. The actor's movement type goes into
                    // gameVars[8], and runTalk runs entry targetEvent − 1 of pack 5.
                    if (targetEvent > 0 && targetEvent < 100) {
                        gameVars[8] = actorMoveType[target];
                        event = runTalk(target, targetEvent);
                    }
                }
            }
            // Stepping onto a trigger actor or trigger cell starts its script
            if (this.playerMoved && event != 5) {
                // A step onto a trigger actor runs stage entry event − 100 after a redraw;
                // otherwise a trigger cell (bit 0x10) runs the entry in its low nibble. Example:
                // attribute 0x13 runs entry 3.
                byte playerX = actorX[0];
                byte playerY = actorY[0];
                int found = findMonsterIndex(playerX, playerY);
                if (found > 0) {
                    byte foundEvent = actorEvent[found];
                    if (foundEvent > 100) {
                        drawScene();
                        event = mainScript.execute(foundEvent - 100);
                    }
                } else {
                    byte attr = attributeLayer[playerY][playerX];
                    if ((attr & 0x10) != 0) {
                        event = mainScript.execute(attr & 0xf);
                    }
                }
            }
            // Steps a running script until it returns something other than 5, then acts on the
            // result.
            for (; event == 5; event = mainScript.step()) {}
            if (event == 7) {
                showLoseMessage();
                done = 1;
            } else if (event == 1) {
                done = 1;
            }
        }
        // Icons and map images are released on every way out, so the next runMainLoop or runFight
        // starts without them until they are loaded again.
        commandIcons = null;
        unloadMapImages();
    }

    public void showLoseMessage() {
        showDialog(0, "由于战斗中不敌对手，身遭重创，游戏失败，请继续游戏。");
    }

    public void fillRectWhite(int x, int y, int width, int height) {
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.fillRect(x, y, width, height);
    }

    /**
     * The old tileset is dropped and collected before the new one is loaded, so the two are never
     * held at once.
     */
    public void loadMapImages() {
        tilesetImage = null;
        System.gc();
        tilesetImage = resources[3].loadImage(7);
        spriteImages = new Image[32];
    }

    /**
     * Needs spriteImages to exist, so it must come after loadMapImages.
     */
    public void unloadMapImages() {
        tilesetImage = null;
        for (int i = 0; i < 32; i++) {
            spriteImages[i] = null;
        }
        spriteImages = null;
        System.gc();
    }

    /**
     * Returns 0 when left with the right soft key, 1 for the quit option (which ends runMainLoop)
     * and 2 after loading a save; runMainLoop only stops on 1, so after a load it carries on with
     * the restored state.
     */
    public int runSettingsMenu() {
        int offsetX = 16;
        int offsetY = 40;
        int messageIndex = -1;
        int messageColor = 15376670;
        int messageTicks = 0;
        int result = 0;
        int selected = 0;
        int done = 0;
        while (done == 0) {
            fillRectWhite(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < MenuData.settingsItems.length; i++) {
                if (i == selected) {
                    selectedColor = 16711680;
                } else {
                    selectedColor = 0;
                }
                this.bufferGraphics.setColor(selectedColor);
                this.bufferGraphics.drawString(MenuData.settingsItems[i], 42 + offsetX, 30 + i * 18 + offsetY, 20);
            }
            drawMessageLeft("选择", 0);
            drawMessageRight("返回", 0);
            drawSmallArrow(30 + offsetX, 32 + selected * 18 + offsetY, 3);
            // Save messages stay up for 10 frames: index 0 after a successful save and 1 after a
            // failed one.
            if (messageIndex != -1) {
                this.bufferGraphics.setColor(102, 51, 0);
                this.bufferGraphics.drawString(MenuData.saveMessages[messageIndex], 20 + offsetX, 12 + offsetY, 20);
                if (++messageTicks >= 10) {
                    messageTicks = 0;
                    messageIndex = -1;
                }
            }
            refresh(frameDelay);
            if (leftSoftPressed || fire) {
                fire = false;
                leftSoftPressed = false;
                switch (selected) {
                    case 0:
                        if (saveGame()) {
                            messageIndex = 0;
                        } else {
                            messageIndex = 1;
                        }
                        messageTicks = 0;
                        continue;
                    case 1:
                        // resetPlayer clears the actors and inventory before loading, because
                        // loadGame only appends items and overwrites saved fields.
                        resetPlayer();
                        loadSavedGame();
                        done = 1;
                        result = 2;
                        continue;
                    case 2:
                        runHelpMenu();
                        continue;
                    case 3:
                        done = 1;
                        result = 1;
                        continue;
                    default:
                        continue;
                }
            }
            if (menuPressed) {
                menuPressed = false;
                done = 1;
                continue;
            }
            // Up and down wrap around the list of MenuData.settingsItems.
            if (up) {
                up = false;
                if (--selected < 0) {
                    selected = MenuData.settingsItems.length - 1;
                }
                continue;
            }
            if (down) {
                down = false;
                selected++;
                if (selected >= MenuData.settingsItems.length) {
                    selected = 0;
                }
            }
        }
        return result;
    }

    /**
     * When no save can be read a new game starts and false is returned; otherwise each active
     * actor's sprite is loaded again, since resetPlayer emptied the sprite table.
     */
    public boolean loadSavedGame() {
        boolean loaded = loadGame();
        if (!loaded) {
            startGame();
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (actorActive[i] == 1) {
                loadMonsterImage(i);
            }
        }
        return loaded;
    }

    public void runGame() {
        this.midlet.gameLoop();
    }

    /**
     * Pack 0 must be open before its 19 key bytes are copied and before startBootScript reads its
     * entries. Startup script entry 0 then runs about every 50 ms until it returns non-zero.
     */
    public void initResources() {
        resources[0].open();
        System.arraycopy(resources[0].data, 0, keyBytes, 0, 19);
        resources[1].open();
        resources[2].open();
        resources[3].open();
        resources[4].open();
        resources[5].open();
        startBootScript(0);
        // The startup script is pack 3 entry 0 and the input script pack 3 entry 8; the input
        // script must be loaded before paint and the key callbacks can do anything useful.
        byte[] startupData = resources[3].loadData(0, 0);
        startupScript.reset();
        startupScript.load(startupData, 0, startupData.length);
        byte[] inputData = resources[3].loadData(8, 0);
        inputScript.reset();
        inputScript.load(inputData, 0, inputData.length);
        panelTopImage = resources[3].loadImage(13);
        panelBottomImage = resources[3].loadImage(14);
        frameImage = resources[3].loadImage(15);
        modeSelectImage = resources[3].loadImage(16);
        topBarImage = resources[3].loadImage(18);
        bottomBarImage = resources[3].loadImage(19);
        commandIcons = resources[3].loadImage(9);
        statusIcons = resources[3].loadImage(17);
        int finished = 0;
        // Sleeps with Thread.sleep rather than waitMillis, so this loop runs even while running is
        // still false.
        while (finished == 0) {
            finished = startupScript.execute(0);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    public int startBootScript(int entry) {
        // Reads a 16-bit value from bytes 2 and 3 of pack 0's first and second entries and passes
        // both with the pack data to mainScript.start, along with which entry to run.
        int first = BJGame.toShort(resources[0].firstEntry[2], resources[0].firstEntry[3]);
        int second = BJGame.toShort(resources[0].secondEntry[2], resources[0].secondEntry[3]);
        return mainScript.start(resources[0].data, first, second, entry);
    }

    /**
     * Polls every 100 ms while running is false. running starts false; resume() sets it and
     * pause() clears it. Then sleeps the requested frame time. Interrupts are ignored.
     */
    public void waitMillis(long ms) {
        while (!this.running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Draws one cell of a sprite sheet, clipped to the cell. */
    public void drawFrame(Image image, int x, int y, int width, int height, int column, int row) {
        this.bufferGraphics.setClip(x, y, width, height);
        // The sheet is shifted so cell (column, row) lands in the clip. Example: 32 × 40 cells,
        // column 1, row 0 draws the sheet at x − 32.
        this.bufferGraphics.drawImage(image, x - width * column, y - height * row, 20);
        this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void writeInt(byte[] bArr, int offset, int value) {
        // Little-endian, the inverse of bytesToInt: 300 is written as 0x2C, 0x01, 0, 0.
        bArr[offset] = (byte) (value & 0xff);
        bArr[offset + 1] = (byte) (value >> 8 & 0xff);
        bArr[offset + 2] = (byte) (value >> 16 & 0xff);
        bArr[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Record layout: bytes 0–5 a header (stage, viewX, viewY, statusByte), 6–125 ten actors of 12
     * bytes, 126–1149 the 256 variables as 4-byte ints, and from 1150 one byte per inventory item.
     * Returns false if any record-store step throws.
     */
    public boolean saveGame() {
        int headerSize = 126;
        byte[] bArr = new byte[1024 + headerSize + this.inventory.size()];
        int pos = 0;
        bArr[pos + 0] = 0;
        bArr[pos + 1] = stage;
        bArr[pos + 2] = viewX;
        bArr[pos + 3] = viewY;
        bArr[pos + 4] = statusByte;
        bArr[pos + 5] = 0;
        pos += 6;
        for (int i = 0; i < 10; i++) {
            bArr[pos + 0] = actorActive[i];
            bArr[pos + 1] = actorX[i];
            bArr[pos + 2] = actorY[i];
            bArr[pos + 3] = actorWidth[i];
            bArr[pos + 4] = actorHeight[i];
            bArr[pos + 5] = actorDir[i];
            bArr[pos + 6] = actorFrames[i];
            bArr[pos + 7] = actorFrame[i];
            bArr[pos + 8] = actorTick[i];
            bArr[pos + 9] = actorEvent[i];
            bArr[pos + 10] = actorSprite[i];
            bArr[pos + 11] = actorMoveType[i];
            pos += 12;
        }
        // headerSize equals the position reached after the actors (6 + 10 × 12 = 126), so the
        // variables follow them directly.
        for (int i = 0; i < 256; i++) {
            writeInt(bArr, headerSize + i * 4, gameVars[i]);
        }
        int itemPos = pos + 1024;
        for (int i = 0; i < this.inventory.size(); i++) {
            // Item ids are stored as single bytes; loadGame reads them back with & 0xff, so ids up
            // to 255 survive.
            bArr[itemPos + i] = (byte) ((Integer) this.inventory.elementAt(i)).intValue();
        }
        boolean ok = true;
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("gamedb", true);
            try {
                // The save always uses record 1. The first save has no such record, so setRecord
                // throws InvalidRecordIDException and the data is added instead; in a newly
                // created store the first added record gets id 1.
                openRecordStore.setRecord(1, bArr, 0, bArr.length);
            } catch (InvalidRecordIDException e) {
                try {
                    openRecordStore.addRecord(bArr, 0, bArr.length);
                } catch (Exception e2) {
                    ok = false;
                }
            } catch (Exception e3) {
                ok = false;
            }
            openRecordStore.closeRecordStore();
        } catch (Exception e4) {
            ok = false;
            BJGame.log("savegame err");
        }
        return ok;
    }

    public boolean loadGame() {
        // Items start after the 126-byte header and 1024 bytes of variables, so the item count is
        // the record length minus 1150.
        int itemsStart = 1024 + 126;
        byte[] record;
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("gamedb", true);
            try {
                // The store is closed even when reading fails; any failure returns false before
                // any state is changed.
                record = openRecordStore.getRecord(1);
            } finally {
                openRecordStore.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
        stage = record[1];
        viewX = record[2];
        viewY = record[3];
        statusByte = record[4];
        // Must follow the header fields: loadStage needs stage to pick the map and script, and
        // clamps viewX and viewY to that map.
        loadStage();
        int pos = 6;
        for (int i = 0; i < 10; i++) {
            actorActive[i] = record[pos + 0];
            actorX[i] = record[pos + 1];
            actorY[i] = record[pos + 2];
            actorWidth[i] = record[pos + 3];
            actorHeight[i] = record[pos + 4];
            actorDir[i] = record[pos + 5];
            actorFrames[i] = record[pos + 6];
            actorFrame[i] = record[pos + 7];
            actorTick[i] = record[pos + 8];
            actorEvent[i] = record[pos + 9];
            actorSprite[i] = record[pos + 10];
            actorMoveType[i] = record[pos + 11];
            pos += 12;
        }
        for (int i = 0; i < 256; i++) {
            gameVars[i] = bytesToInt(record[pos + i * 4], record[pos + i * 4 + 1], record[pos + i * 4 + 2], record[pos + i * 4 + 3]);
        }
        // Items are appended to whatever the inventory holds, so callers empty it first as
        // resetPlayer does.
        int itemPos = pos + 1024;
        int itemCount = record.length - itemsStart;
        for (int i = 0; i < itemCount; i++) {
            byte item = record[itemPos + i];
            this.inventory.addElement(new Integer(item & 0xff));
        }
        this.mapLoaded = false;
        return true;
    }

    public int loadMapAttributes(byte[] bArr, int offset) {
        int pos = offset;
        // Width and height come first as 16-bit values, followed by height rows of width bytes;
        // returns the bytes used, 4 + width × height. Both sizes must be at most 24.
        mapWidth = (short) BJGame.toShort(bArr[pos], bArr[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.toShort(bArr[pos], bArr[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for (int row = 0; row < mapHeight; row++) {
            System.arraycopy(bArr, pos, attributeLayer[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size;
    }

    public int loadMapLayers(byte[] bArr, int offset) {
        int pos = offset;
        mapWidth = (short) BJGame.toShort(bArr[pos], bArr[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.toShort(bArr[pos], bArr[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        // The overlay block follows the whole ground block, so each overlay row is read size bytes
        // further on. Example: a 20 × 15 map takes 4 + 300 + 300 = 604 bytes.
        for (int row = 0; row < mapHeight; row++) {
            System.arraycopy(bArr, pos, groundLayer[row], 0, mapWidth);
            System.arraycopy(bArr, pos + size, overlayLayer[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size + size;
    }

    public void loadStageScript(byte[] bArr, int offset, int length) {
        mainScript.reset();
        mainScript.load(bArr, offset, length);
    }

    /**
     * Steps a full-screen overlay of fadeColor from opaque to clear, alpha 15, 11, 7, 3, then 0,
     * one short frame each; fadeActive is set only for these frames so drawPixelRows draws nothing
     * at other times.
     */
    public void fadeOut(int drawSceneFirst) {
        if (drawSceneFirst == 1) {
            drawScene();
        }
        int alpha = 15;
        this.fadeActive = 1;
        int done = 0;
        while (done == 0) {
            if (alpha <= 0) {
                alpha = 0;
                done = 1;
            }
            fillLineBuffer(this.fadeColor, alpha);
            refresh(1);
            alpha -= 4;
        }
        this.fadeActive = 0;
    }

    /**
     * The reverse ramp, 0, 4, 8, 12, then 15, ending with the screen covered in fadeColor; the
     * overlay stops as soon as fadeActive is cleared.
     */
    public void fadeIn(int drawSceneFirst) {
        if (drawSceneFirst == 1) {
            drawScene();
        }
        int alpha = 0;
        this.fadeActive = 1;
        int done = 0;
        while (done == 0) {
            if (alpha >= 15) {
                alpha = 15;
                done = 1;
            }
            fillLineBuffer(this.fadeColor, alpha);
            refresh(1);
            alpha += 4;
        }
        this.fadeActive = 0;
    }

    public void loadStage() {
        gameVars[9] = stage;
        // Stages take three entries each in pack 4: stage 1 reads index 0 and stage 2 index 3. The
        // data holds the layers, then the attributes, then the stage script in the remaining
        // bytes.
        int index = (stage - 1) * 3;
        byte[] data = resources[4].loadData(index, 3, 0);
        int length = data.length;
        int layersSize = loadMapLayers(data, 0);
        int attributesSize = loadMapAttributes(data, layersSize);
        loadStageScript(data, layersSize + attributesSize, length - layersSize - attributesSize);
        // Clamps the view to the new map: width 20 with viewX 12 gives 12 + 11 ≥ 20, so viewX
        // becomes 9; a map narrower than the view would give a negative value, which the next
        // check raises to 0.
        if (viewX + widthCellCount >= mapWidth) {
            viewX = (byte) (mapWidth - widthCellCount);
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY + heightCellCount >= mapHeight) {
            viewY = (byte) (mapHeight - heightCellCount);
        }
        if (viewY < 0) {
            viewY = 0;
        }
        this.mapLoaded = true;
        this.mapTick = 0;
        resetInput();
        System.gc();
    }

    public void loadStageImage(int i) {
        // xorKey, which decrypt applies, is taken from gameVars[100] before the image is loaded.
        xorKey = (byte) gameVars[100];
        stageImage = resources[3].loadImage(1);
    }

    /**
     * Indices of 10 and up are ignored. spriteImages must already exist (loadMapImages) and the
     * actor's sprite must be non-negative. The old image is released first so two copies are never
     * held at once.
     */
    public void loadMonsterImage(int actor) {
        if (actor >= 10) {
            return;
        }
        byte sprite = actorSprite[actor];
        if (spriteImages[sprite] != null) {
            spriteImages[sprite] = null;
            System.gc();
        }
        spriteImages[sprite] = resources[1].loadImage(sprite);
    }

    public void loadEventScript(int event) {
        // Entry numbers start at 1, so event 1 is pack entry 0. A missing entry leaves the
        // previously loaded event script in place.
        byte[] data = resources[5].loadData(event - 1, 0);
        if (data == null) {
            return;
        }
        int length = data.length;
        eventScript.reset();
        eventScript.load(data, 0, length);
    }

    /**
     * Sets an actor's sprite and frame size, loading the sprite from pack 1 only if the table does
     * not hold it yet; sprite must be 0–31 and loadMapImages must have run.
     */
    public void setMonster(int actor, int sprite, int frames, int width, int height) {
        if (actor >= 10) {
            return;
        }
        if (spriteImages[sprite] != null) {
            actorFrames[actor] = (byte) frames;
            actorSprite[actor] = (byte) sprite;
            actorWidth[actor] = (byte) width;
            actorHeight[actor] = (byte) height;
            return;
        }
        spriteImages[sprite] = resources[1].loadImage(sprite);
        actorSprite[actor] = (byte) sprite;
        actorFrames[actor] = (byte) frames;
        actorWidth[actor] = (byte) width;
        actorHeight[actor] = (byte) height;
    }

    /** High nibble: active flag, low nibble: movement type. */
    public void setMonsterState(int actor, int state) {
        if (actor >= 10) {
            return;
        }
        // Example: state 0x12 makes the actor active (1) with movement type 2. The actor is also
        // turned to face down.
        actorActive[actor] = (byte) ((state & 0xf0) >> 4);
        actorMoveType[actor] = (byte) (state & 0xf);
        actorDir[actor] = 1;
    }

    public void setMonsterDir(int actor, int dir) {
        if (actor >= 10) {
            return;
        }
        actorDir[actor] = (byte) dir;
    }

    public void setMonsterPos(int actor, int x, int y) {
        if (actor >= 10) {
            return;
        }
        actorX[actor] = (byte) x;
        actorY[actor] = (byte) y;
    }

    public void setMonsterEvent(int actor, int event) {
        if (actor >= 10) {
            return;
        }
        actorEvent[actor] = (byte) event;
    }

    public void resetMonsters(int i) {
        // Slots 1–9 are cleared and the player in slot 0 is kept.
        for (int i2 = 1; i2 < 10; i2++) {
            actorActive[i2] = 0;
            actorEvent[i2] = -1;
            actorSprite[i2] = -1;
            actorTick[i2] = 0;
            actorFrame[i2] = 0;
        }
        // Every cached sprite from 1 to 31 is freed except the one the player uses; sprite 0 is
        // never freed here.
        for (int i3 = 1; i3 < 32; i3++) {
            if (spriteImages[i3] != null && actorSprite[0] != i3) {
                spriteImages[i3] = null;
            }
        }
        System.gc();
    }

    public void setMapTile(int x, int y, int attribute) {
        // Writes only the attribute layer, so a cell can be blocked, unblocked or turned into a
        // trigger; positions past the map size are ignored.
        if (y < mapHeight && x < mapWidth) {
            attributeLayer[y][x] = (byte) attribute;
        }
    }

    public void setViewPos(int x, int y) {
        viewX = (byte) x;
        viewY = (byte) y;
    }

    /**
     * Scrolls one cell a frame, redrawing each time, first horizontally then vertically. Reaching
     * a map edge stops the horizontal pass and returns from the vertical one. Example: viewX 3 to
     * 6 takes three frames.
     */
    public void scrollView(int targetX, int targetY) {
        int done = 0;
        while (done == 0) {
            if (targetX < viewX) {
                if (viewX <= 0) {
                    break;
                }
                viewX--;
                drawScene();
                refresh(frameDelay);
            }
            if (targetX > viewX) {
                if (viewX + widthCellCount >= mapWidth) {
                    break;
                }
                viewX++;
                drawScene();
                refresh(frameDelay);
            }
            if (targetX == viewX) {
                done = 1;
            }
        }
        int done2 = 0;
        while (done2 == 0) {
            if (targetY < viewY) {
                if (viewY <= 0) {
                    return;
                }
                viewY--;
                drawScene();
                refresh(frameDelay);
            }
            if (targetY > viewY) {
                if (viewY + heightCellCount >= mapHeight) {
                    return;
                }
                viewY++;
                drawScene();
                refresh(frameDelay);
            }
            if (targetY == viewY) {
                done2 = 1;
            }
        }
    }

    /** Walks an actor to the target cell, first vertically then horizontally, sidestepping obstacles. */
    public void chaseMonster(int actor, int targetX, int targetY) {
        // The sidestep direction is remembered, so a blocked actor keeps stepping to the same side
        // until that too is blocked, then tries the other; with both blocked the chase ends where
        // it is.
        int sideDir = 2;
        int done = 0;
        while (done == 0) {
            byte y = actorY[actor];
            if (y > targetY) {
                if (moveMonster(actor, 4) == 0) {
                    if (sideDir == 2) {
                        if (moveMonster(actor, 2) == 0) {
                            if (moveMonster(actor, 3) == 0) {
                                return;
                            }
                            sideDir = 3;
                        }
                    } else if (sideDir == 3 && moveMonster(actor, 3) == 0) {
                        if (moveMonster(actor, 2) == 0) {
                            return;
                        }
                        sideDir = 2;
                    }
                }
                drawScene();
                refresh(frameDelay);
                continue;
            }
            if (y < targetY) {
                if (moveMonster(actor, 1) == 0) {
                    if (sideDir == 2) {
                        if (moveMonster(actor, 2) == 0) {
                            if (moveMonster(actor, 3) == 0) {
                                return;
                            }
                            sideDir = 3;
                        }
                    } else if (sideDir == 3 && moveMonster(actor, 3) == 0) {
                        if (moveMonster(actor, 2) == 0) {
                            return;
                        }
                        sideDir = 2;
                    }
                }
                drawScene();
                refresh(frameDelay);
                continue;
            }
            done = 1;
        }
        // The horizontal pass works the same way, sidestepping up first, then down.
        int verticalDir = 4;
        int done2 = 0;
        while (done2 == 0) {
            byte x = actorX[actor];
            if (x > targetX) {
                if (moveMonster(actor, 2) == 0) {
                    if (verticalDir == 4) {
                        if (moveMonster(actor, 4) == 0) {
                            if (moveMonster(actor, 1) == 0) {
                                return;
                            }
                            verticalDir = 1;
                        }
                    } else if (verticalDir == 1 && moveMonster(actor, 1) == 0) {
                        if (moveMonster(actor, 4) == 0) {
                            return;
                        }
                        verticalDir = 4;
                    }
                }
                drawScene();
                refresh(frameDelay);
                continue;
            }
            if (x < targetX) {
                if (moveMonster(actor, 3) == 0) {
                    if (verticalDir == 4) {
                        if (moveMonster(actor, 4) == 0) {
                            if (moveMonster(actor, 1) == 0) {
                                return;
                            }
                            verticalDir = 1;
                        }
                    } else if (verticalDir == 1 && moveMonster(actor, 1) == 0) {
                        if (moveMonster(actor, 4) == 0) {
                            return;
                        }
                        verticalDir = 4;
                    }
                }
                drawScene();
                refresh(frameDelay);
                continue;
            }
            done2 = 1;
        }
    }

    public void noOp(int i) {
    }

    public void noOp() {
    }

    public void noOp(int i, int i2) {
    }

    public void noOp(int i, int i2, String s) {
    }

    /** Restores the key prefix and XORs the remaining bytes with the current key. */
    public void decrypt(byte[] bArr, int prefixLength) {
        // The first prefixLength bytes are overwritten with the stored key bytes, and only the
        // bytes after them are XORed.
        if (prefixLength > 0) {
            System.arraycopy(keyBytes, 0, bArr, 0, prefixLength);
        }
        for (int i = prefixLength; i < bArr.length; i++) {
            bArr[i] ^= xorKey;
        }
    }

    /** Compares a game variable using '>', '<', '=' or '!'; returns 0 when the condition holds, else -2. */
    public short compareVar(int varIndex, byte op, short compareValue) {
        int result = -2;
        // The operator is an ASCII code: 62 '>', 60 '<', 61 '=', 33 '!'. Example: gameVars[9] = 3
        // compared with '=' and 3 gives 0; any other operator gives -2.
        if (op == 62) {
            if (gameVars[varIndex] > compareValue) {
                result = 0;
            }
        } else if (op == 60) {
            if (gameVars[varIndex] < compareValue) {
                result = 0;
            }
        } else if (op == 61) {
            if (gameVars[varIndex] == compareValue) {
                result = 0;
            }
        } else if (op == 33 && gameVars[varIndex] != compareValue) {
            result = 0;
        }
        return (short) result;
    }

    public void applyLevelEffect(int mode, int i2) {
        // Mode 0 refills HP to the current level's maximum. Mode 1 raises the level by one, unless
        // it is already the last row, and refills HP; stamina and experience are left unchanged.
        if (mode == 0) {
            int level = gameVars[VAR_LEVEL];
            gameVars[VAR_HP] = levelStats[level][0];
        } else if (mode == 1) {
            int level = gameVars[VAR_LEVEL];
            if (level >= levelStats.length - 1) {
                return;
            }
            level++;
            gameVars[VAR_LEVEL] = level;
            gameVars[VAR_HP] = levelStats[level][0];
        }
    }

    /**
     * Anchor 36 is BOTTOM | LEFT and 40 BOTTOM | RIGHT; in right alignment the two labels swap
     * corners to match the swapped keys.
     */
    public void drawMessageLeft(String str, int color) {
        this.bufferGraphics.setColor(color);
        if (alignMode == ALIGN_LEFT) {
            this.bufferGraphics.drawString(str, 3, screenHeight - 3, 36);
        } else if (alignMode == ALIGN_RIGHT) {
            this.bufferGraphics.drawString(str, screenWidth - 3, screenHeight - 3, 40);
        }
    }

    public void drawMessageRight(String str, int color) {
        this.bufferGraphics.setColor(color);
        if (alignMode == ALIGN_LEFT) {
            this.bufferGraphics.drawString(str, screenWidth - 2, screenHeight - 2, 40);
        } else if (alignMode == ALIGN_RIGHT) {
            this.bufferGraphics.drawString(str, 2, screenHeight - 2, 36);
        }
    }

    /**
     * Fire always selects; the extra soft key is the left one in left alignment and the right one
     * in right alignment. The flag that matched is cleared so one press acts once.
     */
    public boolean checkSelectLeft(boolean allowSoftKey) {
        if (alignMode == ALIGN_LEFT) {
            if (fire) {
                fire = false;
                return true;
            }
            if (allowSoftKey && leftSoftPressed) {
                leftSoftPressed = false;
                return true;
            }
        } else if (alignMode == ALIGN_RIGHT) {
            if (fire) {
                fire = false;
                return true;
            }
            if (allowSoftKey && menuPressed) {
                menuPressed = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the left soft key in either alignment and clears it.
     */
    public boolean checkActionLeft() {
        if (alignMode == ALIGN_LEFT) {
            if (leftSoftPressed) {
                leftSoftPressed = false;
                return true;
            }
        } else if (alignMode == ALIGN_RIGHT && leftSoftPressed) {
            leftSoftPressed = false;
            return true;
        }
        return false;
    }

    /**
     * The back key: the right soft key in left alignment, the left one in right alignment.
     */
    public boolean checkStartLeft() {
        if (alignMode == ALIGN_LEFT) {
            if (menuPressed) {
                menuPressed = false;
                return true;
            }
        } else if (alignMode == ALIGN_RIGHT && leftSoftPressed) {
            leftSoftPressed = false;
            return true;
        }
        return false;
    }

    public int zeroValue() {
        return 0;
    }

    public void drawListBox(int i) {
        // A fixed 128 × 70 box at (24, 26) whose rows, at y 30 + 18 × i for i 0–3, are drawn by
        // Menu.show and runInventory.
        this.bufferGraphics.setColor(232, 237, 211);
        this.bufferGraphics.fillRect(24, 26, 128, 70);
        this.bufferGraphics.setColor(170, 90, 0);
        this.bufferGraphics.drawLine(24, 26, 24, 95);
        this.bufferGraphics.drawLine(151, 26, 151, 95);
        this.bufferGraphics.drawImage(panelTopImage, 24, 26, 20);
        this.bufferGraphics.drawImage(panelBottomImage, 24, 96, 20);
    }

    /**
     * Draws the dialog panel from y top to the screen bottom, and nothing until both panel images
     * are loaded. The second, clipped draw of each border image at x 48 extends the border to the
     * right of x 64.
     */
    public void drawPanels(int top) {
        if (panelTopImage != null && panelBottomImage != null) {
            this.bufferGraphics.setColor(232, 237, 211);
            this.bufferGraphics.fillRect(0, top, screenWidth, screenHeight - top);
            this.bufferGraphics.setColor(170, 90, 0);
            this.bufferGraphics.drawLine(0, top, 0, screenHeight - 1);
            this.bufferGraphics.drawLine(screenWidth - 1, top, screenWidth - 1, screenHeight - 1);
            this.bufferGraphics.drawImage(panelTopImage, 0, top, 20);
            this.bufferGraphics.drawImage(panelBottomImage, 0, screenHeight - 8, 20);
            this.bufferGraphics.setClip(64, top, screenWidth - 64, 8);
            this.bufferGraphics.drawImage(panelTopImage, 48, top, 20);
            this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            this.bufferGraphics.setClip(64, screenHeight - 8, screenWidth - 64, 8);
            this.bufferGraphics.drawImage(panelBottomImage, 48, screenHeight - 8, 20);
            this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public void drawMenuValue(int menu, int index) {
        // Splits the highlighted item's value text into ten-character lines below textY: up to ten
        // characters take one line, and up to thirty take three.
        String str = (String) this.menus[menu].values.elementAt(index);
        int length = str.toCharArray().length;
        if (length == 0) {
            return;
        }
        int[] breaks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (i >= 10 * (count + 1)) {
                breaks[count++] = i;
            }
        }
        int y = textY + 8;
        this.bufferGraphics.setColor(0);
        if (count == 0) {
            this.bufferGraphics.drawSubstring(str, 0, length, 4, y, 20);
        } else {
            this.bufferGraphics.drawSubstring(str, 0, breaks[0], 4, y, 20);
        }
        if (count == 1) {
            y += 18;
            this.bufferGraphics.drawSubstring(str, breaks[0], length - breaks[0], 4, y, 20);
        } else if (count == 2) {
            if (breaks[0] > 0 && breaks[0] < length) {
                y += 18;
                this.bufferGraphics.drawSubstring(str, breaks[0], breaks[1] - breaks[0], 4, y, 20);
            }
            if (breaks[1] > 0 && breaks[1] < length) {
                y += 18;
                this.bufferGraphics.drawSubstring(str, breaks[1], length - breaks[1], 4, y, 20);
            }
        }
    }

    /**
     * Same layout for an item's description (itemNames[item][1]), 2 px further right.
     */
    public void drawItemDesc(int item) {
        String str = this.itemNames[item][1];
        int length = str.toCharArray().length;
        if (length == 0) {
            return;
        }
        int[] breaks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (i >= 10 * (count + 1)) {
                breaks[count++] = i;
            }
        }
        int y = textY + 8;
        this.bufferGraphics.setColor(0);
        if (count == 0) {
            this.bufferGraphics.drawSubstring(str, 0, length, 6, y, 20);
        } else {
            this.bufferGraphics.drawSubstring(str, 0, breaks[0], 6, y, 20);
        }
        if (count == 1) {
            y += 18;
            this.bufferGraphics.drawSubstring(str, breaks[0], length - breaks[0], 6, y, 20);
        } else if (count == 2) {
            if (breaks[0] > 0 && breaks[0] < length) {
                y += 18;
                this.bufferGraphics.drawSubstring(str, breaks[0], breaks[1] - breaks[0], 6, y, 20);
            }
            if (breaks[1] > 0 && breaks[1] < length) {
                y += 18;
                this.bufferGraphics.drawSubstring(str, breaks[1], length - breaks[1], 6, y, 20);
            }
        }
    }

    /**
     * Modes: 0/1 slide a portrait in/out from the right, 2/3 slide it in/out from the top,
     * 4 loads a full background, 5 clears it.
     */
    public void animateImage(int index, int i2, int i3, int mode) {
        if (mode == 0) {
            if (portraitImage != null) {
                portraitImage = null;
                System.gc();
            }
            portraitImage = loadImageFrom(1, index);
            // Mode 0 slides the portrait in at y 94 (208 − 80 − 34) by 10 px a frame until its
            // left edge is at x 136, five frames, using a 2 ms frame for speed.
            int y = screenHeight - 80 - 34;
            int slide = 0;
            int done = 0;
            while (done == 0) {
                drawScene();
                this.bufferGraphics.drawImage(portraitImage, screenWidth - slide, y, 20);
                drawPanels(textY);
                refresh(2);
                slide += 10;
                if (slide > 40) {
                    done = 1;
                }
            }
            return;
        }
        if (mode == 1) {
            if (portraitImage == null) {
                return;
            }
            int y = screenHeight - 80 - 34;
            // Mode 1 runs the same slide backwards, then drops the image.
            int slide = 40;
            int done = 0;
            while (done == 0) {
                drawScene();
                this.bufferGraphics.drawImage(portraitImage, screenWidth - slide, y, 20);
                drawPanels(textY);
                refresh(2);
                slide -= 10;
                if (slide < 0) {
                    done = 1;
                }
            }
            portraitImage = null;
            return;
        }
        if (mode == 2) {
            if (portraitImage != null) {
                portraitImage = null;
            }
            portraitImage = loadImageFrom(1, index);
            // Mode 2 lowers the portrait at x 33 from y −56 by 10 px a frame; the last frame drawn
            // is at y 34.
            int y = -56;
            int done = 0;
            while (done == 0) {
                drawScene();
                drawPanels(textY);
                this.bufferGraphics.drawImage(portraitImage, 33, y, 20);
                refresh(frameDelay);
                y += 10;
                if (y > 34) {
                    done = 1;
                }
            }
            return;
        }
        if (mode == 3) {
            if (portraitImage == null) {
                return;
            }
            int y = 34;
            int done = 0;
            while (done == 0) {
                drawScene();
                drawPanels(textY);
                this.bufferGraphics.drawImage(portraitImage, 33, y, 20);
                refresh(frameDelay);
                y -= 10;
                if (y < -56) {
                    done = 1;
                }
            }
            portraitImage = null;
            System.gc();
            return;
        }
        // Mode 4 replaces the map with a full background from pack 1 until mode 5 removes it,
        // because drawScene prefers the background.
        if (mode == 4) {
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            backgroundImage = loadImageFrom(1, index);
        } else if (mode == 5 && backgroundImage != null) {
            backgroundImage = null;
        }
    }

    public void addMenuItem(int menu, String item, String value) {
        // Menu slots outside 0–3 are ignored; showMenu returns 0 for them, the same as a cancel.
        if (menu >= 0 && menu < 4) {
            this.menus[menu].items.addElement(item);
            this.menus[menu].values.addElement(value);
        }
    }

    public void clearMenu(int menu) {
        if (menu >= 0 && menu < 4) {
            this.menus[menu].reset();
        }
    }

    public int showMenu(int menu, String title) {
        if (menu >= 0 && menu < 4) {
            return this.menus[menu].show(menu, title);
        }
        return 0;
    }

    /** Mode 0 uses up one unit of the item, any other mode adds one. */
    public void addItem(int item, int mode) {
        // Mode 0 takes one unit and removes the item once its count in gameVars[20 + item] reaches
        // 0; using an item not held does nothing. Adding to a held item raises its count, and a
        // new item enters with count 1; both show a pickup dialog.
        for (int i = 0; i < this.inventory.size(); i++) {
            if (((Integer) this.inventory.elementAt(i)).intValue() == item) {
                if (mode == 0) {
                    gameVars[20 + item]--;
                    if (gameVars[20 + item] <= 0) {
                        gameVars[20 + item] = 0;
                        this.inventory.removeElementAt(i);
                    }
                } else {
                    gameVars[20 + item]++;
                    StringBuffer stringBuffer = new StringBuffer("得到物品:");
                    stringBuffer.append(this.itemNames[item][0]);
                    showDialog(0, stringBuffer.toString());
                }
                return;
            }
        }
        if (mode == 0) {
            return;
        }
        this.inventory.addElement(new Integer(item));
        gameVars[20 + item] = 1;
        StringBuffer stringBuffer = new StringBuffer("得到物品:");
        stringBuffer.append(this.itemNames[item][0]);
        showDialog(0, stringBuffer.toString());
    }

    public void setItemText(int item, String name, String description) {
        this.itemNames[item][0] = name;
        this.itemNames[item][1] = description;
    }

    /**
     * A four-row list like Menu.show over the inventory, with counts at x 110 and the highlighted
     * item's description underneath. In mode 0 fire or the left soft key picks and the right soft
     * key cancels, writing the item id or 255 to gameVars[slot]; in other modes it only shows the
     * list and only the right soft key leaves.
     */
    public int runInventory(int slot, String title, int mode) {
        int result = 1;
        this.inventoryCursor = 0;
        this.inventoryOffset = 0;
        int upAnim = 0;
        int downAnim = 0;
        int hasUp = 0;
        int hasDown = 0;
        if (this.inventoryOffset > 0) {
            hasUp = 1;
        }
        if (this.inventoryOffset + 4 < this.inventory.size()) {
            hasDown = 1;
        }
        int done = 0;
        while (done == 0) {
            drawPanels(textY);
            if (this.inventory.size() != 0) {
                drawListBox(textY - 1);
                for (int i = 0; i < 4 && i + this.inventoryOffset < this.inventory.size(); i++) {
                    int item = ((Integer) this.inventory.elementAt(i + this.inventoryOffset)).intValue();
                    int count = gameVars[20 + item];
                    if (i == this.inventoryCursor) {
                        drawSmallArrow(40, 32 + 18 * i, 3);
                        drawTextColor(this.itemNames[item][0], 48, 30 + 18 * i, 16711680, 16777215);
                        drawTextColor(Integer.toString(count), 110, 30 + 18 * i, 16711680, 16777215);
                        drawItemDesc(item);
                    } else {
                        this.bufferGraphics.setColor(0);
                        this.bufferGraphics.drawString(this.itemNames[item][0], 48, 30 + 18 * i, 20);
                        this.bufferGraphics.drawString(Integer.toString(count), 110, 30 + 18 * i, 20);
                    }
                }
            } else {
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.drawString("没有任何物品", dialogX + 4, textY + 2, 20);
            }
            this.bufferGraphics.setColor(16711680);
            if (mode == 0) {
                if (this.inventory.size() > 0) {
                    this.bufferGraphics.drawString("使用", 4, screenHeight - 4, 36);
                }
                this.bufferGraphics.drawString("返回", screenWidth - 4, screenHeight - 4, 40);
            } else {
                this.bufferGraphics.drawString("返回", screenWidth - 4, screenHeight - 4, 40);
            }
            if (this.inventory.size() > 4) {
                int arrowY = 52;
                if (hasDown == 1) {
                    drawSmallArrow(138, 32 + arrowY + downAnim, 1);
                    arrowY -= 10;
                }
                if (hasUp == 1) {
                    drawSmallArrow(138, 32 + arrowY + upAnim, 0);
                }
            }
            refresh(frameDelay);
            if (upAnim < 0) {
                upAnim += 2;
            }
            if (downAnim > 0) {
                downAnim -= 2;
            }
            // Cancel rewinds the list; its flag is checked before selection, but a fire in the
            // same frame is still cleared below.
            if (menuPressed) {
                menuPressed = false;
                result = 0;
                done = 1;
                this.inventoryCursor = 0;
                this.inventoryOffset = 0;
            }
            if (!fire && !leftSoftPressed) {
                if (up) {
                    up = false;
                    upAnim = -4;
                    this.inventoryCursor--;
                    if (this.inventoryCursor < 0) {
                        this.inventoryCursor = 0;
                        if (this.inventoryOffset > 0) {
                            this.inventoryOffset--;
                        }
                    }
                } else if (down) {
                    down = false;
                    downAnim = 4;
                    // The same window rules as Menu.show: row 3 scrolls while items remain, and a
                    // short list holds the cursor on its last item.
                    this.inventoryCursor++;
                    if (this.inventoryCursor >= 4) {
                        this.inventoryCursor = 3;
                        if (this.inventoryOffset + 4 < this.inventory.size()) {
                            this.inventoryOffset++;
                        }
                    } else if (this.inventoryCursor >= this.inventory.size() - 1) {
                        this.inventoryCursor = this.inventory.size() - 1;
                    }
                }
            } else {
                leftSoftPressed = false;
                fire = false;
                if (mode == 0) {
                    done = 1;
                }
            }
            hasUp = 0;
            hasDown = 0;
            if (this.inventoryOffset > 0) {
                hasUp = 1;
            }
            if (this.inventoryOffset + 4 < this.inventory.size()) {
                hasDown = 1;
            }
        }
        if (mode == 0) {
            // An empty inventory always yields 255, even if fire was what closed the list.
            if (this.inventory.size() == 0) {
                result = 0;
            }
            if (result == 0) {
                gameVars[slot] = 255;
            } else {
                gameVars[slot] = ((Integer) this.inventory.elementAt(this.inventoryCursor + this.inventoryOffset)).intValue();
            }
        }
        return result;
    }

    public Image loadImageFrom(int pack, int index) {
        return resources[pack].loadImage(index);
    }

    public static int getTextY() {
        return textY;
    }

    /**
     * Gives the static nested Menu a way to draw into its owner's buffer.
     */
    public static Graphics bufferGraphicsOf(GameCanvas canvas) {
        return canvas.bufferGraphics;
    }

    public static int getDialogX() {
        return dialogX;
    }

    public static int getFrameDelay() {
        return frameDelay;
    }
}
