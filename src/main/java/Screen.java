import javax.microedition.lcdui.Graphics;

/**
 * A full screen shown by DisplayHolder. It can carry one dialog (the overlay): while one is up,
 * keys go to the dialog's listener with the dialog as source.
 */
public abstract class Screen extends Widget {
    public Widget overlay;

    public Screen(Graphics graphics) {
        super(graphics);
    }

    /** Shows a dialog over this screen; null closes it. */
    public void setDialog(Widget dialog) {
        overlay = dialog;
    }

    public void onKey(int key) {
        if (overlay != null) {
            overlay.onKey(key);
        } else {
            super.onKey(key);
        }
    }

    public void onKeyRelease(int key) {
        if (overlay != null) {
            overlay.onKeyRelease(key);
        } else {
            super.onKeyRelease(key);
        }
    }

    /** Called by DisplayHolder after this screen becomes current. */
    public void onEnter() {
    }

    /** Pushes what has been drawn so far to the display. */
    public void flushScreen() {
        DisplayHolder.getInstance().flushGraphics();
    }
}
