/*
 * Draws a bordered, filled box with a caption wrapped to its inner width and centred in it, plus
 * optional left and right texts along the bottom inside the padding.
 */
import javax.microedition.lcdui.Graphics;

public class LabeledBox extends Widget {
    /**
     * leftText and rightText are skipped when null; caption is the box's own buffer, reused by
     * setCaption.
     */
    public StringBuffer caption, leftText, rightText;
    public int x, y;
    public int width, height;
    public int padding;
    public int borderColor, fillColor;
    public BitmapFont renderer;

    public LabeledBox(int x, int y, int width, int height, int padding, int borderColor, int fillColor, BitmapFont renderer, Graphics graphics) {
        super(graphics);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.renderer = renderer;
        this.caption = new StringBuffer();
    }


    /**
     * Copies into the box's own buffer, so later changes to the argument do not show, and wraps to
     * the width minus padding on both sides, e.g. width 100 and padding 5 give 90.
     */
    public final void setCaption(StringBuffer caption) {
        this.caption.setLength(0);
        this.caption.append(caption);
        this.renderer.wrap(this.caption, this.width - (2 * this.padding));
    }

    public void update() {
        this.graphics.setColor(this.borderColor);
        // The fill starts one pixel inside the border so the outline stays visible.
        this.graphics.drawRect(this.x, this.y, this.width - 1, this.height);
        this.graphics.setColor(this.fillColor);
        this.graphics.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 1);
        this.renderer.drawText(this.caption, false, this.x + (this.width / 2), this.y + (this.height / 2), 3, this.graphics);
        // Both side texts sit padding pixels above the bottom edge, one at the left padding and
        // one at the right.
        int baseY = (this.y + this.height) - this.padding;
        if (this.leftText != null) {
            this.renderer.drawText(this.leftText, true, this.x + this.padding, baseY, 36, this.graphics);
        }
        if (this.rightText != null) {
            this.renderer.drawText(this.rightText, true, (this.x + this.width) - this.padding, baseY, 40, this.graphics);
        }
    }


}
