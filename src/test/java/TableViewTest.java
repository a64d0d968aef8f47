import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The full table's view and panel by keys: the seat picker's arrows choose the seat taken, an
 * amount typed past the slider's limits is pulled back before it is sent, and the board and the
 * player's cards are drawn. The steps run in order at one table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableViewTest {

    @Test
    public void a_arrowsChooseTheSeatTaken() throws Exception {
        TableKeys.joinRingTable("Onyx");
        Game g = TableKeys.game();
        int offered = g.pendingActor;
        MidletHarness.key(MidletHarness.RIGHT);
        int picked = g.pendingActor;
        assertTrue(picked >= 0 && picked != offered);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.untilControls(3, 5000);
        assertEquals(picked, g.mySeat);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.until("bought in", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.game().getStack(TableKeys.mySeat()) > 0;
            }
        }, 5000);
    }

    @Test
    public void b_typedAmountPastTheStackIsPulledBackFirst() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            assertTrue("amount row offered", System.currentTimeMillis() < end);
            TableKeys.awaitTurn(60000);
            if (TableKeys.table().controls.rowCount == 3) {
                break;
            }
            MidletHarness.key(MidletHarness.FIRE);
            Thread.sleep(300);
        }
        final MenuScreen c = TableKeys.table().controls;
        TableKeys.row(0);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertEquals(7, c.state);
        // from the first column, nines make more than the stack
        for (int i = 0; i < 6; i++) {
            MidletHarness.key(MidletHarness.LEFT);
        }
        for (int i = 0; i < 8; i++) {
            MidletHarness.key(57);
        }
        assertTrue(ValueInput.getValue() > ValueInput.getLastValue());
        // the first OK only sets the amount to the most allowed (the whole stack)
        MidletHarness.key(MidletHarness.FIRE);
        assertEquals(7, c.state);
        assertEquals(ValueInput.getLastValue(), ValueInput.getValue());
        int most = ValueInput.getLastValue();
        boolean raise = TableKeys.game().getHighestBet() > 0;
        MidletHarness.key(MidletHarness.FIRE);
        final String line = BitmapFont.format(StringTable.tableTexts[raise ? 73 : 50],
            new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(most)}).toString();
        // a bet of the whole stack is logged as going all-in
        final String allIn = BitmapFont.format(StringTable.tableTexts[62],
            new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(most)}).toString();
        TableKeys.until(line, new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.logged(line) || TableKeys.logged(allIn);
            }
        }, 5000);
    }

    @Test
    public void c_boardAndOwnCardsDrawnOverTheTable() throws Exception {
        TablePlayTest.playUntil("flop dealt to the player", new Callable<Boolean>() {
            public Boolean call() {
                Game g = TableKeys.game();
                return g.getBoardCard(2) >= 0 && g.getCard(g.mySeat, 1) >= 0;
            }
        }, 1, 90000);
        Thread.sleep(300);
        // the first board card and the player's cards cover the empty table picture
        assertTrue(drawnOver(61, 131));
        assertTrue(drawnOver(91, 219));
        TableKeys.server.stop();
    }

    static boolean drawnOver(int x, int y) {
        int[] table = new int[20 * 20];
        DisplayMode.cursorImage.getRGB(table, 0, 20, x, y, 20, 20);
        int[] shown = MidletHarness.screenshot().getRGB(x, y, 20, 20, null, 0, 20);
        int differ = 0;
        for (int i = 0; i < table.length; i++) {
            if ((table[i] & 0xFFFFFF) != (shown[i] & 0xFFFFFF)) {
                differ++;
            }
        }
        return differ > table.length / 2;
    }
}
