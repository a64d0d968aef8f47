/*
 * Tests drive Game in its two ways of being built, from a server table snapshot and offline from a
 * name and seat count, check its save and load round trip, and play a scripted three-seat hand
 * through blinds, a raise, a fold, two all-ins and a split pot. Two more tests use GameConnection:
 * one pushes 150 pooled events through its queue, the other sends a refused seat result and drains
 * the queue. The snapshot helper writes fields in the exact order the Game stream constructor
 * reads them, so the two change together.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The table model as PokerTable and GameConnection drive it. */
public class GameTest {
    /**
     * Card codes as Game stores them; the tests show -1 for a card dealt face down to another seat
     * and -2 for no card at all, as on an empty board, for a watcher or after a fresh hand.
     */
    private static final int AS = 12, KS = 11, AH = 25, AD = 38, C7 = 44;

    /** The 0x66 payload after its result byte, written the way the stand-in server writes it. */
    private static byte[] serverSnapshot(int mySeat) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Table fields in read order: table name, buy-in, maximum buy-in, step size, own seat (-1
        // to watch), dealer seat, street, autoSeat flag and pot.
        out.writeUTF("Table 7");
        out.writeInt(1000);
        out.writeInt(5000);
        out.writeInt(50);
        out.writeByte(mySeat);
        out.writeByte(4);
        out.writeByte(3);
        out.writeBoolean(true);
        out.writeInt(300);
        // The flop is out and the turn and river are still -2; with the player's AS this gives the
        // three aces the first test expects.
        int[] board = {AH, AD, C7, -2, -2};
        for (int i = 0; i < 5; ++i) {
            out.writeByte(board[i]);
        }
        // Six seats: 0 and 3 empty, 2 the player, 4 all-in, 5 sitting out.
        Object[][] seats = {
            null,
            {"Ann", 900, 0, true, true, false, -1, -1},
            {"Me", 1200, 100, true, true, false, AS, KS},
            null,
            {"Bob", 0, 400, true, true, true, -1, -1},
            {"Cy", 700, 0, false, false, false, -2, -2},
        };
        // Each seat starts with a presence flag, and an empty seat is that flag alone. A present
        // seat adds name, stack, committed chips, three flags (the third is all-in, as Bob's seat
        // shows) and two card bytes.
        for (Object[] s : seats) {
            out.writeBoolean(s != null);
            if (s == null) continue;
            out.writeUTF((String) s[0]);
            out.writeInt((Integer) s[1]);
            out.writeInt((Integer) s[2]);
            out.writeBoolean((Boolean) s[3]);
            out.writeBoolean((Boolean) s[4]);
            out.writeBoolean((Boolean) s[5]);
            out.writeByte((Integer) s[6]);
            out.writeByte((Integer) s[7]);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a game with Game.save into a byte array, used both to feed load and to compare two
     * saves byte for byte.
     */
    private static byte[] save(Game game) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void serverSnapshotReadsBackIntoTheSameTable() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(serverSnapshot(2)));
        // Seat 2 is the player; the other constructor arguments give the balance, round phase and
        // seat count, which the snapshot does not carry.
        Game game = new Game(in, 8000, 1, 6);
        // Nothing left unread shows the reader and the writer above agree on every field.
        assertEquals("read to the last byte", 0, in.available());
        assertEquals("Table 7", game.menuId.toString());
        assertEquals(1000, game.buyIn);
        assertEquals(5000, game.maxBuyIn);
        assertEquals(8000, game.balance);
        assertEquals(50, game.stepSize);
        assertEquals(1, game.roundPhase);
        assertEquals(4, game.dealerSeat);
        assertEquals(3, game.street);
        assertTrue(game.autoSeat);
        assertEquals(2, game.mySeat);
        assertArrayEquals(new int[]{AS, KS}, game.holeCards);
        // winningHand is worked out on reading, from AS KS with AH AD C7 on the board.
        assertEquals("three aces", 3, game.winningHand);
        assertEquals(300, game.getPot());
        assertEquals(C7, game.getBoardCard(2));
        assertEquals(-2, game.getBoardCard(3));
        assertFalse(game.isOccupied(0));
        assertEquals("Ann", game.getPlayerName(1).toString());
        assertEquals(-1, game.getCard(1, 1));
        assertEquals(1200, game.getStack(2));
        assertEquals(100, game.getCommitted(2));
        assertEquals(400, game.getHighestBet());
        assertTrue(game.isAllIn(4));
        assertTrue(game.isActive(1));
        assertFalse(game.isActive(5));
        assertFalse(game.isInHand(5));
        assertEquals(700, game.getStack(5));
        // Ann, the player and Bob count as active; Cy's false flags keep him out, though his 700
        // chips are still read.
        assertEquals(3, game.activeCount);
        // The total adds committed chips to the pot: 300 + 100 from seat 2 + 400 from seat 4 =
        // 800.
        assertEquals(300 + 500, game.getPotTotal());
        assertFalse(game.isFull());
        // Seats 0 and 3 are empty, so the table is not full and seat 0, the lower, is the one
        // offered.
        assertEquals("first free seat offered", 0, game.pendingActor);

        // A watcher has no seat: every per-seat accessor takes -1.
        Game watcher = new Game(new DataInputStream(new ByteArrayInputStream(serverSnapshot(-1))), 0, 1, 6);
        // With mySeat -1 the hole cards stay at -2 and each accessor given -1 answers 0, an empty
        // name, false or -2.
        assertEquals(-1, watcher.mySeat);
        assertArrayEquals(new int[]{-2, -2}, watcher.holeCards);
        assertEquals(0, watcher.getStack(watcher.mySeat));
        assertEquals(0, watcher.getPlayerName(watcher.mySeat).length());
        assertFalse(watcher.isActive(watcher.mySeat));
        assertFalse(watcher.isInHand(watcher.mySeat));
        assertEquals(-2, watcher.getCard(watcher.mySeat, 0));
        assertFalse(watcher.isHeroAllIn());
    }

