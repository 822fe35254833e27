/*
 * Runs loaded script code one instruction at a time. run reads an opcode and unpacks the arguments
 * its OPS signature names into local number and string arrays. It then changes control flow,
 * writes GameCanvas's static variables and stat tables, or calls a GameCanvas method. Code is
 * loaded with load or start, after which execute jumps in at any entry while step resumes from the
 * position saved by the last end. run leaves its loop only on end or stage, so every path through
 * an entry must reach one of them.
 */
import java.io.UnsupportedEncodingException;

/**
 * The byte-code machine that runs the game's scripts. The code opens with an entry table of
 * tableWidth bytes an entry (a little-endian short offset each), or with none when tableWidth is
 * 0, and then entry n is byte n. execute and step run until an end (its value is the result) or
 * a stage change (result 5; step then runs the new stage's entry 0).
 */
public class ScriptEngine {
    /**
     * Instruction names in opcode order, each followed by its argument kinds: b byte, h
     * little-endian short, c compare operator, s string (short length, UTF-8), L code offset.
     * PackBuilder assembles scripts from the same table.
     */
    public static final String[] OPS = {
        "end b", "goto L", "if bchL", "set bh", "add bh", "random bb", "stage b",
        "level bhhhhh", "item bhhbss", "enemy bhhhbb",
        "redraw", "clearScreen", "handlePress", "handleRelease",
        "fillScreen h", "drawImageAt hhh", "fadeIn h", "fadeOut h", "loadStageImage h",
        "showDialog hs", "showDialogAlt hs", "animateImage hhhh",
        "clearMenu h", "addMenuItem hss", "showMenu hs", "runInventory hsh",
        "setMonster hhhhh", "setMonsterState hh", "setMonsterDir hh", "setMonsterPos hhh", "setMonsterEvent hh",
        "resetMonsters h", "chaseMonster hhh", "setMapTile hhh", "setViewPos hh", "scrollView hh",
        "runFight hh", "addItem hh", "applyLevelEffect hh",
    };
    private int tableWidth;
    /**
     * Fixed at construction; load copies into it without growing it, so loaded code must fit in
     * size bytes.
     */
    private byte[] code;
    /**
     * Set only by load and reset; 0 stops execute and step before any code is read.
     */
    private int length = 0;
    /** Where step goes on. */
    private int pc = 0;

    public ScriptEngine(int tableWidth, int size) {
        this.tableWidth = tableWidth;
        this.code = new byte[size];
    }

    /**
     * Marks the engine empty without clearing the buffer; the next load overwrites it.
     */
    public void reset() {
        this.length = 0;
        this.pc = 0;
    }

