/*
 * Runs a local PokerServer and logs in twice. A wrong password must show the alert from
 * uiTexts[41] in state 18, and dismissing it returns to the lobby with the password cleared on
 * both the game and its list panel. The correct password then reaches state 52.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Login against the server's accounts: a wrong password is refused and forgotten, the right one goes on. */
public class OnlineLoginTest {

    /**
     * Replaces line breaks with spaces, so the caption compares equal to the text however the box
     * wrapped it.
     */
    static String caption(LabeledBox box) {
        return box.caption.toString().replace('\n', ' ');
    }

    @Test
    public void wrongPasswordShowsErrorAndIsClearedThenRightOneGoesOn() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        // The client connects to the port the started server reports.
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        PokerGameScreen game = MidletHarness.game();
        LoginFormTest.logIn("alice", "poker2");
        LoginFormTest.awaitState(18, 10000);
        LabeledBox alert = (LabeledBox) MidletHarness.field(game, "alertDialog");
        assertSame(alert, DisplayHolder.getInstance().currentScreen.overlay);
        assertEquals(StringTable.uiTexts[41].toString().replace('\n', ' '), caption(alert));
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        LoginFormTest.awaitState(50, 3000);
        // Both copies must be null, so a refused password is not sent again.
        assertNull(game.password);
        assertNull(MidletHarness.field(MidletHarness.field(game, "listPanel"), "password"));

        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        server.stop();
    }
}
