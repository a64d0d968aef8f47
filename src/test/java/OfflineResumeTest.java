/*
 * Leaves a heads-up game at level 2 and checks that both saved records exist. It then sets
 * savedTableId to 0, so the lobby no longer recalls the level, as after a restart. Choosing
 * Offline and resuming with SOFT_LEFT must bring back level 2 from the saved game itself, replay
 * hand 1, seat the same opponent and restore the hero's chips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Leave saves the heads-up game; after a restart (the lobby's last level forgotten) the next
 * Offline choice resumes it at its own level, with the hand left replayed.
 */
public class OfflineResumeTest {
    @Test
    public void leaveThenResumeKeepsLevel() throws Exception {
        MidletHarness.start(null);
        OfflineSteps.chooseOffline(0);
        GameCanvas t = OfflineSteps.newGame(true, 2);
        OfflineSteps.awaitTurn(t, 10000);
        OfflineSteps.leave();
        assertNotNull(PokerGameScreen.loadRecord("OFFLINEPOKERGAME"));
        assertNotNull(PokerGameScreen.loadRecord("GAMESTATE"));
        Field f = PokerGameScreen.class.getDeclaredField("savedTableId");
        f.setAccessible(true);
        // Clearing this field stands in for the restart described above.
        f.setInt(MidletHarness.game(), 0);

        OfflineSteps.chooseOffline(MidletHarness.SOFT_LEFT);
        final GameCanvas resumed = OfflineSteps.table();
        assertEquals(2, OfflineSteps.engine(resumed, "level"));
        assertEquals(2, GraphicsRenderer.getPageIndex());
        OfflineSteps.await("hand dealt", new Callable<Boolean>() {
            public Boolean call() {
                // A queue size of 0 means the replayed events for hand 1 are all applied.
                return OfflineSteps.engine(resumed, "handNo") == 1 && OfflineSteps.engine(resumed, "queueSize") == 0;
            }
        }, 10000);
        // Index 120 is 118 + 2, the level-2 opponent, as in the new-game test.
        assertEquals(StringTable.uiTexts[120].toString(), resumed.game.getPlayerName(1).toString());
        // The hero's stack plus his committed chips still add up to the starting 150000.
        assertEquals(150000, resumed.game.getStack(0) + resumed.game.getCommitted(0));
    }
}
