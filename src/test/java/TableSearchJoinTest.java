import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Table search wizard, the table list kept up to date by the server, a table's details, joining it. */
public class TableSearchJoinTest {

    @Test
    public void searchListUpdateDetailsAndJoin() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        TableKeys.searchRingTables(server);
        ListScreen list = (ListScreen) MidletHarness.field(MidletHarness.game(), "tableView");
        final Vector rows = (Vector) MidletHarness.field(list, "allItems");
        final int listed = rows.size();
        Wager first = (Wager) rows.elementAt(0);
        // a table of the same kind opens: an update (0x50) adds it to the list shown
        server.openTable(first.lineBreak, first.isPrimary, "Jade", first.minBet, first.maxBet, first.finalStage, 4);
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.size() == listed + 1;
            }
        }, 6000));

        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LabeledBox details = (LabeledBox) MidletHarness.field(list, "actionMenu");
        assertSame(details, list.overlay);
        Wager chosen = (Wager) MidletHarness.field(list, "selectedItem");
        assertTrue(details.caption.toString().startsWith(chosen.label.toString()));
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(2, 8000);
        PokerTable table = (PokerTable) MidletHarness.field(MidletHarness.game(), "currentView");
        assertSame(table, DisplayHolder.getInstance().currentScreen);
        assertEquals(chosen.value, MidletHarness.game().tableId);
        // the snapshot (0x66) is that table's
        assertEquals(chosen.label.toString(), table.game.menuId.toString());
        server.stop();
    }
}
