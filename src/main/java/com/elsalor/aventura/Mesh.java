/*
 * Builds static triangle meshes: each generator fills staging arrays through tri() or smooth(),
 * then finish() copies them into native-order direct FloatBuffers holding one position and one
 * normal per vertex. tri() gives all three vertices the flat face normal. smooth() calls tri() and
 * then overwrites those normals with per-vertex directions, which gives curved shading on the
 * sphere and the rounded box. finish() must come last, since it drops the staging arrays.
 */
package com.elsalor.aventura;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Triangle list with per-vertex normals, packed into direct float buffers. */
final class Mesh {
    FloatBuffer v;
    FloatBuffer n;
    int count;

    /**
     * Staging data uses nine floats per triangle; at is the next free index, shared by positions
     * and normals.
     */
    float[] data;
    float[] normals;
    int at = 0;

    /**
     * Capacity is fixed: exceeding maximumTriangles throws ArrayIndexOutOfBoundsException, so each
     * generator sizes it to its exact triangle count.
     */
    Mesh(int maximumTriangles) {
        data = new float[maximumTriangles * 9];
        normals = new float[maximumTriangles * 9];
    }

    void tri(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        // The normal is the cross product (b−a)×(c−a). For the cube's +z face with a=(−.5,−.5,.5),
        // b=(.5,−.5,.5) and c=(.5,.5,.5) it is (0,0,1), pointing outward.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float size = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate triangle, such as a sliver at a sphere pole, gets a zero normal instead of
        // NaN.
        if (size == 0f) size = 1f;
        float[][] vertices = {a, b, c};
        for (float[] vertex : vertices) for (int axis = 0; axis < 3; axis++) {
            data[at] = vertex[axis];
            normals[at++] = new float[]{nx / size, ny / size, nz / size}[axis];
        }
    }

