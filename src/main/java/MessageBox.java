/*
 * Keeps one lazily created MessageBox and a static sprite cut into 41×41 frames, placed at (67,
 * 83). initSprite must run before drawAnimated, which paints the current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageBox {
    private static MessageBox instance;
    private static Sprite sprite;

    private MessageBox() {
    }

    public static final void initSprite(Image gfx) {
        if (instance == null) {
            instance = new MessageBox();
        }
        try {
            sprite = new Sprite(gfx, 41, 41);
        }
        catch (Exception ex) {}

        sprite.setPosition(67, 83);
    }

    public static final MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }

    public static final void drawAnimated(Graphics gfx) {
        sprite.paint(gfx);
        // nextFrame wraps to the first frame after the last, so the animation loops.
        sprite.nextFrame();
    }
}
