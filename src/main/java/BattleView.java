import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every per-seat table below has ten entries indexed by seat position 0..9, the value returned by
 * table.getSeatPosition, not by player index.
 */
public final class BattleView extends DisplayMode
{
    private static final int[] slotX = {145,54,44,60,75,111,153,164,181,164};
    private static final int[] slotY = {235,207,151,107,73,67,77,105,153,204};
    private static final int[] startX = {85,61,48,48,66,99,164,181,181,168};
    private static final int[] startY = {198,224,167,109,63,55,65,107,169,221};
    public static final int[] badgeX = {0,-1,0,1,37,95,164,193,196,176};
    public static final int[] badgeY = {0,207,140,74,10,-3,9,76,140,201};
    public static final int[] iconX = {82,7,-4,-4,16,90,165,200,199,167};
    public static final int[] iconY = {210,205,141,77,10,-10,7,77,139,201};
    private static final int[] labelX = {0,1,1,1,1,80,187,186,186,179};
    private static final int[] labelY = {65,246,187,122,41,31,43,120,182,246};
    private static final int[] infoX = {60,81,125,164,184,184,165,121,78,59};
    private static final int[] infoY = {98,62,49,77,107,141,171,198,181,138};
    private static final int[] statusX = {71,90,122,153,172,172,153,122,90,71};
    private static final int[] statusY = {116,90,79,90,116,149,176,185,176,149};
    private static final int[] markerX = {91,100,115,128,136,138,131,116,99,91};
    private static final int[] markerY = {113,103,100,104,112,130,142,149,144,134};
    private static final int[] cardX = {91,22,12,7,31,98,164,187,188,167};
    private static final int[] cardY = {219,211,169,109,40,33,42,107,168,213};
    private static final int[] markX = {89,1,1,1,1,79,186,185,185,177};
    private static final int[] markY = {228,245,187,122,41,31,43,120,182,246};
    private static Graphics buffer;
    
    public StringBuffer statusText;

    public static final void setupAssets(Image bgImage, Sprite sprite, SpriteSheet cardSheet, SpriteSheet spriteSheet, Sprite animSprite, BitmapFont fontNormal, BitmapFont fontDim, BitmapFont fontHighlight, BitmapFont fontSmall)
    {
        DisplayMode.bgImage = bgImage;
        DisplayMode.spriteSheet = spriteSheet;
        DisplayMode.animSprite = animSprite;
        DisplayMode.fontNormal = fontNormal;
        DisplayMode.fontDim = fontDim;
        DisplayMode.fontHighlight = fontHighlight;
        DisplayMode.fontSmall = fontSmall;
        // The back buffer covers only the top 240x266 of the screen; paint clips its blits to the
        // same height.
        DisplayMode.backBuffer = Image.createImage(240, 266);
        buffer = DisplayMode.backBuffer.getGraphics();
        DisplayMode.cardSheet = cardSheet;
        // Rows of text that fit in the 266-pixel area, e.g. a 14-pixel line height gives 19.
        DisplayMode.scale = 266 / GameCore.textFont.getLineHeight();
        // Needs startX/startY to be filled in, which static initialisation has done by the time
        // this runs.
        buildTables();
    }

    public BattleView(TableModel table, Graphics graphics)
    {
        super(table, graphics);
        int slotX[] = {0,0,0,0,0,0,0,0,0,0};
        statusText = new StringBuffer();
    }

    public final void onState(GameState game)
    {
        super.onState(game);
    }