    /** Copies the code in and stands at entry 0. */
    public void load(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, this.code, 0, length);
        this.length = length;
        // With a table this reads entry 0's offset from the loaded bytes, so the copy must come
        // first.
        this.pc = entry(0);
    }

    /**
     * Returns whatever the entry's end or stage change returns.
     */
    public int start(byte[] data, int offset, int length, int n) {
        reset();
        load(data, offset, length);
        return execute(n);
    }

    /** Runs entry n; an empty engine returns 0. */
    public int execute(int n) {
        if (this.length == 0) {
            return 0;
        }
        return run(entry(n));
    }

    public int step() {
        if (this.length == 0) {
            return 0;
        }
        // Carries on after the end that last returned, or at entry 0 after a load.
        return run(this.pc);
    }

    private int entry(int n) {
        if (this.tableWidth == 0) {
            return n;
        }
        // With width 2, entry 3 reads bytes 6 and 7: 20 01 gives 288.
        return BJGame.toShort(this.code[n * this.tableWidth], this.code[n * this.tableWidth + 1]);
    }

    /**
     * The position is a local, so paint and key handling may run the input script at once. A
     * stage change reloads mainScript, which then stands at the new entry 0.
     */
    private int run(int pc) {
        GameCanvas canvas = BJGame.canvas;
        byte[] code = this.code;
        // Six numbers cover the longest signature, level bhhhhh, and two strings cover item and
        // addMenuItem.
        int[] n = new int[6];
        String[] s = new String[2];
        while (true) {
            int op = code[pc++] & 0xff;
            String kinds = OPS[op];
            int numbers = 0;
            int strings = 0;
            // i starts just past the first space. For a bare name, indexOf gives -1, so i starts
            // at 0 and the loop does not run.
            for (int i = kinds.indexOf(' ') + 1; i > 0 && i < kinds.length(); i++) {
                char kind = kinds.charAt(i);
                if (kind == 'b' || kind == 'c') {
                    // Bytes and compare operators are unsigned, so < arrives as 60.
                    n[numbers++] = code[pc++] & 0xff;
                    continue;
                }
                // Every other kind starts with a little-endian short.
                int value = BJGame.toShort(code[pc], code[pc + 1]);
                pc += 2;
                if (kind == 's') {
                    // For s, the short is the byte length of the text that follows.
                    s[strings++] = utf8(code, pc, value);
                    pc += value;
                } else if (kind == 'h') {
                    // h is sign-extended, so FF FF is -1, while L stays 0 to 65535.
                    n[numbers++] = (short) value;
                } else {
                    n[numbers++] = value;
                }
            }
            switch (op) {
                case 0:
                    // Saving the position past the end lets the next step resume with the
                    // following instruction.
                    this.pc = pc;
                    return n[0];
                case 1:
                    pc = n[0];
                    break;
                case 2:
                    // Jumps when compareVar returns 0. The operator goes as its character code and
                    // the value as a signed short.
                    if (canvas.compareVar(n[0], (byte) n[1], (short) n[2]) == 0) {
                        pc = n[3];
                    }
                    break;
                case 3:
                    // Variable numbers are unsigned bytes, so set, add and random reach gameVars 0
                    // to 255 only.
                    GameCanvas.gameVars[n[0]] = n[1];
                    break;
                case 4:
                    GameCanvas.gameVars[n[0]] += n[1];
                    break;
                case 5:
                    GameCanvas.gameVars[n[0]] = GameCanvas.randomInt(n[1]);
                    break;
                case 6:
                    GameCanvas.stage = (byte) n[0];
                    canvas.loadStage();
                    return 5;
                case 7:
                    // level copies its five shorts, n[1] to n[5], into the row chosen by its byte.
                    System.arraycopy(n, 1, GameCanvas.levelStats[n[0]], 0, 5);
                    break;
                case 8:
                    // item copies n[1] to n[3], its two shorts and its byte, and hands its two
                    // strings to setItemText.
                    System.arraycopy(n, 1, GameCanvas.itemStats[n[0]], 0, 3);
                    canvas.setItemText(n[0], s[0], s[1]);
                    break;
                case 9:
                    // enemy copies its three shorts and two bytes, n[1] to n[5].
                    System.arraycopy(n, 1, GameCanvas.enemyStats[n[0]], 0, 5);
                    break;
                // Opcodes 10 to 38 pass their arguments to the GameCanvas method of the same name,
                // numbers and strings each in signature order.
                case 10:
                    canvas.redraw();
                    break;
                case 11:
                    canvas.clearScreen();
                    break;
                case 12:
                    canvas.handlePress();
                    break;
                case 13:
                    canvas.handleRelease();
                    break;
                case 14:
                    canvas.fillScreen(n[0]);
                    break;
                case 15:
                    canvas.drawImageAt(n[0], n[1], n[2]);
                    break;
                case 16:
                    canvas.fadeIn(n[0]);
                    break;
                case 17:
                    canvas.fadeOut(n[0]);
                    break;
                case 18:
                    canvas.loadStageImage(n[0]);
                    break;
                case 19:
                    canvas.showDialog(n[0], s[0]);
                    break;
                case 20:
                    canvas.showDialogAlt(n[0], s[0]);
                    break;
                case 21:
                    canvas.animateImage(n[0], n[1], n[2], n[3]);
                    break;
                case 22:
                    canvas.clearMenu(n[0]);
                    break;
                case 23:
                    canvas.addMenuItem(n[0], s[0], s[1]);
                    break;
                case 24:
                    canvas.showMenu(n[0], s[0]);
                    break;
                case 25:
                    // runInventory hsh fills n[0], s[0] and n[1], since numbers and strings are
                    // counted apart.
                    canvas.runInventory(n[0], s[0], n[1]);
                    break;
                case 26:
                    canvas.setMonster(n[0], n[1], n[2], n[3], n[4]);
                    break;
                case 27:
                    canvas.setMonsterState(n[0], n[1]);
                    break;
                case 28:
                    canvas.setMonsterDir(n[0], n[1]);
                    break;
                case 29:
                    canvas.setMonsterPos(n[0], n[1], n[2]);
                    break;
                case 30:
                    canvas.setMonsterEvent(n[0], n[1]);
                    break;
                case 31:
                    canvas.resetMonsters(n[0]);
                    break;
                case 32:
                    canvas.chaseMonster(n[0], n[1], n[2]);
                    break;
                case 33:
                    canvas.setMapTile(n[0], n[1], n[2]);
                    break;
                case 34:
                    canvas.setViewPos(n[0], n[1]);
                    break;
                case 35:
                    canvas.scrollView(n[0], n[1]);
                    break;
                case 36:
                    canvas.runFight(n[0], n[1]);
                    break;
                case 37:
                    canvas.addItem(n[0], n[1]);
                    break;
                case 38:
                    canvas.applyLevelEffect(n[0], n[1]);
                    break;
            }
        }
    }

    private static String utf8(byte[] code, int offset, int length) {
        try {
            // Falls back to the platform's default encoding if the UTF-8 name is refused.
            return new String(code, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(code, offset, length);
        }
    }
}
