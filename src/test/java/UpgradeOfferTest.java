import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import server.PokerServer;

/** A client build below the server's minimum gets code 14: the alert offers the upgrade URL. */
public class UpgradeOfferTest {

    @Test
    public void oldBuildIsOfferedTheUpgradeUrl() throws Exception {
        PokerServer server = new PokerServer(0, Integer.MAX_VALUE, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        PokerGameScreen game = MidletHarness.game();
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(36, 10000);
        LabeledBox alert = (LabeledBox) MidletHarness.field(game, "alertDialog");
        assertSame(alert, DisplayHolder.getInstance().currentScreen.overlay);
        assertEquals(StringTable.uiTexts[43].toString().replace('\n', ' '), OnlineLoginTest.caption(alert));
        assertEquals(PokerServer.UPGRADE_URL, MidletHarness.field(game, "pendingTable"));
        server.stop();
    }
}
