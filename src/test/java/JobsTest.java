/*
 * Plays the village's jobs through the running game from the title screen, one job per test: help,
 * a new game, walking, talking, the shop, a treasure, the old man's exchange, the inn, the status
 * page, quitting and pausing. Each keys call names the run method the game should be in and the
 * keys to press there, and waitFor names the method it should come back to. Most tests start with
 * newGame, then use place(x, y, facing) to put the player where one FIRE or step reaches the job.
 * In facing, 1 is down, 2 left, 3 right and 4 up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The village's jobs, from the title. */
public class JobsTest extends GameTest {

    @Test
    public void startupRunsTheSplashThenTheTitle() {
        // The title loop is reached with no keys pressed, and gameVars[99] is 20 by then.
        waitFor("runModeSelect");
        assertEquals(20, GameCanvas.gameVars[99]);
    }

    @Test
    public void helpOpensFromTheTitleAndOnlyTheRightSoftKeyLeaves() {
        // Two RIGHTs and FIRE open help. Moving and SOFT_LEFT keep the game in runHelpMenu; only
        // SOFT_RIGHT returns to the title.
        keys("runModeSelect", RIGHT, RIGHT, FIRE);
        keys("runHelpMenu", DOWN, DOWN, UP, FIRE, SOFT_LEFT);
        keys("runHelpMenu", SOFT_RIGHT);
        // The two LEFTs undo the two RIGHTs, so newGame begins from the same title entry as on a
        // fresh start.
        keys("runModeSelect", LEFT, LEFT);
        newGame();
    }

    @Test
    public void newGameStartsInTheVillage() {
        // A new game is level 0 with 3000 money and 100 HP, and the player stands at (5, 8) on a
        // map 16 cells wide.
        newGame();
        assertEquals(0, GameCanvas.gameVars[LEVEL]);
        assertEquals(3000, GameCanvas.gameVars[MONEY]);
        assertEquals(100, GameCanvas.gameVars[HP]);
        assertEquals(5, actor("actorX", 0));
        assertEquals(8, actor("actorY", 0));
        assertEquals(16, GameCanvas.mapWidth);
    }

    @Test
    public void walkingTurnsFirstThenStepsScrollsAndStopsAtWalls() {
        newGame();
        // The first UP only turns the player to facing 4, and Y stays 8. The second UP steps to Y
        // 7 and scrolls the view to viewY 1. At (7, 7), already facing up, UP meets a wall and Y
        // stays 7.
        keys("runMainLoop", UP);
        waitFor("runMainLoop");
        assertEquals(4, actor("actorDir", 0));
        assertEquals(8, actor("actorY", 0));
        keys("runMainLoop", UP);
        waitFor("runMainLoop");
        assertEquals(7, actor("actorY", 0));
        assertEquals(1, GameCanvas.viewY);
        place(7, 7, 4);
        keys("runMainLoop", UP);
        waitFor("runMainLoop");
        assertEquals(7, actor("actorY", 0));
    }

