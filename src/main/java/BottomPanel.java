/*
 * Draws the bottom strip of a 176×208 screen, the 41 pixels from y 167 down, and only when a
 * repaint has been requested. It paints the background colour and image, the current menu item's
 * text, and a row of tiles flush with the bottom edge. It then draws the hints and whatever the
 * inherited state field calls for, such as dialog text, a counter, a selector with a timer, or an
 * OK button. When it finishes, the clip is set back to the whole screen.
 */
import javax.microedition.lcdui.Graphics;

public final class BottomPanel extends MenuScreen {

        public BottomPanel(GameScreen screen, Graphics g) {
                super(screen, g);
                // lastCommand holds the strip's top y: 167 plus the 41-pixel strip height ends
                // exactly at the 208-pixel screen bottom.
                this.lastCommand = 167;
        }

        public final void updateLayout() {
                // Nothing is drawn unless a repaint was requested, and the flag is cleared first,
                // so each request gives one redraw.
                if (!this.repaintRequested) {
                        return;
                }
                this.repaintRequested = false;
                this.graphics.getClipX();
                this.graphics.getClipY();
                this.graphics.getClipWidth();
                this.graphics.getClipHeight();
                this.graphics.setColor(GameConfig.colors[9]);
                // The clip is widened to the whole screen before clipRect, so the strip clip is
                // not cut down further by a smaller clip left over from earlier drawing.
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, this.lastCommand, 176, 41);
                this.graphics.fillRect(0, this.lastCommand, 176, 41);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits
                // at the strip's top-left corner.
                this.graphics.drawImage(MenuScreen.image, 0, this.lastCommand, 20);
                // States 2, 9 and 11 draw their own text in the switch below (footer, selected
                // name, status text), so the menu item text is left out for them.
                if (this.state != 2 && this.state != 9 && this.state != 11) {
                        Keys.drawText(88, this.lastCommand + 1, this.menuData.getText(this.menuData.index), false, this.graphics);
                }
                // tile the background strip along the bottom edge
                GameConfig.tileBackground.iconIndex = 2;
                int xx = GameConfig.tileBackground.width();
                // yy puts each tile against the bottom edge, and the loop steps by the tile width;
                // with a 16-pixel tile, tiles go at x = 0, 16, …, 160.
                int yy = 208 - GameConfig.tileBackground.height();
                for (int i = 0; i < 176; i += xx) {
                        GameConfig.tileBackground.draw(i, yy, this.graphics);
                }
                this.drawHints();
                switch (this.state) {
                        default:
                                this.drawCount();
                                break;
                        case 1:
                        case 18:
                                this.drawTextAt(this.dialogText, this.lastCommand + this.textRenderer.height(), true);
                                this.drawCount();
                                break;
                        case 2:
                                // In state 2 the footer text appears only when Keys.pressedKey()
                                // reports the primary key; otherwise the strip keeps just its
                                // background.
                                if (Keys.pressedKey() == Keys.primaryKey) {
                                        this.drawFooter(this.dialogText);
                                }
                                break;
                        case 4:
                                this.drawSelector(this.lastCommand);
                                this.drawTimer(150, 168);
                                break;
                        case 5:
                                this.drawTimer(150, 168);
                                break;
                        case 7:
                                this.drawSelector(this.lastCommand);
                                this.drawTimer(150, 168);
                                break;
                        case 9:
                                this.drawSelectedName(this.lastCommand);
                                // State 9 shows the timer only when it will return to state 4,
                                // which is a state that also draws the timer.
                                if (this.returnState == 4) {
                                        this.drawTimer(150, 168);
                                }
                                break;
                        case 11:
                                this.drawTextAt(this.statusText, this.lastCommand + 2, false);
                                break;
                        case 12:
                                this.textRenderer.fitText(StringTable.strings[110], 176);
                                this.drawTextAt(StringTable.strings[110], this.lastCommand + this.textRenderer.height(), false);
                                this.drawCount();
                                break;
                        case 13:
                                this.drawTextAt(this.headerText, this.lastCommand + this.textRenderer.height(), false);
                                this.drawCount();
                                break;
                        case 14:
                                this.drawOkButton();
                                break;
                        case 19:
                                break;
                }
                // Restores the full-screen clip so that drawing after this call is not limited to
                // the strip.
                this.graphics.setClip(0, 0, 176, 208);
        }
}
