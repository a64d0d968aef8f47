import javax.microedition.lcdui.Graphics;

/**
 * The leave-table confirmation (captions 66/67). The panel passed in handles its soft keys itself
 * (MenuScreen.onKeyEvent), so the dialog keeps no reference to it.
 */
public final class ConfirmDialog extends LabeledBox {
    public ConfirmDialog(int x, int y, int width, int height, int padding, int borderColor, int fillColor, BitmapFont renderer, Graphics graphics, MenuScreen panel) {
        super(x, y, width, height, padding, borderColor, fillColor, renderer, graphics);
    }
}
