/*
 * Draws a ten-seat poker table screen into a 240 by 266 pixel area in three modes: 0 is the table
 * view, 1 is chat, and 2 is a ring overview of the seats. Static setupAssets must run before any
 * drawing, because it creates the offscreen background image and the Graphics that renderBuffer
 * paints into. updateLayout calls renderBuffer only while the dirty flag is set. It then copies
 * that image to the screen and draws per-frame items on top: the moving turn marker, chip
 * animations, the pot badge and timer icons. onUpdate eases the marker toward the acting seat, and
 * handleKeyPress lets a player without a seat pick one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every per-seat table below has ten entries indexed by seat position 0..9, the value returned by
 * table.getSeatPosition, not by player index. The overview ring of mode 2 (infoX, statusX,
 * markerX) is the exception and is indexed by seat number.
 */
public final class BattleView extends DisplayMode
{
    /**
     * Target points that onUpdate moves the turn marker toward; the x and y tables share an index.
     */
    private static final int[] slotX = {145,54,44,60,75,111,153,164,181,164};
    private static final int[] slotY = {235,207,151,107,73,67,77,105,153,204};
    /**
     * Start points for chips and card backs; buildTables builds paths from these toward the pot
     * point (71, 164), and drawCell draws committed chips here.
     */
    private static final int[] startX = {85,61,48,48,66,99,164,181,181,168};
    private static final int[] startY = {198,224,167,109,63,55,65,107,169,221};
    /**
     * Positions for the seat badge frames drawn from fontSet; drawCell draws no badge for seat 0,
     * so entry 0 is not read there.
     */
    public static final int[] badgeX = {0,-1,0,1,37,95,164,193,196,176};
    public static final int[] badgeY = {0,207,140,74,10,-3,9,76,140,201};
    /**
     * Where drawCell draws the on-turn highlight; seat 0 uses frame 28 there and the other seats
     * use frame 9.
     */
    public static final int[] iconX = {82,7,-4,-4,16,90,165,200,199,167};
    public static final int[] iconY = {210,205,141,77,10,-10,7,77,139,201};
    /**
     * Origins of the name labels; the stack line is drawn one font line lower.
     */
    private static final int[] labelX = {0,1,1,1,1,80,187,186,186,179};
    private static final int[] labelY = {65,246,187,122,41,31,43,120,182,246};
    /**
     * Mode 2 name and stack positions, drawn by drawItemCards.
     */
    private static final int[] infoX = {60,81,125,164,184,184,165,121,78,59};
    private static final int[] infoY = {98,62,49,77,107,141,171,198,181,138};
    /**
     * Centres of the mode 2 status frames; each frame is centred by subtracting half its width and
     * height.
     */
    private static final int[] statusX = {71,90,122,153,172,172,153,122,90,71};
    private static final int[] statusY = {116,90,79,90,116,149,176,185,176,149};
    /**
     * Top-left corner of frame 24, drawn on the current actor's ring slot.
     */
    private static final int[] markerX = {91,100,115,128,136,138,131,116,99,91};
    private static final int[] markerY = {113,103,100,104,112,130,142,149,144,134};
    /**
     * First hole card position; the second card goes 24 pixels to the right.
     */
    private static final int[] cardX = {91,22,12,7,31,98,164,187,188,167};
    private static final int[] cardY = {219,211,169,109,40,33,42,107,168,213};
    /**
     * Positions of the timer icons drawn by drawCooldowns.
     */
    private static final int[] markX = {89,1,1,1,1,79,186,185,185,177};
    private static final int[] markY = {228,245,187,122,41,31,43,120,182,246};
    /**
     * Drawing context of backgroundImage; it stays null until setupAssets runs, so renderBuffer
     * must not run before that.
     */
    private static Graphics buffer;
    
    /**
     * Reused by drawHud, which clears and refills it on each call instead of building a new
     * string.
     */
    public StringBuffer statusText;