    Mesh finish() {
        // at counts floats, so count is the number of vertices: 36 for a cube.
        count = at / 3;
        // Each float takes four bytes, and position(0) rewinds the buffer after put so reads start
        // at the first vertex.
        v = (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(at * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(data, 0, at)).position(0);
        n = (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(at * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(normals, 0, at)).position(0);
        // Any tri() or smooth() call after this point fails with NullPointerException.
        data = null;
        normals = null;
        return this;
    }

    static float[] p(float x, float y, float z) { return new float[]{x, y, z}; }

    static Mesh cube() {
        Mesh mesh = new Mesh(12);
        float[][] corners = {p(-.5f,-.5f,-.5f), p(.5f,-.5f,-.5f), p(.5f,.5f,-.5f), p(-.5f,.5f,-.5f),
                            p(-.5f,-.5f,.5f), p(.5f,-.5f,.5f), p(.5f,.5f,.5f), p(-.5f,.5f,.5f)};
        // The corners of each face run counter-clockwise seen from outside, and each face is split
        // into triangles 0-1-2 and 0-2-3.
        int[][] faces = {{4,5,6,7},{1,0,3,2},{0,4,7,3},{5,1,2,6},{3,7,6,2},{0,1,5,4}};
        for (int[] face : faces) {
            mesh.tri(corners[face[0]], corners[face[1]], corners[face[2]]);
            mesh.tri(corners[face[0]], corners[face[2]], corners[face[3]]);
        }
        return mesh.finish();
    }

    /**
     * Gives a point on the unit sphere: y is the angle from +y and a is the angle around it, so
     * sp(0, a) is the pole (0,1,0).
     */
    static float[] sp(double y, double a) {
        double s = Math.sin(y);
        return p((float)(s * Math.cos(a)), (float)Math.cos(y), (float)(s * Math.sin(a)));
    }

    /** Adds a triangle whose normals point from the centre, or from the rounded core, to each vertex. */
    void smooth(float[] a, float[] b, float[] c, boolean rounded) {
        int first = at;
        tri(a, b, c);
        float[][] vertices = {a, b, c};
        for (int i = 0; i < 3; i++) {
            float x = vertices[i][0], y = vertices[i][1], z = vertices[i][2];
            if (rounded) {
                // Normal points away from the nearest point of the inner core.
                x -= Math.max(-.28f, Math.min(.28f, x));
                y -= Math.max(-.28f, Math.min(.28f, y));
                z -= Math.max(-.28f, Math.min(.28f, z));
            }
            float size = (float)Math.sqrt(x * x + y * y + z * z);
            if (size < 0.00001f) size = 1f;
            normals[first++] = x / size; normals[first++] = y / size; normals[first++] = z / size;
        }
    }

    static Mesh sphere(int rings, int slices) {
        Mesh mesh = new Mesh(rings * slices * 2);
        for (int i = 0; i < rings; i++) for (int j = 0; j < slices; j++) {
            double a1 = Math.PI * i / rings, a2 = Math.PI / rings + a1;
            double b1 = Math.PI * 2 * j / slices, b2 = Math.PI * 2 / slices + b1;
            float[] p00 = sp(a1, b1), p10 = sp(a2, b1);
            float[] p11 = sp(a2, b2), p01 = sp(a1, b2);
            // On a unit sphere each vertex's direction from the centre is its own position, which
            // smooth() normalises.
            mesh.smooth(p00, p01, p10, false);
            mesh.smooth(p01, p11, p10, false);
        }
        return mesh.finish();
    }

    /** Point on a cube face pushed out to 0.22 from the clamped inner core, giving a rounded box. */
    static float[] roundedPoint(float[] a, float[] b, float[] c, float u, float v) {
        float[] corner = new float[3], out = new float[3];
        float offset = 0f;
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] + (b[i] - a[i]) * u + (c[i] - a[i]) * v;
            corner[i] = Math.max(-.28f, Math.min(.28f, out[i]));
            offset += (out[i] - corner[i]) * (out[i] - corner[i]);
        }
        offset = (float)Math.sqrt(offset);
        if (offset < 0.00001f) return out;
        // The face centre (0,0,.5) clamps to (0,0,.28) and stays .22 away. The corner (.5,.5,.5)
        // clamps to (.28,.28,.28), is offset by about .381, and moves to about .407 on each axis.
        for (int i = 0; i < 3; i++) out[i] = corner[i] + (out[i] - corner[i]) / offset * .22f;
        return out;
    }

    static Mesh rounded() {
        // The count is 6 faces × 36 cells × 2 triangles = 432.
        Mesh mesh = new Mesh(216 * 2);
        float[][] corners = {p(-.5f,-.5f,-.5f), p(.5f,-.5f,-.5f), p(.5f,.5f,-.5f), p(-.5f,.5f,-.5f),
                            p(-.5f,-.5f,.5f), p(.5f,-.5f,.5f), p(.5f,.5f,.5f), p(-.5f,.5f,.5f)};
        int[][] faces = {{4,5,6,7},{1,0,3,2},{0,4,7,3},{5,1,2,6},{3,7,6,2},{0,1,5,4}};
        for (int[] face : faces) for (int i = 0; i < 6; i++) for (int j = 0; j < 6; j++) {
            // Corners 0, 1 and 3 give the origin of the face and both of its edge directions.
            float[] p00 = roundedPoint(corners[face[0]], corners[face[1]], corners[face[3]], i / 6f, j / 6f);
            float[] p10 = roundedPoint(corners[face[0]], corners[face[1]], corners[face[3]], (i + 1) / 6f, j / 6f);
            float[] p11 = roundedPoint(corners[face[0]], corners[face[1]], corners[face[3]], (i + 1) / 6f, (j + 1) / 6f);
            float[] p01 = roundedPoint(corners[face[0]], corners[face[1]], corners[face[3]], i / 6f, (j + 1) / 6f);
            mesh.smooth(p00, p10, p11, true);
            mesh.smooth(p00, p11, p01, true);
        }
        return mesh.finish();
    }

