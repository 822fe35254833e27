/*
 * Drives a new game into the field stage and checks its scripted results. Each test places the
 * player through GameTest and presses keys when a given screen is waiting. It then reads game
 * variables, the view and the private actor tables. GameTest's set-up returns to the title before
 * each test, so each one starts with toField or newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field's jobs: the door there and back, fights, the cut-scene, the last fight. */
public class FieldTest extends GameTest {

    /** A new game, then through the village's door; random encounters off unless wanted. */
    static void toField(boolean encounters) {
        newGame();
        place(14, 15, 1);
        keys("runMainLoop", DOWN);
        waitFor("runMainLoop");
        // Written after the door is taken, since the field's set-up sets it to 1, as the door test
        // checks.
        GameCanvas.gameVars[6] = encounters ? 1 : 0;
        assertEquals(2, GameCanvas.stage);
    }

    /** Stops the patrolling bandit and steps onto it from the left. */
    static void stepOntoBandit() {
        BJGame.canvas.setMonsterState(1, 0x10);
        // Direction 3 is right, so the RIGHT key then steps onto the bandit rather than only
        // turning.
        place(actor("actorX", 1) - 1, actor("actorY", 1), 3);
        keys("runMainLoop", RIGHT);
    }

    /** Strikes until the fight is over and its dialogs are read. */
    static void fight() {
        waitFor("runCommandMenu");
        // FIRE takes the first command on the command menu and reads on in a dialog; other screens
        // are waited out.
        while (inFight()) {
            if (screen().equals("runCommandMenu") || screen().equals("showDialog")) {
                press(FIRE);
            }
            sleep(50);
        }
    }

    static boolean inFight() {
        // The fight runs inside a runFight call on the game thread, so its frame on the stack
        // marks a fight in progress.
        for (StackTraceElement e : gameThread.getStackTrace()) {
            if (e.getMethodName().equals("runFight")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void doorsChangeStageAndRunItsSetUp() {
        newGame();
        place(14, 15, 1);
        keys("runMainLoop", DOWN);
        waitFor("runMainLoop");
        assertEquals(2, GameCanvas.stage);
        assertEquals(14, GameCanvas.mapWidth);
        assertEquals(1, GameCanvas.gameVars[6]);
        assertEquals(5, actor("actorY", 2));
        assertEquals(7, actor("actorX", 0));
        assertEquals(20, actor("actorY", 0));
        // Cleared so no encounter starts before the walk back.
        GameCanvas.gameVars[6] = 0;
        keys("runMainLoop", DOWN);
        waitFor("runMainLoop");
        assertEquals(1, GameCanvas.stage);
        assertEquals(0, GameCanvas.gameVars[6]);
        assertEquals(14, actor("actorX", 0));
        assertEquals(15, actor("actorY", 0));
    }

    @Test
    public void cutSceneScrollsWalksTheGuardAsideAndOpensTheGate() {
        toField(false);
        place(7, 13, 4);
        keys("runMainLoop", UP);
        waitFor("showDialogAlt");
        // The view has been scrolled to the top before the first dialog.
        assertEquals(0, GameCanvas.viewY);
        press(FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(9, actor("actorX", 2));
        assertEquals(1, actor("actorDir", 2));
        // The gate cell's attribute is cleared, letting the seven UP presses carry the player up
        // to row 5.
        assertEquals(0, GameCanvas.attributeLayer[4][7]);
        assertEquals(6, GameCanvas.viewY);
        keys("runMainLoop", UP, UP, UP, UP, UP, UP, UP);
        waitFor("runMainLoop");
        assertEquals(5, actor("actorY", 0));
    }

    @Test
    public void beatenPatrolGivesExperienceRaisesTheLevelAndIsGone() {
        toField(false);
        GameCanvas.gameVars[LEVEL] = 3;
        GameCanvas.gameVars[HP] = 160;
        // One point short of 200, so the bandit's single point lifts level 3 to 4 and HP from 160
        // to 180.
        GameCanvas.gameVars[EXP] = 199;
        stepOntoBandit();
        fight();
        // 8 in gameVars[11] follows a won fight in each test here; escaping leaves 6.
        assertEquals(8, GameCanvas.gameVars[11]);
        assertEquals(200, GameCanvas.gameVars[EXP]);
        assertEquals(4, GameCanvas.gameVars[LEVEL]);
        assertEquals(180, GameCanvas.gameVars[HP]);
        assertEquals(0, actor("actorActive", 1));
        assertEquals(1, GameCanvas.gameVars[61]);
    }

    @Test
    public void lostFightShowsTheDefeatAndGoesBackToTheTitle() {
        toField(false);
        // With 1 HP, one attack and two dialogs lead back to the title.
        GameCanvas.gameVars[HP] = 1;
        stepOntoBandit();
        keys("runCommandMenu", FIRE);
        keys("showDialog", FIRE, FIRE);
        waitFor("runModeSelect");
        assertEquals(0, GameCanvas.gameVars[HP]);
    }

    @Test
    public void randomEncounterComesAndAWinIsCounted() {
        toField(true);
        GameCanvas.gameVars[LEVEL] = 10;
        GameCanvas.gameVars[HP] = 300;
        long end = System.currentTimeMillis() + 120000;
        // Encounters are random, so this waits up to two minutes for one; level 10 and 300 HP are
        // set for a win.
        while (!screen().equals("runCommandMenu") && System.currentTimeMillis() < end) {
            sleep(100);
        }
        fight();
        assertEquals(8, GameCanvas.gameVars[11]);
        assertEquals(1, GameCanvas.gameVars[7]);
    }

    @Test
    public void escapeEndsTheFight() {
        toField(false);
        GameCanvas.gameVars[HP] = 100;
        stepOntoBandit();
        waitFor("runCommandMenu");
        while (inFight()) {
            if (screen().equals("runCommandMenu")) {
                // Two RIGHTs move past attack and items to the third command, escape, as the help
                // text lists them.
                keys("runCommandMenu", RIGHT, RIGHT, FIRE);
            } else if (screen().equals("showDialog")) {
                press(FIRE);
            }
            sleep(50);
        }
        assertEquals(6, GameCanvas.gameVars[11]);
        assertEquals(1, actor("actorActive", 1));
    }

    @Test
    public void lastFightWonShowsTheBackgroundThenTheTitle() {
        toField(false);
        GameCanvas.gameVars[LEVEL] = 15;
        GameCanvas.gameVars[HP] = 400;
        // Row 2 facing up stands before the last enemy, whom FIRE addresses.
        place(7, 2, 4);
        keys("runMainLoop", FIRE);
        keys("showDialog", FIRE);
        fight();
        waitFor("showDialogAlt");
        assertEquals(8, GameCanvas.gameVars[11]);
        press(FIRE);
        waitFor("runModeSelect");
    }
}
