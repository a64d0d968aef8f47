import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

/** Drives the online table screen by keys against the stand-in server (used by the Table*Test classes). */
final class TableKeys {
    static server.PokerServer server;

    private TableKeys() {
    }

    static PokerTable table() {
        return (PokerTable) MidletHarness.field(MidletHarness.game(), "currentView");
    }

    static Game game() {
        return table().game;
    }

    static int mySeat() {
        return table().game.mySeat;
    }

    static Widget overlay() {
        return DisplayHolder.getInstance().currentScreen.overlay;
    }

    static void until(String what, Callable<Boolean> condition, long millis) throws Exception {
        assertTrue(what, MidletHarness.waitFor(condition, millis));
    }

    static void untilControls(final int state, long millis) throws Exception {
        until("controls state " + state, new Callable<Boolean>() {
            public Boolean call() {
                // state 3 is set before its buy-in dialog is shown
                return table() != null && table().controls.state == state && (state != 3 || overlay() instanceof StatusBox);
            }
        }, millis);
    }

    static void set(Object target, String name, Object value) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The text the table logs for a line of the TABLE texts about the hero. */
    static String heroLine(int text) {
        return BitmapFont.format(StringTable.tableTexts[text], new StringBuffer[]{StringTable.uiTexts[80]}).toString();
    }

    /** The newest log line, to look for lines after it. */
    static Object mark() {
        DisplayMode r = table().renderer;
        return r.logCount == 0 ? null : r.logLines[r.logCount - 1];
    }

    /** True once the log holds a line starting with the given text after the marked line. */
    static boolean loggedSince(Object mark, String start) {
        DisplayMode r = table().renderer;
        int from = 0;
        for (int i = 0; i < r.logCount; i++) {
            if (r.logLines[i] == mark) {
                from = i + 1;
            }
        }
        for (int i = from; i < r.logCount; i++) {
            if (r.logLines[i].toString().startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** True once the log holds a line starting with the given text. */
    static boolean logged(String start) {
        DisplayMode r = table().renderer;
        for (int i = 0; i < r.logCount; i++) {
            if (r.logLines[i].toString().startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the MIDlet against the server, logs in as alice and runs the ring table search to the table list. */
    static void searchRingTables(server.PokerServer server) throws Exception {
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        // ring game, the second game type, the first size, the first stakes row
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.FIRE);
        awaitTableList();
    }

    /** Starts the MIDlet against the server, logs in as alice and asks for a heads-up table until it is shown. */
    static void joinHeadsUp(server.PokerServer server) throws Exception {
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        // heads-up; No Limit, the first stakes row
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(2, 8000);
    }

    /** State 23 is set before the list's least display time has passed: keys count once the list is shown. */
    static void awaitTableList() throws Exception {
        LoginFormTest.awaitState(23, 5000);
        until("table list shown", new Callable<Boolean>() {
            public Boolean call() {
                return DisplayHolder.getInstance().currentScreen == MidletHarness.field(MidletHarness.game(), "tableView");
            }
        }, 5000);
    }

    /** Starts the server with a ring table of the given name and two computer players, logs in as alice and joins it. */
    static void joinRingTable(String name) throws Exception {
        server = new server.PokerServer(0, 1, 150).start();
        server.openTable(1, true, name, 25, 50, 10, 2);
        searchRingTables(server);
        ListScreen list = (ListScreen) MidletHarness.field(MidletHarness.game(), "tableView");
        for (int i = 0; i < 12 && !selectedRow(list).equals(name); i++) {
            MidletHarness.key(MidletHarness.DOWN);
            Thread.sleep(200);
        }
        // details, then join
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(2, 8000);
        untilControls(2, 5000);
    }

    static String selectedRow(ListScreen list) {
        Vector rows = (Vector) MidletHarness.field(list, "visibleItems");
        int at = ((Integer) MidletHarness.field(list, "selectedIndex")).intValue();
        return ((Wager) rows.elementAt(at)).label.toString();
    }

    /** Sit (the left soft key on a free seat) and buy in with the dialog's default amount. */
    static void sitAndBuyIn() throws Exception {
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        untilControls(3, 5000);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        until("bought in", new Callable<Boolean>() {
            public Boolean call() {
                return mySeat() >= 0 && game().getStack(mySeat()) > 0;
            }
        }, 5000);
    }

    /** The popup menu's open sub menu (or the menu itself). */
    static MenuPanel openMenu() {
        MenuPanel m = table().popupMenu;
        while (true) {
            boolean[] open = (boolean[]) MidletHarness.field(m, "checked");
            int[] types = (int[]) MidletHarness.field(m, "itemTypes");
            if (types[m.selected] == 2 && open[m.selected]) {
                m = ((MenuPanel[]) MidletHarness.field(m, "subMenus"))[m.selected];
            } else {
                return m;
            }
        }
    }

    /** Opens the in-game menu and picks the items with these action ids, one level each. */
    static void menu(int... ids) throws Exception {
        if (!table().menuVisible) {
            MidletHarness.key(MidletHarness.SOFT_LEFT);
        }
        for (int id : ids) {
            MenuPanel m = openMenu();
            int[] actions = (int[]) MidletHarness.field(m, "actionIds");
            for (int i = 0; i < 10 && actions[m.selected] != id; i++) {
                answerBlindQuestion();
                MidletHarness.key(MidletHarness.DOWN);
            }
            assertTrue("menu item " + id, actions[m.selected] == id);
            answerBlindQuestion();
            MidletHarness.key(MidletHarness.FIRE);
        }
    }

    /** A blind question asked while the menu is used stays up until it is answered: yes. */
    static void answerBlindQuestion() throws Exception {
        if (table().controls.state == 5) {
            MidletHarness.key(MidletHarness.SOFT_LEFT);
        }
    }

    static void closeMenu() throws Exception {
        if (table().menuVisible) {
            MidletHarness.key(MidletHarness.SOFT_RIGHT);
        }
    }

    /** Waits for the hero's turn (the action menu), answering blind-post requests with yes. */
    static void awaitTurn(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (table().controls.state == 4) {
                return;
            }
            answerBlindQuestion();
            Thread.sleep(50);
        }
        assertTrue("hero's turn", false);
    }

    /** Moves the action menu's cursor to a row: 0 amount, 1 check/call, 2 fold. */
    static void row(int row) throws Exception {
        for (int i = 0; i < 3; i++) {
            MidletHarness.key(MidletHarness.UP);
        }
        int top = table().controls.rowCount == 3 ? 0 : 1;
        for (int i = top; i < row; i++) {
            MidletHarness.key(MidletHarness.DOWN);
        }
    }
}
