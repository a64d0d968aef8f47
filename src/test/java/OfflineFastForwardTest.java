import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * At a full table the hero folds: the prompt offers to play the hand out at once; with the
 * Fast forward option on, the next fold does so without asking.
 */
public class OfflineFastForwardTest {
    private static void foldAndCheckFinished(GameCanvas t, boolean prompt) throws Exception {
        OfflineSteps.awaitTurn(t, 20000);
        int hand = OfflineSteps.engine(t, "handNo");
        if (t.controls.currentValue == 0) {
            MidletHarness.key(MidletHarness.DOWN);
            MidletHarness.key(MidletHarness.FIRE);
            MidletHarness.key(MidletHarness.SOFT_LEFT);
        } else {
            MidletHarness.key(MidletHarness.FIRE);
        }
        if (prompt && t.getInHandCount() >= 2) {
            assertEquals("prompt", 17, t.controls.state);
            MidletHarness.key(MidletHarness.SOFT_LEFT);
        }
        // The hand is over and shown; the next one has not begun.
        assertFalse("hero in hand", t.game.isInHand(0));
        assertEquals("step", 2, OfflineSteps.engine(t, "step"));
        assertEquals(hand, OfflineSteps.engine(t, "handNo"));
        assertEquals(0, OfflineSteps.engine(t, "queueSize"));
        // Every chip is back with the players: the pot was awarded.
        int chips = 0;
        for (int i = 0; i < 10; i++) {
            chips += t.game.getStack(i) + t.game.getPotShare(i);
        }
        assertEquals(1500000, chips);
    }

    @Test
    public void foldPlaysTheHandOutAtOnce() throws Exception {
        MidletHarness.start(null);
        OfflineSteps.chooseOffline(0);
        GameCanvas t = OfflineSteps.newGame(false, 1);
        foldAndCheckFinished(t, true);
        // Menu, Settings, Fast forward.
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.key(MidletHarness.FIRE);
        for (int i = 0; i < 3; i++) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertTrue(PokerGameScreen.optionFlags[5]);
        foldAndCheckFinished(t, false);
    }
}
