/*
 * Plays one online table, "Zinc", by keys through steps a_ to i_ in name order, each using the
 * table and money the previous step left. playUntil drives hands: it answers controls states 5 and
 * 10 with the left soft key and, at the hero's turn (state 4), picks a row and presses FIRE.
 * Success is read from the table log. Expected lines are built from StringTable texts with the
 * hero's name, through heroLine or BitmapFont.format with an amount.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A full online table (BattleView and ActionBar) played by keys against the stand-in server: the
 * seat, the buy-in dialog, the blinds, every action, the showdown, and what the hands leave in the
 * records. The steps run in order at one table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TablePlayTest {

    static PokerTable t() {
        return TableKeys.table();
    }

    /** Plays hands until the condition holds, acting with the given row when the hero is to act (-1 = the default row). */
    static void playUntil(String what, Callable<Boolean> done, int row, long millis) throws Exception {
        // Polls every 50 ms and fails once the deadline passes. After acting it waits 300 ms,
        // giving the turn time to leave state 4 before the next poll.
        long end = System.currentTimeMillis() + millis;
        while (!done.call().booleanValue()) {
            assertTrue(what, System.currentTimeMillis() < end);
            int st = t().controls.state;
            if (st == 5 || st == 10) {
                MidletHarness.key(MidletHarness.SOFT_LEFT);
            } else if (st == 4) {
                // A row of -1 leaves the cursor where the action menu put it.
                if (row >= 0) {
                    TableKeys.row(row);
                }
                MidletHarness.key(MidletHarness.FIRE);
                Thread.sleep(300);
            }
            Thread.sleep(50);
        }
    }

    static Callable<Boolean> logged(final String line) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.logged(line);
            }
        };
    }

    @Test
    public void a_seatTakenAndRefusedBuyInAsksAgain() throws Exception {
        TableKeys.joinRingTable("Zinc");
        // Checks that the online table uses the GameConnection, BattleView and ActionBar types.
        assertTrue(t() instanceof GameConnection);
        assertTrue(t().renderer instanceof BattleView);
        assertTrue(t().controls instanceof ActionBar);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.untilControls(3, 5000);
        final Widget first = TableKeys.overlay();
        assertTrue(first instanceof StatusBox);
        assertTrue(TableKeys.mySeat() >= 0);
        // the money went elsewhere meanwhile: the server refuses and the dialog comes back
        server.PokerServer.Account alice = TableKeys.server.account("alice");
        TableKeys.set(alice, "real", Integer.valueOf(0));
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.until("buy-in dialog again", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.overlay() instanceof StatusBox && TableKeys.overlay() != first;
            }
        }, 5000);
        assertEquals(3, t().controls.state);
        assertEquals(0, TableKeys.game().getStack(TableKeys.mySeat()));
        TableKeys.set(alice, "real", Integer.valueOf(50000));
    }

    @Test
    public void b_buysInWithTheAmountDialog() throws Exception {
        // the slider starts at the most; left takes it to the least
        int most = ValueInput.getValue();
        MidletHarness.key(MidletHarness.LEFT);
        final int chosen = ValueInput.getValue();
        assertTrue(chosen < most);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.until("stack " + chosen, new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.game().getStack(TableKeys.mySeat()) == chosen;
            }
        }, 5000);
        assertEquals(null, TableKeys.overlay());
        assertEquals(50000 - chosen, TableKeys.server.account("alice").balance(true));
    }

    @Test
    public void c_postsBlindWhenAsked() throws Exception {
        // Either of the two blind texts counts; blind questions are answered inside playUntil.
        playUntil("blind posted", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.logged(TableKeys.heroLine(69)) || TableKeys.logged(TableKeys.heroLine(70));
            }
        }, -1, 90000);
    }

    @Test
    public void d_checksAndCalls() throws Exception {
        // Row 1 is check/call. The step first waits for a check, then for either of two call
        // texts.
        playUntil("checked", logged(TableKeys.heroLine(56)), 1, 90000);
        playUntil("called", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.logged(TableKeys.heroLine(52)) || TableKeys.logged(TableKeys.heroLine(53));
            }
        }, 1, 90000);
    }

    @Test
    public void e_betsAndRaisesWithTheSlider() throws Exception {
        // bet[0] marks a bet, made when no bet is standing, and bet[1] marks a raise. Turns
        // without the amount row (rowCount not 3) are passed with FIRE.
        final boolean[] bet = new boolean[2];
        long end = System.currentTimeMillis() + 120000;
        while (!bet[0] || !bet[1]) {
            assertTrue("bet and raise", System.currentTimeMillis() < end);
            TableKeys.awaitTurn(60000);
            MenuScreen c = t().controls;
            if (c.rowCount != 3) {
                MidletHarness.key(MidletHarness.FIRE);
                continue;
            }
            boolean raise = TableKeys.game().getHighestBet() > 0;
            TableKeys.row(0);
            int least = ValueInput.getValue();
            MidletHarness.key(MidletHarness.RIGHT);
            int amount = ValueInput.getValue();
            // the slider moves up unless the least is already all the hero has
            assertTrue((amount != least || least == ValueInput.getLastValue()) && amount >= ValueInput.getFirstValue() && amount <= ValueInput.getLastValue());
            MidletHarness.key(MidletHarness.FIRE);
            // Text 73 is logged for a raise and 50 for a bet, each with the hero's name and the
            // amount.
            String line = BitmapFont.format(StringTable.tableTexts[raise ? 73 : 50],
                new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(amount)}).toString();
            TableKeys.until("logged " + line, logged(line), 5000);
            bet[raise ? 1 : 0] = true;
        }
    }

    @Test
    public void f_folds() throws Exception {
        // Row 2 is fold.
        playUntil("folded", logged(TableKeys.heroLine(59)), 2, 90000);
    }

    @Test
    public void g_preselectedActionPlaysWithoutTheMenu() throws Exception {
        // Up to five tries. Each waits for state 14 without the toggle set, sets it with FIRE, and
        // then requires that the action menu (state 4) never appears while the toggle stays set.
        // Success is a check or fold line logged after the mark.
        for (int tries = 0; tries < 5; tries++) {
            playUntil("pre-action offered", new Callable<Boolean>() {
                public Boolean call() {
                    return t().controls.state == 14 && !t().controls.toggled;
                }
            }, 1, 90000);
            Object mark = TableKeys.mark();
            MidletHarness.key(MidletHarness.FIRE);
            assertTrue(t().controls.toggled);
            // at the hero's turn the check (or the fold) goes out by itself, without the menu
            long end = System.currentTimeMillis() + 60000;
            while (t().controls.toggled && System.currentTimeMillis() < end) {
                int st = t().controls.state;
                assertTrue(st != 4);
                if (st == 5 || st == 10) {
                    // a blind asked for meanwhile is posted, or the server sits the hero out
                    MidletHarness.key(MidletHarness.SOFT_LEFT);
                }
                Thread.sleep(20);
            }
            // The pause gives the automatic action time to reach the log.
            Thread.sleep(1000);
            if (TableKeys.loggedSince(mark, TableKeys.heroLine(56)) || TableKeys.loggedSince(mark, TableKeys.heroLine(59))) {
                return;
            }
        }
        assertTrue("pre-selected action played", false);
    }

    @Test
    public void h_boardShowdownWinnerAndHandName() throws Exception {
        // seen[0]: the flop is dealt and pendingText equals the winning hand's label. seen[1]:
        // another seat's card is shown with the fifth board card dealt. seen[2] copies seen[1]
        // while a seat shows a positive stage value ending less than 6 s ago.
        final boolean[] seen = new boolean[3];
        playUntil("board, hand name, showdown and winner", new Callable<Boolean>() {
            public Boolean call() {
                Game g = TableKeys.game();
                DisplayMode r = t().renderer;
                StringBuffer text = (StringBuffer) MidletHarness.field(r, "pendingText");
                if (g.winningHand >= 0 && g.getBoardCard(2) >= 0 && text.toString().equals(MenuScreen.getOptionLabel(g.winningHand, true).toString())) {
                    seen[0] = true;
                }
                for (int s = 0; s < 10; s++) {
                    if (s != g.mySeat && g.getCard(s, 0) >= 0 && g.getBoardCard(4) >= 0) {
                        seen[1] = true;
                    }
                    if (r.stageValues[s] > 0 && System.currentTimeMillis() - r.stageEndTimes[s] < 6000) {
                        seen[2] = seen[1];
                    }
                }
                return seen[0] && seen[2];
            }
        }, 1, 150000);
    }

    @Test
    public void i_handsSavedToHistoryAndHighHands() throws Exception {
        // The first saved hand starts with "P4-", the table id and "-". Both records must exist,
        // and this last step stops the server.
        StringBuffer[] history = MidletHarness.game().loadHandHistory();
        assertTrue(history[0].toString(), history[0].toString().startsWith("P4-" + MidletHarness.game().tableId + "-"));
        assertTrue(PokerGameScreen.loadRecord("HIGHSCORES") != null);
        assertNotSame(null, PokerGameScreen.loadRecord("HAND_HISTORY"));
        TableKeys.server.stop();
    }
}
