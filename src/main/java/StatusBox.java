/*
 * Draws a bordered dialog inside a 240x320 clip, with a centred caption, left and right soft-key
 * labels and the shared ValueInput slider. setRange prepares the slider, the caption's textY and
 * both labels, which update then draws each time it is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A dialog box with centred text, two soft-key labels, and a ValueInput slider.
 */
public final class StatusBox extends LabeledBox {
   /**
    * Holds the shared ValueInput instance so getMode can read the slider's current mode.
    */
   private ValueInput sliderState = ValueInput.getInstance();
   private int textY;

   public StatusBox(int boxX, int boxY, int boxWidth, int boxHeight, int padding, int borderColor, int fillColor, int spareColor, int textColor, BitmapFont textFont, Graphics graphics) {
      super(boxX, boxY, boxWidth, boxHeight, padding, borderColor, fillColor, textFont, graphics);
      // Slider text is drawn with this box's own font renderer.
      ValueInput.setFont(this.renderer);
   }

   public final void setRange(int min, int max) {
      int[] range;
      // The slider occupies 120x10 at (60,302). update outlines it one pixel outside that area.
      ValueInput.init(range = new int[]{min, max}, max, 60, 302, 120, 10, PokerGameScreen.colors[17], PokerGameScreen.colors[1], PokerGameScreen.colors[17]);
      // The caption sits midway between the box top and the slider, so a box at y 200 gives textY
      // 251.
      this.textY = (this.y + 302) / 2;
      // Starts in arrow mode (0), not editing digits.
      ValueInput.setMode(0);
      super.leftText = StringTable.uiTexts[95];
      super.rightText = StringTable.uiTexts[2];
   }

   public final int getMode() {
      return this.sliderState.getMode();
   }

   public final void setMode(int mode) {
      ValueInput.setMode(mode);
   }

   public final void update() {
      this.graphics.setClip(0, 0, 240, 320);
      this.graphics.setColor(this.borderColor);
      this.graphics.drawRect(this.x, this.y, this.width - 1, this.height);
      this.graphics.setColor(this.fillColor);
      this.graphics.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 1);
      this.renderer.drawText(super.caption, false, this.x + this.width / 2, this.textY, 3, this.graphics);
      // Both labels sit padding pixels above the box bottom.
      int labelY = this.y + this.height - this.padding;
      if(super.leftText != null) {
         this.renderer.drawText(super.leftText, true, this.x + this.padding, labelY, 36, this.graphics);
      }

      if(super.rightText != null) {
         this.renderer.drawText(super.rightText, true, this.x + this.width - this.padding, labelY, 40, this.graphics);
      }

      ValueInput.getInstance();
      ValueInput.paint(this.graphics);
      this.graphics.setColor(PokerGameScreen.colors[14]);
      // Drawn after the slider paint, so the outline is not covered by it.
      this.graphics.drawRect(59, 301, 121, 11);
   }
}
