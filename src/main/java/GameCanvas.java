import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The offline table. It deals and runs the hands itself against computer opponents and feeds
 * PokerTable the same events the server's commands become, one step at a time: a step runs only
 * once PokerTable has applied every event of the step before and the step's delay has passed.
 */
public final class GameCanvas extends PokerTable {
    public boolean timeLimit;

    // Steps of the engine. HERO waits for the hero's action.
    private static final int STOPPED = 0;
    private static final int SETUP = 1;
    private static final int NEW_HAND = 2;
    private static final int ACT = 3;
    private static final int HERO = 4;
    private static final int END_ROUND = 5;
    private static final int SHOWDOWN = 6;
    private static final int AWARD = 7;
    private static final int BUST = 8;
    private static final int GAME_OVER = 9;
    private static final int DONE = 10;

    private static final int START_CHIPS = 150000;
    private static final int START_BLIND = 2000;
    private static final int HANDS_PER_LEVEL = 10;

    private final int level;
    private final Random random = new Random();
    private boolean headsUp;
    private int heroSeat;
    private final boolean[] playing = new boolean[10];
    private final int[] chips = new int[10];
    private final int[] roundBet = new int[10];
    private final int[] handBet = new int[10];
    private final boolean[] folded = new boolean[10];
    private final boolean[] acted = new boolean[10];
    private final int[][] hole = new int[10][2];
    private final int[] board = new int[5];
    private final int[] deck = new int[52];
    private int deckPos;
    private int boardCount;
    private int dealer = -1;
    private int handNo;
    private int bigBlind = START_BLIND;
    private int highBet;
    private int raiseSize;
    private int toAct;
    private int place;
    // The state at the start of the current hand, saved when the hero leaves mid-hand.
    private final int[] startChips = new int[10];
    private int startDealer = -1;
    private int step = STOPPED;
    private long nextTime;
    private long turnStart;

    public GameCanvas(int level) {
        this.level = level;
        this.headsUp = DisplayMode.getState() == DisplayMode.STATE_ACTIVE;
        this.timeLimit = PokerGameScreen.optionFlags[4];
    }

