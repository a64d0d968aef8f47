/*
 * Holds frames cut from one image. The stream gives a frame count, then x, y, width and height for
 * each frame as unsigned 16-bit values, then the image data. Callers choose a frame by setting the
 * public frameIndex, which getFrameWidth, getFrameHeight and drawFrame all read, so it must be set
 * before each of those calls.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    public SpriteSheet(DataInputStream stream)
        throws IOException
    {
        count = stream.readUnsignedShort();
        offsetX = new int[count];
        offsetY = new int[count];
        frameWidths = new int[count];
        frameHeights = new int[count];
        for(int i = 0; i < count; i++)
        {
            offsetX[i] = stream.readUnsignedShort();
            offsetY[i] = stream.readUnsignedShort();
            frameWidths[i] = stream.readUnsignedShort();
            frameHeights[i] = stream.readUnsignedShort();
        }

        sheetImage = Image.createImage(stream);
    }

    public final int getFrameWidth()
    {
        return frameWidths[frameIndex];
    }

    public final int getFrameHeight()
    {
        return frameHeights[frameIndex];
    }

    public final void drawFrame(int x, int y, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // Narrows the clip to the frame rectangle and draws the whole sheet shifted so the frame's
        // source corner lands at (x, y); the caller's clip is restored afterwards.
        graphics.clipRect(x, y, frameWidths[frameIndex], frameHeights[frameIndex]);
        graphics.drawImage(sheetImage, x - offsetX[frameIndex], y - offsetY[frameIndex], 20);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private int count;
    private int offsetX[];
    private int offsetY[];
    private int frameWidths[];
    private int frameHeights[];
    public int frameIndex;
    private Image sheetImage;
}
