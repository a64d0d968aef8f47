/*
 * Paints a bottom overlay whose area starts at y 245, and does nothing unless needsRepaint is set.
 * It fills that area only when the renderer is in mode 1 and draws the bar image into the strip
 * from y 301 down. It then draws hints and state-specific content through inherited MenuScreen
 * helpers. Unlike ActionBar, it resets the clip to the full 240x320 screen, and it restores the
 * caller's clip at the end.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Bottom button-bar overlay.
 */
public final class BottomBar extends MenuScreen {

    public BottomBar(PokerTable gameHost, Graphics graphics) {
        super(gameHost, graphics);
        // 245 + 75 = 320, so the filled area reaches the screen bottom.
        cursorPos = 245;
    }

    public final void paintContent() {
        if (!needsRepaint) return;
        needsRepaint = false;

        // Save and set clip
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        graphics.setColor(PokerGameScreen.colors[2]);
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(0, 0, 240, 320);

        if (gameHost.renderer.mode == 1) {
            graphics.fillRect(0, cursorPos, 240, 75);
        }

        // The image is drawn at y 297 but clipped from 301, so its top four rows stay hidden.
        graphics.setClip(0, 301, 240, 19);

        graphics.drawImage(image, 0, 297, 0);

        graphics.setClip(0, 0, 240, 320);

        drawHints();

        // Any other state draws nothing beyond the hints.
        switch (state) {
            case 14:
                drawToggleButton();
                break;
            case 13:
                drawText(titleText, cursorPos + textRenderer.getLineHeight(), false);
                break;
            case 12:
                textRenderer.wrap(StringTable.tableTexts[108], 240);
                drawText(StringTable.tableTexts[108], cursorPos + textRenderer.getLineHeight(), false);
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
            case 1:
                drawText(messageText, cursorPos + textRenderer.getLineHeight(), true);
                break;
            case 4:
                drawMenu(cursorPos);
                drawProgressArc(205, 268);
                break;
            case 5:
                drawProgressArc(205, 268);
                break;
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
