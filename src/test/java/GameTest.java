import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs BJGame in headless MicroEmulator (one game a test class, see the pom) and drives it by
 * keys. Where the game is comes from its thread's stack.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int HP = 202, LEVEL = 204, EXP = 205, MONEY = 201;
    static Thread gameThread;

    @BeforeClass
    public static void startGame() throws Exception {
        if (BJGame.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
        }
        long end = System.currentTimeMillis() + 20000;
        while (gameThread == null && System.currentTimeMillis() < end) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                        gameThread = t;
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    /** Every test starts on the title. */
    @Before
    public void toTitle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            GameCanvas.gameVars[6] = 0;
            String screen = screen();
            if (screen.equals("runModeSelect")) {
                return;
            } else if (screen.equals("runMainLoop")) {
                press(SOFT_RIGHT);
                sleep(300);
                if (screen().equals("runSettingsMenu")) {
                    press(UP);
                    press(FIRE);
                }
            } else if (screen.equals("runCommandMenu")) {
                GameCanvas.gameVars[HP] = 0;
                press(FIRE);
            } else if (Arrays.asList("runSettingsMenu", "runHelpMenu", "runMenuLoop", "runInventory", "show")
                    .contains(screen)) {
                press(SOFT_RIGHT);
            } else if (screen.startsWith("showDialog")) {
                press(FIRE);
            }
            sleep(100);
        }
        fail("not back on the title: " + screen());
    }

    /**
     * The GameCanvas method waiting for its next frame (the caller of refresh or waitMillis), or
     * "" while the game is busy.
     */
    static String screen() {
        StackTraceElement[] stack = gameThread.getStackTrace();
        if (stack.length == 0 || !stack[0].getMethodName().startsWith("sleep")) {
            return "";
        }
        for (StackTraceElement e : stack) {
            String method = e.getMethodName();
            if (e.getClassName().startsWith("GameCanvas") && !method.equals("waitMillis") && !method.equals("refresh")) {
                return method;
            }
        }
        return "";
    }

    static void waitFor(String screen) {
        long end = System.currentTimeMillis() + 20000;
        int seen = 0;
        while (seen < 2) {
            seen = screen().equals(screen) ? seen + 1 : 0;
            if (System.currentTimeMillis() > end) {
                fail("waited for " + screen + ", game is in " + screen());
            }
            sleep(30);
        }
    }

    static void press(int key) {
        BJGame.canvas.keyPressed(key);
        BJGame.canvas.keyReleased(key);
        sleep(200);
    }

    /** Presses the keys, each once the game waits again, and waits for the screen. */
    static void keys(String screen, int... keys) {
        for (int key : keys) {
            waitFor(screen);
            press(key);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new game from the title: the village, player at (5, 8) facing down. */
    static void newGame() {
        keys("runModeSelect", FIRE);
        waitFor("runMainLoop");
        assertEquals(1, GameCanvas.stage);
    }

    /** Puts the player on a cell facing dir (4 up, 1 down, 2 left, 3 right), the view as walking keeps it. */
    static void place(int x, int y, int dir) {
        waitFor("runMainLoop");
        BJGame.canvas.setMonsterPos(0, x, y);
        BJGame.canvas.setMonsterDir(0, dir);
        BJGame.canvas.setViewPos(Math.max(0, Math.min(x - 5, GameCanvas.mapWidth - 11)),
                Math.max(0, Math.min(y - 6, GameCanvas.mapHeight - 13)));
    }

    /** Puts count of the item in the bag, as addItem keeps it. */
    static void give(int item, int count) {
        BJGame.canvas.inventory.addElement(Integer.valueOf(item));
        GameCanvas.gameVars[20 + item] = count;
    }

    /** A private actor table of GameCanvas, such as actorX. */
    static byte actor(String table, int i) {
        try {
            Field field = GameCanvas.class.getDeclaredField(table);
            field.setAccessible(true);
            return ((byte[]) field.get(null))[i];
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
