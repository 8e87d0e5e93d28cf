/*
 * Wraps one Figure built from the whole byte array and drawn unchanged on every render call; its
 * header holds the four ints stored in the array's last 16 bytes.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import render3d.mascot.RendererMascot;

/**
 * Model loaded from a single figure stream with no spatial partition.
 * Every call to render() draws the figure directly with no
 * per-frame culling step.
 */
public final class SingleFigure implements Renderable {

    private Figure figure;

    /** Model resource metadata. */
    private int[] header;

    public SingleFigure(byte[] data, Texture texture) {
        figure = new Figure(data);
        figure.setTexture(texture);
        // The trailer starts 16 bytes before the end: for a 100-byte array the ints are read at
        // offsets 84, 88, 92 and 96.
        int trailerOffset = data.length - 16;
        int trailer1 = CheatStore.getInt(data, trailerOffset);
        trailerOffset += 4;
        int trailer2 = CheatStore.getInt(data, trailerOffset);
        trailerOffset += 4;
        int trailer3 = CheatStore.getInt(data, trailerOffset);
        trailerOffset += 4;
        int trailer4 = CheatStore.getInt(data, trailerOffset);
        int[] item = new int[4];
        header = item;
        item[0] = trailer1;
        item[1] = trailer2;
        item[2] = trailer3;
        item[3] = trailer4;
    }

    /**
     * There is nothing to prepare per frame, since render draws the single figure as it is.
     */
    @Override
    public final void update(RendererMascot renderer) {}

    public final void render(Graphics3D g3d, int tx, int ty, FigureLayout layout, Effect3D effect) {
        g3d.renderFigure(figure, tx, ty, layout, effect);
    }

    public final int[] getHeader() {
        return header;
    }
}
