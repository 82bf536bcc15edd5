/*
 * Loads a capybara model from OBJ and MTL text into one Part per material, then re-poses its
 * skinned vertices each frame. The constructor reads the MTL stream first to map material names to
 * packed colours. It then fan-triangulates the OBJ faces into one Builder per material, tagging
 * each vertex with a bone and weight from its object and height. Each Builder becomes a Part that
 * keeps the rest pose and uploads it into a Mesh. pose then rotates bones 1 to 4 about fixed
 * pivots and writes the results into the mesh buffers.
 */
package com.elsalor.aventura;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CapybaraMesh {
    /**
     * Growable per-material storage with three floats per vertex in positions and normals and one
     * bone and weight per vertex; count counts floats, not vertices.
     */
    static final class Builder {
        float[] positions = new float[8192];
        float[] normals = new float[8192];
        float[] weights = new float[4096];
        int[] bones = new int[4096];
        int count;

        void vertex(float[] position, float[] normal, String object) {
            // Doubling always fits one more vertex, and both float arrays grow together because
            // they share the count offset.
            if (count + 3 > positions.length) {
                positions = Arrays.copyOf(positions, positions.length * 2);
                normals = Arrays.copyOf(normals, normals.length * 2);
            }
            int vertex = count / 3;
            if (vertex == bones.length) {
                bones = Arrays.copyOf(bones, bones.length * 2);
                weights = Arrays.copyOf(weights, weights.length * 2);
            }
            positions[count] = position[0];
            // Stored y has FLOOR subtracted, and pose shifts its pivots the same way; the weights
            // below still use the unshifted y.
            positions[count + 1] = position[1] - FLOOR;
            positions[count + 2] = position[2];
            System.arraycopy(normal, 0, normals, count, 3);
            // Bone 0, the array default, means unskinned. Brazos vertices get bone 3 or 4 by the
            // sign of x, with a weight that rises from 0 at y 0.925 to 1 at y 0.775. For example,
            // y 0.85 gives (0.925-0.85)/0.15 = 0.5, and smooth(0.5) = 0.5.
            if (object.equals("Brazos")) {
                bones[vertex] = position[0] < 0 ? 3 : 4;
                weights[vertex] = smooth((0.925f - position[1]) / 0.15f);
            } else if (object.equals("Cuerpo") && position[1] < 0.36f) {
                bones[vertex] = position[0] < 0 ? 1 : 2;
                weights[vertex] = smooth((0.36f - position[1]) / 0.19f)
                        * smooth(Math.abs(position[0]) / 0.08f);
            }
            count += 3;
        }
    }

    static final class Part {
        final Mesh mesh;
        final float[] rest;
        final float[] normals;
        final int[] bones;
        final float[] weights;
        final int color;

        Part(Builder builder, int color) {
            this.color = color;
            rest = Arrays.copyOf(builder.positions, builder.count);
            normals = Arrays.copyOf(builder.normals, builder.count);
            weights = Arrays.copyOf(builder.weights, builder.count / 3);
            bones = Arrays.copyOf(builder.bones, builder.count / 3);
            // count / 9 is the triangle count, since each triangle holds three vertices of three
            // floats: 90 floats give 10.
            mesh = new Mesh(builder.count / 9);
            System.arraycopy(rest, 0, mesh.data, 0, builder.count);
            System.arraycopy(normals, 0, mesh.normals, 0, builder.count);
            mesh.at = builder.count;
            mesh.finish();
        }
    }

    static final float FLOOR = -0.010528795f;
    final List<Part> parts = new ArrayList<>();
    /**
     * Per-bone angles in radians, with their sine and cosine cached by pose; index 0 is never set
     * because bone 0 is never rotated.
     */
    final float[] angles = new float[5];
    final float[] sine = new float[5];
    final float[] cosine = new float[5];
    float bodyLift;

    CapybaraMesh(InputStream objInput, InputStream mtlInput) throws IOException {
        Map<String,Integer> colors = new HashMap<>();
        String material = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mtlInput, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] p = line.trim().split("\\s+");
                if (p[0].equals("newmtl")) material = p[1];
                if (p[0].equals("Kd")) {
                    int c = 0;
                    // Each of the three linear Kd components is converted by srgb and shifted into
                    // one byte, with the first component in the highest byte.
                    for (int i = 1; i < 4; i++) c = (c << 8) | srgb(Float.parseFloat(p[i]));
                    colors.put(material, c);
                }
            }
        }
        List<float[]> v = new ArrayList<>(), vn = new ArrayList<>();
        Map<String,Builder> builders = new LinkedHashMap<>();
        // Faces before any usemtl go to pelaje, and vertices before any o line get the empty
        // object name and stay unskinned.
        String object = "", mat = "pelaje";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(objInput, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] p = line.trim().split("\\s+");
                if (p[0].equals("v")) v.add(vec(p));
                else if (p[0].equals("vn")) vn.add(vec(p));
                else if (p[0].equals("o")) object = p[1];
                else if (p[0].equals("usemtl")) mat = p[1];
                else if (p[0].equals("f")) {
                    Builder b = builders.get(mat);
                    if (b == null) { b = new Builder(); builders.put(mat, b); }
                    // Polygons are split as a fan around their first vertex: a quad a b c d gives
                    // the triangles a b c and a c d.
                    for (int i = 2; i < p.length - 1; i++) {
                        String[] tri = {p[1], p[i], p[i + 1]};
                        float[][] pos = new float[3][];
                        float[][] nor = new float[3][];
                        for (int j = 0; j < 3; j++) {
                            // The -1 limit keeps empty fields, so v//n still yields the normal as
                            // the third part. A corner without a normal uses the triangle's own
                            // normal from cross.
                            String[] q = tri[j].split("/", -1);
                            pos[j] = v.get(index(q[0], v.size()));
                            if (q.length > 2 && !q[2].isEmpty()) nor[j] = vn.get(index(q[2], vn.size()));
                        }
                        float[] face = cross(pos[0], pos[1], pos[2]);
                        for (int j = 0; j < 3; j++) b.vertex(pos[j], nor[j] == null ? face : nor[j], object);
                    }
                }
            }
        }
        // Parts follow the order in which materials first appear in faces, because builders is a
        // LinkedHashMap.
        for (Map.Entry<String,Builder> entry : builders.entrySet())
            parts.add(new Part(entry.getValue(), colors.containsKey(entry.getKey())
                    ? colors.get(entry.getKey()) : 0xB67B45)); // fallback when the material has no Kd
        if (parts.isEmpty()) throw new IOException("Capibara OBJ has no triangles");
    }

    /**
     * Applies the sRGB transfer curve to a linear value and scales it to 0..255; linear 1.0 gives
     * 1.055 - 0.055 = 1, which becomes 255.
     */
    static int srgb(float linear) {
        float c = linear <= 0.0031308f ? linear * 12.92f
                : 1.055f * (float) Math.pow(linear, 1 / 2.4) - 0.055f;
        return Math.round(c * 255);
    }

    static float[] vec(String[] p) {
        return new float[] { Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]) };
    }

    /**
     * OBJ indices start at 1, and negative indices count back from the newest entry: with 10
     * entries, 3 maps to 2 and -1 maps to 9.
     */
    static int index(String value, int count) {
        int i = Integer.parseInt(value);
        return i < 0 ? count + i : i - 1;
    }

    /**
     * Returns the unit normal of (b-a) x (c-a), which follows the winding; near-degenerate
     * triangles get straight up instead.
     */
    static float[] cross(float[] a, float[] b, float[] c) {
        float x = (b[1]-a[1])*(c[2]-a[2]) - (b[2]-a[2])*(c[1]-a[1]);
        float y = (b[2]-a[2])*(c[0]-a[0]) - (b[0]-a[0])*(c[2]-a[2]);
        float z = (b[0]-a[0])*(c[1]-a[1]) - (b[1]-a[1])*(c[0]-a[0]);
        float l = (float) Math.sqrt(x*x+y*y+z*z);
        return l < 1e-7f ? new float[]{0,1,0} : new float[]{x/l,y/l,z/l};
    }

    /**
     * Smoothstep on v clamped to 0..1: 0.5 stays 0.5, and 0.25 maps to 0.15625.
     */
    static float smooth(float v) {
        v = Math.max(0, Math.min(1, v));
        return v * v * (3 - 2 * v);
    }

    /**
     * drive is speed as a fraction of Game.SPEED, capped at 1. On the ground, bones 1 and 2 swing
     * opposite each other, as do bones 3 and 4, and the swing fades out as the capybara stops. In
     * the air, fixed angles replace the swing.
     */
    void pose(float time, float speed, boolean grounded, float stride, float landing) {
        float drive = Math.min(1, Math.max(0, speed) / Game.SPEED);
        float swing = (float) Math.sin(time);
        float wave = swing * drive;
        float hip = 0.65f * wave, paw = 0.8f * wave;
        angles[1] = grounded ? hip : -0.48f;
        angles[2] = grounded ? -hip : 0.30f;
        angles[3] = grounded ? -paw : -1.15f;
        angles[4] = grounded ? paw : -1.15f;
        bodyLift = grounded ? 0.032f * drive * Math.abs(swing) : 0;
        for (int i = 1; i < 5; i++) {
            sine[i] = (float) Math.sin(angles[i]);
            cosine[i] = (float) Math.cos(angles[i]);
        }
        for (Part part : parts) {
            for (int i = 0, v = 0; i < part.bones.length; i++, v += 3) {
                int bone = part.bones[i];
                // unskinned vertices keep their uploaded rest pose
                if (bone == 0) continue;
                float x = part.rest[v], y = part.rest[v + 1], z = part.rest[v + 2];
                float nx = part.normals[v], ny = part.normals[v + 1], nz = part.normals[v + 2];
                float w = part.weights[i];
                // Rotates y and z about the x axis around the bone's pivot, then blends from rest
                // toward the rotated point by w. Normals get the same rotation without the pivot,
                // and x never changes.
                if (w > 0) {
                    float pivotY = (bone < 3 ? 0.28f : 0.895f) - FLOOR;
                    float pivotZ = bone < 3 ? 0.045f : 0.025f;
                    float ys = y - pivotY, zs = z - pivotZ;
                    float cos = cosine[bone], sin = sine[bone];
                    y += (ys * cos - zs * sin + pivotY - y) * w;
                    z += (ys * sin + zs * cos + pivotZ - z) * w;
                    float nys = ny * cos - nz * sin, nzs = ny * sin + nz * cos;
                    ny += (nys - ny) * w;
                    nz += (nzs - nz) * w;
                }
                // Writes at absolute float offsets; skinned vertices with weight 0 are rewritten
                // with their rest values.
                part.mesh.v.put(v, x); part.mesh.v.put(v + 1, y); part.mesh.v.put(v + 2, z);
                part.mesh.n.put(v, nx); part.mesh.n.put(v + 1, ny); part.mesh.n.put(v + 2, nz);
            }
        }
    }
}
