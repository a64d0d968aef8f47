import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A heads-up online table (GraphicsRenderer and BottomBar) by keys: the seat comes at once, the
 * buy-in, a hand played, Leave with its confirmation back to the lobby, whose statistics then show
 * the hands.
 */
public class HeadsUpTableTest {

    @Test
    public void seatBuyInPlayLeaveAndStatistics() throws Exception {
        TableKeys.server = new server.PokerServer(0, 1, 150).start();
        TableKeys.joinHeadsUp(TableKeys.server);
        PokerTable t = TableKeys.table();
        assertTrue(t.renderer instanceof GraphicsRenderer);
        assertTrue(t.controls instanceof BottomBar);
        // the seat is granted without asking; the buy-in dialog opens
        TableKeys.untilControls(3, 6000);
        assertTrue(TableKeys.overlay() instanceof StatusBox);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.until("bought in", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.game().getStack(TableKeys.mySeat()) > 0;
            }
        }, 5000);
        // a hand played to its end leaves a high-hands record
        TablePlayTest.playUntil("hand played", new Callable<Boolean>() {
            public Boolean call() {
                return PokerGameScreen.loadRecord("HIGHSCORES") != null;
            }
        }, -1, 90000);
        TableKeys.menu(10);
        assertTrue(TableKeys.overlay() instanceof ConfirmDialog);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(50, 15000);
        // the lobby's statistics count the online hands, and the hand history shows them
        LobbyMenuTest.info = (InfoScreen) MidletHarness.field(MidletHarness.game(), "listPanel");
        LobbyMenuTest.menu(3, 0, 1);
        assertFalse(LobbyMenuTest.line(0), LobbyMenuTest.line(0).endsWith(" 0"));
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        LobbyMenuTest.menu(3, 0, 3);
        String history = MidletHarness.field(LobbyMenuTest.info, "textBuffer").toString();
        assertTrue(history, history.startsWith("P4-" + MidletHarness.game().tableId + "-"));
        TableKeys.server.stop();
    }
}
