/*
 * All tests here share one MIDlet run, since start returns at once after the first call, and the
 * same panel and info screen fetched once in start. menu turns a list of row indices into key
 * presses, and back checks that Back from the info screen lands on the panel in a given lobby
 * state. Each test ends on a lobby panel so the next can open the menu from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lobby's popup menu: help, settings, statistics, reset and main menu, each Back returning. */
public class LobbyMenuTest {

    /**
     * Set once by start and read by every test and by other test classes that reuse menu and line.
     */
    static PokerGameScreen game;
    static ListScreen2 panel;
    static InfoScreen info;

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.start(null);
        game = MidletHarness.game();
        panel = (ListScreen2) MidletHarness.field(game, "mainPanel");
        info = (InfoScreen) MidletHarness.field(game, "listPanel");
    }

    /** Opens the menu and picks the row at each index in turn, going down into sub menus. */
    static void menu(int... rows) throws Exception {
        // Trace for menu(3, 0, 1): DOWN three times then FIRE, FIRE on row 0, then DOWN once and
        // FIRE.
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        for (int row : rows) {
            for (int i = 0; i < row; i++) {
                MidletHarness.key(MidletHarness.DOWN);
            }
            MidletHarness.key(MidletHarness.FIRE);
        }
    }

    static int intField(String name) {
        return ((Integer) MidletHarness.field(info, name)).intValue();
    }

    static String line(int i) {
        // itemTexts holds one StringBuffer per shown line; the test matches only each line's
        // ending.
        return ((StringBuffer[]) MidletHarness.field(info, "itemTexts"))[i].toString();
    }

    /** Back from the info screen returns to the main panel in the given lobby state. */
    static void back(int state) throws Exception {
        assertSame(info, DisplayHolder.getInstance().currentScreen);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertSame(panel, DisplayHolder.getInstance().currentScreen);
        assertEquals(state, MidletHarness.state());
    }

    @Test
    public void helpHasSevenPagesThatTurnAndScroll() throws Exception {
        // Help page indices run 0 to 6, so row 6 opens the last page directly.
        menu(1, 6);
        assertEquals(6, intField("pageIndex"));
        back(50);
        menu(1, 0);
        assertEquals(0, intField("pageIndex"));
        // LEFT from page 0 wraps to 6, and RIGHT twice from 6 goes to 0 then 1.
        MidletHarness.key(MidletHarness.LEFT);
        assertEquals(6, intField("pageIndex"));
        MidletHarness.key(MidletHarness.RIGHT);
        MidletHarness.key(MidletHarness.RIGHT);
        assertEquals(1, intField("pageIndex"));
        // up and down scroll by whole pages, as far as the page's text reaches
        int[] lines = (int[]) MidletHarness.field(info, "valueWidths");
        // Seven passes start on page 1; after each, RIGHT advances, so page % 7 gives 0 on the
        // last pass and the loop ends back on page 1. DOWN scrolls by linesPerPage only when the
        // page has more lines than fit, else the offset stays 0.
        for (int page = 1; page < 8; page++) {
            int perPage = intField("linesPerPage");
            MidletHarness.key(MidletHarness.DOWN);
            assertEquals(lines[page % 7] > perPage ? perPage : 0, intField("scrollOffset"));
            MidletHarness.key(MidletHarness.UP);
            assertEquals(0, intField("scrollOffset"));
            MidletHarness.key(MidletHarness.RIGHT);
        }
        assertEquals(1, intField("pageIndex"));
        back(50);
    }

    @Test
    public void settingsKeepChatAndSoundInOptionFlags() throws Exception {
        // The starting flags are kept so the checks hold whatever earlier runs left.
        boolean chat = PokerGameScreen.optionFlags[2];
        boolean sound = PokerGameScreen.optionFlags[0];
        // Row 0 toggles chat and, after DOWN, row 1 toggles sound, so both end inverted; the
        // second visit fires row 1 alone, restoring sound.
        menu(2, 0);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        assertEquals(!chat, PokerGameScreen.optionFlags[2]);
        assertEquals(!sound, PokerGameScreen.optionFlags[0]);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        menu(2, 1);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertEquals(!chat, PokerGameScreen.optionFlags[2]);
        assertEquals(sound, PokerGameScreen.optionFlags[0]);
        // Menu item 30's check mark follows the chat flag.
        assertEquals(!chat, panel.menu.isCheckedById(30));
        assertEquals(0, panel.viewMode);
    }

    @Test
    public void statisticsScreensResetAndMainMenu() throws Exception {
        // four heads-up hands at real money: two of type 2, one of type 3, one other
        game.isRealMoney = true;
        // Four records make every share a quarter: two type-2 hands of 4 is 50%, the one type-3
        // hand 25%, which lets the percent lines be matched exactly.
        byte[] cards = {0, 13, 26, 39, 12};
        game.recordHighScore(true, 900, cards, true, true, 2);
        game.recordHighScore(false, 0, cards, true, false, 2);
        game.recordHighScore(false, 0, cards, true, false, 3);
        game.recordHighScore(false, 0, cards, true, false, 7);

        menu(3, 0, 1);
        assertEquals(StringTable.uiTexts[110].toString(), ((StringBuffer) MidletHarness.field(info, "title")).toString());
        assertTrue(line(0), line(0).endsWith(" 4"));
        assertTrue(line(1), line(1).endsWith(" 1"));
        assertTrue(line(2), line(2).endsWith(" 50%"));
        assertTrue(line(3), line(3).endsWith(" 25%"));
        assertTrue(line(6), line(6).endsWith(" 25%"));
        back(50);
        menu(3, 0, 2);
        assertTrue(line(0), line(0).endsWith(" 0"));
        assertTrue(line(2), line(2).endsWith(" 0%"));
        back(50);
        menu(3, 0, 0);
        assertEquals(1, intField("itemCount"));
        back(50);
        menu(3, 0, 3);
        // Mode 2 is a text view where DOWN scrolls by one whole page.
        assertEquals(2, intField("mode"));
        MidletHarness.key(MidletHarness.DOWN);
        assertEquals(intField("linesPerPage"), intField("scrollOffset"));
        back(50);
        menu(3, 1, 0);
        assertEquals(0, intField("itemCount"));
        back(50);
        menu(3, 1, 2);
        assertEquals(StringTable.uiTexts[118] + ": -", line(1));
        back(50);

        // Reset Stats clears the record and the counters; the menu closes
        menu(3, 2);
        // Reset removes the stored record and zeroes the first counter in gameStats.
        assertNull(PokerGameScreen.loadRecord("HIGHSCORES"));
        assertEquals(0, ((int[][]) MidletHarness.field(game, "gameStats"))[0][0]);
        assertEquals(0, panel.viewMode);

        // from the second lobby screen Back returns there, and Main Menu leads to the top
        MidletHarness.key(MidletHarness.DOWN);
        // From the top screen DOWN and FIRE lead to state 51, where Back must return.
        MidletHarness.key(MidletHarness.FIRE);
        assertEquals(51, MidletHarness.state());
        menu(3, 1, 1);
        back(51);
        // Row 4 is Main Menu, which goes to state 50 rather than back to 51.
        menu(4);
        assertEquals(50, MidletHarness.state());
        assertFalse(panel.viewMode == 1);
    }
}
