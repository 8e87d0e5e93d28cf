/*
 * Draws images by handle: type 4 handles hold raw pixel arrays that go through BufferBlitter, and
 * other handles hold an Image drawn with the MIDP Graphics calls.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BufferBlitter;
import unnamed.CheatStore;
import unnamed.GraphicsAdapter;

public class MIDP20Graphics extends GraphicsAdapter {

    public final void fillRect(int x, int y, int w, int h) {
        super.fillRect(x, y, w, h);
    }

    public final void drawImageAnchored(int handle, int x, int y, int anchor) {
        int type = CheatStore.getType(handle);
        if (type == 4) {
            int w = CheatStore.getWidth(handle);

            int h = CheatStore.getRowCount(handle);
            int dx = x;
            int dy = y;

            // Anchor bits follow MIDP Graphics: HCENTER (1) shifts left by half the width and
            // RIGHT (8) by the full width, so x 100, width 20 and HCENTER give dx 90.
            if ((anchor & 1) != 0) {
                dx = x - (w >> 1);
            } else if ((anchor & 8) != 0) {
                dx = x - w;
            }

            // VCENTER (2) and BOTTOM (32) move up by half or all of the row count, which serves as
            // the height.
            if ((anchor & 2) != 0) {
                dy = y - (h >> 1);
            } else if ((anchor & 32) != 0) {
                dy = y - h;
            }

            BufferBlitter.blit(graphics, CheatStore.getPixels(handle), dx, dy, 0, 0, w, h, w, true);
            return;
        }

        Image img = CheatStore.getImage(handle);
        graphics.drawImage(img, x, y, anchor);
    }

    public final void drawRegionTile(int handle, int x, int y, int srcX, int srcY, int width, int height) {
        int type = CheatStore.getType(handle);
        if (type == 4) {
            int stride = CheatStore.getWidth(handle);
            // The row stride is the full image width, so srcX and srcY pick a tile inside it.
            BufferBlitter.blit(graphics, CheatStore.getPixels(handle), x, y, srcX, srcY, width, height, stride, true);
        } else if (type == 1) {
            Image img = CheatStore.getImage(handle);
            graphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_NONE,
                    x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