    @Test
    public void savedGameLoadsBack() throws IOException {
        Game game = new Game(new DataInputStream(new ByteArrayInputStream(serverSnapshot(2))), 8000, 2, 6);
        // clearBets moves committed chips into the pot, as the scripted hand shows with its 350,
        // before seat 2 is awarded 500.
        game.clearBets();
        game.award(2, 500);
        byte[] saved = save(game);

        // This game starts with a different name, balance, round phase and seat count, so the
        // assertions show load overwrites each of them.
        Game loaded = new Game(new StringBuffer("Offline"), 0, 1, 10, 100);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        loaded.load(in);
        assertEquals(0, in.available());
        assertEquals("Table 7", loaded.menuId.toString());
        assertEquals(8000, loaded.balance);
        assertEquals(2, loaded.roundPhase);
        assertEquals(6, loaded.seatCount);
        assertEquals(2, loaded.mySeat);
        assertArrayEquals(new int[]{AS, KS}, loaded.holeCards);
        // 1700 is seat 2's 1200 stack plus the 500 award.
        assertEquals("the award is kept in the stack", 1700, loaded.getStack(2));
        assertEquals(game.getPot(), loaded.getPot());
        // Saving the loaded game yields identical bytes, so save and load cover every field in the
        // same order.
        assertArrayEquals(saved, save(loaded));
    }

