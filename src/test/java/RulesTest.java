/*
 * Checks the rules the jobs rest on, in the running game: how much damage a fight deals, where
 * experience stops, what blocks a move, and how far a menu cursor goes. The fights use FieldTest's
 * helpers to reach the field, step onto a bandit and fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends GameTest {

    @Test
    public void damageIsNeverBelowOneEitherWay() {
        FieldTest.toField(false);
        // The bandit's row is swapped for a test row and restored in finally, since enemyStats is
        // static. HP must end between 90 and 99, so the player still loses at least one point.
        int[] bandit = GameCanvas.enemyStats[2].clone();
        GameCanvas.enemyStats[2] = new int[] {2, 0, 100, 3, 0};
        try {
            FieldTest.stepOntoBandit();
            FieldTest.fight();
        } finally {
            GameCanvas.enemyStats[2] = bandit;
        }
        assertEquals(8, GameCanvas.gameVars[11]);
        int hp = GameCanvas.gameVars[HP];
        assertTrue("HP " + hp, hp >= 90 && hp <= 99);
    }

    @Test
    public void experienceStopsAtTheNextLevelAndNothingIsGainedAtTheLast() {
        FieldTest.toField(false);
        // From 3799 experience at level 18, the win stops at exactly 3800. The level becomes 19,
        // and HP rises by 20, from 460 to 480.
        GameCanvas.gameVars[LEVEL] = 18;
        GameCanvas.gameVars[HP] = 460;
        GameCanvas.gameVars[EXP] = 3799;
        FieldTest.stepOntoBandit();
        FieldTest.fight();
        assertEquals(3800, GameCanvas.gameVars[EXP]);
        assertEquals(19, GameCanvas.gameVars[LEVEL]);
        assertEquals(480, GameCanvas.gameVars[HP]);

        // A second fight, at level 19, leaves experience at 3800 and the level unchanged.
        place(7, 2, 4);
        keys("runMainLoop", FIRE);
        keys("showDialog", FIRE);
        FieldTest.fight();
        assertEquals(8, GameCanvas.gameVars[11]);
        assertEquals(3800, GameCanvas.gameVars[EXP]);
        assertEquals(19, GameCanvas.gameVars[LEVEL]);
    }

    @Test
    public void mapEdgesWallsAndPeopleBlockButWalkOverActorsDoNot() {
        FieldTest.toField(false);
        // canMove(actor, direction) tells whether that actor may step that way, with 1 down, 2
        // left, 3 right and 4 up. Actor 3 moving down is blocked by the player.
        BJGame.canvas.setMonsterState(1, 0x10);
        GameCanvas canvas = BJGame.canvas;
        place(0, 10, 2);
        assertFalse(canvas.canMove(0, 2));
        place(1, 5, 4);
        assertFalse("wall", canvas.canMove(0, 4));
        assertTrue(canvas.canMove(0, 3));
        place(7, 6, 4);
        assertFalse("guard", canvas.canMove(0, 4));
        place(7, 2, 4);
        assertFalse("the chief's right cell", canvas.canMove(0, 4));
        assertFalse("the player below the chief's right cell", canvas.canMove(3, 1));
        place(8, 1, 2);
        assertFalse(canvas.canMove(0, 2));
        // Standing just left of actor 1 and facing right, the player may move onto it.
        place(actor("actorX", 1) - 1, actor("actorY", 1), 3);
        assertTrue("walk-over", canvas.canMove(0, 3));
    }

    @Test
    public void menuScrollsWithinItsItemsAndKeepsToThem() {
        newGame();
        // Five DOWNs stop on index 4, whose choice keeps the 3000. Four DOWNs and then five UPs
        // stop on index 0, which buys for 50.
        place(8, 5, 4);
        keys("runMainLoop", FIRE);
        keys("show", DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        keys("showDialogAlt", FIRE);
        waitFor("runMainLoop");
        assertEquals(4, GameCanvas.gameVars[0]);
        assertEquals(3000, GameCanvas.gameVars[MONEY]);

        keys("runMainLoop", FIRE);
        keys("show", DOWN, DOWN, DOWN, DOWN, UP, UP, UP, UP, UP, FIRE);
        keys("showDialog", FIRE);
        waitFor("runMainLoop");
        assertEquals(0, GameCanvas.gameVars[0]);
        assertEquals(2950, GameCanvas.gameVars[MONEY]);
    }
}