    static Mesh ring() {
        Mesh mesh = new Mesh(16 * 4);
        // 32 steps of π/16 cover the circle with two triangles each, making a flat band in the y=0
        // plane between radius .975 and 1.
        for (int i = 0; i < 32; i++) {
            double a1 = Math.PI * i / 16, a2 = Math.PI * (i + 1) / 16;
            float[] out1 = p((float)Math.cos(a1), 0f, (float)Math.sin(a1));
            float[] out2 = p((float)Math.cos(a2), 0f, (float)Math.sin(a2));
            float[] in1 = p(out1[0] * .975f, 0f, out1[2] * .975f);
            float[] in2 = p(out2[0] * .975f, 0f, out2[2] * .975f);
            mesh.tri(out1, out2, in1); mesh.tri(out2, in2, in1);
        }
        return mesh.finish();
    }

    static Mesh grass(int parity) {
        Mesh mesh = new Mesh(362);
        // The grid is 19×19 cells of 2×2 spanning −19..19, split as a checkerboard. Parity 0 takes
        // 181 cells, which fill the 362-triangle capacity, and parity 1 takes 180.
        for (int x = 0; x < 19; x++) for (int z = 0; z < 19; z++) if ((x + z) % 2 == parity) {
            float x0 = x * 2 - 19, z0 = z * 2 - 19, x1 = x0 + 2, z1 = z0 + 2;
            mesh.tri(p(x0,0,z0), p(x0,0,z1), p(x1,0,z0));
            mesh.tri(p(x1,0,z0), p(x0,0,z1), p(x1,0,z1));
        }
        return mesh.finish();
    }

    static Mesh cone() {
        Mesh mesh = new Mesh(12);
        for (int i = 0; i < 12; i++) {
            double a1 = Math.PI * i / 6, a2 = Math.PI * (i + 1) / 6;
            // Twelve sides of π/6 run from a unit circle at y=0 to the apex (0,1,0); the cone has
            // no base.
            mesh.tri(p((float)Math.cos(a1),0,(float)Math.sin(a1)), p(0,1,0), p((float)Math.cos(a2),0,(float)Math.sin(a2)));
        }
        return mesh.finish();
    }

    static Mesh disk() {
        Mesh mesh = new Mesh(24);
        for (int i = 0; i < 24; i++) {
            double a1 = Math.PI * i / 12, a2 = Math.PI * (i + 1) / 12;
            // The order centre, a2, a1 makes the face normal point to +y.
            mesh.tri(p(0,0,0), p((float)Math.cos(a2),0,(float)Math.sin(a2)), p((float)Math.cos(a1),0,(float)Math.sin(a1)));
        }
        return mesh.finish();
    }

    static Mesh star() {
        Mesh mesh = new Mesh(40);
        for (int i = 0; i < 10; i++) {
            // Ten π/5 steps from π/2, alternating radius 1 and .46, give five points with one tip
            // on +y.
            double a1 = Math.PI / 2 + Math.PI * i / 5, a2 = Math.PI / 2 + Math.PI * (i + 1) / 5;
            float radius1 = i % 2 == 0 ? 1f : .46f, radius2 = i % 2 == 0 ? .46f : 1f;
            float[] b1 = p((float)Math.cos(a1)*radius1, (float)Math.sin(a1)*radius1, .2f);
            float[] b2 = p((float)Math.cos(a2)*radius2, (float)Math.sin(a2)*radius2, .2f);
            float[] t1 = p(b1[0], b1[1], -.2f), t2 = p(b2[0], b2[1], -.2f);
            // The front cap sits at z=.2 and the back cap at −.2 in reverse order, followed by two
            // triangles per side wall.
            mesh.tri(p(0,0,.2f), b1, b2);
            mesh.tri(p(0,0,-.2f), t2, t1);
            mesh.tri(b1, t1, b2); mesh.tri(b2, t1, t2);
        }
        return mesh.finish();
    }

}