    /** Seats 0 (the player), 3 and 7 play a hand that ends in two all-ins and a split pot. */
    @Test
    public void scriptedHandFollowsTheRules() {
        Game game = new Game(new StringBuffer("Offline"), 0, 1, 10, 50);
        int[] seats = {0, 3, 7};
        // Ten seats with only 0, 3 and 7 filled, each with a name, 1000 chips and the active flag.
        for (int s : seats) {
            game.setPlayerText(s, new StringBuffer("P" + s));
            game.setSeatChips(s, 1000);
            game.setActive(s, true);
        }
        // Seat 0 becomes the player's seat, so holeCards and isHeroAllIn follow it below.
        game.setActiveSeat(0);
        game.startHand();
        game.dealerSeat = 7;
        // Right after startHand, before any blind, the hand still counts as over.
        assertTrue(game.isHandOver());
        // Blinds: the first post is seen as such because nobody has bet yet.
        assertEquals(0, game.getHighestBet());
        // Seat 0 posts 25 and seat 3 posts 50, the two seats after dealer 7; after the posts the
        // street reads 1.
        game.setCommit(0, 25);
        game.setCommit(3, 50);
        assertEquals(1, game.street);
        for (int round = 0; round < 2; ++round) {
            // Two rounds of hole cards, seat 0 first; only the player's cards are known, the
            // others get -1.
            game.dealCard(round == 0 ? AS : KS, 0);
            game.dealCard(-1, 3);
            game.dealCard(-1, 7);
        }
        assertArrayEquals(new int[]{AS, KS}, game.holeCards);
        assertEquals(3, game.activeCount);
        game.advanceStreet();
        assertEquals(2, game.street);
        assertEquals("blinds stay in front of the seats", 50, game.getCommitted(3));
        // With blinds on 0 and 3, seat 7, the next after the big blind, acts first.
        assertEquals("after the big blind", 7, game.getCurrentActor());
        game.setCommit(7, 150);
        assertEquals(0, game.getCurrentActor());
        game.call(0);
        assertEquals(150, game.getCommitted(0));
        // call tops seat 0 up from 25 to 150, so 125 more leave its stack: 1000 - 25 - 125 = 850.
        assertEquals(850, game.getStack(0));
        game.fold(3);
        assertFalse(game.isInHand(3));
        assertEquals(2, game.activeCount);
        // A folded player who leaves leaves the bet in the pot.
        game.setLeft(3);
        // 150 from seat 7, 150 from seat 0 and the 50 left by folded seat 3 make 350.
        assertEquals(350, game.getPotTotal());
        // End of the round: the bets go into the pot.
        game.clearBets();
        assertEquals(350, game.getPot());
        assertEquals(0, game.getCommitted(7));
        game.dealCard(AH, -1);
        game.dealCard(AD, -1);
        game.dealCard(C7, -1);
        game.advanceStreet();
        assertEquals(3, game.street);
        assertEquals("first after the button", 0, game.getCurrentActor());
        game.check(0);
        assertEquals(7, game.getCurrentActor());
        // Seat 7 pushes its remaining 850, which becomes the bet seat 0 faces.
        game.allIn(7);
        assertTrue(game.isAllIn(7));
        assertEquals(850, game.getHighestBet());
        game.call(0);
        assertTrue("calling the whole stack is all-in", game.isAllIn(0));
        assertTrue(game.isHeroAllIn());
        game.dealCard(KS + 13, -1);
        game.advanceStreet();
        // Advancing after the turn card sweeps both 850 all-ins into the pot: 350 + 850 + 850 =
        // 2050.
        assertEquals(2050, game.getPot());
        // Both live seats are all-in, so nobody is left to act and the actor reads -1.
        assertEquals(-1, game.getCurrentActor());
        game.dealCard(2, -1);
        game.advanceStreet();
        // The street goes from 4 to 5 on the river, and this further call leaves it at 5.
        game.advanceStreet();
        assertEquals("the river is the last street", 5, game.street);
        // Showdown: known cards replace the face-down ones.
        game.dealCard(AS + 13, 7);
        game.dealCard(KS + 39, 7);
        assertEquals(AS + 13, game.getCard(7, 0));
        assertEquals(KS + 39, game.getCard(7, 1));
        // Rake, then a split pot: the total is reached only with the second award.
        game.reserve = 50;
        long awarded = 0;
        game.award(0, 1000);
        awarded += 1000;
        assertTrue(awarded < game.getPotTotal());
        assertEquals(1000, game.getPotShare(0));
        assertTrue(game.isShowdown());
        game.award(7, 1000);
        awarded += 1000;
        assertTrue(awarded >= game.getPotTotal());
        assertEquals("the rake leaves with the last award", 0, game.getPot());
        // Once awards are out the hand no longer counts as over, until startHand resets it.
        assertFalse(game.isHandOver());
        // New hand: the awards are paid out and the hand is reset.
        game.startHand();
        // Both all-in seats held 0 chips, so each stack is just its 1000 award, paid out by
        // startHand.
        assertEquals(1000, game.getStack(0));
        assertEquals(1000, game.getStack(7));
        assertEquals(0, game.getPotShare(0));
        assertEquals(0, game.street);
        assertEquals(-1, game.winningHand);
        assertEquals(-2, game.getBoardCard(0));
        assertEquals(-2, game.holeCards[0]);
        assertFalse(game.isAllIn(0));
        assertTrue(game.isHandOver());
    }

    /** Events wait in the table's queue while animations hold them: past its first hundred, all come out in order. */
    @Test
    public void queuedEventsPastTheFirstHundredComeOutInOrder() throws Exception {
        // Both connection tests start the harness and set the display state before building the
        // GameConnection.
        MidletHarness.start(null);
        DisplayMode.setState(DisplayMode.STATE_NONE);
        GameConnection table = new GameConnection();
        // Each of the 150 events carries its index in offset, so the read-back below can check the
        // order.
        for (int i = 0; i < 150; i++) {
            PooledNode event = PooledNode.acquire(4);
            event.offset = i;
            table.enqueue(event);
        }
        for (int i = 0; i < 150; i++) {
            // Each event is checked against its index and handed back to the pool; once all are
            // out, dequeue returns null.
            PooledNode event = table.dequeue();
            assertEquals(i, event.offset);
            PooledNode.release(event);
        }
        assertNull(table.dequeue());
    }

    /** A heads-up seat taken without asking (autoSeat) and refused by the server is asked for again. */
    @Test
    public void refusedHeadsUpSeatIsAskedForAgain() throws Exception {
        MidletHarness.start(null);
        // the seat request goes out on a connection that only collects the bytes
        TableKeys.set(MidletHarness.game().connection, "dataOut", new DataOutputStream(new ByteArrayOutputStream()));
        DisplayMode.setState(DisplayMode.STATE_ACTIVE);
        GameConnection table = new GameConnection();
        // currentView and dataOut are set by field name through TableKeys.
        TableKeys.set(MidletHarness.game(), "currentView", table);
        Game game = new Game(new StringBuffer("Duel"), 5000, 1, 2, 100);
        // autoSeat is set after attachGame, so the seat counts as taken without asking when the
        // result arrives.
        table.attachGame(game, true);
        game.autoSeat = true;
        // Seat 5 with a zero result byte is the refused seat; the queue is drained before the
        // controls are checked.
        table.onSeatResult(5, 0L, 0L, (byte) 0);
        table.drainEvents();
        // 11 is the control state this test expects once the refused seat has been asked for
        // again.
        assertEquals(11, table.controls.state);
    }
}
