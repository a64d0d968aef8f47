/*
 * Holds one shared Sprite made of 41x41 frames and placed at (99, 139). initSprite must run before
 * drawSprite. drawSprite paints the current frame and then advances, so each paint shows the next
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated 41x41 sprite drawn at a fixed position.
 */
public final class CursorSprite {
    private static CursorSprite instance = null;
    private static Sprite sprite;

    private CursorSprite() {}

    public static final void initSprite(Image image) {
        if (instance == null) {
            instance = new CursorSprite();
        }
        try {
            // The image's width and height must be multiples of 41, or Sprite's constructor
            // throws.
            sprite = new Sprite(image, 41, 41);
        } catch (Exception e) {
            // no-op
        }
        ((Layer) sprite).setPosition(99, 139);
    }

    public static final CursorSprite getInstance() {
        if (instance == null) {
            instance = new CursorSprite();
        }
        return instance;
    }

    public static final void drawSprite(Graphics g) {
        sprite.paint(g);
        sprite.nextFrame();
    }
}
