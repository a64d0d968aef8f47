/*
 * Draws a two-seat poker table view. An offscreen background image holds the parts that change
 * rarely: table art, cards, names, stacks and selection markers. It is rebuilt only when the dirty
 * flag or the SlotPicker reports a change. updateLayout paints that image on every call and then
 * draws the turn cursor, pot, bet chips, action markers and counts over it. initResources must run
 * first, because it sets the shared DisplayMode images, fonts and sprite sheets and creates the
 * static picker; only the player's seat and one target seat, chosen while the background is drawn,
 * are shown in detail.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsRenderer extends DisplayMode {
    /**
     * Shared by all instances and created in initResources, so the setPhase methods check it for
     * null while updateLayout does not.
     */
    private static SlotPicker picker;
    private static int pageIndex;
    /**
     * Start points for computeSlotPositions, indexed by its playersLeft argument, which must
     * therefore be 0 or 1; startPositions holds x values and endPositions y values.
     */
    private static final int[] startPositions;
    private static final int[] endPositions;
    /**
     * Name and stack label positions: index 0 is the player's seat, index 1 the target seat.
     */
    public static final int[] slotX;
    public static final int[] slotY;
    /**
     * Per-seat marker positions for seats 0 to 9, read by drawActionMarkers before it puts the
     * target seat's marker at a fixed spot.
     */
    private static final int[] labelX;
    private static final int[] labelY;
    /**
     * Icon frames for action markers, indexed by a seat's timerIds value, which must be 0 to 5.
     */
    public static final int[] frameIndices;

    static {
        pageIndex = 0;
        startPositions = new int[]{2, 21};
        endPositions = new int[]{254, 180};
        slotX = new int[]{4, 181};
        slotY = new int[]{280, 125};
        labelX = new int[]{89, 1, 1, 1, 1, 79, 186, 185, 185, 177};
        labelY = new int[]{228, 245, 187, 122, 41, 31, 43, 120, 182, 246};
        frameIndices = new int[]{31, 32, 33, 34, 35, 36};
    }

    /**
     * Must run before any rendering. The background image is as wide as the table art and 301
     * pixels high, which covers the 266-pixel table area that renderBackground fills.
     */
    public static final void initResources(Image gameImage, Sprite overlaySprite,
            SpriteSheet fontSheet, SpriteSheet uiSheet,
            BitmapFont sFont, BitmapFont mFont, BitmapFont lFont) {
        DisplayMode.cursorImage = gameImage;
        DisplayMode.fontSet = fontSheet;
        DisplayMode.iconSet = uiSheet;
        DisplayMode.b16BrownFont = sFont;
        DisplayMode.b16BlueFont = mFont;
        DisplayMode.br16BrownFont = lFont;
        DisplayMode.backgroundImage = Image.createImage(gameImage.getWidth(), 301);
        picker = new SlotPicker();
    }

    public GraphicsRenderer(PokerTable owner, Graphics g) {
        super(owner, g);
    }

    public final boolean onModeKey(int key) {
        return false;
    }

    public final boolean handleKeyPress(int key) {
        // In phase 1, while the player has no seat (and is not all-in), keys -5 and -6 take the
        // offered seat. Other keys are then not passed to the superclass.
        if (this.phase == 1 && !sceneInfo.isHeroAllIn() && sceneInfo.mySeat < 0) {
            switch (key) {
                case -6:
                case -5:
                    // The seat on offer is the pending actor. The phase becomes 2 before the
                    // request, so a second key press goes to the superclass instead of asking
                    // again.
                    int pick = sceneInfo.pendingActor;
                    this.phase = 2;
                    owner.showActions(0);
                    owner.requestSeat(pick);
                    return true;
                default:
                    return false;
            }
        }
        return super.handleKeyPress(key);
    }

    public final void updateLayout() {
        int cx, cy, cw, ch;
        // The picker's update result is added to the dirty flag, so a change in its frames also
        // rebuilds the background once before it is drawn below.
        this.dirty |= picker.update();
        if (this.dirty) {
            this.dirty = false;
            renderBackground();
        }
        owner.controls.requestRepaint();
        // The caller's clip is saved here and restored at the end, so the whole 240 by 320 screen
        // can be painted without changing later drawing.
        cx = this.graphics.getClipX();
        cy = this.graphics.getClipY();
        cw = this.graphics.getClipWidth();
        ch = this.graphics.getClipHeight();
        this.graphics.setClip(0, 0, 240, 320);
        switch (this.mode) {
            case 0:
                this.graphics.setColor(PokerGameScreen.colors[2]);
                this.graphics.fillRect(0, 0, 240, 266);
                this.graphics.drawImage(DisplayMode.backgroundImage, 0, 0, 20);
                drawCursor(this.graphics);
                // With animDirection -1, each seat's share of the pot is drawn without a label at
                // that seat's computeSlotPositions point for the current animFrame. Otherwise the
                // whole pot is drawn with its label at (1, 201), the point those paths lead
                // toward.
                if (this.animDirection == -1) {
                    for (int s = 0; s < 10; s++) {
                        if (sceneInfo.getPotShare(s) > 0) {
                            drawSlot(sceneInfo.getPotShare(s),
                                    DisplayMode.cellTable[s][this.animFrame],
                                    DisplayMode.backupTable[s][this.animFrame], false, this.graphics);
                        }
                    }
                } else if (sceneInfo.getPot() > 0) {
                    drawSlot(sceneInfo.getPot(), 1, 201, true, this.graphics);
                }
                int player1 = sceneInfo.mySeat;
                int player2 = sceneInfo.targetSeat;
                // At showdown the committed amount is split into chip values; otherwise drawTokens
                // draws a count of chips of one value.
                if (sceneInfo.isShowdown()) {
                    if (player1 != -1) {
                        drawChipStack(DisplayMode.cellTable[player1][this.animFrame],
                                DisplayMode.backupTable[player1][this.animFrame], 15, 6,
                                sceneInfo.getCommitted(player1), this.graphics);
                    }
                    if (player2 != -1) {
                        drawChipStack(DisplayMode.cellTable[player2][this.animFrame],
                                DisplayMode.backupTable[player2][this.animFrame], 15, 6,
                                sceneInfo.getCommitted(player2), this.graphics);
                    }
                } else {
                    if (player1 != -1) {
                        drawTokens(DisplayMode.cellTable[player1][this.animFrame],
                                DisplayMode.backupTable[player1][this.animFrame], 15, 6, player1, this.graphics);
                    }
                    if (player2 != -1) {
                        drawTokens(DisplayMode.cellTable[player2][this.animFrame],
                                DisplayMode.backupTable[player2][this.animFrame], 15, 6, player2, this.graphics);
                    }
                }
                drawActionMarkers(this.graphics);
                drawPendingText(this.graphics, 75);
                // Committed amounts appear at fixed spots, the player's low on the table and the
                // target's higher up, and only when above zero.
                if (sceneInfo.mySeat >= 0 && sceneInfo.getCommitted(sceneInfo.mySeat) > 0) {
                    DisplayMode.drawCount(sceneInfo.getCommitted(sceneInfo.mySeat),
                            true, 17, 241, 20, DisplayMode.br16BrownFont, this.graphics);
                }
                if (sceneInfo.targetSeat >= 0 && sceneInfo.getCommitted(sceneInfo.targetSeat) > 0) {
                    DisplayMode.drawCount(sceneInfo.getCommitted(sceneInfo.targetSeat),
                            true, 22, 161, 20, DisplayMode.br16BrownFont, this.graphics);
                }
                drawScoreLine();
                break;
            case 1:
                drawChat(this.graphics);
                break;
        }
        this.graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws into the offscreen image. Only mode 0 has content, so in any other mode the image
     * keeps what was last drawn.
     */
    private void renderBackground() {
        Graphics bg = DisplayMode.backgroundImage.getGraphics();
        switch (this.mode) {
            case 0:
                bg.setColor(PokerGameScreen.colors[9]);
                bg.fillRect(0, 0, DisplayMode.cursorImage.getWidth(), 266);
                bg.drawImage(DisplayMode.cursorImage, 0, 0, 20);
                DisplayMode.iconSet.frameIndex = 13;
                DisplayMode.iconSet.drawFrame(167, 144, bg);
                // the markers go over the hand icons unless another seat in the hand shows cards
                boolean allEmpty = true;
                for (int seat = 0; seat < 10; seat++) {
                    if (sceneInfo.isOccupied(seat)
                            && sceneInfo.mySeat != seat && sceneInfo.isInHand(seat)
                            && sceneInfo.getCard(seat, 0) >= 0) {
                        allEmpty = false;
                    }
                }
                // In this branch drawHandIcons runs before drawSelectionMarkers updates
                // targetSeat, so it uses the target seat left from the previous pass.
                if (allEmpty) {
                    drawHandIcons(bg);
                    drawSelectionMarkers(bg);
                } else {
                    drawSelectionMarkers(bg);
                    drawHandIcons(bg);
                }
                // drawPlayerSlots runs after drawSelectionMarkers in both branches, so it labels
                // the target seat chosen in this pass.
                drawPlayerSlots(bg);
                drawBottomIcons(bg);
                break;
        }
    }

    public final void onUpdate() {
        // -1 means no seat is acting, and the cursor stays where it is.
        int seat = sceneInfo.getCurrentActor();
        if (seat == -1) {
            return;
        }
        int ty, tx;
        // The cursor target is (172, 264) on the player's turn and (136, 178) on any other seat's
        // turn, since only two seats are shown.
        if (seat == sceneInfo.mySeat) {
            tx = 172;
            ty = 264;
        } else {
            tx = 136;
            ty = 178;
        }
        // selectedIndex and lastSelectedIndex hold the cursor's x and y. A -1 in either means no
        // position yet, so the cursor jumps straight to the target instead of sliding.
        if (this.selectedIndex == -1 || lastSelectedIndex == -1) {
            this.selectedIndex = tx;
            lastSelectedIndex = ty;
            return;
        }
        // move towards the target by at most 6 pixels per axis
        int dx = tx - this.selectedIndex;
        int dy = ty - lastSelectedIndex;
        // Example: x at 160 with target 172 gives dx 12, so x becomes 166; the next call has dx 6
        // and moves it to 172. Any gap below 6 snaps to the target.
        if (Math.abs(dx) < 6) {
            this.selectedIndex = tx;
        } else if (dx < 0) {
            this.selectedIndex -= 6;
        } else {
            this.selectedIndex += 6;
        }
        if (Math.abs(dy) < 6) {
            lastSelectedIndex = ty;
        } else if (dy < 0) {
            lastSelectedIndex -= 6;
        } else {
            lastSelectedIndex += 6;
        }
    }

    private void drawCursor(Graphics g) {
        int cx = this.selectedIndex;
        int cy = lastSelectedIndex;
        DisplayMode.iconSet.frameIndex = 22;
        // A y of 0 or less, including the -1 start value, hides the cursor.
        if (cy > 0) {
            DisplayMode.iconSet.drawFrame(cx, cy, g);
        }
    }

    /**
     * Fills seven frames per seat along a straight line from the start point chosen by playersLeft
     * toward the pot point (1, 201), in fixed point scaled by 1000. Integer division truncates, so
     * frame 6 stops short: for playersLeft 1, dx is -20000/7 = -2857 and dy is 21000/7 = 3000.
     * That gives frame 0 at (21, 180) and frame 6 at (21 - 17, 180 + 18) = (4, 198).
     */
    public static final void computeSlotPositions(int seat, int playersLeft) {
        int dx = (1 - startPositions[playersLeft]) * 1000 / 7;
        int dy = (201 - endPositions[playersLeft]) * 1000 / 7;
        for (int f = 0; f < 7; f++) {
            DisplayMode.cellTable[seat][f] = startPositions[playersLeft] + f * dx / 1000;
            DisplayMode.backupTable[seat][f] = endPositions[playersLeft] + f * dy / 1000;
        }
    }

    private void drawSlot(int amount, int x, int y, boolean showLabel, Graphics g) {
        BitmapFont font = DisplayMode.b16BlueFont;
        drawChipStack(x, y, 15, 6, amount, g);
        // The label and amount go at fixed spots, (1, 210) and one line plus a pixel lower,
        // whatever x and y were passed; only the pot call at (1, 201) asks for the label.
        if (amount > 0 && showLabel) {
            int sx = 0;
            int sy = 0;
            StringBuffer labelText = StringTable.tableTexts[104];
            font.drawText(labelText, false, 1, 210, 20, g);
            DisplayMode.drawCount(amount, true, 1, 210 + (DisplayMode.b16BlueFont.getLineHeight() + 1), 20, font, g);
        }
    }

    private void drawTokens(int x, int y, int tokenWidth, int tokenHeight,
            int seat, Graphics g) {
        int sx = 0;
        int sy = 0;
        int index = 0;
        int playerCount = sceneInfo.activeCount;
        int currentBet = sceneInfo.stepSize / 2;
        // The chip count is measured in units of half of stepSize.
        int totalTokens = sceneInfo.getCommitted(seat) / currentBet;
        int ti = SCORE_STEPS.length;
        // In mode 0, ti becomes the highest index whose SCORE_STEPS value is at most currentBet,
        // and setting i to -1 ends the search. If no entry qualifies, or outside mode 0, ti stays
        // SCORE_STEPS.length.
        boolean singleToken = this.mode == 0;
        if (singleToken) {
            for (int i = SCORE_STEPS.length - 1; i >= 0; i--) {
                if (currentBet >= SCORE_STEPS[i]) {
                    ti = i;
                    i = -1;
                }
            }
        }
        // At most four columns are drawn, that is 4 * maxPerRow chips: 16 with more than three
        // active players, 8 otherwise.
        int maxPerRow = playerCount > 3 ? 4 : 2;
        if (totalTokens > 4 * maxPerRow) {
            totalTokens = 4 * maxPerRow;
        }
        // Outside mode 0, any count above one is cut to a single 6 by 6 chip.
        if (!singleToken && totalTokens > 1) {
            totalTokens = 1;
            tokenWidth = 6;
            tokenHeight = 6;
            maxPerRow = 1;
        }
        // t % maxPerRow lifts a chip one pixel per step within a column, and t / maxPerRow picks
        // the column. Columns alternate left and right by tokenWidth, and every second column
        // moves down by tokenHeight. Example with maxPerRow 2: t 5 gives row 1 and col 2, so the
        // chip lands at (x, y + tokenHeight - 1).
        for (int t = 0; t < totalTokens; t++) {
            int row = t % maxPerRow;
            int col = t / maxPerRow;
            DisplayMode.iconSet.frameIndex = 14 + ti;
            DisplayMode.iconSet.drawFrame(x + (col % 2) * tokenWidth,
                    y + (col / 2) * tokenHeight - row, g);
        }
    }

    /**
     * Draws up to 12 chips for an amount. In mode 0 the amount is broken greedily into SCORE_STEPS
     * values, and value i uses frame 14 + i.
     */
    private void drawChipStack(int x, int y, int tokenWidth, int tokenHeight,
            int amount, Graphics g) {
        if (amount <= 0) {
            return;
        }
        int sx = 0;
        int sy = 0;
        int stackRow = 0;
        int[] chipCounts = new int[9];
        int remaining = amount;
        int ti = SCORE_STEPS.length;
        boolean singleToken = this.mode == 0;
        int totalTokens = 0;
        if (singleToken) {
            // split the amount into chips, largest chip value first
            for (int i = SCORE_STEPS.length - 1; i >= 0; i--) {
                chipCounts[i] = remaining / SCORE_STEPS[i];
                remaining %= SCORE_STEPS[i];
            }
        }
        // Chips are drawn from the largest value down. Each column holds five chips stacked two
        // pixels apart, since yOff is stackRow shifted left by one. Columns alternate by
        // tokenWidth, and every two columns move down by tokenHeight. Example: the seventh chip,
        // totalTokens 6, lands in column 1, row 1, at (x + tokenWidth, y - 2).
        while (ti >= 0) {
            for (int nth = 0; nth < chipCounts[ti]; nth++) {
                int stackCol, yOff;
                if (singleToken) {
                    stackRow = totalTokens % 3;
                }
                stackCol = totalTokens / 5;
                if (singleToken) {
                    stackRow = totalTokens % 5;
                }
                yOff = stackRow << 1;
                DisplayMode.iconSet.frameIndex = 14 + ti;
                DisplayMode.iconSet.drawFrame(x + (stackCol % 2) * tokenWidth,
                        y + (stackCol / 2) * tokenHeight - yOff, g);
                // at most 12 chips are drawn
                if (++totalTokens == 12) {
                    // Setting ti to 0 and nth to chipCounts[0] ends the inner loop, and the ti--
                    // that follows ends the outer one.
                    ti = 0;
                    nth = chipCounts[ti];
                }
            }
            ti--;
            // Outside mode 0 the outer loop runs only once.
            if (!singleToken) {
                ti = -1;
            }
        }
    }

    private void drawSelectionMarkers(Graphics g) {
        for (int i = 0; i < 10; i++) {
            // Every occupied seat except the player's becomes the opponent.
            if (sceneInfo.isOccupied(i) && sceneInfo.mySeat != i) {
                // Each later match overwrites the earlier one, so the target ends as the
                // highest-numbered occupied seat other than the player's. With no such seat,
                // targetSeat keeps its previous value.
                sceneInfo.setTargetSeat(i);
            }
        }
        for (int i = 0; i < 10; i++) {
            // Only the target seat matches, so the markers are drawn once: frame 0, then the
            // picker's three frames. Each is placed by the pageIndex row of TableData and shifted
            // one pixel lower.
            if (sceneInfo.isOccupied(i) && i == sceneInfo.targetSeat) {
                DisplayMode.fontSet.frameIndex = 0;
                DisplayMode.fontSet.drawFrame(
                        TableData.primaryTable[pageIndex][0],
                        TableData.secondaryTable[pageIndex][0] + 1, g);
                int firstFrame = picker.getFirstFrame();
                DisplayMode.fontSet.frameIndex = firstFrame;
                DisplayMode.fontSet.drawFrame(
                        TableData.primaryTable[pageIndex][firstFrame],
                        TableData.secondaryTable[pageIndex][firstFrame] + 1, g);
                int secondFrame = picker.getSecondFrame();
                DisplayMode.fontSet.frameIndex = secondFrame;
                DisplayMode.fontSet.drawFrame(
                        TableData.primaryTable[pageIndex][secondFrame],
                        TableData.secondaryTable[pageIndex][secondFrame] + 1, g);
                int thirdFrame = picker.getThirdFrame();
                DisplayMode.fontSet.frameIndex = thirdFrame;
                DisplayMode.fontSet.drawFrame(
                        TableData.primaryTable[pageIndex][thirdFrame],
                        TableData.secondaryTable[pageIndex][thirdFrame] + 1, g);
            }
        }
    }

    private void drawPlayerSlots(Graphics g) {
        int[] tokenOffset = GraphicsRenderer.slotX;
        int[] heightScale = GraphicsRenderer.slotY;
        // Only the player's seat (slot 0) and the target seat (slot 1) are labelled.
        for (int seat = 0; seat < 10; seat++) {
            int displayCount = 0;
            if (!sceneInfo.isOccupied(seat)
                    || seat != sceneInfo.mySeat && seat != sceneInfo.targetSeat) {
                continue;
            }
            // pos selects the slotX and slotY entry: 0 for the player's seat, 1 for the target.
            int pos = seat != sceneInfo.mySeat ? 1 : 0;
            BitmapFont lf = DisplayMode.b16BrownFont;
            // The font is brown when the seat is out of the hand and blue when it is in the hand.
            // The dealer uses br16Brown while at least two players are active.
            if (sceneInfo.isInHand(seat)) {
                lf = DisplayMode.b16BlueFont;
                if (sceneInfo.dealerSeat == seat
                        && sceneInfo.activeCount >= 2) {
                    lf = DisplayMode.br16BrownFont;
                }
            }
            lf.drawText(sceneInfo.getPlayerName(seat), false, tokenOffset[pos], heightScale[pos], 20, g);
            // for 6 seconds after a stage ends, alternate a message and the stage value every second
            if (stageEndTimes[seat] + 6000L > System.currentTimeMillis()) {
                // Setting dirty keeps the background being rebuilt on every call so the switch
                // shows. Example: 2500 ms after the stage end gives 2500 / 1000 % 2 = 0, which
                // shows the message; 3500 ms gives 1, which shows the stage value.
                this.dirty = true;
                if ((System.currentTimeMillis() - stageEndTimes[seat]) / 1000L % 2L == 0L) {
                    if (seat == sceneInfo.mySeat && !owner.isOnline()) {
                        DisplayMode.br16BrownFont.drawText(StringTable.tableTexts[11], false, tokenOffset[pos],
                                heightScale[pos] + DisplayMode.br16BrownFont.getLineHeight(), 20, g);
                    } else {
                        DisplayMode.br16BrownFont.drawText(StringTable.tableTexts[12], false, tokenOffset[pos],
                                heightScale[pos] + DisplayMode.br16BrownFont.getLineHeight(), 20, g);
                    }
                } else {
                    DisplayMode.drawCount(stageValues[seat], true, tokenOffset[pos],
                            heightScale[pos] + DisplayMode.br16BrownFont.getLineHeight(), 20,
                            DisplayMode.br16BrownFont, g);
                }
            } else {
                int val;
                // Text 1 replaces the stack when a seat in the hand has nothing left or the seat
                // is inactive; otherwise the stack count is shown.
                if (((val = sceneInfo.getStack(seat)) == 0
                        && sceneInfo.isInHand(seat))
                        || !sceneInfo.isActive(seat)) {
                    lf.drawText(StringTable.tableTexts[1], false, tokenOffset[pos],
                            heightScale[pos] + lf.getLineHeight(), 20, g);
                } else {
                    DisplayMode.drawCount(val, true, tokenOffset[pos],
                            heightScale[pos] + lf.getLineHeight(), 20, lf, g);
                }
            }
        }
    }

    private void drawHandIcons(Graphics g) {
        for (int sp = 0; sp < 10; sp++) {
            if (!sceneInfo.isOccupied(sp) || !sceneInfo.isInHand(sp)) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                int card;
                // A card of -1 is shown face down for the target, and a value of 0 or more is face
                // up. Other negative values show face-down icons only while the picker is in phase
                // 3, five pixels lower.
                if ((card = sceneInfo.getCard(sp, i)) == -1) {
                    if (sp == sceneInfo.targetSeat) {
                        DisplayMode.iconSet.frameIndex = 11 + i;
                        DisplayMode.iconSet.drawFrame(85 + i * 23, 115, g);
                    }
                } else if (card >= 0) {
                    if (sp == sceneInfo.mySeat) {
                        int y = 273;
                        // In controls states 4 and 7 the player's cards rise with the menu: a
                        // menuHeight of 50 puts them at 273 - 31 = 242.
                        if (owner.controls.state == 4 || owner.controls.state == 7) {
                            y = 273 - (owner.controls.menuHeight - 19);
                        }
                        PokerGameScreen.getInstance().paintBetCard(
                                card, y, i == 0, sceneInfo.getCardState(sp, i), g);
                    } else if (sp == sceneInfo.targetSeat) {
                        PokerGameScreen.getInstance().paintCard(
                                card, 85 + i * 18, 103, sceneInfo.getCardState(sp, i), g);
                    }
                } else if (picker.phase == 3) {
                    if (sp == sceneInfo.targetSeat) {
                        DisplayMode.iconSet.frameIndex = 11 + i;
                        DisplayMode.iconSet.drawFrame(85 + i * 23, 120, g);
                    }
                }
            }
        }
    }

    private void drawBottomIcons(Graphics g) {
        // x moves on only after a drawn card, so board cards sit side by side from 61 even when
        // earlier slots are empty.
        int x = 61;
        int y = 0;
        for (int i = 0; i < 5; i++) {
            int card;
            if ((card = sceneInfo.getBoardCard(i)) >= 0) {
                PokerGameScreen.getInstance().paintCard(
                        card, x, 207, sceneInfo.isCardHighlighted(i), g);
                x += 23;
            }
        }
    }

    public final void setupLayout() {
        // -1 in timerIds means no action marker for that seat.
        timerIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        timerElapsed = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
    }

    public final void drawActionMarkers(Graphics g) {
        for (int seat = 0; seat < timerIds.length; seat++) {
            // Only the target seat's marker is drawn: bubble frame 10 at (130, 45), then its
            // action icon. Other seats with a timer draw nothing.
            if (timerIds[seat] != -1) {
                int mx = labelX[seat];
                int my = labelY[seat];
                DisplayMode.iconSet.frameIndex = 10;
                int bubbleWidth = DisplayMode.iconSet.getFrameWidth();
                if (seat == sceneInfo.targetSeat) {
                    mx = 130;
                    my = 45;
                    DisplayMode.iconSet.drawFrame(130, 45, g);
                }
                if (seat == sceneInfo.targetSeat) {
                    DisplayMode.iconSet.frameIndex = frameIndices[timerIds[seat]];
                    // centre the marker icon in the bubble
                    int offset = (bubbleWidth >> 1) - (DisplayMode.iconSet.getFrameWidth() >> 1) + 3;
                    // Example: a 40-pixel bubble and a 16-pixel icon give 20 - 8 + 3 = 15, so the
                    // icon sits at (145, 52).
                    DisplayMode.iconSet.drawFrame(mx + offset, my + 7, g);
                }
            }
        }
    }

    public final void initLog() {
        super.initLog();
        // The log area is 245 pixels high. With a 16-pixel line height it fits 15 lines, and the
        // remainder is dropped.
        reservedCount = 245;
        DisplayMode.visibleLogLines = reservedCount / PokerGameScreen.bigFontBold.getLineHeight();
    }

    public final void initChat() {
        super.initChat();
        // The chat panel uses the same 245-pixel height, counted in lines of the small bold font.
        panelHeight = 245;
        chatVisibleLines = panelHeight / PokerGameScreen.smallFontBold.getLineHeight();
    }

    public final void setPhaseClosing() {
        // picker exists only after initResources, hence the null check. Phase 3 is also what
        // drawHandIcons checks before drawing its extra face-down icons.
        if (picker != null) {
            picker.setPhase(3);
        }
    }

    public final void setPhaseOpen() {
        if (picker != null) {
            picker.setPhase(2);
        }
    }

    public final void setPhaseActive() {
        if (picker != null) {
            picker.setPhase(1);
        }
    }

    public static final void setPageIndex(int i) {
        // Wraps to the number of pages: 5 with 4 pages gives 1. i must not be negative, since
        // Java's % keeps the sign.
        pageIndex = i % TableData.primaryTable.length;
    }

    public static final int getPageIndex() {
        return pageIndex;
    }
}
