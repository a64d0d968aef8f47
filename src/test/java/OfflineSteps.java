import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

/**
 * Keys and waits shared by the offline table's tests.
 */
final class OfflineSteps {
    private OfflineSteps() {
    }

    static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        assertTrue(what, MidletHarness.waitFor(condition, millis));
    }

    static void awaitState(final int state) throws Exception {
        await("lobby state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return MidletHarness.state() == state;
            }
        }, 5000);
    }

    /** From the lobby top: Offline, answering the resume question with key if one comes. */
    static void chooseOffline(int resumeKey) throws Exception {
        awaitState(50);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        awaitState(51);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        if (resumeKey != 0) {
            awaitState(39);
            MidletHarness.key(resumeKey);
        }
    }

    /** A new game from the offline wizard: full table or heads-up, at level 0-3. */
    static GameCanvas newGame(boolean headsUp, int level) throws Exception {
        awaitState(54);
        if (headsUp) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);
        for (int i = 0; i < level; i++) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);
        return table();
    }

    static GameCanvas table() throws Exception {
        await("table shown", new Callable<Boolean>() {
            public Boolean call() {
                return DisplayHolder.getInstance().currentScreen instanceof GameCanvas;
            }
        }, 10000);
        return (GameCanvas) DisplayHolder.getInstance().currentScreen;
    }

    static int engine(GameCanvas t, String name) {
        return ((Integer) MidletHarness.field(t, name)).intValue();
    }

    /** Waits until the action menu asks the hero to act. */
    static void awaitTurn(final GameCanvas t, long millis) throws Exception {
        await("hero's turn", new Callable<Boolean>() {
            public Boolean call() {
                return t.controls.state == 4 && engine(t, "step") == 4;
            }
        }, millis);
    }

    /** Opens the table menu and picks Leave. */
    static void leave() throws Exception {
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        awaitState(50);
    }
}
