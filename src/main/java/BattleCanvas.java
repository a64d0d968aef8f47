/*
 * Renders a ten-slot battle board into the 176×167 top area and turns keypad input into cursor
 * moves and a slot selection. initResources runs once: it stores the art and fonts in inherited
 * static fields, allocates an off-screen cache and precomputes marker paths. paint rebuilds that
 * cache through rebuildCache whenever the inherited dirty flag is set, then draws the moving parts
 * on top. What appears depends on the inherited state value: 0 for the board, 1 for an overlay, 2
 * for a ring view of units.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleCanvas extends Keys {

    /**
     * Point the cursor glides to, indexed by the screen position that getSlotIndex returns.
     */
    private static final int[] cursorTargetX = {54, 37, 39, 39, 47, 77, 110, 123, 123, 125};
    private static final int[] cursorTargetY = {154, 151, 105, 55, 39, 37, 37, 60, 104, 150};
    /**
     * Start point of each position's path and the spot for marker icons and secondary count boxes.
     */
    private static final int[] markerX = {73, 34, 30, 30, 40, 73, 122, 138, 138, 132};
    private static final int[] markerY = {132, 141, 107, 61, 32, 27, 32, 61, 107, 140};
    public static final int[] slotIconX = {0, -10, -7, -7, 18, 66, 119, 142, 145, 135};
    public static final int[] slotIconY = {0, 134, 87, 40, -3, -10, -5, 41, 88, 133};
    public static final int[] highlightX = {63, -3, -7, -7, 6, 61, 120, 138, 138, 131};
    public static final int[] highlightY = {135, 133, 87, 41, -9, -10, -5, 41, 87, 133};
    private static final int[] nameX = {3, 2, 2, 2, 2, 54, 144, 144, 144, 144};
    private static final int[] nameY = {54, 152, 118, 72, 11, 3, 11, 72, 118, 152};
    /**
     * The unitLabel, ring and hoverMark tables serve the state 2 view, and callers index them by
     * slot number directly, without getSlotIndex.
     */
    private static final int[] unitLabelX = {47, 70, 97, 122, 135, 135, 121, 86, 57, 42};
    private static final int[] unitLabelY = {55, 34, 30, 48, 68, 93, 117, 137, 117, 93};
    private static final int[] ringX = {52, 66, 88, 112, 125, 125, 112, 88, 66, 52};
    private static final int[] ringY = {75, 56, 48, 56, 75, 98, 118, 126, 118, 98};
    private static final int[] hoverMarkX = {66, 72, 83, 92, 99, 99, 92, 83, 72, 66};
    private static final int[] hoverMarkY = {77, 69, 65, 69, 77, 88, 96, 100, 96, 88};
    private static final int[] itemX = {68, 5, 1, 1, 10, 68, 123, 137, 138, 133};
    private static final int[] itemY = {143, 134, 92, 47, 18, 12, 18, 46, 91, 134};
    private static final int[] badgeX = {68, 2, 0, 0, 1, 53, 137, 137, 138, 133};
    private static final int[] badgeY = {147, 153, 118, 73, 12, 4, 12, 72, 118, 152};
    /**
     * Rectangle of each position that drawSlot repaints from the backdrop, so only that slot is
     * refreshed in the cache.
     */
    private static final int[] slotClipX = {63, 0, 0, 0, 6, 61, 120, 138, 138, 132};
    private static final int[] slotClipY = {143, 133, 87, 41, 0, 0, 0, 41, 87, 133};
    private static final int[] slotClipWidth = {49, 43, 39, 39, 46, 46, 46, 38, 38, 44};
    private static final int[] slotClipHeight = {36, 34, 46, 46, 41, 36, 41, 46, 46, 46};
    /**
     * Static because the cache image is created once in initResources and shared by every
     * instance.
     */
    private static Graphics cacheGraphics;
    /**
     * Reused by drawHeader so the header text is rebuilt without allocating a new buffer on each
     * rebuild.
     */
    public StringBuffer statusText;

    /**
     * Must run before any instance paints, because rebuildCache draws into the cache created here
     * and paint reads pathX/pathY filled by computePaths.
     */
    public static final void initResources(Image image, Sprite sprite, SpriteSheet slotSheet, SpriteSheet iconSheet, Sprite portrait, BitmapFont font, BitmapFont highlight, BitmapFont selected, BitmapFont label) {
        backdrop = image;
        iconSet = iconSheet;
        portraitSprite = portrait;
        normalFont = font;
        highlightFont = highlight;
        selectedFont = selected;
        labelFont = label;
        cacheImage = Image.createImage(176, 167);
        cacheGraphics = cacheImage.getGraphics();
        slotIcons = slotSheet;
        computePaths();
    }

    public BattleCanvas(GameScreen gameScreen, Graphics g) {
        super(gameScreen, g);
        int[] counts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        statusText = new StringBuffer();
    }

    public final void dispatchEvent(MenuSession control_) {
        super.dispatchEvent(control_);
    }

    public final void paint() {
        // Clearing the flag before rebuilding gives one rebuild per change. The cache then holds
        // the static board art, so each frame only draws the moving parts.
        if (dirty) {
            dirty = false;
            rebuildCache();
        }
        // The caller's clip is saved here and restored at the end, so drawing limited to the board
        // area does not affect later screen drawing.
        int x = screenGraphics.getClipX();
        int y = screenGraphics.getClipY();
        int l = screenGraphics.getClipWidth();
        int i1 = screenGraphics.getClipHeight();
        // The clip is reset to the full 176×208 screen first and then intersected, because
        // clipRect can only shrink the current clip.
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 167);
        switch (super.state) {
            case 0:
                // Anchor 20 is Graphics.TOP|LEFT, so the cache is drawn from the origin.
                screenGraphics.drawImage(cacheImage, 0, 0, 20);
                drawCursor(screenGraphics);
                // A positive frame means the portrait animation is running. It advances one frame
                // per paint and stops by returning to 0 after the last raw frame.
                if (super.animFrame > 0) {
                    super.animFrame++;
                    if (super.animFrame >= portraitSprite.getRawFrameCount()) {
                        super.animFrame = 0;
                    }
                }
                // With side -1, an icon moves along the path of every slot that holds a primary
                // count, all at the shared step index.
                if (super.side == -1) {
                    iconSet.frame = 5;
                    for (int slot = 0; slot < 10; slot++) {
                        if (session.getPrimaryCount(slot) > 0) {
                            int lx = session.getSlotIndex(slot);
                            iconSet.draw(pathX[lx][super.step], pathY[lx][super.step],
                                    screenGraphics);
                        }
                    }
                } else {
                    if (session.getPortraitId() > 0) {
                        drawPortrait(session.getPortraitId(), screenGraphics);
                    }
                    // Side 1 repeats that movement for slots with secondary counts, drawn after
                    // the portrait.
                    if (super.side == 1) {
                        iconSet.frame = 5;
                        for (int i2 = 0; i2 < 10; i2++) {
                            if (session.getSecondaryCount(i2) > 0) {
                                int j2 = session.getSlotIndex(i2);
                                iconSet.draw(pathX[j2][super.step], pathY[j2][super.step],
                                        screenGraphics);
                            }
                        }
                    }
                }
                drawCounts(screenGraphics);
                drawMessage(screenGraphics, 0);
                break;

            case 1:
                drawOverlay(screenGraphics);
                break;

            case 2:
                screenGraphics.drawImage(cacheImage, 0, 0, 20);
                // Draws a fixed centre icon. Each slot then gets base ring frame 23, overlaid with
                // frame 25 for the cursor slot or 24 for another active slot, plus frame 27 at its
                // hover mark.
                GameConfig.hudIcons.frame = 26;

                GameConfig.hudIcons.draw(60, 59, screenGraphics);

                for (int k2 = 0; k2 < 10; k2++) {
                    GameConfig.hudIcons.frame = 23;
                    // Subtracting half the frame size centres it on the ring point: a 20×20 frame
                    // at (52, 75) is drawn from (42, 65).
                    GameConfig.hudIcons.draw(ringX[k2] - (GameConfig.hudIcons.getWidth() >> 1), ringY[k2] - (GameConfig.hudIcons.getHeight() >> 1), screenGraphics);
                    if (k2 == session.cursorIndex) {
                        GameConfig.hudIcons.frame = 25;
                        GameConfig.hudIcons.draw(ringX[k2] - (GameConfig.hudIcons.getWidth() >> 1), ringY[k2] - (GameConfig.hudIcons.getHeight() >> 1), screenGraphics);
                    } else if (session.isSlotActive(k2)) {
                        GameConfig.hudIcons.frame = 24;
                        GameConfig.hudIcons.draw(ringX[k2] - (GameConfig.hudIcons.getWidth() >> 1), ringY[k2] - (GameConfig.hudIcons.getHeight() >> 1), screenGraphics);
                    }
                    if (session.hoverIndex == k2) {
                        GameConfig.hudIcons.frame = 27;
                        GameConfig.hudIcons.draw(hoverMarkX[k2], hoverMarkY[k2], screenGraphics);
                    }
                }
                break;
        }
        screenGraphics.setClip(x, y, l, i1);
    }

    public final boolean handleKey(int i) {
        // Board keys act only in phase 1, while the session is idle and nothing is focused.
        // Otherwise the key goes to the inherited handler.
        if (phase == 1 && !session.isBusy() && session.focusIndex < 0) {
            switch (i) {
                // 53 is the keypad '5'. Setting phase to 2 before passing the cursor slot to
                // commandTarget stops further board navigation.
                case -6:
                case -5:
                case 53:
                    int i2 = session.cursorIndex;
                    phase = 2;
                    commandTarget.select(i2);
                    return true;
                // Each direction pairs a negative device code with a keypad digit: 54 '6' right,
                // 52 '4' left, 56 '8' down, 50 '2' up.
                case -4:
                case 54:
                    session.moveRight();
                    return true;
                case -3:
                case 52:
                    session.moveLeft();
                    return true;
                case -2:
                case 56:
                    session.moveDown();
                    return true;
                case -1:
                case 50:
                    session.moveUp();
                    return true;
                // Unlisted keys are reported as unhandled rather than passed to the superclass.
                default:
                    return false;
            }
        }
        return super.handleKey(i);
    }

    public final void onKeyHeld(int i) {
        super.onKeyHeld(i);
    }

    public final void rebuildCache() {
        // Only states 0 and 2 have cached content, and paint draws the state 1 overlay directly.
        switch (super.state) {
            case 0:
                // Repainting the whole backdrop erases earlier slot art. Each active slot is then
                // drawn at its mapped position.
                cacheGraphics.drawImage(backdrop, 0, 0, 0);
                for (int slot = 0; slot < 10; slot++) {
                    if (session.isSlotActive(slot)) {
                        drawSlot(session.getSlotIndex(slot), slot);
                    }
                }
                drawItemSlots(cacheGraphics);
                break;

            case 2:
                // State 2 starts from a plain palette fill instead of the backdrop.
                cacheGraphics.setColor(GameConfig.palette[13]);
                cacheGraphics.fillRect(0, 0, 176, 167);
                drawHeader(cacheGraphics);
                drawUnits(cacheGraphics);
                break;
        }
    }

    public final void onShow() {
        super.onShow();
    }

    // Moves the cursor towards the hovered (or focused) slot in steps of 6 pixels.
    public final void updateCursor() {
        // Hover takes priority. With neither hover nor focus set, the cursor stays where it is.
        int l = session.hoverIndex;
        if (l == -1) {
            l = session.focusIndex;
        }
        if (l == -1) {
            return;
        }
        int l2 = cursorTargetX[session.getSlotIndex(l)];
        int v = cursorTargetY[session.getSlotIndex(l)];
        // Either coordinate at -1 means the cursor has no position yet, so it jumps to the target
        // instead of gliding.
        if (super.currentX != -1 && super.currentY != -1) {
            // Each axis moves 6 pixels per call and snaps to the target when closer than 6. From x
            // 30 toward 47 it goes 36, 42, then 47.
            int v2 = l2 - super.currentX;
            int v3 = v - super.currentY;
            if (Math.abs(v2) < 6) {
                super.currentX = l2;
            } else if (v2 < 0) {
                super.currentX -= 6;
            } else {
                super.currentX += 6;
            }
            if (Math.abs(v3) < 6) {
                super.currentY = v;
            } else if (v3 < 0) {
                super.currentY -= 6;
            } else {
                super.currentY += 6;
            }
        } else {
            super.currentX = l2;
            super.currentY = v;
        }
    }

    private void drawCursor(Graphics gfx) {
        int x = super.currentX;
        int y;
        // Nothing is drawn while y is 0 or less, so a -1 position hides the cursor.
        if ((y = super.currentY) > 0) {
            iconSet.frame = 7;
            iconSet.draw(x, y, gfx);
        }
    }

    public final void onPointerHeld(int i) {
        super.onPointerHeld(i);
    }

    // Precomputes a 7-step path from each slot marker to (53, 105).
    public static final void computePaths() {
        for (int slot = 0; slot < 10; slot++) {
            // Per-step offsets are kept in thousandths to avoid floating point. For position 0 at
            // (73, 132): x = -20000/7 = -2857 and y = -27000/7 = -3857. Step 6 therefore lands at
            // (73 - 17, 132 - 23) = (56, 109).
            int x = (53 - markerX[slot]) * 1000 / 7;
            int y = (105 - markerY[slot]) * 1000 / 7;
            // Steps run from 0 to 6, so step 0 is the marker itself and the last step stops about
            // one seventh short of (53, 105).
            for (int step = 0; step < 7; step++) {
                pathX[slot][step] = markerX[slot] + ((step * x) / 1000);
                pathY[slot][step] = markerY[slot] + ((step * y) / 1000);
            }
        }
    }

    public final void drawPortrait(int id, Graphics gfx) {
        // Frame 27 is a box at (64, 108) with the id drawn over its horizontal middle. The
        // portrait sprite is then placed at (53, 105), the point the paths lead toward.
        iconSet.frame = 27;
        iconSet.draw(64, 108, gfx);
        drawNumber(id, true, 64 + (iconSet.getWidth() / 2), 109, 17, GameConfig.mainFont, gfx);
        portraitSprite.setFrame(super.animFrame);
        portraitSprite.setPosition(53, 105);
        portraitSprite.paint(gfx);
    }

    private void drawHeader(Graphics gfx) {
        gfx.setColor(GameConfig.palette[2]);
        gfx.fillRect(0, 0, 176, 24);
        StringBuffer statusBuffer = statusText;
        // Resetting the length reuses the buffer. The text reads score, a space, then
        // level/lives/time, for example 1200 3/2/45.
        statusBuffer.setLength(0);
        statusBuffer.append(GameConfig.getPlayer().getScore());
        statusBuffer.append(" ");
        statusBuffer.append(GameConfig.getPlayer().getLevel());
        statusBuffer.append("/");
        statusBuffer.append(GameConfig.getPlayer().getLives());
        statusBuffer.append("/");
        statusBuffer.append(GameConfig.getPlayer().getTime());
        GameConfig.mainFont.drawText(statusText, false, 88, 12, 3, gfx);
    }

    private void drawUnits(Graphics gfx) {
        // Slots 0, 1, 8 and 9 get 24 here and the others get 20. The same value goes to both the
        // name and the count call.
        int[] heights = {24, 24, 20, 20, 20, 20, 20, 20, 24, 24};
        for (int i = 0; i < 10; i++) {
            int slot = i;
            if (session.isSlotActive(i)) {
                BitmapFont font = labelFont;
                int count = session.getCount(i);
                font.drawText(session.getSlotName(i), false, unitLabelX[slot], unitLabelY[slot], heights[slot], gfx);
                // The count sits one font line below the name.
                drawNumber(count, true, unitLabelX[slot], unitLabelY[slot] + font.getLineHeight(), heights[slot], font, gfx);
            }
        }
    }

    private void drawItemSlots(Graphics gfx) {
        // Present items are packed left to right from 39 in 20-pixel steps at row 78. A slot with
        // a negative icon leaves no gap, so items in slots 0 and 2 land at 39 and 59.
        int y = 39;
        int valIdx = 0;
        for (int slot = 0; slot < 5; slot++) {
            int item = session.getItemIcon(slot);
            if (item >= 0) {
                GameConfig.getPlayer().drawItem(item, y, 78, session.getItemCount(slot), cacheGraphics);
                y += 20;
            }
        }
    }

    public final void resetStates() {
        // With -1 in every entry, drawCounts shows no badge until ids are assigned.
        super.slotIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        super.slotTimes = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private void drawCounts(Graphics gfx) {
        iconSet.frame = 0;
        // The width of background frame 0 is read once so each glyph can be centred on it. A
        // 20-pixel badge and a 10-pixel glyph give an offset of 5.
        int w = iconSet.getWidth();
        for (int i = 0; i < super.slotIds.length; i++) {
            if (super.slotIds[i] != -1) {
                int slot = session.getSlotIndex(i);
                iconSet.frame = 0;
                int px = badgeX[slot];
                int py = badgeY[slot];
                iconSet.draw(px, py, gfx);
                // Glyph frames start at 31, so id 0 uses frame 31. The glyph sits 3 pixels below
                // the badge top.
                iconSet.frame = 31 + super.slotIds[i];
                int offset = (w - iconSet.getWidth()) / 2;
                iconSet.draw(px + offset, py + 3, gfx);
            }
        }
    }

    public final void relayout() {
        super.relayout();
        // Limits the view to the 167-pixel board. lineCount is the number of whole font lines that
        // fit, e.g. 13 with a 12-pixel line height.
        super.viewHeight = 167;
        super.lineCount = super.viewHeight / GameConfig.mainFont.getLineHeight();
    }

    /**
     * pos selects the layout entries and ownerIdx the session data. rebuildCache passes
     * getSlotIndex(slot) and slot.
     */
    private void drawSlot(int pos, int ownerIdx) {
        // Clipping to the slot rectangle and redrawing the backdrop wipes only this slot's old art
        // before it is redrawn. The clip is then reopened to the full screen.
        cacheGraphics.setClip(slotClipX[pos], slotClipY[pos], slotClipWidth[pos], slotClipHeight[pos]);
        cacheGraphics.drawImage(backdrop, 0, 0, 0);
        cacheGraphics.setClip(0, 0, 176, 208);

        // Normal font for an unoccupied slot, highlight when occupied, and selected when it is
        // also the selected slot with holdCount of at least 2.
        BitmapFont font = normalFont;
        if (session.isOccupied(ownerIdx)) {
            font = highlightFont;
            if (session.getSelectedSlot() == ownerIdx && session.holdCount >= 2) {
                font = selectedFont;
            }
        }

        // Position 0 draws only the selection frame and records the chosen font in lastFont. Name,
        // count and slot icon are drawn only for positions 1 to 9, which use slotIcons frames 0 to
        // 8.
        if (pos == 0) {
            if (font.equals(selectedFont)) {
                iconSet.frame = 28;
                iconSet.draw(highlightX[0], highlightY[0], cacheGraphics);
            }
            lastFont = font;
        } else {
            if (session.getSelectedSlot() == ownerIdx && session.holdCount >= 2) {
                iconSet.frame = 9;
                iconSet.draw(highlightX[pos], highlightY[pos], cacheGraphics);
            }

            slotIcons.frame = pos - 1;
            slotIcons.draw(slotIconX[pos], slotIconY[pos], cacheGraphics);

            // A first icon id of -2 suppresses the name and count.
            if (session.isOccupied(ownerIdx) && session.getIconId(ownerIdx, 0) != -2) {
                font.drawText(session.getSlotName(ownerIdx), false, nameX[pos], nameY[pos], 20, cacheGraphics);

                // The count stays hidden until 6000 ms after the slot's toggle time.
                if (toggleTimes[ownerIdx] + 6000 <= System.currentTimeMillis()) {
                    int n = session.getCount(ownerIdx);
                    // && binds tighter than ||, so a flagged slot shows labels[1] whatever its
                    // count.
                    if (n == 0 && session.isOccupied(ownerIdx) || session.isFlagged(ownerIdx)) {
                        font.drawText(StringTable.labels[1], false, nameX[pos], nameY[pos] + font.getLineHeight(), 20, cacheGraphics);
                    } else {
                        drawNumber(n, true, nameX[pos], nameY[pos] + font.getLineHeight(), 20, font, cacheGraphics);
                    }
                }
            }
        }

        // A positive secondary count is drawn in a box the size of icon frame 5, placed at the
        // marker.
        int sec = session.getSecondaryCount(ownerIdx);
        if (sec > 0) {
            iconSet.frame = 5;
            drawNumberInBox(sec, markerX[pos], markerY[pos], iconSet.getWidth(), iconSet.getHeight(),
                    markerX[pos] < (slotClipX[pos] + (slotClipX[pos] / 2)), labelFont, cacheGraphics);
        }

        // An id of 0 or more is an item drawn with its value. -1 draws marker frame 8 if the
        // second id is also -1, and frame 29 otherwise. Any other negative id draws nothing.
        int primary = session.getIconId(ownerIdx, 0);
        if (primary >= 0) {
            GameConfig.getPlayer().drawItem(primary, itemX[pos], itemY[pos], session.getIconValue(ownerIdx, 0), cacheGraphics);
        } else if (primary == -1) {
            iconSet.frame = session.getIconId(ownerIdx, 1) == -1 ? 8 : 29;
            iconSet.draw(markerX[pos], markerY[pos], cacheGraphics);
        }

        int secondary = session.getIconId(ownerIdx, 1);
        if (secondary >= 0) {
            // The second item sits 20 pixels right of the first.
            GameConfig.getPlayer().drawItem(secondary, itemX[pos] + 20, itemY[pos], session.getIconValue(ownerIdx, 1), cacheGraphics);
        }
    }
}
