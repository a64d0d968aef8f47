/*
 * Paints a status panel over the bottom of a 176x208 screen, and only when a repaint was
 * requested. It clears that flag first, so one request gives one paint. It fills the panel when
 * the layout is in mode 1, draws the shared strip image and hints, then adds the selector, timer,
 * name or text that the current state calls for.
 */
import javax.microedition.lcdui.Graphics;

public final class HudScreen extends MenuScreen {
   public HudScreen(ConnectionScreen owner, Graphics graphics) {
      super(owner, graphics);
      // lastCommand serves as the panel's top y; at 151 the 57-pixel fill ends exactly at 208.
      this.lastCommand = 151;
   }

   public final void updateLayout() {
      if(!this.repaintRequested) {
         return;
      }

      this.repaintRequested = false;
      this.graphics.getClipX();
      this.graphics.getClipY();
      this.graphics.getClipWidth();
      this.graphics.getClipHeight();
      this.graphics.setColor(GameConfig.colors[2]);
      this.graphics.setClip(0, 0, 176, 208);
      this.graphics.clipRect(0, 0, 176, 208);
      if(this.screenHost.layout.mode == 1) {
         this.graphics.fillRect(0, this.lastCommand, 176, 57);
      }

      // The clip limits the strip image to its 14-pixel band at y 194 before the full clip is
      // restored.
      this.graphics.setClip(0, 194, 176, 14);
      this.graphics.drawImage(MenuScreen.image, 0, 194, 0);
      this.graphics.setClip(0, 0, 176, 208);
      this.drawHints();
      switch(this.state) {
      case 4:
         this.drawSelector(this.lastCommand);
         this.drawTimer(150, 170);
         break;
      case 5:
         this.drawTimer(150, 170);
         break;
      case 7:
         this.drawSelector(this.lastCommand);
         this.drawTimer(150, 170);
         break;
      case 9:
         this.drawSelectedName(this.lastCommand);
         // In state 9 the timer appears only when the return state is 4.
         if(this.returnState == 4) {
            this.drawTimer(150, 170);
         }
         break;
      case 12:
         // The text is wrapped to 176 pixels first, and one text height then offsets it below the
         // panel top.
         MenuScreen.textRenderer.wrapLines(StringTable.menuText[110], 176);
         this.drawTextAt(StringTable.menuText[110], this.lastCommand + MenuScreen.textRenderer.getHeight(), false);
         break;
      case 13:
         this.drawTextAt(this.headerText, this.lastCommand + MenuScreen.textRenderer.getHeight(), false);
         break;
      case 14:
         this.drawOkButton();
         break;
      case 1:
      case 18:
         this.drawTextAt(this.dialogText, this.lastCommand + MenuScreen.textRenderer.getHeight(), true);
      }

      this.graphics.setClip(0, 0, 176, 208);
   }
}