    /**
     * Restores the engine from OFFLINEPOKERGAME. The next frame seats the players again and deals.
     */
    public final void prepareResume() {
        byte[] data = PokerGameScreen.loadRecord("OFFLINEPOKERGAME");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readInt();
            this.headsUp = in.readBoolean();
            this.heroSeat = in.readInt();
            this.handNo = in.readInt();
            this.dealer = in.readInt();
            this.bigBlind = in.readInt();
            for (int i = 0; i < 10; i++) {
                this.playing[i] = in.readBoolean();
                this.chips[i] = in.readInt();
            }
            this.step = SETUP;
        } catch (IOException ioe) {
        }
    }

    @Override
    public void onLeave() {
        if (this.step == BUST) {
            // The pot is paid: the hand ends here once the busted players are out.
            this.bustOut();
            this.drainEvents();
        }
        if (this.place > 0) {
            // The game is over: its place is recorded and nothing is left to resume.
            PokerGameScreen.recordResult(this.place, this.level, this.headsUp ? 1 : 0);
            try {
                RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
            } catch (Exception e) {
            }
            try {
                RecordStore.deleteRecordStore("GAMESTATE");
            } catch (Exception e) {
            }
            return;
        }
        // A hand still running is saved as it stood when it was dealt.
        boolean midHand = this.step >= ACT && this.step <= BUST;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.level);
            out.writeBoolean(this.headsUp);
            out.writeInt(this.heroSeat);
            out.writeInt(midHand ? this.handNo - 1 : this.handNo);
            out.writeInt(midHand ? this.startDealer : this.dealer);
            out.writeInt(this.bigBlind);
            for (int i = 0; i < 10; i++) {
                out.writeBoolean(this.playing[i]);
                out.writeInt(midHand ? this.startChips[i] : this.chips[i]);
            }
            PokerGameScreen.saveRecord("OFFLINEPOKERGAME", bytes.toByteArray());
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            this.game.save(out);
            PokerGameScreen.saveRecord("GAMESTATE", bytes.toByteArray());
        } catch (IOException ioe) {
        }
        PokerGameScreen.saveBalance(this.level);
    }

    @Override
    public void update() {
        super.update();
        // A step waits until PokerTable has applied every queued event.
        if (this.queueSize > 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (this.step == HERO) {
            if (this.turnStart == 0L) {
                this.turnStart = now;
            } else if (this.timeLimit && now - this.turnStart > this.getTimeout()) {
                // Out of time: check if it is free, else fold.
                this.takeAction(4);
            }
            return;
        }
        if (now >= this.nextTime) {
            this.runStep();
        }
    }

    /**
     * Does the next step of the hand and queues its events.
     */
    final void runStep() {
        switch (this.step) {
            case SETUP:
                this.seatPlayers();
                this.step = NEW_HAND;
                this.pause(1000);
                break;
            case NEW_HAND:
                this.dealHand();
                this.step = ACT;
                this.pause(1000);
                break;
            case ACT:
                this.nextAction();
                break;
            case END_ROUND:
                this.endRound();
                break;
            case SHOWDOWN:
                // The hands still in are shown.
                for (int i = 0; i < 10; i++) {
                    if (this.inHand(i) && i != this.heroSeat) {
                        this.emitCard(i, this.hole[i][0]);
                        this.emitCard(i, this.hole[i][1]);
                    }
                }
                this.step = AWARD;
                this.pause(1000);
                break;
            case AWARD:
                this.award();
                this.step = BUST;
                this.pause(3000);
                break;
            case BUST:
                this.bustOut();
                break;
            case GAME_OVER:
                // PokerTable ends the game on the hero's own leave event.
                this.emit(13, this.heroSeat, 0);
                this.step = DONE;
                break;
        }
    }

    private void pause(int millis) {
        this.nextTime = System.currentTimeMillis() + millis;
    }

    private void emit(int tag, int seat, int offset) {
        PooledNode event = PooledNode.acquire(tag);
        event.kind = 0;
        event.state = (byte) seat;
        event.offset = offset;
        this.enqueue(event);
    }

    private void emitCard(int seat, int card) {
        PooledNode event = PooledNode.acquire(9);
        event.state = (byte) seat;
        event.priority = (byte) card;
        this.enqueue(event);
    }

    private void seatPlayers() {
        this.game.pendingActor = this.heroSeat;
        this.emit(1, this.heroSeat, 0);
        for (int i = 0; i < 10; i++) {
            if (!this.playing[i]) {
                continue;
            }
            PooledNode event = PooledNode.acquire(20);
            event.state = (byte) i;
            if (i == this.heroSeat) {
                event.tooltip = StringTable.uiTexts[80].toString();
            } else if (this.headsUp) {
                event.tooltip = StringTable.uiTexts[118 + this.level % 4].toString();
            } else {
                event.tooltip = "Player " + (i + 1);
            }
            this.enqueue(event);
            this.emit(4, i, 0);
            this.emit(25, i, this.chips[i]);
        }
    }

    private void dealHand() {
        this.startDealer = this.dealer;
        for (int i = 0; i < 10; i++) {
            this.startChips[i] = this.chips[i];
        }
        this.handNo++;
        // The blinds double every HANDS_PER_LEVEL hands.
        this.bigBlind = START_BLIND << Math.min((this.handNo - 1) / HANDS_PER_LEVEL, 10);
        this.game.stepSize = this.bigBlind;
        this.dealer = this.nextPlaying(this.dealer);
        for (int i = 0; i < 52; i++) {
            this.deck[i] = i;
        }
        for (int i = 51; i > 0; i--) {
            int j = this.random.nextInt(i + 1);
            int card = this.deck[i];
            this.deck[i] = this.deck[j];
            this.deck[j] = card;
        }
        this.deckPos = 0;
        this.boardCount = 0;
        for (int i = 0; i < 5; i++) {
            this.board[i] = -2;
        }
        for (int i = 0; i < 10; i++) {
            this.folded[i] = !this.playing[i];
            this.acted[i] = false;
            this.roundBet[i] = 0;
            this.handBet[i] = 0;
        }
        PooledNode event = PooledNode.acquire(6);
        event.text = "#" + this.handNo;
        this.enqueue(event);
        this.emit(5, this.dealer, 0);
        // Heads-up the dealer posts the small blind and acts first before the flop.
        int small = this.countPlaying() == 2 ? this.dealer : this.nextPlaying(this.dealer);
        int big = this.nextPlaying(small);
        this.put(small, Math.min(this.bigBlind / 2, this.chips[small]));
        this.emit(8, small, this.roundBet[small]);
        this.put(big, Math.min(this.bigBlind, this.chips[big]));
        this.emit(8, big, this.roundBet[big]);
        this.highBet = Math.max(this.roundBet[small], this.roundBet[big]);
        this.raiseSize = this.bigBlind;
        for (int round = 0; round < 2; round++) {
            int seat = this.dealer;
            for (int n = 0; n < 10; n++) {
                seat = (seat + 1) % 10;
                if (this.playing[seat]) {
                    this.hole[seat][round] = this.deck[this.deckPos++];
                    this.emitCard(seat, seat == this.heroSeat ? this.hole[seat][round] : -1);
                }
            }
        }
        this.emit(7, 0, 0);
        this.toAct = this.nextToAct(big);
    }

    private void put(int seat, int amount) {
        this.chips[seat] -= amount;
        this.roundBet[seat] += amount;
        this.handBet[seat] += amount;
    }

    private int nextPlaying(int seat) {
        for (int n = 0; n < 10; n++) {
            seat = (seat + 1) % 10;
            if (this.playing[seat]) {
                return seat;
            }
        }
        return -1;
    }

    /**
     * The next seat after seat that is still in the hand with chips to act with.
     */
    private int nextToAct(int seat) {
        for (int n = 0; n < 10; n++) {
            seat = (seat + 1) % 10;
            if (this.inHand(seat) && this.chips[seat] > 0) {
                return seat;
            }
        }
        return -1;
    }

    private boolean inHand(int seat) {
        return this.playing[seat] && !this.folded[seat];
    }

    private int countPlaying() {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            if (this.playing[i]) {
                n++;
            }
        }
        return n;
    }

    /**
     * Players still in the current hand.
     */
    public final int getInHandCount() {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            if (this.inHand(i)) {
                n++;
            }
        }
        return n;
    }

    private int pot() {
        int pot = 0;
        for (int i = 0; i < 10; i++) {
            pot += this.handBet[i];
        }
        return pot;
    }

    /**
     * The round is over when one player is left, or when everyone who can still bet has acted
     * and matched the highest bet (a lone player who matched has no one to bet against).
     */
    final boolean roundOver() {
        if (this.getInHandCount() < 2) {
            return true;
        }
        int canAct = 0;
        boolean open = false;
        for (int i = 0; i < 10; i++) {
            if (this.inHand(i) && this.chips[i] > 0) {
                canAct++;
                if (!this.acted[i] || this.roundBet[i] < this.highBet) {
                    open = true;
                }
            }
        }
        if (canAct == 1 && this.roundBet[this.toAct] >= this.highBet) {
            return true;
        }
        return !open;
    }

    private void nextAction() {
        if (this.toAct < 0 || this.roundOver()) {
            this.step = END_ROUND;
            this.pause(500);
            return;
        }
        int seat = this.toAct;
        int toCall = this.highBet - this.roundBet[seat];
        if (seat == this.heroSeat) {
            PooledNode event = PooledNode.acquire(11);
            event.width = Math.min(toCall, this.chips[seat]);
            event.height = Math.min(toCall + this.raiseSize, this.chips[seat]);
            event.count = -1;
            this.enqueue(event);
            this.turnStart = 0L;
            this.step = HERO;
            return;
        }
        this.act(seat, this.decide(seat));
    }

    /**
     * Applies an action: -1 folds, 0 checks, a call amount calls and more raises (the chips the
     * seat puts in now). The step after waits a moment, as a player would.
     */
    final void act(int seat, int amount) {
        int toCall = this.highBet - this.roundBet[seat];
        if (amount < 0) {
            this.folded[seat] = true;
            this.emit(17, seat, 0);
        } else if (toCall == 0 && amount == 0) {
            this.emit(16, seat, 0);
        } else if (amount <= toCall || this.chips[seat] <= toCall) {
            this.put(seat, Math.min(toCall, this.chips[seat]));
            this.emit(15, seat, this.chips[seat] == 0 ? 0 : -1);
        } else {
            amount = Math.min(Math.max(amount, toCall + this.raiseSize), this.chips[seat]);
            this.put(seat, amount);
            if (this.roundBet[seat] - this.highBet > this.raiseSize) {
                this.raiseSize = this.roundBet[seat] - this.highBet;
            }
            this.highBet = this.roundBet[seat];
            // A raise opens the round again for everyone else.
            for (int i = 0; i < 10; i++) {
                this.acted[i] = false;
            }
            this.emit(8, seat, this.roundBet[seat]);
        }
        this.acted[seat] = true;
        this.toAct = this.nextToAct(seat);
        this.step = ACT;
        this.pause(700);
    }

    private void endRound() {
        this.emit(12, 0, this.pot());
        for (int i = 0; i < 10; i++) {
            this.roundBet[i] = 0;
            this.acted[i] = false;
        }
        this.highBet = 0;
        this.raiseSize = this.bigBlind;
        if (this.getInHandCount() < 2) {
            this.step = AWARD;
            this.pause(500);
            return;
        }
        if (this.boardCount == 5) {
            this.step = SHOWDOWN;
            this.pause(500);
            return;
        }
        int cards = this.boardCount == 0 ? 3 : 1;
        for (int i = 0; i < cards; i++) {
            this.board[this.boardCount++] = this.deck[this.deckPos++];
            this.emitCard(-1, this.board[this.boardCount - 1]);
        }
        this.emit(7, 0, 0);
        this.toAct = this.nextToAct(this.dealer);
        this.step = ACT;
        this.pause(1000);
    }

    /**
     * Pays the pots: each level of the hand's bets goes to the best hand among the seats still in
     * that put in that much. A hand everyone else folded is paid unseen (category -1).
     */
    private void award() {
        int[] won = new int[10];
        int[] rank = new int[10];
        boolean contested = this.getInHandCount() > 1;
        for (int i = 0; i < 10; i++) {
            rank[i] = this.inHand(i) && contested ? PokerTable.rankHand(this.hole[i], this.board, 5) : 0;
        }
        int[] left = new int[10];
        for (int i = 0; i < 10; i++) {
            left[i] = this.handBet[i];
        }
        while (true) {
            int cap = Integer.MAX_VALUE;
            for (int i = 0; i < 10; i++) {
                if (this.inHand(i) && left[i] > 0 && left[i] < cap) {
                    cap = left[i];
                }
            }
            if (cap == Integer.MAX_VALUE) {
                break;
            }
            boolean[] eligible = new boolean[10];
            int best = -1;
            int winners = 0;
            for (int i = 0; i < 10; i++) {
                eligible[i] = this.inHand(i) && left[i] > 0;
                if (eligible[i] && rank[i] > best) {
                    best = rank[i];
                    winners = 0;
                }
                if (eligible[i] && rank[i] == best) {
                    winners++;
                }
            }
            int share = 0;
            for (int i = 0; i < 10; i++) {
                int take = Math.min(left[i], cap);
                share += take;
                left[i] -= take;
            }
            // An odd chip goes to the first winner after the dealer.
            int odd = share % winners;
            int seat = this.dealer;
            for (int n = 0; n < 10; n++) {
                seat = (seat + 1) % 10;
                if (eligible[seat] && rank[seat] == best) {
                    won[seat] += share / winners + odd;
                    odd = 0;
                }
            }
        }
        // Bets no one still in could match go to the best hand left.
        int rest = 0;
        for (int i = 0; i < 10; i++) {
            rest += left[i];
        }
        if (rest > 0) {
            int best = -1;
            for (int i = 0; i < 10; i++) {
                if (this.inHand(i) && (best < 0 || rank[i] > rank[best])) {
                    best = i;
                }
            }
            won[best] += rest;
        }
        this.emit(21, 0, 0);
        for (int i = 0; i < 10; i++) {
            if (won[i] > 0) {
                this.chips[i] += won[i];
                PooledNode event = PooledNode.acquire(14);
                event.state = (byte) i;
                event.offset = won[i];
                event.phase = (byte) (contested ? rank[i] >> 20 : -1);
                this.enqueue(event);
            }
        }
    }

    private void bustOut() {
        for (int i = 0; i < 10; i++) {
            if (this.playing[i] && this.chips[i] == 0 && i != this.heroSeat) {
                this.playing[i] = false;
                this.emit(13, i, 0);
            }
        }
        int left = this.countPlaying();
        if (this.chips[this.heroSeat] == 0) {
            this.playing[this.heroSeat] = false;
            this.place = left;
        } else if (left == 1) {
            this.place = 1;
        }
        this.step = this.place > 0 ? GAME_OVER : NEW_HAND;
        this.pause(1000);
    }

    /**
     * The computer's choice for seat, as act takes it: -1 fold, 0 check, else the chips put in.
     * Its hand's chance to win is weighed against the price of calling; the level sets how well
     * that chance is judged and how boldly it bets.
     */
    final int decide(int seat) {
        int toCall = this.highBet - this.roundBet[seat];
        int pot = this.pot();
        int opponents = this.getInHandCount() - 1;
        int chance = this.chance(seat, opponents);
        if (this.level == 1) {
            // Level 1 judges its hand alone, and then allows for the players still in.
            chance = chance * 2 / (opponents + 1);
        }
        int[] noise = {0, 10, 10, 5};
        chance += this.random.nextInt(2 * noise[this.level] + 1) - noise[this.level];
        int price = toCall * 100 / (pot + toCall);
        // Levels 2 and 3 raise a hand well above its share against the players still in.
        int raiseAt = this.level < 2 ? 60 : 200 / (opponents + 2);
        if (this.level == 0) {
            // A beginner raises the least with two pair or better and calls any bet up to half
            // its chips.
            raiseAt = 70;
            if (toCall * 2 <= this.chips[seat]) {
                price = 0;
            }
        } else if (this.level == 3 && toCall == 0 && this.random.nextInt(10) == 0) {
            // Now and then it bets a weak hand to take the pot.
            chance = raiseAt;
        }
        if (chance >= raiseAt && this.chips[seat] > toCall) {
            int size = toCall + this.raiseSize;
            if (this.level >= 2) {
                size = toCall + (pot + toCall) * (chance - raiseAt + 40) / 100;
            }
            return Math.min(Math.max(size, toCall + this.raiseSize), this.chips[seat]);
        }
        if (toCall == 0) {
            return 0;
        }
        if (chance >= price) {
            return toCall;
        }
        return -1;
    }

    /**
     * The hand's chance in 100 to win. Levels 0 and 1 judge from the hand's category (level 1
     * counts a hand the board makes alone as nothing); levels 2 and 3 deal the unseen cards out
     * many times against the opponents still in.
     */
    final int chance(int seat, int opponents) {
        int[] cards = this.hole[seat];
        if (this.level < 2) {
            if (this.boardCount < 3) {
                int high = Math.max(cards[0] % 13, cards[1] % 13);
                int score = high * 2 + 10;
                if (cards[0] % 13 == cards[1] % 13) {
                    score += 30;
                }
                if (cards[0] / 13 == cards[1] / 13) {
                    score += 6;
                }
                return Math.min(score, 95);
            }
            int value = PokerTable.rankHand(cards, this.board, this.boardCount);
            int category = value >> 20;
            if (this.level == 1 && category > 0) {
                byte[] best = PokerTable.selectBestFive(cards, this.board, value);
                boolean used = false;
                for (int i = 0; i < 5; i++) {
                    used |= best[i] == cards[0] || best[i] == cards[1];
                }
                if (!used) {
                    category = 0;
                }
            }
            return Math.min(30 + category * 20, 100);
        }
        int samples = this.level == 2 ? 100 : 300;
        int[] pack = new int[52];
        int size = 0;
        for (int c = 0; c < 52; c++) {
            boolean known = c == cards[0] || c == cards[1];
            for (int i = 0; i < this.boardCount; i++) {
                known |= this.board[i] == c;
            }
            if (!known) {
                pack[size++] = c;
            }
        }
        int[] full = new int[5];
        int[] other = new int[2];
        int wins = 0;
        for (int s = 0; s < samples; s++) {
            int drawn = 0;
            for (int i = 0; i < 5; i++) {
                if (i < this.boardCount) {
                    full[i] = this.board[i];
                } else {
                    full[i] = this.draw(pack, size, drawn++);
                }
            }
            int mine = PokerTable.rankHand(cards, full, 5);
            int beat = 0;
            int tied = 0;
            for (int o = 0; o < opponents && beat == 0; o++) {
                other[0] = this.draw(pack, size, drawn++);
                other[1] = this.draw(pack, size, drawn++);
                int theirs = PokerTable.rankHand(other, full, 5);
                if (theirs > mine) {
                    beat++;
                } else if (theirs == mine) {
                    tied++;
                }
            }
            if (beat == 0) {
                wins += 100 / (tied + 1);
            }
        }
        return wins / samples;
    }

    // Partial shuffle: swaps a random unseen card into place n and returns it.
    private int draw(int[] pack, int size, int n) {
        int j = n + this.random.nextInt(size - n);
        int card = pack[j];
        pack[j] = pack[n];
        pack[n] = card;
        return card;
    }

    public final boolean isOnline() {
        return false;
    }

    public final long getTimeout() {
        return 20000L;
    }

    /**
     * Buys in and starts the game with every seat of the table type taken.
     */
    public final void requestBuyIn(int amount) {
        if (this.step != STOPPED) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            this.playing[i] = !this.headsUp || i == this.heroSeat || i == (this.heroSeat + 1) % 10;
            this.chips[i] = this.playing[i] ? START_CHIPS : 0;
        }
        this.step = SETUP;
    }

    /**
     * The hero takes seat.
     */
    public final void requestSeat(int seat) {
        this.heroSeat = seat;
    }

    public final void sitIn() {
    }

    public final void sendChat(String message) {
    }

    /**
     * The hero bets or raises, putting amount chips in now.
     */
    public final void placeBet(int amount) {
        if (this.step != HERO) {
            return;
        }
        this.act(this.heroSeat, Math.max(amount, 0));
    }

    /**
     * The hero's action: 1 folds, 2 checks or calls, 4 checks if free, else folds.
     */
    public final void takeAction(int action) {
        if (this.step != HERO) {
            return;
        }
        int toCall = this.highBet - this.roundBet[this.heroSeat];
        if (action == 2) {
            this.act(this.heroSeat, toCall);
        } else if (action == 4 && toCall == 0) {
            this.act(this.heroSeat, 0);
        } else {
            this.act(this.heroSeat, -1);
        }
    }

    public final void refreshTable() {
    }

    public final void updateBankroll() {
    }

    public final void setAutoFold(boolean enabled) {
    }

    /**
     * Fast forward: plays the rest of the hand at once and applies its events without animation.
     */
    public final void startTable() {
        while (this.step >= ACT && this.step <= BUST && this.step != HERO) {
            this.runStep();
            this.drainEvents();
        }
        this.pause(2000);
    }
}
