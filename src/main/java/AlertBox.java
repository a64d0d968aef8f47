import javax.microedition.lcdui.Graphics;

// A bordered text box with optional left/right button labels.
//
// The caller supplies a geometry (origin + size + padding) and
// two colours (border + fill). Text is auto-wrapped to fit
// inside the padding via BitmapFont.wrap. Buttons are
// optional - pass null to omit either one.
//
// update() renders the border rect, fill rect, wrapped text, and
// button labels in that order.
//
// Coordinates are absolute screen positions,
// not offsets from any other screen element.
public class AlertBox extends Widget {

    // The body text. Auto-wrapped in setText.
    public StringBuffer text;

    // Optional labels for the bottom-left and bottom-right
    // buttons. null = button not drawn.
    public StringBuffer leftButton;
    public StringBuffer rightButton;

    public int originX;
    public int originY;
    public int boxWidth;
    public int boxHeight;
    public int padding;

    public int borderColor;
    public int fillColor;

    public BitmapFont textRenderer;

    // Geometry: origin (top-left), size, padding. Border +
    // fill colours. textRenderer is the font used for all
    // three text elements (body + both buttons).
    public AlertBox(int originX, int originY, int boxWidth, int boxHeight,
                    int padding, int borderColor, int fillColor,
                    BitmapFont textRenderer, Graphics target) {
        super(target);
        this.originX = originX;
        this.originY = originY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.padding = padding;

        this.borderColor = borderColor;
        this.fillColor = fillColor;

        this.textRenderer = textRenderer;

        // Body starts empty; both button labels stay null, so undrawn, until assigned.
        text = new StringBuffer();
    }

    // Auto-wrap a string into the text buffer. Uses the
    // padding from the constructor as the gap on each side of
    // the text.
    public final void setText(StringBuffer input) {
        text.setLength(0);
        text.append(input);
        // Wrap width excludes the padding on both sides, e.g. boxWidth 160 with padding 8 wraps at
        // 144 pixels. The buffer is emptied first so no old text survives.
        textRenderer.wrap(text, boxWidth - (2 * padding));
    }

    // Render the box using the configured geometry and
    // colour fields.
    public void update() {
        // Reset the clip to the full 240x320 screen so a narrower clip left by an earlier drawer
        // cannot cut off part of the box.
        graphics.setClip(0, 0, 240, 320);

        // Border + fill.
        graphics.setColor(borderColor);
        // drawRect covers width+1 by height+1 pixels, so this outline is exactly boxWidth pixels
        // wide and boxHeight+1 rows tall.
        graphics.drawRect(originX, originY,
                          boxWidth - 1, boxHeight);

        graphics.setColor(fillColor);
        // The fill starts one pixel inside the outline and stops one pixel short of the right and
        // bottom border lines, so it never overdraws the border.
        graphics.fillRect(originX + 1, originY + 1,
                          boxWidth - 2, boxHeight - 1);

        // Body text - VCENTER | HCENTER anchor so the text
        // block is centred in the box.
        textRenderer.drawText(text, false,
            originX + (boxWidth / 2),
            originY + (boxHeight / 2),
            Graphics.HCENTER | Graphics.VCENTER,
            graphics);

        // Button labels at the bottom. Y = box bottom minus
        // padding so labels sit inside the frame. X anchors
        // left for the first button and right for the
        // second, both honoring the padding gap from each
        // box edge.
        int buttonY = originY + boxHeight - padding;

        if (leftButton != null) {
            textRenderer.drawText(leftButton, true,
                originX + padding, buttonY,
                Graphics.LEFT | Graphics.BOTTOM,
                graphics);
        }

        if (rightButton != null) {
            // With the RIGHT anchor the label ends at this x, one padding in from the right edge.
            int rightX = originX + boxWidth - padding;
            textRenderer.drawText(rightButton, true,
                rightX, buttonY,
                Graphics.RIGHT | Graphics.BOTTOM,
                graphics);
        }
    }
}
