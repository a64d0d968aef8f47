import javax.microedition.lcdui.Graphics;

/**
 * A dialog box with centred text, two soft-key labels, and a CounterInput slider.
 */
public final class StatusBox extends AlertBox {
   private CounterInput sliderState = CounterInput.create();
   private int textY;

   public StatusBox(int boxX, int boxY, int boxWidth, int boxHeight, int padding, int borderColor, int fillColor, int spareColor, int textColor, BitmapFont textFont, Graphics graphics) {
      super(boxX, boxY, boxWidth, boxHeight, padding, borderColor, fillColor, textFont, graphics);
      CounterInput.setFont(this.textFont);
   }

   public final void setRange(int min, int max) {
      int[] range;
      // The slider occupies 88x10 at (44,190). paintBox outlines it one pixel outside that area.
      CounterInput.setup(range = new int[]{min, max}, max, 44, 190, 88, 10, GameConfig.colors[17], GameConfig.colors[1], GameConfig.colors[17]);
      // The text sits midway between the box top and the slider row.
      this.textY = (this.boxY + 190) / 2;
      // Starts at 0 whatever the minimum is.
      CounterInput.setValue(0);
      super.leftLabel = StringTable.hudText[135];
      super.rightLabel = StringTable.hudText[6];
   }

   public final int getValue() {
      return this.sliderState.getValue();
   }

   public final void setValue(int value) {
      CounterInput.setValue(value);
   }

   public final void paintBox() {
      this.graphics.setClip(0, 0, 176, 208);
      this.graphics.setColor(this.borderColor);
      // The rectangle is drawn at width-1 but full height, and the fill at (x+1, y+1) stays inside
      // it.
      this.graphics.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight);
      this.graphics.setColor(this.fillColor);
      this.graphics.fillRect(this.boxX + 1, this.boxY + 1, this.boxWidth - 2, this.boxHeight - 1);
      this.textFont.drawText(super.text, false, this.boxX + this.boxWidth / 2, this.textY, 3, this.graphics);
      int labelY = this.boxY + this.boxHeight - this.padding;
      if(super.leftLabel != null) {
         this.textFont.drawText(super.leftLabel, true, this.boxX + this.padding, labelY, 36, this.graphics);
      }

      if(super.rightLabel != null) {
         this.textFont.drawText(super.rightLabel, true, this.boxX + this.boxWidth - this.padding, labelY, 40, this.graphics);
      }

      CounterInput.create();
      CounterInput.draw(this.graphics);
      this.graphics.setColor(GameConfig.colors[14]);
      this.graphics.drawRect(43, 189, 88, 10);
   }
}
