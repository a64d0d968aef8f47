import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Table search wizard, the table list and its updates, a table's details and joining it. */
public class TableSearchJoinTest {

    @Test
    public void searchListUpdateDetailsAndJoin() throws Exception {
        final server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        // ring game; No Limit, the first (largest) size, the first stakes row
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(23, 5000);
        final ListScreen list = (ListScreen) MidletHarness.field(MidletHarness.game(), "tableView");
        final Vector rows = (Vector) MidletHarness.field(list, "allItems");
        final int before = rows.size();
        Wager first = (Wager) rows.elementAt(0);
        System.out.println("rows " + before + " " + first.label + " " + first.finalStage + " " + first.minBet + "/" + first.maxBet);
        // a table of the same kind opens: the list gets it by an update
        final int id = server.openTable(first.lineBreak, first.isPrimary, "Jade", first.minBet, first.maxBet, first.finalStage, 4);
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.size() == before + 1;
            }
        }, 6000));
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.saveScreenshot("/tmp/netscratch/details.png");
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(2, 8000);
        MidletHarness.saveScreenshot("/tmp/netscratch/table.png");
        PokerTable table = (PokerTable) MidletHarness.field(MidletHarness.game(), "currentView");
        assertSame(table, DisplayHolder.getInstance().currentScreen);
        System.out.println("joined " + table.game.menuId + " id " + MidletHarness.game().tableId);
        Thread.sleep(4000);
        MidletHarness.saveScreenshot("/tmp/netscratch/table2.png");
        server.stop();
    }
}
