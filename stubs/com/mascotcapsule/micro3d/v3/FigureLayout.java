// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int centerX, centerY;
    private int near, far, angle;

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final void setAffineTrans(AffineTrans t) {
        trans = t;
    }

    public final void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