    public static final void setupAssets(Image bgImage, Sprite sprite, SpriteSheet cardSheet, SpriteSheet spriteSheet, Sprite animSprite, BitmapFont fontNormal, BitmapFont fontDim, BitmapFont fontHighlight, BitmapFont fontSmall)
    {
        DisplayMode.cursorImage = bgImage;
        DisplayMode.iconSet = spriteSheet;
        DisplayMode.potSprite = animSprite;
        DisplayMode.b16BrownFont = fontNormal;
        DisplayMode.b16BlueFont = fontDim;
        DisplayMode.br16BrownFont = fontHighlight;
        DisplayMode.brown16Font = fontSmall;
        // Offscreen table image that modes 0 and 2 copy to the screen in updateLayout.
        DisplayMode.backgroundImage = Image.createImage(240, 266);
        buffer = DisplayMode.backgroundImage.getGraphics();
        DisplayMode.fontSet = cardSheet;
        // Lines that fit in the 266-pixel panel at the small bold font; a 14-pixel line height
        // gives 19. initLog later recomputes this with the big font.
        DisplayMode.visibleLogLines = 266 / PokerGameScreen.smallFontBold.getLineHeight();
        // Fills the chip path tables that updateLayout reads with animFrame.
        buildTables();
    }

    public BattleView(PokerTable table, Graphics graphics)
    {
        super(table, graphics);
        int slotX[] = {0,0,0,0,0,0,0,0,0,0};
        statusText = new StringBuffer();
    }

    public final void updateScene(Game game)
    {
        super.updateScene(game);
    }

