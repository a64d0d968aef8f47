import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** With Time limit on, the hero who does not act in time checks if he can, else folds. */
public class OfflineTimeLimitTest {
    @Test
    public void actsForTheHeroWhenTimeRunsOut() throws Exception {
        MidletHarness.start(null);
        OfflineSteps.chooseOffline(0);
        final GameCanvas t = OfflineSteps.newGame(true, 0);
        OfflineSteps.await("seated", new Callable<Boolean>() {
            public Boolean call() {
                return t.game.getCard(0, 1) >= 0 && !t.controls.showArrow;
            }
        }, 10000);
        // Menu, Settings, Time limit: the option turns the limit on and off.
        for (int n = 0; n < 2 && (n == 0 || !t.timeLimit); n++) {
            boolean before = t.timeLimit;
            MidletHarness.key(MidletHarness.SOFT_LEFT);
            MidletHarness.key(MidletHarness.FIRE);
            for (int i = 0; i < 4; i++) {
                MidletHarness.key(MidletHarness.DOWN);
            }
            MidletHarness.key(MidletHarness.FIRE);
            MidletHarness.key(MidletHarness.SOFT_RIGHT);
            assertEquals(!before, t.timeLimit);
        }
        assertTrue(t.timeLimit);
        // First the small blind, with a call to make: folded.
        OfflineSteps.awaitTurn(t, 10000);
        Thread.sleep(200);
        long start = ((Long) MidletHarness.field(t, "turnStart")).longValue();
        OfflineSteps.await("timed out", new Callable<Boolean>() {
            public Boolean call() {
                return OfflineSteps.engine(t, "step") != 4;
            }
        }, 25000);
        assertTrue(System.currentTimeMillis() - start >= 20000);
        OfflineSteps.await("folded", new Callable<Boolean>() {
            public Boolean call() {
                return !t.game.isInHand(0);
            }
        }, 3000);
        // Then the big blind, free to check: checked.
        OfflineSteps.awaitTurn(t, 15000);
        assertEquals(0, t.controls.currentValue);
        OfflineSteps.await("timed out", new Callable<Boolean>() {
            public Boolean call() {
                return OfflineSteps.engine(t, "step") != 4;
            }
        }, 25000);
        assertTrue(t.game.isInHand(0));
        assertEquals(2000, t.game.getCommitted(0));
    }
}
