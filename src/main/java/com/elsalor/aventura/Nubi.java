/*
 * Poses one character from scaled meshes: draw() hands each part's mesh, position, scale, spin and
 * colour to a Painter, which does the rendering. The caller supplies the rounded and cube meshes
 * plus three animation values: a step for each leg and a vertical bob for the body. Positions use
 * y up from the ground, with the face toward +z.
 */
package com.elsalor.aventura;

/** Builds Nubi from scaled meshes through a Painter. */
final class Nubi {
    static final float ALTO = 2.66f;

    static final int CUERPO = 0xc08850, PATA = 0xc28a52, DEDO = 0xd8b98a, VIENTRE = 0xe0b87e;
    static final int CABEZA = 0xc69158, HOCICO = 0xe3be8b, MIEMBRO = 0xb87f4a, OREJA = 0xb88150;
    static final int OREJA_INT = 0xf0bf97;
    static final int NARIZ = 0x3a2a21, PUA = 0x7e5334, BOCA = 0x7a4e2e, DIENTE = 0xfff6de;
    static final int OJO = 0x2b2620, BRILLO = 0xffffff;
    static final int BUFANDA = 0x22afa2, BUFANDA_OSCURA = 0x1b9086, BROCHE = 0xffe19a;

    private Nubi() { }

    /**
     * Receives one part per call; draw() passes spin 0 for every part.
     */
    interface Painter {
        void obj(Mesh mesh, float x, float y, float z,
                 float sx, float sy, float sz, float spin, int color);
    }

    static void draw(Painter p, Mesh rounded, Mesh cube,
                      float leftStep, float rightStep, float bodyBob) {
        for (int side = 0; side < 2; side++) {
            float s = side == 0 ? -1 : 1;
            float step = side == 0 ? leftStep : rightStep;
            // A positive step moves the leg forward and lifts it, while a negative step moves it
            // back without lifting. With step 1 the foot sits at z .28 and is raised by .07; with
            // step −1 it sits at z −.04 on the ground.
            float xz = step * .16f;
            float lift = Math.max(0f, step) * .07f;
            p.obj(rounded, s * .29f, lift + .15f, xz + .12f, .26f, .15f, .34f, 0f, PATA);
            for (int toe = -1; toe <= 1; toe++) {
                p.obj(rounded, s * .29f + toe * .13f, lift + .10f, xz + .42f,
                        .06f, .05f, .06f, 0f, DEDO);
            }
            // Higher segments take a shrinking share of xz (.8, .7, .4), so the leg leans instead
            // of sliding as one block.
            p.obj(rounded, s * .29f, lift + .22f, xz * .8f + .06f, .21f, .14f, .23f, 0f, PATA);
            p.obj(rounded, s * .29f, lift + .36f, xz * .7f + .04f, .20f, .19f, .21f, 0f, MIEMBRO);
            p.obj(rounded, s * .29f, lift * .6f + .56f, xz * .4f + .02f,
                    .22f, .30f, .23f, 0f, MIEMBRO);
            // The hips follow only 40% of bodyBob and the legs none of it, so the feet stay
            // planted while the torso bobs.
            p.obj(rounded, s * .27f, bodyBob * .4f + .78f, 0f, .28f, .26f, .28f, 0f, CUERPO);
        }

        p.obj(rounded, 0, bodyBob + .95f, .02f, .58f, .40f, .50f, 0f, CUERPO);
        p.obj(rounded, 0, bodyBob + 1.25f, 0, .55f, .34f, .47f, 0f, CUERPO);
        p.obj(rounded, 0, bodyBob + 1.52f, 0, .47f, .28f, .42f, 0f, CUERPO);
        p.obj(rounded, 0, bodyBob + 1.00f, .34f, .33f, .30f, .20f, 0f, VIENTRE);

        p.obj(rounded, 0, bodyBob + .98f, -.52f, .16f, .14f, .14f, 0f, CUERPO);
        // Seven PUA pieces step evenly from y .95 to 1.75 and from z −.52 to −.40 along the back.
        for (int i = 0; i < 7; i++) {
            float amount = i / 6f;
            p.obj(rounded, 0, amount * .8f + .95f + bodyBob, -.52f + amount * .12f,
                    .14f, .19f, .16f, 0f, PUA);
        }

        for (int side = 0; side < 2; side++) {
            // Each arm takes the step of the opposite leg, so it swings against the leg on its own
            // side. The swing moves the arm along z, and a negative step swings it back.
            float step = side == 0 ? rightStep : leftStep;
            float lift = step * .14f, s = side == 0 ? -1 : 1;
            p.obj(rounded, s * .44f, bodyBob + 1.50f, .02f, .24f, .22f, .24f, 0, CUERPO);
            p.obj(rounded, s * .56f, bodyBob + 1.35f, lift * .6f + .04f, .17f, .26f, .19f, 0, MIEMBRO);
            p.obj(rounded, s * .62f, bodyBob + 1.03f, lift + .06f, .18f, .20f, .19f, 0, MIEMBRO);
        }

        p.obj(rounded, 0, bodyBob + 2.17f, .08f, .60f, .47f, .54f, 0, CABEZA);
        p.obj(rounded, 0, bodyBob + 1.94f, .16f, .58f, .34f, .52f, 0, CABEZA);
        p.obj(rounded, 0, bodyBob + 1.84f, .60f, .48f, .25f, .40f, 0, HOCICO);
        p.obj(rounded, 0, bodyBob + 1.94f, .96f, .13f, .10f, .09f, 0, NARIZ);
        p.obj(cube, 0, bodyBob + 1.79f, .97f, .22f, .035f, .03f, 0, BOCA);

        // side takes only the values −1 and 1, which mirrors the teeth, eyes, highlights and ears
        // across x.
        for (int side = -1; side <= 1; side += 2) {
            p.obj(cube, side * .05f, bodyBob + 1.72f, .95f, .07f, .13f, .05f, 0, DIENTE);
            p.obj(rounded, side * .31f, bodyBob + 2.26f, .50f, .105f, .115f, .085f, 0, OJO);
            p.obj(rounded, side * .285f, bodyBob + 2.30f, .555f, .035f, .035f, .035f, 0, BRILLO);
            p.obj(rounded, side * .44f, bodyBob + 2.48f, -.06f, .16f, .145f, .13f, 0, OREJA);
            p.obj(rounded, side * .47f, bodyBob + 2.49f, -.01f, .085f, .075f, .055f, 0, OREJA_INT);
        }

        p.obj(rounded, 0, bodyBob + 1.50f, .02f, .58f, .14f, .52f, 0, BUFANDA);
        p.obj(cube, .42f, bodyBob + 1.16f, .36f, .17f, .44f, .10f, 0, BUFANDA_OSCURA);
        p.obj(cube, .46f, bodyBob + 1.44f, .32f, .09f, .09f, .08f, 0, BROCHE);
    }
}
