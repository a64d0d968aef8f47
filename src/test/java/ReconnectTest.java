import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The server drops the link at a table: the client asks, then reconnects and rejoins, or goes to the lobby. */
public class ReconnectTest {

    /** The client notices the broken link at its next table ping (15 s) and asks what to do. */
    static void awaitConfirm(final PokerGameScreen game) throws Exception {
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.overlay == MidletHarness.field(game, "confirmDialog");
            }
        }, 20000));
        assertSame(game, DisplayHolder.getInstance().currentScreen);
    }

    @Test
    public void droppedLinkRejoinsTheTableOrReturnsToLobby() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        TableKeys.searchRingTables(server);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(2, 8000);
        PokerGameScreen game = MidletHarness.game();
        int tableId = game.tableId;
        Object table = MidletHarness.field(game, "currentView");

        server.dropConnections();
        awaitConfirm(game);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(2, 10000);
        assertEquals(tableId, game.tableId);
        assertNotSame(table, MidletHarness.field(game, "currentView"));
        assertSame(MidletHarness.field(game, "currentView"), DisplayHolder.getInstance().currentScreen);

        server.dropConnections();
        awaitConfirm(game);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        LoginFormTest.awaitState(50, 5000);
        server.stop();
    }
}
