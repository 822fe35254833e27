/*
 * Runs hand-written bytecode on fresh ScriptEngine instances. op turns an instruction name into
 * the index of the OPS entry whose first word matches, and throws on an unknown name. run starts
 * the code at offset 0 and returns the value that start gives back. In each test, that value is
 * the number after the end that is reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The machine's rules, on code written here, through the running game's canvas. */
public class ScriptEngineTest extends GameTest {

    static byte op(String name) {
        for (int i = 0; i < ScriptEngine.OPS.length; i++) {
            if (ScriptEngine.OPS[i].split(" ")[0].equals(name)) {
                return (byte) i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int run(byte[] code) {
        return new ScriptEngine(2, 64).start(code, 0, code.length, 0);
    }

    @Test
    public void ifJumpsWhenTheComparisonHoldsAndFallsThroughOtherwise() {
        Object[][] cases = {{'>', 6, 5}, {'<', 4, 5}, {'=', 5, 6}, {'!', 6, 5}};
        for (Object[] c : cases) {
            // The leading 2, 0 points at offset 2. The if compares gameVars[150] with the two-byte
            // 5 and jumps to offset 11, which is end 2; otherwise it falls to end 1 at offset 9.
            // For '>', 6 jumps and 5 falls through.
            byte[] code = {2, 0, op("if"), (byte) 150, (byte) (char) c[0], 5, 0, 11, 0, op("end"), 1, op("end"), 2};
            GameCanvas.gameVars[150] = (Integer) c[1];
            assertEquals("jumps on " + c[0], 2, run(code));
            GameCanvas.gameVars[150] = (Integer) c[2];
            assertEquals("falls through on " + c[0], 1, run(code));
        }
    }

    @Test
    public void setAddAndGoto() {
        // -3, -1 is -3 written low byte first. Adding 10 gives 7, and goto 15 skips end 1.
        byte[] code = {2, 0, op("set"), (byte) 150, -3, -1, op("add"), (byte) 150, 10, 0, op("goto"), 15, 0,
            op("end"), 1, op("end"), 2};
        assertEquals(2, run(code));
        assertEquals(7, GameCanvas.gameVars[150]);
    }

    @Test
    public void tableInstructionsFillTheirTables() {
        int[] last = GameCanvas.levelStats[19].clone();
        // Level's 5, 1 is read low byte first as 261. An item has two two-byte stats and a
        // one-byte stat, then names, each a two-byte length and that many characters. An enemy's
        // last two stats are one byte each.
        byte[] code = {2, 0, op("level"), 19, 1, 0, 2, 0, 3, 0, 4, 0, 5, 1,
            op("item"), 35, 7, 0, 8, 0, 1, 3, 0, 'a', 'b', 'c', 1, 0, 'd',
            op("enemy"), 31, 9, 0, 10, 0, 11, 0, 4, 1, op("end"), 0};
        try {
            run(code);
            assertArrayEquals(new int[] {1, 2, 3, 4, 261}, GameCanvas.levelStats[19]);
        } finally {
            GameCanvas.levelStats[19] = last;
        }
        assertArrayEquals(new int[] {7, 8, 1}, GameCanvas.itemStats[35]);
        assertArrayEquals(new String[] {"abc", "d"}, BJGame.canvas.itemNames[35]);
        assertArrayEquals(new int[] {9, 10, 11, 4, 1}, GameCanvas.enemyStats[31]);
    }

    @Test
    public void eventEngineHasNoTableAndStepGoesOnAfterAnEnd() {
        // Before load, execute(2) gives 0. After load, execute(2) runs end 3, and execute(0) stops
        // at end 0. step then goes on to the next end and returns 3.
        ScriptEngine engine = new ScriptEngine(0, 16);
        assertEquals(0, engine.execute(2));
        byte[] code = {op("end"), 0, op("end"), 3};
        engine.load(code, 0, code.length);
        assertEquals(3, engine.execute(2));
        assertEquals(0, engine.execute(0));
        assertEquals(3, engine.step());
    }
}
