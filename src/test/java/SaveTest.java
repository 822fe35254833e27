/*
 * Checks Continue. With no save, it starts a new game at stage 1. After a save, it brings back the
 * saved stage, positions, facings, actor states, money, inventory and item counts, but nothing
 * changed after the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest extends GameTest {

    @Test
    public void continueWithoutASaveStartsANewGameAndASavedGameComesBack() {
        keys("runModeSelect", RIGHT, FIRE);
        waitFor("runMainLoop");
        assertEquals(1, GameCanvas.stage);
        assertEquals(3000, GameCanvas.gameVars[MONEY]);

        // DOWN from (14, 15) leads to stage 2. The save is then made from the settings menu's
        // first entry.
        place(14, 15, 1);
        keys("runMainLoop", DOWN);
        waitFor("runMainLoop");
        GameCanvas.gameVars[6] = 0;
        keys("runMainLoop", UP, UP);
        GameCanvas.gameVars[MONEY] = 1234;
        give(3, 2);
        give(5, 1);
        BJGame.canvas.setMonsterState(1, 0);
        keys("runMainLoop", SOFT_RIGHT);
        keys("runSettingsMenu", FIRE, SOFT_RIGHT);

        // The step and the zero money that come after the save are lost: money returns as 1234,
        // and the player faces 4 as saved.
        keys("runMainLoop", DOWN);
        GameCanvas.gameVars[MONEY] = 0;
        keys("runMainLoop", SOFT_RIGHT);
        keys("runSettingsMenu", UP, FIRE);
        keys("runModeSelect", RIGHT, FIRE);
        waitFor("runMainLoop");

        assertEquals(2, GameCanvas.stage);
        assertEquals(14, GameCanvas.mapWidth);
        assertEquals(7, actor("actorX", 0));
        assertEquals(19, actor("actorY", 0));
        assertEquals(4, actor("actorDir", 0));
        assertEquals(0, actor("actorActive", 1));
        assertEquals(7, actor("actorX", 2));
        assertEquals(4, actor("actorEvent", 3));
        assertEquals(1234, GameCanvas.gameVars[MONEY]);
        assertEquals(Arrays.asList(3, 5), BJGame.canvas.inventory);
        assertEquals(2, GameCanvas.gameVars[23]);
        assertFalse(GameCanvas.gameVars[6] == 1);
    }
}
