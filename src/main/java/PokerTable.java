/**
 * Runs one poker table screen. Game events are queued as pooled nodes by enqueue, and update takes
 * them off one per frame, only while the renderer is not animating. processEvent applies each
 * event by its tag to the Game model, the controls, the log and the sound player, and keeps
 * per-hand bookkeeping that case 6 resets; that bookkeeping feeds the showdown record and the
 * hand-history lines. attachGame must run after construction and before any event is processed,
 * because it sets game, popupMenu and soundPlayer, which later calls use. Key presses go to the
 * popup menu while it is open, and otherwise to the controls and then the renderer; the static
 * rankHand and selectBestFive score seven cards and pick the best five.
 */
public abstract class PokerTable extends Screen implements ActionListener {
    /**
     * Circular buffer. The live entries run from queueHead for queueSize slots, wrapping at the
     * array length, and queueTail is the next free slot. Both access methods are synchronized on
     * this table.
     */
    private PooledNode[] eventQueue;
    /**
     * Equals eventQueue.length exactly when the next enqueue has to grow the array.
     */
    int queueSize;
    private int queueHead;
    private int queueTail;

    /**
     * Called once from the constructor, so the array exists before any enqueue can reach it.
     */
    private void initQueue() {
        // Starts with 100 slots. Head and tail wrap modulo the array length.
        eventQueue = new PooledNode[100];
        queueSize = 0;
        queueHead = 0;
        queueTail = 0;
    }

    public final synchronized void enqueue(PooledNode event) {
        // A full queue doubles, its events kept in order from the head.
        if (queueSize == eventQueue.length) {
            PooledNode[] grown = new PooledNode[queueSize * 2];
            for (int i = 0; i < queueSize; i++)
                grown[i] = eventQueue[(queueHead + i) % queueSize];
            eventQueue = grown;
            queueHead = 0;
            queueTail = queueSize;
        }
        // After a grow, the new event lands at index queueSize of the doubled array, so a free
        // slot exists at this point.
        eventQueue[queueTail] = event;
        queueTail = (queueTail + 1) % eventQueue.length;
        queueSize++;
    }

    public final synchronized PooledNode dequeue() {
        // A null result is the stop signal for both drainEvents and update.
        if (queueSize == 0) return null;

        PooledNode event = eventQueue[queueHead];
        // Clearing the slot drops the ring's reference. The caller then owns the node and releases
        // it back to the pool after processing it.
        eventQueue[queueHead] = null;
        queueHead = (queueHead + 1) % eventQueue.length;
        queueSize--;
        return event;
    }
    public DisplayMode renderer;
    public MenuScreen controls;
    public MenuPanel popupMenu;
    public boolean menuVisible;
    public boolean leavePending;
    public StringBuffer logBuffer;
    public Game game;
    /**
     * Starts at 0, and requestLeave sets 1. An online hero leaving in case 13 sets 2 and stamps
     * phaseStartTime, and case 6 turns 2 into 3. update calls finishHand in phase 3, or in phase 2
     * once more than 3000 ms have passed.
     */
    private int phase;
    private long phaseStartTime;
    /**
     * The last event.width seen by case 11, passed to setMenuItems.
     */
    private int lastAction;
    /**
     * Reset to 0 before each event. Only case 14 sets it to 1, which makes the log line show even
     * when option flag 3 is off.
     */
    public int messageFlag;
    /**
     * Limits sendShowdown to one call per hand. Case 14 or a hero fold in case 17 sets it, and
     * case 6 clears it.
     */
    public boolean resultShown;
    /**
     * Set by requestLeave. finishHand then goes to the main menu instead of pushing the bankroll
     * and requesting a reconnect.
     */
    private boolean leaveRequested;
    /**
     * Running sum of this hand's case 14 award amounts, compared with getPotTotal to tell when
     * every award has arrived.
     */
    private long amountCommitted;
    /**
     * The hero's stack at attach and after each startHand. Case 14 compares the final position
     * against it to decide heroWon.
     */
    private long startStack;
    /**
     * First seat awarded in this hand, or -1.
     */
    private int firstActor;
    private boolean roundComplete;
    /**
     * Turns true once a later award goes to a seat other than firstActor, which selects text 114
     * for the award line.
     */
    private boolean differentActor;
    /**
     * Result of the first saveHandHistory(true) call this hand, made in case 8 while an online
     * hero is active. Every later hand-history write is gated on it.
     */
    private boolean sendLogs;
    /**
     * Rebuilt on each case 14 event and saved right after the award line when logging is on.
     */
    private StringBuffer summaryBuffer;
    /**
     * Paired by index with soundMimeTypes. After the mapping in playSound, the ids used in this
     * class reach the player as 0 to 3.
     */
    private static final String[] soundFiles = new String[]{"alert.mid", "call.mid", "fold.mid", "win.mid"};
    private static final String[] soundMimeTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi"};
    public SoundPlayer soundPlayer;
    /**
     * The street on which the hero folded, or -1. It blocks canAct and is passed to
     * recordHighScore.
     */
    private int foldStreet = -1;
    /**
     * heroAwarded is set when any award goes to the hero's seat. heroWon also needs the stack test
     * in case 14, and case 6 resets both.
     */
    private boolean heroWon = false;
    private boolean heroAwarded = false;
    /**
     * Set by key 35 or by sitting out through the Cashier item, and cleared by key 42 or the Sit
     * Out item. When set, case 23 moves the controls to state 3 after showing the pending state.
     */
    public boolean chatHidden;

    /**
     * The object pool and the queue are set up first, so events can be enqueued at once. The
     * display state chooses one of two renderer and control pairs, and the same state test recurs
     * in attachGame and processEvent.
     */
    public PokerTable() {
        super(DisplayHolder.getInstance().getGraphics());
        this.logBuffer = new StringBuffer(100);
        this.resultShown = false;
        this.amountCommitted = 0L;
        this.startStack = 0L;
        this.firstActor = -1;
        this.roundComplete = false;
        this.differentActor = false;
        this.sendLogs = false;
        this.summaryBuffer = new StringBuffer(0);
        PooledNode.initPool();
        this.initQueue();
        this.listener = this;
        this.phase = 0;
        if (DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
            this.renderer = new GraphicsRenderer(this, DisplayHolder.getInstance().getGraphics());
            this.controls = new BottomBar(this, DisplayHolder.getInstance().getGraphics());
        } else {
            this.renderer = new BattleView(this, DisplayHolder.getInstance().getGraphics());
            this.controls = new ActionBar(this, DisplayHolder.getInstance().getGraphics());
        }
        this.menuVisible = false;
    }

