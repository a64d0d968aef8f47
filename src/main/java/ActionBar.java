/*
 * Paints a 240-pixel-wide, 54-pixel-tall bar whose top edge is cursorPos, and does nothing unless
 * needsRepaint is set. paintContent saves the caller's clip and narrows drawing to the bar. It
 * fills the bar, draws the frame image, shows the player's stack in most states and tiles a strip
 * along the screen bottom. It then draws state-specific content through inherited MenuScreen
 * helpers and restores the saved clip.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Action bar overlay with command buttons.
 */
public final class ActionBar extends MenuScreen {

    public ActionBar(PokerTable gameHost, Graphics graphics) {
        super(gameHost, graphics);
        // Top y of the bar: 266 + 54 = 320, so the bar ends at the bottom of a 320-pixel screen.
        cursorPos = 266;
    }

    public final void paintContent() {
        // The flag is cleared before drawing, so each request paints once and later calls return
        // early until needsRepaint is set again.
        if (!needsRepaint) return;
        needsRepaint = false;

        // Save clip & set background color
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.setColor(PokerGameScreen.colors[9]);

        // clipRect intersects with the current clip, so the bar can't spill outside the area the
        // caller allowed.
        graphics.clipRect(0, cursorPos, 240, 54);
        graphics.fillRect(0, cursorPos, 240, 54);

        // Draw action bar frame image (static field)
        graphics.drawImage(image, 0, cursorPos, 20);

        // Draw seat display if applicable
        if (state != 2 && state != 9 && state != 11) {
            // States 2, 9 and 11 skip the stack readout.
            int seatStack = gameState.getStack(gameState.mySeat);
            DisplayMode.drawLabeledValue(120, cursorPos + 1, seatStack, false, graphics);
        }

        // Tile the bottom strip across the screen width
        PokerGameScreen.wizGfx.frameIndex = 12;
        int imgW = PokerGameScreen.wizGfx.getFrameWidth();
        int imgH = PokerGameScreen.wizGfx.getFrameHeight();
        // py puts the strip flush with the bottom; a 10-pixel-high frame starts at y 310.
        int py = 320 - imgH;
        // Frames repeat every imgW pixels until x reaches 240; a last frame past the edge is cut
        // off by the clip.
        for (int px = 0; px < 240; px += imgW) {
            PokerGameScreen.wizGfx.drawFrame(px, py, graphics);
        }

        drawHints();

        // State 17 adds nothing, and any state without its own case only draws the count.
        switch (state) {
            case 17:
                break;
            case 14:
                drawToggleButton();
                break;
            case 13:
                drawText(titleText, cursorPos + textRenderer.getLineHeight(), false);
                drawCount();
                break;
            case 12:
                // wrap inserts newlines into the shared string itself, so StringTable.tableTexts[108]
                // keeps them after this call.
                textRenderer.wrap(StringTable.tableTexts[108], 240);
                drawText(StringTable.tableTexts[108], cursorPos + textRenderer.getLineHeight(), false);
                drawCount();
                break;
            case 11:
                drawText(statusText, cursorPos + 2, false);
                break;
            case 9:
                drawSelectedText(cursorPos);
                if (returnState == 4) {
                    drawProgressArc(205, 268);
                }
                break;
            case 7:
                drawMenu(cursorPos);
                drawProgressArc(205, 268);
                break;
            case 5:
                drawProgressArc(205, 268);
                break;
            case 4:
                drawMenu(cursorPos);
                drawProgressArc(205, 268);
                break;
            case 2:
                if (DisplayMode.getState() == DisplayMode.STATE_NONE) {
                    textRenderer.wrap(StringTable.tableTexts[99], 240);
                    drawText(StringTable.tableTexts[99], cursorPos + textRenderer.getLineHeight(), false);
                }
                break;
            case 1:
                drawText(messageText, cursorPos + textRenderer.getLineHeight(), true);
                drawCount();
                break;
            default:
                drawCount();
                break;
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
