import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The model of one table and its current hand, shared by the table (PokerTable.game), its
 * controls (MenuScreen.gameState) and its renderer (DisplayMode.sceneInfo). Seats are 0..9 and -1
 * means "no seat"; every per-seat accessor accepts -1. Cards are 0..51 (suit card / 13, rank
 * card % 13), -1 a face-down card, -2 no card. Streets: 0-1 blinds, 2 pre-flop, 3 flop, 4 turn,
 * 5 river. Amounts are in cents.
 *
 * Table snapshot, the payload of the server's 0x66 answer after its result byte 0 (the frame
 * length is 1 + these bytes). seatCount is the table size the client already knows (from the
 * table list or 0x6B); the same block follows the GAMESTATE header in save/load.
 *   UTF   title          menuId, the header line of the in-game menu
 *   int   minBuyIn       buyIn
 *   int   maxBuyIn       maxBuyIn, the most a player may hold at the table
 *   int   bigBlind       stepSize, the raise step (at least 2)
 *   byte  mySeat         -1 when the player only watches
 *   byte  dealerSeat     -1 before the first hand
 *   byte  street         0..5
 *   bool  autoSeat       heads-up: take (or ask again for) mySeat without asking the player
 *   int   pot            collected pot, without the bets in front of the seats
 *   5 x byte             board cards (-2 none)
 *   seatCount x seat:
 *     bool occupied, and only if true:
 *     UTF  name
 *     int  stack         chips in front of the player, not counting the bet
 *     int  bet           the seat's bet this round
 *     bool sittingIn
 *     bool inHand        dealt into the current hand and not folded
 *     bool allIn
 *     byte card0, byte card1   (-1 face down, -2 none)
 *
 * The 0xF1 seat grant (status 0) carries long a = minimum and long b = maximum buy-in for the
 * granted seat. 0x54 and 0x56 give a seat's whole stack, awards included. A seat shows as taken
 * (the player's own too) once 0x4C names it; awards (0x43) are paid into the stacks at the next
 * hand (0x3A) unless 0x54 gives the stack first.
 */
public final class Game {
    public StringBuffer menuId;
    public int seatCount;
    public int mySeat = -1;
    public int dealerSeat = -1;
    /** Heads-up opponent; only the heads-up renderer sets it (setTargetSeat), else -1. */
    public int targetSeat = -1;
    /** The free seat offered to the player (seat picker cursor). */
    public int pendingActor = -1;
    public boolean autoSeat;
    /** Seats dealt into the current hand and not folded. */
    public int activeCount;
    public int street;
    /** The player's hand category (PokerTable.rankHand >> 20), -1 none. */
    public int winningHand = -1;
    /** The rake of the current pot. */
    public int reserve;
    public int buyIn;
    public int maxBuyIn = -1;
    /** The player's money off the table. */
    public int balance;
    /** Betting structure, the table's game mode: 0 fixed raise, 1 and 2 raise by slider. */
    public int roundPhase;
    public int stepSize;
    public int[] holeCards;
    public int[] boardCards = new int[5];

    private int pot;
    private int currentActor = -1;
    private int lastBettor = -1;
    private boolean[] occupied = new boolean[10];
    private StringBuffer[] names = new StringBuffer[10];
    private int[] stacks = new int[10];
    private int[] bets = new int[10];
    private int[] shares = new int[10];
    private boolean[] sittingIn = new boolean[10];
    private boolean[] inHand = new boolean[10];
    private boolean[] allIns = new boolean[10];
    private int[][] cards = new int[10][2];
    private boolean[][] cardFlags = new boolean[10][2];
    private boolean[] boardHeld = new boolean[5];
    private final int[] noCards = new int[]{-2, -2};
    private static final StringBuffer noName = new StringBuffer(0);

    /** The offline table: title, balance, game mode, table size and big blind. */
    public Game(StringBuffer title, int balance, int gameMode, int seatCount, int bigBlind) {
        this.menuId = title;
        this.balance = balance;
        this.roundPhase = gameMode;
        this.seatCount = seatCount;
        this.stepSize = bigBlind;
        for (int i = 0; i < 10; ++i) {
            this.names[i] = new StringBuffer();
        }
        this.holeCards = this.noCards;
        this.startHand();
        this.requestSeatUpdate();
    }

    /** The online table from the 0x66 snapshot (layout above). */
    public Game(DataInputStream in, int balance, int gameMode, int seatCount) throws IOException {
        this(null, balance, gameMode, seatCount, 2);
        this.readSnapshot(in);
    }

    /** Reads the record GAMESTATE written by save. */
    public final void load(DataInputStream in) throws IOException {
        this.balance = in.readInt();
        this.roundPhase = in.readByte();
        this.seatCount = in.readByte();
        this.readSnapshot(in);
    }

    /** Writes the record GAMESTATE: balance, game mode, table size, then the snapshot. */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(this.balance);
        out.writeByte(this.roundPhase);
        out.writeByte(this.seatCount);
        out.writeUTF(this.menuId.toString());
        out.writeInt(this.buyIn);
        out.writeInt(this.maxBuyIn);
        out.writeInt(this.stepSize);
        out.writeByte(this.mySeat);
        out.writeByte(this.dealerSeat);
        out.writeByte(this.street);
        out.writeBoolean(this.autoSeat);
        out.writeInt(this.pot);
        for (int i = 0; i < 5; ++i) {
            out.writeByte(this.boardCards[i]);
        }
        for (int i = 0; i < this.seatCount; ++i) {
            out.writeBoolean(this.occupied[i]);
            if (!this.occupied[i]) continue;
            out.writeUTF(this.names[i].toString());
            // Awarded chips not yet paid out are saved as part of the stack.
            out.writeInt(this.stacks[i] + this.shares[i]);
            out.writeInt(this.bets[i]);
            out.writeBoolean(this.sittingIn[i]);
            out.writeBoolean(this.inHand[i]);
            out.writeBoolean(this.allIns[i]);
            out.writeByte(this.cards[i][0]);
            out.writeByte(this.cards[i][1]);
        }
    }

    private void readSnapshot(DataInputStream in) throws IOException {
        this.menuId = new StringBuffer(in.readUTF());
        this.buyIn = in.readInt();
        this.maxBuyIn = in.readInt();
        this.stepSize = in.readInt();
        int seat = in.readByte();
        this.dealerSeat = in.readByte();
        this.startHand();
        this.street = in.readByte();
        this.autoSeat = in.readBoolean();
        this.pot = in.readInt();
        for (int i = 0; i < 5; ++i) {
            this.boardCards[i] = in.readByte();
        }
        for (int i = 0; i < 10; ++i) {
            this.setLeft(i);
            if (i >= this.seatCount || !in.readBoolean()) continue;
            this.setPlayerText(i, new StringBuffer(in.readUTF()));
            this.stacks[i] = in.readInt();
            this.bets[i] = in.readInt();
            this.sittingIn[i] = in.readBoolean();
            this.inHand[i] = in.readBoolean();
            this.allIns[i] = in.readBoolean();
            this.cards[i][0] = in.readByte();
            this.cards[i][1] = in.readByte();
        }
        this.setActiveSeat(seat);
        this.countInHand();
        this.pendingActor = -1;
        this.requestSeatUpdate();
        if (this.street >= 3 && this.holeCards[0] >= 0) {
            this.winningHand = PokerTable.rankHand(this.holeCards, this.boardCards, this.street) >> 20;
        }
    }

    // ---- seats ----

    private boolean valid(int seat) {
        return seat >= 0 && seat < 10;
    }

    public final void setActiveSeat(int seat) {
        this.mySeat = seat;
        this.holeCards = this.valid(seat) ? this.cards[seat] : this.noCards;
    }

    public final boolean isOccupied(int seat) {
        return this.valid(seat) && this.occupied[seat];
    }

    public final StringBuffer getPlayerName(int seat) {
        return this.valid(seat) ? this.names[seat] : noName;
    }

    /** A player takes the seat, sitting out and not in the hand. */
    public final void setPlayerText(int seat, StringBuffer name) {
        if (!this.valid(seat)) return;
        this.occupied[seat] = true;
        this.names[seat].setLength(0);
        this.names[seat].append(name);
        this.sittingIn[seat] = false;
        this.inHand[seat] = false;
        this.allIns[seat] = false;
        this.cards[seat][0] = -2;
        this.cards[seat][1] = -2;
        this.countInHand();
    }

    /** The player leaves the seat. */
    public final void setLeft(int seat) {
        if (!this.valid(seat)) return;
        this.occupied[seat] = false;
        this.names[seat].setLength(0);
        this.stacks[seat] = 0;
        // A bet left behind stays in the pot.
        this.pot += this.bets[seat];
        this.bets[seat] = 0;
        this.shares[seat] = 0;
        this.sittingIn[seat] = false;
        this.inHand[seat] = false;
        this.allIns[seat] = false;
        if (this.targetSeat == seat) {
            this.targetSeat = -1;
        }
        this.countInHand();
    }

    public final boolean isActive(int seat) {
        return this.valid(seat) && this.sittingIn[seat];
    }

    /** Sits the player in (true) or out (false). */
    public final void setActive(int seat, boolean in) {
        if (this.valid(seat)) {
            this.sittingIn[seat] = in;
        }
    }

    public final boolean isInHand(int seat) {
        return this.valid(seat) && this.inHand[seat];
    }

    public final boolean isAllIn(int seat) {
        return this.valid(seat) && this.allIns[seat];
    }

    public final int getStack(int seat) {
        return this.valid(seat) ? this.stacks[seat] : 0;
    }

    /** The seat's stack as the server counts it, awards included. */
    public final void setSeatChips(int seat, int chips) {
        if (this.valid(seat)) {
            this.stacks[seat] = chips;
            this.shares[seat] = 0;
        }
    }

    /** The buy-in was accepted: the player's stack becomes amount, the difference leaves the balance. */
    public final void acceptBuyIn(int amount) {
        if (!this.valid(this.mySeat)) return;
        this.balance -= amount - this.stacks[this.mySeat];
        this.stacks[this.mySeat] = amount;
    }

    /** No seat of the table is free. */
    public final boolean isFull() {
        for (int i = 0; i < this.seatCount && i < 10; ++i) {
            if (!this.occupied[i]) return false;
        }
        return true;
    }

    /** Offers the next free seat after pendingActor, or -1 when none is free. */
    public final void requestSeatUpdate() {
        this.pendingActor = this.nextFreeSeat(this.pendingActor, 1);
    }

    private int nextFreeSeat(int from, int dir) {
        int n = Math.min(this.seatCount, 10);
        if (n <= 0) return -1;
        int seat = from < 0 ? (dir > 0 ? n - 1 : 0) : from;
        for (int i = 0; i < n; ++i) {
            seat = (seat + dir + n) % n;
            if (!this.occupied[seat]) return seat;
        }
        return -1;
    }

    public final void moveRight() {
        this.pendingActor = this.nextFreeSeat(this.pendingActor, 1);
    }

    public final void moveLeft() {
        this.pendingActor = this.nextFreeSeat(this.pendingActor, -1);
    }

    public final void moveDown() {
        this.moveRight();
    }

    public final void moveUp() {
        this.moveLeft();
    }

    /** The heads-up renderer names the occupied seat that is not the player's as the opponent. */
    public final void setTargetSeat(int seat) {
        this.targetSeat = seat;
    }

    /** Screen slot of a seat, with the player's seat at slot 0. */
    public final int getSeatPosition(int seat) {
        if (this.mySeat < 0) return seat;
        return (seat - this.mySeat + 10) % 10;
    }

    // ---- betting ----

    public final int getCurrentActor() {
        return this.currentActor;
    }

    /** The next seat after seat that is in the hand and can still act, or -1. */
    private int nextToAct(int seat) {
        for (int i = 1; i <= 10; ++i) {
            int s = ((seat < 0 ? 9 : seat) + i) % 10;
            if (s != seat && this.inHand[s] && !this.allIns[s]) return s;
        }
        return -1;
    }

    public final int getCommitted(int seat) {
        return this.valid(seat) ? this.bets[seat] : 0;
    }

    /** The highest bet of this round, 0 when nobody has bet. */
    public final int getHighestBet() {
        int max = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.bets[i] > max) max = this.bets[i];
        }
        return max;
    }

    /** Seats with chips bet this round. */
    public final int getPendingCount() {
        int n = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.bets[i] > 0) ++n;
        }
        return n;
    }

    /** A blind, bet or raise: amount is the seat's total for this round. */
    public final void setCommit(int seat, int amount) {
        if (!this.valid(seat)) return;
        this.stacks[seat] -= amount - this.bets[seat];
        this.bets[seat] = amount;
        if (this.stacks[seat] <= 0) {
            this.stacks[seat] = 0;
            this.allIns[seat] = true;
        }
        if (this.street == 0) {
            this.street = 1;
        }
        if (!this.inHand[seat]) {
            this.inHand[seat] = true;
            this.countInHand();
        }
        this.lastBettor = seat;
        this.currentActor = this.nextToAct(seat);
    }

    /** Calls the highest bet, or as much of it as the stack covers. */
    public final void call(int seat) {
        if (!this.valid(seat)) return;
        this.setCommit(seat, Math.min(this.getHighestBet(), this.bets[seat] + this.stacks[seat]));
    }

    public final void allIn(int seat) {
        if (!this.valid(seat)) return;
        this.setCommit(seat, this.bets[seat] + this.stacks[seat]);
    }

    public final void check(int seat) {
        this.currentActor = this.nextToAct(seat);
    }

    public final void fold(int seat) {
        if (!this.valid(seat)) return;
        this.inHand[seat] = false;
        this.countInHand();
        this.currentActor = this.nextToAct(seat);
    }

    /** The player cannot act any more in this hand (all-in). */
    public final boolean isHeroAllIn() {
        return this.isAllIn(this.mySeat);
    }

    /** A hand is being played. */
    public final boolean isActionOpen() {
        return !this.isHandOver();
    }

    /** Puts the bets of this round into the pot. */
    public final void clearBets() {
        for (int i = 0; i < 10; ++i) {
            this.pot += this.bets[i];
            this.bets[i] = 0;
        }
    }

    public final int getPot() {
        return this.pot;
    }

    /** What the awards of this hand add up to: pot less the rake, bets and awards so far. */
    public final int getPotTotal() {
        int total = Math.max(this.pot - this.reserve, 0);
        for (int i = 0; i < 10; ++i) {
            total += this.bets[i] + this.shares[i];
        }
        return total;
    }

    /** Awards amount of the pot to seat; the rake leaves the table with the last award. */
    public final void award(int seat, int amount) {
        if (!this.valid(seat)) return;
        this.clearBets();
        this.pot -= amount;
        if (this.pot <= this.reserve) {
            this.pot = 0;
        }
        this.shares[seat] += amount;
        this.currentActor = -1;
    }

    public final int getPotShare(int seat) {
        return this.valid(seat) ? this.shares[seat] : 0;
    }

    /** The pot has been awarded and is not yet paid into the stacks. */
    public final boolean isShowdown() {
        for (int i = 0; i < 10; ++i) {
            if (this.shares[i] > 0) return true;
        }
        return false;
    }

    /** Pays the awards into the stacks. */
    public final void payOut() {
        for (int i = 0; i < 10; ++i) {
            this.stacks[i] += this.shares[i];
            this.shares[i] = 0;
        }
    }

    // ---- cards and hand progress ----

    public final int getCard(int seat, int i) {
        return this.valid(seat) ? this.cards[seat][i] : -2;
    }

    public final int getBoardCard(int i) {
        return this.boardCards[i];
    }

    /**
     * Deals card to seat's next hole slot, or with seat -1 to the next board slot. At the
     * showdown a known card replaces a face-down one.
     */
    public final void dealCard(int card, int seat) {
        int[] slots = this.valid(seat) ? this.cards[seat] : this.boardCards;
        for (int pass = -2; pass <= -1; ++pass) {
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i] != pass) continue;
                slots[i] = card;
                if (this.valid(seat) && !this.inHand[seat]) {
                    this.inHand[seat] = true;
                    this.countInHand();
                }
                return;
            }
        }
    }

    public final void setCardHeld(int i, boolean held) {
        this.boardHeld[i] = held;
    }

    public final boolean isCardHighlighted(int i) {
        return this.boardHeld[i];
    }

    public final void setCardFlag(int seat, int i, boolean flag) {
        if (this.valid(seat)) {
            this.cardFlags[seat][i] = flag;
        }
    }

    public final boolean getCardState(int seat, int i) {
        return this.valid(seat) && this.cardFlags[seat][i];
    }

    /**
     * The next betting round. Pre-flop the seat after the last blind acts first; from the flop on,
     * the bets go into the pot and the seat after the button acts first.
     */
    public final void advanceStreet() {
        if (this.street < 2) {
            this.street = 2;
            this.currentActor = this.nextToAct(this.lastBettor >= 0 ? this.lastBettor : this.dealerSeat);
            return;
        }
        this.clearBets();
        if (this.street < 5) {
            ++this.street;
        }
        this.currentActor = this.nextToAct(this.dealerSeat);
    }

    /** No hand is being played: fewer than two seats in it and no chips on the table. */
    public final boolean isHandOver() {
        return this.activeCount < 2 && this.pot == 0 && this.getPendingCount() == 0;
    }

    /** A new hand: awards are paid out, then cards, bets, pot and street are reset. */
    public final void startHand() {
        this.payOut();
        for (int i = 0; i < 10; ++i) {
            this.bets[i] = 0;
            this.inHand[i] = false;
            this.allIns[i] = false;
            this.cards[i][0] = -2;
            this.cards[i][1] = -2;
            this.cardFlags[i][0] = false;
            this.cardFlags[i][1] = false;
        }
        for (int i = 0; i < 5; ++i) {
            this.boardCards[i] = -2;
            this.boardHeld[i] = false;
        }
        this.pot = 0;
        this.reserve = 0;
        this.street = 0;
        this.winningHand = -1;
        this.activeCount = 0;
        this.currentActor = -1;
        this.lastBettor = -1;
    }

    /** Nobody is to act. */
    public final void resetActions() {
        this.currentActor = -1;
    }

    private void countInHand() {
        this.activeCount = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.inHand[i]) ++this.activeCount;
        }
    }
}
