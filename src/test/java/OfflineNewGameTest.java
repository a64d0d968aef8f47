/*
 * Starts a new offline game at each level 0 to 3 through the lobby keys, using a full table at
 * even levels and heads-up at odd ones. It checks the level, how many seats are filled and the
 * hero's seat. At heads-up it also checks the opponent's name and page, then leaves. Each leave
 * saves the game, so every pass after the first must answer the resume question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** New offline games at a full table and heads-up, one at each level, left again at once. */
public class OfflineNewGameTest {
    @Test
    public void startsEachTableTypeAndLevel() throws Exception {
        MidletHarness.start(null);
        for (int level = 0; level < 4; level++) {
            final boolean headsUp = level % 2 == 1;
            // No game is saved before level 0. Later passes decline the resume that the previous
            // leave created by pressing SOFT_RIGHT.
            OfflineSteps.chooseOffline(level == 0 ? 0 : MidletHarness.SOFT_RIGHT);
            final GameCanvas t = OfflineSteps.newGame(headsUp, level);
            assertEquals(level, OfflineSteps.engine(t, "level"));
            OfflineSteps.await("first hand dealt", new Callable<Boolean>() {
                public Boolean call() {
                    // The hero holds a real second card while the last seat's second card still
                    // reads -1.
                    return t.game.getCard(0, 1) >= 0 && t.game.getCard(headsUp ? 1 : 9, 1) == -1;
                }
            }, 10000);
            int seated = 0;
            for (int i = 0; i < 10; i++) {
                seated += t.game.isOccupied(i) ? 1 : 0;
            }
            assertEquals(headsUp ? 2 : 10, seated);
            assertEquals(0, t.game.mySeat);
            if (headsUp) {
                // Heads-up opponents are named from uiTexts[118 + level], and the renderer's page
                // index equals the level.
                assertEquals(StringTable.uiTexts[118 + level].toString(), t.game.getPlayerName(1).toString());
                assertEquals(level, GraphicsRenderer.getPageIndex());
            }
            OfflineSteps.leave();
        }
    }
}
