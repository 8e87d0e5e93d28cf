// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private int shading;
    private boolean semiTransparent;
    private Texture sphereMap;

    public Effect3D() {
    }

    public Effect3D(Light light, int shading, boolean semiTransparent, Texture sphereMap) {
        this.light = light;
        this.shading = shading;
        this.semiTransparent = semiTransparent;
        this.sphereMap = sphereMap;
    }
}
