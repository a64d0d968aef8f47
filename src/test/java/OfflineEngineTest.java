/*
 * Checks the offline engine by driving GameCanvas one step at a time, without keys. After each
 * step, queued events are drained so that the Game shows the new state. Private engine fields such
 * as step, toAct, chips, hole, deck and deckPos are read and overwritten through reflection. This
 * fixes stacks, hole cards and the board before play, so that blinds, side pots, bust-outs, saving
 * on leave and the computer's river answer at each level give known results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The offline engine's rules, run step by step through GameCanvas while PokerTable applies its
 * events to the Game (the table is built but not shown).
 */
public class OfflineEngineTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.start(null);
    }

    /**
     * Builds a table for seat 0 at the given level. The DisplayMode state chooses a heads-up or a
     * full table before the GameCanvas is created.
     */
    private static GameCanvas table(boolean headsUp, int level) {
        DisplayMode.setState(headsUp ? DisplayMode.STATE_ACTIVE : DisplayMode.STATE_NONE);
        GameCanvas t = new GameCanvas(level);
        t.attachGame(new Game(StringTable.uiTexts[80], 0, 1, 10, 100), true);
        t.requestSeat(0);
        t.requestBuyIn(0);
        return t;
    }

    /**
     * One engine step, then drainEvents, so that assertions on the Game see what that step did.
     */
    private static void step(GameCanvas t) {
        t.runStep();
        t.drainEvents();
    }

    /**
     * Reads a private GameCanvas field by reflection, so tests can inspect and rig the engine's
     * internal arrays in place.
     */
    private static Object get(GameCanvas t, String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(t);
    }

    private static void set(GameCanvas t, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(t, value);
    }

    /**
     * Works only for fields of type Integer. Any other field type fails the cast.
     */
    private static int intOf(GameCanvas t, String name) throws Exception {
        return ((Integer) get(t, name)).intValue();
    }

    @Test
    public void headsUpBlindsOrderAndRoundClose() throws Exception {
        GameCanvas t = table(true, 0);
        step(t); // seats
        step(t); // deals
        Game g = t.game;
        // The dealer posts the small blind and acts first before the flop.
        assertEquals(0, g.dealerSeat);
        // In heads-up play, dealer seat 0 posts the 1000 small blind and seat 1 posts the 2000 big
        // blind.
        assertEquals(1000, g.getCommitted(0));
        assertEquals(2000, g.getCommitted(1));
        assertEquals(0, intOf(t, "toAct"));
        step(t);
        assertEquals(4, intOf(t, "step")); // waits for the hero
        // placeBet adds to the chips already committed: 1000 + 5000 makes 6000.
        t.placeBet(5000);
        t.drainEvents();
        assertEquals(6000, g.getCommitted(0));
        assertEquals(1, intOf(t, "toAct"));
        // A beginner calls the raise, which closes the round: the flop comes and the big blind
        // acts first after it.
        step(t);
        assertEquals(6000, g.getCommitted(1));
        step(t);
        assertEquals(5, intOf(t, "step"));
        step(t);
        assertEquals(3, g.street);
        // The pot is 6000 + 6000 = 12000. The hero's stack is 144000, so he began with 150000.
        assertEquals(12000, g.getPot());
        assertTrue(g.getBoardCard(2) >= 0);
        // The flop shows three real cards, while the turn still reads -2, meaning not dealt.
        assertEquals(-2, g.getBoardCard(3));
        assertEquals(1, intOf(t, "toAct"));
        assertEquals(144000, g.getStack(0));
    }

    @Test
    public void sidePotsAndBustOut() throws Exception {
        GameCanvas t = table(false, 2);
        int[] chips = (int[]) get(t, "chips");
        // These all-in amounts are set before the deal, so the side pots below come out exactly.
        chips[3] = 10000;
        chips[4] = 30000;
        chips[5] = 60000;
        chips[6] = 5000;
        step(t);
        step(t);
        int[][] hole = (int[][]) get(t, "hole");
        hole[3] = new int[]{12, 25}; // aces
        hole[4] = new int[]{11, 24}; // kings
        hole[5] = new int[]{10, 23}; // queens
        hole[6] = new int[]{29, 30}; // six high
        int[] deck = (int[]) get(t, "deck");
        int pos = intOf(t, "deckPos");
        // Written at deckPos, so these five become the board cards dealt to this hand.
        int[] board = {0, 18, 33, 48, 2};
        for (int i = 0; i < 5; i++) {
            deck[pos + i] = board[i];
        }
        // Seats 3 to 6 move all in, the rest fold.
        while (intOf(t, "step") == 3 || intOf(t, "step") == 4) {
            int seat = intOf(t, "toAct");
            // The loop stops once no seat is to act or the betting round has closed.
            if (seat < 0 || t.roundOver()) {
                break;
            } else if (seat == 0) {
                step(t);
                t.takeAction(1);
            } else {
                // Seats 3 to 6 bet their whole stack. An amount of -1 folds every other seat.
                t.act(seat, seat >= 3 && seat <= 6 ? chips[seat] : -1);
            }
            t.drainEvents();
        }
        while (intOf(t, "step") != 8) {
            step(t);
        }
        Game g = t.game;
        // With blinds of 1000 and 2000 folded, the main pot is 4 × 5000 + 3000 = 23000 and the
        // next pot is 3 × 5000 = 15000, so the aces get 38000. The kings take 2 × 20000 = 40000.
        // Seat 5's uncalled 30000 comes back as its own share, and the total is 108000.
        assertEquals(38000, g.getPotShare(3));
        assertEquals(40000, g.getPotShare(4));
        assertEquals(30000, g.getPotShare(5));
        assertEquals(108000, g.getPotTotal());
        step(t);
        // The next step removes seat 6, which has lost its 5000, while seat 5 keeps its seat. The
        // engine then returns to step 2.
        assertFalse(g.isOccupied(6));
        assertTrue(g.isOccupied(5));
        assertEquals(2, intOf(t, "step"));
    }

    @Test
    public void leaveAfterPayoutSavesHandDone() throws Exception {
        GameCanvas t = table(false, 0);
        ((int[]) get(t, "chips"))[1] = 1000;
        step(t);
        step(t);
        ((int[][]) get(t, "hole"))[1] = new int[]{5, 13};
        ((int[][]) get(t, "hole"))[2] = new int[]{12, 25};
        // Fixes the board at the next deck position, as in the side-pot test.
        System.arraycopy(new int[]{51, 37, 20, 3, 27}, 0, (int[]) get(t, "deck"), intOf(t, "deckPos"), 5);
        // The small blind is all in; the rest fold and the big blind wins it all.
        for (int seat = 3; seat <= 10; seat++) {
            // Seats 3 to 9 and then seat 0, through seat % 10, all fold, leaving blind 2 against
            // the all-in blind 1.
            t.act(seat % 10, -1);
        }
        while (intOf(t, "step") != 8) {
            step(t);
        }
        // onLeave saves after the payout. A fresh canvas given prepareResume must then read back
        // hand 1, seat 1 out and seat 2's winnings.
        t.onLeave();
        assertFalse(t.game.isOccupied(1));
        GameCanvas resumed = new GameCanvas(0);
        resumed.prepareResume();
        assertEquals(1, intOf(resumed, "handNo"));
        assertFalse(((boolean[]) get(resumed, "playing"))[1]);
        // 150000 plus the 1000 won from the small blind.
        assertEquals(151000, ((int[]) get(resumed, "chips"))[2]);
    }

    @Test
    public void lastOneLeftWins() throws Exception {
        GameCanvas t = table(true, 0);
        ((int[]) get(t, "chips"))[1] = 1;
        step(t);
        step(t);
        ((int[][]) get(t, "hole"))[0] = new int[]{12, 25};
        ((int[][]) get(t, "hole"))[1] = new int[]{5, 13};
        int[] deck = (int[]) get(t, "deck");
        int pos = intOf(t, "deckPos");
        System.arraycopy(new int[]{51, 37, 20, 3, 27}, 0, deck, pos, 5);
        // The opponent is all in from his blind; the hero checks it down and wins.
        step(t);
        // The hero checks, as the comment above says, and the steps run until step 9, the end of
        // the game.
        t.takeAction(2);
        while (intOf(t, "step") != 9) {
            step(t);
        }
        // The hero is the last one seated, so his place is 1.
        assertEquals(1, intOf(t, "place"));
        assertFalse(t.game.isOccupied(1));
        step(t);
        // After one more step, the first byte of the heads-up stats record reads -1 for this win.
        assertEquals(-1, PokerGameScreen.loadRecord("HEADSUPSTATS")[0]);
    }

    @Test
    public void computerChoicePerLevel() throws Exception {
        int[] air = {5, 13};
        int[] airBoard = {51, 37, 20, 3, 27};
        int[] royal = {49, 48};
        int[] royalBoard = {51, 50, 47, 15, 0};
        for (int level = 0; level < 4; level++) {
            // The hero bets 60000, under half of the opponent's 140000. Level 0 calls with
            // nothing, returning 60000; every higher level folds, returning -1.
            assertEquals("air, level " + level, level == 0 ? 60000 : -1, riverChoice(level, air, airBoard));
            assertTrue("nuts, level " + level, riverChoice(level, royal, royalBoard) > 60000);
        }
    }

    /**
     * The opponent's answer on the river to the hero's bet of 60000 into 20000.
     */
    private static int riverChoice(int level, int[] cards, int[] board) throws Exception {
        GameCanvas t = table(true, level);
        step(t);
        step(t);
        ((int[][]) get(t, "hole"))[1] = cards;
        System.arraycopy(board, 0, (int[]) get(t, "board"), 0, 5);
        set(t, "boardCount", Integer.valueOf(5));
        int[] handBet = (int[]) get(t, "handBet");
        int[] roundBet = (int[]) get(t, "roundBet");
        int[] chips = (int[]) get(t, "chips");
        // The pot before the river holds 10000 from each side, which is the 20000 the bet goes
        // into.
        handBet[0] = 70000;
        handBet[1] = 10000;
        roundBet[0] = 60000;
        roundBet[1] = 0;
        chips[0] = 80000;
        chips[1] = 140000;
        set(t, "highBet", Integer.valueOf(60000));
        // decide returns the opponent's amount for this round: -1 to fold, highBet to call, or
        // more than that to raise.
        return t.decide(1);
    }
}
