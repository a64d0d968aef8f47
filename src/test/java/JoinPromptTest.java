import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A viewer at a two-seat table from the list is asked to join a similar table; yes seats him at one. */
public class JoinPromptTest {

    @Test
    public void viewerAtTwoSeatTableIsOfferedASeatAtASimilarOne() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 150).start();
        server.openTable(1, true, "Quay", 10, 20, 2, 0);
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        // ring game, No Limit, the smallest size (2), the first stakes row (10/20: only Quay)
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        WizardMemoryTest.pickLast();
        MidletHarness.key(MidletHarness.FIRE);
        TableKeys.awaitTableList();
        // details, then join
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(2, 8000);
        Thread.sleep(500);
        // the prompt is up once the table is built (not left on a screen that is not shown)
        PokerGameScreen game = MidletHarness.game();
        assertSame(game, DisplayHolder.getInstance().currentScreen);
        assertSame(MidletHarness.field(game, "joinDialog"), game.overlay);
        // yes: heads-up matchmaking seats the player at a table of that kind
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.untilControls(3, 8000);
        assertTrue(TableKeys.mySeat() >= 0);
        server.stop();
    }
}
