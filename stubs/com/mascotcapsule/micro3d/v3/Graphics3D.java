// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public final void bind(Object g) {
    }

    public final void release(Object g) {
    }

    public final void flush() {
    }

    public final void renderFigure(Figure f, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public final void renderPrimitives(Texture t, int x, int y, FigureLayout layout, Effect3D effect, int command,
            int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
