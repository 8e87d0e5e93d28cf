// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private int ambient;
    private int intensity;
    private Vector3D direction = new Vector3D(0, 0, 4096);

    public final void setAmbientIntensity(int v) {
        ambient = v;
    }

    public final void setParallelLightIntensity(int v) {
        intensity = v;
    }

    public final int getParallelLightIntensity() {
        return intensity;
    }

    public final void setParallelLightDirection(Vector3D d) {
        direction = d;
    }

    public final Vector3D getParallelLightDirection() {
        return direction;
    }
}
