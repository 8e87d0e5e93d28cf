package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import render3d.mascot.RendererMascot;

/**
 * Model that can be prepared for a frame and drawn with Graphics3D.
 */
public interface Renderable {

    /**
     * Called once per frame before render, to prepare any culling state.
     */
    void update(RendererMascot renderer);

    void render(Graphics3D g3d, int tx, int ty, FigureLayout layout, Effect3D effect);

    /**
     * Returns the four ints of model metadata.
     */
    int[] getHeader();
}
