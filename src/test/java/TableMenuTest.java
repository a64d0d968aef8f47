/*
 * Walks the in-game menu of one online table. JUnit runs the steps in name order, a_ to f_, and
 * each step relies on the table left by the step before. a_ joins the ring table "Tin" and buys
 * in, and f_ leaves and stops the server. Items are picked through TableKeys.menu by action id.
 * Results are checked on the client and on the server's session fields, which are read by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu of a full online table, by keys against the stand-in server: chat, sounds,
 * the settings, Sit Out / Sit In, Cashier and Leave. The steps run in order at one table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableMenuTest {

    static PokerTable t() {
        return TableKeys.table();
    }

    /** The server's side of this client's link. */
    static Object session() {
        // Takes the first entry of the server's sessions list as this client's session.
        return ((List) MidletHarness.field(TableKeys.server, "sessions")).get(0);
    }

    static boolean visible(int id) {
        return visible(t().popupMenu, id) == 1;
    }

    /** 1 shown, 0 hidden, -1 not in this menu or its sub menus. */
    static int visible(MenuPanel m, int id) {
        // Searches depth first. An item with the id returns its visible flag. Otherwise a sub menu
        // that holds the id at any depth supplies the answer, and -1 comes back only when nothing
        // matches. The recursive call runs twice on a hit, once to test and once to return.
        int[] actions = (int[]) MidletHarness.field(m, "actionIds");
        boolean[] shown = (boolean[]) MidletHarness.field(m, "visible");
        MenuPanel[] subs = (MenuPanel[]) MidletHarness.field(m, "subMenus");
        for (int i = 0; i < ((Integer) MidletHarness.field(m, "count")).intValue(); i++) {
            if (actions[i] == id) {
                return shown[i] ? 1 : 0;
            }
            if (subs[i] != null && visible(subs[i], id) >= 0) {
                return visible(subs[i], id);
            }
        }
        return -1;
    }

    /**
     * Matches by prefix over all chatCount lines, so the sender name plus the phrase is enough.
     */
    static boolean chatLine(String text) {
        DisplayMode r = t().renderer;
        for (int i = 0; i < r.chatCount; i++) {
            if (r.chatLines[i].toString().startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_chatPhraseSentAndOthersLinesSeen() throws Exception {
        TableKeys.joinRingTable("Tin");
        TableKeys.sitAndBuyIn();
        // Action 5 opens the chat (controls state 9, renderer mode 1). RIGHT moves to the next
        // phrase, whose text is read from cardNames at the controls' selectedIndex before FIRE
        // sends it. The expected line is therefore "alice: " plus that phrase.
        TableKeys.menu(5);
        TableKeys.untilControls(9, 2000);
        assertEquals(1, t().renderer.mode);
        MidletHarness.key(MidletHarness.RIGHT);
        final String phrase = PokerGameScreen.cardNames[((Integer) MidletHarness.field(t().controls, "selectedIndex")).intValue()].toString();
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(chatLine("alice: " + phrase));
        // a computer player answers; its line shows under its own name
        TableKeys.until("answer", new Callable<Boolean>() {
            public Boolean call() {
                DisplayMode r = t().renderer;
                return r.chatCount > 0 && !r.chatLines[r.chatCount - 1].toString().startsWith("alice:");
            }
        }, 5000);
        // The right soft key leaves the chat, and the renderer goes back to mode 0.
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertEquals(0, t().renderer.mode);
    }

    @Test
    public void b_soundsPlayUntilSwitchedOff() throws Exception {
        final SoundPlayer player = t().soundPlayer;
        assertTrue(player.enabled);
        // heard starts at -1. The daemon thread polls pendingIndex and records any non-negative
        // index, and it stops only once it sees index 0, the alert. As a daemon it cannot keep the
        // JVM alive if the alert never comes.
        final int[] heard = {-1};
        Thread listen = new Thread() {
            public void run() {
                while (heard[0] != 0) {
                    int at = ((Integer) MidletHarness.field(player, "pendingIndex")).intValue();
                    if (at >= 0) {
                        heard[0] = at;
                    }
                }
            }
        };
        listen.setDaemon(true);
        listen.start();
        // the alert sound marks the hero's turn
        TableKeys.awaitTurn(90000);
        // The join waits at most 2 s; heard[0] equal to 0 shows the alert was queued.
        listen.join(2000);
        assertEquals(0, heard[0]);
        // FIRE plays the default action so the hand goes on. menu(1, 31) then opens sub menu 1 and
        // toggles item 31, which switches sounds off.
        MidletHarness.key(MidletHarness.FIRE);
        TableKeys.menu(1, 31);
        TableKeys.closeMenu();
        assertFalse(player.enabled);
    }

    @Test
    public void c_settingsReachTheServerAndTheTable() throws Exception {
        // The later calls need no leading 1, because openMenu returns the sub menu left open. Each
        // toggle is compared with what it drives: 32 with optionFlags[6], 33 with allowBack, 35
        // with optionFlags[1], and 30 with optionFlags[2] and whether chat item 5 is shown.
        TableKeys.menu(1, 32);
        boolean post = t().popupMenu.isCheckedById(32);
        assertEquals(post, PokerGameScreen.optionFlags[6]);
        TableKeys.menu(33);
        assertEquals(t().popupMenu.isCheckedById(33), t().controls.allowBack);
        TableKeys.menu(35);
        assertEquals(t().popupMenu.isCheckedById(35), PokerGameScreen.optionFlags[1]);
        TableKeys.menu(30);
        boolean chat = t().popupMenu.isCheckedById(30);
        assertEquals(chat, PokerGameScreen.optionFlags[2]);
        assertEquals(chat, visible(5));
        TableKeys.closeMenu();
        // The pause lets the changed settings reach the server before its session fields are
        // compared.
        Thread.sleep(300);
        assertEquals(post, MidletHarness.field(session(), "autoPost"));
        assertEquals(chat, MidletHarness.field(session(), "receiveChat"));
        // time limit and fast forward belong to the offline table
        assertEquals(0, visible(t().popupMenu, 36));
        assertEquals(0, visible(t().popupMenu, 38));
    }

    @Test
    public void d_sitOutAndSitIn() throws Exception {
        // Sit Out (9) and Sit In (8) swap visibility only after the server answers, so each step
        // waits up to 8 s before checking isActive.
        assertTrue(visible(9));
        TableKeys.menu(9);
        TableKeys.until("sat out", new Callable<Boolean>() {
            public Boolean call() {
                return visible(8) && !visible(9);
            }
        }, 8000);
        assertFalse(TableKeys.game().isActive(TableKeys.mySeat()));
        TableKeys.menu(8);
        TableKeys.until("sat in", new Callable<Boolean>() {
            public Boolean call() {
                return visible(9) && !visible(8);
            }
        }, 8000);
        assertTrue(TableKeys.game().isActive(TableKeys.mySeat()));
    }

    @Test
    public void e_cashierOpensTheBuyIn() throws Exception {
        // Cashier (7) brings the buy-in StatusBox and controls state 3.
        TableKeys.menu(7);
        TableKeys.until("buy-in dialog", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.overlay() instanceof StatusBox;
            }
        }, 15000);
        assertEquals(3, t().controls.state);
        // Back closes it without buying: state 0, unless a turn has already moved on from it
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertEquals(null, TableKeys.overlay());
        // state 0 may already have been replaced by a turn, so previousState 0 is accepted
        // instead.
        assertTrue(t().controls.state == 0 || ((Integer) MidletHarness.field(t().controls, "previousState")).intValue() == 0);
    }

    @Test
    public void f_leaveAfterConfirmationReturnsToTheTableSearch() throws Exception {
        // Leave (10) asks for confirmation. No keeps the server's table link, and Yes clears it
        // and returns to state 23.
        TableKeys.menu(10);
        assertTrue(TableKeys.overlay() instanceof ConfirmDialog);
        // No keeps the seat
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertEquals(null, TableKeys.overlay());
        assertTrue(MidletHarness.field(session(), "table") != null);
        TableKeys.menu(10);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(23, 15000);
        assertEquals(null, MidletHarness.field(session(), "table"));
        TableKeys.server.stop();
    }
}