    public final void updateLayout()
    {
        Graphics screenGfx = graphics;
        Game table = sceneInfo;
        // Rebuilds the offscreen image only when marked dirty, so ordinary frames just copy it.
        if(super.dirty)
        {
            super.dirty = false;
            renderBuffer();
        }
        // Saves the caller's clip and restores it at the end, so the 266-pixel limit below does
        // not carry over to later drawing on the 320-pixel screen.
        int clipX = screenGfx.getClipX();
        int clipY = screenGfx.getClipY();
        int clipW = screenGfx.getClipWidth();
        int clipH = screenGfx.getClipHeight();
        // Resetting first and then intersecting gives exactly the table area, whatever the
        // incoming clip was.
        screenGfx.setClip(0, 0, 240, 320);
        screenGfx.clipRect(0, 0, 240, 266);
        switch(mode)
        {
        default:
            break;

        case 0:
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenGfx.drawImage(DisplayMode.backgroundImage, 0, 0, 20);
            drawMarker(screenGfx);
            // The animation runs only once something sets rewardPending above 0; it wraps to 0, which
            // stops it after one pass.
            if(super.rewardPending > 0)
            {
                super.rewardPending++;
                if(super.rewardPending >= DisplayMode.potSprite.getRawFrameCount())
                    super.rewardPending = 0;
            }
            // animDirection -1 draws chips for seats with a payout; animDirection 1 draws chips for seats
            // with a bet. Both use the current animFrame along the buildTables path.
            if(super.animDirection == -1)
            {
                DisplayMode.iconSet.frameIndex = 5;
                for(int i = 0; i < 10; i++)
                {
                    // Skips seats without a positive pot share; k turns the player index into the
                    // seat position that indexes the path tables.
                    if(table.getPotShare(i) <= 0)
                        continue;
                    int k = table.getSeatPosition(i);
                    DisplayMode.iconSet.drawFrame(DisplayMode.cellTable[k][super.animFrame], DisplayMode.backupTable[k][super.animFrame], screenGfx);
                }

            } else
            {
                // The badge appears only with a positive pot; drawRewardBadge also draws the pot
                // sprite at the current rewardPending frame.
                if(table.getPot() > 0)
                    drawRewardBadge(table.getPot(), screenGfx);
                if(super.animDirection == 1)
                {
                    DisplayMode.iconSet.frameIndex = 5;
                    for(int j = 0; j < 10; j++)
                    {
                        if(table.getCommitted(j) <= 0)
                            continue;
                        int l = table.getSeatPosition(j);
                        DisplayMode.iconSet.drawFrame(DisplayMode.cellTable[l][super.animFrame], DisplayMode.backupTable[l][super.animFrame], screenGfx);
                    }

                }
            }
            // Timer icons and pending text are drawn after the chips, so they sit above them.
            drawCooldowns(screenGfx);
            drawPendingText(screenGfx, 0);
            break;
        }

        case 1:
            drawChat(screenGfx);
            break;

        case 2:
            screenGfx.drawImage(DisplayMode.backgroundImage, 0, 0, 20);
            // Frame 26 is the fixed centre piece of the ring.
            PokerGameScreen.inGameGfx.frameIndex = 26;
            PokerGameScreen.inGameGfx.drawFrame(83, 94, screenGfx);
            for(int idx = 0; idx < 10; idx++)
            {
                // Each ring slot gets base frame 25 and then at most one overlay: 28 for
                // pendingActor, which takes precedence, otherwise 27 if occupied. Frame 24 also
                // marks the current actor.
                PokerGameScreen.inGameGfx.frameIndex = 25;
                PokerGameScreen.inGameGfx.drawFrame(statusX[idx] - (PokerGameScreen.inGameGfx.getFrameWidth() >> 1), statusY[idx] - (PokerGameScreen.inGameGfx.getFrameHeight() >> 1), screenGfx);
                if(idx == table.pendingActor)
                {
                    PokerGameScreen.inGameGfx.frameIndex = 28;
                    PokerGameScreen.inGameGfx.drawFrame(statusX[idx] - (PokerGameScreen.inGameGfx.getFrameWidth() >> 1), statusY[idx] - (PokerGameScreen.inGameGfx.getFrameHeight() >> 1), screenGfx);
                } else
                if(table.isOccupied(idx))
                {
                    PokerGameScreen.inGameGfx.frameIndex = 27;
                    PokerGameScreen.inGameGfx.drawFrame(statusX[idx] - (PokerGameScreen.inGameGfx.getFrameWidth() >> 1), statusY[idx] - (PokerGameScreen.inGameGfx.getFrameHeight() >> 1), screenGfx);
                }
                if(table.getCurrentActor() == idx)
                {
                    PokerGameScreen.inGameGfx.frameIndex = 24;
                    PokerGameScreen.inGameGfx.drawFrame(markerX[idx], markerY[idx], screenGfx);
                }
            }

            break;
        }
        screenGfx.setClip(clipX, clipY, clipW, clipH);
    }

    public final boolean handleKeyPress(int keyCode)
    {
        Game table = sceneInfo;
        // Seat navigation is taken only in menu state 1 while the player has no seat (and is not
        // all-in); every other case goes to the base class.
        if(phase == 1 && !table.isHeroAllIn() && table.mySeat < 0)
        {
            // Codes -1 to -6 are handled here; any other code returns false without reaching the
            // base class.
            switch(keyCode)
            {
            case -6:
            case -5:
                // Confirms the choice held in pendingActor, which the move methods below act on.
                int idx = table.pendingActor;
                // Setting phase 2 before requestSeat makes later keys fall through to the base
                // class.
                phase = 2;
                owner.requestSeat(idx);
                return true;
            case -4:
                table.moveRight();
                return true;
            case -3:
                table.moveLeft();
                return true;
            case -2:
                table.moveDown();
                return true;
            case -1:
                table.moveUp();
                return true;
            }
            return false;
        } else
        {
            return super.handleKeyPress(keyCode);
        }
    }

    public final void handleKeyRelease(int keyCode)
    {
        super.handleKeyRelease(keyCode);
    }

    public final void renderBuffer()
    {
        switch(mode)
        {
        default:
            break;

        case 0:
            // Repaints the whole background, erasing every seat, and then draws only occupied
            // seats over it, so empty seats show plain background.
            buffer.drawImage(DisplayMode.cursorImage, 0, 0, 0);
            for(int i = 0; i < 10; i++)
                if(sceneInfo.isOccupied(i))
                    drawCell(sceneInfo.getSeatPosition(i), i);

            drawPartyList(buffer);
            break;

        case 2:
            // Mode 2 starts from a flat colour fill, with no background image.
            buffer.setColor(PokerGameScreen.colors[13]);
            buffer.fillRect(0, 0, 240, 266);
            drawHud(buffer);
            drawItemCards(buffer);
            break;
        }
    }

    public final void updateFrame()
    {
        super.updateFrame();
    }

    public final void onUpdate()
    {
        Game table = sceneInfo;
        int focusSlot = table.getCurrentActor();
        // With nobody to act, the player's seat is the target; with neither, the marker
        // stays put.
        if (focusSlot == -1) {
            focusSlot = table.mySeat;
        }
        if (focusSlot == -1) return;
        
        // getSeatPosition turns the player index into the table slot. In this method selectedIndex
        // and lastSelectedIndex hold the marker's current x and y in pixels.
        int targetX = slotX[table.getSeatPosition(focusSlot)];
        int targetY = slotY[table.getSeatPosition(focusSlot)];
        
        // On the first target, or after either value is reset to -1, the marker jumps straight to
        // the target.
        if (super.selectedIndex == -1 || super.lastSelectedIndex == -1) {
            super.selectedIndex = targetX;
            super.lastSelectedIndex = targetY;
            return;
        }
        
        // Each axis moves up to 6 pixels per call, on its own. For example, from x 100 toward 145
        // the calls give 106, 112 and so on up to 142, and then the gap of 3 is under 6 and x
        // snaps to 145.
        int dx = targetX - super.selectedIndex;
        int dy = targetY - super.lastSelectedIndex;
        
        // Snap when close
        if (Math.abs(dx) < 6) {
            super.selectedIndex = targetX;
        } else {
            super.selectedIndex += (dx < 0 ? -6 : 6);
        }
        
        if (Math.abs(dy) < 6) {
            super.lastSelectedIndex = targetY;
        } else {
            super.lastSelectedIndex += (dy < 0 ? -6 : 6);
        }
    }

    private void drawMarker(Graphics graphics)
    {
        int x = super.selectedIndex;
        int y = super.lastSelectedIndex;
        // lastSelectedIndex of -1 hides the marker.
        if (y > 0) {
            // Frame 7 is drawn with its top-left corner at the marker point.
            DisplayMode.iconSet.frameIndex = 7;
            DisplayMode.iconSet.drawFrame(x, y, graphics);
        }
    }

    public final void reverseAnimation(int i)
    {
        super.reverseAnimation(i);
    }

    // Precomputes seven steps from each seat toward the point (71, 164)
    public static final void buildTables()
    {
        for(int i = 0; i < 10; i++)
        {
            // Steps are kept in thousandths so integer division loses less. For seat 0, dx = (71 -
            // 85) * 1000 / 7 = -2000, so step 3 gives x = 85 + 3 * -2000 / 1000 = 79. Step j
            // covers j sevenths of the distance, so the last entry (j = 6) stops short of the pot
            // point.
            int dx = (71 - startX[i]) * 1000 / 7;
            int dy = (164 - startY[i]) * 1000 / 7;
            for(int j = 0; j < 7; j++)
            {
                DisplayMode.cellTable[i][j] = startX[i] + j * dx / 1000;
                DisplayMode.backupTable[i][j] = startY[i] + j * dy / 1000;
            }

        }

    }

    public final void drawRewardBadge(int value, Graphics graphics)
    {
        DisplayMode.iconSet.frameIndex = 27;
        // The count's x is the badge's horizontal middle, and its y is one pixel below the badge
        // top.
        DisplayMode.iconSet.drawFrame(93, 168, graphics);
        DisplayMode.drawCount(value, true, 93 + (DisplayMode.iconSet.getFrameWidth() / 2), 169, 17, PokerGameScreen.smallFontBold, graphics);
        // rewardPending doubles as the pot sprite frame, so frame 0 shows while no animation runs.
        DisplayMode.potSprite.setFrame(super.rewardPending);
        ((Layer) (DisplayMode.potSprite)).setPosition(71, 164);
        DisplayMode.potSprite.paint(graphics);
    }

    private void drawHud(Graphics graphics)
    {
        graphics.setColor(PokerGameScreen.colors[2]);
        graphics.fillRect(0, 0, 240, 24);
        // Builds "title cost/mode/status" from PokerGameScreen and draws it at the centre of the
        // 24-pixel bar, (120, 12).
        statusText.setLength(0);
        statusText.append(PokerGameScreen.getInstance().getTableTitle());
        statusText.append(" ");
        statusText.append(PokerGameScreen.getInstance().getCostText());
        statusText.append("/");
        statusText.append(PokerGameScreen.getInstance().getGameModeText());
        statusText.append("/");
        statusText.append(PokerGameScreen.getInstance().getStatusText());
        PokerGameScreen.smallFontBold.drawText(statusText, false, 120, 12, 3, graphics);
    }

    private void drawItemCards(Graphics graphics)
    {
        // Per-seat alignment value passed to drawText and drawCount. Seats 0, 1, 8 and 9 use 24;
        // the rest use 20.
        int items[] = {24,24,20,20,20,20,20,20,24,24};
        for(int i = 0; i < 10; i++)
        {
            // k equals i because the mode 2 ring is indexed by seat number.
            int k = i;
            if(!sceneInfo.isOccupied(i))
                continue;
            BitmapFont font = DisplayMode.brown16Font;
            int value = sceneInfo.getStack(i);
            font.drawText(sceneInfo.getPlayerName(i), false, infoX[k], infoY[k], items[k], graphics);
            // The stack count goes one font line under the name, with the same per-seat alignment.
            DisplayMode.drawCount(value, true, infoX[k], infoY[k] + font.getLineHeight(), items[k], font, graphics);
        }
    }

    private void drawPartyList(Graphics graphics)
    {
        int x = 61;
        int y = 0;
        for(int idx = 0; idx < 5; idx++)
        {
            int card;
            // Negative board values are skipped, and x moves 23 pixels only for cards actually
            // drawn, so skipped cards leave no gap.
            if((card = sceneInfo.getBoardCard(idx)) >= 0)
            {
                PokerGameScreen.getInstance().paintCard(card, x, 131, sceneInfo.isCardHighlighted(idx), buffer);
                x += 23;
            }
        }
    }

    public final void setupLayout()
    {
        // Ten timer slots; -1 means no timer, and drawCooldowns skips those slots.
        timerIds = new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        };
        timerElapsed = new long[] {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        };
    }

    private void drawCooldowns(Graphics graphics)
    {
        DisplayMode.iconSet.frameIndex = 0;
        // The width is taken from base frame 0, before frameIndex changes, so the overlay can be
        // centred on it.
        int width = DisplayMode.iconSet.getFrameWidth();
        for(int idx = 0; idx < timerIds.length; idx++)
        {
            if(timerIds[idx] == -1)
                continue;
            int seat = sceneInfo.getSeatPosition(idx);
            DisplayMode.iconSet.frameIndex = 0;
            int x = markX[seat];
            int y = markY[seat];
            DisplayMode.iconSet.drawFrame(x, y, graphics);
            // Overlay frame 31 + timer id is centred on the base: a base 20 wide and an overlay 10
            // wide give offsetX 5, and the overlay sits 6 pixels lower.
            DisplayMode.iconSet.frameIndex = 31 + timerIds[idx];
            int offsetX = (width - DisplayMode.iconSet.getFrameWidth()) / 2;
            DisplayMode.iconSet.drawFrame(x + offsetX, y + 6, graphics);
        }

    }

    /**
     * Each seat's rectangle in the background; drawCell repaints only this part of cursorImage to
     * erase the seat before drawing it again.
     */
    private static final int cellClipX[] = {
        83, 0, 0, 0, 0, 78, 164, 181, 181, 163
    };
    private static final int cellClipY[] = {
        211, 205, 140, 74, 0, 0, 5, 76, 139, 201
    };
    private static final int cellClipW[] = {
        64, 73, 59, 59, 78, 86, 76, 59, 59, 77
    };
    private static final int cellClipH[] = {
        42, 61, 65, 66, 74, 67, 71, 63, 62, 76
    };


    public final void initLog()
    {
        super.initLog();
        // Log panel height; with a 16-pixel big font line, 266 / 16 gives 16 visible lines.
        super.reservedCount = 266;
        DisplayMode.visibleLogLines = super.reservedCount / PokerGameScreen.bigFontBold.getLineHeight();
    }

    public final void initChat()
    {
        super.initChat();
        // Chat panel height; the visible line count is this height divided by the small bold line
        // height.
        super.panelHeight = 266;
        super.chatVisibleLines = super.panelHeight / PokerGameScreen.smallFontBold.getLineHeight();
    }

    private void drawCell(int seat, int index)
    {
        Game table = sceneInfo;
        // Restores the seat's piece of background, then opens the clip back to the full screen so
        // the labels below are not cut to that rectangle.
        buffer.setClip(cellClipX[seat], cellClipY[seat], cellClipW[seat], cellClipH[seat]);
        buffer.drawImage(DisplayMode.cursorImage, 0, 0, 0);
        buffer.setClip(0, 0, 240, 320);
        BitmapFont font = DisplayMode.b16BrownFont;
        // Normal font for seats not playing, dim for playing seats, highlight for the seat whose
        // turn it is once table.street reaches 2.
        if(table.isInHand(index))
        {
            font = DisplayMode.b16BlueFont;
            if(table.getCurrentActor() == index && table.street >= 2)
                font = DisplayMode.br16BrownFont;
        }
        // Seat position 0 draws no badge, name or stack. It stores the chosen font in blue16Font
        // and draws highlight frame 28 only when that font is the on-turn one.
        if(seat == 0)
        {
            if(font.equals(DisplayMode.br16BrownFont))
            {
                DisplayMode.iconSet.frameIndex = 28;
                DisplayMode.iconSet.drawFrame(iconX[0], iconY[0], buffer);
            }
            DisplayMode.blue16Font = font;
        } else
        {
            if(table.getCurrentActor() == index && table.street >= 2)
            {
                DisplayMode.iconSet.frameIndex = 9;
                DisplayMode.iconSet.drawFrame(iconX[seat], iconY[seat], buffer);
            }
            // fontSet frames are numbered from seat 1, so seat position s uses frame s - 1.
            DisplayMode.fontSet.frameIndex = seat - 1;
            DisplayMode.fontSet.drawFrame(badgeX[seat], badgeY[seat], buffer);
            // Name and stack show only for players in the hand whose first card value is not -2.
            if(table.isInHand(index) && table.getCard(index, 0) != -2)
            {
                font.drawText(table.getPlayerName(index), false, labelX[seat], labelY[seat], 20, buffer);
                // The stack line is held back until 6000 ms after stageEndTimes[index]; before
                // that only the name shows.
                if(stageEndTimes[index] + 6000L <= System.currentTimeMillis())
                {
                    int value;
                    // A zero stack while in the hand, or an inactive seat, shows tableTexts[1]
                    // instead of a number.
                    if(((value = table.getStack(index)) == 0 && table.isInHand(index)) || !table.isActive(index))
                        font.drawText(StringTable.tableTexts[1], false, labelX[seat], labelY[seat] + font.getLineHeight(), 20, buffer);
                    else
                        DisplayMode.drawCount(value, true, labelX[seat], labelY[seat] + font.getLineHeight(), 20, font, buffer);
                }
            }
        }
        int money;
        if((money = table.getCommitted(index)) > 0)
        {
            DisplayMode.iconSet.frameIndex = 5;
            DisplayMode.drawMoney(money, startX[seat], startY[seat], DisplayMode.iconSet.getFrameWidth(), DisplayMode.iconSet.getFrameHeight(), startX[seat] < (cellClipX[seat] + (cellClipX[seat] / 2)), DisplayMode.brown16Font, buffer);
        }
        // money is reused for card values. A value of 0 or more paints a face card. -1 draws a
        // back frame: 29 if the second card value is not -1, otherwise 8. Other negative values
        // draw nothing.
        if((money = table.getCard(index, 0)) >= 0)
        {
            PokerGameScreen.getInstance().paintCard(money, cardX[seat], cardY[seat], table.getCardState(index, 0), buffer);
        } else
        if(money == -1)
        {
            DisplayMode.iconSet.frameIndex = table.getCard(index, 1) != -1 ? 29 : 8;
            DisplayMode.iconSet.drawFrame(startX[seat], startY[seat], buffer);
        }
        // The second card is painted only when its value is 0 or more, 24 pixels to the right of
        // the first.
        if((money = table.getCard(index, 1)) >= 0)
            PokerGameScreen.getInstance().paintCard(money, cardX[seat] + 24, cardY[seat], table.getCardState(index, 1), buffer);
    }
}