    public final void paint()
    {
        if(super.needsRebuild)
        {
            super.needsRebuild = false;
            renderBuffer();
        }
        // The caller's clip is saved here and restored at the end so the 266-pixel limit does not
        // leak to later drawing.
        int clipX = screenGfx.getClipX();
        int clipY = screenGfx.getClipY();
        int clipW = screenGfx.getClipWidth();
        int clipH = screenGfx.getClipHeight();
        screenGfx.setClip(0, 0, 240, 320);
        screenGfx.clipRect(0, 0, 240, 266);
        switch(viewState)
        {
        default:
            break;

        case 0:
        {
            screenGfx.drawImage(DisplayMode.backBuffer, 0, 0, 20);
            drawMarker(screenGfx);
            // The animation runs only once something sets animFrame above 0; it wraps to 0, which
            // stops it after one pass.
            if(super.animFrame > 0)
            {
                super.animFrame++;
                if(super.animFrame >= DisplayMode.animSprite.getRawFrameCount())
                    super.animFrame = 0;
            }
            // turnSide -1 draws chips for seats with a payout; turnSide 1 draws chips for seats
            // with a bet. Both use the current stepIndex along the buildTables path.
            if(super.turnSide == -1)
            {
                DisplayMode.spriteSheet.frameIndex = 5;
                for(int i = 0; i < 10; i++)
                {
                    if(table.getPayout(i) <= 0)
                        continue;
                    int k = table.getSeatPosition(i);
                    DisplayMode.spriteSheet.drawFrame(DisplayMode.stepX[k][super.stepIndex], DisplayMode.stepY[k][super.stepIndex], screenGfx);
                }

            } else
            {
                if(table.getPot() > 0)
                    drawRewardBadge(table.getPot(), screenGfx);
                if(super.turnSide == 1)
                {
                    DisplayMode.spriteSheet.frameIndex = 5;
                    for(int j = 0; j < 10; j++)
                    {
                        if(table.getBet(j) <= 0)
                            continue;
                        int l = table.getSeatPosition(j);
                        DisplayMode.spriteSheet.drawFrame(DisplayMode.stepX[l][super.stepIndex], DisplayMode.stepY[l][super.stepIndex], screenGfx);
                    }

                }
            }
            drawCooldowns(screenGfx);
            drawOverlay(screenGfx, 0);
            break;
        }

        case 1:
            drawPage(screenGfx);
            break;

        case 2:
            screenGfx.drawImage(DisplayMode.backBuffer, 0, 0, 20);
            GameCore.iconSheet.frameIndex = 26;
            GameCore.iconSheet.drawFrame(83, 94, screenGfx);
            for(int idx = 0; idx < 10; idx++)
            {
                GameCore.iconSheet.frameIndex = 25;
                GameCore.iconSheet.drawFrame(statusX[idx] - (GameCore.iconSheet.getFrameWidth() >> 1), statusY[idx] - (GameCore.iconSheet.getFrameHeight() >> 1), screenGfx);
                // The cursor ring takes priority over the occupied marker, so a selected occupied
                // seat shows only the cursor.
                if(idx == table.cursor)
                {
                    GameCore.iconSheet.frameIndex = 28;
                    GameCore.iconSheet.drawFrame(statusX[idx] - (GameCore.iconSheet.getFrameWidth() >> 1), statusY[idx] - (GameCore.iconSheet.getFrameHeight() >> 1), screenGfx);
                } else
                if(table.hasPlayer(idx))
                {
                    GameCore.iconSheet.frameIndex = 27;
                    GameCore.iconSheet.drawFrame(statusX[idx] - (GameCore.iconSheet.getFrameWidth() >> 1), statusY[idx] - (GameCore.iconSheet.getFrameHeight() >> 1), screenGfx);
                }
                if(table.activeSlot == idx)
                {
                    GameCore.iconSheet.frameIndex = 24;
                    GameCore.iconSheet.drawFrame(markerX[idx], markerY[idx], screenGfx);
                }
            }

            break;
        }
        screenGfx.setClip(clipX, clipY, clipW, clipH);
    }

