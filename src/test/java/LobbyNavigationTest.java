/*
 * Walks the offline path from the lobby top (50) to state 51, then into the setup wizard (54),
 * checks the step type and row count at each wizard step, and steps back out. awaitState polls for
 * up to 3 s, and its failure message carries the state actually reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Lobby 50 -> 51 -> 54 (offline wizard: table size, then opponent) and back again. */
public class LobbyNavigationTest {

    static void awaitState(final int state) throws Exception {
        assertTrue("state " + state + ", is " + MidletHarness.state(), MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MidletHarness.state() == state;
            }
        }, 3000));
    }

    /**
     * The wizard is the game's optionList field; its step type says which wizard step is shown.
     */
    static SetupWizard wizard() {
        return (SetupWizard) MidletHarness.field(MidletHarness.game(), "optionList");
    }

    @Test
    public void walksIntoOfflineWizardAndBack() throws Exception {
        MidletHarness.start(null);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        awaitState(51);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        awaitState(50);

        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        awaitState(51);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        awaitState(54);
        ListScreen2 panel = (ListScreen2) MidletHarness.field(MidletHarness.game(), "mainPanel");
        // The table-size step offers two rows.
        assertEquals(4, wizard().getStepType());
        assertEquals(2, ((StringBuffer[]) MidletHarness.field(panel, "items")).length);

        // "2" seats: heads-up, then the opponent step
        MidletHarness.key(MidletHarness.DOWN);
        // The second row picks two seats, which moves on to step type 6 with four rows.
        MidletHarness.key(MidletHarness.FIRE);
        assertEquals(6, wizard().getStepType());
        assertEquals(DisplayMode.STATE_ACTIVE, DisplayMode.getState());
        assertEquals(4, ((StringBuffer[]) MidletHarness.field(panel, "items")).length);

        // left steps back; the first step's Back returns to the top screen
        MidletHarness.key(MidletHarness.LEFT);
        assertEquals(4, wizard().getStepType());
        assertEquals(1, panel.selectedIndex);
        // LEFT on the first step keeps state 54; only the right soft key leaves for the top
        // screen.
        MidletHarness.key(MidletHarness.LEFT);
        assertEquals(54, MidletHarness.state());
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        awaitState(50);
    }
}
