// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

/** 3x4 fixed-point transform, 4096 = 1.0. */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public final void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public final void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this x a. */
    public final void mul(AffineTrans a) {
        int r00 = (m00 * a.m00 + m01 * a.m10 + m02 * a.m20) >> 12;
        int r01 = (m00 * a.m01 + m01 * a.m11 + m02 * a.m21) >> 12;
        int r02 = (m00 * a.m02 + m01 * a.m12 + m02 * a.m22) >> 12;
        int r03 = ((m00 * a.m03 + m01 * a.m13 + m02 * a.m23) >> 12) + m03;
        int r10 = (m10 * a.m00 + m11 * a.m10 + m12 * a.m20) >> 12;
        int r11 = (m10 * a.m01 + m11 * a.m11 + m12 * a.m21) >> 12;
        int r12 = (m10 * a.m02 + m11 * a.m12 + m12 * a.m22) >> 12;
        int r13 = ((m10 * a.m03 + m11 * a.m13 + m12 * a.m23) >> 12) + m13;
        int r20 = (m20 * a.m00 + m21 * a.m10 + m22 * a.m20) >> 12;
        int r21 = (m20 * a.m01 + m21 * a.m11 + m22 * a.m21) >> 12;
        int r22 = (m20 * a.m02 + m21 * a.m12 + m22 * a.m22) >> 12;
        int r23 = ((m20 * a.m03 + m21 * a.m13 + m22 * a.m23) >> 12) + m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /** View transform from a position, a look direction and an up vector. */
    public final void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        Vector3D z = new Vector3D(look);
        z.unit();
        Vector3D x = new Vector3D((up.y * z.z - up.z * z.y) >> 12, (up.z * z.x - up.x * z.z) >> 12,
                (up.x * z.y - up.y * z.x) >> 12);
        x.unit();
        Vector3D y = new Vector3D((z.y * x.z - z.z * x.y) >> 12, (z.z * x.x - z.x * x.z) >> 12,
                (z.x * x.y - z.y * x.x) >> 12);
        m00 = x.x; m01 = x.y; m02 = x.z;
        m10 = y.x; m11 = y.y; m12 = y.z;
        m20 = z.x; m21 = z.y; m22 = z.z;
        m03 = -((m00 * pos.x + m01 * pos.y + m02 * pos.z) >> 12);
        m13 = -((m10 * pos.x + m11 * pos.y + m12 * pos.z) >> 12);
        m23 = -((m20 * pos.x + m21 * pos.y + m22 * pos.z) >> 12);
    }
}
