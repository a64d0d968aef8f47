import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Heads-up against the beginner, who never folds a bet under half his chips: a hand raised,
 * bet and called to the showdown (its high hand recorded), then a hand folded.
 */
public class OfflinePlayTest {
    @Test
    public void playsToShowdownThenFolds() throws Exception {
        MidletHarness.start(null);
        OfflineSteps.chooseOffline(0);
        final GameCanvas t = OfflineSteps.newGame(true, 0);
        final Game g = t.game;
        // The hero deals first, posts the small blind and raises.
        OfflineSteps.awaitTurn(t, 10000);
        assertEquals(1000, g.getCommitted(0));
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(g.getCommitted(0) > 2000);
        // Bet (or raise) on the flop, then check or call to the showdown.
        OfflineSteps.awaitTurn(t, 10000);
        assertEquals(3, g.street);
        int before = g.getCommitted(0);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(g.getCommitted(0) > before);
        OfflineSteps.await("showdown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (t.controls.state == 4) {
                    MidletHarness.key('1');
                }
                return g.getCard(1, 0) >= 0;
            }
        }, 40000);
        OfflineSteps.await("high hand recorded", new Callable<Boolean>() {
            public Boolean call() {
                return ((int[][]) MidletHarness.field(MidletHarness.game(), "topScores"))[0][0] > 0;
            }
        }, 5000);
        // Next hand the hero has the big blind; the beginner limps and the hero folds though
        // he could check. The rest of the hand is played out at once.
        OfflineSteps.awaitTurn(t, 15000);
        assertEquals(2, OfflineSteps.engine(t, "handNo"));
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        assertFalse(g.isInHand(0));
        assertEquals(2, OfflineSteps.engine(t, "step"));
        assertEquals(4000, g.getPotShare(1));
    }
}