    @Test
    public void talkingShowsThePagesThenReturns() {
        newGame();
        // Facing left from (4, 5), FIRE starts the stock talk, and each of its two boxes takes one
        // FIRE.
        place(4, 5, 2);
        keys("runMainLoop", FIRE);
        keys("showDialog", FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");

        // 135 characters: fourteen lines, seven pages in either box.
        byte[] text = "话".repeat(135).getBytes(StandardCharsets.UTF_8);
        // Each box opcode is followed by two zero bytes and the text length, low byte first. Each
        // character is 3 bytes in UTF-8, so 135 give 405, written as (byte) 405 = 0x95 and 405 >>
        // 8 = 1.
        ByteArrayOutputStream talk = new ByteArrayOutputStream();
        talk.writeBytes(new byte[] {ScriptEngineTest.op("end"), 0});
        for (String box : new String[] {"showDialog", "showDialogAlt"}) {
            talk.writeBytes(new byte[] {ScriptEngineTest.op(box), 0, 0, (byte) text.length, (byte) (text.length >> 8)});
            talk.writeBytes(text);
        }
        talk.writeBytes(new byte[] {ScriptEngineTest.op("end"), 0});
        // Pack 5 is swapped for one that returns this script for any entry. The finally puts the
        // real pack back, since resources is static.
        ResourcePack pack = GameCanvas.resources[5];
        GameCanvas.resources[5] = new ResourcePack(5) {
            public byte[] loadData(int index, int prefix) {
                return talk.toByteArray();
            }
        };
        try {
            keys("runMainLoop", FIRE);
            keys("showDialog", FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
            keys("showDialogAlt", FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
            waitFor("runMainLoop");
        } finally {
            GameCanvas.resources[5] = pack;
        }
    }

    @Test
    public void shopSellsWithEnoughMoneyRefusesWithoutAndCancels() {
        newGame();
        // Facing up from (8, 5), the first choice costs 50: 3000 becomes 2950, gameVars[21]
        // becomes 1, and item 1 joins the inventory.
        place(8, 5, 4);
        keys("runMainLoop", FIRE);
        keys("show", FIRE);
        keys("showDialog", FIRE);
        waitFor("runMainLoop");
        assertEquals(2950, GameCanvas.gameVars[MONEY]);
        assertEquals(1, GameCanvas.gameVars[21]);
        assertTrue(BJGame.canvas.inventory.contains(Integer.valueOf(1)));

        // With 40 money, below the price of 50, the sale is refused through showDialogAlt, and
        // nothing changes.
        GameCanvas.gameVars[MONEY] = 40;
        keys("runMainLoop", FIRE);
        keys("show", FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(40, GameCanvas.gameVars[MONEY]);
        assertEquals(1, GameCanvas.gameVars[21]);

        // SOFT_RIGHT cancels, which leaves 255 in gameVars[0], where the choice is kept.
        keys("runMainLoop", FIRE);
        keys("show", SOFT_RIGHT);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(255, GameCanvas.gameVars[0]);
        assertEquals(40, GameCanvas.gameVars[MONEY]);
    }

    @Test
    public void treasureGivesItsItemOnce() {
        newGame();
        // Facing down from (2, 13), DOWN reaches the treasure. Coming back after UP, UP, DOWN,
        // DOWN shows showDialogAlt instead, and the counts stay at 1.
        place(2, 13, 1);
        keys("runMainLoop", DOWN);
        keys("showDialog", FIRE);
        waitFor("runMainLoop");
        assertEquals(1, GameCanvas.gameVars[25]);
        keys("runMainLoop", UP, UP, DOWN, DOWN);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(1, GameCanvas.gameVars[25]);
        assertEquals(1, BJGame.canvas.inventory.size());
    }

    @Test
    public void oldManRefusesTheWrongItemTakesTheJadeAndRaisesTheLevel() {
        newGame();
        // give(item, count) adds items 1 and 5 in that order, so the inventory cursor starts on
        // item 1.
        give(1, 1);
        give(5, 1);
        place(11, 8, 3);
        keys("runMainLoop", FIRE);
        keys("showDialog", FIRE);
        keys("runInventory", FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(0, GameCanvas.gameVars[LEVEL]);
        assertEquals(2, BJGame.canvas.inventory.size());

        // DOWN offers item 5, which is taken. Level goes to 1 and HP to 120, which is 20 above
        // 100.
        keys("runMainLoop", FIRE);
        keys("showDialog", FIRE);
        keys("runInventory", DOWN, FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(1, GameCanvas.gameVars[LEVEL]);
        assertEquals(120, GameCanvas.gameVars[HP]);
        assertFalse(BJGame.canvas.inventory.contains(Integer.valueOf(5)));

        // After the level rises, the talk opens with showDialogAlt; picking item 1 keeps it.
        keys("runMainLoop", FIRE);
        keys("showDialogAlt", FIRE);
        keys("runInventory", FIRE);
        keys("runInventory", SOFT_RIGHT);
        waitFor("runMainLoop");
        assertEquals(1, BJGame.canvas.inventory.size());
    }

    @Test
    public void innRestoresHp() {
        newGame();
        // From 10 HP, two inn boxes bring HP back to 100, the level-0 maximum.
        GameCanvas.gameVars[HP] = 10;
        place(9, 11, 1);
        keys("runMainLoop", DOWN);
        keys("showDialogAlt", FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(100, GameCanvas.gameVars[HP]);
    }

    @Test
    public void statusPageUsesUpAHerbUpToTheMaximumAndEquipsASword() {
        newGame();
        // From 95 HP, using one of the two item 1s stops at 100, and gameVars[21] drops from 2 to
        // 1.
        give(1, 2);
        give(3, 1);
        GameCanvas.gameVars[HP] = 95;
        keys("runMainLoop", SOFT_LEFT);
        keys("runMenuLoop", SOFT_LEFT);
        keys("runInventory", FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runInventory");
        assertEquals(100, GameCanvas.gameVars[HP]);
        assertEquals(1, GameCanvas.gameVars[21]);
        // Choosing item 3 equips it, which leaves 3 in gameVars[206].
        keys("runInventory", DOWN, FIRE);
        keys("showDialog", FIRE);
        keys("runInventory", SOFT_RIGHT);
        keys("runMenuLoop", SOFT_RIGHT);
        waitFor("runMainLoop");
        assertEquals(3, GameCanvas.gameVars[206]);
    }

    @Test
    public void quitGoesBackToTheTitle() {
        newGame();
        keys("runMainLoop", SOFT_RIGHT);
        keys("runSettingsMenu", UP, FIRE);
        waitFor("runModeSelect");
    }

    @Test
    public void pausedGameWaitsAndResumedGameRuns() {
        newGame();
        // While the game is paused, UP is not acted on: half a second later the player still faces
        // 1. After startApp, the same key turns the player to 4.
        BJGame midlet = (BJGame) org.microemu.MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        sleep(300);
        press(UP);
        sleep(500);
        assertEquals(1, actor("actorDir", 0));
        midlet.startApp();
        keys("runMainLoop", UP);
        waitFor("runMainLoop");
        assertEquals(4, actor("actorDir", 0));
    }
}
