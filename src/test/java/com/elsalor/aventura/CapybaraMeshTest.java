/*
 * Checks CapybaraMesh against small OBJ and MTL texts built in memory. It covers how faces become
 * triangles with positions, normals and part colours, and how pose moves the leg corners while
 * walking on the ground and holds them still in the air.
 */
package com.elsalor.aventura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** CapybaraMesh's reading of OBJ and MTL text, and its posing of the legs. */
public class CapybaraMeshTest {
    static CapybaraMesh mesh(String obj, String mtl) throws IOException {
        return new CapybaraMesh(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(mtl.getBytes(StandardCharsets.UTF_8)));
    }

    static float[] positions(CapybaraMesh.Part part) {
        // A bulk get advances the buffer's position, so rewind puts it back at the start for the
        // next read.
        float[] p = new float[part.rest.length]; part.mesh.v.get(p).rewind(); return p;
    }

    @Test public void facesFanIntoTrianglesWithIndicesNormalsAndColours() throws IOException {
        // The quad's last corner is written -1, a relative index to the latest vertex. Fanning
        // from corner 1 gives triangles 1-2-3 and 1-3-4, six corners in all. The second face
        // switches to material ojo and so lands in a second part.
        CapybaraMesh m = mesh("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvn 0 0 -1\nf 1//1 2 3 -1\nusemtl ojo\nf 1 2 3\n",
                "newmtl pelaje\nKd 0.5 0 1\nnewmtl ojo\n");
        CapybaraMesh.Part fur = m.parts.get(0);
        assertEquals(6, fur.mesh.count);
        float y = -CapybaraMesh.FLOOR;
        // Every y is lowered by FLOOR, and the corners come in the order 1,2,3 then 1,3,4.
        assertArrayEquals(new float[] {0, y, 0, 1, y, 0, 1, 1 + y, 0, 0, y, 0, 1, 1 + y, 0, 0, 1 + y, 0}, fur.rest, 1e-6f);
        // Corner 1 brings its own normal; corner 2 takes the face's.
        assertArrayEquals(new float[] {0, 0, -1, 0, 0, 1}, java.util.Arrays.copyOf(fur.normals, 6), 1e-6f);
        assertEquals(188 << 16 | 255, fur.color);
        // Material ojo has no Kd line, and its part gets this colour.
        assertEquals(0xB67B45, m.parts.get(1).color);
        // A vertex followed by an object name and no face must fail to load.
        assertThrows(IOException.class, () -> mesh("v 0 0 0\no Cuerpo\n", ""));
    }

    @Test public void poseSwingsTheTwoLegsOppositeOnTheGroundAndHoldsThemInTheAir() throws IOException {
        // Two low corners, one on each side, and a high one that has no bone.
        CapybaraMesh m = mesh("o Cuerpo\nv -0.3 0 0.2\nv 0.3 0 0.2\nv 0 1 0\nf 1 2 3\n", "");
        CapybaraMesh.Part part = m.parts.get(0);
        // A quarter turn at full speed on the ground moves the left low corner to a smaller z and
        // the right one to a larger z.
        m.pose((float) Math.PI / 2, Game.SPEED, true, 0, 0);
        float[] p = positions(part);
        float left = p[2] - part.rest[2], right = p[5] - part.rest[5];
        assertTrue(left < -.05f && right > .05f);
        // The high corner, which has no bone, stays exactly at rest.
        assertArrayEquals(new float[] {0, 1 - CapybaraMesh.FLOOR, 0}, java.util.Arrays.copyOfRange(p, 6, 9), 0);
        m.pose(0.3f, Game.SPEED, false, 0, 0);
        float[] air = positions(part);
        // In the air, a different first argument and zero speed give exactly the same positions,
        // and the legs stay more than 0.05 off rest.
        m.pose(2f, 0, false, 0, 0);
        assertArrayEquals(air, positions(part), 0);
        assertTrue(Math.abs(air[2] - part.rest[2]) > .05f);
    }
}
