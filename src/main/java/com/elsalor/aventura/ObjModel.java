/*
 * Loads the capybara model from an OBJ and an MTL asset stream, then draws it with fixed-function
 * GL. Each draw call poses the model, raises it by bodyLift, and for each part sets that part's
 * color and vertex and normal arrays before drawing its triangles. Floats builds flat-shaded
 * triangle data in growable arrays.
 */
package com.elsalor.aventura;

import android.content.res.AssetManager;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/** Loads the capybara OBJ model from assets and draws its posed parts. */
final class ObjModel {
    static final class Floats {
        /**
         * n counts floats, not vertices, and indexes both arrays.
         */
        float[] pos = new float[1 << 12]; float[] normal = new float[1 << 12]; int n;

        void vertex(float[] p, float nx, float ny, float nz) {
            // Doubles both arrays together whenever three more floats would not fit.
            if (n + 3 > pos.length) {
                float[] p2 = new float[pos.length * 2]; float[] n2 = new float[normal.length * 2];
                System.arraycopy(pos, 0, p2, 0, n); System.arraycopy(normal, 0, n2, 0, n);
                pos = p2; normal = n2;
            }
            pos[n] = p[0]; pos[n + 1] = p[1]; pos[n + 2] = p[2];
            normal[n] = nx; normal[n + 1] = ny; normal[n + 2] = nz; n += 3;
        }

        void tri(float[] a, float[] b, float[] c) {
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            // Cross product of edges a→b and a→c; its direction follows the winding order.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // A degenerate triangle divides by 1 instead of near zero, which avoids NaN normals.
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz); if (l < 1e-5f) l = 1f; nx /= l; ny /= l; nz /= l;
            vertex(a, nx, ny, nz); vertex(b, nx, ny, nz); vertex(c, nx, ny, nz);
        }
    }

    static final class Group {
        final Mesh mesh; final int color;
        Group(Mesh mesh, int color) { this.mesh = mesh; this.color = color; }
    }

    final CapybaraMesh model;

    ObjModel(AssetManager am) throws IOException {
        model = new CapybaraMesh(am.open("capibara_unity.obj"), am.open("capibara_unity.mtl"));
    }

    void draw(GL10 gl, float time, float speed, boolean grounded, float stride, float landing) {
        model.pose(time, speed, grounded, stride, landing);
        gl.glTranslatef(0, model.bodyLift, 0);
        for (CapybaraMesh.Part part : model.parts) {
            int c = part.color;
            // Reads the color as 0xRRGGBB, so 0x80FF00 gives (0.50, 1, 0); alpha is always 1.
            gl.glColor4f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, part.mesh.v);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, part.mesh.n);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, part.mesh.count);
        }
    }
}
