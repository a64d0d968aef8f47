/*
 * Draws the play phase of the game over shared state inherited from Keys. The static init stores
 * the images and fonts in Keys, then creates the off-screen frame buffer and the scene helper, so
 * it must run before any instance renders. Each renderFrame call rebuilds the slow-changing board
 * into frameBuffer only when the dirty flag or the scene helper asks for it. It then paints
 * counters, stacks, badges and numbers over that layer inside a 176x208 clip, and restores the
 * caller's clip afterwards. Key handling, the cursor animation and the sceneHelper state setters
 * feed what the next frame draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Play phase screen.
// Mode 0 = board view, mode 1 = panel view.
public final class GameScreen2 extends Keys {
    // Drives the three alternating corner markers
    // via frameA/B/C plus its state value.
    private static SceneHelper sceneHelper;

    // Row of LayoutTables used for the marker positions.
    private static int selectedIndex = 0;

    // Start points for interpolateSlots.
    private static final int[] startX = {8, 7};
    /**
     * Indexed by the left argument of interpolateSlots: 0 picks (8, 163) and 1 picks (7, 110).
     */
    private static final int[] startY = {163, 110};

    // Label positions of the active (0) and paired (1) slot.
    public static final int[] slotX = {2, 126};
    /**
     * Index 0 is the label position of gameState.activeIndex and index 1 is that of pairedIndex,
     * as chosen in drawPlayerSlots.
     */
    public static final int[] slotY = {176, 86};

    // Badge positions indexed by slot.
    private static final int[] labelX = {68, 2, 0, 0, 1, 53, 137, 137, 138, 133};
    /**
     * One entry per slot, 0 to 9. drawBadges moves the paired slot's badge to (105, 3), so these
     * entries are not where that badge is drawn.
     */
    private static final int[] labelY = {147, 153, 118, 73, 12, 4, 12, 72, 118, 152};
    /**
     * Looked up by the value in slotFrames[k], so a stored frame must lie in 0..5.
     */
    public static final int[] frameIndices = {31, 32, 33, 34, 35, 36};

    public static final void init(
            Image backImage,
            Sprite cursorImage,
            IconSet cursorIcons,
            IconSet iconSet,
            FontHandle font,
            FontHandle labelFont,
            FontHandle highlightFont) {
        // Background image copied into the frame buffer.
        Keys.backImage = backImage;

        // Cursor marker icons.
        Keys.cursorIcons = cursorIcons;

        // Icon set (coins, hand tiles, UI icons).
        Keys.iconSet = iconSet;

        // Three fonts: font for unoccupied slots, labelFont for occupied slots, and highlightFont
        // for the held slot and flash lines (see drawPlayerSlots).
        Keys.font = font;
        Keys.labelFont = labelFont;
        Keys.highlightFont = highlightFont;

        // The buffer takes the background's width and is 194 pixels tall. buildStaticLayer
        // repaints only its top 167 rows before drawing the background.
        Keys.frameBuffer = Image.createImage(
            backImage.getWidth(), 194);

        // Static and shared by every instance. The sound setters test it for null because they may
        // be called before init.
        sceneHelper = new SceneHelper();
    }

    // Play phase screen constructor.
    public GameScreen2(GameScreen game, Graphics target) {
        super(game, target);
    }

    // No key is auto-repeated in this screen.
    public final boolean isRepeatable(int key) {
        // Returning false for every key means each press is handled once, with no auto-repeat.
        return false;
    }

    public final boolean handleKey(int key) {
        // While the game is in phase 1, unlocked and with no active slot, only keys -5 and -6 are
        // handled. Every other key returns false without reaching Keys.handleKey.
        if (phase == 1 && !gameState.isLocked() && gameState.activeIndex < 0) {
            switch (key) {
                case -6:
                case -5:
                    // Reads pendingValue before the phase and mode change, so the slot that was
                    // pending gets selected again.
                    int previousActiveIndex = gameState.pendingValue;
                    phase = 2;
                    game.setMode(0);
                    game.selectIndex(previousActiveIndex);
                    return true;
            }
            return false;
        }
        return super.handleKey(key);
    }

    public final void renderFrame() {
        // The OR keeps a dirty flag that was already set. A change reported by the scene helper
        // therefore also forces a rebuild, which drives the marker frames.
        dirty |= sceneHelper.update();

        if (dirty) {
            dirty = false;
            // Clears dirty before rebuilding, because drawPlayerSlots may set it again during the
            // rebuild to keep a flash animating.
            buildStaticLayer();
        }

        game.player.update();

        // Saves the caller's clip so it can be restored at the end; the drawing below is limited
        // to 176x208.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, 176, 208);

        switch (mode) {
            case 0:
                graphics.setColor(GameConfig.colors[2]);
                graphics.fillRect(0, 0, 176, 167);

                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the cached layer's
                // top-left corner lands on (0, 0).
                graphics.drawImage(frameBuffer, 0, 0, 20);

                drawCurrentIndicator(graphics);

                // With no slot selected, each slot with a positive count gets its own pile at the
                // current column. Otherwise only the total is drawn, at (2, 131), with its
                // caption.
                if (selectedSlot == -1) {
                    for (int slot = 0; slot < 10; slot++) {
                        if (gameState.countOf(slot) > 0) {
                            drawCount(gameState.countOf(slot), stackX[slot][column], stackY[slot][column], false, graphics);
                        }
                    }
                } else if (gameState.totalCount() > 0) {
                    drawCount(gameState.totalCount(), 2, 131, true, graphics);
                }

                int coinStackSlot = gameState.activeIndex;
                int cardStackSlot = gameState.pairedIndex;

                // In dual mode coin piles sized by each slot's count are drawn; otherwise stacks
                // sized by capacity are drawn.
                if (gameState.isDualMode()) {
                    if (coinStackSlot != -1) {
                        drawCoins(stackX[coinStackSlot][column], stackY[coinStackSlot][column], 9, 5, gameState.getCount(coinStackSlot), graphics);
                    }
                    if (cardStackSlot != -1) {
                        drawCoins(stackX[cardStackSlot][column], stackY[cardStackSlot][column], 9, 5, gameState.getCount(cardStackSlot), graphics);
                    }
                } else {
                    if (coinStackSlot != -1) {
                        drawStacks(stackX[coinStackSlot][column], stackY[coinStackSlot][column], 9, 5, coinStackSlot, graphics);
                    }
                    if (cardStackSlot != -1) {
                        drawStacks(stackX[cardStackSlot][column], stackY[cardStackSlot][column], 9, 5, cardStackSlot, graphics);
                    }
                }

                drawBadges(graphics);
                drawBanner(graphics, 53);
                if (gameState.activeIndex >= 0 && gameState.getCount(gameState.activeIndex) > 0) {
                    drawNumber(gameState.getCount(gameState.activeIndex), true, 27, 158, 20, highlightFont, graphics);
                }
                if (gameState.pairedIndex >= 0 && gameState.getCount(gameState.pairedIndex) > 0) {
                    drawNumber(gameState.getCount(gameState.pairedIndex), true, 12, 92, 20, highlightFont, graphics);
                }
                drawOverlay();
                break;
            case 1:
                drawPanel(graphics);
                break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Only mode 0 has a static layer; in any other mode frameBuffer keeps whatever it last held.
     */
    private void buildStaticLayer() {
        Graphics layer = frameBuffer.getGraphics();

        switch (mode) {
            case 0:
                layer.setColor(GameConfig.colors[9]);
                layer.fillRect(0, 0, backImage.getWidth(), 167);

                layer.drawImage(backImage, 0, 0, 20);

                // The z-order is picked by coinsOnTop below.
                int cardZOrder = 0;
                iconSet.currentIndex = 13;
                iconSet.drawIcon(127, 104, layer);

                // Stays true unless some active slot, other than the active one, is occupied and
                // has a first slot value of 0 or more.
                boolean coinsOnTop = true;
                for (int slot = 0; slot < 10; slot++) {
                    if (gameState.isActive(slot)
                            && gameState.activeIndex != slot
                            && gameState.isOccupied(slot)
                            && gameState.getSlotValue(slot, 0) >= 0) {
                        coinsOnTop = false;
                    }
                }

                // drawMarkers calls resetSlot on every active slot except the active one. When
                // markers come first, drawCards reads those slots after the reset.
                if (coinsOnTop) {
                    drawCards(layer);
                    drawMarkers(layer);
                } else {
                    drawMarkers(layer);
                    drawCards(layer);
                }

                drawPlayerSlots(layer);
                drawHand(layer);
                break;
        }
    }

    /**
     * Moves the cursor 6 pixels per axis per call toward its target and snaps when less than 6
     * away. From (98, 109) to (134, 170), x arrives after 6 calls (104, 110, ..., 128, 134). y
     * takes 11 calls: 10 steps reach 169, and the remaining 1 pixel snaps to 170.
     */
    public final void updateAnimation() {
        int targetSlot = gameState.focusedSlot;
        if (targetSlot == -1) return;

        int targetX, targetY;
        if (targetSlot == gameState.activeIndex) {
            targetX = 134;
            targetY = 170;
        } else {
            targetX = 98;
            targetY = 109;
        }

        // An unset position of -1 jumps straight to the target, so the cursor does not slide in
        // from off-screen.
        if (animX == -1 || animY == -1) {
            animX = targetX;
            animY = targetY;
            return;
        }

        int dx = targetX - animX;
        int dy = targetY - animY;

        if (Math.abs(dx) < 6) {
            animX = targetX;
        } else if (dx < 0) {
            animX -= 6;
        } else {
            animX += 6;
        }

        if (Math.abs(dy) < 6) {
            animY = targetY;
        } else if (dy < 0) {
            animY -= 6;
        } else {
            animY += 6;
        }
    }

    private void drawCurrentIndicator(Graphics target) {
        int x = animX;
        int y = animY;

        iconSet.currentIndex = 22;
        // A y that is still -1 (unset) hides the indicator.
        if (y > 0) {
            iconSet.drawIcon(x, y, target);
        }
    }

    /**
     * Fills the 7 column positions of a slot with points on the line from the start point toward
     * (2, 131). For left 0, dx = -6000/7 = -857 and dy = -32000/7 = -4571. At k = 6 that gives x =
     * 8 + (-5142/1000) = 3 and y = 163 - 27 = 136, so the last point stops one step short of (2,
     * 131).
     */
    public static final void interpolateSlots(int slot, int left) {
        // Step per position (scaled by 1000) over 7 positions
        // from the start point towards (2, 131).
        int dx = ((2 - startX[left]) * 1000) / 7;
        int dy = ((131 - startY[left]) * 1000) / 7;

        for (int k = 0; k < 7; k++) {
            stackX[slot][k] = startX[left] + ((k * dx) / 1000);
            stackY[slot][k] = startY[left] + ((k * dy) / 1000);
        }
    }

    private void drawCount(int count, int x, int y, boolean next, Graphics target) {
        FontHandle font = labelFont;

        // First: just icons drawn.
        drawCoins(x, y, 9, 5, count, target);

        // Second: if has icons and need to display the
        // number below the icons.
        if (count > 0 && next) {
            // The number sits one line below the caption: its y is 136 + font height + 1.
            int nx = 2;
            int ny = 136 + (font.getHeight() + 1);

            font.drawText(TextTable.strings[105], false, 2, 136, 20, target);
            drawNumber(count, true, nx, ny, 20, font, target);
        }
    }

    /**
     * Needs gameState.capacity of at least 2 so cupCapacity is not zero. The number of icons is
     * the slot's count divided by half the capacity.
     */
    private void drawStacks(int x, int y, int spacingX, int spacingY, int slot, Graphics target) {
        int iconIndex = 0;
        int i = 0;
        int j = 0;
        int playerCount = gameState.level;

        int cupCapacity = gameState.capacity / 2;
        int amount = gameState.getCount(slot) / cupCapacity;

        // Calculate icon index based on capacity.
        iconIndex = stackSizes.length;
        boolean isMainMode = mode == 0;

        if (isMainMode) {
            // Scans from the largest size down and keeps the first stackSizes entry that
            // cupCapacity reaches. Setting k to -1 ends the loop. If nothing matches, iconIndex
            // stays at stackSizes.length.
            for (int k = Keys.stackSizes.length - 1; k >= 0; k--) {
                if (cupCapacity >= stackSizes[k]) {
                    iconIndex = k;
                    k = -1;
                }
            }
        }

        // 2 or 4 icons per pile depending on level.
        int columns = 2;
        // i = n / columns picks one of up to 4 piles and j lifts each icon by one pixel within its
        // pile. With columns 2 and 5 icons, the fifth icon has n = 4, so i = 2 and j = 0 and it is
        // drawn at (x, y + spacingY).
        if (playerCount > 3) columns = 4;

        // At most 4 piles.
        if (amount > columns * 4) {
            amount = columns * 4;
        }

        // Outside mode 0 at most one icon is drawn.
        if (!isMainMode && amount > 1) {
            amount = 1;
            columns = 1;
            spacingX = 5;
            spacingY = 5;
        }

        // Stack icon frames start at 14.
        for (int n = 0; n < amount; n++) {
            i = n / columns;
            j = n % columns;

            iconSet.currentIndex = 14 + iconIndex;
            iconSet.drawIcon(x + (i % 2) * spacingX, y + (i / 2) * spacingY - j, target);
        }
    }

    // spacingX / spacingY: gaps between neighbouring
    // piles of icons.
    private void drawCoins(int x, int y, int spacingX, int spacingY, int amount, Graphics target) {
        // Nothing to draw.
        if (amount <= 0) return;

        int iconIndex = 0;
        int pile = 0;
        int height = 0;

        // Number of icons per stack size.
        int[] sizes = {0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Greedy split, largest stack size first: sizes[k] holds how many icons of stackSizes[k]
        // fit, and the remainder carries down to smaller sizes.
        int remainingAmount = amount;

        iconIndex = stackSizes.length;
        int drawn = 0;

        boolean isMainMode = mode == 0;

        // Split the amount into the stack sizes,
        // largest first.
        if (isMainMode) {
            for (int k = stackSizes.length - 1; k >= 0; k--) {
                sizes[k] = remainingAmount / stackSizes[k];
                remainingAmount = remainingAmount % stackSizes[k];
            }
        }

        while (iconIndex >= 0) {
            for (int m = 0; m < sizes[iconIndex]; m++) {
                // In mode 0 the next line overwrites this value, so height is effectively drawn %
                // 5.
                if (isMainMode) height = drawn % 3;
                // Five icons per pile, each raised 2 pixels (height << 1). Piles alternate left
                // and right and move down a row every two piles. The eighth icon (drawn 7) goes in
                // pile 1 at height 2, which is (x + spacingX, y - 4).
                pile = drawn / 5;
                if (isMainMode) height = drawn % 5;

                // Stack icon frames start at 14.
                iconSet.currentIndex = 14 + iconIndex;
                iconSet.drawIcon(x + (pile % 2) * spacingX, y + (pile / 2) * spacingY - (height << 1), target);

                // Draw at most 12 icons.
                if (++drawn == 12) {
                    // Ends the inner loop and sets iconIndex to 0; the decrement below then makes
                    // it -1, which ends the outer loop after 12 icons.
                    m = sizes[iconIndex];
                    iconIndex = 0;
                }
            }

            iconIndex--;
            // Outside mode 0 only one pass is made.
            if (!isMainMode) iconIndex = -1;
        }
    }

    // Resets the inactive slots, then draws the four
    // cursor markers for the paired slot.
    private void drawMarkers(Graphics target) {
        for (int slot = 0; slot < 10; slot++) {
            if (gameState.isActive(slot) && gameState.activeIndex != slot) {
                gameState.resetSlot(slot);
            }
        }

        for (int slot = 0; slot < 10; slot++) {
            if (gameState.isActive(slot) && slot == gameState.pairedIndex) {
                cursorIcons.currentIndex = 0;
                // Cursor frame 0 is always drawn. The three frames from the scene helper then pick
                // both the icon and its column in the LayoutTables row for selectedIndex, and each
                // is shifted up 12 pixels.
                cursorIcons.drawIcon(LayoutTables.primaryTable[selectedIndex][0], LayoutTables.secondaryTable[selectedIndex][0] - 12, target);

                int currentFrame = sceneHelper.frameA();
                cursorIcons.currentIndex = currentFrame;
                cursorIcons.drawIcon(LayoutTables.primaryTable[selectedIndex][currentFrame], LayoutTables.secondaryTable[selectedIndex][currentFrame] - 12, target);

                currentFrame = sceneHelper.frameB();
                cursorIcons.currentIndex = currentFrame;
                cursorIcons.drawIcon(LayoutTables.primaryTable[selectedIndex][currentFrame], LayoutTables.secondaryTable[selectedIndex][currentFrame] - 12, target);

                currentFrame = sceneHelper.frameC();
                cursorIcons.currentIndex = currentFrame;
                cursorIcons.drawIcon(LayoutTables.primaryTable[selectedIndex][currentFrame], LayoutTables.secondaryTable[selectedIndex][currentFrame] - 12, target);
            }
        }
    }

    private void drawPlayerSlots(Graphics target) {
        int[] slots = slotX;
        int[] slotYs = slotY;

        for (int slot = 0; slot < 10; slot++) {
            int selected = 0;
            // Only the active and paired slots get a label. The active slot uses slot position 0
            // and the paired slot uses position 1.
            if (gameState.isActive(slot) && (slot == gameState.activeIndex || slot == gameState.pairedIndex)) {
                selected = (slot == gameState.activeIndex) ? 0 : 1;

                FontHandle playerFont = font;
                if (gameState.isOccupied(slot)) {
                    playerFont = labelFont;
                    // The held slot is highlighted only from level 2 upward.
                    if (gameState.heldIndex() == slot
                            && gameState.level >= 2) {
                        playerFont = highlightFont;
                    }
                }

                playerFont.drawText(gameState.getLabel(slot), false, slots[selected], slotYs[selected], 20, target);

                // For 6 seconds after a flash the line
                // below the label alternates each second
                // between a message and the flashed value.
                if (flashTimes[slot] + 6000 > System.currentTimeMillis()) {
                    // These labels are drawn into the cached layer, so dirty has to be set again
                    // each frame for the alternating line to change.
                    dirty = true;

                    // Even whole seconds since the flash show a message; odd seconds show the
                    // flashed value. At 2500 ms, 2500 / 1000 = 2 gives the message; at 3500 ms, 3
                    // gives the number.
                    if (((System.currentTimeMillis() - flashTimes[slot]) / 1000) % 2 == 0) {
                        if (slot == gameState.activeIndex && !game.isReady()) {
                            highlightFont.drawText(TextTable.strings[11], false, slots[selected], slotYs[selected] + highlightFont.getHeight(), 20, target);
                        } else {
                            highlightFont.drawText(TextTable.strings[12], false, slots[selected], slotYs[selected] + highlightFont.getHeight(), 20, target);
                        }
                    } else {
                        drawNumber(flashValues[slot], true, slots[selected], slotYs[selected] + highlightFont.getHeight(), 20, highlightFont, target);
                    }
                } else {
                    int value = gameState.getValue(slot);

                    // Show a text instead of the number
                    // in these cases.
                    if ((value == 0 && gameState.isOccupied(slot)) || gameState.isFlagged(slot)) {
                        playerFont.drawText(TextTable.strings[1], false, slots[selected], slotYs[selected] + playerFont.getHeight(), 20, target);
                    } else {
                        drawNumber(value, true, slots[selected], slotYs[selected] + playerFont.getHeight(), 20, playerFont, target);
                    }
                }
            }
        }
    }

    private void drawCards(Graphics layer) {
        for (int slot = 0; slot < 10; slot++) {
            if (gameState.isActive(slot) && gameState.isOccupied(slot)) {
                for (int n = 0; n < 2; n++) {
                    int value = gameState.getSlotValue(slot, n);
                    // Value -1 draws icons 11 and 12 at x 66 and 79, but only for the paired slot.
                    if (value == -1) {
                        if (slot == gameState.pairedIndex) {
                            iconSet.currentIndex = 11 + n;
                            iconSet.drawIcon(66 + (n * 13), 100, layer);
                        }
                    } else if (value >= 0) {
                        if (slot == gameState.activeIndex) {
                            int cardY = 173;
                            int playerState = game.player.state;

                            // Follow the player's position in
                            // states 4 and 7.
                            if (playerState == 4 || playerState == 7) {
                                // Moves the card up as posY grows: posY 14 keeps y at 173, and
                                // posY 30 gives 157.
                                cardY -= (game.player.posY - 14);
                            }

                            GameConfig.getIcons().drawIcon(value, cardY, n == 0, gameState.getSlotState(slot, n), layer);
                        }
                        else if (slot == gameState.pairedIndex) {
                            GameConfig.getIcons().drawIcon(value, 66 + (n * 19), 60, gameState.getSlotState(slot, n), layer);
                        }
                    } else {
                        // Other negative values: drawn only
                        // while the scene helper is in state 3.
                        if (sceneHelper.state == 3 && slot == gameState.pairedIndex) {
                            iconSet.currentIndex = 11 + n;
                            iconSet.drawIcon(66 + (n * 13), 103, layer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative entries are skipped without advancing x, so drawn icons pack from the left. Three
     * entries give x values of 39, 59 and 79.
     */
    private void drawHand(Graphics target) {
        // Token hand - up to 5 icons.
        int x = 39;
        int iconIndex = 0;

        for (int k = 0; k < 5; k++) {
            int tokenIndex = gameState.getIconIndex(k);

            // Skip empty entries.
            if (tokenIndex >= 0) {
                GameConfig.getIcons().drawIcon(tokenIndex, x, 132, gameState.getSlotTint(k), target);
                x += 20;
            }
        }
    }

    // Clears all badge frames and their time stamps.
    public final void resetState() {
        // Fresh arrays of ten entries each: -1 marks a slot with no badge, and 0 marks no time
        // stamp.
        slotFrames = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        stampTimes = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Only the paired slot's badge is drawn. Any other slot that still has a frame is skipped.
     */
    public final void drawBadges(Graphics target) {
        for (int k = 0; k < slotFrames.length; k++) {
            if (slotFrames[k] != -1) {
                int x = labelX[k];
                int y = labelY[k];

                iconSet.currentIndex = 10;
                int badgeWidth = iconSet.getWidth();

                if (k == gameState.pairedIndex) {
                    x = 105;
                    y = 3;

                    // Badge background, drawn first.
                    iconSet.drawIcon(105, 3, target);
                }

                if (k == gameState.pairedIndex) {
                    iconSet.currentIndex = frameIndices[slotFrames[k]];

                    // Centres the frame icon on the badge, then adds 4. With a badge 20 wide and a
                    // frame 8 wide this gives 10 - 4 + 4 = 10, so the frame is drawn at (115, 7).
                    int countWidth = (badgeWidth >> 1) - (iconSet.getWidth() >> 1) + 4;
                    iconSet.drawIcon(x + countWidth, y + 4, target);
                }
            }
        }
    }

    @Override
    public final void layout() {
        super.layout();

        trackLength = 151;
        // Integer division: with a font 12 high, 151 / 12 gives 12.
        trackStep = trackLength / GameConfig.font.getHeight();
    }

    public final void stopSound() {
        if (sceneHelper != null) {
            // Stop, pause and resume map to helper states 3, 2 and 1. Only state 3 is read by the
            // drawing code in this class.
            sceneHelper.setState(3);
        }
    }

    public final void pauseSound() {
        if (sceneHelper != null) {
            sceneHelper.setState(2);
        }
    }

    public final void resumeSound() {
        if (sceneHelper != null) {
            sceneHelper.setState(1);
        }
    }

    public static final void setSelectedIndex(int index) {
        // A non-negative index wraps around the row count. With 4 rows, index 5 becomes 1.
        selectedIndex = index % LayoutTables.primaryTable.length;
    }

    public static final int getSelectedIndex() {
        return selectedIndex;
    }
}
