import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Table search wizard, the table list kept up to date by the server, a table's details, joining it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    private static int selectedTable(ListScreen list) {
        Vector shown = (Vector) MidletHarness.field(list, "visibleItems");
        return ((Wager) shown.elementAt(((Integer) MidletHarness.field(list, "selectedIndex")).intValue())).value;
    }

    /** Updates (0x50) that fill a table, free a seat at a full one, add one or remove a hidden one keep the selection on its table, in view. */
    @Test
    public void statusUpdatesKeepTheSelectionOnItsTable() throws Exception {
        MidletHarness.start(null);
        ListScreen list = new ListScreen();
        // tables 1 to 4 of one stake, 4 down to 1 of 6 seats taken, listed in that order
        for (int id = 1; id <= 4; id++) {
            list.addItem(new Wager(id, (byte) 0, false, "T" + id, 100, 200, (byte) (5 - id), (byte) 6, 0, 0, 0L));
        }
        // the last row is selected and its table fills up: it is hidden, the selection takes the row above
        TableKeys.set(list, "selectedIndex", Integer.valueOf(3));
        list.updateItemStatus(4, (byte) 6);
        assertEquals(3, ((Vector) MidletHarness.field(list, "visibleItems")).size());
        assertEquals(3, selectedTable(list));
        // a seat frees up there: it comes back at the top, and the selection stays on table 3
        list.updateItemStatus(4, (byte) 5);
        assertEquals(3, selectedTable(list));

        // the selection on the last row shown; a table listed above it moves it down, and the rows follow it
        ListScreen full = new ListScreen();
        int rows = ((Integer) MidletHarness.field(full, "visibleRows")).intValue();
        for (int id = 11; id <= rows + 11; id++) {
            full.addItem(new Wager(id, (byte) 0, false, "T" + id, 50, 100, (byte) 1, (byte) 6, 0, 0, 0L));
        }
        TableKeys.set(full, "selectedIndex", Integer.valueOf(rows - 1));
        int chosen = selectedTable(full);
        full.addItem(new Wager(5, (byte) 0, true, "T5", 100, 200, (byte) 1, (byte) 6, 0, 0, 0L));
        assertEquals(chosen, selectedTable(full));
        assertEquals(1, ((Integer) MidletHarness.field(full, "scrollOffset")).intValue());

        // a full table is hidden from an empty list; its removal leaves the list usable
        ListScreen empty = new ListScreen();
        empty.addItem(new Wager(9, (byte) 0, false, "Full", 100, 200, (byte) 6, (byte) 6, 0, 0, 0L));
        empty.removeItem(9);
        empty.addItem(new Wager(10, (byte) 0, false, "Open", 100, 200, (byte) 1, (byte) 6, 0, 0, 0L));
        assertEquals(10, selectedTable(empty));
        assertEquals(0, ((Integer) MidletHarness.field(empty, "scrollOffset")).intValue());
    }
}