    public final boolean onKeyPressed(int keyCode)
    {
        // Seat navigation is taken only in menu state 1 while the table is idle and no action is
        // recorded; every other case goes to the base class.
        if(menuState == 1 && !table.isBusy() && table.lastAction < 0)
        {
            switch(keyCode)
            {
            case -6:
            case -5:
                int idx = table.cursor;
                // Setting menuState 2 before selectSeat makes later keys fall through to the base
                // class.
                menuState = 2;
                controller.selectSeat(idx);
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
            return super.onKeyPressed(keyCode);
        }
    }

    public final void onKeyReleased(int keyCode)
    {
        super.onKeyReleased(keyCode);
    }

    public final void renderBuffer()
    {
        switch(viewState)
        {
        default:
            break;

        case 0:
            buffer.drawImage(DisplayMode.bgImage, 0, 0, 0);
            for(int i = 0; i < 10; i++)
                if(table.hasPlayer(i))
                    drawCell(table.getSeatPosition(i), i);

            drawPartyList(buffer);
            break;

        case 2:
            buffer.setColor(GameCore.colors[13]);
            buffer.fillRect(0, 0, 240, 266);
            drawHud(buffer);
            drawItemCards(buffer);
            break;
        }
    }

    public final void onStart()
    {
        super.onStart();
    }

    /**
     * Moves the marker 6 pixels per axis per call and snaps once within 6. From 100 toward 115:
     * 106, 112, then 115.
     */
    public final void stepTowardSlot()
    {
        int focusSlot = table.activeSlot;
        // With no active slot, the seat of the last action is the target; with neither, the marker
        // stays put.
        if (focusSlot == -1) {
            focusSlot = table.lastAction;
        }
        if (focusSlot == -1) return;
        
        int targetX = slotX[table.getSeatPosition(focusSlot)];
        int targetY = slotY[table.getSeatPosition(focusSlot)];
        
        // The first call after a reset (-1) jumps straight to the target instead of sliding in
        // from off-screen.
        if (super.narratorX == -1 || super.narratorY == -1) {
            super.narratorX = targetX;
            super.narratorY = targetY;
            return;
        }
        
        int dx = targetX - super.narratorX;
        int dy = targetY - super.narratorY;
        
        // Snap when close
        if (Math.abs(dx) < 6) {
            super.narratorX = targetX;
        } else {
            super.narratorX += (dx < 0 ? -6 : 6);
        }
        
        if (Math.abs(dy) < 6) {
            super.narratorY = targetY;
        } else {
            super.narratorY += (dy < 0 ? -6 : 6);
        }
    }

    private void drawMarker(Graphics graphics)
    {
        int x = super.narratorX;
        int y = super.narratorY;
        // narratorY of -1 hides the marker.
        if (y > 0) {
            DisplayMode.spriteSheet.frameIndex = 7;
            DisplayMode.spriteSheet.drawFrame(x, y, graphics);
        }
    }

    public final void onTimer(int i)
    {
        super.onTimer(i);
    }

    // Precomputes seven steps from each seat toward the point (71, 164)
    public static final void buildTables()
    {
        for(int i = 0; i < 10; i++)
        {
            int dx = (71 - startX[i]) * 1000 / 7;
            int dy = (164 - startY[i]) * 1000 / 7;
            for(int j = 0; j < 7; j++)
            {
                DisplayMode.stepX[i][j] = startX[i] + j * dx / 1000;
                DisplayMode.stepY[i][j] = startY[i] + j * dy / 1000;
            }

        }

    }

    public final void drawRewardBadge(int value, Graphics graphics)
    {
        DisplayMode.spriteSheet.frameIndex = 27;
        DisplayMode.spriteSheet.drawFrame(93, 168, graphics);
        // The value is drawn at the horizontal middle of the badge frame.
        DisplayMode.drawValue(value, true, 93 + (DisplayMode.spriteSheet.getFrameWidth() / 2), 169, 17, GameCore.textFont, graphics);
        DisplayMode.animSprite.setFrame(super.animFrame);
        ((Layer) (DisplayMode.animSprite)).setPosition(71, 164);
        DisplayMode.animSprite.paint(graphics);
    }

    private void drawHud(Graphics graphics)
    {
        graphics.setColor(GameCore.colors[2]);
        graphics.fillRect(0, 0, 240, 24);
        // One buffer is reused every redraw; it is cleared first so text does not pile up.
        statusText.setLength(0);
        statusText.append(GameCore.getInstance().getTableTitle());
        statusText.append(" ");
        statusText.append(GameCore.getInstance().getCostText());
        statusText.append("/");
        statusText.append(GameCore.getInstance().getGameModeText());
        statusText.append("/");
        statusText.append(GameCore.getInstance().getStatusText());
        GameCore.textFont.drawText(statusText, false, 120, 12, 3, graphics);
    }

    private void drawItemCards(Graphics graphics)
    {
        // Per-seat alignment value passed to drawText and drawValue. Seats 0, 1, 8 and 9 use 24;
        // the rest use 20.
        int items[] = {24,24,20,20,20,20,20,20,24,24};
        for(int i = 0; i < 10; i++)
        {
            int k = i;
            if(!table.hasPlayer(i))
                continue;
            BitmapFont font = DisplayMode.fontSmall;
            int value = table.getChips(i);
            font.drawText(table.getPlayerName(i), false, infoX[k], infoY[k], items[k], graphics);
            DisplayMode.drawValue(value, true, infoX[k], infoY[k] + font.getLineHeight(), items[k], font, graphics);
        }
    }

    private void drawPartyList(Graphics graphics)
    {
        int x = 61;
        int y = 0;
        for(int idx = 0; idx < 5; idx++)
        {
            int card;
            // Negative entries are empty board slots. Cards present are packed left from x = 61 at
            // 23-pixel steps, so gaps never leave holes.
            if((card = table.getBoardCard(idx)) >= 0)
            {
                GameCore.getInstance().paintCard(card, x, 131, table.getBoardCardState(idx), buffer);
                x += 23;
            }
        }
    }

    public final void resetTimers()
    {
        // -1 marks a slot with no pending marker; drawCooldowns skips it.
        pendingSlots = new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        };
        phaseStamps = new long[] {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        };
    }

    private void drawCooldowns(Graphics graphics)
    {
        DisplayMode.spriteSheet.frameIndex = 0;
        // Width of the backing frame 0, read before the loop changes frameIndex.
        int width = DisplayMode.spriteSheet.getFrameWidth();
        for(int idx = 0; idx < pendingSlots.length; idx++)
        {
            if(pendingSlots[idx] == -1)
                continue;
            int seat = table.getSeatPosition(idx);
            DisplayMode.spriteSheet.frameIndex = 0;
            int x = markX[seat];
            int y = markY[seat];
            DisplayMode.spriteSheet.drawFrame(x, y, graphics);
            // The overlay frame is 31 plus the pending value. It is centred horizontally on frame
            // 0 and drawn 6 pixels lower.
            DisplayMode.spriteSheet.frameIndex = 31 + pendingSlots[idx];
            int offsetX = (width - DisplayMode.spriteSheet.getFrameWidth()) / 2;
            DisplayMode.spriteSheet.drawFrame(x + offsetX, y + 6, graphics);
        }

    }

