import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Heads-up matchmaking (0xF2): the server picks the table (0x6B), sends it (0x66) and seats the player (0xF1).
 * After a dropped link and a reconnect, Yes on the similar-table prompt matches again with the same stakes.
 */
public class HeadsUpMatchTest {

    @Test
    public void matchedTableJoinedSeatGrantedAndMatchedAgainAfterReconnect() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        TableKeys.joinHeadsUp(server);
        final PokerGameScreen game = MidletHarness.game();
        assertEquals(2, MidletHarness.field(game, "seatCount"));
        final PokerTable table = (PokerTable) MidletHarness.field(game, "currentView");
        assertSame(table, DisplayHolder.getInstance().currentScreen);
        // the seat granted, the buy-in choice opens
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MidletHarness.field(table.controls, "state").equals(3);
            }
        }, 6000));
        assertEquals("alice", table.game.getPlayerName(table.game.mySeat).toString());

        // the link drops; Yes reconnects, and Yes on the similar-table prompt asks for the Quick Seat's stakes
        int bigBlind = table.game.stepSize;
        server.dropConnections();
        ReconnectTest.awaitConfirm(game);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.until("similar-table prompt", new Callable<Boolean>() {
            public Boolean call() {
                return game.overlay == MidletHarness.field(game, "joinDialog");
            }
        }, 10000);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.untilControls(3, 8000);
        assertTrue(TableKeys.mySeat() >= 0);
        assertEquals(2, MidletHarness.field(game, "seatCount"));
        assertEquals(bigBlind, TableKeys.game().stepSize);
        server.stop();
    }
}
