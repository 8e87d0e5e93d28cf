// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private byte[] data;
    private Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public final void setTexture(Texture t) {
        texture = t;
    }
}