    /**
     * The second argument of each addItem is the id that onKeyPressed switches on and
     * setVisibleById uses. addSubItem(1, ...) nests the option toggles under Settings, which has
     * id 1.
     */
    private void initPopupMenu() {
        this.popupMenu = new MenuPanel();
        this.popupMenu.addItem(this.game.menuId, -1, 3);
        this.popupMenu.addItem(new StringBuffer("Chat Mode"), 5, 0);
        this.popupMenu.addItem(new StringBuffer("Settings"), 1, 2);
        this.popupMenu.addItem(new StringBuffer("Sit In"), 8, 0);
        this.popupMenu.addItem(new StringBuffer("Sit Out"), 9, 0);
        this.popupMenu.addItem(new StringBuffer("Cashier"), 7, 0);
        this.popupMenu.addItem(new StringBuffer("Leave"), 10, 0);
        this.popupMenu.addSubItem(1, new StringBuffer("Auto post blinds"), 32, 1);
        this.popupMenu.addSubItem(1, new StringBuffer("Sound"), 31, 1);
        this.popupMenu.addSubItem(1, new StringBuffer("In-turn options"), 33, 1);
        this.popupMenu.addSubItem(1, new StringBuffer("4-color deck"), 35, 1);
        this.popupMenu.addSubItem(1, new StringBuffer("Fast forward"), 36, 1);
        this.popupMenu.addSubItem(1, new StringBuffer("Receive Chat"), 30, 1);
        this.popupMenu.addSubItem(1, new StringBuffer("Time limit"), 38, 1);
        PokerGameScreen.getInstance().setMenuOptions(this.popupMenu);
        // In-turn options starts checked, matching allowBack set just below, and case 33 of
        // onKeyPressed keeps the two in step.
        this.popupMenu.setCheckedById(33, true);
        this.controls.allowBack = true;
    }

    /**
     * Online tables hide time limit, fast forward, sit in and sit out. Offline tables hide chat
     * mode, receive chat, cashier, sit in, sit out and auto-post. The other items stay visible.
     */
    public final void attachGame(Game game, boolean fastMode) {
        this.game = game;
        this.initPopupMenu();
        this.leavePending = false;
        if (this.isOnline()) {
            this.popupMenu.setVisibleById(38, false);
            this.popupMenu.setVisibleById(37, false);
            this.popupMenu.setVisibleById(36, false);
            this.popupMenu.setVisibleById(9, false);
            this.popupMenu.setVisibleById(8, false);
            PokerGameScreen.getInstance().setHandHistoryText(null);
        } else {
            this.popupMenu.setVisibleById(5, false);
            this.popupMenu.setVisibleById(30, false);
            this.popupMenu.setVisibleById(7, false);
            this.popupMenu.setVisibleById(9, false);
            this.popupMenu.setVisibleById(8, false);
            this.popupMenu.setVisibleById(32, false);
        }
        // An offline heads-up table starts with seat 0 active and shown.
        if (!this.isOnline() && DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
            this.game.setActiveSeat(0);
            GraphicsRenderer.computeSlotPositions(0, 0);
        }
        this.controls.setGameState(game);
        this.renderer.resetPending = fastMode;
        this.renderer.updateScene(game);
        // Taken here so the first hand has a baseline before any case 6 event arrives.
        this.startStack = game.getStack(game.mySeat);
        this.soundPlayer = new SoundPlayer(soundFiles, soundMimeTypes, 100);
        this.soundPlayer.start();
        // Sound starts from stored option flag 0, and menu item 31 changes it later.
        this.soundPlayer.enabled = PokerGameScreen.optionFlags[0];
    }

    /**
     * Applies every queued event at once, skipping the animation wait that update observes, and
     * returns each node to the pool. The renderer and control clocks are restarted afterwards.
     */
    public final void drainEvents() {
        PooledNode event;
        while ((event = this.dequeue()) != null) {
            this.processEvent(event);
            PooledNode.release(event);
        }
        this.renderer.resetUpdateClock();
        this.controls.restartClock();
    }

    @Override
    public void update() {
        // && binds tighter than ||, so phase 3 finishes at once and phase 2 only after 3000 ms.
        if (this.phase == 3 || this.phase == 2 && System.currentTimeMillis() - this.phaseStartTime > 3000L) {
            this.finishHand();
        }
        if (!this.renderer.isAnimating()) {
            PooledNode event;
            if ((event = this.dequeue()) != null) {
                this.processEvent(event);
                PooledNode.release(event);
                this.renderer.markDirty();
            }
        }
        this.renderer.updateFrame();
        this.controls.updateAnimation();
        this.renderer.updateLayout();
        this.controls.paintContent();
        // Painted last so the menu sits over the table and the controls.
        if (this.menuVisible) {
            this.popupMenu.paint(0, 305, DisplayHolder.getInstance().getGraphics());
        }
    }

    /**
     * Drops the view objects and shuts the sound player down. Calls that use renderer, controls,
     * popupMenu or soundPlayer must not follow.
     */
    public final void release() {
        this.renderer = null;
        this.controls = null;
        this.popupMenu = null;
        if (this.soundPlayer != null) {
            this.soundPlayer.shutdown();
        }
        this.soundPlayer = null;
    }

    /**
     * Echoes the hero's own chat as "name: message" in the chat view, and increments
     * PokerGameScreen.losses.
     */
    public final void addChatLine(StringBuffer msg) {
        PokerGameScreen.losses++;
        StringBuffer line = new StringBuffer(this.game.getPlayerName(this.game.mySeat).toString());
        line.append(':');
        line.append(' ');
        line.append(msg);
        this.renderer.appendChatText(line);
    }

    public final void showActions(int mask) {
        // The mask is passed on as a control state, the same numbers processEvent uses.
        this.controls.setState(mask);
    }

    /**
     * Bankroll is the balance away from the table plus the hero's current stack. For example,
     * balance 500 and stack 120 give 620, stored as real or play money according to isRealMoney.
     */
    private void sendBankroll() {
        int bankroll = this.game.balance + this.game.getStack(this.game.mySeat);
        if (PokerGameScreen.getInstance().isRealMoney) {
            PokerGameScreen.getInstance().realBalance = bankroll;
        } else {
            PokerGameScreen.getInstance().playBalance = bankroll;
        }
    }

    private void finishHand() {
        // The closing hand-history line is saved only online, with logging on, for a hand whose
        // round did not complete.
        if (this.isOnline() && this.sendLogs && !this.roundComplete) {
            PokerGameScreen.getInstance().setHandHistoryText(StringTable.tableTexts[34].toString());
            PokerGameScreen.getInstance().saveHandHistory(false);
        }
        // Reached from update in phase 3, or in phase 2 after the wait. A requested leave goes to
        // the main menu; otherwise the bankroll is pushed and a reconnect is requested.
        if (this.leaveRequested) {
            this.onLeave();
            PokerGameScreen.getInstance().requestMainMenu();
        } else {
            this.sendBankroll();
            PokerGameScreen.getInstance().requestReconnect();
        }
    }

    /**
     * Acting is blocked once foldStreet is set or the hero's seat is inactive.
     */
    private boolean canAct() {
        // foldStreet is set by the hero's fold in case 17 and reset to -1 by case 6.
        if (this.foldStreet != -1 || !this.game.isActive(this.game.mySeat)) {
            return false;
        }
        return true;
    }

