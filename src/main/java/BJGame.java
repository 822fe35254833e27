import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameCanvas and runs the title, game and exit cycle on the canvas's
 * thread through gameLoop.
 */
public class BJGame extends MIDlet {
    /** ScriptEngine and ResourcePack reach the canvas here; the canvas sets it. */
    public static GameCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.resume();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * The title's entries in gameVars[0]: 0 new game, 1 continue, 3 exit. A finished game goes
     * back to the title.
     */
    public void gameLoop() {
        while (true) {
            canvas.runModeSelect(0);
            int choice = GameCanvas.gameVars[0];
            if (choice == 3) {
                notifyDestroyed();
                return;
            }
            canvas.resetPlayer();
            if (choice == 0) {
                canvas.startGame();
            } else {
                canvas.loadSavedGame();
            }
            canvas.runMainLoop();
        }
    }

    /** Assembles a little-endian unsigned short, 0 to 65535, like GameCanvas.bytesToInt. */
    public static int toShort(byte lo, byte hi) {
        return (hi & 0xff) << 8 | lo & 0xff;
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
