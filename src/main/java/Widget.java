import javax.microedition.lcdui.Graphics;

/**
 * Something drawn each frame that hands its keys to a listener. Dialogs are plain widgets; full
 * screens extend Screen.
 */
public abstract class Widget {
    public Graphics graphics;
    public ActionListener listener;

    public Widget(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws one frame. */
    public abstract void update();

    public void onKey(int key) {
        if (listener != null) {
            listener.onKeyPressed(this, key);
        }
    }

    public void onKeyRelease(int key) {
        if (listener != null) {
            listener.onKeyReleased(this, key);
        }
    }
}