    private void processEvent(PooledNode event) {
        // logBuffer and messageFlag are reset first, then the switch updates model and view and
        // may write a log line. That line is shown only if option flag 3 is on or the event set
        // messageFlag. Tags with no case only do this reset.
        int tag = event.tag;
        this.logBuffer.setLength(0);
        this.messageFlag = 0;
        switch (tag) {
            case 1: {
                // Kind 0 seats the hero. The seat comes from the event when online and from
                // pendingActor when offline, and slot positions are recomputed around it only on
                // the active display.
                if (event.kind == 0) {
                    if (this.isOnline()) {
                        this.game.setActiveSeat(event.state);
                    } else {
                        this.game.setActiveSeat(this.game.pendingActor);
                    }
                    if (DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
                        if (this.isOnline()) {
                            GraphicsRenderer.computeSlotPositions(event.state, 0);
                        } else {
                            GraphicsRenderer.computeSlotPositions(this.game.pendingActor, 0);
                        }
                    }
                    if (this.isOnline()) {
                        this.controls.setState(3);
                    }
                    this.renderer.phase = 0;
                    this.renderer.setMode(0);
                    PokerGameScreen.getInstance().clearHandView();
                } else {
                    // For any other kind, a full table goes to state 11 with a join prompt.
                    // Otherwise a seat update is requested, and on the other display the controls
                    // go to state 2 to offer a seat.
                    if (this.game.isFull()) {
                        this.controls.setState(11);
                        PokerGameScreen.getInstance().showJoinPrompt();
                    } else if (DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
                        this.game.requestSeatUpdate();
                        this.controls.setState(11);
                    } else {
                        this.game.requestSeatUpdate();
                        this.controls.setState(2);
                        this.renderer.phase = 1;
                    }
                }
                break;
            }
            case 2: {
                // Kind 0 passes event.offset to acceptBuyIn; any other kind moves the controls to
                // state 3.
                if (event.kind == 0) {
                    int timeout = event.offset;
                    this.game.acceptBuyIn(timeout);
                    break;
                }
                this.controls.setState(3);
                break;
            }
            case 4: {
                // A seat sits in. For the hero, the online menu shows Chat Mode and Sit Out and
                // hides Sit In, the controls go to state 15, and any open dialog is closed.
                if (event.state == this.game.mySeat) {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[75], new StringBuffer[]{StringTable.uiTexts[80]}));
                    if (this.isOnline()) {
                        this.popupMenu.setVisibleById(5, true);
                        this.popupMenu.setVisibleById(9, true);
                        this.popupMenu.setVisibleById(8, false);
                    }
                    this.controls.setState(15);
                    if (DisplayHolder.getInstance().currentScreen.overlay != null) {
                        DisplayHolder.getInstance().currentScreen.setDialog(null);
                    }
                } else {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[78], new StringBuffer[]{this.game.getPlayerName(event.state)}));
                }
                this.game.setActive(event.state, true);
                break;
            }
            case 5: {
                this.game.dealerSeat = event.state;
                break;
            }
            case 6: {
                // A new hand. A hero leave waiting in phase 2 moves to phase 3, so the next update
                // finishes it without waiting out the 3000 ms.
                if (this.phase == 2) {
                    this.phase = 3;
                }
                this.controls.clearToggled();
                this.heroAwarded = false;
                this.heroWon = false;
                this.foldStreet = -1;
                this.resultShown = false;
                this.game.startHand();
                // Read after startHand, so it is the stack the hero carries into this hand.
                this.startStack = this.game.getStack(this.game.mySeat);
                this.amountCommitted = 0L;
                this.sendLogs = false;
                this.firstActor = -1;
                this.roundComplete = false;
                this.differentActor = false;
                this.logBuffer.setLength(0);
                // event.text is shown as pending text, then logBuffer is emptied so the header is
                // not also written to the log.
                this.logBuffer.append(event.text);
                this.renderer.setPendingText(this.logBuffer, PokerGameScreen.microFont, true);
                this.logBuffer.setLength(0);
                break;
            }
            case 7: {
                this.game.advanceStreet();
                int street = this.game.street;
                // Past street 2, a hero who can act is offered check in state 14. A hero who can
                // no longer act is dropped from state 14 to 0.
                if (street > 2 && this.canAct()) {
                    this.controls.setCanCheck(true);
                    this.controls.setState(14);
                } else if (!this.canAct() && this.controls.state == 14) {
                    this.controls.setState(0);
                }
                // winningHand holds the category from case 9, or -1 after a hero fold. It is shown
                // as a label from street 3 on.
                if (street > 2 && this.game.winningHand >= 0) {
                    this.logBuffer.setLength(0);
                    this.logBuffer.append(MenuScreen.getOptionLabel(this.game.winningHand, true));
                    this.renderer.setPendingText(this.logBuffer, PokerGameScreen.smallFontBold, false);
                    this.logBuffer.setLength(0);
                    break;
                }
                break;
            }
            case 8: {
                // getHighestBet is read before setCommit records this seat's amount, so it tells
                // whether this bet opens the action or meets an existing one.
                byte seat = event.state;
                int amount = event.offset;
                this.controls.requestRepaint();
                this.renderer.recordStageStart(seat);
                this.controls.setCanCheck(false);
                // Before street 2, texts 70/72 are used when there is no bet yet and 69/71
                // otherwise, and the hero acting into an existing bet may still check.
                if (this.game.street < 2) {
                    if (this.game.getHighestBet() == 0) {
                        if (seat == this.game.mySeat) {
                            this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[70], new StringBuffer[]{StringTable.uiTexts[80]}));
                        } else {
                            this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[72], new StringBuffer[]{this.game.getPlayerName(seat)}));
                        }
                    } else if (seat == this.game.mySeat) {
                        this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[69], new StringBuffer[]{StringTable.uiTexts[80]}));
                        this.controls.setCanCheck(true);
                    } else {
                        this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[71], new StringBuffer[]{this.game.getPlayerName(seat)}));
                    }
                    if (this.canAct()) {
                        this.controls.setState(14);
                    }
                    this.game.setCommit(seat, amount);
                    // Hand history starts at most once per hand: once saveHandHistory(true)
                    // returns true, later bets skip the call.
                    if (this.isOnline() && this.game.isActive(this.game.mySeat) && !this.sendLogs) {
                        this.sendLogs = PokerGameScreen.getInstance().saveHandHistory(true);
                    }
                    // A seat left with no chips gets timer 2, the timer the all-in paths also use,
                    // and the hero's controls close.
                    if (this.game.getStack(seat) == 0) {
                        if (seat == this.game.mySeat) {
                            this.controls.setState(0);
                        }
                        this.renderer.startTimer(seat, 2);
                    }
                    break;
                }
                StringBuffer betMsg;
                // From street 2 on, an opening bet uses texts 50/51 and timer 5, and a bet over an
                // existing one uses 73/74 and timer 3. An opponent's bet reopens the hero's
                // controls in state 14 without check.
                if (this.game.getHighestBet() == 0) {
                    if (seat == this.game.mySeat) {
                        betMsg = StringTable.tableTexts[50];
                    } else {
                        betMsg = StringTable.tableTexts[51];
                        if (seat == this.game.targetSeat) {
                            ((GraphicsRenderer)this.renderer).setPhaseActive();
                        }
                        if (this.canAct()) {
                            this.controls.setCanCheck(false);
                            this.controls.setState(14);
                        }
                    }
                    this.renderer.startTimer(seat, 5);
                } else {
                    if (seat == this.game.mySeat) {
                        betMsg = StringTable.tableTexts[73];
                    } else {
                        betMsg = StringTable.tableTexts[74];
                        if (seat == this.game.targetSeat) {
                            ((GraphicsRenderer)this.renderer).setPhaseActive();
                        }
                        if (this.canAct()) {
                            this.controls.setCanCheck(false);
                            this.controls.setState(14);
                        }
                    }
                    this.renderer.startTimer(seat, 3);
                }
                this.game.setCommit(seat, amount);
                // playSound maps 5 to 1, so bets share the call sound.
                this.playSound(5);
                // An empty stack after setCommit overrides the text with 62/64, the texts case 15
                // uses for an all-in with chips committed.
                if (this.game.getStack(seat) == 0) {
                    betMsg = seat == this.game.mySeat ? StringTable.tableTexts[62] : StringTable.tableTexts[64];
                    this.renderer.startTimer(seat, 2);
                }
                // The hero is named by uiTexts[80] and others by seat name. The second argument is
                // the formatted amount.
                StringBuffer[] betArgs = seat == this.game.mySeat ? new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(amount)} : new StringBuffer[]{this.game.getPlayerName(seat), PokerGameScreen.formatAmount(amount)};
                this.logBuffer.append(BitmapFont.format(betMsg, betArgs));
                break;
            }
            case 9: {
                // playSound returns early for 6, so dealing is silent.
                this.playSound(6);
                this.game.dealCard(event.priority, event.state);
                this.controls.requestRepaint();
                // Only an event whose state is -1 goes on to ranking.
                if (event.state != -1) break;
                // count is the length of the leading run of dealt board cards
                // among indices 0..4, and it becomes rankHand's boardCount. Ranking needs at least
                // 3.
                int count = 0;
                int i = 0;
                while (i < 5) {
                    if (this.game.getBoardCard(i) < 0) break;
                    ++i;
                    ++count;
                }
                // With board values 10, 22, 35, -1, -1, count is 3 and ranking runs if the hero's
                // first hole card is known; with two board cards it is skipped. winningHand keeps
                // value >> 20, the category alone.
                if (count < 3 || this.game.getCard(this.game.mySeat, 0) < 0) break;
                int value = PokerTable.rankHand(this.game.holeCards, this.game.boardCards, count);
                this.game.winningHand = value >> 20;
                break;
            }
            case 10: {
                this.logBuffer.append(event.caption);
                break;
            }
            case 11: {
                // When the hero has pre-toggled an action, takeAction(4) sends it at once and
                // confirmExit receives whether the highest bet exceeds the hero's commit.
                // Otherwise the alert plays and the turn menu is filled from the event.
                if (this.controls.toggled) {
                    this.takeAction(4);
                    this.controls.confirmExit(this.game.getHighestBet() > this.game.getCommitted(this.game.mySeat));
                    break;
                }
                this.playSound(0);
                this.lastAction = event.width;
                this.controls.setMenuItems(this.lastAction, event.height, event.count);
                break;
            }
            case 12: {
                this.renderer.startAnimation();
                break;
            }
            case 13: {
                byte seat = event.state;
                if (seat == this.game.mySeat) {
                    if (this.isOnline()) {
                        // Online, a hero who leaves enters phase 2, and update finishes the hand 3
                        // s later. Offline, the hero goes straight to the main menu.
                        this.phase = 2;
                        this.phaseStartTime = System.currentTimeMillis();
                    } else {
                        this.onLeave();
                        PokerGameScreen.getInstance().requestMainMenu();
                    }
                } else {
                    // Another seat left: its name and text 68 are logged and the seat is cleared.
                    this.logBuffer.append(this.game.getPlayerName(seat));
                    this.logBuffer.append(' ');
                    this.logBuffer.append(StringTable.tableTexts[68]);
                    this.game.setLeft(seat);
                    // The freed seat is offered to the player only in control state 11, when the
                    // table is not full and the buy-in is below the balance.
                    if (this.controls.state == 11 && this.game.buyIn < this.game.balance && !this.game.isFull()) {
                        this.game.pendingActor = seat;
                        this.controls.setState(2);
                        this.renderer.phase = 1;
                    }
                    this.renderer.markDirty();
                    this.controls.requestRepaint();
                    // If the departure ended the hand, bets are cleared and a new hand is started
                    // before the next event.
                    if (this.game.isHandOver()) {
                        this.game.clearBets();
                        this.game.startHand();
                        this.renderer.clearPendingText();
                    }
                }
                break;
            }
            case 14: {
                // A pot award. Each award adds to amountCommitted, and nothing shows until the sum
                // reaches getPotTotal. With a total of 400, awards of 300 then 100 display only on
                // the second event.
                byte seat = event.state;
                byte handRank = event.phase;
                int amount = event.offset;
                this.game.award(seat, amount);
                this.amountCommitted += amount;
                this.summaryBuffer.setLength(0);
                // Rebuilt on every award from text 106, uiTexts[65] and the formatted reserve.
                this.summaryBuffer.append(StringTable.tableTexts[106]);
                this.summaryBuffer.append(StringTable.uiTexts[65]);
                this.summaryBuffer.append(PokerGameScreen.formatAmount(this.game.reserve, true));
                // The first awarded seat is remembered, and an award to any other seat sets
                // differentActor.
                if (this.firstActor == -1) {
                    this.firstActor = seat;
                    this.differentActor = false;
                } else if (this.firstActor != seat) {
                    this.differentActor = true;
                }
                // roundComplete latches once the running total reaches getPotTotal. Before that,
                // this event only updates the totals.
                if (this.amountCommitted >= this.game.getPotTotal()) {
                    this.roundComplete = true;
                }
                if (seat == this.game.mySeat) {
                    this.heroAwarded = true;
                }
                // Before completion this event has written nothing to logBuffer, so nothing
                // reaches the log.
                if (!this.roundComplete) break;
                this.controls.updateAnimation();
                // The win sound and heroWon need the hero to be active, to have been awarded a
                // pot this hand, and to end above startStack once pot share and reserve are counted.
                if (this.game.isActive(this.game.mySeat) && this.startStack < this.game.getStack(this.game.mySeat) + this.game.getPotShare(this.game.mySeat) + this.game.reserve && this.heroAwarded) {
                    this.heroWon = true;
                    this.playSound(3);
                }
                // A hero fold in case 17 may already have sent the record and set resultShown,
                // which prevents a second send.
                if (!this.resultShown) {
                    this.sendShowdown();
                    this.resultShown = true;
                }
                // Seats 0 to 9 with a positive pot share get their chips animated back and their
                // stage value set to that share.
                for (int i = 0; i < 10; ++i) {
                    if (this.game.getPotShare(i) <= 0) continue;
                    this.renderer.reverseAnimation(i);
                    this.renderer.recordStageEnd(i);
                    this.renderer.setStageValue(i, this.game.getPotShare(i));
                }
                // A handRank of -1 gives the award text without a hand, 84/86. Online with logging
                // on, the line and then the summary are each saved as hand-history text.
                if (handRank == -1) {
                    if (seat == this.game.mySeat) {
                        this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[84], new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(amount)}));
                    } else {
                        this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[86], new StringBuffer[]{this.game.getPlayerName(seat), PokerGameScreen.formatAmount(amount)}));
                    }
                    if (this.isOnline() && this.sendLogs) {
                        PokerGameScreen.getInstance().setHandHistoryText(this.logBuffer.toString());
                        PokerGameScreen.getInstance().saveHandHistory(false);
                        PokerGameScreen.getInstance().setHandHistoryText(this.summaryBuffer.toString());
                        PokerGameScreen.getInstance().saveHandHistory(false);
                    }
                } else if (this.differentActor) {
                    this.logBuffer.append(StringTable.tableTexts[114]);
                    if (this.isOnline() && this.sendLogs) {
                        PokerGameScreen.getInstance().setHandHistoryText(this.logBuffer.toString());
                        PokerGameScreen.getInstance().saveHandHistory(false);
                        PokerGameScreen.getInstance().setHandHistoryText(this.summaryBuffer.toString());
                        PokerGameScreen.getInstance().saveHandHistory(false);
                    }
                } else if (this.game.getBoardCard(4) >= 0 && this.game.getCard(seat, 1) >= 0) {
                    if (seat == this.game.mySeat) {
                        this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[85], new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(amount), MenuScreen.getOptionLabel(handRank, false)}));
                    } else {
                        this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[87], new StringBuffer[]{this.game.getPlayerName(seat), PokerGameScreen.formatAmount(amount), MenuScreen.getOptionLabel(handRank, false)}));
                    }
                    if (this.isOnline() && this.sendLogs) {
                        PokerGameScreen.getInstance().setHandHistoryText(this.logBuffer.toString());
                        PokerGameScreen.getInstance().saveHandHistory(false);
                        PokerGameScreen.getInstance().setHandHistoryText(this.summaryBuffer.toString());
                        PokerGameScreen.getInstance().saveHandHistory(false);
                    }
                    int[] hw = new int[]{this.game.getCard(seat, 0), this.game.getCard(seat, 1)};
                    int[] board = this.game.boardCards;
                    byte[] winPlayer = PokerTable.selectBestFive(hw, board, PokerTable.rankHand(hw, board, 5));
                    for (int j = 0; j < 5; ++j) {
                        boolean onBoard = false;
                        for (int k = 0; k < 5; ++k) {
                            // Compares card values, so a board card is marked held only if the
                            // same value is among the chosen five.
                            onBoard |= board[j] == winPlayer[k];
                        }
                        this.game.setCardHeld(j, onBoard);
                    }
                    for (int j = 0; j < 2; ++j) {
                        // Only the awarded seat's hole cards can be flagged, and each only if it
                        // is among the best five; every other seat's two flags are cleared.
                        for (int k = 0; k < 10; ++k) {
                            if (k == seat) {
                                boolean found = false;
                                for (int m = 0; m < 5; ++m) {
                                    found |= hw[j] == winPlayer[m];
                                }
                                this.game.setCardFlag(seat, j, found);
                            } else {
                                this.game.setCardFlag(k, j, false);
                            }
                        }
                    }
                }
                // Forces the log line out regardless of option flag 3.
                this.messageFlag = 1;
                int controlState = this.controls.state;
                // The award message pops up except in control states 2, 3, 6, 8, 9, 11 and 12.
                if (controlState != 2 && controlState != 3 && controlState != 6 && controlState != 8 && controlState != 11 && controlState != 9 && controlState != 12) {
                    this.controls.showMessage(this.logBuffer);
                }
                break;
            }
            case 15: {
                // An amount of -1 is a call: texts 53/55 and timer 2 if the call empties the
                // stack, otherwise 52/54 and timer 4. Any other amount is an all-in.
                byte seat = event.state;
                int amount = event.offset;
                this.renderer.recordStageStart(seat);
                if (amount == -1) {
                    StringBuffer[] nameArgs = seat == this.game.mySeat ? new StringBuffer[]{StringTable.uiTexts[80]} : new StringBuffer[]{this.game.getPlayerName(seat)};
                    this.game.call(seat);
                    this.playSound(1);
                    StringBuffer sitOutText;
                    if (this.game.getStack(seat) == 0) {
                        sitOutText = seat == this.game.mySeat ? StringTable.tableTexts[53] : StringTable.tableTexts[55];
                        this.renderer.startTimer(seat, 2);
                    } else {
                        sitOutText = seat == this.game.mySeat ? StringTable.tableTexts[52] : StringTable.tableTexts[54];
                        this.renderer.startTimer(seat, 4);
                    }
                    if (seat == this.game.targetSeat) {
                        ((GraphicsRenderer)this.renderer).setPhaseActive();
                    }
                    this.logBuffer.append(BitmapFont.format(sitOutText, nameArgs));
                    break;
                }
                this.game.allIn(seat);
                // mySeat > -1 keeps the all-in test off when the hero has no seat.
                if (this.game.mySeat > -1 && this.game.isAllIn(this.game.mySeat)) {
                    this.controls.setState(0);
                }
                StringBuffer streetString;
                StringBuffer[] fillText;
                // The all-in text includes the committed amount only when it is positive;
                // otherwise texts 61/63 carry just the name.
                if (this.game.getCommitted(seat) > 0) {
                    streetString = seat == this.game.mySeat ? StringTable.tableTexts[62] : StringTable.tableTexts[64];
                    fillText = seat == this.game.mySeat ? new StringBuffer[]{StringTable.uiTexts[80], PokerGameScreen.formatAmount(this.game.getCommitted(seat))} : new StringBuffer[]{this.game.getPlayerName(seat), PokerGameScreen.formatAmount(this.game.getCommitted(seat))};
                } else {
                    streetString = seat == this.game.mySeat ? StringTable.tableTexts[61] : StringTable.tableTexts[63];
                    fillText = seat == this.game.mySeat ? new StringBuffer[]{StringTable.uiTexts[80]} : new StringBuffer[]{this.game.getPlayerName(seat)};
                }
                this.logBuffer.append(BitmapFont.format(streetString, fillText));
                this.renderer.startTimer(seat, 2);
                break;
            }
            case 16: {
                // A check. playSound returns early for 4, so it is silent, and for the target seat
                // the renderer's phase opens.
                byte seat = event.state;
                this.renderer.recordStageStart(seat);
                this.game.check(seat);
                this.playSound(4);
                if (seat == this.game.mySeat) {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[56], new StringBuffer[]{StringTable.uiTexts[80]}));
                } else {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[57], new StringBuffer[]{this.game.getPlayerName(seat)}));
                    if (seat == this.game.targetSeat) {
                        ((GraphicsRenderer)this.renderer).setPhaseOpen();
                    }
                }
                this.renderer.startTimer(seat, 1);
                break;
            }
            case 17: {
                byte seat = event.state;
                if (seat == this.game.mySeat) {
                    // A non-negative foldStreet makes canAct false until case 6 resets it.
                    // sendShowdown also passes it to the record.
                    this.foldStreet = this.game.street;
                    // sendShowdown runs before game.fold(seat), so it reads the model as it was
                    // before the fold, and resultShown then stops case 14 from sending a second
                    // record.
                    this.sendShowdown();
                    this.resultShown = true;
                    // Clearing winningHand stops case 7 from showing a hand label for the rest of
                    // the hand.
                    this.game.winningHand = -1;
                    this.renderer.clearPendingText();
                }
                this.renderer.recordStageStart(seat);
                this.game.fold(seat);
                this.playSound(2);
                if (seat == this.game.mySeat) {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[59], new StringBuffer[]{StringTable.uiTexts[80]}));
                } else {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[60], new StringBuffer[]{this.game.getPlayerName(seat)}));
                    if (seat == this.game.targetSeat) {
                        ((GraphicsRenderer)this.renderer).setPhaseClosing();
                    }
                }
                this.renderer.startTimer(seat, 0);
                break;
            }
            case 18: {
                // Chat from another seat, shown as "name: caption".
                StringBuffer displayText = new StringBuffer();
                displayText.append(this.game.getPlayerName(event.state));
                displayText.append(':');
                displayText.append(' ');
                displayText.append(event.caption);
                this.renderer.appendChatText(displayText);
                break;
            }
            case 19: {
                int seat = event.state;
                // Blind prompts are only for the hero's seat, with event.offset passed to
                // askBlindPost.
                if (this.game.mySeat == seat) {
                    this.controls.askBlindPost(event.offset);
                    break;
                }
                break;
            }
            case 20: {
                byte seat = event.state;
                StringBuffer text = new StringBuffer(event.tooltip);
                // When the joining seat is the one offered to the player in control state 2, the next
                // free seat is offered. Controls move to 11 once no seat is free.
                if (this.controls.state == 2 && this.game.pendingActor == seat) {
                    this.game.requestSeatUpdate();
                }
                this.game.setPlayerText(seat, text);
                if (this.controls.state == 2 && this.game.pendingActor == -1) {
                    this.controls.setState(11);
                }
                this.logBuffer.append(text);
                this.logBuffer.append(' ');
                this.logBuffer.append(StringTable.tableTexts[77]);
                this.controls.requestRepaint();
                break;
            }
            case 21: {
                // The reserve feeds the case 14 summary and its heroWon stack test.
                this.game.reserve = event.offset;
                break;
            }
            case 22: {
                // On the active display, auto-fold is turned on, the controls go to state 13 and a
                // pending dialog is flagged; otherwise the controls go to state 6.
                if (DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
                    this.setAutoFold(true);
                    this.controls.setState(13);
                    PokerGameScreen.getInstance().dialogPending = true;
                    break;
                }
                this.controls.setState(6);
                break;
            }
            case 23: {
                byte seat = event.state;
                // While no leave is pending, the hero's own sit-out also updates the menu and
                // controls. Out of chips, an offline table closes the controls and an online one
                // resets the hand and shows state 3; with chips, the pending state is shown, or
                // state 3 when chatHidden is set.
                if (!this.leavePending) {
                    if (seat == this.game.mySeat) {
                        this.game.setActive(seat, false);
                        if (this.isOnline()) {
                            this.popupMenu.setVisibleById(9, false);
                            this.popupMenu.setVisibleById(8, true);
                        }
                        if (this.game.getStack(seat) == 0) {
                            if (!this.isOnline()) {
                                this.controls.setState(0);
                            } else {
                                this.game.startHand();
                                this.game.clearBets();
                                this.game.resetActions();
                                this.controls.setState(3);
                            }
                        } else {
                            this.controls.showPendingState();
                            if (this.chatHidden) {
                                this.controls.setState(3);
                            }
                        }
                    }
                }
                // Applies to every seat, the hero included, whether or not a leave is pending.
                this.game.setActive(seat, false);
                if (seat == this.game.mySeat) {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[76], new StringBuffer[]{StringTable.uiTexts[80]}));
                } else {
                    this.logBuffer.append(BitmapFont.format(StringTable.tableTexts[79], new StringBuffer[]{this.game.getPlayerName(seat)}));
                }
                // As in case 13, a sit-out that ends the hand clears bets and starts the next hand
                // at once.
                if (this.game.isHandOver()) {
                    this.game.clearBets();
                    this.game.startHand();
                }
                break;
            }
            case 25: {
                // Cases 25 and 27 both store event.offset as the seat's chips.
                this.game.setSeatChips(event.state, event.offset);
                break;
            }
            case 26: {
                // Refreshes and alerts only when the hero is the current actor and the controls
                // are not in state 0.
                if (this.game.getCurrentActor() != this.game.mySeat || this.controls.state == 0) break;
                this.refreshTable();
                this.playSound(0);
                break;
            }
            case 27: {
                int amount = event.offset;
                byte seat = event.state;
                this.game.setSeatChips(seat, amount);
                break;
            }
            case 28: {
                this.controls.setState(12);
                break;
            }
        }
        if (this.logBuffer.length() > 0) {
            boolean showAlways = PokerGameScreen.optionFlags[3];
            if (showAlways || this.messageFlag == 1) {
                this.renderer.appendLogText(this.logBuffer);
            }
        }
    }

    /**
     * Run before going to the main menu. It is empty here, and subclasses may override it.
     */
    public void onLeave() {
    }

    /**
     * Decides between the two branches throughout: menu items, seat source, leave handling and
     * hand-history saving.
     */
    public abstract boolean isOnline();

    public abstract long getTimeout();

    /**
     * Phase 1 alone never triggers finishHand. immediate is read later by finishHand to pick the
     * main menu over a reconnect, and leavePending makes case 23 skip the hero's menu and control
     * changes.
     */
    public void requestLeave(boolean immediate) {
        this.phase = 1;
        this.leaveRequested = immediate;
        this.leavePending = true;
    }

    public abstract void requestBuyIn(int amount);

    public abstract void requestSeat(int seat);

    public abstract void sitIn();

    public abstract void sendChat(String message);

    public abstract void placeBet(int amount);

    /**
     * Called from case 11 with 4 when the hero pre-toggled an action.
     */
    public abstract void takeAction(int action);

    public abstract void refreshTable();

    public abstract void updateBankroll();

    /**
     * Called by case 22 on the active display.
     */
    public abstract void setAutoFold(boolean enabled);

    public void onKeyPressed(Widget sender, int key) {
        // Key 42 loads the hand history before any other check, even for keys from a LabeledBox.
        if (key == 42) {
            PokerGameScreen.getInstance().loadHandHistory();
            int status = 0;
        }
        // Keys from a LabeledBox go only to the controls.
        if (sender instanceof LabeledBox) {
            this.controls.onKeyEvent(key);
            return;
        }
        // -7 requests a leave only in control states 2 and 11. A heads-up table in state 11 asks
        // for an immediate leave.
        if (key == -7) {
            if (this.controls.state == 2) {
                this.requestLeave(false);
            } else if (this.controls.state == 11) {
                if (PokerGameScreen.getInstance().isHeadsup) {
                    this.requestLeave(true);
                } else {
                    this.requestLeave(false);
                }
            }
        } else if (key == 42) {
            PokerGameScreen.getInstance().sendSitOut();
            this.chatHidden = false;
        } else if (key == 35) {
            PokerGameScreen.getInstance().sendSitOut();
            this.chatHidden = true;
        }
        // showArrow blocks both the open and the close shortcut. For -7, the leave handling above
        // has already run by this point.
        if (this.menuVisible) {
            if (key == -7 && !this.controls.showArrow) {
                this.menuVisible = false;
                this.controls.requestRepaint();
                return;
            }
        } else if (key == -6 && !this.controls.showArrow) {
            this.popupMenu.resetAll();
            this.menuVisible = true;
            this.controls.requestRepaint();
            return;
        }
        if (this.menuVisible) {
            // -6 is remapped to -5, so the key that opens the menu also selects inside it.
            if (key == -6) {
                key = -5;
            }
            // The result is matched against the item ids from initPopupMenu, and 1000 only
            // repaints.
            int action = this.popupMenu.handleKey(key);
            // Cases 7, 9, 30 and 32 cast the table to GameConnection, and case 38 to GameCanvas, so
            // those items need that concrete type.
            switch (action) {
                case 5: {
                    this.menuVisible = false;
                    this.controls.setState(9);
                    this.renderer.setMode(1);
                    break;
                }
                case 35: {
                    PokerGameScreen.getInstance().setOptionFlag(1, this.popupMenu.isCheckedById(35));
                    break;
                }
                // An active hero is sat out and chatHidden is set; an inactive one moves the
                // controls to state 3.
                case 7: {
                    this.menuVisible = false;
                    if (this.game.isActive(this.game.mySeat)) {
                        ((GameConnection)this).sitOut();
                        this.chatHidden = true;
                        break;
                    }
                    this.controls.setState(3);
                    break;
                }
                case 38: {
                    boolean flag = this.popupMenu.isCheckedById(38);
                    PokerGameScreen.getInstance().setOptionFlag(4, flag);
                    ((GameCanvas)this).timeLimit = flag;
                    break;
                }
                case 31: {
                    boolean soundOn = this.popupMenu.isCheckedById(31);
                    this.soundPlayer.enabled = soundOn;
                    break;
                }
                case 32: {
                    boolean autoPost = this.popupMenu.isCheckedById(32);
                    PokerGameScreen.getInstance().setOptionFlag(6, autoPost);
                    ((GameConnection)this).setAutoPost(autoPost);
                    break;
                }
                case 10: {
                    this.menuVisible = false;
                    if (this.isOnline()) {
                        this.controls.showConfirmDialog();
                    } else {
                        this.onLeave();
                        PokerGameScreen.getInstance().requestMainMenu();
                    }
                    this.controls.requestRepaint();
                    break;
                }
                case 30: {
                    boolean chatOn = this.popupMenu.isCheckedById(30);
                    PokerGameScreen.getInstance().setOptionFlag(2, chatOn);
                    // Receive Chat also shows or hides the Chat Mode item.
                    this.popupMenu.setVisibleById(5, chatOn);
                    ((GameConnection)this).setReceiveChat(chatOn);
                    break;
                }
                case 8: {
                    this.controls.setState(13);
                    this.sitIn();
                    this.menuVisible = false;
                    break;
                }
                case 9: {
                    ((GameConnection)this).sitOut();
                    this.menuVisible = false;
                    this.chatHidden = false;
                    break;
                }
                case 36: {
                    boolean ff = this.popupMenu.isCheckedById(36);
                    PokerGameScreen.getInstance().setOptionFlag(5, ff);
                    // falls through to repaint
                }
                case 1000: {
                    this.controls.requestRepaint();
                    break;
                }
                case 33: {
                    this.controls.allowBack = this.popupMenu.isCheckedById(33);
                    break;
                }
            }
            // An open menu consumes every key, including ones handleKey does not act on.
            return;
        }
        // The controls see the key first; the renderer gets it only if dispatchKey returns false.
        if (!this.controls.dispatchKey(key)) {
            this.renderer.handleKeyPress(key);
        }
    }

    /**
     * Mirrors the press path without the menu. Releases from a LabeledBox are dropped, and the
     * renderer sees a release only if the controls do not consume it.
     */
    public final void onKeyReleased(Widget sender, int key) {
        if (sender instanceof LabeledBox) {
            return;
        }
        if (!this.controls.consumesKey(key)) {
            this.renderer.handleKeyRelease(key);
        }
    }

    public final void playSound(int soundId) {
        // Ids 4 and 6 are silent, 5 shares id 1, and nothing plays while the controls are in state
        // 2.
        if (soundId == 4 || soundId == 6) return;
        int mappedSound = soundId == 5 ? 1 : soundId;
        if (this.controls.state != 2) {
            this.soundPlayer.play(mappedSound);
        }
    }

    /**
     * Sends one hand record to the screen. A hand value and the best five are included only when
     * neither hole card is -2 and at least three board slots are not -2. Otherwise an active hero
     * is recorded without a hand, and an inactive one is not recorded.
     */
    private void sendShowdown() {
        int[] hole = this.game.holeCards;
        boolean hasHole = true;
        for (int i = 0; i < 2; ++i) {
            if (hole[i] != -2) continue;
            hasHole = false;
        }
        int[] board = this.game.boardCards;
        int boardCount = 0;
        for (int i = 0; i < 5; ++i) {
            if (board[i] == -2) continue;
            ++boardCount;
        }
        if (boardCount < 3) {
            hasHole = false;
        }
        if (hasHole) {
            int handValue = PokerTable.rankHand(hole, board, this.game.street);
            byte[] cardIndices = PokerTable.selectBestFive(hole, board, handValue);
            PokerGameScreen.getInstance().recordHighScore(true, handValue, cardIndices, this.isOnline(), this.heroWon, this.foldStreet);
        } else if (this.game.isActive(this.game.mySeat)) {
            PokerGameScreen.getInstance().recordHighScore(false, 0, null, this.isOnline(), this.heroWon, this.foldStreet);
        }
    }

    // Hand category is stored from bit 20 up, ranks in 4-bit nibbles below it.
    public static final int rankHand(int[] holeCards, int[] boardCards, int boardCount) {
        // Cards are 0 to 51, with suit card / 13 and rank card % 13, rank 12 highest. The category
        // sits at bit 20 and up: 0 high card, 1 pair, 2 two pair, 3 trips, 4 straight, 5 flush, 6
        // full house, 7 quads, 8 straight flush, 9 a straight flush topping at rank 12. Ranks fill
        // nibbles at bits 16, 12, 8, 4 and 0.
        int[] allCards = new int[7];
        int[] rankCounts = new int[13];
        int[] kindGroups = new int[5];
        int[] suitCounts = new int[5];
        int[] straightRun = new int[13];
        for (int i = 0; i < 5; ++i) {
            allCards[i] = boardCards[i];
        }
        // Placeholder values for board cards not yet dealt
        for (int i = boardCount; i < 5; ++i) {
            // Values 54 to 58 give suit 4, the fifth suitCounts slot, and the rank count skips
            // them, so missing cards form neither a flush nor a rank. With boardCount 3, slots 3
            // and 4 become 57 and 58.
            allCards[i] = 54 + i;
        }
        allCards[5] = holeCards[0];
        allCards[6] = holeCards[1];
        for (int i = 0; i < 13; ++i) {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < 5; ++i) {
            kindGroups[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            suitCounts[i] = 0;
        }
        for (int i = 0; i < 7; ++i) {
            int n = allCards[i] / 13;
            suitCounts[n] = suitCounts[n] + 1;
        }
        // No suit holds five or more cards, so the hand is scored by ranks alone.
        if (suitCounts[0] <= 4 && suitCounts[1] <= 4 && suitCounts[2] <= 4 && suitCounts[3] <= 4) {
            // Build rank counts
            for (int i = 0; i < 7; ++i) {
                if (allCards[i] < 52) {
                    int n = allCards[i] % 13;
                    rankCounts[n] = rankCounts[n] + 1;
                }
            }
            for (int i = 0; i < 13; ++i) {
                int n = rankCounts[i];
                kindGroups[n] = kindGroups[n] + 1;
            }

            int handValue = 0;
            if (kindGroups[4] > 0) {
                // Four of a kind
                int quadRank = 0;
                // Quads take the lowest rank with four cards, and the kicker is the highest other
                // rank present. Quads of rank 5 with kicker 12 give 0x700000 + 0x55550 + 0xC =
                // 0x75555C.
                while (quadRank < 13 && rankCounts[quadRank] < 4) {
                    ++quadRank;
                }
                handValue = 0x700000 + quadRank * 0x11110;
                rankCounts[quadRank] = 0;
                int i = 12;
                while (i >= 0 && rankCounts[i] == 0) {
                    --i;
                }
                handValue += i;
            } else {
                // Check for straight
                int runLength = 0;
                int maxRun = 0;
                for (int i = 0; i < 13; ++i) {
                    // A rank extends the run when the rank below it is present, with 0 wrapping to
                    // 12, so a run of 4 means five ranks in a row. The wrap lets ranks 12, 0, 1,
                    // 2, 3 reach 4 at rank 3.
                    if (rankCounts[i] > 0 && rankCounts[(i + 12) % 13] > 0) {
                        ++runLength;
                    } else {
                        runLength = 0;
                    }
                    straightRun[i] = runLength;
                    if (runLength > maxRun) {
                        maxRun = runLength;
                    }
                }

                if (maxRun > 3) {
                    // Straight
                    int topCard = 12;
                    // The top is the highest rank whose run reaches 4. Ranks 8 to 12 give 0x400000
                    // + (12 << 16) = 0x4C0000.
                    while (topCard >= 0 && straightRun[topCard] < 4) {
                        --topCard;
                    }
                    handValue = 0x400000 + (topCard << 16);
                } else if (kindGroups[3] > 0) {
                    // Three of a kind or full house
                    int tripsRank = 12;
                    // Trips take the highest rank with three cards, placed in nibbles 16, 12 and
                    // 8.
                    while (tripsRank >= 0 && rankCounts[tripsRank] < 3) {
                        --tripsRank;
                    }
                    handValue = 0x300000 + tripsRank * 0x11100;
                    rankCounts[tripsRank] = 0;
                    int pairRank = 12;
                    int result = 4;
                    // A second rank with two or more cards adds 0x300000, lifting the category
                    // from 3 to 6, and fills nibbles 4 and 0. result drops to -4, which skips the
                    // kicker loop. Trips of 7 over 3s give 0x377700 + 0x300000 + 0x33 = 0x677733.
                    while (pairRank >= 0 && result >= 0) {
                        if (rankCounts[pairRank] > 1) {
                            handValue += 0x300000 + pairRank * 0x11;
                            result -= 8;
                            rankCounts[pairRank] = 0;
                        }
                        --pairRank;
                    }
                    // Without a pair, the two highest single ranks fill nibbles 4 and 0. Trips of
                    // 7 with 12 and 10 give 0x3777CA.
                    pairRank = 12;
                    while (pairRank >= 0 && result >= 0) {
                        if (rankCounts[pairRank] > 0) {
                            handValue += pairRank << result;
                            result -= 4;
                        }
                        --pairRank;
                    }
                } else if (kindGroups[2] > 0) {
                    // Two pair / pair
                    int result = 16;
                    handValue = 0;
                    for (int i = 12; i >= 0 && result > 0; --i) {
                        if (rankCounts[i] == 2) {
                            handValue += 0x100000 + (i << result);
                            result -= 4;
                            handValue += i << result;
                            result -= 4;
                            rankCounts[i] = 0;
                        }
                    }
                    for (int i = 12; i >= 0 && result >= 0; --i) {
                        if (rankCounts[i] > 0) {
                            handValue += i << result;
                            result -= 4;
                        }
                    }
                } else {
                    // High card
                    handValue = 0;
                    int result = 16;
                    for (int i = 12; i >= 0 && result >= 0; --i) {
                        if (rankCounts[i] > 0) {
                            handValue += i << result;
                            result -= 4;
                        }
                    }
                }
            }
            return handValue;
        }

        // Flush
        int flushSuit = 0;
        int maxCount = 0;
        for (int i = 0; i < 4; ++i) {
            if (suitCounts[i] > maxCount) {
                maxCount = suitCounts[i];
                flushSuit = i;
            }
        }

        for (int i = 0; i < 7; ++i) {
            if (allCards[i] / 13 == flushSuit) {
                rankCounts[allCards[i] % 13] = 1;
            }
        }

        int runLength = 0;
        int maxRun = 0;
        for (int i = 0; i < 13; ++i) {
            if (rankCounts[i] > 0 && rankCounts[(i + 12) % 13] > 0) {
                ++runLength;
            } else {
                runLength = 0;
            }
            straightRun[i] = runLength;
            if (runLength > maxRun) {
                maxRun = runLength;
            }
        }

        int handValue;
        if (maxRun > 3) {
            // Straight flush
            int topCard = 12;
            while (topCard >= 0 && straightRun[topCard] < 4) {
                --topCard;
            }
            // A straight flush topping at rank 12 is category 9, with no rank nibbles.
            if (topCard == 12) {
                handValue = 0x900000; // Royal flush
            } else {
                handValue = 0x800000 + (topCard << 16);
            }
        } else {
            // Otherwise the five highest ranks of the flush suit fill the nibbles under 0x500000.
            handValue = 0x500000;
            int result = 16;
            int i = 12;
            while (i >= 0 && result >= 0) {
                if (rankCounts[i] > 0) {
                    handValue += i << result;
                    result -= 4;
                }
                --i;
            }
        }
        return handValue;
    }

    /**
     * Returns the five card values behind a rankHand result, drawn from the two hole and five
     * board cards. All seven values must lie in 0 to 51, since suitCounts has only four slots.
     */
    public static final byte[] selectBestFive(int[] holeCards, int[] boardCards, int handRank) {
        byte[] result = new byte[5];
        int[] allCards = new int[7];
        int[] suitCounts = new int[4];
        int flushSuit = 0;
        for (int i = 0; i < 5; ++i) {
            allCards[i] = boardCards[i];
        }
        allCards[5] = holeCards[0];
        allCards[6] = holeCards[1];

        // Orders the seven cards by rank, highest first, which the later picks rely on.
        for (int i = 0; i < 6; ++i) {
            for (int j = i + 1; j < 7; ++j) {
                if (allCards[i] % 13 >= allCards[j] % 13) continue;
                int temp = allCards[i];
                allCards[i] = allCards[j];
                allCards[j] = temp;
            }
        }

        for (int i = 0; i < 7; ++i) {
            int n = allCards[i] / 13;
            suitCounts[n] = suitCounts[n] + 1;
        }

        // Chooses the first suit with the highest count, the same choice rankHand makes.
        int maxCount = 0;
        for (int i = 0; i < 4; ++i) {
            if (suitCounts[i] <= maxCount) continue;
            maxCount = suitCounts[i];
            flushSuit = i;
        }

        // The category comes from bit 20 up and the first wanted rank from the nibble at bit 16.
        int handCategory = handRank >> 20;
        int rank = handRank >> 16 & 0xf;
        switch (handCategory) {
            // Flush and category 9 take the first five flush-suit cards, which the sort leaves
            // highest first.
            case 5: 
            case 9: {
                int pos = 0;
                for (int i = 0; i < 7; ++i) {
                    if (allCards[i] / 13 != flushSuit || pos >= 5) continue;
                    result[pos++] = (byte)allCards[i];
                }
                break;
            }
            // A straight picks one card per rank, stepping down from the top and wrapping from 0
            // to 12. A top of 3 takes ranks 3, 2, 1 and 0 in the first pass and rank 12 in the
            // next one.
            case 4: {
                int pos = 0;
                while (pos < 5) {
                    for (int i = 0; i < 7; ++i) {
                        if (allCards[i] % 13 != rank || pos >= 5) continue;
                        result[pos++] = (byte)allCards[i];
                        rank = (rank + 12) % 13;
                    }
                }
                break;
            }
            // The same downward walk, limited to the flush suit.
            case 8: {
                int pos = 0;
                while (pos < 5) {
                    for (int i = 0; i < 7; ++i) {
                        if (allCards[i] / 13 != flushSuit || allCards[i] % 13 != rank || pos >= 5) continue;
                        result[pos++] = (byte)allCards[i];
                        rank = (rank + 12) % 13;
                    }
                }
                break;
            }
            // Other categories read the ranks in nibble order: after each pick, the next nibble
            // becomes the wanted rank. So 0x677733 takes three 7s and then two 3s.
            default: {
                int pos = 0;
                int shift = 12;
                while (pos < 5) {
                    for (int i = 0; i < 7; ++i) {
                        if (allCards[i] % 13 != rank || pos >= 5) continue;
                        result[pos++] = (byte)allCards[i];
                        rank = handRank >> shift & 0xf;
                        shift -= 4;
                    }
                }
            }
        }
        return result;
    }
}