    /**
     * Area of the background redrawn for each seat, so a redrawn cell erases its earlier contents
     * without repainting the whole buffer.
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


    public final void onSizeChanged()
    {
        super.onSizeChanged();
        // Matches the back buffer height.
        super.viewHeight = 266;
        DisplayMode.scale = super.viewHeight / GameCore.menuFont.getLineHeight();
    }

    public final void onViewReset()
    {
        super.onViewReset();
        super.bufferHeight = 266;
        super.rowScale = super.bufferHeight / GameCore.textFont.getLineHeight();
    }

    private void drawCell(int seat, int index)
    {
        // Restores only this seat's patch of background. The clip must be reset afterwards, or all
        // later drawing would be cut to the cell.
        buffer.setClip(cellClipX[seat], cellClipY[seat], cellClipW[seat], cellClipH[seat]);
        buffer.drawImage(DisplayMode.bgImage, 0, 0, 0);
        buffer.setClip(0, 0, 240, 320);
        BitmapFont font = DisplayMode.fontNormal;
        // Normal font for seats not playing, dim for playing seats, highlight for the seat whose
        // turn it is once phaseCounter reaches 2.
        if(table.isPlaying(index))
        {
            font = DisplayMode.fontDim;
            if(table.getTurnIndex() == index && table.phaseCounter >= 2)
                font = DisplayMode.fontHighlight;
        }
        if(seat == 0)
        {
            if(font.equals(DisplayMode.fontHighlight))
            {
                DisplayMode.spriteSheet.frameIndex = 28;
                DisplayMode.spriteSheet.drawFrame(iconX[0], iconY[0], buffer);
            }
            DisplayMode.activeFont = font;
        } else
        {
            if(table.getTurnIndex() == index && table.phaseCounter >= 2)
            {
                DisplayMode.spriteSheet.frameIndex = 9;
                DisplayMode.spriteSheet.drawFrame(iconX[seat], iconY[seat], buffer);
            }
            // Seat 0 has no badge, so badge frames start at seat 1.
            DisplayMode.cardSheet.frameIndex = seat - 1;
            DisplayMode.cardSheet.drawFrame(badgeX[seat], badgeY[seat], buffer);
            // A first card of -2 hides this seat's name and chip line.
            if(table.isPlaying(index) && table.getCard(index, 0) != -2)
            {
                font.drawText(table.getPlayerName(index), false, labelX[seat], labelY[seat], 20, buffer);
                // For 6 seconds after this player's last action, the chip line is left blank.
                if(lastActionTimes[index] + 6000L <= System.currentTimeMillis())
                {
                    int value;
                    // Zero chips while playing, or a finished player, shows a label instead of the
                    // number.
                    if(((value = table.getChips(index)) == 0 && table.isPlaying(index)) || table.isFinished(index))
                        font.drawText(StringTable.labels[1], false, labelX[seat], labelY[seat] + font.getLineHeight(), 20, buffer);
                    else
                        DisplayMode.drawValue(value, true, labelX[seat], labelY[seat] + font.getLineHeight(), 20, font, buffer);
                }
            }
        }
        int money;
        if((money = table.getBet(index)) > 0)
        {
            DisplayMode.spriteSheet.frameIndex = 5;
            DisplayMode.drawValueBeside(money, startX[seat], startY[seat], DisplayMode.spriteSheet.getFrameWidth(), DisplayMode.spriteSheet.getFrameHeight(), startX[seat] < (cellClipX[seat] + (cellClipX[seat] / 2)), DisplayMode.fontSmall, buffer);
        }
        // money is reused for card codes. A code of 0 or above is a card to paint, and -1 draws a
        // placeholder sprite.
        if((money = table.getCard(index, 0)) >= 0)
        {
            GameCore.getInstance().paintCard(money, cardX[seat], cardY[seat], table.getCardState(index, 0), buffer);
        } else
        if(money == -1)
        {
            // Frame 29 when a second card code other than -1 exists, frame 8 otherwise.
            DisplayMode.spriteSheet.frameIndex = table.getCard(index, 1) != -1 ? 29 : 8;
            DisplayMode.spriteSheet.drawFrame(startX[seat], startY[seat], buffer);
        }
        if((money = table.getCard(index, 1)) >= 0)
            GameCore.getInstance().paintCard(money, cardX[seat] + 24, cardY[seat], table.getCardState(index, 1), buffer);
    }
}
